/*
 * Exposes native features to the page loaded in a CustomWebView. Methods marked
 * @JavascriptInterface are called from page script on a WebView background thread, and they post
 * UI work to the main thread. Results go back through sendCallback, which runs
 * jappinf.callbackFn(id, code, value) in the page, with code 1 for success and 2 for failure.
 * Keypad and certificate screens are started for a result, so their callback id waits in the
 * callbackId field. Preferences are read and written through the shared AppPrefHolder.prefs that
 * the constructor sets up.
 */
package app.webbridge;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.webview.crypto.AesCrypto;
import app.webview.crypto.SecurePrefs;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quarira.transkey.TransKeyActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.go.cyvera.g4k.mconsul.R;
import kr.go.cyvera.g4k.mconsul.activity.QRCodeScan;
import kr.go.cyvera.g4k.mconsul.activity.SubActivity;
import kr.go.cyvera.g4k.mconsul.ksw.activity.KSW_Activity_CertList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridge {
    public CustomWebView webView;
    public Context context;
    public HostActivity activity;
    /**
     * Holds the id of the latest keypad or certificate request; each new request overwrites it, so
     * only one such request can be outstanding at a time.
     */
    public String callbackId;
    /**
     * Built once and shared by showLoadingDialog and hideLoadingDialog; because it is not
     * cancellable, the back key does not close it.
     */
    public ProgressDialog loadingDialog;

    /**
     * Written by TokenListener when a token arrives and read by TokenReply before answering the
     * page.
     */
    public String fcmToken;  //Push 토큰
    /**
     * Reset on every getDeviceId call and read by the runnable that call posts.
     */
    public String deviceId;  //디바이스 아이디 (광고 식별자)


    public WebBridge(CustomWebView webView, HostActivity activity) {
        this.webView = webView;
        this.context = webView.getContext();
        // Replaces the process-wide AppPrefHolder.prefs each time a bridge is built; getAppPref
        // and setAppPref use it, so they need a constructed bridge.
        AppPrefHolder.prefs = new SecurePrefs(context);
        this.activity = activity;
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("잠시만 기다려 주십시오.");
        loadingDialog.setCancelable(false);
    }

    /**
     * 콜백 함수 처리
     *
     * @param callbackId 콜백 ID
     * @param resultCode 결과 ID (1 : 성공, 2 실패)
     * @param object     자바 스크립트로 전달하고 싶은 객체 (JsonObject, String)
     */
    public void sendCallback(String callbackId, int resultCode, Object object) {
        Log.d("suc callBackFunc:::::", "callbackId==" + callbackId + "  resultCode=" + resultCode);
        String funcName = "jappinf.callbackFn(";
        final StringBuffer sb = new StringBuffer();

        // The script is built and evaluated on the UI thread, since WebView calls belong there
        // while bridge methods arrive on a background thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                Object value = object;
                // Strings are quoted as JS literals, while a JSONObject or null is appended as its
                // text. So sendCallback("cb1", 1, "abc") runs jappinf.callbackFn("cb1",1,"abc"),
                // and sendCallback("cb1", 2, null) runs jappinf.callbackFn("cb1",2,null).
                if (value instanceof String) {
                    value = JSONObject.quote((String) value);
                }
                sb.append(funcName).append(JSONObject.quote(callbackId)).append(",").append(resultCode).append(",").append(value).append(")");
                webView.evaluateJavascript(sb.toString(), null);
            }
        });
    }

    /**
     * 앱에서 android toast 나타냄
     *
     * @param result 내용
     */
    @JavascriptInterface
    public void setMessage(String result) {
        Toast toast = Toast.makeText(webView.getContext(), result, Toast.LENGTH_SHORT);
        toast.show();
    }

    @JavascriptInterface
    public void closeApp() {
        Log.d("WebBridge", "closeApp==");
        // Finishes the hosting activity on the UI thread; the page gets no callback.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.activity.finish();
            }
        });
    }


    /**
     * Packs keypad settings into mTK_ extras for TransKeyActivity. getKeypad and getNumKeypad
     * differ only in the arguments they pass; the fixed extras below, such as no cursor, no clear
     * button and a cancel button on the number pad, apply to both.
     */
    public Intent buildTransKeyIntent(int tkKeypadType, int tkInputType, String tkLabel, String tkSetHint, int tkMaxLength, String maxlenErr, int tkMinLength, String minlenErr, int tkSetCharReduceRate, boolean tkUseAtmMode) {
        Intent intent = new Intent(context, TransKeyActivity.class);
        intent.putExtra("mTK_keypadType", tkKeypadType);
        intent.putExtra("mTK_inputType", tkInputType);
        intent.putExtra("mTK_label", tkLabel);
        intent.putExtra("mTK_disableSpace", false);
        intent.putExtra("mTK_maxLength", tkMaxLength);
        intent.putExtra("mTK_maxLengthMessage", maxlenErr);
        intent.putExtra("mTK_minLength", tkMinLength);
        intent.putExtra("mTK_minLengthMessage", minlenErr);

        // Crypt type 1 goes together with the mTK_secureKey bytes set below.
        intent.putExtra("mTK_cryptType", 1);
        new AesCrypto(context);

        byte aesKey[] = null;
        try {
            // The key bytes come from decrypting a string resource with AesCrypto, encoded with
            // the platform default charset. If any listed crypto exception is thrown, aesKey stays
            // null and null is put as mTK_secureKey.
            aesKey = AesCrypto.decrypt(context.getResources().getString(R.string.sec_transkey)).getBytes();
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", "!!! UnsupportedEncodingException !!!");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Exception", "!!! NoSuchAlgorithmException !!!");
        } catch (NoSuchPaddingException e) {
            Log.e("Exception", "!!! NoSuchPaddingException !!!");
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("Exception", "!!! InvalidAlgorithmParameterException !!!");
        } catch (InvalidKeyException e) {
            Log.e("Exception", "!!! InvalidKeyException !!!");
            e.printStackTrace();
        } catch (BadPaddingException e) {
            Log.e("Exception", "!!! BadPaddingException !!!");
        } catch (IllegalBlockSizeException e) {
            Log.e("Exception", "!!! IllegalBlockSizeException !!!");
        }
        intent.putExtra("mTK_secureKey", aesKey);
        intent.putExtra("mTK_setHint", tkSetHint);

        intent.putExtra("mTK_setHintTextSize", 0);
        intent.putExtra("mTK_showCursor", false);
        intent.putExtra("mTK_Use_ClearButton", false);
        intent.putExtra("mTK_NumpadUseCancelBtn", true);
        intent.putExtra("mTK_SetEditCharReduceRate", tkSetCharReduceRate);
        intent.putExtra("mTK_disableSymbol", false);
        intent.putExtra("mTK_disableSymbolMessage", "심볼키는 사용할 수 없습니다.");
        intent.putExtra("mTK_UseTalkBack", false);//접근성 사용
        intent.putExtra("mTK_Prevent_Capture", false);//화면 캡쳐방지
        intent.putExtra("mTK_Hide_Timer_Delay", 6);
        intent.putExtra("mTK_Use_Keypad_Animation", false);//키패드 애니메이션
        intent.putExtra("mTK_Use_ATM_Mode", tkUseAtmMode);//ATM 모드
        return intent;
    }

    /**
     * 비밀번호 키패드
     *
     * @param callbackId 결과값을 반환 시키는 콜백 아이디
     */
    @JavascriptInterface
    public void getKeypad(String callbackId) {
        // Keypad type 5 with input type 2, accepting 8 to 50 characters; the result returns to the
        // activity under request code 201.
        Intent intent = buildTransKeyIntent(5, 2, "비밀번호 입력", "비밀번호를 입력하세요", 50, "50자리까지 입력 가능합니다.", 8, "8자리 이상 입력해야 합니다.", 20, false);
        // The id is saved before the activity starts so that it is still available when the result
        // returns.
        this.callbackId = callbackId;
        activity.startActivityForResult(intent, 201);
    }

    /**
     * 숫자 키패드
     *
     * @param callbackId 결과값을 반환 시키는 콜백 아이디
     * @param length     입력가능한 길이
     */
    @JavascriptInterface
    public void getNumKeypad(String callbackId, int length) {
        String label = "비밀번호 입력";
        String placeholder = "비밀번호를 입력하세요";
        // Lengths of 7 or more switch the labels to the resident registration number prompt. For
        // example, length 7 asks for its back digits, while length 6 keeps the password labels.
        if (length >= 7) {
            label = "주민등록번호 입력";
            placeholder = "주민등록번호 뒷자리를 입력하세요";
        }

        // Minimum and maximum are both length, so exactly that many digits are accepted; for
        // length 6 both messages say 6.
        Intent intent = buildTransKeyIntent(4, 2, label, placeholder, length, length + "자리까지 입력 가능합니다.", length, length + "자리 이상 입력해야 합니다.", 20, false);
        this.callbackId = callbackId;
        activity.startActivityForResult(intent, 201);
    }


    /**
     * push 토큰 얻기
     */
    @JavascriptInterface
    public void getToken(final String callbackId) {
        // The token lookup is asynchronous. TokenListener handles completion on the main thread
        // and answers the page with this callbackId, so this method returns nothing itself.
        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        TokenListener listener = new TokenListener(this, callbackId);
        task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
    }

    /**
     * 핸드폰 번호로 전화 걸기
     */
    @JavascriptInterface
    public void phoneCall(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        context.startActivity(callIntent);
    }

    /**
     * QR 스캔
     */
    @JavascriptInterface
    public void qrScan() {
        // No callback id is taken, so nothing is reported back to the page from this method.
        Intent intent = new Intent(context, QRCodeScan.class);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void getAppPref(String key, String callbackId) {
        Log.e("getAppPref : ", key);

        // The lookup and answer run on the UI thread, posted from the bridge thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                JSONObject tempObj = new JSONObject();

                try {
                    // A null or empty key answers code 2.
                    if ((key == null) || ("".equals(key))) {
                        sendCallback(callbackId, 2, null);
                    } else if (key.indexOf(",") > -1) {
                        String[] tempArr = key.split(",");
                        for (int i = 0; i < tempArr.length; i++) {
                            String tempString = AppPrefHolder.prefs.getPreference(tempArr[i], "");
                            tempObj.put(tempArr[i], tempString);
                        }
                        sendCallback(callbackId, 1, tempObj);
                    } else {
                        // A single key answers with its value as a plain string, or "" if nothing
                        // is stored.
                        String tempString = AppPrefHolder.prefs.getPreference(key, "");
                        sendCallback(callbackId, 1, tempString);
                    }
                } catch (JSONException e) {
                    sendCallback(callbackId, 2, null);
                }
            }
        });
    }

    @JavascriptInterface
    public void setAppPref(String key_value, String callbackId) {
        String param_key = "";
        String param_value = "";
        try {
            // key_value must be a JSON object, and each member is stored as its value's text, so
            // {"lang":"ko","n":5} stores "ko" and "5". Invalid JSON answers code 2 before anything
            // is written.
            JSONObject tempObj = new JSONObject(key_value);
            Iterator<String> tempKey = tempObj.keys();

            while (tempKey.hasNext()) {
                param_key = tempKey.next();//key 값 추출

                if (tempObj.get(param_key) != null) {
                    param_value = tempObj.get(param_key).toString();//value 값 추출
                } else {
                    param_value = "";
                }

                Log.e("setAppPref : ", param_key);

                AppPrefHolder.prefs.putPreference(param_key, param_value);

            }
            // Code 1 is sent only after every member has been written.
            sendCallback(callbackId, 1, null);
        } catch (JSONException e) {
            sendCallback(callbackId, 2, null);
        }
    }

    @JavascriptInterface
    public void moveToWebsite(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void copyToClipboard(String url) {
        // Copies the text under the label url and confirms with a toast; the page gets no
        // callback.
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("url", url);
        clipboardManager.setPrimaryClip(clipData);
        Log.e("clipboard", "copy");
        Toast toast = Toast.makeText(webView.getContext(), "클립보드에 복사되었습니다.", Toast.LENGTH_SHORT);
        toast.show();
    }


    @JavascriptInterface
    public void sendMessage(String json_arr, String callbackId) {
        Intent intent = null;
        String param_key = "";
        String param_value = "";
        String target = "";
        String message = "";
        try {
            JSONObject tempObj = new JSONObject(json_arr);
            Iterator<String> tempKey = tempObj.keys();

            // Only the target and message members are used; a repeated key keeps its last value,
            // and other members are just logged.
            while (tempKey.hasNext()) {
                param_key = tempKey.next();//key 값 추출

                if (tempObj.get(param_key) != null) {
                    param_value = tempObj.get(param_key).toString();//value 값 추출
                } else {
                    param_value = "";
                }

                Log.e("sendMessage : ", param_key + " // " + param_value);

                if (param_key.equals("target")) {
                    target = param_value;
                } else if (param_key.equals("message")) {
                    message = param_value;
                }
            }

            // The target must be exactly SMS, KAKAO or EMAIL, matched case-sensitively. Anything
            // else, including a missing target, returns without starting an activity.
            if ("SMS".equals(target)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("sms_body", message);
                intent.setType("vnd.android-dir/mms-sms");
            } else if ("KAKAO".equals(target)) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message); // 텍스트 보내기
                intent.setPackage("com.kakao.talk"); // 카카오톡으로 보내는 것 (선택 사항)
            } else if ("EMAIL".equals(target)) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
                return;
            }

            // Bad JSON is only logged.
            this.context.startActivity(intent);
        } catch (JSONException e) {
            Log.e("!!! Error : ", "JSONException !!!");
        }

    }

    @JavascriptInterface
    public void showPopup(String url) {
        // Opens SubActivity with the page URL passed as the url extra.
        Intent intent = new Intent(context, SubActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /*
     * 로딩창 표시
     * */
    @JavascriptInterface
    public void showLoadingDialog() {
        // Dialogs are shown on the UI thread, and the isShowing check keeps a single dialog when
        // show is called repeatedly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("show", "loadingDialog");
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    /**
     * 로딩창 닫기
     */
    @JavascriptInterface
    public void hideLoadingDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("hide", "loadingDialog");
                // Hiding a dialog that is not showing does nothing, so extra hide calls are
                // harmless.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * 마크애니 앱 실행 (미설치 시 마켓으로 이동)
     */
    @JavascriptInterface
    public void openMarkAnyApp() {
        // Installation is detected by scanning launcher activities for a package name that starts
        // with app_name.
        PackageManager pm = context.getPackageManager();
        Intent tempIntent = new Intent(Intent.ACTION_MAIN, null);
        tempIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appList = pm.queryIntentActivities(tempIntent, 0);
        Intent intent;
        String app_name = "com.markany.marcode";

        boolean bInstall = false;
        for (int i = 0; i < appList.size(); i++) {
            ResolveInfo ri = appList.get(i);
            if (ri.activityInfo.packageName.startsWith(app_name)) {
                bInstall = true;
                break;
            }
        }
        // 설치가 되어있음
        if (bInstall) {
            // When found, the app's launch activity is started in a new task.
            intent = context.getPackageManager().getLaunchIntentForPackage(app_name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // When not found, the Play store listing for app_name is opened instead.
            String appSchm = "http://play.google.com/store/apps/details?id=" + app_name;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appSchm));
        }
        // 전달하려는 intent객체를 시작하라는 요청을 시스템에 전달
        context.startActivity(intent);
    }

    /**
     * 인증서 목록 화면 호출
     */
    @JavascriptInterface
    public void certLogin(String callbackId) {
        // The certificate list uses request code 0, distinct from the keypads' 201, and shares the
        // single callbackId field with them.
        Intent intent = new Intent(activity, KSW_Activity_CertList.class);
        this.callbackId = callbackId;
        activity.startActivityForResult(intent, 0);
    }

    /**
     * 푸시 토픽 구독 (토픽명 뒤에 "AND" 추가)
     */
    @JavascriptInterface
    public void subscribeTopic(String topic_name) {
        Log.d("subscribe topic === ", topic_name);

        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Topic names get an AND suffix, so notice becomes noticeAND; unsubscribeTopic adds the
        // same suffix so the two calls match.
        String topic = topic_name + "AND";
        Task<Void> result = messaging.subscribeToTopic(topic);
        OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = "구독 성공";
                if (!task.isSuccessful()) {
                    msg = "구독 실패";
                }
                Log.d("sub Complete // ", msg);
            }
        };
        // The outcome is only logged on the main thread; the page is not told.
        result.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
    }

    /**
     * 푸시 토픽 구독 취소 (토픽명 뒤에 "AND" 추가)
     */
    @JavascriptInterface
    public void unsubscribeTopic(String topic_name) {
        Log.d("unsubscribe topic === ", topic_name);

        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        String topic = topic_name + "AND";
        Task<Void> result = messaging.unsubscribeFromTopic(topic);
        OnCompleteListener<Void> listener = new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = "구독 취소";
                if (!task.isSuccessful()) {
                    msg = "구독 취소 실패";
                }
                Log.d("unsub Complete // ", msg);
            }
        };
        result.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
    }

    @JavascriptInterface
    public void getDeviceId(final String callbackId) {
        final JSONObject tempObj = new JSONObject();
        // Cleared first so that a failed lookup reports code 2 instead of an earlier id.
        deviceId = null;
        try {
            // getAdvertisingIdInfo blocks and must not run on the main thread; here it runs on the
            // bridge thread that invoked this method.
            deviceId = AdvertisingIdClient.getAdvertisingIdInfo(this.context).getId();
            Log.d("===== device Id ===== ", deviceId);

            tempObj.put("deviceId", deviceId);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("===== Exception ===== ", "GooglePlayServicesNotAvailableException");
        } catch (IOException e) {
            Log.e("===== Exception ===== ", "IOException");
        } catch (JSONException e) {
            Log.e("===== Exception ===== ", "JSONException");
        }

        // The answer is posted to the UI thread: code 1 with {"deviceId": id} when an id was read,
        // otherwise code 2.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (deviceId != null && !"".equals(deviceId)) {
                    sendCallback(callbackId, 1, tempObj);
                } else {
                    sendCallback(callbackId, 2, null);
                }
            }
        });
    }
}
