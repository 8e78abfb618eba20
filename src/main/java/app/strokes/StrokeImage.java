/*
 * Renders stroke data into a uniquely named temporary BMP file, which can later be decoded or
 * deleted.
 */
package app.strokes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bradedex.voltmemomobile.PackCore.MethodCore;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class StrokeImage {

    private String path;

    private StrokeImage() {
    }

    public static StrokeImage createStrokeImage(String strokeData, Integer size, Integer lineWidth, Boolean multipleColor) {
        StrokeImage image = new StrokeImage();

        try {
            // If the file cannot be created, the error is printed and the image is returned with a
            // null path.
            File file = File.createTempFile("strokes_" + UUID.randomUUID().toString(), ".bmp");

            String path = file.getAbsolutePath();
            MethodCore.generateBitmap(strokeData, size, lineWidth, path, multipleColor);

            image.path = path;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    public Bitmap getBitmap() {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Returns false when no file was created; otherwise the file stays on disk until this is
     * called.
     */
    public Boolean deleteFile() {
        return path != null && new File(path).delete();
    }
}
