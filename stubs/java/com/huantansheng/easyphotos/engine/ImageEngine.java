// Stands in for EasyPhotos' ImageEngine (com.huantansheng.easyphotos): the app's image loader that the puzzle screen
// decodes its photos with.
package com.huantansheng.easyphotos.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public interface ImageEngine {

    Bitmap getCacheBitmap(Context context, Uri uri, int width, int height) throws Exception;
}
