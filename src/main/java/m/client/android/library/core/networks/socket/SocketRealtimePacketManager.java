/*
 * Keeps a shared registry of realtime packet requests, nested three deep: board ID, then an
 * activity object, then the request's tag ID, mapping to the PacketRequest. Every level is a
 * ConcurrentHashMap. Callers register and unregister single requests by board, activity and tag.
 * removeRealtimeDistributionInfo drops an activity from every board when the screen goes away.
 * showRealtimeDistributionInfo logs the whole tree.
 */
package m.client.android.library.core.networks.socket;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import m.client.android.library.core.view.AbstractActivity;

import app.util2.Logger;

public class SocketRealtimePacketManager {
	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a partly
	 * built object.
	 */
	private static volatile SocketRealtimePacketManager instance;
	private final String tag = "SOCKET_REALTIME_PACKET_MANAGER";

	/**
	 * Raw map; its values are Map<activity, Map<tagId, PacketRequest>>, and the casts in each
	 * method rely on that shape.
	 */
	private Map realtimeDistribInfo;

	public SocketRealtimePacketManager() {
		/**
		 * realtimeDistribInfo < board ID < activity, < TAGID, Socket Request > > >
		 */
		realtimeDistribInfo = new ConcurrentHashMap();
	}

	public static SocketRealtimePacketManager getInstance() {
		if (instance == null) {
			synchronized (SocketRealtimePacketManager.class) {
				if (instance == null) {
					instance = new SocketRealtimePacketManager();
				}
			}
		}
		return instance;
	}

	public Map<String, Object> getRealtimeDistribInfo() {
		return this.realtimeDistribInfo;
	}

	/**
	 * Always stores the request, replacing any earlier one with the same tag ID. It returns false
	 * only when that board, activity and tag already held a request, for example registering tag
	 * "T1" twice for the same board and activity gives true then false. Missing board or activity
	 * levels are created on the way.
	 */
	public boolean registerRealtimeDistributionInfo(String boardId, PacketRequest packetRequest, Object activity) {
		boolean result = true;

		if (realtimeDistribInfo.containsKey(boardId)) {
			Map tmpRealtimeDistribInfo = (Map) realtimeDistribInfo.get(boardId);
			if (tmpRealtimeDistribInfo.containsKey(activity)) {
				Map tmpRequestMap = (Map) tmpRealtimeDistribInfo.get(activity);

				if (tmpRequestMap.containsKey(packetRequest.getNetOptions().tagId)) {
					tmpRequestMap.put(packetRequest.getNetOptions().tagId, packetRequest);
					result = false;
				} else {
					tmpRequestMap.put(packetRequest.getNetOptions().tagId, packetRequest);
				}
			} else {
				Map tmpRequestMap = new ConcurrentHashMap();
				tmpRequestMap.put(packetRequest.getNetOptions().tagId, packetRequest);

				tmpRealtimeDistribInfo.put(activity, tmpRequestMap);

				realtimeDistribInfo.put(boardId, tmpRealtimeDistribInfo);
			}
		} else {
			Map tmpRequestMap = new ConcurrentHashMap();
			tmpRequestMap.put(packetRequest.getNetOptions().tagId, packetRequest);

			Map tmpClassIdentifyMaps = new ConcurrentHashMap();
			tmpClassIdentifyMaps.put(activity, tmpRequestMap);

			realtimeDistribInfo.put(boardId, tmpClassIdentifyMaps);
		}

		Logger.info(tag, "Will register request [" + result + "]");

		return result;
	}

	public void removeAllRealtimeDistributionInfo() {
		this.realtimeDistribInfo.clear();
	}

	/**
	 * Removes the activity key from every board's map. Board entries stay even when their map ends
	 * up empty.
	 */
	public void removeRealtimeDistributionInfo(Object activity) {
		if (this.realtimeDistribInfo != null) {
			Iterator itr = this.realtimeDistribInfo.keySet().iterator();

			while (itr.hasNext()) {
				Map mapRealtimeDistributionInfo = (Map) this.realtimeDistribInfo.get(itr.next());

				// drop the activity's requests from each board
				if (mapRealtimeDistributionInfo != null && mapRealtimeDistributionInfo.containsKey(activity)) {
					mapRealtimeDistributionInfo.remove(activity);
				}
			}

		}
	}

	/**
	 * Builds one log line per board, such as "RManager INFO->B1[WIN<classId>[T1,T2,], ]". Every
	 * registered activity key must be an AbstractActivity, or the cast below throws
	 * ClassCastException.
	 */
	public void showRealtimeDistributionInfo() {
		Iterator boardIdItr = realtimeDistribInfo.keySet().iterator();

		while (boardIdItr.hasNext()) {

			StringBuffer sb = new StringBuffer();

			String boardId = (String) boardIdItr.next();
			sb.append("RManager INFO->");
			sb.append(boardId);
			sb.append("[");

			Map activityMap = (Map) realtimeDistribInfo.get(boardId);

			Iterator activityItr = activityMap.keySet().iterator();
			while (activityItr.hasNext()) {
				Object tmpViewIdenty = activityItr.next();
				sb.append("WIN<");
				sb.append(((AbstractActivity) tmpViewIdenty).getClassId());
				sb.append(">[");

				Map requestMap = (Map) activityMap.get(tmpViewIdenty);

				Iterator requestItr = requestMap.values().iterator();
				while (requestItr.hasNext()) {
					PacketRequest tmpRequest = (PacketRequest) requestItr.next();
					sb.append(tmpRequest.getNetOptions().tagId);
					sb.append(",");
				}
				sb.append("], ");
			}
			sb.append("]");
			Logger.info(tag, sb.toString());
		}
	}

	/**
	 * Returns true only when the tag was found and removed. The activity and board maps are left
	 * in place even if this empties them. On success two log lines are written.
	 */
	public boolean unregisterRealtimeDistributionInfo(String boardId, PacketRequest packetRequest, Object activity) {
		boolean result = false;
		Map tmpRealtimeDistribInfo;

		if (this.realtimeDistribInfo.containsKey(boardId)) {
			tmpRealtimeDistribInfo = (Map) this.realtimeDistribInfo.get(boardId);
			if (tmpRealtimeDistribInfo != null && tmpRealtimeDistribInfo.containsKey(activity)) {
				Map tmpRequestMap = (Map) tmpRealtimeDistribInfo.get(activity);
				if (tmpRequestMap.containsKey(packetRequest.getNetOptions().tagId)) {
					tmpRequestMap.remove(packetRequest.getNetOptions().tagId);
					result = true;
					Logger.info(tag, "Will unregister request [" + result + "], will remove["
																							+ packetRequest.getNetOptions().tagId + "]");
				}
			}
		}
		Logger.info(tag, "Will unregister request [" + result + "]");
		return result;
	}
}
