/*
 * Customises the application advisor's startup. When the main window is about to open, it queues a
 * series of background tasks and replaces the license task with a background sync task. It loads
 * the license document lazily and supplies its own user-data object. Fixture activation gets a
 * fixed, ordered set of remote file names. Every task except the HTTP server goes to the single
 * executor service; the HTTP server goes to the global execution service.
 */
package net.evvemex.ima;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.app.impl.ApplicationUserData;

import ima.fixtures.IMA_fixtures;
import ima.fixtures.Evvemex_IMA_fixtures_activation_task;
import ima.license.IMA_license;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import managed_data.Managed_document;
import managed_data.Managed_exception;

public class Evvemex_IMA_app_advisor extends IMA_app_advisor {

	/**
	 * The superclass window setup runs before any task is started, and the starters are then
	 * called in the order below.
	 */
	@Override protected void on_main_window_should_open(IApplicationWindow main_window) {
		super.on_main_window_should_open(main_window);
		start_expand_local_fixtures_task(Application.single_executor_service());
		start_fixture_tasks(Application.single_executor_service());
		run_http_server(Application.global_execution_service());
		start_economic_sectors_task(Application.single_executor_service());
		start_addresses_task(Application.single_executor_service());
		start_dog_races_list_download_task(Application.single_executor_service(), null);
		start_type_classes_task(Application.single_executor_service(), null);
	}

	/**
	 * The passed executor is not used: the job goes to the initialisation executor, and that job
	 * then starts the sync background task on the single executor service.
	 */
	@Override protected void start_license_task(ExecutorService execution_service) {
		initialisation_executor_service().submit(() -> ima_sync().start_ima_sync_background_task(Application.single_executor_service()));
	}

	/**
	 * Cache for the license document; it stays null until the first successful call to
	 * ima_license().
	 */
	IMA_license ima_license_dummy;
	@Override public IMA_license ima_license() throws Managed_exception {
		// Once created, the same license object is returned on every later call; if creation
		// throws, the field stays null and the next call tries again.
		if (ima_license_dummy != null) return ima_license_dummy;
		ima_license_dummy = (IMA_license) Managed_document.create("evvemex/ima/license/1.1/config.xml");
		return ima_license_dummy;
	}

	/**
	 * Builds an activation task for the current fixtures with the default remote file names and
	 * two false flags, then hands it to execute_init_task on the given executor.
	 */
	protected void start_fixture_tasks(ExecutorService execution_service) {
		final IMA_fixtures fixtures = current_fixtures();
		Evvemex_IMA_fixtures_activation_task activation_task = new Evvemex_IMA_fixtures_activation_task(
				fixtures,
				remote_fixture_default_filenames(),
				false,
				false
		);
		execute_init_task(activation_task, null, execution_service, false, false, 0);
	}

	/**
	 * Returns a new LinkedHashSet on each call, so the names keep the order below: the five base
	 * names first, then the seven cache names.
	 */
	private Set<String> remote_fixture_default_filenames() {
		final Set<String> filenames = new LinkedHashSet<>();
		filenames.add("class");
		filenames.add("product");
		filenames.add("release");
		filenames.add("supplier");
		filenames.add("paper");
		filenames.add("cache_classBySupplier");
		filenames.add("cache_productByClass");
		filenames.add("cache_productBySupplier");
		filenames.add("cache_paperByProduct");
		filenames.add("cache_releaseByProduct");
		filenames.add("cache_paperByRelease");
		filenames.add("cache_supplierByClass");
		return filenames;
	}

	/**
	 * The empty body means no backup dialog is shown.
	 */
	@Override protected void show_backup_dialog(
		final ApplicationUserData user_data,
		final String             application_uti_identifier,
		final IApplicationWindow main_window
	) throws Managed_exception {

	}

	/**
	 * Supplies the user-data subclass that chooses the local app-data directory.
	 */
	@Override protected ApplicationUserData createUserData() {
		return new Evvemex_ima_app_user_data(this);
	}

}
