/*
 * Keeps a process-wide registry of in-flight socket requests and converts between JSON and binary
 * packets. putPacketInfo stores six per-request fields in a LinkedList, indexed by the
 * PACKET_INFO_* constants, under an increasing sequence number. The getters and removers look
 * entries up by that number, and AbstractSocketNetwork's idle check reads the entry count.
 * convertRequestJsonToPacket builds an outgoing packet from a typed JSON field list.
 * convertReceivedPacketToJson walks a key-position layout to decode a response, including repeated
 * array items.
 */
package m.client.android.library.core.networks.socket;

import android.app.ProgressDialog;

import app.config.PacketBuffer;
import network.NetworkOptions;
import app.util2.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketPacketManager {
	private final String tag = "SOCKET_PACKET_MANAGER";

	/**
	 * Insertion-ordered map from Integer sequence number to the six-element list, so print and the
	 * bulk removals visit entries in creation order.
	 */
	Map packetInfoMap = null;
	private static volatile SocketPacketManager instance = null;

	/**
	 * Static, so numbering only restarts at 0 in clearAllPacketInfo.
	 */
	private static Integer sequenceNumber = 0;
	
	private Integer nextSequenceNumber() {
		// Post-increment returns the current value and then advances, so the first request
		// registered gets 0.
		return new Integer(sequenceNumber++);
	}

	/**
	 * Positions inside each stored LinkedList; they must match the add order in putPacketInfo.
	 */
	public static final int PACKET_INFO_TRCODE = 0;
	public static final int PACKET_INFO_NETOPTIONS = 1;
	public static final int PACKET_INFO_CBFUNCNAME = 2;
	public static final int PACKET_INFO_PROGRESS = 3;
	public static final int PACKET_INFO_SENDBUFF = 4;
	public static final int PACKET_INFO_CALLER_OBJECT = 5;
	
	/**
	 * keyPos is JSON whose data.vo lists entries starting with a type: 0-3 read a string, int,
	 * short or byte field, 4 reads an array count, 5 and 6 mark the start and end of one array
	 * item, 7 takes the rest of the packet as a string. Parse errors are logged, and the fields
	 * decoded so far are still returned.
	 */
	public String convertReceivedPacketToJson(PacketBuffer packetBuffer, String keyPos, String encoding) {
		// Decoding reads sequentially from the packet start, so the position must be reset first.
		packetBuffer.rewind();

		JSONObject jsonobj = new JSONObject();
		JSONObject vo = null;

		try {
			JSONObject jsonKeyPos = new JSONObject(keyPos);
			JSONArray keyPosArray = ((JSONObject) jsonKeyPos.get("data")).getJSONArray("vo");

			jsonobj = new JSONObject();

			String arrayName = "";
			int arrayNameStartPos = 0;
			int arrayCount = -1;
			int arrayItemSize = 0;

			boolean bEndArray = false;
			boolean bMaking = false;
			// Set while the first item of an array is read, to measure its size
			boolean bFirstItem = false;
			
			// Counts the layout entries visited since the start marker; the loop uses it to jump
			// back to the first field of an item.
			int arrayIndex = 0;
			JSONArray convertedArray = null;
			
			JSONArray keyPos_Packet;

			for (int i = 0; i < keyPosArray.length(); i++) {
				if (bFirstItem) arrayIndex++;
				
				keyPos_Packet = keyPosArray.getJSONArray(i);
				int deviceDataType = keyPos_Packet.getInt(0);

				switch(deviceDataType) {
					case 0: // STRING
						int length = keyPos_Packet.getInt(2);
						if (bMaking) {
							vo.put(keyPos_Packet.getString(1), packetBuffer.getString(length, encoding).trim());
						} else
							jsonobj.put(keyPos_Packet.getString(1), packetBuffer.getString(length, encoding).trim());
						   
						// Sizes are summed only during the first item; the total feeds the count
						// derivation when the packet carries no count.
						if (bFirstItem) {
							arrayItemSize += length;
						}
						break;
					case 1: // INT
						if (bMaking)
							vo.put(keyPos_Packet.getString(1), packetBuffer.getInt());
						else
							jsonobj.put(keyPos_Packet.getString(1), packetBuffer.getInt());
						   
						if (bFirstItem) {
							arrayItemSize += 4;
						}
						break;
					case 2: // SHORT
						if (bMaking)
							vo.put(keyPos_Packet.getString(1), packetBuffer.getShort());
						else
							jsonobj.put(keyPos_Packet.getString(1), packetBuffer.getShort());
						   
						if (bFirstItem) {
							arrayItemSize += 2;
						}
						break;
					case 3: // BYTE
						if (bMaking)
							vo.put(keyPos_Packet.getString(1), packetBuffer.getByte());
						else
							jsonobj.put(keyPos_Packet.getString(1), packetBuffer.getByte());
						
						if (bFirstItem) {
							arrayItemSize += 1;
						}
						break;
					case 4: // Array Count
						int keyIndex = keyPos_Packet.getInt(1);
						switch (keyIndex) {
						case 0: // STRING
							// A count sent as text is parsed as a decimal after trimming padding;
							// non-numeric text throws and ends decoding through the catch.
							arrayCount = Integer.valueOf(packetBuffer.getString(keyPos_Packet.getInt(2), encoding).trim());
							break;
						case 1: // INT
							arrayCount = packetBuffer.getInt();
							break;
						case 2: // SHORT
							arrayCount = packetBuffer.getShort();
							break;
						case 3: // BYTE
							arrayCount = packetBuffer.getByte();
							break;
						}  
						break;
					case 5: // Array First Level
						// Start marker: a fresh array and item object, so fields up to the end
						// marker go into vo instead of the top level. Element 2 is a packet
						// offset, used only when the count must be derived.
						convertedArray = new JSONArray();
						vo = new JSONObject();
						arrayName = keyPos_Packet.getString(1);
						arrayNameStartPos = keyPos_Packet.getInt(2);
						arrayIndex = 0;
						arrayItemSize = 0;
						bFirstItem = true;
						bMaking = true;
						break;
					case 6:	// Array Last Level
						bEndArray = true;
						break;
					case 7:
						// Taken before the read, so it records the bytes left at this point for
						// the item-size sum.
						int lastData = packetBuffer.remainLength();
						String remainingData = packetBuffer.getStringAfterAll(encoding).trim();
						if (bMaking)
							vo.put(keyPos_Packet.getString(1), remainingData);
						else 
							jsonobj.put(keyPos_Packet.getString(1), remainingData);
						
						if (bFirstItem) {
							arrayItemSize += lastData;
						}
						break;
				}
				
				if (bEndArray) {
					// With a known count, each end marker stores the finished item and uses up one
					// from the count.
					if(arrayCount > 0) {
						arrayCount--;
						convertedArray.put(vo);
						vo = new JSONObject(); 
					} else if (arrayCount < 0) {
						// No count in the packet: derive it from the remaining length
						arrayCount = (packetBuffer.length() - arrayNameStartPos) / arrayItemSize - 1;
						convertedArray.put(vo);
						vo = new JSONObject(); 
					}
					
					// Count used up: attach the array under its name and return to top-level mode;
					// resetting to -1 marks the next array's count as not yet known.
					if (arrayCount == 0) {
						jsonobj.put(arrayName, convertedArray);
						
						arrayCount = -1;
						bMaking = false;						
					}

					// Items remain: e.g. start marker at i=2, fields at 3 and 4 and end marker at
					// 5 give arrayIndex 3, so i becomes 2 and the loop's i++ resumes at 3.
					// arrayIndex only grows during the first item, so later items repeat the same
					// jump.
					if (arrayCount > 0) {
						// Rewind to the first key of the array item
						i = i - arrayIndex; 
					}
	
					// Cleared after each item, so sizes and arrayIndex are measured only on the
					// first pass.
					bFirstItem = false;
					bEndArray = false;
				}
			} // End of the Loop
		} catch (Exception e) {
			Logger.printTrace(e);
		}

		// Always returns JSON text: on error it holds the fields decoded before the failure, or {}
		// if keyPos itself could not be parsed.
		return jsonobj.toString();
	}

	/**
	 * Pads with byte 32, the ASCII space, which the trim() on the receive side strips from decoded
	 * strings.
	 */
	public PacketBuffer convertRequestJsonToPacket(String jsonString, String encoding) throws UnsupportedEncodingException, JSONException {

		return convertRequestJsonToPacket(jsonString, encoding, (byte)32);
	}

	/**
	 * Expects data.length, which sizes the buffer up front, and data.dataArray entries of [type,
	 * value, length] with types 0-3 as on the receive side; other types are skipped. The rewind
	 * lets the caller read or send the packet from its start.
	 */
	public PacketBuffer convertRequestJsonToPacket(String jsonString, String encoding, byte padding) throws UnsupportedEncodingException, JSONException {

		JSONObject jsonobj = (JSONObject) new JSONObject(jsonString).get("data");

		PacketBuffer packetBuffer = new PacketBuffer(jsonobj.getInt("length"));
		packetBuffer.setPadding(padding);

		JSONArray jsonArray = jsonobj.getJSONArray("dataArray");

		JSONArray sendArray;
		for (int i = 0; i < jsonArray.length(); i++) {
			sendArray = jsonArray.getJSONArray(i);
			int deviceDataType = sendArray.getInt(0);

			switch(deviceDataType){
			case 0: // STRING
				packetBuffer.putString(sendArray.getString(1), sendArray.getInt(2), encoding);
				break;
			case 1: // INT
				packetBuffer.putInt(sendArray.getInt(1));
				break;
			case 2: // SHORT
				packetBuffer.putShort((short)sendArray.getInt(1));
				break;
			case 3: // BYTE
				// Only the first encoded byte of the string value is written.
				packetBuffer.putByte(sendArray.getString(1).getBytes(encoding)[0]);
				break;
			}
		}
		packetBuffer.rewind();

		return packetBuffer;
	}

	/**
	 * This and the other lookups return null for a sequence number that was never registered or
	 * has been removed.
	 */
	public NetworkOptions getNetworkOptions(Integer sequenceNumber) {
		LinkedList valueQueue = (LinkedList) packetInfoMap.get(sequenceNumber);
		if (valueQueue != null) {
			return ((NetworkOptions) valueQueue.get(PACKET_INFO_NETOPTIONS));
		} else
			return null;
	}

	public String getCallBackFunctionName(Integer sequenceNumber) {
		LinkedList valueQueue = (LinkedList) packetInfoMap.get(sequenceNumber);
		if (valueQueue != null) {
			return ((String) valueQueue.get(PACKET_INFO_CBFUNCNAME));
		} else
			return null;
	}

	public Object getCallerObject(Integer sequenceNumber) {
		LinkedList valueQueue = (LinkedList) packetInfoMap.get(sequenceNumber);
		if (valueQueue != null) {
			return valueQueue.get(PACKET_INFO_CALLER_OBJECT);
		} else
			return null;
	}

	/**
	 * Merges every key of every object in data.extraArray into one ordered map, where a later
	 * duplicate key overwrites an earlier one; returns null when the array is empty or the JSON
	 * cannot be read.
	 */
	public LinkedHashMap<String, Object> getConvertedExtraInfo(String sendData) {
		LinkedHashMap<String, Object> extraMap = null;

		try {
			JSONObject rawdata = (JSONObject) new JSONObject(sendData).get("data");

			JSONArray extraArray = rawdata.getJSONArray("extraArray");
			int extraLength = extraArray.length();
			JSONObject extraPack;

			if (extraLength > 0) {
				extraMap = new LinkedHashMap<String, Object>();

				for(int j=0; j<extraLength; j++) {
					extraPack = (JSONObject) extraArray.get(j);

					Iterator extraIterator = extraPack.keys();
					String extraKey = "";

					while (extraIterator.hasNext()) {
						extraKey = (String) extraIterator.next();
						extraMap.put(extraKey, extraPack.get(extraKey));
					}
				}
			}
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		return extraMap;
	}

	/**
	 * Same merging as getConvertedExtraInfo, applied to data.headArray.
	 */
	public LinkedHashMap<String, Object> getConvertedHeadInfo(String sendData) {
		LinkedHashMap<String, Object> headMap = null;

		try {
			JSONObject rawdata = (JSONObject) new JSONObject(sendData).get("data");

			JSONArray headArray = rawdata.getJSONArray("headArray");
			int headLength = headArray.length();
			JSONObject headPack;

			if (headLength > 0) {
				headMap = new LinkedHashMap<String, Object>();

				for(int j=0; j<headLength; j++) {
					headPack = (JSONObject) headArray.get(j);

					Iterator headIterator = headPack.keys();
					String headKey = "";

					while (headIterator.hasNext()) {
						headKey = (String) headIterator.next();
						headMap.put(headKey, headPack.get(headKey));
					}
				}
			}
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		return headMap;
	}

	/**
	 * Collects element 1 of each dataArray entry in order; on a parse error it returns what was
	 * collected so far, possibly an empty list.
	 */
	public ArrayList<String> getKeyListInfoFromSendData(String sendData) {
		ArrayList<String> sendDataArray = new ArrayList<String>();		
		try {
			JSONObject rawdata = (JSONObject) new JSONObject(sendData).get("data");

			JSONArray sendJsonArray = rawdata.getJSONArray("dataArray");
			int nSendDataLength = sendJsonArray.length();
			JSONArray sendPack;		

			if (nSendDataLength > 0) {
				for(int j=0; j<nSendDataLength; j++) {
					sendPack = sendJsonArray.getJSONArray(j);
					Logger.i("", "%% item["+sendPack.getString(1)+"]");
					sendDataArray.add(sendPack.getString(1));
				}
			}
		} catch (Exception e) {
			Logger.printTrace(e);
		}		
		return sendDataArray;
	}

	/**
	 * Returns the stored list itself, not a copy, or null if absent.
	 */
	public synchronized LinkedList<Object> getPacketInfo(int sequenceNumber) {
		return ((LinkedList) packetInfoMap.get(sequenceNumber));
	}

	/**
	 * Number of requests still registered; AbstractSocketNetwork treats a non-zero count during
	 * read-idle as a timed-out request.
	 */
	public int getPacketInfoCount() {
		if (packetInfoMap != null)
			return packetInfoMap.size();
		else
			return 0;
	}
	
	public Object getProgressDialog(Integer sequenceNumber) {
		LinkedList valueQueue = (LinkedList) packetInfoMap.get(sequenceNumber);
		if (valueQueue != null) {
			return valueQueue.get(PACKET_INFO_PROGRESS);
		} else
			return null;
	}

	/**
	 * Ensure the private constructor which
	 * is an essential part of Singleton pattern
	 */
	private SocketPacketManager() {
		packetInfoMap = new LinkedHashMap<Object,Object>();
	}

	/**
	 * Double-checked locking: the volatile field ensures other threads see a fully constructed
	 * instance.
	 */
	public static SocketPacketManager getInstance() {
		if (instance == null) {
			synchronized (SocketPacketManager.class) {
				if (instance == null) {
					instance = new SocketPacketManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Dismisses dialogs before clearing so none is left showing once its entry is gone, then
	 * restarts numbering at 0.
	 */
	public synchronized void clearAllPacketInfo() {
		removeAllProgressDialog();
		packetInfoMap.clear();
		sequenceNumber = 0;
	}

	public void print() {
		StringBuffer sb = new StringBuffer();
 
		Set keySet = packetInfoMap.keySet();
		Iterator keyItor = keySet.iterator();
 
		Integer key;
		while(keyItor.hasNext()){
			key = (Integer)keyItor.next();
			sb.append(key);
			sb.append(",");
		}
		Logger.i(tag, "// CTEST Package info seq[" + sb +"]");
	}
	
	public void removeAllProgressDialog() {
		LinkedList valueQueue = new LinkedList();
		Set keySet = packetInfoMap.keySet();
		Iterator keyItor = keySet.iterator();
 
		Integer key;
		while(keyItor.hasNext()){
			key = (Integer)keyItor.next();
			valueQueue = (LinkedList)packetInfoMap.get(key);
			if (valueQueue != null) {
				// The slot is stored as Object and cast here, so it must hold a ProgressDialog or
				// null.
				ProgressDialog dialog = ((ProgressDialog)valueQueue.get(PACKET_INFO_PROGRESS));
				
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch(Exception e) {
						Logger.printTrace(e);
					}
				}
			}
		}
	}

	/**
	 * True only if an entry existed for the number.
	 */
	public boolean removePacketInfo(Integer sequenceNumber) {
		if (packetInfoMap.remove(sequenceNumber) != null) {
			return true;
		} else
			return false;
	}
	
	/**
	 * Matching keys are collected first and removed afterwards, because removing during the
	 * key-set iteration would break the iterator. Each entry's caller slot must hold an
	 * AbstractActivity.
	 */
	public void removePacketInfoByClassId(Integer classId) {
		Logger.i(tag, ">> removePacketInfoByClassId start[" + classId + "]");
		
		Integer key;
		AbstractActivity src;
		LinkedList valueQueue = new LinkedList();
		LinkedList removeKeyQueue = new LinkedList();
		Set keySet = packetInfoMap.keySet();
		Iterator keyItor = keySet.iterator();
 
		while(keyItor.hasNext()) {
			key = (Integer)keyItor.next();
			valueQueue = (LinkedList)packetInfoMap.get(key);  // 호출한 Activity 객체 
			src = (AbstractActivity)valueQueue.get(PACKET_INFO_CALLER_OBJECT);
			
			Logger.i(tag, ">> removePacketInfoByClassId srcId[" + classId + "], desId[" + src.getClassId() + "]");
			
			// Compared as int, since classId arrives boxed.
			if (src.getClassId() == classId.intValue()) {
				removeKeyQueue.add(key);
			}
		}
		
		Iterator removeKeyQueueIterator = removeKeyQueue.iterator();
		while(removeKeyQueueIterator.hasNext()) {
			Integer deleteKey = (Integer)removeKeyQueueIterator.next();
			removePacketInfo(deleteKey);
			Logger.i(tag, ">> removePacketInfoByClassId removed!!![" + deleteKey + "]");
		}
		
		print();
	}
	
	/**
	 * Dismisses the dialog but leaves the entry and its dialog reference in place;
	 * removePacketInfo drops the entry.
	 */
	public void removeProgressDialog(Integer sequenceNumber) {
		ProgressDialog dialog = (ProgressDialog)getProgressDialog(sequenceNumber);
		
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch(Exception e) {
				Logger.printTrace(e);
			}
		}
	}
	
	/**
	 * Fills the progress slot after registration; unknown numbers are ignored.
	 */
	public synchronized void setPacketInfoProgressDialog(Integer sequenceNumber, ProgressDialog dialog) {
		LinkedList valueQueue = (LinkedList) packetInfoMap.get(sequenceNumber);
		if (valueQueue != null) {
			valueQueue.set(PACKET_INFO_PROGRESS, dialog);
		}
	}
	
	/**
	 * Registers the request with no send buffer.
	 */
	public synchronized int putPacketInfo(String trCode, NetworkOptions netOptions, String cbFuncName, Object progressDialog, Object callerObject) {
		return putPacketInfo(trCode, netOptions, cbFuncName, progressDialog, null, callerObject);
	}

	/**
	 * Builds the entry in PACKET_INFO_* order and returns the new sequence number, the key for
	 * every later lookup. Being synchronized, two registrations through this method never receive
	 * the same number.
	 */
	public synchronized int putPacketInfo(String trCode, NetworkOptions netOptions, String cbFuncName, Object progressDialog, PacketBuffer packetBuffer, Object callerObject) {
		LinkedList valueQueue = new LinkedList<Object>();
		valueQueue.add(trCode);
		valueQueue.add(netOptions);
		valueQueue.add(cbFuncName);
		valueQueue.add(progressDialog);
		valueQueue.add(packetBuffer);
		valueQueue.add(callerObject);

		Integer newSeq = nextSequenceNumber();
		Logger.i(tag, "CREATE SOCKET PACKET SEQ NUM["+newSeq+"]");
		packetInfoMap.put(newSeq, valueQueue);

		print();
		return newSeq.intValue();
	}
	
}
