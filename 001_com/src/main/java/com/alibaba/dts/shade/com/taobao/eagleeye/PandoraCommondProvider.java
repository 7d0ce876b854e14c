/*
 * Exposes EagleEye controls as Pandora shell commands. Each underscore-prefixed method matches a
 * command in the help text, and it either reads a setting from the static EagleEye class or
 * changes one. Read commands return the value as a string, and change commands return "OK". There
 * is no state here, so every call goes straight to EagleEye.
 */
package com.alibaba.dts.shade.com.taobao.eagleeye;

import com.taobao.pandora.api.CommandProvider;

public class PandoraCommondProvider implements CommandProvider {
    private static final String OK = "OK";

    private static final String HELP_MESSAGE = "pwd                     Get EagleEye location\r\n"
        + "isBizOff                Check if biz log off\r\n"
        + "turnBizOff              Turn biz log off\r\n"
        + "turnBizOn               Turn biz log on\r\n"
        + "isRpcOff                Check if rpc log off\r\n"
        + "turnRpcOff              Turn rpc log off\r\n"
        + "turnRpcOn               Turn rpc log on\r\n"
        + "samplingInterval        Get sampling interval\r\n"
        + "setSamplingInterval x   Set sampling interval to x\r\n"
        + "                        ([2, 9999]: 1/x; other value: all sampled)\r\n"
        + "indexes                 Export indexes\r\n";

    public String getHelp() {
        return HELP_MESSAGE;
    }

    /**
     * The appname argument is ignored, so every application gets the same help text.
     */
    public String getHelp(String appname) {
        return HELP_MESSAGE;
    }

    public String _pwd() {
        return EagleEye.getEagleEyeLocation();
    }

    public String _isBizOff() {
        return String.valueOf(EagleEye.isBizOff());
    }

    public String _turnBizOff() {
        EagleEye.turnBizOff();
        return OK;
    }

    public String _turnBizOn() {
        EagleEye.turnBizOn();
        return OK;
    }

    public String _isRpcOff() {
        return String.valueOf(EagleEye.isRpcOff());
    }

    public String _turnRpcOff() {
        EagleEye.turnRpcOff();
        return OK;
    }

    public String _turnRpcOn() {
        EagleEye.turnRpcOn();
        return OK;
    }

    public String _samplingInterval() {
        return String.valueOf(EagleEye.getSamplingInterval());
    }

    /**
     * A non-numeric or null argument makes parseInt throw a NumberFormatException, and
     * setSamplingInterval may throw as well. Either exception is caught, and its message is
     * returned in place of "OK", so the shell shows the error text. For example, "abc" returns the
     * parse error message and leaves the interval unchanged.
     */
    public String _setSamplingInterval(String interval) {
        try {
            EagleEye.setSamplingInterval(Integer.parseInt(interval));
            return OK;
        } catch (Exception e) {
            // ignore the stack
            return e.getMessage();
        }
    }

    public String _indexes() {
        return EagleEye.exportIndexes();
    }

}
