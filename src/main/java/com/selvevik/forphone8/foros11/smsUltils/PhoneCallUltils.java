/*
 * Wraps the CALL_PHONE runtime permission and placing a call. makePhoneCall throws
 * NoPhoneCallPermissionException when the permission is missing. askPhoneCallPermission then
 * requests it, and the activity receives the answer in onRequestPermissionsResult under
 * PHONE_CALL_PERMISSION_REQUEST_CODE.
 */
package com.selvevik.forphone8.foros11.smsUltils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PhoneCallUltils {
    public static int PHONE_CALL_PERMISSION_REQUEST_CODE = 7638;
    public static String[] PERMISSION_CALL = {
            Manifest.permission.CALL_PHONE
    };

    public static boolean hasPhoneCallPermission(Context context) {

        // Before API 23 permissions are granted at install time, so the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();

            // Collects each permission in PERMISSION_CALL that is not yet granted; a single entry
            // makes the result false.
            for (int i = 0; i < PERMISSION_CALL.length; i++) {
                final String perm = PERMISSION_CALL[i];
                if (ActivityCompat.checkSelfPermission(context, PERMISSION_CALL[i])
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }

            if (permissionsNeeded.size() > 0) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    public static void askPhoneCallPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();

            for (int i = 0; i < PERMISSION_CALL.length; i++) {
                final String perm = PERMISSION_CALL[i];
                if (ActivityCompat.checkSelfPermission(activity, PERMISSION_CALL[i]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }

            // Requests only the missing permissions; when all are granted no dialog appears and no
            // result callback arrives.
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(activity,
                        permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        PHONE_CALL_PERMISSION_REQUEST_CODE);
            }
        }
    }

    public static class NoPhoneCallPermissionException extends Exception {
    }

    /**
     * Throws before starting anything when the permission is lacking, so callers can catch it and
     * call askPhoneCallPermission.
     */
    public static void makePhoneCall(Context mContext, String number)
            throws NoPhoneCallPermissionException {
        if (!hasPhoneCallPermission(mContext)) {
            throw new NoPhoneCallPermissionException();
        } else {
            if (ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                // ACTION_CALL dials at once without a confirmation screen. Uri.encode escapes
                // characters such as '#', so "*123#" becomes tel:*123%23 rather than the '#'
                // starting a URI fragment.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
                mContext.startActivity(callIntent);
            }
        }
    }
}
