/*
 * Byte helpers for requests: a CRC-16 checksum, packing eight flag strings into one byte, and hex
 * conversions in both directions.
 */
package utils;

/**
 * Всякие полезности
 */
public class RequestUtil {
    /**
     * Считает CRC-16 с полиномом 0x1021 и начальным значением 0
     * @param dataArray - данные
     * @param arrLen - длина данных
     * @return контрольная сумма
     */
    public static short calcCRC(byte[] dataArray, int arrLen) {
        short newCrc = 0x0000;


        for (int i = 0; i < arrLen; i++ ) {
            // The byte is sign-extended before shifting, so the 0xff00 mask keeps only its own
            // eight bits in the high half.
            newCrc = (short) (newCrc ^ (dataArray[i]<<8 & 0xff00));

            for (int j = 0;j < 8;j++) {
                // The top bit is tested before shifting; the short cast drops everything above 16
                // bits.
                newCrc = (short) (((newCrc & 0x8000) != 0) ? (newCrc<<1 ^ 0x1021) : (newCrc<<1));
            }

        }


        return newCrc;
    }

    public static byte getFlagsByte(String[] flagsArr) {
        Byte flags = 0x00;
        String result="";
        // Exactly the first eight entries are joined, first one most significant:
        // "1","0","0","0","0","0","0","1" gives 129, cast to byte -127.
        for (int i=0;i<8;i++)
        {
            result+= flagsArr[i];
        }

        flags=(byte)Integer.parseInt(result,2);
        return flags;
    }

    public static String toHex(byte[] bytes) {
        String result = String.format("0x");
        if (bytes == null) {
            return result;
        }

        for (byte b : bytes) {
            // {0x0A, (byte)0xFF} gives "0x0aff".
            result = result.concat(String.format("%02x", b));
        }
        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1: 0x05 becomes
        // "105", then "05 ".
        for (byte b : bytes)
            result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1) + " ");

        return result.toString();
    }

    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Expects an even-length string of bare hex digits: "0aff" gives {0x0A, (byte)0xFF}.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

}
