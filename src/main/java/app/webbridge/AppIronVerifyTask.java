/*
 * Runs an app integrity inspection off the UI thread while a progress dialog shows, then reports
 * the outcome. doInBackground records any AppIronException in verifyError, and onPostExecute reads
 * that field afterwards on the UI thread. The outcome depends on that field alone. On failure a
 * non-cancellable dialog offers only a close button, which ends the process through
 * ExitClickListener.
 */
package app.webbridge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import lib.integrity.client.api.AppIronException;
import lib.integrity.client.api.InspectResult;

import com.ixvivia.appiron.android.AppIron;

public class AppIronVerifyTask extends AsyncTask<Void, Void, InspectResult> {
	public Context context;
	public AppIronException verifyError;
	public ProgressDialog progressDialog;

	public AppIronVerifyTask(Context context) {
		this.context = context;
	}

	@Override
	public void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("무결성 검증 중입니다.\n잠시만 기다려 주세요...!");
		progressDialog.show();
	}

	@Override
	public InspectResult doInBackground(Void... params) {
		InspectResult result = null;

		try {
			result = AppIron.getInstance(context).inspect("https://integrity.example:9043/mobile/common/appiron.do", 30);
		} catch(AppIronException e) {
			// The error is stored rather than thrown because onPostExecute needs it after this
			// background step returns; in that case result stays null.
			verifyError = e;
		}

		return result;
	}

	@Override
	public void onPostExecute(InspectResult result) {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (verifyError != null) {
			StringBuilder sb = new StringBuilder();

			// Codes whose hundreds part is 11 get the network message. For example 1103 / 100 = 11
			// chooses the network text, while 2001 / 100 = 20 gives the general failure text.
			if(verifyError.code / 100 == 11) {
				sb.append("네트워크에 연결할 수 없습니다. 잠시 후 다시 시도해주세요.");
			} else {
				sb.append("무결성 검증에 실패했습니다.");
			}

			sb.append(String.format("\n[%d][%s]", verifyError.code, verifyError.getMessage()));

			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
			alert_confirm.setTitle("[무결성 검증 실패]");
			alert_confirm.setMessage(sb.toString());
			alert_confirm.setCancelable(false);
			alert_confirm.setPositiveButton("close", new ExitClickListener(this));
			alert_confirm.show();
		} else {
			Toast.makeText(context, "무결성 검증 완료", Toast.LENGTH_SHORT).show();
			Log.e("======= appiron =======","무결성 검증 완료");
		}
	}
}
