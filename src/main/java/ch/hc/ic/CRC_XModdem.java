/*
 * Shifts each byte in at the register's top; bits pushed past bit 15 never feed back, so casting
 * to short keeps the checksum.
 */
package ch.hc.ic;

/**
 * CRC-16/XMODEM：多项式 0x1021，初值 0
 */
public class CRC_XModdem {

    public static short CRC_XModem(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
