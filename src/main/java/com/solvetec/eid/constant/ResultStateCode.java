/*
 * Four-digit result codes paired with Chinese message texts, plus a lookup from code to text that
 * is used when building failed results.
 */
package com.solvetec.eid.constant;

/**
 * 类描述：(提供结果状态码)
 */
public class ResultStateCode {



	/**
	 * 通道未打开
	 */
	public final static String STATE_FAIL_OPEN_CHANNEL = "0001";
	/**
	 * 发送数据失败
	 */
	public final static String STATE_FAIL_SEND_DATA = "0002";
	/**
	 * 发送数据格式错误
	 */
	public final static String STATE_FAIL_SEND_DATA_ERROR = "0003";
	/**
	 * 接收数据失败
	 */
	public final static String STATE_FAIL_RECEIVE_DATA = "0004";
	
	/**
	 * 通信通道选择错误
	 */
	public final static String STATE_FAIL_SELECT_CHANNEL_ERROR = "0005";



	/**
	 * OK
	 */
	public final static String STATE_OK = "0000";

	/**
	 * Message texts for the codes above, in the same order; getResult ties each code to its text.
	 */
	public final static String STATE_FAIL_OPEN_CHANNEL_STR = "通道未打开";

	public final static String STATE_FAIL_SEND_DATA_STR = "发送数据失败";

	public final static String STATE_FAIL_SEND_DATA_ERROR_ERROR = "发送数据格式错误";

	public final static String STATE_FAIL_RECEIVE_DATA_STR = "接收数据失败";
	
	public final static String STATE_FAIL_SELECT_CHANNEL_ERROR_STR = "通信通道选择错误";


	/**
	 * Maps a code to its text. Any unmatched code, including STATE_OK, falls to the default and
	 * gets the receive-failure text, and a null code throws NullPointerException from the string
	 * switch.
	 */
	public static String getResult(String code) {
		switch (code) {
		case STATE_FAIL_OPEN_CHANNEL:
			return STATE_FAIL_OPEN_CHANNEL_STR;
		case STATE_FAIL_SEND_DATA:
			return STATE_FAIL_SEND_DATA_STR;
		case STATE_FAIL_SEND_DATA_ERROR:
			return STATE_FAIL_SEND_DATA_ERROR_ERROR;
		case STATE_FAIL_RECEIVE_DATA:
			return STATE_FAIL_RECEIVE_DATA_STR;
		case STATE_FAIL_SELECT_CHANNEL_ERROR:
			return STATE_FAIL_SELECT_CHANNEL_ERROR_STR;
		default:
			return STATE_FAIL_RECEIVE_DATA_STR;

		}
	}
}
