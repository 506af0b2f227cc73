/*
 * Base for device-reader test cases. A subclass implements perform, which returns a ResultData
 * that can carry the map of outcomes. Each failure is recorded in that map under the step's key
 * with the failed text, and its error description goes under error, so a later failure replaces an
 * earlier one there. Static helpers give SHA-1 digests, random bytes and a formatted current date.
 */
package org.valtebex.warning.Eid;

import android.content.Context;
import android.content.res.Resources;

import cn.telvotec.api.DeviceReader;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.valtebex.Utils.MyLog;
import org.valtebex.warning.Eid.test.MyErrorCode;
import org.valtebex.warning.R;

public abstract class  BaseApiTest {
	private static final String TAG = BaseApiTest.class.getCanonicalName();
	
	/**
	 * Static, so each constructor call reloads both texts from the string resources for all
	 * instances.
	 */
	private static String RESULT_SUCCESS = "";
	private static String RESULT_FAILED = "";
	
	protected Context context = null;
	protected DeviceReader deviceReader = null;
	protected Map<String, String> map = new HashMap<String, String>();
	protected Resources res=null;
	
	public BaseApiTest(Context context) {
		super();
		this.context = context;
		map.clear();
		res=context.getResources();
		RESULT_SUCCESS = res.getString(R.string.resultOK);
		RESULT_FAILED = res.getString(R.string.resultFailed);
	}
	
	public BaseApiTest(Context context, DeviceReader deviceReader) {
		this(context);
		this.deviceReader = deviceReader;
	}

	protected abstract ResultData perform();
	
	protected void closeDevice() {
		long ret;
		
		ret = deviceReader.closeDevice();
		// A non-zero return counts as a failure and is recorded under closeDevice.
		if (0L != ret) {
			failAdd("closeDevice", ret);
			return;
		}
		
		return;
	}
	
	public void failAdd(String key, long errorCode) {
        MyLog.w(TAG, MyErrorCode.getErrorDescription(errorCode));
		map.put("error",MyErrorCode.getErrorDescription(errorCode));
		map.put(key,  RESULT_FAILED);
	}
	
	public Map getMap(){
		return this.map;
	}
	
	protected static byte[] SHA1(byte[] inStr) {
		MessageDigest md = null;
	    byte[] out = null;

	    try{
	       md = MessageDigest.getInstance("SHA-1");
	       md.update(inStr);
	       out = md.digest();
	    }catch(NoSuchAlgorithmException e){
	        MyLog.e(TAG, e.toString());
	    }

	    // Returns null when SHA-1 is not available.
	    return out;
	}
	
	public static boolean generateRandom(ByteResult random) {
		Random rand;
		
		rand = new SecureRandom();
		// Uses a length of 2048 bytes.
		return generateRandom(2048, random);
	}
	
	public static boolean generateRandom(int nLen, ByteResult random) {
		// Returns false without filling data when the length is not positive or random is null.
		if (nLen <= 0) {
			return false;
		}
		if (null == random) {
			return false;
		}
		
		Random rand = new SecureRandom();
		random.data = new byte[nLen];
		// Each byte holds a value from 0 to 15.
		for (int i=0; i<nLen; i++) {
			random.data[i] = (byte) rand.nextInt(16);
		}
		
		return true;
	}

	protected void printCertInfo(CertInfo certInfo) {
		// The certificate's issuer and serial values go into map under eid_ keys and are returned
		// with the other results.
		map.put("eid_issuer", certInfo.getIssuer());
		map.put("eid_issuer_sn", certInfo.getIssuerSN());
		map.put("eid_sn", certInfo.getSN());
	}
	
	public static class ResultData {
		public boolean isOK = false;
		public String more = "";
		public Map<String,String> map=null;
		public ResultData() {
			isOK = false;
			more = "";
		}
		/**
		 * Attaches the given map and returns this same object, so the call can be chained.
		 */
		public ResultData getResulData(Map map ){
			this.map=map;
			return this;
		}
	}
	
	public static String formatDate(String pattern) {
	    // Formats the current time with the given pattern in the US locale.
	    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
	    return sdf.format(new Date());
	}
	
}
