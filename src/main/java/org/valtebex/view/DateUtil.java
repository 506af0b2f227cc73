/*
 * Null-tolerant date parsing and formatting that builds a new SimpleDateFormat on each call.
 */
package org.valtebex.view;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static Date parse(String dateStr, String format) {
		// Null or empty input returns null without parsing.
		if (android.text.TextUtils.isEmpty(dateStr)) {
			return null;
		}
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
			return simpleDateFormat.parse(dateStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String format(Date date, String format) {
		return date != null ? new SimpleDateFormat(format).format(date) : "";
	}
}
