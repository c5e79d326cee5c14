/*
 * Builds a test window showing a drop-down toolbar button, tied to an action and a four-item popup
 * menu, above an editable combo box. Before that it tries to install the Quaqua look and feel,
 * with a screen menu bar and grey tree and scroll bar backgrounds. Any failure there goes to
 * Assert.debug, and the window still opens.
 */
package fad.swingXt.test;

import fad.lang.Types;
import fad.swingXt.INDropDownButton;
import fad.swingXt.Swing_frame;
import fad.swingXt.action.Swing_action;
import fad.util.Assert;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class INDropDownButtonTest {

	private static void initializeOSXLookAndFeel()
	{

		try {
			System.setProperty("apple.laf.useScreenMenuBar", "true");

			
			// Values put into UIManager directly take precedence over the defaults a look and feel
			// supplies, so these colours survive the look and feel switch below.
			UIManager.put("Tree.background", Types.decodeColor("#e8e8e8"));
			UIManager.put("ScrollBar.background", Types.decodeColor("#e8e8e8" ) );

			// The look and feel is loaded by class name, so a missing Quaqua library surfaces as a
			// ClassNotFoundException caught below.
			UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
		} catch (Exception e) {
			Assert.debug( e );
		}	
		
	}
	
	
	public static void main(String[] args) {

		try
		{
			initializeOSXLookAndFeel();
		}
		catch (Exception e)
		{
			Assert.debug( e );
		}
		
		final Swing_frame f = new Swing_frame( "DropDownButtonTest" );
		JToolBar t = new JToolBar();

		JPopupMenu p = new JPopupMenu();
		p.add(new JMenuItem("test"));
		p.add(new JMenuItem("test"));
		p.add(new JMenuItem("test"));
		p.add(new JMenuItem("test"));
		
		
		Swing_action action = new Swing_action("Neu");
		
		INDropDownButton button = new INDropDownButton(action, p);
		t.add(button);
		f.setToolBar(t);

		JComboBox combo = new JComboBox();
		combo.setEditable( true );
		f.addComponent( combo );

		f.setSize( 400, 400 );
		f.setVisible(true);
	}

}
