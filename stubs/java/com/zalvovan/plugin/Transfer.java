package com.zalvovan.plugin;

import android.os.Bundle;

import com.zalvovan.log.impl.LogManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Zalvovan platform SDK's transfer between kits (the SDK cannot be had): a
 * message (action and parameters) is delivered to the kit of the name it is sent to.
 */
public class Transfer {
    public static class TransferMessage {
        public final String action;
        public final Bundle requestParams;

        public TransferMessage(String action, Bundle requestParams) {
            this.action = action;
            this.requestParams = requestParams;
        }
    }

    private static final Map<String, ITransfer> kits = new ConcurrentHashMap<>();

    static {
        // The core loads its kits; the log kit is the one this app carries.
        register(LogManager.getInstance());
    }

    public static void register(ITransfer kit) {
        kits.put(kit.getKitName(), kit);
    }

    /** Delivers the message to the kit named kitName; false when there is no such kit. */
    public static boolean send(String kitName, TransferMessage message) {
        ITransfer kit = kits.get(kitName);
        if (kit == null) {
            return false;
        }
        kit.onReceived(message);
        return true;
    }
}
