package com.alibaba.dts.client.service;

/**
 * Holds the class loader that the application's job processors are loaded through.
 */
public class ProxyService {

    private volatile ClassLoader customerClassLoader;

    public ClassLoader getCustomerClassLoader() {
        return customerClassLoader;
    }

    public void setCustomerClassLoader(ClassLoader customerClassLoader) {
        this.customerClassLoader = customerClassLoader;
    }
}
