// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): analytics is not
// rebuilt here, so hits are only written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.d("Tracker", "hit " + hit);
    }
}
