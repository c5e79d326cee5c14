package appKit.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Eine Task ist ein Prozess, das in einem eigenständigem Thread ausgeführt wird
 * und einem Listener über das Ende der Ausführung sowie einen potenziellen Fehler berichtet.
 * </p>
 * <p>
 * Durch ein festes Ausführungsschema eignet
 * sich die Klasse, um in GUI-Anwendungen Vorgänge ausführen zu lassen, die
 * unbestimmte Zeit beanspruchen (Bsp: Remote-Operationen).
 * </p>
 * <p>
 * Funktionsweise:<br/>
 * Um die Task auszuführen muss die Funktion execute(TaskListener) aufgerufen werden,
 * sobald diese einen Rückgabewert erzeugt hat, wird die Funktion TaskListener.taskExecuted([Task])
 * aufgerufen. Fehler, die im Prozess ausgelöst wurden, werden nicht direkt geworfen,
 * sondern über getFault() bereitgestellt und zusätzlich mit TaskListener.taskFailed([Task]) gemeldet.
 * </p>
 * @param <V> Typ des Rückgabewertes der Task
 * @see TaskListener Listener, der Statusänderungen anzeigt
 */
public abstract class Task<V>
{
   private final ExecutorService executorService;
   
   public Task()
   {
      this(DEFAULT_TASK_EXECUTOR_SERVICE);
   }
   
   public Task(ExecutorService executorService)
   {
      this.executorService = executorService;
   }

   private V result;
   private Throwable fault;

   /**
    * Only a request: execute() has to poll abort itself. It is reset when a run starts and when it
    * ends.
    */
   protected volatile boolean abort = false;
   public void abort()
   {
      this.abort = true;
   }

   public abstract V execute() throws Throwable;

   public synchronized void execute(TaskListener taskListener)
   {
      execute(taskListener, executorService);
   }

   /**
    * Resets result, fault and abort before submitting. The listener stays set until the run
    * finishes, which is what isPending reports.
    */
   public synchronized void execute(final TaskListener taskListener, ExecutorService executorService)
   {
      this.currentTaskListener = taskListener;
      this.result = null;
      this.fault = null;
      this.abort = false;
      executorService.submit(() -> {
         V result = null;
         Throwable fault = null;
         try
         {
            result = execute();
         }
         catch (Throwable throwable)
         {
            fault = throwable;
         }
         TaskListener taskListener2;
         // Inside the lambda this is the Task, so results are published under the same lock that
         // execute holds.
         synchronized (this)
         {
            this.result = result;
            this.fault = fault;
            this.abort = false;
            
            taskListener2 = taskListener;
            if (this.currentTaskListener == taskListener)
               this.currentTaskListener = null;
         }
         
         // Listeners are called outside the lock, so they can start the task again. taskExecuted
         // is always called, and taskFailed is called as well when execute threw.
         taskListener2.taskExecuted(this);
         
         if (fault != null)
            taskListener2.taskFailed(this);
      });
   }

   private TaskListener<V> currentTaskListener;

   public boolean isPending()
   {
      return this.currentTaskListener != null;
   }

   public V getResult()
   {
      return this.result;
   }

   public Throwable getFault()
   {
      return this.fault;
   }

   private short progressValue;

   public short getProgressValue()
   {
      return this.progressValue;
   }

   protected final void setProgress(int value, int min, int max)
   {
      if (min >= max)
         throw new IllegalArgumentException("invalid range min >= max");
      if (value < min || value > max)
         throw new IllegalArgumentException("invalid value");
      // Maps value to a percentage: value 30 in the range 0 to 120 gives 25. The range must be
      // non-empty and contain value.
      setProgress((short) Math.round(((value - min) / (float) (max - min)) * 100f));
   }

   /**
    * progress is a fraction from 0.0 to 1.0, stored as 0 to 100.
    */
   protected final void setProgress(float progress)
   {
      if (progress < 0.0F || progress > 1.0F)
         throw new IllegalArgumentException("invalid percentage");
      setProgress((short) Math.round(progress * 100F));
   }

   protected final void setProgress(short value)
   {
      this.progressValue = value;
   }
   
   public interface TaskListener<V>
   {
      public void taskExecuted(Task<V> task);

      public void taskFailed(Task<V> task);
   }
   
   private static boolean executorServiceShutdown = false;
   /**
    * Starts a new thread per task. shutdown only sets the flag read by isShutdown and
    * isTerminated; running threads are not stopped, and awaitTermination returns true at once.
    */
   public static ExecutorService DEFAULT_TASK_EXECUTOR_SERVICE = new AbstractExecutorService()
   {
      @Override
      public void shutdown()
      {
         shutdownNow();
      }
      
      @Override
      public List<Runnable> shutdownNow()
      {
         executorServiceShutdown = true;
         return new ArrayList<>();
      }
      
      @Override
      public boolean isShutdown()
      {
         return executorServiceShutdown;
      }
      
      @Override
      public boolean isTerminated()
      {
         return isShutdown();
      }
      
      @Override
      public void execute(Runnable command)
      {
         new Thread(command).start();
      }
      
      @Override
      public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
      {
         return true;
      }
   };
}
