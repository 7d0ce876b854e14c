/*
 * Same load-then-listen pattern for an int intercept switch: Diamond supplies the startup value, a
 * listener replaces it on each parseable push, and failures at startup give 0. globalEnable
 * reports whether the current value is exactly 1.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import com.alibaba.dts.shade.com.taobao.diamond.client.Diamond;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListener;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListenerAdapter;
import com.alibaba.dts.shade.com.taobao.eagleeye.EagleEye;
import com.alibaba.dts.shade.org.apache.commons.lang.StringUtils;

import java.io.IOException;

public class InterceptGlobalSwitch {

	/**
	 * Must precede SWITCH_VALUE in source so initValue registers an initialized listener.
	 */
	private static ManagerListener listener = new ManagerListenerAdapter() {
		@Override
		public void receiveConfigInfo(final String conf) {
			if (conf != null && !StringUtils.isBlank(conf)) {
				try {
					SWITCH_VALUE = Integer.parseInt(conf.trim());
					// Logged only after a successful parse, since a throw skips it.
					System.out.println("switch update in listener:" + conf);
				} catch (Exception e) {
					EagleEye.selfLog("[StressTest] Intercept global switch parse error!", e);
				}
			}
		}
	};

	/**
	 * 1：有效
	 * 
	 * 0：无效
	 */
	public static volatile int SWITCH_VALUE = initValue();
	public static final String DATA_ID = "com.taobao.moses.switch.intercept_yace";
	public static final String GROUP = "DEFAULT_GROUP";
	
	/**
	 * Only 1 enables; 0, 2 or -1 all return false.
	 */
	public static boolean globalEnable() {
		if(1 == SWITCH_VALUE) {
			return true;
		} else {
			return false;
		}
	}

	private static int initValue() {
		String conf = null;
		try {
			conf = Diamond.getConfig(DATA_ID, GROUP, 5000);
			// DATA_ID and GROUP are literal constants, inlined at compile time, so they are set
			// here despite being declared after SWITCH_VALUE.
			Diamond.addListener(DATA_ID, GROUP, listener);
		} catch (IOException e) {
			EagleEye.selfLog("[StressTest] Intercept global switch error!", e);
			return 0;
		}

		if (conf == null || StringUtils.isBlank(conf)) {
			EagleEye.selfLog("[StressTest] Intercept global switch is blank!");
			return 0;
		}

		try {
			return Integer.parseInt(conf.trim());
		} catch (Exception e) {
			EagleEye.selfLog("[StressTest] Intercept global switch error!", e);
			return 0;
		}
	}
}
