/*
 * Runs background jobs that report captions, messages and progress through two swappable buses,
 * and records each running task in a shared registry. execute either runs preExecution,
 * asyncExecution and postExecution on the calling thread, or submits running_task_asynchronously
 * to an executor, once or on a fixed-rate schedule. In the asynchronous path, a per-id
 * single-permit semaphore lets only one run per id proceed. Statically registered listeners hear
 * when a task starts and finishes. Child tasks run synchronously on the parent's buses, and
 * equality, hashing and ordering all rest on the id.
 */
package fad.swingXt.task;

import fad.app.impl.Application;
import fad.swingXt.Swing;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.event.Progress_event_listener;
import fad.util.Assert;

import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;

public abstract class Task_base implements Task, Message_event_bus, Progress_event_bus, Comparable<Task> {

  /**
   * Set only by execute_child_task, so that cancel can reach the child.
   */
  private Task_base child_task;
  private Map<?, ?> properties = new HashMap<>();
  /**
   * Lets fireProgressEnded send the end event once per run; fireProgressStarted clears it.
   */
  private boolean progressEnded = false;
  private boolean asynchronous = true;
  private Throwable exception;
  /**
   * Reported by isExecutionStopped and reset to false at the end of each asynchronous run.
   */
  private boolean stopExecution = false;
  private boolean isCanceable = false;

  private boolean visible;

  /**
   * Replaced by the parent's bus when this task runs as a child, so the child's captions and
   * messages reach the parent's listeners.
   */
  protected Default_message_event_bus msh = new Default_message_event_bus(this);

  public Default_message_event_bus messageSourceHelper() {
    return msh;
  }

  public void messageSourceHelper(Default_message_event_bus msh) {
    this.msh = msh;
  }


  /**
   * Shared with a child task in the same way as the message bus.
   */
  protected Default_progress_event_bus psh = new Default_progress_event_bus(this);

  public void progress_source_helper(Default_progress_event_bus psh) {
    this.psh = psh;
  }

  public Default_progress_event_bus progress_source_helper() {
    return psh;
  }

  private Map<Object, Object> parameters = new HashMap<>();

  protected final String id;

  /**
   * A null id falls back to the class name, so all unnamed instances of a class share one id,
   * semaphore, registry slot and equality. Turning exclusive execution on here creates that id's
   * semaphore if it is missing.
   */
  public Task_base(String taskId) {
    this.id = taskId == null ? this.getClass().getName() : taskId;
    exclusive_execution(true);
  }

  public Task_base() {
    this(null);
  }

  /**
   * Turning asynchronous mode off makes the child's execute take the synchronous branch on this
   * thread, and sharing both buses surfaces its progress and messages through this task.
   */
  protected void execute_child_task(Task_base child_task) {
    this.child_task = child_task;
    this.child_task.setAsynchronousEnabled(false);
    this.child_task.messageSourceHelper(messageSourceHelper());
    this.child_task.progress_source_helper(progress_source_helper());
    this.child_task.execute();
  }

  @Override
  public Default_message_event_bus getMessageSource() {
    return msh;
  }

  @Override
  public void setMessageSource(final Default_message_event_bus msh) {
    this.msh = msh;
  }

  @Override
  public Default_progress_event_bus getProgressSource() {
    return psh;
  }

  @Override
  public void setProgressSource(final Default_progress_event_bus psh) {
    this.psh = psh;
  }

  @Override
  public String getConsoleText() {
    return null;
  }

  @Override
  public boolean isTaskManagerEnabled() {
    return true;
  }


  public boolean isVisible() {
  	return visible;
  }

  public void setVisible(final boolean visible) {
  	this.visible = visible;
  }

  @Override
  public Throwable getException() {
    return exception;
  }

  public Map<Object, Object> getParameters() {
    return parameters;
  }

  public Map<?, ?> getProperties() {
    return properties;
  }

  @Override
  public boolean isExecutionStopped() {
    return stopExecution;
  }

  @Override
  public int getMinimum() {
    return currentMinimum();
  }

  @Override
  public int currentMaximum() {
    return progress_source_helper().currentMaximum();
  }

  @Override
  public int currentMinimum() {
    return progress_source_helper().currentMinimum();
  }

  @Override
  public int currentProgressValue() {
    return progress_source_helper().currentProgressValue();
  }

  @Override
  public int getMaximum() {
    return currentMaximum();
  }

  @Override
  public int getProgress() {
    return currentProgressValue();
  }

  @Override
  public boolean is_running() {
    return running;
  }

  @Override
  public String getText() {
    return messageSourceHelper().getText();
  }

  protected void setException(final Throwable exception) {
    this.exception = exception;
  }

  public void setCanceable(final boolean isCanceable) {
    this.isCanceable = isCanceable;
  }

  public boolean isCanceable() {
    return isCanceable;
  }


  @Override
  public void setText(String text) {
    messageSourceHelper().setText(text);
  }

  /**
   * volatile so that a cancel from another thread is seen by the worker polling isCanceled.
   */
  private volatile boolean cancel;

  @Override
  public void cancel(final boolean mayInterrupt) {
    // The flag is never cleared, so a canceled instance stays canceled on later runs.
    this.cancel = true;
    if (this.child_task != null) this.child_task.cancel(true);
  }

  public Task get_Child_Task() {
    return child_task;
  }

  @Override
  public boolean isCanceled() {
    return cancel;
  }

  @Override
  public String getDescription() {
    return messageSourceHelper().getDescription();
  }

  @Override
  public void setDescription(final String description) {
    messageSourceHelper().setDescription(description);
  }

  @Override
  public void addMessageListener(final Message_event_listener message_event_listener) {
    // Right after registering, an UPDATE_CAPTION message carrying the current text is fired, so
    // the caption is pushed out at once.
    msh.addMessageListener(message_event_listener);
    fire_caption_event();
  }

  @Override
  public void addProgressListener(final Progress_event_listener progress_event_listener) {
    progress_source_helper().addProgressListener(progress_event_listener);
  }

  @Override
  public void fireProgressIncremented() {
    fireProgressIncremented(1);
  }

  @Override
  public void fireProgressEnded() {
    // Sends the end event once per run and only in asynchronous mode, so a synchronous child does
    // not end progress it shares with its parent.
    if (progressEnded || psh == null || !isAsynchronousEnabled()) return;
    progressEnded = true;
    progress_source_helper().fire_progress_end(this);
  }

  public void fireMessage(final Message_event_object message_event_object) {
    msh.fireMessage(message_event_object);

  }

  public void fireMessage(final String text) {
    msh.fireMessage(text);

  }

  public void fireMessage(final String text, final Level level) {
    msh.fireMessage(text, level);
  }

  @Override
  @Deprecated
  public void fireProgressExtended(final int amount) {
    if (psh != null) {
      progress_source_helper().fireProgressExtended(amount);
    }
  }

  /**
   * Ends progress without the once-only flag or the asynchronous check; the synchronous path calls
   * it with 0, 0 after a failure.
   */
  public void fireProgressEnded(final int minimum, final int maximum) {
    if (psh != null) {
      synchronized (this) {
        progress_source_helper().fire_progress_end(minimum, maximum, this);
      }
    }
  }

  @Override
  public void removeMessageListener(final Message_event_listener message_event_listener) {
    if (this.msh != null) this.msh.removeMessageListener(message_event_listener);
  }

  @Override
  public void removeProgressListener(final Progress_event_listener progress_event_listener) {
    if (this.psh != null)
      progress_source_helper().removeProgressListener(progress_event_listener);

  }

  public void fireException(final Throwable e) {
    if (this.msh != null) this.msh.fireException(e);
  }

  /**
   * Defaults to the application-wide executor; executor(...) replaces it and returns this for
   * chaining.
   */
  private ExecutorService executor = Application.global_execution_service();

  public Task_base executor(final ExecutorService executor) {
    this.executor = executor;
    return this;
  }

  public ExecutorService executor() {
    return this.executor;
  }

  /**
   * Ids already on a fixed-rate schedule, so a repeated schedule call adds no second repeating
   * job.
   */
  private Set<String> scheduled_tasks = new HashSet<>();
  /**
   * Each instance creates its own single-thread scheduler for fixed-rate runs.
   */
  private final ScheduledExecutorService scheduled_executor_service = Executors.newSingleThreadScheduledExecutor();

  public ScheduledExecutorService scheduled_executor_service() {
    return scheduled_executor_service;
  }

  /**
   * Runs on the calling or scheduler thread before the work is submitted; returning false skips
   * this run.
   */
  protected boolean on_begin_execution() throws Throwable {
    return true;
  }

  @Override
  @Deprecated
  public void setAsynchronousEnabled(final boolean asynchronous) {
    this.asynchronous = asynchronous;
  }

  @Override
  public boolean isAsynchronousEnabled() {
    return this.asynchronous;
  }

  @Override
  public void fireProgressStarted(final int minimum, final int maximum) {
    if (psh == null) return;
    // Clears the once-only flag so that the next fireProgressEnded is delivered.
    progressEnded = false;
    progress_source_helper().fire_progress_start(minimum, maximum, this);
  }

  @Override
  public boolean isTalkable() {
    return true;
  }

  @Override
  public void fireProgressIncremented(final int amount) {
    if (psh != null) {
      progress_source_helper().fire_progress_increment(amount);
    }
  }

  public void fireProgressSet(final int value, final int minimum, final int maximum) {
    if (psh != null) {
      progress_source_helper().fire_progress_set(value, minimum, maximum);
    }
  }

  private void fire_caption_event() {
    final String text = getText();
    fireMessage(new Message_event_object(this, "UPDATE_CAPTION", text));
  }

  protected int getExecutionPriority() {
    return Thread.NORM_PRIORITY;
  }

  @Override
  public String id() {
    return id;
  }

  public void schedule() {
    execute(true, 0);
  }

  public void schedule(int delay) {
    execute(true, delay);
  }

  private boolean running = false;

  /**
   * If another run holds this id's semaphore, this returns at once with no events. Otherwise the
   * task is registered as running, indeterminate progress (-1, -1) is started and the work is run;
   * a throwable is stored and fired as an exception instead of propagating.
   */
  protected void running_task_asynchronously() {
    if (!try_acquire_sempahore()) return;

    running = true;
    add_running_task(this);
    boolean succeeded = true;
    try {
      preExecution();
      start_progress();
      asyncExecution();
    } catch (final Throwable e) {
      Assert.debug(e);
      succeeded = false;
      this.exception = e;
      fireException(e);
    } finally {
      // The inner try lets cleanup go on even if fireProgressEnded or postExecution throws; a
      // permit left held would turn away every later run with this id.
      try {
        fireProgressEnded();
        postExecution(succeeded);
        stopExecution = false;
      } catch (final Throwable e) {
        Assert.debug(e);
      } finally {
        running = false;
        remove_running_task(this);
        progress_source_helper().end_progress();
        release_sempahore();
      }
    }

  }

  /**
   * One Runnable per instance, reused by every submission and scheduled tick.
   */
  private final Runnable runnable = this::running_task_asynchronously;

  /**
   * Registers a repetition only when the task reports an interval and its id is not yet scheduled.
   * For example, an interval of 60 with delay 5 runs r after 5 s and then every 60 s. A task with
   * no interval is not run at all by schedule().
   */
  private void start_scheduled(final Task_base task_base, final Runnable runnable, final int initialDelay) {
    if (!scheduled_tasks.contains(task_base.id()) && task_base.interval_period_in_seconds().isPresent())
      {
        final int intValue = interval_period_in_seconds().get();
        scheduled_tasks.add(id());
        scheduled_executor_service()
            .scheduleAtFixedRate(runnable, initialDelay, intValue, TimeUnit.SECONDS);
      }
  }

  protected void execute_in_background(boolean scheduled, int delay) {

    // Each scheduled tick re-checks on_begin_execution and submits a fresh run, which the
    // semaphore turns away if it overlaps a run still going. An exception thrown here stops later
    // ticks, as ScheduledExecutorService does.
    Runnable    r   = () -> {
      try {
        if (!on_begin_execution()) return;
        executor().submit(runnable);
      } catch (final Throwable e) {
        throw new RuntimeException(e);
      }
    };
    if (scheduled)
      start_scheduled(this, r, delay);
    else r.run();
  }

  @Override
  public void execute() {
    execute(false, 0);
  }

  private void execute(boolean scheduled, int delay) {
    // Ignored while this instance is running. The reset start time is what
    // current_duration_in_millis measures from.
    if (is_running())
      return;
    exception = null;
    start_time_in_millis = System.currentTimeMillis();

    if (isAsynchronousEnabled()) {
      execute_in_background(scheduled, delay);
    } else {
      // Synchronous branch, used by child tasks: no semaphore, registry entry, listener events or
      // progress start. On failure, progress is ended directly with 0, 0, because
      // fireProgressEnded ignores a synchronous task.
      boolean succeeded = true;
      running = true;
      try {
        preExecution();
        asyncExecution();
      } catch (final Throwable e) {
        Assert.debug(e);
        succeeded = false;
        exception = e;
        fireException(e);
        fireProgressEnded(0, 0);
      }
      // postExecution runs whether or not the work failed, and running is cleared even if it
      // throws.
      try {
        postExecution(succeeded);
      } finally {
        running = false;
      }
    }
  }

  /**
   * Static and shared by all tasks: one single-permit semaphore per id.
   */
  private static Map<String, Semaphore> task_id_to_semaphore = new HashMap<>();

  private boolean exclusive_execution = false;

  /**
   * Turning this on creates the id's semaphore once. Turning it off leaves the semaphore in the
   * map, but exclusive_execution() then reports false, so acquire and release are skipped.
   */
  public Task_base exclusive_execution(boolean exclusive_execution) {
    if (this.exclusive_execution == exclusive_execution)
      return this;
    this.exclusive_execution = exclusive_execution;
    if (exclusive_execution && !task_id_to_semaphore.containsKey(id()))
      synchronized ( task_id_to_semaphore ) {
        task_id_to_semaphore.put(id(), new Semaphore(1));
      }
    return this;
  }

  public boolean exclusive_execution() {
    return exclusive_execution && exclusive_execution_semaphore().isPresent();
  }

  private Optional<Semaphore> exclusive_execution_semaphore() {
    return Optional.ofNullable(task_id_to_semaphore.get(id()));
  }

  private boolean try_acquire_sempahore() {
    if (!exclusive_execution()) return true;
    // tryAcquire does not wait, so a second run with the same id is dropped, not queued.
    return exclusive_execution_semaphore().get().tryAcquire();
  }

  private void release_sempahore() {
    if (!exclusive_execution())
      return;
    exclusive_execution_semaphore().get().release();
  }

  protected void preExecution() {

  }

  /**
   * Passes the completion hook to Swing.dispatch_to_edt; a throwable from executionStopped is
   * wrapped unchecked.
   */
  protected void postExecution(final boolean succeeded) {
    Swing.dispatch_to_edt(() -> {
      try {
        executionStopped(succeeded);
      } catch (final Throwable e) {
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * Runs on an executor thread in asynchronous mode and on the caller's thread otherwise. cancel
   * only sets a flag, so this must poll isCanceled to stop early.
   */
  protected abstract void asyncExecution() throws Throwable;

  protected void executionStopped(final boolean succeeded) {

  }

  @Override
  public boolean needsInternet() {
    return false;
  }

  private long start_time_in_millis = 0;

  @Override
  public long current_duration_in_millis() {
    // Measured from the last execute or schedule call, not from when the worker started; before
    // any run it counts from 0.
    return System.currentTimeMillis() - start_time_in_millis;
  }

  @Override
  public void description(final String description) {
    setDescription(description);
  }

  @Override
  public void caption(final String text) {
    setText(text);
  }

  @Override
  public void start_progress() {
    progress_source_helper().start_progress(-1, -1, this);

  }

  @Override
  public void start_progress(final int minimum, final int maximum) {
    progress_source_helper().start_progress(minimum, maximum, this);
  }

  @Override
  public void start_progress(final int minimum, final int maximum, final Progress_event_bus progress_event_bus) {
    progress_source_helper().start_progress(minimum, maximum, progress_event_bus);
  }

  @Override
  public void end_progress(final Progress_event_bus progress_event_bus) {
    progress_source_helper().end_progress(progress_event_bus);
  }

  @Override
  public void end_progress() {
    progress_source_helper().end_progress(this);
  }

  @Override
  public void increment_progress(final int amount) {
    progress_source_helper().increment_progress(amount);
  }

  /**
   * Empty means schedule() never runs the task; a subclass returns a period in seconds to enable
   * it.
   */
  public Optional<Integer> interval_period_in_seconds() {
    return Optional.empty();
  }

  /**
   * Because ordering uses the id alone and each set holds only tasks with its key's id, a set
   * holds at most one task; a second instance with the same id is not added.
   */
  private static final Map<String, ConcurrentSkipListSet<Task>> running_tasks = new ConcurrentSkipListMap<>();
  private static final Local_task_event_bus                     task_event_bus  = new Local_task_event_bus();

  public static Collection<Task> running_tasks(final String taskId) {
    // An unknown id gets an empty set instead of null; the view is read-only but tracks later
    // changes.
    return Collections.unmodifiableCollection(emplace_running_tasks_set(taskId));
  }

  public static void register(final Task_listener task_listener) {
    task_event_bus.register(task_listener);
  }

  public static void unregister(final Task_listener task_listener) {
    task_event_bus.unregister(task_listener);
  }

  private static ConcurrentSkipListSet emplace_running_tasks_set(final String taskId) {
    return running_tasks.computeIfAbsent(taskId, k -> new ConcurrentSkipListSet<>());
  }

  private static void add_running_task(final Task task) {
    // After adding the task to the registry, every registered Task_listener gets on_task_running.
    emplace_running_tasks_set(task.id()).add(task);
    Task_event_object task_event_object = new Task_event_object(task);
    task_event_bus.fireEvent(new BiConsumer<Task_listener, Task_event_object>() {

      @Override
      public void accept(Task_listener task_listener, Task_event_object task_event_object) {
        task_listener.on_task_running(task_event_object);
      }
    }, task_event_object);
  }

  private static boolean remove_running_task(final Task task) {
    final ConcurrentSkipListSet set = emplace_running_tasks_set(task.id());
    final Task_event_object task_event_object = new Task_event_object(task);
    boolean removed = set.remove(task);
    // on_task_finish is fired even if the task was not in the set.
    task_event_bus.fireEvent(Task_listener::on_task_finish, task_event_object);
    return removed;
  }

  private static class Local_task_event_bus extends Default_task_event_bus {

    Local_task_event_bus() {
    }

    @Override
    public <L extends EventListener, E extends EventObject> void fireEvent(
        BiConsumer<L, E> consumer, E object) {
      super.fireEvent(consumer, object);
    }
  }

  public static Task task(final Thread t) {
    return null;
  }

  @Override
  public String toString() {
    return id();
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id());
  }

  @Override
  public boolean equals(Object obj) {
    // Equal only to an object of exactly the same class with the same id; hashCode also uses only
    // the id.
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    final Task other = (Task) obj;
    return Objects.equals(id(), other.id());
  }

  @Override
  public int compareTo(Task o) {
    // Orders by id alone, whatever the class.
    return id().compareTo(o.id());
  }
}
