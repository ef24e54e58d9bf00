/*
 * Static helpers that turn bytes into hex text and integers into big-endian byte arrays;
 * CardReader uses bytes2Hex for its log lines and shortToBytes to lay out CRC bytes.
 */
package ch.hc.ic;

/**
 * 字节与十六进制文本、整数之间的转换
 */
public class DataSwitcher {

    /**
     * 每个字节两位小写十六进制，字节之间用一个空格隔开，如 "0a 00 01"
     */
    public static String bytes2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // The space goes before every byte but the first, so an empty array gives an empty string
        // and there is never a trailing space.
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(byte2Hex(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * 一个字节的两位小写十六进制
     */
    public static String byte2Hex(byte b) {
        return String.format("%02x", b & 0xff);
    }

    /**
     * 无符号值 0..255
     */
    public static int byteToInt(byte b) {
        return b & 0xff;
    }

    /**
     * 两个字节，高位在前
     */
    public static byte[] shortToBytes(short s) {
        // Each cast keeps the low 8 bits, so 0x31C3 gives {0x31, 0xC3}.
        return new byte[]{(byte) (s >> 8), (byte) s};
    }

    /**
     * 四个字节，高位在前
     */
    public static byte[] intToBytes(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }
}
