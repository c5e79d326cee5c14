package net.evvemex.ima.task;

import de.zendavio.util.Assert;

import fad.app.impl.Application;
import fad.swingXt.XML_memento;
import fad.swingXt.task.Task_base;

import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Runs every 60 s. Unlike the memory task, it rewrites the single <uptime> element, which
 * getChild(..., true) finds or creates.
 */
public class Protocol_uptime_task extends Task_base{

  @Override
  public Optional<Integer> interval_period_in_seconds() {
    return Optional.of(60);
  }
  
  @Override
  protected void asyncExecution() throws Throwable{
    
    try{
      
      /*
       * result should look like this:
       * <runtime_stats>
       *   <uptime>
       *     <time>0h35min</time>
       *   </uptime> 
       * </runtime_stats>
       */
  
      // load runtime stats xml
      XML_memento runStats = Application.runtime_stats_memento();
  
      // find or create <uptime> element
      XML_memento memento = (XML_memento) runStats.getChild("uptime", true);
  
      // calculate X hours and Y minutes for current uptime
      long uptimeInMillis = Application.getInstance().uptime();
      // Minutes wrap at 60 while hours keep counting. For example, 2,100,000 ms gives "0h35min"
      // and 90,000,000 ms gives "25h0min".
      long uptimeMins = TimeUnit.MILLISECONDS.toMinutes(uptimeInMillis) % 60;
      long uptimeHours = TimeUnit.MILLISECONDS.toHours(uptimeInMillis);
      
      // There is no grouping and no zero padding, so 5 minutes prints as "5", not "05".
      DecimalFormat df = new DecimalFormat("###0");
      memento.putString("time", df.format(uptimeHours) + "h" + df.format(uptimeMins) + "min");
      
      // save file to disk
      try (FileWriter writer = new FileWriter(Application.runtime_stats_file())){
        runStats.save(writer);
      }
    }catch (Throwable t){
      Assert.debug(t);
    }
  }
  
}
