package ima.sync.adapter.app;

import fad.app.impl.Application;
import fad.messaging.server.HttpServer;

import java.io.IOException;

/**
 * Helper class to test the fetching and synchronization of backend databases
 * (performed when receiving an ImaSync request message)
 * 
 */
public class ImaSyncHttpServer extends HttpServer {
  public ImaSyncHttpServer(int port) throws IOException {
    super(port);
  }

  public ImaSyncHttpServer(String host, int port) throws IOException {
    super(host, port);
  }

  /**
   * Every request triggers a sync task on the single executor, whatever its path or method. The
   * reply is always 200 with body "ok".
   */
  @Override
  protected HttpServer.HttpResponse serve(HttpServer.HttpConnection con) {
    ((IMA_sync_app_advisor) Application.app_advisor()).ima_sync()
        .start_ima_sync_background_task(Application.single_executor_service());

    return new HttpResponse(con, HttpStatus.OK, "test", "ok");
  }
}
