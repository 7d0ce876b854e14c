/*
 * Twenty-four module kinds; needStart reads an opt-out property only for METAQ, DTS and JINGWEI.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

/**
 * 服务类型
 *
 */
public enum SplitType {
	METAQ,NOTIFY,TAIR,TDDL,DRC,JINGWEI,YUGONG,DAYU,CONFIGSERVER,DIAMOND,HSF,VIPSERVER,EAGLEEYE,DTS,TTD,TXC,TENGINE,TLOG,HBASE,JSTORM,HISTORE,ALITOMCAT,APP,OTHERS
}
