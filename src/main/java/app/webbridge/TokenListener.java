package app.webbridge;

import android.util.Log;

import c.c.a.b.n.c_2;
import c.c.a.b.n.h;
import c.c.d.l.a_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 토큰 취득 callback
 */
public class TokenListener implements c_2<a_2> {

	public final WebBridge webBridge;
	public final String callbackId;

	public TokenListener(WebBridge webBridge, String callbackId) {
		this.webBridge = webBridge;
		this.callbackId = callbackId;
	}

	/*
	 * 웹 js 로 전달하는 형식 {token: [TOKEN_STRING] , os: A }
	 *
	 * jappinf.callbackFn(callbackID,객체 타입);
	 * */
	@Override
	public void a(h<a_2> task) {
		JSONObject tempObj = new JSONObject();

		try {
			if (!task.d()) {
				Log.e("getInstanceId failed", task.a().toString());
				return;
			}
			webBridge.fcmToken = task.b().a();

			Log.d("===== token ===== ", webBridge.fcmToken);

			tempObj.put("token", webBridge.fcmToken);
			tempObj.put("os", "A");

			webBridge.webView.post(new TokenReply(this,tempObj));
		} catch (JSONException e) {
			Log.e("!!! JSONException !!!", "JSONException");
		}
	}
}
