/*
 * Shows one image full screen with pinch zoom and closes on a tap. The intent's "src_from" extra
 * picks the source: "local" decodes the file at "file_path" straight into the view, and any other
 * value, or none, loads it through Picasso. A progress bar stays visible until a bitmap is shown.
 * Tapping either the photo or the progress bar finishes the activity, so a failed load can still
 * be dismissed.
 */
package com.oblenix.oblenix.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageViewerActivity extends AppCompatActivity {

    private PhotoView imageView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        imageView = (PhotoView)findViewById(R.id.imageView);

        String filePath = getIntent().getStringExtra("file_path");

        String srcFrom = getIntent().getStringExtra("src_from");
        if (srcFrom != null && srcFrom.equals("local")) {
            // Local decoding is bounded by the screen size. It runs synchronously on this thread,
            // so the progress bar can be hidden as soon as the bitmap is set.
            final int screenWidth = Utils.getScreenWidth();
            final int screenHeight = Utils.getScreenHeight();
            Bitmap img = Utils.filePathToRotatedBitmap(this, filePath, screenWidth, screenHeight);
            imageView.setImageBitmap(img);
            progressBar.setVisibility(View.GONE);
        } else {
            // Missing size extras default to 0, and with neither given the width falls back to the
            // screen width. A height of 0 selects the square-fit branch below.
            int imgWidth = getIntent().getIntExtra("img_width", 0);
            int imgHeight = getIntent().getIntExtra("img_height", 0);
            if (imgWidth == 0 && imgHeight == 0) imgWidth = Utils.getScreenWidth();

            // With no height, the image is fitted inside an imgWidth × imgWidth box and nothing is
            // cropped. For example, img_width 800 gives an 800×800 bound that keeps the whole
            // picture.
            if (imgHeight == 0) {
                Picasso.with(this)
                        .load(filePath != null ? filePath : "null")
                        .resize(imgWidth, imgWidth)
                        .centerInside()
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                // On failure the progress bar is left visible, so the user sees a
                                // toast over the spinner and can tap it to leave.
                                Toast.makeText(ImageViewerActivity.this, "Loading Failed", Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                // With both sizes given, the image is scaled to fill exactly imgWidth × imgHeight
                // and the overflow is cropped. For example, 800×600 fills that frame, trimming the
                // longer side.
                Picasso.with(this)
                        .load(filePath != null ? filePath : "null")
                        .resize(imgWidth, imgHeight)
                        .centerCrop()
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                Toast.makeText(ImageViewerActivity.this, "Loading Failed", Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }

        imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                ImageViewerActivity.this.finish();
            }
        });

        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageViewerActivity.this.finish();
            }
        });
    }
}
