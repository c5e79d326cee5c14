/*
 * A launcher for the updater. Instead of stopping when another instance holds the lock, it polls
 * every 500 ms until that instance goes away. After one minute it reports an error and exits.
 */
package fad.app.impl;

import fad.app.error.Error_support;
import fad.util.Assert;

import java.util.Properties;

public class Updater_application_launcher extends Application_launcher
{



  public Updater_application_launcher(ApplicationConfiguration configuration_,
      Properties system_properties_,
      Main main_)
  {
    super(configuration_, main_,system_properties_,false);
  }

  long start_time_ms = 0;
  long lock_wait_time_ms = 60 /* wait up to one minute for the main instance to quit */
                         * 1000;

  @Override
  protected boolean is_already_running()
  {
    // The one-minute window starts fresh on each call.
    start_time_ms = System.currentTimeMillis();
    while ( super.is_already_running() ) {
      try {
        // For example, after about 121 polls (60.5 s), the elapsed time exceeds 60000 ms, so the
        // error is reported and the process exits with status 0.
        boolean exit_timeout = System.currentTimeMillis() - start_time_ms > lock_wait_time_ms;
        if ( exit_timeout ) {
          Error_support.report(new RuntimeException("launching updater failed after 1 minute waiting for ima lock file to be removed"));
          System.exit(0);
        }
        Thread.sleep(/* ms */ 500);
      } catch (InterruptedException e) {
        Assert.debug(e);
      }
    }

    return true;
  }
}
