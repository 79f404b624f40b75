/*
 * Sends HTTP and HTTPS POST requests for the push client and returns each response body as a
 * string. The three public post variants and postJSON each build a request body and open a
 * connection. For HTTPS they may first install a process-wide TLS trust setup and a per-connection
 * host check, based on flags read from app storage. Each then writes the body, reads the status,
 * and hands the connection to readBody. readBody relies on followRedirectStream to follow up to
 * five redirects and to turn an error response into a readable stream. The timeout field is shared
 * by every request made through one instance.
 */
package push.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.push.common.DebugLog;
import app.push.common.PushLog;

import app.push3.PushUtils;

import morpheus.mqtt.SslConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushNetwork HTTP 통신을 관리합니다.
 *
 */
public class PushNetworkManager {
    /**
     * Tag passed to DebugLog when logging a received body or an exception raised while reading it.
     */
    private static final String logTag = "c";
    /** Network Connection Time out */
    private int timeout = 10000;

    /**
     * Returns a stream over the final response body, following redirects by hand. For an error
     * status it returns the error body instead of throwing. The method argument is only used when
     * a 307 response is seen. An IOException from getResponseCode or openConnection still
     * propagates to the caller.
     */
    private InputStream followRedirectStream(URLConnection urlConnection, String method) throws IOException {
        InputStream in = null;
        int redirectCount = 0;
        boolean retry = true;
        while (retry) {
            // Automatic redirects are turned off on every pass, including connections opened for a
            // redirect target. This makes a 3xx response reach the status check below, where the
            // scheme and count limits are applied.
            boolean isHttpConnection = urlConnection instanceof HttpURLConnection;
            if (isHttpConnection) {
                ((HttpURLConnection) urlConnection).setInstanceFollowRedirects(false);
            }
            // HttpURLConnection throws here for error statuses such as 404 or 500, so those
            // responses are handled in the catch block.
            try {
                in = urlConnection.getInputStream();
            } catch (Exception e) {
                StringBuffer buffer = new StringBuffer();
                int status        = ((HttpURLConnection)  urlConnection).getResponseCode();
                String message    = ((HttpURLConnection)  urlConnection).getResponseMessage();
                try {
                    // getErrorStream is null when the server sent no error body; the else branch
                    // then supplies an empty stream so the caller still gets a non-null result.
                    InputStream err   = ((HttpURLConnection)  urlConnection).getErrorStream();

                    while (true) {
                        if (err != null) {
                            BufferedReader response = new BufferedReader(new InputStreamReader(err));
                            String line;
                            while ((line = response.readLine()) != null) {
                                buffer.append(line);
                            }
                            err.close();
                            in = new ByteArrayInputStream(buffer.toString().getBytes());
                            break;
                        } else {
                            in = new ByteArrayInputStream(buffer.toString().getBytes());
                            break;
                        }
                    }
                }
                catch (NullPointerException npe){

                }
                // Status, reason phrase and error body are only logged. The returned stream
                // carries just the body, so callers cannot tell an error response from a success
                // by its content alone.
                PushLog.e("status code : " + status);
                PushLog.e("message  : " + message);
                PushLog.e("detatil : " + buffer);
            }
            if (isHttpConnection) {
                // Statuses 300 to 307 are redirects here, except 304 and 306. A 301, 302, 303, 305
                // or 307 is followed. A 304 or 306 ends the loop, and whatever stream was read is
                // returned.
                int httpStatusCode = ((HttpURLConnection) urlConnection).getResponseCode();

                // redirect 응답이면 Location 헤더의 URL로 다시 연결한다.
                if (httpStatusCode >= 300 && httpStatusCode <= 307 && httpStatusCode != 306 && httpStatusCode != 304) {
                    // base is the URL of the connection that produced this response. A relative
                    // Location value such as /next is therefore resolved against its scheme, host
                    // and port.
                    URL base = ((HttpURLConnection) urlConnection).getURL();
                    URL target = null;
                    if (httpStatusCode == 307) {
                        ((HttpURLConnection) urlConnection).setRequestMethod(method);
                    }
                    String location = ((HttpURLConnection) urlConnection).getHeaderField("Location");
                    if (location != null) {
                        // With no Location header, target stays null and the check below throws.
                        target = new URL(base, location);
                    }
                    ((HttpURLConnection) urlConnection).disconnect();
                    // redirectCount is checked before it is incremented. Redirects met at counts 0
                    // through 4 are followed, raising the count to 5, so a sixth redirect response
                    // throws SecurityException.
                    if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https")) || redirectCount >= 5) {    // only http(s) targets, at most five redirects
                        throw new SecurityException("illegal URL redirect");
                    }
                    // The new connection is opened fresh and gets none of the first request's
                    // timeouts, headers or body. When the loop reads it, it is sent with
                    // URLConnection defaults.
                    if (target.getProtocol().equals("https")) {
                        urlConnection = (HttpsURLConnection) target.openConnection();
                    } else {
                        urlConnection = (HttpURLConnection) target.openConnection();
                    }
                    redirectCount++;
                    // Restarts the loop on the new connection, so its response goes through the
                    // same error and redirect handling.
                    continue;
                }
            }
            // Any non-redirect status ends the loop. The stream read on this pass is the result.
            retry = false;
        }

        return in;
    }

    /**
     * Collects the full response body of urlConnection as one string. It decodes the stream from
     * followRedirectStream as UTF-8 and joins lines without separators. If no stream was obtained,
     * it substitutes a small JSON object instead.
     */
    private String readBody(HttpURLConnection urlConnection, String method) throws IOException {

        StringBuffer buffer = new StringBuffer();

        InputStream in = followRedirectStream(urlConnection, method);
        if(in!=null) {
            // Because readLine drops line terminators, a multi-line JSON body still parses, but
            // any newlines inside string values are lost.
            BufferedReader response = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = response.readLine()) != null) {
                buffer.append(line);
            }
            response.close();
        } else {
            // Fallback body with code "0000" and message "invalid_result", so callers that parse
            // the result as JSON still get a valid object.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code","0000");
                jsonObject.put("message", "invalid_result");
                Log.e("jsonObject::",jsonObject.toString());
                buffer.append(jsonObject);
            } catch (JSONException e) {
                Log.e("readContents::",String.valueOf(e));
            }

        }

        return buffer.toString();
    }

    /**
     * Builds an X509TrustManager whose checks depend on isDev and wraps it in a TLS SSLContext. It
     * then installs that context's socket factory as the process-wide HttpsURLConnection default.
     * Every later HTTPS connection without its own factory uses it, including ones made outside
     * this class. Any failure while building the context is only printed, and the previous default
     * stays in place.
     */
    private void configureTrustManager(final boolean isDev) {
        // isDev이면 모든 인증서를 허용하고, 아니면 유효기간만 확인한다.
        final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    try {
                        if(isDev) {
                            return;
                        }
                        // checkValidity tests each certificate's validity period against the
                        // current time. Both the expired and the not-yet-valid cases are rethrown
                        // as CertificateException, the type the TLS layer expects from a trust
                        // manager.
                        for (X509Certificate certificate : chain) {
                            certificate.checkValidity(); //체크 인증서 유효기간
                        }
                    } catch (CertificateExpiredException cee) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    } catch (CertificateNotYetValidException cnve) {
                        throw new CertificateException(cnve.getMessage());
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    try {
                        if(isDev) {
                            return;
                        }
                        for (X509Certificate certificate : chain) {
                            certificate.checkValidity();
                        }
                    } catch (CertificateExpiredException cee) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    } catch (CertificateNotYetValidException cnve) {
                        throw new CertificateException(cnve.getMessage());
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
            try {
                // SSLContext
                final SSLContext sc;
                sc = SSLContext.getInstance("TLS");

                sc.init(null, trustAllCerts, new SecureRandom());
                // Must run before the connection is opened, because a new HttpsURLConnection takes
                // the default factory at creation.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            } catch (Exception e) {
                e.printStackTrace();
            }


    }

    /**
     * Builds a socket factory that trusts exactly one certificate, loaded from the raw resource
     * certRawResId. The result is meant for the factory argument of the four-argument post. It
     * returns null when the certificate cannot be parsed or any step of building the TLS context
     * fails, so callers must check for null.
     */
    public static SSLSocketFactory getPinnedCertSslSocketFactory(Context context, int certRawResId) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().openRawResource(certRawResId);
            Certificate ca = null;

            try {
                ca = cf.generateCertificate(caInput);
                // The cast assumes the resource holds an X.509 certificate, which is what the
                // "X.509" factory produces. The subject is printed to standard output only.
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } catch (CertificateException e) {
                e.printStackTrace();
            } finally {
                // The resource stream is closed even when parsing fails.
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments initialises an empty key store. Without it,
            // setCertificateEntry throws because the store was never loaded.
            keyStore.load(null, null);

            // ca is still null when generateCertificate failed above. That exception was only
            // printed, so null is the only signal here.
            if (ca == null) return null;

            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers built from this store accept only chains that lead to the single
            // "ca" entry, not to the platform's usual trust anchors.
            tmf.init(keyStore);  // ✅ 여기서 keyStore 사용!!


            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null key manager means no client certificate is offered, and a null random source
            // lets the platform pick its default.
            sslContext.init(null, tmf.getTrustManagers(), null); // 여기도 tmf 사용!


            return sslContext.getSocketFactory();

        } catch (Exception e) {
            // Any failure, including an unreadable resource or an unavailable algorithm, is
            // printed and turned into a null return.
            e.printStackTrace();
            return null;
        }
    }



    /**
     * 한국어 인코딩
     * iso-8859-1 -> ksc5601
     * utf-8 -> ksc5601
     * euc-kr -> ksc5601
     * <p>
     * utf-8 -> euc-kr
     * iso-8859-1 -> euc-kr
     * ksc5601 -> euc-kr
     */
    public String exWNKoreanEncoder(String title) {
        // Returns title re-read as if its ISO-8859-1 bytes were KSC5601 text. For example, two
        // characters in the U+0080 to U+00FF range become two bytes, which the decoder may combine
        // into one two-byte Korean character. A character above U+00FF encodes as '?' in
        // ISO-8859-1. A null title throws NullPointerException. If the first conversion's charset
        // is unsupported, title is returned unchanged.
        String value = title;
        try {
            // ISO-8859-1 -> KSC5601
            value = new String(title.getBytes("iso-8859-1"), "ksc5601");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
        // utf8
        try {
            // Everything in this try block only logs how title looks under each source and target
            // charset pairing. None of it changes the returned value. An unsupported charset here
            // is printed, and the earlier value is still returned.
            String utf_euc_kr = new String(title.getBytes("utf-8"), "euc-kr");
            PushLog.i("utf-8 -> euc-kr        : " + utf_euc_kr);
            utf_euc_kr = new String(title.getBytes("utf-8"), "ksc5601");
            PushLog.i("utf-8 -> ksc5601       : " + utf_euc_kr);
            utf_euc_kr = new String(title.getBytes("utf-8"), "x-windows-949");
            PushLog.i("utf-8 -> x-windows-949 : " + utf_euc_kr);
            utf_euc_kr = new String(title.getBytes("utf-8"), "iso-8859-1");
            PushLog.i("utf-8 -> iso-8859-1    : " + utf_euc_kr);

            //iso-8859-1
            String isuTo_euc = new String(title.getBytes("iso-8859-1"), "euc-kr");
            PushLog.i("iso-8859-1 -> euc-kr        : " + isuTo_euc);
            isuTo_euc = new String(title.getBytes("iso-8859-1"), "ksc5601");
            PushLog.i("iso-8859-1 -> ksc5601       : " + isuTo_euc);
            isuTo_euc = new String(title.getBytes("iso-8859-1"), "x-windows-949");
            PushLog.i("iso-8859-1 -> x-windows-949 : " + isuTo_euc);
            isuTo_euc = new String(title.getBytes("iso-8859-1"), "utf-8");
            PushLog.i("iso-8859-1 -> utf-8         : " + isuTo_euc);

            //euc-kr
            String euc_kr = new String(title.getBytes("euc-kr"), "utf-8");
            PushLog.i("euc-kr -> utf-8         : " + euc_kr);
            euc_kr = new String(title.getBytes("euc-kr"), "ksc5601");
            PushLog.i("euc-kr -> ksc5601       : " + euc_kr);
            euc_kr = new String(title.getBytes("euc-kr"), "x-windows-949");
            PushLog.i("euc-kr -> x-windows-949 : " + euc_kr);
            euc_kr = new String(title.getBytes("euc-kr"), "iso-8859-1");
            PushLog.i("euc-kr -> iso-8859-1    : " + euc_kr);


            // ksc5601
            String ksc5601 = new String(title.getBytes("ksc5601"), "euc-kr");
            PushLog.i("ksc5601 -> euc-kr        : " + ksc5601);
            ksc5601 = new String(title.getBytes("ksc5601"), "utf-8");
            PushLog.i("ksc5601 -> utf-8         : " + ksc5601);
            ksc5601 = new String(title.getBytes("ksc5601"), "x-windows-949");
            PushLog.i("ksc5601 -> x-windows-949 : " + ksc5601);
            ksc5601 = new String(title.getBytes("ksc5601"), "iso-8859-1");
            PushLog.i("ksc5601 -> iso-8859-1    : " + ksc5601);


            //x-windows-949
            String x949 = new String(title.getBytes("x-windows-949"), "euc-kr");
            PushLog.i("x-windows-949 -> euc-kr     : " + x949);
            x949 = new String(title.getBytes("x-windows-949"), "utf-8");
            PushLog.i("x-windows-949 -> utf-8      : " + x949);
            x949 = new String(title.getBytes("x-windows-949"), "ksc5601");
            PushLog.i("x-windows-949 -> ksc5601    : " + x949);
            x949 = new String(title.getBytes("x-windows-949"), "iso-8859-1");
            PushLog.i("x-windows-949 -> iso-8859-1 : " + x949);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // value comes only from the first ISO-8859-1 to KSC5601 conversion.
        return value;
    }

    /**
     * Shorthand for the three-argument post with no Context. The HTTPS branch then skips the
     * private-SSL lookup, although it still passes the null context to the host-name storage
     * lookup.
     */
    public String post(String urlStr, Map<String, String> params) throws IOException {
        return post(urlStr, params, null);
    }

    /**
     * Posts params as a JSON text body and returns the response body. Error statuses also return
     * the error body rather than throwing, because readBody reads the error stream. Only http and
     * https URLs send anything. For any other scheme the method returns an empty string. A
     * malformed URL becomes IllegalArgumentException. An IOException while reading the body is
     * rethrown with the status code in its message.
     */
    public String postJSON(String urlStr, JSONObject params, Context context, String headerContentType) throws IOException {
        // Logs a fixed build label together with the device model and SDK level on every call.
        DebugLog.v("VERSION ", new StringBuilder().append("[ 5.2.0.25 | 2025.04.11 | ")
                .append(Build.MODEL).append(" | LEVEL = ").append(String.valueOf(Build.VERSION.SDK_INT))
                .append(" ]").toString());
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("[PushNetworkManager] INVALID URL:: " + urlStr);
        }

        // JSONObject.toString gives compact JSON with no indentation, and that text is what gets
        // sent.
        String body = params.toString();
        try {
            System.out.print("\n");
            DebugLog.i("REQ", "\n---------------------------------------------REQUEST START-----------------------------------------------------");
            // toString(2) is used only for the indented log copy. If it fails, the catch logs the
            // compact body instead.
            DebugLog.i("REQ", params.toString(2) + "' to " + url + " timeout " + timeout);
            DebugLog.i("REQ", "\n---------------------------------------------REQUEST END ------------------------------------------------------");
        } catch (JSONException e) {
            PushLog.i(body + "to " + url + " timeout " + timeout);
        }

        // getBytes uses the platform default charset. Its byte count, not the character count,
        // must be the value passed to setFixedLengthStreamingMode below, or the write fails.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        String result = "";
        // java.net.URL stores the scheme in lower case, so these two checks cover every http and
        // https spelling. Any other scheme skips both branches and leaves result as "".
        if (url.getProtocol().equals("http")) {
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                // The read timeout is one millisecond below the connect timeout: 9999 ms with the
                // default of 10000.
                conn.setReadTimeout(timeout - 1);
                // Fixed-length mode sends a Content-Length header and streams the body without
                // buffering. It must be set before getOutputStream.
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");

                // When no content type is given, the JSON body is labelled as form-urlencoded
                // UTF-8.
                if (TextUtils.isEmpty(headerContentType)) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                } else {
                    conn.setRequestProperty("Content-Type", headerContentType);
                }

                conn.setRequestProperty("Connection", "close");
                // The body is written and closed before getResponseCode. Reading the code
                // completes the request and waits for the status, which is kept for the error
                // messages below.
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
                int response = conn.getResponseCode();
                try {
                    result = readBody(conn, "POST");
                    System.out.print("\n");
                    DebugLog.d("RES", "\n---------------------------------------------RESPONSE START------------------------------------------------------");
                    DebugLog.d("RES", urlStr);
                    // A body that is not JSON makes this throw JSONException. That is only logged,
                    // so non-JSON bodies are still returned.
                    DebugLog.d("RES", new JSONObject(result).toString(1));
                    DebugLog.d("RES", "\n---------------------------------------------RESPONSE END  ------------------------------------------------------");
                } catch (IOException e) {
                    // The original IOException is not kept as the cause; only the status code
                    // survives.
                    throw new IOException("[PushNetworkManager] Post failed with error code " + response);
                } catch (JSONException jex) {
                    DebugLog.i(logTag, "[PushNetworkManager] Receive DATA: " + result);
                } catch (Exception ex) {
                    DebugLog.i(logTag, "[PushNetworkManager] Receive DATA: " + ex);
                    throw new IOException("[PushNetworkManager] Post failed with error code " + response, ex);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else if (url.getProtocol().equalsIgnoreCase("https")) {
            try {
                // The private-SSL flag is read only when a Context is available. Without one, the
                // global SslConfig setting and the default socket factory are left as they were.
                if(context!=null) {

                    boolean isPrivateSSL = PushUtils.getBoolFromStorage("KEY_IS_PRIVATE_SSL", context, false);

                    // The stored flag is copied into SslConfig whether it is true or false, so a
                    // later false overwrites an earlier true.
                    SslConfig.setPrivateSSL(isPrivateSSL);

                    if(isPrivateSSL) {
                        // Changes the process-wide default socket factory, which the connection
                        // opened next picks up.
                        configureTrustManager(true);
                    }
                }

                HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
                conn = connHttps;

                // Comma-separated host names read from storage, with "" when none are stored.
                String hostnames = PushUtils.getStringFromStorage("KEY_OPENSSL_HOSTNAME", context, "");

                // This precheck is a plain substring test on the whole stored string. The verifier
                // below still requires an exact case-insensitive match against one trimmed entry.
                if(!TextUtils.isEmpty(hostnames) && hostnames.contains(url.getHost())) {
                    connHttps.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession sslSession) {
                            // For stored "A, B", the split gives "A" and " B". Each entry is
                            // trimmed before comparison, so host "b" matches the second entry. Any
                            // exception while checking one entry is ignored, and the next entry is
                            // tried.
                            String[] hosts = hostnames.trim().split(",");
                            for(int i=0; i<hosts.length;i++) {
                                try {
                                    PushLog.i("check host : " + hostname + "vs "+ hosts[i] + " = "+ hostname.contains(hosts[i]));
                                    if(hostname.equalsIgnoreCase(hosts[i].trim())) {
                                        return true;
                                    }
                                } catch (Exception e) {}
                            }
                            // No exact match rejects the host, and the TLS handshake fails.
                            return false;
                        }
                    });
                }
                // Same request setup as the http branch: timeouts, fixed length, POST and
                // Content-Type with the same default.
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout - 1);
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");

                if (TextUtils.isEmpty(headerContentType)) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                } else {
                    conn.setRequestProperty("Content-Type", headerContentType);
                }

                conn.setRequestProperty("Connection", "close");
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.close();
                int response = conn.getResponseCode();
                try {
                    // In this branch a body that is not JSON is only logged and still returned.
                    // Any other non-IO exception from reading is wrapped in IOException with the
                    // status.
                    result = readBody(conn, "POST");
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        DebugLog.i(logTag, "[PushNetworkManager] Receive DATA: " + resultJson.toString(1));
                    } catch (Exception e) {
                        PushLog.i("Receive DATA: " + result);
                    }
                } catch (IOException e) {
                    throw new IOException("[PushNetworkManager] Post failed with error code " + response);
                } catch (Exception e) {
                    DebugLog.i(logTag, "[PushNetworkManager] Receive DATA: " + e);
                    throw new IOException("[PushNetworkManager] Post failed with error code " + response, e);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // Holds the response body, or "" when the scheme was neither http nor https.
        return result;

    }

    /**
     * Posts parameters to an URL.
     *
     * @param urlStr An URL to connect.
     * @param params Http parameters.
     * @param context
     * @return The body of http response for success. If some error occurs, throw
     * exception.
     */
    public String post(String urlStr, Map<String, String> params, Context context) throws
            IOException {
        // Same flow as postJSON, but the body is form-encoded from params and the Content-Type is
        // always form-urlencoded UTF-8. Non-IO exceptions while reading are not caught here and
        // propagate as they are.
        DebugLog.v("VERSION ", new StringBuilder().append("[ 5.2.0.25 | 2025.04.11 | ")
                .append(Build.MODEL).append(" | LEVEL = ").append(String.valueOf(Build.VERSION.SDK_INT))
                .append(" ]").toString());
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("[PushNetworkManager] INVALID URL:: " + urlStr);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        // Iteration order, and so parameter order in the body, follows the map's own ordering.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Keys are appended as they are, and only values are URL-encoded. For a=x y and b=k&v
            // the body is "a=x+y&b=k%26v". A null value becomes the text "null". An empty map
            // gives an empty body of length 0.
            bodyBuilder.append(param.getKey()).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        try {
            System.out.print("\n");
            DebugLog.i("REQ", "\n---------------------------------------------REQUEST START-----------------------------------------------------");
            // The map is wrapped in a JSONObject only to pretty-print the log line. The body sent
            // is the encoded form built above.
            DebugLog.i("REQ", new JSONObject(params).toString(2) + "' to " + url + " timeout " + timeout);
            DebugLog.i("REQ", "\n---------------------------------------------REQUEST END ------------------------------------------------------");
        } catch (JSONException e) {
            PushLog.i(body + "to " + url + " timeout " + timeout);
        }

        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        String result = "";
        if (url.getProtocol().equals("http")) {
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout - 1);
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestProperty("Connection", "close");
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
                int response = conn.getResponseCode();
                try {
                    // Reads through readBody, so redirects up to five are followed and an error
                    // status still yields its body.
                    result = readBody(conn, "POST");
                    System.out.print("\n");
                    DebugLog.d("RES", "\n---------------------------------------------RESPONSE START------------------------------------------------------");
                    DebugLog.d("RES", urlStr);
                    DebugLog.d("RES", new JSONObject(result).toString(1));
                    DebugLog.d("RES", "\n---------------------------------------------RESPONSE END  ------------------------------------------------------");
                } catch (IOException e) {
                    throw new IOException("[PushNetworkManager] Post failed with error code " + response);
                } catch (JSONException jex) {
                    DebugLog.i(logTag, "[PushNetworkManager] Receive DATA: " + result);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else if (url.getProtocol().equalsIgnoreCase("https")) {
            try {

                // Same private-SSL and host-name handling as postJSON.
                if(context != null) {
                    boolean isPrivateSSL = PushUtils.getBoolFromStorage("KEY_IS_PRIVATE_SSL", context, false);

                    SslConfig.setPrivateSSL(isPrivateSSL);

                    if(isPrivateSSL) {
                        configureTrustManager(true);
                    }
                }

                HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
                conn = connHttps;

                String hostnames = PushUtils.getStringFromStorage("KEY_OPENSSL_HOSTNAME", context, "");

                if(!TextUtils.isEmpty(hostnames) && hostnames.contains(url.getHost())) {
                    connHttps.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession sslSession) {
                            String[] hosts = hostnames.trim().split(",");
                            for(int i=0; i<hosts.length;i++) {
                                try {
                                    PushLog.i("check host : " + hostname + "vs "+ hosts[i] + " = "+ hostname.contains(hosts[i]));
                                    if(hostname.equalsIgnoreCase(hosts[i].trim())) {
                                        return true;
                                    }
                                } catch (Exception e) {}
                            }
                            return false;
                        }
                    });
                }

                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout - 1);
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestProperty("Connection", "close");
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.close();
                int response = conn.getResponseCode();
                try {
                    // A body that is not JSON is logged raw and still returned unchanged.
                    result = readBody(conn, "POST");
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        DebugLog.i(logTag, "[PushNetworkManager] Receive DATA: " + resultJson.toString(1));
                    } catch (Exception e) {
                        PushLog.i("Receive DATA: " + result);
                    }
                } catch (IOException e) {
                    throw new IOException("[PushNetworkManager] Post failed with error code " + response);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // Response body, or "" when the scheme was neither http nor https.
        return result;
    }

    /**
     * Posts parameters to an URL.
     *
     * @param urlStr An URL to connect.
     * @param params Http parameters.
     * @param context
     * @param factory
     * @return The body of http response for success. If some error occurs, throw
     * exception.
     */
    public String post(String urlStr, Map<String, String> params, Context context, SSLSocketFactory factory) throws
            IOException {
        // Same as the three-argument post, except that a non-null factory replaces the socket
        // factory of the HTTPS connection only. The factory can come from
        // getPinnedCertSslSocketFactory. It is ignored for http URLs.
        DebugLog.v("VERSION ", new StringBuilder().append("[ 5.2.0.25 | 2025.04.11 | ")
                .append(Build.MODEL).append(" | LEVEL = ").append(String.valueOf(Build.VERSION.SDK_INT))
                .append(" ]").toString());
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("[PushNetworkManager] INVALID URL:: " + urlStr);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        try {
            System.out.print("\n");
            DebugLog.i("REQ", "\n---------------------------------------------REQUEST START-----------------------------------------------------");
            DebugLog.i("REQ", new JSONObject(params).toString(2) + "' to " + url + " timeout " + timeout);
            DebugLog.i("REQ", "\n---------------------------------------------REQUEST END ------------------------------------------------------");
        } catch (JSONException e) {
            PushLog.i(body + "to " + url + " timeout " + timeout);
        }

        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        String result = "";
        if (url.getProtocol().equals("http")) {
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout - 1);
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestProperty("Connection", "close");
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
                int response = conn.getResponseCode();
                try {
                    result = readBody(conn, "POST");
                    System.out.print("\n");
                    DebugLog.d("RES", "\n---------------------------------------------RESPONSE START------------------------------------------------------");
                    DebugLog.d("RES", urlStr);
                    DebugLog.d("RES", new JSONObject(result).toString(1));
                    DebugLog.d("RES", "\n---------------------------------------------RESPONSE END  ------------------------------------------------------");
                } catch (IOException e) {
                    throw new IOException("[PushNetworkManager] Post failed with error code " + response);
                } catch (JSONException jex) {
                    // The JSON parse error is appended to the logged body. The raw body is still
                    // returned.
                    DebugLog.i(logTag, "[PushNetworkManager] Receive DATA: " + result + jex.toString());
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else if (url.getProtocol().equalsIgnoreCase("https")) {
            try {

                if(context != null) {
                    boolean isPrivateSSL = PushUtils.getBoolFromStorage("KEY_IS_PRIVATE_SSL", context, false);

                    SslConfig.setPrivateSSL(isPrivateSSL);

                    if(isPrivateSSL) {
                        configureTrustManager(true);
                    }
                }

                HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
                conn = connHttps;

                String hostnames = PushUtils.getStringFromStorage("KEY_OPENSSL_HOSTNAME", context, "");

                if(!TextUtils.isEmpty(hostnames) && hostnames.contains(url.getHost())) {
                    connHttps.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession sslSession) {
                            String[] hosts = hostnames.trim().split(",");
                            for(int i=0; i<hosts.length;i++) {
                                try {
                                    PushLog.i("check host : " + hostname + "vs "+ hosts[i] + " = "+ hostname.contains(hosts[i]));
                                    if(hostname.equalsIgnoreCase(hosts[i].trim())) {
                                        return true;
                                    }
                                } catch (Exception e) {}
                            }
                            return false;
                        }
                    });
                }

                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout - 1);
                conn.setFixedLengthStreamingMode(bytes.length);
                conn.setRequestMethod("POST");
                // Set after openConnection but before getOutputStream starts the handshake. This
                // per-connection factory takes precedence over the default that
                // configureTrustManager may have installed.
                if(factory != null) {
                    connHttps.setSSLSocketFactory(factory);
                }

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestProperty("Connection", "close");
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.close();
                int response = conn.getResponseCode();
                try {
                    result = readBody(conn, "POST");
                    try {
                        JSONObject resultJson = null;
                        resultJson = new JSONObject(result);
                        DebugLog.i(logTag, "[PushNetworkManager] Receive DATA: " + resultJson.toString(1));
                    } catch (Exception e) {
                        PushLog.i("Receive DATA: " + result);
                    }
                } catch (IOException e) {
                    throw new IOException("[PushNetworkManager] Post failed with error code " + response);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return result;
    }

    /**
     * Sync timeout will control both connect timeout and read timeout.
     *
     * @param timeout
     */
    public void setTimeout(int timeout) {
        // Sets the connect timeout in milliseconds for later requests on this instance. The read
        // timeout becomes timeout minus 1, so the value must be at least 1. A value of 0 gives a
        // read timeout of -1, which setReadTimeout rejects with IllegalArgumentException.
        this.timeout = timeout;
    }
}
