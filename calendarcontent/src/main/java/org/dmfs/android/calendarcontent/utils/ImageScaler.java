/*
 * Decodes an encoded image once and re-encodes it as PNG only when it must be shrunk or cropped.
 * The constructor rejects undecodable data and sets the crop area to the whole image. setMaxSize
 * may lower the scale so the crop area fits a bounding box. getImageBytes then applies scale and
 * crop together, crop alone, or hands back the original bytes.
 */
package org.dmfs.android.calendarcontent.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public final class ImageScaler
{
	private static final String TAG = ImageScaler.class.getCanonicalName();

	private final Bitmap bitmap;
	private final byte[] data;
	public final int originalWidth;
	public final int originalHeight;

	private int cropX = 0;
	private int cropY = 0;
	private int cropWidth;
	private int cropHeight;
	private float scale = 1;


	/**
	 * Create an {@link ImageScaler} for the image with the given encoded image data.
	 * 
	 * @param data
	 *            The encoded image data.
	 */
	public ImageScaler(byte[] data)
	{
		this.data = data;
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
		{
			throw new IllegalArgumentException("Could not decode image data.");
		}

		cropWidth = originalWidth = bitmap.getWidth();
		cropHeight = originalHeight = bitmap.getHeight();
	}


	public void setMaxSize(int width, int height)
	{
		if (cropWidth > width || cropHeight > height)
		{
			// The smaller factor keeps the aspect ratio: a 2000x1000 crop with a 500x500 limit
			// gives min(0.25, 0.5) = 0.25, so the output is 500x250.
			scale = Math.min((float) width / (float) cropWidth, (float) height / (float) cropHeight);
		}
	}


	public byte[] getImageBytes()
	{
		Bitmap newBitmap;

		// Scale drops below 1 only through setMaxSize; the true filter flag smooths the downscaled
		// pixels.
		if (scale < 1)
		{
			// scale and crop if necessary
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			newBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, m, true);
			org.dmfs.log.Log.debug(TAG, "cropped & scaled image from " + originalWidth + "x" + originalHeight + " down to " + newBitmap.getWidth() + "x"
				+ newBitmap.getHeight());
		}
		else if (cropWidth < originalWidth || cropHeight < originalHeight)
		{
			// crop only
			newBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
			org.dmfs.log.Log.debug(TAG, "cropped photo image " + originalWidth + "x" + originalHeight + " to " + newBitmap.getWidth() + "x" + newBitmap.getHeight());
		}
		else
		{
			// return original image without changing it
			return data;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		newBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

		return baos.toByteArray();
	}

}
