/*
 * Robolectric tests of two failure paths. The first points ShoutcastMetadataTask at a port where
 * nothing listens. It expects the listener form to receive the shared empty metadata and the
 * callback form to receive onError, each delivered through a CompletableFuture that is waited on
 * for up to 20 s. The second starts SetRingtoneService with a remote item whose file the stub
 * server lacks. It collects the local broadcasts the service sends and expects exactly one error
 * action and no alarm ringtone.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    @Test
    public void anUnreachableStatusPageGivesEmptyMetadataOrAnError() throws Exception {
        int port;
        // The port comes from a socket that is closed at once, so nothing is listening on it when
        // the task connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String stream = "http://127.0.0.1:" + port + "/live";

        CompletableFuture<StreamMetadata> loaded = new CompletableFuture<>();
        // The cast selects the Listener constructor for the method reference. assertSame then
        // requires the very instance that StreamMetadata.empty() returns.
        new ShoutcastMetadataTask((MetadataTask.Listener) loaded::complete).execute(stream);
        assertSame(StreamMetadata.empty(), loaded.get(20, TimeUnit.SECONDS));

        CompletableFuture<String> failed = new CompletableFuture<>();
        new ShoutcastMetadataTask(new MetadataTask.Callback() {
            @Override
            public void onMetadata(AudioItem item, StreamMetadata metadata) {
                failed.complete("metadata");
            }

            @Override
            public void onError(AudioItem item, String errorMessage, Error error) {
                failed.complete("error");
            }
        }).execute(stream);
        assertEquals("error", failed.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void aTrackThatCannotBeReadIsNotSetAndReportsAnError() throws Exception {
        // The item's URL needs a running server to reach. The stub server answers 404 for a name
        // that is not a file in its media folder.
        Host.startServer();
        Host host = new Host();
        // Robolectric reports external storage as mounted for this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.ERROR");
        // The filter takes both outcome actions in the default category, so a success broadcast
        // would also land in results.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("http://127.0.0.1:8099/audio/missing.wav", "Missing", "", AudioItem.TrackType.REMOTE_FILE));
        intent.putExtra("com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        host.run(1500);

        // The list's string form must be exactly one ERROR action, so any RINGTONE_SET broadcast
        // or a second error also fails the test.
        assertEquals("[com.fenmevia.quranmajeed.siddiqelminshawi.SetRingtoneService.ERROR]", results.toString());
        // No alarm ringtone may be set after the failed download.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
