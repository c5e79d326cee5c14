/*
 * Server advisor that overrides init_ui, boot_chromium and init_ima_sync with empty bodies, so
 * none of that setup runs, and lets every window open and close. After startup it runs the HTTP
 * server on the global execution service. It then submits the geoscoring, job list, lexikon,
 * economic sector, address, dog race, type class and fixture tasks to the single executor service
 * in the order written. The license is created on the first ima_license() call and the same object
 * is returned afterwards.
 */
package net.evvemex.ima;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.app.impl.Application_launcher;

import ima.license.IMA_license;

import managed_data.Managed_context;

public class IMA_server_app_advisor extends IMA_app_advisor {

	private IMA_server_license ima_license;

	@Override
	public String name() {
		return "IMA_server";
	}

	@Override
	protected void init_ui() {

	}

	@Override
	protected void boot_chromium() {

	}

	@Override
	protected void init_ima_sync(Managed_context managed_context) {

	}

	@Override
	protected void on_startup(Application_launcher application_launcher) {
		super.on_startup(application_launcher);
	}

	@Override
	protected void onPostStartup(Application_launcher application_launcher) {
		run_http_server(Application.global_execution_service());
		start_geoscoring_download_task(Application.single_executor_service());
		start_job_list_download_task(Application.single_executor_service());

		start_lexikon_task(Application.single_executor_service());
		start_economic_sectors_task(Application.single_executor_service());
		start_addresses_task(Application.single_executor_service());
		start_dog_races_list_download_task(Application.single_executor_service(), null);
		start_type_classes_task(Application.single_executor_service(), null);
		start_fixture_tasks(Application.single_executor_service(), null, true, false);
		start_expand_local_fixtures_task(Application.single_executor_service());

	}

	@Override
	public IMA_license ima_license() {
		// The cached instance is reused, so an IMA_server_license is built from IMA_license.ID
		// only once per advisor.
		if (ima_license != null) {
			return ima_license;
		}

		ima_license = new IMA_server_license(IMA_license.ID);
		return ima_license;
	}

	@Override
	public boolean on_window_should_open(IApplicationWindow w) {
		return true;
	}

	@Override
	protected boolean on_window_should_close(IApplicationWindow w) {
		return true;
	}

	@Override
	public void on_window_opened(IApplicationWindow w) {

	}

}
