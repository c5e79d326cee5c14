/*
 * Progress bar driven by progress events. It can display a text template whose %progress%
 * placeholder is replaced with the current value.
 */
package fad.swingXt;

import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;

import javax.swing.JProgressBar;

public class INProgressBar extends JProgressBar implements Progress_event_listener {
  private String value;

  /**
   * End and stop both reset the bar to a determinate 0..0 range.
   */
  public void on_progress_end(Progress_event_object event) {
    // reset the range
    setIndeterminate(false);
    setMaximum(0);
    setMinimum(0);
  }

  public void on_progress_extent(Progress_event_object progress_event_object) {}

  public void on_progress_increment(Progress_event_object event) {
    final int progress = event.getProgress();
    setValue(progress);
    if(this.value != null) {
      super.setString(replacePlaceholders(this.value, progress));
    }
  }

  protected String replacePlaceholders(String value, int progress) {
    // The stored template is used, not the parameter; setString assigns the field before calling
    // this.
    return this.value.replace("%progress%", String.valueOf(progress));
  }
  
  
  public void setString(String value){
	  if(value != null){
		  // a string with placeholders is kept as template
		  if(value.matches("[^\\%]*\\%[^\\%]*\\%.*")){
			  this.value = value;
			  super.setString(replacePlaceholders(value, 0));
			  return;
		  }
	  }
	  this.value = null;
	  super.setString(value);
  }

  public void on_start_progress(Progress_event_object event) {
    setMaximum(event.getMaximum());
    setMinimum(event.getMinimum());
    // A maximum of -1 marks progress of unknown length.
    setIndeterminate(event.getMaximum() == -1);
    if(this.value != null) {
      super.setString(replacePlaceholders(this.value, event.getMinimum()));
    }
  }

  public void on_stop_progress(Progress_event_object rpo) {
    // reset the range
    setIndeterminate(false);
    setMaximum(0);
    setMinimum(0);
  }
}
