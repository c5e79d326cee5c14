/*
 * Compound-action counterpart of Managed_action, with the same weakly held UI document and
 * optional parent. A top-level instance whose document transform() reports true forwards execution
 * to the action currently bound to its element, using Managed_action's respawn and
 * runtime_parameters. The UI context is rendered in finally after every run.
 */
package managed_data.gui.action;

import fad.swingXt.action.CompoundAction;
import fad.swingXt.action.Swing_action_base;
import fad.util.Assert;

import java.lang.ref.WeakReference;
import java.util.Optional;

import managed_data.Managed_ui_document;

public class Managed_compound_action extends CompoundAction {
	private static final long	serialVersionUID	= -2989337854316206594L;

	public Managed_compound_action( Managed_ui_document ui_document, Managed_compound_action parent_compound_action ) {
		super();
		this.ui_document_context = new WeakReference<>( ui_document );
		this.compound_action = Optional.of( parent_compound_action );
		putDefaultParameter( "__parent_ui_document__", ui_document );
	}
	public Managed_compound_action( Managed_ui_document ui_document ) {
		super();
		this.ui_document_context = new WeakReference<>( ui_document );
		this.compound_action = Optional.empty();
		putDefaultParameter( "__parent_ui_document__", ui_document );
	}

	@Override
	protected boolean doExecute() throws Throwable {
		try {
			// transform() is evaluated before the parent check, so it runs for nested compound
			// actions as well.
			if ( this.ui_document_context.get().transform() && !this.compound_action.isPresent() ) {
				final Managed_ui_document ui_document_context = this.ui_document_context.get();
				Assert.checkNotNull( ui_document_context );
				// Goes through the typed wrapper below, which looks up the element by ID_KEY and
				// then by UNIQUE_PATH_KEY.
				final Swing_action_base new_action = respawn( this, ui_document_context);
				if ( new_action != null ) {
					return new_action.execute( Managed_action.runtime_parameters(this) );
				}
			}
			return super.doExecute();
		}
		finally {
			// Runs on every path, including after forwarding and after an exception.
			on_finish_execute();
		}
	}
	
	/**
	 * Fixes Managed_action.respawn's type parameter to Swing_action_base.
	 */
	private Swing_action_base respawn(Managed_compound_action compound_action2, Managed_ui_document ui_document) {
		return Managed_action.<Swing_action_base>respawn( compound_action2, ui_document);
	}
	protected void on_finish_execute() {
		Managed_action.render_ui_context( this, ui_document_context.get(), compound_action );
	}
	protected final WeakReference<Managed_ui_document> ui_document_context;
	private final Optional<Managed_compound_action> compound_action;

}
