/*
 * Serves as the base UI node for insurance documents and adds an online-calculation action. The
 * action runs in a background task with a progress dialog. The task adds permission flags to the
 * action parameters and runs a "request" transformation on the domain object. It then stores a
 * question hash in the document and transforms the document again.
 */
package net.evvemex.ima.gui.node;

import fad.app.impl.Application;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Default_message_event_bus;
import fad.swingXt.event.Default_progress_event_bus;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.SystemUtil;

import ima.controller.IMA_sync_preferences;
import ima.controller.Insurance_base;
import ima.license.IMA_license;

import java.util.Map;
import java.util.SortedSet;

import managed_data.Managed_document;

import net.evvemex.ida.gui.Managed_document_action_controller;

public abstract class Insurance_base_ui_node extends IMA_ui_node {

    public Insurance_base_ui_node(final Data_model_base.AbstractRecord record) {
        super(record);
    }

    public Insurance_base_ui_node(final Managed_document managed_document) {
        super(managed_document);
    }

    @Override
    protected SortedSet<Swing_action> create_actions() {
        SortedSet<Swing_action> actions = super.create_actions();

        actions.add( new Action_handler( "cmd_online_calculation"));

        return actions;
    }
    
    
    @Override
    public Insurance_base domain_object() {
        return (Insurance_base)super.domain_object();
    }

    /**
     * The parameters map is changed in place: two permission flags are added and the map goes to
     * the transformer.
     */
    protected boolean online_calculation_action( 
            Map<Object, Object> parameters, 
            Progress_event_bus progress_event_bus, 
            Message_event_bus message_event_bus) throws Exception {
        
        Insurance_base insurance_base = domain_object();

        parameters.put("has_development_permission", 
                SystemUtil.IDE_MODE || 
                Application.isDebugMode("dev") || 
                IMA_license.ima_license().has_permission("imadev") ||
                IMA_sync_preferences.ima_sync_preferences().has_license_developer());

        parameters.put("has_support_permission", IMA_license.ima_license().has_permission("support"));
        
        Managed_document_action_controller.Transformer transformer = new Managed_document_action_controller.Transformer( 
                insurance_base, 
                "request", 
                parameters);

        // The casts require the default bus implementations; any other bus fails with
        // ClassCastException.
        transformer.messageSourceHelper( (Default_message_event_bus)message_event_bus);
        transformer.progress_source_helper( (Default_progress_event_bus)progress_event_bus);
        
        transformer.transform();

        
        long question_hash = insurance_base.createQuestionHash();
        
        insurance_base.xpath_elem( "/*/Temp/Hash").attr_val( "question", String.valueOf( question_hash));
        // its views show the result the request left (they were transformed when the calculation began)
        insurance_base.transform( true);
        
        return true;
    }
    
    private class Action_handler extends Swing_action {

        public Action_handler( final String actionCommand ) {
            setActionCommand( actionCommand);
        }

        @Override
        protected boolean doExecute( ) throws Throwable {
            
            String actionCommand = getActionCommand();
            Map<Object, Object> parameters = this.getParameters();
            
            // Any command other than online calculation returns false.
            switch( actionCommand) {
            
                case "cmd_online_calculation" :
                {
                    Task_base task = new Task_base( "online_calculation") {
                        
                        @Override
                        protected void asyncExecution( ) throws Throwable {
                    
                            Insurance_base_ui_node.this.online_calculation_action( parameters, progress_source_helper(), messageSourceHelper());
                            
                        }
                    };
                    
                    // The task is started before the dialog is shown, and the dialog only displays
                    // its progress.
                    task.execute();
                    Progress_dialog progressDialog = new Progress_dialog( parent_app_window(), new Task[]{ task});
                    progressDialog.showPage();
                    
                    return true;                    
                }                
                    
                default :
                    return false;
                    
            }
        }
    }
  
}
