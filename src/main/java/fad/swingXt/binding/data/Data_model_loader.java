/*
 * Fills a Data_model from a subclass's readData, either on the caller's thread or in a background
 * Task, and reports progress and messages through two event buses it delegates to. start_loading
 * unwraps list and table adapters with cast and initialises meta data. When asynchronous loading
 * is on, it then creates a LoadNotifier and a task whose asyncExecution locks the model and calls
 * readData. A subclass can hand chunks from readData to scheduleLoad, which throttles them and
 * posts LoadNotifier (calling loadData) or load_data_finished to the event dispatch thread. The
 * flags loading, stopLoading, reload and lastSchedule are shared by the calling thread, the task
 * thread and the dispatch thread.
 */
package fad.swingXt.binding.data;

import fad.swingXt.Swing;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.MessageSource;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.ProgressSource;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;
import fad.util.SystemUtil;

import java.io.IOException;

public abstract class Data_model_loader implements ProgressSource, MessageSource, Message_event_bus, Progress_event_bus
{

  /**
   * Defaults to true, so start_loading uses a background task unless
   * setAsynchronLoadingEnabled(false) is called first.
   */
  private boolean loadAsynchronly              = true;
  private final Default_message_event_bus  msh  = new Default_message_event_bus(this);
  private final Default_progress_event_bus psh  = new Default_progress_event_bus(this);

  /**
   * When true, the task reads even though isLoaded reports data present; each run that reaches the
   * read clears it again.
   */
  private boolean reload                       = false;
  /**
   * Replaced on each asynchronous start_loading. isPending and the asynchronous branch of
   * scheduleLoad dereference it, so they need such a start to have happened.
   */
  private LoadNotifier loadNotifier;

  /**
   * Set by stop_loading, reset by start_loading and at the end of every task run that took the
   * model lock.
   */
  private boolean stopLoading                  = false;
  private boolean loading                      = false;
  /**
   * Milliseconds of the last read start or chunk dispatch. The initial -1 makes the first throttle
   * check in scheduleLoad pass.
   */
  private long    lastSchedule                 = -1;
  private Task    task;

  protected Data_model_loader()
  {
    super();
  }

  public boolean is_loading()
  {
    return loading;
  }

  public boolean shouldReload()
  {
    return reload;
  }
  
  
  public LoadNotifier getLoadNotifier()
  {
    return loadNotifier;
  }

  public final void setReloadEnabled(boolean b)
  {
    this.reload = b;
  }
  
  public void dispose(Data_model model)
  {

  }  
  
  

  public String getDescription()
  {
    return msh.getDescription();
  }

  public void addProgressListener(Progress_event_listener l)
  {
    psh.addProgressListener(l);
  }

  /**
   * Flags the loader to stop loading.
   */
  public void stop_loading()
  {
    this.stopLoading = true;
    // Clears loading at once. A running task sees the stop only at its check before readData, or
    // through terminateImmediately in scheduleLoad.
    loading          = false;
  }

  /**
   * In asynchronous mode a true result makes scheduleLoad dispatch nothing and return false.
   */
  public boolean terminateImmediately()
  {
    return stopLoading;
  }

  public void removeProgressListener(Progress_event_listener l)
  {
    psh.removeProgressListener(l);
  }

  @Override
  public void addMessageListener(Message_event_listener l)
  {
    msh.addMessageListener(l);
  }

  @Override
  public void removeMessageListener(Message_event_listener l)
  {
    msh.removeMessageListener(l);
  }
  

  protected abstract void loadMetaData(final Data_model model);

  /**
   * The task id is "loader_" followed by the model id, and asyncExecution runs on the task's
   * thread.
   */
  protected Task_base create_background_task(final Data_model model)
  {
    String   id =  "loader_".concat(model.getId());
    Task_base t = new Task_base(id)
    {
      @Override
      protected void asyncExecution()
      {
        // Nothing is read when data is present and no reload was requested, but progress end still
        // fires so listeners can close their progress display.
        if(isLoaded() && !shouldReload())
        {
          loading = false;
          fireProgressEnded();
          return;
        }
        
        // Locking on the model serialises reads of the same model by different tasks or loaders.
        synchronized(model)
        {
          // loading stays false if stop_loading was called between start_loading and this point.
          loading = !stopLoading;
          try
          {
            // If the model names a different current loader, this loader does not read, and
            // finally still resets stopLoading and fires progress end.
            if(model.current_loader()!=null && model.current_loader()!=Data_model_loader.this)
              return;

            reload       = false;
            lastSchedule = System.currentTimeMillis();

            // A stop_loading call made after start_loading ends the run here, before any data is
            // read.
            if(stopLoading)
              return;

            lastSchedule = System.currentTimeMillis();
            readData(model);
          }
          catch(Exception e)
          {
            // Failures from readData are logged and then reported to message listeners on the
            // dispatch thread.
            Assert.debug(e);
            loading = false;
            Swing.dispatch_to_edt( () ->
            {
               fireException(e);
            });
          }
          finally
          {
            // Runs on every path inside the lock, so the next start_loading begins without a
            // leftover stop request.
            stopLoading = false;  
            fireProgressEnded();
          }
        }
      }
    };
    t.exclusive_execution(false);
    return t;
  }

  public final void setAsynchronLoadingEnabled(boolean b)
  {
    this.loadAsynchronly = b;
  }

  public final boolean isAsynchronLoadingEnabled()
  {
    return loadAsynchronly;
  }


  /**
   * Unwraps only one level of adapter and returns any other model unchanged, so loaders always
   * work on the wrapped model.
   */
  protected final static Data_model cast(Data_model model)
  {
    if(model instanceof Data_model_to_table_model_adapter)
      return ((Data_model_to_table_model_adapter)model).dmodel;
    if(model instanceof Data_model_to_list_model_adapter)
      return  ((Data_model_to_list_model_adapter)model).dmodel;

    return model;
  }


  public void start_loading(Data_model model)
  {
    // Both flags are reset first, so a stop request from an earlier run cannot cancel this one.
    this.stopLoading = false;
    this.loading     = true;
    model = cast(model);

    // Meta data is initialised on the caller's thread before any read begins.
    if(model instanceof Data_model_base)
      ((Data_model_base)model).ensureMetaDataInitialized();

    if(isAsynchronLoadingEnabled())
    {
      this.loadNotifier = new LoadNotifier(this,model);
      this.task = create_background_task(model);
      this.task.execute();
    }
    else
    {
      // Synchronous path: readData runs on the caller's thread. An IOException is only logged,
      // other exceptions propagate, and loading ends false either way.
      try
      {
        this.readData(model);
      }
      catch(IOException e)
      {
        Assert.debug(e);
      }
      finally
      {
        this.loading = false;
      }
    }
  }


  protected abstract void readData(Data_model model) throws IOException;

  public abstract boolean isLoaded();

  protected void fireProgressStarted(int min, int max)
  {
    psh.fire_progress_start(min, max);
  }

  protected void fireProgressIncremented(int step)
  {
    psh.fire_progress_increment(step);
  }

  protected void fireProgressEnded()
  {
    psh.fire_progress_end();
  }

  protected void fireException(Throwable e)
  {
     msh.fireException(e);
  }

  protected void fireMessage(String info)
  {
    msh.fireMessage(info);
  }

  protected boolean isPending()
  {
    return loadNotifier.isPending();
  }

  protected boolean scheduleLoad(Data_model model)
  {
    return scheduleLoad(model,false);
  }

  /**
   * Hook that runs on the reading thread right before a chunk is posted to the dispatch thread.
   */
  protected void prepareLoadData(Data_model model)
  {

  }

  protected final boolean scheduleLoad(Data_model model,boolean lastChunk)
  {
    return scheduleLoad(model,false,lastChunk);
  }

  /**
   * Returns true in synchronous mode and in asynchronous mode while not stopped, and false only
   * when asynchronous and stopped. For example, with lastSchedule at 1000 ms, a call at 1150 gives
   * 150, which is not above 200, so it is skipped unless forced, while a call at 1250 is
   * dispatched.
   */
  protected final boolean scheduleLoad(Data_model model,boolean forceLoad, boolean lastChunk)
  {
    if(isAsynchronLoadingEnabled()  && !terminateImmediately())
    {
      // throttle repaint requests to at most one per 200 ms unless forced
      boolean processLastSchedule = (System.currentTimeMillis() - lastSchedule) > 200;
      // The last chunk bypasses the throttle and the pending check. load_data_finished runs on the
      // dispatch thread before loading is cleared.
      if(lastChunk)
      {
        Swing.dispatch_to_edt(()->
        {
            load_data_finished(model);
            loading = false;
        });
      }
      else if(processLastSchedule || forceLoad)
      {
        // A chunk that arrives while the previous notifier is still queued is dropped rather than
        // queued a second time.
        if(!loadNotifier.isPending())
        {
          prepareLoadData(model);
          loadNotifier.setPending(true);
          SystemUtil.logger.info("paint chunk");
          Swing.dispatch_to_edt(loadNotifier);
          // Restarts the 200 ms window from the moment of dispatch.
          lastSchedule = System.currentTimeMillis();
        }
      }
      return true;
    }
    else if(!isAsynchronLoadingEnabled())
    {
      // Synchronous mode posts nothing: intermediate chunks do nothing, and the last one calls
      // load_data_finished directly on the reading thread.
      if(lastChunk)
        load_data_finished(model);

      return true;
    }
    return false;
  }

  @Override
  public int currentProgressValue()
  {
    return psh.currentProgressValue();
  }

  @Override
  public int currentMinimum()
  {
    return psh.currentMinimum();
  }

  @Override
  public int currentMaximum()
  {
    return psh.currentMaximum();
  }

  protected abstract void load_data_finished(Data_model m);
  protected abstract void loadData(Data_model model);

  /**
   * Runnable posted to the dispatch thread for each chunk. pending stays true from posting until
   * run finishes, and run clears it even if loadData throws, so a failed chunk does not block
   * later ones.
   */
  private static class LoadNotifier implements Runnable
  {
    private boolean pending;
    private final Data_model model;
    private final Data_model_loader loader;

    public LoadNotifier(Data_model_loader loader, Data_model model)
    {
      this.loader = loader;
      this.model  = model;
    }

    @Override
    public void run()
    {
      try
      {
        loader.loadData(model);
      }
      finally
      {
        setPending(false);
      }
    }

    /**
     * @param pending the pending to set
     */
    public void setPending(boolean pending)
    {
      this.pending = pending;
    }

    /**
     * @return the pending
     */
    public boolean isPending()
    {
      return pending;
    }
  }

  @Override
  public void start_progress()
  {
     psh.start_progress();
  }

  @Override
  public void increment_progress()
  {
    psh.increment_progress();
  }

  @Override
  public void caption(String caption)
  {
    msh.caption(caption);
  }

  @Override
  public void description(String txt)
  {
    msh.description(txt);
  }
}
