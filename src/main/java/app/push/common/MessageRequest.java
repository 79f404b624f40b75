/*
 * Holds one message for the push server: its text, sound, type, sender, ext and priority, the
 * addressing identifiers, and the server URLs it goes through. Being Serializable, the whole
 * object can be passed as one extra. upnsServerUrl and upnsRestartInterval have setters only, so
 * their values leave the object only through serialization.
 */
package app.push.common;

import java.io.Serializable;

/**
 * A message to send through the push server, sent as the "send_msg_info" extra.
 */
public class MessageRequest implements Serializable {
    /**
     * Fixed stream version id; a serialized instance reads back only into a class that declares
     * the same value, 1.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field is a String left null until set, flags such as isPublicPush, useBadgeNo and
     * priority included; no conversion or check happens here, so each keeps exactly the text the
     * caller set.
     */
    private String cuid;
    private String appId;
    private String message;
    private String sound;
    private String sendDate;
    private String type;
    private String sender;
    private String ext;
    private String priority;
    private String isPublicPush;
    private String serviceCode;
    private String useBadgeNo;
    private String psid;
    private String pnsid;
    private String receivertServerUrl;
    private String upnsServerUrl;
    private String upnsRestartInterval;

    /**
     * Getters hand back the stored value unchanged, null included.
     */
    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getIsPublicPush() {
        return isPublicPush;
    }

    /**
     * A String, not a boolean: getIsPublicPush returns whatever text was set, or null if none was.
     */
    public void setIsPublicPush(String isPublicPush) {
        this.isPublicPush = isPublicPush;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getUseBadgeNo() {
        return useBadgeNo;
    }

    public void setUseBadgeNo(String useBadgeNo) {
        this.useBadgeNo = useBadgeNo;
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


}
