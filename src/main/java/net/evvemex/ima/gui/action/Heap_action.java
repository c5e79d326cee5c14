/*
 * Writes a heap dump to heap.hprof in the user's local app data directory and then opens that
 * directory with the desktop.
 */
package net.evvemex.ima.gui.action;

import com.sun.management.HotSpotDiagnosticMXBean;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.swingXt.action.GlobalCommandIds;
import fad.swingXt.action.Swing_action_base;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Saves a heap disk dump 
 * 
 */
public class Heap_action extends Swing_action_base 
{
  public Heap_action() {
    setActionCommand( GlobalCommandIds.ACTION_HEAP );
  }
  
  /**
   * Dumps the heap to heap.hprof in the user's local app data directory and opens that directory
   */
  @Override
  protected boolean doExecute() throws Throwable {
    
    File local_app_data = Application.app_advisor().getUserData().getLocalAppData();
    File heap_dump = new File(local_app_data, "heap.hprof");
    // An old dump is deleted first, because HotSpotDiagnosticMXBean.dumpHeap throws IOException
    // when the output file already exists.
    if (heap_dump.exists()) {
        heap_dump.delete();
    }

    System.gc();
    HotSpotDiagnosticMXBean hotspotMBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
    try {
 
        // true dumps only live objects, that is, objects still reachable.
        hotspotMBean.dumpHeap(heap_dump.getAbsolutePath(), true );

        Desktop desktop = Desktop.getDesktop(); 
        desktop.open(local_app_data);

    } catch (IOException e) {
      // An IOException from the dump or from opening the directory is reported, and the action
      // still returns true.
      Error_support.report(e);
    }

    return true;
  }
}
