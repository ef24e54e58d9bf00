/*
 * Receives the reader's progress state, card details after a read, and an invalid-price notice.
 */
package org.evlanex.serial.utils;

import ch.belderio.utils.StateInfo;

public interface XinYongKaStateCallBack {
    void getSate(StateInfo.CurState mcurState);

    void getCardInfo(CardInfo cardInfo);

    /**
     * 设置价格无效
     */
    void priceInvalid();
}
