/*
 * Starts the application with vendor "evvemex" and name "ima" and supplies IMA_app_advisor as its
 * advisor.
 */
package ima.app;

import fad.app.impl.Application_advisor;

import net.evvemex.ima.IMA_app_advisor;

public class Main extends fad.app.impl.Main
{
 public Main(fad.app.impl.ApplicationConfiguration app_config)
 {
  super(app_config);
 }
 
 @Override
 protected Application_advisor createAppAdvisor()
 {
  return new IMA_app_advisor();
 }

 public static void main(String[] args)
 {
  // Launches with null as the first argument.
  new Main(new ApplicationConfiguration("evvemex", "ima")).launch(null, args);
 }
}
