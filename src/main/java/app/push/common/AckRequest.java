/*
 * Carries the identifiers of one pushed message and of the app and servers it came through,
 * written by setters and read by getters. Being Serializable, the whole object can travel as a
 * single extra. upnsServerUrl, upnsRestartInterval and version have setters only, so their values
 * leave the object only when it is serialized.
 */
package app.push.common;

import java.io.Serializable;

/**
 * A receive or read acknowledgement for one message, sent as "receive_msg_info" / "read_msg_info".
 */
public class AckRequest implements Serializable {
    /**
     * Fixed stream version id; a serialized instance reads back only into a class that also
     * declares 1.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field is a String that stays null until its setter is called; nothing here checks,
     * trims or converts the values.
     */
    private String appId;
    private String cuid;
    private String psid;
    private String pnsid;
    private String seqNo;
    private String senderCode;
    private String sendDate;
    private String msgUniqueKey;
    private String status;
    private String dbIn;
    private String pushKey;
    private String badgeNo;
    private String receivertServerUrl;
    private String upnsServerUrl;
    private String upnsRestartInterval;
    private String version;

    /**
     * Getters return the stored value unchanged, null included, so a caller must handle fields
     * that were never set.
     */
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

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    public String getSenderCode() {
        return senderCode;
    }

    public void setSenderCode(String senderCode) {
        this.senderCode = senderCode;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getMsgUniqueKey() {
        return msgUniqueKey;
    }

    public void setMsgUniqueKey(String msgUniqueKey) {
        this.msgUniqueKey = msgUniqueKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDbIn() {
        return dbIn;
    }

    public void setDbIn(String dbIn) {
        this.dbIn = dbIn;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public String getBadgeNo() {
        return badgeNo;
    }

    public void setBadgeNo(String badgeNo) {
        this.badgeNo = badgeNo;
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

    public void setVersion(String version) {
        this.version = version;
    }


}
