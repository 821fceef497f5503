/*
 * Builds a focusable rounded button from three stacked full-size layers: a dark background with a
 * white border, a translucent red overlay shown only while focused, and a centered title. Gaining
 * focus scales the whole view to 106 percent over 120 ms and reveals the overlay; losing focus
 * reverses both. Pressing the D-pad center or Enter key calls performClick, so remote presses and
 * touch clicks run the same click listener.
 */
package com.quavonor.launchertvboxsafe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class FocusButtonView extends FrameLayout {
    private final SafeTextView title;
    private final View focusOverlay;

    public FocusButtonView(Context ctx, String text) {
        super(ctx);
        setFocusable(true);
        setFocusableInTouchMode(true);

        View bg = new View(ctx);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.parseColor("#0F0F0F"));
        gd.setCornerRadius(dp(28));
        gd.setStroke(dp(3), Color.WHITE);
        bg.setBackgroundDrawable(gd);
        addView(bg, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        View red = new View(ctx);
        GradientDrawable gr = new GradientDrawable();
        gr.setShape(GradientDrawable.RECTANGLE);
        gr.setCornerRadius(dp(28));
        gr.setColor(Color.parseColor("#66FF0000"));
        red.setBackgroundDrawable(gr);
        red.setVisibility(View.INVISIBLE);
        // Added between the background and the title, so it tints the background while the text is
        // still drawn above it.
        addView(red, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        focusOverlay = red;

        title = new SafeTextView(ctx);
        title.setText(text == null ? "" : text);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        int p = dp(14);
        setPadding(p,p,p,p);

        setOnFocusChangeListener((v, hasFocus) -> {
            // A 140 dp tall button grows to about 148 dp while focused.
            v.animate().scaleX(hasFocus? 1.06f : 1f)
                    .scaleY(hasFocus? 1.06f : 1f)
                    .setDuration(120L).start();
            focusOverlay.setVisibility(hasFocus? VISIBLE : INVISIBLE);
        });
        setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down is consumed; the key-up falls through, so one press gives one
            // click.
            if (event.getAction()==KeyEvent.ACTION_DOWN &&
                    (keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER)) {
                performClick(); return true;
            }
            return false;
        });
    }
    public void setTitle(String t){ title.setText(t==null?"":t); }
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density); }
}
