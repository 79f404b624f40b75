package kr.co.zenmedor.lib.geofencing.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

/**
 * 
 * 위치 관련 정보
 * 
 */
public class LocationInfo implements Parcelable {

	//========================================================================================================================
	// Static variable

	private static final String logTag                	= LocationInfo.class.getSimpleName();

  	/**
  	 * Keys of one location object. All eight must be present for a full parse.
  	 */
  	public static final String JSON_KEY_LAT  	   		= "LAT";
  	public static final String JSON_KEY_LNG  	   		= "LNG";
    public static final String JSON_KEY_EVENT_ID  		= "EVENT_ID";
    public static final String JSON_KEY_EVENT_START_DATE  	= "EVENT_START_DATE";
    public static final String JSON_KEY_EVENT_END_DATE  	= "EVENT_END_DATE";
    public static final String JSON_KEY_PUSH_START_TIME  	= "PUSH_START_TIME";
   	public static final String JSON_KEY_PUSH_END_TIME  		= "PUSH_END_TIME";
  	public static final String JSON_KEY_PUSH_PERIOD  	   	= "PUSH_PERIOD";

  	//========================================================================================================================
	// Public variable

    /**
     * 자신을 생성하기 위해 사용하는 변수
     */
	public static final Parcelable.Creator<LocationInfo>	CREATOR				= 
							                new Parcelable.Creator<LocationInfo>() {

		// LocationsResponse passes this creator to readTypedList to rebuild each list entry.
		@Override
		public LocationInfo createFromParcel(Parcel in) {

			return new LocationInfo(in);
		}

		@Override
		public LocationInfo[] newArray(int size) {

			return new LocationInfo[size];
		}

	};

    //========================================================================================================================
	// Private

	/** Device 에서 관리하는 위치 정보 위도    */
	private double 							latitude;	
	
	/** Device 에서 관리하는 위치 정보 경도    */
	private double 							longitude;

	/** Device 에서 관리하는 위치 정보별 IDX   */
	private String							eventId;
	
	/** Device 에서 관리하는 위치 정보별 이벤트 시작 일시   */
	public String							event_start_time;

	/** Device 에서 관리하는 위치 정보별 이벤트 종료일시   */
	public String							event_end_time;
	
	/** Device 에서 관리하는 위치 정보별 PUSH 시작 일시   */
	public String							push_start_time;

	/** Device 에서 관리하는 위치 정보별 PUSH 종료 일자   */
	public String							push_end_time;

	/** Device 에서 관리하는 위치 정보별 PUSH 간격   */
	public long								push_period;

	//========================================================================================================================
	// Constructors

	/**
	 * 위도, 경도, 이벤트 ID로 Class를 생성한다.
	 */
	public LocationInfo(double latitude, double longitude, String eventId) {
		
    	this.latitude 			= latitude;
    	this.longitude 			= longitude;
    	this.eventId 			= eventId;
    	
    	// Only this constructor sets default event and push windows. The JSON and Parcel
    	// constructors replace all of them.
    	this.event_start_time	= "2019-11-21 10:30";		// 지오펜스 이벤트 시작일시
    	this.event_end_time   	= "2020-11-21 10:30";		// 지오펜스 이벤트 종료일시
    	
    	// Push times hold hour and minute only, with no date. Nothing in this class parses these
    	// strings.
    	this.push_start_time 	= "08:00";
    	this.push_end_time 		= "21:00";
    	this.push_period 		= 1;						// push 간격
	}

	/**
	 * JSON 파싱을 통하여 Class를 생성한다.
	 * @param	jsonObject		위치 정보 하나에 대한 Json 객체
	 */
	private void parseJson(final JSONObject jsonObject) {

		Log.i(logTag, "parse(JSONObject response)");

		// Key값을 이용하여 데이터 축출
		try {
	    	// Fields are assigned one by one. If a key fails, the earlier fields keep the new
	    	// values and the later ones stay at their defaults (0.0, null or 0).
	    	this.latitude 			= jsonObject.getDouble(JSON_KEY_LAT);
	    	this.longitude 			= jsonObject.getDouble(JSON_KEY_LNG);
	   		this.eventId 			= jsonObject.getString(JSON_KEY_EVENT_ID);				// IDX

	    	this.event_start_time	= jsonObject.getString(JSON_KEY_EVENT_START_DATE);			// 지오펜스 이벤트 시작일시
	    	this.event_end_time   	= jsonObject.getString(JSON_KEY_EVENT_END_DATE);			// 지오펜스 이벤트 종료일시
	    	this.push_start_time 	= jsonObject.getString(JSON_KEY_PUSH_START_TIME);
	    	this.push_end_time 		= jsonObject.getString(JSON_KEY_PUSH_END_TIME);
	    	// Read as int and widened to the long field.
	    	this.push_period 		= jsonObject.getInt(JSON_KEY_PUSH_PERIOD);				// push 간격
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parcel 에서 읽은 값으로 Class를 생성한다.
	 * @param	in			Parcel (Class 저장 및 Loading 동작)
	 */
	public LocationInfo(Parcel in) {

		Log.i(logTag, "LocationInfo(Parcel in) = " + in);

		// Read order must mirror writeToParcel exactly: two doubles, five strings, one long. Any
		// shift misreads every later field.
		setLatitude(in.readDouble());
		setLongitude(in.readDouble());
		setEventId(in.readString());
		setEventStartTime(in.readString());
		setEventEndTime(in.readString());
		setPushStartTime(in.readString());
		setPushEndTime(in.readString());
		setPushPeriod(in.readLong());
	}

	/**
	 * Unlike the three-argument constructor, no defaults are set here. Missing keys leave 0 or
	 * null.
	 */
	public LocationInfo(JSONObject bodyJson) {

		parseJson(bodyJson);
	}

	/**
	 * Class 생성 후 사용여부 및 Bundle 저장을 위한 용도
	 * @return	int			Bundle에 저장을 사용하는 Class가 아니므로 0 Return한다.
	 */
	@Override
	public int describeContents() {

		return 0;
	}

	/**
	 * event end date 값 return
	 * @return	String	event end date 값 return
	 */
	public String getEventEndTime() {
		return event_end_time;
	}

	/**
	 * Event ID 값을 return
	 * @return	String	Event ID 값을 return
	 */
	public String getEventId() {
		return eventId;
	}

	/**
	 * event start date 값 return
	 * @return	String	event start date 값 return
	 */
	public String getEventStartTime() {
		return event_start_time;
	}

	/**
	 * latitude 값 return
	 * @return	double	latitude 값 return
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * longitude 값 return
	 * @return	double	longitude 값 return
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * push end time 값 return
	 * @return	push end time 값 return
	 */
	public String getPushEndTime() {
		return push_end_time;
	}

	/**
	 * push period 값 return
	 * @return		push period 값 return
	 */
	public long getPushPeriod() {
		return push_period;
	}

	/**
	 * push start time 값 return
	 * @return		push start time 값 return
	 */
	public String getPushStartTime() {
		return push_start_time;
	}

    /**
     * event end date 값 설정
     * @param event_end_time	event end date 값
     */
	public void setEventEndTime(String event_end_time) {
		this.event_end_time = event_end_time;
	}

    /**
     * event id 값 설정
     * @param eventId	event id 값
     */
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

    /**
     * event start date 값 설정
     * @param event_start_time	event start date 값
     */
	public void setEventStartTime(String event_start_time) {
		this.event_start_time = event_start_time;
	}

    /**
     * latitude 값 설정
     * @param latitude	latitude 값
     */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

    /**
     * longitude 값 설정
     * @param longitude	longitude 값
     */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

    /**
     * push end time 값 설정
     * @param push_end_time	push end time 값
     */
	public void setPushEndTime(String push_end_time) {
		this.push_end_time = push_end_time;
	}

    /**
     * push period 값 설정
     * @param push_period	push period 값
     */
	public void setPushPeriod(long push_period) {
		this.push_period = push_period;
	}

    /**
     * push start time 값 설정
     * @param push_start_time	push start time 값
     */
	public void setPushStartTime(String push_start_time) {
		this.push_start_time = push_start_time;
	}

	/**
	 * 해당 클래스가 가지고 있는 변수의 값들을 문자열로 Return한다.
	 * @return	each data of class to string format 해당 클래스가 가지고 있는 변수의 값들을 문자열로 Return한다.
	 * 
	 */
	@Override
	public String toString() {
		
		StringBuilder uBuf = new StringBuilder();
		
		uBuf.append("[latitude = " + latitude + "]");
		uBuf.append("[longitude = " + longitude + "]");
		uBuf.append("[event_id = " + eventId + "]");
		uBuf.append("[event_start_time = " + event_start_time + "]");
		uBuf.append("[event_end_time = " + event_end_time + "]");
		uBuf.append("[push_start_time = " + push_start_time + "]");
		uBuf.append("[push_end_time = " + push_end_time + "]");
		uBuf.append("[push_period = " + push_period + "]");

		return uBuf.toString();
	}
	
	/**
	 * 현재 class의 각 Field 값을 Parcel에 저장하기 위해서 사용한다.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Changing this order requires the same change in the Parcel constructor.
		dest.writeDouble(getLatitude());
		dest.writeDouble(getLongitude());
		dest.writeString(getEventId());
		dest.writeString(getEventStartTime());
		dest.writeString(getEventEndTime());
		dest.writeString(getPushStartTime());
		dest.writeString(getPushEndTime());
		dest.writeLong(getPushPeriod());
	}
}
