/*
 * Swing action bound to a UI document, which it holds only through a weak reference, and
 * optionally to a parent compound action. When it executes as a top-level action and the
 * document's transform() reports true, it looks up the action now attached to its own element in
 * the document and forwards the call there with the event context. Otherwise it runs normally and
 * then schedules a re-transform of rich model documents. The static helpers respawn,
 * runtime_parameters and render_ui_context are shared with Managed_compound_action.
 */
package managed_data.gui.action;

import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractButton;

import galteza.core.Objects;
import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Managed_app_view;

import ixrerix.XML_element;

public class Managed_action extends Swing_action {

	private static final long	serialVersionUID	= -5971054658706846246L;
	/**
	 * Default-parameter keys that respawn reads: the id is tried first through elem_by_id, then
	 * the unique path as an XPath.
	 */
	public static final String ID_KEY = "__manged_id_key__";
	public static final String UNIQUE_PATH_KEY = "__managed_unique_key__";

	public Managed_action( Managed_ui_document uiDocument, Managed_compound_action parent_compound_action ) {
		// The weak reference keeps the action from holding the document alive, so later get()
		// calls may return null.
		ui_document_context = new WeakReference<>( uiDocument );
		// Optional.of rejects a null parent, so top-level actions must use the one-argument
		// constructor.
		compound_action = Optional.of( parent_compound_action );
		// This default is one of the entries counted by the getDefaults().size() > 1 check in
		// doExecute.
		putDefaultParameter( "__parent_ui_document__", ui_document_context.get() );
	}
	public Managed_action( Managed_ui_document uiDocument ) {
		ui_document_context = new WeakReference<>( uiDocument );
		compound_action = Optional.empty();
		putDefaultParameter( "__parent_ui_document__", ui_document_context.get() );
	}

	
	/**
	 * Only these four event-context keys are carried over, and only when non-null, so the
	 * replacement action sees the same source, window and event id.
	 */
	static Map<Object, Object> runtime_parameters( Swing_action_base action_base ) {
		Map<Object, Object> map = new HashMap<>();
		copy_runtime_parameter( map, action_base, "__source__" );
		copy_runtime_parameter( map, action_base, "__window_source__" );
		copy_runtime_parameter( map, action_base, "__window_or_overlay_source__" );
		copy_runtime_parameter( map, action_base, "__eventId__" );
		return map;
	}
	private static void copy_runtime_parameter(Map<Object, Object> map, Swing_action_base action_base, Object key ) {
		Object value = action_base.getParameter( key );
		if ( value != null ) {
			map.put( key, value );
		}
	}
	
	/**
	 * Example: with ID_KEY "save" and UNIQUE_PATH_KEY "/menu/item[2]", elem_by_id("save") is tried
	 * first, and the XPath is used only if that returns null. Both values are cast to String, so a
	 * non-String default throws ClassCastException. The element's bound object is unwrapped from
	 * an AbstractButton to its action, and null is returned when there is no element or no
	 * Swing_action_base.
	 */
	protected static <T extends Swing_action_base> T respawn(  T managed_action, Managed_ui_document ui_document ) {
		//		hierarchy in keys: unique key is used as fallback if transform introduced a non-existing id		
		Optional<Object> unique_key = Optional.ofNullable( managed_action.getDefaults().get( UNIQUE_PATH_KEY ) );
		Optional<Object> id_key = Optional.ofNullable( managed_action.getDefaults().get( ID_KEY ) );
		XML_element menu_element = null;
		// An empty id string is skipped so that the unique path is used instead.
		if ( id_key.isPresent() && !id_key.get().toString().isEmpty() ) {
			menu_element = ui_document.elem_by_id( (String) id_key.get() );
		}
		if ( menu_element == null && unique_key.isPresent() ) {
			menu_element = ui_document.xpath_elem( (String) unique_key.get() );
		}
		//		if the menu element still exists within the ui document, get its action
		if ( menu_element != null ) {
			Object obj = ui_document.getObject( menu_element );
			if ( obj instanceof AbstractButton ) {
				obj = ((AbstractButton) obj).getAction();
			}
			if ( obj instanceof Swing_action_base ) {
				// Unchecked cast: it is only checked where the caller assigns the result to a
				// narrower type.
				return (T) obj;
			}
		}
		return null;
	}

	@Override
	protected boolean doExecute() throws Throwable {
		// Stays false when execution is forwarded to a respawned action, so on_finish_execute is
		// skipped for this instance.
		boolean finish = false;
		try {
			Managed_ui_document ui_document = this.ui_document_context.get();
			// A collected document (null) or a false transform() result skips respawning, and the
			// action runs itself.
			if ( ui_document != null && ui_document.transform() ) {
			        if ( !this.compound_action.isPresent() ) {
		        		//				define respawning from xml scope only for managed_action_set_view parent actions. Closed actions without any parameter content should not respawned
		        		if ( this.getDefaults().size() > 1 ) {
		        			Swing_action_base new_action = respawn( this, this.ui_document_context.get() );
		        			// The identity check stops this action from calling itself again when
		        			// the document still maps its element to this same action.
		        			if ( new_action != null && new_action != this ) {
		        				return new_action.execute( runtime_parameters( this ) );
		        			}
		        		}
			        }
			}
			// Set before super.doExecute, so on_finish_execute still runs in finally if that call
			// throws.
			finish = true;
			return super.doExecute();
		}
		finally {
			// a respawned action renders the ui context itself
			if ( finish ) {
				on_finish_execute();
			}
		}
	}
	/**
	 * Does nothing for a null document. A re-transform is submitted through Managed_app_view only
	 * for top-level actions whose model document is rich.
	 */
	static void render_ui_context(Swing_action_base action_base, Managed_ui_document ui_document, Optional<Managed_compound_action> compound_action ) {
		if ( ui_document == null ) return;
		//		update document:		rich documents with observables
		Managed_document model_document = ui_document.model_document();
		if ( !compound_action.isPresent() && model_document.is_rich() ) {
			Managed_app_view.submit( ui_document, x -> transform( ui_document ) );
		}
	}
	private static void transform(Abstract_document ui_document ) {
		ui_document.transform();
	}
	protected void on_finish_execute() {
		String ctx = Objects.first_non_null( Strings.emptyToNull( getActionCommand() ), Strings.emptyToNull( getDoCommand() ) );
		// The document is read from the weak reference at this point, so it may already be null,
		// in which case render_ui_context returns at once.
		render_ui_context( this, ui_document_context.get(), compound_action );
	}
	/**
	 * Protected so that subclasses can reach the document.
	 */
	protected final WeakReference<Managed_ui_document> ui_document_context;
	private final Optional<Managed_compound_action> compound_action;




}
