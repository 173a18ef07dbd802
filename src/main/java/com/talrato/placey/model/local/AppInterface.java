/*
 * Receives JSON messages posted from a WebView's JavaScript, turns each into a WebAction holding a
 * name and key/value arguments, and hands it to the callback. Parsing failures are caught and
 * printed, so a bad message is dropped without reaching the callback.
 */
package com.talrato.placey.model.local;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.talrato.app.log.Logger;
import com.talrato.app.function.Consumer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInterface {
    private Activity activity;
    public Consumer<WebAction> callback;

    public AppInterface(Activity activity, Consumer<WebAction> cb) {
        this.activity = activity;
        this.callback = cb;
    }

    /**
     * Callable from page script because of the annotation; the WebView runs it off the main
     * thread.
     */
    @JavascriptInterface
    public void postMessage(String jsonString) {
        Logger.log("AppInterface", "[InsightWebActivity] jsonString -> " + jsonString);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            WebAction webAction = new WebAction();
            webAction.action = jsonObject.optString("action");
            JSONArray jsonArray = jsonObject.optJSONArray("args");
            // A missing "args" array leaves args empty; an element lacking "key" or "value" makes
            // getString throw, which drops the whole message.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                WebArg arg = new WebArg();
                arg.key = jsonArray.optJSONObject(i).getString("key");
                arg.value = jsonArray.optJSONObject(i).getString("value");
                webAction.args.add(arg);
            }
            if (this.callback != null) {
                this.callback.accept(webAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static class WebArg {
        public String key = "";
        public String value = "";
    }

    public static class WebAction {
        public String action = "";
        public ArrayList<WebArg> args = new ArrayList<>();
    }
}
