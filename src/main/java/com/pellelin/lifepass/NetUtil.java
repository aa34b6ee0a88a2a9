/*
 * Wraps HTTP and SOAP calls for the app around one Apache HttpClient that the constructor builds
 * once with a pooled, thread-safe connection manager. Both executePost overloads and executeGet
 * reuse that client and retry up to three times, returning the body text or null. The two execute
 * methods hand back the raw response, optionally with a byte Range. download and SendRequest
 * bypass the shared client: the first uses HttpURLConnection with one form field, the second a
 * ksoap2 transport, and both return an empty string on failure.
 */
package com.pellelin.lifepass;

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
import java.util.Map.Entry;
import java.util.Set;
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
	private String TAG = NetUtil.class.getName();
	/**
	 * Shared by every method except download and SendRequest; its ThreadSafeClientConnManager
	 * pools connections across requests made through this instance.
	 */
	private HttpClient mHttpClient = null;
	
	public NetUtil(Context context) {
		mHttpClient = getHttpClient();
	}
	
	/**
	 * Sends params as a UTF-8 url-encoded form body and returns the body of the first 200
	 * response. It returns null after three failed attempts, or when the 200 response has no
	 * entity; an empty map posts an empty form.
	 */
	public String executePost(String url, HashMap<String, String> params) {
		String result = null;
		CopyOnWriteArrayList<NameValuePair> requestlist = new CopyOnWriteArrayList<NameValuePair>();
		Set requests = params.entrySet();
		Iterator iter = requests.iterator();
		while(iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Entry<String, String> entry = (Entry<String, String>) iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			
			requestlist.add(new BasicNameValuePair(key, value));
		}
		// Any non-200 status aborts the request to release its connection and tries again, and an
		// IOException is logged and retried too. After a 200 the loop stops even if no entity came
		// back.
		for (int i = 0; i < 3; i++) {
			try {
				// A fresh HttpPost is built on each attempt, so an aborted request is never
				// executed again.
				HttpPost mHttpPost = new HttpPost(url);
				mHttpPost.setEntity(new UrlEncodedFormEntity(requestlist, HTTP.UTF_8));
				HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
				int code = mHttpResponse.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK != code) {
					mHttpPost.abort();
					Log.e(TAG, url + " code:"+ code +" ERROR!");
					continue;
				}
				
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if(null != mHttpEntity) {
					result = EntityUtils.toString(mHttpEntity, HTTP.UTF_8);
					// Consuming the entity after reading it returns the connection to the pool for
					// later calls.
					mHttpEntity.consumeContent();
				}
		        break;
		    } catch (IOException e) {
		    	Log.e(TAG, url + " ERROR! "+ e.getMessage());
		    }
		}
		return result;
	}

	/**
	 * Posts data as a single form field named param and joins the response lines with no
	 * separators, since readLine strips line breaks. A non-200 status or any exception yields an
	 * empty string, not null as in executePost.
	 */
	public String download(String _url,String data){
		URL urlRequest = null;
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try {
			// For example, data "a b" becomes "param=a+b", because URLEncoder turns spaces into
			// plus signs.
			String param = "param=" + URLEncoder.encode(data, "utf-8");
			urlRequest = new URL(_url);
			// 得到HttpURLConnection 联接对象
			HttpURLConnection httpUrlConnection = (HttpURLConnection) urlRequest.openConnection();
			// 设置主要参数
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			// 设置提交的方式
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setUseCaches(false);
			// 10000 ms gives 10 s each for connecting and reading, far shorter than the shared
			// client's 115 s.
			httpUrlConnection.setConnectTimeout(10000);
			httpUrlConnection.setReadTimeout(10000);

			// 设置提交参数
			httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = httpUrlConnection.getOutputStream();
			os.write(param.getBytes("utf-8"));
			// The body has to be fully written and closed before getResponseCode, which waits for
			// the server's reply.
			os.close();
			
			if( httpUrlConnection.getResponseCode() == 200 ) { // 验证是否已经联接
				InputStream is = httpUrlConnection.getInputStream();
				// 得到返回值，使用BufferedReader读取
				reader = new BufferedReader( new InputStreamReader( is, "UTF-8" ) );
				
				for (String line = null; (line = reader.readLine()) != null;) {
					sb.append(line);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}

	// 以空表单执行Post方法，最多重试3次
	public String executePost(String url) {
		// Same retry and release steps as the overload that takes a map, but the form is always
		// empty; returns null after three failures.
		String result = null;
		CopyOnWriteArrayList<NameValuePair> requestlist = new CopyOnWriteArrayList<NameValuePair>();		
		for (int i = 0; i < 3; i++) {
			try {
				HttpPost mHttpPost = new HttpPost(url);
				mHttpPost.setEntity(new UrlEncodedFormEntity(requestlist, HTTP.UTF_8));
				HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
				int code = mHttpResponse.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK != code) {
					mHttpPost.abort();
					Log.e(TAG, url + " code:"+ code +" ERROR!");
					continue;
				}
				
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if(null != mHttpEntity) {
					result = EntityUtils.toString(mHttpEntity, HTTP.UTF_8);
					mHttpEntity.consumeContent();
				}
		        break;
		    } catch (IOException e) {
		    	Log.e(TAG, url + " ERROR! "+ e.getMessage());
		    }
		}
		return result;
	}

	/**
	 * Appends the params as a query string and retries the GET like executePost, returning the
	 * body or null.
	 */
	public String executeGet(String url, HashMap<String, String> params) {
		String param = "";
		
		Set requests = params.entrySet();
		Iterator iter = requests.iterator();
		while(iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Entry<String, String> entry = (Entry<String, String>) iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			// Each pair adds "&key=value"; for example {a:"1", b:"x y"} builds "&a=1&b=x%20y", in
			// HashMap iteration order.
			param += "&"+Uri.encode(key)+"="+Uri.encode(value);
		}
		if(!param.equals("")) {
			// Turns only the leading "&" into "?", so the example yields url + "?a=1&b=x%20y";
			// with no params the url is left unchanged.
			param = param.replaceFirst("&", "?");
			url +=param;
		}
		
		
		
		Log.e(TAG, url);
		
		String result = null;
		// The retry, abort and consume steps match executePost.
		for (int i = 0; i < 3; i++) {
			try {
				HttpGet mHttpGet = new HttpGet(url);
				HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
				int code = mHttpResponse.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK != code) {
					mHttpGet.abort();
					Log.e(TAG, url + " code:"+ code +" ERROR!");
					continue;
				}
				
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				if(null != mHttpEntity) {
					result = EntityUtils.toString(mHttpEntity, HTTP.UTF_8);
					mHttpEntity.consumeContent();
				}
		        break;
		    } catch (IOException e) {
		    	Log.e(TAG, url + " ERROR! "+ e.getMessage());
		    }
		}
		return result;
	}

    public HttpResponse execute(String url) {
        return execute(url, 0);
    }

    /**
     * Returns the raw response, or null on IOException; the pooled connection stays leased until
     * the caller consumes the entity.
     */
    public HttpResponse execute(String url, long start) {
        HttpResponse mHttpResponse = null;
        HttpGet mHttpGet = new HttpGet(url);
        try {
        	// A start of 0 or less sends no Range. A start of 1024 adds "Range: bytes=1024-",
        	// requesting everything from byte 1024 onward.
        	if (0 < start) {
        		mHttpGet.addHeader("Range", ("bytes=" + start + "-"));
        	}
            
            mHttpResponse = mHttpClient.execute(mHttpGet);
        } catch (IOException e) {
        	Log.e(TAG, url +" execute error :"+ e.getMessage());
        }
        return mHttpResponse;
    }

	private HttpClient getHttpClient() {
		HttpParams mHttpParams = new BasicHttpParams();
		
		// 115000 ms gives 115 s for connecting and for socket reads. Redirects are not followed,
		// so a 3xx reaches the execute methods as a non-200 status and is retried.
		HttpConnectionParams.setStaleCheckingEnabled(mHttpParams, true);
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 115000);
		HttpConnectionParams.setSoTimeout(mHttpParams, 115000);
		HttpConnectionParams.setSocketBufferSize(mHttpParams, 8192);
		HttpClientParams.setRedirecting(mHttpParams, false);
		
		// 设置最大连接数
		ConnPerRouteBean mConnPerRouteBean = new ConnPerRouteBean(20);
		// Allows at most 20 connections per route and 1000 in total; waiting for a free pooled
		// connection times out after 115 s.
		mConnPerRouteBean.setDefaultMaxPerRoute(20);
		ConnManagerParams.setMaxConnectionsPerRoute(mHttpParams, mConnPerRouteBean);
		ConnManagerParams.setTimeout(mHttpParams,115000);
		ConnManagerParams.setMaxTotalConnections(mHttpParams, 1000);  
		
		HttpProtocolParams.setContentCharset(mHttpParams, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(mHttpParams, "Apache-HttpClient/Android");
		HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
		
		SchemeRegistry mSchemeRegistry = new SchemeRegistry();
		mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// Plain sockets serve http on port 80, and the default SSL socket factory serves https on
		// 443.
		mSchemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		ThreadSafeClientConnManager mThreadSafeClientConnManager = new ThreadSafeClientConnManager(mHttpParams, mSchemeRegistry);
		DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient(mThreadSafeClientConnManager, mHttpParams);
		
		return mDefaultHttpClient;
	}
	
    /**
     * Wraps request in a SOAP 1.1 envelope with the dotNet flag set and Base64 marshalling
     * registered, posts it to URL, and returns the string form of the response. An IOException or
     * an XML parse error is printed and yields "".
     */
    public String SendRequest(String soapAction,SoapObject request,String URL)
    {
    	String rsp="";
    	try{
    		SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut=request;
			envelope.dotNet=true;
			envelope.encodingStyle=HTTP.UTF_8;
			envelope.bodyOut=request;
			AndroidHttpTransport ht= new AndroidHttpTransport(URL);
			ht.debug=false;
			new MarshalBase64().register(envelope);
			ht.call(soapAction, envelope);
			try{
			// getResponse throws SoapFault when the server replies with a fault; it is caught
			// here, so rsp stays "".
			rsp = envelope.getResponse().toString();
			} catch (SoapFault e) {
				e.printStackTrace();
			}
			
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (XmlPullParserException e) {
    		e.printStackTrace();
    	}
    	
    	return rsp;
    	
    }
}
