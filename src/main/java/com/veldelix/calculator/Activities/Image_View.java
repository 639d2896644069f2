/*
 * Once the layout is set, Glide loads the picture in the background and places it in
 * full_image_view; the layout must come first, as findViewById finds nothing before
 * setContentView.
 */
package com.veldelix.calculator.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.veldelix.calculator.R;

/**
 * Shows the picture at the extra Image_Link full screen.
 */
public class Image_View extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        Glide.with(this).load(getIntent().getStringExtra("Image_Link")).into((ImageView) findViewById(R.id.full_image_view));
    }
}
