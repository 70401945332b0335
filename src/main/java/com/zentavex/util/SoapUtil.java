/*
 * Wraps one ksoap2 call: the request becomes the envelope's outgoing body and the reply body is
 * returned.
 */
package com.zentavex.util;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 调用WebService
 */
public class SoapUtil {

	/**
	 * 调用WebService，返回应答的body对象；调用失败时返回null
	 */
	public static SoapObject callWebService(SoapObject request, String url, String soapAction) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope();
		envelope.bodyOut = request;
		try {
			new HttpTransportSE(url).call(soapAction, envelope);
			// The cast sits inside the try, so a reply body that is not a SoapObject also comes
			// back as null, just as network errors do.
			return (SoapObject) envelope.bodyIn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
