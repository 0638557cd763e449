package com.obnenix.general;

import android.view.View;

import java.lang.reflect.Field;

public class OnClickListenerUtil {
    /** @return the click listener set on the view (as TabWidget sets one on each tab), or null */
    public static View.OnClickListener getOnClickListener(View view) {
        try {
            Field listenerInfoField = View.class.getDeclaredField("mListenerInfo");
            listenerInfoField.setAccessible(true);
            Object listenerInfo = listenerInfoField.get(view);
            if (listenerInfo == null) {
                return null;
            }
            Field clickListenerField = listenerInfo.getClass().getDeclaredField("mOnClickListener");
            clickListenerField.setAccessible(true);
            return (View.OnClickListener) clickListenerField.get(listenerInfo);
        } catch (Exception e) {
            return null;
        }
    }
}
