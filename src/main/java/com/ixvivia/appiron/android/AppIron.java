/*
 * Runs an app-integrity check through native code and a bound Android service. getInstance keeps
 * one object per process, and the constructor records the package name and a
 * "versionName-versionCode" string. inspect must run off the main thread. It binds AppIronService
 * if needed, passes the context, server URL, package data and timeout to native
 * authAppWithService, and reads a four-digit code from the start of the returned string. Code 0
 * yields an InspectResult holding the native session id and token. Any other code unbinds the
 * service and throws AppIronException with a message chosen by code.
 */
package com.ixvivia.appiron.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import lib.integrity.client.api.AppIronException;
import lib.integrity.client.api.InspectResult;
import lib.integrity.client.api.remote.IRemoteService;

import com.ixvivia.appiron.android.service.AppIronService;

import java.security.InvalidParameterException;

public class AppIron {

    static public AppIron instance = null;

    /**
     * Remote proxy set when the service connects; it stays null until then and is not cleared on
     * disconnect.
     */
    public IRemoteService service;

    /**
     * Set true on connect, false on disconnect or when inspect unbinds after a failed check;
     * inspect uses it to decide whether to bind.
     */
    public boolean bound = false;
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the IRemoteService proxy used by the remote interface.
            AppIron.this.service = IRemoteService.Stub.asInterface(service);
            AppIron.this.bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppIron.this.bound = false;
        }
    };

    static {
        // jni library define
        if(1 == 1)
        {
            System.loadLibrary( "KeySharpCryptoV1_2" );
            System.loadLibrary( "" );
            System.loadLibrary( "scspclient" );
        }
        else if(1 == 0) {
            System.loadLibrary( "KeySharp_Android_Core" );
        }
        // This library loads in every case, after the ones above.
        System.loadLibrary( "AppIron-jni_v2.13.2" );
    }

    public final Context context;
    public String packageName;
    public String appVersion;

    /**
     * Called only after a successful inspection, to fill the InspectResult.
     */
    public native String getSessionId();

    public native String getToken();

    public native String authAppWithService( Context context,
                                             String inspectServerUrl,
                                             String packageName,
                                             String appVersion,
                                             int timeout,
                                             int connectionTimeout,
                                             AppIron api);

    /**
     * Static native check that AppIronService returns when a client invokes run on its binder.
     */
    public static native boolean IIIIIiIiii();

    /**
     * Synchronized so concurrent first calls share one instance; the context passed on later calls
     * is ignored.
     */
    public static synchronized AppIron getInstance(Context context) {
        if (instance == null) {
            instance = new AppIron(context);
        }
        return instance;
    }

    public AppIron(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            this.packageName = packageInfo.packageName;
            // For example, versionName "2.1" and versionCode 45 give "2.1-45"; on
            // NameNotFoundException both fields stay null.
            this.appVersion = packageInfo.versionName + "-" + packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public synchronized InspectResult inspect(String inspectServerUrl, int timeout) throws AppIronException {

        // The native call waits on a server for up to the timeout, so a call from the UI thread is
        // refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Run AppIron on background thread.");
        }

        if (inspectServerUrl == null || inspectServerUrl.length() == 0) {
            throw new InvalidParameterException("Invalid inspectServerUrl value.");
        }

        // 0 < timeout <= 60
        if (timeout < 1 || timeout > 60) {
            throw new InvalidParameterException("Invalid timeout value.");
        }

        // bindService completes asynchronously, so the connection may not be established yet when
        // the native call starts.
        if(!bound) {
            Intent intent = new Intent(context, com.ixvivia.appiron.android.service.AppIronService.class);
            context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        // The same value is passed as both the overall timeout and the connection timeout.
        String result = authAppWithService(context,
                inspectServerUrl,
                packageName,
                appVersion,
                timeout,
                timeout,
                this);

        // The first four characters hold the result code
        int inspectResult = Integer.parseInt(result.substring(0,4));

        if(inspectResult == 0) {
            return new InspectResult(getSessionId(), getToken());
        }

        // A failed check drops the binding, so the next inspect binds again.
        if(bound) {
            context.getApplicationContext().unbindService(connection);
            bound = false;
        }

        // Integer division groups codes 1100 to 1199 as network errors; for example, 1103 / 100 =
        // 11, and the text after the code is appended as detail.
        if(inspectResult / 100 == 11) {
            throw new AppIronException(inspectResult, String.format("Network error.(%s)", result.substring(4)));
        } else if(inspectResult == 8000) {
            throw new AppIronException(inspectResult, "Unregistered package.");
        } else {
            // Codes 9001 to 9004 have their own messages; any other code gives "Other errors."
            switch (inspectResult) {
                case 9001:
                    throw new AppIronException(inspectResult, "Faked App.");
                case 9002:
                    throw new AppIronException(inspectResult, "Rooted device.");
                case 9003:
                    throw new AppIronException(inspectResult, "Faked native library.");
                case 9004:
                    throw new AppIronException(inspectResult, "Blackapp installed.");
                default:
                    throw new AppIronException(inspectResult, "Other errors.");
            }
        }


    }

}
