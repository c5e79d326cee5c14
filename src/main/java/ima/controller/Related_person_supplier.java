/*
 * Yields the customer related to the implementing object, or empty.
 */
package ima.controller;

import java.util.Optional;

public interface Related_person_supplier {

	Optional<Customer> related_person();

}
