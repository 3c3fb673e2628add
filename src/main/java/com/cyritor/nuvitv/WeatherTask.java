/*
 * Downloads weather JSON from the URL given as the first execute argument on a background thread.
 * It reduces that JSON to the few fields the listener needs, and hands over that string, or null
 * on any failure, back on the main thread.
 */
package com.cyritor.nuvitv;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current weather (public current-weather format) and hands the listener the JSON that
 * HomeActivity shows: weather, location, current_temp in degrees Celsius, image_str and image_code.
 */
public class WeatherTask extends AsyncTask<String, Void, String> {
    static final String TAG = "WeatherTask";

    public interface WeatherTaskListener {
        void onPreExecuteConcluded();

        void onPostExecuteConcluded(String result);
    }

    private WeatherTaskListener listener;

    public void setListener(WeatherTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The listener is optional and must be set before execute to be told.
        if (listener != null)
            listener.onPreExecuteConcluded();
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            StringBuilder body = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; )
                body.append(line);
            in.close();
            connection.disconnect();
            JSONObject js = new JSONObject(body.toString());
            // Only the first weather entry is used; a missing key throws and the task yields null.
            JSONObject weather = js.getJSONArray("weather").getJSONObject(0);
            JSONObject result = new JSONObject();
            result.put("weather", weather.getString("main"));
            result.put("location", js.getString("name"));
            // temp is in kelvin: 293.15 gives 20, and Math.round rounds half up before the degree
            // sign and C are added.
            result.put("current_temp", Math.round(js.getJSONObject("main").getDouble("temp") - 273.15) + "\u00B0C");
            // A fixed placeholder; the icon code itself goes in image_code.
            result.put("image_str", "iconNotFound");
            result.put("image_code", weather.getString("icon"));
            return result.toString();
        } catch (Exception e) {
            Log.d(TAG, "doInBackground: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null)
            listener.onPostExecuteConcluded(result);
    }
}
