/*
 * Holds one job's monitoring and alarm settings: limits such as timeout, error rate and deadline,
 * a count of times not fired, on or off flags per warning channel, contact details, and a list of
 * warning recipients. Its public static strings spell the names of the matching fields. Every
 * field is set through a plain setter without checks, except the recipient list, which also grows
 * through addNotifier.
 */
package com.alibaba.dts.common.domain.store.assemble;

import java.util.LinkedList;
import java.util.List;

public class AssembledMonitor {

    public static String TIMEOUT_LIMIT = "timeoutLimit";
    public static String ERROR_RATE = "errorRate";
    public static String MOBILEID = "mobileId";
    // 未触发次数
    public static String NOT_FIRE_TIME = "notFireTimes";
    public static String WWID = "wwId";
    public static String DEADLINE = "deadline";

    public static String SMS_WARING = "smsWaring";
    public static String WW_WARING = "wwWaring";
    public static String EMAIL_WARING = "emailWaring";
    public static String DING_WARING = "dingWaring";
    public static String PHONE_WARNING = "phoneWarning";
    public static String DISABLE_WARING = "disableWaring";
    /**
     * Declared as an int, the same type as notFireTimes, so the two can be compared directly.
     */
    public static int NOT_FIRE_TIMES_LIMIT = 10000000;

    private boolean smsWaring;
    private boolean wwWaring;
    private boolean emailWaring;
    private boolean dingWaring;
    private boolean phoneWarning;
    private String contactPhone;
    private String contactEmail;
    private boolean disableWaring;

    /**
     * Defaults to true, so a freshly built instance reports the old version until
     * setOldVersion(false) is called.
     */
    private boolean oldVersion = true;

    public boolean isOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(boolean oldVersion) {
        this.oldVersion = oldVersion;
    }

    public boolean isSmsWaring() {
        return smsWaring;
    }

    public void setSmsWaring(boolean smsWaring) {
        this.smsWaring = smsWaring;
    }

    public boolean isWwWaring() {
        return wwWaring;
    }

    public void setWwWaring(boolean wwWaring) {
        this.wwWaring = wwWaring;
    }

    public boolean isEmailWaring() {
        return emailWaring;
    }

    public void setEmailWaring(boolean emailWaring) {
        this.emailWaring = emailWaring;
    }

    public boolean isDingWaring() {
        return dingWaring;
    }

    public void setDingWaring(boolean dingWaring) {
        this.dingWaring = dingWaring;
    }

    public boolean isDisableWaring() {
        return disableWaring;
    }

    public void setDisableWaring(boolean disableWaring) {
        this.disableWaring = disableWaring;
    }

    /**
     * Spelled in lower camel case, unlike the other keys, and matches the isSendAlarm flag below.
     */
    public static String sendAlarm = "sendAlarm";

    private long jobId;
    /**
     * The setter stores any value, negatives included; no range is checked here.
     */
    private long timeoutLimit;
    /**
     * Kept as a double, and setErrorRate accepts any value without bounding it.
     */
    private double errorRate;
    private boolean forcedTermination;
    /**
     * Stored as text exactly as given; nothing here parses or validates it.
     */
    private String deadline;

    /**
     * Starts at zero on a new instance.
     */
    private int notFireTimes;

    /**
     * Starts as an empty list so addNotifier works without a prior setNotifiers call. getNotifiers
     * hands out this same list, so callers who change it change this object. Passing null to
     * setNotifiers makes the next addNotifier throw a NullPointerException.
     */
    List<WarningNotifier> notifiers = new LinkedList<WarningNotifier>();

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public long getTimeoutLimit() {
        return timeoutLimit;
    }

    public void setTimeoutLimit(long timeoutLimit) {
        this.timeoutLimit = timeoutLimit;
    }

    public double getErrorRate() {
        return errorRate;
    }

    public void setErrorRate(double errorRate) {
        this.errorRate = errorRate;
    }

    public boolean isForcedTermination() {
        return forcedTermination;
    }

    public void setForcedTermination(boolean forcedTermination) {
        this.forcedTermination = forcedTermination;
    }

    public List<WarningNotifier> getNotifiers() {
        return notifiers;
    }

    public void setNotifiers(List<WarningNotifier> notifiers) {
        this.notifiers = notifiers;
    }

    public int getNotFireTimes() {
        return notFireTimes;
    }

    public void setNotFireTimes(int notFireTimes) {
        this.notFireTimes = notFireTimes;
    }

    /**
     * Defaults to false, so no alarm is flagged until setSendAlarm(true) is called.
     */
    private boolean isSendAlarm;

    public boolean isSendAlarm() {
        return isSendAlarm;
    }

    public void setSendAlarm(boolean isSendAlarm) {
        this.isSendAlarm = isSendAlarm;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public boolean isPhoneWarning() {
        return phoneWarning;
    }

    public void setPhoneWarning(boolean phoneWarning) {
        this.phoneWarning = phoneWarning;
    }

    /**
     * Builds a new recipient from the two ids and appends it to the end of the list, so recipients
     * keep call order. Duplicates are not filtered, and null ids are passed to the setters
     * unchanged.
     */
    public void addNotifier(String mobileId, String wwId) {
        WarningNotifier warningNotifier = new WarningNotifier();
        warningNotifier.setMobileId(mobileId);
        warningNotifier.setWwId(wwId);
        this.notifiers.add(warningNotifier);
    }
}
