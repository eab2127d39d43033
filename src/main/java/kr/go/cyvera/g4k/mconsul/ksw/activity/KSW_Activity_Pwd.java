/*
 * Collects a certificate password through a secure keypad and uses it either to sign a fixed byte
 * string or to check the password before an export screen. onCreate makes a 20-byte random key,
 * stores it in CertStoreBase statics and posts a click on the edit text, which opens
 * TransKeyActivity with request code 200. onActivityResult decrypts the returned cipher into
 * decryptedCipher, shows the dummy text and posts a click on the button, which calls
 * submitPassword. With no "BUNDLE" extra it signs and returns the signature and optional vid bytes
 * as result extras; with the certcopy/icrs_export bundle it checks the password and opens
 * KSW_Activity_ICRSExportCert. Failures are shown as dialogs whose confirm button finishes the
 * activity.
 */
package kr.go.cyvera.g4k.mconsul.ksw.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.certstore.CertEntry;
import app.certstore.CertStoreBase;
import app.certstore.CertificateStore;
import app.certstore.DebugLog;
import app.certstore.ErrorMessages;
import app.certstore.StoreException;
import app.crypto.CipherUtil;
import app.crypto.DecryptorSettings;
import app.crypto.EnvelopeDecryptor;
import app.crypto.ParsedEnvelope;
import app.keypad.ParseResult;
import app.signing.ByteCodec;
import app.ksw.state.CertHolder;
import app.ui.common.DialogCloseListener;
import app.ui.common.TitleBarHelper;
import app.webview.crypto.AesCrypto;

import com.quarira.transkey.TransKeyActivity;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.go.cyvera.g4k.mconsul.R;

public class KSW_Activity_Pwd extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Obtained in onCreate; submitPassword uses it to export the entry's private key with the
     * typed password.
     */
    public CertificateStore certStore = null;
    public Intent intent = null;
    /**
     * Reassigned from CertHolder.cert at the start of every submitPassword call, so a certificate
     * must already be held there when the password is submitted.
     */
    public CertEntry entry = null;
    /**
     * Text for the handler's -1 dialog; it is always assigned just before that message is sent.
     */
    public String errorMsg = "";
    public String signResult;
    public EditText mEditText;          // 사용자 인증서 암호 입력 부분
    public Button mBtnStart;      // 입력한 사용자 암호 적용
    /**
     * Plain password set in onActivityResult and read by submitPassword; it stays null until the
     * keypad has returned a result that decrypts.
     */
    public String decryptedCipher;      // 복호화 된 문자열
    /**
     * Shown in the edit text only so the button's empty check passes; it is not the password.
     */
    public String dummyData;            // 더미 데이터
    public byte[] sign = null;
    /**
     * Trailing bytes of the decrypted envelope; left null when that decryption fails or yields no
     * envelope.
     */
    public byte[] vid_key = null;

    /**
     * Twenty random bytes shared with the keypad intent and CertStoreBase; if randomBytes throws,
     * it stays null and null is passed to both.
     */
    public byte[] randomKey = null;
    /* 결과 코드와 메시지 */
    public String code = "",text = "";

    {
        // 생성 후 사용되지 않는 테이블
        new Hashtable<String, String>();
    }

    /**
     * Touched only by handler case 1, which dismisses it when it is non-null and showing.
     */
    public ProgressDialog progressDialog;

    /**
     * Overwritten in onCreate by the "BUNDLE" extra; when that extra is absent it becomes null,
     * which puts submitPassword in signing mode.
     */
    public Bundle resultBundle = new Bundle();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ksw_activity_cspwd);

        // 로그 찍는 부분 지역변수. 로그에서 확인
        StackTraceElement ste = new Exception().getStackTrace()[0];
        Log.d("raon", (ste.getClassName() + "." + ste.getMethodName()+
                "() : " + ste.getLineNumber()) + "line : onCreate" );

        /* 타이틀바 개인화 */
        intent = getIntent();
        // getBundleExtra returns null when the caller put no "BUNDLE" extra.
        resultBundle = intent.getBundleExtra("BUNDLE");
        TitleBarHelper titleBarHelper = setTopTitlebar(this, resultBundle);

        TextView tv;

        tv = titleBarHelper.activity.findViewById(R.id.txt_top_title_public);
        tv.setText("인증서 비밀번호 입력");

        // 비밀번호 입력 UI 클릭
        mEditText = findViewById(R.id.edittext);
        mEditText.setOnClickListener(this);
        // 입력한 암호로 인증 UI 클릭
        mBtnStart = findViewById(R.id.button);
        mBtnStart.setOnClickListener(this);

        // The store is later asked for the private key; it must exist before any submit reaches
        // exportEntry.
        certStore = CertificateStore.getInstance(this);

        /* 랜덤키 생성 */
        try {
            // Only logged on failure, so the activity continues with a null random key.
            randomKey = CipherUtil.randomBytes(20);
        } catch (StoreException e) {
            Log.e("!!! Error : "," RSKSWException !!!");
        }

        /* 보안키패드 랜덤키를 인증서 저장소에 설정 */
        CertStoreBase.keypadType = CertStoreBase.KeypadType.TRANSKEY;
        CertStoreBase.keypadRandom = randomKey;

        // Posting defers the click until the view is attached, so the keypad opens automatically
        // once the screen is shown, through the same onClick path as a tap.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                mEditText.performClick();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, including back after finish(), returns false, so no key event is reported as
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private TitleBarHelper setTopTitlebar(final Activity currentActivity, final Bundle bundle) {
        TitleBarHelper titleBarHelper = new TitleBarHelper(currentActivity, bundle);
        titleBarHelper.init();
        return titleBarHelper;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        switch(id) {
            case R.id.edittext:
                mEditText.requestFocus();

                intent = new Intent(getApplicationContext(), TransKeyActivity.class);
                intent.putExtra("mTK_keypadType",5);
                intent.putExtra("mTK_inputType",2);
                intent.putExtra("mTK_label","인증서 비밀번호 입력");
                intent.putExtra("mTK_disableSpace",false);  //false
                // The keypad enforces a length of 8 to 50 characters and shows the paired messages
                // when a limit is hit.
                intent.putExtra("mTK_maxLength", 50);
                intent.putExtra("mTK_maxLengthMessage", "50자리까지 입력 가능합니다.");
                intent.putExtra("mTK_minLength", 8);
                intent.putExtra("mTK_minLengthMessage", "8자리 이상 입력해야 합니다.");
                intent.putExtra("mTK_cryptType",1);

                AesCrypto ae = new AesCrypto(getApplicationContext());
                byte[] secureKey = null;
                try {
                    // If decryption of the resource key throws, secureKey stays null and the
                    // keypad receives no secure key.
                    secureKey = AesCrypto.decrypt(getString(R.string.sec_transkey)).getBytes();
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
                // 리소스의 암호화된 키를 복호화하여 전달
                intent.putExtra("mTK_secureKey",secureKey);

                // The same bytes set in CertStoreBase.keypadRandom, so the keypad and the
                // certificate store share one random key.
                intent.putExtra("mTK_Pbkdf_randkey", randomKey);

                intent.putExtra("mTK_setHint","인증서 비밀번호를 입력하세요");
                intent.putExtra("mTK_setHintTextSize",0);//HINT TEXT SIZE
                intent.putExtra("mTK_showCursor",false);
                intent.putExtra("mTK_Use_ClearButton",false);
                intent.putExtra("mTK_NumpadUseCancelBtn",true);
                intent.putExtra("mTK_SetEditCharReduceRate", 20);

                intent.putExtra("mTK_disableSymbol",false);
                intent.putExtra("mTK_disableSymbolMessage", "심볼키는 사용할 수 없습니다.");
                intent.putExtra("mTK_UseTalkBack",false);
                intent.putExtra("mTK_Prevent_Capture",false);

                intent.putExtra("mTK_Hide_Timer_Delay",6);
                intent.putExtra("mTK_Use_Keypad_Animation",false);
                intent.putExtra("mTK_Use_ATM_Mode",false);
                // Request code 200 is the only one onActivityResult acts on.
                startActivityForResult(intent, 200);
                break;
            case R.id.button:
                // The field holds only the keypad's dummy text, so this merely checks that a
                // keypad result has arrived; the real password is decryptedCipher.
                if(mEditText.getText().toString().length() == 0 ){
                    Toast.makeText(KSW_Activity_Pwd.this, "비밀번호를 입력해 주세요", Toast.LENGTH_SHORT).show();
                }else{
                    submitPassword();
                }
                break;

            default:
                break;
        }
    }
    /**
     * Built with the no-argument constructor during construction, so messages run on the thread
     * that created the activity. Case 0 shows signResult, -1 shows errorMsg, 1 shows code and
     * text; submitPassword sends only -1.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    buildDialog("서명결과값",signResult).show();
                    break;
                case -1:
                    /* 서명값 생성에 실패하면 여길 탐. */
                    buildDialog("서명중 에러발생", errorMsg).show();
                    break;
                case 1:
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    // Local copies shadow the fields of the same names for the dialog text.
                    String code = KSW_Activity_Pwd.this.code, text = KSW_Activity_Pwd.this.text;
                    // Message 44 matches no case in this switch, so handling it does nothing.
                    handler.sendMessage(handler.obtainMessage(44));

                    /* 다이얼로그를 띄우는 부분 */
                    AlertDialog.Builder alert = new AlertDialog.Builder(KSW_Activity_Pwd.this);
                    alert.setMessage("CODE : " + code + "\n MSG : " + text)
                            .setCancelable(false).setPositiveButton("CLOSE",
                            new DialogCloseListener(KSW_Activity_Pwd.this));
                    AlertDialog t_alert = alert.create();
                    t_alert.setTitle("Title");
                    t_alert.setIcon(R.drawable.icon);
                    t_alert.show();
                    break;
            }
        }
    };

    public final void submitPassword(){
        entry = CertHolder.cert;
        try {
            /* 보안키패드 랜덤키를 인증서 저장소에 설정 */
            CertStoreBase.keypadType = CertStoreBase.KeypadType.TRANSKEY;
            // Reassigned here so the store sees this activity's keypad type and random key at the
            // moment the password is used.
            CertStoreBase.keypadRandom = randomKey;

            byte[] pin;
            /* 복호화 된 비밀번호를 바이트로 변환 */
            pin = ErrorMessages.stringToBytes(decryptedCipher, 1);
            // No bundle means signing mode; an unmatched non-null bundle falls through both
            // branches and leaves the screen open.
            if(resultBundle == null){ /* 번들이 없으면 서명값 생성 */

                // This local shadows the field and collects only the values returned to the
                // caller.
                Bundle resultBundle = new Bundle();
                CertificateStore icrs = certStore;
                CertEntry ent = entry;
                // The signed data is always the package-name string encoded in the platform
                // default charset.
                byte[] dataToSign = "kr.go.cyvera.g4k.mconsul".getBytes();
                byte[] pass = pin;
                byte[] signed = null;

                // An empty or null password raises -8501, the code the catch below turns into the
                // wrong-password message.
                if (pass == null || pass.length == 0)
                    throw new StoreException(-8501);

                // The exported key is cleared by ErrorMessages.wipe in the finally block, even
                // when encode throws.
                byte[] pri = icrs.exportEntry(ent, pass);
                try {
                    signed = ByteCodec.encode(ent, dataToSign, pri);
                } finally {
                    ErrorMessages.wipe(pri);
                }
                this.sign = signed;

                /* vid 키 받는 부분 */

                ent = entry;
                byte[] dec = null;

                EnvelopeDecryptor decryptor = new DecryptorSettings();
                // Exported again because the first copy was already wiped after signing.
                pri = icrs.exportEntry(ent, pin);
                try {
                    byte[] encrypted = ent.readDecrypted();
                    try {
                        // Any exception from decrypt is swallowed, so signing still succeeds with
                        // no vid result.
                        ParsedEnvelope entity = decryptor.decrypt(encrypted, pri);
                        if (entity != null)
                            dec = entity.trailingBytes;
                    } catch (Exception ignored) {
                        // vid 없이 진행
                    }
                } finally {
                    ErrorMessages.wipe(pri);
                }
                vid_key = dec;

                Log.d("raon","signResult : " + sign );
                // Only a non-empty signature is returned; otherwise the error dialog is shown and
                // the screen closes when it is confirmed.
                if(sign != null && sign.length != 0){
                    String signData = ErrorMessages.bytesToString(sign, 3);
                    resultBundle.putString("signResult", signData);

                    if(vid_key != null && vid_key.length != 0){
                        String vid_CertData = ErrorMessages.bytesToString(vid_key, 3);
                        resultBundle.putString("vidResult", vid_CertData);
                    }

                    // This is the launch intent held in the field, so the caller receives it back
                    // with "BUNDLE" replaced by the results.
                    intent.putExtra("BUNDLE",resultBundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    errorMsg = "값생성에 실패하였습니다.";
                    handler.sendMessage(handler.obtainMessage(-1));
                    return;
                }

            }else if(resultBundle.getString("CATEGORY").equals("certcopy") && resultBundle.getString("FUNCTION").equals("icrs_export")){ /* ICRS 내보내기 */

                /* 내보내기 전에 인증서 암호를 대조하는 부분 */
                CertificateStore icrs = certStore;
                CertEntry ent = entry;
                byte[]  pass = pin;
                // Starts true and is cleared when exportEntry or decrypt throws StoreException or
                // decrypt returns null.
                boolean isMatched = true;
                byte[] pri = null;
                try {
                    pri = icrs.exportEntry(ent, pass);
                    try {
                        EnvelopeDecryptor decryptor = new DecryptorSettings();
                        ParsedEnvelope entity = decryptor.decrypt(ent.readDecrypted(), pri);
                        if (entity == null)
                            isMatched = false;
                    } catch (StoreException e) {
                        DebugLog.logException(e);
                        isMatched = false;
                    }
                } catch (StoreException e) {
                    isMatched = false;
                } finally {
                    ErrorMessages.wipe(pri);
                }
                if(isMatched) {
                    /* 암호가 일치하면 번들을 인텐트에 넣어 내보내기 화면으로 전달 한다. */
                    Intent intent = new Intent(KSW_Activity_Pwd.this,KSW_Activity_ICRSExportCert.class);
                    intent.putExtra("BUNDLE",resultBundle);
                    startActivity(intent);
                    finish();
                }else{

                    /* 암호가 일치하지 않으면 다이얼로그를 띄운다. */
                    AlertDialog alertDialog = buildDialog("비밀번호 확인 실패","비밀번호가 올바르지 않습니다.");
                    alertDialog.show();
                    return;
                }
            }
        }catch (StoreException e){
            // -8501 is also the code thrown above for an empty password, so both show the
            // wrong-password text.
            if(e.errorCode == -8501) {
                // 인증서 비밀 번호 틀림 예외 처리.
                errorMsg = "인증서 비밀번호가 일치하지 않습니다.";
            } else {
                // 그 외 다른 에러 처리
                errorMsg = e.getMessage();
            }
            // Cleared so no signature from an earlier attempt remains after a failure.
            sign = null;
            /* 서명값 생성 중 오류가 발생하면 에러 다이얼로그를 띄움. */
            handler.sendMessage(handler.obtainMessage(-1));
        }
    }

    /**
     * Every dialog built here finishes the activity when its confirm button is pressed, so error
     * dialogs end the screen.
     */
    public final AlertDialog buildDialog(String pTitle, String pMsg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(KSW_Activity_Pwd.this);
        AlertDialog alert = null;
        // 부모창 아이콘
        dialog.setIcon(R.drawable.icon);
        dialog.setTitle(pTitle)
                .setMessage(pMsg)
                .setPositiveButton("확인",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        // 액티비티 종료
                        KSW_Activity_Pwd.this.finish();
                    }
                });
        // 다이얼로그 생성
        alert = dialog.create();
        return alert;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent oActivityData) {
        if (requestCode == 200) {

            // A cancelled keypad leaves decryptedCipher unchanged and posts no button click.
            if(resultCode == RESULT_CANCELED) {
                if (oActivityData != null) {
                    String errorMessage = oActivityData.getStringExtra("mTK_errorMessage");  // 에러정보를 전달받은 경우
                }
            } else {
                String cipherData = oActivityData.getStringExtra("mTK_cipherDataEx"); //암호화 된 cipherdata
                byte[] secureKey = oActivityData.getByteArrayExtra("mTK_secureKey"); // 암호화에 사용된 키(Byte[])
                dummyData = oActivityData.getStringExtra("mTK_dummyData"); // 더미데이터 입니다.

                // Filling the field with dummy text makes the button's empty check pass.
                mEditText.setText(dummyData);  // 화면에 더미데이터 입력 (* 화면에 보이는 데이터는 더미데이터이며, 원본 데이터가 아닙니다)

                try {

                    // The keypad's cipher text is decrypted with SEED, keyed with the secure key
                    // returned in the result.
                    ParseResult cx = new ParseResult("SEED");
                    cx.setKey(secureKey);

                    // 암호화 된 cipherdata(mTK_cipherDataEx)를 복호화
                    decryptedCipher = cx.decrypt(cipherData);

                    // onClick 발생
                    mBtnStart.post(new Runnable() {
                        // Posting the click sends the submit through onClick's empty check after
                        // this callback returns.
                        @Override
                        public void run() {
                            mBtnStart.performClick();
                        }
                    });
                    Log.e("click","click");
                } catch(Exception e) {
                    Log.e("!!! Error : "," Exception !!!");
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves every touch to the view's normal handling.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
