/*
 * Shows the permission prompt as soon as it is created and closes whatever the answer is. Only a
 * grant leads to another init call. That call reuses the secure-connection flag from SECURE_DB
 * preferences (false when unset) and the alias the service already holds.
 */
package ir.alletix;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import ir.alletix.service.AlletixCloudService;
import ir.alletix.service.Constants;

/**
 * Asks for READ_PHONE_STATE, which the device id needs; once granted, starts the service again as
 * init last did.
 */
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a refusal. Only the
        // first entry is checked, since just one permission was asked for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AlletixCloudService service = AlletixCloudService.getInstance(this);
            service.init(getSharedPreferences("SECURE_DB", MODE_PRIVATE).getBoolean(Constants.DEVICE_SECURE_CONN, false),
                    service.getAlias());
        }
        // Runs on both paths, so the activity never stays open after the answer.
        finish();
    }
}
