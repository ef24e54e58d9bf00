/*
 * Drives a serial card reader through a payment session. A background thread from
 * StartCommunicator loops under the CommunicationTag lock calling send: the first pass of a
 * session sends a state query and a read-enable, then each pass writes a keep-alive, polls for an
 * acknowledgement and hands the reply to send_next, which branches on the shared
 * StateInfo.mcurState to request the vend, process transfer data or close the session.
 * vendSuccess, vendFail and VendFail set isBusy and take the same lock, so the heartbeat pauses
 * until they call NotifyCommication. Every frame written gets a two-byte CRC appended, frames sent
 * through sendSpecBuf also get the rolling pack_id at index 3, and state changes reach the
 * listener on the UI thread through bindCallBack.
 */
package ch.belderio.utils;

import android.app.Activity;
import android.util.Log;

import ch.hc.ic.CRC_XModdem;
import ch.hc.ic.DataSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.evlanex.serial.utils.CardInfo;
import org.evlanex.serial.utils.SerialPort;
import org.evlanex.serial.utils.XinYongKa;
import org.evlanex.serial.utils.XinYongKaController;
import org.evlanex.serial.utils.XinYongKaStateCallBack;

public class XinHelper implements XinYongKaController {
    private SerialPort mPort;
    /**
     * Created lazily by getInstance without locking; init must run on it before any exchange,
     * since the streams and mContext are set there.
     */
    public static XinHelper mInstance;

    private Activity mContext;
    /**
     * Only readEnable compares against this field; send, the other wait loops and isTimeOut use
     * XinYongKa.MAX_ACCEPT_TIME instead, so SetMaxReciveTime changes only readEnable's limit.
     */
    private long MAX_ACCEPT_TIME = 50 * 1000; //最迟这读取数据的时间，超过这个时间，直接停止读取
    /**
     * Set by vendSuccess, vendFail and VendFail and cleared by NotifyCommication and
     * StartCommunicator; the communicator thread waits on CommunicationTag when it finds this
     * true.
     */
    private boolean isBusy = false;//表示是否在读取中
    private FileOutputStream output;
    private FileInputStream intput;
    private XinYongKaStateCallBack xinYongKaStateCallBackListener;
    /**
     * Sleep before each read in most wait loops and after each ACK write; sendfirst sleeps a fixed
     * 170 ms instead.
     */
    private long ReadByteSpaceTime = 50;//每次读取字节的间隔
    public static XinHelper getInstance() {
        if (mInstance == null) {
            mInstance = new XinHelper();
        }
        return mInstance;
    }

    /**
     * 设置最迟接收数据的时间
     * @param time 单位为ms
     */
    private void SetMaxReciveTime(long time){
        MAX_ACCEPT_TIME = time;
    }

    /**
     * 设置连续两次读取之间的时间间隔 单位ms
     * @param time
     */
    private void SetMaxReadingByteSpaceTime(long time){
        ReadByteSpaceTime = time;
    }

    /**
     * 发送keep_alive
     * 应答是 0a 00 01 03 00 30 01 53
     *
     */
    private synchronized void send() {
        Log.i("send", "发送keep_alive");
        byte[] rb = new byte[30];//接收
        try {
            // Returns at once after the first call of a session; otherwise does the state query
            // and read-enable before the first keep-alive goes out.
            sendfirst();
            sendSpecBuf(XinYongKa.keepAliveBytes);
            boolean have_data = false;
            long start_time = System.currentTimeMillis();
            // rb is reused across iterations, so a short read leaves bytes from the previous read
            // in place for checkack to see.
            while (!have_data) {
                Thread.sleep(ReadByteSpaceTime);
                intput.read(rb);
                have_data = checkack(rb);
                long end_time = System.currentTimeMillis();
                // On timeout the state becomes ReadIngTimeOut, but the loop only breaks and
                // send_next still runs on whatever rb holds.
                if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    bindCallBack(null);
                    break; //表示读取过程中超时
                }
            }
            Log.i("xinhe-Read:", DataSwitcher.bytes2Hex(rb));
            // The keep-alive reply is the only input send_next inspects, so each heartbeat is also
            // where the session advances.
            send_next(rb);
        }catch (Exception ee){
            ee.printStackTrace();
        }
    }

    /**
     * Set at the start of each send_next and compared with StartReadCardTime, which readEnable
     * sets when it sends read-enable.
     */
    private long CurrentTime=0;
    //是否超过读取时间,单位为(ms)
    private boolean  isTimeOut(){
         // If the limit is 50000 ms and readEnable ran at t=1000, any send_next at t=51001 or
         // later counts as timed out.
         if(CurrentTime - StartReadCardTime >XinYongKa.MAX_ACCEPT_TIME){
             return true;
         }
        return  false;
    }
    /**
     * 做下一步动作
     * @param rb 当前获取的字节
     */
    private void send_next(byte[] rb) {
        CurrentTime = System.currentTimeMillis();
        Log.e("当前的状态",StateInfo.mcurState+"");
        // States without a case do nothing here, so keep-alives simply continue.
        switch (StateInfo.mcurState){
            case PresentCard:
                // Past the deadline the reply is ignored but the state stays PresentCard, so every
                // later reply is ignored the same way.
                if(isTimeOut()){
                    break;
                }
                //判断是否收到开始读卡的指令
                if (rb[0] == 10) {
                    if(rb[12] == 12 && rb[20] == -128 && rb[21] == 3){
                        StateInfo.mcurState=StateInfo.CurState.ReadingCard;
                        bindCallBack(null);
                        Log.e("收到的指令","begin_session");
                        // vendRequest runs its own acknowledgement wait before returning, and it
                        // resets start_time.
                        vendRequest();
                        start_time = System.currentTimeMillis();
                        break;
                    }
                }else if (rb[0] == 12) {
                    if(rb[8] == -128 &&rb[9] == 3){
                        Log.e("收到的指令","begin_session");
                        StateInfo.mcurState=StateInfo.CurState.ReadingCard;
                        bindCallBack(null);
                        vendRequest();
                        start_time = System.currentTimeMillis();
                        break;
                    }
                }
                break;

            case begin_session: //已收到转发交易指令，接下去该发送VendRequest和相关的金额数据了
                Log.e("当前状态begin_session", "我现在要收TransferData");
                break;
            // transferData acts only on replies that match its layouts; anything else waits for
            // the next keep-alive reply.
            case ReadingCardFinish:
                transferData(rb);
                break;
            case vend_sucess:
                break;

            case session_complete:
                Log.e("状态", "sessionComplete");
                sessionComplete(rb);
                break;
        }
    }

    /**
     * 获取当前的金额和扣款返回值
     *
     * @param rb
     */
    private void getTransferDataAndgetVendApprove(byte[] rb) {
        // Acknowledges with byte 15 of rb, which in the layout starting with 10 is index 3 past
        // offset 12, where transferData found 34.
        sendACK(rb[15]);
        byte[] rb1 = new byte[70];
        sendSpecBuf(XinYongKa.transferDataBytes);
        boolean have_data = false;

        start_time = System.currentTimeMillis();
        // Ends on an approval, on the fixed refusal sequence or on timeout; read errors are only
        // printed and polling goes on.
        while (!have_data) {
            try {
                Thread.sleep(ReadByteSpaceTime);
                intput.read(rb1);
                Log.i("状态", "我现在想读Vend_Approve:" + DataSwitcher.bytes2Hex(rb1));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            have_data = isVendApprove(rb1);
            if (!have_data) {
                if (isDisApprove(rb1)) {
                    break;
                }
            }
            long end_time = System.currentTimeMillis();
            if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                bindCallBack(null);
                break;
            }
        }
        // When reached through the communicator loop, CommunicationTag is already held, so
        // vendFail's synchronized block re-enters the same monitor.
        if (have_data) {
            StateInfo.mcurState = StateInfo.CurState.DoWorking;
            bindCallBack(null);
            Log.e("状态", "读到Vend_approve----:" + DataSwitcher.bytes2Hex(getfinillyBuf(rb1)));
        } else if (isDisApprove(rb1)) {
            StateInfo.mcurState = StateInfo.CurState.ChangesNotEnough;
            bindCallBack(null);
            vendFail();
            Log.e("状态", "读到Vend_approve----:" + DataSwitcher.bytes2Hex(getfinillyBuf(rb1)));
        }
        // Acknowledges with byte 3 of rb1 whether or not an approval arrived.
        sendACK(rb1[3]);

        boolean have_nomal_data = false;
        start_time = System.currentTimeMillis();
        // A fresh buffer, so the ack byte of the keep-alive reply in rb cannot pass for a new one.
        rb = new byte[rb.length];
        // Waits for one more acknowledged reply before returning; a timeout here replaces
        // DoWorking or ChangesNotEnough with ReadIngTimeOut.
        while (!have_nomal_data) {
            try {
                Thread.sleep(ReadByteSpaceTime);
                intput.read(rb);
            } catch (Exception e) {
                e.printStackTrace();
            }
            have_nomal_data = checkack(rb);
            long end_time = System.currentTimeMillis();
            if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                bindCallBack(null);
                break;
            }
        }

    }

    /**
     * The approval matches either at the start of the buffer or 18 bytes in, and byte 10 (or 28)
     * must equal the low price byte that setPrice wrote to vendRequestBytes[11].
     */
    private boolean isVendApprove(byte[] rb1) {
        if ((rb1[0] == 12 && rb1[8] == -128 && rb1[9] == 5
                && rb1[10] == XinYongKa.vendRequestBytes[11])) {
            return true;
        }else if (rb1[18] == 12 && rb1[26] == -128 && rb1[27] == 5 && rb1[28] == XinYongKa.vendRequestBytes[11]) {
            return true;
        }
        return false;
    }

    /**
     * Matching on the hex text lets the fixed sequence count at any position in the 70-byte
     * buffer.
     */
    private boolean isDisApprove(byte[] rb1) {
        String ByteString = DataSwitcher.bytes2Hex(rb1);
        if (ByteString.contains("0a 00 01 03 00 30 01 53 80 06")) {
            return true;
        }
        return false;
    }

    /**
     * Writes the id into the shared XinYongKa.ackBytes array itself before the CRC is computed, so
     * it stays there until the next ACK; then pauses ReadByteSpaceTime ms.
     */
    private void sendACK(byte id) {
        try {
            byte[] buffer = XinYongKa.ackBytes;
            buffer[3] = id;
            Log.i("Write-ACK:", DataSwitcher.bytes2Hex(getfinillyBuf(buffer)));
            output.write(getfinillyBuf(buffer));
            Thread.sleep(ReadByteSpaceTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stamps the current pack_id into index 3 of the caller's array in place, then advances the
     * id, so the next frame carries the following one; only IOException is caught.
     */
    private void sendSpecBuf(byte[] buffer) {
        try {
            buffer[3] = pack_id;
            getid();
            Log.i("Write-SPcBuf:", DataSwitcher.bytes2Hex(getfinillyBuf(buffer)));
            output.write(getfinillyBuf(buffer));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleared by readerDisable and StartCommunicator, so each session runs sendfirst's query and
     * read-enable once.
     */
    private boolean issendfirst = false;
    private void sendfirst() {
        try {
            if (issendfirst) return;
            issendfirst = true;

            sendSpecBuf(XinYongKa.searchStateBytes);
            byte[] animt_info = new byte[150];
            boolean have_data = false;
            start_time = System.currentTimeMillis();
            long end_time = 0;
            // have_data is set after the first read, so this loop always ends after one 170 ms
            // sleep and one read; the timeout branch fires only if that pass alone exceeds the
            // limit.
            while (!have_data) {
                Thread.sleep(170);
                intput.read(animt_info);
                have_data = true;
                System.out.println("循环" + DataSwitcher.bytes2Hex(animt_info));
                end_time = System.currentTimeMillis();
                if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    bindCallBack(null);
                    break;
                }
            }
            System.out.println("状态为:" + DataSwitcher.bytes2Hex(animt_info));
            // readEnable runs even when the query timed out.
            readEnable();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only byte 5 is checked, so any buffer with 0x30 there counts, including one still holding an
     * earlier read.
     */
    private boolean checkack(byte[] rb) {
        if (rb[5] == 0x30) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On failure the state becomes PortErro and goes to the listener, and output and intput are
     * left unassigned.
     */
    @Override
    public void init(Activity context,String SerialPortNum) {
        this.mContext = context;
        File device = new File(SerialPortNum);
        try {
            mPort = new SerialPort(device, 115200, 0);
            mPort.opeanSerial();
            output = mPort.getOutputStream();
            intput = mPort.getInputStream();
        }catch (SecurityException e){
            StateInfo.mcurState = StateInfo.CurState.PortErro;
            bindCallBack(null);
        }catch (IOException e){
            StateInfo.mcurState = StateInfo.CurState.PortErro;
            bindCallBack(null);
        }
    }

    /**
     * Shared by every wait loop here; each resets it before polling, so a nested call such as
     * vendRequest inside send_next overwrites the caller's value.
     */
    private long start_time;//用于记录时间
    /**
     * isTimeOut measures the wait for a card from this moment.
     */
    private long StartReadCardTime;
    @Override
    public synchronized void readEnable() {
        try {
            // Reopens the port when SerialPort reports it cannot work, and fetches the output
            // stream again before writing.
            if(mPort.canWork() == false){
                mPort.opeanSerial();
            }
            output = mPort.getOutputStream();
            Log.e("发送:","read_eanble");
            sendSpecBuf(XinYongKa.readEnableBytes);
            StartReadCardTime=System.currentTimeMillis();
            byte[] rb = new byte[30];//接收
            boolean have_data = false;
            start_time = System.currentTimeMillis();
            long EndTime=0;
            while (!have_data) {
                Thread.sleep(ReadByteSpaceTime);
                intput.read(rb);
                have_data = checkack(rb);
                EndTime = System.currentTimeMillis();
                // On timeout this returns before the state can become PresentCard.
                if (EndTime - start_time > MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    bindCallBack(null);
                    return;
                }
            }
            StateInfo.mcurState = StateInfo.CurState.PresentCard;
            bindCallBack(null);
            Log.i("xinhe-Read:", DataSwitcher.bytes2Hex(rb));
        }catch (Exception ee){
            ee.printStackTrace();
        }
    }


    /**
     * mcurState is taken when posting, so quick successive calls each report their own state.
     * Needs init and a listener first.
     */
    private void bindCallBack(final CardInfo cardInfo){
        final StateInfo.CurState state = StateInfo.mcurState;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                xinYongKaStateCallBackListener.getSate(state);
                if(cardInfo != null){
                    xinYongKaStateCallBackListener.getCardInfo(cardInfo);
                }
            }
        });
    }
    @Override
    public synchronized void vendRequest() {
        try{
            // Acknowledges with a fixed id of 1, then sends the vend request carrying the price
            // setPrice stored at indexes 11 and 12.
            sendACK((byte) 0x01);
            sendSpecBuf(XinYongKa.vendRequestBytes);
            byte[] rb1 = new byte[30];//接收
            boolean have_data1 = false;
            start_time = System.currentTimeMillis();
            long end_time1 = 0;
            while (!have_data1) {
                Thread.sleep(ReadByteSpaceTime);
                intput.read(rb1);
                have_data1 = checkack(rb1);
                end_time1 = System.currentTimeMillis();
                if (end_time1 - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                    break;
                }
            }
            // With no ack within the limit the state becomes ReadIngTimeOut instead of
            // ReadingCardFinish.
            if(have_data1){
                StateInfo.mcurState = StateInfo.CurState.ReadingCardFinish;
                // The card details passed to the listener are a constant; rb1 is only logged.
                CardInfo cardInfo = new CardInfo();
                /**
                 * 设置IC卡卡号
                 */
                cardInfo.setCardDetails("1111111");
                bindCallBack(cardInfo);
            }else{
                StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                bindCallBack(null);
            }
            Log.i("vendRequest-Read:", DataSwitcher.bytes2Hex(rb1));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void transferData(byte[] rb) {
        Log.e("transferData-----",DataSwitcher.bytes2Hex(rb));
        // Accepts 34 at offset 0, or at offset 12 after a reply starting with 10; anything else
        // leaves the state at ReadingCardFinish.
        if (rb[0] == 10) {
            if(rb[12] == 34) {
                Log.e("状态","读到TransferData1");
                getTransferDataAndgetVendApprove(rb);
            }
        }else if(rb[0] == 34){
                Log.e("状态","读到TransferData1");
                getTransferDataAndgetVendApprove(rb);
        }
    }


    @Override
    public void vendSuccess() {
        // The state and isBusy are set before taking the lock; if the communicator thread holds
        // CommunicationTag inside send, this blocks until that pass ends.
        StateInfo.mcurState = StateInfo.CurState.vend_sucess;
        Log.e("VendSuccess","VendSuccess");
        isBusy = true;
        synchronized (CommunicationTag) {
            Log.d("---------------------","vendSuccess----CommunicationTag");
            sendSpecBuf(XinYongKa.vendSuccessBytes);
            byte[] rb = new byte[20];
            boolean have_data = false;
            start_time = System.currentTimeMillis();
            while (!have_data) {
                try {
                    Thread.sleep(ReadByteSpaceTime);
                    intput.read(rb);
                    have_data = checkack(rb);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                long end_time = System.currentTimeMillis();
                if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    bindCallBack(null);
                    break;
                }
            }
            // PleaseTakeProduct is set even after a timeout, replacing ReadIngTimeOut, which has
            // already been posted.
            StateInfo.mcurState = StateInfo.CurState.PleaseTakeProduct;
            bindCallBack(null);
            //session_complete
            sendSpecBuf(XinYongKa.sessionCompleteBytes);
            rb = new byte[20];
            boolean have_data1 = false;
            start_time = System.currentTimeMillis();
            while (!have_data1) {
                try {
                    Thread.sleep(ReadByteSpaceTime);
                    intput.read(rb);
                    have_data1 = checkack(rb);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                long end_time = System.currentTimeMillis();
                if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    bindCallBack(null);
                    break;
                }
            }
            // Set without a callback; send_next then passes the next keep-alive reply to
            // sessionComplete.
            StateInfo.mcurState = StateInfo.CurState.session_complete;
            Log.i("xinhe-Read:", DataSwitcher.bytes2Hex(rb));
            // Must run while CommunicationTag is held, since notify needs its monitor; it also
            // takes this object's monitor.
            NotifyCommication();
        }
    }

    @Override
    public void sessionComplete(byte[] rb) {
        Log.e("sessionComplete",DataSwitcher.bytes2Hex(rb));
        // Two layouts again: the match at offsets 8 and 9 with the id at 3, or at 20 and 21 with
        // the id at 15, a shift of 12; otherwise the state stays session_complete and the next
        // reply is tried.
        if (rb[0] == 10 && rb[8] == -128 && rb[9] == 7) {
            StateInfo.mcurState = StateInfo.CurState.TradeComplate;
            bindCallBack(null);
            readerDisable(rb[3]);
        } else if (rb[20] == -128 && rb[21] == 7) {
            StateInfo.mcurState = StateInfo.CurState.TradeComplate;
            bindCallBack(null);
            readerDisable(rb[15]);
        }
    }

    @Override
    public void readerDisable(byte receive_id) {
        Log.e("readerDisable","do");
        try {
            sendACK(receive_id);
            Thread.sleep(ReadByteSpaceTime);
            sendSpecBuf(XinYongKa.readerDisableBytes);
            StateInfo.mcurState = StateInfo.CurState.ConversationFinish;
            bindCallBack(null);
            // Clearing keep_alive ends the communicator loop after the current pass, and clearing
            // issendfirst makes the next session repeat the query and read-enable.
            keep_alive = false;
            issendfirst = false;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    @Override
    public void vendFail(){
        Log.e("wendfail","dofail");
        isBusy = true;
        synchronized (CommunicationTag) {
            Log.d("---------------------","vendFail----CommunicationTag");
            // Same two-step exchange as vendSuccess, with the fail frame first and no
            // PleaseTakeProduct state in between.
            sendSpecBuf(XinYongKa.vendFailedBytes);
            byte[] rb = new byte[20];
            boolean have_data = false;
            start_time = System.currentTimeMillis();
            while (!have_data) {
                try {
                    Thread.sleep(ReadByteSpaceTime);
                    intput.read(rb);
                    have_data = checkack(rb);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                long end_time = System.currentTimeMillis();
                if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    bindCallBack(null);
                    break;
                }
            }

            sendSpecBuf(XinYongKa.sessionCompleteBytes);
            rb = new byte[20];
            boolean have_data1 = false;
            start_time = System.currentTimeMillis();
            while (!have_data1) {
                try {
                    Thread.sleep(ReadByteSpaceTime);
                    intput.read(rb);
                    have_data1 = checkack(rb);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                long end_time = System.currentTimeMillis();
                if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    bindCallBack(null);
                    break;
                }
            }
            StateInfo.mcurState = StateInfo.CurState.session_complete;
            Log.e("xxx",StateInfo.mcurState+"");
            NotifyCommication();
            Log.i("vendfail-xinhe-Read:", DataSwitcher.bytes2Hex(rb));
        }
    }

    @Override
    public void setXinYongKaStateInfoListener(XinYongKaStateCallBack stateInfoListener) {
        this.xinYongKaStateCallBackListener = stateInfoListener;
    }

    synchronized private void NotifyCommication(){
        isBusy = false;
        CommunicationTag.notify();
    }

    public void VendFail() {
        isBusy = true;
        synchronized (CommunicationTag) {
            // sendSpecBuf overwrites index 3 of both local frames with the current pack_id, so the
            // ids written in these literals are never sent.
            byte[] vend_faile = {0x0b, 0x00, 0x01, pack_id, 0x01, 0x53, 0x00, 0x30, (byte) 0x80, 0x13, 0x03};
            sendSpecBuf(vend_faile);
            byte[] rb = new byte[20];//接收
            boolean have_data = false;
            start_time = System.currentTimeMillis();
            long end_time = 0;
            while (!have_data) {
                try {
                    Thread.sleep(ReadByteSpaceTime);
                    intput.read(rb);
                    have_data = checkack(rb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                end_time = System.currentTimeMillis();
                if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    bindCallBack(null);
                    break;
                }
            }

            //session_complete
            byte[] session_complete = {0x0b, 0x00, 0x01, 0x14, 0x01, 0x53, 0x00, 0x30, (byte) 0x80, 0x13, 0x04};
            sendSpecBuf(session_complete);
            rb = new byte[20];
            boolean have_data1 = false;
            start_time = System.currentTimeMillis();
            while (!have_data1) {
                try {
                    Thread.sleep(ReadByteSpaceTime);
                    intput.read(rb);
                    have_data1 = checkack(rb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                end_time = System.currentTimeMillis();
                if (end_time - start_time > XinYongKa.MAX_ACCEPT_TIME) {
                    StateInfo.mcurState = StateInfo.CurState.ReadIngTimeOut;
                    bindCallBack(null);
                    break;
                }
            }
            StateInfo.mcurState = StateInfo.CurState.session_complete;
            NotifyCommication();
            Log.i("xinhe-Read:", DataSwitcher.bytes2Hex(rb));
        }
    }

    private boolean readVendApprove(byte[] resive) {
        try {
            intput.read(resive);
            // A single read with no wait or timeout, checked at offsets 0, 9 and 10 against fixed
            // values.
            if (resive[0] != 0x0c || resive[9] != 0x05 || resive[10] != 0x14) {
                return false;
            } else {
                return true;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Static, so every instance shares one counter.
     */
    static byte pack_id = 0;

    private byte[] getfinillyBuf(byte[] buf) {
        // Returns a new array two bytes longer: the input copied, then the XMODEM CRC over the
        // whole input in the order shortToBytes gives; an 8-byte frame becomes 10 bytes.
        byte[] fin = new byte[buf.length + 2];
        System.arraycopy(buf, 0, fin, 0, buf.length);
        byte[] crc = DataSwitcher.shortToBytes(CRC_XModdem.CRC_XModem(buf));
        fin[buf.length] = crc[0];
        fin[buf.length + 1] = crc[1];
        return fin;
    }

    private void getid() {
        // Resets to 0 once byteToInt of pack_id is no longer below byteToInt of 0xff, which
        // includes pack_id equal to 0xff; otherwise increments.
        if (DataSwitcher.byteToInt(pack_id) < DataSwitcher.byteToInt((byte) 0xff)) {
            pack_id++;
        } else {
            pack_id = 0;
        }
    }

    /**
     * Loop condition of the communicator thread; set by StartCommunicator and cleared by
     * readerDisable.
     */
    private Boolean keep_alive = true;
    /**
     * Monitor that serializes each heartbeat pass with vendSuccess, vendFail and VendFail, and on
     * which the thread waits while isBusy is true.
     */
    private final Object CommunicationTag = new Object();
    private Thread CommunicateThread = null;

    /**
     * A new Thread is made and started when the old one has ended, so a session can follow one
     * that ended; while it still runs, the flags reset here start the session again on it.
     */
    public void StartCommunicator() {
        keep_alive =true;
        isBusy = false;
        issendfirst = false;
        Runnable runCommun = new Runnable() {
            @Override
            public void run() {
                while (keep_alive) {
                    synchronized (CommunicationTag) {
                        Log.d("---------------------","StartCommunicator----CommunicationTag");
                        // isBusy is checked once per pass, so once woken the thread calls send
                        // straight away in the same pass.
                        if (isBusy) {
                            try {
                                Log.e("", "暂停心跳");
                                CommunicationTag.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // send also holds this object's monitor, so readEnable and vendRequest
                        // calls from other threads wait for the pass to finish.
                        send();
                    }
                }
            }
        };
        if(CommunicateThread==null || !CommunicateThread.isAlive()) {
            CommunicateThread = new Thread(runCommun);
            CommunicateThread.start();
        }

    }


    /**
     * 设置价格
     *
     * @param price
     */
    public void setPrice(int price) {
        // Prices up to 255, negatives included, go in index 11 with 0 in index 12; for example,
        // 200 gives 0xC8 and 0x00.
        if (price <= 255) {
            XinYongKa.vendRequestBytes[11] = (byte) price;
            XinYongKa.vendRequestBytes[12] = 0x00;
            return;
        }
        // Otherwise the last element of the array goes to 11 and the one before it to 12; with
        // fewer than three elements priceInvalid is called and vendRequestBytes is left unchanged.
        byte[] hex = DataSwitcher.intToBytes(price);
        if(hex.length >2) {
            XinYongKa.vendRequestBytes[11] = hex[hex.length - 1];
            XinYongKa.vendRequestBytes[12] = hex[hex.length - 2];
        }else{
            xinYongKaStateCallBackListener.priceInvalid();
        }
    }

}
