// Stand-in for the imported SIP stack (com.dynamicsoft.DsLibs), which cannot be had: only the members the project calls.
package com.dynamicsoft.DsLibs.DsUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Global stack settings: timer values (index 0 = SIP T1, in ms) and retry counts (kinds 0, 1, 2). */
public class DsConfigManager {
    private static final Map<Byte, Integer> TIMERS = new ConcurrentHashMap<>();
    private static final Map<Byte, Integer> RETRIES = new ConcurrentHashMap<>();

    private DsConfigManager() { }

    public static void setTimerValue(byte timer, int value) { TIMERS.put(timer, value); }

    public static void setRetryCount(byte kind, int count) { RETRIES.put(kind, count); }

    // stand-in glue: lets the transaction layer read the configured timer (0 when unset)
    public static int getTimerValue(byte timer) { return TIMERS.getOrDefault(timer, 0); }

    // stand-in glue: lets the transaction layer read the configured retry count (0 when unset)
    public static int getRetryCount(byte kind) { return RETRIES.getOrDefault(kind, 0); }
}
