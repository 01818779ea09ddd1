/*
 * Requests one runtime permission if it is not already granted, always with
 * PERMISSION_REQUEST_CODE, so the result reaches the activity's onRequestPermissionsResult under
 * that code.
 */
package com.example.c6h6.rl78racer.util;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class UserPermission {
    public static int PERMISSION_REQUEST_CODE = 0;


    public static void GetPermission(AppCompatActivity context, String permissioin){
        if (ContextCompat.checkSelfPermission(context, permissioin)
                != PackageManager.PERMISSION_GRANTED) {

            // Both branches make the same request, so the rationale check does not change
            // behaviour.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                    permissioin)) {
                ActivityCompat.requestPermissions(context,
                        new String[]{permissioin},
                        PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(context,
                        new String[]{permissioin},
                        PERMISSION_REQUEST_CODE);
            }
        }


    }

}
