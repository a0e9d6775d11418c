/*
 * Drives the app's start under Robolectric as a phone user would, and holds helpers that other
 * tests share. serve must run first: it starts the shared ApiServer and writes its addresses into
 * the system properties the app reads as its API and upload bases. start then sets up services and
 * device storage, launches the launcher activity, accepts the permissions and the privacy dialog,
 * and follows on to the next activity. It calls settle after each step so that main-thread work
 * and the app's Volley requests finish before a test looks at the screen.
 */
package com.welrovex.danke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.welrovex.stub.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the app as a person does: from the launcher, agreeing to the privacy dialog, allowing
 * the permission, waiting out the launch delay; the app's own classes do the rest.
 */
public final class StartPath {

    private static final Logger SERVER_LOG = Logger.getLogger("okhttp3.mockwebserver.MockWebServer");

    private StartPath() {
    }

    /**
     * Starts the API server stand-in on the documents and points the app's base setting at it.
     * Call before the app loads its URLs (from @BeforeClass).
     */
    static ApiServer serve(File documents) throws IOException {
        SERVER_LOG.setLevel(Level.WARNING);
        ApiServer server = ApiServer.shared().serve(documents);
        System.setProperty("danke.api.base", server.base());
        System.setProperty("danke.upload.base", server.qiniuHost());
        return server;
    }

    /** Runs the start and returns the activity it ends on. */
    static Activity start(ApiServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher activity is found through the package manager rather than named; get(0)
        // throws if the manifest declares none.
        ResolveInfo found = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // The package is cleared and the class set explicitly, with the launcher's flags added, so
        // the intent matches what the home screen sends.
        launcher.setPackage(null);
        launcher.setClassName(app.getPackageName(), found.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Services and device figures are in place before any code of the first activity runs.
        bindableServices(app);
        device(app);
        Activity index = Robolectric.buildActivity(activityClass(found.activityInfo.name), launcher).setup().get();
        settle(server);

        // The person allows what the permission prompt asks, then agrees to the privacy dialog,
        // whose agreement starts the permission request.
        shadowOf(app).grantPermissions(requestedPermissions(app));
        Dialog privacy = ShadowDialog.getLatestDialog();
        // When no privacy dialog is showing, the start goes on without a click.
        if (privacy != null && privacy.isShowing()) {
            privacy.findViewById(R.id.aapd_tv_agree).performClick();
        }
        settle(server);

        // the launch delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of main-looper time lets the launch activity's delayed start fire; if it has
        // started nothing with a component, the launch activity itself is returned.
        Intent next = shadowOf(index).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return index;
        }
        Activity shown = Robolectric.buildActivity(activityClass(next.getComponent().getClassName()), next).setup().get();
        settle(server);
        return shown;
    }

    /**
     * As the system does, a service that the app binds is created and hands over its binder (the
     * host otherwise connects the app with none): to an intent naming it, and, as the default,
     * the last one's to any other. Returns the services created.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> bindableServices(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        List<Service> created = new ArrayList<>();
        // A package that declares no services yields an empty list.
        if (info.services == null) {
            return created;
        }
        for (ServiceInfo service : info.services) {
            Class<? extends Service> type;
            try {
                // A declared service whose class is not on the test classpath is skipped.
                type = (Class<? extends Service>) Class.forName(service.name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            Intent intent = new Intent().setClassName(app.getPackageName(), service.name);
            Service made = Robolectric.buildService(type, intent).create().get();
            created.add(made);
            // onBind is called once with the naming intent; a service that returns null is still
            // created, but no bind is wired for it.
            IBinder binder = made.onBind(intent);
            if (binder != null) {
                ComponentName name = new ComponentName(app.getPackageName(), service.name);
                // The first call answers binds that use this exact intent; the second sets the
                // default for any bind, so with several services the last one that has a binder
                // wins.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }
        return created;
    }

    /**
     * The host's part of a phone: storage under the app's files folders as StatFs reads it (8 GB,
     * 2 GB free), and media information for any source a player opens (ten minutes long), so that
     * the players prepare what they are given. A source a test registers keeps its own.
     */
    public static void device(Application app) {
        for (File dir : new File[] {app.getFilesDir(), app.getExternalFilesDir(null)}) {
            // Both folders get the same figures, so whichever path the app measures reports a
            // quarter of the space free.
            ShadowStatFs.registerStats(dir, 2097152, 524288, 524288);
        }
        // 600000 ms is the ten-minute duration, and 0 is the preparation delay; the provider
        // answers every source that has no registered info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** The texts on screen in the container of MainActivity's tabs, in layout order. */
    static List<String> firstTabTexts(Activity main) {
        List<String> texts = new ArrayList<>();
        collect(main.findViewById(R.id.layout_main), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view, or one under a hidden parent, is skipped together with all of its
        // children.
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts and views with no visible area on screen are left out, and texts are
            // trimmed so surrounding spaces do not count.
            if (text != null && text.toString().trim().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] requestedPermissions(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // A package that requests no permissions gives an empty array, so the grant has nothing to
        // do.
        return info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
    }

    /**
     * Runs the main thread's work, 50 ms of the app's clock at a time (so layout frames and short
     * delays run), until no request of the app's is on its way or waiting for its answer's
     * listener, and the app has asked the server nothing new for a second and a half of real time
     * (the server is on this machine), at most 20 seconds.
     */
    static void settle(ApiServer server) throws InterruptedException {
        // The loop stops after 20 seconds of wall time at the latest, without failing.
        long end = System.currentTimeMillis() + 20000;
        // seen starts at -1, so the first pass always counts as activity and restarts the quiet
        // timer.
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            int now = server.received().size();
            // A new request at the server, or any request still in a Volley queue, restarts the
            // quiet timer; for example, a request at 0.3 s keeps the loop running until at least
            // 1.8 s.
            if (now != seen || inFlight() > 0) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
            // The real sleep gives Volley's threads and the server's threads time to send and
            // answer between main-thread steps.
            Thread.sleep(50);
        }
        // A final idle runs whatever the main looper holds that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The requests in the app's Volley queues (each request class keeps its own): a request leaves
     * its queue once its listener has run, whichever thread sends or answers it.
     */
    static int inFlight() {
        // A one-element array, so the lambda can add to the count.
        final int[] count = {0};
        for (Class<?> owner : new Class<?>[] {com.welrovex.danke.net.BaseRequest.class, com.welrovex.danke.net.BaseJsonRequest.class,
                com.welrovex.jdxkcompoents.net.BaseRequest.class, com.welrovex.jdxkcompoents.net.BaseJsonRequest.class}) {
            RequestQueue queue;
            try {
                // Each class keeps its queue in a static field named queue; if that field is
                // missing, the test fails instead of counting zero.
                java.lang.reflect.Field field = owner.getDeclaredField("queue");
                field.setAccessible(true);
                queue = (RequestQueue) field.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // A null queue means that class has not made one yet, so it adds nothing to the count.
            if (queue != null) {
                // the filter sees each request the queue holds and cancels none
                queue.cancelAll(request -> {
                    count[0]++;
                    return false;
                });
            }
        }
        return count[0];
    }
}
