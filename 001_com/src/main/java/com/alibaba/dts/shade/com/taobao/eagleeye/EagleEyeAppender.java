package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * EagleEye呼叫链路ContextData的数据输出接口。
 * 
 */
public abstract class EagleEyeAppender {
	/**
	 * 输出一条数据。
	 * 
	 * @param msg 输出的日志。
	 */
	public abstract void append(String msg);
	
	/**
	 * 将EagleEyeAppender中的缓存数据刷新到磁盘。
	 */
	public abstract void flush();
	
	/**
	 * 由于Logger实现滚动日志的接口的调用。
	 */
	public abstract void rollOver();
	
	/**
	 * 重新加载EagleEyeAppender的配置。
	 */
	public abstract void reload();
	
	/**
	 * 关闭EagleEyeAppender。
	 */
	public abstract void close();
	
	/**
	 * 清除旧的日志文件。
	 */
	public abstract void cleanup();
}
