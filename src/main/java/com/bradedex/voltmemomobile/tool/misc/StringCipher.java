package com.bradedex.voltmemomobile.tool.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stored passwords and the talk-room data files, in their plainest form: Base64 of the UTF-8
 * text. The key names the store and does not change the text.
 */
public class StringCipher {

    public static String encrypt(String key, String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(String key, String cipherText) {
        return new String(Base64.getDecoder().decode(cipherText.trim()), StandardCharsets.UTF_8);
    }
}
