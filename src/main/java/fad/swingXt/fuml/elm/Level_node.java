/*
 * Turns a wizard page element into an IDAWizardPage and configures it from attributes. init
 * registers attribute connectors for navigation, completeness, margin, comment, error text and
 * scrolling, and registers action connectors. on_connected runs those connectors, then sets the
 * name, title, message and error texts directly, then connects the page-event, complete and
 * scrolling attributes explicitly. Each connected child component replaces the page content. The
 * node listens to its Processor only until post-creation.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.action.Action_mgr;
import fad.swingXt.action.Swing_action;
import fad.swingXt.fuml.Grammar;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

import managed_data.MnUiContext;

import net.evvemex.ida.gui.IDAWizardPage;

import ixrerix.XML_element;

/**
 * A single wizard page.
 * <ul>
 * <li>comment (description text of page)</li>
 * <li>[ errors (dynamic error message) ]</li>
 * <li>body    (fixed content)</li>
 * </ul>
 */
public class Level_node
	extends 	Container_node_base
	implements	Processor.ProcessorListener,
				MnUiContext
{
    public Level_node (XML_element elm, Mapper mapper, Processor processor)
    {
    	super (elm, mapper, processor);
    	// This is paired with onPostCreation, which removes the listener, so the callback fires
    	// only once.
    	processor.addProcessorListener (this); // cleanup ProcessorListener (this) after pass one
	}

	/**
	 * Example: a page named "p2" under a parent whose currentLevel is "p2" returns true. Any other
	 * name returns false.
	 */
	protected boolean reflow_if_needed ()
	{
		// this page is the current one if its name matches the parent's currentLevel
		
		XML_element parent = (XML_element) node ().parent ();
		String currentLevel = parent.attr_val ("currentLevel");
		
		return name ().equals (currentLevel);
	}
	
	// attributes
	
	public String name ()
	{
		return attr_val ("name");
	}

	public String getCaption ()
	{
		return attr_val ("caption");
	}
	
	@Override @SuppressWarnings("unchecked")
	public Object instantiate ()
	{
		return new IDAWizardPage (node ());
	}
	
	@Override
	public int new_hash_code ()
	{
		// The name is mixed into the fingerprint so that two pages with equal fingerprints but
		// different names hash differently.
		List<Integer> hashes = new ArrayList<> ();
		
		hashes.add (fingerprint ());
		hashes.add (attr_val ("name").hashCode ());
		
		return Arrays.hashCode (hashes.toArray (new Integer[hashes.size ()]));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void on_connected (boolean created)
	{
		super.on_connected (created);
		
		IDAWizardPage wizardPage = (IDAWizardPage) object ();
		wizardPage.setXmlElement (node());
		
		// connect all attr_connectors
		
		connect_attrs (created);
		
		wizardPage.setName (attr_val ("name"));
		wizardPage.setTitle (attr_val ("caption"));
		wizardPage.setMessage (attr_val ("message"));
		wizardPage.setErrorTitle (attr_val ("errortitle"));
		wizardPage.setErrorMessage (attr_val ("errormessage"));
		
		connect_attr ("onpagehide", onPageHideConnector);
		// onpagehide and onpageleave share a connector, so when both are present the value
		// connected later wins.
		connect_attr ("onpageleave", onPageHideConnector); // synonym
		connect_attr ("onpageshow", onPageShowConnector);
		connect_attr ("ontransform", onTransformConnector);

		connect_attr ("complete", completeConnector);
		connect_attr ("scrolling", scrollingConnector);
	}
	
	@Override
	protected Component_connector component_connector ()
	{
		return componentConnector;
	}
	
	/**
	 * Used to model connect one component per parent node. Use
	 * {@link #component_connector()} to overwrite and customize.
	 */

	final static private Component_connector
			componentConnector = new Component_connector ()
	{
		@Override
		protected void _connect (Node parent_node, Node child_node)
		{
			IDAWizardPage parent = (IDAWizardPage) parent_node.object ();
			JComponent child = (JComponent) child_node.object ();
			
			// Everything is cleared before the child is added, so the page holds one content
			// component. A later child replaces an earlier one and fills the centre of a
			// BorderLayout.
			parent.getContentPane().removeAll();
			parent.getContentPane().setLayout(new java.awt.BorderLayout());
			parent.getContentPane().add(child, java.awt.BorderLayout.CENTER);
		}
	};
	
	@Override
	public void init ()
	{
		register_connector ("margin", marginConnector);
		register_connector ("last", lastConnector);
		// Whatever value nextIfComplete carries, it sets the PREVENT_IF_INCOMPLETE hide rule.
		register_connector ("nextIfComplete", nextIfCompleteConnector);
		register_connector ("complete", completeConnector);
		register_connector ("comment", commentConnector);
		register_connector ("errormessage", errorConnector);
		register_connector ("scrolling", scrollingConnector); // BOTH | HORIZONTAL | VERTICAL | NONE
		
		// next / previous pages
		
		register_connector ("next", nextConnector); // name of the next wizard page
		register_connector ("previous", previousConnector); // name of the previous wizard page
		
		// actions
		
		register_connector (Grammar.Action.tagname (), 
							action_connector);
		
		// Single actions and action lists go through the same inherited action_connector.
		register_connector (Grammar.ActionList.tagname (), 
							action_connector);
	}
	
	final static private Attr_connector
		nextConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();
			wizardPage.setNextPage (attr_value);
		}
	},
	
	marginConnector = new Attr_connector ()
	{
		public java.util.Optional<String> default_val ()
		{
			// "true" is offered as the default value, which Types.bool turns into margins enabled.
			return Optional.of ("true");
		}
		
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();
			
			boolean 
				margin = Types.bool (attr_value);
			
			wizardPage.setMarginEnabled (margin);
		}
	},
	
	previousConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();
			wizardPage.setPreviousPage (attr_value);
		}
	}, 
	
	errorConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();
			wizardPage.setErrorMessage (attr_value);
		}
	},
	
	commentConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();
			wizardPage.setComment (attr_value);
		}
	}, 
	
	onTransformConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();

			// The attribute value is an action name resolved through the Action_mgr singleton. The
			// result is cast to Swing_action.
			Swing_action action = (Swing_action) Action_mgr.getInstance ().getAction (attr_value);
			wizardPage.setOnTransformAction (action);
		}
	}, 

	onPageShowConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();

			Swing_action action = (Swing_action) Action_mgr.getInstance ().getAction (attr_value);
			wizardPage.setOnPageShowAction (action);
		}
	}, 
	onPageHideConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage page = (IDAWizardPage) target.object ();

			// "warn" and "prevent" match in any case, but "preventIfIncomplete" must match
			// exactly. Any other value leaves the current hide rule unchanged.
			if ("warn".equalsIgnoreCase (attr_value))
				page.setOnPageHideRule (IDAWizardPage.OnPageHideRule.WARN);
			
			else
			if ("prevent".equalsIgnoreCase (attr_value))
				page.setOnPageHideRule (IDAWizardPage.OnPageHideRule.PREVENT);
			
			else
			if ("preventIfIncomplete".equals (attr_value))
				page.setOnPageHideRule (IDAWizardPage.OnPageHideRule.PREVENT_IF_INCOMPLETE);
		}
	}, 
	
	completeConnector = new Attr_connector ()
	{
		@Override
		public Optional<String> default_val ()
		{
			return Optional.of ("true");
		}

		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();
			
			boolean 
				complete = Types.bool (attr_value);
			
			wizardPage.setComplete (complete);
		}
	},
	
	scrollingConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();

			// yes or true maps to BOTH, and no or false maps to NONE. Other values must name an
			// enum constant; for example, "vertical" becomes VERTICAL. An unknown name makes
			// Enum.valueOf throw IllegalArgumentException.
			switch (attr_value.toLowerCase ())
			{
				case "yes":
				case "true":
					wizardPage.setScrollingEnabled (IDAWizardPage.Scrolling.BOTH);
					break;

				case "no":
				case "false":
					wizardPage.setScrollingEnabled (IDAWizardPage.Scrolling.NONE);
					break;

				default:
					wizardPage.setScrollingEnabled (IDAWizardPage.Scrolling.valueOf (attr_value.toUpperCase ()));
					break;
			}
		}
	},
	lastConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();

			boolean 
				last = Types.bool (attr_value);
			
			wizardPage.setLast (last);
		}
	},
	nextIfCompleteConnector = new Attr_connector ()
	{
		@Override
		public void connect (Node target, String attr_name, String attr_value)
		{
			IDAWizardPage wizardPage = (IDAWizardPage) target.object ();

			wizardPage.setOnPageHideRule (IDAWizardPage.OnPageHideRule.PREVENT_IF_INCOMPLETE);
		}
	};
	
	@Override
	public void onPostCreation (Processor processor)
	{
		processor.removeProcessorListener (this); // don't call this method again
	}

	@Override
	public String getContextName ()
	{
		// The name attribute is returned unchanged, so lookups by context name are case-sensitive.
		return name (); // case sensitive identifier for code based lookup
	}
}
