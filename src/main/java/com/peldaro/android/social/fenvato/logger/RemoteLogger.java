/*
 * Writes each log message to Android logcat and, once init has run, also to a remote Logentries
 * logger. Every message is first prefixed with the app version name and the current user id. Each
 * level method formats the message, always writes it to logcat, and forwards it remotely only when
 * the configured remote level allows it. The context and logger are static state shared by all
 * calls and set only by init; before init, messages reach logcat alone and the version shows as
 * "N/A".
 */
package com.peldaro.android.social.fenvato.logger;

import android.content.Context;
import android.util.Log;

import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.util.Utils;
import com.logentries.android.AndroidLogger;

public class RemoteLogger {
	/**
	 * Read only to look up the version name; it stays null until init runs.
	 */
	private static Context context;
	private static AndroidLogger logger;
	
	public static void init(Context context, String lecacyToken ) {
		RemoteLogger.context = context;
		logger = AndroidLogger.getLogger(context, lecacyToken, false);
	}

	/**
	 * For example, version "1.2", user id "u7", tag "Main" and message "hi" give "[1.2, u7] Main:
	 * hi". A null message becomes the text "null", and a missing user or user id puts "N/A" in the
	 * second slot.
	 */
	private static String preprocessMsg(String tag, String msg) {
		if( msg == null ) {
			msg = "null";
		}
		BBUserItem userItem = BBUserItem.getCurrUserItem();
		String clientVersion = "N/A";
		if( context != null ) {
			clientVersion = Utils.getAppVersionName(context);
		}
		if( userItem == null || userItem.userId == null ) {
			msg = String.format("[%s, N/A] %s: %s", clientVersion, tag, msg);
		} else {
			msg = String.format("[%s, %s] %s: %s", clientVersion, userItem.userId , tag, msg);
		}
		return msg;
	}
	
	public static void v(String tag, String msg) {
		msg = preprocessMsg(tag, msg);
		Log.v(tag, msg);
		if( logger != null ) {
			// A message passes only when the configured remote level is declared no later than
			// this method's level in the LogLevel enum, so a higher configured level drops the
			// lower-level calls.
			if( logger != null && BBConst.REMOTE_LOGGER_LOGGING_LEVEL.ordinal() <= BBConst.LogLevel.LOG_LEVEL_VERBOSE.ordinal() ) {
				logger.verbose(msg);
			}
		}
	}

	public static void d(String tag, String msg) {
		msg = preprocessMsg(tag, msg);
		Log.d(tag, msg);
		if( logger != null ) {
			if( logger != null && BBConst.REMOTE_LOGGER_LOGGING_LEVEL.ordinal() <= BBConst.LogLevel.LOG_LEVEL_DEBUG.ordinal() ) {
				logger.debug(msg);
				// Unlike v, each of d, i, w and e calls uploadAllLogs right after queueing its
				// message.
				logger.uploadAllLogs();
			}
		}
	}

	public static void i(String tag, String msg) {
		msg = preprocessMsg(tag, msg);
		Log.i(tag, msg);
		if( logger != null ) {
			if( logger != null && BBConst.REMOTE_LOGGER_LOGGING_LEVEL.ordinal() <= BBConst.LogLevel.LOG_LEVEL_INFO.ordinal() ) {
				logger.info(msg);
				logger.uploadAllLogs();
			}
		}
	}

	public static void w(String tag, String msg) {
		msg = preprocessMsg(tag, msg);
		Log.w(tag, msg);
		if( logger != null ) {
			if( logger != null && BBConst.REMOTE_LOGGER_LOGGING_LEVEL.ordinal() <= BBConst.LogLevel.LOG_LEVEL_WARNING.ordinal() ) {
				logger.warn(msg);
				logger.uploadAllLogs();
			}
		}
	}

	public static void e(String tag, String msg) {
		msg = preprocessMsg(tag, msg);
		Log.e(tag, msg);
		if( logger != null ) {
			if( logger != null && BBConst.REMOTE_LOGGER_LOGGING_LEVEL.ordinal() <= BBConst.LogLevel.LOG_LEVEL_ERROR.ordinal() ) {
				logger.error(msg);
				logger.uploadAllLogs();
			}
		}
	}
}
