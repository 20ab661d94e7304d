package de.alvenor.videoapp.auth.model;

import android.content.Context;

import de.alvenor.videoapp.auth.vo.OAuthDataVo;
import de.alvenor.videoapp.auth.vo.SessionVo;

/**
 * Session and authentication state; getSessionData, accessToken and refreshToken may return null,
 * so callers must check before use. Declared in Java so that Kotlin callers may use the getters
 * both as functions and as properties.
 */
public interface ISessionModel {
    boolean hasPaymentChannel();
    OAuthDataVo getAuthenticationData();
    void setAuthenticationData(OAuthDataVo authData);
    String getUserId();
    int getSessionId();
    boolean hasValidAbo();
    boolean hasValidPass();
    boolean isRefreshPossible();
    boolean isAuthenticated();
    SessionVo getSessionData();
    boolean isGooglePaymentChannel();
    void setSessionData(Context context, SessionVo data);
    String accessToken();
    String refreshToken();
    void resetAccessToken();
    void resetSession(Context context);
    void onOfflineModeStarted();
    boolean useOfflineMode();
}
