package com.zalvovan.log.impl;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the logs that could not be sent yet (given while a log state was STATE_INIT, or sent and
 * failed) under their context key, and once started sends them again, round by round, as soon as
 * neither log state is STATE_INIT.
 */
class LogReprocessingThread extends Thread {
    static long intervalMs = 1000;

    private final Map<String, JSONArray> held = new LinkedHashMap<>();

    LogReprocessingThread() {
        super("LogReprocessingThread");
        setDaemon(true);
    }

    /** Only the first call starts it (the session may come up more than once). */
    @Override
    public synchronized void start() {
        if (getState() == State.NEW) {
            super.start();
        }
    }

    synchronized void reprocessLog(String key, JSONArray list) {
        JSONArray logs = held.get(key);
        if (logs == null) {
            held.put(key, list);
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            try {
                logs.put(list.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        LogManager logManager = LogManager.getInstance();
        while (true) {
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
            if (logManager.getGameLogState() == LogManager.STATE_INIT
                    || logManager.getPlatformLogState() == LogManager.STATE_INIT) {
                continue;
            }
            Map<String, JSONArray> round;
            synchronized (this) {
                round = new LinkedHashMap<>(held);
                held.clear();
            }
            for (Map.Entry<String, JSONArray> logs : round.entrySet()) {
                logManager.sendLogListToServer(logs.getKey(), logs.getValue());
            }
        }
    }
}
