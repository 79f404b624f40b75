/*
 * Runs HTTP requests asynchronously over one Apache HttpClient that the constructor configures:
 * pool limits, timeouts, a scheme registry chosen from a base URL, an optional redirect handler,
 * and gzip request and response interceptors. Each verb method builds its request, copies the
 * caller's headers, sets the stored session cookie and attaches a body. It then hands the request,
 * the client and the shared context to a runnable on a static executor, so the handler is called
 * on a worker thread. The constructor must run before any request method, and disconnect shuts the
 * executor and the pool down.
 */
package client.android.library.core.networks.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

import app.util2.AppUtils;
import app.util2.LogHelper;
import app.util2.Logger;

/**
 * The executor and redirect flag are static, so each new instance can replace the executor and
 * change the flag for all instances.
 */
public class HttpClientWrapper {

	private final String logTag = "NETWORK_PROCESSING";

	/**
	 * Passes null headers and params and an empty body, so the full overload attaches no entity
	 * and sends the DELETE without a body.
	 */
	public void delete(final String url, TextResponseHandler responseHandler) {
		delete(url, null, null, "", responseHandler);
	}

	public void get(final String url, TextResponseHandler responseHandler) {
		get(url, null, null, "", responseHandler);
	}

	public void patch(final String url, TextResponseHandler responseHandler) {
		patch(url, null, null, "", responseHandler);
	}

	public void post(final String url, TextResponseHandler responseHandler) {
		post(url, null, null, "", responseHandler);
	}

	public void put(final String url, TextResponseHandler responseHandler) {
		put(url, null, null, "", responseHandler);
	}

	/**
	 * Holds the sniMode of the most recently constructed instance; being static, it is shared by
	 * every instance.
	 */
	public static boolean m_isSniSetupMode;
	/**
	 * Assigned in the constructor and read right after to decide whether the custom redirect
	 * handler is installed.
	 */
	private static boolean redirectEnabled = true;

	/**
	 * Null until the first constructor run; request methods call execute on it directly, so a
	 * request before construction fails.
	 */
	private static ExecutorService executor = null;

	/**
	 * Total pool cap set in the constructor; the per-route cap is fixed separately at 20.
	 */
	private int maxConnections = 300;
	/**
	 * Milliseconds; the constructor argument replaces the 5000 default and also sets how long a
	 * request waits for a pooled connection.
	 */
	private int socketTimeout = 5 * 1000;
	/**
	 * Used for string bodies and the protocol content charset; the UTF-8 default stays when the
	 * constructor gets null.
	 */
	private String charset = "UTF-8";
	private DefaultHttpClient httpClient = null;
	private HttpContext httpContext = null;
	private boolean useCachedThreadPool = false;

	/**
	 * Uses DeleteRequest because the library's own HttpDelete cannot carry an entity. params takes
	 * precedence: when it is non-null the body string is ignored, even if params yields no entity.
	 * A null or whitespace-only body sends no entity.
	 */
	public synchronized void delete(String url, QueryParams headers, QueryParams params, String body,
									TextResponseHandler responseHandler) {
		LogHelper.debug("target url : " + url);

		HttpPost post = new DeleteRequest(url);

		if (headers != null) {
			Enumeration<String> keys = headers.getKeys();
			String key;

			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				// addHeader appends, so a repeated key produces repeated headers rather than
				// replacing earlier ones.
				post.addHeader(key, (String) headers.get(key));
			}
		}

		// Runs after the caller's headers, so setHeader replaces any Cookie header the caller
		// passed with the stored session value.
		String cookie = AppUtils.getVariable(AppUtils.getSessionKey(null), true);
		if (!TextUtils.isEmpty(cookie)) {
			post.setHeader("Cookie", cookie);
		}

		try {
			HttpEntity entity;

			if (params != null) {
				entity = params.getEntity();
				if (entity != null) {
					post.setEntity(entity);
				}
			} else {
				if (body != null && !body.trim().equals("")) {
					entity = new StringEntity(body, charset);
					post.setEntity(entity);
				}
			}

			Logger.verbose(logTag, "// Request Last String[" + body + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns at once; synchronized covers only building and submitting the request, not its
		// execution.
		executor.execute(new TextRequestRunnable(httpClient, httpContext, post, responseHandler));
		Logger.info(logTag, "////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////");
	}

	/**
	 * Not synchronized, unlike the other verbs, and it adds no stored Cookie header. When params
	 * is given, the string is parsed into that same object, so the caller's params are changed.
	 */
	public void get(final String url, QueryParams headers, QueryParams params, String string,
					TextResponseHandler responseHandler) {
		if (params == null) {
			params = new QueryParams(string, charset);
		} else {
			if (string != null) {
				params.parseParamString(string);
			}
		}

		String urls = null;
		String paramString = params.getParamString();
		if (paramString != null && paramString.length() > 0) {
			urls = url + "?" + paramString;
		} else {
			urls = url;
		}

		HttpGet get = new HttpGet(urls);

		if (headers != null) {
			Enumeration<String> keys = headers.getKeys();
			String key;

			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				get.addHeader(key, (String) headers.get(key));
			}
		}

		executor.execute(new TextRequestRunnable(httpClient, httpContext, get, responseHandler));
	}

	/**
	 * Same flow as the text post, but it also logs each header name and value at error level.
	 */
	public synchronized void patch(String url, QueryParams headers, QueryParams params, String body,
								   TextResponseHandler responseHandler) {
		LogHelper.debug("target url : " + url);

		HttpPatch patch = new HttpPatch(url);

		if (headers != null) {
			Enumeration<String> keys = headers.getKeys();
			String key;

			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				patch.addHeader(key, (String) headers.get(key));
				LogHelper.error(key + ": " + (String) headers.get(key));
			}
		}

		String cookie = AppUtils.getVariable(AppUtils.getSessionKey(null), true);
		if (!TextUtils.isEmpty(cookie)) {
			patch.setHeader("Cookie", cookie);
		}

		try {
			HttpEntity entity;

			if (params != null) {
				entity = params.getEntity();
				if (entity != null) {
					patch.setEntity(entity);
				}
			} else {
				if (body != null && !body.trim().equals("")) {
					entity = new StringEntity(body, charset);
					patch.setEntity(entity);
				}
			}

			LogHelper.verbose("// Request Last String[" + body + "]");
		} catch (Exception e) {
			Logger.printTrace(e);
		}

		executor.execute(new TextRequestRunnable(httpClient, httpContext, patch, responseHandler));
	}

	/**
	 * Builds a POST with caller headers, the stored cookie and either the params entity or a
	 * string body, then queues it for a text response.
	 */
	public synchronized void post(String url, QueryParams headers, QueryParams params, String body, TextResponseHandler responseHandler) {
		LogHelper.debug("target url : " + url);

		HttpPost post = new HttpPost(url);

		if (headers != null) {
			Enumeration<String> keys = headers.getKeys();
			String key;

			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				post.addHeader(key, (String) headers.get(key));
			}
		}

		String cookie = AppUtils.getVariable(AppUtils.getSessionKey(null), true);
		if (!TextUtils.isEmpty(cookie)) {
			post.setHeader("Cookie", cookie);
		}

		try {
			HttpEntity entity;

			if (params != null) {
				entity = params.getEntity();
				if (entity != null) {
					post.setEntity(entity);
				}
			} else {
				if (body != null && !body.trim().equals("")) {
					entity = new StringEntity(body, charset);
					post.setEntity(entity);
				}
			}
		} catch (Exception e) {
			Logger.printTrace(e);
		}

		executor.execute(new TextRequestRunnable(httpClient, httpContext, post, responseHandler));
		Logger.info(logTag, "////////////////////////////////////////////////////////////////////////////////");
	}

	/**
	 * Same flow as post with a PUT request; a params object takes precedence over the body string.
	 */
	public synchronized void put(String url, QueryParams headers, QueryParams params, String body, TextResponseHandler responseHandler) {
		LogHelper.debug("target url : " + url);

		HttpPut put = new HttpPut(url);

		if (headers != null) {
			Enumeration<String> keys = headers.getKeys();
			String key;

			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				put.addHeader(key, (String) headers.get(key));
			}
		}

		String cookie = AppUtils.getVariable(AppUtils.getSessionKey(null), true);
		if (!TextUtils.isEmpty(cookie)) {
			put.setHeader("Cookie", cookie);
		}

		try {
			HttpEntity entity;

			if (params != null) {
				entity = params.getEntity();
				if (entity != null) {
					put.setEntity(entity);
				}
			} else {
				if (body != null && !body.trim().equals("")) {
					entity = new StringEntity(body, charset);
					put.setEntity(entity);
				}
			}

			Logger.verbose(logTag, "// Request Last String[" + body + "]");

		} catch (Exception e) {
			e.printStackTrace();
		}

		executor.execute(new TextRequestRunnable(httpClient, httpContext, put, responseHandler));
		Logger.info(logTag, "////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////");
	}

	/**
	 * Byte variant: the body is sent as the raw array, and the response goes to a
	 * BinaryRequestRunnable instead of a text handler. A null array sends no body.
	 */
	public synchronized void patch(String url, QueryParams headers, QueryParams params, byte[] imgByte, BinaryResponseHandler responseHandler) {
		LogHelper.debug("target url : " + url);

		HttpPatch patch = new HttpPatch(url);

		if (headers != null) {
			Enumeration<String> keys = headers.getKeys();
			String key;

			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				patch.addHeader(key, (String) headers.get(key));
				LogHelper.error(key + ": " + (String) headers.get(key));
			}
		}

		String cookie = AppUtils.getVariable(AppUtils.getSessionKey(null), true);
		if (!TextUtils.isEmpty(cookie)) {
			patch.setHeader("Cookie", cookie);
		}

		try {
			HttpEntity entity;

			if (params != null) {
				entity = params.getEntity();
				if (entity != null) {
					patch.setEntity(entity);
				}
			} else {
				if (imgByte != null && !imgByte.equals("")) {
					entity = new ByteArrayEntity(imgByte);
					patch.setEntity(entity);
				}
			}

			LogHelper.verbose("// Request Last String[" + imgByte + "]");
		} catch (Exception e) {
			Logger.printTrace(e);
		}

		executor.execute(new BinaryRequestRunnable(httpClient, httpContext, patch, responseHandler));
	}

	/**
	 * Byte-body POST; a non-null params entity takes precedence over the array, and the reply is
	 * delivered as binary data.
	 */
	public synchronized void post(String url, QueryParams headers, QueryParams params, byte[] imgByte, BinaryResponseHandler responseHandler) {
		LogHelper.debug("post_target url : " + url);

		HttpPost post = new HttpPost(url);

		if (headers != null) {
			Enumeration<String> keys = headers.getKeys();
			String key;

			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				post.addHeader(key, (String) headers.get(key));
			}
		}

		String cookie = AppUtils.getVariable(AppUtils.getSessionKey(null), true);
		if (!TextUtils.isEmpty(cookie)) {
			post.setHeader("Cookie", cookie);
		}

		try {
			HttpEntity entity;

			if (params != null) {
				entity = params.getEntity();
				if (entity != null) {
					post.setEntity(entity);
				}
			} else {
				if (imgByte != null && !imgByte.equals("")) {
					entity = new ByteArrayEntity(imgByte);
					post.setEntity(entity);
				}
			}
		} catch (Exception e) {
			Logger.printTrace(e);
		}

		executor.execute(new BinaryRequestRunnable(httpClient, httpContext, post, responseHandler));
		Logger.info(logTag, "////////////////////////////////////////////////////////////////////////////////");
	}

	/**
	 * Byte-body PUT following the same header, cookie and entity order as the other byte-body
	 * verbs.
	 */
	public synchronized void put(String url, QueryParams headers, QueryParams params, byte[] imgByte, BinaryResponseHandler responseHandler) {
		LogHelper.debug("target url : " + url);

		HttpPut put = new HttpPut(url);

		if (headers != null) {
			Enumeration<String> keys = headers.getKeys();
			String key;

			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				put.addHeader(key, (String) headers.get(key));
			}
		}

		String cookie = AppUtils.getVariable(AppUtils.getSessionKey(null), true);
		if (!TextUtils.isEmpty(cookie)) {
			put.setHeader("Cookie", cookie);
		}

		try {
			HttpEntity entity;

			if (params != null) {
				entity = params.getEntity();
				if (entity != null) {
					put.setEntity(entity);
				}
			} else {
				if (imgByte != null && !imgByte.equals("")) {
					entity = new ByteArrayEntity(imgByte);
					put.setEntity(entity);
				}
			}

			Logger.verbose(logTag, "// Request Last String[" + imgByte + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}

		executor.execute(new BinaryRequestRunnable(httpClient, httpContext, put, responseHandler));
		Logger.info(logTag, "////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////");
	}

	/**
	 * Builds the whole client. url only chooses the scheme and port to register, allowAllHosts is
	 * passed to the socket factory lookup, and useCachedThreadPool decides how the shared executor
	 * is replaced.
	 */
	public HttpClientWrapper(String userAgent, int socketTimeout, String charset, String url, boolean allowAllHosts, boolean sniMode, boolean redirectEnable, boolean useCachedThreadPool) {

		m_isSniSetupMode = sniMode;
		redirectEnabled = redirectEnable;
		this.useCachedThreadPool = useCachedThreadPool;

		if (userAgent == null) {
			userAgent = "Client Android";
		}

		if (charset != null) {
			this.charset = charset;
		}

		this.socketTimeout = socketTimeout;
		Logger.debug(logTag, "socketTimeout: " + this.socketTimeout);

		HttpParams params = new BasicHttpParams();

		// This is the wait for a free pooled connection, not a network timeout; it reuses the
		// socket timeout value.
		ConnManagerParams.setTimeout(params, this.socketTimeout);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
		ConnManagerParams.setMaxTotalConnections(params, this.maxConnections);

		HttpConnectionParams.setConnectionTimeout(params, this.socketTimeout);
		HttpConnectionParams.setSoTimeout(params, this.socketTimeout);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(params, userAgent);
		// With expect-continue off, bodies are sent right away instead of waiting for a 100
		// Continue reply.
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpProtocolParams.setContentCharset(params, this.charset);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// When this factory is non-null, only "https" on port 443 is registered and the base URL's
		// scheme and port are not used.
		SocketFactory sslFactory = AppUtils.getSocketFactory();

		try {
			URL baseUrl = new URL(url);

			int port = baseUrl.getPort();
			if (port < 0) {
				if (baseUrl.getProtocol().equals("http")) {
					port = 80;
				} else {
					port = 443;
				}
			}

			SocketFactory urlFactory = AppUtils.getSocketFactory(baseUrl, allowAllHosts);

			if (sslFactory != null) {
				schemeRegistry.register(new Scheme("https", sslFactory, 443));
			} else {
				// Registers only the base URL's scheme, so requests over another scheme find no
				// registered scheme.
				schemeRegistry.register(new Scheme(baseUrl.getProtocol(), urlFactory, port));
			}
		} catch (SecurityException e) {
			Logger.error("HttpConn", "네트워크 권한 없음", e);
			return;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", AppUtils.getSocketFactory((String) null, allowAllHosts), 443));
		}

		// The thread-safe manager lets several executor threads share one client when the cached
		// pool is used.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		// Shared executor: a cached thread pool, or a fresh single-thread executor
		if (this.useCachedThreadPool) {
			// An existing pool is reused unless it is null or already shut down.
			if (executor == null || executor.isShutdown()) {
				executor = Executors.newCachedThreadPool();
			}
		} else {
			// Any previous executor is replaced. Plain shutdown lets its queued tasks finish, and
			// the new single thread runs later requests one at a time in submission order.
			if (executor != null) {
				executor.shutdown();
				executor = null;
			}

			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}
		}

		// Create context for HTTP session to preserve cookies
		httpContext = new SyncBasicHttpContext(new BasicHttpContext());
		httpClient = new DefaultHttpClient(cm, params);

		if (redirectEnabled) {
			// Only 307 and 301 count as redirects, so 302 and 303 responses are returned to the
			// caller unfollowed.
			httpClient.setRedirectHandler(new RedirectHandler() {
				@Override
				public URI getLocationURI(HttpResponse response, HttpContext context) {
					Log.e("HttpClient", "getLocationURI");

					if (isRedirectRequested(response, context)) {
						Header[] headers = response.getAllHeaders();
						URI location = null;

						// Scans every header with a case-sensitive name match, so with several
						// Location headers the last one wins; any unparsable value aborts with
						// null.
						for (Header header : headers) {
							try {
								if (header.getName().equals("Location")) {
									location = new URI(header.getValue());
								}
							} catch (Exception e) {
								Log.e("HttpClient", "getLocationURI error.");
								return null;
							}
						}
						return location;
					}

					return null;
				}

				@Override
				public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
					int responseCode = response.getStatusLine().getStatusCode();
					Logger.debug("HttpClient", "isRedirectRequested responseCode : " + responseCode);
					return responseCode == HttpStatus.SC_TEMPORARY_REDIRECT || responseCode == HttpStatus.SC_MOVED_PERMANENTLY;
				}

			});
		}

		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) {
				// Asks for gzip only when the caller set no Accept-Encoding, so explicit caller
				// values are kept.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});

		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) {
				// Responses without a body, such as 204, pass through untouched.
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}

				final Header encoding = entity.getContentEncoding();
				if (encoding != null) {
					for (HeaderElement element : encoding.getElements()) {
						// Wraps the entity once, on the first gzip element in Content-Encoding, so
						// readers receive decompressed bytes.
						if (element.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipResponseEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		});

		Logger.verbose(logTag, "// Network connection pool creation is success!!");
	}

	/**
	 * shutdownNow interrupts running tasks and drops queued ones. Because the executor is static,
	 * this stops requests from every instance. getHttpClient returns null afterwards.
	 */
	public void disconnect() {
		LogHelper.error("");
		executor.shutdownNow();
		httpClient.getConnectionManager().shutdown();
		httpClient = null;
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	/**
	 * Stores the cookie store in the context that every request runnable receives; HttpClient
	 * takes cookies from this attribute for requests run with that context.
	 */
	public void setCookieStore(CookieStore cookieStore) {
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	/**
	 * Applies to later requests through the client's params. Connect and read timeouts take
	 * timeoutMillis, while the pool wait is reset to the socketTimeout field.
	 */
	public void setTimeout(int timeoutMillis) {
		final HttpParams httpParams = httpClient.getParams();

		ConnManagerParams.setTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
		// 순환 리다이렉션 허용
		httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, Boolean.TRUE);
	}

	/**
	 * Keeps HttpPost's entity support and only reports DELETE as the method, so the request line
	 * says DELETE but can still carry a body.
	 */
	class DeleteRequest extends HttpPost {
		public DeleteRequest(final String url) {
			super(url);
		}

		public DeleteRequest(final URI uri) {
			super(uri);
		}

		@Override
		public String getMethod() {
			return "DELETE";
		}
	}

	// HTTP GZIP 응답(압축 해제) 처리를 위한 클래스
	private static class GzipResponseEntity extends HttpEntityWrapper {

		/**
		 * Installed by the response interceptor only when the response declares gzip content
		 * encoding.
		 */
		public GzipResponseEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			// Each call wraps a fresh stream; GZIPInputStream reads the gzip header here, so
			// non-gzip data throws IOException at this point.
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// Reports an unknown length because the wrapped length counts compressed bytes, not
			// the decompressed output.
			return -1L;
		}

	}
}
