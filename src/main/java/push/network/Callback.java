package push.network;

import org.json.JSONObject;

/**
 * Receives the answer of a UMPC request (PushManager.updatePurchase / updateSession).
 */
public interface Callback {
    void onResult(JSONObject result);
}
