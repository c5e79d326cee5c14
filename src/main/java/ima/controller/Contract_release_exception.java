/*
 * Managed exception whose fixed German message says the contract cannot be released while its
 * status is 'bearbeitet'.
 */
package ima.controller;

import managed_data.Managed_exception;

public class Contract_release_exception extends Managed_exception
{

	public Contract_release_exception()
	{
		super("Der Antrag kann nicht freigegeben werden, wenn er sich bereits im Status 'bearbeitet' befindet");
	}

}
