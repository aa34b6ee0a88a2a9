/* Stand-in for ksoap2-android's AndroidHttpTransport (ksoap2 is not served): POSTs a SOAP 1.1
 * envelope with its SOAPAction header and parses the answer into the envelope. */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AndroidHttpTransport {
	/**
	 * This flag has no effect in this stub. In ksoap2, setting it keeps the request and response
	 * XML in requestDump and responseDump.
	 */
	public boolean debug;
	private String url;

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		OutputStream out = connection.getOutputStream();
		XmlSerializer xs = factory.newSerializer();
		xs.setOutput(out, "UTF-8");
		envelope.write(xs);
		out.close();
		// a soap:Fault comes with code 500
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		XmlPullParser xp = factory.newPullParser();
		xp.setInput(in, "UTF-8");
		try {
			envelope.parse(xp);
		} finally {
			in.close();
		}
	}
}
