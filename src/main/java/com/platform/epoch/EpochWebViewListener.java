/*
 * Turns web-view events into callback messages that are tagged with a callback number and sent
 * through EpochCorePlayer.sendMessage. Every message carries a WebViewState entry and a
 * WebLocation entry taken from the mode; some events add user data or three token entries. The
 * number and mode are fixed when the listener is constructed.
 */
package com.platform.epoch;

import java.util.HashMap;

public class EpochWebViewListener implements BaseEpochWebViewListener
{
    /**
     * Identifies which caller-side callback receives the messages; it is copied into every
     * message.
     */
    private int callBackNum;
    /**
     * Stays None when the one-argument constructor is used, and is then reported as Web.
     */
    private EpochWebViewUnity.WebViewMode mode = EpochWebViewUnity.WebViewMode.None;

    public EpochWebViewListener(int callBackNum)
    {
        this.callBackNum = callBackNum;
    }

    public EpochWebViewListener(int callBackNum, EpochWebViewUnity.WebViewMode mode)
    {
        this.callBackNum = callBackNum;
        this.mode = mode;
    }

    /**
     * Builds the part shared by every message. A mode of None is reported as "Web", and any other
     * mode by its enum name.
     */
    private EpochCallBackMessage createMessage(EpochWebViewUnity.WebViewState state)
    {
        EpochCallBackMessage callBackMessage = new EpochCallBackMessage(callBackNum);
        callBackMessage.AddMessageData("WebViewState", state.toString());
        callBackMessage.AddMessageData("WebLocation", mode == EpochWebViewUnity.WebViewMode.None ? "Web" : mode.toString());
        return callBackMessage;
    }

    @Override
    public void onOpen()
    {
        EpochCorePlayer.sendMessage(createMessage(EpochWebViewUnity.WebViewState.Open));
    }

    @Override
    public void onClose()
    {
        EpochCorePlayer.sendMessage(createMessage(EpochWebViewUnity.WebViewState.Close));
    }

    @Override
    public void onFail()
    {
        EpochCorePlayer.sendMessage(createMessage(EpochWebViewUnity.WebViewState.Fail));
    }

    @Override
    public void onSuccess()
    {
        EpochCorePlayer.sendMessage(createMessage(EpochWebViewUnity.WebViewState.Success));
    }

    /**
     * The caller's key/value pair is added after the WebViewState and WebLocation entries.
     */
    @Override
    public void onSuccess(String key, String userData)
    {
        EpochCallBackMessage callBackMessage = createMessage(EpochWebViewUnity.WebViewState.Success);
        callBackMessage.AddMessageData(key, userData);
        EpochCorePlayer.sendMessage(callBackMessage);
    }

    /**
     * Copies every map entry into the message in the map's iteration order, which a HashMap does
     * not fix.
     */
    @Override
    public void onSuccess(HashMap<String, String> map)
    {
        EpochCallBackMessage callBackMessage = createMessage(EpochWebViewUnity.WebViewState.Success);
        for(String key : map.keySet())
        {
            callBackMessage.AddMessageData(key, map.get(key));
        }
        EpochCorePlayer.sendMessage(callBackMessage);
    }

    @Override
    public void onWebPurchaseSuccess()
    {
        EpochCorePlayer.sendMessage(createMessage(EpochWebViewUnity.WebViewState.WebPurchaseSuccess));
    }

    @Override
    public void onWebPurchaseSuccess(String key, String userData)
    {
        EpochCallBackMessage callBackMessage = createMessage(EpochWebViewUnity.WebViewState.WebPurchaseSuccess);
        callBackMessage.AddMessageData(key, userData);
        EpochCorePlayer.sendMessage(callBackMessage);
    }

    @Override
    public void onWebPurchaseFail()
    {
        EpochCorePlayer.sendMessage(createMessage(EpochWebViewUnity.WebViewState.WebPurchaseFail));
    }

    /**
     * Uses the same three token keys as onEpochWebSocialLogin, so only the WebViewState value
     * tells the two logins apart.
     */
    @Override
    public void onJaltaBexLoginSuccess(String idToken, String accessToken, String refreshToken)
    {
        EpochCallBackMessage callBackMessage = createMessage(EpochWebViewUnity.WebViewState.JaltaBexLogin);
        callBackMessage.AddMessageData("IDToken", idToken);
        callBackMessage.AddMessageData("AccessToken", accessToken);
        callBackMessage.AddMessageData("RefreshToken", refreshToken);
        EpochCorePlayer.sendMessage(callBackMessage);
    }

    @Override
    public void onEpochWebSocialLogin(String idToken, String accessToken, String refreshToken)
    {
        EpochCallBackMessage callBackMessage = createMessage(EpochWebViewUnity.WebViewState.EpochAuthWebSocialLogin);
        callBackMessage.AddMessageData("IDToken", idToken);
        callBackMessage.AddMessageData("AccessToken", accessToken);
        callBackMessage.AddMessageData("RefreshToken", refreshToken);
        EpochCorePlayer.sendMessage(callBackMessage);
    }
}
