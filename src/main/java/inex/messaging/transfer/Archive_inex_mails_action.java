package inex.messaging.transfer;

import fad.app.error.Error_support;

import ima.controller.Inex_mail_incoming;

import java.util.List;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ima.util.Inex_assign_helper;

/**
 * Aktion zum Archivieren der zugeordneten Maklerpost: every incoming inex mail that was imported
 * (assigned) gets the status "archived", so it leaves the list of imported mails.
 */
public class Archive_inex_mails_action extends Managed_abstract_action
{
    public static final String STATUS_ARCHIVED = "archived";

    public Archive_inex_mails_action()
    {
        super("cmd_archive_inex_mails");
    }

    @Override
    protected boolean doExecute() throws Throwable
    {
        List<Inex_mail_incoming> imported_mails = Inex_assign_helper.query_imported_mails();
        for (Inex_mail_incoming mail : imported_mails)
        {
            try
            {
                // flag_document stores the mail itself
                mail.flag_document("Status", STATUS_ARCHIVED, true);
            }
            catch (RuntimeException ex)
            {
                // one mail that can't be stored doesn't stop the others
                Error_support.report(ex);
            }
        }
        return true;
    }
}
