// Stand-in for eightbitlab.com.blurview.BlurViewFacade (BlurView is not served here).
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

/**
 * Unlike BlurView's facade, this lacks setBlurEnabled and setOverlayColor.
 */
public interface BlurViewFacade {
    BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm);

    BlurViewFacade setBlurRadius(float radius);

    BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix);

    BlurViewFacade setFrameClearDrawable(@Nullable Drawable frameClearDrawable);
}
