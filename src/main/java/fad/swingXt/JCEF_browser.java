/*
 * Embeds a Chromium browser (through JCEF) as a Browser_base for a Swing chrome view. The static
 * init() must run before any instance is built, because it configures and starts the shared CefApp
 * that each constructor asks for a client. Each instance creates one native browser and wires
 * handlers into its client. JavaScript queries come back through a message router, either as
 * replies to eval_js or as commands for the JS/Java bridge and action dispatcher. Key events are
 * copied into the AWT event queue. HandlerSupport fans the single handler slot per kind that a
 * CefClient offers out to several registered handlers. Loads requested before the native browser
 * exists are parked in a Load_deferrer and replayed from onAfterCreated.
 */
package fad.swingXt;

import com.jetbrains.cef.JCefAppConfig;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.swingXt.action.Action_dispatcher;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.util.concurrency.Thread_factory_builder;
import fad.util.io.Files;
import fad.util.io.Statham;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.browser.CefRendering;
import org.cef.callback.CefAuthCallback;
import org.cef.callback.CefCallback;
import org.cef.callback.CefNativeAdapter;
import org.cef.callback.CefQueryCallback;
import org.cef.callback.CefSchemeHandlerFactory;
import org.cef.callback.CefSchemeRegistrar;
import org.cef.handler.CefDialogHandler;
import org.cef.handler.CefDragHandler;
import org.cef.handler.CefFocusHandler;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;
import org.cef.security.CefSSLInfo;

public class JCEF_browser extends Browser_base {
  /**
   * Shared CEF application, assigned once by init(); the constructor dereferences it, so building
   * an instance before init() fails.
   */
  protected static CefApp my_cef_app;
  /**
   * Per-instance client that owns the browser, the router and every client-level handler installed
   * below; dispose() releases it last.
   */
  private          CefClient client;
  /**
   * Kept so dispose() can detach the router from the client and then dispose it.
   */
  private          CefMessageRouter my_router;

  /**
   * Holds at most one pending load (HTML or URL) requested before the native browser existed. It
   * is volatile because a load call writes it and the CEF after-created callback reads and clears
   * it, possibly on another thread.
   */
  private volatile Load_deferrer my_load_deferrer;

  //--------------CEF handlers

  private final HandlerSupport<CefRequestHandler> my_request_handler = new HandlerSupport<>();
  /**
   * Each HandlerSupport field collects handlers of one CEF kind per browser and installs a single
   * client-level dispatcher when its first handler arrives.
   */
  private final HandlerSupport<CefFocusHandler>   my_focus_handler = new HandlerSupport<>();

  private final HandlerSupport<CefLifeSpanHandler> my_life_span_handler = new HandlerSupport<>();
  private final HandlerSupport<CefLoadHandler>     my_load_handler      = new HandlerSupport<>();
  private final HandlerSupport<CefDialogHandler>   my_dialog_handler    = new HandlerSupport<>();

  /**
   * Supplied by the caller and only handed back through executor_service(); this class does not
   * submit work to it.
   */
  private final ExecutorService executor_service;
  protected final Swing_chrome_view             chrome_view;
  private final   CefKeyboardHandler            my_keyboard_handler;

  //------------Native object

  private CefBrowser browser;



  /**
   * Scheme handler factories registered by init() before CEF starts; the list is synchronized so
   * additions from any thread are safe to iterate.
   */
  protected static final List<Custom_scheme_handler_factory> custom_scheme_handler_factory_list = Collections.synchronizedList(new ArrayList<>());


  /**
   * Target of bridge commands from page JavaScript; it stays null until emplace_js_java_bridge is
   * called, and non-eval queries are dropped while it is null.
   */
  private Swing_chrome_view.JS_java_bridge java_bridge;

  /**
   * Requires init() to have run. Construction order matters: the life span handler is registered
   * before createImmediately(), so onAfterCreated cannot fire unobserved and lose a deferred load.
   */
  public JCEF_browser(Swing_chrome_view chrome_view, ExecutorService executor_service) {
    this.executor_service = executor_service;
    this.chrome_view   = chrome_view;
    client = my_cef_app.createClient();

    // Starts on about:blank; real content is loaded later through loadUrlImpl or
    // load_html_and_wait, or replayed by the deferrer once the native side exists.
    browser = client.createBrowser("about:blank", CefRendering.DEFAULT, false, null);
    add_life_span_handler(new CefLifeSpanHandlerAdapter() {
      @Override
      public void onAfterCreated(CefBrowser brwsr) {
        // Reads the volatile field once into a local so that the null check and the load use the
        // same deferrer even if another thread replaces it meanwhile.
        Load_deferrer my_load_deferrer = JCEF_browser.this.my_load_deferrer;
        if(my_load_deferrer != null) {
          my_load_deferrer.load();
          // Cleared after replay. At this point load() has found the browser created and loaded
          // directly, so the deferrer is not used again.
          JCEF_browser.this.my_load_deferrer = null;
        }
      }

      @Override
      public void onBeforeClose(CefBrowser brwsr) {
        System.out.println("on before close");
      }
    }, browser);

    /*
    MessageRouter für kommunikation zwischen java und browser. (über konsole etc.)
     */
    CefMessageRouter router = my_router = create_Message_router(new CefMessageRouter.CefMessageRouterConfig());
    // The handler is registered as the first one (the boolean argument), so eval replies and
    // bridge commands are seen before any other router handler.
    router.addHandler(new CefMessageRouterHandlerAdapter() {
      @Override
      public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent, CefQueryCallback callback) {
        // Replies produced by eval_js arrive as "evalResult:<uuid>:<json>". They are completed
        // right here on the calling thread and are never dispatched to the EDT.
        if (request.startsWith("evalResult:")) {
          // The limit of 3 keeps colons inside the result. For example, "evalResult:abc:{\"a\":1}"
          // splits into "evalResult", "abc" and "{\"a\":1}". UUIDs contain only hex digits and
          // hyphens, so the id never contains a colon.
          String[] parts = request.split(":", 3);
          String callback_id = parts[1];
          String result = parts[2];
          // remove() consumes the callback, so a duplicate reply for the same id finds nothing and
          // is ignored.
          Consumer<String> consumer = pending_callbacks.remove(callback_id);
          if (consumer != null) {
            consumer.accept(result);
          }
          callback.success("ok");
          return true;
        }

        // Every other query is handled on the EDT. onQuery still returns true at once, so the
        // query counts as handled even when the bridge is absent or the command fails.
        Swing.dispatch_to_edt(() -> {

          //if js java bridge is not set, then no invocation possible.
          if(java_bridge == null) {
            return;
          }

          // The request must be a Statham document with a "cmd" string and a "params" map. Each
          // param value is turned into a string before dispatch.
          Statham statham = Statham.read(request);
          String cmd = statham.at("cmd").value().toString();
          Map<String, Statham> params = statham.at("params").as_statham_map();

          Map<Object, Object> param_values = new HashMap<>();
          for(String name : params.keySet()) {
            param_values.put(name, params.get(name).as_string());
          }

          // Bridge commands are answered through the query callback. Any other command name is
          // passed to the action dispatcher with the browser component as its source, and failures
          // are reported rather than thrown back into CEF.
          switch(cmd) {
            case "set_model_value":
              java_bridge.set_model_value(param_values);
              // falls through: the query is answered with the filename path below
            case "path_for_filename": {
              String filename = Objects.toString(param_values.get("filename"));
              callback.success(java_bridge.path_for_filename(filename));
              return;
            }
            default:
              try {
                Action_dispatcher.getInstance().execute(cmd, param_values, browser.getUIComponent());
              } catch(Throwable e) {
                Error_support.report(e);
              }
          }
        });

        // Returning true claims the query for this router handler regardless of what the EDT task
        // later does.
        return true;
      }
    }, true);
    client.addMessageRouter(router);

    {
      {
        // This block registers the localhost resource handler as the first request handler, which
        // also installs the client-level request dispatcher.
        System.out.println("jcef req handler init " + Thread.currentThread());

        /*
         Hack to make loading local resources possible (via http(s)).
         */
        JCEF_resource_handler load_handler = new JCEF_resource_handler("http", "localhost") {

          @Override
          public boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean user_gesture, boolean is_redirect) {
            return super.onBeforeBrowse(browser, frame, request, user_gesture, is_redirect);
          }
        };

        add_request_handler(load_handler, browser);
      }

      // Asks JCEF to create the native browser now instead of waiting for its UI component to be
      // shown, which in turn leads to onAfterCreated and the deferred load.
      browser.createImmediately();
    }

    // Every CEF key event passes through here. Return false to let CEF process the key as well,
    // and true to consume it on the CEF side.
    client.addKeyboardHandler(my_keyboard_handler = new CefKeyboardHandlerAdapter() {
      @Override
      public boolean onKeyEvent(CefBrowser browser, CefKeyboardHandler.CefKeyEvent event) {
        // The focus owner is compared with the browser's own UI component. This decides whether
        // CEF or Swing is the real receiver of the key.
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        boolean not_focused = focusOwner != browser.getUIComponent();
        boolean focused = focusOwner == browser.getUIComponent();


        // On a Mac with the browser focused, Command+C/X/V/A are carried out on the focused frame
        // via the EDT. Returning false still lets CEF see the key.
        if (SystemUtil.is_mac() && focused && is_mac_shortcut(event)) {
          int windows_key_code = event.windows_key_code;
          // 0x80: CEF command key flag
          boolean is_command_key_pressed = (event.modifiers & 0x80) != 0;
          // Only raw key-down triggers the action, so the matching char and key-up events of the
          // same press do not repeat it.
          boolean is_key_pressed = event.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN;
          if (is_command_key_pressed && is_key_pressed) {
            Swing.dispatch_to_edt(() -> {
              if (windows_key_code == KeyEvent.VK_C) {
                browser.getFocusedFrame().copy();
              }
              if (windows_key_code == KeyEvent.VK_X) {
                browser.getFocusedFrame().cut();
              } else if (windows_key_code == KeyEvent.VK_V) {
                browser.getFocusedFrame().paste();
                System.out.println("paste");
              } else if (windows_key_code == KeyEvent.VK_A) {
                browser.getFocusedFrame().selectAll();
              }
            });
          }
          return false;
        }


        // On a Mac, arrow up/down events are swallowed when the browser is not focused.
        if (not_focused && SystemUtil.is_mac() && is_up_down_key_event(event)) {
          return true;
        }
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        // With no focused window there is no source for an AWT event, so the key is simply
        // consumed.
        if (window == null) {
          return true;
        }
        try {
          // The converted event is posted rather than dispatched, so Swing handles it later on the
          // EDT. Events the AWT constructor rejects are only logged.
          java.awt.event.KeyEvent java_event = convert_cef_key_event(event, window);
          Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(java_event);
        } catch (IllegalArgumentException e) {
          Assert.debug("Failed to convert CEF key event: " + event + "\nReason: " + e);
        }

        // When the browser has focus, CEF keeps the key (false) and Swing also gets a copy.
        // Otherwise CEF discards it and only Swing acts on it.
        return not_focused;
      }
    });


  }

  /**
   * True only when the command flag is set and the key is C, V, A or X. The constructor uses this
   * to pick out clipboard and select-all shortcuts.
   */
  private static boolean is_mac_shortcut(CefKeyboardHandler.CefKeyEvent event) {
    // 0x80: CEF command key flag
    boolean is_command_key_pressed = (event.modifiers & 0x80) != 0;
    if (!is_command_key_pressed) {
      return false;
    }
    int windows_key_code = event.windows_key_code;
    return windows_key_code == KeyEvent.VK_C
            || windows_key_code == KeyEvent.VK_V
            || windows_key_code == KeyEvent.VK_A
            || windows_key_code == KeyEvent.VK_X;
  }

  /**
   * Both raw and cooked key-down map to KEY_PRESSED, so one physical press can yield two
   * KEY_PRESSED events in AWT.
   */
  public static int convert_cef_key_event_type(CefKeyboardHandler.CefKeyEvent event) {
    return switch (event.type) {
      case KEYEVENT_RAWKEYDOWN, KEYEVENT_KEYDOWN -> java.awt.event.KeyEvent.KEY_PRESSED;
      case KEYEVENT_KEYUP -> java.awt.event.KeyEvent.KEY_RELEASED;
      case KEYEVENT_CHAR -> java.awt.event.KeyEvent.KEY_TYPED;
    };
  }

  /**
   * The AWT event is stamped with the current time, not CEF's time, and its location is always
   * KEY_LOCATION_UNKNOWN.
   */
  public static java.awt.event.KeyEvent convert_cef_key_event(CefKeyboardHandler.CefKeyEvent event, Component source) {
    return new java.awt.event.KeyEvent(source,
            convert_cef_key_event_type(event),
            System.currentTimeMillis(),
            convert_cef_key_event_modifiers(event),
            convert_cef_key_event_key_code(event),
            event.character,
            KeyEvent.KEY_LOCATION_UNKNOWN
    );
  }

  /**
   * Key codes without an entry pass through unchanged, so the table only lists codes that need to
   * be matched explicitly.
   */
  private static final Map<Integer, Integer> CEF_2_JAVA_KEYCODES = new HashMap<>();
  /**
   * Maps single CEF modifier flag bits to AWT extended masks. The command flag used above has no
   * entry, so it never becomes a Java modifier.
   */
  private static final Map<Integer, Integer> CEF_2_JAVA_MODIFIERS = new HashMap<>();

  static {
    // Mapping der Key-Codes
    CEF_2_JAVA_KEYCODES.put(0x000D, java.awt.event.KeyEvent.VK_ENTER);
    CEF_2_JAVA_KEYCODES.put(0x0008, java.awt.event.KeyEvent.VK_BACK_SPACE);
    CEF_2_JAVA_KEYCODES.put(0x0009, java.awt.event.KeyEvent.VK_TAB);

    CEF_2_JAVA_KEYCODES.put(0x0043, java.awt.event.KeyEvent.VK_C);
    CEF_2_JAVA_KEYCODES.put(0x0056, java.awt.event.KeyEvent.VK_V);

    CEF_2_JAVA_KEYCODES.put(0x0041, java.awt.event.KeyEvent.VK_A);

    CEF_2_JAVA_KEYCODES.put(0x0058, java.awt.event.KeyEvent.VK_X);




    // Mapping der Modifier (CEF event flags -> Java modifier masks)
    CEF_2_JAVA_MODIFIERS.put(4, java.awt.event.KeyEvent.CTRL_DOWN_MASK);
    CEF_2_JAVA_MODIFIERS.put(2, java.awt.event.KeyEvent.SHIFT_DOWN_MASK);
    CEF_2_JAVA_MODIFIERS.put(8, java.awt.event.KeyEvent.ALT_DOWN_MASK);
    CEF_2_JAVA_MODIFIERS.put(16, java.awt.event.KeyEvent.BUTTON1_DOWN_MASK);
    CEF_2_JAVA_MODIFIERS.put(32, java.awt.event.KeyEvent.BUTTON2_DOWN_MASK);
    CEF_2_JAVA_MODIFIERS.put(64, java.awt.event.KeyEvent.BUTTON3_DOWN_MASK);
  }

  /**
   * A lookup with fallback: a mapped code is replaced, and any other windows_key_code is returned
   * as it is.
   */
  public static int convert_cef_key_event_key_code(CefKeyboardHandler.CefKeyEvent event) {
    Integer key_code = CEF_2_JAVA_KEYCODES.get(event.windows_key_code);
    if (key_code != null) {
      return key_code;
    }
    return event.windows_key_code;
  }

  /**
   * ORs the mask for every flag bit that is set. For example, modifiers 6 (bits 4 and 2) give
   * CTRL_DOWN_MASK | SHIFT_DOWN_MASK. Bits not listed in the table are dropped.
   */
  public static int convert_cef_key_event_modifiers(CefKeyboardHandler.CefKeyEvent event) {
    int java_modifiers = 0;
    for (Map.Entry<Integer, Integer> entry : CEF_2_JAVA_MODIFIERS.entrySet()) {
      if ((event.modifiers & entry.getKey()) != 0) {
        java_modifiers |= entry.getValue();
      }
    }
    return java_modifiers;
  }

  /**
   * Public and non-static, so the way the constructor's router is built can be changed by
   * overriding this.
   */
  public CefMessageRouter create_Message_router(CefMessageRouter.CefMessageRouterConfig message_router_config) {
    return CefMessageRouter.create(message_router_config);
  }

  public static boolean is_up_down_key_event(CefKeyboardHandler.CefKeyEvent event) {
    return event.windows_key_code == java.awt.event.KeyEvent.VK_UP || event.windows_key_code == java.awt.event.KeyEvent.VK_DOWN;
  }


  //----------------------------------CEF callbacks and handlers


  public void add_dialog_handler(CefDialogHandler handler, CefBrowser browser) {
    // The client-level dialog handler is installed only for the first registration. It stops at
    // the first registered handler that returns true.
    my_dialog_handler.add(handler, browser, () -> {
      client.addDialogHandler((browser1, mode, title, default_file_path, accept_filters, callback) -> my_dialog_handler.handleBooleanFirst(browser1, registered -> registered.onFileDialog(browser1, mode, title, default_file_path, accept_filters, callback)));
    });
  }

  /**
   * Registers against this instance's browser. The client dispatcher calls every handler for
   * take/got focus, and ORs the onSetFocus answers after calling all of them.
   */
  public void add_focus_handler(CefFocusHandler handler) {
    my_focus_handler.add(handler, browser, () -> client.addFocusHandler(new CefFocusHandler() {
      @Override
      public void onTakeFocus(CefBrowser browser, boolean next) {
        my_focus_handler.handleAll(browser, routine -> routine.onTakeFocus(browser, next));
      }

      @Override
      public boolean onSetFocus(CefBrowser browser, CefFocusHandler.FocusSource source) {
        return my_focus_handler.handleBooleanReturnAnyOf(browser, routine -> routine.onSetFocus(browser, source));
      }

      @Override
      public void onGotFocus(CefBrowser browser) {
        my_focus_handler.handleAll(browser, routine -> routine.onGotFocus(browser));
      }
    }));
  }

  /**
   * Load events are broadcast to every handler registered for the browser that raised them, in the
   * order they were registered.
   */
  void add_load_handler(CefLoadHandler handler) {
    my_load_handler.add(handler, browser, () -> client.addLoadHandler(new CefLoadHandler() {
      @Override
      public void onLoadingStateChange(CefBrowser browser, boolean is_loading, boolean can_go_back, boolean can_go_forward) {
        my_load_handler.handleAll(browser, registered -> registered.onLoadingStateChange(browser, is_loading, can_go_back, can_go_forward));
      }

      @Override
      public void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transition_type) {
        my_load_handler.handleAll(browser, registered -> registered.onLoadStart(browser, frame, transition_type));
      }

      @Override
      public void onLoadEnd(CefBrowser browser, CefFrame frame, int http_status_code) {
        my_load_handler.handleAll(browser, registered -> registered.onLoadEnd(browser, frame, http_status_code));
      }

      @Override
      public void onLoadError(CefBrowser browser, CefFrame frame, ErrorCode error_code, String error_message_text, String url) {
        my_load_handler.handleAll(browser, registered -> registered.onLoadError(browser, frame, error_code, error_message_text, url));
      }
    }));
  }

  private final HandlerSupport<CefDragHandler> my_drag_handler = new HandlerSupport<>();

  /**
   * The drag dispatcher ORs onDragEnter over all handlers. remove_drag_handler uninstalls it from
   * the client once no browser has a drag handler left.
   */
  public void add_drag_handler(CefDragHandler handler, CefBrowser brwsr) {
    my_drag_handler.add(handler, brwsr, () -> {
      client.addDragHandler((browser1, drag_data, mask) -> my_drag_handler.handleBooleanReturnAnyOf(browser1, routine -> routine.onDragEnter(browser1, drag_data, mask)));
    });
  }

  public void remove_drag_handler(CefDragHandler handler, CefBrowser brwsr) {
    my_drag_handler.remove(handler, brwsr, () -> {
      client.removeDragHandler();
    });
  }

  /**
   * Boolean callbacks (onBeforePopup, doClose) call every handler and OR the results. The void
   * callbacks are broadcast.
   */
  void add_life_span_handler(CefLifeSpanHandler handler, CefBrowser browser) {
    my_life_span_handler.add(handler, browser, () -> client.addLifeSpanHandler(new CefLifeSpanHandler() {
      @Override
      public boolean onBeforePopup(CefBrowser browser, CefFrame frame, String target_url, String target_frame_name) {
        return my_life_span_handler.handleBooleanReturnAnyOf(browser, routine -> routine.onBeforePopup(browser, frame, target_url, target_frame_name));
      }

      @Override
      public void onAfterCreated(CefBrowser browser) {
        my_life_span_handler.handleAll(browser, routine -> routine.onAfterCreated(browser));
      }

      @Override
      public void onAfterParentChanged(CefBrowser browser) {
        my_life_span_handler.handleAll(browser, routine -> routine.onAfterParentChanged(browser));
      }

      @Override
      public boolean doClose(CefBrowser browser) {
        return my_life_span_handler.handleBooleanReturnAnyOf(browser, routine -> routine.doClose(browser));
      }

      @Override
      public void onBeforeClose(CefBrowser browser) {
        my_life_span_handler.handleAll(browser, routine -> routine.onBeforeClose(browser));
      }
    }));
  }




  /**
   * Installs one client-level request handler on first use. It catches mailto: and action: links
   * itself before consulting the registered handlers.
   */
  void add_request_handler(CefRequestHandler handler, CefBrowser browser) {
    my_request_handler.add(handler, browser, () -> {
      System.out.println("client add request handler");
      client.addRequestHandler(new CefRequestHandler() {
        @Override
        public boolean onBeforeBrowse(CefBrowser current_browser, CefFrame frame, CefRequest request, boolean user_gesture, boolean is_redirect) {
          String url = request.getURL();

          if (url != null) {
            String url_lowercase = url.toLowerCase();
            // Matching is case-insensitive. A link is handed to Hyperlink_visit_listener and
            // navigation is cancelled by returning true. If the URI cannot be parsed or visit
            // throws, the registered handlers decide instead.
            if (url_lowercase.startsWith("mailto:") || url_lowercase.startsWith("action:")) {
              try {
                Hyperlink_visit_listener.visit(new URI(url), current_browser.getUIComponent());
                return true;
              } catch(Exception e) {
                Assert.debug(e);
              }
            }
          }

          // Every registered handler is asked, even after one has already returned true.
          return my_request_handler.handleBooleanReturnAnyOf(current_browser, routine -> routine.onBeforeBrowse(current_browser, frame, request, user_gesture, is_redirect));
        }


        @Override
        public boolean onOpenURLFromTab(CefBrowser brwsr, CefFrame cef_frame, String target_url, boolean user_gesture) {
          if (target_url != null) {
            String url_lowercase = target_url.toLowerCase();
            if (url_lowercase.startsWith("mailto:") || url_lowercase.startsWith("action:")) {
              try {
                Hyperlink_visit_listener.visit(new URI(target_url), brwsr.getUIComponent());
                return true;
              } catch(Exception e) {
                Assert.debug(e);
              }
            }
          }

          return my_request_handler.handleBooleanReturnAnyOf(brwsr, routine -> routine.onOpenURLFromTab(brwsr, cef_frame, target_url, user_gesture));
        }

        @Override
        public CefResourceRequestHandler getResourceRequestHandler(CefBrowser current_browser, CefFrame frame, CefRequest request, boolean is_navigation, boolean is_download, String request_initiator, BoolRef disable_default_handling) {

          if (is_download) {
            String url = request.getURL();
            if ( url != null && url.startsWith("http://localhost")) {
              String localPath = url.replace("http://localhost", "");  // remove host
              File file = new File(localPath);
              if (file.exists()) {
                if (Desktop.isDesktopSupported()) {
                  Desktop desktop = Desktop.getDesktop();

                  try {
                    // only files inside the temporary folder (java.io.tmpdir) are opened
                    if (Files.is_sub_directory(new File(System.getProperty("java.io.tmpdir")), file))
                      desktop.open(file); // öffnet mit Standardprogramm
                  } catch (IOException e) {
                    Assert.debug(e);
                  }
                }
              }
            }
          }
          System.out.println("client get resource request handler");
          // The first non-null resource handler wins. This includes the JCEF_resource_handler
          // registered in the constructor, which comes first.
          return my_request_handler.handleFirst(current_browser, routine -> routine.getResourceRequestHandler(current_browser, frame, request, is_navigation, is_download, request_initiator, disable_default_handling));
        }

        @Override
        public boolean getAuthCredentials(CefBrowser browser, String origin_url, boolean is_proxy, String host, int port, String realm, String scheme, CefAuthCallback callback) {
          return my_request_handler.handleBooleanFirst(browser, routine -> routine.getAuthCredentials(browser, origin_url, is_proxy, host, port, realm, scheme, callback));
        }

        @Override
        public boolean onCertificateError(CefBrowser browser, CefLoadHandler.ErrorCode cert_error, String request_url, CefSSLInfo ssl_info, CefCallback callback) {
          // Certificate errors are offered to every handler, and the result is true if any of them
          // returned true.
          List<CefRequestHandler> handlers = my_request_handler.get(browser);
          if (handlers == null) {
            return false;
          }
          boolean result = false;
          for (CefRequestHandler handler : handlers) {
            result |= handler.onCertificateError(browser, cert_error, request_url, ssl_info, callback);
          }
          return result;
        }

        @Override
        public void onRenderProcessTerminated(CefBrowser brwsr, TerminationStatus status) {
          my_request_handler.handleAll(brwsr, routine -> routine.onRenderProcessTerminated(brwsr, status));
        }
      });
    });
  }



  //---------CEF Custom Scheme Handler Factory Code
  static void add_cef_custom_scheme_handler_factory(Custom_scheme_handler_factory custom_scheme_handler_factory) {
    custom_scheme_handler_factory_list.add(custom_scheme_handler_factory);
  }



  /**
   * Must run once before any JCEF_browser is constructed. It registers the scheme factories,
   * creates the cef/cache folder under local app data, adds the command-line switches, starts CEF
   * and builds the thread pools handed to Swing_chrome_view.
   */
  static void init() {
    add_cef_custom_scheme_handler_factory(new JCEF_remote_schema_handler_factory());
    add_cef_custom_scheme_handler_factory(new JCEF_schema_handler_factory());

    // mkdirs results are not checked; a folder that cannot be created only shows up later when CEF
    // uses the cache path.
    File localAppData = Application.app_advisor().getUserData().getLocalAppData();
    File cef_dir = new File(localAppData, "cef");

    if (!cef_dir.exists()) {
      cef_dir.mkdirs();
    }

    File cache_dir = new File(cef_dir, "cache");
    if (!cache_dir.exists()) {
      cache_dir.mkdirs();
    }

    // The settings and argument list come from JCefAppConfig and are changed in place before
    // startup, so the additions must happen before CefApp.startup.
    JCefAppConfig config = JCefAppConfig.getInstance();

    CefSettings cefSettings = config.getCefSettings();
    List<String> app_args = config.getAppArgsAsList();

    //dir configuration
    cefSettings.cache_path = cache_dir.getAbsolutePath();
    app_args.add("--lang=de");
    app_args.add("--allow-file-access-from-files");
    app_args.add("--disable-web-security"); // Cross-Origin-Zugriffe erlauben
    app_args.add("--disable-features=WebRtcHideLocalIpsWithMdns,TSFImeSupport");

    // The list already holds at least the four added switches, so toArray returns a new array
    // sized to the list rather than the one-element array.
    String[] args = app_args.toArray(new String[1]);
    CefApp.addAppHandler(new JCEF_app_handler(args));
    CefApp.startup(args);

    // Creates the shared CefApp with the same args and the cache settings; constructors depend on
    // this field.
    my_cef_app = CefApp.getInstance(args, cefSettings);

    ThreadFactory thread_factory = new Thread_factory_builder()
            .name_format("swing-chromium-view-pool-%d")
            .daemon(false)
            .priority(4)
            .build();

    // One thread fewer than the cores, but never fewer than two. For example, 8 cores give 7
    // threads and 1 or 2 cores give 2.
    int nThreads = Math.max(SystemUtil.cpu_core_count() - 1, 2);
    ThreadPoolExecutor executor = new ThreadPoolExecutor(
            nThreads,
            nThreads, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            thread_factory);

    // Both pools use non-daemon threads, which keep the JVM running while they are alive.
    ExecutorService service_executor = Executors.newSingleThreadExecutor(new Thread_factory_builder()
            .name_format("swing-chromium-service")
            .daemon(false)
            .priority(4)
            .build());

    Swing_chrome_view.initialize_chrome(chromium_cache_directory, null, executor, service_executor);
  }

  //---------Interface implementation
  @Override
  public void dispose() {
    //release resources of the chrome browser.
    browser.stopLoad();
    // Close is allowed first and then forced. Only after that are the router and the client
    // released, with the router detached before it is disposed.
    browser.setCloseAllowed();
    browser.close(true);
    client.removeMessageRouter(my_router);
    my_router.dispose();
    client.dispose();
  }

  @Override
  public Object real_object() {
    return browser;
  }

  @Override
  public ExecutorService executor_service() {
    return executor_service;
  }

  @Override
  public String html() {
    return null;
  }

  /**
   * Backslashes are doubled first so the escapes added next are not doubled again; CR is dropped.
   * For example, a"b plus newline becomes "a\"b\n".
   */
  private String escapeJsString(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"";
  }

  /**
   * Callbacks waiting for eval replies, keyed by UUID. eval_js fills it and onQuery drains it on
   * the CEF side, hence the concurrent map. An entry stays here until its reply arrives.
   */
  private Map<String, Consumer<String>> pending_callbacks = new ConcurrentHashMap<>();
  @Override
  public void eval_js(String javascript_code) {
    eval_js(javascript_code, null);
  }

  /**
   * Runs the code through JavaScript eval and sends JSON.stringify of the result back via
   * cefQuery. Results therefore arrive as JSON text, and a thrown error arrives as "null". When
   * the browser is null or disposed nothing runs, and the consumer is never called.
   */
  protected void eval_js(String javascript_code, Consumer<String> consumer) {
    if(browser != null && !is_disposed()) {
      if(consumer == null) {
        // A no-op consumer still gets registered, so that the reply finds an entry and removes it.
        consumer = ignored -> {
        };
      }

      String callback_id = UUID.randomUUID().toString();

      pending_callbacks.put(callback_id, consumer);

      // JavaScript so modifizieren, dass Ergebnis zurück an Java geschickt wird
      String wrapped_js = String.format("try { cefQuery({request: 'evalResult:%1$s:' + JSON.stringify(eval(%2$s))}); } catch (e) { cefQuery({request: 'evalResult:%1$s:null'}); }",
              callback_id,
              escapeJsString(javascript_code));

      browser.executeJavaScript(wrapped_js, browser.getURL(), 0);
    }
  }


  /**
   * A browser that is closing already counts as disposed, so eval_js stops sending scripts as soon
   * as close begins.
   */
  @Override
  public boolean is_disposed() {
    return browser.isClosing() || browser.isClosed();
  }


  @Override
  public void make_transparent(boolean transparent) {
  }

  @Override
  public void emplace_values(Map<String, String> values) {

  }

  @Override
  public boolean merge_html(String html) {
    // Turns the async merge into a blocking call. It waits at most 500 ms, and on timeout or
    // interrupt it returns whatever result has been set so far (false by default).
    CountDownLatch latch = new CountDownLatch(1);
    AtomicBoolean result = new AtomicBoolean(false);

    merge_html_async(html, merged -> {
      result.set(merged);
      latch.countDown();
    });

    try {
      if (!latch.await(500, TimeUnit.MILLISECONDS)) {
        System.err.println("Timeout bei merge_html");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    // On interrupt the flag is restored before returning, so callers can still see it.
    return result.get();
  }

  /**
   * Picks window.ui.dom.merge when it is present and window.kit.dom.patch_html otherwise. Each
   * is_modern_patch_enabled call is its own blocking probe of up to 500 ms, and two are made here.
   */
  private void merge_html_async(String html, Consumer<Boolean> callback) {
    // Vorbereitung des Codes
    String js_func = is_modern_patch_enabled() ? "window.ui.dom" : "window.kit.dom";
    String js_func_name = is_modern_patch_enabled() ? "merge" : "patch_html";

    // Manuelles Escaping für Code-Insertion
    String escaped_html = html.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "");
    
    // The HTML is embedded as a string literal in a self-invoking function that returns false on
    // any exception. eval_js then escapes this whole text again for its own eval.
    String original_code = String.format(
            "(function() {" +
                    "try { return %s.%s(\"%s\"); }" +
                    "catch (e) { return false; }" +
                    "})()",
            js_func, js_func_name, escaped_html
    );

    // Ausführung des Codes
    eval_js(original_code, js_result -> {
      // Only a reply whose text is "true", ignoring case and surrounding spaces, counts as merged.
      // "null", "false" or any other JSON yields false.
      boolean result = "true".equalsIgnoreCase(js_result.trim());
      callback.accept(result);
    });
  }

  /**
   * Blocking probe with the same 500 ms wait as merge_html; on timeout it logs through
   * Assert.debug and returns false.
   */
  @Override
  public boolean is_js_available(String path) {
    CountDownLatch latch = new CountDownLatch(1);
    AtomicBoolean result = new AtomicBoolean(false);

    is_js_available_async(path, available -> {
      result.set(available);
      latch.countDown();
    });

    try {
      if (!latch.await(500, TimeUnit.MILLISECONDS)) {
        Assert.debug("Timeout eval JS: " + path);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    return result.get();
  }

  private void is_js_available_async(String path, Consumer<Boolean> callback) {
    // Builds a chain of non-null checks, one per prefix of the path. For example, "a.b.c" gives "a
    // != null && a.b != null && a.b.c != null", and && stops before a missing part can throw.
    // Undefined also compares equal to null, so it counts as missing. An undeclared root throws,
    // and the eval wrapper turns that into "null".
    String[] parts = path.split("\\.");
    StringBuilder sb = new StringBuilder();

    // Null-Prüfung für alle Pfadsegmente
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) sb.append(" && ");
      sb.append(parts[0]);
      for (int j = 1; j <= i; j++) {
        sb.append(".").append(parts[j]);
      }
      sb.append(" != null");
    }

    String code = sb.toString();

    eval_js(code, js_result -> {
      boolean exists = "true".equalsIgnoreCase(js_result.trim());
      callback.accept(exists);
    });
  }

  @Override
  public <T> T eval_js_and_return_value(String s) {
    return null;
  }

  @Override
  public String url() {
    return url;
  }

  /**
   * Despite the name, neither load method waits for the page to finish; each either starts the
   * load or defers it and returns.
   */
  @Override
  public void load_url_and_wait(String url) {
    loadUrlImpl(url);
  }


  @Override
  public void load_html_and_wait(String html) {
    // The HTML is registered with JCEF_file_scheme_handler_factory, and the URL it returns is
    // loaded. Before native creation the raw HTML is deferred instead, replacing any earlier
    // pending load.
    if(is_cef_browser_created(browser)) {
      loadUrlImpl(JCEF_file_scheme_handler_factory.registerLoadHTMLRequest(browser, html, BLANK_URI));
    } else {
      my_load_deferrer = new Load_deferrer(html, null);
    }
  }

  /**
   * Base URI passed along with HTML registrations.
   */
  private static final String BLANK_URI = "about:blank";

  /**
   * The url field is updated only for loads actually issued. A deferred URL is recorded when it is
   * replayed.
   */
  private void loadUrlImpl(String url) {
    if(is_cef_browser_created(browser)) {
      this.url = url;
      browser.loadURL(url);
    } else {
      my_load_deferrer = new Load_deferrer(null, url);
    }
  }

  /**
   * Last URL handed to the native browser, returned by url(); it is null until the first load is
   * issued.
   */
  private String url;

  @Override
  public void emplace_js_java_bridge(Swing_chrome_view.JS_java_bridge bridge) {
    //install javascript bridge.
    this.java_bridge = bridge;
  }

  /**
   * Both probes always run, each waiting up to 500 ms. The result is true if either the modern
   * merge API or the older patch API exists.
   */
  @Override
  public boolean is_patch_enabled() {
    boolean is_modern_patch_enabled = is_modern_patch_enabled();
    boolean is_js_available = is_js_available("window.kit.dom.patch");
    return is_modern_patch_enabled || is_js_available;
  }

  private boolean is_modern_patch_enabled() {
    return is_js_available("window.ui.dom.merge");
  }

  @Override
  public Map<Object, Object> to_map(Object js_object) {
    return null;
  }

  @Override
  public void set_js_value(String variable_name, String sub_key, Object value) {

  }

  @Override
  public void configure(Swing_chrome_view hh_browser_configuration) {

  }

  /**
   * Scheme factory that also names its scheme and domain and can register the scheme with a CEF
   * registrar. Instances are collected in custom_scheme_handler_factory_list.
   */
  public interface Custom_scheme_handler_factory extends CefSchemeHandlerFactory {
    String getSchemeName();

    String getDomainName();

    void registerCustomScheme(CefSchemeRegistrar registrar);
  }


  /**
   * True once the native browser exists. A CefNativeAdapter shows this by a non-zero native
   * reference. Otherwise the static CefClient.isNativeBrowserCreated is called through reflection,
   * and any reflective failure counts as not created.
   */
  static boolean is_cef_browser_created(CefBrowser browser) {
    if (browser instanceof CefNativeAdapter) {
      return ((CefNativeAdapter) browser).getNativeRef("CefBrowser") != 0;
    }
    try {
      Class<?> cls = Class.forName("org.cef.CefClient");
      // For a static method the target passed to invoke is ignored, so passing the class object is
      // harmless.
      return (Boolean) cls.getMethod("isNativeBrowserCreated", CefBrowser.class).invoke(cls, browser);
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException ex) {
      return false;
    }
  }

  /**
   * Keeps the handlers registered per browser and dispatches CEF callbacks to them
   * (to all of them, or until the first one handles the call).
   */
  private class HandlerSupport<T> {

    /**
     * Lazily created map from browser to its handlers. Insertion order is kept, and both the map
     * and each list are synchronized wrappers.
     */
    private volatile Map<CefBrowser, List<T>> myMap;

    /**
     * Second check under the lock, so concurrent first calls to add create only one map.
     */
    private synchronized void syncInitMap() {
      if (myMap == null) {
        myMap = Collections.synchronizedMap(new LinkedHashMap<>());
      }
    }

    /**
     * The first_handler_action runs only when the map has no browser yet. That installs the
     * client-level dispatcher once, however many browsers later register.
     */
    private synchronized List<T> syncInitList(CefBrowser browser, Runnable add) {
      List<T> list = myMap.get(browser);
      if (list == null) {
        if (myMap.isEmpty()) {
          add.run();
        }
        myMap.put(browser, list = Collections.synchronizedList(new LinkedList<>()));
      }
      return list;
    }

    /**
     * Runs the done action only when the last list has been removed, so the client-level handler
     * is uninstalled only when no browser uses it.
     */
    private synchronized void syncRemoveFromMap(List<T> handlerList, CefBrowser browser, Runnable done) {
      if (handlerList.isEmpty()) {
        myMap.remove(browser);
        if (myMap.isEmpty()) {
          done.run();
        }
      }
    }


    /**
     * Handlers are appended in call order and dispatched in that order. Adding the same handler
     * twice makes it run twice.
     */
    public void add(T handler, CefBrowser browser, Runnable first_handler_action) {
      if (myMap == null) {
        syncInitMap();
      }
      List<T> handlerList = myMap.get(browser);
      if (handlerList == null) {
        handlerList = syncInitList(browser, first_handler_action);
      }
      handlerList.add(handler);
    }

    /**
     * Removes one occurrence of the handler; removing an unknown handler or an unknown browser
     * does nothing.
     */
    public void remove(T handler, CefBrowser browser, Runnable last_handler_removed_action) {
      if (myMap == null) {
        return;
      }
      List<T> handlerList = myMap.get(browser);
      if (handlerList != null) {
        handlerList.remove(handler);
        if (handlerList.isEmpty()) {
          syncRemoveFromMap(handlerList, browser, last_handler_removed_action);
        }
      }
    }

    /**
     * clear and removeAll drop entries without running the last-handler action, so any
     * client-level handler stays installed.
     */
    public void clear() {
      if (myMap != null) {
        myMap.clear();
      }
    }

    public void removeAll(CefBrowser browser) {
      if (myMap != null) {
        myMap.remove(browser);
      }
    }

    public List<T> get(CefBrowser browser) {
      return myMap != null ? myMap.get(browser) : null;
    }


    /**
     * Calls every handler for the browser in registration order; a browser with no entry is a
     * no-op.
     */
    public void handleAll(CefBrowser browser, HandlerRunnable<T> routine) {
      List<T> handlers = get(browser);
      if (handlers == null) {
        return;
      }
      handlers.forEach(handler -> {
        routine.handle(handler);
      });
    }

    /**
     * Calls all handlers and ORs their answers; a null answer counts as false.
     */
    public boolean handleBooleanReturnAnyOf(CefBrowser browser, HandlerCallable<T, Boolean> routine) {
      List<T> handlers = get(browser);
      if (handlers == null) {
        return false;
      }
      boolean should_handle = false;
      for (var handler : handlers) {
        should_handle |= Boolean.TRUE.equals(routine.handle(handler));
      }
      return should_handle;
    }

    /**
     * Stops at the first handler answering TRUE, so later handlers are not called.
     */
    public boolean handleBooleanFirst(CefBrowser browser, HandlerCallable<T, Boolean> routine) {
      List<T> handlers = get(browser);
      if (handlers == null) {
        return false;
      }
      for (var handler : handlers) {
        if (Boolean.TRUE.equals(routine.handle(handler))) {
          return true;
        }
      }
      return false;
    }

    /**
     * Returns the first non-null result, or null when no handler gives one or the browser has
     * none.
     */
    public <R> R handleFirst(CefBrowser cefBrowser, HandlerCallable<T, R> callable) {
      List<T> handlers = get(cefBrowser);
      if (handlers == null) {
        return null;
      }
      for (var handler : handlers) {
        R result = callable.handle(handler);
        if (result != null) {
          return result;
        }
      }
      return null;
    }
  }

  private interface HandlerCallable<T, R>{
    R handle(T handler);
  }

  private interface HandlerRunnable<T> {
    void handle(T handler);
  }

  /**
   * One-shot record of a load requested too early. HTML takes precedence when both fields are set,
   * and load() goes back through the public load methods, which must see the browser as created or
   * the load is deferred again.
   */
  private final class Load_deferrer {
    private final String my_html;
    private final String my_url;

    private Load_deferrer(String html, String url) {
      my_html = html;
      my_url = url;
    }

    public void load() {
      if(my_html == null) {
        load_url_and_wait(my_url);
      } else {
        load_html_and_wait(my_html);
      }
    }
  }
}
