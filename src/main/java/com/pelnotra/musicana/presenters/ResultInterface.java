/*
 * Callback contract with separate methods for a Volley error, a JSONObject result and a JSONArray
 * result.
 */
package com.pelnotra.musicana.presenters;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ResultInterface {

    void Error(VolleyError e);

    void OnlineSuccess(JSONObject jsonObject);

    void Success(JSONArray jsonArray);
}
