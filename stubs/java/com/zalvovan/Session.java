package com.zalvovan;

import com.zalvovan.core.SessionImpl;

/**
 * Stand-in for the Zalvovan platform SDK's public Session (the SDK cannot be had): the same
 * session as core.SessionImpl, which holds it.
 */
public abstract class Session {
    public static Session getInstance() {
        return SessionImpl.getInstance();
    }

    public abstract String getPlayerID();
}
