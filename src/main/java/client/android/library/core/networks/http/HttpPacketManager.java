package client.android.library.core.networks.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import m.client.android.library.core.view.AbstractActivity;

import app.util2.Logger;
import app.util2.ProgressDialog2;
import app.webview.NavigationStack;
import network.NetworkOptions;

/**
 * Singleton registry of in-flight HTTP requests keyed by sequence number. Each entry is a
 * five-element LinkedList read by the PACKET_INFO_* indices 0 to 4.
 */
public class HttpPacketManager {

	// 패킷 저장
	Map packets;

	// 패킷 트랜잭션 코드를 위한 상수
	public static final int PACKET_INFO_TRCODE = 0;
	
	// 패킷 HttpOptions 위한 상수
	public static final int PACKET_INFO_NETOPTIONS = 1;
	
	// 패킷 콜백함수명을 위한 상수
	public static final int PACKET_INFO_CBFUNCNAME = 2;
	
	// 프로그래스 다이얼로그 객체를 위한 상수
	public static final int PACKET_INFO_PROGRESS = 3;
	
	// 패킷 전송을 요청한 객체를 위한 상수
	public static final int PACKET_INFO_CALLER_OBJECT = 4;
	
	// 로그 태그 정보
	private final String logTag = "HHTTP_PACKET_MANAGER";
	private static volatile HttpPacketManager instance = null;
	
	// 패킷 시퀀스 번호
	private static Integer sequenceNumber = 0;
	/**
	 * Returns the current value and then advances it, so the first packet after a reset gets 0,
	 * the next 1, and so on.
	 */
	private Integer nextSequenceNumber() {
		Integer cur = sequenceNumber;
		sequenceNumber++;
		return new Integer(cur);
	}

	public NetworkOptions getNetworkOptions(Integer sequenceNumber) {
		
		// An unknown or already removed sequence number yields null instead of throwing.
		LinkedList ll = (LinkedList)packets.get(sequenceNumber);
		if(ll == null) return null;
		
		return (NetworkOptions)ll.get(PACKET_INFO_NETOPTIONS);
	}
	
	/**
	 * HttpPacketManager
	 */
	private HttpPacketManager() {
		
		// packets가 null이면 생성한다.
		if(packets == null){
			packets = new LinkedHashMap();
		}
	}
	
	public static HttpPacketManager getInstance()
	{
		// instance가 null이면 생성한다.
		if(instance == null) {

			// The second null check inside the lock keeps two threads that both passed the outer
			// check from creating two instances.
			synchronized(HttpPacketManager.class) {

				if(instance == null) {
					instance = new HttpPacketManager();
				}
			}
		}

		return instance;
	}	
	
	/**
	 * HttpPacketManager 패킷들 삭제
	 */
	public synchronized void clearAllPacketInfo() {
		// 제거할 패킷들이 가진 Progress Dialog를 Dismiss 한다.
		removeAllProgressDialog();
		
		// 패킷을 모두 제거한다.
		packets.clear();
		
		// 소켓 패킷 시퀀스를 초기화한다.
		sequenceNumber = 0;
	}
	
	/**
	 * HttpPacketManager 콜백함수명을 반환
	 */
	public String getCallBackFunctionName(Integer sequenceNumber) {
		LinkedList ll = (LinkedList)packets.get(sequenceNumber);
		if(ll == null) return null;
		
		return (String)ll.get(PACKET_INFO_CBFUNCNAME);
	}
	
	/**
	 * HttpPacketManager 콜러객체를 반환
	 */
	public Object getCallerObject(Integer sequenceNumber) {
		LinkedList ll = (LinkedList)packets.get(sequenceNumber);
		if(ll == null) return null;
		
		// 콜러가 종료된 상태이면 콜러를 호출하면 안된다.
		String acitvityName = NavigationStack.getInstance().getCurrentAcitvityName((Activity)ll.get(PACKET_INFO_CALLER_OBJECT));
		// A null or empty name means the caller activity is no longer on the navigation stack, so
		// null is returned and no callback reaches it. Slot 4 must hold an Activity or the cast
		// above fails.
		if(acitvityName != null && acitvityName.length() > 0) {
			return ll.get(PACKET_INFO_CALLER_OBJECT);
		}
		else {
			return null;
		}		
	}
	
	public int getPacketInfoCount() {
		if(packets != null) {
			return packets.size();
		}
		return 0;
	}
	
	/**
	 * HttpPacketManager 프로그래스 다이얼로그를 반환
	 */
	public Object getProgressDialog(Integer sequenceNumber) {
		LinkedList ll = (LinkedList)packets.get(sequenceNumber);
		if(ll == null) return null;
		
		return ll.get(PACKET_INFO_PROGRESS);
	}
	
	/**
	 * HttpPacketManager 트랜젝션 코드를 반환
	 */
	public Object getTrCode(Integer sequenceNumber) {
		
		LinkedList ll = (LinkedList)packets.get(sequenceNumber);
		if(ll == null) return null;
		
		return ll.get(PACKET_INFO_TRCODE);		
	}
	
	/**
	 * HttpPacketManager 내 패킷들의 seq 정보를 로그로 출력
	 */
	public void print() {
		StringBuffer sb = new StringBuffer();
		Iterator iter = packets.keySet().iterator();
		while(iter.hasNext()) {
			sb.append(iter.next());
			sb.append(",");
		}
		
		// Keys come out in insertion order with a trailing comma, e.g. packets 0 and 1 log as
		// "seq[0,1,]".
		Logger.i(logTag,"// SOCKET Packet info seq[" + sb + "]");
	}
	
	/**
	 * HttpPacketManager 내 담긴 packet들의 프로그래스 다이얼로그를 모두 닫는다.
	 */
	public void removeAllProgressDialog() {
		// Packets stay in the map; only their dialogs are dismissed. Objects in the progress slot
		// that are neither dialog type are ignored.
		LinkedList ll = new LinkedList();
		Iterator iter = packets.keySet().iterator();
		Object key = null;		
		while(iter.hasNext()) {
			key = iter.next();
			ll = (LinkedList)packets.get(key);
			if(ll != null) {
				Object obj = ll.get(PACKET_INFO_PROGRESS);
				if(obj != null) {					
					Dialog progressDialog = null;
					if(obj instanceof ProgressDialog) {
						progressDialog = (ProgressDialog)obj;
					}
					else					
					if(obj instanceof ProgressDialog2) {
						progressDialog = (ProgressDialog2)obj;
					}
					
					if(progressDialog != null) {
						// A dismiss failure is logged so the remaining dialogs are still
						// dismissed.
						try {
							// Dismiss 중 발생하는 예외를 처리한다.
							progressDialog.dismiss();
						}
						catch(Exception e) {
							Logger.printTrace(e);
						}
					}
				}				
			}
		}	
	}
	
	/**
	 * HttpPacketManager 패킷 삭제(Procedure Call)
	 */
	public synchronized boolean removePacketInfo(Integer sequenceNumber) {
		
		if(packets.remove(sequenceNumber) != null) {										
			return true;
		}
		else {			
			return false;
		}
	}
	
	/**
	 * HttpPacketManager 패킷 삭제(Procedure Call)
	 * 
	 * @param classId : Activity Context class ID
	 */
	public void removePacketInfoByClassId(Integer classId) {
		
		Logger.i(logTag,">> removePacketInfoByClassId start[" + classId + "]");
		
		Iterator iter = packets.keySet().iterator();
		LinkedList ll = new LinkedList();
		Integer seq = null;
		while(iter.hasNext()) {
			
			seq = (Integer)iter.next();
			LinkedList poped = (LinkedList)packets.get(seq);
			// Every stored caller must be a non-null AbstractActivity, or this cast or the
			// getClassId call throws.
			AbstractActivity activity = (AbstractActivity)poped.get(PACKET_INFO_CALLER_OBJECT);
			
			Logger.i(logTag,">> removePacketInfoByClassId srcId[" + classId + "], desId[" + activity.getClassId() + "]");
			
			if(activity.getClassId() == classId) {
				ll.add(seq);
			}
		}				
		
		// Matches are removed in a second pass because removing from the map while iterating its
		// key set would throw ConcurrentModificationException.
		iter = ll.iterator();
		while(iter.hasNext()) {
			seq = (Integer)iter.next();
			removePacketInfo(seq);
			
			Logger.i(logTag,">> removePacketInfoByClassId removed!!![" + seq + "]");
		}
		
		this.print();
	}
	
	// PktID에 해당하는 ProgressDialog를 제거한다.
	public void removeProgressDialog(Integer sequenceNumber) {
		
		Object obj = getProgressDialog(sequenceNumber);
		if(obj != null) {
			Dialog progressDialog = null;
			if(obj instanceof ProgressDialog) {
				progressDialog = (ProgressDialog)obj;
			}
			else					
			if(obj instanceof ProgressDialog2) {
				progressDialog = (ProgressDialog2)obj;
			}
			if(progressDialog != null) {
				try {
					// Dismiss 중 발생하는 예외를 처리한다.
					progressDialog.dismiss();
				}
				catch(Exception e) {
					Logger.printTrace(e);
				}
			}
		}
	}
	
	/**
	 * HttpPacketManager 내 담긴 packet에 프로그래스 다이얼로그를 추가한다.
	 */
	public synchronized void setPacketInfoProgressDialog(Integer sequenceNumber, Object progressDialog) {
		LinkedList ll = (LinkedList)packets.get(sequenceNumber);

		if(ll == null)
			return;

		// Replaces slot 3 in place. An unknown sequence number is ignored without error.
		ll.set(PACKET_INFO_PROGRESS, progressDialog);
	}
	
	/**
	 * HttpPacketManager packet을 put한다
	 */
	public synchronized int putPacketInfo(String trCode,NetworkOptions options, String functionName,
			Object progressObj,Object callerObject) {

		// The add order must match the PACKET_INFO_* constants: trCode 0, options 1, callback 2,
		// progress 3, caller 4.
		LinkedList ll = new LinkedList();
		ll.add(trCode); // 거래코드
		ll.add(options);		
		ll.add(functionName); // 함수명(콜백)
		ll.add(progressObj);  // progress dialog
		ll.add(callerObject); // PacketInfo를 추가해 달라고 요청한 객체		
		
		// SEQ_NUM 처리
		Integer pktId = nextSequenceNumber();
		
		Logger.i(logTag,"CREATE HTTP PACKET SEQ NUM[" + pktId + "]");
		
		packets.put(pktId, ll);
				
		print();		
		
		return pktId;
	}
}
