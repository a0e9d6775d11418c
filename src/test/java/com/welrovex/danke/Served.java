/*
 * Static helpers for Robolectric screen tests that wrap StartPath: starting an ApiServer on a
 * folder, handing over the app's bindable services, writing and clearing a signed-in user in
 * SharedPrefsStore, stepping the main looper together with named handler threads, and listing the
 * requests the server received. A test calls serve in @BeforeClass, signIn and services before a
 * screen starts, then run or settle, and signOut afterwards.
 */
package com.welrovex.danke;



import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Looper;

import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.stub.server.ApiServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/** For screen tests: the server stand-in on a documents folder, a signed-in user, settling. */
public final class Served {

    /**
     * Only static helpers; no instances.
     */
    private Served() {
    }

    /** Call from @BeforeClass, before the app loads its URLs. */
    public static ApiServer serve(String documents) throws IOException {
        return StartPath.serve(new File(documents));
    }

    /** Call before a screen starts: the services the app binds hand over their binders. */
    public static void services() throws Exception {
        StartPath.bindableServices(RuntimeEnvironment.getApplication());
    }

    /** As services(); returns the one of the given type, for a test that reads its state. */
    public static <T extends Service> T services(Class<T> type) throws Exception {
        // Each call goes through StartPath.bindableServices again, then returns the first service
        // of the given type.
        for (Service made : StartPath.bindableServices(RuntimeEnvironment.getApplication())) {
            if (type.isInstance(made)) {
                return type.cast(made);
            }
        }
        throw new IllegalStateException(type.getName() + " is not a service the app names");
    }

    /** The user as the login screen leaves it: a token and a uid in the last_login group. */
    public static void signIn() {
        // Fixed test values: token "t0ken" and uid 7.
        SharedPrefsStore.getInstance().putString("last_login", "token", "t0ken");
        SharedPrefsStore.getInstance().putLong("last_login", "uid", 7L);
    }

    /** Signs out again after a test (the store outlives the test's application). */
    public static void signOut() {
        // The token and uid are overwritten with an empty token and uid -1 rather than removed.
        SharedPrefsStore.getInstance().putString("last_login", "token", "");
        SharedPrefsStore.getInstance().putLong("last_login", "uid", -1L);
    }

    /** Runs the main thread until the app has asked the server nothing new, as the start does. */
    public static void settle(ApiServer server) throws InterruptedException {
        StartPath.settle(server);
    }

    /**
     * Runs the main looper for the time, a step of its clock at a time; after each step the
     * handler threads of the given names run what has come due (their clock is the main one),
     * back and forth until neither side has more, so those threads keep pace with the clock
     * however the machine schedules them.
     */
    public static void run(Duration time, Duration step, String... threads) {
        List<String> names = Arrays.asList(threads);
        // Steps until at least time has run: time 250 ms with step 100 ms runs steps at 0, 100 and
        // 200, so 300 ms pass in all.
        for (long t = 0; t < time.toMillis(); t += step.toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // At most 20 rounds per step, so threads that keep posting to each other cannot keep
            // the step going forever.
            for (int round = 0; round < 20; round++) {
                List<Looper> named = new ArrayList<>();
                // The loopers are gathered again each round, since named threads may start or end
                // between rounds; dead threads and the main looper are left out.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper() && names.contains(looper.getThread().getName())
                            && looper.getThread().isAlive()) {
                        named.add(looper);
                    }
                }
                for (Looper looper : named) {
                    shadowOf(looper).idle();
                }
                // The main looper runs after the named threads, so what they post back is handled
                // within the same round.
                shadowOf(Looper.getMainLooper()).idle();
                // Only the named loopers are checked; with no named threads the first round always
                // ends the step.
                boolean idle = true;
                for (Looper looper : named) {
                    idle &= shadowOf(looper).isIdle();
                }
                if (idle) {
                    break;
                }
            }
        }
    }

    /** The requests since the index from, as "METHOD /path?query body". */
    public static List<String> since(ApiServer server, int from) {
        List<String> out = new ArrayList<>();
        // a copy: the server adds requests while this reads, which a live sub-list refuses
        List<ApiServer.Received> all = new ArrayList<>(server.received());
        // from must lie between 0 and the count received; from equal to the count gives an empty
        // list, and a larger value makes subList throw.
        for (ApiServer.Received r : all.subList(from, all.size())) {
            out.add(r.toString());
        }
        return out;
    }
}
