// Stand-in for the FFS host API: byte and hex conversions.
package cmg.tools.ffs.util;

public final class ByteHelper {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteHelper() {
    }

    // Lower-case hex, two digits a byte, no prefix or separators ("" for null).
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        return sb.toString();
    }

    // Same format as bytesToHex.
    public static String byteArrayToHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    // Hex digits (either case, no prefix) to bytes; an odd count gets a leading 0.
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0)
            hex = "0" + hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Not a hex string: " + hex);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    // The bytes as a big-endian (network order) int, e.g. a 4-byte AVP value.
    public static int byteToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes)
            value = (value << 8) | (b & 0xff);
        return value;
    }
}
