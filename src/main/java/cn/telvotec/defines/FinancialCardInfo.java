/*
 * Holds a mutable result of a financial card check: an ok flag and a CardType, both set through
 * setters. reset, which the constructor also calls, returns them to false and TYPE_UNKNOWN.
 */
package cn.telvotec.defines;

public class FinancialCardInfo {
	private boolean ok;
	private CardType cardType;
	
	public FinancialCardInfo() {
		ok = false;
		cardType = CardType.TYPE_UNKNOWN;
		reset();
	}
	
	public void reset() {
		this.ok = false;
		cardType  = CardType.TYPE_UNKNOWN;
	}
	
	public boolean isOK() {
		return this.ok;
	}
	
	public CardType getCardType() {
		return this.cardType;
	}
	
	public void setIsOK(boolean ok) {
		this.ok = ok;
	}
	
	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}
	
	public enum CardType {
		TYPE_DEBIT_CARD(1),       //Debit Card        借记卡
		TYPE_CREDIT_CARD(2),      //Credit Card       信用卡
		TYPE_SEMI_CREDIT_CARD(3), //Semi-credit card  准货币卡
		TYPE_CASH_CARD(4),        //Cash card         现金卡
		TYPE_UNKNOWN(5);          //未知，金融卡处理时使用
		
		private int value;
		
		CardType(int value) {
			this.value = value;
		}
		
		/**
		 * Unlike ordinal(), which runs from 0 to 4, this returns the fixed numbers 1 to 5.
		 */
		public final int getValue() {
			return this.value;
		}
	}
}
