/*
 * Maintains RATIO_CONTROL, a map from key to RatioMember parsed from Diamond text like
 * key:ratio;key:ratio. It is built at class load and rebuilt on each non-blank push, the finished
 * map swapped in by one volatile write so readers see the old map or the new one, never a
 * half-built one. missRation consults it per call.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import com.alibaba.dts.shade.com.taobao.diamond.client.Diamond;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListener;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListenerAdapter;
import com.alibaba.dts.shade.com.taobao.eagleeye.EagleEye;
import com.alibaba.dts.shade.org.apache.commons.lang.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RationControl {

	/**
	 * Declared before RATIO_CONTROL so initValue registers a non-null listener.
	 */
	private static ManagerListener listener = new ManagerListenerAdapter() {
		@Override
		public void receiveConfigInfo(final String conf) {
			if (conf == null || StringUtils.isBlank(conf)) {
				EagleEye.selfLog("[StressTest] ratio control is blank!");
				// A blank push keeps the current map instead of clearing it.
				return;
			}
			try {
				Map<String, RatioMember> map = new HashMap<String, RatioMember>();
				String[] keyValues = conf.trim().split(";");
				for (String keyValue : keyValues) {
					// Entries without exactly one colon, such as "c" or "a:1:2", are skipped
					// silently.
					String[] pair = keyValue.split(":");
					if (pair.length != 2) {
						continue;
					}
					try {
						String key = pair[0].trim();
						// Example: " a : 30 " gives key "a", ratio 30; "b:x" throws here, is
						// logged and dropped, and other entries still load.
						int value = Integer.parseInt(pair[1].trim());
						// A repeated key keeps its last occurrence.
						map.put(key, new RatioMember(key, value));
					} catch (Exception e) {
						EagleEye.selfLog("[StressTest] ratio control error:"
								+ keyValue, e);
					}
				}
				EagleEye.selfLog("[StressTest] ratio control parse:" + map);
				RATIO_CONTROL = map;

			} catch (Exception e) {
				EagleEye.selfLog("[StressTest] ratio control error!", e);
			}
		}
	};

	public static volatile Map<String, RatioMember> RATIO_CONTROL = initValue();
	public static final String DATA_ID = "ratio-control";
	public static final String GROUP = "fulllinkstresstesting";

	private static Map<String, RatioMember> initValue() {
		String conf = null;
		try {
			conf = Diamond.getConfig(DATA_ID, GROUP, 5000);
			Diamond.addListener(DATA_ID, GROUP, listener);
		} catch (IOException e) {
			EagleEye.selfLog("[StressTest] ratio control error!", e);
			// Startup failures give an empty map, so missRation returns false for every key, as it
			// does for any unlisted key.
			return new HashMap<String, RatioMember>();
		}

		if (conf == null || StringUtils.isBlank(conf)) {
			EagleEye.selfLog("[StressTest] ratio control is blank!");
			return new HashMap<String, RatioMember>();
		}

		try {
			Map<String, RatioMember> map = new HashMap<String, RatioMember>();
			String[] keyValues = conf.trim().split(";");
			for (String keyValue : keyValues) {
				String[] pair = keyValue.split(":");
				if (pair.length != 2) {
					continue;
				}
				try {
					String key = pair[0].trim();
					int value = Integer.parseInt(pair[1].trim());
					map.put(key, new RatioMember(key, value));
				} catch (Exception e) {
					EagleEye.selfLog("[StressTest] ratio control error:"
							+ keyValue, e);
				}
			}
			EagleEye.selfLog("[StressTest] ratio control parse:" + map);
			return map;

		} catch (Exception e) {
			EagleEye.selfLog("[StressTest] ratio control error!", e);
			return new HashMap<String, RatioMember>();
		}
	}
	
	
	/**
	 * 1.有配置比例
	 * 2.命中比例
	 * 
	 * @param key
	 * @return
	 */
	public static boolean missRation(String key){
		if(RATIO_CONTROL == null){
			return false;
		}
		RatioMember value = RATIO_CONTROL.get(key);
		if(value == null){
			return false;
		}else{
			int random = value.nextValue();
			// Example: ratio 30 means draws 30..99 miss, about 70 percent of calls; ratio 0 always
			// misses, 100 or more never does.
			if(random >= value.getRatio()){
				return true;
			}
		}
		return false;
	}
}
