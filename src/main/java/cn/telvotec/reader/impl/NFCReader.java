/*
 * Implements the card reader over an Android IsoDep tag. The constructor casts the handle to
 * IsoDep, openDevice connects, sendApdu transceives a command and splits the reply into data and
 * status word, and closeDevice closes the link. Operations return 0 on success and fixed long
 * codes otherwise. sendApdu is synchronized, so callers sharing one reader send one command at a
 * time.
 */
package cn.telvotec.reader.impl;

import android.nfc.tech.IsoDep;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.DebugLog;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.reader.CardReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * NFC读卡器实现
 * 
 *
 */
public class NFCReader extends CardReader {
	
	private static final String TAG = "cn.telvotec.reader.impl.NFCReader";
	
	public static final long ERR_NFC_NOT_SUPPORTED = 1L;
	
	public static final long ERR_NFC_NOT_CONNECTED = 2L;
	
	public static final long ERR_NFC_CONNECT_FAILED = 3L;
	
	public static final long ERR_BAD_LEN = 4L;
	
	public static final long ERR_INVALID_PARAM = 6L;
	
	public static final long ERR_NFC_TRANSMIT_FAILED = 7L;
	
	public static final long ERR_NOT_IMPLEMENT = 8L;

	private IsoDep isoDep;
	
	public NFCReader(Object deviceHandle) {
		
		super(deviceHandle);
		
		// The cast throws ClassCastException if the handle is not an IsoDep. A null handle leaves
		// isoDep null, which getDeviceState reports through isAviliable.
		isoDep = (IsoDep)deviceHandle;
	}
	
	private boolean isAviliable() {
		return (null != isoDep);
	}
	
	@Override
	public long closeDevice() {
		
		try {
			isoDep.close();
		} catch (IOException e) {
			// Returns the same code that openDevice returns when connect throws.
			return 3759472643L;
		}
		
		return 0;	
	}

	@Override
	public byte[] getCardATS() {
		
		return isoDep.getHistoricalBytes();
	}

	@Override
	public long getDeviceState() {
		
		if(!isAviliable()) {
			return 3759472641L;
		}
		
		if(!isoDep.isConnected()) {
			return 3759472642L;
		}
		
		return 0;
	}

	@Override
	public byte[] getSelectResponse() {
		return null;
	}

	@Override
	public long lock() {
		return 3759472648L;
	}

	@Override
	public long openDevice() {
		
		try {
			isoDep.connect();
		} catch (IOException e) {
			return 3759472643L;
		}
		
		return 0;
	}

	@Override
	public long reset() {
		return 3759472648L;
	}

	@Override
	public synchronized long sendApdu(byte[] cmd, ByteResult data, ByteResult sw) {
		if (null == cmd) {
			return 3759472646L;
		}
		
		// Rejects an oversized command before anything is sent. For example, a command one byte
		// longer than IsoDep's transceive limit returns here.
		if(isoDep.getMaxTransceiveLength() < cmd.length) {
			return 3759472644L;
		}
		
		DebugLog.log("sendApdu - cmd = \"" + ByteUtils.toHex(cmd) + "\"");
		long time = System.currentTimeMillis();
		
		byte[] res = null;
		
		try {
			
			res = isoDep.transceive(cmd);
			// A reply shorter than two bytes has no status word, so it returns the same code as a
			// transmit IOException.
			if(2 > res.length) {
				return 3759472647L;
			}
			
			// the last two bytes are the status word
			sw.data = new byte[] { res[res.length - 2], res[res.length - 1] };

			// A five-byte reply gives three data bytes and a two-byte sw. A two-byte reply leaves
			// data.data unchanged.
			if (2 < res.length) {
				
				data.data = Arrays.copyOf(res, res.length - 2);
			}
			
		} catch (IOException e) {
			
			DebugLog.log("sendApdu - transmit catch Exception : " + e.getMessage());
			return 3759472647L;
		}
		
		if (null != sw.data) {
			DebugLog.log("sendApdu - sw = " + ByteUtils.toHex(sw.data) + "\"");
		}
		
		if (null != data.data) {
			DebugLog.log("sendApdu - data = " + ByteUtils.toHex(data.data) + "\"");
		}

		// The timing covers the transceive and the logging. Milliseconds are divided by 1000, so
		// 1500 ms is logged as 1.5 秒.
		float div = (System.currentTimeMillis() - time) / 1000F;
		String info = " 秒";
		info = div + info;
		DebugLog.log("sendApdu - elapse = " + info + "\n");

		return 0;
	}

	@Override
	public long unlock() {
		return 3759472648L;
	}

}
