package ima.sync.adapter.soap.impl;

/**
 * Adds nothing and behaves exactly like MultiEntityImaSyncSoapController, including its null name.
 */
public class SingleEntityImaSyncSoapController extends MultiEntityImaSyncSoapController {
}
