/*
 * Holds a card's algorithm capability and identity record as public fields. The constructor calls
 * reset, which zeroes every number and gives each byte field a new zero-filled array of fixed
 * length.
 */
package cn.telvotec.defines;

import java.util.Arrays;

/**
 * 算法能力信息
 */
public class AbilityInfo {
	public int symmetricItems;				//对称算法标识组合
	public int asymmetricItems;				//非对称算法标识组合
	public int hashItems;					//摘要算法标识组合
	public byte[] issuerOrg;					//2字节，发卡机构代码
	public byte[] idCarrier;					//载体序列号，8字节
	public short shDllVer;					//接口程序版本
	public short shCosVer;					//COS版本号
	public short shChipVer;					//指令集种类
	public short shJavaVer;					//java版本号
	public short shOfflineFlag;				//脱机位图
	public short shFileSystemVer;			//文件系统版本
	public short shUserAsymAlgType;			//用户密钥对算法类型
	public short shState;					//相关状态感知位图标识
	private byte[] reserved;					//保留,64-28=36字节
	
	//构造函数
	public AbilityInfo(){
		reset();
	}
	
	/**
	 * 重置
	 */
	public void reset(){
		//算法标识
		symmetricItems = 0;
		asymmetricItems = 0;
		hashItems = 0;
		
		//基本信息
		issuerOrg = new byte[2];
		Arrays.fill(issuerOrg, (byte)0);
		
		idCarrier = new byte[8];
		Arrays.fill(idCarrier, (byte)0);
		
		shDllVer = 0;
		shCosVer = 0;
		shChipVer = 0;
		shJavaVer = 0;
		shOfflineFlag = 0;
		shFileSystemVer = 0;
		
		shUserAsymAlgType = 0;
		shState = 0;
		
		//保留
		reserved = new byte[64 - 28];
		Arrays.fill(reserved, (byte)0);
	}
}
