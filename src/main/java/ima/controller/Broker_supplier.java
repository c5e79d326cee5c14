/*
 * Contract for objects that can supply a broker, which may be absent.
 */
package ima.controller;

import java.util.Optional;

public interface Broker_supplier
{

    public Optional<Broker> broker();

}
