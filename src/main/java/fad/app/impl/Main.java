/*
 * Starts the application by copying the system properties, then running a launcher on a separate
 * thread while the calling thread becomes a task loop. The launcher thread installs a URL stream
 * handler factory and then takes a launcher from the given future, or builds one if no future is
 * given. Each Main_future subclass queues itself when constructed. main_loop takes the tasks one
 * by one and runs them, and get() blocks until the result is stored. The queue's add and main_loop
 * both synchronize on Main.class, so an add wakes a loop waiting for work.
 */
package fad.app.impl;

import fad.app.error.Error_support;
import fad.util.Assert;
import fad.util.DefaultUrlStreamHandler;

import fusion.lang.Dynamics;

import java.net.URL;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class Main
{
  public static Future<?> browser_boot_future;

  /**
   * add is overridden to notify under the Main.class lock, which wakes main_loop when it is
   * blocked in Main.class.wait().
   */
  public final static BlockingQueue<Main_future<?>> queue = new LinkedBlockingQueue<>() {
    @Override public boolean add(Main_future<?> e) {
      synchronized ( Main.class ) {
        try {
          return super.add(e);
        } finally {
          Main.class.notifyAll();
        }
      }
    }
  };

  protected final ApplicationConfiguration configuration;
  private Application_launcher launcher;

  public Main(ApplicationConfiguration configuration)
  {
    this.configuration = configuration;
  }

  protected abstract Application_advisor createAppAdvisor();

  protected Application_launcher createLauncher(ApplicationConfiguration configuration_,
                                                      Properties system_properties_,
                                                      Main main_)
  {
    // The first launcher built is cached, so later calls return it and ignore their arguments.
    if ( launcher != null ) return launcher;

    return launcher = new Application_launcher(configuration_, system_properties_, main_);
  }

  void launch_swing_app(Future<Application_launcher> launcher_future_, Properties system_properties_)
  {
    {
      String proxy_class_name = "fad.util.DefaultUrlStreamHandler";

      // The JVM accepts a URL stream handler factory only once, so a second launch in the same
      // process ends here with an Error.
      try {
        Class<?> proxy_class = Class.forName(proxy_class_name);
        URL.setURLStreamHandlerFactory((DefaultUrlStreamHandler) Dynamics.instantiate(proxy_class));
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }

    Application_launcher launcher_ = null;

    if ( launcher_future_ == null ) {
      launcher_ = createLauncher(configuration,system_properties_,this);
    }
    else {
      try {
        launcher_ = launcher_future_.get();
      } catch (Throwable e) {
        throw new RuntimeException(e);
      }
    }

    launcher_.launch();
  }

  public void launch(Future<Application_launcher> launcher_future_, String[] args)
  {
    Properties system_properties_ = new Properties();
    // The properties are copied on the caller's thread before the launcher thread starts.
    system_properties_.putAll(System.getProperties());

    Thread launcher_thread = new Thread(() ->  launch_swing_app(launcher_future_,system_properties_),
                                        "Application Launcher Thread");
    launcher_thread.start();

    // main_loop never returns, so launch blocks its caller for good.
    Main.main_loop();
  }

  abstract static public class Main_future<V> {
    public Main_future() {
      Main.queue.add(this);
      synchronized ( Main.class ) {
        Main.class.notify();
      }
    }
    protected abstract V call_impl();
    /**
     * null means the task has not run yet, and empty means it threw or returned null.
     */
    private Optional<V> val;

    /**
     * Waits until main_loop has run this task and returns its value, empty when the task threw or
     * returned null.
     */
    public Optional<V> get() throws InterruptedException {
      synchronized (this) {
        while (val == null)
          this.wait();
        return val;
      }
    }
    private void call() {
      try {
        val = Optional.ofNullable(call_impl());
      }
      catch(Throwable t) {
        Assert.debug(t);
        val = Optional.empty();
      }
      finally {
        // This pairs with the wait loop in get(), which rechecks val after each wakeup.
        synchronized (this) {
          this.notifyAll();
        }
      }
    }

  }

  public static void main_loop()
  {
    // Runs queued tasks on this thread, waiting while the queue is empty.
    while ( true ) {
      try {
        // call() catches the task's own exceptions, so this catch mostly sees an interrupted take.
        // The loop then goes on.
        queue.take().call();
        synchronized(Main.class) {
          if ( queue.size() == 0 )
            Main.class.wait();
        }
      } catch (Throwable e) {
        Error_support.report(e);
      }
    }
  }

}
