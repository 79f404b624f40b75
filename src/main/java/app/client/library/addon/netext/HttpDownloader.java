/*
 * Downloads one HTTP resource to a file on a background thread and reports the outcome through a
 * DownloadListener2 callback. The constructor starts the worker at once: it builds an Apache
 * HttpClient with the given timeout, turns the JSON header string into request headers, adds
 * cookies through getCookie, sends a GET or a POST, and on status 200 picks a file name and
 * streams the body to disk. On any other status it reports the body as a failure. stopDownload
 * sets the shared volatile stopped flag and aborts whichever request is held in currentGet or
 * currentPost under lock; the worker checks stopped between steps and returns without a callback.
 * Cookies from the client are copied back to the WebView cookie store by saveCookies on success
 * and on non-200 replies.
 */
package app.client.library.addon.netext;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.config.AppConfigLoader;

import app.util2.FileRenamer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import client.android.library.core.networks.http.QueryParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.PathUtils;
import app.util2.LogHelper;

/**
 * Each instance runs exactly one download, begun in its constructor; the instance is kept only so
 * stopDownload can cancel it.
 */
public class HttpDownloader {
    /**
     * Size in bytes of each chunk read from the response stream and written to the file.
     */
    private final int bufferSize = 4096;
    /**
     * Default User-Agent, used unless the caller's header JSON supplies its own User-Agent value.
     */
    private final String userAgent = "M Addon NetExt Agent";
    private Context context = null;
    /**
     * True when the caller passed "Y"; then an existing target file is written over instead of
     * being passed through FileRenamer.
     */
    private boolean overwrite = false;
    /**
     * Replaced in the constructor; used as the pool-wait, connect and socket-read timeout in
     * milliseconds.
     */
    private int timeoutMs = 5000;
    private DownloadListener2 listener = null;

    /**
     * Holds the request URL, not a file name; stopDownload compares its argument against it.
     */
    private String fileName = null;
    /**
     * Written by stopDownload from another thread and polled by the worker, so it is volatile;
     * once true it never goes back to false.
     */
    protected volatile boolean stopped = false;
    /**
     * Guards currentGet and currentPost so stopDownload cannot abort a request while the worker is
     * setting or clearing them.
     */
    private Object lock = new Object();
    /**
     * The in-flight request, kept only so stopDownload can abort it; the worker clears both fields
     * in its finally block.
     */
    private HttpGet currentGet = null;
    private HttpPost currentPost = null;

    /**
     * Throws IOException unless the canonical path of file lies strictly below the canonical
     * folder, so ".." segments or symlinks in a server-supplied name cannot place the file
     * elsewhere.
     */
    private static void checkInsideFolder(String folder, File file) throws IOException {
        String base = new File(folder + File.separator).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator keeps sibling folders out: with base /a/b, the target /a/bc/x
        // does not start with /a/b/ and is rejected, while /a/b/x passes.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException("invalid file path: " + target);
        }
    }

    /**
     * Returns true only if every character of value has an ISO-8859-1 encoding, which tells the
     * caller whether the value can be turned back into its raw bytes.
     */
    private static boolean canEncodeLatin1(String value) {
        Charset latin1 = Charset.forName(StandardCharsets.ISO_8859_1.name());
        CharsetEncoder encoder = latin1.newEncoder();
        return encoder.canEncode(value);
    }

    /**
     * 로그용 헤더 값 (쿠키 값은 가림)
     */
    private static String loggableValue(Header header) {
        String name = header.getName();
        // Names are matched without case; every other header value is returned unchanged.
        if ("Cookie".equalsIgnoreCase(name) || "Set-Cookie".equalsIgnoreCase(name)) {
            return "***";
        }
        return header.getValue();
    }

    /**
     * 쿠키 저장
     */
    private void saveCookies(DefaultHttpClient httpClient) {
        try {
            // Copies cookies only when the app config enables HTTP cookies; any failure, including
            // a missing config instance, is printed and swallowed so the download result is still
            // reported.
            if (httpClient != null && AppConfigLoader.getInstance().g_bUsingHttpCookie) {
                CookieStore cookieStore = httpClient.getCookieStore();
                List<Cookie> list = cookieStore.getCookies();
                if (list != null && !list.isEmpty()) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (int i = 0; i < list.size(); i++) {
                        Cookie v = list.get(i);
                        // Builds a Set-Cookie style string from the cookie's name, value, path and
                        // domain, and hands it to the WebView CookieManager keyed by the cookie's
                        // domain.
                        String value = v.getName() + "=" + v.getValue() + "; path=" + v.getPath() + " ; domain=" + v.getDomain();
                        cookieManager.setCookie(v.getDomain(), value);
                        CookieSyncManager.getInstance().sync();
                        // The same string is also stored under the app session key, which
                        // getCookie reads back into later requests.
                        AppUtils.setVariable(AppUtils.getSessionKey(context), value, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All parameters except headers, body and filename are used without a null check: a null
     * method, overwrites or encodeKey, or a timeout that is not an integer, throws
     * (NumberFormatException on the timeout here in the caller's thread). Callbacks run on the
     * worker thread.
     */
    public HttpDownloader(final Context context, final DownloadListener2 listener, final String url, final String pathKey, final String method, final String headers, final String body, final String encodeKey, final String timeout, final String overwrites,  final String filename) {
        this.context = context;
        this.listener = listener;
        this.overwrite = overwrites.equals("Y") ? true : false;
        this.timeoutMs = Integer.parseInt(timeout);
        // Kept so stopDownload(url) can tell whether it is being asked to stop this download.
        this.fileName = url;

        // Fields are assigned before start(), so the worker sees them; the anonymous thread reads
        // the constructor arguments directly.
        new Thread() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                String path = PathUtils.getRealPath(context, pathKey);
                // path may later gain a subfolder from Content-Disposition, while basePath stays
                // fixed as the root that checkInsideFolder enforces.
                final String basePath = path;
                File file = null;

                URI uri;
                try {
                    // A malformed URL is reported as status -1 with empty headers, before any
                    // connection is made.
                    uri = new URI(url);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    listener.onFail(-1, new JSONObject(), e.getLocalizedMessage());
                    return;
                }

                // A stop requested before the request starts ends the thread with no listener
                // callback.
                if (stopped) {
                    this.interrupt();
                    return;
                }

                String scheme = null;
                if (uri.getScheme() == null) {
                    scheme = "http";
                } else {
                    scheme = uri.getScheme();
                }

                // A URL with no scheme is treated as plain http.
                boolean isSsl = "https".equalsIgnoreCase(scheme) ? true : false;
                SchemeRegistry registry = new SchemeRegistry();
                if (isSsl) {
                    // Only https gets a custom registry with the socket factory from AppUtils; 443
                    // is the default port for the scheme, and plain http uses DefaultHttpClient's
                    // own registry.
                    registry.register(new Scheme("https", AppUtils.getSocketFactory(scheme, true), 443));
                }

                BasicHttpParams params = new BasicHttpParams();
                // The same timeoutMs bounds waiting for a pooled connection, opening the
                // connection and each socket read.
                ConnManagerParams.setTimeout(params, timeoutMs);
                HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
                HttpConnectionParams.setSoTimeout(params, timeoutMs);
                HttpConnectionParams.setTcpNoDelay(params, true);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setUseExpectContinue(params, false);
                // encodeKey is used as the content charset here and later to decode file names and
                // encode request bodies.
                HttpProtocolParams.setContentCharset(params, encodeKey);

                DefaultHttpClient client = null;
                if (isSsl) {
                    ClientConnectionManager ccm = new SingleClientConnManager(params, registry);
                    client = new DefaultHttpClient(ccm, params);
                } else {
                    client = new DefaultHttpClient(params);
                }

                try {
                    // Header names and values from the caller's JSON are collected in httpParam
                    // and later replayed as request headers.
                    QueryParams httpParam = new QueryParams(encodeKey);
                    boolean requestWithJson = false;
                    JSONObject hparams = null;
                    // Invalid header JSON is printed and ignored; hparams then stays null, so no
                    // caller headers are sent and the listener later gets null headers.
                    if (headers != null && headers.length() > 0) {
                        try {
                            hparams = new JSONObject(headers);
                            Iterator<String> keys = hparams.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String v = hparams.getString(key);
                                httpParam.put(key, v);
                                // The key match ignores case, so "Content-Type: application/json;
                                // charset=UTF-8" makes a POST body go out as JSON instead of as a
                                // form.
                                if (key.equalsIgnoreCase("Content-type") && hparams.getString(key).toLowerCase().contains("application/json")) {
                                    requestWithJson = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (stopped) {
                        this.interrupt();
                        return;
                    }

                    HttpRequest request = null;
                    // Any method other than POST, ignoring case, is sent as a GET, and body is not
                    // used.
                    if (!method.equalsIgnoreCase("POST")) {
                        HttpGet get = new HttpGet(url);
                        synchronized (lock){
                            currentGet = get;
                        }
                        request = get;

                        // param to header
                        Enumeration<String> enums = httpParam.getKeys();
                        // Every caller header is added; setHeader below then replaces any
                        // User-Agent header with one value.
                        while (enums.hasMoreElements()) {
                            String key = enums.nextElement();
                            String value = (String) httpParam.get(key);
                            get.addHeader(key, value);
                        }

                        // header
                        if (hparams != null) {
                            get.setHeader("User-Agent", hparams.optString("User-Agent", userAgent));
                        } else {
                            get.setHeader("User-Agent", userAgent);
                        }

                        // cookie
                        getCookie(uri, request);

                        request.getAllHeaders();

                        // Blocks until the status line and headers arrive, or until the timeout or
                        // an abort from stopDownload throws IOException.
                        HttpResponse response = client.execute(get);
                        int code = response.getStatusLine().getStatusCode();
                        JSONObject result = new JSONObject();

                        // A stop during the request drops the response with no callback; the
                        // finally block still closes streams and shuts down the client.
                        if (stopped) {
                            this.interrupt();
                            return;
                        }

                        HttpEntity entity;
                        String origFileName = null;
                        // Only 200 counts as success; other statuses, 206 included, go to the
                        // failure branch.
                        if (code == 200) {
                            Header[] h = response.getAllHeaders();
                            for(int i=0, i_length = h.length; i < i_length; i++) {
                                Header v = h[i];

                                // Response headers are merged into the caller's header JSON,
                                // replacing same-named keys, and that object is what the listener
                                // receives; with no header JSON the put throws and is skipped.
                                try {
                                    hparams.put(v.getName(), v.getValue());
                                    LogHelper.info("key [" + v.getName() + "] value [" + loggableValue(v) + "]");
                                } catch (Exception e){
                                    // no request header object to fill
                                }
                            }

                            // Picks the file name in order: Content-Disposition, then the caller's
                            // filename argument, then the last segment of the URL path.
                            Header header = response.getFirstHeader("Content-Disposition");
                            if (header != null) {
                                String v = header.getValue();

                                // When the value fits ISO-8859-1, its bytes are re-decoded with
                                // encodeKey, which recovers UTF-8 names whose bytes the HTTP layer
                                // had read as Latin-1 characters.
                                if(canEncodeLatin1(v)){
                                    String fn = new String(v.getBytes(StandardCharsets.ISO_8859_1), encodeKey);
                                    v = fn;
                                }

                                // The RFC 5987 form is folded into the plain one: attachment;
                                // filename*=UTF-8''r%C3%A9sum%C3%A9.pdf becomes
                                // ...filename=r%C3%A9sum%C3%A9.pdf, so arr[1] is
                                // r%C3%A9sum%C3%A9.pdf.
                                String[] arr = v.replace("*=utf-8''", "=").replace("*=UTF-8''", "=").split("filename=");
                                if (arr != null && arr.length > 1) {
                                    // Quotes and spaces go first, replacer percent-decodes, then
                                    // semicolons go; with both forms present, arr[1] is "a.txt";
                                    // which ends up as a.txt.
                                    origFileName = replacer(arr[1].replace("filename=", "").replace("\"", "").trim(), encodeKey).replace(";", "");

                                    String[] fileArr = origFileName.split("/");
                                    if (fileArr != null && fileArr.length > 1) {
                                        // path 파라메터 발라내기
                                        path = path + File.separator + origFileName.replace(File.separator + fileArr[fileArr.length - 1], "");

                                        origFileName = fileArr[fileArr.length - 1];
                                    }
                                }
                            }

                            // The caller's filename, when not empty, wins over the header name but
                            // not over the subfolder already added to path.
                            if (!TextUtils.isEmpty(filename)) {
                                origFileName = filename;
                            }

                            if (origFileName == null) {
                                // URL.getFile keeps the path and any query; the last
                                // slash-separated segment is decoded, so /files/a%20b.pdf gives "a
                                // b.pdf".
                                String fileFullPath = new URL(url).getFile();
                                String[] arr = fileFullPath.split(File.separator);

                                origFileName = replacer((arr != null && arr.length > 0) ? arr[arr.length - 1] : fileFullPath, encodeKey);
                            }

                            entity = response.getEntity();

                            bis = new BufferedInputStream(entity.getContent());
                        } else {
                            // 쿠키 저장
                            saveCookies(client);

                            entity = response.getEntity();

                            bis = new BufferedInputStream(entity.getContent());

                            String line;
                            StringBuilder builder = new StringBuilder();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(bis));

                            // The error body is read with the platform charset and its lines are
                            // joined with no separators.
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }

                            String respBody = builder.toString();

                            // The listener gets the real HTTP status and the caller's header JSON,
                            // without the response headers.
                            listener.onFail(code, hparams, respBody);
                            return;
                        }

                        File dir = new File(path);
                        // appendSuffixName adds a time suffix only for paths in the shared
                        // Download folder.
                        file = new File(appendSuffixName(path + File.separator + origFileName, 0));
                        // Runs before any folder is created, so a rejected name leaves nothing on
                        // disk and is reported by the IOException handler as status -1.
                        checkInsideFolder(basePath, file);

                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // With overwrite on, an existing file is truncated by the FileOutputStream
                        // below; createNewFile only makes sure a new one exists first.
                        if (overwrite) {
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                        } else {
                            // Without overwrite, FileRenamer picks the file that is written, so
                            // the name reported in result comes from it.
                            file = new FileRenamer().rename(file);
                        }

                        fos = new FileOutputStream(file);
                        bos = new BufferedOutputStream(fos);

                        byte[] buf = new byte[bufferSize];
                        long total = 0;
                        // A negative value means the server sent no usable Content-Length; then
                        // the loop runs to the end of the stream.
                        long length = entity.getContentLength();

                        int len = bis.read(buf);
                        // A stop between chunks returns at once, leaving a partial file and making
                        // no callback.
                        while (len > 0) {

                            if (stopped) {
                                this.interrupt();
                                return;
                            }

                            total += len;
                            // onProgress fires after each chunk with max possibly negative; for
                            // length 10000 the totals are 4096, 8192, then 10000.
                            listener.onProgress(length, total);

                            bos.write(buf, 0, len);

                            // Stops reading once the declared length is reached, even if the
                            // stream has more bytes.
                            if (length <= total && length > 0) {
                                break;
                            }

                            len = bis.read(buf);
                        }
                        bos.flush();

                        try {
                            String localPath = file.getCanonicalPath();
                            result.put("source", localPath);
                            result.put("path", PathUtils.getRelativePathFromFullpath(localPath));
                            result.put("alias", PathUtils.getSchemeFromFullpath(localPath));

                            // The result keys are filled first, but an empty body is still
                            // reported as a failure, and the empty file stays on disk.
                            if (total <= 0) {
                                listener.onFail(code, hparams, "file not found");
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A stop that comes after the last chunk also suppresses onSuccess.
                        if (!stopped) {
                            // 쿠키 저장
                            saveCookies(client);
                            listener.onSuccess(code, hparams, result);
                        } else {
                            this.interrupt();
                        }

                    } else {
                        // The POST branch repeats the GET steps; only the body, the header logging
                        // and the request type differ.
                        HttpPost post = new HttpPost(url);
                        synchronized (lock){
                            currentPost = post;
                        }
                        request = post;

                        // param to header
                        Enumeration<String> enums = httpParam.getKeys();
                        while (enums.hasMoreElements()) {
                            String key = enums.nextElement();
                            String value = (String) httpParam.get(key);
                            post.addHeader(key, value);
                        }

                        // param to entity
                        if (body != null && body.length() > 0) {
                            try {
                                // In JSON mode the body is parsed and written out again with
                                // encodeKey; Accept is forced to application/json.
                                if (requestWithJson) {
                                    JSONObject json = new JSONObject(body);

                                    post.setEntity(new StringEntity(json.toString(), encodeKey));
                                    post.setHeader("Accept", "application/json");
                                    // setHeader replaces the Content-type added from the caller's
                                    // headers with the same value, or with a JSON default naming
                                    // encodeKey.
                                    post.setHeader("Content-type", hparams.optString("Content-type", "application/json; charset=" + encodeKey));
                                    post.setHeader("User-Agent", hparams.optString("User-Agent", userAgent));
                                } else {
                                    // In form mode each top-level key of the body JSON becomes one
                                    // form field, url-encoded with encodeKey.
                                    List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                                    JSONObject param2 = new JSONObject(body);
                                    Iterator<String> it = param2.keys();
                                    while (it.hasNext()) {
                                        String key = it.next();
                                        String value = param2.getString(key);
                                        postParams.add(new BasicNameValuePair(key, value));
                                    }

                                    post.setEntity(new UrlEncodedFormEntity(postParams, encodeKey));

                                    // header
                                    if (hparams != null) {
                                        post.setHeader("User-Agent", hparams.optString("User-Agent", userAgent));
                                    } else {
                                        post.setHeader("User-Agent", userAgent);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A body that is not valid JSON, or an unsupported encodeKey,
                                // fails before anything is sent.
                                listener.onFail(-1, hparams, e.getLocalizedMessage());
                                return;
                            }
                        }

                        // cookie
                        getCookie(uri, request);

                        // Request headers are logged with cookie values masked by loggableValue.
                        Header[] hs = request.getAllHeaders();
                        for (Header h : hs) {
                            LogHelper.error(h.getName()+":"+loggableValue(h));
                        }

                        HttpResponse response = client.execute(post);
                        int code = response.getStatusLine().getStatusCode();
                        JSONObject result = new JSONObject();

                        if (stopped) {
                            this.interrupt();
                            return;
                        }

                        HttpEntity entity;
                        String origFileName = null;
                        // From here on the POST response is handled exactly as in the GET branch.
                        if (code == 200) {
                            Header[] h = response.getAllHeaders();
                            for(int i=0, i_length = h.length; i < i_length; i++) {
                                Header v = h[i];

                                try {
                                    hparams.put(v.getName(), v.getValue());
                                    LogHelper.info("key [" + v.getName() + "] value [" + loggableValue(v) + "]");
                                } catch (Exception e){
                                    // no request header object to fill
                                }
                            }

                            Header header = response.getFirstHeader("Content-Disposition");
                            if (header != null) {
                                String v = header.getValue();

                                if(canEncodeLatin1(v)){
                                    String fn = new String(v.getBytes(StandardCharsets.ISO_8859_1), encodeKey);
                                    v = fn;
                                }

                                String[] arr = v.replace("*=utf-8''", "=").replace("*=UTF-8''", "=").split("filename=");
                                if (arr != null && arr.length > 1) {
                                    origFileName = replacer(arr[1].replace("filename=", "").replace("\"", "").trim(), encodeKey).replace(";", "");

                                    String[] fileArr = origFileName.split("/");
                                    if (fileArr != null && fileArr.length > 1) {
                                        // path 파라메터 발라내기
                                        path = path + File.separator + origFileName.replace(File.separator + fileArr[fileArr.length - 1], "");

                                        origFileName = fileArr[fileArr.length - 1];
                                    }
                                }
                            }

                            if (!TextUtils.isEmpty(filename)) {
                                origFileName = filename;
                            }

                            if (origFileName == null) {
                                String fileFullPath = new URL(url).getFile();
                                String[] arr = fileFullPath.split(File.separator);

                                origFileName = replacer((arr != null && arr.length > 0) ? arr[arr.length - 1] : fileFullPath, encodeKey);
                            }

                            entity = response.getEntity();

                            bis = new BufferedInputStream(entity.getContent());
                        } else {
                            // 쿠키 저장
                            saveCookies(client);

                            entity = response.getEntity();

                            bis = new BufferedInputStream(entity.getContent());

                            String line;
                            StringBuilder builder = new StringBuilder();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(bis));

                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }

                            String respBody = builder.toString();

                            listener.onFail(code, hparams, respBody);
                            return;
                        }

                        File dir = new File(path);
                        file = new File(appendSuffixName(path + File.separator + origFileName, 0));
                        checkInsideFolder(basePath, file);

                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        if (overwrite) {
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                        } else {
                            file = new FileRenamer().rename(file);
                        }

                        fos = new FileOutputStream(file);
                        bos = new BufferedOutputStream(fos);

                        byte[] buf = new byte[bufferSize];
                        long total = 0;
                        long length = entity.getContentLength();

                        int len = bis.read(buf);
                        while (len > 0) {

                            if (stopped) {
                                this.interrupt();
                                return;
                            }

                            total += len;
                            listener.onProgress(length, total);

                            bos.write(buf, 0, len);

                            if (length <= total && length > 0) {
                                break;
                            }

                            len = bis.read(buf);
                        }
                        bos.flush();

                        try {
                            String localPath = file.getCanonicalPath();
                            result.put("source", localPath);
                            result.put("path", PathUtils.getRelativePathFromFullpath(localPath));
                            result.put("alias", PathUtils.getSchemeFromFullpath(localPath));

                            if (total <= 0) {
                                listener.onFail(code, hparams, "file not found");
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!stopped) {
                            // 쿠키 저장
                            saveCookies(client);
                            listener.onSuccess(code, hparams, result);
                        } else {
                            this.interrupt();
                        }
                    }

                } catch (IOException e) {
                    // The parsed hparams is scoped to the try block, so the header JSON is parsed
                    // again here; if it is invalid the listener gets null.
                    JSONObject hparams = null;

                    if (headers != null && headers.length() > 0) {
                        try {
                            hparams = new JSONObject(headers);
                        } catch (JSONException e2) {
                            hparams = null;
                        }
                    }

                    e.printStackTrace();
                    // Network errors, timeouts, aborts from stopDownload during a request or read,
                    // and rejected file paths all end here with status -1.
                    listener.onFail(-1, hparams, e.getLocalizedMessage());

                } finally {
                    try {
                        // Closing bos also closes the FileOutputStream beneath it; close errors
                        // are ignored so the client shutdown below still runs.
                        if (bos != null) {
                            bos.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                    } catch (IOException e) {
                        // ignore close failure
                    }

                    // Clearing under lock means a later stopDownload finds nothing to abort.
                    synchronized (lock){
                        currentPost = null;
                        currentGet = null;
                    }

                    LogHelper.debug("manager shutdown");
                    // client is built before the try, so it is never null here; shutting down its
                    // manager frees the connection on every exit path.
                    client.getConnectionManager().shutdown();
                }
            }
        }.start();
    }

    /**
     * Returns path unchanged unless it is empty or contains the shared Download folder; then the
     * current time in milliseconds is put before the last dot, or at the end with no dot. mode is
     * not read.
     */
    public static String appendSuffixName(String path, int mode) {
        if (!TextUtils.isEmpty(path) && !path.contains("storage/emulated/0/Download")) {
            return path;
        }

        // no extension: append the suffix at the end
        if (path.lastIndexOf(".") < 0) {
            return path + "_" + System.currentTimeMillis();
        }

        // Download/a.pdf becomes Download/a_<millis>.pdf, so repeated downloads there get distinct
        // names.
        path = path.substring(0, path.lastIndexOf(".")) + "_" + System.currentTimeMillis() + path.substring(path.lastIndexOf("."));

        return path;
    }

    /**
     * Percent-decodes a file name while keeping stray percent signs and plus signs literal; if
     * decoding throws, it prints the error and returns the escaped but undecoded text.
     */
    public static String replacer(String name, String encoding) {

        try {
            // A % not followed by two hex digits becomes %25 so URLDecoder does not throw on it;
            // %20 is left alone.
            name = name.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            // Keeps + as a plus instead of a space: "50%+off%20a.txt" becomes
            // "50%25%2Boff%20a.txt" and decodes to "50%+off a.txt".
            name = name.replaceAll("\\+", "%2B");
            name = URLDecoder.decode(name, encoding);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * Adds Cookie headers to request; with a null uri or request it does nothing.
     */
    public void getCookie(URI uri, HttpRequest request){
        if(uri == null){
            return;
        }else if(request == null){
            return;
        }

        String isAvail = AppUtils.getVariableFromStorage("HYUNDAI_YHR_DOWNLOAD_SESSION_EXCEPTION", context);

        // When the named storage flag is set to anything but "false", only the cookie string
        // stored under the session key is sent, and the WebView cookie store is not consulted.
        if(!TextUtils.isEmpty(isAvail) && !isAvail.equalsIgnoreCase("false")){
            // session cookie stored under the session key only
            String cookieStr = AppUtils.getVariable(AppUtils.getSessionKey(context), true);

            if(TextUtils.isEmpty(cookieStr)){
                return;
            }

            request.addHeader("Cookie", cookieStr);
        }else{
            if(TextUtils.isEmpty(uri.getHost())){
                return;
            }

            // Get Cookie from CookieManager
            CookieManager cookieManager = CookieManager.getInstance();
            // Looks up WebView cookies by host alone, so cookies are not filtered by path or
            // scheme here.
            String request_cookie = cookieManager.getCookie(uri.getHost());

            if(!TextUtils.isEmpty(request_cookie)){
                // setHeader removes any Cookie header the caller passed in the header JSON before
                // putting the WebView cookies in its place.
                request.setHeader("Cookie", request_cookie);
            }

            // merge cookie stored under the session key
            String cookieStr = AppUtils.getVariable(AppUtils.getSessionKey(context), true);

            if(TextUtils.isEmpty(cookieStr)){
                return;
            }

            // The stored session cookie is added as a further Cookie header, so the request can
            // carry two.
            request.addHeader("Cookie", cookieStr);
        }
    }

    /**
     * Can be called from any thread; it does nothing unless url equals the URL this instance was
     * built with.
     */
    public void stopDownload(String url){
        // The check on stopped makes a repeated call do nothing.
        if(!stopped && fileName.equals(url)){
            stopped = true;

            // Aborting the in-flight request unblocks a worker waiting in execute or read; the
            // worker then sees an IOException or the stopped flag.
            synchronized (lock){
                if (currentGet!=null) {
                    currentGet.abort();
                }
                if (currentPost!=null) {
                    currentPost.abort();
                }
            }
        }
    }

    /**
     * Callbacks arrive on the download thread, not the main thread.
     */
    public interface DownloadListener2 {
        /**
         * status is the HTTP code, or -1 for local errors; responseHeader is the caller's header
         * JSON, or null.
         */
        public void onFail(int status, JSONObject responseHeader, String error);

        /**
         * max is the Content-Length, negative when the server did not send one; current is the
         * byte count written so far.
         */
        public void onProgress(long max, long current);

        /**
         * result holds source (canonical file path), path and alias derived from it through
         * PathUtils.
         */
        public void onSuccess(int status, JSONObject responseHeader, JSONObject result);
    }
}
