/*
 * Plays a video in a VideoView built in code, with no layout file, and gives the user standard
 * playback controls.
 */
package com.quadera.android.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quadera.android.base.BaseActivity;
import com.quadera.android.model.Contact;

/**
 * Plays the video at "video_uri" full screen, titled with the contact passed as "name_uri".
 */
public class Video extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // The contact is optional; without it the screen keeps its default title.
        Contact contact = (Contact) getIntent().getSerializableExtra("name_uri");
        if (contact != null) {
            setTitle(contact.getName());
        }
        // The controller is attached before start so that pause and seek work from the first
        // frame.
        videoView.setMediaController(new MediaController(this));
        // The address comes from the "video_uri" extra as a string and is parsed into a Uri.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video_uri")));
        videoView.start();
    }
}
