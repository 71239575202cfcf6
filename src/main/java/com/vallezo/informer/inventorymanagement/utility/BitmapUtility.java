/*
 * Decodes images at a reduced resolution and corrects their rotation from EXIF data. Each decode
 * runs twice: a bounds-only pass reads the image size, calculateInSampleSize picks a power-of-two
 * reduction from it, and a second pass decodes the pixels. The rotate methods read the EXIF
 * orientation from a file path or a content URI and hand it to rotateImage.
 */
package com.vallezo.informer.inventorymanagement.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtility
{
	public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
	
	public static Bitmap decodeSampledBitmap(String filepath, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Same two-pass decode as the byte-array version, reading from a file path instead.
		BitmapFactory.decodeFile(filepath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filepath, options);
	}
	
	/**
	 * Doubles the factor while both halved dimensions divided by it stay at least the requested
	 * size. Example: 4000x3000 with a 1000x1000 request gives halves 2000x1500; factor 1 passes,
	 * so 2; then 1500/2 = 750 < 1000 stops, returning 2 and decoding 2000x1500. An image already
	 * within the request returns 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if(height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
	public static Bitmap rotateImageIfRequired(Bitmap img, String selectedImage) throws IOException
	{
		ExifInterface ei = new ExifInterface(selectedImage);
		// Images without an orientation tag default to NORMAL and are returned unchanged.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		return rotateImage(img, orientation);
	}
	public static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException
	{

		InputStream input = context.getContentResolver().openInputStream(selectedImage);
		try
		{
			ExifInterface ei;
			// Reading EXIF from a stream needs the API 24 ExifInterface constructor; older levels
			// use the URI's path as a file path.
			if (Build.VERSION.SDK_INT > 23)
				ei = new ExifInterface(input);
			else
				ei = new ExifInterface(selectedImage.getPath());

			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			return rotateImage(img, orientation);
		}
		finally
		{
			// The stream is closed in finally, even when reading EXIF throws.
			if (input != null)
				input.close();
		}
	}

	private static Bitmap rotateImage(Bitmap img, int orientation)
	{
		Matrix matrix = new Matrix();
		// Only the three rotation values rotate the image; NORMAL, flips and any other value
		// return the original bitmap.
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			default:
				return img;
		}
		// Filtering is on for the rotated copy. The source is then recycled, so callers must use
		// only the returned bitmap after a rotation.
		Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
		img.recycle();
		return rotatedImg;
	}
}
