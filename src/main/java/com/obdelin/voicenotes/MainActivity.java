/*
 * Builds the main list from two folders in external storage. onResume rescans VoiceNotes/Audios
 * and VoiceNotes/Texts and wraps each file in a Recordmodel; text notes also carry their decoded
 * content. It then sorts the items by last-modified time, newest first, and gives a new
 * CombinedAdapter to the RecyclerView. Because the scan runs on every resume, edits saved in
 * TextActivity appear on return. The options menu toggles a night-mode flag kept under "theme" in
 * the preferences file named by CombinedAdapter.ViewHolder.PREFS_NAME.
 */
package com.obdelin.voicenotes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.obdelin.voicenotes.Adapter.CombinedAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the recordings in VoiceNotes/Audios and the text notes in VoiceNotes/Texts, newest first.
 */
public class MainActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * Replaced rather than cleared on each resume; the adapter built in onOptionsItemSelected
     * reuses whatever the last resume collected.
     */
    private ArrayList<Recordmodel> recordingArrayList = new ArrayList<>();
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Loaded here so it is ready before onCreateOptionsMenu and onOptionsItemSelected read it.
        settings = getSharedPreferences(CombinedAdapter.ViewHolder.PREFS_NAME, MODE_PRIVATE);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh list stops earlier scans from being listed twice, and renamed or deleted files
        // drop out.
        recordingArrayList = new ArrayList<>();
        addFiles("Audios", "audio");
        addFiles("Texts", "text");
        // Descending by date: with times T and T+2000, the T+2000 item comes first. Long.compare
        // keeps the comparison correct for any pair of long times.
        Collections.sort(recordingArrayList, (a, b) -> Long.compare(b.getDate(), a.getDate()));
        recyclerView.setAdapter(new CombinedAdapter(this, recordingArrayList));
    }

    private void addFiles(String folder, String type) {
        // listFiles returns null when the folder is missing or unreadable, so an absent folder
        // simply adds no items.
        File[] files = new File(Environment.getExternalStorageDirectory(), "VoiceNotes/" + folder).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String text = null;
            if (type.equals("text")) {
                try {
                    // Only text notes are read into memory; audio items keep null text. On a read
                    // failure the error is logged and the note is still listed with null text.
                    text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    Log.e("MainActivity", "cannot read " + file, e);
                }
            }
            recordingArrayList.add(new Recordmodel(type, file.getName(), file.getAbsolutePath(), text, file.lastModified()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any stored value other than "ischecked", including the empty default, shows the item
        // unchecked.
        menu.add("Night mode").setCheckable(true).setChecked(settings.getString("theme", "").equals("ischecked"));
        return true;
    }

    /** Holders read the setting when they are made, so a new adapter makes the rows again. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flips the flag: "ischecked" becomes the empty string and anything else becomes
        // "ischecked". The menu has one item, so the item is not inspected.
        boolean night = !settings.getString("theme", "").equals("ischecked");
        // apply updates the in-memory preferences at once, so the adapter built two lines below
        // already sees the new value.
        settings.edit().putString("theme", night ? "ischecked" : "").apply();
        item.setChecked(night);
        recyclerView.setAdapter(new CombinedAdapter(this, recordingArrayList));
        return true;
    }
}
