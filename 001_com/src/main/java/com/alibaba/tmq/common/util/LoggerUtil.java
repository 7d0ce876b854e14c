/*
 * Both info overloads boil their input down to message keys and pass them to one formatter. Cost
 * is measured as now minus startTime, so startTime has to be a System.currentTimeMillis value
 * taken before the call.
 */
package com.alibaba.tmq.common.util;

import com.alibaba.tmq.common.domain.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One log line per producer call: what happened, the message keys, the time it took and the
 * client's address.
 */
public class LoggerUtil {

	private static final Log logger = LogFactory.getLog(LoggerUtil.class);

	public static void info(Message message, String text, long startTime, String localAddress) {
		// A null message logs its key as null.
		log(null == message ? null : message.getMessageKey(), text, startTime, localAddress);
	}

	public static void info(List<? extends Message> messageList, String text, long startTime, String localAddress) {
		List<String> keys = new ArrayList<String>();
		if (null != messageList) {
			for (Message message : messageList) {
				// A null entry logs as null instead of throwing, giving text such as [k1, null,
				// k2].
				keys.add(null == message ? null : message.getMessageKey());
			}
		}
		log(keys, text, startTime, localAddress);
	}

	private static void log(Object keys, String text, long startTime, String localAddress) {
		// Example: a startTime 250 ms in the past gives cost:250ms.
		logger.info(text + ", messageKey:" + keys + ", cost:" + (System.currentTimeMillis() - startTime)
				+ "ms, localAddress:" + localAddress);
	}
}
