package share;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import message.ImageContent;
import message.MediaContent;

/**
 * What a share sends: one media content plus the title, description and thumbnail of the message.
 */
public abstract class ShareContent {

    private String title;
    private String description;
    private byte[] thumbData;
    private MediaContent mediaContent;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getThumbData() {
        return thumbData;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setImageContent(ImageContent imageContent) {
        this.mediaContent = imageContent;
    }

    public void setBitmapContent(Bitmap bitmap) {
        this.mediaContent = new ImageContent(bitmap);
    }

    /**
     * The image as PNG bytes; null when the content is no image or its image can't be decoded.
     */
    public byte[] getBytes() {
        if (!(mediaContent instanceof ImageContent)) {
            return null;
        }
        Bitmap bitmap = ((ImageContent) mediaContent).getBitmap();
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
