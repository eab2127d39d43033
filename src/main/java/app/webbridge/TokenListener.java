/*
 * Receives the Firebase instance-id result for a getToken call, caches the token on the bridge and
 * answers the page. A failure is answered at once with code 2; a success is answered by posting a
 * TokenReply with {"token": token, "os": "A"} to the WebView.
 */
package app.webbridge;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 토큰 취득 callback
 */
public class TokenListener implements OnCompleteListener<InstanceIdResult> {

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
	public void onComplete(Task<InstanceIdResult> task) {
		JSONObject tempObj = new JSONObject();

		try {
			// A failed task answers code 2 and leaves the cached token unchanged.
			if (!task.isSuccessful()) {
				Log.e("getInstanceId failed", task.getException().toString());
				webBridge.sendCallback(callbackId, 2, null);
				return;
			}
			// The token is cached in webBridge.fcmToken, which TokenReply checks before answering.
			webBridge.fcmToken = task.getResult().getToken();

			Log.d("===== token ===== ", webBridge.fcmToken);

			tempObj.put("token", webBridge.fcmToken);
			tempObj.put("os", "A");

			webBridge.webView.post(new TokenReply(this,tempObj));
		} catch (JSONException e) {
			Log.e("!!! JSONException !!!", "JSONException");
		}
	}
}
