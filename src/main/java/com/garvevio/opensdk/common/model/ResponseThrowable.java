/*
 * Exception that carries a numeric code and a message for a failed request. It can be built from
 * values or parsed from a JSON body, and toString renders it back as JSON.
 */
package com.garvevio.opensdk.common.model;

import com.garvevio.opensdk.core.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseThrowable extends Exception {
    public int code;
    public String message;

    public ResponseThrowable(int code) {
        this.code = code;
    }

    public ResponseThrowable(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Missing keys give code 0 and an empty message through optInt and optString; text that fails
     * to parse leaves code 0 and message null.
     */
    public ResponseThrowable(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            code = jsonObject.optInt("code");
            message = jsonObject.optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String result;
        // An empty message is replaced by UNKNOW ERROR and stored back in the field, so calling
        // toString changes the object.
        message = CommonUtils.isEmpty(message) ? "UNKNOW ERROR" : message;
        try {
            JSONObject object = new JSONObject();
            object.put("code", code);
            object.put("message", message);
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = "{\"code\":0;\"message\":\"UNKNOW\"}";
        }
        return result;
    }
}
