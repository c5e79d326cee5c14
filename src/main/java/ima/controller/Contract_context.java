/*
 * Runs status and lifecycle operations over batches of contracts, using one message handler for
 * every status request. Releasing looks only at the first contract: a failed status request or any
 * status other than PROCESSED leads to release, while PROCESSED raises Contract_release_exception.
 * Status emplacement requests and stores the status of each contract, and issue collects the
 * issued results, reporting and skipping failures.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.messaging.IMA_msg_handler;
import fad.swingXt.event.Progress_event_bus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import managed_data.Managed_exception;

public class Contract_context {
	private IMA_msg_handler message_handler;

	public Contract_context(IMA_msg_handler message_handler) {
		this.message_handler = message_handler;
	}

	/**
	 * Requests a release for the first contract of the batch: if its status
	 * cannot be requested or is not yet processed, it is released; a processed
	 * contract raises a Contract_release_exception.
	 *
	 */
	public void release_contract(ArrayList<Contract> main_batch, Map<Object, Object> parms, Progress_event_bus progress_event_bus) throws Contract_status_nok_exception, Contract_invalid_status_exception, IOException, Contract_release_exception {
		// Only the first element is used; an empty batch does nothing.
		Iterator<Contract> iter = main_batch.iterator();
		if (iter.hasNext()) {
			Contract contract = iter.next();
			// Progress goes up once here and once more inside release.
			progress_event_bus.increment_progress();
			Contract.StatusType current_status = null;
			try {
				current_status = contract.request_status(this.message_handler);
			} catch (Exception ex) {
				release(contract, parms, progress_event_bus);
				return;
			}
			// The status is stored before the check, so PROCESSED is kept even when the release is
			// refused.
			contract.persist_status(current_status);
			if (current_status.equals(Contract.StatusType.PROCESSED)) {
				throw new Contract_release_exception();
			}

			release(contract, parms, progress_event_bus);
		}
	}

	private void release(Contract contract, Map<Object, Object> parms, Progress_event_bus progress_event_bus) {
		progress_event_bus.increment_progress();
		// Only the state "vertrag" sets the Status field; any other value leaves it as it is.
		Object state = parms.get("state");
		if ("vertrag".equals(state)) {
			contract.set_value("Status", "vertrag");
		}
		contract.release();
		// After a release the stored status is reset to INITIAL.
		contract.persist_status(Contract.StatusType.INITIAL);
	}

	/**
	 * Requests the status of every contract from the provider interface and
	 * persists it.
	 *
	 */
	public void emplace_contract_status(ArrayList<Contract> main_batch, Progress_event_bus progress_event_bus) throws Contract_status_nok_exception, Contract_invalid_status_exception, IOException {
		for (Iterator<Contract> i = main_batch.iterator(); i.hasNext();) {
			Contract contract = i.next();
			progress_event_bus.increment_progress();
			// An exception from any contract stops the loop; contracts handled earlier keep the
			// status already stored.
			Contract.StatusType new_status = contract.request_status(this.message_handler);
			contract.persist_status(new_status);
		}
	}

	public ArrayList<Contract> issue(ArrayList<? extends Contract> issue_batch) {
		ArrayList<Contract> private_contract = new ArrayList<Contract>();
		for (Contract contract : issue_batch) {
			try {
				// The list holds what issue() returns, not the input contracts; failed ones are
				// left out, so the result can be shorter than the batch.
				private_contract.add(contract.issue());
			} catch (Managed_exception | IOException e) {
				Error_support.report(e);
			}
		}

		return private_contract;
	}
}
