package com.belrazo.mepwl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.callback.Callback;


/** What the tests read off a screen: views by type or text, the texts a view shows; and a callback that keeps a result. */
public final class Views {
    private Views() {
    }

    /** The first view of {@code type} in {@code v}'s tree, or null. */
    public static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every view of {@code type} in {@code v}'s tree. */
    public static List<View> all(View v, Class<? extends View> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The texts of every TextView in {@code v}'s tree, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(String.valueOf(((TextView) v).getText()));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The texts of every TextView in {@code v}'s tree, each followed by '|'. */
    public static String text(View v) {
        StringBuilder out = new StringBuilder();
        for (String t : texts(v)) out.append(t).append('|');
        return out.toString();
    }

    /** The row of the list whose texts hold {@code text}, scrolled into view; null if none. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRunner.run(100);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && text(h.itemView).contains(text)) return h.itemView;
        }
        return null;
    }

    /** The first TextView on screen in {@code v}'s tree whose text holds {@code text}, or null. */
    public static TextView withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && String.valueOf(((TextView) v).getText()).contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the window shows {@code v}: hiding it changes the window's picture, so no view lying over it covers it
     *  (the test needs {@code @GraphicsMode(NATIVE)}: without it nothing is drawn). */
    public static boolean seen(View v) {
        android.graphics.Bitmap with = picture(v.getRootView());
        int visibility = v.getVisibility();
        v.setVisibility(View.INVISIBLE);
        android.graphics.Bitmap without = picture(v.getRootView());
        v.setVisibility(visibility);
        return v.isShown() && !with.sameAs(without);
    }

    private static android.graphics.Bitmap picture(View root) {
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bm));
        return bm;
    }

    /** The title a toolbar shows: the texts on screen in it outside its menu, each shown whole (not cut off). */
    public static String title(View toolbar) {
        StringBuilder out = new StringBuilder();
        for (View v : all(toolbar, TextView.class)) {
            TextView t = (TextView) v;
            if (!t.isShown() || t.getText().length() == 0 || t.getParent() instanceof androidx.appcompat.widget.ActionMenuView) continue;
            android.text.Layout l = t.getLayout();
            if (l != null && l.getEllipsisCount(l.getLineCount() - 1) > 0) throw new AssertionError("title cut off: " + t.getText());
            out.append(out.length() > 0 ? "|" : "").append(t.getText());
        }
        return out.toString();
    }

    /** Measures and lays out {@code v} at a phone screen's size, so that a list binds its rows. */
    public static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** A callback that keeps what the app hands back and fails the test on an error. */
    public static <T> Callback<T> keep(AtomicReference<T> into) {
        return new Callback<T>() {
            @Override
            public void onCompleted(T t) {
                into.set(t);
            }

            @Override
            public void onError(int error, String errorMsg) {
                throw new AssertionError(error + " " + errorMsg);
            }
        };
    }
}
