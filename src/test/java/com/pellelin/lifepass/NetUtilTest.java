package com.pellelin.lifepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The calls of both packages' NetUtil
@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<>();

	/**
	 * SendRequest fits this shape in both classes, so one loop can call either.
	 */
	interface Soap {
		String send(String soapAction, SoapObject request, String url);
	}

	@Test
	public void httpCalls() throws Exception {
		NetUtil net = new NetUtil(app);
		com.pellelin.app100001104.NetUtil old = new com.pellelin.app100001104.NetUtil(app);
		// The target types pick the one- and two-argument executePost overloads, so each class is
		// checked in the same order.
		httpCalls(net::executePost, net::executePost, net::executeGet, net::download, net::execute);
		httpCalls(old::executePost, old::executePost, old::executeGet, old::download, old::execute);
	}

	private void httpCalls(BiFunction<String, HashMap<String, String>, String> post, Function<String, String> emptyPost,
			BiFunction<String, HashMap<String, String>, String> get, BiFunction<String, String, String> download,
			BiFunction<String, Long, HttpResponse> execute) throws Exception {
		HashMap<String, String> form = new HashMap<>();
		// A space and an ampersand show the two encodings. Form bodies give pass+word%26more, and
		// the query string gives pass%20word%26more.
		form.put("name", "pass word&more");
		got.clear();
		HttpServer server = Host.serve(0, got, request -> "ok");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/net";
		assertEquals("ok", post.apply(url, form));
		assertEquals("ok", emptyPost.apply(url));
		assertEquals("ok", get.apply(url, form));
		// download sends its string as the form field param, as the fourth recorded line shows.
		assertEquals("ok", download.apply(url, "pass word&more"));
		// Offset 0 sends no Range header, which is recorded as null, and offset 5 sends bytes=5-.
		// Consuming each entity reads its body out.
		execute.apply(url, 0L).getEntity().consumeContent();
		execute.apply(url, 5L).getEntity().consumeContent();
		assertEquals(Arrays.asList("POST /net null name=pass+word%26more", "POST /net null ", "GET /net?name=pass%20word%26more null ",
				"POST /net null param=pass+word%26more", "GET /net null ", "GET /net bytes=5- "), got);
		server.stop(0);
		// an answer of 500 is tried 3 times
		got.clear();
		server = Host.serve(0, got, request -> null);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/net";
		assertNull(post.apply(url, form));
		assertNull(emptyPost.apply(url));
		assertNull(get.apply(url, form));
		// Three calls, each tried three times against the 500 answers, give 9 recorded requests.
		// download and execute are not checked against failure here.
		assertEquals(9, got.size());
		server.stop(0);
	}

	@Test
	public void soapCalls() throws Exception {
		// a SOAP endpoint that adds the two numbers it is sent, else answers a Fault
		HttpServer server = Host.serve(0, got, request -> {
			// Pulls the a and b values from the request's XML body. A request without both makes
			// find fail, and the answer becomes a Fault.
			Matcher sum = Pattern.compile("<a>(\\d+)</a><b>(\\d+)</b>").matcher(request);
			return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + (sum.find()
					? "<AddResponse xmlns=\"http://tempuri.org/\"><AddResult>" + (Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2))) + "</AddResult></AddResponse>"
					: "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>a and b wanted</faultstring></soap:Fault>")
					+ "</soap:Body></soap:Envelope>";
		});
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/soap";
		for (Soap soap : new Soap[] { new NetUtil(app)::SendRequest, new com.pellelin.app100001104.NetUtil(app)::SendRequest }) {
			// 2 and 3 come back as the AddResult 5, returned as a string.
			assertEquals("5", soap.send("http://tempuri.org/Add", new SoapObject("http://tempuri.org/", "Add").addProperty("a", 2).addProperty("b", 3), url));
			// Without b the server answers a Fault, and both classes return an empty string rather
			// than throwing.
			assertEquals("", soap.send("http://tempuri.org/Add", new SoapObject("http://tempuri.org/", "Add").addProperty("a", 2), url));
		}
		server.stop(0);
	}
}
