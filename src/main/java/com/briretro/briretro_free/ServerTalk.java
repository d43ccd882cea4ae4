package com.briretro.briretro_free;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The app's client for the trip server. Each call posts f=<method name> and its values to the
 * server URL and gives the JSON answer, whose "ret" object holds "status" and, when not ok, "msg".
 * Nothing is thrown: on a network or parse failure the reason goes to AppStatus.sMessage and the
 * call gives null (false, "" for the calls that give no JSON).
 */
public class ServerTalk {

    /**
     * Position rows that the server has not stored yet; they go first with the next add_positions
     * for their trip.
     */
    public static ArrayList<String> arrPositionsResend = new ArrayList<String>();

    /**
     * With the system property trip.server set (e.g. http://127.0.0.1:8080), its scheme and host
     * take the place of the URL's own; the path and query stay.
     */
    public static String url(String sUrl) {
        String sServer = System.getProperty("trip.server", "");
        if (sServer.equals("")) {
            return sUrl;
        }
        int iPath = sUrl.indexOf('/', sUrl.indexOf("://") + 3);
        return sServer + (iPath < 0 ? "" : sUrl.substring(iPath));
    }

    private static JSONObject call(String sUrl, String sFunction, String... keysAndValues) {
        try {
            StringBuilder sb = new StringBuilder("f=" + URLEncoder.encode(sFunction, "UTF-8"));
            for (int i = 0; i < keysAndValues.length; i += 2) {
                sb.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url(sUrl)).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            out.write(sb.toString().getBytes("UTF-8"));
            out.close();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AppStatus.sMessage = "Server error " + con.getResponseCode();
                con.disconnect();
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            con.disconnect();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            AppStatus.sMessage = "" + e.getMessage();
            return null;
        }
    }

    // "ok", or the reason it is not
    private static String status(JSONObject json) {
        if (json == null) {
            return AppStatus.sMessage;
        }
        JSONObject ret = json.optJSONObject("ret");
        if (ret == null) {
            return "No answer";
        }
        String sStatus = ret.optString("status");
        return sStatus.equals("ok") ? sStatus : ret.optString("msg", sStatus);
    }

    public static JSONObject user_authenticate(String sUrl, String sUser, String sPw) {
        return call(sUrl, "user_authenticate", "user", sUser, "pw", sPw);
    }

    public static JSONObject user_register(String sUrl, String sUser, String sPw, String sEmail) {
        return call(sUrl, "user_register", "user", sUser, "pw", sPw, "email", sEmail);
    }

    public static JSONObject user_resetpassword(String sUrl, String sUserOrEmail) {
        return call(sUrl, "user_resetpassword", "user", sUserOrEmail);
    }

    public static JSONObject user_inactivate(String sUrl, String sSid) {
        return call(sUrl, "user_inactivate", "sid", sSid);
    }

    // An empty sid drops the token
    public static String pushreg(String sUrl, String sSid, String sToken, boolean bUseMetric) {
        return status(call(sUrl, "pushreg", "sid", sSid, "token", sToken, "metric", bUseMetric ? "1" : "0"));
    }

    public static JSONObject trip_start(String sUrl, String sSid, String sDesc, String sShare, String sToken) {
        return call(sUrl, "trip_start", "sid", sSid, "desc", sDesc, "share", sShare, "token", sToken);
    }

    public static JSONObject trip_update(String sUrl, String sSid, String sTripId, String sDesc, String sShare, String sFriendsIds) {
        return call(sUrl, "trip_update", "sid", sSid, "tripid", sTripId, "desc", sDesc, "share", sShare, "friends", sFriendsIds);
    }

    public static JSONObject trip_pause(String sUrl, String sSid, String sTripId) {
        return call(sUrl, "trip_pause", "sid", sSid, "tripid", sTripId);
    }

    /**
     * Sends the rows waiting for this trip and then sRows; true when the server stored them all.
     * Rows that failed wait in arrPositionsResend, each entry as its trip id, a tab and the rows,
     * for the next call for the same trip.
     */
    public static synchronized boolean add_positions(String sUrl, String sSid, String sTripId, String sRows) {
        if (!sRows.equals("")) {
            arrPositionsResend.add(sTripId + "\t" + sRows);
        }
        ArrayList<String> arrSending = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (String s : arrPositionsResend) {
            if (s.startsWith(sTripId + "\t")) {
                arrSending.add(s);
                sb.append(s.substring(sTripId.length() + 1));
            }
        }
        if (arrSending.isEmpty()) {
            return true;
        }
        if (!status(call(sUrl, "add_positions", "sid", sSid, "tripid", sTripId, "rows", sb.toString())).equals("ok")) {
            return false;
        }
        arrPositionsResend.removeAll(arrSending);
        return true;
    }

    public static JSONObject trip_getpositions(String sUrl, String sSid, String sTripId) {
        return call(sUrl, "trip_getpositions", "sid", sSid, "tripid", sTripId);
    }

    public static JSONObject trip_get(String sUrl, String sSid, String sTripId, boolean bAlive) {
        return call(sUrl, "trip_get", "sid", sSid, "tripid", sTripId, "alive", bAlive ? "1" : "0");
    }

    public static JSONObject trip_end(String sUrl, String sSid, String sTripId) {
        return call(sUrl, "trip_end", "sid", sSid, "tripid", sTripId);
    }

    // The trip's figures as text, "" on failure
    public static String trip_get_basics_as_string(String sUrl, String sSid, String sTripId) {
        JSONObject json = call(sUrl, "trip_get_basics_as_string", "sid", sSid, "tripid", sTripId);
        if (!status(json).equals("ok")) {
            return "";
        }
        JSONObject trip = json.optJSONObject("ret");
        String sDist = AppStatus.bUseMetric ? trip.optString("dist_km") + " km" : trip.optString("dist_mph") + " mi";
        return "Distance: " + sDist
                + "\nTime: " + AppStatus.formatMillisIntoHumanReadable(trip.optLong("time_ms"))
                + "\nAverage speed: " + AppStatus.meter_per_second_to_unit((float) trip.optDouble("speed_avg", 0), AppStatus.bUseMetric)
                + "\nPositions: " + trip.optInt("positions");
    }

    public static JSONObject trip_delete(String sUrl, String sSid, String sTripId) {
        return call(sUrl, "trip_delete", "sid", sSid, "tripid", sTripId);
    }

    public static JSONObject user_pals_list(String sUrl, String sSid) {
        return call(sUrl, "user_pals_list", "sid", sSid);
    }

    public static JSONObject user_pals_add(String sUrl, String sSid, String sNameOrEmail) {
        return call(sUrl, "user_pals_add", "sid", sSid, "name", sNameOrEmail);
    }

    public static JSONObject user_pals_remove(String sUrl, String sSid, String sName) {
        return call(sUrl, "user_pals_remove", "sid", sSid, "name", sName);
    }
}
