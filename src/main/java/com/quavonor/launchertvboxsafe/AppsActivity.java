/*
 * Lists every activity that declares the launcher category in a five-column grid of icons and
 * labels, sorted by label ignoring case, and starts the one that is clicked. onCreate queries the
 * package manager once, fills and sorts the list, and only then attaches the adapter, so adapter
 * positions and click positions index the sorted list. The comparator, the adapter and the click
 * listener all share the list and the package manager, which must be set before any of them run.
 */
package com.quavonor.launchertvboxsafe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class AppsActivity extends Activity {
    /**
     * Filled and sorted only in onCreate, so every position the grid reports maps to the same
     * entry.
     */
    private List<ResolveInfo> apps = new ArrayList<>();
    private PackageManager pm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pm = getPackageManager();

        GridView grid = new GridView(this);
        grid.setBackgroundColor(Color.parseColor("#101010"));
        grid.setNumColumns(5);
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(12));
        grid.setPadding(dp(16),dp(16),dp(16),dp(16));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setClipToPadding(false);
        setContentView(grid);

        Intent main = new Intent(Intent.ACTION_MAIN,null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(main,0);
        // A null result leaves the list empty and the grid shows no cells.
        if (list!=null) apps.addAll(list);

        // Labels are loaded on each comparison; a null label sorts as an empty string, ahead of
        // all others, and a load that throws makes the pair compare equal.
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override public int compare(ResolveInfo a, ResolveInfo b) {
                try {
                    CharSequence la = a.loadLabel(pm);
                    CharSequence lb = b.loadLabel(pm);
                    String sa = la==null?"":la.toString();
                    String sb = lb==null?"":lb.toString();
                    return sa.compareToIgnoreCase(sb);
                } catch (Throwable t){ return 0; }
            }
        });

        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return apps.size(); }
            @Override public Object getItem(int position) { return apps.get(position); }
            @Override public long getItemId(int position) { return position; }

            @Override public View getView(int pos, View convert, ViewGroup parent) {
                LinearLayout item;
                ImageView icon; TextView label;
                // A recycled cell is reused only if it is a LinearLayout, and its icon and label
                // are taken from children 0 and 1 as the other branch adds them.
                if (convert instanceof LinearLayout) {
                    item = (LinearLayout)convert;
                    icon = (ImageView)item.getChildAt(0);
                    label= (TextView)item.getChildAt(1);
                } else {
                    item = new LinearLayout(AppsActivity.this);
                    item.setOrientation(LinearLayout.VERTICAL);
                    item.setGravity(Gravity.CENTER_HORIZONTAL);
                    item.setBackgroundColor(Color.TRANSPARENT);
                    item.setPadding(dp(8),dp(8),dp(8),dp(8));

                    icon = new ImageView(AppsActivity.this);
                    icon.setAdjustViewBounds(true);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    icon.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(86)));

                    label = new TextView(AppsActivity.this);
                    label.setTextColor(Color.WHITE);
                    label.setTextSize(14);
                    label.setGravity(Gravity.CENTER);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    label.setMaxLines(2);
                    label.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

                    item.addView(icon); item.addView(label);
                    // Each cell is 140 dp tall: 86 dp of icon plus 8 dp padding top and bottom
                    // leaves 38 dp for the two-line label.
                    item.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, dp(140)));
                }
                // Icon and label are reassigned on every call, recycled cells included; if loading
                // throws, the cell is returned with whatever it showed before.
                try {
                    ResolveInfo ri = apps.get(pos);
                    icon.setImageDrawable(ri.loadIcon(pm));
                    CharSequence lbl = ri.loadLabel(pm);
                    label.setText(lbl==null?"":lbl.toString());
                } catch (Throwable ignored) {}
                return item;
            }
        });

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ResolveInfo ri = apps.get(position);
                    // The package's launch intent supplies action and flags, and setClassName then
                    // aims it at the exact activity clicked, since one package can list several
                    // launcher activities; without a launch intent nothing starts.
                    String pkg = ri.activityInfo==null? null : ri.activityInfo.packageName;
                    if (pkg != null) {
                        Intent it = pm.getLaunchIntentForPackage(pkg);
                        if (it != null) startActivity(it.setClassName(pkg, ri.activityInfo.name));
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Converts dp to pixels by display density, truncating: 12 dp at density 1.5 gives 18 px.
     */
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density); }
}
