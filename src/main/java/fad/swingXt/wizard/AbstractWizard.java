package fad.swingXt.wizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The AbstractWizard is an abstract base implementation of the Wizard interface.
 * It implements operations that add and remove pages to or from a Wizard.
 * It contains methods to retrieve the number of pages and to retrieve a specific page. 
 *
 */
public abstract class AbstractWizard implements Wizard {

    /**
     * Defines the private wizard iterator.
     *
     */
    private static class WizardPageIterator implements Iterator<WizardPage> {
        /**
         * Before the first next() call, start is true and current is null; after it, only current
         * drives iteration.
         */
        private WizardPage current = null;
        private Wizard wizard;
        private boolean start;

        /**
         * Creates a new WizardPageIterator
         * @param wizard The wizard whose pages are iterated.
         */
        public WizardPageIterator(Wizard wizard) {
            super();

            this.wizard = wizard;
            start = true;
        }

        /**
         * Gets the wizard.
         * @return The wizard whose pages are iterated.
         */
        public Wizard getWizard() {
            return wizard;
        }

        /**
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            // Before the first next(), this is true only when a starting page exists; afterwards,
            // only when the wizard reports a page after current.
            return (start && getWizard().getStartingPage() != null)
                    || (current != null && wizard.getNextPage(current) != null);
        }

        /**
         * @see java.util.Iterator#next()
         */
        public WizardPage next() {
            // A null current marks the first call, which clears start so that hasNext() from now
            // on depends only on current.
            if (current == null) {
                start = false;
                current = getWizard().getStartingPage();

                return current;
            }

            // Advancing asks the wizard rather than the page list, so a subclass that overrides
            // getNextPage also changes the iteration order.
            current = wizard.getNextPage(current);

            return current;
        }

        /**
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            // Pages are only removed through the wizard's removePage, which also clears the page's
            // owner.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A collection of all the wizard pages.
     */
    private List pages = new ArrayList();

    /**
     * The WizardContainer that is the container for this wizard.
     */
    private WizardContainer container;

    protected AbstractWizard() {
        super();
    }

    /**
     * Adds a page to this wizard and sets this wizard as its owner.
     * @param page The page to add.
     */
    public void addPage(WizardPage page) {
        // Duplicates are not rejected, and lookups by indexOf always resolve to the first
        // occurrence.
        pages.add(page);

        page.setWizard(this);
    }

    /**
     * Removes a page from this wizard and clears its owner.
     * @param page The page to remove.
     */
    public void removePage(WizardPage page) {
        // The owner is cleared only when the page was actually in the list; a page from another
        // wizard keeps its owner.
        if (pages.remove(page)) {
            page.setWizard(null);
        }
    }

    /**
     * Removes all pages from this wizard.
     */
    public void removeAllPages() {
        // The count is taken once, and index 0 is removed each time because the list shifts down;
        // for example, 3 pages mean 3 removals of the head.
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            removePage((WizardPage) pages.get(0));
        }
    }

    /**
     * @return The current page of the container, or null if there is no container.
     */
    public WizardPage getCurrentPage() {
        WizardContainer wizardContainer = getWizardContainer();

        if (wizardContainer != null) {
            return wizardContainer.getCurrentPage();
        }

        return null;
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

    /**
     * Whether the given page has next page.
     * @param page The page to check the next page of.
     * @return True if a page is available after the given page.
     */
    public boolean isNextPageAvailable(WizardPage page) {
        // This delegates to getNextPage, so subclass overrides of it are honoured.
        return getNextPage(page) != null;
    }

    /**
     * Checks if a previous page is available.
     * @param page The page to check the previous page of.
     * @return True if a page is available before the given page.
     */
    public boolean isPreviousPageAvailable(WizardPage page) {
        return (getPreviousPage(page) != null);
    }

    /**
     * Each call returns a new iterator that starts at getStartingPage().
     */
    public Iterator<WizardPage> iterator() {
        return new WizardPageIterator(this);
    }

    /**
     * @see fad.swingXt.wizard.Wizard#getNextPage(fad.swingXt.wizard.WizardPage)
     */
    public WizardPage getNextPage(WizardPage page) {
        // indexOf uses equals(). An unknown page (-1) or the last page gets null; with 3 pages,
        // index 1 yields the page at index 2.
        int index = pages.indexOf(page);

        if ((index != pages.size() - 1) && (index != -1)) {
            return (WizardPage) pages.get(index + 1);
        }

        return null;
    }

    /**
     * @see fad.swingXt.wizard.Wizard#getPage(java.lang.String)
     */
    public WizardPage getPage(String name) {
        for (int i = 0; i < pages.size(); i++) {
            WizardPage current = (WizardPage) pages.get(i);
            // Every page checked before a match needs a non-null name. The first equal name wins,
            // so a later page with the same name is never returned.
            if (current.getName().equals(name)) {
                return current;
            }
        }

        return null;
    }

    /**
     * @return Returns the pageCount.
     */
    public int getPageCount() {
        return pages.size();
    }

    /**
     * @return All pages of this wizard.
     */
    public WizardPage[] getPages() {
        // The array is newly sized and filled, so changing it leaves the page list untouched.
        return (WizardPage[]) pages.toArray(new WizardPage[pages.size()]);
    }

    /**
     * @see fad.swingXt.wizard.Wizard#getPreviousPage(fad.swingXt.wizard.WizardPage)
     */
    public WizardPage getPreviousPage(WizardPage page) {
        // The first page and unknown pages have no previous page.
        int index = pages.indexOf(page);

        if ((index != 0) && (index != -1)) {
            return (WizardPage) pages.get(index - 1);
        }

        return null;
    }

    /**
     * @see fad.swingXt.wizard.Wizard#getStartingPage()
     */
    public WizardPage getStartingPage() {
        // An empty wizard has no starting page, so its iterator's hasNext() is false at once.
        if (pages.size() == 0) {
            return null;
        }

        return (WizardPage) pages.get(0);
    }

    /**
     * This method returns null. Subclasses should override this method to 
     * return a new title bar.
     */
    public String getWindowTitle() {
        return null;
    }

    /**
     * Return false by default. Subclasses should override this method to enable the
     * help button for their pages.
     */
    public boolean isHelpAvailable() {
        return false;
    }

    /**
     * Return true if there are more than one pages.
     */
    public boolean needsNavigationButtons() {
        // A single page needs no navigation buttons.
        return (pages.size() > 1);
    }

    /**
     * @param container The container to set.
     */
    public void setWizardContainer(WizardContainer container) {
        this.container = container;
    }

    /**
     * Return true i.e Enable sequential page navigation by default.
     */
    public boolean isSequentialPageOrderingEnabled() {
        return true;
    }

    /**
     * @return The container.
     */
    public WizardContainer getWizardContainer() {
        return container;
    }
}
