package permissioncallbacks;

import java.util.List;

/** The answer to a PermissionHelper request. */
public interface PermissionResultCallback {
    void onResult(boolean isGranted, List<String> grantedPermissions, List<String> deniedPermissions);
}
