/*
 * Fits content of a given source size into a container rect, keeping its aspect ratio, and applies
 * the fit to a view. resize picks the fit from the orientations of source and container and from
 * the strategy. setViewport turns the fitted contentRect into a Matrix for a TextureView or
 * ImageView, or into layout size plus translation and scale for other views. Only the size of
 * contentRect matters, since its left and top stay 0.
 */
package com.talrato.app.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talrato.app.base.ConsoleLog;

public class ViewResizer {

    public static final String TAG = "ViewResizer";
    public static final boolean DEBUG = false;
    
    public static final int STRATEGY_WIDTH_FIRST = 0;
    public static final int STRATEGY_HEIGHT_FIRST = 1;
    
    public static boolean fitHeight(Rect contentRect, Rect sourceRect, Rect maxRect) {
        contentRect.bottom = maxRect.height();
        // The new width uses integer division: a 1080x1920 source in a 1000x1000 max gives
        // 1000*1080/1920 = 562 wide, which fits.
        contentRect.right = maxRect.height() * sourceRect.width() / sourceRect.height();
        //make sure width fits maxContentWidth
        return contentRect.width() <= maxRect.width();
    }

    public static boolean fitWidth(Rect contentRect, Rect sourceRect, Rect maxRect) {
        contentRect.right = maxRect.width();
        // A 1920x1080 source in a 1000x1000 max gives a height of 1000*1080/1920 = 562.
        contentRect.bottom = maxRect.width() * sourceRect.height() / sourceRect.width();
        //make sure height fits maxContentHeight
        return contentRect.height() <= maxRect.height();
    }

    public static void resize(View content, Rect sourceRect, Rect maxRect, int strategy) {
        ConsoleLog.d(TAG, "resize { source: " + sourceRect.width() + "x" + sourceRect.height() + ", container: " + maxRect.width() + "x" + maxRect.height() + " }");
        
        // A zero dimension would make the fit methods divide by zero, so the view is left
        // unchanged.
        if ((sourceRect.width() == 0 || sourceRect.height() == 0)) return;
        
        Rect contentRect = new Rect();
        if (sourceRect.width() >= sourceRect.height()) {
            // Landscape or square source: fit the width, and fall back to the height if too tall.
            // For 1920x1080 in 1000x400, the width fit of 1000x562 is too tall, so it becomes
            // 711x400.
            if (!fitWidth(contentRect, sourceRect, maxRect)) {
                fitHeight(contentRect, sourceRect, maxRect);
            }
        } else {
            //portrait
            if (maxRect.width() < maxRect.height()) {
                //portrait container: fill it along both sides
                if (strategy == STRATEGY_WIDTH_FIRST) {
                    // The result covers the container: for 1080x1920 in 600x1200, the width fit of
                    // 600x1066 leaves a gap, so the height fit gives 675x1200, wider than the
                    // container; a width fit that overflows is kept as is.
                    if (fitWidth(contentRect, sourceRect, maxRect)) {
                        fitHeight(contentRect, sourceRect, maxRect);
                    }
                } else {
                    // The mirror case: the height fit is kept if it overflows the width, otherwise
                    // the width fit replaces it and the height overflows.
                    if (fitHeight(contentRect, sourceRect, maxRect)) {
                        fitWidth(contentRect, sourceRect, maxRect);
                    }
                }
            } else {
                //landscape or square container
                fitHeight(contentRect, sourceRect, maxRect);
            }
        }

        setViewport(content, contentRect, sourceRect, maxRect);
    }

    public static void setViewport(View content, Rect contentRect, Rect sourceRect, Rect maxRect) {
        if (content instanceof TextureView) {
            // The difference is divided as an int before it becomes a float, so (1000-711)/2 gives
            // 144; the value is negative when the content overflows.
            float translationX = (maxRect.width() - contentRect.width()) / 2;
            float translationY = (maxRect.height() - contentRect.height()) / 2;
            // The TextureView's content fills the view bounds by default, so the scale is taken
            // relative to maxRect.
            float scaleX = contentRect.width() * 1.f / maxRect.width();
            float scaleY = contentRect.height() * 1.f / maxRect.height();

            Matrix matrix = new Matrix();
            matrix.setTranslate(translationX, translationY);
            matrix.preScale(scaleX, scaleY);

            ((TextureView) content).setTransform(matrix);
        } else if (content instanceof ImageView) {
            float translationX = (maxRect.width() - contentRect.width()) / 2;
            float translationY = (maxRect.height() - contentRect.height()) / 2;
            // The image matrix maps drawable pixels, so the scale is taken relative to the source
            // size.
            float scaleX = contentRect.width() * 1.f / sourceRect.width();
            float scaleY = contentRect.height() * 1.f / sourceRect.height();

            Matrix matrix = new Matrix();
            matrix.setTranslate(translationX, translationY);
            matrix.preScale(scaleX, scaleY);

            ((ImageView) content).setImageMatrix(matrix);
        } else {
            // Other views are sized to the content directly, and this needs the view to already
            // have layout params.
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            lp.width = contentRect.width();
            lp.height = contentRect.height();
            content.setLayoutParams(lp);

            // Content that fits is neither shifted nor scaled. Overflowing content is shifted by
            // half the overflow and scaled by content over max: 675 wide in 600 gives -37 and a
            // scale of 1.125.
            float translationX = contentRect.width() <= maxRect.width() ? 0 : (maxRect.width() - contentRect.width()) / 2;
            float translationY = contentRect.height() <= maxRect.height() ? 0 : (maxRect.height() - contentRect.height()) / 2;
            float scaleX = contentRect.width() <= maxRect.width() ? 1 : contentRect.width() * 1.f / maxRect.width();
            float scaleY = contentRect.height() <= maxRect.height() ? 1 : contentRect.height() * 1.f / maxRect.height();

            content.setTranslationX(translationX);
            content.setTranslationY(translationY);
            content.setScaleX(scaleX);
            content.setScaleY(scaleY);
        }
    }

    public static void resize(View content, Rect sourceRect, Rect maxRect) {
        // By default a portrait source in a portrait container is fitted height first.
        resize(content, sourceRect, maxRect, STRATEGY_HEIGHT_FIRST);
    }
    
}
