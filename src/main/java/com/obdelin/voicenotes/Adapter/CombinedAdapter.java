/*
 * Shows a RecyclerView list that mixes audio recordings and text notes, each a Recordmodel whose
 * type string decides how its row looks and how it reacts to taps. Binding sets the name, icon,
 * date and seek bar visibility from the item's playing flag. A row or icon tap either plays audio
 * through one MediaPlayer held by the adapter or opens TextActivity for a text note. The adapter
 * fields isPlaying, mPlayer and last_index carry playback state across holders, so each tap reads
 * what the previous tap left there. A long press leads through options to rename or delete dialogs
 * that change files under VoiceNotes/Audios on external storage and then update the list.
 */
package com.obdelin.voicenotes.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdelin.voicenotes.R;
import com.obdelin.voicenotes.Recordmodel;
import com.obdelin.voicenotes.TextActivity;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CombinedAdapter extends RecyclerView.Adapter<CombinedAdapter.ViewHolder>{
    private Context context;
    /**
     * The caller's list object itself is kept, so removals and renames made here show up in it
     * too.
     */
    private ArrayList<Recordmodel> recordingArrayList;
    /**
     * One flag for the whole adapter: startPlaying sets it and stopPlaying clears it.
     */
    private boolean isPlaying = false;
    /**
     * The one player used by every row; stopPlaying sets it to null, and the seek bar listener and
     * seekUpdation check for null before using it.
     */
    private MediaPlayer mPlayer;
    /**
     * Adapter position of the row last started, -1 before the first play; a tap compares its own
     * position with it to tell stopping the current row from switching to another.
     */
    private int last_index = -1;

    public CombinedAdapter(Context context, ArrayList<Recordmodel> recordingArrayList) {
        this.context = context;
        this.recordingArrayList = recordingArrayList;
    }
    @Override
    public CombinedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row, audio or text, uses the single_text layout; viewType is not consulted.
        View view = LayoutInflater.from(context).inflate(R.layout.single_text, parent, false);
        return new CombinedAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CombinedAdapter.ViewHolder holder, int position) {
        setUpData(holder, position);
    }

    @Override
    public int getItemCount() {
        return recordingArrayList.size();
    }

    /**
     * Rebinds a row entirely from its Recordmodel, so every notifyItemChanged or
     * notifyDataSetChanged in this adapter ends here and redraws the icon and seek bar from the
     * item's playing flag.
     */
    private void setUpData(final ViewHolder holder, final int position) {

        Recordmodel recordmodel = recordingArrayList.get(position);

        boolean is_text = false;
        holder.imageViewPlay.setVisibility(View.VISIBLE);

        // Case is ignored here, so "TEXT" and "text" both display as a text note.
        if(recordingArrayList.get(position).getType().equalsIgnoreCase("text")){
            is_text = true;
        }

        // Text notes show their content as the title; recordings show their file name.
        holder.textViewName.setText(is_text ? recordmodel.getText_infile() : recordmodel.getFileName());
        holder.imageViewPlay.setImageResource(is_text ? R.drawable.text_icn : R.drawable.play);
        // dd MMM yyyy gives the day, the short month name and the year; hh is the 12-hour clock
        // and aaa adds the AM/PM marker.
        DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy  hh:mm aaa");
        holder.datetext.setText(dateFormat.format(recordmodel.getDate()));
        // The item's flag, not the player, decides the row state; a playing row shows the seek bar
        // and starts the 100 ms polling loop in seekUpdation.
        if (recordmodel.isPlaying()) {
            holder.imageViewPlay.setImageResource(!is_text ? R.drawable.pause:R.drawable.text_icn);
            // The delayed transition animates the seek bar appearing or going on this row.
            TransitionManager.beginDelayedTransition((ViewGroup) holder.itemView);
            holder.seekBar.setVisibility(View.VISIBLE);
            holder.seekUpdation(holder);
        } else {
            holder.imageViewPlay.setImageResource(is_text ? R.drawable.text_icn : R.drawable.play);
            TransitionManager.beginDelayedTransition((ViewGroup) holder.itemView);
            holder.seekBar.setVisibility(View.GONE);
        }
        // The listener is set on every bind, replacing the one left from this recycled holder's
        // previous bind.
        holder.manageSeekBar(holder);

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The holder's current position: rows below a removed item are not bound again.
                options(holder.getAdapterPosition(), holder);
                return true;
            }
        });
    }


    /**
     * The position is fixed when the dialog opens and is passed on unchanged; choice 0 is rename
     * and 1 is delete, in the order of the options array.
     */
    public void options(final int position, final ViewHolder holder) {

        final CharSequence[] options = {"rename", "delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(holder.itemView.getContext());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    renamefile(position, holder);
                }
                if (i == 1) {
                    deleteoptions(position, holder);
                }
            }
        });
        builder.show();
    }

    public void deleteoptions(final int position, final ViewHolder holder) {

        // Only choice 0 acts; "no" or dismissing the dialog leaves both the list and the file as
        // they were.
        final CharSequence[] options = { "delete", "no"};
        AlertDialog.Builder builder = new AlertDialog.Builder(holder.itemView.getContext());
        builder.setTitle("Are you sure?");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int c) {
                if (c == 0) {
                    // The file is looked up by the item's file name in VoiceNotes/Audios, whatever
                    // the item's type.
                    String name = recordingArrayList.get(position).getFileName();
                    // File.separator followed by "/VoiceNotes" gives a doubled slash, which
                    // java.io.File collapses when it normalizes the path.
                    String fullpath = Environment.getExternalStorageDirectory() + File.separator + "/VoiceNotes/Audios";
                    File file = new File(fullpath);
                    File recordingFile = new File(file, String.valueOf(name));
                    // The result of delete is not checked: the row leaves the list whether or not
                    // the file was removed.
                    recordingFile.delete();
                    // The notify and the removal run in the same click callback, before the
                    // RecyclerView lays out again, so it reads the shortened list.
                    notifyItemRemoved(position);
                    recordingArrayList.remove(position);

                }
            }
        });
        builder.show();
    }


    /**
     * Renames the audio file behind an item through a custom dialog and, on success, points the
     * item at the new file.
     */
    public void renamefile(final int position, final ViewHolder holder) {
        //rename file
        final File root = Environment.getExternalStorageDirectory();
        final File file = new File(root.getAbsolutePath() + "/VoiceNotes/Audios");
        // Creates the folder if absent, so the paths built below have a parent.
        if (!file.exists()) {
            file.mkdirs();
        }
        // The old name is captured when the dialog opens, and the Save handler uses this value.
        final String name = recordingArrayList.get(position).getFileName();//get file name
        LayoutInflater layoutInflater = LayoutInflater.from(holder.itemView.getContext());
        View mView = layoutInflater.inflate(R.layout.alertdialog_design, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(holder.itemView.getContext());
        alertDialogBuilderUserInput.setView(mView);

        final EditText userInputDialogEditText = mView.findViewById(R.id.editTextDialogUserInput);
        final Button cancel_btn = mView.findViewById(R.id.save_cancel);
        Button save_btn = mView.findViewById(R.id.save_ok);
        alertDialogBuilderUserInput.setCancelable(true);

        // Cancel and Save are buttons in the inflated layout, not dialog buttons, so each one has
        // to dismiss the dialog itself.
        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String newname = userInputDialogEditText.getText().toString();
                // Blank or whitespace-only input does nothing and leaves the dialog open; typing
                // "memo" renames the file to memo.mp3 in the same folder.
                if (newname != null && newname.trim().length() > 0) {
                    File to = new File(root.getAbsolutePath() + "/VoiceNotes/Audios/" + newname + ".mp3");
                    File from = new File(root.getAbsolutePath() + "/VoiceNotes/Audios/" + name);
                    // If renameTo returns false, the item keeps its old name and uri; the dialog
                    // still closes and the row is rebound.
                    if (from.renameTo(to)) {
                        recordingArrayList.get(position).setFileName(to.getName());
                        recordingArrayList.get(position).setUri(to.getAbsolutePath());
                    }
                    alertDialog.dismiss();
                    notifyItemChanged(position);
                }
            }
        });

        alertDialog.show();
    }


    /**
     * Non-static, so its handlers read and change the adapter's list, player and flags; each
     * holder also has its own Handler and runnable for polling its seek bar.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageViewPlay;
        TextView textViewName;
        Chronometer timelapse;
        RelativeLayout RLsong;
        SharedPreferences settings;
        SeekBar seekBar;
        TextView datetext;
        /**
         * Set by seekUpdation and read by runnable, so the poll keeps updating the holder it was
         * started for.
         */
        ViewHolder holder;
        /**
         * Uri of the item last tapped in this holder; startPlaying reads it as the data source, so
         * the click handlers set it first.
         */
        private String recordingUri;
        public static final String PREFS_NAME ="MyApp_Settings";
        private int lastProgress = 0;
        private Handler mHandler = new Handler();

        public ViewHolder(final View itemView) {
            super(itemView);

            imageViewPlay = itemView.findViewById(R.id.imageViewPlay);
            seekBar = itemView.findViewById(R.id.seekBar);
            textViewName = itemView.findViewById(R.id.textViewRecordingname);
            timelapse = itemView.findViewById(R.id.timelapse);
            datetext = itemView.findViewById(R.id.date);
            RLsong = itemView.findViewById(R.id.rlsong);

            // The theme is read once, when the holder is built: a stored "theme" of "ischecked"
            // gives the night colours and any other value gives the light ones, so recycled
            // holders keep the colours they were built with.
            settings = itemView.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String checked = settings.getString("theme", "");
            Log.d("tagbaby",checked);
            if (checked.equals("ischecked")){
                textViewName.setTextColor(itemView.getContext().getResources().getColor(R.color.darkwhite));
                itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.nightmode));
            }
            else {
                textViewName.setTextColor(itemView.getContext().getResources().getColor(R.color.nightmode));
                itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.darkwhite));
            }


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so it stays correct after items above this
                    // one are removed.
                    int adapterPosition = getAdapterPosition();
                    Recordmodel audio = recordingArrayList.get(adapterPosition);
                    if (!audio.getType().equals("text")) {
                        recordingUri = audio.getUri();
                        // Three cases: tapping the row that last started while something plays
                        // stops it; tapping another row while something plays switches to that
                        // row; with nothing playing, the tapped row starts.
                        if (isPlaying) {
                            //stop recording play
                            stopPlaying();

                            // With row 2 playing and last_index 2, tapping row 2 stops it and
                            // clears its flag; tapping row 5 clears every flag, marks row 5,
                            // starts its file and sets last_index to 5.
                            if (adapterPosition == last_index) {
                                audio.setPlaying(false);
                                stopPlaying();
                                notifyItemChanged(adapterPosition);
                            } else {
                                // markAllPaused clears the flag of the row that was playing, so
                                // its seek bar hides when it is rebound.
                                markAllPaused();
                                audio.setPlaying(true);
                                notifyItemChanged(adapterPosition);
                                startPlaying(audio, adapterPosition);
                                last_index = adapterPosition;
                            }
                        } else {
                            // startPlaying must run before setMax, because mPlayer is only created
                            // there.
                            startPlaying(audio, adapterPosition);
                            audio.setPlaying(true);
                            seekBar.setMax(mPlayer.getDuration());
                            Log.d("isPlayin","False");
                            notifyItemChanged(adapterPosition);
                            last_index = adapterPosition;
                        }
                    }
                    else {
                        // Text notes open in TextActivity in Edit mode, with their content and
                        // file name as extras.
                        Intent myintent = new Intent(itemView.getContext(), TextActivity.class);
                        myintent.putExtra("textinfile", String.valueOf(audio.getText_infile()));
                        myintent.putExtra("received_type", "Edit");
                        myintent.putExtra("file_name", audio.getFileName());
                        itemView.getContext().startActivity(myintent);
                    }
                }
            });


            // Like the row click, only non-text items play: a text item's icon opens it as the
            // row does.
            imageViewPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //play recording
                    int adapterPosition = getAdapterPosition();
                    Recordmodel audio = recordingArrayList.get(adapterPosition);
                    if (audio.getType().equals("text")) {
                        // performClick runs the row listener above, which sends text notes to
                        // TextActivity.
                        itemView.performClick();
                        return;
                    }
                    recordingUri = audio.getUri();
                    // Same three cases as the row click above.
                    if (isPlaying) {
                        //stop recording play
                        stopPlaying();
                        if (adapterPosition == last_index) {
                            audio.setPlaying(false);
                            stopPlaying();
                            notifyItemChanged(adapterPosition);
                        } else {
                            markAllPaused();
                            audio.setPlaying(true);
                            notifyItemChanged(adapterPosition);
                            startPlaying(audio, adapterPosition);
                            last_index = adapterPosition;
                        }
                    } else {
                        startPlaying(audio, adapterPosition);
                        audio.setPlaying(true);
                        seekBar.setMax(mPlayer.getDuration());
                        Log.d("isPlayin","False");
                        notifyItemChanged(adapterPosition);
                        last_index = adapterPosition;
                    }
                }
            });
        }

        public void manageSeekBar(final ViewHolder holder) {
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags move the player; setProgress calls from seekUpdation arrive
                    // with fromUser false and are ignored, so polling never seeks. The chronometer
                    // base becomes now minus the new position, so a seek to 30000 ms sets the base
                    // 30 seconds back and the chronometer reads 0:30.
                    if (mPlayer != null && fromUser) {
                        mPlayer.seekTo(progress);
                        timelapse.setBase(SystemClock.elapsedRealtime() - mPlayer.getCurrentPosition());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

        }



        /**
         * Clears the playing flag on every item and rebinds all rows; the caller then marks the
         * new row, so at most one row shows as playing.
         */
        private void markAllPaused() {
            for (int i = 0; i < recordingArrayList.size(); i++) {
                Recordmodel audio = recordingArrayList.get(i);
                audio.setPlaying(false);
                // Writes back the same object whose flag was just changed.
                recordingArrayList.set(i, audio);
            }
            notifyDataSetChanged();
        }

        /**
         * Releases the player and sets it to null; any exception from release is caught, so when
         * called twice in a row the second call only prints the NullPointerException's stack
         * trace.
         */
        private void stopPlaying() {
            try{

                mPlayer.release();
            }catch (Exception e){

                e.printStackTrace();
            }

            mPlayer = null;
            isPlaying = false;
        }

        /**
         * Builds a new player for recordingUri and starts it; prepare blocks until the file is
         * ready. mPlayer is overwritten, so callers stop the previous player first.
         */
        private void startPlaying(final Recordmodel audio, final int position) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(recordingUri);
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e("LOG_TAG", "prepare() failed");
            }

            seekBar.setMax(mPlayer.getDuration());

            isPlaying = true;
            // On completion the player is released and the item's flag and the shared flag are
            // cleared, so the next tap starts fresh. last_index is kept.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    audio.setPlaying(false);
                    timelapse.stop();
                    notifyItemChanged(position);
                    stopPlaying();
                }
            });
        }

        /**
         * Posted by seekUpdation, so each run schedules the next and the poll repeats every 100 ms
         * for this holder.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                seekUpdation(holder);
            }
        };

        /**
         * Copies the player's position and duration to this holder's seek bar when a player
         * exists, then reposts itself; with no player it only reposts, so the loop keeps running
         * once started. At 12500 ms into a 60000 ms file, the bar's max is 60000 and its progress
         * 12500.
         */
        private void seekUpdation(ViewHolder holder) {
            this.holder = holder;
            if(mPlayer != null){
                int mCurrentPosition = mPlayer.getCurrentPosition();
                holder.seekBar.setMax(mPlayer.getDuration());
                holder.seekBar.setProgress(mCurrentPosition);
                lastProgress = mCurrentPosition;
            }
            mHandler.postDelayed(runnable, 100);

        }
    }
}
