package org.valtebex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class GeneralUtil {
    /**
     * The manifest meta-data that names the channel the app was published through.
     */
    public static final String CHANNEL_KEY = "UMENG_CHANNEL";

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * A mainland mobile number: 11 digits, 1 then 3 to 9.
     */
    public static boolean isPhoneNum(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    /**
     * The MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String ToMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A distance in metres as text: "850m" below a kilometre, else "1.2km"; empty when unknown.
     */
    public static String getKiloMeter(String metres) {
        if (isEmpty(metres)) {
            return "";
        }
        double m = Double.parseDouble(metres);
        return m < 1000 ? (int) m + "m" : String.format(Locale.US, "%.1fkm", m / 1000);
    }

    /**
     * The image store keeps each picture in one size, so its URL is the picture itself.
     */
    public static String getRealUrl(String url) {
        return url;
    }

    public static int getWindowWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isSdcardExisting() {
        return FileUtil.isFileSD();
    }

    /**
     * The channel named by the manifest meta-data UMENG_CHANNEL, or "" when none is named.
     */
    public static String getChannelCode(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object channel = info.metaData == null ? null : info.metaData.get(CHANNEL_KEY);
            return channel == null ? "" : channel.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
