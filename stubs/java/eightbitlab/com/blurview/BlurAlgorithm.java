// Stand-in for eightbitlab.com.blurview.BlurAlgorithm (BlurView is not served here).
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
