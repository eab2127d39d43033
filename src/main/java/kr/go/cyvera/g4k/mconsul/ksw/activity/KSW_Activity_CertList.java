/*
 * Lists certificates from CertificateStore and lets the user sign with one, export one, or delete
 * one, switching between these through the mode string. onResume checks the storage permission on
 * API 23 and above and reloads the list. An OK result from the import screen (code 2) reloads it
 * as well. Tapping a row stores the entry in CertHolder.cert and then acts on the mode. In sign
 * mode it opens the password screen for result code 0 and passes the encoded signData and
 * vidRandom back to this activity's caller. In export mode it opens the password screen with an
 * export bundle and finishes; in delete mode it asks for confirmation through listeners given this
 * activity. updateMode changes the buttons and title for a mode and rebuilds the rows from the
 * current certs.
 */
package kr.go.cyvera.g4k.mconsul.ksw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.certstore.CertificateStore;
import app.certstore.CertEntry;
import app.certstore.StoreException;
import app.certstore.DebugLog;
import app.certstore.SessionManager;

import app.ksw.widget.CertListAdapter;
import app.ksw.widget.CertListItem;
import app.ksw.widget.DeleteCancelListener;
import app.ksw.widget.DeleteConfirmListener;
import app.ui.common.TitleBarHelper;
import app.ksw.state.CertHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.go.cyvera.g4k.mconsul.R;

public class KSW_Activity_CertList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The adapter is bound to the certItems list. updateMode refills that same list and calls
     * notifyDataSetChanged instead of creating a new adapter.
     */
    public CertListAdapter adapter;
    public ListView certListView;
    public Button importButton;
    public Button exportButton;
    public Button deleteButton;
    public CertEntry selectedCert;
    /**
     * Row i is built from certs.get(i), so onItemClick can use a row position directly as an index
     * into certs.
     */
    public ArrayList<CertListItem> certItems;
    /**
     * Stays null until the first load reaches loadEntries.
     */
    public ArrayList<?> certs = null;
    /**
     * One of "sign", "delete" or "export". Any other value leaves the buttons and title as they
     * are.
     */
    public String mode = "sign";
    /**
     * Given to TitleBarHelper here, and later filled with CATEGORY and FUNCTION when a certificate
     * is exported.
     */
    public Bundle requestBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ksw_activity_certlist);

        requestBundle = new Bundle();

        TitleBarHelper titleBar = new TitleBarHelper(this, requestBundle);

        titleBar.init();

        TextView selTxt = titleBar.activity.findViewById(R.id.txt_top_title_public);
        selTxt.setText("인증서 선택");

        certListView = findViewById(R.id.usercertlist);

        importButton = findViewById(R.id.certImportBtn);
        importButton.setOnClickListener(this);


        exportButton = findViewById(R.id.certExportBtn);
        exportButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.btn_delete);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The export and import buttons apply their mode after a 1000 ms delay. The delete button
     * switches between sign and delete immediately, and does nothing while in export mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.certExportBtn:
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mode = "export";
                        updateMode(mode);
                    }
                }, 1000); // 1초 딜레이를 준다.
                break;
            case R.id.certImportBtn:
                Intent activityIntent = new Intent(this, KSW_Activity_ICRSImportCert.class);
                // Result code 2 is handled in onActivityResult, where an OK result reloads the
                // list.
                startActivityForResult(activityIntent, 2);

                // The mode goes back to sign one second later, even while the import screen is
                // still showing.
                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mode = "sign";
                        updateMode(mode);
                    }
                }, 1000); // 1초 딜레이를 준다.
                break;
            case R.id.btn_delete:
                if ("sign".equals(mode)) {
                    mode = "delete";
                    updateMode(mode);
                } else if ("delete".equals(mode)) {
                    mode = "sign";
                    updateMode(mode);
                }
                break;
        }
    }

    /**
     * Empties the old lists and refreshes the adapter first, so old rows vanish even if the reload
     * fails. It then gets the store, sets the source mask and loads the entries. A null store
     * shows the license message from SessionManager and leaves the list empty. A StoreException
     * shows an error dialog whose OK closes the screen. After that failure certs is still empty or
     * null, so the no-certificates toast appears as well.
     */
    public final void loadCerts() {
        try {
            if (certs != null) {
                certs.clear();
                if (certItems != null) {
                    certItems.clear();
                }
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            CertificateStore store = CertificateStore.getInstance(this);
            if (store == null) {
                SessionManager.getInstance(this);
                Toast.makeText(this, "License Not Allowed : " + SessionManager.getMessage(1), Toast.LENGTH_LONG).show();
                return;
            }
            DebugLog.logError("raontest", "load cert mode:" + store.sourceMask);

            // The mask is set before loadEntries; the log line above shows the value it had before
            // this change.
            int sourceMask = 11;
            store.setSourceMask(sourceMask);

            certs = store.loadEntries();

        } catch (StoreException e) {
            createErrorDialog("인증서 목록 초기화 실패", "인증서 목록 생성에 실패하였습니다.").show();
        }

        if (certs == null || certs.size() == 0) {
            Toast.makeText(this, "인증서 리스트에 인증서가 없습니다.", Toast.LENGTH_LONG).show();
            return;
        } else {
            // A new list and a new adapter are created on every successful load.
            certItems = new ArrayList<>();
            for (int i = 0; i < certs.size(); i++) {
                try {
                    certItems.add(new CertListItem((CertEntry) certs.get(i), false));
                } catch (UnsupportedEncodingException e) {
                    createErrorDialog("인증서 목록 초기화 실패", "인증서 목록 생성에 실패하였습니다.").show();
                }
            }
            adapter = new CertListAdapter(this, R.layout.ksw_certitem, certItems);
            certListView.setAdapter(adapter);
            certListView.setOnItemClickListener(this);
        }
    }

    /**
     * Builds the dialog but does not show it; callers call show(). Pressing OK finishes the
     * activity, so any load failure closes the screen.
     */
    public final AlertDialog createErrorDialog(String title, String message) {
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                return;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("확인", okClick);
        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // Requires a non-null result intent that has a "BUNDLE" extra, otherwise this
                    // line throws. Both values are form-URL-encoded as UTF-8. If encoding throws,
                    // for example on a null value, every value not yet encoded is passed on
                    // unchanged.
                    String signResult = data.getBundleExtra("BUNDLE").getString("signResult");
                    String vidResult = data.getBundleExtra("BUNDLE").getString("vidResult");
                    try {
                        signResult = URLEncoder.encode(signResult, "UTF-8");
                        vidResult = URLEncoder.encode(vidResult, "UTF-8");
                    } catch (Exception e) {
                        Log.e("!!! Error : ", " Exception !!!");
                    }
                    Log.d("raon", "signData : " + (signResult != null ? "received" : "null"));
                    Log.d("raon", "vidRandom : " + (vidResult != null ? "received" : "null"));

                    // The keys are renamed from signResult and vidResult to signData and vidRandom
                    // for this activity's caller.
                    Intent result = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("signData", signResult);
                    bundle.putString("vidRandom", vidResult);
                    result.putExtras(bundle);
                    setResult(RESULT_OK, result);
                    finish();
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    Bundle resultBundle = data.getExtras();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    loadCerts();
                }
                break;
        }
    }

    /**
     * Runs every time the screen comes back into view, so the list is reloaded each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // PERMISSION CHECK
        Log.d("raon", "Build.VERSION_CODES.M: " + Build.VERSION_CODES.M);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int perm = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (perm != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[1];
                permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                // A grant is not acted on in onRequestPermissionsResult. The list is loaded when
                // onResume runs again after the permission dialog closes.
                requestPermissions(permissions, 0);
            } else {
                loadCerts();
            }

        } else {
            loadCerts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // A denied permission, or an empty result, closes the screen with a short toast.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "WRITE_EXTERNAL_STORAGE Denied", Toast
                            .LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CertHolder.cert is set before the mode is checked, so it holds the tapped entry in every
        // mode.
        selectedCert = (CertEntry) certs.get(position);
        CertHolder.cert = selectedCert;
        if ("sign".equals(mode)) {
            startActivityForResult(new Intent(this, KSW_Activity_Pwd.class), 0);
        } else if ("export".equals(mode)) {
            Log.e("!!!!! copy !!!!!", " copy copy copy");

            // The export request goes under the "BUNDLE" key and is started without waiting for a
            // result, and this screen finishes right away.
            final Intent pwdIntent = new Intent(this, KSW_Activity_Pwd.class);
            requestBundle.putString("CATEGORY", "certcopy");
            requestBundle.putString("FUNCTION", "icrs_export");
            pwdIntent.putExtra("BUNDLE", requestBundle);
            startActivity(pwdIntent);
            finish();
        } else if ("delete".equals(mode)) {
            AlertDialog.Builder certDeleteDialog = new AlertDialog.Builder(this);
            certDeleteDialog.setIcon(R.drawable.icon);
            certDeleteDialog.setTitle("인증서 삭제 확인");
            certDeleteDialog.setMessage("인증서를 삭제 하시겠습니까?");
            // Both listeners receive this activity so they can act on it once the user chooses.
            certDeleteDialog.setPositiveButton("확인", new DeleteConfirmListener(this));
            certDeleteDialog.setNegativeButton("취소", new DeleteCancelListener(this));
            certDeleteDialog.create().show();
        }
    }

    /**
     * The parameter hides the mode field. Callers pass the field, so the two always agree.
     * isDeleteMode is true only in delete mode and is given to each CertListItem. Sign and export
     * rows are built with false.
     */
    public void updateMode(String mode) {
        TextView viewTitle = findViewById(R.id.txt_top_title_public);
        boolean isDeleteMode = false;

        if ("sign".equals(mode)) {
            importButton.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setText("삭제");
            viewTitle.setText("인증서 선택");
            isDeleteMode = false;

        } else if ("delete".equals(mode)) {
            importButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setText("취소");
            viewTitle.setText("인증서 삭제");
            isDeleteMode = true;

        } else if ("export".equals(mode)) {
            deleteButton.setVisibility(View.GONE);
            importButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            viewTitle.setText("인증서 내보내기");
        }

        if (certItems != null) {
            certItems.clear();
        }

        // The null check on certs lets this run before any load without throwing.
        for (int i = 0; certs != null && i < certs.size(); i++) {
            try {
                certItems.add(new CertListItem((CertEntry) certs.get(i), isDeleteMode));
            } catch (UnsupportedEncodingException e) {
                createErrorDialog("인증서 목록 초기화 실패", "인증서 목록 생성에 실패하였습니다.").show();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
