// Stand-in for the image cropper library (see CropImage): picks, crops and saves the picture.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            // The picture is decoded as stored and not turned for its EXIF orientation. The real
            // cropper does apply that rotation.
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture == null) {
                throw new IOException("Not a picture: " + data.getData());
            }
            int x = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
            int y = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            int width = picture.getWidth();
            int height = picture.getHeight();
            if (x > 0 && y > 0) {
                if (width * y > height * x) {
                    width = Math.max(1, height * x / y);
                } else {
                    height = Math.max(1, width * y / x);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}
