/*
 * Robolectric tests for QuoteDetail against a local HTTP server that serves a short fixed clip.
 * Each test opens the screen titled "Hello", usually waits until play is clickable, then drives
 * buttons, the "Set as" popup and permission answers. It checks the player, button icons, files
 * under external storage, resolver inserts, default sounds and toasts. tapItem, answerPermissions
 * and assertSaved are meant to run in that order for one save.
 */
package com.dorratia.funnybling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QuoteDetailTest {
    /**
     * Bytes served as the clip; tests compare the downloaded file's length with CLIP.length.
     */
    private static final byte[] CLIP = "ID3 a short clip".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counts hits on the clip path; one test expects exactly one, so setup must not fetch twice.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String url;
    private ActivityController<QuoteDetail> controller;
    private QuoteDetail activity;

    @Before
    public void serveClip() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is counted, then answered with status 200, the exact length and the clip
        // bytes.
        server.createContext("/clip.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, CLIP.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(CLIP);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp3";
        // Tells ShadowMediaPlayer this url is a 1000 ms clip prepared with no delay, which the
        // end-of-clip test relies on.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void open() {
        // The title "Hello" is what file() and the toast checks expect.
        Intent intent = new Intent(app, QuoteDetail.class).putExtra("url", url).putExtra("title", "Hello")
                .putExtra("position", 3).putExtra("sound", 1);
        controller = Robolectric.buildActivity(QuoteDetail.class, intent);
        activity = controller.get();
        controller.setup();
    }

    private void openAndPrepare() {
        open();
        waitUntil(() -> button(R.id.play_btn).isClickable());
    }

    /**
     * Polls for up to five seconds of wall-clock time, running queued main-looper work each pass
     * so results posted from background work arrive, then fails with "timed out".
     */
    private static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    private int backgroundOf(View view) {
        // Gives the drawable resource id the background was created from, for comparison with
        // R.drawable.play or R.drawable.stop.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private File file(String folder) {
        // For example, file("funnybling/temp") is <external storage>/funnybling/temp/Hello.mp3.
        return new File(Environment.getExternalStorageDirectory(), folder + "/Hello.mp3");
    }

    /** Taps "Set as", then the quick-action item with the given title. */
    private void tapItem(int titleId) {
        button(R.id.accept).performClick();
        // Expects the latest popup's content to be the QuickAction track, whose children are the
        // TextView items.
        ViewGroup track = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < track.getChildCount(); i++) {
            TextView item = (TextView) track.getChildAt(i);
            if (item.getText().toString().equals(activity.getString(titleId))) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + activity.getString(titleId));
    }

    /** OK on the rationale dialog, then the system's answer to the permission request. */
    private void answerPermissions(int requestCode, boolean grant) {
        answerPermissions(requestCode, grant, grant);
    }

    /** As above, with the first requested permission, storage, answered apart from the rest. */
    private void answerPermissions(int requestCode, boolean first, boolean rest) {
        // Pressing OK on the latest dialog is what makes the permission request read below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The contact save uses request code 124; the three sound types use 125.
        assertEquals(requestCode, request.requestCode);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Index 0 is taken to be storage; every later permission gets the rest answer.
            boolean grant = i == 0 ? first : rest;
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant)
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
        }
        // The answer is delivered by calling the activity's callback directly with the built
        // results.
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Fails unless exactly one insert happened, so a second save in one test must not use this
        // helper.
        assertEquals(1, inserts.size());
        return inserts.get(0).getContentValues();
    }

    @Test
    public void opensClipDownloadsItAndPlays() {
        openAndPrepare();
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.quote)).getText().toString());
        assertEquals(CLIP.length, file("funnybling/temp").length());
        // Downloaded once, to the file named after the title.
        assertEquals(1, requests.get());
        assertTrue(activity.player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.custom_progress).getVisibility());
        assertEquals(R.drawable.stop, backgroundOf(button(R.id.play_btn)));
    }

    @Test
    public void playTogglesPlaybackAndEndOfClipShowsPlay() {
        openAndPrepare();
        // Tapping while playing stops, rewinds to 0 and shows play; tapping again restarts with
        // the stop icon.
        button(R.id.play_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.player.isPlaying());
        assertEquals(0, activity.player.getCurrentPosition());
        assertEquals(R.drawable.play, backgroundOf(button(R.id.play_btn)));

        button(R.id.play_btn).performClick();
        assertTrue(activity.player.isPlaying());
        assertEquals(R.drawable.stop, backgroundOf(button(R.id.play_btn)));

        // Two seconds of looper time outlasts the 1000 ms clip, so completion fires and the icon
        // returns to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.play, backgroundOf(button(R.id.play_btn)));
    }

    @Test
    public void pauseReleasesAndResumePreparesAgain() {
        openAndPrepare();
        // Pausing releases the player; resuming prepares a new one, with play disabled until it is
        // ready.
        controller.pause();
        assertNull(activity.player);
        controller.resume();
        assertFalse(button(R.id.play_btn).isClickable());
        waitUntil(() -> activity.player.isPlaying());
        assertTrue(button(R.id.play_btn).isClickable());
    }

    @Test
    public void backReleasesPlayerAndLeaves() {
        openAndPrepare();
        button(R.id.goback).performClick();
        assertNull(activity.player);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(file("funnybling/temp").exists());
    }

    @Test
    public void failedBannerShowsFallback() {
        // MoPubView.loadAd posts onBannerFailed; idling delivers it and the flipper shows child 1.
        open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.ViewFlipper01)).getDisplayedChild());
    }

    private void assertSaved(String folder, String flag, int type, int toastId) {
        assertTrue(file(folder).exists());
        assertFalse(file("funnybling/temp").exists());
        ContentValues values = lastInsert();
        assertEquals(file(folder).getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        for (String each : new String[] { MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM })
            assertEquals(each, each.equals(flag), values.getAsBoolean(each));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertNotNull(set);
        assertTrue(set.toString().startsWith("content://media/"));
        assertEquals("Hello " + activity.getString(toastId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtone() {
        openAndPrepare();
        tapItem(R.string.setringtone);
        // Request code 125 covers the ringtone, notification and alarm saves.
        answerPermissions(125, true);
        assertSaved("funnybling/ringtones", MediaStore.Audio.Media.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE,
                R.string.setasringtone);

        // The clip has left the temp folder, so saving it as the alarm right after has nothing to move.
        tapItem(R.string.setalarm);
        // Still only the ringtone's insert, with no alarm default and the same toast.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertEquals("Hello " + activity.getString(R.string.setasringtone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsNotification() {
        openAndPrepare();
        tapItem(R.string.setnotification);
        answerPermissions(125, true);
        assertSaved("blingtones/notifications", MediaStore.Audio.Media.IS_NOTIFICATION,
                RingtoneManager.TYPE_NOTIFICATION, R.string.setasnotification);
    }

    @Test
    public void setsAlarm() {
        openAndPrepare();
        tapItem(R.string.setalarm);
        answerPermissions(125, true);
        assertSaved("funnybling/notifications", MediaStore.Audio.Media.IS_ALARM, RingtoneManager.TYPE_ALARM,
                R.string.setasalarm);
    }

    private void assertNothingSaved() {
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(activity.getString(R.string.pleasetryagain) + activity.getString(R.string.app_name) + " "
                + activity.getString(R.string.pleasetryagainend), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionsSaveNothing() {
        openAndPrepare();
        tapItem(R.string.setringtone);
        // With everything denied, no file is written and the retry toast shows.
        answerPermissions(125, false);
        assertFalse(file("funnybling/ringtones").exists());
        assertNothingSaved();

        // Storage granted, but write-settings access left off on its settings screen.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED turns the write-settings app-op off, so the save must fail even though
        // storage is granted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        tapItem(R.string.setringtone);
        answerPermissions(125, true);
        assertNothingSaved();

        // Storage granted, both contact permissions denied.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapItem(R.string.setcontact);
        // first=true grants only storage, and the contact permissions are denied.
        answerPermissions(124, true, false);
        assertNothingSaved();
    }

    @Test
    public void playAfterSavePlaysAgain() {
        openAndPrepare();
        tapItem(R.string.setalarm);
        answerPermissions(125, true);
        // A completed save leaves no player, so play must prepare a fresh one and reach playing.
        assertNull(activity.player);
        button(R.id.play_btn).performClick();
        waitUntil(() -> activity.player.isPlaying());
        assertEquals(R.drawable.stop, backgroundOf(button(R.id.play_btn)));
    }

    @Test
    public void contactItemOpensChooserWithNewRow() {
        openAndPrepare();
        tapItem(R.string.setcontact);
        // The clip is saved under funnybling/contacts and inserted before the chooser opens.
        answerPermissions(124, true);
        assertTrue(file("funnybling/contacts").exists());
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(file("funnybling/contacts").getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // The chooser gets ACTION_EDIT and the inserted row's Uri, which ChooseContactActivity
        // writes as the contact's ringtone.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        // The resolver numbers inserted rows from 1.
        assertEquals(ContentUris.withAppendedId(insert.getUri(), 1), started.getData());
    }

    @Test
    public void withoutConnectionAlertShowsAndScreenStays() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectionDetector report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        assertEquals("Can't Connect To Servers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Pausing and resuming must not finish the screen while the alert stands.
        controller.pause().resume();
        assertFalse(activity.isFinishing());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tapItem(R.string.setringtone);
        // Offline, a Set-as item shows the same alert again and inserts nothing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Can't Connect To Servers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        controller.pause().stop().destroy();
    }
}
