// Stand-in for the macOS-only com.apple.eawt.FullScreenListener (not on other platforms' class
// path): the four callbacks of a window's native full screen change, called members only.
package com.apple.eawt;

import com.apple.eawt.event.FullScreenEvent;

public interface FullScreenListener extends java.util.EventListener {
	void windowEnteringFullScreen(FullScreenEvent e);

	void windowEnteredFullScreen(FullScreenEvent e);

	void windowExitingFullScreen(FullScreenEvent e);

	void windowExitedFullScreen(FullScreenEvent e);
}
