package com.telvenex.manusham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.content.Intent;
import android.os.Looper;

import com.telvenex.auth.AuthService;
import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.manusham.activities.SplashActivity;
import com.telvenex.manusham.fragments.*;
import com.telvenex.manusham.service.HistoryFileWriterService;
import com.telvenex.manusham.service.NotifierService;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketListeners;
import com.telvenex.sockets.SocketService;
import com.telvenex.sqlite.SqliteAdapter;
import com.telvenex.sqlite.SyncAdapter;

import com.github.nkzawa.socketio.client.IO;
import com.telvenex.services.SERVICE_CONSTANTS;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared by the job tests: starts the backend stand-in once per run, gives each test a fresh app
 * process (the app's singletons cleared), and drives the launcher the way the host does.
 */
public abstract class AppTest {
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend != null) {
            return;
        }
        if (isBackendUp()) {
            throw new AssertionError("port " + port() + " is taken: the tests start their own backend stand-in");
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

    /** Stops the backend stand-in; the next test class, or startBackend, brings it back. */
    protected static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
        backend = null;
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
            // the socket client hands the same socket to the next process: leave it without listeners
            Field socket = SocketService.class.getDeclaredField("mSocket");
            socket.setAccessible(true);
            ((com.github.nkzawa.socketio.client.Socket) socket.get(SocketService.getInstance())).off();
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

    private final List<com.github.nkzawa.socketio.client.Socket> peers = new ArrayList<>();

    @After
    public void closePeers() {
        for (com.github.nkzawa.socketio.client.Socket peer : peers) {
            peer.disconnect();
        }
    }

    /** Posts JSON to a backend path over HTTP, as another program would, and returns the reply. */
    protected static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Registers a user on the backend; a donor when a blood group and area are given. */
    protected static JSONObject register(String name, String mobile, String bloodgroup, String area) throws Exception {
        JSONObject body = new JSONObject().put("fullname", name).put("mobile", mobile).put("donor", bloodgroup != null);
        if (bloodgroup != null) {
            body.put("bloodgroup", bloodgroup).put("area", area).put("age", "30").put("gender", "Male")
                    .put("district", "Thiruvananthapuram");
        }
        return post(SERVICE_CONSTANTS.REGISTER_PATH, body).getJSONObject("result");
    }

    /** Another user of the backend, signed in over its own socket; received events land in events. */
    protected com.github.nkzawa.socketio.client.Socket peer(String mobile, List<Object[]> events) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        com.github.nkzawa.socketio.client.Socket socket = IO.socket(SERVICE_CONSTANTS.HOST_PATH, options);
        peers.add(socket);
        for (String event : new String[]{"auth", "request", "profile"}) {
            socket.on(event, args -> events.add(new Object[]{event, args[0]}));
        }
        socket.connect();
        socket.emit("post", new JSONObject().put("url", SERVICE_CONSTANTS.AUTH_PATH)
                .put("data", new JSONObject().put("mobile", mobile)));
        waitFor("peer sign-in", () -> events.stream().anyMatch(e -> e[0].equals("auth")));
        return socket;
    }

    /** Hands the app one create revision of the backend, as the sync does. */
    protected static void addRow(int revision, String tableName, JSONObject row) throws Exception {
        SocketListeners.getInstance().onRevision.call(new JSONObject().put("error", 0).put("result", new org.json.JSONArray()
                .put(new JSONObject().put("id", revision).put("tableName", tableName).put("crud", "create").put("data", row))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the entry shown as label in a hint spinner of the screen. */
    protected static void choose(View root, int spinnerId, String label) {
        Spinner spinner = (Spinner) root.findViewById(spinnerId);
        String key = ((com.telvenex.manusham.adapters.SpinnerHintAdapter) spinner.getAdapter()).getKey();
        for (int i = 1; i < spinner.getCount(); i++) {
            if (label.equals(((JSONObject) spinner.getItemAtPosition(i)).optString(key))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    /** Taps the area field, types part of the name into the area picker and taps the first match. */
    protected static void pickArea(FragmentActivity screen, View areaField, String typed) {
        areaField.performClick();
        waitFor("the area picker", () -> screen.getSupportFragmentManager().findFragmentByTag("area_list") != null
                && screen.getSupportFragmentManager().findFragmentByTag("area_list").getView() != null);
        View picker = screen.getSupportFragmentManager().findFragmentByTag("area_list").getView();
        ListView areas = (ListView) picker.findViewById(R.id.lvArealist);
        int all = areas.getCount();
        ((EditText) picker.findViewById(R.id.etAreasearch)).setText(typed);
        waitFor("the filtered areas", () -> areas.getCount() < all);
        areas.performItemClick(areas.getAdapter().getView(0, null, areas), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the date picker that a tap on the field opens, and the time picker after it if any. */
    protected static void pickDate(View dateField, int year, int month, int day) {
        dateField.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest instanceof TimePickerDialog) {
            ((TimePickerDialog) latest).updateTime(10, 30);
            ((TimePickerDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Fills the donor search form as a user does and picks tomorrow as the date. */
    protected static void fillSearch(FragmentActivity screen, String bloodGroup, String area, String range) {
        View form = screen.findViewById(R.id.llSearchScreen);
        choose(form, R.id.spinner1, bloodGroup);
        pickArea(screen, form.findViewById(R.id.tvarea), area);
        choose(form, R.id.spinner4, range);
    }

    /** Fills the donor search form, picks tomorrow as the date and taps Search. */
    protected static void searchDonors(FragmentActivity screen, String bloodGroup, String area, String range) {
        fillSearch(screen, bloodGroup, area, range);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(screen.findViewById(R.id.editText), tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        screen.findViewById(R.id.btnSubmit).performClick();
        waitFor("the search", () -> screen.findViewById(R.id.llSearchResultScreen).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.message).getVisibility() == View.VISIBLE);
    }

    /** Launches the app and signs in with that mobile, as the sign-in screen does. */
    protected static DonorActivity signedIn(String mobile) {
        DonorActivity screen = launch(DonorActivity.class);
        AuthService.getInstance().authenticate(mobile);
        waitFor("sign-in", () -> SocketClient.getInstance().getClient() != null);
        return screen;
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

    /** Taps the centre of the word laid over an image control, as a finger would. */
    protected static void tapWord(View control) {
        View word = ((ViewGroup) control.getParent()).getChildAt(1);
        int[] at = new int[2];
        word.getLocationInWindow(at);
        float x = at[0] + word.getWidth() / 2f, y = at[1] + word.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        control.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        control.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another, and brings that one up as the host would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        return nextController(from, expected).get();
    }

    /** The same as next, with the host's handle on the activity's life. */
    protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /** Starts the launcher activity and returns the screen it hands over to. */
    protected static <T extends Activity> T launch(Class<T> expected) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return next(splash, expected);
    }
}
