/*
 * Treats a null list as empty, so callers need no separate null check.
 */
package com.alibaba.tmq.common.util;

import java.util.List;

public class ListUtil {

	public static boolean isEmpty(List<?> list) {
		return null == list || list.isEmpty();
	}
}
