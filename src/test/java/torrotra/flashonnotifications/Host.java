package torrotra.flashonnotifications;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests need of the host: the main looper, preferences, content providers, a camera. */
class Host {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main looper until the app's background work has made the condition true. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** the app's database, copied from the shipped asset as the app does when it is missing */
    static SQLiteDatabase database() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mydata");
        if (!file.exists())
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("mydata")) {
                Files.copy(in, file.toPath());
            }
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** the values of a column of the app's database, in row order */
    static List<String> column(String table, String column) throws Exception {
        List<String> values = new ArrayList<>();
        SQLiteDatabase database = database();
        try (Cursor cursor = database.query(table, new String[]{column}, null, null, null, null, null)) {
            while (cursor.moveToNext())
                values.add(cursor.getString(0));
        }
        database.close();
        return values;
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** taps item i of the latest dialog's list */
    static void chooseItem(int i) {
        ListView list = dialog().getListView();
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressButton(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** taps the view of the activity that shows the string */
    static void tap(Activity activity, int string) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(string), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app asked the host to start, or null. */
    static Intent nextStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * A content provider for the authority with the rows given. A query whose path starts with a
     * lookup segment (contacts' phone_lookup) gets the rows whose number, the last column, matches
     * the number it ends with. As in a provider's table, the selection is SQL on those rows.
     * Queries wait while a test holds the lock on Host.class.
     */
    static void provide(String authority, final String[] columns, final Object[]... rows) {
        ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                synchronized (Host.class) {}
                SQLiteDatabase table = SQLiteDatabase.create(null);
                table.execSQL("CREATE TABLE t (" + String.join(",", columns) + ")");
                for (Object[] row : rows)
                    if (!uri.getPathSegments().get(0).equals("phone_lookup")
                            || android.telephony.PhoneNumberUtils.compare(uri.getLastPathSegment(), (String) row[row.length - 1]))
                        table.execSQL("INSERT INTO t VALUES (" + String.join(",", Collections.nCopies(row.length, "?")) + ")", row);
                return table.query("t", null, selection, selectionArgs, null, null, null);
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
        });
    }

    /**
     * The host's camera, with a fresh Parameters object from each getParameters() as on a device,
     * keeping the flash modes that the app sets in order.
     */
    @Implements(Camera.class)
    public static class FlashRecordingCamera extends ShadowCamera {
        static final List<String> flash_modes = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, ReflectionHelpers.getField(this, "realCamera")));
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            flash_modes.add(parameters.getFlashMode());
            super.setParameters(parameters);
        }
    }

    /** torch and off, the given number of times */
    static List<String> flashes(int times) {
        List<String> modes = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            modes.add(Camera.Parameters.FLASH_MODE_TORCH);
            modes.add(Camera.Parameters.FLASH_MODE_OFF);
        }
        return modes;
    }
}
