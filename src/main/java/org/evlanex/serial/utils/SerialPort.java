/*
 * Opens a serial device as a pair of file streams after configuring the line with the external
 * stty command. The constructor only stores the device and baud rate. opeanSerial must succeed
 * before the getters return anything but null, and canWork reports whether it has.
 */
package org.evlanex.serial.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 串口：打开设备文件读写，并用系统的 stty 设置波特率和原始模式。
 * min 0 time 1：没有数据时，一次读取在 0.1 秒后返回，所以轮询的超时能生效。
 */
public class SerialPort {
    private File mDevice;
    private int mBaudrate;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) {
        mDevice = device;
        mBaudrate = baudrate;
    }

    /**
     * 打开串口
     * @throws SecurityException 设备不能读写
     * @throws IOException 打开或 stty 失败
     */
    public void opeanSerial() throws IOException {
        if (!mDevice.canRead() || !mDevice.canWrite()) {
            throw new SecurityException("串口不能读写: " + mDevice);
        }
        String path = mDevice.getAbsolutePath();
        // stderr is merged into stdout so the failure message below carries whatever stty printed.
        Process stty = new ProcessBuilder("stty", "-F", path, String.valueOf(mBaudrate),
                "raw", "-echo", "min", "0", "time", "1").redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("stty 失败: " + new String(stty.getInputStream().readAllBytes()));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // The streams are opened only after stty exits with 0, so any earlier throw leaves both
        // null.
        mFileInputStream = new FileInputStream(path);
        mFileOutputStream = new FileOutputStream(path);
    }

    public boolean canWork() {
        return mFileInputStream != null && mFileOutputStream != null;
    }

    public FileInputStream getInputStream() {
        return mFileInputStream;
    }

    public FileOutputStream getOutputStream() {
        return mFileOutputStream;
    }
}
