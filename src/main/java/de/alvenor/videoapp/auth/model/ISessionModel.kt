package de.alvenor.videoapp.auth.model

import android.content.Context

import de.alvenor.videoapp.auth.vo.OAuthDataVo
import de.alvenor.videoapp.auth.vo.SessionVo

/**
 * Session and authentication state; sessionData, accessToken and refreshToken may return null,
 * so callers must check before use.
 */
interface ISessionModel {
    fun hasPaymentChannel(): Boolean
    fun getAuthenticationData(): OAuthDataVo
    fun setAuthenticationData(authData: OAuthDataVo)
    fun getUserId(): String
    fun getSessionId(): Int
    fun hasValidAbo(): Boolean
    fun hasValidPass(): Boolean
    fun isRefreshPossible(): Boolean
    fun isAuthenticated(): Boolean
    val sessionData: SessionVo?
    fun isGooglePaymentChannel():Boolean
    fun setSessionData(context: Context, data: SessionVo)
    fun accessToken(): String?
    fun refreshToken(): String?
    fun resetAccessToken()
    fun resetSession(context: Context)
    fun onOfflineModeStarted()
    fun useOfflineMode():Boolean
}
