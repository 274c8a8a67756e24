package com.evtevex.android.utils.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.Collections;
import java.util.List;

/**
 * Asks for runtime permissions through Dexter: the granted callback runs when every permission
 * asked for is granted, the denied callback otherwise, with Dexter's denied responses.
 */
public class PermissionsRequester {

    /** Hears which permissions were denied. */
    public interface Callback {
        void onPermissionsDenied(List<PermissionDeniedResponse> response);
    }

    /** Hears that every permission asked for is granted. */
    public interface GrantedCallback {
        void onPermissionsGranted();
    }

    public static void askPermission(Activity activity, String permissionName, Callback deniedCallback,
                                     GrantedCallback grantedCallback) {
        askPermissions(activity, Collections.singletonList(permissionName), deniedCallback, grantedCallback);
    }

    public static void askPermissions(Activity activity, List<String> permissions, final Callback deniedCallback,
                                      final GrantedCallback grantedCallback) {
        // Granted ones are answered here: Dexter reports them at once but resets its listener
        // after that report, which drops a request made from it (the splash asks in a chain).
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            grantedCallback.onPermissionsGranted();
            return;
        }
        Dexter.withContext(activity)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            grantedCallback.onPermissionsGranted();
                        } else {
                            deniedCallback.onPermissionsDenied(report.getDeniedPermissionResponses());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // The app explains a denial itself afterwards, so the request goes on.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }
}
