/*
 * Maps a wizard markup element to a wizard pane. instantiate builds the pane around a model bound
 * to the owning UI document and the element's unique XPath. init registers connectors that place
 * child nodes (panels, details, buttons, gaps, fillers, actions) into that pane, and on_connected
 * clears and refreshes the pane's buttons after the base connection. The nested model finds pages
 * by querying Level children of the element at that path, and reads the current page name from the
 * document's current-level holder. Page order follows explicit next/previous names on a page, else
 * document order of Level siblings, and "none" ends the chain.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.attr.WizardAttributes;
import fad.swingXt.wizard.AbstractWizard;
import fad.swingXt.wizard.WizardPage;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;

import managed_data.Abstract_document;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.IDAExtWizardPane;
import net.evvemex.ida.gui.IDAWizardPage;
import net.evvemex.ida.gui.Managed_wizard_pane;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;

public class Wizard_node extends Component_node_base {

  public Wizard_node(XML_element e, Mapper mapper, Processor proc) {
    super(e, mapper, proc);
  }

  protected boolean reflow_if_needed() {
    return super.reflow_if_needed();
  }

  @Override
  public Object instantiate() {
    // The model keeps only a weak reference to the UI document and installs itself as its
    // transform listener. The path set next is where every page lookup starts, so setPath must run
    // before any page is requested.
    IDAWizardModel wizardModel = new IDAWizardModel(ui_document());
    wizardModel.setPath(Xml.unique_xpath(node()));
    IDAExtWizardPane wp = new IDAExtWizardPane(wizardModel);
    wp.setAutoHideNavigationEnabled(false);
    return wp;
  }

  @Override
  public void on_should_connect() {
  }

  @Override
  public void init() {
    // Child tags are routed by tag name to the static connectors below. Button, CheckBox,
    // ToggleButton and PrintButton all share one button connector, which reads each child's
    // "fixed" attribute. The showcomplete and title attribute connectors come from
    // WizardAttributes.
    register_connector(Grammar.Details.tagname(), detailsConnector, true);
    register_connector(Grammar.GridPanel.tagname(), panel_connector, true);
    register_connector(Grammar.Button.tagname(), wizardButtonConnector, true);
    register_connector(Grammar.CheckBox.tagname(), wizardButtonConnector);
    register_connector(Grammar.ToggleButton.tagname(), wizardButtonConnector, true);
    register_connector(Grammar.PrintButton.tagname(), wizardButtonConnector, true);
    register_connector(Grammar.Action.tagname(), actionConnector, true);
    register_connector("Gap", buttonGapConnector, true);
    register_connector("Filler", buttonFillConnector, true);
    register_connector("showcomplete", WizardAttributes.showComplete);
    register_connector("title", WizardAttributes.titleConnector);
  }

  /**
   * These connectors hold no state and are shared by all wizard nodes. Each one casts the parent
   * node's object to Managed_wizard_pane, so the parent must be a node whose instantiated object
   * is such a pane.
   */
  protected static WizardButtonConnector wizardButtonConnector = new WizardButtonConnector();
  protected static DetailsConnector detailsConnector = new DetailsConnector();
  protected static Panel_connector panel_connector = new Panel_connector();

  private static class Panel_connector implements Connector {
    @Override
    public void connect(Node parent, Node child) {
      // The child's object must be a Swing_panel, or the cast throws ClassCastException.
      Managed_wizard_pane pane = (Managed_wizard_pane) parent.object();
      pane.upper_panel((Swing_panel) child.object());
    }
  }

  private static class DetailsConnector implements Connector {
    @Override
    public void connect(Node parent, Node child) {
      Managed_wizard_pane pane = (Managed_wizard_pane) parent.object();
      pane.setDetailsContentPane((Swing_panel) child.object());
    }
  }

  /**
   * The hash comes from a one-element array holding fingerprint(), so by Arrays.hashCode it is 31
   * + fingerprint(); a fingerprint of 5 gives 36.
   */
  protected int new_hash_code() {
	  java.util.List<Integer> fp = new java.util.ArrayList<>();
	  fp.add((fingerprint()));
	  return java.util.Arrays.hashCode(fp.toArray(new Integer[fp.size()]));
  }

  /**
   * Same as super implementation, in addition connects the navigation attribute and rebuilds the
   * wizard's buttons.
   * 
   */
  @Override
public void on_connected(boolean created) {
    // The finally block logs the elapsed time only when the stopwatch reports slow, and it does so
    // even if connecting throws.
    final Stopwatch cron = Stopwatch.emplace_started();
    try {
      super.on_connected(created);
      connect_attr("navigation", WizardAttributes.navigationConnector);
      Managed_wizard_pane p = (Managed_wizard_pane) object();
      // This runs on every connection, not only when created is true, so the pane's buttons are
      // cleared and the pane refreshed each time.
      p.removeAllButtons();
      p.refresh();
    } finally {
      if( cron.is_slow() )
        SystemUtil.logger.warning(String.format("Wizard_node::on_connected(%s)",this) + cron );
    }
  }

  /*
   * Connectors
   */
  protected static Connector buttonFillConnector = new Connector() {
    @Override
    public void connect(final Node parent, final Node child) {
      ((Managed_wizard_pane) parent.object()).addFiller();
    }
  };

  private static class WizardButtonConnector implements Connector {
    @Override
    public void connect(final Node parent, final Node child) {
      ((Managed_wizard_pane) parent.object()).addButton((AbstractButton) child.object(), Types.bool(child.attr_val("fixed")));
    }
  }

  protected static ButtonGapConnector buttonGapConnector = new ButtonGapConnector();

  private static class ButtonGapConnector implements Connector {
    @Override
    public void connect(final Node parent, final Node child) {
      // "related" and "unrelated" are matched case-insensitively and pick the pane's two
      // predefined gaps. Any other value is decoded as an integer, so size="12" gives addGap(12).
      Managed_wizard_pane wp = (Managed_wizard_pane) parent.object();
      String gap = child.attr_val("size");
      if ("related".equalsIgnoreCase(gap))
        wp.addGap();
      else if ("unrelated".equalsIgnoreCase(gap))
        wp.addUnrelatedGap();
      else
        wp.addGap(Types.decodeInt(gap));
    }
  }

  /*------------------------------------------------------------
   * Class IDAWizardModel
   *------------------------------------------------------------*/

  /**
   * Wizard Model class. Enables wizard support in UI Document by implementing necessary callbacks
   * 
   */
  public static class IDAWizardModel extends AbstractWizard implements Managed_transformation_chain.Managed_transform_listener {

    /**
     * Unique XPath of the wizard element within the UI document; getXmlNode resolves it again on
     * every call.
     */
    private String path;

    /**
     * Weak, so the model does not keep the UI document alive; every lookup dereferences it, so the
     * document must outlive any use of the model.
     */
    private final WeakReference<Managed_ui_document> parser;

    public IDAWizardModel(Managed_ui_document parser) {
      this.parser = new WeakReference<Managed_ui_document>(parser);
      parser.install_listener(this);
    }

    public XML_element getXmlNode() {
      return parser.get().xpath_elem(getPath());
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    @Override
    public IDAWizardPage getCurrentPage() {
      String name = getCurrentPageName();
      if (name == null)
        return null;
      return getPage(name);
    }

    @Override
    public WizardPage getStartingPage() {
      // If the first Level is the current page, it is returned. If the current page has no
      // predecessor, the current page is returned, which is null when there is no current page.
      // Otherwise the code walks forward from the first page and remembers each page without a
      // predecessor as a candidate start; on reaching the current page it returns the latest
      // candidate, or the first page if there is none. Example: for A,B,C,D where C declares
      // previous "none" and D is current, the walk passes B, marks C, reaches D and returns C.
      WizardPage page = getPage(getStartingPageName());
      WizardPage currentPage = getCurrentPage();
      
	  if(page != null && currentPage != null && page.getId().equals(currentPage.getId())) {
	    return page;
	  } else if(getPreviousPage(currentPage) == null) {
		return currentPage;
	  } else {
	    WizardPage actPage = page;
	    WizardPage nextPageCandidate = null;
	    do {
		  actPage = getNextPage(actPage);
		  if(actPage != null && actPage.getId().equals(currentPage.getId())) {
			if(nextPageCandidate != null) {
			  return nextPageCandidate;
			} else {
			  return page;
			}
		  } else {
			if(actPage != null && getPreviousPage(actPage) == null) {
		      nextPageCandidate = actPage;
			}
	      }
		} while(actPage != null);
		return page;
	  }
    }

    @Override
    public boolean canFinish() {
      return false;
    }

    @Override
    public IDAWizardPage getPage(String pageName) {
      if (pageName == null)
        return null;
      // Pages are looked up by name among the wizard element's Level children, and an unknown name
      // falls back to the first Level. Exceptions during lookup or the cast go to Assert.debug,
      // and the method then returns null.
      String query = "Level[@name='" + pageName + "']";
      try {
        XML_element lvl_element = getXmlNode().xpath_elem(query);
        if (lvl_element == null) {
          // fall back to the first Level
          lvl_element = getXmlNode().xpath_elem("Level");
        }
        IDAWizardPage pg = (IDAWizardPage) parser.get().getObject(lvl_element);
        // Each page object is bound to this model again on every lookup, so pages the document
        // hands out navigate through this wizard.
        pg.setWizard(this);
        return pg;
      } catch (Exception e) {
        Assert.debug(e);
      }
      return null;
    }

    public String getDescription() {
      return ui_document().getDescription();
    }

    public void setCurrentPageName(String pageName) {
      ui_document().current_level(pageName);
    }

    /**
     * Shortcut to get the owning ui_document
     */
    public Managed_ui_document ui_document() {
      return parser.get();
    }

    @Override
    public WizardPage getNextPage(WizardPage page) {
      // An explicit next-page name wins, and "none" makes this the end. Otherwise the following
      // Level sibling of the page's element is used, and with no sibling the result is null.
      String pageName = ((IDAWizardPage) page).getNextPage();
      
      if ("none".equals(pageName))
        return null;
      else if (pageName != null)
        return getPage(pageName);
    
      XML_element lvl_element = ((IDAWizardPage) page).getXmlElement();
      if (lvl_element != null) {
        XML_element f_sibling = lvl_element.xpath_elem("./following-sibling::Level[1]");
        if (f_sibling != null) {
          IDAWizardPage pg = (IDAWizardPage) parser.get().getObject(f_sibling);
          pg.setWizard(this);
          return pg;
        }
      }
      return null;
    }

    @Override
    public WizardPage getPreviousPage(WizardPage page) {
      if (page != null) {
        // This mirrors getNextPage: an explicit name is used, "none" means no predecessor, and
        // otherwise the Level just before this page's name in document order is taken.
        String prevName = ((IDAWizardPage) page).getPreviousPage();    
    	if ("none".equals(prevName))
        	return null;
      	else if (prevName != null)
        	return getPage(prevName);
      	else
    	    return getPage(getPreviousPageName(page.getName()));
      }
      return null;
    }

    @Override
    public boolean performFinish() {
      return true;
    }

    @Override
    public boolean performCancel() {
      return true;
    }

    @Override
    public boolean performClose() {
      try {
        // Closing runs the "cmd_close" command with empty parameters against the wizard container,
        // and the command's boolean result becomes the close result. Any Throwable, checked or
        // not, is rethrown wrapped in RuntimeException.
        return Action_dispatcher.getInstance().execute("cmd_close", new HashMap(), getWizardContainer());
      } catch (Throwable e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Only incompleteness is checked; getFirstUnacceptablePage runs the same scan and also checks
     * unacceptability.
     */
    public WizardPage getFirstIncompletePage() throws Exception {
      return getFirstIncompletePage(false);
    }

    public WizardPage getFirstUnacceptablePage() throws Exception {
      return getFirstIncompletePage(true);
    }

    /**
     * Iterates through all pages and returns first incomplete Page
     * 
     * 
     */
    private WizardPage getFirstIncompletePage(final boolean checkUnacceptability) throws Exception {
      // The scan starts at the first Level and follows Level siblings in document order, ignoring
      // explicit next-page names. It returns null once every level passes, and stops early when a
      // level name is empty.
      String levelName = getStartingPageName();
      while (levelName != null && levelName.length() != 0) {
        final String levelXPathExpr = "Level[@name='" + levelName + "']";
        XML_element curLevel = getXmlNode().xpath_elem(levelXPathExpr);
        // does level have a complete property?
        String completeState = curLevel.attr_val("complete");
        // A missing attribute reads as an empty string and is skipped. A value that is false
        // returns the page at once, while a true value still lets the field checks below run.
        if (completeState.length() > 0)
          if (!Types.bool(completeState)) { return getPage(levelName); }
        // a) get all children that have a path
        // b) ask document for completeness..if incomplete return page else -> next page
        final String query = "Level[@name='" + levelName + "']//*[name()!='Column' and @path!='']";
        final List pathContainingNodes = getXmlNode().xpath(query);
        for (int i = 0; i < pathContainingNodes.size(); i++) {
          XML_element e = (XML_element) pathContainingNodes.get(i);
          if (!"default".equals(e.getLocalName())) {
            String path = e.attr_val("path");

            try {
              // An exception from either check skips only that path, not the rest of the level.
              if (checkUnacceptability && ui_document().isUnacceptable(path))
                return getPage(levelName);// first unacceptable page

              if (!ui_document().isComplete(path))
                return getPage(levelName);// first incomplete page
            } catch (Exception p_ex) {
              // paths that cannot be checked are skipped
            }
          }
        }

        //Ensure that the next sibling is a Level
        XML_node nextLevel = curLevel.getNext();
        // Non-element siblings and element siblings with a name other than Level are skipped.
        while(nextLevel != null && !(nextLevel instanceof XML_element && ((XML_element)nextLevel).getLocalName().equalsIgnoreCase("Level"))) {
          nextLevel = nextLevel.getNext();
        }
        if(nextLevel != null) {
          // The name of the next Level drives the loop; a Level without a name reads as empty and
          // ends the scan.
          levelName = ((XML_element)nextLevel).attr_val("name");
        } else {
          levelName = null;
        }
      }
      return null;
    }

    /**
     * Returns the Name of the current (last active) wizard page
     */
    public String getCurrentPageName() {
      // The name is read from the element at the same path in the current-level holder document,
      // not from getXmlNode.
      return ui_document().current_level_holder_document().xpath_elem(path).attr_val("currentLevel");
    }

    /**
     * Returns if all mandatory fields on a page are set
     */
    public boolean isPageComplete(String name) {
      final String containedLevelXPathExpr = "Level[@name='" + (name) + "']";
      XML_element ele = getXmlNode().xpath_elem(containedLevelXPathExpr);
      // An unknown name throws here, unlike getPage, which falls back to the first Level.
      if (ele == null)
        throw new IllegalArgumentException("invalid pageName " + (name));
      return ui_document().isPageComplete(ele);
    }

    /**
     * Returns the name of the Level following the Level with name = name
     */
    public String getNextPageName(String name) {
      try {
        // Only document order is used here; explicit next-page names on pages are ignored. Errors
        // are reported and give null.
        final String query = "Level[@name='" + name + "']/following-sibling::Level[1]";
        List levels = getXmlNode().xpath(query);
        if (levels.isEmpty())
          return null;
        else
          return ((XML_element) levels.get(0)).attr_val("name");
      } catch (Exception e) {
        Assert.debug(e);
      }
      return null;
    }

    /**
     * Returns true, if the level named previousName comes before the level named pageName
     */
    public boolean isPreviousPage(String pageName, String previousName) {
      try {
        // Whichever of the two names appears first among the Levels decides the result. For order
        // A,B,C, ("C","A") gives true and ("A","C") gives false; equal names or names not found
        // give false.
        List levels = getXmlNode().xpath("Level");
        for (int i = 0; i < levels.size(); i++) {
          String curLevelName = ((XML_element) levels.get(i)).attr_val("name");
          if (curLevelName.equals(pageName))
            return false;
          if (curLevelName.equals(previousName))
            return true;
        }
      } catch (Exception e) {
        Assert.debug(e);
      }
      return false;
    }

    /**
     * Returns the name of the the previous level element if there exists;<br>
     * return null otherwise
     */
    public String getPreviousPageName() {
      return getPreviousPageName(getCurrentPageName());
    }

    private String getPreviousPageName(String currLvlName) {
      // This holds the name seen just before the current loop step. The first Level therefore
      // gives null, and a name that is never found also gives null.
      String lastLvlName = null;
      try {
        if (getXmlNode() != null) {
          List levels = getXmlNode().xpath("Level");
          for (int i = 0; i < levels.size(); i++) {
            String curLevelName = ((XML_element) levels.get(i)).attr_val("name");
            if (curLevelName.equals(currLvlName))
              return lastLvlName;
            lastLvlName = curLevelName;
          }
        }
      } catch (Exception e) {
        Assert.debug(e);
      }
      return null;

    }

    /**
     * Returns the name of the first level element in the current Document
     */
    @Override
public String getStartingPageName() {
      try {
        if (getXmlNode() == null)
          return null;
        else
          return getXmlNode().xpath_text("Level/@name");
      } catch (Exception e) {
        Assert.debug(e);
        return null;
      }
    }

    @Override
    public boolean isNextPageAvailable(WizardPage page) {
      // This depends only on the page's own last-page flag, not on whether getNextPage would find
      // a page.
      return page != null && ! ((IDAWizardPage)page).isLastPage();
    }

    @Override
    public boolean isPreviousPageAvailable(WizardPage page) {
      return getPreviousPage(page) != null;
    }

	@Override
	public void on_should_transform(Abstract_document doc, Map<Object, Object> hints) {
	}

	@Override
	public void on_transformed(Abstract_document doc, Map<Object, Object> hints) {
	}
  }

  /*
   * Connectors
   */
  private static final Connector actionConnector = new Connector() {
    @Override
public void connect(final Node parent, final Node child) {
      // Actions are registered globally with Action_mgr rather than added to the pane; the child's
      // object must be an Action.
      final Action a = (Action) child.object();
      Action_mgr.getInstance().addAction(a, true);
    }
  };
}
