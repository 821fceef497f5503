/*
 * Robolectric tests that drive MainActivity and AppsActivity through their views: button layout
 * and focus, clock format, downloads from a local UpdateServer, and launching apps by label or
 * package. launch() builds a fresh home screen per test with AsyncTask work routed to a paused
 * executor, so queued downloads wait until runTasks() drains it and idles the main looper. Fake
 * apps are added to the shadow PackageManager, and launches are read back as the next started
 * activity.
 */
package com.quavonor.launchertvboxsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Integer.getInteger yields null without the stub.port system property, and unboxing that into
     * an int fails while the class loads.
     */
    private static final int PORT = Integer.getInteger("stub.port");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final PausedExecutorService executor = new PausedExecutorService();
    private UpdateServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity home;
    private FrameLayout root;

    @Before public void launch() {
        // Must precede setup(): a download begun during activity creation has to land on the
        // paused executor instead of running before a test starts its server.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        root = home.findViewById(R.id.root);
    }

    @After public void stop() throws Exception {
        // Null when a test starts no server; closing frees the fixed port for the next test.
        if (server != null) server.close();
        executor.shutdownNow();
    }

    @Test public void homeScreen() {
        // Root child 0 is the top bar (REDE item, two image buttons, clock at index 3), child 1
        // holds the button rows and child 2 the preview.
        ViewGroup top = (ViewGroup) root.getChildAt(0);
        assertEquals("REDE", title(top.getChildAt(0)));
        assertNotNull(((ImageButton) top.getChildAt(1)).getDrawable());
        assertNotNull(((ImageButton) top.getChildAt(2)).getDrawable());
        List<String> titles = new ArrayList<>();
        for (View row : children(root.getChildAt(1))) for (View b : children(row)) titles.add(title(b));
        assertEquals(Arrays.asList("CANAIS SAT", "UNITV", "APPS", "MY FAMILY", "YOUTUBE", "ATUALIZAR APK"), titles);
        assertTrue(((TextView) ((ViewGroup) root.getChildAt(2)).getChildAt(0)).getText().toString().startsWith("Pré-visualização"));
        // CANAIS SAT, first in reading order, starts focused.
        assertTrue(button("CANAIS SAT").isFocused());
    }

    @Test public void clockFollowsTheTwentyFourHourSetting() {
        Settings.System.putString(home.getContentResolver(), Settings.System.TIME_12_24, "24");
        // A second of main-looper time lets the clock refresh with the new setting.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(clock(), clock().matches("\\d\\d:\\d\\d"));
        Settings.System.putString(home.getContentResolver(), Settings.System.TIME_12_24, "12");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(clock(), clock().matches("\\d\\d:\\d\\d\\s\\S+"));
        // After destroy the text is blanked by hand; still blank a second later means the refresh
        // stopped with the activity.
        controller.destroy();
        clockView().setText("");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("", clock());
    }

    @Test public void backgroundComesFromTheUpdateServer() throws Exception {
        // false lets the HTTPS CONNECT tunnel through, so the image comes from the stubs folder.
        server = new UpdateServer(PORT, new File("stubs"), false);
        // The background download was queued during setup and only runs now.
        runTasks();
        assertTrue(root.getBackground() instanceof BitmapDrawable);
    }

    @Test public void backgroundFallsBackToHttp() throws Exception {
        // true answers each CONNECT with 403, so only a retry over plain HTTP can succeed.
        server = new UpdateServer(PORT, new File("stubs"), true);
        runTasks();
        assertTrue(root.getBackground() instanceof BitmapDrawable);
    }

    @Test public void canaisSatOpensByLabelInOrder() {
        // SAT Receiver is installed first, yet Canais TV must open, so the button's search order
        // decides, not install order.
        installApp("com.sat", "SAT Receiver");
        installApp("com.canais", "Canais TV");
        button("CANAIS SAT").performClick();
        assertEquals("com.canais", startedPackage());
    }

    @Test public void labelRules() {
        button("CANAIS SAT").performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        installApp("com.kids", "YouTube Kids");
        // YouTube Kids, installed first, only contains the word, while youtube equals it ignoring
        // case, and the exact label wins.
        installApp("com.yt", "youtube");
        button("YOUTUBE").performClick();
        assertEquals("com.yt", startedPackage());
    }

    @Test public void unitvDownloadsAndOpensTheInstaller() throws Exception {
        server = new UpdateServer(PORT, new File("stubs"), false);
        button("UNITV").performClick();
        runTasks();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "unitv2.apk");
        // The UpdateServer maps the request path onto its folder, so this is the file served for
        // /otaupdate/update/unitv2.apk, and the saved copy must match it byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/otaupdate/update/unitv2.apk").toPath()), Files.readAllBytes(apk.toPath()));
        Intent it = shadowOf(home).getNextStartedActivity();
        // The saved APK is handed to the installer as ACTION_VIEW with the package-archive type.
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals(Uri.fromFile(apk), it.getData());
    }

    @Test public void myFamilyOpensTheInstalledApp() {
        installApp("com.family", "My Family");
        button("MY FAMILY").performClick();
        assertEquals("com.family", startedPackage());
    }

    @Test public void atualizarReportsAFailedDownload() throws Exception {
        // An empty temporary folder makes every request a 404.
        server = new UpdateServer(PORT, tmp.getRoot(), false);
        button("ATUALIZAR APK").performClick();
        runTasks();
        assertEquals("Falha no download", ShadowToast.getTextOfLatestToast());
        // A failed download must start no installer.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test public void appsOpensTheGrid() {
        button("APPS").performClick();
        assertEquals(AppsActivity.class.getName(), startedClass());
    }

    @Test public void youtubePrefersItsPackages() {
        installApp("com.smart", "SmartTube");
        installApp("com.google.android.youtube.tv", "YouTube");
        button("YOUTUBE").performClick();
        assertEquals("com.google.android.youtube.tv", startedPackage());
    }

    @Test public void networkButtonsOpenWifiSettings() {
        ViewGroup top = (ViewGroup) root.getChildAt(0);
        top.getChildAt(0).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        top.getChildAt(1).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test public void settingsIconOpensTheTvSettings() {
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        // Without checkActivities, Robolectric records a start even for an uninstalled component,
        // so this only shows which screen is requested.
        assertEquals("com.android.tv.settings.MainSettings", startedClass());
    }

    @Test public void settingsIconSkipsScreensThatDoNotOpen() {
        // startActivity now throws for unresolved components, so the TV settings start fails and
        // the click must move on to another screen.
        shadowOf(home.getApplication()).checkActivities(true);
        installApp("com.mbx.settings", "Config");
        // installApp only added com.mbx.settings.Main; this adds the MainActivity the click should
        // reach.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.mbx.settings", "com.mbx.settings.MainActivity"));
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("com.mbx.settings.MainActivity", startedClass());
    }

    @Test public void allAppsSortedAndLaunched() {
        installApp("com.b", "beta");
        installApp("com.a", "Alpha");
        // A second entry in com.b checks that one package can give two tiles.
        addLauncherActivity(new ComponentName("com.b", "com.b.Tools"), "beta tools");
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        GridView grid = (GridView) ((ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((TextView) ((ViewGroup) grid.getAdapter().getView(i, null, grid)).getChildAt(1)).getText().toString());
        }
        // The last tile is this app's own MainActivity, labelled by its class name, which sorts
        // after the b labels.
        assertEquals(Arrays.asList("Alpha", "beta", "beta tools", MainActivity.class.getName()), labels);
        // Position 1 is beta and must start com.b.Main; position 2 starts com.b.Tools from the
        // same package.
        grid.performItemClick(null, 1, 1);
        assertEquals("com.b.Main", shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 2, 2);
        assertEquals("com.b.Tools", shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void remoteFocusAndCenterKey() {
        FocusButtonView apps = button("APPS");
        apps.requestFocus();
        // 300 ms of looper time lets the focus change settle before the checks.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Child 1 of a button shows only while it has focus, and the focused button is scaled to
        // 1.06.
        assertEquals(View.VISIBLE, apps.getChildAt(1).getVisibility());
        assertEquals(1.06f, apps.getScaleX(), 0.001f);
        assertEquals(View.INVISIBLE, button("CANAIS SAT").getChildAt(1).getVisibility());
        // A DPAD_CENTER key down acts as a click on the focused button.
        apps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(AppsActivity.class.getName(), startedClass());
    }

    /**
     * Registers a package with one launcher activity, pkg + ".Main", carrying the given label.
     */
    private void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(home.getPackageManager()).installPackage(info);
        addLauncherActivity(new ComponentName(pkg, pkg + ".Main"), label);
    }

    private void addLauncherActivity(ComponentName cn, String label) {
        // nonLocalizedLabel is what loadLabel returns, so it is the text that label matching sees.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the activity show up in launcher-intent queries like the
        // one Utils runs.
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    private void runTasks() {
        // Background work runs first, then the main looper is idled so results posted back to the
        // UI are applied.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity is null when nothing started, so these helpers then throw
     * NullPointerException.
     */
    private String startedClass() { return shadowOf(home).getNextStartedActivity().getComponent().getClassName(); }

    private String startedPackage() { return shadowOf(home).getNextStartedActivity().getComponent().getPackageName(); }

    private TextView clockView() { return (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(3); }

    private String clock() { return clockView().getText().toString(); }

    /**
     * Child 2 of a button view holds its title.
     */
    private static String title(View button) { return ((TextView) ((ViewGroup) button).getChildAt(2)).getText().toString(); }

    private FocusButtonView button(String text) {
        for (View row : children(root.getChildAt(1))) for (View b : children(row)) if (title(b).equals(text)) return (FocusButtonView) b;
        throw new AssertionError(text);
    }

    private static List<View> children(View group) {
        List<View> list = new ArrayList<>();
        // Each child is read through a cast, so a view that is not a ViewGroup throws
        // ClassCastException.
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) list.add(((ViewGroup) group).getChildAt(i));
        return list;
    }
}
