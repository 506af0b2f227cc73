/*
 * Holds a key container's public key as raw byte arrays; the fields stay null until reset
 * allocates them zero-filled.
 */
package cn.telvotec.card.types;

/**
 * 密钥容器的公钥: RSA的模与指数, SM2的64字节公钥(x||y)
 */
public class ContainerInfo {
    public byte[] modulus;
    public byte[] exponent;
    public byte[] publicKey;

    /**
     * 按最大密钥长度分配: 模256字节(RSA2048), 指数4字节, SM2公钥64字节
     */
    public void reset() {
        modulus = new byte[256];
        exponent = new byte[4];
        publicKey = new byte[64];
    }
}
