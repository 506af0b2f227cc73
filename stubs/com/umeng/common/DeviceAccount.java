// Part of the Umeng push and share stand-ins (not an Umeng class): names for this device, made from
// its ANDROID_ID (or, where it has none, an id kept in this app's preferences).
package com.umeng.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceAccount {

    /** A hex id for this device and what, the same on every call. */
    public static String id(Context context, String what) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (device == null) {
            SharedPreferences prefs = context.getSharedPreferences("umeng_device", Context.MODE_PRIVATE);
            device = prefs.getString("id", null);
            if (device == null) {
                device = UUID.randomUUID().toString();
                prefs.edit().putString("id", device).apply();
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((device + ":" + what).getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
