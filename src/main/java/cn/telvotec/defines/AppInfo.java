/*
 * Groups an applet's standard version, APA data, algorithm tag and vendor strings, with reset
 * restoring a "0100" version, null objects and empty strings.
 */
package cn.telvotec.defines;

/**
 * 应用信息
 */
public class AppInfo {
	public AppStandardVer version;			//应用标准版本号
	public ApaInfo apa;						//APA信息
	public AsymAlgTag asymAlg;				//非对称算法标识
	public String developer;					//开发商代码
	public String appletVer;					//小应用程序版本
	public String cosVer;					//COS版本,预留字段
	public AppInfo(){
		reset();
	}
	
	/**
	 * 重置
	 */
	public void reset(){
		version = new AppStandardVer();
		// After reset, apa and asymAlg are null, so callers must check them before use.
		apa = null;
		asymAlg = null;
		developer = "";
		appletVer = "";
		cosVer = "";
	}
}
