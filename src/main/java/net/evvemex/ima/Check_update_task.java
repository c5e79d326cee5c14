/*
 * Background task that checks for software updates, every 30 minutes unless SystemUtil.SERVER_MODE
 * is set. Each run first starts a task that removes old updates, then asks an Update_manager
 * whether an update exists and whether it must be downloaded by hand. Both flags are put into
 * XSL_transformer's shared default params, where stylesheets can read them. If an update is found
 * and IMA_fixtures_task allows it, a clickable notification is raised, at most once per process.
 */
package net.evvemex.ima;

import fad.app.impl.Application;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.xml.dom.XSL_transformer;

import ima.fixtures.IMA_fixtures_task;

import java.net.UnknownHostException;
import java.util.Optional;

import net.evvemex.ima.gui.action.UpdateRemoveTask;
import net.evvemex.ima.util.Notification_Service;
import net.evvemex.update.Update_manager;

class Check_update_task extends Task_base {

	/**
	 * Results of the last check, also published as XSL default params.
	 */
	protected boolean                 software_updates_available = false;
	protected boolean manual_downloaded_needed = false;

	private final IMA_app_advisor ima_app_advisor;
	/**
	 * Static, so the update notification is raised at most once per process, no matter how many
	 * task instances run.
	 */
	private static boolean create_update_notification = true;

	public Check_update_task(final IMA_app_advisor ima_app_advisor) {
		super();
		this.ima_app_advisor = ima_app_advisor;
	}

	public void removeOldUpdates() {
		new UpdateRemoveTask().execute();
	}

	@Override
	public Optional<Integer> interval_period_in_seconds() {
		// In server mode no period is returned; otherwise 30 * 60 = 1800 seconds.
		if (SystemUtil.SERVER_MODE) return Optional.empty();
		return Optional.of(30 * 60);
	}

	@Override
	protected void asyncExecution() throws Throwable {
		this.start_progress();
		try {
			this.setDescription("Prüfe auf Softwareupdates");

			final IMA_app_advisor app_advisor = this.ima_app_advisor;

			final Update_manager update_manager = new Update_manager(app_advisor.name(),
					app_advisor.application_title(),Application.app_advisor().getVersion().version_string(), 0);

			this.removeOldUpdates();

			this.software_updates_available = update_manager.checkForUpdates();
			this.manual_downloaded_needed = update_manager.update_needs_manual_download();
			XSL_transformer.xsl_def_params.put("software_updates_available", software_updates_available);
			XSL_transformer.xsl_def_params.put("manual_download_needed", manual_downloaded_needed);


			if (software_updates_available && create_update_notification) {
				if(IMA_fixtures_task.create_update_notification()) {
					final Notification_Service notification_Service = new Notification_Service("Neue Updates verfügbar", "Hier klicken zum Installieren");
					notification_Service.set_ima_url("cmd_update_dialog");
					notification_Service.execute();
					create_update_notification = false;
				}
			}

		} catch (UnknownHostException e) {
			throw e;
		} catch (Exception e) {
			Assert.debug(e);
		} finally {
			this.end_progress();
		}
	}
}
