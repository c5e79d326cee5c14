/*
 * Mail template nodes add a copy action and an export action to the base actions. Both are
 * configured from one parameter map that holds the template configuration path and the template's
 * absolute id.
 */
package net.evvemex.ima.gui.node;

import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;

import ima.controller.Mail_template;

import java.util.HashMap;
import java.util.SortedSet;

import net.evvemex.ida.gui.action.Copy_action;
import net.evvemex.ima.gui.action.Export_mail_template_action;

public class Mail_template_ui_node extends IMA_ui_node
{
	public Mail_template_ui_node (Data_model_base.AbstractRecord record) { super(record); }
	public Mail_template_ui_node (Mail_template mail_template) { super(mail_template); }
	
	@Override
	protected SortedSet<Swing_action> create_actions ()
	{		
		SortedSet<Swing_action> actions = super.create_actions();
		
		
		// The same map is given to both actions, and the id is read when create_actions runs, not
		// when an action executes.
		HashMap<Object, Object> params = new HashMap<Object, Object>();
		
		Copy_action copy_action = new Copy_action();		
		params.put("config", "evvemex/ima/template/mail/1.1/config.xml");
		params.put("id", domain_object().id().absolute_id());		
		copy_action.putParameters(params);	
		
		Export_mail_template_action exportAction = new Export_mail_template_action();	
		exportAction.putParameters(params);
		
		actions.add(copy_action);
		actions.add(exportAction);
		
		return actions;
	}
	
	@Override
	public Mail_template domain_object () { return (Mail_template)super.domain_object(); }
}
