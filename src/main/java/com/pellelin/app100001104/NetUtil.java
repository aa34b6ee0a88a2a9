/*
 * Wraps the app's HTTP and SOAP calls around one pooled Apache HttpClient, which the constructor
 * builds through getHttpClient and which executePost, executeGet and execute share. The POST and
 * GET helpers make at most three attempts in total and return the UTF-8 response body as a string,
 * or null when no attempt gets status 200 or the response has no entity. download instead opens
 * its own HttpURLConnection for a single form-encoded POST. SendRequest sends a SOAP 1.1 call
 * through ksoap2 and returns the response as text.
 */
package com.pellelin.app100001104;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class NetUtil {

	/**
	 * Built once in the constructor and reused by every HttpClient-based method, so all of them
	 * draw on the same connection pool.
	 */
	private HttpClient mHttpClient;
	private String TAG = NetUtil.class.getName();

	/**
	 * The context argument is not read; building the client here means every request method has
	 * one ready.
	 */
	public NetUtil(Context context) {
		mHttpClient = getHttpClient();
	}

	/**
	 * Sends paramsMap as a UTF-8 form body, so {"a":"1 2"} goes out as a=1+2.
	 */
	public String executePost(final String url,
			HashMap<String, String> paramsMap) {
		List<NameValuePair> params = new CopyOnWriteArrayList<NameValuePair>();
		for (Iterator<Entry<String, String>> iter = paramsMap.entrySet()
				.iterator(); iter.hasNext();) {
			Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			params.add(new BasicNameValuePair(key, val));

		}
		// Counts failed attempts of both kinds, non-200 statuses and IOExceptions, so the two
		// loops together stop after three attempts.
		int retryCount = 0;
		String result = null;
		while (true) {
			try {
				// A fresh HttpPost is built on each pass because an aborted request cannot be
				// executed again. For example, a 500, then an IOException, then a 500 uses up all
				// three attempts, and the method returns null.
				while (retryCount < 3) {
					HttpPost request = new HttpPost(url);
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse response = mHttpClient.execute(request);
					int code = response.getStatusLine().getStatusCode();
					if (HttpStatus.SC_OK != code) {
						retryCount++;
						// Aborting releases the pooled connection without reading the error body,
						// so retries do not run out of connections.
						request.abort();
						Log.e(TAG, url + " code:" + code + " ERROR!");
						continue;
					}
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						result = EntityUtils.toString(entity,"UTF-8");
						// Consuming the entity returns its connection to the pool.
						entity.consumeContent();
					}
					break;
				}
				// Reached after a success or once three attempts have failed; in the second case
				// result is still null.
				return result;
			} catch (IOException e) {
				// Control returns to the outer loop, which re-enters the inner loop only while
				// attempts remain; otherwise it goes straight to the return.
				retryCount++;
				Log.e(TAG, url + " ERROR! " + e.getMessage());
			}
		}
	}

	
	/**
	 * Posts data as the single form field param and returns the body, or an empty string on a
	 * non-200 status or any exception. Lines are joined without separators, so a body of "a" and
	 * "b" on two lines comes back as "ab".
	 */
	public String download(String _url,String data) {
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		try {
                // Encodes the value so characters such as & or = cannot split the form field.
                String str = "param="+URLEncoder.encode(data, "utf-8");
    
			URL url = new URL(_url);
			HttpURLConnection connection = (HttpURLConnection) url
                      .openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
                       connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                       OutputStream outstream = connection.getOutputStream();
			outstream.write(str.getBytes("utf-8"));
			outstream.close();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Does the same as the map-based executePost, but with an empty form body.
	 */
	public String executePost(final String url) {

		List<NameValuePair> params = new CopyOnWriteArrayList<NameValuePair>();

		int retryCount = 0;
		String result = null;
		while (true) {
			try {
				while (retryCount < 3) {
					HttpPost request = new HttpPost(url);
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse response = mHttpClient.execute(request);
					int code = response.getStatusLine().getStatusCode();
					if (HttpStatus.SC_OK != code) {
						retryCount++;
						request.abort();
						Log.e(TAG, url + " code:" + code + " ERROR!");
						continue;
					}
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						result = EntityUtils.toString(entity,"UTF-8");
						entity.consumeContent();
					}
					break;
				}
				return result;
			} catch (IOException e) {
				retryCount++;
				Log.e(TAG, url + " ERROR! " + e.getMessage());
			}
		}
	}	
	 
    /**
     * Builds a query string from paramsMap and applies the same three-attempt retry as
     * executePost.
     */
    public String executeGet(String url,HashMap<String, String> paramsMap){  
    	String result = null;
    	String param = "";
        for(Iterator<Entry<String, String>> iter = paramsMap.entrySet().iterator(); iter.hasNext();){  
               Entry<String, String> entry = iter.next();  
               // Each pair is prefixed with &, so {a:"1 2", b:"x"} gives "&a=1%202&b=x".
               param += "&" + Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue());  
        }
        if(!param.equals("")){  
               // Turns only the leading & into ?, which gives "?a=1%202&b=x". An empty map leaves
               // the URL unchanged.
               param = param.replaceFirst("&", "?");  
               url += param;  
        }  
        Log.e(TAG, url);
        int retryCount = 0;
		while (true) {
			try {
				while (retryCount < 3) {
					HttpGet request = new HttpGet(url);
					HttpResponse response = mHttpClient.execute(request);
					int code = response.getStatusLine().getStatusCode();
					if (HttpStatus.SC_OK != code) {
						retryCount++;
						request.abort();
						Log.e(TAG, url + " code:" + code + " ERROR!");
						continue;
					}
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						result = EntityUtils.toString(entity,"UTF-8");
						entity.consumeContent();
					}
					break;
				}
				return result;
			} catch (IOException e) {
				retryCount++;
				Log.e(TAG, url + " ERROR! " + e.getMessage());
			}
		}
    } 

	public HttpResponse execute(String url) {
		return execute(url, 0);
	}

	/**
	 * Makes one GET attempt with no retry, and returns null on IOException. The caller gets the
	 * raw response and must consume its entity so the pooled connection is released.
	 */
	public HttpResponse execute(String url, long startPoint) {
		HttpGet request = new HttpGet(url);
		HttpResponse response = null;
		if (startPoint > 0) {
			// A startPoint of 1024 sends "Range: bytes=1024-", which asks for the rest of the
			// resource from that offset. A startPoint of 0 requests the whole resource.
			request.addHeader("Range", "bytes=" + startPoint + "-");
		}
		try {
			response = mHttpClient.execute(request);
		} catch (IOException e) {
			Log.e(TAG, url + " execute error :" + e.getMessage());
		}
		return response;
	}

	/**
	 * Configures a thread-safe pool so that several threads can share mHttpClient.
	 */
	private HttpClient getHttpClient() {

		HttpParams mHttpParams = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(mHttpParams, true);
		// Connection and socket timeout of 115 seconds.
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 115000);
		HttpConnectionParams.setSoTimeout(mHttpParams, 115000);
		HttpConnectionParams.setSocketBufferSize(mHttpParams, 8192);
		// Redirects are not followed, so a 3xx response counts as a non-200 failure in the retry
		// loops.
		HttpClientParams.setRedirecting(mHttpParams, false);
		// Each host is limited to 20 pooled connections, and the pool to 1000 in total. A request
		// waits up to 115 seconds for a free connection.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
		connPerRoute.setDefaultMaxPerRoute(20);
		ConnManagerParams.setMaxConnectionsPerRoute(mHttpParams, connPerRoute);
		ConnManagerParams.setTimeout(mHttpParams, 115000);
		ConnManagerParams.setMaxTotalConnections(mHttpParams, 1000);
		HttpProtocolParams.setContentCharset(mHttpParams, HTTP.UTF_8);
		 HttpProtocolParams.setUserAgent(mHttpParams,
		 "Apache-HttpClient/Android");
		HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));
		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				mHttpParams, schemeRegistry);
		return new DefaultHttpClient(cm, mHttpParams);
	}
	
	 /**
	  * Returns the response as text, or "" if the transport fails, the XML cannot be parsed, or
	  * the server replies with a SOAP fault.
	  */
	 public String SendRequest(final String soapAction, final SoapObject request, final String URL){ 
			String result = "";	  
		
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                 SoapEnvelope.VER11); 
       envelope.bodyOut = request;
       //设置是否调用的是.Net开发的Web Service   
       envelope.dotNet = true;
   	// The envelope's encoding style is set to the UTF-8 charset name.
   	envelope.encodingStyle = HTTP.UTF_8;
       
       //等价于envelope.bodyOut = request;   
       envelope.setOutputSoapObject(request);   
       
       AndroidHttpTransport ht = new AndroidHttpTransport(URL);   
       ht.debug = false;
       // Registering Base64 marshalling lets byte[] properties in request be serialized.
       new MarshalBase64().register(envelope); // 注册对base64类型数据的处理
       //使用call方法调用WebService方法   
       try { 
               ht.call(soapAction, envelope);            
       } catch (IOException e) {   
               e.printStackTrace();   
               return result;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return result;
		}   
       //使用getResponse方法获得WebService方法的返回结果   
       try {   
               // Reached only if the call succeeded. A SoapFault leaves result as "".
               result = envelope.getResponse().toString();   
       } catch (SoapFault e) {   
               e.printStackTrace();   
       } 
       return result;
	 }	    
	 
}
