// Stand-in for the Umeng push SDK (com.umeng.message.entity): one push message. Its JSON is flat:
// {"title", "text", "ticker", "custom", "activity", "url", "after_open": strings; "extra": {key: string}}.
// after_open says what a tap does: "launch_app" (the default), "open_url", "open_activity",
// "custom" or "auto_update".
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String title;
    public String text;
    public String ticker;
    public String custom;
    public String activity;
    public String url;
    public String after_open;
    public Map<String, String> extra = new HashMap<>();

    public UMessage(JSONObject json) throws JSONException {
        title = json.optString("title", null);
        text = json.optString("text", null);
        ticker = json.optString("ticker", null);
        custom = json.optString("custom", null);
        activity = json.optString("activity", null);
        url = json.optString("url", null);
        after_open = json.optString("after_open", "launch_app");
        JSONObject extras = json.optJSONObject("extra");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.getString(key));
            }
        }
    }
}
