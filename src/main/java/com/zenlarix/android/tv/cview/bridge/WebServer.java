/*
 * Runs the local NanoWSD server, routing each plain HTTP request and each websocket upgrade to the
 * first registered handler that accepts its URI and locality. Handlers are tried in list order, so
 * an earlier handler shadows later ones on overlapping paths. A handler exception yields 500 or an
 * InternalServerError close; no match yields 400 or an UnsupportedData close. Locality comes from
 * the http-client-ip header. attach and detach pass the activity lifecycle to the handlers that
 * implement ServiceLifecycle.
 */
package com.zenlarix.android.tv.cview.bridge;

import android.content.Context;
import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.storage.AppSetting;
import com.zenlarix.android.tv.cview.preferences.flags.EnvironmentKey;
import com.zenlarix.android.tv.cview.core.NetworkUtils;
import com.zenlarix.android.tv.cview.handlers.proxy.PersistentCookieHandler;
import com.zenlarix.android.tv.cview.handlers.proxy.ProxyFactory;
import com.zenlarix.android.tv.cview.socket.DefaultSocketHandlerFactory;
import com.zenlarix.android.tv.cview.socket.IgnoringSocketHandler;
import com.zenlarix.android.tv.cview.socket.SocketHandlerFactory;
import com.zenlarix.android.tv.cview.sse.MessagingSseHandler;
import com.zenlarix.android.tv.cview.sse.SseManager;
import com.zenlarix.android.tv.cview.sse.StatusSseHandler;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;
import fi.iki.elonen.NanoWSD.WebSocket;

public class WebServer extends NanoWSD {
  private static final String tag = WebServer.class.toString();
  /**
   * Insertion order is match priority for serveHttp.
   */
  private ArrayList<HttpHandler> handlers;
  private ArrayList<SocketHandlerFactory> wsHandlers;

  public WebServer(int port, Context context) {
    super(port);
    handlers = new ArrayList<>();
    wsHandlers = new ArrayList<>();
    Log.d(tag, "HttpServer starting on port: " + port);

    // The static file handler goes first, so a UI path is served as a file before any later
    // handler is consulted.
    handlers.add(new StaticFileHandler(context));
    handlers.add(new MapApiHandler());

    // SSE
    StatusSseHandler SSE_SOCKET = new StatusSseHandler();
    MessagingSseHandler MSG_SSE_SOCKET = new MessagingSseHandler();
    // The same instances go to SseManager and to the handler list, so SseManager and the SSE
    // requests served here each use one shared object.
    SseManager.getInstance().setStatusHandler(SSE_SOCKET);
    SseManager.getInstance().setMessagingHandler(MSG_SSE_SOCKET);
    handlers.add(SSE_SOCKET);
    handlers.add(MSG_SSE_SOCKET);

    // Reverse proxies
    handlers.add(ProxyFactory.create(ProxyFactory.ProxyType.BO));
    handlers.add(ProxyFactory.create(ProxyFactory.ProxyType.SSO));
    handlers.add(ProxyFactory.create(ProxyFactory.ProxyType.ASM));
    // Replaces the JVM-wide default cookie handler, which affects every java.net connection in the
    // process, not only these proxies.
    java.net.CookieHandler.setDefault(new PersistentCookieHandler());

    // Only one websocket handler is registered: the notifications reverse proxy.
    wsHandlers.add(createReverseProxyHandler());
  }

  /**
   * Determine if the request came from the application using a local loopback interface.
   *
   * @param request contains the client IP address
   * @return true or false
   */
  public static boolean isLocalRequest(final IHTTPSession request) {
    final Map<String, String> headers = request.getHeaders();
    // A request without the header counts as non-local, so local-only handlers refuse it.
    if (!headers.containsKey("http-client-ip")) {
      return false;
    }
    return NetworkUtils.isLocalHost(headers.get("http-client-ip"));
  }

  /**
   * The marker comes from reverseproxy/Notifications and the URI from traxis/NotificationsURL,
   * with the NOTIFICATIONS_URL environment entry as fallback. Redirects are not followed.
   */
  private SocketHandlerFactory createReverseProxyHandler() {
    ReverseProxySettings.Keys settings = new ReverseProxySettings.Keys(
        new AppSetting("reverseproxy", "Notifications"),
        new AppSetting("traxis", "NotificationsURL"),
        EnvironmentKey.NOTIFICATIONS_URL);
    return new DefaultSocketHandlerFactory(new ReverseProxySettings(settings, false));
  }

  @Override
  protected WebSocket openWebSocket(IHTTPSession request) {
    final String uri = request.getUri();
    Log.d(tag, "HttpServer ws request received - uri: " + uri + ", IP: " + request.getHeaders().get("http-client-ip"));

    for (SocketHandlerFactory handler : wsHandlers) {
      // Locality is recomputed for each handler tried. The first handler that accepts builds the
      // socket, and any exception during creation closes it with InternalServerError instead of
      // propagating.
      if (handler.accepts(uri, isLocalRequest(request))) {
        try {
          return handler.createHandler(uri, request);
        } catch (Exception e) {
          Log.e(tag, "Failed to handle uri: " + uri + " error: " + e.getMessage());
          return new IgnoringSocketHandler(request, CloseCode.InternalServerError);
        }
      }
    }

    Log.e(tag, "Couldn't setup websocket - Handlers cannot support ws request for uri: " + uri);
    return new IgnoringSocketHandler(request, CloseCode.UnsupportedData);
  }

  /**
   * Drops the activity-bound state of the handlers, through their ServiceLifecycle detach().
   */
  public void detach() {
    // Only handlers that also implement ServiceLifecycle are detached; the others need no lifecycle
    // calls.
    for (HttpHandler handler : handlers) {
      if (handler instanceof ServiceLifecycle) {
        ((ServiceLifecycle)handler).detach();
      }
    }
  }

  /**
   * Counterpart of detach: gives the activity to each handler that implements ServiceLifecycle, in
   * list order.
   */
  public void attach(NitroActivity activity) {
    for (HttpHandler handler : handlers) {
      if (handler instanceof ServiceLifecycle) {
        ((ServiceLifecycle)handler).attach(activity);
      }
    }
  }

  @Override
  protected Response serveHttp(final IHTTPSession request) {
    Method method = request.getMethod();
    String uri = request.getUri();
    Log.d(tag, "HttpServer request received - method: " + method + " uri: " + uri + ", IP: " + request.getHeaders().get("http-client-ip"));
    for (HttpHandler handler : handlers) {
      // The first accepting handler's response is returned even when it is an error; later
      // handlers are never tried for that request.
      if (handler.accepts(uri, isLocalRequest(request))) {
        try {
          return handler.handle(uri, request);
        } catch (Exception e) {
          Log.e(tag, "Failed to handle uri: " + uri + " error: " + e.getMessage());
          e.printStackTrace();
          return newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "500 Internal Server Error");
        }
      }
    }

    Log.e(tag, "Couldn't serve content - Handlers cannot support " + method + " request for uri: " + uri);

    return newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", "400 Bad Request");
  }
}
