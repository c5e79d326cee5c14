/*
 * Declares a task that needs internet, runs at execution priority 5 and keeps a static period, 30
 * minutes by default. Its run reports through Assert.debug, and executionStopped does nothing.
 */
package net.evvemex.ima.task;

import de.zendavio.util.Assert;

import fad.swingXt.task.Task_base;
import fad.xml.dom.Document;
import fad.xml.dom.Element;

public class ImaGeoscoringTask 
    extends Task_base
{
  private static String ID = "__geoscoring_task__";

  /**
   * 30*60*1000 = 1800000 milliseconds.
   */
  private static long period = 30*60*1000; //Halbe Stunde

  public ImaGeoscoringTask()
  {
    super(ID);
    setText("Geoscoring");
  }

  /**
   * @return true, wenn der Task Internet benötigt.
   */
  public boolean needsInternet()
  {
    return true;
  }

  protected int getExecutionPriority()
  {
    return 5;
  }

  @Override
  protected void asyncExecution()
    throws Throwable
  {
    new Document(new Element("r"));
    Assert.debug("geoscoring download not possible");
  }

  protected void executionStopped(boolean succeeded)
  {
  }

  /**
   * Static, so the value is shared by every instance.
   */
  public static void setPeriod(long period)
  {
    ImaGeoscoringTask.period = period;
  }

  public static long getPeriod()
  {
    return period;
  }
}
