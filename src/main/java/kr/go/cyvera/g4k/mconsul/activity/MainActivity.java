/*
 * Hosts the app's main web view and routes traffic around it. onCreate decrypts the start address
 * from a string resource, switching to the push-list page when the launch intent carries extras.
 * It then builds or reuses the inherited web views, installs MainWebViewClient and a download
 * handler, and attaches mainWebView to the frame container. MainWebViewClient keeps ordinary
 * navigation inside mainWebView and hands app-scheme, store and package links to other apps.
 * onActivityResult returns signature, request-201 and file-chooser results to page script through
 * the view's bridge or the static file callbacks, and onNewIntent reloads the push-list page. The
 * static callback and camera fields must be set before the chooser starts, because
 * onActivityResult only reads and clears them.
 */
package kr.go.cyvera.g4k.mconsul.activity;

import android.Manifest.permission;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.certstore.DebugLog;
import app.webbridge.AppIronVerifyTask;
import app.webbridge.CustomWebView;
import app.webbridge.HostActivity;
import app.webbridge.WebBridge;
import app.webview.crypto.AesCrypto;
import app.webview.crypto.SecurePrefs;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.go.cyvera.g4k.mconsul.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends HostActivity, which supplies the mainWebView, subWebView and backPressedTime fields used
 * below without being declared here.
 */
public class MainActivity extends HostActivity {
  @Override
  public void onBackPressed() {
    String url = mainWebView.getUrl();
    // On these two pages back means exit and needs a double press: the first press shows a toast
    // and records the time, and a second press within 2000 ms ends the app. Example: a press at
    // 10,000 ms stores 10,000, and a press at 11,500 gives 1,500, so the process is killed. A
    // press at 12,500 instead gives 2,500, so the toast shows again and the window restarts.
    if (url.contains("MCPM0101M.html") || url.contains("MCPM0000L.html")) {
      if (backPressedTime == 0 || (int) (System.currentTimeMillis() - backPressedTime) > 2000) {
        Toast toastMessage = Toast.makeText(this, R.string.back_toast, Toast.LENGTH_SHORT);
        toastMessage.show();

        backPressedTime = System.currentTimeMillis();
        return;
      } else {
        // Kills the whole process rather than finishing only this activity.
        Process.killProcess(Process.myPid());
      }
    }

    // Off the service's own host, back steps through web view history. On that host the page's own
    // back control is clicked through jQuery, so the page script decides where back leads.
    if (!url.contains("consul.cyvera.go.kr")) {
      mainWebView.goBack();
    } else {
      mainWebView.evaluateJavascript("$('.top_head_left').click();", null);
    }
  }

  /**
   * Assigned in onCreate, so it is only usable after the activity has been created.
   */
  public static Context mainContext;

  /**
   * startUrl is the address to load. previousStartUrl keeps the main page address so onCreate can
   * tell whether push handling changed startUrl and a reused view must reload.
   */
  public String startUrl = "";
  public String previousStartUrl = "";

  public static String imageMimeType = "image/*";
  public static String anyMimeType = "*/*";
  /**
   * Matched in onActivityResult; it must differ from request codes 0 and 201, which take other
   * branches there.
   */
  public static int fileChooserRequestCode = 1; // Request code for the file chooser.
  public static String cachedFilePath;

  public static Uri cameraImageUri;
  public static ValueCallback<Uri[]> filePathCallbackLollipop;
  public static ValueCallback<Uri> filePathCallback;
  public FrameLayout frameContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    mainContext = this;

    // The constructor is called for its effect before the static decrypt calls; the object itself
    // is not kept.
    new AesCrypto(this);
    try {
      // On any crypto failure only a log line is written, and both addresses stay empty strings.
      startUrl = AesCrypto.decrypt(getString(R.string.main_page));
      previousStartUrl = startUrl;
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
    } catch (BadPaddingException e) {
      Log.e("Exception", "!!! BadPaddingException !!!");
    } catch (IllegalBlockSizeException e) {
      Log.e("Exception", "!!! IllegalBlockSizeException !!!");
    }

    // Stores the version and mode resource values in SecurePrefs under fixed keys.
    SecurePrefs prefs = new SecurePrefs(mainContext);
    prefs.putPreference("appVer", getString(R.string.app_ver));
    prefs.putPreference("appMode", getString(R.string.app_mode));

    // 앱 검증
    new AppIronVerifyTask(this).execute();

    // PUSH MSG 수신 시
    if (getIntent().getExtras() != null) {
      // Any extras at all select the push-list page. previousStartUrl still holds the main page,
      // so the comparison below sees the change.
      try {
        startUrl = AesCrypto.decrypt(getString(R.string.push_list_page));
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
      } catch (BadPaddingException e) {
        Log.e("Exception", "!!! BadPaddingException !!!");
      } catch (IllegalBlockSizeException e) {
        Log.e("Exception", "!!! IllegalBlockSizeException !!!");
      }
    }

    // A new view loads startUrl immediately. A view that already exists reloads only when push
    // handling changed the address; for example, a push launch gives push-list versus main page,
    // which differ, so it loads.
    if (mainWebView == null) {
      mainWebView = new CustomWebView(this);
      mainWebView.loadUrl(startUrl);
    } else {
      if (!previousStartUrl.equals(startUrl)) {
        mainWebView.loadUrl(startUrl);
      }
    }

    if (subWebView == null) {
      subWebView = new CustomWebView(this);
    }

    // The client and download listener are installed on every onCreate, including on a reused
    // view.
    mainWebView.setWebViewClient(new MainWebViewClient());
    mainWebView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
          DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
          DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

          // Example: the header attachment; filename="a/b%20c.pdf" is URL-decoded to a/b c.pdf
          // between the first and last quote. The basename step then leaves b c.pdf. The quoted
          // name is used only when two distinct quote marks exist; otherwise the guessed name
          // stands.
          String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
          if (contentDisposition != null) {
            contentDisposition = URLDecoder.decode(contentDisposition, "UTF-8");
            if (contentDisposition.indexOf("\"") < contentDisposition.lastIndexOf("\""))
              fileName = contentDisposition.substring(contentDisposition.indexOf("\"") + 1, contentDisposition.lastIndexOf("\""));
          }
          // Drops everything up to the last slash or backslash, so the name cannot point into a
          // subfolder of Downloads.
          fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);

          request.setMimeType(mimeType);
          request.addRequestHeader("User-Agent", userAgent);
          request.setDescription("Downloading File");
          request.setAllowedOverMetered(true);
          request.setAllowedOverRoaming(true);
          request.setTitle(fileName);
          request.allowScanningByMediaScanner();
          request.setAllowedOverMetered(true);
          request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          // Saves into the public Downloads folder, and the system notification stays visible
          // after completion.
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

          dm.enqueue(request);

          Toast.makeText(getApplicationContext(), "파일이 다운로드됩니다.", Toast.LENGTH_LONG).show();

        } catch (Exception e) {
          // On any failure while building or enqueueing, the storage write permission is requested
          // with code 1004 when it is not granted. This method does not retry the download.
          if (ContextCompat.checkSelfPermission(MainActivity.this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission.WRITE_EXTERNAL_STORAGE)) {
              Toast.makeText(getBaseContext(), "다운로드를 위해\n권한이 필요합니다.", Toast.LENGTH_LONG).show();
              ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1004);
            } else {
              Toast.makeText(getBaseContext(), "다운로드를 위해\n권한이 필요합니다.", Toast.LENGTH_LONG).show();
              ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1004);
            }
          }
        }
      }
    });

    frameContainer = findViewById(R.id.frame_container);
    frameContainer.addView(mainWebView);

    // The instance ID is fetched asynchronously, and the token is only logged here.
    Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
    task.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
      @Override
      public void onComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
          Log.e("getInstanceId failed", task.getException().toString());
          return;
        } else {
          Log.d("===== token ===== ", task.getResult().getToken());
        }
      }
    });
  }

  /**
   * Kept as an inner class so it can reach mainWebView and startActivity on the activity.
   */
  public class MainWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
      Log.e(" url : ", url);

      // An empty title is treated as a failed load and the bundled error page is shown. That asset
      // needs a non-empty title, or its own finish would load it again.
      if (view.getTitle() == null || view.getTitle().length() == 0) {
        view.loadUrl("file:///android_asset/www/networkError.html");
      } else {
        super.onPageFinished(view, url);

        // Both branches only log; nothing on screen changes here.
        if (!url.contains("consul.cyvera.go.kr")) {
          Log.e("pgTitle Show :", url);
        } else {
          Log.e("pgTitle Hide :", url);
        }

      }


    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Sets the initial scale on every page start, not only on the first.
      view.setInitialScale(1);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      super.onReceivedHttpError(view, request, errorResponse);
      Log.d("MainActivity", "ViewWebViewClient:onReceivedHttpError:");
      // HTTP errors may come from any resource, so the error page replaces the view only when no
      // title has arrived.
      if (view.getTitle() == null || view.getTitle().length() == 0) {
        view.loadUrl("file:///android_asset/www/networkError.html");
      }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
    }

    /**
     * Returns true on every path except an unparsable intent URI. Ordinary addresses are therefore
     * loaded explicitly into mainWebView instead of being left to the view passed in.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
      Log.e("user-agent:", view.getSettings().getUserAgentString());
      Log.d("MainActivity", "ViewWebViewClient:shouldOverrideUrlLoading");
      Log.e("MainActivity", "overrideUrl : " + url);
      // 외부 앱 스킴이나 백신 설치 주소는 설치된 앱 또는 마켓으로 연결한다.
      if (url != null && (url.startsWith("intent:") ||
              url.contains("market://") ||
              url.contains("vguard") ||
              url.contains("droidxantivirus") ||
              url.contains("v3mobile") ||
              url.contains(".apk") ||
              url.contains("mvaccine") ||
              url.contains("smartwall://") ||
              url.contains("http://m.ahnlab.com/kr/site/download"))) {
        Intent intent = null;
        try {
          // For a non-intent scheme parseUri yields a view intent carrying the URL as data.
          // Returning false on a parse error lets the web view load the address itself.
          intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
          Log.e("MainActivity", "[error] Bad request uri format :[" + url + "] =" + ex.getMessage());
          return false;
        }

        if (url.contains("market://details?id=")) {
          String pkgName = url.substring(url.indexOf("id=") + 3);
          PackageManager manager = MainActivity.this.getApplicationContext().getPackageManager();
          Intent appIntent = new Intent(Intent.ACTION_MAIN, null);
          appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
          // Scans launcher activities for that package. A match launches the app in a new task;
          // otherwise the store's web page for the package is opened with a view intent.
          List<ResolveInfo> availableActivities = manager.queryIntentActivities(appIntent, 0);
          ArrayList<String> pkgNameList = new ArrayList<String>();
          for (int i = 0; i < availableActivities.size(); i++) {
            if ((availableActivities.get(i).activityInfo.packageName).equals(pkgName)) {
              pkgNameList.add(availableActivities.get(i).activityInfo.packageName);
              break;
            }
          }
          if (pkgNameList.size() != 0) {
            intent = manager.getLaunchIntentForPackage(pkgName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
          } else {
            String downUrl = "http://play.google.com/store/apps/details?id=" + pkgName;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downUrl));
          }
        } else {
          // When no activity can handle the intent, a store search by its package is opened
          // instead. Without a package the link is consumed and nothing opens.
          if (getPackageManager().resolveActivity(intent, 0) == null) {
            Log.e("market", "market");
            String pkgName = intent.getPackage();
            if (pkgName != null) {
              Uri uri = Uri.parse("market://search?q=pname:" + pkgName);
              intent = new Intent(Intent.ACTION_VIEW, uri);
            } else {
              return true;   //pkgName == null
            }
          } else if (intent.getDataString() != null) {
            // A resolvable intent with data is replaced by a plain view intent on that data, which
            // drops its other fields.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));
          }
        }
        startActivity(intent);
        return true;
      } else {
        mainWebView.loadUrl(url);
        return true;
      }


    }

  }//END : public class MainWebViewClient extends WebViewClient

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    // Fetched before the branches; the signature branch reads the pending callbackId from it.
    WebBridge bridge = mainWebView.bridge;

    // 전자서명 후 콜백
    if (requestCode == 0 && resultCode == RESULT_OK) {

      try {
        String callbackId = bridge.callbackId;
        JSONObject message = new JSONObject();
        message.put("signData", intent.getExtras().getString("signData"));
        message.put("vidRandom", intent.getExtras().getString("vidRandom"));
        mainWebView.bridge.sendCallback(callbackId, 1, message);
      } catch (JSONException e) {
        Log.e("!!! Exception !!!", "JSONException");
      }
    } else if (requestCode == fileChooserRequestCode) {

      // Holds the current chooser callback so the success path can check it before use.
      ValueCallback<Uri[]> results = filePathCallbackLollipop;

      // Both callbacks receive null so the page learns the chooser closed, then both are cleared
      // for the next chooser.
      if (resultCode != MainActivity.RESULT_OK) {
        if (filePathCallbackLollipop != null) {
          filePathCallbackLollipop.onReceiveValue(null);
        }
        if (filePathCallback != null) {
          filePathCallback.onReceiveValue(null);
        }
        filePathCallbackLollipop = null;
        filePathCallback = null;
        super.onActivityResult(requestCode, resultCode, intent);
      } else {
        if (results == null) {
          super.onActivityResult(requestCode, resultCode, intent);
          return;
        } else {
          boolean isCamera = false;

          // A null result intent is taken as a camera capture, whose image is expected at
          // cameraImageUri.
          if (intent == null) {
            isCamera = true;
          } else {
            String action = intent.getAction();
            if (action == null) {
              isCamera = false;
            } else {
              isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }
          }

          Uri resultUri = null;
          if (isCamera) {
            resultUri = cameraImageUri;
          } else {
            if (intent == null) {
              resultUri = null;
            } else {
              // Only the single data URI is taken, so a multi-item selection passes just that one
              // URI.
              resultUri = intent.getData();
            }
          }

          Toast.makeText(this, "선택한 파일을 업로드 중입니다.", Toast.LENGTH_SHORT).show();
          // When no URI was obtained, the callback receives null rather than an empty array.
          Uri[] result = resultUri != null ? new Uri[]{resultUri} : null;
          filePathCallbackLollipop.onReceiveValue(result);
          filePathCallbackLollipop = null;
        }
      }
    } else {
      // Request 201 reads the error message on cancel. On success it forwards dummyData and
      // cipherData, but not the key, to the pending bridge callback with status 1.
      switch (requestCode) {

        case 201:

          if (resultCode == RESULT_CANCELED) {
            if (intent != null) {
              String errorMessage = intent.getStringExtra("mTK_errorMessage");
            }
          } else {

            String cipherData = intent.getStringExtra("mTK_cipherDataEx");
            byte[] secureKey = intent.getByteArrayExtra("mTK_secureKey");
            String dummyData = intent.getStringExtra("mTK_dummyData");

            try {
              Log.d("raon", "cipherData : " + cipherData);
              DebugLog.logHex("secureKey", secureKey);

              JSONObject message = new JSONObject();
              message.put("dummy", dummyData);
              message.put("cipherData", cipherData);

              String callbackId = mainWebView.bridge.callbackId;
              // 브릿지 콜백
              mainWebView.bridge.sendCallback(callbackId, 1, message);

            } catch (Exception e) {
              // Any failure while building or sending the message is only logged, and the page
              // gets no callback.
              Log.e("!!! Error : ", " Exception !!!");
            }
          }
          break;
      }
    }
  }

  /**
   * Handles a push intent for an activity that is already running. Only intents with extras switch
   * to and reload the push-list page.
   */
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    if (intent.getExtras() != null) {
      try {
        // Initializes crypto from the application context before decrypting. On failure startUrl
        // keeps its earlier value, and that address is what gets reloaded.
        new AesCrypto(this.getApplication());
        startUrl = AesCrypto.decrypt(getString(R.string.push_list_page));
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
      } catch (BadPaddingException e) {
        Log.e("Exception", "!!! BadPaddingException !!!");
      } catch (IllegalBlockSizeException e) {
        Log.e("Exception", "!!! IllegalBlockSizeException !!!");
      }

      mainWebView.loadUrl(startUrl);
    }
  }


}
