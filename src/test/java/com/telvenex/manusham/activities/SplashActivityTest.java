/*
 * Tests startup through the splash screen: copying the bundled database, applying backend
 * revisions to local tables, rebuilding missing tables, replacing an older database file,
 * restoring a saved sign-in and retrying after a network error. Most tests launch into
 * DonorActivity and then inspect the Donor and Revision tables through their DAO singletons, or
 * read the database file directly.
 */
package com.telvenex.manusham.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;

import com.telvenex.manusham.AppTest;
import com.telvenex.manusham.R;
import com.telvenex.manusham.db.dao.Donor;
import com.telvenex.manusham.db.dao.Revision;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketListeners;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    /**
     * The where clause is built by string concatenation, so id must be a plain value; matching
     * rows come back as a JSON array, empty when none match.
     */
    private static JSONArray donorRow(Object id) {
        return Donor.getInstance().find().where("donor.id='" + id + "'").execute().json();
    }

    /**
     * Creates manusham_v5.db as an empty SQLite file, making parent directories first, so startup
     * finds a database without the app's tables.
     */
    private static void emptyDatabaseFile() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("manusham_v5.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase.openOrCreateDatabase(path, null).close();
    }

    @Test
    public void firstLaunchCopiesTheBundledDatabaseAndOpensTheDonorScreen() {
        DonorActivity donors = launch(DonorActivity.class);

        Spinner bloodGroups = (Spinner) donors.findViewById(R.id.spinner1);
        // the hint, then the eight bundled blood groups
        assertEquals(9, bloodGroups.getCount());
    }

    @Test
    public void laterLaunchAppliesTheRevisionsTheBackendMadeSince() throws Exception {
        launch(DonorActivity.class);
        JSONObject user = register("Revision Donor", "9000000101", "B-", "Thampanoor");
        List<Object[]> events = new ArrayList<>();
        // The peer renames the donor over the profile-update socket path; waiting for the peer's
        // profile event means the change is recorded before the next launch.
        peer("9000000101", events).emit("post", new JSONObject().put("url", SERVICE_CONSTANTS.PROFILE_UPDATE_SOCKET_PATH)
                .put("data", new JSONObject().put("id", user.get("id")).put("mobile", "9000000101").put("fullname", "Renamed Donor")));
        waitFor("profile stored", () -> events.stream().anyMatch(e -> e[0].equals("profile")));

        freshProcess();
        launch(DonorActivity.class);

        // One row for the donor shows the create revision was applied, and the new name shows the
        // later update was applied too.
        waitFor("the donor's create and update revisions", () -> donorRow(user.opt("id")).length() == 1
                && "Renamed Donor".equals(donorRow(user.opt("id")).optJSONObject(0).optString("fullname")));
        assertTrue(Revision.getInstance().getLatest() >= 2);
    }

    @Test
    public void aDeleteRevisionRemovesTheRowAndIsRecorded() throws Exception {
        launch(DonorActivity.class);
        JSONObject delete = new JSONObject().put("id", 900001).put("tableName", "donor").put("crud", "delete")
                .put("data", new JSONObject().put("id", 2));

        // Calls the revision listener directly with an error of 0 and a result array holding one
        // delete revision for donor id 2.
        SocketListeners.getInstance().onRevision.call(new JSONObject().put("error", 0).put("result", new JSONArray().put(delete)));

        waitFor("the seeded donor 2 deleted", () -> donorRow(2).length() == 0);
        assertEquals(1, donorRow(1).length());
        // The delete's revision id, 900001, becomes the latest recorded revision, while donor 1 is
        // untouched.
        assertEquals(900001, (int) Revision.getInstance().getLatest());
    }

    @Test
    public void launchWithTheTablesMissingBuildsThemFromTheBackendSchema() {
        emptyDatabaseFile();

        DonorActivity donors = launch(DonorActivity.class);

        assertEquals(9, ((Spinner) donors.findViewById(R.id.spinner1)).getCount());
        assertTrue(Donor.getInstance().find().execute().json().length() >= 2);
    }

    @Test
    public void anOlderDatabaseIsReplacedByTheBundledOneThatKeepsTheRevisions() throws Exception {
        JSONObject user = register("Upgrade Donor", "9000000111", "B-", "Pattom");
        File path = RuntimeEnvironment.getApplication().getDatabasePath("manusham_v5.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase older = SQLiteDatabase.openOrCreateDatabase(path, null);
        // An older user version (4) on the file makes startup replace it with the bundled
        // database; the donor registered beforehand appears only if revisions are then replayed
        // into the new file.
        older.setVersion(4);
        older.close();

        launch(DonorActivity.class);

        waitFor("the donor's revision", () -> donorRow(user.opt("id")).length() == 1);
        // The file is reopened read-only to show that the row is on disk, not only in the app's
        // open connection.
        SQLiteDatabase onDisk = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = onDisk.rawQuery("SELECT id FROM donor WHERE id = ?", new String[]{user.getString("id")})) {
            assertEquals(1, rows.getCount());
        } finally {
            onDisk.close();
        }
    }

    @Test
    public void aSavedSignInSignsTheUserInAgain() throws Exception {
        DonorActivity donors = launch(DonorActivity.class);
        // Saves a sign-in record holding only a mobile number; the next launch must sign that user
        // in, and the asserted full name comes from the donor with that number.
        try (FileOutputStream out = donors.openFileOutput("auth.log", Context.MODE_PRIVATE)) {
            out.write("{\"mobile\":\"9847000001\"}".getBytes("UTF-8"));
        }

        freshProcess();
        launch(DonorActivity.class);

        waitFor("the saved user signed in", () -> SocketClient.getInstance().getClient() != null);
        assertEquals("Anil Kumar", SocketClient.getInstance().getClient().fullname);
    }

    @Test
    public void anUnreachableBackendShowsTheNetworkErrorDialogWhoseTryAgainRetries() throws Exception {
        // With empty tables and no backend, startup shows the network error dialog; the backend
        // restarts before Try again so the retry can finish.
        emptyDatabaseFile();
        stopBackend();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        waitFor("the network error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        startBackend();
        dialog.findViewById(R.id.trybutton).performClick();

        next(splash, DonorActivity.class);
        assertTrue(Donor.getInstance().find().execute().json().length() >= 2);
    }
}
