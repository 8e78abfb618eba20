// Stands in for EasyPhotos' PuzzleCallback (com.huantansheng.easyphotos): told the puzzle image made, or that it was cancelled.
package com.huantansheng.easyphotos.callback;

import com.huantansheng.easyphotos.models.album.entity.Photo;

public abstract class PuzzleCallback {

    public abstract void onResult(Photo photo);

    public abstract void onCancel();
}
