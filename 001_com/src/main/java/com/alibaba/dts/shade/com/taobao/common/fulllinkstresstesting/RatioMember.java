/*
 * Pairs a key with an int ratio and draws values for comparing against it from its own Random.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import java.util.Random;

public class RatioMember {

	private String key;
	private int ratio;
	private Random random = new Random();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getRatio() {
		return ratio;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public RatioMember(String key, int ratio) {
		super();
		this.key = key;
		this.ratio = ratio;
	}

	public int nextValue() {
		// Values run 0 to 99 inclusive; the bound 100 is exclusive.
		return random.nextInt(100);
	}
}
