/*
 * Holds a URL string in URL_VALUE, fetched from Diamond at class load and replaced by each
 * non-blank listener push after trimming. At startup an I/O error gives an empty string, while
 * blank config gives DETAULT_REAL_URL; otherwise the trimmed text is used.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import com.alibaba.dts.shade.com.taobao.diamond.client.Diamond;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListener;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListenerAdapter;
import com.alibaba.dts.shade.com.taobao.eagleeye.EagleEye;
import com.alibaba.dts.shade.org.apache.commons.lang.StringUtils;

import java.io.IOException;

/**
 * 影子tbapi地址配置
 */
public class ShadowTbapi {

	/**
	 * Must be declared before URL_VALUE so initValue registers a non-null listener.
	 */
	private static ManagerListener listener = new ManagerListenerAdapter() {
		@Override
		public void receiveConfigInfo(final String conf) {
			if (conf != null && !StringUtils.isBlank(conf)) {
				try {
					URL_VALUE = conf.trim();
				} catch (Exception e) {
					EagleEye.selfLog("[StressTest] ShadowTbapi url parse error!", e);
				}
			}
		}
	};

	public static volatile String URL_VALUE = initValue();
	private static final String DATA_ID = "com.taobao.csp.shadowtbapi.url";
	private static final String GROUP = "shadowtbapi";
	
	/**
	 * Inlined as a compile-time constant, so available to initValue despite following URL_VALUE.
	 */
	private static final String DETAULT_REAL_URL = "https://shadow-gateway.example/gateway.do";

	private static String initValue() {
		String conf = null;
		try {
			conf = Diamond.getConfig(DATA_ID, GROUP, 5000);
			Diamond.addListener(DATA_ID, GROUP, listener);
		} catch (IOException e) {
			EagleEye.selfLog("[StressTest] shadetbapi url error!", e);
			return StringUtils.EMPTY;
		}

		if (conf == null || StringUtils.isBlank(conf)) {
			EagleEye.selfLog("[StressTest] shadetbapi url is blank!");
			return DETAULT_REAL_URL;
		}

		try {
			return conf.trim();
		} catch (Exception e) {
			EagleEye.selfLog("[StressTest] shadetbapi url error!", e);
			return DETAULT_REAL_URL;
		}
	}
}
