/*
 * Keeps two native handles from MethodCore, where 0 means not yet created. The getters create each
 * handle on demand. releaseHandles frees and zeroes both, so later calls create new ones. setSize
 * resizes the character handle and also caches the size in Java fields.
 */
package analytics;

import com.bradedex.voltmemomobile.PackCore.MethodCore;

/**
 * 集中管理 JNI 层持有的 Character/Recognizer 句柄。
 */
public class CharacterRecognizerHolder
{
    private static long characterHandle = 0;
    private static long recognizerHandle = 0;
    /**
     * Only setSize writes width and height. They stay 0 until it is called, and releaseHandles
     * does not reset them.
     */
    private static int width;
    private static int height;

    public static int getHeight() {
        return height;
    }

    public static int getWidth() {
        return width;
    }

    public static long getCharacterHandle() {
        if (characterHandle == 0) {
            characterHandle = MethodCore.characterNew();
        }
        return characterHandle;
    }

    public static long getRecognizerHandle() {
        if (recognizerHandle == 0) {
            recognizerHandle = MethodCore.recognizerNew();
        }
        return recognizerHandle;
    }

    public static void initHandles() {
        getCharacterHandle();
        getRecognizerHandle();
    }

    public static void releaseHandles() {
        if (recognizerHandle != 0) {
            MethodCore.recognizerClose(recognizerHandle);
            MethodCore.recognizerDestroy(recognizerHandle);
            recognizerHandle = 0;
        }
        if (characterHandle != 0) {
            MethodCore.characterClear(characterHandle);
            MethodCore.characterDestroy(characterHandle);
            characterHandle = 0;
        }
    }

    public static void setSize(int newWidth, int newHeight) {
        // getCharacterHandle creates the handle if needed, so setSize works even before
        // initHandles.
        MethodCore.characterClear(getCharacterHandle());
        MethodCore.characterSetWidth(getCharacterHandle(), newWidth);
        MethodCore.characterSetHeight(getCharacterHandle(), newHeight);

        width = newWidth;
        height = newHeight;
    }
}
