// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient, which needs
// Google Play services. The advertising ID is a random UUID made once per install and kept in the app's own
// preferences. While the service is set unavailable (only a test does so) it throws
// GooglePlayServicesNotAvailableException, as the real client does on a device without Google Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static volatile boolean serviceAvailable = true;

    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        if (!serviceAvailable) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        SharedPreferences store = context.getApplicationContext().getSharedPreferences("ads_identifier", Context.MODE_PRIVATE);
        String id = store.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("adid", id).commit();
        }
        return new Info(id);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
