/*
 * Holds one request's option sets, callback function name, key-position layout and send values,
 * all set only in the constructor and read back through getters.
 */
package m.client.android.library.core.networks.socket;

import network.NetworkOptions;

import java.util.ArrayList;

import org.json.JSONArray;

public class PacketRequest {
	private String callBackFuncName;
	private NetworkOptions netOptions;
	private NetworkOptions reqOptions;
	private JSONArray keyPos;
	/**
	 * Kept as a raw list; getSendData returns the very list passed to the constructor, not a copy.
	 */
	private ArrayList sendData;

	public PacketRequest(NetworkOptions reqOptions, String cbFuncName, NetworkOptions netOptions, JSONArray keyPos, ArrayList<String> sendData) {
		this.reqOptions = reqOptions;
		this.callBackFuncName = cbFuncName;
		this.netOptions = netOptions;
		this.keyPos = keyPos;
		this.sendData = sendData;
	}

	public NetworkOptions getNetOptions() {
		return netOptions;
	}

	public NetworkOptions getReqOptions() {
		return reqOptions;
	}

	public String getCallBackFuncName() {
		return callBackFuncName;
	}

	public JSONArray getKeyPos() {
		return keyPos;
	}

	public ArrayList<String> getSendData() {
		return sendData;
	}
	
}
