/*
 * Marks News documents as read in a background task shown behind a progress dialog. doExecute
 * hands a copy of the action parameters to Local_task, builds the progress dialog around it and
 * shows that dialog on the Swing event thread. Local_task fetches the documents of type News,
 * sizes the progress bar to their count, and for each one shows its description, advances the bar
 * and sets its "Gelesen" status flag. A Managed_exception is logged and ends the run, and the
 * progress is ended in every case.
 */
package net.evvemex.ima.gui.action;

import de.zendavio.util.Assert;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.task.Task_base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.xml.om.types.News;

public class Flag_all_news_as_read_action extends Managed_abstract_action 
{
    public Flag_all_news_as_read_action() {
        super( "cmd_flag_all_as_read" );
        setAsyncExecutionEnabled( true );
    }

    @Override
    protected boolean doExecute() throws Throwable {
        final Progress_dialog  progress_dialog = create_progress_dialog(new Local_task(getParameters()));
        
        Swing.dispatch_to_edt(() -> progress_dialog.showPage());
        
        return true;
    }

    public class Local_task extends Task_base {
        /**
         * Filled once in the constructor, so later changes to the caller's map do not reach the
         * task.
         */
        Map<Object, Object> action_params = new HashMap<>(); 
        
        public Local_task(final Map<Object, Object> params) {
            action_params.putAll(params);
        }

        @Override
        protected void asyncExecution() throws InterruptedException {
            caption("Alle News als gelesen markieren...");
            try {
                List news_list = new Managed_fetch_request.ManagedDocumentFetchRequest<>("News").execute();
                
                // One progress step per fetched document; an empty result gives a 0..0 range and
                // the loop does nothing.
                start_progress(0, news_list.size());
                for ( News news : (List<News>) news_list) {
                    setDescription( news.description() );

                    increment_progress();

                    News.flag_status(news, "Gelesen", true);
                }
            }
            catch ( final Managed_exception e) {
                Assert.debug( e );
                // Documents after the failing one stay unflagged; the finally block still ends the
                // progress.
                return;
            }
            finally {
                end_progress();
            }
        }    
    }
}
