/*
 * Shows a panel as an overlay on the modal layer of a parent window's layered pane. The dialog
 * sits centred in a transparent glass panel next to a close button, and the root pane is blurred
 * while it shows. The constructor wires everything: it installs a global key listener, nests
 * content_panel inside main_panel, adds the glass panel and close button to the modal layer, then
 * hides them. Components added to the dialog are redirected into content_panel. setVisible toggles
 * blur and glass panel, optionally runs a nested event loop when modal, and detaches the overlay
 * on hide. Cancel and close actions hide it and record whether it was cancelled.
 */
package fad.swingXt;

import fad.app.error.Error_support;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action;
import fad.swingXt.fonts.Material_icon_font;
import fad.swingXt.fonts.Swing_font_mgr;
import fad.util.Assert;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class Swing_overlay_dialog extends Swing_panel implements Cancel_aware, AWTEventListener
	{
    /**
     * Must be a Swing_frame or Swing_dialog, because the constructor calls layered_container,
     * which throws IllegalStateException for any other window.
     */
    private final Window                parent_frame;
    /**
     * Transparent layer that centres the dialog through MigLayout; clicks on it outside
     * content_panel close the dialog via Event_handler.
     */
    private final Swing_panel 			glass_panel = new Swing_panel( new MigLayout( "al center center, wrap" ) );
    private final Swing_panel			main_panel = new Swing_panel( new BorderLayout() );
    /**
     * The real parent of every component added to the dialog; addImpl keeps at most one child
     * here.
     */
    private final Swing_panel			content_panel = new Swing_panel( new BorderLayout() );
    private JButton 					close_button = null;
    
    /**
     * When true, getPreferredSize returns getMaximumSize instead of the layout's preferred size.
     */
    private boolean                     fullscreen;

    /**
     * Creates a new <code>Swing_overlay_dialog</code>
     *
     */

    public Swing_overlay_dialog( final Window parent_frame )
        {
        super( new BorderLayout() );
        this.parent_frame = parent_frame;
        // Heavy chrome stays off while the overlay exists; remove_modal_pane turns it back on.
        Swing_chrome_view.heavy_chrome_view_enabled( parent_frame, false );
        
        // A 32pt Material Icons font so the close glyph renders as an icon.
        Swing_font swing_font = Swing_font.create( Swing_font_mgr.font_for_name( "Material Icons" ).deriveFont( 32F ) );

        // install global key listener
        Toolkit.getDefaultToolkit().addAWTEventListener( this, AWTEvent.KEY_EVENT_MASK );

        String close_text = Character.toString( Material_icon_font.CLOSE.getUnicode() );
        close_button = new JButton( close_text );
        close_button.setContentAreaFilled( false );
        close_button.setBorder( null );
        close_button.setFont( swing_font );
        close_button.setRolloverEnabled( false );
        close_button.setBackground( null );
        close_button.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        close_button.setForeground( Color.WHITE );
        close_button.setOpaque( false );
        close_button.setName( "close_button" );

        // Routes through close(), so the button behaves like Escape or an outside click and ends
        // as a cancel.
        close_button.addActionListener( event -> close() );
        
        main_panel.add( content_panel, BorderLayout.CENTER );
        glass_panel.setOpaque( false );
        content_panel.setOpaque( true );
        content_panel.setBackground( Color.WHITE );
        main_panel.setOpaque( false );
        this.setOpaque( false );
        // Calls super.addImpl directly to bypass the overriding addImpl, which would push
        // main_panel into content_panel; main_panel becomes the dialog's only direct child.
        super.addImpl( main_panel, null, 0 );
        glass_panel.add( this );
        // getName is overridden to return "overlay_dialog", so the glass panel gets that name too.
        glass_panel.setName( this.getName() );
        
        // add it to the parent's layered pane
        JLayeredPane pane = layered_container();
        pane.add( close_button );
        // Position 0 puts the button in front of other components on the modal layer.
        pane.setLayer( close_button, JLayeredPane.MODAL_LAYER.intValue(), 0 ); // put the close button on the modal layer

        pane.add( glass_panel );
        pane.setLayer( glass_panel, JLayeredPane.MODAL_LAYER.intValue(), 0 );

        // cmd_ok and cmd_close share the close action, which clears the cancelled flag; only
        // cmd_cancel sets it.
        this.getActionMap().put( "cmd_cancel", create_cancel_action() );
        this.getActionMap().put( "cmd_close", create_close_action() );
        this.getActionMap().put( "cmd_ok", create_close_action() );
        this.requestFocusInWindow();
        // Both stay hidden until setVisible(true).
        glass_panel.setVisible( false );
        super.setVisible( false );
        }

    public Swing_overlay_dialog fullscreen( boolean fullscreen )
        {
        this.fullscreen = fullscreen;
        return this;
        }

    public boolean fullscreen()
        {
        return fullscreen;
        }

    
	/**
	 * Resolves the parent's layered pane; called again on each use rather than cached, for example
	 * three times in remove_modal_pane.
	 */
	private JLayeredPane layered_container()
        {
        if ( parent_frame instanceof Swing_frame )
            return ( (Swing_frame) parent_frame ).getLayeredPane();
            
        else if ( parent_frame instanceof Swing_dialog )
            return ( (Swing_dialog) parent_frame ).getLayeredPane();
            
        throw new IllegalStateException();
    	}

    
	/**
	 * Does not hide directly: dispatches "cmd_cancel" through Action_dispatcher with the dialog
	 * under "__source__", and only reports any failure instead of rethrowing it.
	 */
	public void close()
        {
        Map<String,Object> map = new HashMap<>();
        map.put( "__source__", this );

        try
            {
            Action_dispatcher.getInstance().execute( "cmd_cancel", map );
            }
        
        catch ( Throwable e )
            {
            Error_support.report( e );
            }
        }


	/**
	 * Attached to glass_panel in addNotify; closes on clicks outside content_panel and shows a
	 * hand cursor over the glass area.
	 */
	class Event_handler extends MouseAdapter
        {
		@Override
		public void mouseClicked( MouseEvent event )
            {
            Point mouse_click_pos = event.getLocationOnScreen();
            Point dialog_pos = content_panel.getLocationOnScreen();
            Dimension dialog_size = content_panel.getSize();

            // Example: content at (100,50) with size 400x300 gives bounds x 100..500 and y
            // 50..350. A click at (510,200) has x > 500 and closes; a click at x 500 counts as
            // inside because the tests are strict.
            double dialog_max_x = dialog_pos.getX() + dialog_size.getWidth();
            double dialog_max_y = dialog_pos.getY() + dialog_size.getHeight();

            // close on mouse clicked outside of dialog
            if (         mouse_click_pos.getX() < dialog_pos.getX() || mouse_click_pos.getX() > dialog_max_x
                      || mouse_click_pos.getY() < dialog_pos.getY() || mouse_click_pos.getY() > dialog_max_y )
                close();
            }

        @Override
        public void mouseMoved( MouseEvent mouseEvent )
            {
            glass_panel.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
            }

        @Override
        public void mouseEntered( MouseEvent mouseEvent )
            {
            glass_panel.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
            }

        @Override
        public void mouseExited( MouseEvent mouseEvent )
            {
            glass_panel.setCursor( Cursor.getDefaultCursor() );
            }
        }

    private final Event_handler event_handler = new Event_handler();

    @Override
    public void addNotify()
        {
        // Paired with removeNotify so the listener is present only while the dialog is
        // displayable.
        glass_panel.addMouseListener( event_handler );
        super.addNotify();
        }

    private void enable_blur( boolean blur )
        {
        // Blur applies only when a Swing_root_pane ancestor exists; otherwise this does nothing.
        Swing_root_pane root_pane = (Swing_root_pane) SwingUtilities.getAncestorOfClass( Swing_root_pane.class, this );

        if ( root_pane != null )
            root_pane.blur_enabled( blur );
        }

    @Override
    public void removeNotify()
        {
        super.removeNotify();
        glass_panel.removeMouseListener( event_handler );
        }

	@Override
	protected void addImpl( Component component, Object constraints, int index )
        {
        // Every added JComponent is made opaque white to match content_panel's background.
        if ( component instanceof JComponent )
            {
            ((JComponent) component).setOpaque( true );
            component.setBackground( Color.WHITE );
            }

        // The new child is added before the old one is removed, so content_panel holds one child.
        // Adding a label and then a text field leaves only the text field.
        Component old_child = Swing.count( content_panel ) == 0 ? null : Swing.first_child( content_panel );
        content_panel.add( component, BorderLayout.CENTER, index );

        if ( null != old_child )
            {
            content_panel.remove( old_child );
            }
        }

	/**
	 * Removal targets content_panel, matching addImpl, so main_panel is never removed this way.
	 */
	@Override
	public void remove( int index ) { content_panel.remove( index ); }
	
	@Override
	public void removeAll() { content_panel.removeAll(); }

	/**
	 * Hides the dialog, then records a normal (non-cancelled) close.
	 */
	private Action create_close_action()
		{
		return new Swing_action()
			{
			public boolean doExecute()
                {
                Swing_overlay_dialog.this.setVisible( false );
                cancelled = false;
				return true;
                }
			};
		}

    /**
     * Set by the actions, setDialogCancelled and Escape; read through is_cancelled and
     * isDialogCancelled.
     */
    private boolean cancelled = false;

    public boolean is_cancelled() { return cancelled; }

    private Action create_cancel_action()
        {
        return new Swing_action()
            {
            public boolean doExecute()
                {
                Swing_overlay_dialog.this.setVisible( false );
                cancelled = true;

                return true;
                }
            };
        }

    /**
     * A zero minimum lets the glass panel's layout shrink the dialog freely.
     */
    public Dimension getMinimumSize() { return new Dimension(0,0); }

    @Override
    public Dimension getPreferredSize()
        {
        if ( fullscreen() )
            return getMaximumSize();
        
        return getLayout().preferredLayoutSize( this );
        }

    @Override
    public Dimension getMaximumSize()
        {
        // Example: a glass panel of 1000x800 gives 900x680. Before the glass panel is laid out its
        // size is 0x0, which yields 0x0.
        Dimension size = glass_panel.getSize();
        Dimension dimension = new Dimension();

        dimension.width = (int) ( size.width * 0.9 );
        dimension.height = (int) ( size.height * 0.85 );

        return dimension;
        }

    @Override
    public String getName()
        {
        return "overlay_dialog";
        }

    
	@Override
	public void setVisible( boolean visible )
        {
        // Must run on the event dispatch thread, since modal_wait pumps events from here.
        Assert.check_arg( SwingUtilities.isEventDispatchThread(), "must be called on Swing Dispatch Thread" );
        
        // Blur is switched on before showing and off before hiding.
        enable_blur( visible );
        super.setVisible( visible );
        glass_panel.setVisible( visible );

        // A modal show blocks here until something hides the dialog, then falls through to the
        // removal below.
        if ( modal() && isVisible() )
            modal_wait();

        // Any hide, or the end of a modal wait, detaches the overlay; a non-modal show leaves it
        // attached. Nothing in this class re-adds it to the layered pane.
        if ( modal() || ! visible )
            remove_modal_pane();
        }

    
	/**
	 * Undoes the constructor's setup: removes glass panel and close button, empties the glass
	 * panel, drops the key listener, restores heavy chrome and revalidates.
	 */
	private void remove_modal_pane()
        {
        layered_container().remove( glass_panel );
        layered_container().remove( close_button );

        glass_panel.removeAll();

        Toolkit.getDefaultToolkit().removeAWTEventListener( this );

        Swing_chrome_view.heavy_chrome_view_enabled( parent_frame, true );

        Swing.revalidate_component( layered_container() );
        }

    
	/**
	 * Read in setVisible, so it must be set before setVisible(true) to take effect.
	 */
	private boolean modal = false;

    public boolean modal()
        {
        return modal;
        }

    
	public Swing_overlay_dialog modal( boolean modal )
        {
        this.modal = modal;
        return this;
        }

    
	private void modal_wait()
        {
        if ( ! modal )
            return;

        Swing_root_pane root_pane = (Swing_root_pane) SwingUtilities.getAncestorOfClass( Swing_root_pane.class, this );
        // Events are pumped from this queue so the UI stays responsive while the caller is
        // blocked.
        EventQueue systemEventQueue = getToolkit().getSystemEventQueue();

        /* This method will block here until setVisible(false) is called.
         */

        while ( isVisible() )
            {
            // re-apply the blur while the content view is invalid

            if ( root_pane.content_pane_layer() != null && root_pane.content_pane_layer().getView() != null && ! root_pane.content_pane_layer().getView().isValid() )
                {
                // Re-applies blur and repaints whenever the content view becomes invalid, so the
                // blur stays applied while the view is invalid.
                enable_blur( true );
                root_pane.repaint();
                }

            // The loop ends only when a dispatched event leads to setVisible(false).
            Swing.dispatch_pending_events( systemEventQueue );
            }
        }

	/**
	 * Demo: a frame with a button that opens an overlay dialog.
	 */
	public static void main( String[] args )
		{
		Swing.swing_initialize();
		Swing_chrome_view.initialize_chrome();

		// The frame is built on the event dispatch thread.
		Swing.invoke_later( () ->
			{
			Swing_frame swing_frame = new Swing_frame( "Overlay Dialog Demo" );
			JButton button = new JButton( "Show" );
			button.addActionListener( event -> show_overlay_dialog( swing_frame ) );
			swing_frame.getContentPane().setLayout( new FlowLayout() );
			swing_frame.addComponent( button );
			swing_frame.setSize( 640, 480 );
			swing_frame.setVisible( true );
			});
		}
	
	/**
	 * Called from the button listener, so it is already on the event dispatch thread as setVisible
	 * requires.
	 */
	private static void show_overlay_dialog( Swing_frame swing_frame )
		{
		Swing_overlay_dialog swing_overlay_dialog = new Swing_overlay_dialog( swing_frame );
		swing_overlay_dialog.setLayout( new BoxLayout( swing_overlay_dialog, BoxLayout.Y_AXIS ) );
		swing_overlay_dialog.add( new Swing_label( "Hallo Welt" ) );
		swing_overlay_dialog.add( new Swing_textfield() );
		swing_overlay_dialog.add( new JButton( "Close" ) );
		swing_overlay_dialog.setVisible( true );
		}

	@Override
	public void setDialogCancelled( final boolean cancel ) { this.cancelled = cancel; }

	@Override
	public boolean isDialogCancelled() { return this.cancelled; }


    @Override
    public void eventDispatched( AWTEvent event )
        {
        switch ( event.getID() )
            {
            case MouseEvent.MOUSE_RELEASED:
                if ( event.getSource() == glass_panel )
                    close();
                break;

            case KeyEvent.KEY_RELEASED:
			    // Escape is handled on key release.
			    if ( ((KeyEvent)event).getKeyCode() == KeyEvent.VK_ESCAPE )
					{
					// Cancel action
					final Window ancestor = Swing.window_ancestor( this );
					// The key listener is global across all windows, so only a visible,
					// displayable dialog in the active window reacts.
					if ( this.isVisible() && this.isDisplayable() && ancestor != null && ancestor.isActive() )
						{
						// The flag is set before close() so it already reads as cancelled when the
						// cancel command runs.
						this.setDialogCancelled( true );
						close();
						}
					}
			break;
            }

        }
	}
