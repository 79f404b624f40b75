/*
 * Sends HTTP requests built from an ordered list of name/value pairs. The requests can be
 * URL-encoded GET or POST calls, or multipart/form-data uploads that mix text fields and files.
 * Each HttpURLConnection path opens its connection through the nested HttpConnectionFactory and
 * fills the Cookie header with getCookie. After the response arrives, it saves Set-Cookie values
 * with setCookie and keeps the response headers in headerFields. The multipart methods write the
 * part layout that calculateBodyLength measures, report progress to an Android Handler or an
 * UploadCallback, and wrap the status and JSON body in one JSONObject. Parameters must be added
 * before a send call and stay in the list until clearParameters.
 */
package app.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfigLoader;
import app.util2.AppUtils;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.PathUtils;
import app.webview.HttpFileUploader.UploadCallback;

public final class HttpRequest2 {
    /**
     * Terminator placed after every multipart delimiter and header line, and after each part's
     * value or file content.
     */
    public static final String CRLF = "\r\n";
    /**
     * Response headers of the most recent HttpURLConnection send that reached its response; it
     * stays null until such a send has stored them.
     */
    public Map<String, List<String>> headerFields;
    /**
     * Slice length used by sendMultipartPost2: 4096 × 768 = 3,145,728 bytes, so a 7 MiB file is
     * written as 3 MiB, 3 MiB and 1 MiB.
     */
    private final int chunkSize = 4096*768;
    private URL url;
    /**
     * Flat list of alternating slots: each even index holds a field name and the next index holds
     * a String value, a File or a NullFilePlaceholder. addParameter and addFile always add both
     * slots together, so the size stays even, which every loop reading arr[loop + 1] relies on.
     */
    private ArrayList<Object> parameters;
    /**
     * Set through setContext and used to create the CookieSyncManager and to look up the session
     * key name, so it should be set before any send.
     */
    private Context context;
    /**
     * Extra request headers that HttpConnectionFactory.getInstance copies onto each connection;
     * null means none are added.
     */
    private HashMap<String,String> headers;

    public HttpRequest2(URL requestURL) {
        // The capacity counts list slots, not pairs: 20 slots hold 10 name/value pairs before the
        // list has to grow.
        this(requestURL, 20/* default to 20 parameters */);
    }

    public HttpRequest2(URL requestURL, HashMap<String, String> headers) {
        // Delegating first sets url and parameters, so the header map is the only thing this
        // constructor adds.
        this(requestURL);
        this.headers = headers;
    }

    public HttpRequest2(URL requestURL, int initialCapacity) {
        url = requestURL;
        parameters = new ArrayList<Object>(initialCapacity);
    }

    /**
     * Converts the parameters to URL-encoded string
     */
    private static String encodeParameters(ArrayList<Object> parameters, String charsetName) {
        // Example with UTF-8: the pairs ("a","1") and ("b","x y") give "a=1&b=x+y", because
        // URLEncoder turns a space into '+'.
        StringBuffer encodedParameters = new StringBuffer(256);
        int size = parameters.size();
        Object[] arr = new Object[size];
        parameters.toArray(arr);
        try {
            for (int loop = 0; loop < size; loop++) {
                // File and placeholder values are skipped, so only text fields reach a query
                // string or form body.
                if ((arr[loop * 2 + 1] instanceof File) || (arr[loop * 2 + 1] instanceof NullFilePlaceholder))
                    continue;

                // The casts assume the name slot is a String and, after the check above, that the
                // value slot is a String too.
                encodedParameters.append(URLEncoder.encode((String) arr[loop * 2], charsetName));
                encodedParameters.append('=');
                encodedParameters.append(URLEncoder.encode((String) arr[loop * 2 + 1], charsetName));

                // An '&' is added only when another pair of slots follows the current one.
                if (loop * 2 + 2 < size) {
                    encodedParameters.append('&');
                }
            }
        } catch (Exception ex) {
            // stops at the end of the pairs; returns what was encoded so far
        }
        return encodedParameters.toString();
    }

    /**
     * Calculates the multipart body length without the file contents
     */
    private long calculateBodyLength() {

        // Counts every byte that sendMultipartPost and sendMultipartPost3 write except the file
        // contents; those callers add fileCapacity to get the fixed streaming length.
        long preSize = 0;
        String boundary = getBoundary();
        byte[] crlf = CRLF.getBytes();
        byte[] boundaryBytes = boundary.getBytes();
        byte[] contentDispositionFormData = "Content-Disposition: form-data; name=".getBytes();
        byte[] doubleQoute = "\"".getBytes();
        byte[] contentTypeOctetStream = "Content-Type: application/octet-stream".getBytes();
        byte[] filenameDeclare = "; filename=".getBytes();
        byte[] hyphen = "--".getBytes();
        // Any exception here, such as a failed UTF-8 encoding, turns the result into -1, and
        // callers then leave fixed-length mode off.
        try {
            int size = parameters.size();
            Object[] arr = new Object[size];
            parameters.toArray(arr);
            for (int loop = 0; loop < size; loop += 2) {
                preSize += hyphen.length; // --
                preSize += boundaryBytes.length; // content : boundary
                preSize += crlf.length; // CRLF
                preSize += contentDispositionFormData.length; // Content-Disposition: form-data; name=
                preSize += doubleQoute.length; // "
                // Names are measured as UTF-8 bytes because the writers encode them the same way;
                // a two-letter Hangul key counts 6 bytes, not 2.
                preSize += ((String) arr[loop]).getBytes("utf-8").length; // key
                preSize += doubleQoute.length; // "


                // A text part adds the blank line plus the value's UTF-8 bytes, so with boundary
                // length B, key length K and value length V the whole part is 2 + B + 2 + 37 + 1 +
                // K + 1 + 4 + V + 2 bytes, the last 2 being the CRLF counted after the branch.
                if (arr[loop + 1] instanceof String) {//환경설정 추가또는 기타 param 값
                    preSize += crlf.length + crlf.length; // CRLF + CRLF
                    preSize += ((String) arr[loop + 1]).getBytes("utf-8").length;

                } else if (arr[loop + 1] instanceof File) {//이때 파일

                    File uploadFile = (File) arr[loop + 1];
                    preSize += filenameDeclare.length;
                    preSize += doubleQoute.length;//"
                    // The filename attribute carries the absolute path, the same text the writers
                    // send.
                    preSize += uploadFile.getAbsolutePath().getBytes("utf-8").length;

                    preSize += doubleQoute.length;//"
                    preSize += crlf.length;
                    preSize += contentTypeOctetStream.length;
                    preSize += crlf.length;
                    preSize += crlf.length;
                    // file contents are added by the caller

                } else {//filename 만 존재함
                    // A placeholder part has an empty quoted filename followed by the Content-Type
                    // line and the blank line, and no content.
                    preSize += filenameDeclare.length;
                    preSize += doubleQoute.length;
                    preSize += doubleQoute.length;

                    preSize += crlf.length;
                    preSize += contentTypeOctetStream.length;
                    preSize += crlf.length;
                    preSize += crlf.length;

                }
                // Counts the CRLF that the writers emit after each text value or file body.
                preSize += crlf.length;
                // The closing --boundary--CRLF is counted once, after the last pair. An empty list
                // returns 0, which callers treat as "do not fix the length".
                if (loop + 2 == size) {
                    LogHelper.i("마지막 Delimeter 전송");
                    preSize += hyphen.length;
                    preSize += boundaryBytes.length;
                    preSize += hyphen.length;
                    preSize += crlf.length;
                }
            }

        } catch (Exception e) {
            preSize = -1;
        }
        LogHelper.w(" pre size [" + preSize + "]");
        return preSize;
    }

    /**
     * The same fixed boundary appears in the Content-Type header and in every delimiter, so field
     * values and file contents must not contain it.
     */
    private static String getBoundary() {
        return "---------------------------7d115d2a20060c";
    }

    /**
     * Loads each File value completely into memory and maps the File to its bytes. Only arr
     * affects the result. A null array returns null, and an even length is assumed because loop +
     * 1 is read for every even index.
     */
    private HashMap readFileBytes(Object[] arr, long fileCapacity, UploadCallback progressListener, boolean isHandler, Handler context) {
        HashMap tmp = null;
        if (arr == null) {
            LogHelper.i("FILE OBJ is NULL");
            return tmp;
        }

        int size = arr.length;
        tmp = new HashMap();
        for (int loop = 0; loop < size; loop += 2) {
            if (arr[loop + 1] instanceof File) {
                File uploadFile = (File) arr[loop + 1];
                // The whole file is read at once, so memory use grows with the total size of all
                // files.
                byte[] fileBytes = PathUtils.getBytesFromFile(uploadFile.getAbsolutePath());
                tmp.put(uploadFile, fileBytes);

            }//if exist

        }//loop
        return tmp;
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public void addParameter(String name, String value) {
        // Rejecting null here keeps the later String casts and getBytes calls from ever seeing a
        // null value; the name itself is not checked.
        if (value == null) {
            throw new IllegalArgumentException("parameterValue can't be null!");
        } else {
            parameters.add(name);
            parameters.add(value);
        }
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName   name attribute in <input type="file" name="..." />
     * @param uploadFile  a File to be uploaded
     */
    public void addFile(String fieldName, File uploadFile) {
        // A null file still adds a pair. Its placeholder makes the multipart writers emit a part
        // with an empty filename, and encodeParameters skip it.
        if (uploadFile == null) {
            parameters.add(fieldName);
            parameters.add(new NullFilePlaceholder());
        } else {

            parameters.add(fieldName);
            parameters.add(uploadFile);
        }
    }

    /**
     * Sends never empty the list, so this is needed before reusing one instance for a different
     * request.
     */
    public void clearParameters() {
        parameters.clear();
    }

    /**
     * Picks the single Cookie header from the WebView cookie for the URL and the session value
     * stored under the session key. With no WebView cookie, the session value alone is sent. With
     * an empty session, the WebView cookie is kept. With both, the WebView cookie is kept only if
     * it already contains the session; otherwise the session value replaces it.
     */
    public void getCookie(HttpURLConnection conn) {
        // The sync manager is created only when a context is available; otherwise the
        // CookieManager singleton is used directly.
        if(context!=null)  CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        String oldCookie = cookieManager.getCookie(conn.getURL().toString());
        LogHelper.i(conn.getURL().toString());
        if(oldCookie!=null) conn.setRequestProperty("Cookie", oldCookie);
        String session = AppUtils.getVariable(AppUtils.getSessionKey(context), true);
        LogHelper.i(conn.getURL().toString());
        if(oldCookie!=null) {
            if(!TextUtils.isEmpty(session)) {
                if(oldCookie.contains(session)) {
                    conn.setRequestProperty("Cookie", oldCookie);
                }else {
                    conn.setRequestProperty("Cookie", session);
                }
            }
        }else {
            conn.setRequestProperty("Cookie", session);
        }

        // Logs each request header with Cookie values masked as ****; the first value is printed
        // once for every value in the list.
        Map<String, List<String>> requestProperties = conn.getRequestProperties();
        for (String key : requestProperties.keySet()) {
            List<String> value = requestProperties.get(key);
            for (int i = 0; i < value.size(); i++) {
                LogHelper.v(key + " [" + ("Cookie".equalsIgnoreCase(key) ? "****" : value.get(0)) + "]");
            }
        }

    }

    /**
     * Get Cookie from Webview
     * @param conn : HttpURLConnection
     */
    public void getCookie2(HttpURLConnection conn) {
        // Unlike getCookie, this keeps the WebView cookie and appends the session as a second
        // Cookie value with addRequestProperty, only when both exist and the cookie lacks the
        // session. With no WebView cookie, no Cookie header is set at all.
        if(context!=null)  CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        String oldCookie = cookieManager.getCookie(conn.getURL().toString());
        LogHelper.i(conn.getURL().toString());
        if(oldCookie!=null) conn.setRequestProperty("Cookie", oldCookie);
        String session = AppUtils.getVariable(AppUtils.getSessionKey(context), true);
        if(!TextUtils.isEmpty(session)&&oldCookie!=null&&!oldCookie.contains(session)) {
            conn.addRequestProperty("Cookie", session);
        }

        Map<String, List<String>> requestProperties = conn.getRequestProperties();
        for (String key : requestProperties.keySet()) {
            List<String> value = requestProperties.get(key);
            for (int i = 0; i < value.size(); i++) {
                LogHelper.v(key + " [" + ("Cookie".equalsIgnoreCase(key) ? "****" : value.get(0)) + "]");
            }
        }

    }

    public Map<String, List<String>> getHeaderFields() {
        return this.headerFields;
    }


    /**
     * Returns the response body stream unread, and the caller must close it. A failing request
     * throws from getInputStream, in which case headerFields and cookies are not updated.
     */
    public InputStream sendGet(String charsetName) throws IOException {
        InputStream inputStream = null;
        String paramtersStr = "";
        if (parameters.size() > 0) {
            paramtersStr = "?" + encodeParameters(parameters, charsetName);
        }

        // The query is rebuilt from the current parameters on each call, e.g. ("q","a b") becomes
        // url + "?q=a+b".
        URL tmp = new URL(url.toExternalForm() + paramtersStr);
        HttpURLConnection conn = HttpConnectionFactory.getInstance(tmp, headers);

        conn.setDoOutput(false);
        getCookie(conn);
        // getInputStream sends the request and waits for the response, so the header fields and
        // cookies read next belong to this response.
        inputStream = conn.getInputStream();
        headerFields = conn.getHeaderFields();
        setCookie(conn);
        return inputStream;
    }

    public void setContext(Context con) {
        this.context = con;
    }

    /**
     * Stores each distinct Set-Cookie value in the WebView CookieManager for the request URL. A
     * value starting with the session key name is also saved through AppUtils.setVariable, where
     * getCookie reads it on the next request.
     */
    public void setCookie(HttpURLConnection conn) {
        Map<String, List<String>> httpmap = conn.getHeaderFields();

        if (httpmap.containsKey("Set-Cookie")) {
            String cookieText = "";

            List<String> list = httpmap.get("Set-Cookie");

            CookieManager cookieManager = CookieManager.getInstance();
            for (int i = 0; i < list.size(); i++) {
                // cookieText accumulates the values already stored, so a repeated value such as a
                // second identical "a=1" is skipped.
                if (!cookieText.contains(list.get(i))) {
                    cookieText += list.get(i);
                    cookieManager.setCookie(conn.getURL().toString(), list.get(i));
                    if(list.get(i).startsWith(AppUtils.getSessionKey(context))){
                        AppUtils.setVariable(AppUtils.getSessionKey(context), list.get(i), true);
                    }
                }
            }
            LogHelper.v("Set-Cookie [" + list.size() + "]");
        }

    }

    /**
     * Streams each file from disk in 1 MiB reads, optionally with a fixed Content-Length, and
     * returns {"HEADER":{code,message},"BODY":json}. Some setting combinations hand the whole
     * upload to sendMultipartPost3 instead.
     */
    public JSONObject sendMultipartPost(Activity con,long fileCapacity, UploadCallback pl, boolean handler, final Handler context, int ConnectTimeout) throws IOException {
        boolean useMultipartFixedLength = false;
        String KEY_USE_FILE_PROGRESS = AppUtils.getVariableFromStorage("KEY_USE_FILE_PROGRESS", con);//값이 "false"가 아니면 파일을 디스크에서 나눠 읽어 이 메소드에서 전송한다.
        String KEY_USE_MULTIPART_FIXEDLENGTH = AppUtils.getVariableFromStorage("KEY_USE_MULTIPART_FIXEDLENGTH", con);//해당내용이 true일경우 전체 파라미터 크기를 계산하여 다운전송한다.
        try {
            // Only the text "true", in any letter case, enables fixed length; anything else,
            // including a parse failure, leaves it false.
            useMultipartFixedLength = !TextUtils.isEmpty(KEY_USE_MULTIPART_FIXEDLENGTH)?Boolean.valueOf(KEY_USE_MULTIPART_FIXEDLENGTH.toLowerCase()):false;
        }catch (Exception e){
            useMultipartFixedLength = false;
        }
        // The upload goes to sendMultipartPost3 only when the progress key is empty or "false",
        // fileCapacity is at least 3 MiB, and fixed length is off. For example, an empty key with
        // 5 MiB goes there, while the same key with 2 MiB stays here. In that hand-off, fixed
        // length is always passed as false.
        if(!((!TextUtils.isEmpty(KEY_USE_FILE_PROGRESS)&&!KEY_USE_FILE_PROGRESS.toLowerCase().equals("false"))||(fileCapacity<3*1024*1024||useMultipartFixedLength))) return sendMultipartPost3( con, fileCapacity,pl, handler, context, ConnectTimeout, useMultipartFixedLength);

        HttpURLConnection conn = HttpConnectionFactory.getInstance(this.url, headers);
        conn.setConnectTimeout(ConnectTimeout);

        try{
            // A stored value replaces the connect timeout and is passed as is to
            // setConnectTimeout, which takes milliseconds; a non-numeric value is ignored and the
            // argument stays.
            String KEY_MULTIPART_CONNECT_TIMEOUT = AppUtils.getVariableFromStorage("KEY_MULTIPART_CONNECT_TIMEOUT", con);
            if(!TextUtils.isEmpty(KEY_MULTIPART_CONNECT_TIMEOUT)) {
                int timeOutSec = Integer.parseInt(KEY_MULTIPART_CONNECT_TIMEOUT);
                conn.setConnectTimeout(timeOutSec);
            }
        }catch (Exception e){}

        // The read timeout always comes from the argument, even when the stored connect timeout
        // differs.
        conn.setReadTimeout(ConnectTimeout);

        String boundary = getBoundary();

        byte[] crlf = CRLF.getBytes();
        byte[] boundaryBytes = boundary.getBytes();
        byte[] contentDispositionFormData = "Content-Disposition: form-data; name=".getBytes();
        byte[] doubleQoute = "\"".getBytes();
        byte[] contentTypeOctetStream = "Content-Type: application/octet-stream".getBytes();
        byte[] filenameDeclare = "; filename=".getBytes();
        byte[] hyphen = "--".getBytes();

        /* Http Method Post 외에 다른 메소드 사용되지 않음 */
        conn.setRequestMethod("POST");
        /* setRequestProperty */
        conn.setRequestProperty("Connection", "Keep-Alive");
        // The boundary in this header must match the delimiters written below, or the server
        // cannot split the parts.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        conn.setDoInput(true);// InputStream 으로 서버로 부터 응답을 받겠다는 의미
        conn.setDoOutput(true);// outputStream 으로 POST 데이터를 넘겨주겠다는 의미
        conn.setUseCaches(false);// Caching을 하지 않도록 함

        LogHelper.e("start");

        long nowp = 0;
        // In fixed-length mode a separate thread first posts a 1 percent message to the handler;
        // its sleep only delays that thread's end.
        if (useMultipartFixedLength) {
            try{
                if(handler){
                    final Message messageValue = new Message();
                    messageValue.arg1 = 1;//percent
                    Thread thread = new Thread(
                            new Runnable() {
                                public void run() {
                                    context.sendMessage(messageValue);
                                    try{
                                        Thread.sleep(500);
                                    }catch (Exception e){}
                                }
                            }
                    );
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                }
                // The declared length is preSize + fileCapacity, so fileCapacity must equal the
                // total byte size of all File values. HttpURLConnection throws when the bytes
                // written differ from a fixed length. With preSize of 0 or -1, the default
                // streaming stays.
                long preSize = calculateBodyLength();
                long sendSize = fileCapacity + preSize;
                LogHelper.i("send size : " + sendSize);
                if(preSize>0) conn.setFixedLengthStreamingMode(sendSize);
            }catch (Exception e){

            }
        }

        // Cookies are set before getOutputStream because request properties can no longer change
        // once the connection has started.
        getCookie(conn);

        BufferedOutputStream os = null;
        try {
            LogHelper.d("url: " + conn.getURL().toString());
            os = new BufferedOutputStream(conn.getOutputStream());

            int size = parameters.size();
            Object[] arr = new Object[size];
            parameters.toArray(arr);

            // Each pair becomes one part: --boundary, CRLF, and a Content-Disposition line with
            // the quoted name. A text value then gets a blank line, its UTF-8 bytes and a CRLF.
            for (int loop = 0; loop < size; loop += 2) {
                os.write(hyphen);
                os.write(boundaryBytes);
                os.write(crlf);
                os.write(contentDispositionFormData);
                os.write(doubleQoute);
                os.write(((String) arr[loop]).getBytes("utf-8"));
                os.write(doubleQoute);

                if (arr[loop + 1] instanceof String) {//일반 Text Param
                    os.write(crlf);
                    os.write(crlf);
                    os.write(((String) arr[loop + 1]).getBytes("utf-8"));
                    os.write(crlf);
                } else {//파일,
                    // A file part names its absolute path as filename; a placeholder gets an empty
                    // filename. Both then get an octet-stream Content-Type line and a blank line.
                    if (arr[loop + 1] instanceof File) {
                        File uploadFile = (File) arr[loop + 1];
                        os.write(filenameDeclare);
                        os.write(doubleQoute);
                        os.write(uploadFile.getAbsolutePath().getBytes("utf-8"));
                    } else {
                        os.write(filenameDeclare);
                        os.write(doubleQoute);
                    }
                    os.write(doubleQoute);//"
                    os.write(crlf);
                    os.write(contentTypeOctetStream);
                    os.write(crlf);
                    os.write(crlf);

                    if (arr[loop + 1] instanceof File) {
                        File uploadFile = (File) arr[loop + 1];
                        BufferedInputStream bis = null;
                        try {
                            bis = new BufferedInputStream(new FileInputStream(uploadFile));
                            // A 1 MiB buffer keeps at most that much file data in memory, whatever
                            // the file size.
                            byte[] buffer = new byte[1024 * 1024];
                            int oldnowp = -1;
                            int read;
                            while ((read = bis.read(buffer)) != -1) {
                                os.write(buffer, 0, read);
                                // keep the counter within the expected total
                                if (nowp > fileCapacity) {
                                    nowp = fileCapacity;
                                }
                                // Example: fileCapacity of 4 MiB for a single 4 MiB file gives
                                // four reads at 25, 50, 75 and 100 percent.
                                nowp += read;
                                float percent = (nowp / (float) fileCapacity) * 100.0f;
                                LogHelper.e("oldnowp : " + oldnowp + ", nowp : " + percent);
                                if (handler) {
                                    // A message goes out when the integer percent rises above the
                                    // last one sent, or once it reaches 100, followed by a 20 ms
                                    // pause.
                                    if ((percent < 100 && oldnowp < (int) percent) || (int) percent >= 100) {
                                        Message msg = new Message();
                                        msg.arg1 = (int) percent;//percent
                                        context.sendMessage(msg);
                                        LogHelper.e("send message " + percent);
                                        try {
                                            Thread.sleep(20);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        oldnowp = (int) percent;
                                    }
                                } else {
                                    // oldnowp is updated only in the handler branch, so with a
                                    // listener every read is reported.
                                    if ((percent < 100 && oldnowp < (int) percent) || (int) percent >= 100) {
                                        // Arguments are the total size, the bytes of this read,
                                        // the remaining bytes and the integer percent.
                                        pl.onProgress((int) fileCapacity, read, (int) (fileCapacity - nowp), (int) percent);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogHelper.e(LogHelper.getTraceLog(e));
                            // Read or write failures inside a file are rethrown as IOException,
                            // and the file stream is closed in finally.
                            throw e instanceof IOException ? (IOException) e : new IOException(e);
                        } finally {
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                    LogHelper.e(e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    os.write(crlf);
                }

                // The closing delimiter is written inside the loop after the last pair, so an
                // empty parameter list sends an empty body.
                if (loop + 2 == size) {
                    LogHelper.i("마지막 Delimeter 전송");
                    os.write(hyphen);
                    os.write(boundaryBytes);
                    os.write(hyphen);
                    os.write(crlf);
                }

            }

            LogHelper.i("flush()");
            os.flush();
        } catch (Exception e) {
            LogHelper.e(LogHelper.getTraceLog(e));
            Logger.printTrace(e);
            if (e instanceof IOException) throw (IOException) e;
        } finally {
            // Closing the output stream completes the body before getInputStream asks for the
            // response.
            if (os != null) os.close();
        }

        LogHelper.i("close()");

        // An error status makes getInputStream throw, so headerFields and cookies are only updated
        // for successful responses.
        InputStream ins = conn.getInputStream();

        headerFields = conn.getHeaderFields();
        setCookie(conn);
        LogHelper.e("" + conn.getResponseCode());
        LogHelper.e("" + conn.getResponseMessage());

        // The body is decoded with the platform default charset, and its lines are joined without
        // line breaks.
        InputStreamReader isr = new InputStreamReader(ins);

        BufferedReader br = new BufferedReader(isr);

        String line = null;
        StringBuilder buff = new StringBuilder();
        if (ins != null) {
            while ((line = br.readLine()) != null) {

                buff.append(line);
            }
            LogHelper.i("Response String [" + buff.toString().trim() + "]");
            br.close();
        }

        // Result shape: {"HEADER":{"code":200,"message":"OK"},"BODY":{...}}. If the body is not a
        // JSON object, the JSONException leaves BODY out while HEADER is already set.
        JSONObject conWebInfo = new JSONObject();
        JSONObject head = new JSONObject();
        try {

            head.put("code", conn.getResponseCode());//명시적
            head.put("message", conn.getResponseMessage());//명시적

            conWebInfo.put("HEADER", head);// HEADER

            String temp = buff.toString().trim();
            conWebInfo.put("BODY", new JSONObject(temp));// Body

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conWebInfo;
    }

    /**
     * Reads every file fully into memory first, then writes the multipart body with each file cut
     * into chunkSize slices. It ignores the stored settings used by sendMultipartPost and never
     * sets a fixed length.
     */
    public JSONObject sendMultipartPost2(Activity con,long fileCapacity, UploadCallback pl, boolean handler, Handler context, int ConnectTimeout) throws IOException {
        int size = parameters.size();
        Object[] arr = new Object[size];
        parameters.toArray(arr);

        LogHelper.i("" + fileCapacity/1024/1024);

        LogHelper.setStartTime();

        // A 0 percent report goes out before the files are loaded, which can take long for large
        // files.
        if (handler) {
            Message msg = new Message();
            msg.arg1 = 0;//percent
            context.sendMessage(msg);
        } else {
            pl.onProgress((int) fileCapacity, 0,0, 0);

        }
        // All file contents stay referenced in fileInfo until the final clear.
        HashMap fileInfo = readFileBytes(arr, fileCapacity, pl, handler, context);


        LogHelper.setEndTime();

        URL tmp = this.url;
        HttpURLConnection conn = HttpConnectionFactory.getInstance(tmp, headers);
        conn.setConnectTimeout(ConnectTimeout);
        conn.setReadTimeout(ConnectTimeout);

        String boundary = getBoundary();

        byte[] crlf = CRLF.getBytes();
        byte[] boundaryBytes = boundary.getBytes();
        byte[] contentDispositionFormData = "Content-Disposition: form-data; name=".getBytes();
        byte[] doubleQoute = "\"".getBytes();
        byte[] contentTypeOctetStream = "Content-Type: application/octet-stream".getBytes();
        byte[] filenameDeclare = "; filename=".getBytes();
        byte[] hyphen = "--".getBytes();

        /* Http Method Post 외에 다른 메소드 사용되지 않음 */
        conn.setRequestMethod("POST");
        /* setRequestProperty */
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        conn.setDoInput(true);// InputStream 으로 서버로 부터 응답을 받겠다는 의미
        conn.setDoOutput(true);// outputStream 으로 POST 데이터를 넘겨주겠다는 의미
        conn.setUseCaches(false);// Caching을 하지 않도록 함

        getCookie(conn);

        BufferedOutputStream os = null;
        try {
            LogHelper.i("url: " + conn.getURL().toString());

            os = new BufferedOutputStream(conn.getOutputStream());

            long nowp = 0;
            int oldnowp = 0;
            float percent = 0.0f;

            for (int loop = 0; loop < size; loop += 2) {
                os.write(hyphen);
                os.write(boundaryBytes);
                os.write(crlf);
                os.write(contentDispositionFormData);
                os.write(doubleQoute);
                os.write(((String) arr[loop]).getBytes("utf-8"));
                os.write(doubleQoute);

                if (arr[loop + 1] instanceof String) {//일반 Text Param
                    os.write(crlf);
                    os.write(crlf);
                    os.write(((String) arr[loop + 1]).getBytes("utf-8"));
                    os.write(crlf);
                } else {//파일,
                    if (arr[loop + 1] instanceof File) {
                        File uploadFile = (File) arr[loop + 1];
                        os.write(filenameDeclare);
                        os.write(doubleQoute);
                        os.write(uploadFile.getAbsolutePath().getBytes("utf-8"));
                        os.write(doubleQoute);
                    } else {
                        os.write(filenameDeclare);
                        os.write(doubleQoute);
                        os.write(doubleQoute);//"
                    }
                    os.write(crlf);
                    os.write(contentTypeOctetStream);
                    os.write(crlf);
                    os.write(crlf);

                    // Each File is looked up by identity-equal key in fileInfo. In the loop, end
                    // is the length argument of write(b, off, len): a 7 MiB file writes 3 MiB at
                    // 0, 3 MiB at 3 MiB, then 1 MiB at 6 MiB, after which start reaches the
                    // length.
                    if (arr[loop + 1] instanceof File && fileInfo.containsKey(arr[loop + 1])) {
                        byte[] fileBytes = (byte[]) fileInfo.get(arr[loop + 1]);
                        int bufferSize = fileBytes.length > chunkSize ? chunkSize : fileBytes.length;
                        for (int start = 0, end = bufferSize; start < fileBytes.length; ) {
                            end = fileBytes.length - start < end ? fileBytes.length - start : end;
                            os.write(fileBytes, start, end);
                            start += end;
                            nowp += end;

                            percent = (nowp / (float) fileCapacity) * 100;
                            if (handler) {
                                // oldnowp is updated in both branches, so each integer percent is
                                // reported at most once; three 3 MiB slices of a 9 MiB total
                                // report 33, 66 and 100.
                                if ((percent < 100 && oldnowp < (int) percent) || (int) percent >= 100) {
                                    Message msg = new Message();
                                    msg.arg1 = oldnowp = (int) percent;//percent
                                    context.sendMessage(msg);
                                }
                            } else {
                                if ((percent < 100 && oldnowp < (int) percent) || (int) percent >= 100) {
                                    oldnowp = (int) percent;
                                    pl.onProgress((int) fileCapacity, end, (int) (fileCapacity - nowp),oldnowp);
                                }

                            }
                            // After the last slice the stream is flushed and the slice loop ends.
                            if (start >= fileBytes.length) {
                                os.flush();
                                break;
                            }
                        }

                    }

                    os.write(crlf);
                }

                if (loop + 2 == size) {
                    LogHelper.i("마지막 Delimeter 전송");
                    os.write(hyphen);
                    os.write(boundaryBytes);
                    os.write(hyphen);
                    os.write(crlf);
                }

            }

            LogHelper.i("flush()");
            os.flush();
        } finally {
            if (os != null) os.close();
        }

        LogHelper.i("close()");

        InputStream ins = conn.getInputStream();
        LogHelper.i("getInputStream()");

        headerFields = conn.getHeaderFields();
        setCookie(conn);
        LogHelper.e("" + conn.getResponseCode());
        LogHelper.e("" + conn.getResponseMessage());

        InputStreamReader isr = new InputStreamReader(ins);

        BufferedReader br = new BufferedReader(isr);

        String line = null;
        StringBuilder buff = new StringBuilder();
        if (ins != null) {
            while ((line = br.readLine()) != null) {

                buff.append(line);
            }
            LogHelper.i("Response String [" + buff.toString().trim() + "]");
            br.close();
        }

        JSONObject conWebInfo = new JSONObject();
        JSONObject head = new JSONObject();
        try {

            head.put("code", conn.getResponseCode());//명시적
            head.put("message", conn.getResponseMessage());//명시적

            conWebInfo.put("HEADER", head);// HEADER

            String temp = buff.toString().trim();
            conWebInfo.put("BODY", new JSONObject(temp));// Body

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Clearing releases the byte arrays once the response has been parsed, even when the
            // body was not JSON.
            fileInfo.clear();
            LogHelper.i("fileInfo clear");
        }
        return conWebInfo;
    }

    /**
     * Reads each file completely into memory and writes it in 3 MiB slices, flushing after each
     * one. Progress is reported once per file, capped at 95 percent, and 100 percent is sent only
     * after the response status arrives. When reached from sendMultipartPost,
     * FixedLengthStreamingMode is false.
     */
    public JSONObject sendMultipartPost3(final Activity con, long fileCapacity, final UploadCallback pl, final boolean handler, final Handler context, int ConnectTimeout, boolean FixedLengthStreamingMode) throws IOException {
        final HttpURLConnection connection = HttpConnectionFactory.getInstance(this.url, headers);
        LogHelper.e("start");
        connection.setConnectTimeout(ConnectTimeout);

        try{
            String KEY_MULTIPART_CONNECT_TIMEOUT = AppUtils.getVariableFromStorage("KEY_MULTIPART_CONNECT_TIMEOUT", con);
            if(!TextUtils.isEmpty(KEY_MULTIPART_CONNECT_TIMEOUT)) {
                int timeOutSec = Integer.parseInt(KEY_MULTIPART_CONNECT_TIMEOUT);
                connection.setConnectTimeout(timeOutSec);
            }
        }catch (Exception e){}

        connection.setReadTimeout(ConnectTimeout);
        String boundary = getBoundary();

        final byte[] crlf = CRLF.getBytes();
        final byte[] boundaryBytes = boundary.getBytes();
        final byte[] contentDispositionFormData = "Content-Disposition: form-data; name=".getBytes();
        final byte[] doubleQoute = "\"".getBytes();
        final byte[] contentTypeOctetStream = "Content-Type: application/octet-stream".getBytes();
        final byte[] filenameDeclare = "; filename=".getBytes();
        final byte[] hyphen = "--".getBytes();

        /* Http Method Post 외에 다른 메소드 사용되지 않음 */
        connection.setRequestMethod("POST");
        /* setRequestProperty */
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        connection.setDoInput(true);// InputStream 으로 서버로 부터 응답을 받겠다는 의미
        connection.setDoOutput(true);// outputStream 으로 POST 데이터를 넘겨주겠다는 의미
        connection.setUseCaches(false);// Caching을 하지 않도록 함

        if (FixedLengthStreamingMode) {
            try{
                if(handler){
                    final Message messageValue = new Message();
                    messageValue.arg1 = 1;//percent
                    Thread thread = new Thread(
                            new Runnable() {
                                public void run() {
                                    context.sendMessage(messageValue);
                                    try{
                                        Thread.sleep(500);
                                    }catch (Exception e){}
                                }
                            }
                    );
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                }
                long preSize = calculateBodyLength();
                // The same length rule holds here: fileCapacity must equal the total size of the
                // files, and a non-positive preSize leaves the default streaming in place.
                if(preSize>0) connection.setFixedLengthStreamingMode(preSize + fileCapacity);
            }catch (Exception e){

            }
        }
        // Cookies are applied before getOutputStream starts the connection.
        getCookie(connection);

        OutputStream outputStream = null;
        try {

            LogHelper.d("URL : " + connection.getURL().toString());

            outputStream = connection.getOutputStream();

            int size = parameters.size();
            Object[] arr = new Object[size];
            parameters.toArray(arr);
            long uploadedBytes = 0;
            int percent = -1;
            for (int loop = 0; loop < size; loop += 2) {
                outputStream.write(hyphen);
                outputStream.write(boundaryBytes);
                outputStream.write(crlf);
                outputStream.write(contentDispositionFormData);
                outputStream.write(doubleQoute);
                outputStream.write(((String) arr[loop]).getBytes("utf-8"));
                outputStream.write(doubleQoute);

                if (arr[loop + 1] instanceof String) {
                    outputStream.write(crlf);
                    outputStream.write(crlf);
                    outputStream.write(((String) arr[loop + 1]).getBytes("utf-8"));
                    outputStream.write(crlf);
                } else {
                    if (arr[loop + 1] instanceof File) {
                        File uploadFile = (File) arr[loop + 1];
                        outputStream.write(filenameDeclare);
                        outputStream.write(doubleQoute);
                        outputStream.write(uploadFile.getAbsolutePath().getBytes("utf-8"));
                    } else {
                        outputStream.write(filenameDeclare);
                        outputStream.write(doubleQoute);
                    }
                    outputStream.write(doubleQoute);
                    outputStream.write(crlf);
                    outputStream.write(contentTypeOctetStream);
                    outputStream.write(crlf);
                    outputStream.write(crlf);

                    if (arr[loop + 1] instanceof File) {
                        File uploadFile = (File) arr[loop + 1];
                        try {
                            // The whole file is held in memory while its slices are written.
                            byte[] fileBytes = PathUtils.getBytesFromFile(uploadFile.getAbsolutePath());
                            int start = 0;
                            int maxBufferSize = 3*1024*1024; //MULTIPART_CHUNKE_SIZE
                            int bufferSize = fileBytes.length > maxBufferSize ? maxBufferSize : fileBytes.length;
                            int end = bufferSize;
                            while (start < fileBytes.length) {
                                // The last slice is shortened to the remaining bytes: a 5 MiB file
                                // goes out as 3 MiB, then 2 MiB.
                                end = end <= fileBytes.length - start ? end : fileBytes.length - start;
                                LogHelper.e("총크기 : " + fileBytes.length + "인덱스 : " + start + "보낼길이 : " + end);
                                outputStream.write(fileBytes, start, end);
                                outputStream.flush();
                                start += end;
                                uploadedBytes += end;
                                if (start >= fileBytes.length) {
                                    outputStream.flush();
                                    // Wakes any thread waiting on the output stream's monitor once
                                    // the file has been fully written.
                                    synchronized (outputStream) {
                                        outputStream.notify();
                                    }
                                    break;
                                }
                            }
                            // progress is reported once per file, up to 95 percent
                            float newStatePercentage = (uploadedBytes / (float) fileCapacity) * 100.0f;
                            LogHelper.e("oldnowp : " +percent + ", nowp : " + newStatePercentage);
                            if (handler) {
                                // Reported only when the new integer percent is at most 95 and
                                // higher than the last report. With two equal files, the first
                                // reports 50 and the second, reaching 100, is not reported here.
                                if ((int) newStatePercentage <= 95 && percent < (int) newStatePercentage) {
                                    final Message messageValue = new Message();
                                    percent = (int) newStatePercentage;
                                    messageValue.arg1 = percent;//percent
                                    context.sendMessage(messageValue);
                                    LogHelper.e("send message " + newStatePercentage);
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                        LogHelper.e(LogHelper.getTraceLog(e));
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                if ((int) newStatePercentage <= 95 && percent < (int) newStatePercentage) {
                                    // The second argument is the file's full length, not the size
                                    // of one slice.
                                    pl.onProgress((int) fileCapacity, fileBytes.length, (int) (fileCapacity - uploadedBytes), (int) newStatePercentage);
                                    percent = (int) newStatePercentage;
                                }
                            }
                        } catch (Exception e) {
                            LogHelper.e(LogHelper.getTraceLog(e));
                            throw e instanceof IOException ? (IOException) e : new IOException(e);
                        }
                    }
                    outputStream.write(crlf);
                }
                if (loop + 2 == size) {
                    LogHelper.i("마지막 Delimeter 전송");
                    outputStream.write(hyphen);
                    outputStream.write(boundaryBytes);
                    outputStream.write(hyphen);
                    outputStream.write(crlf);
                }
            }
            LogHelper.i("flush()");
            outputStream.flush();
        } catch (Exception e2) {
            Logger.e("hpptUpload", LogHelper.getTraceLog(e2));
            // Only IOExceptions propagate; others are logged and the response is still read.
            if (e2 instanceof IOException) throw (IOException) e2;
        }finally {
            if(outputStream!=null) outputStream.close();
        }

        LogHelper.i("close()");
        InputStream ins = connection.getInputStream();
        this.headerFields = connection.getHeaderFields();
        setCookie(connection);
        LogHelper.e("" + connection.getResponseCode());
        LogHelper.e("" + connection.getResponseMessage());

        // The 100 percent report comes after getInputStream, which throws on an error status, so
        // it is sent only for successful responses.
        if (handler) {
            final Message messageValue = new Message();
            messageValue.arg1 = 100;
            context.sendMessage(messageValue);
        } else {
            pl.onProgress((int) fileCapacity, 0,0, 100);
        }
        JSONObject conWebInfo = null;

        BufferedReader br = new BufferedReader(new InputStreamReader(ins));
        String line = null;
        StringBuilder buff = new StringBuilder();
        if (ins != null) {
            while ((line = br.readLine()) != null) {
                buff.append(line);
            }
            LogHelper.i("Response String [" + buff.toString().trim() + "]");
            br.close();
        }
        // Same result shape as the other multipart methods, with BODY left out when the body is
        // not a JSON object.
        conWebInfo = new JSONObject();
        JSONObject RESPONSE = new JSONObject();

        try {
            RESPONSE.put("code", connection.getResponseCode());//명시적
            RESPONSE.put("message", connection.getResponseMessage());//명시적

            conWebInfo.put("HEADER", RESPONSE);// HEADER
            conWebInfo.put("BODY", new JSONObject(buff.toString().trim()));// BODY
        } catch (JSONException e) {
            e.printStackTrace();
            LogHelper.e(LogHelper.getTraceLog(e));
        }
        return conWebInfo;
    }

    /**
     * Posts the pairs as a UTF-8 form body through Apache HttpClient with 30-second connect and
     * socket timeouts. It does not use the headers map, getCookie or setCookie, and leaves
     * headerFields unchanged. Every value must be a String; a file entry makes the cast throw
     * ClassCastException before the request is sent.
     */
    public InputStream sendPost() {
        HttpPost httppost = new HttpPost(url.toExternalForm());

        ArrayList<org.apache.http.NameValuePair> param = new ArrayList<org.apache.http.NameValuePair>();
        // i + 1 < size stops at the last complete pair.
        for (int i = 0; i + 1 < parameters.size(); i += 2) {
            String name = (String) parameters.get(i);
            String value = (String) parameters.get(i + 1);

            param.add(new BasicNameValuePair(name, value));
        }

        try {
            httppost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));

            HttpClient mHttpClient = new DefaultHttpClient();

            HttpParams params = mHttpClient.getParams();
            params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            final int TIMEOUT_MILLISEC = 30000;
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLISEC);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLISEC);
            HttpResponse res = mHttpClient.execute(httppost);

            // HttpClient does not throw on an error status, so the entity stream is returned for
            // any response code.
            return res.getEntity().getContent();
        } catch (Exception e) {
            // passes the exception on unchanged
            throw HttpRequest2.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Posts the text pairs as an application/x-www-form-urlencoded body over HttpURLConnection and
     * returns the response stream, which the caller must close.
     */
    public InputStream sendPost2(String charsetName) throws IOException {
        String paramtersStr = "";
        InputStream ins = null;
        URL tmp = null;
        HttpURLConnection con = null;
        DataOutputStream wr = null;
        if (parameters.size() > 0) {
            paramtersStr = encodeParameters(parameters, charsetName);
        }
        tmp = this.url;
        con = HttpConnectionFactory.getInstance(tmp, headers);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The character count equals the byte count because URLEncoder output is ASCII, and
        // writeBytes writes one byte per character.
        con.setRequestProperty("Content-Length", Integer.toString(paramtersStr.length()));
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);

        getCookie(con);

        wr = new DataOutputStream(con.getOutputStream());
        try {
            wr.writeBytes(paramtersStr);
            wr.flush();
        } finally {
            wr.close();
        }
        try {
            ins = con.getInputStream();
            headerFields = con.getHeaderFields();

        } catch (Exception e) {
            // On failure the error stream is read to its end and closed, the error response's
            // cookies are stored, and the exception is rethrown as IOException; headerFields is
            // not updated on this path.
            ins = con.getErrorStream();
            BufferedReader in2 = new BufferedReader(new InputStreamReader(ins));

            String inputLine;

            // drain the error stream
            while ((inputLine = in2.readLine()) != null) {
            }
            in2.close();
            setCookie(con);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        setCookie(con);
        return ins;
    }

    /**
     * T is inferred as RuntimeException at the call site, and the erased cast lets the original
     * checked exception be thrown unchanged. The declared return type lets callers write "throw"
     * so the compiler treats the call as ending the method.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Marks a file field added with a null File: multipart writers give it an empty filename and
     * no content, and encodeParameters skips it.
     */
    private class NullFilePlaceholder {
        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Opens connections for the send methods. HTTPS URLs first get the process-wide socket factory
     * built around the trust manager below and an optional hostname verifier; every connection
     * then gets 30-second timeouts and the extra headers.
     */
    private abstract static class HttpConnectionFactory {

        // the platform's default trust manager, used for chain validation
        private static X509TrustManager getDefaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore makes the factory use the platform's default
                // CA store.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }

        /**
         * Runs on every HTTPS getInstance call and replaces the default socket factory of
         * HttpsURLConnection. This affects every HttpsURLConnection created afterwards in the
         * process, not only this class's.
         */
        private static void installTrustManager() {
            TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // With the configuration flag set, client chains return without any check.
                        if (AppConfigLoader.getInstance().g_bIsSelfCertificated == true) {
                            return;
                        }
                        // Each certificate's dates are checked before the platform trust manager
                        // sees the chain. An expired certificate gets a generic message, while a
                        // not-yet-valid one keeps its original message.
                        for (X509Certificate cert : chain) {
                            cert.checkValidity();
                        }
                        getDefaultTrustManager().checkClientTrusted(chain, authType);
                    } catch (CertificateExpiredException e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    } catch (CertificateNotYetValidException e) {
                        throw new CertificateException(e.getMessage());
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // The stored certificate, else the platform's trust below.
                        if (AppConfigLoader.getInstance().g_bIsSelfCertificated == true && AppUtils.isTrustedByCertification(AppConfigLoader.getInstance().getApplicationContext(), chain, authType))
                            return;

                        // Reached when the flag is off or the stored-certificate check fails:
                        // dates are checked for each certificate, then the platform trust manager
                        // validates the chain.
                        for (X509Certificate cert : chain) {
                            cert.checkValidity();
                        }
                        getDefaultTrustManager().checkServerTrusted(chain, authType);
                    } catch (CertificateExpiredException e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    } catch (CertificateNotYetValidException e) {
                        throw new CertificateException(e.getMessage());
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array means no issuers are advertised as accepted.
                    return new X509Certificate[0];
                }
            }

            };
            // Any failure building the TLS context is printed and ignored, and the earlier default
            // socket factory stays in place.
            try {
                // SSL 연결을 위한 SSLContext를 구한다.
                SSLContext sc = SSLContext.getInstance("TLS");

                // 위의 X509TrustManager를 사용하는 SSLContext를 생성한다.
                sc.init(null, trustManagers, new SecureRandom());

                // DefaultSSLSocketFactory를 설정한다.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Any protocol other than exactly "http" is cast to HttpsURLConnection, so the URL must be
         * http or https.
         */
        public static HttpURLConnection getInstance(URL url, HashMap<String, String> headers) throws IOException {
            HttpURLConnection conn = null;
            if (url.getProtocol().equals("http")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                installTrustManager();
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                // A custom verifier is installed only when a host name is configured and this
                // URL's host matches it. Handshakes then accept any hostname that
                // isOpenSSLHostName approves, in place of the default check.
                if (!TextUtils.isEmpty(AppConfigLoader.getInstance().getOpenSSLHostName()) && AppConfigLoader.getInstance().isOpenSSLHostName(url.getHost())) {
                    https.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return AppConfigLoader.getInstance().isOpenSSLHostName(hostname);
                        }
                    });
                }

                conn = https;
            }

            // Callers override these 30-second defaults with their own timeouts after this
            // returns.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // Custom headers are applied here. A later setRequestProperty call with the same key,
            // such as Content-Type in the multipart methods, replaces the value.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            return conn;
        }
    }
}
