/*
 * A TextView subclass that only forwards its Context constructor to TextView.
 */
package com.quavonor.launchertvboxsafe;

import android.content.Context;
import android.widget.TextView;

public class SafeTextView extends TextView {
    public SafeTextView(Context ctx) { super(ctx); }
}
