// Stand-in for the Flurry analytics SDK (com.flurry.android:analytics), not served here. Sessions
// and events are written to the Android log (tag "Flurry") instead of being sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "Flurry";
    private static int logLevel = Log.WARN;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context) {
        Log.println(logLevel, TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.println(logLevel, TAG, "session end");
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.println(logLevel, TAG, "event " + event + " " + params);
    }

    /** Only the log level matters here; the other options are about what would be sent. */
    public static class Builder {
        private int level = Log.WARN;

        public Builder withDataSaleOptOut(boolean optOut) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withIncludeBackgroundSessionsInMetrics(boolean include) {
            return this;
        }

        public Builder withLogLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder withPerformanceMetrics(int metrics) {
            return this;
        }

        /** The api key is not needed, as nothing is sent. */
        public void build(Context context, String apiKey) {
            logLevel = level;
        }
    }
}
