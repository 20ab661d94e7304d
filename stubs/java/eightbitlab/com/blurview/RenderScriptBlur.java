// Stand-in for eightbitlab.com.blurview.RenderScriptBlur (BlurView is not served here): blurs nothing.
package eightbitlab.com.blurview;

import android.content.Context;

import androidx.annotation.Nullable;

public class RenderScriptBlur implements BlurAlgorithm {
    public RenderScriptBlur(@Nullable Context context) {
    }
}
