package com.example.firststeps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's log, over an slf4j logger named after the mod id.
 */
public final class FirstStepLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("firststeps");
    /**
     * Read once at class load from the JVM flag -Dfirststeps.debugLogs=true; off otherwise.
     */
    private static final boolean DEBUG_ENABLED = Boolean.getBoolean("firststeps.debugLogs");

    private FirstStepLog() {
    }

    public static boolean isDebugEnabled() {
        return DEBUG_ENABLED;
    }

    /**
     * Fills each {} placeholder with the next argument.
     */
    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }
}
