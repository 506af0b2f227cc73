package cn.telvotec.card;

public final class CryptoFlags {
    public short flags = 0x0;

    /**
     * The constructor is package-private, so only classes in cn.telvotec.card can create one.
     */
    CryptoFlags(){
    }
}
