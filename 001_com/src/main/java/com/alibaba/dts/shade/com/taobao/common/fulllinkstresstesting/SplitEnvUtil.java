/*
 * Decides from an environment flag and JVM system properties whether to intercept requests and
 * which modules start. A static block loads the flag from Diamond and registers an instance of
 * this class as listener; only trimmed text "1" sets it, anything else clears it.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import com.alibaba.dts.shade.com.taobao.diamond.client.Diamond;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListenerAdapter;

import java.io.IOException;

public class SplitEnvUtil extends ManagerListenerAdapter {
	private static volatile Boolean isYaceEnv = false;
	private static final String DATA_ID = "com.taobao.moses.env_yace";
	private static final String GROUP = "DEFAULT_GROUP";

	static {
		// Runs after the field initializer above; on IOException the flag stays false.
		try {
			String yaceEnv = Diamond.getConfig(DATA_ID, GROUP, 5000);
			if(null != yaceEnv && yaceEnv.trim().equals("1")) {
				isYaceEnv = true;
			} else {
				isYaceEnv = false;
			}
			System.out.println("current env is yace: " + isYaceEnv);
		} catch(IOException e) {
			System.out.println("get yace env from diamond failed. DataId is " + DATA_ID);
		}
		
		// Outside the try, so the listener is registered even when the initial fetch failed.
		Diamond.addListener(DATA_ID, GROUP, new SplitEnvUtil());
	}

	@Override
	public void receiveConfigInfo(String configInfo) {
		System.out.println("in listener data update:" + configInfo);
		// As at startup, only "1" after trimming enables; anything else, including null, disables.
		if (null != configInfo && configInfo.trim().equals("1")) {
			isYaceEnv = true;
		} else {
			isYaceEnv = false;
		}
	}

	public static boolean isYaceEnv() {
		return isYaceEnv;
	}

	/**
	 * 判断当前请求是否需要拦截
	 * 1.当前环境是否是拉链环境
	 * 2.拦截总开关是否打开
	 * 3.当前请求是否是全链路压测请求
	 * 4.当前引用是否打开拦截标识
	 * @return
	 */
	public static boolean needIntercept() {
		// Conditions short-circuit, so isTestFlowAll is only called when the flag is set and the
		// global switch is 1.
		if(isYaceEnv() && InterceptGlobalSwitch.globalEnable() && !StressTestingUtil.isTestFlowAll()) {
			String interAllowed = System.getProperty("interceptionAllowed_yace");
			if(null != interAllowed && "1".equals(interAllowed)) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * METAQ是否需要起
	 * @return
	 */
	public static boolean needStartMetaq() {
		return needStart(SplitType.METAQ);
	}
	
	/**
	 * DTS是否需要起
	 * @return
	 */
	public static boolean needStartDTS() {
		return needStart(SplitType.DTS);
	}
	
	/**
	 * DTS是否需要起(当前仅仅根据环境)
	 * @return
	 */
	public static boolean needStartDtsOnlyByEnv() {
		// Ignores the unStartDTS_yace property that needStart(DTS) would check.
		if(isYaceEnv()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 应用总开关，里面相应模块是否需要启动
	 * 1.判断当前环境是否是压测环境
	 * 2.如果是，判断应用是否配置了该模块的不启动开关
	 * 
	 * @param type 拉链模块
	 * @return
	 */
	public static boolean needStart(SplitType type) {
	    System.out.println("decide whether to start. Type is: " + type);
		if(isYaceEnv()) {
			String unstart = null;
			
			// Only METAQ, DTS and JINGWEI have an opt-out property; any other type, or null,
			// returns true.
			if(SplitType.METAQ == type) {
				unstart = System.getProperty("unStartMetaq_yace");
			} else if(SplitType.DTS == type) {
				unstart = System.getProperty("unStartDTS_yace");
			} else if(SplitType.JINGWEI == type) {
				unstart = System.getProperty("unStartJingwei_yace");
			}
			
			/**
			 * 拉链环境配置不启动
			 */
			if(null != unstart && "1".equals(unstart)) {
				return false;
			}
		}
		
		/**
		 * 非拉链或者拉链下，都默认启动
		 */
		return true;
	}
}
