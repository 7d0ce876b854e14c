package com.alibaba.dts.shade.com.taobao.eagleeye;

import java.io.IOException;

/**
 * 将RpcContext和LocalContext编码到特定的介质中
 * 
 */
abstract class BaseContextEncoder {

	/**
	 * 
	 * @param context
	 * @param appender
	 * @throws IOException
	 */
	public abstract void encode(BaseContext context, EagleEyeAppender appender)
			throws IOException;
}
