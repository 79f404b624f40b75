/*
 * Holds the settings parsed from the push config asset as plain properties, mostly strings kept
 * unchanged, plus a few booleans. Besides upnsServiceType, only allowGuest starts with a value,
 * true; the other strings start null and the other booleans false. customerCode, logServerUrl,
 * timeout, gcmSenderId and upnsClassPath have setters only, so their values leave the object only
 * when it is serialized.
 */
package app.push.common;

import java.io.Serializable;

/**
 * The push settings read from the push config asset (PushHandler.initPushConfigInfo); the whole object
 * travels in the "push_config_info" extra. upnsServiceType is "inapp" unless <upns> names another.
 */
public class PushConfigInfo implements Serializable {
    /**
     * Fixed stream version id; a serialized instance reads back only into a class that also
     * declares 1.
     */
    private static final long serialVersionUID = 1L;

    private String pushType;
    private String propertyPushType;
    private String receiverServerUrl;
    private String upnsServerUrl;
    private String upnsRestartInterval;
    private String serverPolicy;
    private String version;
    private String deviceType;
    private String customerCode;
    private String pushPage;
    private String logServerUrl;
    /**
     * Kept as text; nothing here parses it as a number.
     */
    private String timeout;
    private String gcmSenderId;
    private String securityIndexes;
    private String receiveConfirmType;
    /**
     * Set at construction, so calling the setter with null leaves null rather than bringing back
     * "inapp".
     */
    private String upnsServiceType = "inapp";
    private String agentApkName;
    private String agentPackageName;
    private String upnsClassPath;
    /**
     * A boolean kept apart from the securityIndexes string; the two are set independently, and
     * neither is derived from the other.
     */
    private boolean isSecurityIndexes;
    private boolean dataEnc;
    private boolean fileLog;
    /**
     * Guests are allowed unless setAllowGuest(false) is called.
     */
    private boolean allowGuest = true;
    private boolean usePermission;

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getPropertyPushType() {
        return propertyPushType;
    }

    public void setPropertyPushType(String propertyPushType) {
        this.propertyPushType = propertyPushType;
    }

    public String getReceiverServerUrl() {
        return receiverServerUrl;
    }

    public void setReceiverServerUrl(String receiverServerUrl) {
        this.receiverServerUrl = receiverServerUrl;
    }

    public String getUpnsServerUrl() {
        return upnsServerUrl;
    }

    public void setUpnsServerUrl(String upnsServerUrl) {
        this.upnsServerUrl = upnsServerUrl;
    }

    public String getUpnsRestartInterval() {
        return upnsRestartInterval;
    }

    public void setUpnsRestartInterval(String upnsRestartInterval) {
        this.upnsRestartInterval = upnsRestartInterval;
    }

    public String getServerPolicy() {
        return serverPolicy;
    }

    public void setServerPolicy(String serverPolicy) {
        this.serverPolicy = serverPolicy;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getPushPage() {
        return pushPage;
    }

    public void setPushPage(String pushPage) {
        this.pushPage = pushPage;
    }

    public void setLogServerUrl(String logServerUrl) {
        this.logServerUrl = logServerUrl;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public String getSecurityIndexes() {
        return securityIndexes;
    }

    public void setSecurityIndexes(String securityIndexes) {
        this.securityIndexes = securityIndexes;
    }

    public String getReceiveConfirmType() {
        return receiveConfirmType;
    }

    public void setReceiveConfirmType(String receiveConfirmType) {
        this.receiveConfirmType = receiveConfirmType;
    }

    public String getUpnsServiceType() {
        return upnsServiceType;
    }

    public void setUpnsServiceType(String upnsServiceType) {
        this.upnsServiceType = upnsServiceType;
    }

    public String getAgentApkName() {
        return agentApkName;
    }

    public void setAgentApkName(String agentApkName) {
        this.agentApkName = agentApkName;
    }

    public String getAgentPackageName() {
        return agentPackageName;
    }

    public void setAgentPackageName(String agentPackageName) {
        this.agentPackageName = agentPackageName;
    }

    public void setUpnsClassPath(String upnsClassPath) {
        this.upnsClassPath = upnsClassPath;
    }

    /**
     * Boolean getters are named getIsSecurityIndexes, getIsDataEnc, getIsFileLog, getAllowGuest
     * and usePermission, so for dataEnc and fileLog the accessor names differ from the field
     * names.
     */
    public boolean getIsSecurityIndexes() {
        return isSecurityIndexes;
    }

    public void setIsSecurityIndexes(boolean value) {
        this.isSecurityIndexes = value;
    }

    public boolean getIsDataEnc() {
        return dataEnc;
    }

    public void setDataEnc(boolean value) {
        this.dataEnc = value;
    }

    public boolean getIsFileLog() {
        return fileLog;
    }

    public void setFileLog(boolean value) {
        this.fileLog = value;
    }

    public boolean getAllowGuest() {
        return allowGuest;
    }

    public void setAllowGuest(boolean value) {
        this.allowGuest = value;
    }

    /**
     * Named like the field, with no get prefix; it returns false until setUsePermission(true) is
     * called.
     */
    public boolean usePermission() {
        return usePermission;
    }

    public void setUsePermission(boolean value) {
        this.usePermission = value;
    }

}
