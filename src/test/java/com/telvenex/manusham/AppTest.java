package com.telvenex.manusham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telvenex.auth.AuthService;
import com.telvenex.manusham.activities.SplashActivity;
import com.telvenex.manusham.fragments.*;
import com.telvenex.manusham.service.HistoryFileWriterService;
import com.telvenex.manusham.service.NotifierService;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketListeners;
import com.telvenex.sockets.SocketService;
import com.telvenex.sqlite.SqliteAdapter;
import com.telvenex.sqlite.SyncAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

/**
 * Shared by the job tests: starts the backend stand-in once per run, gives each test a fresh app
 * process (the app's singletons cleared), and drives the launcher the way the host does.
 */
public abstract class AppTest {
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend != null || isBackendUp()) {
            return;
        }
        File server = new File("stubs/backend/server.js");
        backend = new ProcessBuilder("node", server.getAbsolutePath(), port()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> backend.destroy()));
        long deadline = System.currentTimeMillis() + 15000;
        while (!isBackendUp()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("backend stand-in did not start");
            }
            Thread.sleep(100);
        }
    }

    private static String port() {
        String host = System.getProperty("manusham.host", "http://127.0.0.1:3777");
        return host.substring(host.lastIndexOf(':') + 1);
    }

    private static boolean isBackendUp() {
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port()))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A new app process: the app's singletons of the last test are gone. */
    @Before
    public void freshProcess() throws Exception {
        if (SocketService.getInstance() != null) {
            SocketService.getInstance().disconnect();
        }
        Class<?>[] singletons = {SqliteAdapter.class, SyncAdapter.class, SocketService.class, SocketListeners.class,
                AuthService.class, HistoryFileWriterService.class, NotifierService.class, DonorFragment.class,
                SignInFragment.class, ProfileFragment.class, RegisterFragment.class, AreaListFragment.class,
                MessagerequestFragment.class, HistoryRecievedFragment.class, HistorySentFragment.class,
                MainScreenFragment.class, HistoryTabFragment.class, SentItemExpandedFragment.class};
        for (Class<?> type : singletons) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field client = SocketClient.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(SocketClient.getInstance(), null);
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another, and brings that one up as the host would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Starts the launcher activity and returns the screen it hands over to. */
    protected static <T extends Activity> T launch(Class<T> expected) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return next(splash, expected);
    }
}
