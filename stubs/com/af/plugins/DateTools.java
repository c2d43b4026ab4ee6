/*
 * 替身：代替加载本插件的服务器的 DateTools。
 */
package com.af.plugins;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTools {
	// 当前时间，格式 yyyy-MM-dd HH:mm:ss
	public static String getNow2() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
