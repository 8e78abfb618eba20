/*
 * A headless fragment that starts the EasyPhotos album picker or the puzzle screen from itself. It
 * passes their results to the callback stored when each was started. Request codes tell the two
 * flows apart, and the fragment is retained so the callbacks outlive configuration changes. Each
 * start replaces the earlier callback for that flow.
 */
package app.photopick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.huantansheng.easyphotos.callback.PuzzleCallback;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.huantansheng.easyphotos.ui.EasyPhotosActivity;
import com.huantansheng.easyphotos.ui.PuzzleActivity;

import java.util.ArrayList;

public class EasyPhotosFragment extends Fragment {

    /**
     * Distinct codes route each result to its own callback; results with any other request code
     * are ignored.
     */
    private static final int requestCodeEasyPhotos = 68;
    private static final int requestCodePuzzle = 85;

    private SelectCallback multiCallback;
    private PuzzleCallback singleCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the stored callbacks, across activity recreation.
        setRetainInstance(true);
    }

    public void pickPhotos(SelectCallback callback) {
        multiCallback = callback;
        EasyPhotosActivity.start(this, requestCodeEasyPhotos);
    }

    public void openPuzzle(ArrayList<Photo> photos, String originalPath, String customTip, boolean backgroundIsFile, @NonNull ImageEngine listener, PuzzleCallback callback){
        singleCallback = callback;
        PuzzleActivity.startWithPhotos(this, photos, originalPath, customTip, requestCodePuzzle,backgroundIsFile, listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are neither OK nor cancelled reach no callback.
        if (Activity.RESULT_OK == resultCode) {
            // 获取返回的图片列表
            if (requestCode == requestCodeEasyPhotos) {
                if (multiCallback != null) {
                    // The picker returns a Photo list plus a flag saying whether the original
                    // image was chosen.
                    ArrayList<Photo> resultPhotos = data.getParcelableArrayListExtra("keyOfEasyPhotosResult");
                    // 是否选中原图
                    boolean selectedOriginal = data.getBooleanExtra("keyOfEasyPhotosResultSelectedOriginal", false);
                    multiCallback.onResult(resultPhotos, selectedOriginal);
                }
            } else if (requestCode == requestCodePuzzle) {
                if (singleCallback != null) {
                    // The puzzle returns a single Photo under the same extra key the picker uses.
                    Photo resultPhoto = data.getParcelableExtra("keyOfEasyPhotosResult");
                    singleCallback.onResult(resultPhoto);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == requestCodeEasyPhotos) {
                if (multiCallback != null) {
                    multiCallback.onCancel();
                }
            } else if (requestCode == requestCodePuzzle) {
                if (singleCallback != null) {
                    singleCallback.onCancel();
                }
            }
        }
    }
}
