/*
 * Keeps per-notification counters in one JSON map under a single preference key and passes their
 * total to SysUtil.badgeUpdate. countUp adds one to a counter, countDown drops it, and badgeUpdate
 * sums all counters; countUp and countDown read and rewrite the whole map on each call.
 */
package com.lanvalio.sketch.manager;

import android.content.Context;

import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;

import java.util.HashMap;
import java.util.Iterator;

public class BadgeManager {
    private Context context;
    SharedPreferenceUtil shared;

    public HashMap<String, Object> getNotifyMap() {
        return shared.readJSON("P16I0");
    }

    public BadgeManager(Context context) {

        this.context = context;
        shared = new SharedPreferenceUtil(context, "P16");

    }

    /**
     * Stored counts come back as Double and are truncated to int; a missing id starts at 0, so the
     * first call stores and returns 1.
     */
    public int countUp(String notifyId) {
        int count = 0;
        try {
            HashMap<String, Object> notifyMap = shared.readJSON("P16I0");
            if (notifyMap.containsKey(notifyId)) {
                count = ((Double) notifyMap.get(notifyId)).intValue();
            }

            count += 1;
            notifyMap.put(notifyId, count);

            shared.writeJSON("P16I0", notifyMap);
        } catch (Exception ignored) {
        }

        return count;
    }

    public void countDown(String notifyId) {
        HashMap<String, Object> notifyMap = shared.readJSON("P16I0");

        notifyMap.remove(notifyId);
        shared.writeJSON("P16I0", notifyMap);
    }

    /**
     * Sums all counts, e.g. {a:2.0, b:1.0} gives 3; an empty map sends 0.
     */
    public int badgeUpdate() {
        int count = 0;
        try {
            HashMap<String, Object> notifyMap = shared.readJSON("P16I0");

            if (notifyMap.isEmpty()) {
                SysUtil.badgeUpdate(context, count);
            } else {
                Iterator<String> keys = notifyMap.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    count += ((Double) notifyMap.get(key)).intValue();
                }

                SysUtil.badgeUpdate(context, count);
            }

        } catch (Exception ignored) {
        }

        return count;
    }
}
