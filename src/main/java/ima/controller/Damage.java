/*
 * Models a damage claim whose customer is found through one of three routes in its own data, and
 * which can be flagged finished or open. Flagging switches the document to RICH and sets its
 * Status. It then hands a separate document, built from the same id and root element, to a shared
 * single-thread executor, which writes it to the persistent store and the time machine. Finally
 * the original state is restored.
 */
package ima.controller;

import fad.util.Assert;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

public class Damage extends IMA_managed_document implements Related_person_supplier, Customer_supplier {
	
	@Override
	public String entity_caption() {
		return "Schaden";
	}
	
	
	/**
	 * Liefert den Kunden des Schadens, ermittelt über related_person().
	 * @return Returned eine Customer umhüllt von Optional
	 */
	@Override
	public Optional<Customer> customer() {
		// Same result as related_person(), rewrapped as an Optional<Customer>.
		Optional<Customer> related_person = related_person();
		if (related_person.isPresent()) {
			return Optional.of(related_person.get());
		}
		return Optional.empty();
	}
	
	/**
	 * Tries the routes in order and returns the first hit. Kunde and Vertrag count only when they
	 * are lists of exactly one non-null entry, so a Kunde list of two customers falls through to
	 * the contract. For Parent only the first list element is inspected: a Contact_base is
	 * returned cast to Customer, and a Contract yields the first entry of its own Kunde list.
	 */
	@Override
	public Optional<Customer> related_person() {
		Object obj_kunde = get("Kunde");

		// Entweder der Schaden hat direkt ein Kunde
		if (obj_kunde instanceof List) {
			List kunde = (List)obj_kunde;
			if (kunde.size() == 1 && kunde.get(0) != null) {
				return Optional.of((Customer)kunde.get(0));
			}
		}
		
		// Oder der Schaden hat einen Vertrag
		Object obj_vertrag = get("Vertrag");
		if (obj_vertrag instanceof List) {
			List vertrag = (List)obj_vertrag;
			if (vertrag.size() == 1 && vertrag.get(0) != null) {
				Object obj_contract_kunde = ((Contract)vertrag.get(0)).get("Kunde");
				// Unlike the Parent route, the contract's Kunde list must hold exactly one entry
				// here.
				if (obj_contract_kunde instanceof List && ((List)obj_contract_kunde).size() == 1) {
					return Optional.of((Customer)((List)obj_contract_kunde).get(0));
				}
			}
		}
		
		// Oder der Schaden hat als Parent einen Kunden oder einen Vertrag
		if (get("Parent") instanceof List) {
			List parent_list = (List)get("Parent");

			Iterator it = parent_list.iterator();
			if (it.hasNext()) {
				Object parent = it.next();
			
				if (parent instanceof Contact_base) {
					return Optional.of((Customer) parent);
				}
				if (parent instanceof Contract) {
					Contract contract = (Contract)parent;
					Object obj_contract_kunde = contract.get("Kunde");
				
					if (obj_contract_kunde instanceof List) {
						Iterator to_contract_kunde_iterator = ((List)obj_contract_kunde).iterator();
						if (to_contract_kunde_iterator.hasNext()) {
							return Optional.of(
								(Customer)to_contract_kunde_iterator.next());
						}
					}
				}
			}	
		}
		
		return Optional.empty();
	}


    
    /**
     * Das Dokument wird als erledigt markiert und gespeichert.
     */
    public final void flag_as_finished() {
        flag_status(this, "Status", "erledigt");
    }


    /**
     * Das Dokument wird als offen markiert und gespeichert.
     */
    public final void flag_as_open() {
        flag_status(this, "Status", "offen");
    }
    
    /**
     * Static so any managed document can be flagged. The finally block restores the state the
     * document had before, whether setting the value and handing it off succeed or throw; the
     * write itself happens later on the executor.
     */
    public static void flag_status(
            Managed_document document, String path, String value) 
    {
        StateType current_state = document.state();
        
        try {
            document.turn_into(StateType.RICH);

            document.set(path, value);
            
            store_flagged_document(document);

        } finally {
            document.turn_into(current_state);
        }
    }

    
    /**
     * Speichert markierte Dokumente nacheinander im Hintergrund.
     */
    static ExecutorService single_executor_service = 
            Executors.newSingleThreadExecutor();
    
    
    /**
     * Speichert eine Kopie des Dokuments asynchron im Store und in der Timemachine.
     * 
     * @param document 
     */
    static void store_flagged_document(Managed_document document) {
        
        // The id is rebuilt from its string form; an Invalid_document_id_error is rethrown
        // unchecked on the caller's thread, before anything is queued.
        try {
            final Managed_document flagged_document = 
                    new Managed_document(
                        new Managed_document_id(document.id().toString()));
            
            flagged_document.xml_root_element(document.xml_root_element());
            
            // Tasks run one at a time in submission order on the shared thread. A
            // Managed_exception from either write is only logged, so the caller is not told, and a
            // failed store skips the time-machine write.
            single_executor_service.submit(() -> {
                try {
                    document.persistent_store().store(flagged_document, 
                            File_line.file_line("store_flagged_document"));
                    
                    Managed_context.store_xml_string_in_timemachine(flagged_document);
                    
                } catch (Managed_exception _e) {
                    Assert.debug(_e);
                }
            });
        } catch (Invalid_document_id_error e) {
            throw new RuntimeException(e);
        }
    }
}
