/*
 * A serializable type with no fields and a fixed serialVersionUID.
 */
package com.alibaba.dts.shade.com.taobao.eagleeye;

import java.io.Serializable;

class RpcContext implements Serializable {
    private static final long serialVersionUID = 0L;
}
