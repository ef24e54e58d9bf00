/*
 * 读卡器替身：代替本机没有的串口刷卡器，只用于调试和测试，不是真正的读卡器。
 * Stand-in for the serial card reader, which this machine lacks.
 *
 * 用法：mvn -q test-compile，然后 java -cp target/classes:target/test-classes CardReader 500
 * （一张卡，余额 500，单位与价格相同）。它用 socat 建一对串口，dev/ttyO3 是应用那一端，
 * dev/reader 是它自己这一端；停止时结束 socat，socat 删除两个链接。
 */

import ch.hc.ic.CRC_XModdem;
import ch.hc.ic.DataSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CardReader {
    private final FileInputStream in;
    private final FileOutputStream out;
    private int balance;
    private int price;
    /** 读卡器自己帧的编号，每个会话从 1 开始 */
    private byte readerId;
    /** 下一个 keep_alive 的应答之后一起发送的帧 */
    private byte[] afterKeepAlive;
    /** 应用确认 Vend Approve / Vend Denied 之后，才发送的 Transfer Data 的应答 */
    private byte[] transferDataAck;

    CardReader(File device, int balance) throws IOException {
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
        this.balance = balance;
    }

    public static void main(String[] args) throws Exception {
        int balance = Integer.parseInt(args[0]);
        new File("dev").mkdirs();
        File appEnd = new File("dev/ttyO3");
        File ownEnd = new File("dev/reader");
        final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd,
                "pty,raw,echo=0,link=" + ownEnd).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            socat.destroy();
            try {
                socat.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        while (!appEnd.exists() || !ownEnd.exists()) {
            if (!socat.isAlive()) {
                throw new IOException("socat 已退出");
            }
            Thread.sleep(20);
        }
        System.out.println("读卡器就绪：" + appEnd + "，卡内余额 " + balance);
        try {
            new CardReader(ownEnd, balance).run();
        } catch (IOException e) {
            // socat 结束后，这一端读写都会失败
            System.out.println("串口已关闭");
        }
    }

    /** 按长度读应用的帧，校验 CRC，丢弃坏帧 */
    void run() throws IOException {
        while (true) {
            int length = in.read();
            if (length < 0) {
                return;
            }
            if (length < 9) {
                System.out.println("丢弃坏帧：长度 " + length);
                continue;
            }
            byte[] frame = new byte[length];
            frame[0] = (byte) length;
            readFully(frame, 1);
            byte[] crc = new byte[2];
            readFully(crc, 0);
            if (!Arrays.equals(crc, DataSwitcher.shortToBytes(CRC_XModdem.CRC_XModem(frame)))) {
                System.out.println("丢弃坏帧：" + DataSwitcher.bytes2Hex(frame));
                continue;
            }
            handle(frame);
        }
    }

    private void readFully(byte[] buf, int from) throws IOException {
        while (from < buf.length) {
            int n = in.read(buf, from, buf.length - from);
            if (n < 0) {
                throw new IOException("串口已关闭");
            }
            from += n;
        }
    }

    private void handle(byte[] frame) throws IOException {
        byte[] ack = ack(frame[3]);
        if (frame.length == 10 && frame[8] == 0 && frame[9] == 0) {
            // 应用的 ack
            if (transferDataAck != null) {
                write(transferDataAck);
                transferDataAck = null;
            }
            return;
        }
        if (frame[8] == 0x0a && frame[9] == 0x01) {
            // Transfer Data：立即回答，应答等应用确认之后再发
            if (balance >= price) {
                System.out.println("批准：价格 " + price + "，余额 " + balance);
                write(readerFrame(12, 0x80, 0x05, price & 0xff, price >> 8));
            } else {
                System.out.println("拒绝：价格 " + price + "，余额 " + balance + " 不足");
                write(readerFrame(10, 0x80, 0x06));
            }
            transferDataAck = ack;
            return;
        }
        if (frame.length == 9 && frame[8] == 0x07) {
            // keep_alive
            if (afterKeepAlive != null) {
                ack = concat(ack, afterKeepAlive);
                afterKeepAlive = null;
            }
        } else if (frame[8] == (byte) 0x80 && frame[9] == 0x14 && frame[10] == 1) {
            readerId = 0;
            System.out.println("开始会话：请刷卡，卡内余额 " + balance);
            afterKeepAlive = readerFrame(12, 0x80, 0x03, 0, 0);
        } else if (frame[8] == (byte) 0x80 && frame[9] == 0x14 && frame[10] == 0) {
            System.out.println("读卡器关闭，会话结束");
        } else if (frame[8] == (byte) 0x80 && frame[9] == 0x13) {
            switch (frame[10]) {
                case 0:
                    price = (frame[11] & 0xff) | (frame[12] & 0xff) << 8;
                    System.out.println("请求价格 " + price);
                    afterKeepAlive = readerFrame(34, 0x0a, 0x01);
                    break;
                case 2:
                    balance -= price;
                    System.out.println("刷卡成功：扣款 " + price + "，余额 " + balance);
                    break;
                case 3:
                    System.out.println("刷卡失败：不扣款，余额 " + balance);
                    break;
                case 4:
                    System.out.println("交易完成");
                    afterKeepAlive = readerFrame(10, 0x80, 0x07);
                    break;
            }
        }
        write(ack);
    }

    private static byte[] ack(byte id) {
        return new byte[]{10, 0, 0, id, 0, 0x30, 1, 0x53, 0, 0};
    }

    /** 读卡器发给应用的帧：长度、编号、发送方 00 30、接收方 01 53、命令 */
    private byte[] readerFrame(int length, int... command) {
        byte[] frame = new byte[length];
        frame[0] = (byte) length;
        frame[2] = 1;
        frame[3] = ++readerId;
        frame[5] = 0x30;
        frame[6] = 1;
        frame[7] = 0x53;
        for (int i = 0; i < command.length; i++) {
            frame[8 + i] = (byte) command[i];
        }
        return frame;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** 把帧加上 CRC，一次写出 */
    private void write(byte[] frames) throws IOException {
        byte[] all = new byte[0];
        for (int from = 0; from < frames.length; from += frames[from] & 0xff) {
            byte[] frame = Arrays.copyOfRange(frames, from, from + (frames[from] & 0xff));
            all = concat(all, concat(frame, DataSwitcher.shortToBytes(CRC_XModdem.CRC_XModem(frame))));
        }
        out.write(all);
    }
}
