/*
 * Loops forever: waits on the queue's monitor for up to wait_interval_in_ms, 5000 by default, then
 * runs queued jobs in order until the queue is empty. A notify from add ends the wait early;
 * without one, jobs are picked up when the timeout ends.
 */
package appKit.task;

import fad.util.Assert;

class Job_queue_worker extends Thread
{
   private final Job_queue jobQueue;
   private final int wait_interval_in_ms;

   public Job_queue_worker(Job_queue jobQueue)
   {
      this(jobQueue, 5000);
   }

   public Job_queue_worker(Job_queue jobQueue, int wait_interval_in_ms)
   {
      this.jobQueue = jobQueue;
      this.wait_interval_in_ms = wait_interval_in_ms;
      this.setDaemon(true);
      synchronized(Job_queue_worker.class)
      {
         this.setName("Job_queue_worker");
      }
   }
   
   @Override
   public void run()
   {
      while(true)
      {
         synchronized(jobQueue)
         {
            try
            {
                jobQueue.wait(wait_interval_in_ms);
            }
            catch(InterruptedException ex)
            {
                Assert.debug(ex); // UNEXPECTED !!!
            }
         }
         // Jobs run outside the synchronized block, so add is not blocked while a job executes.
         while(jobQueue.size()>0)
         {
            jobQueue.remove().execute(jobQueue);
         }
      }
   }
}
