/*
 * Runs a loopback-only HTTP server on its own thread. Every request is passed to one
 * AssetRequestHandler. The constructor picks the port and publishes it in AppConfigLoader.g_nPort,
 * which getLocalServerDomain reads. The port comes from the manifest's local-server entry or,
 * failing that, a random free one. startThread must be used to start it, because run loops only
 * while running is true. stopThread clears the flag and closes the socket to end the loop.
 */
package app.server;

import android.content.Context;
import android.util.Log;

import app.config.AppConfigLoader;
import app.config.LibDefinitions;
import app.util2.AppManifest;
import app.util2.LogHelper;
import app.util2.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.json.JSONObject;

public class LocalWebServer extends Thread{
  /**
   * volatile because stopThread, on a caller's thread, writes the values that the server thread
   * reads.
   */
  private volatile boolean running = false;
  private volatile ServerSocket serverSocket = null;
  private Context context = null;
  private int port = 0;
  private BasicHttpProcessor processor = null;
  private BasicHttpContext httpContext = null;
  private HttpService httpService = null;
  private HttpRequestHandlerRegistry handlerRegistry = null;
  String[] ports = null;
  /**
   * Local web server
   */
  public LocalWebServer(Context ctx) {
    super("AndWebServer");
    setContext(ctx);

    // Must follow setContext, because loadPort reads the context to open the manifest.
    this.port = getServerPort();

    AppConfigLoader.getInstance().g_nPort = this.port;
    Log.i("WebServer", "LW port[" + this.port + "]");

    // HTTP Protocol processing chain
    this.processor = new BasicHttpProcessor();
    this.httpContext = new BasicHttpContext();
    this.processor.addInterceptor(new ResponseDate());
    this.processor.addInterceptor(new ResponseServer());
    this.processor.addInterceptor(new ResponseContent());
    this.processor.addInterceptor(new ResponseConnControl());

    // HTTP Service
    this.httpService =
        new HttpService(this.processor,
            new DefaultConnectionReuseStrategy(),
            new DefaultHttpResponseFactory());

    this.handlerRegistry = new HttpRequestHandlerRegistry();
    // "*" matches every request URI, so this handler serves all paths.
    this.handlerRegistry.register("*", new AssetRequestHandler(ctx));
    this.httpService.setHandlerResolver(this.handlerRegistry);
  }

  /**
   * Valid only after a LocalWebServer has been constructed and has set g_nPort.
   */
  public static String getLocalServerDomain() {
    return new StringBuffer().append("http://").append("127.0.0.1").append(":").append(AppConfigLoader.getInstance().g_nPort).toString();
  }

  public Context getContext() {
    return context;
  }

  /**
   * A manifest port is used only if it is at least 1050. A smaller value, or -1, falls through to
   * a random search.
   */
  public int getServerPort() {
    int port = 0;
    int x = loadPort(context);
    if (x >= 1050){
      port = x;
      Log.i("User Port", "User Port : "+port);
    }
    else {
      boolean flag;
      do {
        Random r = new Random();
        // 8950 × [0, 1) + 1050 gives ports from 1050 up to 9999.
        double d = (8950.0D * r.nextDouble() + 1050.0D);
        port = (int) d;
        flag = true;
        // With flag still true, continue goes straight to the loop test and draws another port.
        if(PortRegistry.getUsedPort().contains(port))
          continue;
        if (port >= 1050)
          try {
            InetAddress inetAddress = InetAddress.getByName("127.0.0.1");
            (new ServerSocket(port, 50, inetAddress)).close();
            flag = false;
          } catch (IOException iOException) {
            Logger.debug("WebServer", "Invalid Port = " + this.port);
          }
      } while (flag);
    }
    return port;
  }

  public int loadPort(Context ctx){
    InputStream is = null;
    try{

      // Manifest names are tried in order and the first asset that opens is used.
      for (int i=0; i<LibDefinitions.ConfigKeys.MANIFEST_FILES.length; i++){
        is = AssetStreams.getStreamFromAsset(ctx, LibDefinitions.ConfigKeys.MANIFEST_FILES[i]);
        if(is != null) break;
      }
    }catch (Exception e){

    }
    if(is == null) {
      Log.e(this.getClass().getSimpleName(), "no manifest file found !!");
      return -1;
    }
    JSONObject jRoot = null;
    try{
      AppManifest.getInstance().parse(is);
      jRoot = AppManifest.getInstance().m_jsonRoot;
      if(jRoot != null){
        JSONObject joMaifest = jRoot.optJSONObject("manifest");
        JSONObject joServer = joMaifest.optJSONObject("local-server");
        if(joServer != null){
          // The value is a comma-separated list. "8080, 9090" tries 8080 and then 9090.
          String port = joServer.optString("port", "");
          if(!port.isEmpty()) {
            ports = port.split(",");
          }
        }
      }
      if(ports != null){
        for(int i=0; i<ports.length; i++){
          // Blank entries become -1, which ServerSocket rejects, so they are skipped.
          String port = (ports[i] != null && !ports[i].trim().isEmpty()) ? ports[i].trim() : "-1";
          InetAddress inetAddress = InetAddress.getByName("127.0.0.1");
          try{
            int nPort = Integer.parseInt(port);
            (new ServerSocket(nPort, 50, inetAddress)).close();
            return nPort;
          } catch (Exception e){
            // port unusable, try the next one
          }
        }
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return -1;
  }

  @Override
  public void run() {
    super.run();
    try {
      InetAddress bindAddr = InetAddress.getByName("127.0.0.1");
      serverSocket = new ServerSocket(port, 50, bindAddr);
      serverSocket.setReuseAddress(true);

      while (running) {
        try {
          // Blocks until a client connects. Connections are handled one at a time on this thread.
          Socket socket = serverSocket.accept();


          DefaultHttpServerConnection serverConnection
              = new DefaultHttpServerConnection();
          try {
            serverConnection.bind(socket, new BasicHttpParams());
            // A single request is served per connection, and the connection is then shut down.
            this.httpService.handleRequest(serverConnection, this.httpContext);
          } finally {
            serverConnection.shutdown();
          }
        } catch (IOException e) {
          // Closing the socket in stopThread makes accept throw. With running false, this ends the
          // loop instead of logging an error.
          if (!running) {
            break;
          }
          LogHelper.error(e.toString());
          e.printStackTrace();
        } catch (HttpException e) {
          e.printStackTrace();
          LogHelper.error(e.toString());
        }
      }
      serverSocket.close();
    } catch (IOException e) {
      e.printStackTrace();
      LogHelper.error(e.toString());
    }
  }


  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * running is set before start, so run does not see false and exit at once.
   */
  public synchronized void startThread() {
    running = true;
    super.start();
  }

  /**
   * Closing the socket is what unblocks a pending accept. Clearing the flag alone would wait for
   * the next connection.
   */
  public synchronized void stopThread() {
    running = false;
    ServerSocket s = serverSocket;
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        LogHelper.error(e.toString());
      }
    }
  }
}
