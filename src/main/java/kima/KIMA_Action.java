/*
 * Shared base for the device actions. The login, password and login-required flag are static
 * fields, so every action instance reads and clears the same values. Subclasses call message_token
 * or message_handler while they run, and a localized token failure clears the cached credentials
 * and sets the flag. After a run, postExecution checks that flag. When it is set, postExecution
 * asks for credentials on the event thread and runs the same action again with the new cached
 * values.
 */
package kima;

import fad.app.impl.dialog.Login_dialog;
import fad.messaging.IMA_msg_handler;
import fad.messaging.config.KIMAMessagingConfiguration;
import fad.messaging.config.MessagingConfiguration;
import fad.token.Token;
import fad.token.TokenManager;
import fad.token.TokenRequestException;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class KIMA_Action extends net.evvemex.ida.gui.action.Managed_abstract_action
{
  /**
   * Set by message_token and by the token request in KIMA_New_Action. Any later token request that
   * succeeds resets it to false.
   */
  protected static boolean login_required = false ;
  // Login Credential cachen
  protected static Optional<String> login = Optional.empty() ;
  protected static Optional<String> password = Optional.empty() ;

  protected KIMA_Action (final String command)
  {
    super (command) ;
    setAsyncExecutionEnabled (true) ;
  }

  @Override
  protected void postExecution ()
  {
    try {
      if (!login_required) return ;
      // The parameters are copied into a new map, and that map is what the second run after login
      // receives.
      final Map<Object, Object> map = new HashMap<> () ;
      map.putAll (getParameters ()) ;
      // The source window is the parent for the dialog. It is null when the parameters have no
      // such entry.
      final Window window = (Window) map.get ("__window_source__") ;
      EventQueue.invokeLater (() -> {
        final Login_dialog login_dialog = new Login_dialog (window_manager ().getAppWindow (window)) ;
        login_dialog.setLoginName (message_config ().getUser (), true) ;
        login_dialog.showPage () ;
        // Cancelling drops any cached credentials and returns before the re-run, so the action is
        // not retried.
        if (login_dialog.isDialogCancelled ()) {
          KIMA_Action.login = Optional.empty () ;
          KIMA_Action.password = Optional.empty () ;
          return ;
        }
        login = Optional.ofNullable (login_dialog.getLoginName ()) ;
        password = Optional.ofNullable (login_dialog.getPassword ()) ;
        try {
          // The re-run picks up the new credentials through message_config. Checked exceptions are
          // wrapped because the lambda cannot throw them.
          this.execute (map) ;
        } catch (final Throwable e) {
          throw new RuntimeException (e) ;
        }

      }) ;
    } finally {
      // Runs in every case, including the early return when no login is needed.
      super.postExecution () ;
    }
  }

  protected String message_token () throws IOException
  {
    final MessagingConfiguration configuration = this.message_config () ;
    // A new manager is built on each call from a fresh configuration, so it always sees the
    // credentials cached at that moment.
    final TokenManager manager = new TokenManager (configuration) ;
    try {
      final Token token = manager.getToken () ;
      KIMA_Action.login_required = false ;
      return token.getIdentifier () ;
    } catch (final IOException e) {
      // Only a localized TokenRequestException clears the cache and marks a login as needed. Any
      // other IOException is rethrown and the shared state stays unchanged.
      if (e instanceof TokenRequestException) {
        if (((TokenRequestException) e).isLocalized ()) {
          configuration.setToken (null) ;
          KIMA_Action.login = Optional.empty () ;
          KIMA_Action.password = Optional.empty () ;
          KIMA_Action.login_required = true ;
        }
      }
      throw e ;
    }
  }

  /**
   * Each call returns a new configuration. The cached user and password are applied only when
   * present.
   */
  private MessagingConfiguration message_config ()
  {
    final KIMAMessagingConfiguration config = new KIMAMessagingConfiguration () ;
    if (login.isPresent ()) {
      config.setUser (login.get ()) ;
    }
    if (password.isPresent ()) {
      config.setPassword (password.get ()) ;
    }
    return config ;
  }

  protected IMA_msg_handler message_handler ()
  {
    final IMA_msg_handler handler = new IMA_msg_handler () ;
    handler.setConfiguration (message_config ()) ;
    return handler ;
  }
}
