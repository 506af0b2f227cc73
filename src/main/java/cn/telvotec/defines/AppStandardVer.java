/*
 * Splits a version string into a two-character major part and the remaining minor part; toString
 * joins them back.
 */
package cn.telvotec.defines;

/**
 * 应用标准版本号
 */
public class AppStandardVer {
	public static final String MAJOR_VER_01 = "01";
	public static final String MAJOR_VER_02 = "02";
	
	public String major;				//主版本号
	public String minor;				//子版本号
	
	public AppStandardVer()
	{
		reset();		
	}
	
	public AppStandardVer(String ver)
	{
		// For "0201", major is "02" and minor "01"; a string shorter than two characters throws
		// StringIndexOutOfBoundsException.
		major = ver.substring(0, 2);
		minor = ver.substring(2, ver.length());
	}
	
	/**
	 * 是否为2.0版本的应用
	 * @return
	 */
	public boolean isVer2_0(){
		// Only major is compared, so "0200" and "0299" both count as version 2.
		return major.equals(MAJOR_VER_02);
	}
	
	
	/**
	 * 重置
	 */
	public void reset(){
		major = MAJOR_VER_01;
		minor = "00";
	}
	
	@Override
	public String toString() {
		return major + minor;
	}
}
