/*
 * Keeps the signed-in user's OAuth tokens and session record in memory and mirrors them into
 * encoded persistent storage, so a new instance restores them. On construction it first moves any
 * plain-text values to the encoded keys, then loads tokens and the session JSON. Setting or
 * resetting the session persists it, posts a SessionModelEvent UPDATE, and starts or removes a
 * Firestore listener on the user's order document. Offline mode is decided from connectivity,
 * session and token state; once started, the model subscribes to connectivity events until a
 * connection returns.
 */
package de.alvenor.videoapp.auth.model

import android.content.Context
import android.util.Log

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import de.alvenor.videoapp.global.services.ApiRequestService
import de.telbenor.events.ConnectivityChangedEvent
import de.telbenor.gson.GsonDateFormatAdapter
import de.telbenor.models.ConnectivityModel
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.auth.vo.OAuthDataVo
import de.alvenor.videoapp.auth.vo.SessionVo
import de.alvenor.videoapp.global.command.auth.EndOfflineModeCommand
import de.alvenor.videoapp.global.command.user.RefreshUserDataCommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.CrashlyticsLogger
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager

import java.util.Calendar
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.java.KoinJavaComponent.get
import org.koin.java.KoinJavaComponent.inject

class SessionModel : ISessionModel {

    companion object {

        @JvmField
        var clientId: String = "YOUR_OAUTH_CLIENT_ID"
    }

    /**
     * Legacy plain-text keys; they are read only by the migration step, which clears them after
     * copying their values to the encoded keys below.
     */
    private val REFRESH_TOKEN_KEY = "ye_refreshToken"
    private val ACCESS_TOKEN_KEY = "ye_accessToken"
    private val SESSION_TOKEN_KEY = "ye_sessionToken"
    private val REFRESH_TOKEN_KEY_ENCODED = "ye_refreshToken_enc"
    private val ACCESS_TOKEN_KEY_ENCODED = "ye_accessToken_enc"
    private val SESSION_TOKEN_KEY_ENCODED = "ye_sessionToken_enc"

    /**
     * inject returns a Lazy, so these dependencies are resolved on first .value access; the get
     * calls below resolve during construction instead.
     */
    private val mPersistentDataUtil = inject<PersistentDataUtil>(PersistentDataUtil::class.java)
    private val mConnectivityModel = inject<IConnectivityModel>(IConnectivityModel::class.java)
    private val mInternationalisationManager: InternationalizationManager by inject(InternationalizationManager::class.java)
    private val fService: IFirestoreService = get(IFirestoreService::class.java)
    private val mApiRequestService: IApiRequestService = get(IApiRequestService::class.java)

    private var mOAuthDataVo: OAuthDataVo
    private var mSessionVo: SessionVo?
    private var userOrderListener: ListenerRegistration? = null

    /**
     * Carries no data beyond its type; subscribers re-read the model's getters after receiving it.
     */
    class SessionModelEvent(val type: Type) {

        enum class Type {
            UPDATE
        }

        companion object {

            fun dispatchUpdate() {
                // Any exception from posting is swallowed so that session changes never fail
                // because of the event bus.
                try {
                    EventBus.getDefault().post(SessionModelEvent(Type.UPDATE))
                } catch (e: Exception) {
                    // posting failures are ignored
                }

            }
        }
    }

    override fun getAuthenticationData(): OAuthDataVo = mOAuthDataVo

    override fun setAuthenticationData(data: OAuthDataVo) {
        mOAuthDataVo = data
        // Both tokens are written through the encoding store on every call, including null or
        // empty values, so storage always matches the in-memory object.
        mPersistentDataUtil.value.storeStringWithKeyEncoded(mOAuthDataVo.refreshToken, REFRESH_TOKEN_KEY_ENCODED)
        mPersistentDataUtil.value.storeStringWithKeyEncoded(mOAuthDataVo.accessToken, ACCESS_TOKEN_KEY_ENCODED)
        Log.d("SessionModel", "setAuthenticationData(): refresh token: " + maskToken(mOAuthDataVo.refreshToken) + ", access token: " + maskToken(mOAuthDataVo.accessToken))
    }

    private fun resetSessionData(context: Context?) {
        mSessionVo = null
        // Storing null under the encoded key removes the persisted session, so the next
        // construction loads no session.
        mPersistentDataUtil.value.storeStringWithKeyEncoded(null, SESSION_TOKEN_KEY_ENCODED)
        // remove saved preferred locale
        mInternationalisationManager.clearUserPreferredLocale(context)
        SessionModelEvent.dispatchUpdate()
        // The order listener is tied to the old session's userId and must not outlive it.
        removeListeningUserOrder()
    }

    override fun getSessionData(): SessionVo? =
        mSessionVo

    override fun setSessionData(context: Context, data: SessionVo) {
        mSessionVo = data
        // The same Date adapter is used when reading in init, so dates written here parse back
        // identically.
        val gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonDateFormatAdapter()).create()
        val json = gson.toJson(mSessionVo)
        mPersistentDataUtil.value.storeStringWithKeyEncoded(json, SESSION_TOKEN_KEY_ENCODED)
        // store date of authorization
        mPersistentDataUtil.value.storeLongWithKey(Calendar.getInstance().timeInMillis, "ye_last_login_time")

        // Does nothing if a listener already exists, so a second setSessionData call keeps the
        // listener of the first session.
        startListeningUserOrder(context)

        SessionModelEvent.dispatchUpdate()
    }

    override fun getSessionId(): Int {
        // the hash of the e-mail serves as session id
        return if (mSessionVo != null && mSessionVo!!.email != null) mSessionVo!!.email.hashCode() else -1
    }

    init {
        // Must exist before migration and loading because both paths assign into it.
        mOAuthDataVo = OAuthDataVo()

        // Runs before the loads below so that values still under the plain-text keys are found
        // under the encoded keys.
        storeStringsEncodedIfAvailableInPlainTest()

        mOAuthDataVo.refreshToken = mPersistentDataUtil.value.loadStringForKeyDecoded(REFRESH_TOKEN_KEY_ENCODED)
        mOAuthDataVo.accessToken = mPersistentDataUtil.value.loadStringForKeyDecoded(ACCESS_TOKEN_KEY_ENCODED)

        var sessionVo: SessionVo? = null
        try {
            val gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonDateFormatAdapter()).create()
            val json = mPersistentDataUtil.value.loadStringForKeyDecoded(SESSION_TOKEN_KEY_ENCODED)
            // Gson returns null for a null string, so a missing entry leaves the session null;
            // malformed JSON is caught and also leaves it null.
            sessionVo = gson.fromJson(json, SessionVo::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }

        mSessionVo = sessionVo
        Log.d("SessionModel", "init: refresh token: " + maskToken(mOAuthDataVo.refreshToken) + ", accesstoken: " + maskToken(mOAuthDataVo.accessToken))

    }

    // hides token values in log output, null and the string "null" stay visible
    private fun maskToken(token: String?): String? = if (token == null || "null" == token) token else "***"

    /**
     * A token that is null, blank or the literal text "null" counts as absent; resetAccessToken
     * stores "" and so makes this false.
     */
    override fun isAuthenticated(): Boolean =
        !(mOAuthDataVo.accessToken == null || mOAuthDataVo.accessToken!!.isBlank()) && "null" != mOAuthDataVo.accessToken


    override fun isRefreshPossible(): Boolean =
        !(mOAuthDataVo.refreshToken == null || mOAuthDataVo.refreshToken!!.isBlank()) && "null" != mOAuthDataVo.refreshToken

    override fun useOfflineMode(): Boolean {
        // Offline mode needs all three: no connection, a loaded session and a usable access token.
        val useOfflineMode = !mConnectivityModel.value.isConnected && mSessionVo != null && isAuthenticated

        if (useOfflineMode) {
            val now = Calendar.getInstance().timeInMillis
            val lastLogin = mPersistentDataUtil.value.loadLongForKey("ye_last_login_time")
            // check if permitted time range for offline work was exceeded
            if (now - lastLogin > 2592000L) {
                return false
            }
        }

        return useOfflineMode
    }

    override fun accessToken(): String? {
        return mOAuthDataVo.accessToken
    }

    override fun refreshToken(): String? {
        return mOAuthDataVo.refreshToken
    }

    private fun deleteOrderListener() {
        mApiRequestService.request(Constants.APIPath.UserOrderListener.path(), ApiRequestService.Method.DELETE, null)
    }

    private fun startListeningUserOrder(context: Context) {
        // Guards against registering a second snapshot listener for the same model.
        if (userOrderListener != null) return
        if (mSessionVo == null) return

        val model = this

        userOrderListener = fService.root
                .collection("user_order_listener")
                .document(mSessionVo!!.userId!!)
                .addSnapshotListener { documentSnapshot: DocumentSnapshot?, firebaseFirestoreException: FirebaseFirestoreException? ->
                    if (documentSnapshot != null) {
                        val data = documentSnapshot.data
                        // Any snapshot whose document has a non-null "id" field triggers both
                        // steps: the server-side listener entry is deleted through the API, then
                        // user data is refreshed.
                        if (data != null && data["id"] != null) {
                            model.deleteOrderListener()
                            model.updateUserData(context)
                        }
                    }
                    // Errors are only printed; the registration stays in place.
                    if (firebaseFirestoreException != null)
                        firebaseFirestoreException.printStackTrace()
                }
    }

    private fun removeListeningUserOrder() {
        userOrderListener?.remove()
        userOrderListener = null
    }

    override fun resetAccessToken() {
        mOAuthDataVo.accessToken = ""
        // Goes through setAuthenticationData, so the empty access token is also persisted while
        // the refresh token is kept.
        authenticationData = mOAuthDataVo
        Log.d("SessionModel", "resetAccessToken!")
    }

    private fun updateUserData(context: Context) {
        RefreshUserDataCommand(context).execute()
    }

    override fun resetSession(context: Context?) {
        mOAuthDataVo.refreshToken = null
        mOAuthDataVo.accessToken = null
        // Persists both tokens as null before clearing the session, so a later construction starts
        // unauthenticated.
        authenticationData = mOAuthDataVo
        resetSessionData(context)
        Log.d("SessionModel", "session reset!")
    }

    override fun hasValidAbo(): Boolean {
        // Requires canStreamAllVideos to be true and a pass that has not expired.
        return mSessionVo != null && mSessionVo!!.canStreamAllVideos != null && mSessionVo!!.canStreamAllVideos!! && hasValidPass()
    }

    override fun hasValidPass(): Boolean {
        // The pass is valid only while its expiry instant lies strictly after the current time.
        return mSessionVo != null && mSessionVo!!.passExpiresAt != null && mSessionVo!!.passExpiresAt!!.time > System.currentTimeMillis()
    }

    override fun hasPaymentChannel(): Boolean {
        return mSessionVo != null && mSessionVo!!.passPaymentChannel != null
    }

    override fun isGooglePaymentChannel(): Boolean =
        mSessionVo != null && mSessionVo!!.passPaymentChannel != null &&
                mSessionVo!!.passPaymentChannel == Constants.PassPaymentChannel.Google


    override fun onOfflineModeStarted() {
        // Checking first makes repeated calls register the model only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectivityChanged(event: ConnectivityChangedEvent) {
        if (event.connectivityState != ConnectivityModel.ConnectivityState.NotConnected) {
            // Any state other than NotConnected ends offline mode, and unregistering first ensures
            // the command runs once per offline period.
            EventBus.getDefault().unregister(this)
            val command = EndOfflineModeCommand(event.context)
            command.execute()
        }
    }

    override fun getUserId(): String? =
        if (mSessionVo != null) mSessionVo!!.userId else null

    /**
     * If stored data is available in plain text (without our own String encoding/decoding),
     * it is overwritten with the encoded data.
     */
    private fun storeStringsEncodedIfAvailableInPlainTest() {
        // Plain-text values, read through the unencoded accessors.
        var refreshToken = mPersistentDataUtil.value.loadStringForKey(REFRESH_TOKEN_KEY)
        var accessToken = mPersistentDataUtil.value.loadStringForKey(ACCESS_TOKEN_KEY)
        var sessionToken = mPersistentDataUtil.value.loadStringForKey(SESSION_TOKEN_KEY)

        // Current encoded values, captured before any writes below, so the final "null" check sees
        // the state from before migration.
        val refreshTokenDecoded = mPersistentDataUtil.value.loadStringForKeyDecoded(REFRESH_TOKEN_KEY_ENCODED)
        val accessTokenDecoded = mPersistentDataUtil.value.loadStringForKeyDecoded(ACCESS_TOKEN_KEY_ENCODED)
        val sessionTokenDecoded = mPersistentDataUtil.value.loadStringForKeyDecoded(SESSION_TOKEN_KEY_ENCODED)

        // Migrates only when a plain value exists and the encoded slot is empty; for example plain
        // "abc" with a blank encoded value leaves the plain key cleared and "abc" stored encoded.
        if (refreshToken != null && !refreshToken.isBlank()) {
            if (refreshTokenDecoded == null || refreshTokenDecoded.isBlank()) {

                var error: String? = null
                // A stored literal "null" is migrated as a real null and reported at once instead
                // of only being logged.
                if ("null" == refreshToken) {
                    refreshToken = null
                    error = "-stored sessionToken was a string null!"
                }

                mPersistentDataUtil.value.storeStringWithKey(null, REFRESH_TOKEN_KEY)
                mPersistentDataUtil.value.storeStringWithKeyEncoded(refreshToken, REFRESH_TOKEN_KEY_ENCODED)

                val message = "---------SessionModel::storeStringsEncodedIfAvailableInPlainTest() - REFRESH_TOKEN_KEY -> Done." + error
                if (error == null) {
                    CrashlyticsLogger.log("MigrationWork", message)
                } else {
                    CrashlyticsLogger.reportToCrashlyticsNow("MigrationWork", message, userId)
                }
            }
        }

        if (accessToken != null && !accessToken.isBlank()) {
            if (accessTokenDecoded == null || accessTokenDecoded.isBlank()) {

                var error: String? = null
                if ("null" == accessToken) {
                    accessToken = null
                    error = "-stored sessionToken was a string null!"
                }

                mPersistentDataUtil.value.storeStringWithKey(null, ACCESS_TOKEN_KEY)
                mPersistentDataUtil.value.storeStringWithKeyEncoded(accessToken, ACCESS_TOKEN_KEY_ENCODED)
                val message = "---------SessionModel::storeStringsEncodedIfAvailableInPlainTest() - ACCESS_TOKEN_KEY -> Done." + error
                if (error == null) {
                    CrashlyticsLogger.log("MigrationWork", message)
                } else {
                    CrashlyticsLogger.reportToCrashlyticsNow("MigrationWork", message, userId)
                }
            }
        }

        if (sessionToken != null && !sessionToken.isBlank()) {
            if (sessionTokenDecoded == null || sessionTokenDecoded.isBlank()) {

                var error: String? = null
                if ("null" == sessionToken) {
                    sessionToken = null
                    error = "-stored sessionToken was a string null!"
                }

                mPersistentDataUtil.value.storeStringWithKey(null, SESSION_TOKEN_KEY)
                mPersistentDataUtil.value.storeStringWithKeyEncoded(sessionToken, SESSION_TOKEN_KEY_ENCODED)
                val message = "---------SessionModel::storeStringsEncodedIfAvailableInPlainTest() - SESSION_TOKEN_KEY -> Done." + error
                if (error == null) {
                    CrashlyticsLogger.log("MigrationWork", message)
                } else {
                    CrashlyticsLogger.reportToCrashlyticsNow("MigrationWork", message, userId)
                }
            }
        }


        // Encoded values that decode to the literal text "null" are cleared separately from the
        // migration above and reported.
        if ("null" == refreshTokenDecoded || "null" == accessTokenDecoded || "null" == sessionTokenDecoded) {

            if ("null" == refreshTokenDecoded) { mPersistentDataUtil.value.storeStringWithKeyEncoded(null, REFRESH_TOKEN_KEY_ENCODED) }
            if ("null" == accessTokenDecoded) { mPersistentDataUtil.value.storeStringWithKeyEncoded(null, ACCESS_TOKEN_KEY_ENCODED) }
            if ("null" == sessionTokenDecoded) { mPersistentDataUtil.value.storeStringWithKeyEncoded(null, SESSION_TOKEN_KEY_ENCODED) }

            val message = "refreshTokenDecoded=${maskToken(refreshTokenDecoded)}, accessTokenDecoded=${maskToken(accessTokenDecoded)}, sessionTokenDecoded=${maskToken(sessionTokenDecoded)}"
            CrashlyticsLogger.reportToCrashlyticsNow("MigrationWork", message, userId)
        }

    }

}
