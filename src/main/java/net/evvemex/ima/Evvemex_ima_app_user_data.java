/*
 * Picks the local application-data directory, preferring the vendor-specific location but keeping
 * the one under the fixed default vendor name while only that one exists.
 */
package net.evvemex.ima;

import fad.app.impl.Application_advisor;
import fad.app.impl.Application_version;
import fad.util.SystemUtil;

import java.io.File;

public class Evvemex_ima_app_user_data extends IMA_app_user_data {

	public Evvemex_ima_app_user_data(Application_advisor app_advisor) {
		super(app_advisor);
	}

	@Override public File local_app_data() {
		String sub_dir = local_app_data_subdirectory_name();
		String app_name = getAdvisor().name();
		Application_version version = getAdvisor().getVersion();

		// Both candidates share the app name, version and subdirectory, and differ only in the
		// vendor segment.
		File local_app_data_openinver = SystemUtil.getLocalAppData("invers",app_name,version,sub_dir); // default
		File local_app_data_vendor = SystemUtil.getLocalAppData(getAdvisor().getVendor(),app_name,version,sub_dir); // required

		// this way, customer data located in the old local app directory will still be found!
		if(local_app_data_openinver.exists() && (!local_app_data_vendor.exists())) return local_app_data_openinver;
		// Also reached when both directories exist or neither does, so the vendor path wins in
		// those cases.
		return local_app_data_vendor;
	}
}
