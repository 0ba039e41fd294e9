/*
 * Drives MainActivity under Robolectric against real files in emulated external storage, with a
 * fake media decoder and a main looper whose clock the tests advance by hand. Helpers create files
 * with chosen modification times, start the activity, advance time, and read rows back through the
 * RecyclerView's view holders. Each test follows one user path: ordering and night mode, play,
 * stop and switch, seeking, editing a text note, renaming, and deleting through a long-press
 * dialog. Every MediaPlayer the app creates is recorded, so tests can count them and check which
 * were released.
 */
package com.obdelin.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base modification time; tests add millisecond offsets to fix the expected sort order.
     */
    private static final long T = 1700000000000L;
    private final File audios = new File(Environment.getExternalStorageDirectory(), "VoiceNotes/Audios");
    private final File texts = new File(Environment.getExternalStorageDirectory(), "VoiceNotes/Texts");
    private ActivityController<MainActivity> controller;
    /**
     * Filled by the create listener in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** Stands in for the decoder: each file in VoiceNotes/Audios plays for 10 s, no other. */
    @Before
    public void decoder() {
        // The folder must exist before the provider runs, because listFiles on a missing folder
        // returns null and the loop would fail.
        audios.mkdirs();
        // The folder is scanned at lookup time, so any file currently in Audios gets a 10000 ms
        // duration with no preparation delay. This includes files renamed after start, such as
        // memo.mp3. Any other source gets null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File file : audios.listFiles()) {
                if (source.equals(DataSource.toDataSource(file.getAbsolutePath()))) {
                    return new ShadowMediaPlayer.MediaInfo(10000, 0);
                }
            }
            return null;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private File audio(String name, long modified) throws Exception {
        return write(audios, name, "audio", modified);
    }

    private File write(File folder, String name, String content, long modified) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Set after writing, because the write itself stamps the file with the current time.
        file.setLastModified(modified);
        return file;
    }

    private MainActivity start() {
        // setup runs create, start and resume, so the resume scan sees files written beforehand.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return controller.get();
    }

    private void idle(long millis) {
        // The extra 20 ms also runs tasks due just after the requested time; idle(0) runs anything
        // due within 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 20));
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recyclerView);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.textViewRecordingname)).getText().toString();
    }

    private int icon(int position) {
        // getCreatedFromResId gives the drawable's resource id, so icons are compared with
        // R.drawable values.
        return shadowOf(((ImageView) row(position).findViewById(R.id.imageViewPlay)).getDrawable()).getCreatedFromResId();
    }

    private SeekBar seekBar(int position) {
        return row(position).findViewById(R.id.seekBar);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses a row by touch, which must not tap it too, then picks rename (0) or delete (1). */
    private AlertDialog longPress(int position, int option) {
        View row = row(position);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Waiting past both timeouts lets the long-press callback fire before the up event
        // arrives.
        idle(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout());
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
        // A tap would have started playback and created a player, so an empty list shows that only
        // the long press fired.
        assertTrue(players.isEmpty());
        // Clicking an option opens its follow-up dialog, which becomes the latest dialog and is
        // returned.
        dialog().getListView().performItemClick(null, option, option);
        idle(0);
        return dialog();
    }

    private int color(int id) {
        return controller.get().getResources().getColor(id);
    }

    @Test
    public void listsRecordingsAndTextNotesNewestFirst() throws Exception {
        // Files are written out of time order, so the expected order can only come from sorting.
        audio("old.mp3", T);
        write(texts, "note.txt", "buy milk", T + 1000);
        audio("new.mp3", T + 2000);
        start();

        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("new.mp3", name(0));
        // A text note's row shows its content rather than its file name.
        assertEquals("buy milk", name(1));
        assertEquals("old.mp3", name(2));
        assertEquals(R.drawable.play, icon(0));
        assertEquals(R.drawable.text_icn, icon(1));
        String date = new SimpleDateFormat("dd MMM yyyy  hh:mm aaa").format(T);
        assertEquals(date, ((TextView) row(2).findViewById(R.id.date)).getText().toString());
        assertEquals(color(R.color.darkwhite), ((ColorDrawable) row(0).getBackground()).getColor());

        // Menu item 0 is the night-mode toggle; rows are rebuilt with the night colours.
        shadowOf(controller.get()).clickMenuItem(0);
        idle(0);
        assertEquals(color(R.color.nightmode), ((ColorDrawable) row(0).getBackground()).getColor());
        assertEquals(color(R.color.darkwhite), ((TextView) row(0).findViewById(R.id.textViewRecordingname)).getCurrentTextColor());
    }

    @Test
    public void tapsPlayStopAndSwitchRecordings() throws Exception {
        audio("a.mp3", T + 1000);
        audio("b.mp3", T);
        start();

        row(0).performClick();
        idle(1000);
        assertEquals(R.drawable.pause, icon(0));
        assertEquals(View.VISIBLE, seekBar(0).getVisibility());
        assertEquals(10000, seekBar(0).getMax());
        // After 1000 ms of play, progress must reach at least 900, leaving some slack below the
        // elapsed time.
        assertTrue(String.valueOf(seekBar(0).getProgress()), seekBar(0).getProgress() >= 900);

        row(0).performClick();
        idle(0);
        assertEquals(R.drawable.play, icon(0));
        assertEquals(View.GONE, seekBar(0).getVisibility());

        row(0).performClick();
        idle(0);
        // Tapping b while a plays must stop a and start b.
        row(1).performClick();
        idle(0);
        assertEquals(R.drawable.play, icon(0));
        assertEquals(R.drawable.pause, icon(1));

        // Past b's 10 s duration, completion resets its icon to play.
        idle(10000);
        assertEquals(R.drawable.play, icon(1));

        row(0).performClick();
        idle(0);
        assertEquals(R.drawable.pause, icon(0));
        // Players are made for the first a, the second a, b, and the last a. All but the last must
        // have been released into END.
        assertEquals(4, players.size());
        for (MediaPlayer player : players.subList(0, 3)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() throws Exception {
        audio("a.mp3", T);
        start();
        row(0).performClick();
        idle(0);

        SeekBar bar = seekBar(0);
        // Touching at half the bar's height keeps the events on the bar.
        int y = bar.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        // Dragging to three quarters of the width gives progress near 7500 of 10000, so it must
        // exceed 5000.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4, y, 0));
        int dragged = bar.getProgress();
        idle(200);

        assertTrue(String.valueOf(dragged), dragged > 5000);
        // If progress keeps rising from the dragged value instead of falling back, the player
        // itself seeked.
        assertTrue(bar.getProgress() >= dragged);
    }

    @Test
    public void tapOnTextNoteEditsAndSavesIt() throws Exception {
        File note = write(texts, "note.txt", "buy milk", T);
        MainActivity activity = start();

        // On a text note, the icon also opens the editor and never creates a player.
        row(0).findViewById(R.id.imageViewPlay).performClick();
        assertTrue(players.isEmpty());
        // getNextStartedActivity consumes the intent, so the next call returns the one started by
        // the row click.
        assertEquals(TextActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("buy milk", intent.getStringExtra("textinfile"));
        assertEquals("note.txt", intent.getStringExtra("file_name"));

        TextActivity text = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        // The title comes from "received_type", so the list sends "Edit" there.
        assertEquals("Edit", text.getTitle().toString());
        EditText editText = text.findViewById(R.id.editText);
        assertEquals("buy milk", editText.getText().toString());
        editText.setText("buy bread");
        text.findViewById(R.id.save).performClick();
        assertTrue(text.isFinishing());
        assertEquals("buy bread", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));

        // Pausing and resuming reruns the scan, which rereads the saved file.
        controller.pause().resume();
        idle(0);
        assertEquals("buy bread", name(0));
    }

    @Test
    public void renameMovesTheFileAndTheRow() throws Exception {
        File a = audio("a.mp3", T);
        start();

        AlertDialog rename = longPress(0, 0);
        // Saving before a name is typed leaves the dialog open and the file in place.
        rename.findViewById(R.id.save_ok).performClick();
        assertTrue(rename.isShowing());
        assertTrue(a.exists());

        ((EditText) rename.findViewById(R.id.editTextDialogUserInput)).setText("memo");
        // The typed "memo" ends up as memo.mp3, so the extension is kept.
        rename.findViewById(R.id.save_ok).performClick();
        idle(0);
        File memo = new File(audios, "memo.mp3");
        assertFalse(rename.isShowing());
        assertFalse(a.exists());
        assertTrue(memo.exists());
        assertEquals("memo.mp3", name(0));

        // The renamed file still plays, because the decoder looks the path up at play time.
        row(0).performClick();
        idle(0);
        assertEquals(R.drawable.pause, icon(0));
    }

    @Test
    public void deleteRemovesTheChosenFileAndRow() throws Exception {
        File a = audio("a.mp3", T + 2000);
        File b = audio("b.mp3", T + 1000);
        File c = audio("c.mp3", T);
        start();

        // Option 1 of the confirmation leaves the file and all three rows in place.
        longPress(0, 1).getListView().performItemClick(null, 1, 1);
        idle(0);
        assertTrue(a.exists());
        assertEquals(3, list().getAdapter().getItemCount());

        // Option 0 confirms; the deleted row goes and b moves to the top.
        longPress(0, 1).getListView().performItemClick(null, 0, 0);
        idle(0);
        assertFalse(a.exists());
        assertEquals("b.mp3", name(0));

        longPress(0, 1).getListView().performItemClick(null, 0, 0);
        idle(0);
        assertFalse(b.exists());
        assertTrue(c.exists());
        // Each deletion removes only the chosen file, so c survives as the last row.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("c.mp3", name(0));
    }
}
