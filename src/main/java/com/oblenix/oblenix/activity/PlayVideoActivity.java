package com.oblenix.oblenix.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.oblenix.oblenix.R;

import java.io.File;

/**
 * Plays the video whose web address or file path comes in the "url" extra, with the system play,
 * pause and seek controls. A spinner shows until the video is ready; if it cannot be played, a
 * toast says so and the spinner goes.
 */
public class PlayVideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.view_video);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PlayVideoActivity.this, getString(R.string.video_cannot_play), Toast.LENGTH_LONG).show();
                // Handled here, so the system's own error dialog is not shown as well.
                return true;
            }
        });

        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.video_cannot_play), Toast.LENGTH_LONG).show();
            return;
        }
        // A path without a scheme is a local file; Uri.parse would read it as a relative address.
        videoView.setVideoURI(url.contains("://") ? Uri.parse(url) : Uri.fromFile(new File(url)));
        videoView.start();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
