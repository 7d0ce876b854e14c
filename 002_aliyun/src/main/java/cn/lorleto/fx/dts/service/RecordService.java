package cn.lorleto.fx.dts.service;

/**
 * The type of the subscription service bean (DtsServiceImpl)
 */
public interface RecordService {
}
