/*
 * Shows the bitmap held by SharedHelperObject full screen, and a tap on the image closes the
 * screen.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.SharedHelperObject;

public class ImagePreviewActivity extends Activity {
    protected ImageView previewImageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        previewImageView = (ImageView)findViewById(R.id.mPreviewImageView);
        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The image is reloaded on every resume, so it always shows whatever preview bitmap the shared
     * object holds at that moment.
     */
    protected void onResume(){
        super.onResume();
        previewImageView.setImageBitmap(SharedHelperObject.getInstance().getPreviewImage());
    }

}
