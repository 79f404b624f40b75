package kr.co.zenmedor.lib.geofencing.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 현재 사용자의 Geofence 정보에 대한 결과를 받을 수 있는 Class
 * 
 */
public class LocationsResponse extends BaseResponse {

	//========================================================================================================================
	// Static variable

    private static final String logTag                				= LocationsResponse.class.getSimpleName();

  	// 지오펜스 데이터에 대한 JSON 구조에서 LOCATIONS Key를 상수 값으로 설정해둔 것입니다.
	public static final String JSON_KEY_LOCATIONS 	   				= "LOCATIONS";

    /**
     * 자신을 생성하기 위해 사용하는 변수
     */
	public static final Parcelable.Creator<LocationsResponse> CREATOR		= 
		                                        new Parcelable.Creator<LocationsResponse>() {

		@Override
		public LocationsResponse createFromParcel(Parcel in) {

			return new LocationsResponse(in);
		}

		@Override
		public LocationsResponse[] newArray(int size) {

			return new LocationsResponse[size];
		}

	};
	
	//========================================================================================================================
	// Private

	/** 현재 사용자의 Geofence 정보    */
	private ArrayList<LocationInfo>					locationList;
	
	//========================================================================================================================
	// Constructors
	
	/**
	 * JSON 파싱을 통하여 Class를 생성한다.
	 * @param	bodyJson		Web Server의 접속 결과의 BODY Json 형식
	 * 							KEY = LOCATIONS, TYPE = JSONArray
	 */
	private void parseJson(final JSONObject bodyJson) {

		Log.i(logTag, "parse(JSONObject bodyJson)");

		// Key값을 이용하여 데이터 축출
		try {
			// A missing LOCATIONS key leaves locationList null. An empty array yields an empty
			// list.
			JSONArray locationInfoArray	 = bodyJson.getJSONArray(JSON_KEY_LOCATIONS);
			
			// The list is created before the loop. A non-object entry stops the loop and keeps the
			// entries already added.
			locationList			 = new ArrayList<LocationInfo>();
			LocationInfo location	 = null;
			
			JSONObject infoObject	 = null;
			for(int i = 0; i < locationInfoArray.length(); i++) {
				
				infoObject	 = locationInfoArray.getJSONObject(i);
				// An entry that fails inside LocationInfo is still added, with whatever fields it
				// managed to set.
				location	 = new LocationInfo(infoObject);
				locationList.add(location);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JSON을 입력받아서 Class를 생성한다.
	 * @param	response			Web Server 접속이후 Response에서 받은 JSON 객체
	 */
	public LocationsResponse(final JSONObject response) {

		// The superclass reads HEAD and BODY for the code and message. BODY is read again here for
		// the locations.
		super(response);

		// null 응답은 BaseResponse 에서 오류 코드로 처리된다.
		if (response == null) {
			return;
		}

		try {
			JSONObject bodyJson = response.getJSONObject(JSON_KEY_BODY);

			parseJson(bodyJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parcel 에서 읽은 값으로 Class를 생성한다.
	 * @param	in			Parcel (Class 저장 및 Loading 동작)
	 */
	public LocationsResponse(Parcel in) {

		// The superclass reads code and message first. The list follows them, matching the order
		// in writeToParcel.
		super(in);

		Log.i(logTag, "LocationsResponse(Parcel in) = " + in);

		locationList = new ArrayList<LocationInfo>();

		in.readTypedList(locationList, LocationInfo.CREATOR);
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
     * Geofence 위치 정보 목록을 return
     * @return	ArrayList<LocationInfo>	Geofence 위치 정보 목록을 return
     */
	public ArrayList<LocationInfo> getLocationList() {
		return locationList;
	}
	
	/**
	 * 해당 클래스가 가지고 있는 변수의 값들을 문자열로 Return한다.
	 * @return	each data of class to string format 해당 클래스가 가지고 있는 변수의 값들을 문자열로 Return한다.
	 * 
	 */
	@Override
	public String toString() {

		StringBuilder uBuf = new StringBuilder(super.toString());

		uBuf.append("[mLocationInfoList = ");
		if(locationList != null) {
			for(LocationInfo info : locationList) {
				// Each entry ends with a newline.
				uBuf.append(info.toString() + "\n");
			}
		}

		uBuf.append("]");

		return uBuf.toString();
	}
	
	/**
	 * 현재 class의 각 Field 값을 Parcel에 저장하기 위해서 사용한다.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);

		dest.writeTypedList(locationList);
	}

}
