/*
 * Wraps an object queue of jobs, delegating storage to it, and starts a daemon worker that takes
 * jobs off and runs them. add stores the job and then notifies on this queue object, waking the
 * worker, which otherwise polls at its own interval. The file-backed queue handles an I/O error by
 * calling delete_and_reopen and then adding again the job whose add was under way.
 */
package appKit.task;

import fad.queue.File_object_queue;
import fad.queue.Object_queue;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

public class Job_queue implements Object_queue<Job>
{
   private final Object_queue<Job>   object_queue;
   /**
    * Built during field initialization but started only after object_queue is assigned, so the
    * worker never sees it null.
    */
   private final Job_queue_worker    workerThread      = new Job_queue_worker(this);
   private Optional<Job> current_job_to_add = Optional.empty();
   
   public Job_queue(Object_queue<Job> object_queue)
   {
      this.object_queue = object_queue;
      workerThread.start();
   }

   public Job_queue(File file) throws IOException
   {
      this.object_queue = new File_object_queue(file)
               {
                  @Override
                  protected void on_exception(IOException ex)
                  {
                     super.on_exception(ex);
                     this.delete_and_reopen();
                     // Adds again the job that was being added when the error came, so it is not
                     // lost.
                     if(current_job_to_add.isPresent())
                        this.add(current_job_to_add.get());
                  }
               };
      workerThread.start();
   }

   @Override
   public int size()
   {
      return object_queue.size();
   }
   
   public void close() throws IOException
   {
      if(object_queue instanceof File_object_queue)
         ((File_object_queue)object_queue).close();
   }

   @Override
   public void add(Job obj)
   {
      try
      {
         current_job_to_add = Optional.of(obj);
         object_queue.add(obj);
         // notify needs this object's monitor, the same one the worker waits on.
         synchronized(this)
         {
            notify(); // notify the JobQueueWorker
         }
      }
      finally
      {
         // Cleared in finally so a later error cannot add again a job whose add already ended.
         current_job_to_add = Optional.empty();
      }
   }

   @Override
   public Job tail()
   {
      return object_queue.tail();
   }

   @Override
   public Job head()
   {
      return object_queue.head();
   }

   @Override
   public Job remove()
   {
      return object_queue.remove();
   }

   @Override
   public Iterator<Job> iterator()
   {
      return object_queue.iterator();
   }
}
