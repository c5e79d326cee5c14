/*
 * Shows a dialog listing customers already on the partner service under the same first name and
 * name as the one being exported, and offers three actions in a combo box: overwrite one of them,
 * export anyway, or cancel the export. The constructor builds one hidden, disabled check box per
 * conflicting customer, and a combo box listener shows and enables them only while the overwrite
 * entry is selected. show() installs the inner LoginView as the single page. Its panel lists each
 * customer with its check box, plus city, street and birthday when the service answers with result
 * code 0. The confirm button runs MSCMatchAction, which reads the combo box and getSelected() and
 * records the choice through setCurrAction.
 */
package net.evvemex.ima.exchange;

import fad.app.IApplicationPage;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.dialog.Application_dialog;
import fad.app.impl.view.View_base;
import fad.app.page.Button_bar_action_supplier;
import fad.app.page.SingleViewPageDescriptor;
import fad.swingXt.Swing;
import fad.swingXt.Swing_check_box;
import fad.swingXt.Swing_combobox;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_scroll_pane;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.dialog.ButtonAreaDialog;
import fad.util.Assert;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;

import msc.webservices.partnerapi.services_v2_1.Customer;
import msc.webservices.partnerapi.services_v2_1.CustomerMin;
import msc.webservices.partnerapi.services_v2_1.PartnerAPI_V2_1;
import msc.webservices.partnerapi.services_v2_1.Result;

@SuppressWarnings("serial")
public class MSCCustomerMatchDlg extends Application_dialog
{
	/**
	 * Page descriptor created on the first call to getLoginView and reused, so every show()
	 * displays the same LoginView.
	 */
	private IViewDescriptor view;
	private Swing_combobox  actionBox  = null;
	private PartnerAPI_V2_1 partnerAPI_V2_1Port;
	private String sessionId;
	/**
	 * Conflicting customers in display order; index i pairs with checkBoxes[i] and with the
	 * indices returned by getSelected.
	 */
	private CustomerMin[] customers;
	private String firstname;
	private String name;
	private Swing_check_box[] checkBoxes;
	
	// Aktionen
	public String ACTION_NEW_CUSTOMER_STR       = "";
	/**
	 * Display texts of the combo box entries. MSCMatchAction compares the selected item against
	 * these with equals, so they must stay identical to the items added in the constructor.
	 */
	public String ACTION_OVERWRITE_CUSTOMER_STR = "Einen vorhandenen MSC-Kunden auswählen und überschreiben";
	public String ACTION_CANCEL_EXPORT_STR      = "Vorhandene MSC-Kunden behalten und Export abbrechen";
	
	/**
	 * Codes stored in currAction; MSCMatchAction writes one of them when the confirm button is
	 * pressed.
	 */
	public String ACTION_NEW_CUSTOMER       = "new";
	public String ACTION_OVERWRITE_CUSTOMER = "overwrite";
	public String ACTION_CANCEL_EXPORT      = "cancel";
	
	/**
	 * Null until MSCMatchAction records a choice. The overwrite code is also set when the dialog
	 * stays open because of a wrong number of checked boxes.
	 */
	private String currAction;
	
	public MSCCustomerMatchDlg(String sessionId, PartnerAPI_V2_1 partnerAPI_V2_1Port, CustomerMin[] customers, String firstname, String name)
	{
		super();
		this.customers = customers;
		this.partnerAPI_V2_1Port = partnerAPI_V2_1Port;
		this.sessionId = sessionId;
		this.firstname = firstname;
		this.name = name;
		
		// Built from firstname and name before the addItem calls, so the combo box receives the
		// final text.
		ACTION_NEW_CUSTOMER_STR = firstname + " " + name 
				                  +" trotz vorhandener Konflikte ins MSC exportieren";
		
		// CheckBoxes; Mehrere können ausgewählt sein, aber immer nur EiN Name!
		checkBoxes = new Swing_check_box[customers.length];
		// Boxes start hidden and disabled; only selecting the overwrite entry in actionBox reveals
		// them.
		for(int i = 0; i < customers.length; i++) {
			checkBoxes[i] = new Swing_check_box();
			checkBoxes[i].setVisible(false);
			checkBoxes[i].setEnabled(false);
		}

		
		actionBox = new Swing_combobox();
		// Liste zur Auswahl existierender Namen und Funktion zum Deaktivieren nicht ausgewählter
		actionBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events are handled; the DESELECTED event for the previous item is
				// ignored, so each change is processed once.
				if(e.getStateChange() == ItemEvent.SELECTED) {
					// Any entry other than overwrite hides and disables every box, but existing
					// check marks stay set and getSelected still reports them.
					if(e.getItem().equals(ACTION_OVERWRITE_CUSTOMER_STR)) {
						for(int i = 0; i < checkBoxes.length; i++) {
							checkBoxes[i].setVisible(true);
							checkBoxes[i].setEnabled(true);
						}
					}
					else {
						for(int i = 0; i < checkBoxes.length; i++) {
							checkBoxes[i].setEnabled(false);
							checkBoxes[i].setVisible(false);
						}
					}
				}
			}
		});
		// The listener is attached before the items are added, so a selection event fired while
		// filling the list also reaches it. Overwrite is added first and is the first entry.
		actionBox.addItem(ACTION_OVERWRITE_CUSTOMER_STR);
		actionBox.addItem(ACTION_NEW_CUSTOMER_STR);
		actionBox.addItem(ACTION_CANCEL_EXPORT_STR);
		init();
	}

	private void init()
	{}
	
    /**
     * Creates the view lazily through createLoginView and keeps it in the view field.
     */
    protected IViewDescriptor getLoginView()
    {
      if (view==null) {
        view = createLoginView();
      }
      return view;
    }
    
    public Swing_combobox getActionBox() {
		return actionBox;
	}

	public void setActionBox(Swing_combobox actionBox) {
		this.actionBox = actionBox;
	}

	public PartnerAPI_V2_1 getPartnerAPI_V2Port() {
		return partnerAPI_V2_1Port;
	}

	public void setPartnerAPI_V2Port(PartnerAPI_V2_1 partnerAPI_V2Port) {
		this.partnerAPI_V2_1Port = partnerAPI_V2Port;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public CustomerMin[] getCustomers() {
		return customers;
	}

	public void setCustomers(CustomerMin[] customers) {
		this.customers = customers;
	}

	public String getCurrAction() {
		return currAction;
	}

	public void setCurrAction(String currAction) {
		this.currAction = currAction;
	}

	public Swing_check_box[] getCheckBoxes() {
		return checkBoxes;
	}

	public void setCheckBoxes(Swing_check_box[] checkBoxes) {
		this.checkBoxes = checkBoxes;
	}

	/**
	 * Returns indices into customers whose boxes are checked, in ascending order. For example,
	 * boxes 0 and 2 checked give [0, 2], which MSCMatchAction rejects because more than one is
	 * chosen. Expects checkBoxes to be at least as long as customers.
	 */
	public ArrayList<Integer> getSelected() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for(int i = 0; i < customers.length; i++) {
			if(checkBoxes[i].isSelected())
				list.add(i);
			
		}
		return list;
	}



	protected IViewDescriptor createLoginView()
    {
      return(new LoginView(this));
    }

	public void show()
	{
		showPage();
	}
	
	/**
	 * Shows the title area and hides the button bar separator, then displays a single-view page
	 * holding the cached LoginView.
	 */
	public void showPage()
	{
	  ButtonAreaDialog dialog = getDialog();
	  dialog.setTitleAreaVisible(true);
	  dialog.setButtonBarSeparatorVisible(false);
	  getWindowConfigurer().setTitle("");
	  SingleViewPageDescriptor loginPageDescriptor = new SingleViewPageDescriptor();
	  loginPageDescriptor.setViewDescriptor(getLoginView());
	  showPage(loginPageDescriptor);
	}

	/**
	 * After the base preparation, puts both names into the message and fixes the window at 630 by
	 * 340 pixels, not resizable.
	 */
	protected void prepareWindowForView(Container container) 
	{
	  super.prepareWindowForView(container);
	  getDialog().setMessage("<html>Konflikte für Kunden "+firstname+" "+ name+" gefunden! Kunde(n) mit diesem Namen existieren "
	  		+ "bereits im MSC. Wählen Sie die gewünschte Aktion aus und klicken Sie anschließend auf 'Aktion durchführen'.</html>");
	  getDialog().setTitle("Datenabgleich");
	  getDialog().setResizable(false);
	  getDialog().setSize(630, 340);
	}
	
	 /**
	  * Single view of the dialog. It supplies the content panel and the cancel and confirm
	  * buttons, and it gets the outer dialog through its constructor.
	  */
	 private class LoginView extends View_base implements IViewDescriptor, Button_bar_action_supplier
	  {
	    private Swing_panel loginPane;
	    private MSCCustomerMatchDlg dlg;

	    public LoginView(MSCCustomerMatchDlg dlg)
	    {
	    	this.dlg = dlg;
	    	// Both actions are created once here and returned by cancel_action() and ok_action(),
	    	// so every button bar uses the same instances.
	    	cancel_action = create_cancel_action();
	        ok_action = create_ok_action();
	    }
	    
	    public IView createView(IApplicationPage page)
	    {
	      return this;
	    }

	    
	    public String getId()
	    {
	      return LoginView.class.getName();
	    }

	    
	    public String getName()
	    {
	      return "";
	    }

	    
	    protected JComponent create_component()
	    {
	      // The panel is built once and cached; later calls return it without contacting the
	      // service again.
	      if(loginPane==null) {
	        loginPane = new Swing_panel(new GridBagLayout());
	  	    JLabel label_action = new JLabel("Aktion wählen:");
	  	    // Column 0 holds the labels with weight 0, and column 1 holds the combo box and the
	  	    // customer list.
	  	    GridBagConstraints g_action_label = Swing.makeGBC(0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 3, 20));
	        g_action_label.weightx = 0;
	        loginPane.add(label_action, g_action_label);
	        
	  	    GridBagConstraints g_box = Swing.makeGBC(1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 3, 3, 5));
	        loginPane.add(actionBox, g_box);
	        
	        // Überschriebener Name kann ausgewählt werden
	        JLabel label_name = new JLabel("Konflikte im MSC:");
	  	    GridBagConstraints g_name_label = Swing.makeGBC(0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(25, 10, 3, 20));
	  	    g_name_label.weightx = 0;
	        loginPane.add(label_name, g_name_label);
	        
	        Swing_panel msc_names = new Swing_panel();
	        msc_names.setAlignmentX(Component.LEFT_ALIGNMENT);
	        msc_names.setAlignmentY(Component.TOP_ALIGNMENT);
	        msc_names.setLayout(new BoxLayout (msc_names,BoxLayout.PAGE_AXIS));
	        msc_names.setBackground(Color.WHITE);
	        
	        int i = 0;
	        // i tracks the position, so the row for customers[i] uses checkBoxes[i].
	        for(CustomerMin c: customers) {
	        	Swing_panel row = new Swing_panel(new BorderLayout());
	        	row.setBackground(Color.WHITE);
	        	Swing_panel cp = new Swing_panel(new FlowLayout());
	        	cp.setBackground(Color.WHITE);
	        	Swing_panel sp = null;
	        	JLabel addr = null;
	        	JLabel name_label = new JLabel(c.getFirstName()+" "+c.getName()); 
	        	Customer cust = null;
	        	Result result = null;

				// Makes one getCustomer call and one getResult call per listed customer. Any
				// exception goes to Assert.debug and leaves cust or result null, so that row shows
				// only the name.
				try {
					cust = partnerAPI_V2_1Port.getCustomer(sessionId, c.getCustomerId(), false);
					result = partnerAPI_V2_1Port.getResult(sessionId);
				} catch (Exception ex) {
					Assert.debug(ex);
				}
	        	if(result != null)
	        		System.out.println(result.getResultMessage());
	        	// Details appear only when result code is 0. For example, a birthday of 5 November
	        	// 1970 is formatted as 05.11.1970, giving a label like (city, street, *
	        	// 05.11.1970). With no birthday, the date part is empty.
	        	if(cust != null && result != null && result.getResultCode() == 0) {
	        		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	        		Calendar bd = cust.getMainPerson().getBirthday();
	        		String bdate ="";
	        		if(bd != null) {
	        			bdate = sdf.format(bd.getTime());
	        		}
	        		String street = cust.getMainPerson().getStreet();
	        		String city = cust.getMainPerson().getCity();
	        		addr = new JLabel("("+city+", "+street+", * " + bdate +")");
	        	}
	        	// The check box is added first, so it sits left of the name and address.
	        	cp.add(checkBoxes[i]);
	        	cp.add(name_label);
	        	if(addr != null)
	        		cp.add(addr);
	        	row.add(cp, BorderLayout.BEFORE_LINE_BEGINS);
	        	msc_names.add(row);
	        	i++;
	        }

	        // The list scrolls inside a 140 by 100 preferred area with a black line border.
	        Swing_scroll_pane scroll_pane = new Swing_scroll_pane(msc_names);
	        scroll_pane.setPreferredSize(new Dimension(140, 100));
	        scroll_pane.setBorder(BorderFactory.createLineBorder(Color.black));
		    GridBagConstraints g_msc_names = Swing.makeGBC(1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 3, 5));
		    loginPane.add(scroll_pane, g_msc_names);
	        
		    // Reuses the constraints with weighty 1, so an empty panel takes up the remaining
		    // vertical space.
		    g_msc_names.gridwidth = 2;
		    g_msc_names.weighty = 1;
	        loginPane.add(new Swing_panel(), g_msc_names);
	        
	      }
	      return loginPane;
	    }

	    
	    public ActionFace getFace(String path)
	    {
	      return null;
	    }
	    
	    protected Collection<Action> actions_for_button_bar;
	    private Swing_action         ok_action;
	    private Swing_action         cancel_action;

	    /**
	     * Builds a new list on each call: glue, cancel, a gap, then confirm.
	     */
	    public Collection<Action> actions_for_button_bar()
	    {
	      Swing_action_list buttons = new Swing_action_list();

	      buttons.addGlue();
	      buttons.add(cancel_action());     
	      buttons.addGap();
	      buttons.add(ok_action());

	      return buttons;
	    }

	    
	    public void actions_for_button_bar(Collection<Action> actions)
	    {
	      actions_for_button_bar = actions;
	    }

	    /**
	     * Cancel only carries the command cmd_cancel, with this view as its controller.
	     */
	    protected Swing_action create_cancel_action()
	    {
	      Swing_action action = new Swing_action();
	      action.setActionCommand("cmd_cancel");
	      action.setName("Abbrechen");
	      action.setController(this);
	      return action;
	    }


	    /**
	     * Confirm is an MSCMatchAction bound to the outer dialog, with this view as its
	     * controller.
	     */
	    private Swing_action create_ok_action()
	    {
	      Swing_action action = new MSCMatchAction(dlg); 

	      action.setName("Aktion durchführen");
	      action.setController(this);
	      
	      return action;
	    }

	    
	    public Swing_action cancel_action()
	    {
	        return(cancel_action);
	    }


	    public Swing_action ok_action()
	    {
	        return(ok_action);
	    }

	  }
}
