package ima.license;

import fad.app.impl.Application;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_error;
import fad.messaging.IMA_msg_handler;
import fad.messaging.Key_exchange_required;
import fad.messaging.MessagingFactory;
import fad.swingXt.task.Task_base;
import fad.xml.dom.Element;
import fad.xml.dom.Node;

import galteza.text.Strings;

import java.util.List;

import managed_data.File_line;

import net.evvemex.ima.IMA_app_advisor;

/**
 * Checks the licence of this installation and, on a key exchange, asks the licence server for it.
 * <p>
 * A key exchange (the licence dialog, the preferences) sends the login and password in a "license"
 * message through the application's message handler. Only the server's answer can make a licence:
 * its License element (name, first name, postcode, login, key parts, rights) is written into the
 * licence document and stored; the licence manager then checks the key against the seed as
 * always. A refusal, an answer without a licence or a missing login ends in a LoginException,
 * which asks the user to log in (again). Nothing here makes or changes a key.
 * <p>
 * Without a key exchange the stored licence is checked. Then the permissions follow the licence,
 * and the tasks that depend on them (fixtures, downloads) run within this task.
 */
public class IMA_license_task extends Task_base
{
    public static final String ID = "ima_license_task";
    public static final String ACTION = "license";

    /** The licence server refused the login, or none was given. */
    public static class LoginException extends RuntimeException
    {
        public LoginException(String message)
        {
            super(message);
        }
    }

    private final boolean user_initiated;
    private String login;
    private String password;
    private boolean key_exchange;

    /**
     * @param user_initiated true when the user asked for it (licence action): a failing licence
     *                       is then reported as a LoginException instead of only logged.
     */
    public IMA_license_task(boolean user_initiated)
    {
        super(ID);
        this.user_initiated = user_initiated;
        setDescription("Lizenz wird geprüft");
    }

    /** The login to ask for; null asks again from the start. */
    public void current_login(String login)
    {
        this.login = login;
    }

    public void current_password(String password)
    {
        this.password = password;
    }

    public void key_exchange(boolean key_exchange)
    {
        this.key_exchange = key_exchange;
    }

    @Override
    protected void asyncExecution() throws Throwable
    {
        IMA_license license = IMA_license.ima_license();
        if (key_exchange) {
            request_license(license);
        } else if (!license.check_license() && user_initiated) {
            throw new LoginException("Die Lizenz ist ungültig. Bitte melden Sie sich an.");
        }
        app_advisor().update_permissions(license);
        // The fixtures and downloads the licence allows run now, in this task, with its progress.
        app_advisor().start_permission_dependent_tasks(this, key_exchange, true);
    }

    private static IMA_app_advisor app_advisor()
    {
        return (IMA_app_advisor) Application.app_advisor();
    }

    /**
     * Asks the licence server for the licence of the login and applies its answer.
     */
    private void request_license(IMA_license license) throws Exception
    {
        if (Strings.isNullOrEmpty(login)) {
            throw new LoginException("Bitte geben Sie Ihre Zugangsdaten ein.");
        }
        caption("Lizenz wird angefordert...");
        IMA_message request = MessagingFactory.createMessage("", "", ACTION);
        request.setUsername(login);
        request.appendBodyElement("login").setValue(login);
        request.appendBodyElement("password").setValue(Strings.nullToEmpty(password));

        IMA_msg_handler handler = app_advisor().evvemexMessageHandler();
        IMA_message response;
        try {
            response = handler.message(request);
        } catch (Key_exchange_required e) {
            throw e;
        } catch (IMA_msg_error e) {
            throw new LoginException(e.getMessage());
        }

        Element granted = response == null ? null : response.queryElement("/message/body/License");
        if (granted == null) {
            throw new LoginException("Der Lizenzserver hat keine Lizenz erteilt.");
        }
        apply(license, granted);
        license.setChanged(true);
        license.store(File_line.file_line("license task"));
        if (!license.check_license()) {
            throw new LoginException("Die erteilte Lizenz ist ungültig.");
        }
    }

    private static void apply(IMA_license license, Element granted)
    {
        for (String tag : new String[] { "Name", "Vorname", "PLZ", "Login", "LicenseKey" }) {
            license.setLicenseInfo(tag, Strings.nullToEmpty(granted.queryValue(tag)));
        }
        List<Node> rights = granted.query("rights/right");
        int index = 1;
        for (Node right : rights) {
            license.setLicenseInfo("rights/right[" + index++ + "]", right.getValue());
        }
    }
}
