/*
 * A customer exposes its managed document id and its configuration.
 */
package ima.controller;

import managed_data.Managed_configuration;
import managed_data.Managed_document_id;

public interface Customer
{
	Managed_document_id id();

	Managed_configuration configuration();
}
