/*
 * Opens the system App Info screen for a package. The result returns to the activity's
 * onActivityResult with request code 14.
 */
package app.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionSettings {
    public static void openAppSettings(Activity activity, String packageName){
        Uri uri = Uri.parse("package:" + packageName);
        //Open the specific App Info page:
        Intent intentSetting = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        activity.startActivityForResult(intentSetting, 14);
    }
}
