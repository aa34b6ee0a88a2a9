/* Stand-in for ksoap2-android's SoapSerializationEnvelope (ksoap2 is not served): writes the request
 * from bodyOut and reads the answer's first value, or its soap:Fault. */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public boolean dotNet;
	boolean base64;
	private Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * In this stub the answer's first value comes back as a plain String, or null. ksoap2 returns
	 * a SoapPrimitive or SoapObject instead. In both, a parsed soap:Fault is thrown.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		return bodyIn;
	}

	// .NET services take the values in the method's namespace
	public void write(XmlSerializer xs) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		String ns = dotNet ? request.namespace : "";
		xs.startDocument("UTF-8", null);
		xs.setPrefix("soap", ENV);
		xs.startTag(ENV, "Envelope");
		if (encodingStyle != null) {
			xs.attribute(ENV, "encodingStyle", encodingStyle);
		}
		xs.startTag(ENV, "Body");
		xs.setPrefix(dotNet ? "" : "n0", request.namespace);
		xs.startTag(request.namespace, request.name);
		for (Map.Entry<String, Object> p : request.properties.entrySet()) {
			Object value = p.getValue();
			xs.startTag(ns, p.getKey());
			xs.text(base64 && value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value));
			xs.endTag(ns, p.getKey());
		}
		xs.endTag(request.namespace, request.name);
		xs.endTag(ENV, "Body");
		xs.endTag(ENV, "Envelope");
		xs.endDocument();
	}

	public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
		find(xp, "Body");
		xp.nextTag();
		if (xp.getName().equals("Fault")) {
			find(xp, "faultstring");
			bodyIn = new SoapFault(xp.nextText());
		} else {
			bodyIn = xp.nextTag() == XmlPullParser.START_TAG ? xp.nextText() : null;
		}
	}

	private static void find(XmlPullParser xp, String name) throws IOException, XmlPullParserException {
		while (xp.next() != XmlPullParser.START_TAG || !name.equals(xp.getName())) {
			if (xp.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("no " + name + " in the answer");
			}
		}
	}
}
