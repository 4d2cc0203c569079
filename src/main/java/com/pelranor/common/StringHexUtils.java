package com.pelranor.common;

import java.nio.charset.StandardCharsets;

public class StringHexUtils {

    /** The text whose UTF-8 bytes the hex string spells: "616263" -> "abc". */
    public static String hex2bin(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
