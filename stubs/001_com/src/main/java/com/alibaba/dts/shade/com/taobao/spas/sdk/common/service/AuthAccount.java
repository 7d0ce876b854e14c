package com.alibaba.dts.shade.com.taobao.spas.sdk.common.service;

/**
 * Stand-in for the access-key client's authorised account; only a type in the AccountStore and
 * AuthService interfaces.
 */
public class AuthAccount {
}
