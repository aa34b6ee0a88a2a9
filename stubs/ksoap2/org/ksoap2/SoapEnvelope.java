/* Stand-in for ksoap2-android's SoapEnvelope (ksoap2 is not served): only the members LifePass uses. */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public Object bodyOut;
	public String encodingStyle;

	// only SOAP 1.1 is written
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
