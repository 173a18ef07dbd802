/*
 * Releases images held by views. Each path detaches a drawable's callback and, when asked,
 * recycles the Bitmap of a BitmapDrawable. recycleViewAndChildren walks a view tree depth-first,
 * clearing backgrounds and deep-recycling image views. The ImageView helpers choose whether the
 * background and the foreground bitmap are recycled.
 */
package com.talrato.app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewRecycleHelper {
    
    public static void deepRecycleImageView(ImageView view) {
        recycleImageView(view, true, true);
    }

    public static void recycleDrawable(Drawable drawable, boolean fRecycleBitmap) {
        if (drawable == null) return;

        // With the callback cleared, the drawable no longer refers to the view it was
        // invalidating.
        drawable.setCallback(null);
        
        if (fRecycleBitmap && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // Because of the isRecycled check, a bitmap shared by two views can pass through here
            // twice.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        
    }
    
    public static void recycleImageView(ImageView view, boolean fRecycleBkg, boolean fRecycleBitmap) {
        // The drawable is recycled while the view still returns it, before setImageDrawable(null)
        // drops it.
        recycleDrawable(view.getDrawable(), fRecycleBitmap);
        
        view.setImageDrawable(null);
        
        if (fRecycleBkg) {
            // The background bitmap is recycled whenever fRecycleBkg is set, whatever
            // fRecycleBitmap says.
            recycleDrawable(view.getBackground(), true);
            view.setBackground(null);
        }
    }
    
    public static void recycleViewAndChildren(View view) {
        if (view == null) return;
        
        // Backgrounds in the tree have their bitmaps recycled, but the views keep the background
        // references.
        recycleDrawable(view.getBackground(), true);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, child = vg.getChildCount(); i < child; i++)
                recycleViewAndChildren(vg.getChildAt(i));
        } else if (view instanceof ImageView)
            deepRecycleImageView((ImageView) view);
    }


    public static void shallowRecycleImageView(ImageView view) {
        // Only the image drawable's callback is cleared and the drawable removed; no bitmap is
        // recycled and the background stays.
        recycleImageView(view, false, false);
    }

}
