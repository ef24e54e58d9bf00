/*
 * Holds two process-wide static values shared by every caller: a free-form state string with its
 * getter and setter, and mcurState, which XinHelper reads and writes to steer the card-reader
 * exchange.
 */
package ch.belderio.utils;

public class StateInfo {
    private static String state="nomal";
    public static String getState() {
        return state;
    }

    public static void setState(String state) {
        StateInfo.state = state;
    }
    /**
     * 设置当前的状态，用于控制通信的逻辑
     */
    public static CurState mcurState = CurState.read_disable;
    /**
     * XinHelper moves through these values; PresentCard, ReadingCardFinish and session_complete
     * pick what send_next does with each keep-alive reply.
     */
    public enum  CurState{
        read_disable,//读取不可用
        PresentCard, //放卡
        begin_session,//转发交易数据
        ReadingCard, //读卡中
        vend_request,//vend 请求
        ReadingCardFinish,//读完卡
        send_Transfer_data,//发送Transfer_data请求扣款，得到请求应答，暂时停止发送Keep Alive
        vend_sucess,//扣款成功
        vend_faile,//扣款失败
        session_complete,//交易完成
        ReadIngTimeOut,//读取超时
        DoWorking,
        PleaseTakeProduct,
        TradeComplate,
        ChangesNotEnough,
        ConversationFinish,
        unKnowErr,
        PortErro
    }
}
