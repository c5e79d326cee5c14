package fad.app;

import java.util.EventListener;

/**
 * Is told when a window opens or closes a page.
 */
public interface IPageListener extends EventListener {

	void pageOpened(IApplicationPage page);

	void pageClosed(IApplicationPage page);
}
