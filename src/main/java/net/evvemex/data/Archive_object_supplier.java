/*
 * Offers an optional related document to the archive file import.
 */
package net.evvemex.data;

import java.util.Optional;

import managed_data.Managed_document;

public interface Archive_object_supplier {
  
  Optional<Managed_document> object();
}
