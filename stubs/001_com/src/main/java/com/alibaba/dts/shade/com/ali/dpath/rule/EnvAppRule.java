package com.alibaba.dts.shade.com.ali.dpath.rule;

/**
 * Stand-in for the routing library's per-app entry of an environment rule; only the element type
 * of EnvRule's list.
 */
public class EnvAppRule {
}
