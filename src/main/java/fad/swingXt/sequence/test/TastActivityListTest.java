/*
 * Opens a test frame and then starts three background tasks with the same body. Each reports
 * progress over 10000 steps, sets its description to the step number and waits up to one second
 * per step on its own monitor, so a task runs for about 10000 seconds unless notified.
 */
package fad.swingXt.sequence.test;

import fad.swingXt.Swing_frame;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;

import javax.swing.JLabel;

public class TastActivityListTest {

	public static void main(String[] args) {
		Swing_frame f1 = new Swing_frame();
		
		f1.addComponent(new JLabel("test"));
		f1.setSize(640,480);
		f1.setVisible(true);
		
		
		Task task = new Task_base() {
			@Override
			public void asyncExecution() {
				
				// The bounds 0 and 10000 match the loop count, so each fireProgressIncremented
				// call advances one unit.
				fireProgressStarted(0,10000);
				
				int i =0;
				while (i<10000) {
					fireProgressIncremented();
					setDescription(String.valueOf(i));
					
					synchronized(this) {
						try {
							// wait releases the task's lock while it sleeps; an interrupt is
							// ignored and the step still counts, so it doesn't end the task early.
							wait(1000);
						} catch (InterruptedException e) {
						}
					    i++;
					}
				}
				
				fireProgressEnded();
				
			}
			
			// Nothing to clean up when the task stops, with or without error.
			@Override
			protected void executionStopped(boolean withError) {
				
			}
		};
		// The second and third tasks repeat this body; each gets its own text and is started with
		// execute right after it is set up.
		task.setText("test1");
		
		task.execute();
		
		task = new Task_base() {
			@Override
			public void asyncExecution() {
				
				fireProgressStarted(0,10000);
				
				int i =0;
				while (i<10000) {
					fireProgressIncremented();
					setDescription(String.valueOf(i));
					
					synchronized(this) {
						try {
							wait(1000);
						} catch (InterruptedException e) {
						}
					    i++;
					}
				}
				
				fireProgressEnded();
				
			}
			
			@Override
			protected void executionStopped(boolean withError) {
				
			}
		};
		task.setText("task2");
		
		task.execute();
		
		
		task = new Task_base() {
			@Override
			public void asyncExecution() {
				
				fireProgressStarted(0,10000);
				
				int i =0;
				while (i<10000) {
					fireProgressIncremented();
					setDescription(String.valueOf(i));
					
					synchronized(this) {
						try {
							wait(1000);
						} catch (InterruptedException e) {
						}
					    i++;
					}
				}
				
				fireProgressEnded();
				
			}
			
			@Override
			protected void executionStopped(boolean withError) {
				
			}
		};
		task.setText("test3");
		task.execute();

		
	}
}
