/*
 * Base for the screen tests. Before each test a new server is started and AsyncTasks are routed to
 * a paused executor, so background work runs only when a test calls runTasks. The helpers chain
 * the steps a user takes: login fills and submits the login screen, menu follows it to the menu,
 * and next opens whichever screen an activity asked to start. After each test the server in the
 * field is stopped. A test that stops and restarts it mid-way leaves the new instance in the
 * field, so that one is the instance stopped.
 */
package com.rentalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import billing.BillingServer;

import java.time.Duration;

/** Runs the app under Robolectric against the billing server stand-in, as the program joins it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    BillingServer server;
    /**
     * Queued tasks wait here until runTasks drains them.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void startServer() throws Exception {
        server = new BillingServer(BillingServer.PORT, BillingServer.ACCOUNTS);
        // Without this override, tasks would run on their own and tests could not tell when
        // loading had finished.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Runs the AsyncTasks started so far, and what their results start, to the end. */
    void runTasks() {
        // A task's result is handled on the main looper and may start another task, so the loop
        // repeats until a pass leaves nothing queued.
        do {
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.hasQueuedTasks());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the screen through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that the activity started last, opened with the intent it gave. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // This takes the recorded intent off the queue, so a second call sees the next one. The
        // class check fails the test early if a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Lets layout, selection callbacks and animations run. */
    static void settle() {
        // Idles one second of the looper's clock, not real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    MainActivity login(String lic, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editText1)).setText(lic);
        ((EditText) main.findViewById(R.id.editText2)).setText(password);
        main.findViewById(R.id.Enter_button).performClick();
        // The login request is an AsyncTask, so it has to be drained before the menu intent
        // exists.
        runTasks();
        return main;
    }

    MenuActivity menu() {
        return next(login("1001", "secret"), MenuActivity.class);
    }
}
