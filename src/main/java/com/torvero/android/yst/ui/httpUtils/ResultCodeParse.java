/*
 * Contract for turning a server reply, given as a JSONObject or raw String, into a ResultCode.
 */
package com.torvero.android.yst.ui.httpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResultCodeParse {

    public ResultCode parse(JSONObject result) throws JSONException;

    public ResultCode parse(String result) throws JSONException;
}
