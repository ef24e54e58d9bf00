/*
 * Runs the reader's payment protocol over a serial port and reports each outcome by writing the
 * shared StateInfo.mcurState, not by return value or listener. init opens the port; send does a
 * one-time search frame and readEnable, then a keep-alive. vendRequest and transferData are
 * followed by vendSuccess or vendFail to carry a sale to its end, and sessionComplete leads to
 * readerDisable. All outgoing frames share the static counter mPack_id. Several steps are
 * synchronized, so two of them on the same instance cannot interleave their frames.
 */
package org.evlanex.serial.utils;

import android.app.Activity;
import android.util.Log;

import ch.hc.ic.CRC_XModdem;
import ch.hc.ic.DataSwitcher;
import ch.belderio.utils.StateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drives the reader over a serial port. Every frame sent gets a CRC appended, and most steps then
 * poll every 50 ms until a reply passes a check or MAX_ACCEPT_TIME runs out.
 */
public class XinYongKaFactoryCopy implements XinYongKaController {

    /**
     * Both streams come from mPort in init and stay null if the port never opened; readEnable
     * takes mOutput again on each call.
     */
    private FileOutputStream mOutput;
    private FileInputStream mIntput;
    private SerialPort mPort;
    /**
     * Created on the first getInstance call and returned from then on.
     */
    static XinYongKaFactoryCopy mInstance;
    /**
     * Stamped into byte 3 of each frame sendSpecBuf sends, then advanced by getid; static, so
     * every instance shares one sequence.
     */
    static byte mPack_id = 0X00;
    public long start_time;

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public static XinYongKaFactoryCopy getInstance() {
        if (mInstance == null) {
            mInstance = new XinYongKaFactoryCopy();
        }
        return mInstance;
    }


    @Override
    public void init(Activity context, String SerialPortNum) {
        // Opens the path at 115200 baud with flags 0. On SecurityException or IOException the
        // state becomes PortErro and the fields keep whatever values they had, so later steps may
        // find null streams.
        File device = new File(SerialPortNum);
        try {
            mPort = new SerialPort(device, 115200, 0);
            mPort.opeanSerial();
            mOutput = mPort.getOutputStream();
            mIntput = mPort.getInputStream();
        } catch (SecurityException | IOException e) {
            e.printStackTrace();
            StateInfo.mcurState = StateInfo.CurState.PortErro;
        }

    }

    @Override
    public synchronized void readEnable() {
        try {
            // Reopens a port that cannot work before writing, then takes its output stream again.
            if (!mPort.canWork()) {
                mPort.opeanSerial();
            }
            mOutput = mPort.getOutputStream();
            Log.e("发送:", "read_eanble");
            sendSpecBuf(XinYongKa.readEnableBytes);
            byte[] rb = new byte[30];
            boolean have_data = false;
            long StartTime = System.currentTimeMillis();
            long EndTime = 0;
            // Polls every 50 ms and gives up after MAX_ACCEPT_TIME (15 000 ms); the state becomes
            // PresentCard only when an ack came.
            while (!have_data) {
                Thread.sleep(50);
                // The byte count from read is not used; checkack judges the buffer by byte 5
                // alone, whatever this read returned.
                mIntput.read(rb);
                have_data = checkack(rb);
                EndTime = System.currentTimeMillis();
                if ((EndTime - StartTime) > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    return;
                }
            }
            StateInfo.mcurState = StateInfo.CurState.PresentCard;
            Log.i("xinhe-Read:", DataSwitcher.bytes2Hex(rb));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void vendRequest() {
        try {
            sendACK((byte) 0x01);//描述 :上位机确认成功后需要发送的ack_id ，收到卡机发的哪个id，就回复哪个id

            sendSpecBuf(XinYongKa.vendRequestBytes);// Send_VendRequest
            byte[] rb1 = new byte[30];
            boolean have_data1 = false;

            long StartTime = System.currentTimeMillis();
            while (!have_data1) {
                Thread.sleep(50);
                mIntput.read(rb1);
                have_data1 = checkack(rb1);
                if ((System.currentTimeMillis() - StartTime) > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    return;
                }
            }

            // On success the state is left as it was; only the reply is logged.
            Log.i("xinhe-Read:", DataSwitcher.bytes2Hex(rb1));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void transferData(byte[] rb) {
        // No try covers this line, so rb must hold at least 16 bytes; byte 15 is the id being
        // acknowledged.
        sendACK(rb[15]);//先确认vend_request
        // Reads land in this 70-byte buffer; isVendApprove checks only bytes 0 and 8 to 10.
        byte[] rb1 = new byte[70];
        sendSpecBuf(XinYongKa.transferDataBytes);//传递数据
        boolean have_data1 = false;
        long StartTime = System.currentTimeMillis();
        while (!have_data1) {
            try {
                Thread.sleep(50);
                mIntput.read(rb1);
                Log.i("状态", "我现在想读Vend_Approve:" + DataSwitcher.bytes2Hex(rb1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            have_data1 = isVendApprove(rb1);
            if ((System.currentTimeMillis() - StartTime) > XinYongKa.MAX_ACCEPT_TIME) {
                StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                return;
            }
        }
        // The CRC on the logged bytes is computed here from rb1, not taken from the reply.
        Log.e("状态", "读到Vend_approve----:" + DataSwitcher.bytes2Hex(getfinillyBuf(rb1)));
        // Byte 3 holds the sender's frame id, the same slot sendSpecBuf stamps on outgoing frames.
        sendACK(rb1[3]);
        boolean have_nomal_data = false;
        // A fresh buffer, so the ack byte already in the caller's rb cannot pass for a new one.
        rb = new byte[rb.length];
        StartTime = System.currentTimeMillis();
        while (!have_nomal_data) {
            try {
                Thread.sleep(50);
                mIntput.read(rb);
            } catch (Exception e) {
                e.printStackTrace();
            }
            have_nomal_data = checkack(rb);
            if ((System.currentTimeMillis() - StartTime) > XinYongKa.MAX_ACCEPT_TIME) {
                StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                return;
            }
        }
        StateInfo.mcurState = StateInfo.CurState.send_Transfer_data;
    }

    @Override
    public synchronized void vendSuccess() {
        // Order: vend success, wait for ack, session complete, wait for ack. Each wait gives up
        // after MAX_ACCEPT_TIME with the state ReadIngTimeOut.
        XinYongKa.isBusy=true;
        sendSpecBuf(XinYongKa.vendSuccessBytes);//先告诉他vend_success
        byte[] rb = new byte[20];
        boolean have_data = false;
        long StartTime = System.currentTimeMillis();
        while (!have_data) {
            try {
                Thread.sleep(50);
                mIntput.read(rb);
                have_data = checkack(rb);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((System.currentTimeMillis() - StartTime) > XinYongKa.MAX_ACCEPT_TIME) {
                StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                return;
            }
        }
        // Set between the two exchanges, so a timeout in the second wait replaces it with
        // ReadIngTimeOut.
        StateInfo.mcurState = StateInfo.CurState.vend_sucess;
        sendSpecBuf(XinYongKa.sessionCompleteBytes);

        // A fresh buffer, so the first ack still in rb cannot end the second wait at once.
        rb = new byte[20];
        boolean have_data1 = false;
        StartTime = System.currentTimeMillis();
        while (!have_data1) {
            try {
                Thread.sleep(50);
                mIntput.read(rb);
                have_data1 = checkack(rb);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((System.currentTimeMillis() - StartTime) > XinYongKa.MAX_ACCEPT_TIME) {
                StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                return;
            }
        }
        StateInfo.mcurState = StateInfo.CurState.session_complete;
        Log.i("xinhe-Read:", DataSwitcher.bytes2Hex(rb));
    }

    @Override
    public  synchronized void sessionComplete(byte[] rb) {
        // Accepts two layouts: the frame at the start of rb with its id at byte 3, or the same
        // frame 12 bytes later, where bytes 8 and 9 become 20 and 21 and the id at 3 moves to 15.
        // When the first test fails, rb needs at least 22 bytes.
        if (rb[0] == 0x0a && rb[8] == (byte) 0x80 && rb[9] == 0x07) {
            readerDisable(rb[3]);
        } else if (rb[20] == (byte) 0x80 && rb[21] == 0x07) {
            readerDisable(rb[15]);
        }
    }

    @Override
    public  synchronized void readerDisable(byte receive_id) {
        try {
            // sendACK already waits 50 ms, so the disable frame goes out about 100 ms after the
            // ack; clearing isSendFirst makes the next send repeat the search handshake.
            sendACK(receive_id);
            Thread.sleep(50);
            sendSpecBuf(XinYongKa.readerDisableBytes);
            XinYongKa.keepAlive = false;
            XinYongKa.isSendFirst = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void vendFail() {
        // Same two-step close as vendSuccess, but with the failed frame first; the state ends as
        // session_complete either way unless a wait times out.
        sendSpecBuf(XinYongKa.vendFailedBytes);
        byte[] rb = new byte[20];
        boolean have_data = false;
        long StartTime = System.currentTimeMillis();
        while (!have_data) {
            try {
                Thread.sleep(50);
                mIntput.read(rb);
                have_data = checkack(rb);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((System.currentTimeMillis() - StartTime) > XinYongKa.MAX_ACCEPT_TIME) {
                StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                return;
            }
        }
        sendSpecBuf(XinYongKa.sessionCompleteBytes);

        rb = new byte[20];
        boolean have_data1 = false;
        StartTime = System.currentTimeMillis();
        while (!have_data1) {
            try {
                Thread.sleep(50);
                mIntput.read(rb);
                have_data1 = checkack(rb);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((System.currentTimeMillis() - StartTime) > XinYongKa.MAX_ACCEPT_TIME) {
                StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                return;
            }
        }
        StateInfo.mcurState = StateInfo.CurState.session_complete;
        Log.i("xinhe-Read:", DataSwitcher.bytes2Hex(rb));
    }

    /**
     * The listener is not stored; progress reaches callers only through StateInfo.mcurState.
     */
    @Override
    public void setXinYongKaStateInfoListener(XinYongKaStateCallBack listener) {

    }

    /**
     * Keep-alive: does the one-time handshake if needed, then returns the first acked reply, or
     * null after an exception or when no ack came within MAX_ACCEPT_TIME.
     */
    public synchronized byte[] send() {
        Log.i("send", "发送keep_alive");
        try {
            // Does nothing once isSendFirst is set, until readerDisable clears it.
            sendfirst();
            sendSpecBuf(XinYongKa.keepAliveBytes);
            byte[] rb = new byte[30];
            boolean have_data = false;

            long StartTime = System.currentTimeMillis();
            while (!have_data) {
                Thread.sleep(50);
                mIntput.read(rb);
                have_data = checkack(rb);
                if ((System.currentTimeMillis() - StartTime) > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    return null;
                }
            }

            Log.i("xinhe-Read:", DataSwitcher.bytes2Hex(rb));
            return rb;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public void sendfirst() {
        try {
            if (XinYongKa.isSendFirst) {
                return;
            }
            // Set before the search frame goes out, so a handshake that throws midway is not
            // retried by later send calls.
            XinYongKa.isSendFirst = true;
            sendSpecBuf(XinYongKa.searchStateBytes);
            byte[] animt_info = new byte[150];
            boolean have_data = false;
            // Runs once: after one 170 ms wait and one read, have_data is true; the reply is
            // printed, not checked.
            while (!have_data) {
                Thread.sleep(170);
                mIntput.read(animt_info);
                have_data = true;
                System.out.println("循环" + DataSwitcher.bytes2Hex(animt_info));
            }
            System.out.println("状态为:" + DataSwitcher.bytes2Hex(animt_info));
            readEnable();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An ack is any buffer whose byte 5 equals 48 (0x30), so rb needs at least 6 bytes; an
     * all-zero buffer returns false and the wait goes on.
     */
    private boolean checkack(byte[] rb) {
        if (rb[5] == 48) {
            return true;
        }
        return false;
    }

    /**
     * Counts up by one per frame and goes back to 0 once mPack_id reaches the value byteToInt
     * gives for 0xff.
     */
    private void getid() {
        if (DataSwitcher.byteToInt(mPack_id) < DataSwitcher.byteToInt((byte) 0xff)) {
            mPack_id++;
        } else {
            mPack_id = 0x00;
        }
    }

    /**
     * Returns a copy of buf two bytes longer, ending in the XModem CRC of all of buf in the order
     * shortToBytes gives; the 9-byte keep-alive goes out as 11 bytes.
     */
    private byte[] getfinillyBuf(byte[] buf) {
        byte[] fin = new byte[buf.length + 2];
        for (int i = 0; i < buf.length; i++) {
            fin[i] = buf[i];
        }
        byte[] crc = DataSwitcher.shortToBytes(CRC_XModdem.CRC_XModem(buf));
        fin[buf.length] = crc[0];
        fin[buf.length + 1] = crc[1];
        return fin;
    }

    /**
     * Writes the id into the shared ackBytes array in place, so byte 3 keeps the last id acked;
     * after writing it waits 50 ms, and any exception is only printed.
     */
    private void sendACK(byte b) {
        try {
            byte[] buffer = XinYongKa.ackBytes;
            buffer[3] = b;
            Log.i("Write-ACK:", DataSwitcher.bytes2Hex(getfinillyBuf(buffer)));
            mOutput.write(getfinillyBuf(buffer));
            Thread.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendSpecBuf(byte[] buffer1) {
        try {
            // Stamps the template itself, so the arrays in XinYongKa carry the last id used. Only
            // IOException is caught here; any other exception reaches the caller.
            buffer1[3] = mPack_id;
            getid();
            Log.i("Write-SPcBuf:", DataSwitcher.bytes2Hex(getfinillyBuf(buffer1)));
            mOutput.write(getfinillyBuf(buffer1));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * True only for a reply with byte 0 = 0x0c, byte 8 = 0x80, byte 9 = 0x05 and byte 10 = 0x14;
     * the test stops at the first byte that differs.
     */
    private boolean isVendApprove(byte[] rb1) {

        if (rb1[0] == 0x0c && rb1[8] == (byte) 0x80 && rb1[9] == 0x05 && rb1[10] == 0x14) {
            return true;
        }
        return false;
    }


}
