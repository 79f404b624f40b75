package push2;

import android.content.Intent;

/**
 * One local notification scheduled by PushFacade.pushLocalSchedule: its alarm intent, delay (ms)
 * and the JSON the page gave.
 */
public class LocalNotification {
    private final Intent intent;
    private final int wait;
    private final String jsonData;

    public LocalNotification(Intent intent, int wait, String jsonData) {
        this.intent = intent;
        this.wait = wait;
        this.jsonData = jsonData;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getJsonData() {
        return jsonData;
    }
}
