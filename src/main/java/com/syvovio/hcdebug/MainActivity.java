/*
 * Debug screen for a card reader on a serial port. It builds one XinHelper and registers a
 * callback that turns each reported state into a short toast and shows card details when a card
 * arrives. It then gives the helper its port path. The Start button begins communication, and the
 * two public View handlers report a vend result back through the same helper.
 */
package com.syvovio.hcdebug;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ch.hc.ic.DataSwitcher;
import ch.belderio.utils.StateInfo;
import ch.belderio.utils.XinHelper;

import org.evlanex.serial.utils.CardInfo;
import org.evlanex.serial.utils.XinYongKaStateCallBack;

public class MainActivity extends Activity {

    /**
     * Created in onCreate and shared by the Start listener and both vend handlers.
     */
    XinHelper xinHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button start = findViewById(R.id.start);
        xinHelper = new XinHelper();
        // These two lines only print byte conversions to the console and the log; nothing later
        // uses their results.
        System.out.println(DataSwitcher.byte2Hex((byte) 0x28));
        Log.e("转化", DataSwitcher.byteToInt((byte) 0x14) + "");
        xinHelper.setXinYongKaStateInfoListener(new XinYongKaStateCallBack() {

            @Override
            public void getSate(StateInfo.CurState mcurState) {
                Log.e("dfs----------------", mcurState.toString());
                // States without a case here, such as send_Transfer_data, vend_sucess and
                // session_complete, fall to default and show no toast.
                switch (mcurState) {
                    case PresentCard://请开始刷卡
                        Toast.makeText(MainActivity.this, "请开始刷卡", Toast.LENGTH_SHORT).show();
                        break;
                    case ReadingCard:
                        Toast.makeText(MainActivity.this, "读卡中。。。", Toast.LENGTH_SHORT).show();

                        break;
                    case ReadingCardFinish:
                        Toast.makeText(MainActivity.this, "读卡完成", Toast.LENGTH_SHORT).show();

                        break;

                    case DoWorking:
                        Toast.makeText(MainActivity.this, "开始榨汁。。。", Toast.LENGTH_SHORT).show();

                        break;
                    case PleaseTakeProduct:
                        Toast.makeText(MainActivity.this, "请取杯。。。。", Toast.LENGTH_SHORT).show();

                        break;
                    case ChangesNotEnough:
                        Toast.makeText(MainActivity.this, "余额不足。。。", Toast.LENGTH_SHORT).show();

                        break;
                    case TradeComplate:
                        Toast.makeText(MainActivity.this, "交易完成", Toast.LENGTH_SHORT).show();

                        break;
                    case ConversationFinish:
                        Toast.makeText(MainActivity.this, "断开连接", Toast.LENGTH_SHORT).show();

                        break;
                    case unKnowErr:
                        Toast.makeText(MainActivity.this, "未知错误", Toast.LENGTH_SHORT).show();

                        break;

                    case ReadIngTimeOut:
                        Toast.makeText(MainActivity.this, "读取超时", Toast.LENGTH_SHORT).show();

                        break;
                    case PortErro:
                        Toast.makeText(MainActivity.this, "端口设置错误", Toast.LENGTH_SHORT).show();

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void getCardInfo(CardInfo card) {
                // A null card produces no toast.
                if (card != null) {
                    Toast.makeText(MainActivity.this, card.getCardDetails(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void priceInvalid() {
                Toast.makeText(MainActivity.this, "价格设置无效", Toast.LENGTH_SHORT).show();

            }


        });
        // init runs after the listener is set, so a port error reaches it, and before any button
        // handler is wired up, so clicks always reach a helper that has been given its port.
        xinHelper.init(this, "dev/ttyO3");
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click calls StartCommunicator again; nothing here stops a second start
                // while one is running.
                xinHelper.StartCommunicator();
            }
        });
    }



    /**
     * The View parameter matches the signature Android requires for a handler named in a layout's
     * onClick attribute; it tells the helper the vend succeeded.
     */
    public void vend_success(View view) {
        xinHelper.vendSuccess();
    }

    /**
     * Reports a failed vend to the helper, with the same handler signature as vend_success.
     */
    public void fail(View view) {
        xinHelper.vendFail();

    }
}
