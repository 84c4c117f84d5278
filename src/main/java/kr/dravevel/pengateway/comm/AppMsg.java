/*
 * Message passed from an app connection to the gateway's Handler: a request code plus content held
 * as a string, either MAC-style text or serialized JSON that the getters parse back.
 */
package kr.dravevel.pengateway.comm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMsg {
    public int appRequest;
    /**
     * Defaults to empty; no constructor here sets it.
     */
    public String MACAddress = "";
    public String content;

    public AppMsg(int aReq) {
        appRequest = aReq;
    }
    public AppMsg(int aReq, JSONArray aContent) {
        appRequest = aReq;
        content = aContent.toString();
    }

    public AppMsg(int aReq, JSONObject aContent) {
        appRequest = aReq;
        content = aContent.toString();
    }

    public void setContentByString(String aContent) {
        content = aContent;
    }

    public String getContentByString() { return content; }

    /**
     * Both JSON getters log the error and return null when the content can't be parsed as that
     * kind of JSON.
     */
    public JSONArray getContentByJSONArray() {

        JSONArray object;
        try {
            object = new JSONArray(content);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return object;
    }

    public JSONObject getContentByJSONObject() {
        JSONObject object;
        try {
            object = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return object;
    }
}
