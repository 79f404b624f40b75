/*
 * Carries a registration's identifiers (app, cuid, cname, device, psid, pnsid, FCM token) and its
 * server settings, all as strings. Being Serializable, the whole object goes into one extra.
 * upnsServerUrl, upnsRestartInterval, version and oldPsid have setters only, so their values leave
 * the object only through serialization.
 */
package app.push.common;

import java.io.Serializable;

/**
 * A registration request for the push server, handed from PushHandler to the action receivers as
 * the "regist_push_info" / "upns_checkon_info" extra.
 */
public class PushRequest implements Serializable {
    /**
     * Fixed stream version id; a serialized instance reads back only into a class that also
     * declares 1.
     */
    private static final long serialVersionUID = 1L;

    private String appId;
    private String cuid;
    private String cname;
    private String deviceId;
    private String psid;
    private String pnsid;
    private String fcmToken;
    private String receivertServerUrl;
    private String upnsServerUrl;
    private String upnsRestartInterval;
    private String serverPolicy;
    private String version;
    private String oldPsid;
    /**
     * deviceType starts as "A" and dummy as ""; every other field starts null.
     */
    private String deviceType = "A";
    /**
     * With no setter, dummy stays "" in every instance built by this class.
     */
    private String dummy = "";

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }

    public String getPnsid() {
        return pnsid;
    }

    public void setPnsid(String pnsid) {
        this.pnsid = pnsid;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getReceivertServerUrl() {
        return receivertServerUrl;
    }

    public void setReceivertServerUrl(String receivertServerUrl) {
        this.receivertServerUrl = receivertServerUrl;
    }

    public void setUpnsServerUrl(String upnsServerUrl) {
        this.upnsServerUrl = upnsServerUrl;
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

    public void setVersion(String version) {
        this.version = version;
    }

    public void setOldPsid(String oldPsid) {
        this.oldPsid = oldPsid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Replaces the "A" default, null included.
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDummy() {
        return dummy;
    }


}
