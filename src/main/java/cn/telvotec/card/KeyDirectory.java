package cn.telvotec.card;

/**
 * This class has no members. Its package-private constructor blocks instantiation outside
 * cn.telvotec.card.
 */
public final class KeyDirectory {
    KeyDirectory() {
    }
}
