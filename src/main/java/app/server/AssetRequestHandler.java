/*
 * Serves each request to the local HTTP server from app content. The request URI is turned into a
 * relative path, resolved through FileCopier, and then streamed from a file under the configured
 * HTML directory, an asset stream, or an in-memory config string. handle applies its gates in a
 * fixed order: User-Agent check when secure browsing is on, URL decoding, query stripping and ".."
 * rejection, all before any lookup. isPageAvailable chooses between serving content and the error
 * page. isFileAvailable only decides whether a served response carries status 404. Font bytes are
 * cached in AppConfigLoader, keyed by path.
 */
package app.server;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import app.config.AppConfigLoader;
import app.util2.FileCopier;
import app.util2.FileUtil;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.PathUtils;
import app.webview.NavigationStack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class AssetRequestHandler implements HttpRequestHandler {
  private Context context = null;
  /**
   * Captured once per handler; it is the same singleton that other lines fetch again through
   * getInstance.
   */
  AppConfigLoader config = AppConfigLoader.getInstance();

  public AssetRequestHandler(Context context) {
    this.context = context;
  }

  /**
   * Only the page for the current screen is checked for existence. Every other path, and every
   * request made while the top activity is not a MainActivity, is served without a check.
   */
  private boolean isPageAvailable(String path) {
    if (!(NavigationStack.getInstance().getTopActivity() instanceof MainActivity))
      return true;
    AbstractActivity topActivity = (MainActivity) NavigationStack.getInstance().getTopActivity();
    if (topActivity != null) {
      String screenName = topActivity.screenName;
      if (screenName != null) {
        // Example: a screenName of "www/html/main.html" gives "main.html", so any path containing
        // "main.html" is checked.
        String[] screenNames = screenName.split("/");
        // Only the page matching the current screen is checked for existence
        if (screenNames != null && screenNames.length > 0 && path.contains(screenNames[screenNames.length - 1])) {
          // Release runs, and development runs using external storage, look on the filesystem.
          // Development or first-run builds without external storage look in the packaged assets
          // instead (at 68).
          if (!config.g_bDevelopMode && !config.g_bFirstExecuting || AppConfigLoader.getInstance().g_bDevelopMode && AppConfigLoader.getInstance().g_bUsingExtStorage) {
            // The leading slash lets the "/res/" test below match a relative path such as
            // "res/a.html".
            if (!TextUtils.isEmpty(path) && !path.startsWith("/")) {
              path = "/" + path;
            }
            if (path.startsWith("/res/")) {
              path = AppConfigLoader.getInstance().g_strHTMLDirForWeb.replace("/res/", "").replace("file:///", "") + path;
            }
            // An encrypted ".enc" sibling counts as the page being present.
            if (new File(path + ".enc").exists()) {
              return true;
            }
            return new File(path).exists();
          }
          if (FileUtil.isExistAssetsFile(context, path + ".enc")) {
            return true;
          }
          return FileUtil.isExistAssetsFile(context, path);
        }
      }
      return true;
    }
    return false;
  }


  /**
   * Gives the status code and not the routing. In development or first-run mode, assets are
   * checked first and then the filesystem. Otherwise only the filesystem under the HTML directory
   * is checked. Both the plain name and its ".enc" form are accepted.
   */
  private boolean isFileAvailable(String path) {
    boolean bFound = true;

    if (config.g_bDevelopMode || config.g_bFirstExecuting) {
      if (!FileUtil.isExistAssetsFile(context, path) && !FileUtil.isExistAssetsFile(context, path + ".enc")) {
        if(!FileUtil.isExistFile(path) && !FileUtil.isExistFile(path + ".enc"))
          bFound = false;
      }
    } else {
      if (path.startsWith("/res/")) {
        path = AppConfigLoader.getInstance().g_strHTMLDirForWeb.replace("/res/", "").replace("file:///", "") + path;
      }else if(path.startsWith("res/")){
        path = AppConfigLoader.getInstance().g_strHTMLDirForWeb.replace("/res", "").replace("file:///", "") + path;
      }
      if (!FileUtil.isExistFile(path) && !FileUtil.isExistFile(path + ".enc"))
        bFound = false;
    }

    return bFound;
  }

  /**
   * Splits on both '/' and '\' and trims each segment. "a/../b" and "a\ .. \b" match, but "a..b"
   * does not.
   */
  private static boolean hasParentSegment(String path) {
    for (String segment : path.split("[/\\\\]")) {
      if (segment.trim().equals("..")) {
        return true;
      }
    }
    return false;
  }

  /**
   * The plain-text body shared by both 403 responses.
   */
  private static void writeForbidden(final OutputStream outStream) throws IOException {
    final OutputStreamWriter writer = new OutputStreamWriter(outStream, StandardCharsets.UTF_8);
    writer.write("403 Forbidden");
    writer.flush();
  }


  /**
   * Answers 403 for a rejected User-Agent or a ".." segment. It answers 302 or a 404 page when
   * isPageAvailable is false, and otherwise attaches a body that is produced lazily when the
   * entity is written.
   */
  @Override
  public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {

    Header hUserAgent = request.getFirstHeader("User-Agent");
    // A missing header becomes "", so in secure mode it is rejected like any User-Agent lacking
    // the configured marker.
    String strUserAgent = hUserAgent != null ? hUserAgent.getValue() : "";
    if(config.getMBrowser_Secure() &&
            !strUserAgent.contains(AppConfigLoader.getInstance().g_strAddUserAgent)){
      response.setStatusCode(403);
      EntityTemplate body = new EntityTemplate(new ContentProducer() {
        @Override
        public void writeTo(final OutputStream outStream) throws IOException {
          writeForbidden(outStream);
        }
      });
      body.setContentType("text/plain; charset=UTF-8");
      response.setEntity(body);
      return;
    }

    // Decoding happens before the ".." check, so an encoded "%2e%2e" segment is caught as well.
    String target = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");


    // "/res/a.html?x=1" becomes "res/a.html". A URI without a leading slash keeps any query
    // string.
    if (target.startsWith("/")) {
      target = target.substring(1);
      if(!TextUtils.isEmpty(target) && target.contains("?")){
        target = target.substring(0, target.indexOf("?")).trim();
        LogHelper.error(target);

      }
    }

    if (hasParentSegment(target)) {
      response.setStatusCode(403);
      EntityTemplate body = new EntityTemplate(new ContentProducer() {
        @Override
        public void writeTo(final OutputStream outStream) throws IOException {
          writeForbidden(outStream);
        }
      });
      body.setContentType("text/plain; charset=UTF-8");
      response.setEntity(body);
      return;
    }

    // The path returned here is used for every later lookup, content-type guess and error message.
    String filePath = FileCopier.copyToInnerFile(this.context, target, true);
    Logger.verbose("HTML Handler", "-----> Handle URI[" + filePath + "]");


    if (isPageAvailable(filePath)) {
      // A final copy, so the anonymous producer below can read it.
      final String pathCopy = filePath;

      EntityTemplate body = new EntityTemplate(new ContentProducer() {
        // Set only on a font cache miss. It collects the bytes sent so the font can be stored in
        // memory afterwards.
        private ByteArrayOutputStream cacheStream;

        @Override
        public void writeTo(final OutputStream outstream) {
          String path = pathCopy;
          // path gets a leading slash for filesystem lookups, while pathCopy stays unchanged for
          // asset lookups and cache keys.
          if (!TextUtils.isEmpty(path) && !pathCopy.startsWith("/")) {
            path = "/" + pathCopy;
          }
          try {
            byte[] byteFileContent = null;
            InputStream is = null;
            cacheStream = null;

            // Matches by substring, so for example "a.woff2" or "x.ttf?v=1" also counts as a font.
            if (pathCopy != null && (pathCopy.toLowerCase().contains(".ttf") || pathCopy.toLowerCase().contains(".eot") || pathCopy.toLowerCase().contains(".woff"))) {
              if (AppConfigLoader.getInstance().getTTFMemroy(pathCopy) != null) {
                byteFileContent = AppConfigLoader.getInstance().getTTFMemroy(pathCopy);
              } else {
                cacheStream = new ByteArrayOutputStream();
              }
            }

            // The interface script is served from a string held by the config, never from storage,
            // even when a cached font was found.
            if (pathCopy.contains("wni/wnInterface.js")) {
              Logger.info("", "--> import wnInterface.js");
              byteFileContent = config.getWJavascriptString().getBytes();
            } else if (byteFileContent == null) {
              // Release runs try the file under the HTML directory first. Other modes skip
              // straight to the asset stream.
              if (!config.g_bDevelopMode && !config.g_bFirstExecuting) {
                if (path.startsWith("/res/")) {
                  path = AppConfigLoader.getInstance().g_strHTMLDirForWeb.replace("/res/", "").replace("file:///", "") + path;
                }
                byteFileContent = PathUtils.getBytesFromFile(path);
              }
              if (byteFileContent == null) {
                is = PathUtils.getStreamFromAsset(AssetRequestHandler.this.context, pathCopy);
              }
              // Last resort: the path itself if it exists, otherwise whatever
              // PathUtils.getRealPath maps it to.
              if (is == null && byteFileContent == null) {
                if (!new File(path).exists()) {
                  String lastFilePath = "";
                  lastFilePath = PathUtils.getRealPath(AssetRequestHandler.this.context, path);
                  if (new File(lastFilePath).exists()) {
                    byteFileContent = PathUtils.getBytesFromFile(lastFilePath);
                  }
                } else {
                  byteFileContent = PathUtils.getBytesFromFile(path);
                }
              }

            }

            // Whichever source was found is written to the client and, on a font cache miss,
            // copied into cacheStream as well.
            if (byteFileContent != null) {
              outstream.write(byteFileContent);
              if (cacheStream != null) {
                cacheStream.write(byteFileContent);
              }
            } else if (is != null) {
              // Streams in 8 KB chunks, so asset content is not loaded fully into memory.
              final byte[] tmp = new byte[8192];
              final BufferedInputStream bis = new BufferedInputStream(is);
              int count;
              try {
                while ((count = bis.read(tmp)) != -1) {
                  outstream.write(tmp, 0, count);
                  if (cacheStream != null) {
                    cacheStream.write(tmp, 0, count);
                  }
                }
              } finally {
                is.close();
              }
            }

            // Reached only when writing completed without an exception, so only a fully read font
            // is cached.
            if (cacheStream != null) {
              AppConfigLoader.getInstance().putTTFMemroy(pathCopy, cacheStream.toByteArray());
              cacheStream.flush();
              cacheStream.close();
              cacheStream = null;
            }
            if (outstream != null) {
              outstream.flush();
              outstream.close();
            }
            if (is != null) {
              is.close();
            }

          } catch (Exception e) {
            // Failures are printed and not rethrown, so the status already chosen by handle is
            // left as it is.
            e.printStackTrace();
          }
        }
      });


      // Based on the file extension only. It is null for an unrecognised extension.
      String contentType = URLConnection.guessContentTypeFromName(filePath);
      // Only the status changes. The body producer is still attached and runs.
      if (!isFileAvailable(filePath)) {
        response.setStatusCode(404);
      }
      body.setContentType(contentType);
      response.setHeader("Access-Control-Allow-Origin", "*");
      // Set directly on the response. ResponseContent adds the entity type only when no
      // Content-Type header is present, so this value is the one sent for scripts.
      if (filePath.endsWith(".js") || filePath.endsWith(".mjs")) {
        response.setHeader("Content-Type", "application/javascript");
      }
      response.setEntity(body);


      final String extension = ".html";
      final String htmExtension = ".htm";
      if (filePath.endsWith(extension) || filePath.endsWith(htmExtension)) {
        try {
          AccessibilityManager mAccessibilityManager = (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
          mAccessibilityManager.isEnabled();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }


    } else {

      // A configured error page turns the miss into a redirect. Without one, an inline 404 page is
      // sent.
      String errorPageName = AppConfigLoader.getInstance().g_strErrorPageName;
      if (errorPageName != null && errorPageName.length() > 0) {
        String redirectPath;
        // Values containing "http" or "res" are used as given. Otherwise "error.html" becomes
        // "/res/error.html".
        if (errorPageName.contains("http") || errorPageName.contains("https") || errorPageName.contains("res")) {
          redirectPath = errorPageName;
        } else {
          if (!errorPageName.startsWith("/")) {
            errorPageName = "/" + errorPageName;
          }
          redirectPath = "/res" + errorPageName;
        }

        response.setStatusCode(302);
        response.setHeader("Location", redirectPath);

      } else {
        response.setStatusCode(404);
        EntityTemplate body = new EntityTemplate(new ContentProducer() {
          @Override
          public void writeTo(final OutputStream outstream) throws IOException {

            OutputStreamWriter writer = new OutputStreamWriter(outstream, StandardCharsets.UTF_8);
            writer.write("<!DOCTYPE html> ");
            writer.write("<html lang=\"en\"> ");
            writer.write("<head> ");
            writer.write("<style> ");
            writer.write("* { margin:0; padding:0; }; ");
            writer.write("html, body { width:100%; height: 100%; color:#646464; font-family:Helvetica, Arial, sans-serif; }; ");
            writer.write("section { position: absolute; top: 0; left: 0; right: 0; width: 100%; min-height: 100%; }; ");
            writer.write(".container { position: absolute; top: 50%; margin-top: -100px; width: 100%; text-align: center; }; ");
            writer.write(".row { position: relative; width: 100%; float: left; clear: both; font-size: 24px; text-align: center; margin:16px 0; }; ");
            writer.write(".row button { margin:0; padding: 8px; background-color: #646464; color: #e4e4e4; border:none; }; ");
            writer.write("</style> ");
            writer.write("</head> ");
            writer.write("<body> ");
            writer.write("<section> ");
            writer.write("<div class=\"container\"> ");
            writer.write("<div class=\"row\"> ");
            writer.write("<p>");
            writer.write("File ");
            // The path is HTML-encoded before it is written into the page markup.
            writer.write(TextUtils.htmlEncode(filePath));
            writer.write(" not found");
            writer.write("</p> ");
            writer.write("</div> ");
            writer.write("<div class=\"row\"> ");
            writer.write("</div> ");
            writer.write("</div> ");
            writer.write("</section> ");
            writer.write("</body> ");
            writer.write("</html>");
            writer.flush();

          }
        });

        body.setContentType("text/html; charset=UTF-8");
        response.setEntity(body);
      }
    }
  }


}
