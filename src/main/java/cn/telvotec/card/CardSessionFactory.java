/*
 * Keeps the CardReader given to the constructor and, on each createOperations call, builds a new
 * CardOperations over a new CosCard for that reader. A null reader makes it return null.
 */
package cn.telvotec.card;

import cn.telvotec.card.adapter.CosCard;
import cn.telvotec.reader.CardReader;

public final class CardSessionFactory {
    private CardReader reader = null;

    /**
     * 创建智能卡会话
     */
    public CardSessionFactory( CardReader pReader) {
        this.reader = pReader;
    }

    /**
     * 创建智能卡
     */
    public final CardOperations createOperations() {
        if(this.reader == null) {
            return null;
        }

        CosCard pCosCard = new CosCard(this.reader);
        return new CardOperations(pCosCard);
    }
}
