/*
 * Drives the update dialog. The constructor registers the wizard as an update listener and builds
 * a page set chosen by the update manager's current status, and getStartingPageName maps that same
 * status to the first page's name. Moves between pages are decided here by page type and status,
 * not by the order pages were added. The finished and canceled callbacks set a flag that
 * performFinish reads after closing the dialog, to decide whether to queue a shutdown task and
 * close the application: one task starts the updater, the other relaunches the product.
 */
package net.evvemex.update.wizard;

import fad.app.IApplicationWindow;
import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.swingXt.task.Task_base;
import fad.swingXt.wizard.AbstractWizard;
import fad.swingXt.wizard.WizardPage;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.util.io.Files;

import fusion.lang.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import net.evvemex.idif.DesktopSystem;
import net.evvemex.update.UpdateListener;
import net.evvemex.update.Update_manager;

public class UpdateWizard extends AbstractWizard implements UpdateListener {
	
	/**
	 * Shutdown task that starts the updater program from the update directory. The launcher path
	 * and arguments are computed once, in the constructor, so they reflect the system properties
	 * as they were when the wizard was built.
	 */
	private class DownloaderShutdownHook extends Task_base {
		private final String launcher_command_line_arguments;
		private final String launcher_command_line;

		public DownloaderShutdownHook() {
			setAsynchronousEnabled(false);
			// Reads the outer updateMgr, so the wizard must assign that field before creating this
			// hook.
			launcher_command_line = launcher_command_line();
			launcher_command_line_arguments = create_launcher_command_line_arguments();
			System.out.println(Strings.join(new String[] {
					launcher_command_line, 
				" ", launcher_command_line_arguments
			}));
		}

		private String launcher_command_line() {
			// Both launchers are relative paths, resolved against the manager's update directory.
			String launcher = "update/updater.sh";
			if(SystemUtil.isWindowsOS())
				launcher = "update/updater64.exe";

			return Files.concat(updateMgr.getUpdateDirectory(), launcher);
		}

		@Override
		public boolean isTaskManagerEnabled() {
			return false;
		}
		
		/**
		 * Builds up to three quoted arguments joined by spaces. An unset or empty property leaves
		 * its argument empty, and trim() drops the spaces at the ends. With only evvemex.launcher
		 * set, the result is just the quoted -Dinveda.product.launcher argument.
		 */
		private String create_launcher_command_line_arguments() {
			// An unset property returns null, and nullToEmpty turns it into "", so the isEmpty
			// checks below cover both cases.
			String launcherDir = Strings.nullToEmpty(System.getProperty("evvemex.launcher.dir"));
			String launcherPath = Strings.nullToEmpty(System.getProperty("evvemex.launcher"));
			
			String jvm_arg = "";
			String product_dir_arg = "";
			String launcher_arg = "";
			
			if(!launcherDir.isEmpty()) {
				// Only the windows JRE folder under the launcher directory is searched.
				Path jre_dir = Paths.get(launcherDir+"/external/jre/windows");
				// pick the most recently created JRE directory
				try (Stream<Path> stream = java.nio.file.Files.list(jre_dir)) {
					Optional<Path> optional = stream
						.filter(path -> java.nio.file.Files.isDirectory(path))
						.max(Comparator.comparing(path -> {
							try {
								// A directory whose attributes cannot be read counts as time 0, so
								// it ranks oldest instead of aborting the search.
								return java.nio.file.Files.readAttributes(path, BasicFileAttributes.class).creationTime().toMillis();
							} catch (IOException ex) {
								return 0L;
							}
						}));
					// If listing fails or finds no subdirectory, jvm_arg stays empty and no VM
					// location is passed below.
					if(optional.isPresent())
						 jvm_arg = optional.get().toAbsolutePath().toString();
				} catch (IOException ex) {
					Error_support.report(ex);
				}

				// For example, a newest folder .../jre/windows/jre-a becomes the quoted argument
				// -Wvm.location=.../jre-a/bin/server/jvm.dll.
				if(!jvm_arg.isEmpty())
					jvm_arg = "\"-Wvm.location="+jvm_arg+"/bin/server/jvm.dll\"";
				// Set whenever the launcher directory is known, even if no JRE folder was found.
				product_dir_arg = "\"-Dinveda.product.dir="+new File(launcherDir).getAbsolutePath()+"\"";
			}
			if(!launcherPath.isEmpty())
				launcher_arg = "\"-Dinveda.product.launcher="+new File(launcherPath).getPath()+"\""; 

			String[] params = new String[] {
				jvm_arg, product_dir_arg, launcher_arg
			};

			// Empty values still add their space, so an empty middle value leaves two spaces
			// inside: with only the first and last set, the result is "J  L" after trimming.
			StringBuffer buff = new StringBuffer();
			for(String param : params) { 
				buff.append(param); 
				buff.append(" "); 
			}
			return buff.toString().trim();
		}
		@Override
		protected void asyncExecution() {
			// The working directory is the same update/ folder the launcher lives in.
			String workingDir = Files.concat(updateMgr.getUpdateDirectory(), "update/");
			Assert.debug("launcher path:"+launcher_command_line);
			Assert.debug("launcher working dir:"+workingDir);
			Assert.debug("launcher args:"+launcher_command_line_arguments);
			// Uses the values captured at construction, not fresh property reads.
			DesktopSystem.executePrivileged(launcher_command_line, workingDir, launcher_command_line_arguments);
		}
		@Override
		protected void executionStopped(boolean dry_run) {
		}
	}
	
	/**
	 * Shutdown task that relaunches the product using the evvemex.product.* properties. It is
	 * skipped on Windows 9x, and launch failures only go to Assert.debug.
	 */
	private class UpdaterShutdownHook extends Task_base {

		public UpdaterShutdownHook() {
			setAsynchronousEnabled(false);
		}
		
		@Override
		public boolean isTaskManagerEnabled() {
			return false;
		}

		@Override
		protected void asyncExecution() {
			if(SystemUtil.isWindows9x())
				return;

			String launcher = System.getProperty("evvemex.product.launcher");
			String productDir = System.getProperty("evvemex.product.dir");
			try {				
				DesktopSystem.execute(launcher, productDir, null);
			} catch(Exception ex) { 
				Assert.debug(ex); 
			}
		}
		@Override
		protected void executionStopped(boolean dry_run) {
		}
	}
	
	/**
	 * Set to null by performCancel, after which any method that uses it fails.
	 */
	private Update_manager    updateMgr;
	private IApplicationWindow dialog;
	/**
	 * Set by the finished and canceled callbacks and read only in performFinish.
	 */
	private boolean isFinished = false;
	
	private final DownloaderShutdownHook shutdown_hook;
	
	public UpdateWizard(Update_manager updateMgr, IApplicationWindow dialog) {
		this.updateMgr = updateMgr;
		this.dialog    = dialog;
		// Must follow the updateMgr assignment, because the hook's constructor reads the update
		// directory from it.
		this.shutdown_hook = new DownloaderShutdownHook();
		
		updateMgr.addUpdateListener(this);
		// The page set is built once here from the status at this moment, and it does not change
		// if the status changes later.
		addPages();
	}
	
	/**
	 * An ErrorPage is always appended last. A status that matches no branch yields only the error
	 * page, and getStartingPageName then returns null.
	 */
	public void addPages() {
		if(updateMgr.getStatus()==Update_manager.DOWNLOAD_STATUS) {
			addPage(new CheckUpdatesPage(updateMgr));
			addPage(new NoUpdatesFoundPage());
			// Windows and IDE mode get the full download flow. On other systems the DOWNLOAD
			// status offers only the macOS confirmation page after the check pages.
			if( SystemUtil.is_windows() || SystemUtil.IDE_MODE ) {
			   addPage(new UpdateConfirmationPage(updateMgr));
			   addPage(new DownloadPage(updateMgr));
			   addPage(new UpdateDownloadedPage(updateMgr));
			   addPage(new ChooseUpdateFilePage(updateMgr));
			 } else {
			   addPage(new UpdateConfirmationMacOSPage(updateMgr));
			 }
		} else if(updateMgr.getStatus()==Update_manager.REDOWNLOAD_STATUS) {
			addPage(new CheckUpdatesPage(updateMgr));
			addPage(new NoUpdatesFoundPage());
			addPage(new DownloadPage(updateMgr));        
			addPage(new UpdateDownloadedPage(updateMgr));
			
		} else if(updateMgr.getStatus()==Update_manager.DOWNLOADING_STATUS) {
			addPage(new DownloadPage(updateMgr));
			addPage(new UpdateDownloadedPage(updateMgr));        
			addPage(new ChooseUpdateFilePage(updateMgr));
			
		} else if(updateMgr.getStatus()==Update_manager.INSTALL_STATUS) {
			addPage(new ExecutionPage(updateMgr));
			addPage(new UpdateExecutedPage());
		} else if(updateMgr.getStatus()==Update_manager.NEW_UPDATES_STATUS) {
			addPage(new UpdatesDownloadedPage());
			addPage(new UpdateConfirmationPage(updateMgr));
			addPage(new UpdateDownloadedPage(updateMgr));
		} else if(updateMgr.getStatus()==Update_manager.DOWNLOADED_STATUS) {
			addPage(new UpdateDownloadedPage(updateMgr));
		}		 
		
		addPage(new ErrorPage());
	}
	/**
	 * Each name must match a page that addPages registered for the same status; for example,
	 * UPDATES_DOWNLOADED_PAGE is the name UpdatesDownloadedPage gives itself. Other statuses
	 * return null.
	 */
	public String getStartingPageName() {
		if(updateMgr.getStatus() == Update_manager.DOWNLOAD_STATUS) {
		  return "CHECK_UPDATE_PAGE";
		} else if(updateMgr.getStatus() == Update_manager.REDOWNLOAD_STATUS) {
		  return "CHECK_UPDATE_PAGE";
		} else if(updateMgr.getStatus() == Update_manager.DOWNLOADING_STATUS) {
		  return "DOWNLOAD_UPDATES_PAGE";
		} else if(updateMgr.getStatus() == Update_manager.INSTALL_STATUS) {   
		  return "EXECUTE_UPDATES_PAGE";
		} else if(updateMgr.getStatus() == Update_manager.NEW_UPDATES_STATUS) {
		  return "UPDATES_DOWNLOADED_PAGE";
		} else if(updateMgr.getStatus() == Update_manager.DOWNLOADED_STATUS) {
		  return "UPDATE_DOWNLOADED_PAGE";
		}  

		return null;
	}
	public WizardPage getStartingPage() {
		String pageName = getStartingPageName();
		
		// A null name means there is no starting page, so getPage is not called with null.
		if(pageName != null)
			return getPage(pageName);
		
		return null;   
	}
	
	public boolean performFinish() {
		// The dialog is closed in every case, before any shutdown work is queued.
		dialog.close();
		
		// Read as (finished and DOWNLOAD or DOWNLOADING) or NEW_UPDATES. So NEW_UPDATES queues the
		// updater even when not finished, a finished run in any other status relaunches the
		// product, and an unfinished run in another status just closes the dialog.
		if(isFinished == true && (updateMgr.getStatus()==Update_manager.DOWNLOAD_STATUS || 
								  updateMgr.getStatus()==Update_manager.DOWNLOADING_STATUS)
		   || updateMgr.getStatus()==Update_manager.NEW_UPDATES_STATUS) {
			Application.getInstance().addShutdownItem(shutdown_hook);
			Application.getInstance().close();
		}else{
			if (isFinished == true) {
				UpdaterShutdownHook restartHook = new UpdaterShutdownHook();
				Application.getInstance().addShutdownItem(restartHook);
				Application.getInstance().close();
			}
		}
		return true;
	}

	public boolean close_dialog() {
		return dialog.close();
	}
	
	public boolean performCancel() {
		// Listeners are notified before the references are dropped, because the notification still
		// needs updateMgr.
		updateMgr.fireUpdateCanceled();
		
		dialog.close();
		dialog = null;
		updateMgr = null;
		return true;
	}
	
	public boolean isHelpAvailable() {
		return false;
	}

	public void canceled() {
		isFinished = false;
	}
	
	public void finished() {
		isFinished = true;
	}
	
	/**
	 * Three of these pages also allow finishing in canFinish, so on them finish is the only way
	 * out. The downloaded page asks itself: cancel only while the updater is not prepared.
	 */
	public boolean canCancel() {
		// Each branch tests the current page's type in turn; any page type not listed can be
		// cancelled.
		if(getCurrentPage() instanceof UpdateDownloadedPage)
		   return ((UpdateDownloadedPage)getCurrentPage()).canCancel();
		else
		   if(getCurrentPage() instanceof UpdateConfirmationMacOSPage)
			return false;
		    else
		       if(getCurrentPage() instanceof ExecutionPage) 
			      return false;
		         else
		            if(getCurrentPage() instanceof UpdateExecutedPage)
		               return false;
		
		return true;
	}
	
	/**
	 * UpdateDownloadedPage decides for itself. Three other page types can always finish, and every
	 * other page cannot.
	 */
	public boolean canFinish() {
		if(getCurrentPage() instanceof UpdateDownloadedPage)
			return ((UpdateDownloadedPage)getCurrentPage()).canFinish();
		else
			if(getCurrentPage() instanceof UpdateConfirmationMacOSPage)
				return true;
		else
			if(getCurrentPage() instanceof NoUpdatesFoundPage)
				return true;
		else
			if(getCurrentPage() instanceof UpdateExecutedPage)
			  return true;
		
		return false;
	}
	
	public WizardPage getPreviousPage(WizardPage page) {
		// In NEW_UPDATES status the confirmation page backs up to the notice page that preceded
		// it. In other statuses, the error, confirmation and file-choice pages back up to
		// CHOOSE_INSTALLATION_TYPE_PAGE, and all other pages have no previous page.
		if(page instanceof UpdateConfirmationPage && updateMgr.getStatus()==Update_manager.NEW_UPDATES_STATUS)
			return getPage("UPDATES_DOWNLOADED_PAGE");
		
		else if((page instanceof ErrorPage) || (page instanceof UpdateConfirmationPage) || (page instanceof ChooseUpdateFilePage))
			return getPage("CHOOSE_INSTALLATION_TYPE_PAGE");
		
		return null;
	}
	
	public String getNextPageName(String currentPageName) {
		// Throws if the page has no successor, since getNextPage then returns null; call it only
		// for pages that have one.
		return getNextPage(getPage(currentPageName)).getName();
	}
	
	public WizardPage getNextPage(WizardPage page) {
		if(page instanceof ChooseUpdateTypePage) {
			// If the type page is neither automatic nor manual, none of the later checks match its
			// type, so the result is null.
			if(((ChooseUpdateTypePage)page).isAutomatic()) {
				return getPage("CHECK_UPDATE_PAGE");
			}
			else if(((ChooseUpdateTypePage)page).isManual())
				return getPage("CHOOSE_UPDATE_PAGE");
		}
		// This status check must come before the plain UpdateConfirmationPage branch: the
		// NEW_UPDATES page set has no DOWNLOAD_UPDATES_PAGE, so the confirmation page must jump
		// straight to UPDATE_DOWNLOADED_PAGE.
		if(page instanceof UpdateConfirmationPage && updateMgr.getStatus()==Update_manager.NEW_UPDATES_STATUS)
			return getPage("UPDATE_DOWNLOADED_PAGE");
		else if(page instanceof ChooseUpdateFilePage && page.isPageComplete())
			return getPage(((ChooseUpdateFilePage)page).getNextPage());
		else if(page instanceof UpdateConfirmationPage)
			return getPage("DOWNLOAD_UPDATES_PAGE");
		else if(page instanceof UpdatesDownloadedPage)
			return getPage("UPDATE_CONFIRMATION_PAGE");
		
		return null;
	}
	
	public boolean performClose() {
		return false;
	}
}
