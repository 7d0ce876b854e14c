package com.alibaba.dts.common.domain.store.assemble;

import java.io.Serializable;
import java.util.List;

/**
 * The log lines of a job instance, or why they could not be read.
 */
public class ExecuteLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> lines;

    private String errMsg;

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String toString() {
        return "ExecuteLog [lines=" + lines + ", errMsg=" + errMsg + "]";
    }
}
