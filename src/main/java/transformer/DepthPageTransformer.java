package transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Depth page animation: the page leaving to the left slides out, the page coming from the right
 * fades in and grows from three quarters of its size.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) {
            // off screen to the left
            view.setAlpha(0f);
        } else if (position <= 0) {
            // the default slide for the page moving left
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else if (position <= 1) {
            // fade the page out
            view.setAlpha(1 - position);
            // counteract the default slide
            view.setTranslationX(pageWidth * -position);
            // scale the page down (between MIN_SCALE and 1)
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else {
            // off screen to the right
            view.setAlpha(0f);
        }
    }
}
