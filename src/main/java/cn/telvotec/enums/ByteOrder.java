/*
 * Names big- and little-endian orders; the passed code is not stored.
 */
package cn.telvotec.enums;

public enum ByteOrder {
    TEID_BIG_ORDER(0),
    TEID_LITTLE_ORDER(1);

    public static ByteOrder[] copyValues() {
        return values().clone();
    }

    private ByteOrder(int i) {
    }
}
