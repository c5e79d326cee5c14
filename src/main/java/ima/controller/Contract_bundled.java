/*
 * Bundled contract whose "Buendel" value lists its single contracts. After each store it copies
 * the number, the payment mode and four mediation fields onto every single contract, and stores
 * those contracts on one shared background thread.
 */
package ima.controller;

import fad.app.error.Error_support;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import managed_data.File_line;
import managed_data.Managed_exception;

public class Contract_bundled extends Contract {

	public Optional<List<Contract>> single_contracts() {
		// The unchecked cast assumes that "Buendel" holds Contract elements.
		return Optional.of((List) this.get("Buendel"));
	}

	/**
	 * This executor is static with one thread, shared by all instances, so the scheduled copies
	 * run one at a time, in order, off the caller's thread.
	 */
	private static ScheduledExecutorService store_executor_service = Executors.newSingleThreadScheduledExecutor();

	@Override
	protected void on_post_store(boolean sync) {
		if (!this.single_contracts().isPresent()) {
			return;
		}

		for (Contract single : this.single_contracts().get()) {

			// Each task runs about 1 ms later and reads this contract's values when it runs, not
			// when it is scheduled.
			store_executor_service.schedule(() -> {
				try {
					// This contract's "Nummer" becomes the single contract's "VSNR".
					single.set("VSNR", (String) get("Nummer"));
					single.set("Zahlungsweise", (String) get("Zahlungsweise"));

					single.set("Vermittlung", this.xpath_val("/Contract/Vermittlung"));
					single.set("Betreuung", this.xpath_val("/Contract/Betreuung"));
					single.set("Uebertragung", this.xpath_val("/Contract/Uebertragung"));
					single.set("Geschaeft", this.xpath_val("/Contract/Geschaeft"));

					// The changed flag is forced so that store writes even when no value differs.
					single.setChanged(true);
					single.store(File_line.file_line("Contract_bundled"));
					single.refresh_fields(single.xml_root_element());
				} catch (Managed_exception e) {
					// Failures are reported per single contract; the other tasks still run.
					Error_support.report(e);
				}
			}, 1, TimeUnit.MILLISECONDS);
		}

		// super is called right after scheduling, so it does not wait for the copies to finish.
		super.on_post_store(sync);
	}
}
