package kr.dravevel.sdk.pen.penmsg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the pen SDK's message (the maker's SDK is not served): a type, the pen's MAC address and
 * a content that is text or JSON.
 */
public class PenMsg {
    public int penMsgType;
    public String sppAddress;
    public String content;

    /** A message of no pen whose content is the JSON object {key: value}. */
    public PenMsg(int penMsgType, String key, String value) {
        this.penMsgType = penMsgType;
        try {
            this.content = new JSONObject().put(key, value).toString();
        } catch (JSONException e) {
            this.content = value;
        }
    }

    /** A message of the pen at sppAddress. */
    public PenMsg(String sppAddress, int penMsgType, String content) {
        this.sppAddress = sppAddress;
        this.penMsgType = penMsgType;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public JSONObject getContentByJSONObject() {
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONArray getContentByJSONArray() {
        try {
            return new JSONArray(content);
        } catch (JSONException e) {
            return null;
        }
    }
}
