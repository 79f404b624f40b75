/*
 * Holds HTTP query parameters as string key/value pairs in a concurrent map and turns them into a
 * form-encoded request body or an encoded query string, using the charset given at construction or
 * UTF-8 by default.
 */
package client.android.library.core.networks.http;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import app.util2.Logger;

/**
 * HTTP 요청에 사용되는 Query String 파라미터를 관리한다.
 * 각 파라미터에 대해 Key/Value 값을 가지며 기본 charset은 'UTF-8'로 한다.
 */
public class QueryParams {

	// 쿼리 스트링 파라미터를 담은 Map 객체
	private ConcurrentHashMap params;

	// Char Set
	private String charset="UTF-8";

	/**
	 * Entries come out in the map's iteration order, not the order they were put in; keys and
	 * values are cast to String.
	 */
	private List toPairList(){
		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
		for(Iterator entries = params.entrySet().iterator();entries.hasNext();){
			Map.Entry entry = (Map.Entry)entries.next();
			nameValuePairs.add( new BasicNameValuePair( (String)entry.getKey(), (String)entry.getValue() ) );
		}
		return nameValuePairs;
	}

	private void initParams(){
		params = new ConcurrentHashMap();
	}

	public QueryParams() {
		initParams();
	}

	public QueryParams(String encoding)	{
		initParams();
		charset = encoding;
	}

	public QueryParams(String paramString, String encoding)	{
		initParams();
		charset = encoding;
		parseParamString(paramString);	
	}

	public Object get(String key){
		return params.get(key);
	}

	/**
	 * Returns null when the charset name is not supported, so callers must check before sending.
	 */
	public HttpEntity getEntity(){
		try {
			return new UrlEncodedFormEntity(toPairList(), charset);
		} catch (UnsupportedEncodingException e) {
			Logger.printTrace(e);
		}
		
		return null;
	}

	public Enumeration<String> getKeys(){
		return params.keys();
	}

	/**
	 * Encodes each key and value with the charset and joins pairs with '&'.
	 */
	public String getParamString(){
		return URLEncodedUtils.format(toPairList(), charset);
	}

	public int getParamsCount(){
		return params.size();
	}

	/**
	 * Splits on '&' and cuts each token at its first '='; for example "a=1&b&c=x=y" stores a→"1"
	 * and c→"x=y" and skips "b". Values are stored as given, not URL-decoded, and a repeated key
	 * keeps its last value. A null string causes an exception that is logged.
	 */
	public void parseParamString(String paramString){
		try{
			StringTokenizer st = new StringTokenizer(paramString, "&");
			String param = null;
			String key = null;
			String value = null;

			while(st.hasMoreTokens()){
				param = st.nextToken();
	
				if(param.indexOf('=')>-1){
					key = param.substring(0,param.indexOf('='));
					value = param.substring(param.indexOf('=')+1);
					params.put(key,value);
				}
			}
		}catch(Exception e)	{
			Logger.printTrace(e);
		}
	}

	/**
	 * ConcurrentHashMap rejects null keys and values with a NullPointerException.
	 */
	public void put(String key,String value){
		params.put(key,value);	
	}

	public void remove(String key){
		params.remove(key);
	}
}
