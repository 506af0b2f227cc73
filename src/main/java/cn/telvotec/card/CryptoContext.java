/*
 * Bundles a KeyDirectory, CryptoFlags, eight KeyData slots and a counter. The constructor fills
 * every slot with a new KeyData, so none is null after construction.
 */
package cn.telvotec.card;

public final class CryptoContext {
    public KeyDirectory directory = null;
    public CryptoFlags options = null;
    public KeyData[] slots = null;
    public long counter = 0x0;

    public CryptoContext(){
        this.directory = new KeyDirectory();
        this.options = new CryptoFlags();
        this.slots = new KeyData[8];
        for (int i = 0; i < 8; i++){
            this.slots[i] = new KeyData();
        }
        this.counter = 0x0;
    }
}
