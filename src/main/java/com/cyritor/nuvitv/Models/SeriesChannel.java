/*
 * A VodChannel built from the same JSON fields, typed apart so SeriesCateogory can hold it as its
 * item type.
 */
package com.cyritor.nuvitv.Models;

import org.json.JSONObject;

public class SeriesChannel extends VodChannel {
    public SeriesChannel(JSONObject js) {
        super(js);
    }
}
