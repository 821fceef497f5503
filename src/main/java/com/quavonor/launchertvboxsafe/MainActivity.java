/*
 * Builds a launcher home screen in code on the root view from the layout: a top bar with a network
 * button, Wi-Fi and settings icons and a clock, two rows of three focus buttons, and a preview box
 * at the bottom. Buttons open an installed app found by package name or label, open the app list,
 * or, for three of them, download an APK to the public Downloads folder and hand it to the
 * installer when no match is found. A layout listener sizes panel and preview from the root
 * height, a handler ticks the clock until onDestroy, and a background task swaps in a downloaded
 * background image.
 */
package com.quavonor.launchertvboxsafe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Assigned in onCreate before addTopBar, which adds to it; also read by the layout listener
     * and the background task.
     */
    private FrameLayout root;
    private SafeTextView clockTv;
    /**
     * Created on the main thread, so the clock runnable it posts runs there and may touch clockTv
     * directly.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        root = findViewById(R.id.root);

        // Must run after root is assigned, since the bar is added to root.
        addTopBar();

        // Bloco central
        LinearLayout panel = new LinearLayout(this);
        panel.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        int pad = dp(24);
        // The 72 dp top padding keeps the buttons below the 56 dp top bar, which sits on the same
        // top edge of the frame.
        panel.setPadding(pad,dp(72),pad,pad);

        int btnH = dp(140);
        int gap  = dp(12);

        // botões em 2 linhas
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER);
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER);

        FocusButtonView bCanais = new FocusButtonView(this, "CANAIS SAT");
        FocusButtonView bUni    = new FocusButtonView(this, "UNITV");
        FocusButtonView bApps   = new FocusButtonView(this, "APPS");
        FocusButtonView bFamily = new FocusButtonView(this, "MY FAMILY");
        FocusButtonView bYouTube= new FocusButtonView(this, "YOUTUBE");
        FocusButtonView bAtualizar = new FocusButtonView(this, "ATUALIZAR APK");

        // Zero width with weight 1 splits each row equally among its three buttons after their 12
        // dp side margins; each button gets its own copy of these parameters.
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(0, btnH, 1f);
        lpBtn.leftMargin=gap; lpBtn.rightMargin=gap;
        bCanais.setLayoutParams(new LinearLayout.LayoutParams(lpBtn));
        bUni.setLayoutParams(new LinearLayout.LayoutParams(lpBtn));
        bApps.setLayoutParams(new LinearLayout.LayoutParams(lpBtn));
        bFamily.setLayoutParams(new LinearLayout.LayoutParams(lpBtn));
        bYouTube.setLayoutParams(new LinearLayout.LayoutParams(lpBtn));
        bAtualizar.setLayoutParams(new LinearLayout.LayoutParams(lpBtn));

        panel.addView(row1);
        panel.addView(row2);
        row1.addView(bCanais); row1.addView(bUni); row1.addView(bApps);
        row2.addView(bFamily); row2.addView(bYouTube); row2.addView(bAtualizar);
        root.addView(panel);

        // Pré-visualização
        FrameLayout preview = new FrameLayout(this);
        FrameLayout.LayoutParams previewLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        previewLp.gravity = Gravity.BOTTOM;
        preview.setLayoutParams(previewLp);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.parseColor("#000000"));
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(2), Color.parseColor("#22FFFFFF"));
        preview.setBackgroundDrawable(bg);
        SafeTextView hint = new SafeTextView(this);
        hint.setText("Pré-visualização CANAIS SAT\n(abra o app para assistir)");
        hint.setTextColor(Color.WHITE);
        hint.setGravity(Gravity.CENTER);
        hint.setTextSize(16);
        preview.addView(hint, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        int mg = dp(16);
        // The margins are set after previewLp was handed to preview, but the same object is passed
        // to addView next, so they still take effect.
        previewLp.setMargins(mg,mg,mg,mg);
        root.addView(preview, previewLp);

        // AÇÕES — regra: UNITV/MyFamily/Atualizar → tenta abrir pelo NOME; se não achar, baixa & abre instalador
        bCanais.setOnClickListener(v -> openByLabels("DTV","TV","CANAIS","CANAL","SAT"));

        bUni.setOnClickListener(v -> {
            // With an empty package list only labels are tried; false means nothing was launched,
            // so the APK is fetched instead.
            if (!openByLabelsOrPkgs(new String[]{"UNITV","UNI TV"}, new String[]{})) {
                downloadAndPrompt("https://downloads.example/otaupdate/update/unitv2.apk", "unitv2.apk");
            }
        });

        bApps.setOnClickListener(v -> startActivity(new Intent(this, AppsActivity.class)));

        bFamily.setOnClickListener(v -> {
            if (!openByLabelsOrPkgs(new String[]{"My Family","MyFamily","Family"}, new String[]{})) {
                downloadAndPrompt("https://downloads.example/otaupdate/update/myfamily.apk", "myfamily.apk");
            }
        });

        bYouTube.setOnClickListener(v -> openYouTube());

        bAtualizar.setOnClickListener(v -> {
            if (!openByLabelsOrPkgs(new String[]{"Atualizador","Atualizar","Atualização","Updater","Update"}, new String[]{})) {
                downloadAndPrompt("https://downloads.example/otaupdate/update/atualizadorbeta.apk", "atualizadorbeta.apk");
            }
        });

        // Gives the first button initial focus so remote navigation has a starting point.
        bCanais.requestFocus();

        // Ajusta as alturas conforme a altura da tela
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                try {
                    int h = root.getHeight();
                    // Heights are fractions of the root height: at 1080 px the panel gets 734 px
                    // and the preview 237 px, both truncated.
                    int panelH = (int)(h * 0.68f);
                    int prevH  = (int)(h * 0.22f);
                    if (panel.getLayoutParams().height == panelH) return; // já ajustado: evita relayout sem fim
                    ViewGroup.LayoutParams lp1 = panel.getLayoutParams(); lp1.height = panelH; panel.setLayoutParams(lp1);
                    ViewGroup.LayoutParams lp2 = preview.getLayoutParams(); lp2.height = prevH; preview.setLayoutParams(lp2);
                    // garante espaçamento vertical entre as linhas
                    LinearLayout.LayoutParams r1 = (LinearLayout.LayoutParams) row1.getLayoutParams();
                    // row1 received parameters when added to the panel, so the fallback is taken
                    // only if it has none.
                    if (r1 == null) r1 = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
                    r1.bottomMargin = dp(10); row1.setLayoutParams(r1);
                } catch (Throwable ignored) {}
            }
        });

        // URLs are tried in order and the first that decodes to a bitmap wins; if both fail the
        // layout's own background stays.
        new BgTask().execute("https://downloads.example/otaupdate/update/fundo.jpg","http://downloads.example/otaupdate/update/fundo.jpg");
    }

    @Override
    protected void onDestroy() {
        // Removes the self-reposting clock runnable, which would otherwise keep firing every
        // second and keep the activity referenced.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Shows a toast, downloads on a background thread, then on the UI thread opens the saved file
     * with the package installer or reports failure; an existing file with the same name is
     * overwritten.
     */
    private void downloadAndPrompt(final String urlStr, final String fileName) {
        Toast.makeText(this, "Baixando: " + fileName, Toast.LENGTH_SHORT).show();
        new AsyncTask<Void, Void, File>() {
            @Override protected File doInBackground(Void... voids) {
                InputStream in=null; FileOutputStream out=null; HttpURLConnection c=null;
                try {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (dir != null && !dir.exists()) dir.mkdirs();
                    File apk = new File(dir, fileName);

                    URL url = new URL(urlStr);
                    c = (HttpURLConnection) url.openConnection();
                    // Connecting is abandoned after 10 seconds and a read after 20 seconds without
                    // data; either timeout throws into the catch, which returns null.
                    c.setConnectTimeout(10000); c.setReadTimeout(20000);
                    c.connect();
                    in = c.getInputStream();
                    out = new FileOutputStream(apk);
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf,0,n);
                    out.flush();
                    try { in.close(); } catch (Throwable ignored) {}
                    try { out.close(); } catch (Throwable ignored) {}
                    c.disconnect();
                    return apk;
                } catch (Throwable t) {
                    if (in!=null) try { in.close(); } catch (Throwable ignored) {}
                    if (out!=null) try { out.close(); } catch (Throwable ignored) {}
                    if (c!=null) c.disconnect();
                    return null;
                }
            }
            @Override protected void onPostExecute(File apk) {
                if (apk == null) {
                    Toast.makeText(MainActivity.this, "Falha no download", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    // A file URI with the package-archive MIME type routes the intent to the
                    // installer; if startActivity throws, the second toast is shown.
                    it.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Throwable t) {
                    Toast.makeText(MainActivity.this, "Não foi possível abrir instalador", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Tries package names first, then labels, starting the first launchable match and returning
     * true; returns false only when every attempt finds nothing or throws. A package counts only
     * if it is installed and has a launch intent.
     */
    private boolean openByLabelsOrPkgs(String[] labels, String[] pkgs) {
        PackageManager pm = getPackageManager();
        for (String p: pkgs) {
            try { PackageInfo pi = pm.getPackageInfo(p,0); if (pi!=null) {
                Intent it = pm.getLaunchIntentForPackage(p); if (it!=null) { startActivity(it); return true; } } } catch (Throwable ignored) {}
        }
        for (String l: labels) {
            try { Intent it = Utils.findLaunchIntentByLabel(this,l); if (it!=null) { startActivity(it); return true; } } catch (Throwable ignored) {}
        }
        return false;
    }

    private void openYouTube() {
        // Packages are tried in the listed order, so the first with a launch intent wins; label
        // search runs only when none has one.
        String[] pkgs = new String[]{"com.liskovsoft.smarttubetv","com.liskovsoft.smarttube","com.google.android.youtube.tv","com.google.android.youtube"};
        for (String p: pkgs) { try { Intent it = getPackageManager().getLaunchIntentForPackage(p);
            if (it!=null) { startActivity(it); return; } } catch (Throwable ignored) {} }
        openByLabels("SmartTube","YouTube");
    }

    /**
     * Unlike openByLabelsOrPkgs it reports no result, so callers cannot fall back when no label
     * matches.
     */
    private void openByLabels(String... labels) {
        for (String l: labels) {
            try { Intent it = Utils.findLaunchIntentByLabel(this,l);
                if (it!=null) { startActivity(it); return; } } catch (Throwable ignored) {}
        }
    }

    private void addTopBar() {
        LinearLayout top = new LinearLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(56));
        lp.gravity = Gravity.TOP;
        top.setLayoutParams(lp);
        top.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(8), dp(16), dp(8));

        FocusButtonView netBtn = new FocusButtonView(this, "REDE");
        LinearLayout.LayoutParams lpNet = new LinearLayout.LayoutParams(dp(100), dp(36));
        lpNet.rightMargin = dp(8);
        netBtn.setLayoutParams(lpNet);

        // Icons are looked up by name at run time; a missing drawable yields 0 and makeTopIcon
        // leaves the button without an image.
        ImageButton wifi = makeTopIcon(getResources().getIdentifier("ic_wifi", "drawable", getPackageName()));
        ImageButton settings = makeTopIcon(getResources().getIdentifier("ic_settings", "drawable", getPackageName()));
        clockTv = new SafeTextView(this);
        clockTv.setTextColor(Color.WHITE); clockTv.setTextSize(18);
        clockTv.setPadding(dp(12),0,0,0);

        top.addView(netBtn); top.addView(wifi); top.addView(settings); top.addView(clockTv);

        netBtn.setOnClickListener(v -> openNetworkSettings());
        wifi.setOnClickListener(v -> openNetworkSettings());
        settings.setOnClickListener(v -> openSettings());

        // Sets the clock immediately, then reposts itself a second later; the format follows the
        // system 24-hour setting, giving 14:05 or 02:05 PM.
        handler.post(new Runnable() { @Override public void run() {
            try { String fmt = DateFormat.is24HourFormat(MainActivity.this) ? "HH:mm" : "hh:mm a";
                clockTv.setText(DateFormat.format(fmt, new Date()));
            } catch (Throwable ignored) {}
            // Reposting sits outside the try, so a formatting error does not stop the clock.
            handler.postDelayed(this, 1000);
        }});

        root.addView(top);
    }

    private ImageButton makeTopIcon(int resId) {
        ImageButton b = new ImageButton(this);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (resId != 0) b.setImageResource(resId);
        b.setPadding(dp(6), dp(6), dp(6), dp(6));
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(32), dp(32)));
        return b;
    }

    private void openNetworkSettings() {
        String[] acts = new String[]{
                android.provider.Settings.ACTION_WIFI_SETTINGS,
                android.provider.Settings.ACTION_WIRELESS_SETTINGS,
                android.provider.Settings.ACTION_SETTINGS
        };
        // Tries Wi-Fi settings, then wireless settings, then general settings, stopping at the
        // first that starts without throwing.
        for (String a: acts) { try { Intent it = new Intent(a); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); return; } catch (Throwable ignored) {} }
    }

    private void openSettings() {
        String[][] candidates = new String[][]{
                {"com.android.tv.settings","com.android.tv.settings.MainSettings"},
                {"com.android.tv.settings","com.android.tv.settings.SettingsActivity"},
                {"com.google.android.tv.settings","com.google.android.tv.settings.SettingsActivity"},
                {"com.android.settings","com.android.settings.Settings"},
                {"com.mbx.settings","com.mbx.settings.MainActivity"},
                {"com.mbx.settings","com.mbx.settings.MoreActivity"},
                {"com.amlogic.tvsetting","com.amlogic.tvsetting.MainActivity"}
        };
        // Each explicit component is tried in order; one that is not installed makes startActivity
        // throw and the loop moves on. The generic settings action is the final attempt if all
        // fail.
        for (String[] pa : candidates) { try { Intent it = new Intent(); it.setComponent(new ComponentName(pa[0], pa[1])); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); return; } catch (Throwable ignored) {} }
        try { startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); } catch (Throwable ignored) {}
    }

    /**
     * Converts dp to whole pixels by display density, truncating: 56 dp at density 1.5 gives 84
     * px.
     */
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density); }

    private class BgTask extends AsyncTask<String, Void, Bitmap> {
        @Override protected Bitmap doInBackground(String... urls) {
            // Returns the first non-null bitmap, or null when every URL fails.
            for (String u : urls) { Bitmap b = load(u); if (b != null) return b; } return null;
        }
        private Bitmap load(String u) {
            InputStream in=null; HttpURLConnection c=null;
            try { URL url=new URL(u); c=(HttpURLConnection)url.openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(12000); c.connect(); in=c.getInputStream();
                // decodeStream returns null for data it cannot decode, which sends doInBackground
                // to the next URL.
                Bitmap bmp=BitmapFactory.decodeStream(in); in.close(); c.disconnect(); return bmp; }
            catch (Throwable t) { if (in!=null) try { in.close(); } catch (Throwable ig) {} if (c!=null) c.disconnect(); return null; }
        }
        @Override protected void onPostExecute(Bitmap bmp) {
            // Skipped while the activity is finishing, so a late download does not touch a view
            // being torn down.
            if (bmp!=null && !isFinishing()) root.setBackground(new BitmapDrawable(getResources(), bmp));
        }
    }
}
