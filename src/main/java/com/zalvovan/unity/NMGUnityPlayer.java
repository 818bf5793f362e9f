package com.zalvovan.unity;

import com.unity3d.player.UnityPlayer;

/** Hands the platform plug-ins' replies to Unity's receiver object. */
public class NMGUnityPlayer {
    static final String OBJECT_NAME = "NMGUnityPlayer";
    static final String METHOD_NAME = "OnMessage";

    public static void sendMessage(NMGMessage message) {
        UnityPlayer.UnitySendMessage(OBJECT_NAME, METHOD_NAME, message.toString());
    }
}
