package network;

/**
 * How one request to a server is made: the page's choices (encryption, indicator, cancel, timeout,
 * method) and what comes back with the answer (tag id, user data). CommonWebInterface also
 * dispatches on this type, so it is one class for every caller.
 */
public class NetworkOptions {
	public boolean encrypt;
	public boolean indicator;
	public String indicatorMsg;
	public boolean dummy;
	public int classId;
	public String targetServerName;
	public String retargetUrl;
	public String templeteData;
	public boolean cancelable;
	public String tagId;
	public int timeOut;
	public String method;
	public String userData;
	public String href;
	public String trCode;

	public NetworkOptions(boolean encrypt, boolean indicator, String indicatorMsg, boolean dummy, int classId,
			String targetServerName, String retargetUrl, String templeteData, boolean cancelable, String tagId,
			int timeOut, String method, String userData, String href) {
		this.encrypt = encrypt;
		this.indicator = indicator;
		this.indicatorMsg = indicatorMsg;
		this.dummy = dummy;
		this.classId = classId;
		this.targetServerName = targetServerName;
		this.retargetUrl = retargetUrl;
		this.templeteData = templeteData;
		this.cancelable = cancelable;
		this.tagId = tagId;
		this.timeOut = timeOut;
		this.method = method;
		this.userData = userData;
		this.href = href;
	}
}
