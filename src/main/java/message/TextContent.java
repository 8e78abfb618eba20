/*
 * Wraps a plain text share; type() returns 1, which MediaContent documents as text.
 */
package message;

public class TextContent extends MediaContent {

    private final String text;

    public TextContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int type() {
        return 1;
    }
}
