/*
 * Mutable holder for the outcome of a financial card read: a success flag, issuer name, card type
 * code and card number, each stored by a setter and read back by a getter, with reset restoring
 * the initial state.
 */
package com.cyletra.eid.sdk.data;

public class FinancialCardInfo
{

    /**
     * Codes for the cardType field; SEMI_CREADIT_CARD and SEMI_CREDIT_CARD are both 3, so either
     * one compares equal to the same stored value.
     */
    public class CardType
    {
        public static final int CASH_CARD = 4;
        public static final int CREDIT_CARD = 2;
        public static final int DEBIT_CARD = 1;
        public static final int SEMI_CREADIT_CARD = 3;
        public static final int SEMI_CREDIT_CARD = 3;
        public static final int UNKNOWN_CARD = 5;

    }

    private boolean ok = false;
    private String issuerName = "";
    /**
     * 5 is CardType.UNKNOWN_CARD, so a new or reset object reports an unknown type.
     */
    private int cardType = 5;
    private String cardNo = "";


    public FinancialCardInfo()
    {
        reset();
    }


    public String getCardNo()
    {
        return cardNo;
    }

    public int getCardType()
    {
        return cardType;
    }

    public String getIssuerName()
    {
        return issuerName;
    }

    public boolean isOK()
    {
        return ok;
    }

    public void reset()
    {
        // After reset, isOK returns false until setIsOK(true) is called again, so a reused
        // instance does not carry over an earlier success.
        ok = false;
        cardType = 5;
        issuerName = "";
        cardNo = "";
    }

    public void setCardNo(String cardNo)
    {
        this.cardNo = cardNo;
    }

    /**
     * Any int is stored without a range check, not only the CardType values.
     */
    public void setCardType(int cardType)
    {
        this.cardType = cardType;
    }

    public void setIsOK(boolean ok)
    {
        this.ok = ok;
    }


    public void setIssuerName(String issuerName)
    {
        this.issuerName = issuerName;
    }
}
