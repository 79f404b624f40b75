package kr.co.zenmedor.lib.geofencing.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 인터넷 접속시 Response 결과를 Parsing하기 위한 Class
 * 
 */
public class BaseResponse implements Parcelable {

	//========================================================================================================================
	// Constant

	private static final String					logTag							= BaseResponse.class.getSimpleName();

	/**
	 * Negative codes are set on the device when the response is null or malformed; any other code
	 * comes from HEAD CODE.
	 */
	public static final int						ERR_CODE_JSON_PARSING			= -2;
	public static final int						ERR_CODE_RES_NULL				= -1;
	public static final int						ERR_CODE_OK						= 200;

	public static final String					ERR_MSG_JSON_PARSING			= "ERR_MSG_JSON_PARSING";
	public static final String					ERR_MSG_RES_NULL				= "ERR_MSG_RESPONSE_IS_NULL";

	public static final String					JSON_KEY_HEAD					= "HEAD";
	public static final String					JSON_KEY_CODE					= "CODE";
	
	public static final String					JSON_KEY_BODY					= "BODY";
	public static final String					JSON_KEY_MESSAGE				= "MESSAGE";

	
	/**
	 * BaseResponse 의 객체를 생성하기위한 Creator 이며,
	 * Parcel In 과 Out 동작을 위한 creteFromParcel method가 정의되어 있다.
	 */
	public static final Parcelable.Creator<BaseResponse>	CREATOR							= 
																							new Parcelable.Creator<BaseResponse>() {

		@Override
		public BaseResponse createFromParcel(Parcel in) {
			return new BaseResponse(in);
		}

		@Override
		public BaseResponse[] newArray(int size) {
			return new BaseResponse[size];
		}

	};

	//========================================================================================================================
	// Private

	/** 서버의 HTTP Response 결과 중에서 오류가 발생시 Return 되는 코드값   */
	private int									errorCode;

	/** 서버의 HTTP Response 결과 중에서 오류가 발생시 Return 되는 메시지   */
	private String								errorMsg;

	
	//========================================================================================================================
	// methods
	
	/**
	 * JSON 파싱을 통하여 Class를 생성한다.
	 * @param	response		Web Server의 접속 결과에 대한 Json
	 */
	private void parseJson(final JSONObject response) {
		
		Log.i(logTag, "parse(JSONObject response)");

		try {
			// HEAD CODE and BODY MESSAGE are all required. A missing key skips both setters, so
			// code and message are set together or replaced by the parsing error.
			JSONObject headJson				= response.getJSONObject(JSON_KEY_HEAD);
			
			String code 					= headJson.getString(JSON_KEY_CODE);
			
			JSONObject bodyJson				= response.getJSONObject(JSON_KEY_BODY);
			
			String message					= bodyJson.getString(JSON_KEY_MESSAGE);
			
			// A non-numeric CODE throws NumberFormatException, which this catch does not handle,
			// so it reaches the caller of the constructor.
			setErrorCode(Integer.parseInt(code));
			setErrorMsg(message);
			
		} catch (JSONException e) {
			e.printStackTrace();
			setErrorCode(ERR_CODE_JSON_PARSING);
			setErrorMsg(ERR_MSG_JSON_PARSING);
		}
	}

	/**
	 * JSON을 입력받아서 Class를 생성한다.
	 * @param	response			Web Server 접속이후 Response에서 받은 JSON 객체
	 */
	public BaseResponse(final JSONObject response) {

		Log.i(logTag, "BaseResponse(JSONObject response)");
		
		// A null response still yields an object, carrying ERR_CODE_RES_NULL and its message.
		if (response == null) {
			setErrorCode(ERR_CODE_RES_NULL);
			setErrorMsg(ERR_MSG_RES_NULL);
		} else {
			parseJson(response);
		}
	}

	/**
	 * Parcel 에서 읽은 값으로 Class를 생성한다.
	 * @param	in			Parcel (Class 저장 및 Loading 동작)
	 */
	public BaseResponse(Parcel in) {

		// Read order must match writeToParcel: int first, then String. Subclasses read their own
		// fields after these two.
		setErrorCode(in.readInt());
		setErrorMsg(in.readString());
	}
	
	/**
	 * Parcel에 저장할 때 사용하며 0을 Return 한다.
	 * @return	0
	 */
	@Override
	public int describeContents() {

		return 0;
	}

	/**
	 * Errorr Code을 Return 한다.
	 * @return	errorCode		Error Code를 나타내는 값
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Errorr msg을 Return 한다.
	 * @return	errorMsg		Error 메시지를 나타내는 값
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @param errorMsg the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * 해당 클래스가 가지고 있는 변수의 값들을 문자열로 Return한다.
	 * @return	each data of class to string format 해당 클래스가 가지고 있는 변수의 값들을 문자열로 Return한다.
	 * 
	 */
	@Override
	public String toString() {
		
		StringBuilder uBuf = new StringBuilder();
		
		uBuf.append("[errorCode = " + errorCode + "]");
		uBuf.append("[errorMsg = " + errorMsg + "]");
		
		return uBuf.toString();
	}
	
	/**
	 * 현재 class의 각 Field 값을 Parcel에 저장하기 위해서 사용한다.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Subclasses append their fields after these two values, so this order is fixed for every
		// subclass too.
		dest.writeInt(getErrorCode());
		dest.writeString(getErrorMsg());
	}

}
