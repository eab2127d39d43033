/*
 * Ends the app when the failed-integrity dialog is closed, by killing its own process whatever
 * button was pressed.
 */
package app.webbridge;

import android.content.DialogInterface;

/**
 * 종료버튼
 * 무결성 검증에 실패하면 웹뷰와 어플리케이션이 종료된다.
 */
public class ExitClickListener implements DialogInterface.OnClickListener {
	public ExitClickListener(AppIronVerifyTask appIronVerifyTask)
	{
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
}
