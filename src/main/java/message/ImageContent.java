package message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * An image to share, given as a bitmap or as an image file (decoded when asked for).
 */
public class ImageContent extends MediaContent {

    private Bitmap bitmap;
    private File file;

    public ImageContent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public ImageContent(File file) {
        this.file = file;
    }

    /**
     * Null when the file can't be decoded.
     */
    public Bitmap getBitmap() {
        if (bitmap == null && file != null) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }
        return bitmap;
    }

    @Override
    public int type() {
        return 2;
    }
}
