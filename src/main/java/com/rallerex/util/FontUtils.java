/*
 * Walks a view tree depth-first and gives every TextView the bundled asset font, keeping each
 * view's own style. Subclasses such as Button count as TextViews. ViewGroups are only descended
 * into. The Typeface is loaded once and cached in a static field shared by all calls.
 */
package com.rallerex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Applies the app's font (assets/fonts/DejaVuSans.ttf) to every TextView in a view tree.
 */
public class FontUtils {

    private static final String FONT_PATH = "fonts/DejaVuSans.ttf";

    private static Typeface typeface;

    public static void setCustomFont(Context context, View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface current = textView.getTypeface();
            // Keeps the view's bold or italic style, and uses NORMAL when the view has no typeface
            // yet.
            textView.setTypeface(getTypeface(context), current != null ? current.getStyle() : Typeface.NORMAL);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setCustomFont(context, group.getChildAt(i));
            }
        }
    }

    /**
     * synchronized so that concurrent first calls load the font only once. The application
     * context's assets are used so the cache keeps no activity alive.
     */
    private static synchronized Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return typeface;
    }
}
