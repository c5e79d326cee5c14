package fad.swingXt.wizard;

import fad.app.IApplicationPage;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.dialog.AbstractDialogPage;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.EventListenerList;

/**
 * The AbstractWizardPage provides the default implementation of a wizard page.
 * An abstract base implementation of the WizardPage interface has been provided
 * by AbstractWizardPage.It contains methods and instance variables common to
 * all wizard pages.
 * 
 */
public abstract class AbstractWizardPage extends AbstractDialogPage implements WizardPage {
    /**
     * The container to which this wizard belongs.
     */
    private WizardContainer container;

    /**
     * The wizard that owns this page.
     */
    private Wizard wizard;

    /**
     * The name of the wizard page, uniquely identifies a page within a wizard.
     */
    private String name;

    /**
     * The name of the previous wizard page to which this wizard page points.
     */
    private String previousPage;

    /**
     * The name of the next wizard page to which this wizard page points.
     */
    private String nextPage;

    /**
     * Indicates whether this page is complete or not.
     */
    private boolean isPageComplete;

    /**
     * The list of EventListener to which PropertyChangeEvent(s) are forwarded. Any
     * object can be an EventListener as long as it implements one of the
     * listener interfaces.
     */
    private EventListenerList listeners;

    /**
     * Creates a new wizard page.
     */
    protected AbstractWizardPage() {
        super();

        this.wizard = null;
        this.name = null;
        // A new page counts as complete until a subclass changes the flag.
        this.isPageComplete = true;
        this.previousPage = null;
        this.nextPage = null;
        // The listener list must exist before setName runs, because setName fires an event through
        // it.
        this.listeners = new EventListenerList();
    }

    /** 
     * @param pageName The pageName to set.
     */
    protected AbstractWizardPage(String pageName) {
        // this() runs first so that listeners is set before setName fires its property change.
        this();

        setName(pageName);
    }

    /**
     * Return true if the receiver is the currentPage.
     * @return True if the receiver is the currentPage, false otherwise.
     */
    protected boolean isCurrentPage() {
        // The page counts as current only when its container's current page is this same instance;
        // without a container it is never current.
        return getWizardContainer() != null && getWizardContainer().getCurrentPage() == this;
    }

    /**
     * Returns the view descriptor.
     * @return This page as its own view descriptor.
     */
    public IViewDescriptor getDescriptor() {
        // The page serves as its own descriptor and, in createView, as its own view.
        return this;
    }

    /**
     * Returns the view descriptor identifier.
     * @return The view descriptor identifier.
     */
    public String getId() {
        // The id is the page name, the same value that AbstractWizard.getPage looks up.
        return getName();
    }

    /**
     * Creates a view.
     * @param page The view page parent.
     * @return The view created.
     */
    public IView createView(IApplicationPage page) {
        return this;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @see fad.swingXt.wizard.WizardPage#removePage()
     */
    public void removePage() {
    }

    /**
     * Disposes of the page and clears its container and wizard references.
     */
    public void dispose() {
        super.dispose();

        // Once the container is cleared, isCurrentPage() is false, so setters stop notifying the
        // container.
        container = null;
        wizard = null;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        String oldName = this.name;

        // The event is fired before the field changes, so a listener reading getName() still sees
        // the old name. It fires even when the name is unchanged.
        firePropertyChangeEvent(new PropertyChangeEvent(this, "pageName", oldName,
                name));

        this.name = name;
    }

    /**
     * @param container The container to set.
     */
    public void setWizardContainer(WizardContainer container) {
        this.container = container;
    }

    /**
     * @return Returns the container.
     */
    public WizardContainer getWizardContainer() {
        return container;
    }

    /**
     * @return Returns the next page
     */
    public String getNextPage() {
        return nextPage;
    }

    /**
     * @param nextPage The nextPage to set.
     */
    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    /**
     * @return Returns the previous page.
     */
    public String getPreviousPage() {
        return previousPage;
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        super.setDescription(description);

        // just alerts the getWizardContainer() to fetch new data for the message area
        if (isCurrentPage()) {
            getWizardContainer().updateMessage();
        }
    }

    /**
     * @param title The title to set.
     */
    public void setTitle(String title) {
        super.setTitle(title);

        // just alerts the getWizardContainer() to fetch new data for the title bar
        if (isCurrentPage()) {
            getWizardContainer().updateTitleBar();
        }
    }

    /**
     * @param message The message to set.
     */
    public void setMessage(String message) {
        super.setMessage(message);

        // just alerts the getWizardContainer() to fetch new data for the message area
        if (isCurrentPage()) {
            getWizardContainer().updateMessage();
        }
    }

    /**
     * @param newMessage The error message to set.
     */
    public void setErrorMessage(String newMessage) {
        super.setErrorMessage(newMessage);

        // just alerts the getWizardContainer() to fetch new data for the message area
        if (isCurrentPage()) {
            getWizardContainer().updateMessage();
        }
    }

    /**
     * @param image The image to set.
     */
    public void setImage(Image image) {
        super.setImage(image);

        // just alerts the getWizardContainer() to fetch new data for the title bar
        if (isCurrentPage()) {
            getWizardContainer().updateTitleBar();
        }
    }

    /**
     * @return Returns the wizard.
     */
    public Wizard getWizard() {
        return wizard;
    }

    /**
     * @return Returns the isPageComplete.
     */
    public boolean isPageComplete() {
        return isPageComplete;
    }

    /**
     * @param previousPage The previousPage to set.
     */
    public void setPreviousPage(String previousPage) {
        this.previousPage = previousPage;
    }

    /**
     * @return Returns the name.
     */
    public String toString() {
        // This returns null while no name has been set.
        return name;
    }

    /**
     * @param wizard The wizard to set.
     */
    public void setWizard(Wizard wizard) {
        // Only the back-reference is set; the page is not added to the wizard's list.
        // AbstractWizard.addPage and removePage call this.
        this.wizard = wizard;
    }

    /**
     * The default behavior returns true.Subclasses should override this method to enable 
     * the finish button at the appropriate point. For example, the finish button might 
     * be enabled in the last page.
     */
    public boolean canFinish() {
        return true;
    }

    /**
     * The default behavior is return true. Subclasses should override to disable the cancel
     * button at the appropriate point.
     */
    public boolean canCancel() {
        return true;
    }

    protected void firePropertyChangeEvent(PropertyChangeEvent event) {
        // A copied array is iterated, so listeners may add or remove themselves while being
        // notified.
        PropertyChangeListener[] listenerList = listeners
                .getListeners(PropertyChangeListener.class);

        for (int i = 0; i < listenerList.length; i++) {
            listenerList[i].propertyChange(event);
        }
    }

    /**
     * Add an EventListener to listen for PropertyChangeEvent.
     * @param listener The PropertyChangeListener to add.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Adding the same listener twice means it is notified twice.
        listeners.add(PropertyChangeListener.class, listener);
    }

    /**
     * Remove an EventListener that listens for PropertyChangeEvent(s).
     * @param listener The PropertyChangeListener to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Each call removes one registration of the listener.
        listeners.remove(PropertyChangeListener.class, listener);
    }

    /**
     * Called when the page is shown; does nothing by default.
     */
    public void onShowPage() {}
}
