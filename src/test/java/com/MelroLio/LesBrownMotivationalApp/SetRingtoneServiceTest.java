/*
 * Drives SetRingtoneService's intent handler end to end against a loopback HTTP server and a
 * content-provider double for the media store, then checks the broadcasts the service sends back.
 * setUp makes the server the JVM's HTTP proxy so the .invalid track URLs reach it. It registers
 * the double under both media authorities and records the bare names of RINGTONE_SET and ERROR
 * broadcasts in answers. setAs runs one request on the test thread and then drains the main looper
 * so those broadcasts are delivered before the checks. tearDown clears the proxy properties and
 * the receiver.
 */
package com.MelroLio.LesBrownMotivationalApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix shared by the service's extras and broadcast actions; the receiver strips it, so
     * answers holds names such as "ERROR".
     */
    private static final String S = "com.MelroLio.LesBrownMotivationalApp.SetRingtoneService.";

    /** Stands in for the device's media store: keeps the inserted rows; their files are registered streams. */
    public static class MediaStoreDouble extends ContentProvider {
        /**
         * Rows stay in insertion order, and the nth insert gets id n (counted from 1), which lets
         * the test pair each row with the output stream registered for that id.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first row gets id 1; getType reverses
            // this by using id minus 1 as the list index.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // An id with no matching row makes rows.get throw rather than return null.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private Application app;
    private TestHttpServer server;
    private MediaStoreDouble mediaStore;
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the RINGTONE_SET and ERROR actions, so only those two names
            // can be recorded.
            answers.add(intent.getAction().substring(S.length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestHttpServer();
        // Plain-HTTP requests from this JVM to any host now pass through the test server, which
        // answers by path alone; this is how the t.invalid URLs are served.
        server.useAsProxy();
        // The provider is registered for "media" here and again under "0@media" below, both as the
        // same instance, so every insert lands in one rows list.
        mediaStore = Robolectric.setupContentProvider(MediaStoreDouble.class, "media");
        // the ringtone setting names the media store with the user id in front
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // An intent only matches if every one of its categories is in the filter, so adding the
        // default category lets broadcasts that carry it still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver and the proxy system properties outlive a single test; clearing them here
        // keeps this test's state out of the next one.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    private void setAs(AudioItem item, int type) {
        // A fresh service is built for each call so that onCreate has run. onHandleIntent is then
        // called directly, so the work finishes on the test thread before the next step.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", (String) null).putExtra(S + "RINGTONE_TYPE", type));
        // Local broadcasts are posted to the main looper; idling it delivers them to the receiver
        // before setAs returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTrackBecomesTheDefaultRingtoneNotificationOrAlarmSound() throws Exception {
        byte[] audio = new byte[3000];
        // 3000 bytes reach the client in three chunks of 1024, 1024 and 952. The non-zero last
        // byte makes a shortened copy fail the comparison.
        audio[2999] = 7;
        server.serve("/ring.mp3", "audio/mpeg", audio, 0);
        // The last argument marks a plain URL track; the other test shows that the "stream" kind
        // is refused.
        AudioItem item = new AudioItem("http://t.invalid/ring.mp3", "Ring", "", "", "", "", "url");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};

        ByteArrayOutputStream[] files = new ByteArrayOutputStream[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = new ByteArrayOutputStream();
            // Ids 1 to 3 match the order in which the loop below inserts rows, so the audio
            // written for types[i] lands in files[i].
            shadowOf(app.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1), files[i]);
        }

        for (int i = 0; i < types.length; i++) {
            setAs(item, types[i]);

            // Exactly one RINGTONE_SET is expected per call; clearing the list keeps the next
            // iteration's check exact.
            assertEquals(List.of("RINGTONE_SET"), answers);
            answers.clear();
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The system default for this type must point at the row just inserted, which has id i
            // + 1.
            assertEquals(i + 1, ContentUris.parseId(uri));
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("Ring", row.getAsString(MediaStore.MediaColumns.TITLE));
            // Picks the flag column that matches types[i]: IS_RINGTONE, IS_NOTIFICATION or
            // IS_ALARM.
            assertTrue(row.getAsBoolean(new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}[i]));
            assertArrayEquals(audio, files[i].toByteArray());
        }
    }

    @Test
    public void aLiveStreamOrAnUnreachableTrackIsRefused() {
        setAs(new AudioItem("http://t.invalid/live", "Radio", "", "", "", "", "stream"), RingtoneManager.TYPE_RINGTONE);
        // Nothing is served at /gone.mp3, so the server answers 404.
        setAs(new AudioItem("http://t.invalid/gone.mp3", "Gone", "", "", "", "", "url"), RingtoneManager.TYPE_ALARM);

        // Each refusal sends one ERROR and inserts no media-store row.
        assertEquals(List.of("ERROR", "ERROR"), answers);
        assertEquals(0, mediaStore.rows.size());
    }
}
