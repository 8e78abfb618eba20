package message;

/**
 * The media of a share: type() is 1 for a text, 2 for an image.
 */
public abstract class MediaContent {

    public abstract int type();
}
