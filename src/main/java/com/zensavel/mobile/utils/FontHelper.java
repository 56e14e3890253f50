package com.zensavel.mobile.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontHelper {

    /**
     * Replaces one of Typeface's static faces (such as "MONOSPACE") with the app's regular font,
     * so views whose theme names that face draw in it.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName) {
        Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, regular);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
