package com.vallezo.informer.tools.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.vallezo.informer.Constants;
import com.vallezo.informer.tools.R;

import java.io.File;
import java.util.Collections;

/**
 * Scans a barcode with the camera: asks the camera app for a picture, decodes the barcode in it
 * and returns the text as the extra "SCAN_RESULT". Without a camera app, or when no barcode is
 * found, it ends with RESULT_CANCELED.
 */
public class BarcodeScanActivity extends Activity {
    private static final int REQUEST_PICTURE = 1;

    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picture = new File(getCacheDir(), "barcode_scan.jpg");
        if (savedInstanceState != null) {
            return;
        }
        picture.delete();
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".provider", picture);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(capture, REQUEST_PICTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.camera_scan_no_camera, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        if (resultCode == RESULT_OK) {
            // Camera apps that ignore EXTRA_OUTPUT hand back a thumbnail instead.
            bitmap = picture.length() > 0 ? BitmapFactory.decodeFile(picture.getPath()) : null;
            if (bitmap == null && data != null && data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
        }
        picture.delete();
        if (bitmap != null) {
            String text = decode(bitmap);
            if (text != null) {
                setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            } else {
                Toast.makeText(this, R.string.camera_scan_no_barcode, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    private static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            Constants.INFORMER_APP_LOGGER.info("No barcode in the camera picture", e);
            return null;
        }
    }
}
