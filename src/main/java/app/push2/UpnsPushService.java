/*
 * Carries out the push operations for the UPNS path by handing each call to runTask with a
 * matching task constant. registService reads the stored UPNS_PSID to choose between a first
 * registration, a re-registration and an update. checkOnService runs IS_REGISTERED_SERVICE only
 * when a stored date value is missing or older than a computed check date. updatePushServiceDate
 * only logs here. unRegistService stops the UpnsService connection after starting its unregister
 * task.
 */
package app.push2;

import android.content.Context;

import app.push.common.AckRequest;
import app.push.common.DebugLog;
import app.push.common.MessageRequest;
import app.push.common.PushRequest;
import app.push3.DateUtils2;
import app.push3.PushUtils;
import app.push.PushHandler;

import org.json.JSONObject;

public abstract class UpnsPushService extends PushApiBase {

	private static final String tag = "h";

	public UpnsPushService() {
	}

	@Override
	public void registService(Context context,
                              PushRequest pushRequest) {

		// check already regist
		String local_Service = PushUtils.getStringFromStorage("UPNS_PSID",
				context);

		// An empty stored UPNS_PSID sends a fresh REGISTER_PUSHSERVICE; a null from storage would
		// throw NullPointerException at equals.
		if (local_Service.equals("")) {
			// local_service 가 공백일 경우 등록처리한다.
			runTask(context, pushRequest, REGISTER_PUSHSERVICE);
			DebugLog.d(
					tag,
					"[registService] REGISTER_PUSHSERVICE 1");

		} else {
			if (local_Service.equals(pushRequest.getPsid())) {
				// local_Service 와 넘겨받은 regId값이 같을 경우
				// 다시 등록 처리한다.

				int date = PushUtils.getIntFromStorage("1", context, 1);
				String CHECK_LAST_DATE = "0";

				// The stored date must parse as an int, or the bare parseInt below throws
				// NumberFormatException before runTask; checkDate itself only reaches the log.
				String checkLocalLastDate = PushUtils.getStringFromStorage(
						CHECK_LAST_DATE, context, "0");

				DateUtils2 dateUtils = new DateUtils2();
				// 저장된 날짜가 숫자 형식인지 확인
				Integer.parseInt(checkLocalLastDate);
				int checkDate = Integer.parseInt(dateUtils.getDate(date * -1, ""));
				DebugLog.d(
						tag,
						"[registService] localUpdateDate:" + checkLocalLastDate + ", chkDate:" + checkDate);

				pushRequest.setOldPsid(local_Service);
				pushRequest.setPsid(pushRequest.getPsid());

				// Re-registration keeps the stored psid as oldPsid alongside the caller's matching
				// psid.
				runTask(context, pushRequest, REGISTER_PUSHSERVICE);
				DebugLog.d(
						tag,
						"[registService] REGISTER_PUSHSERVICE 6");

			} else {
				// local_Service 와 넘겨받은 regId값이 다를 경우 갱신처리해준다.
				pushRequest.setOldPsid(local_Service);
				pushRequest.setPsid(pushRequest.getPsid());

				// A psid that differs from the stored one is sent as an update, with the stored
				// psid as oldPsid.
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

		// The day count under key "2" (default 2) is negated for getDate, giving a checkDate that
		// many days back.
		int date = PushUtils.getIntFromStorage("2", context, 2);
		String CHECK_LAST_DATE = "0";
		String checkLocalLastDate = PushUtils.getStringFromStorage(CHECK_LAST_DATE, context, "0");

		DateUtils2 dateUtils = new DateUtils2();
		// A non-numeric stored value throws NumberFormatException here, before any task starts.
		int local_Date = Integer.parseInt(checkLocalLastDate);
		int checkDate = Integer.parseInt(dateUtils.getDate(date * -1, ""));

		// For example, a stored 5 against a checkDate of 7 runs the check, 7 or 8 runs nothing,
		// and the default "0" always runs it.
		if ("0".equals(checkLocalLastDate) || local_Date < checkDate) {
			// localUpdate 값이 없거나, 날짜가 지났을 경우
			runTask(context, pushRequest, IS_REGISTERED_SERVICE);
			DebugLog.d(tag,
						"[checkOnService] CHECK_ON_PUSHSERVICE 79");
		}
	}

	@Override
	public void sendMessage(Context context,
                            MessageRequest messageRequest) {
		runTask(context, messageRequest, SEND_MESSAGE);
	}

	@Override
	public void unRegistService(Context context) {

		PushRequest queryData = new PushRequest();
		queryData.setAppId(PushUtils.getAppId(context));
		queryData.setDeviceId(PushUtils
				.getStringFromStorage("DEVICE_ID", context));
		// Unlike the GCM path, pnsid comes from the current push config's push type and cuid from
		// stored CUID, with "GUEST" as the default.
		String pnsid = PushHandler.getInstance().getPushConfigInfo(context)
				.getPushType();
		queryData.setPnsid(pnsid);
		String cuid = PushUtils.getStringFromStorage("CUID", context, "GUEST");
		queryData.setCuid(cuid);
		queryData.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));

		runTask(context, queryData, UNREG_PUSHSERVICE);

		DebugLog.d(tag, "[unRegistService]");
		/* UPNS 연결 종료 */
		try {
			// The connection is stopped only after the unregister task has been started; any
			// exception is printed and swallowed, so the method returns normally.
			UpnsService.connectionStop();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void updatePushServiceDate(Context context,
									  PushRequest requestData) {
		// Only logs; no task runs on UPNS for this call.
		DebugLog.d(tag, "[updatePushServiceDate] Not supported UPNS.");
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
		// The task is started with a null payload.
		runTask(context, null, GET_SERVER_CONFIG);
	}

	@Override
	public void regGroup(Context context, String groupId) {
		runTask(context, groupId, REG_GROUP);
	}

	@Override
	public void unregGroup(Context context, String groupId) {
		runTask(context, groupId, UNREG_GROUP);
	}

	@Override
	public void registServiceAndUser(Context context,
                                     PushRequest requestData) {
		runTask(context, requestData, REGISTER_SERVICE_AND_USER);
	}

	@Override
	public void initBadgeNo(Context context,
                            JSONObject reqData) {

		runTask(context, reqData, INITBADGENO);
	}

	@Override
	public void reqAppAvlie(Context context,
                            JSONObject requestData) {

		runTask(context, requestData, REQ_APPALIVE);
	}

	@Override
	public void getReconnectInfo(Context context) {
		// Like getServerConfig, this starts its task with a null payload.
		runTask(context, null, GET_RECONNECT_INFO);
	}

	@Override
	public void getregistered(Context context,
			PushRequest requestData) {
		runTask(context, requestData, GET_REGISTERED);
	}
}
