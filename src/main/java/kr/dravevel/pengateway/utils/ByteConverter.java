package kr.dravevel.pengateway.utils;

import java.util.Locale;

/**
 * Conversions between MAC address text ("9C:7B:D2:01:02:03"), its 6 bytes, and short values.
 */
public class ByteConverter {

    /**
     * Expects six hex pairs joined by ':'. Fewer tokens throw ArrayIndexOutOfBoundsException,
     * extra tokens are ignored, and a non-hex token throws NumberFormatException.
     */
    public static byte[] convertMacAddressToByteArray(String macAddress) {
        String[] tokens = macAddress.split(":");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            // "D2" parses to 210, and the cast keeps the low 8 bits (-46 as a byte).
            bytes[i] = (byte) Integer.parseInt(tokens[i], 16);
        }
        return bytes;
    }

    public static String convertMacAddressToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // & 0xFF undoes the sign: byte -46 prints "D2", not "FFFFFFD2".
            sb.append(String.format(Locale.US, "%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Big-endian, as the rest of the app protocol. */
    public static byte[] shortTobyte(short value) {
        // 0x1234 gives {0x12, 0x34}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
