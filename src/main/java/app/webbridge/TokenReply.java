/*
 * Runs on the UI thread to answer a getToken call: code 1 with the token payload when the cached
 * token is non-empty, otherwise code 2 with null.
 */
package app.webbridge;

import org.json.JSONObject;

public class TokenReply implements Runnable{
	public final TokenListener listener;
	public final JSONObject payload;

	public TokenReply(TokenListener listener, JSONObject payload) {
		this.listener = listener;
		this.payload = payload;
	}

	@Override
	public void run() {
		if(listener.webBridge.fcmToken != null && !"".equals(listener.webBridge.fcmToken)) {
			listener.webBridge.sendCallback(listener.callbackId, 1, payload);
		} else {
			listener.webBridge.sendCallback(listener.callbackId, 2, null);
		}
	}
}
