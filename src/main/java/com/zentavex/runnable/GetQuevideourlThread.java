/*
 * Fetches, on its own thread, the video URL for one question number from a SOAP web service and
 * posts it to a Handler. The handler and question number must be set, by the constructor or the
 * setters, before start. run builds a request carrying "qno", calls SoapUtil.callWebService and
 * sends the reply text as msg.obj with what set to 291.
 */
package com.zentavex.runnable;

import android.os.Handler;
import android.os.Message;

import com.zentavex.util.SoapUtil;

import org.ksoap2.serialization.SoapObject;

public class GetQuevideourlThread extends Thread {
	private Handler handler;
	private String questionno;

	public GetQuevideourlThread(Handler handler,String questionno) {
		this.handler = handler;
		this.questionno=questionno;
	}

	public GetQuevideourlThread() {
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public String getQuestionno() {
		return questionno;
	}

	public void setQuestionno(String questionno) {
		this.questionno = questionno;
	}

	public void run() {
		String methodName = "GetVideoUrlByQno";
		String soapAction = "http://203.0.113.1/"+methodName;
		// The reply value is read from the property named after the method plus "Result", so for
		// "GetVideoUrlByQno" it is "GetVideoUrlByQnoResult".
		String respMethod=methodName+"Result";
		SoapObject request = new SoapObject("http://203.0.113.1/", methodName);
		request.addProperty("qno", questionno);
		SoapObject resp=SoapUtil.callWebService(request, "http://video1.example:881/service1.asmx", soapAction);
		Message msg=Message.obtain();
		msg.what = 291;
		msg.obj=resp.getProperty(respMethod).toString();
		handler.sendMessage(msg);
	}
}
