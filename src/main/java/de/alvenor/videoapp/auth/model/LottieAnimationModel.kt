/*
 * Loads two Lottie animations from raw resources in parallel and caches them on a singleton. setup
 * stores the Context, starts both loads, and returns a task that completes once both have
 * finished. If either load fails, that task fails too. Callers then read the cached compositions
 * through the properties or the getter functions.
 */
package de.alvenor.videoapp.auth.model

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory

import de.alvenor.videoapp.R

private const val TAG: String = "LottieAnimationModel"

object LottieAnimationModel : ILottieAnimationModel {

    /**
     * Set only by setup, and both loaders read it, so calling a loader before setup would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    /**
     * Stays null until the wave load succeeds.
     */
    @get:JvmName("waveComposition") var waveComposition: LottieComposition? = null
    @get:JvmName("loaderComposition") var loaderComposition: LottieComposition? = null
    @get:JvmName("waveFrame") var waveFrame:Int = 0

    // The same values in the function form some callers use
    fun getWaveComposition() = waveComposition
    fun getLoaderComposition() = loaderComposition
    fun getWaveFrame() = waveFrame

    override fun setup(context: Context): Task<Any> {
        mContext = context
        val tcs = TaskCompletionSource<Any>()

            Task.whenAll(listOf(
                loadWave(),
                loadLoaderAni()))
            .continueWithTask {
                // whenAll faults if either load faults, so one missing animation fails the whole
                // setup.
                if(it.isFaulted) {
                    tcs.trySetError(it.error)
                    Log.d(TAG,"error!")
                } else {
                    Log.d(TAG,"init done successfully")
                    // whenAll yields a Task<Void>, so callers receive a null result, not the
                    // compositions.
                    tcs.trySetResult(it.result)
                }
                it
            }
        return tcs.task
    }

    private fun loadWave(): Task<Any> {
        val tcs = TaskCompletionSource<Any>()

        LottieCompositionFactory.fromRawRes(mContext, R.raw.ye_lottie_wave)
            .addListener { composition ->
                this.waveComposition = composition
                tcs.trySetResult(composition)

            }
            .addFailureListener { throwable ->
                tcs.trySetError(
                    Exception("Could not load composition", throwable)
                )
            }

        return tcs.task
    }



    /**
     * Works like loadWave but fills loaderComposition instead.
     */
    private fun loadLoaderAni(): Task<Any> {
        val tcs = TaskCompletionSource<Any>()

        LottieCompositionFactory.fromRawRes(mContext, R.raw.ye_lottie_loader)
            .addListener { composition ->
                this.loaderComposition = composition
                tcs.trySetResult(composition)

            }
            .addFailureListener { throwable ->
                tcs.trySetError(
                    Exception("Could not load composition", throwable)
                )
            }

        return tcs.task
    }

}
