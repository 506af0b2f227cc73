/*
 * Base for managers that send command strings over a SIM channel and wrap each outcome in a
 * Result. sendDataApdu refuses to send while connState is 0 and rejects commands whose second byte
 * is not whitelisted. Otherwise it transmits over primaryChannel and hands the channel's reply to
 * parseReceiveData. checkChannel goes through the same path with a command built from aid and
 * caches the reply in the static cardInfo. receivedData holds the last reply and is cleared at
 * each send.
 */
package com.solvetec.eid.manager;

import android.os.ConditionVariable;
import android.text.TextUtils;

import com.solvetec.eid.bean.Result;
import com.solvetec.eid.constant.ResultStateCode;
import com.solvetec.eid.simchannel.SimChannel;
import com.solvetec.eid.simchannel.imp.UICCHelper;
import com.solvetec.eid.utils.FCharUtils;
import com.solvetec.eid.utils.TMKeyLog;

import java.io.IOException;
import java.util.List;

public abstract class SIMBaseManager{

	/**
	 * Static, so the latest successful checkChannel reply is shared by every instance of every
	 * subclass.
	 */
	public static String cardInfo = "";
	protected Exception lastException;
	protected boolean channelOpen = false;
	protected boolean channelFlag = false;
	protected int connState = 0;
	protected SimChannel primaryChannel;
	protected SimChannel secondaryChannel;
	protected SimChannel tertiaryChannel;
	protected UICCHelper uicciHelper;

	private String stateCode = ResultStateCode.STATE_OK;

	protected String receivedData = "";

	protected Result lastResult = null;

	protected ConditionVariable receiveCondition = new ConditionVariable();

	protected String aid = "";

	/**
	 * Allowed values of the command's second byte, compared as upper-case hex text.
	 */
	private String[] validCommands = { "A4", "B0", "F0", "CF" };

	private boolean isValidApdu(String apdu) {

		if (TextUtils.isEmpty(apdu)) {
			return false;
		}

		if (apdu.length() < 4) {
			return false;
		}

		// Characters 2-3 are the second byte in hex; for example "00a40400" yields "A4", which
		// matches. Shorter strings were rejected above, so substring cannot fail here.
		String command = apdu.substring(2, 4).toUpperCase();
		for (int i = 0; i < validCommands.length; i++) {
			if (validCommands[i].equals(command)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns 0 when the probe command succeeds, and 1 when it returns null, fails or throws;
	 * cardInfo is replaced only on success.
	 */
	protected int checkChannel() {
		int result = 1;
		try {
			// Appends aid, passed through FCharUtils.hexStr2LV, to a fixed header whose second
			// byte is "A4", so the command passes the whitelist check.
			String command = "00A40400" + FCharUtils.hexStr2LV(aid);
			Result resultApdu = SIMBaseManager.this.sendDataApdu(command);
			if (resultApdu == null) {
				return 1;
			}
			if (resultApdu.isFlag() == true) {
				result = 0;
				String initCardInfo = resultApdu.getMessage();
				cardInfo = initCardInfo;
				TMKeyLog.d("SolvetecEID_SIMBaseManager", "checkChannel>>>initCardInfoStr:" + cardInfo);

			} else {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		return result;

	}

	/**
	 * 发送指令
	 *
	 * @throws IOException
	 */
	public Result sendDataApdu(String dataStr) throws IOException {

		TMKeyLog.e("SolvetecEID_SIMBaseManager", "sendDataApdu");

		// Reset on every call, so a call that returns early leaves no reply from a previous
		// command in receivedData.
		stateCode = ResultStateCode.STATE_OK;

		receivedData = "";

		Result resultData = new Result();

		// 0 表示通道连接失败
		if (getConnState() == 0) {

			TMKeyLog.d("SolvetecEID_SIMBaseManager", "sendDataApdu>>>getChannelType() == CardConnState.CARDCONN_FAIL");
			TMKeyManager.setErrorInfo(Thread.currentThread().getStackTrace(), "通道未成功打开");
			resultData.setFlag(false);
			resultData.setStateCode(ResultStateCode.STATE_FAIL_OPEN_CHANNEL);
			resultData.setMessage(ResultStateCode.getResult(ResultStateCode.STATE_FAIL_OPEN_CHANNEL));
			return resultData;
		}

		boolean resultFlag = false;
		// A null command and one failing the whitelist both report STATE_FAIL_SEND_DATA, not the
		// format-error code.
		if (dataStr == null) {
			TMKeyLog.d("SolvetecEID_SIMBaseManager", "sendDataApdu>>>dataStr == null");
			TMKeyManager.setErrorInfo(Thread.currentThread().getStackTrace(), "指令格式错误-->" + dataStr);
			resultData.setFlag(false);
			resultData.setStateCode(ResultStateCode.STATE_FAIL_SEND_DATA);
			resultData.setMessage(ResultStateCode.getResult(ResultStateCode.STATE_FAIL_SEND_DATA));
			return resultData;
		} else {
			boolean verifyApdu = isValidApdu(dataStr);
			if (verifyApdu) {
				TMKeyLog.e("SolvetecEID_SIMBaseManager", "==dataStr==" + dataStr);
				resultFlag = primaryChannel.transmitData(dataStr);
				TMKeyLog.d("SolvetecEID_SIMBaseManager", "sendDataApdu>>>sendResult:" + resultFlag);
			} else {
				TMKeyLog.d("SolvetecEID_SIMBaseManager", "sendDataApdu>>>verifyApdu is false");
				TMKeyManager.setErrorInfo(Thread.currentThread().getStackTrace(), "指令格式错误-->" + dataStr);
				resultData.setFlag(false);
				resultData.setStateCode(ResultStateCode.STATE_FAIL_SEND_DATA);
				resultData.setMessage(ResultStateCode.getResult(ResultStateCode.STATE_FAIL_SEND_DATA));
				return resultData;
			}

		}

		if (resultFlag) {
			resultData = parseReceiveData(primaryChannel.receiveData());
		} else {
			resultData.setFlag(false);
			resultData.setStateCode(ResultStateCode.STATE_FAIL_SEND_DATA);
			resultData.setMessage(ResultStateCode.getResult(ResultStateCode.STATE_FAIL_SEND_DATA));
			return resultData;
		}

		return resultData;

	}

	/**
	 * Takes only the first element as the reply and ignores the rest; a null or empty list gives a
	 * receive failure and clears receivedData. On success the reply text becomes the Result
	 * message.
	 */
	public Result parseReceiveData(List<String> dataList) {

		TMKeyLog.d("SolvetecEID_SIMBaseManager", "parseReceiveData");

		Result result = new Result();

		if (dataList == null || dataList.size() == 0) {
			receivedData = "";
			result.setFlag(false);
			result.setStateCode(ResultStateCode.STATE_FAIL_RECEIVE_DATA);
			result.setMessage(ResultStateCode.getResult(ResultStateCode.STATE_FAIL_RECEIVE_DATA));
			return result;
		}
		receivedData = dataList.get(0);
		result.setFlag(true);
		result.setStateCode(ResultStateCode.STATE_OK);
		result.setMessage(receivedData);

		TMKeyLog.d("SolvetecEID_SIMBaseManager", "parseReceiveData>>>revData:" + receivedData);
		return result;
	}

	/**
	 * Starts at 0, so sendDataApdu fails with STATE_FAIL_OPEN_CHANNEL until connState is set to
	 * another value.
	 */
	public int getConnState() {
		return connState;
	}

}
