package org.valtebex.Utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions for an Activity or a support Fragment that implements PermissionCallback.
 * request() answers at once when every permission is held; otherwise it asks through a headless
 * fragment added to the host, which receives the system's answer and hands it to the host:
 * onPermissionGranted only when all were granted, else onPermissionDenied with the denied ones.
 * When the user denied before, the rationale is shown first.
 */
public class EasyPermission {
    private static final String FRAGMENT_TAG = "org.valtebex.Utils.EasyPermission";
    private final Object host;
    private String rationale;
    private int requestCode;
    private String[] permissions;

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode, List<String> perms);

        void onPermissionDenied(int requestCode, List<String> perms);
    }

    private EasyPermission(Object host) {
        this.host = host;
    }

    public static EasyPermission with(Activity activity) {
        return new EasyPermission(activity);
    }

    public static EasyPermission with(Fragment fragment) {
        return new EasyPermission(fragment);
    }

    public EasyPermission rationale(String rationale) {
        this.rationale = rationale;
        return this;
    }

    public EasyPermission addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public EasyPermission permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request() {
        final Activity activity = activityOf(host);
        List<String> denied = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (denied.isEmpty()) {
            ((PermissionCallback) host).onPermissionGranted(requestCode, Arrays.asList(permissions));
            return;
        }
        if (!showRationale) {
            askSystem();
            return;
        }
        final List<String> deniedBefore = denied;
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askSystem();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PermissionCallback) host).onPermissionDenied(requestCode, deniedBefore);
                    }
                })
                .show();
    }

    private void askSystem() {
        FragmentManager manager = host instanceof Fragment
                ? ((Fragment) host).getChildFragmentManager()
                : ((FragmentActivity) host).getSupportFragmentManager();
        PermissionFragment fragment = new PermissionFragment();
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * When one of the denied permissions may no longer be asked for, explains why it is needed
     * and offers the app's system settings. Returns whether the explanation was shown.
     */
    public static boolean checkDeniedPermissionsNeverAskAgain(Object host, String rationale, int positiveButton,
                                                              int negativeButton, DialogInterface.OnClickListener negativeListener,
                                                              List<String> deniedPerms) {
        final Activity activity = activityOf(host);
        boolean neverAskAgain = false;
        for (String permission : deniedPerms) {
            neverAskAgain |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (!neverAskAgain) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(negativeButton, negativeListener)
                .show();
        return true;
    }

    private static Activity activityOf(Object host) {
        return host instanceof Fragment ? ((Fragment) host).getActivity() : (Activity) host;
    }

    /**
     * Asks the system and receives its answer; the host is the parent fragment, or else the
     * activity, so the answer still arrives after the host was recreated.
     */
    public static class PermissionFragment extends Fragment {
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            Object host = getParentFragment() != null ? getParentFragment() : getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!(host instanceof PermissionCallback)) {
                return;
            }
            // A cancelled request answers with no permissions at all, which grants nothing.
            if (denied.isEmpty() && permissions.length > 0) {
                ((PermissionCallback) host).onPermissionGranted(requestCode, Arrays.asList(permissions));
            } else {
                ((PermissionCallback) host).onPermissionDenied(requestCode, denied);
            }
        }
    }
}
