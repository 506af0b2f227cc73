/*
 * Abstract base for card readers. It keeps the device handle given at construction and leaves
 * every device operation, from opening to sending APDUs, to subclasses, which report results as
 * long codes.
 */
package cn.telvotec.reader;

import cn.telvotec.defines.ByteResult;

/**
 * 读卡器基类
 */
public abstract class CardReader {

	private Object deviceHandle = null;
	
	public CardReader(Object deviceHandle) {
		this.deviceHandle = deviceHandle;
	}
	
	public Object getDeviceHandle() {
		return deviceHandle;
	};
	
	//打开设备
	public abstract long openDevice();
	
	//关闭设备
	public abstract long closeDevice();
	
	//获取设备状态
	public abstract long getDeviceState();
	
	//锁定设备
	public abstract long lock();
	
	//解锁设备
	public abstract long unlock();
	
	//重置安全设备
	public abstract long reset();
	
	//发送APDU
	public abstract long sendApdu(byte[] adpu, ByteResult data, ByteResult sw);
	
	//获取ATS信息
	public abstract byte[] getCardATS();
	
	//获取选择应答
	public abstract byte[] getSelectResponse();
	
}
