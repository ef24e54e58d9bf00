/*
 * Plain holder for what a card read returns: a transaction id, a status string and the card
 * details, each a public field with a getter and setter.
 */
package org.evlanex.serial.utils;

/**
 * 类名：CardInfo<br>
 * 功能：返回刷卡后的卡内情况<br>
 */
public class CardInfo {
    /**
     * Public, so code can set these directly without the setters.
     */
    public String TxnID; // 刷卡ID
    public String ComStatus;// 返回状态
    public String CardDetails; // 返回信息

    /**
     * @return 返回信息
     */
    public String getCardDetails() {
        return CardDetails;
    }

    public void setCardDetails(String cardDetails) {
        CardDetails = cardDetails;
    }


    /**
     * @return 返回状态
     */
    public String getComStatus() {
        return ComStatus;
    }


    public void setComStatus(String comStatus) {
        ComStatus = comStatus;
    }


    /**
     * @return 交易编号
     */
    public String getTxnID() {
        return TxnID;
    }

    public void setTxnID(String txnID) {
        TxnID = txnID;
    }


}
