/*
 * Provides the shared HTTP layer that concrete connections extend. connect builds or reuses a
 * client wrapper and fills its cookie store, then requestAndReceiveData normalises the URL and
 * headers and sends a text or binary request chosen by method name. Results arrive through
 * anonymous response handlers: on success they copy the client's cookies into the WebView cookie
 * manager and pass headers and body to the subclass's getResponseData, and on failure they route
 * to the handlingError overloads. The fields hold the state shared across calls: the client
 * wrapper, the connection settings set once by initFoundationInfo, and the flags read when a
 * client is built. Call initFoundationInfo and connect before any request, because the request
 * paths use httpClient directly.
 */
package client.android.library.core.networks.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import app.config.AppConfigLoader;
import app.config.LibDefinitions;
import app.config.PacketBuffer;
import app.config.RequestParams;
import app.util2.AppUtils;
import app.util2.Logger;
import stream.StreamUtils;
import network.NetworkOptions;

public abstract class BaseHttpConnection {
	private final String					logTag				= "NETWORK_PROCESSING";

	protected Context						m_context;

	/**
	 * Created by connect or extendRequestAndReceiveData and cleared by netDisconnect; every
	 * request path and cookie helper reads it.
	 */
	protected HttpClientWrapper				httpClient			= null;

	protected String 						_agent				= null;
	protected String						_defaultConnectionURL = null;
	/**
	 * Fallback timeout, used whenever the NetworkOptions timeOut is -1; only initFoundationInfo
	 * sets it.
	 */
	protected int							_timeout			= 0;
	protected String						_encoding			= null;
	/**
	 * When non-null, an empty request URL resolves to the default URL with the options' trCode
	 * appended; this field's own value is never added to the URL.
	 */
	protected String						_resourceUpdateUri	= null;
	private int								requestState		= -1;
	
	Timer									timer				= null;
	/**
	 * When true, connect builds a new client on every call and carries the previous client's
	 * cookie store over; when false, one client is reused.
	 */
	protected boolean 						oneTimeConnectClient	= false;
	/**
	 * This flag and the two below are passed to the HttpClientWrapper constructor, so a change
	 * takes effect only for the next client built.
	 */
	protected boolean						m_useUnTrustedCert 	= false;
	protected boolean						m_sniSetupMode 		= false;
	protected boolean 						m_redirectEnabled = true;
	protected boolean 						m_useSelfTrustedCert = false;
	
	protected boolean 						mUseAsync = false;
	public BaseHttpConnection() {
		timer = null;
	}

	/**
	 * Gives the client a cookie store. A store carried over from a previous client is installed as
	 * is; otherwise cookies are rebuilt from the WebView cookie manager's string for the default
	 * URL. Each name=value pair becomes a cookie scoped to that URL's host with path '/', so
	 * 'sid=abc; lang=ko' yields sid=abc and lang=ko. When the WebView holds no cookie for the URL,
	 * the client's store is left as it was.
	 */
	private void restoreCookieStore(CookieStore _store) {		
		
		if ( _store != null ) {
			httpClient.getHttpClient().setCookieStore(_store);
		} else {
			CookieStore cookieStore = null;
			String restoredCookie = CookieManager.getInstance().getCookie(_defaultConnectionURL);
			if ( restoredCookie != null ) {
				String[] keyValuePair = restoredCookie.split(";");
				
				cookieStore = httpClient.getHttpClient().getCookieStore();
				for( String key : keyValuePair ) {
					if ( TextUtils.isEmpty(key) == false ) {
						try {
							// Splitting at the first '=' keeps values that contain '=' whole. A
							// pair with no '=' makes indexOf return -1, substring then throws, and
							// the catch skips only that pair.
							int firstEqual = key.indexOf("=");
							String cookieName = key.substring(0, firstEqual).trim();
							String cookieValue = key.substring(firstEqual+1).trim();
							
							String[] domains = _defaultConnectionURL.replaceAll("/", "").split(":");							
							
							BasicClientCookie cookie = new BasicClientCookie(cookieName, cookieValue);
					        // A malformed default URL also throws here, which drops the current
					        // pair and moves on to the next.
					        cookie.setDomain(new URL(_defaultConnectionURL).getHost());
					        
				        	cookie.setPath("/");
				        	
				        	httpClient.getHttpClient().getCookieStore().addCookie(cookie);
					        cookieStore.addCookie(cookie);
					        
					        
						} catch ( Exception e  ) {
							continue;
						}
					}						
				}
				HttpContext httpContext = new BasicHttpContext();				
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				
				// Also registers the populated store on the wrapper, in addition to the client it
				// was read from.
				httpClient.setCookieStore(cookieStore);
			}
		}
	}

	/**
	 * Copies every cookie in the client's store into the WebView cookie manager, keyed by the
	 * cookie's domain, so web content sees the same session. It does nothing unless the app config
	 * enables HTTP cookies. Any exception is printed and swallowed, so a cookie failure never
	 * stops the success handlers that call this first.
	 */
	private void pushCookiesToWebView() {
		try {
			if ( httpClient != null && AppConfigLoader.getInstance().g_bUsingHttpCookie ) {
				List<Cookie> cookies = httpClient.getHttpClient().getCookieStore().getCookies();
				if (cookies != null && !cookies.isEmpty()) {
					CookieManager cookieManager = CookieManager.getInstance();
					for ( int i = 0; i < cookies.size() ; i++ ) {
						Cookie sessionCookie = cookies.get(i);
						String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue() + "; path=" + sessionCookie.getPath();
						cookieManager.setCookie(sessionCookie.getDomain(), cookieString);
						
						CookieSyncManager.getInstance().sync();
					}	
					
					Logger.info(logTag, "// Set Cookie Count [" + cookies.size() + "]");
				}
			}
		} catch ( Exception e  ) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Performs a blocking request through a plain URLConnection, bypassing the client wrapper and
	 * its cookies. When query params are given they are written as the body, which makes an HTTP
	 * connection send a POST; otherwise it is a GET. Response lines are joined without their line
	 * breaks, so 'a' and 'b' come back as 'ab'.
	 */
	public String directUrlConnection(String url, RequestParams query, String encoding) throws IOException {
		
		// Re-decodes the URL's bytes, taken in the platform default charset, using the given
		// encoding. An unknown encoding name throws UnsupportedEncodingException before any
		// connection is opened.
		url = new String(url.getBytes(), encoding);
		String buffer = null;
		OutputStreamWriter writer = null;
		BufferedReader br = null;
		
		try {
			URL callingUrl = new URL(url);
			URLConnection urlconnection = callingUrl.openConnection();
			
			if (query != null) {
				urlconnection.setDoOutput(true);
				writer = new OutputStreamWriter(urlconnection.getOutputStream());
				writer.write(query.getParamString()); 
				writer.flush();
			}
			
			br = new BufferedReader(StreamUtils.inputStreamToReader(urlconnection.getInputStream()));
			StringBuffer sb = new StringBuffer();
			
			for (;;) {
				String data = br.readLine();
		        if (data == null)
		        	break;
		        sb.append(data);
			}
			
			buffer = sb.toString();
			Logger.info("directConnectionUrl", "directConnectionUrl[" + buffer + "]");
			
		} catch(SecurityException e){
			Logger.error("HttpConn", "네트워크 권한 없음", e);
		} finally {
			// The nested finally closes the writer even when closing the reader throws.
			try {
				if (br != null)
					br.close();
			} finally {
				if (writer != null)
					writer.close();
			}
		}
		return buffer;
	}

	/**
	 * Binary counterpart of the abstract text hook. Success handlers of the byte[] request path
	 * deliver here, and it does nothing unless overridden.
	 */
	public void getResponseData( Header[] headers, byte[] content, int key )
	{
		// Can be used when content is binary.
	}
	
	/**
	 * Receives failures reported through the onFailure variant that carries a separate error
	 * message. Unlike handlingError(int, String, int) it is not abstract, so these failures are
	 * dropped unless a subclass overrides it.
	 */
	public void handlingError(int code, String msg,	String errorMessage, int key)
	{
		// When do you want to handle net working error, override this function.
	}
	
	/**
	 * Builds header params from every key of requestHeader, adds the stored session value as a
	 * Cookie header when non-empty, moves any query string from the URL into request params, and
	 * dispatches on the options' method. Problems found before sending are reported synchronously
	 * through handlingError, and the method returns. The response arrives later through the
	 * handler, tagged with the caller's key. Only POST, GET, PUT, DELETE and PATCH are handled; a
	 * null or other method sends nothing and reports nothing.
	 */
	public synchronized void requestAndReceiveData(String query, JSONObject requestHeader, QueryParams requestParams, String encodeType, NetworkOptions params,	final int key)
	{
		QueryParams httpParams = new QueryParams( _encoding );
		Iterator<String> httpheadKeys = requestHeader.keys();
		try {
			
			if (httpheadKeys == null) {
				Logger.info(logTag, "// httpheadKeys is null");
				handlingError(9997,
							  LibDefinitions.ErrorMessages.ERROR_MSG_INTERNAL_NETWORK,
							  key);
				return;
			}
			// Insert header information into the httpParams.
			while (httpheadKeys.hasNext()) {
				String httpHeadKey = httpheadKeys.next();
				httpParams.put(httpHeadKey, requestHeader.getString(httpHeadKey));
			}
			
			String sessionKey = AppUtils.getVariable(AppUtils.getSessionKey(m_context), true);
			if( !TextUtils.isEmpty(sessionKey) ) {
				httpParams.put("Cookie", sessionKey);
			}
			
			int position = query.indexOf("?");
			
			if ( position > -1 ) {
				String urlWithoutQuery = query.substring(0, position);
				String queryString = query.substring(position+1);
				if ( query.length() > position ) {
					if ( requestParams == null ) {
						requestParams = new QueryParams(queryString, _encoding);
					} else {						
						if ( queryString != null ) {
							requestParams.parseParamString(queryString);
						}
					}
				}
				query = urlWithoutQuery;
			}
			
			if ( query.trim().equals("") ) {
				query = _defaultConnectionURL;
				if ( _resourceUpdateUri != null && params.trCode != null ) {					
					query += params.trCode;					 
				} 
			}
			
			if (query.indexOf("http://") < 0 && query.indexOf("https://") < 0) {
				handlingError(9994, 
							  LibDefinitions.ErrorMessages.ERROR_MSG_URL_ERROR,
					  		  key);
				return;
			}
		} catch ( Exception e ) {
			Logger.printTrace(e);
			handlingError(9997,
						  LibDefinitions.ErrorMessages.ERROR_MSG_INTERNAL_NETWORK,
						  key);
			return;
		}
		
		final QueryParams tmpParams = requestParams;
		int timeOutTime = params.timeOut;
		
		// -1 means use the instance timeout. With options timeOut -1 and _timeout 30000 the client
		// gets 30000; any other value, 0 included, is used as given.
		if( timeOutTime == -1 )
			timeOutTime = _timeout;
		
		httpClient.setTimeout(timeOutTime);
		
		// Copied into a final local so the anonymous handlers can log the timeout that was
		// actually applied.
		final int savedTimeout = timeOutTime;
		
		if( params.method != null && params.method.equals("POST") )
		{
			// Every method branch builds the same handler, and each of its callbacks resets
			// requestState to -1. On success the handler copies cookies to the WebView, passes
			// headers and body to getResponseData, then records the response headers through
			// AppUtils.setCookie. If the subclass hook throws, the exception is logged and
			// setCookie is skipped.
			httpClient.post(query, httpParams, tmpParams, encodeType,
                    new TextResponseHandler(_encoding)
                    {
						@Override
						void handleResponseBody(HttpResponse response) {
							requestState	= -1;

							// Raw responses go to handlingError(HttpResponse, int), which does
							// nothing unless overridden.
							handlingError(response, key);
						}
						
						@Override
						public void onFailure(int statusCode, Throwable e, String errorMessage) {
							Logger.info(logTag, "//POST Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");

							requestState	= -1;
							handlingError(statusCode, e.getLocalizedMessage(), errorMessage, key);
						}                    	
                    	                    
						@Override
						public void onFinish() {
							requestState	= -1;
						}
						
						@Override
						public void onSuccess(Header[] headers, String content){
							requestState	= -1;
							
							try {
								pushCookiesToWebView();
								getResponseData(headers, content, key);
								AppUtils.setCookie(headers);
							}catch(Exception e){
								Logger.printTrace(e);
							}
						}
						
						@Override
						public void onFailure(int statusCode, Throwable e) {
							Logger.info(logTag, "//POST Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
	
							requestState = -1;
							// The variant without a separate error message goes to the abstract
							// handlingError, so every subclass receives these failures.
							handlingError(statusCode, e.getLocalizedMessage(), key);
						}
    				});
		}
		else if( params.method != null && params.method.equals("GET") )
		{
			httpClient.get(query, httpParams, tmpParams, encodeType,
                    new TextResponseHandler(_encoding)
                    {
						@Override
						void handleResponseBody(HttpResponse response) {
							requestState	= -1;

							handlingError(response, key);
						}                    	
                    	
						@Override
						public void onFailure(int statusCode, Throwable e, String errorMessage) {
							Logger.info(logTag, "//GET Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
							
							requestState	= -1;
							handlingError(statusCode, e.getLocalizedMessage(), errorMessage, key);
						}                    	
                    	                    
						@Override
						public void onFinish() {
							requestState	= -1;
						}
						
						@Override
						public void onSuccess(Header[] headers, String content){
							requestState	= -1;
							try {
								pushCookiesToWebView();
								getResponseData(headers, content, key);
								AppUtils.setCookie(headers);
							}catch(Exception e){
								Logger.printTrace(e);
							}

						}
						
						@Override
						public void onFailure(int statusCode, Throwable e) {
							Logger.info(logTag, "//GET Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
							requestState = -1;
							handlingError(statusCode, e.getLocalizedMessage(), key);
						}
    				});
		}
		else if( params.method != null && params.method.equals("PUT") )
		{
			httpClient.put(query, httpParams, tmpParams, encodeType,
            				new TextResponseHandler(_encoding)
            				{
			
			@Override
			void handleResponseBody(HttpResponse response) {
				requestState	= -1;
				handlingError(response, key);
			}                    	
			
			@Override
			public void onFailure(int statusCode, Throwable e, String errorMessage) {
				Logger.info(logTag, "//PUT Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
				
				requestState	= -1;
				handlingError(statusCode, e.getLocalizedMessage(), errorMessage, key);
			}                    	
			                    
			@Override                    	
			public void onFinish() {
				requestState	= -1;
			}
			
			@Override
			public void onSuccess(Header[] headers, String content){
				requestState	= -1;
				
				try {
					pushCookiesToWebView();
					getResponseData(headers, content, key);
					AppUtils.setCookie(headers);
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e) {
				Logger.info(logTag, "//PUT Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
				requestState = -1;
				handlingError(statusCode, e.getLocalizedMessage(), key);
			}
            				});
		}
		else if( params.method != null && params.method.equals("DELETE") )
		{
			httpClient.delete(query, httpParams, tmpParams, encodeType,
							  new TextResponseHandler(_encoding)
							  {
				@Override
				void handleResponseBody(HttpResponse response) {
					requestState	= -1;
					handlingError(response, key);
				}
				
				@Override
				public void onFailure(int statusCode, Throwable e, String errorMessage) {
					// Log lines in this branch and the PATCH branch carry no method tag, unlike
					// the POST, GET and PUT branches.
					Logger.info(logTag, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
					
					requestState	= -1;
					handlingError(statusCode, e.getLocalizedMessage(), errorMessage, key);
				}                    	
				
				@Override                    	
				public void onFinish() {
					requestState	= -1;
				}
				
				@Override
				public void onSuccess(Header[] headers, String content){
					requestState	= -1;
					try {
						pushCookiesToWebView();
						getResponseData(headers, content, key);
						AppUtils.setCookie(headers);
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable e) {
					Logger.info(logTag, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
					requestState = -1;
					handlingError(statusCode, e.getLocalizedMessage(), key);
				}							  	
							  });
			
		}
		else if( params.method != null && params.method.equals("PATCH") )
		{
			httpClient.patch(query, httpParams, tmpParams, encodeType,
							  new TextResponseHandler(_encoding)
							  {
											@Override
											void handleResponseBody(HttpResponse response) {
												requestState	= -1;
												handlingError(response, key);
											}
				
											@Override
											public void onFailure(int statusCode, Throwable e, String errorMessage) {
												Logger.info(logTag, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
												
												requestState	= -1;
												handlingError(statusCode, e.getLocalizedMessage(), errorMessage, key);
											}                    	
				
											@Override                    	
											public void onFinish() {
												requestState	= -1;
											}
				
											@Override
											public void onSuccess(Header[] headers, String content){
												requestState	= -1;
												try {
													pushCookiesToWebView();
													getResponseData(headers, content, key);
													AppUtils.setCookie(headers);
												}catch(Exception e){
													Logger.printTrace(e);
												}
											}

											@Override
											public void onFailure(int statusCode, Throwable e) {
												Logger.info(logTag, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
												requestState = -1;
												handlingError(statusCode, e.getLocalizedMessage(), key);
											}
							  });
			
		}
	}
	
	/**
	 * Receives the raw HttpResponse that every handler in both request paths passes from
	 * handleResponseBody; the default ignores it.
	 */
	public void handlingError(HttpResponse response, final int key)
	{
		// When do you want to handle net working error, override this function.
	}
	
	// Send binary data to server. 
	public synchronized void requestAndReceiveData(String query, JSONObject requestHeader, QueryParams requestParams, byte[] entityObject, NetworkOptions params,	final int key)
	{
		// Same URL, header and timeout preparation as the text overload, but entityObject is sent
		// as the raw body and responses are handled as bytes, which reach
		// getResponseData(Header[], byte[], int). Only POST, PUT and PATCH are handled here; GET,
		// DELETE or any other method sends nothing and reports nothing.
		QueryParams httpParams = new QueryParams( _encoding );
		Iterator<String> httpheadKeys = requestHeader.keys();
		try {
			
			if (httpheadKeys == null) {
				Logger.info(logTag, "// httpheadKeys is null");
				handlingError(9997,
							  LibDefinitions.ErrorMessages.ERROR_MSG_INTERNAL_NETWORK,
							  key);
				return;
			}
			// Insert header information into the httpParams.
			while (httpheadKeys.hasNext()) {
				String httpHeadKey = httpheadKeys.next();
				httpParams.put(httpHeadKey, requestHeader.getString(httpHeadKey));
			}
			
			// The session value, if any, is sent as a Cookie header in addition to whatever
			// cookies the client's store holds.
			String sessionKey = AppUtils.getVariable(AppUtils.getSessionKey(m_context), true);
			if( !TextUtils.isEmpty(sessionKey) ) {
				httpParams.put("Cookie", sessionKey);
			}
			
			int position = query.indexOf("?");
			
			if ( position > -1 ) {
				String urlWithoutQuery = query.substring(0, position);
				String queryString = query.substring(position+1);
				if ( query.length() > position ) {
					if ( requestParams == null ) {
						requestParams = new QueryParams(queryString, _encoding);
					} else {
						if ( queryString != null ) {
							requestParams.parseParamString(queryString);
						}
					}
				}
				query = urlWithoutQuery;
			}
			
			if ( query.trim().equals("") ) {
				query = _defaultConnectionURL;
				if ( _resourceUpdateUri != null && params.trCode != null ) {
					query += params.trCode;
				}
			}
			
			if (query.indexOf("http://") < 0 && query.indexOf("https://") < 0) {
				handlingError(9994, 
							  LibDefinitions.ErrorMessages.ERROR_MSG_URL_ERROR,
					  		  key);
				return;
			}
		} catch ( Exception e ) {
			Logger.printTrace(e);
			handlingError(9997,
						  LibDefinitions.ErrorMessages.ERROR_MSG_INTERNAL_NETWORK,
						  key);
			return;
		}
		
		final QueryParams tmpParams = requestParams;
		int timeOutTime = params.timeOut;
		
		if( timeOutTime == -1 )
			timeOutTime = _timeout;
		
		httpClient.setTimeout(timeOutTime);
		
		final int savedTimeout = timeOutTime;
		
		if( params.method != null && params.method.equals("POST") )
		{
			// entityObject takes the argument slot that the text path fills with encodeType.
			httpClient.post(query, httpParams, tmpParams, entityObject,
            				new BinaryResponseHandler(_encoding)
            				{
			@Override
			void handleResponseBody(HttpResponse response) {
				requestState	= -1;
				handlingError(response, key);
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, String errorMessage) {
				Logger.info(logTag, "//POST Received data is failed error code[" + statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
				
				requestState	= -1;
				handlingError(statusCode, error.getLocalizedMessage(), errorMessage, key);
			}                    	
            	                    
			@Override
			public void onFinish() {
				requestState	= -1;
			}

			@Override
			public void onSuccess(Header[] headers, byte[] response) {
				requestState = -1;
				try {
					pushCookiesToWebView();
					// Binary bodies go to the non-abstract getResponseData overload, so a subclass
					// that does not override it discards them.
					getResponseData(headers, response, key);
					AppUtils.setCookie(headers);
				} catch (Exception e) {
					Logger.printTrace(e);
				}									
			}
						
			@Override
			public void onFailure(int statusCode, Throwable error) {
				Logger.info(logTag, "//POST Received data is failed error code[" + statusCode + "], message[" + error.getLocalizedMessage() + "], time out[" + savedTimeout + "]");

				requestState = -1;
				handlingError(statusCode, error.getLocalizedMessage(), key);
			}
            				});
		}
		else if( params.method != null && params.method.equals("PUT") )
		{
			httpClient.put(query, httpParams, tmpParams, entityObject,
            				new BinaryResponseHandler(_encoding)
            				{
			
			@Override
			void handleResponseBody(HttpResponse response) {
				requestState	= -1;
				handlingError(response, key);
			}                    	
			
			@Override
			public void onFailure(int statusCode, Throwable e, String errorMessage) {
				Logger.info(logTag, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
				
				requestState	= -1;
				handlingError(statusCode, e.getLocalizedMessage(), errorMessage, key);
			}                    	
			                    
			@Override                    	
			public void onFinish() {
				requestState	= -1;
			}
			
			@Override
			public void onSuccess(Header[] headers, byte[] response){
				requestState	= -1;
				
				try {
					pushCookiesToWebView();
					getResponseData(headers, response, key);
					AppUtils.setCookie(headers);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable e) {
				Logger.info(logTag, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
				requestState = -1;
				handlingError(statusCode, e.getLocalizedMessage(), key);
			}
            				});
		}
		else if( params.method != null && params.method.equals("PATCH") )
		{
			httpClient.patch(query, httpParams, tmpParams, entityObject,
            				new BinaryResponseHandler(_encoding)
            				{
				@Override
				void handleResponseBody(HttpResponse response) {
					requestState	= -1;
					handlingError(response, key);
				}
			
				@Override
				public void onFailure(int statusCode, Throwable e, String errorMessage) {
					Logger.info(logTag, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
					
					requestState	= -1;
					handlingError(statusCode, e.getLocalizedMessage(), errorMessage, key);
				}                    	
			                    
				@Override                    	
				public void onFinish() {
					requestState	= -1;
				}
				
				@Override
				public void onSuccess(Header[] headers, byte[] response){
					requestState	= -1;
					
					try {
						pushCookiesToWebView();
						getResponseData(headers, response, key);
						AppUtils.setCookie(headers);
					}catch(Exception e){
						Logger.printTrace(e);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Throwable e) {
					Logger.info(logTag, "// Received data is failed error code[" + statusCode + "], message[" + e.getLocalizedMessage() + "], time out[" + savedTimeout + "]");
					requestState = -1;
					handlingError(statusCode, e.getLocalizedMessage(), key);
				}
            				});
		}
	}
	
	/**
	 * Prepares the client before a request and reports whether the network is available. With no
	 * network it reports 9996, calls the subclass's disconnect and returns false without touching
	 * the client.
	 */
	public synchronized boolean connect(int key)
	{
		if( AppUtils.isAvailableNetwork() == false )
		{
			handlingError(9996,
						  LibDefinitions.ErrorMessages.ERROR_MSG_CANT_FIND_NETWORK,
						  key);
			disconnect();
			return false;
		}
		
		CookieStore _store = null;
		
		// Reuse mode: an existing client keeps its own store, which restoreCookieStore installs
		// again. Only the first call creates a client and fills its cookies from the WebView.
		if ( oneTimeConnectClient == false ) {
			if ( httpClient != null ) {
				Logger.verbose(logTag, "// Network connection pool is already created");
				_store = httpClient.getHttpClient().getCookieStore();
			} else {
				httpClient	= new HttpClientWrapper(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled, mUseAsync);
			}
		} else {
			// One-time mode: the current client is replaced, but its cookie store is carried over
			// to the new one so session cookies survive the rebuild.
			if ( httpClient != null ) {
				Logger.verbose(logTag, "// Network connection pool is already created");
				_store = httpClient.getHttpClient().getCookieStore();
				httpClient = null;
			}
			httpClient = new HttpClientWrapper(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled, mUseAsync);
			// Tells the new client's connection pool to close connections that have been idle for
			// more than one minute.
			httpClient.getHttpClient().getConnectionManager().closeIdleConnections(1, TimeUnit.MINUTES);
		}
		
		restoreCookieStore(_store);

		return true;
	}
	
	// When do you connect all the logics must be implemented
	public abstract void disconnect();

	protected void enableRedirectHandler( boolean redirectEnabled ) {
		m_redirectEnabled = redirectEnabled;
	}
	
	/**
	 * Sends a POST with a handler the caller supplies, creating a client on first use without the
	 * network check or cookie filling that connect performs. params goes in the argument slot that
	 * requestAndReceiveData fills with header values, and no request params are sent.
	 */
	public void extendRequestAndReceiveData( String url, QueryParams params, String encodeType, TextResponseHandler responseHandler ) {
		if ( httpClient == null ) {
			httpClient = new HttpClientWrapper(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled, mUseAsync);
		}
		
		httpClient.post(url, params, null, encodeType, responseHandler);		
	}
	
	public String getConnectionUrl() {
		return _defaultConnectionURL;
	}
	
	/**
	 * Returns null before the first connect or after netDisconnect; getHttpContext below follows
	 * the same rule.
	 */
	public DefaultHttpClient getHttpClient() {
		if (httpClient != null) {
			return httpClient.getHttpClient();
		} else {
			return null;
		}

	}
	
	public HttpContext getHttpContext () {
		if (httpClient != null) {
			return httpClient.getHttpContext();
		} else {
			return null;
		}
	}
	
	public abstract void getResponseData( Header[] headers, String content, int key );
	
	public abstract void handlingError(int code, String errorMessage, int key);
	
	/**
	 * Stores the connection settings only while no default URL is set, so later calls are ignored;
	 * resetConnectionUrl changes the URL after that.
	 */
	public void initFoundationInfo(String http_resourceUrl, String http_agent, int http_timeout, String http_encoding, String http_resourceUpdateUri)
	{
		if( _defaultConnectionURL == null )
		{
			_defaultConnectionURL	= http_resourceUrl;
			_agent	= http_agent;
			_timeout	= http_timeout;
			_encoding	= http_encoding;
			_resourceUpdateUri = http_resourceUpdateUri;
		}
	}

	/**
	 * Closes and drops the client. The next connect then builds a new one and, with no store to
	 * carry over, fills its cookies from the WebView again.
	 */
	public void netDisconnect() {
		if ( httpClient != null ) {
			httpClient.disconnect();
			httpClient = null;
		}		
	}
	
	public abstract void requestData( String connectionUrl, PacketBuffer buffer, String encoding, Object object, NetworkOptions params);
	
	public abstract String setRequestData( JSONObject httpHead, PacketBuffer buffer, NetworkOptions params, int key );
	
	public abstract JSONObject setRequestHeader( String param, int key, NetworkOptions options);

	public abstract JSONObject setRequestHttpHeader(final String url, final NetworkOptions networkOption, final int key);

	
	/**
	 * Changes the URL used for empty request URLs and for cookie filling; only clients built after
	 * this call receive the new URL in their constructor.
	 */
	public void resetConnectionUrl( String url ) {
		_defaultConnectionURL = url;
	}
	
	/**
	 * The context is used to look up the session value that each request adds as a Cookie header.
	 */
	protected void setContext( Context context ) {
		m_context = context;
	}
	
	/**
	 * As with the other client flags, this affects only clients built after the call.
	 */
	protected void setUpSniMode( boolean enable ) {
		m_sniSetupMode = enable;
	}
}
