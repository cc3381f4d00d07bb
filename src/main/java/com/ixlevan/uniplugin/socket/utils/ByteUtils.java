package com.ixlevan.uniplugin.socket.utils;

public class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits a byte, with no separator, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String hexToStr(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * "0AFF" gives {0x0A, (byte) 0xFF}, in either case. Text of odd length or with a non-hex
     * character gives null, so nothing is sent.
     */
    public static byte[] hexStrToByteArray(String hexStr) {
        if (hexStr.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hexStr.charAt(i * 2), 16);
            int low = Character.digit(hexStr.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Keeps the low 8 bits, so 255 gives 0xFF and 256 gives 0.
     */
    public static byte intToByte(int value) {
        return (byte) value;
    }
}
