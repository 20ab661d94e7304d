/*
 * Loads app configuration from Firestore and Firebase Remote Config and exposes it through
 * IConfigurationsModel. setup starts four independent loads: asset base URLs, offer variants, GDPR
 * categories and remote-config kill switches. It completes its own task once all four have
 * finished. Each loader records failures to Crashlytics and still resolves with "failure" rather
 * than an error. Loaders write into mutable fields that the getters read, so reads before setup
 * finishes return fallbacks: no offers, an empty GDPR list, the resource base URL, and kill
 * switches left true.
 */
package de.alvenor.videoapp.global.model.firestore

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreGdprVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreOfferVO
import de.alvenor.videoapp.global.services.firestore.IFirestoreService

import org.koin.java.KoinJavaComponent.inject

class FirestoreConfigurationsModel : IConfigurationsModel {

    private val globalContext: Context by inject(Context::class.java)
    /**
     * Resolved once, on first access: if assetBaseUrl is read before setup has stored
     * localizedContext, globalContext is kept for good.
     */
    private val context: Context by lazy {
        localizedContext ?: globalContext
    }
    private var localizedContext: Context? = null

    companion object {
        private const val GLOBAL_CONFIG_FETCH_TIME_SECONDS = 43200L
    }

    private var assetBaseUrls: List<String>? = null
    /**
     * Takes the first entry of the Firestore base_url list; a null or empty list or a blank first
     * entry falls back to the baseUrl string resource with "/uploads" appended.
     */
    override val assetBaseUrl: String get() {
        var baseUrl = assetBaseUrls?.firstOrNull()
        if (baseUrl.isNullOrBlank()) {
            baseUrl = context.getString(R.string.baseUrl) + "/uploads"
        }
        return baseUrl
    }

    /**
     * Looks up the variant whose Firestore document id is "default"; null until loadOffer has
     * stored one.
     */
    override val defaultOfferVO: FirestoreOfferVO? get() =
        offers["default"]

    override val discountOfferVO: FirestoreOfferVO? get() =
        offers["discount"]

    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
    private val firestore: IFirestoreService by inject(IFirestoreService::class.java)

    /**
     * Keyed by variant document id; entries are added or replaced but never removed, so a repeated
     * setup keeps variants missing from the newer fetch.
     */
    private val offers: HashMap<String, FirestoreOfferVO> = hashMapOf()

    private var gdprs: List<FirestoreGdprVO> = emptyList()
    override val gdprForestoreVOs get(): List<FirestoreGdprVO> = gdprs


    /**
     * Start true so the features count as enabled until a fetch succeeds; afterwards each holds
     * the remote boolean, whose in-app default is false.
     */
    var trialBannerKillSwitchIsOff = true
    var promptBannerKillSwitchIsOff = true
    var winterAnimationKillSwitchIsOff = true

    /**
     * Stores the given context for resource lookups, then runs all loads in parallel; the returned
     * task finishes only after every load has settled.
     */
    override fun setup(context: Context): Task<Any> {
        localizedContext = context
        val task = TaskCompletionSource<Any>()

        val tasks = ArrayList<Task<Any>>().apply {
            add(loadAssetBaseUrls())
            add(loadOffer())
            add(loadGdpr())
            add(fetchFlagsFromFirebaseRemoteConfig())
        }

        // The loaders only ever set results, so the outer task normally resolves instead of
        // erroring, even when individual loads failed.
        Task.whenAll(tasks).continueWithTask {
            if (it.isFaulted)   task.trySetError(it.error)
            else                task.trySetResult(it.result)
            return@continueWithTask it
        }

        return task.task
    }

    private fun fetchFlagsFromFirebaseRemoteConfig(): Task<Any> {
        val tcs = TaskCompletionSource<Any>()
        
        //get access to remote config object
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        //The values will only be fetched every 12 hours
        val periodFetch = GLOBAL_CONFIG_FETCH_TIME_SECONDS

        //adds custom configuration with the minimum fetch interval
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(periodFetch)
            .build()
        // Not awaited; only setDefaultsAsync is chained before the fetch.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)

        //set the default kill switch values to be active
        val mapDefaults = mapOf(
            "trial_banner_visible" to false,
            "winter_animation_visible" to false,
            "purchase_prompt_banner_visible" to false
        )

        // Set hard-coded in-app defaults
        mFirebaseRemoteConfig.setDefaultsAsync(mapDefaults).continueWith {
            //fetch the newest values from firebase console and activate them
            mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    //override kill switch values based on firebase values
                    trialBannerKillSwitchIsOff = mFirebaseRemoteConfig.getBoolean("trial_banner_visible")
                    // The prompt flag reads purchase_prompt_banner_visible, not a key matching the
                    // field name.
                    promptBannerKillSwitchIsOff = mFirebaseRemoteConfig.getBoolean("purchase_prompt_banner_visible")
                    winterAnimationKillSwitchIsOff = mFirebaseRemoteConfig.getBoolean("winter_animation_visible")
                    // continueWith runs whether or not setting the defaults succeeded, so the
                    // fetch is always attempted.
                    tcs.trySetResult("success")
                } else {
                    task.exception?.let {
                        crashlytics.recordException(it)
                    }
                    // The kill switches keep their previous values, which are true on the first
                    // run.
                    tcs.trySetResult("failure")
                }
            }
        }
        return tcs.task
    }

    private fun loadAssetBaseUrls(): Task<Any> {
        val task = TaskCompletionSource<Any>()
        firestore.root
            .collection("configuration")
            .document("assets")
            .get()
            .addOnSuccessListener {
                // A missing document, missing field or non-list value leaves assetBaseUrls null,
                // so assetBaseUrl uses the resource fallback.
                assetBaseUrls = it.data?.get("base_url") as? List<String>
                task.trySetResult("success")
            }.addOnFailureListener {
                crashlytics.recordException(it)
                task.trySetResult("failure")
            }
        return task.task
    }

    private fun loadOffer(): Task<Any> {
        val task = TaskCompletionSource<Any>()

        firestore.root
            .collection("configuration")
            .document("offer")
            .collection("variants")
            .get()
            .addOnSuccessListener { it ->
                val documents = it.documents
                documents.forEach {
                    // Variant documents without data are skipped and produce no offer entry.
                    val data = it.data ?: return@forEach
                    // Reads assetBaseUrl now; loadAssetBaseUrls runs concurrently, so if it has
                    // not finished, the offer is built with the fallback URL.
                    val offerVO = FirestoreOfferVO(it.id, data, assetBaseUrl)
                    offers[it.id] = offerVO
                }
                task.trySetResult("success")
            }.addOnFailureListener {
                crashlytics.recordException(it)
                task.trySetResult("failure")
            }
        return task.task
    }

    private fun loadGdpr(): Task<Any> {
        val task = TaskCompletionSource<Any>()

        firestore.root
            .collection("configuration")
            .document("gdpr")
            .collection("categories")
            .whereEqualTo("user_editable", true)
            .orderBy("position")
            .get()
            .addOnSuccessListener { querySnapshot ->
                val tempList = mutableListOf<FirestoreGdprVO>()
                // The query keeps only user_editable categories sorted by position; documents that
                // toObject cannot map are dropped.
                querySnapshot.documents.forEach {
                    if (it.data != null) {
                        val gdprVO = it.toObject(FirestoreGdprVO::class.java)
                        if (gdprVO != null) {
                            tempList.add(gdprVO)
                        }
                    }
                }
                // Replaced as a whole list, so readers never see a half-filled one.
                gdprs = tempList
                task.trySetResult("success")
            }
            .addOnFailureListener {
                crashlytics.recordException(it)
                task.trySetResult("failure")
            }
        return task.task
    }

}
