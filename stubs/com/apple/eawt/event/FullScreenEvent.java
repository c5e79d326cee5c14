// Stand-in for the macOS-only com.apple.eawt.event.FullScreenEvent: the event of a window's
// native full screen change, carrying that window.
package com.apple.eawt.event;

import java.awt.Window;
import java.util.EventObject;

public class FullScreenEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public FullScreenEvent(Window window) {
		super(window);
	}

	public Window getWindow() {
		return (Window) getSource();
	}
}
