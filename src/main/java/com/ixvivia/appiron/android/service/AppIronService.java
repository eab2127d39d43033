/*
 * Bound Android service whose binder answers a remote run call with AppIron's static native check;
 * AppIron binds to it during inspect.
 */
package com.ixvivia.appiron.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import lib.integrity.client.api.remote.IRemoteService;

import com.ixvivia.appiron.android.AppIron;

public class AppIronService extends Service {

    public final IRemoteService.Stub stub = new IRemoteService.Stub() {

        @Override
        public boolean run() {
            return AppIron.IIIIIiIiii();
        }
    };

    public AppIronService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same stub instance.
        return stub;
    }
}
