package com.briretro.briretro_free;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    // The JSON object that a JSON text holds
    public static JSONObject parseJson(String sJson) throws JSONException {
        return new JSONObject(sJson);
    }
}
