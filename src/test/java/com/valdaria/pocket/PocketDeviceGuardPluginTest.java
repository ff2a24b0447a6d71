/*
 * Robolectric tests for the PocketDeviceGuard plugin calls, sent through PocketHost as bridge
 * messages. Immediate calls are read back with call. Calls that open another activity are sent
 * with send, answered with a faked activity result, and then read back by callback id. The
 * Contacts provider supplies the row that the contact picker resolves.
 */
package com.valdaria.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PocketDeviceGuardPluginTest {

    @Test
    public void micPermissionAsksAndAnswersTheUsersChoiceThenIsGrantedAtOnce() throws Exception {
        PocketHost host = new PocketHost();
        // The first request is denied, so the answer is false.
        host.micAnswer = false;
        assertFalse(host.call("ensureMicPermission", "{}").getJSONObject("data").getBoolean("granted"));
        // Asking again raises a new request, which is now granted.
        host.micAnswer = true;
        assertTrue(host.call("ensureMicPermission", "{}").getJSONObject("data").getBoolean("granted"));

        // Once the permission is held, a third call must answer true without raising another
        // request, so the last request stays the same object.
        Object asked = shadowOf(host.activity).getLastRequestedPermission();
        assertTrue(host.call("ensureMicPermission", "{}").getJSONObject("data").getBoolean("granted"));
        assertSame(asked, shadowOf(host.activity).getLastRequestedPermission());
        assertTrue(host.call("status", "{}").getJSONObject("data").getBoolean("micPermission"));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() throws Exception {
        PocketHost host = new PocketHost();
        // The call's answer echoes the new keepScreenOn value, and the window flag is checked
        // separately.
        assertTrue(host.call("setKeepScreenOn", "{\"enabled\":true}").getJSONObject("data").getBoolean("keepScreenOn"));
        assertTrue(keepsScreenOn(host));
        host.call("setKeepScreenOn", "{\"enabled\":false}");
        assertFalse(keepsScreenOn(host));
    }

    static boolean keepsScreenOn(PocketHost host) {
        // True only while FLAG_KEEP_SCREEN_ON is set in the activity window's flags.
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void voiceInputAnswersTheRecognizedTextOrCancelled() throws Exception {
        PocketHost host = new PocketHost();
        // The microphone is granted up front so no permission question stands before the
        // recognizer opens.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // send is used instead of call because the answer comes only after the recognizer returns
        // a result.
        String id = host.send("startVoiceInput", "{\"lang\":\"hi-IN\",\"prompt\":\"Speak\"}");
        Intent recognizer = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        assertEquals("hi-IN", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Both candidates trim to "call Ravi", so the expected text does not show which candidate
        // is taken, only that it is trimmed.
        ArrayList<String> heard = new ArrayList<>(List.of(" call Ravi ", "call Ravi"));
        answer(host, recognizer, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("{\"text\":\"call Ravi\",\"cancelled\":false}", host.answer(id).getJSONObject("data").toString());

        // Empty options still open the recognizer. A cancelled result answers cancelled true.
        id = host.send("startVoiceInput", "{}");
        answer(host, shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.answer(id).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void voiceInputAsksForTheMicAndOpensTheRecognizerEvenWhenDenied() throws Exception {
        PocketHost host = new PocketHost();
        // The microphone is refused, yet the recognizer is still expected to open after the
        // request.
        host.micAnswer = false;
        host.send("startVoiceInput", "{}");
        assertNotNull(shadowOf(host.activity).getLastRequestedPermission());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pickContactAnswersTheChosenRowOrCancelled() throws Exception {
        PocketHost host = new PocketHost();
        // Registers the stub under the contacts authority so the plugin's query of the picked URI
        // reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String id = host.send("pickContact", "{}");
        Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
        // The picked URI ends in "7", the only id the stub has a row for. The stored name " Ravi
        // Kumar " is expected back trimmed.
        answer(host, picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("{\"name\":\"Ravi Kumar\",\"phone\":\"+91 98100 00000\",\"cancelled\":false}",
                host.answer(id).getJSONObject("data").toString());

        id = host.send("pickContact", "{}");
        answer(host, shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.answer(id).getJSONObject("data").getBoolean("cancelled"));
    }

    private static void answer(PocketHost host, Intent request, int resultCode, Intent data) {
        // Delivers the result to the activity, and settle lets the plugin thread and main looper
        // turn it into an answer.
        shadowOf(host.activity).receiveResult(request, resultCode, data);
        host.settle();
    }

    @Test
    public void saveContactOpensTheInsertScreenWithTheGivenFields() throws Exception {
        PocketHost host = new PocketHost();
        // The name is expected trimmed, and the empty email is expected to leave no EMAIL extra at
        // all.
        host.call("saveContactToDevice", "{\"name\":\" Ravi \",\"phone\":\"98100\",\"email\":\"\",\"company\":\"Valdaria\"}");
        // These intents are read from the application's queue of started activities, not the
        // activity's.
        Intent insert = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("Ravi", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("98100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Valdaria", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertFalse(insert.hasExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void notificationSettingsOpenForThisApp() throws Exception {
        PocketHost host = new PocketHost();
        assertTrue(host.call("openNotificationSettings", "{}").getBoolean("success"));
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The extra must carry the app's own package name.
        assertEquals("com.valdaria.pocket", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openUrlViewsTheUrlAndRejectsABlankOne() throws Exception {
        PocketHost host = new PocketHost();
        // Surrounding spaces are expected to be trimmed before the URL is parsed.
        host.call("openUrl", "{\"url\":\" https://example.org/a \"}");
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/a"), view.getData());

        // A URL that trims to empty fails with this message and starts nothing.
        JSONObject blank = host.call("openUrl", "{\"url\":\"  \"}");
        assertFalse(blank.getBoolean("success"));
        assertEquals("URL is required", blank.getJSONObject("error").getString("message"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void shareTextOpensAChooserWithTextAndUrlJoined() throws Exception {
        PocketHost host = new PocketHost();
        // "Budget " is trimmed and joined to the URL with a newline, and the title becomes the
        // subject of the send intent wrapped in a chooser.
        host.call("shareText", "{\"title\":\"Send\",\"text\":\"Budget \",\"url\":\"https://example.org/q3\"}");
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Budget\nhttps://example.org/q3", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Send", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Host part: the rows that the phone's contacts provider holds. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the caller's projection, so that projection must list
            // exactly two columns, name first and number second, or addRow rejects the row.
            MatrixCursor rows = new MatrixCursor(projection);
            // Any other id yields an empty cursor, as for an unknown contact.
            if ("7".equals(uri.getLastPathSegment())) {
                rows.addRow(new Object[]{" Ravi Kumar ", "+91 98100 00000"});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
