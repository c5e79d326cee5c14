/*
 * Supplies a Customer when one is available, or an empty Optional otherwise.
 */
package ima.controller;

import java.util.Optional;

public interface Customer_supplier
{
	public Optional<Customer> customer();
}
