package de.alvenor.videoapp.global.command.user;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import de.alvenor.videoapp.auth.model.ISessionModel;
import de.alvenor.videoapp.global.command.ACommand;
import de.alvenor.videoapp.global.helper.Constants;
import de.alvenor.videoapp.global.model.IVideosModel;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO;
import de.alvenor.videoapp.global.services.ApiRequestService;
import de.alvenor.videoapp.global.services.IApiRequestService;

import org.koin.java.KoinJavaComponent;

/**
 * <p>
 * This Command toggles the Favorite Status of a given {@link FirestoreVideoVO}.
 * </p>
 * <p>
 * It also encapsulates the error handling for toggling the favorite status
 * </p>
 */
public class ToggleFavoriteStatusCommand extends ACommand {

    private final FirestoreVideoVO _videoVo;

    private final ISessionModel mSessionModel;
    private final IApiRequestService mApiRequestService;
    private final IVideosModel mVideosModel;

    /**
     * Dependencies are looked up from Koin at construction time, so Koin must already be started.
     */
    public ToggleFavoriteStatusCommand(final FirestoreVideoVO videoVo) {
        mApiRequestService = (IApiRequestService) KoinJavaComponent.get(IApiRequestService.class);
        mSessionModel = (ISessionModel) KoinJavaComponent.get(ISessionModel.class);
        mVideosModel = (IVideosModel) KoinJavaComponent.get(IVideosModel.class);

        _videoVo = videoVo;
    }

    /**
     * Executes the logic to toggle the favorite status of a video. This also includes the ApiCall.
     *
     * @return A Task containing a String, or null in offline mode
     */
    @Override
    public Task<String> execute() {
        // The endpoint follows the current flag: a favorite is removed, anything else is added.
        final String apiPath = _videoVo.isFavorite() ? Constants.APIPath.FavoritesRemove.path(_videoVo.getVideoId()) : Constants.APIPath.FavoritesAdd.path(_videoVo.getVideoId());

        // prevent api calls while being in offline mode
        if (mSessionModel.useOfflineMode()) {
            // Callers get a null Task in offline mode, not a faulted one, and must check for it.
            Log.v("PREVENT_API_CALLS", "Favorites not supported in offline-mode");

            return null;
        }

        return mApiRequestService.request(apiPath, ApiRequestService.Method.POST).continueWithTask(task -> {
            // On failure the flag and the favorites model stay untouched, and the error is passed
            // on in a new task.
            if (task.isFaulted()) {
                Exception error = task.getError();
                TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
                tcs.setError(error);

                return tcs.getTask();
            }

            // toggle isFavourite VO
            _videoVo.setIsFavourite(!_videoVo.isFavorite());

            // add / remove video from favorites model
            if (_videoVo.isFavorite()) {
                // The flag was flipped just above, so true here means the video was just added.
                mVideosModel.onAddedToFavorites(_videoVo);
            } else {
                mVideosModel.onRemovedFromFavorites(_videoVo);
            }

            // Returns the request's own task, so its result is the API response, not the new
            // favorite state.
            return task;
        });
    }

}
