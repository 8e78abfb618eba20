package permissions;

import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import permissioncallbacks.PermissionResultCallback;

/**
 * Checks runtime permissions for an activity. What is not granted yet is asked from the system,
 * and the callback gets the state at the time of the request.
 */
public class PermissionHelper {

    private final FragmentActivity activity;
    private String[] permissions = new String[0];

    private PermissionHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(FragmentActivity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(PermissionResultCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (!denied.isEmpty()) {
            activity.requestPermissions(denied.toArray(new String[0]), 0);
        }
        callback.onResult(denied.isEmpty(), granted, denied);
    }
}
