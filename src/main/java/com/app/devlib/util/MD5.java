/*
 * Hashes a string's UTF-8 bytes with the named JDK digest and renders it as hex; MD5 and SHA-256
 * share one private path.
 */
package com.app.devlib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具，返回小写十六进制
 */
public class MD5 {

    public static String Md5(String text) {
        return digest("MD5", text);
    }

    public static String getSHA256StrJava(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking turns the signed byte into 0 to 255, so -1 formats as ff and each byte
                // always gives two characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
