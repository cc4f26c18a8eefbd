/*
 * Stateless helpers for views and text: process-unique view ids, dp conversion from the system
 * display metrics, colouring every occurrence of a substring, one-line message previews, and
 * drawing a letter avatar onto a new bitmap.
 */
package com.quadera.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Small view helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** A view id unique in this process; never one of the aapt-generated ids. */
    public static int generateViewId() {
        return View.generateViewId();
    }

    /** dp to px at the screen density; needs no Context, so static initialisers may call it. */
    public static float dpToPx(float dp) {
        // The system resources give the default display's density; for example, 16dp at density
        // 2.0 is 32px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Sets text with every occurrence of highlight drawn in color. */
    public static void setTextWithHighlight(TextView view, String text, String highlight, int color) {
        SpannableString span = new SpannableString(text);
        if (!TextUtils.isEmpty(highlight)) {
            // The search resumes after the end of each match, so matches never overlap: "aa" in
            // "aaaa" colours 0–2 and 2–4. The empty check is needed because indexOf("") would
            // match at the same index forever.
            for (int i = text.indexOf(highlight); i >= 0; i = text.indexOf(highlight, i + highlight.length()))
                span.setSpan(new ForegroundColorSpan(color), i, i + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(span);
    }

    /** One-line preview of a message: line breaks and runs of blanks become single spaces. */
    public static CharSequence toPreviewText(Spanned text) {
        // For example, "Hi\n  there " becomes "Hi there". Only the string is kept, so any spans in
        // the message are dropped.
        return text == null ? "" : text.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * A square avatar: the html colour (grey when unparseable) with the first letter of label in
     * white; suffix is appended to that letter.
     */
    public static Bitmap createAvatarBitmap(String htmlColor, String label, String suffix, int sizePx) {
        // Sizes are clamped to at least 1 because createBitmap rejects zero or negative
        // dimensions. Text placement still uses the unclamped sizePx.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, sizePx), Math.max(1, sizePx), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int color;
        try {
            color = Color.parseColor(htmlColor);
        } catch (RuntimeException e) {
            color = Color.GRAY;
        }
        canvas.drawColor(color);
        // Label "bob" with suffix "2" draws "B2". An empty or null label draws only the suffix.
        String letter = (TextUtils.isEmpty(label) ? "" : label.substring(0, 1).toUpperCase()) + (suffix == null ? "" : suffix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(sizePx / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent+ascent lowers the baseline until the
        // glyphs' vertical middle sits at the bitmap's centre.
        canvas.drawText(letter, sizePx / 2f, sizePx / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
