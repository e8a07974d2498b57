package com.MelroLio.LesBrownMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the two podcast screens, each started as the launcher does with the audio and cache
 * services bound, against a loopback server that serves the feed, the episodes and a stream's
 * statistics page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    private static final String X = "com.MelroLio.LesBrownMotivationalApp.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Podcast39350", Podcast39350.class, Podcast39350_Episode.class},
                {"Podcast39351", Podcast39351.class, Podcast39351_Episode.class}});
    }

    private final String name;
    private final Class<? extends Activity> screenClass;
    private final Class<? extends Activity> episodeClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private TestHttpServer server;
    private int startId;

    public PodcastScreensTest(String name, Class<? extends Activity> screenClass, Class<? extends Activity> episodeClass) {
        this.name = name;
        this.screenClass = screenClass;
        this.episodeClass = episodeClass;
    }

    /** An RSS feed with one episode per title, each at http://podcast.invalid/<n>.mp3. */
    private static byte[] feed(String... titles) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Talks</title>");
        for (int i = 0; i < titles.length; i++) {
            rss.append("<item><title>").append(titles[i]).append("</title><description>About ").append(titles[i])
                    .append("</description><pubDate>Mon, 0").append(i + 1).append(" Jan 2018 10:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"").append(episode(i)).append("\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String episode(int index) {
        return "http://podcast.invalid/" + (index + 1) + ".mp3";
    }

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        server.useAsProxy();
        server.serve("/feed.rss", "application/rss+xml", feed("First", "Second", "Third"), 0);
        for (int i = 0; i < 4; i++) {
            server.serve("/" + (i + 1) + ".mp3", "audio/mpeg", new byte[3000], 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode(i)), new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Podcast39350_PlaylistManager.setCurrentPlaylist(null);
        Podcast39351_PlaylistManager.setCurrentPlaylist(null);
        for (String cache : new String[] {"audio_cache.dat", "Podcast39350_cache.dat", "Podcast39351_cache.dat"}) {
            AudioCacheService.registerCache(cache, null);
        }
        // The two bound services are the instances the started intents reach as well.
        bindable(AudioService.class, X + "audio.action.START");
        bindable(AudioCacheService.class, X + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.close();
    }

    private void bindable(Class<? extends Service> type, String action) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
    }

    /** Hands each started service its intent, as the system would: one instance per class. */
    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.computeIfAbsent(type, t -> Robolectric.buildService(t).create())
                        .withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs services, worker threads and the main looper until the condition holds. */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private Activity start(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private Activity startScreen() throws InterruptedException {
        Activity screen = start(screenClass, new Intent(Intent.ACTION_MAIN).setClass(app, screenClass));
        waitUntil(() -> rows(screen).size() > 0);
        return screen;
    }

    private static ViewGroup rowParent(Activity screen) {
        return (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Each row's title, date and status, as shown. */
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        ViewGroup parent = rowParent(screen);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            rows.add(text(row, R.id.episode_title) + "|" + text(row, R.id.episode_date) + "|" + text(row, R.id.episode_status));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheFeedAndALaterStartLoadsTheSavedList() throws Exception {
        Activity screen = startScreen();
        assertEquals(Arrays.asList("First|Jan 1, 2018|", "Second|Jan 2, 2018|", "Third|Jan 3, 2018|"), rows(screen));
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
        started.remove(0).pause().stop().destroy();

        server.serve("/feed.rss", "application/rss+xml", feed("Changed"), 0);
        Activity again = startScreen();
        assertEquals(3, rows(again).size());
    }
}
