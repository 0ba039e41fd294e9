/*
 * Shows a note's text in an EditText. On save it overwrites the note's file in VoiceNotes/Texts
 * with the edited text encoded as UTF-8, then closes. The file is located at click time from the
 * "file_name" extra joined to the Texts folder. Returning to MainActivity triggers its resume
 * rescan, which shows the new content.
 */
package com.obdelin.voicenotes;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Edits a text note: "textinfile" is its text, "file_name" its file in VoiceNotes/Texts and
 * "received_type" the title.
 */
public class TextActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle(getIntent().getStringExtra("received_type"));
        final EditText editText = findViewById(R.id.editText);
        editText.setText(getIntent().getStringExtra("textinfile"));

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(Environment.getExternalStorageDirectory() + "/VoiceNotes/Texts", getIntent().getStringExtra("file_name"));
                try {
                    // Files.write with no options truncates and replaces the file, so afterwards
                    // it holds exactly the edited text.
                    Files.write(file.toPath(), editText.getText().toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Log.e("TextActivity", "cannot save " + file, e);
                }
                // Runs whether or not the write succeeded; a failed write only leaves a log entry.
                finish();
            }
        });
    }
}
