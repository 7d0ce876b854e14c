package cn.lorleto.fx.dts.service;

import cn.lorleto.fx.dts.domain.Method;
import cn.lorleto.fx.dts.domain.Record;

/**
 * Receives the changes: INSERT gets the row after, DELETE the row before, UPDATE the rows before and after
 */
public interface RecordListener {

    void receive(Method method, Record... records);
}
