/*
 * Supplies its content as an Apache HttpEntity.
 */
package com.alibaba.dts.shade.com.mashape.unirest.request.body;

import org.apache.http.HttpEntity;

public interface Body {
   HttpEntity getEntity();
}
