package net.evvemex.ima.task;

import de.zendavio.util.Assert;

import fad.app.impl.Application;
import fad.swingXt.XML_memento;
import fad.swingXt.task.Task_base;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

/**
 * Runs every 1800 s (30 minutes). Each run appends a new <memory> entry, so the stats file grows
 * by one entry per run.
 */
public class Protocol_memory_task extends Task_base{

  @Override
  public Optional<Integer> interval_period_in_seconds() {
    return Optional.of(1800);
  }
  

  @Override
  protected void asyncExecution() throws Throwable {
    
    // appends a <memory> entry with timestamp, total and free JVM memory to the runtime stats
      
    try{
      // load runtime stats xml
      XML_memento runStats = Application.runtime_stats_memento();
  
      // create <memory> element
      XML_memento memoryStats = (XML_memento) runStats.createChild("memory");
  
      // timestamp
      memoryStats.putString("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) );
      
      // Both values are in bytes. The free value is the unused part of the currently allocated
      // total, not of the maximum heap.
      XML_memento memoryEntry = (XML_memento) memoryStats.createChild("jvmTotalMem");
      memoryEntry.putLong("bytes", Runtime.getRuntime().totalMemory());
  
      memoryEntry = (XML_memento) memoryStats.createChild("jvmFreeMem");
      memoryEntry.putLong("bytes", Runtime.getRuntime().freeMemory());
      
      // save file to disk
      try (FileWriter writer = new FileWriter(Application.runtime_stats_file())) {
        runStats.save(writer);
      }
    }catch (Throwable t){
      Assert.debug(t);
    }
    
  }
  
}
