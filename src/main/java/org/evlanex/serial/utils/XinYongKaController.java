/*
 * Steps a card reader driver exposes: open a port, then enable, request, transfer, close the vend
 * and disable, plus a state listener.
 */
package org.evlanex.serial.utils;

import android.app.Activity;

public interface XinYongKaController {


    void init(Activity context, String SerialPortNum);

    void readEnable();
    void vendRequest();

    void transferData(byte[] rbyte);
    void vendSuccess();

    void sessionComplete(byte[] rb);

    void readerDisable(byte id);

    void vendFail();

    void setXinYongKaStateInfoListener(XinYongKaStateCallBack listener);
}
