/*
 * Finds an app by its launcher label, skipping this app's own package, and returns that package's
 * launch Intent.
 */
package com.quavonor.launchertvboxsafe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.Locale;

public class Utils {
    // Intent de abertura do primeiro app cujo nome é igual ao texto; senão, do primeiro que o contém
    public static Intent findLaunchIntentByLabel(Context ctx, String text) {
        PackageManager pm = ctx.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(main, 0);
        // Locale.ROOT keeps case folding the same on any device locale; a null text throws here.
        String want = text.toLowerCase(Locale.ROOT);
        String contains = null;
        for (ResolveInfo ri : list) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(ctx.getPackageName())) continue;
            CharSequence l = ri.loadLabel(pm);
            String label = l == null ? "" : l.toString().toLowerCase(Locale.ROOT);
            // An exact match returns at once, even after a substring hit: for "youtube", labels
            // "youtube kids" then "youtube" give the second.
            if (label.equals(want)) return pm.getLaunchIntentForPackage(pkg);
            if (contains == null && label.contains(want)) contains = pkg;
        }
        // Null when nothing matched; with empty text every label contains it, so the first listed
        // app is chosen unless some empty label matches exactly.
        return contains == null ? null : pm.getLaunchIntentForPackage(contains);
    }
}
