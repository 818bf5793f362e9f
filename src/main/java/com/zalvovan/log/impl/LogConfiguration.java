package com.zalvovan.log.impl;

import com.zalvovan.core.SessionImpl;

/**
 * The log kit's settings from the session's constants: the collector's URL ("logUrl") and the diet
 * rules, the logs sent in diet format ("dietGameLogs", "dietPlatformLogs": "logId:logDetailId"
 * pairs separated by commas).
 */
class LogConfiguration {

    static String getLogUrl() {
        return SessionImpl.getInstance().getUrl("logUrl");
    }

    static boolean isDietGameLog(int logId, int logDetailId) {
        return isListed("dietGameLogs", logId, logDetailId);
    }

    static boolean isDietPlatformLog(int logId, int logDetailId) {
        return isListed("dietPlatformLogs", logId, logDetailId);
    }

    private static boolean isListed(String key, int logId, int logDetailId) {
        String list = SessionImpl.getInstance().getUrl(key);
        return list != null && ("," + list.replace(" ", "") + ",").contains("," + logId + ":" + logDetailId + ",");
    }
}
