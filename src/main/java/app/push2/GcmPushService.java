/*
 * Carries out the push operations for the GCM path by handing each call to runTask with a matching
 * task constant, so most methods are one-line dispatches. The real choices sit in registService,
 * checkOnService and updatePushServiceDate. These read the stored GCM_PSID and a stored last-date
 * string from PushUtils storage, then pick a register, update or is-registered task. Every method
 * takes a Context, which is used for storage lookups and passed on to runTask; the class is
 * abstract, so it is only used through a subclass.
 */
package app.push2;

import android.content.Context;

import app.push.common.AckRequest;
import app.push.common.DebugLog;
import app.push.common.MessageRequest;
import app.push.common.PushRequest;
import app.push3.DateUtils2;
import app.push3.PushUtils;

import org.json.JSONObject;

public abstract class GcmPushService extends PushApiBase {

	private static final String tag = "a";

	public GcmPushService() {

	}

	@Override
	public void registService(Context context,
                              PushRequest pushRequest) {

		// check already regist
		String local_Service = PushUtils.getStringFromStorage("GCM_PSID",
				context);

		// An empty stored GCM_PSID sends a fresh REGISTER_PUSHSERVICE; equals is called on the
		// stored value, so a null from storage would throw NullPointerException.
		if (local_Service.equals("")) {
			// local_service 가 공백일 경우 등록처리한다.
			runTask(context, pushRequest, REGISTER_PUSHSERVICE);
			DebugLog.d(
					tag,
					"[registService] REGISTER_PUSHSERVICE 1");

		} else {
			// When the caller's psid matches the stored one, the service is registered again with
			// the stored value set as oldPsid; a different psid goes to UPDATE_PUSHSERVICE
			// instead.
			if (local_Service.equals(pushRequest.getPsid())) {

				DateUtils2 dateUtils = new DateUtils2();
				int date = PushUtils.getIntFromStorage("1", context, 1);
				String CHECK_LAST_DATE = "0";

				// The stored last date must parse as an int, because the bare parseInt below
				// throws NumberFormatException otherwise and the method ends before runTask; on
				// this branch checkDate only reaches the log, so re-registration does not depend
				// on dates.
				String checkLocalLastDate = PushUtils.getStringFromStorage(
						CHECK_LAST_DATE, context, "0");
				// 저장된 날짜가 숫자 형식인지 확인
				Integer.parseInt(checkLocalLastDate);
				int checkDate = Integer.parseInt(dateUtils.getDate(date * -1, ""));

				DebugLog.d(
						tag,
						"[registService] localUpdateDate:" + checkLocalLastDate + ", chkDate:" + checkDate);

				// local_Service 와 넘겨받은 regId값이 같을 경우 다시 등록 처리한다.
				pushRequest.setOldPsid(local_Service);
				pushRequest.setPsid(pushRequest.getPsid());
				runTask(context, pushRequest, REGISTER_PUSHSERVICE);
				DebugLog.d(
						tag,
						"[registService] REGISTER_PUSHSERVICE 6");

			} else {
				// local_Service 와 넘겨받은 regId값이 다를 경우 갱신처리해준다.
				pushRequest.setOldPsid(local_Service);
				pushRequest.setPsid(pushRequest.getPsid());

				// Runs with the caller's psid and the previously stored psid as oldPsid.
				runTask(context, pushRequest, UPDATE_PUSHSERVICE);
				DebugLog.d(
						tag,
						"[registService] UPDATE_PUSHSERVICE 2");

			}
		}
	}


	@Override
	public void checkOnService(Context context,
                               PushRequest pushRequest) {

        String CHECK_LAST_DATE = "0";

		// The day count under key "2" (default 2) is negated for getDate, so checkDate is the
		// getDate value that many days back.
		int date = PushUtils.getIntFromStorage("2", context, 2);

		String checkLocalLastDate = PushUtils.getStringFromStorage(CHECK_LAST_DATE, context, "0");

		// 현재일자
		DateUtils2 dateUtils = new DateUtils2();

		// A non-numeric stored value throws NumberFormatException here, before any task is
		// started.
		int local_Date = Integer.parseInt(checkLocalLastDate);

		int checkDate = Integer.parseInt(dateUtils.getDate(date * -1, ""));

		// For example, a stored 5 against a checkDate of 7 runs IS_REGISTERED_SERVICE, while 7 or
		// 8 runs nothing; the default "0" always runs it.
		if ("0".equals(checkLocalLastDate) || local_Date < checkDate) {
			// localUpdate 값이 없거나, 날짜가 지났을 경우
			runTask(context, pushRequest, IS_REGISTERED_SERVICE);
			DebugLog.d(
					tag,
					"#### registService ~~! CHECK_ON_PUSHSERVICE");
		}
	}

	@Override
	public void sendMessage(Context context,
                            MessageRequest messageRequest) {
		runTask(context, messageRequest, SEND_MESSAGE);
	}

	@Override
	public void unRegistService(Context context) {
		// Unregistration ignores caller data and builds its request from storage: app id,
		// DEVICE_ID, pnsid fixed to "GCM", a cuid from getCUID given "GUEST" and the pnsid, and
		// the stored GCM_PSID.
		PushRequest queryData = new PushRequest();
		String pnsid = "GCM";
		queryData.setAppId(PushUtils.getAppId(context));
		queryData.setDeviceId(PushUtils
				.getStringFromStorage("DEVICE_ID", context));
		queryData.setPnsid(pnsid);
		String cuid = PushUtils.getCUID(context, "GUEST", pnsid);
		queryData.setCuid(cuid);
		queryData.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));

		runTask(context, queryData, UNREG_PUSHSERVICE);
	}

	@Override
	public void updatePushServiceDate(Context context,
                                      PushRequest requestData) {
		DebugLog.d(tag, "##### upPushServiceDate call");

		DateUtils2 dateUtils = new DateUtils2();
		String CHECK_LAST_DATE = "0";

		// Same date read as checkOnService but with the day count under key "1" (default 1).
		int date = PushUtils.getIntFromStorage("1", context, 1);

		String checkLocalLastDate = PushUtils.getStringFromStorage(CHECK_LAST_DATE, context, "0");
		int local_Date = Integer.parseInt(checkLocalLastDate);
		int checkDate = Integer.parseInt(dateUtils.getDate(date * -1, ""));
		DebugLog.d(
				tag,
				"######### checkLocalUpdateDate:" + checkLocalLastDate + " ::: checkDate:" + checkDate);

		// A missing or older date runs IS_REGISTERED_SERVICE; a date at or after checkDate runs
		// REGISTER_PUSHSERVICE, so one of the two tasks always starts.
		if ("0".equals(checkLocalLastDate) || local_Date < checkDate) {
			// localUpdate 값이 없거나, 날짜가 지났을 경우
			runTask(context, requestData, IS_REGISTERED_SERVICE);
		} else {
			// localUpdate 값이 있으며 날짜가 아직 경과 되지 않은경우

			runTask(context, requestData, REGISTER_PUSHSERVICE);
		}
	}

	@Override
	public void registPushUser(Context context,
                               PushRequest requestData) {

		runTask(context, requestData, REGISTER_USER);
	}

	@Override
	public void unregistPushUser(Context context,
                                 PushRequest requestData) {

		runTask(context, requestData, UNREGISTER_USER);
	}

	@Override
	public void sendSentAck(Context context,
                            AckRequest requestData) {

		runTask(context, requestData, SENT_MSG_ACK);
	}

	@Override
	public void sendReadAck(Context context,
                            AckRequest requestData) {

		runTask(context, requestData, READ_MSG_ACK);

	}

	@Override
	public void getServerConfig(Context context) {

	}

	@Override
	public void regGroup(Context context, String groupId) {
		// Group calls pass the bare group id string as the task payload instead of a request
		// object.
		runTask(context, groupId, REG_GROUP);
	}

	@Override
	public void unregGroup(Context context, String groupId) {
		runTask(context, groupId, UNREG_GROUP);
	}

	@Override
	public void registServiceAndUser(Context context, PushRequest requestData) {

		runTask(context, requestData, REGISTER_SERVICE_AND_USER);
	}

	@Override
	public void initBadgeNo(Context context,
                            JSONObject reqData) {

		// The JSONObject is handed to runTask unchanged as the payload.
		runTask(context, reqData, INITBADGENO);

	}

	@Override
	public void reqAppAvlie(Context context,
                            JSONObject requestData) {

		runTask(context, requestData, REQ_APPALIVE);
	}

	@Override
	public void getReconnectInfo(Context context) {
	}

	@Override
	public void getregistered(Context context,
                              PushRequest requestData) {
		runTask(context, requestData, GET_REGISTERED);
	}
}
