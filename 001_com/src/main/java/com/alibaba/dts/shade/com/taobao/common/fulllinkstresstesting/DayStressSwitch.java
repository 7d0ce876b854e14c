/*
 * Keeps an int switch in SWITCH_VALUE: class loading fetches it from Diamond and registers a
 * listener that replaces it on each parseable push. Any I/O error, blank text or unparsable text
 * at startup gives 0; a bad push leaves the last value.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import com.alibaba.dts.shade.com.taobao.diamond.client.Diamond;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListener;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListenerAdapter;
import com.alibaba.dts.shade.com.taobao.eagleeye.EagleEye;
import com.alibaba.dts.shade.org.apache.commons.lang.StringUtils;

import java.io.IOException;

public class DayStressSwitch {

	/**
	 * Declared above SWITCH_VALUE because static fields initialize in textual order, and initValue
	 * must register a non-null listener.
	 */
	private static ManagerListener listener = new ManagerListenerAdapter() {
		@Override
		public void receiveConfigInfo(final String conf) {
			if (conf != null && !StringUtils.isBlank(conf)) {
				try {
					SWITCH_VALUE = Integer.parseInt(conf.trim());
				} catch (Exception e) {
					EagleEye.selfLog("[StressTest] switch parse error!", e);
				}
			}
		}
	};

	/**
	 * 1：压测有效
	 * 
	 * 0：压测无效
	 */
	public static volatile int SWITCH_VALUE = initValue();
	public static final String DATA_ID = "com.taobao.wagbridge.switch.split_yace";
	public static final String GROUP = "DEFAULT_GROUP";

	private static int initValue() {
		String conf = null;
		try {
			conf = Diamond.getConfig(DATA_ID, GROUP, 5000);
			// Skipped when getConfig throws, so no later pushes are received in that case.
			Diamond.addListener(DATA_ID, GROUP, listener);
		} catch (IOException e) {
			EagleEye.selfLog("[StressTest] switch error!", e);
			return 0;
		}

		if (conf == null || StringUtils.isBlank(conf)) {
			EagleEye.selfLog("[StressTest] switch is blank!");
			return 0;
		}

		try {
			return Integer.parseInt(conf.trim());
		} catch (Exception e) {
			EagleEye.selfLog("[StressTest] switch error!", e);
			return 0;
		}
	}
}
