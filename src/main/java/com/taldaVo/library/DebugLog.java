package com.taldaVo.library;

import android.util.Log;

    /**
     * Debug-level logging for the transport and device calls.
     */
    public class DebugLog
    {
        static final String TAG = "HsDevice";

        /**
         * Uses the shared tag, so one logcat filter shows all these messages.
         */
        public static void log(String msg)
        {
            log(TAG, msg);
        }

        public static void log(String tag, String msg)
        {
            Log.d(tag, msg);
        }
    }
