/*
 * Runs one end-to-end signing check against a card reader: open the device, log in with the PIN,
 * and sign a generated string. It then logs out, reads the certificate and the supported signature
 * algorithms, and closes. Results go into the inherited map as Base64 strings, and each failing
 * step passes its name and return code to failAdd.
 */
package org.valtebex.warning.Eid.test;

import android.content.Context;

import cn.telvotec.api.DeviceReader;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;

import org.valtebex.Utils.GetRandom;
import org.valtebex.Utils.MyLog;
import org.valtebex.warning.Eid.BaseApiTest;
import org.valtebex.warning.Eid.ConverterUtil;

public class SignTest extends BaseApiTest {
	private String pin = "";
	private String time = "";
	private String TAG = "SignTest";
	public SignTest(Context context, DeviceReader deviceReader,String pin,String time) {
		super(context, deviceReader);
		this.pin=pin;
		this.time=time;
	}

	@Override
	public ResultData perform() {
		ResultData resultData = new ResultData();
		long retVal = deviceReader.openDevice();
		if (0 != retVal) {
			failAdd("openDevice", retVal);
			closeDevice();
			return resultData.getResulData(getMap());
		}
		
		PinResult pinResult = new PinResult();
		// Login must succeed before signing. A non-zero code here or at any later step except
		// getCert closes the device and returns what the map holds so far.
		retVal = deviceReader.login(this.pin, pinResult);
		if (0 != retVal) {
			failAdd("login", retVal);
			closeDevice();
			return resultData.getResulData(getMap());
		}
		// The Base64 stored under data_to_sign and the bytes passed to signUpdate both come from
		// this one string through getBytes, so the recorded data matches what the card signs.
		String data_sign = time + ":" + GetRandom.getRandom();
	    data_sign += ":" + GetRandom.getCharAndNumr(6);
        MyLog.d(TAG,data_sign);
	    //获取待签名数据
	    map.put("data_to_sign", ConverterUtil.getBASE64(data_sign.getBytes()));
		byte[] hData = data_sign.getBytes();
		
		// signInit, signUpdate and signFinal must run in this order.
		retVal = deviceReader.signInit(SignAlg.TEID_ALG_AUTO, HashDataFrom.DEFAULT);
		if (0 != retVal) {
			failAdd("signInit", retVal);
			closeDevice();
			return resultData.getResulData(getMap());
		}
		
		retVal = deviceReader.signUpdate(hData);
		if (0 != retVal) {
			failAdd("signUpdate", retVal);
			closeDevice();
			return resultData.getResulData(getMap());
		}
		
		SignResult signResult = new SignResult();
		retVal = deviceReader.signFinal(signResult);
		if (0 != retVal) {
			failAdd("signFinal", retVal);
			closeDevice();
			return resultData.getResulData(getMap());
		}else {
			map.put("eid_sign", ConverterUtil.getBASE64(signResult.data));
		}
		
		retVal = deviceReader.logout();
		if (0 != retVal) {
			failAdd("logout", retVal);
			closeDevice();
			return resultData.getResulData(getMap());
		}
		
		CertInfo certInfo = new CertInfo();
		// Unlike every other step, a certificate failure is recorded but does not stop the run.
		retVal = deviceReader.getCert(certInfo);
		if (retVal != 0) {
			failAdd("getCert(by CertInfo)", retVal);
		}else{
			
			printCertInfo(certInfo);
		}
		
		SignAlgList signAlgList = new SignAlgList();
		retVal = deviceReader.getSignAlgs(signAlgList);
		if (0 != retVal) {
			failAdd("getSignAlgs", retVal);
			closeDevice();
			return resultData.getResulData(getMap());
		}
		
		// Each algorithm is written to the same key, so only the last entry of algList remains in
		// the map.
		for (SignAlg alg : signAlgList.algList) {
			map.put("eid_sign_algorithm", alg.getValue());
		}
	
		
		
		closeDevice();
		map.put("error", "");
		return resultData.getResulData(getMap());
	}

}
