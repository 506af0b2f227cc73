package cn.telvotec.defines;

/**
 * 字节数组结果
 */
public class ByteResult {
	public byte[] data;			//结果数据
}
