package fad.swingXt;

import java.awt.event.ActionEvent;

import javax.swing.Timer;

import fad.swingXt.action.Swing_action;
import fad.util.Assert;

/**
 * A timer that runs its expire action after a delay (ms). With a stop time (ms) above the delay
 * it runs the action again every delay until the stop time has passed; without one it runs once.
 */
public class INTimer extends Timer {

	private static final long serialVersionUID = 1L;

	private Swing_action expireAction;
	private final long stop;
	private long started;

	public INTimer(Integer delay, Integer stop) {
		super(delay == null ? 0 : delay, null);
		this.stop = stop == null ? 0 : stop;
		setRepeats(this.stop > getDelay());
		addActionListener(this::expired);
	}

	public void setExpireAction(Swing_action action) {
		this.expireAction = action;
		if (action != null && !isRunning())
			start();
	}

	public Swing_action getExpireAction() {
		return expireAction;
	}

	@Override
	public void start() {
		started = System.currentTimeMillis();
		super.start();
	}

	private void expired(ActionEvent e) {
		if (isRepeats() && System.currentTimeMillis() - started >= stop)
			stop();
		if (expireAction == null)
			return;
		try {
			expireAction.execute();
		} catch (Throwable t) {
			Assert.debug(t);
		}
	}
}
