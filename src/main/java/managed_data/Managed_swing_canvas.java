/*
 * Hosts the rendered Swing component of a Managed_ui_document and relays its actions. showDocument
 * switches the model document to its RICH state, registers the inner EventHandler and transforms
 * the view. It then swaps the view's component in on the event dispatch thread. The handler closes
 * the loop: a change to the model triggers a new transform, and a finished transform of this view
 * shows it again. Commands arrive through execute: cmd_transform builds a parameter map for the
 * view, and other commands go to matching actions. dispose persists the model and detaches.
 */
package managed_data;

import fad.app.impl.Application;
import fad.collection.WeakEventListenerSet;
import fad.lang.Types;
import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.ActionStateListener;
import fad.swingXt.action.Action_controller;
import fad.swingXt.action.Swing_action_base;
import fad.util.SystemUtil;
import fad.xml.dom.Element;

import fusion.lang.Objects;
import fusion.lang.Strings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.Action;
import javax.swing.JComponent;

public class Managed_swing_canvas extends Swing_panel  implements Action_controller,Managed_disposable
{
	private static final long serialVersionUID = 1L;

	private final WeakEventListenerSet<ActionStateListener> actionStateListeners=new WeakEventListenerSet<ActionStateListener>();
	private Managed_ui_document ui_dom;

	private final EventHandler eventHandler=new EventHandler();

	/**
	 * Actions of the view now shown, used to look up and dispatch commands; they are replaced
	 * whenever a different component is shown.
	 */
	private final Set<Action> actions=new HashSet<Action>();
	
	
	public Managed_swing_canvas(Managed_ui_document ui_dom)
	{
		this();
		showDocument(ui_dom);
	}
	
	public Managed_swing_canvas()
	{
		super(new BorderLayout());
	}
	
	public void setBusyAnimationVisible(boolean visible)
	{
		Swing.setBusyAnimationVisible(this,visible);
	}
	
	/**
	 * zeigt den Inhalt des angegebenen DOMs an. dabei wird sichergestellt, daß er in die grafische Oberfläche eigebettet ist.
	 */
	public void showDocument(Managed_ui_document ui_dom)
	{
		this.ui_dom=ui_dom;
		this.ui_dom.model_document().turn_into(Managed_document.StateType.RICH);
		
		ui_dom.install_listener(eventHandler);
		ui_dom.transform();
		// The transform runs on the calling thread; only the component swap moves to the event
		// dispatch thread.
		Swing.dispatch_to_edt(()->showDocumentImpl(ui_dom));
	}

	private final void showDocumentImpl(final Managed_ui_document ui_dom)
	{
		final JComponent renderer_panel=(JComponent) ui_dom.getComponent();
		
		// Skips the rebuild when the same component is already the first child, so showing an
		// unchanged view again neither resets the actions nor notifies listeners again.
		if (getComponentCount()==0 || getComponent(0)!=renderer_panel)
		{
			actions.clear();
			actions.addAll(ui_dom.getActions());
			
			for (Action action : actions)
			{
				// Each registered state listener learns the enablement of every new action, keyed
				// by its action command.
				for (ActionStateListener actionStateListener : actionStateListeners)
				{
					actionStateListener.enablementStateChanged((String) action.getValue(Action.ACTION_COMMAND_KEY),action.isEnabled());
				}
			}	
			
			removeAll();
			
			add(renderer_panel,BorderLayout.CENTER);
			
			setBusyAnimationVisible(false);
			
			Swing.revalidate_component(renderer_panel);
		}
	}
	
	public void showDocument(final Future<Managed_ui_document> document_Future)
	{
		// Waits for the future on the global execution service, so the caller is not blocked. A
		// failed or interrupted future ends that task with an unchecked exception.
		Application.getInstance().global_execution_service().submit(()->{
			try{showDocument(document_Future.get());}
			catch (InterruptedException e) {throw new RuntimeException(e);}
			catch (ExecutionException e) {throw new RuntimeException(e);}
		});
	}
	
	public Managed_ui_document getMNView(){return ui_dom;}
	public Managed_document getDocument(){return ui_dom.model_document();}

	@Override
	public void addNotify()
	{
		super.addNotify();
		
		// Shows the busy animation while nothing is rendered yet; showDocumentImpl hides it once
		// content is added.
		if (getComponentCount()==0) setBusyAnimationVisible(true);
	}

	
	@Override
	public void invalidate()
	{
		
		super.invalidate();
	}

	private class EventHandler implements Managed_transformation_chain.Managed_transform_listener,Managed_document_event_handler
	{
		@SuppressWarnings("unused")
		@Override
		public void on_should_transform(Abstract_document document,Map<Object,Object> params) 
		{
			//nothing to do, the document transforms and renders itself
		}

		@Override
		public void on_transformed(Abstract_document document,Map<Object,Object> params) 
		{
			// Only this canvas's own view reacts; transforms of other documents that reach this
			// listener are ignored.
			if (document.is_view() && document==ui_dom)
			{
				showDocument(ui_dom);
			}
		}

		@Override
		public void on_document_changed(Managed_document document,EventType event_type) 
		{
			if (document.equals(ui_dom.model_document()))
			{
				ui_dom.transform();
			}
		}
	}

	/////////////////////////////////// Commands

	@SuppressWarnings("unused")
	@Override
	public boolean execute(final String command,Map<Object,Object> args) throws Throwable
	{
		
		switch (command)
		{
			case "cmd_transform": return handleTransform(args);
			// Every action whose command matches is fired with the event passed under
			// "__actionEvent__". The result is false even when one of them ran.
			default:  for (Action action : actions) 
						{
							if (command.equals(action.getValue(Action.ACTION_COMMAND_KEY))) 
								action.actionPerformed((ActionEvent) args.get("__actionEvent__"));
						}
					  return false;
		}
	}
	
	/**
	 * Looks for the specified command and returns it or 'null' if there was no matching action.
	 */
	private final Action findAction(final String action_command)
	{
		for (Action action : actions) if (action_command.equals(action.getValue(Action.ACTION_COMMAND_KEY))) return action;
		return null;
	}
	
	@Override
	public boolean hasAction(final String action_command)
	{
		switch (action_command)
		{
			case "cmd_transform": return true;
			default: return findAction(action_command)!=null;
		}
	}

	@Override
	public void dispose() 
	{
		// A failed persist is only logged with the document id, so removing the listener and
		// disposing still happen.
		try{ui_dom.persist_model();} catch (Exception e) {SystemUtil.logger.severe("store of document " +ui_dom.getId());}
		
		ui_dom.remove_listener(eventHandler);
		ui_dom.dispose();
	}

	@Override
	public boolean isEnabled(String action) 
	{
		// Enabled here means the command is known, not that the matching action reports itself
		// enabled.
		return hasAction(action);
	}

	@Override
	public ActionFace getFace(String actionName) 
	{
		Action action=findAction(actionName);
		// Only Swing_action_base actions get a face; other matches and unknown names give null.
		return action!=null && action instanceof Swing_action_base?new ActionFace((Swing_action_base) action):null;
	}
	
	@Override
	public void addStateListener(ActionStateListener actionStateListener) 
	{
		actionStateListeners.add(actionStateListener);
	}

	@Override
	public void removeStateListener(ActionStateListener actionStateListener) 
	{
		actionStateListeners.remove(actionStateListener);
	}

	private boolean handleTransform(final Map<Object,Object> params)
	{
		final String  force=(String) params.get("force");
		final String  value=(String) params.get("value");
		final String  actionValuePassedAs=(String) params.get("actionValuePassedAs");
		final String  changedObject=(String) params.get("changed");
		
		// Any non-null "changed" value marks the model changed, whatever its content.
		if (changedObject!=null) getDocument().setChanged();
		
		boolean force_transformation=false;
		// An absent or empty "force" leaves forcing off; otherwise Types.bool decides.
		if (force!=null && force.length()>0) force_transformation=Types.bool(force);
			
		@SuppressWarnings("unchecked") List<Element> parameters=(List<Element>) Objects.cast(params.get("parameter"));
		Map<Object,Object> transform_params=new HashMap<Object,Object>();
		
		// Later puts override earlier ones. The original params are copied first, then each
		// "parameter" element adds its tag name and value, and the action value comes last.
		transform_params.putAll(params);
		
		if (parameters!=null)
		{
			for (int i=0; i<parameters.size(); i++) 
			{
				Element element=parameters.get(i);
				transform_params.put(element.getTagName(),element.getValue());
			}
		}
		
		if (!Strings.isEmpty(value) && !Strings.isEmpty(actionValuePassedAs)) 
		{
			// For example, actionValuePassedAs "zoom" with value "2" adds zoom=2 to the
			// parameters; both must be non-empty.
			transform_params.put(actionValuePassedAs,value);
		}
		
		return getMNView().transform(force_transformation,transform_params);
	}
	
	
}
