// Stand-in for the HTML5 runtime's JS helpers (a host program not available here): callbacks go to the
// webview as JS calls, values are returned as JS literals.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keep) {
        callback(webview, callbackId, message.toString(), status, keep);
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keep) {
        callback(webview, callbackId, message == null ? "null" : JSONObject.quote(message), status, keep);
    }

    private static void callback(IWebview webview, String callbackId, String js, int status, boolean keep) {
        webview.evalJS("execCallback(" + JSONObject.quote(callbackId) + "," + status + "," + js + "," + keep + ");");
    }

    public static String wrapJsVar(String value) {
        return wrapJsVar(value, true);
    }

    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }
}
