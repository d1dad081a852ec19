/*
 * Wraps Android runtime permissions: the request methods check each permission, and for any
 * missing one either start the system request dialog or open this app's settings page, returning
 * true only when everything is already granted. Below API 23 the checks treat everything as
 * granted and nothing is requested. The user's answer arrives later in the activity's
 * onRequestPermissionsResult, where dispatchPermissionResult splits it into granted and denied
 * lists for a PermissionCallback; the requestCode passed in ties the two together.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission request helper
 */
public class PermissionUtils {

    /**
     * The callback method interface used to get the results of request permissions.
     */
    public interface PermissionCallback {
        /**
         * @param grantedList the list of granted permissions
         * @param allGranted if all permissions granted, true
         */
        void onGranted(int requestCode, List<String> grantedList, boolean allGranted);

        /**
         * @param deniedList the list of denied permissions
         * @param allDenied if all permissions denied, true
         */
        void onDenied(int requestCode, List<String> deniedList, boolean allDenied);
    }

    /**
     * Test if the current build is Android Marshmallow or above
     */
    private static boolean isAboveMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The convenience requesters below each pass a fixed set of permissions; camera and audio
     * recording also ask for external storage read and write in the same request.
     */
    public static boolean requestStoragePermission(@NonNull Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    public static boolean requestPhoneStatePermission(@NonNull Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, new String[]{android.Manifest.permission.READ_PHONE_STATE});
    }

    public static boolean requestCameraPermission(@NonNull Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, new String[]{android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    public static boolean requestRecordAudioPermission(@NonNull Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, new String[]{android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    public static boolean requestLocationPermission(@NonNull Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    public static boolean requestContactsPermission(@NonNull Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, new String[]{android.Manifest.permission.READ_CONTACTS});
    }

    public static boolean requestSmsPermission(@NonNull Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, new String[]{android.Manifest.permission.SEND_SMS});
    }

    public static boolean requestCallPhonePermission(@NonNull Activity activity, int requestCode) {
        return requestPermissions(activity, requestCode, new String[]{android.Manifest.permission.CALL_PHONE});
    }

    /**
     * Get the denied permissions
     */
    public static List<String> getDeniedPermissions(@NonNull Activity activity, @NonNull final String... permissions) {

        // Returns null both below API 23 and when nothing is missing, never an empty list, so
        // callers must null-check.
        if (!isAboveMarshmallow()) {
            return null;
        }

        List<String> requestList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // add denied permissions to the list
                requestList.add(permission);
            }
        }
        if (!requestList.isEmpty()) {
            return requestList;
        }

        return null;
    }

    /**
     * Test if all permissions have been authorized
     */
    public static boolean hasPermissions(@NonNull Activity activity, @NonNull String... permissions) {

        if (!isAboveMarshmallow()) {
            return true;
        }

        // An empty permissions array passes as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Should the user be sent to the settings page?
     *
     * @param permissions The permissions have not been authorized.
     */
    public static boolean shouldShowRationale(@NonNull Activity activity, @NonNull final String... permissions) {
        if (!isAboveMarshmallow()) {
            return false;
        }

        // Precondition: at least one permission must be missing, since getDeniedPermissions
        // returns null otherwise and the loop needs a list. requestPermissions calls this only
        // after hasPermissions returned false.
        List<String> deniedPermissions = getDeniedPermissions(activity, permissions);
        for (final String permission : deniedPermissions) {
            // An entry whose status is PERMISSION_DENIED is passed over. For any other entry, true
            // is returned when the platform advises no rationale, which sends requestPermissions
            // to the settings page.
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                continue;
            }
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static void openAppSettings(@NonNull Activity activity, int requestCode) {
        Toast.makeText(activity, "点击权限，并打开全部权限", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package-scheme URI built from this app's package name makes the settings intent open
        // this app's own details page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // Started for result with the caller's requestCode so the activity can recheck permissions
        // when the user returns from settings.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Request permissions; below API 23 nothing is requested.
     *
     * @return If all permissions have been authorized, return true. Otherwise, return false.
     */
    public static boolean requestPermissions(Activity activity, final int requestCode, final String... permissions) {
        if (!isAboveMarshmallow()) {
            return true; //API below 23
        }

        // Only when something is missing does it choose between the settings page and the system
        // dialog; in both cases false means the answer is still pending.
        if (!hasPermissions(activity, permissions)) {
            if (shouldShowRationale(activity, permissions)) {
                //将请求合并为一个，跳向系统设置页
                openAppSettings(activity, requestCode);
            } else {
                // Only the missing permissions go into the system request, so already granted ones
                // are not asked again.
                List<String> deniedPermissions = getDeniedPermissions(activity, permissions);
                if (deniedPermissions != null) {
                    //将未授权的权限合并为一个请求
                    ActivityCompat.requestPermissions(activity,
                            deniedPermissions.toArray(new String[deniedPermissions.size()]),
                            requestCode);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Dispatch callback method
     */
    public static void dispatchPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, @NonNull PermissionCallback callback) {
        List<String> grantedList = new ArrayList<>();
        List<String> deniedList = new ArrayList<>();

        // grantResults is read by the same index as permissions, so it must be at least as long;
        // an empty pair of arrays leaves both lists empty and no callback runs.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedList.add(permission);
            } else {
                deniedList.add(permission);
            }
        }

        // Each callback fires only for a non-empty list, and its flag says the other list is
        // empty. Permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] call
        // onGranted(code, [CAMERA], false) and then onDenied(code, [RECORD_AUDIO], false).
        if (callback != null) {
            if (!grantedList.isEmpty()) {
                callback.onGranted(requestCode, grantedList, deniedList.isEmpty());
            }
            if (!deniedList.isEmpty()) {
                callback.onDenied(requestCode, deniedList, grantedList.isEmpty());
            }
        }
    }
}
