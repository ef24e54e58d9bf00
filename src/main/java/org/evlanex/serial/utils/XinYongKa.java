/*
 * Static flags shared by the reader code, plus the raw frame templates it sends.
 */
package org.evlanex.serial.utils;

public class XinYongKa {
    /**
     * isSendFirst is set by the one-time handshake and cleared, together with keepAlive, when the
     * reader is disabled.
     */
    public static boolean keepAlive = true;
    public static boolean isSendFirst = false;
    public static boolean isBusy = false;
    /**
     * Every reply wait gives up once more than this many milliseconds, 15 000, have passed.
     */
    public static  long MAX_ACCEPT_TIME=15*1000;
    //搜寻状态
    public static byte[] searchStateBytes = {0x4b, 0x00, 0x00, 0x00, 0x01, 0x53, 0x00, 0x00, 0x05, 0x00, 0x0b, 0x04, 0x01, 0x00, 0x00, 0x4d, 0x6f, 0x64, 0x65, 0x6c, 0x5f, 0x32, 0x34, 0x38, 0x34, 0x37, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x53, 0x65, 0x72, 0x69, 0x61, 0x6c, 0x5f, 0x31, 0x31, 0x36, 0x37, 0x39, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x53, 0x69, 0x6d, 0x75, 0x6c, 0x61, 0x74, 0x6f, 0x72,
            0x5f, 0x56, 0x65, 0x72, 0x5f, 0x30, 0x31, 0x5f, 0x30, 0x31, 0x00};

    // keep alive
    public static byte[] keepAliveBytes = {0x09, 0x00, 0x01, 0x00, 0x01, 0x53, 0x00, 0x30, 0x07};
    /**
     * sendACK writes the acked id into byte 3 of this array in place, and sendSpecBuf writes the
     * packet id into byte 3 of the other templates, so these arrays change at run time.
     */
    public static byte[] ackBytes = {10, 0, 0, 0, 1, 83, 0, 48, 0, 0};
    public static byte[] readEnableBytes = {11, 0, 1, 0, 1, 83, 0, 48, -128, 20, 1};
    public static byte[] vendRequestBytes = {15, 0, 1, 7, 1, 83, 0, 48, -128, 19, 0, 0, 0, 0, 0};
    public static byte[] transferDataBytes = {
            31, 0, 1, 0, 1, 83, 0, 48, 10, 1, 20, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    //刷卡成功
    public static byte[] vendSuccessBytes = {13, 0, 1, 0, 1, 83, 0, 48, -128, 19, 2, 0, 0};
    //刷卡失败
    public static byte[] vendFailedBytes = {11, 0, 1, 0, 1, 83, 0, 48, -128, 19, 3};
    //终止状态
    public static byte[] sessionCompleteBytes = {11, 0, 1, 20, 1, 83, 0, 48, -128, 19, 4};
    public static byte[] readerDisableBytes = {11, 0, 1, 0, 1, 83, 0, 48, -128, 20, 0};
    public static byte[] EndSessionBytes = {11, 0, 1, 0, 1, 83, 0, 48, -128, 20, 0};
}
