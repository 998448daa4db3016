/*
 * Stand-in for the push sign-up service of Google Play services, which no registry serves here.
 * It only hands out a new registration id on each sign-up; no push message is ever delivered.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Sender ids are ignored and no IOException is thrown, unlike the library.
     */
    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }
}
