/*
 * Defines the base for image loaders: a subclass says through canHandleRequest whether it takes a
 * Request, and load then returns a Result. A Result holds either a decoded Bitmap or an okio
 * Source of raw bytes, never both. The retry and replay hooks are off by default. The static
 * helpers support a two-pass decode: createBitmapOptions sets inJustDecodeBounds when the request
 * has a size, and the caller decodes once for bounds. requiresInSampleSize detects that state, and
 * calculateInSampleSize fills inSampleSize and clears the flag so that the second decode yields
 * pixels.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import java.io.IOException;

import static com.squareup.picasso.Utils.checkNotNull;

/**
 * RequestHandler allows you to extend Picasso's internal request processing by loading images from
 * different sources.
 */
public abstract class RequestHandler {
	/** Returns true if this RequestHandler can handle given request. */
	public abstract boolean canHandleRequest(Request request);

	/**
	 * Loads an image for the given request.
	 */
	public abstract Result load(Request request, int networkPolicy) throws IOException;

	/**
	 * A handler that overrides none of these three hooks gets zero retries, never retries on
	 * network change and does not support replay.
	 */
	int getRetryCount() {
		return 0;
	}

	boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
		return false;
	}

	boolean supportsReplay() {
		return false;
	}

	/**
	 * Takes the floor of the source size over the target size. A target dimension of 0 leaves that
	 * axis free, so only the other ratio is used. With both set, onlyScaleDown takes the larger
	 * ratio and otherwise the smaller. Example: a 1000x600 source with a 300x300 target gives a
	 * width ratio of 3 and a height ratio of 2, so inSampleSize is 2 by default or 3 with
	 * onlyScaleDown. A source within the target keeps 1.
	 */
	static void calculateInSampleSize(int reqWidth, int reqHeight, int width, int height,
	                                  BitmapFactory.Options options, Request request) {
		int sampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			if (reqHeight == 0) {
				sampleSize = (int) Math.floor((float) width / (float) reqWidth);
			} else if (reqWidth == 0) {
				sampleSize = (int) Math.floor((float) height / (float) reqHeight);
			} else {
				final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
				final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
				sampleSize = request.onlyScaleDown ? Math.max(heightRatio, widthRatio)
						: Math.min(heightRatio, widthRatio);
			}
		}

		options.inSampleSize = sampleSize;
		// Clearing the bounds-only flag makes the next decode with these options return a bitmap
		// instead of only dimensions.
		options.inJustDecodeBounds = false;
	}

	/**
	 * Reads outWidth and outHeight, which are filled only by a preceding bounds-only decode with
	 * these same options.
	 */
	static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options,
	                                  Request request) {
		calculateInSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options,
				request);
	}

	/**
	 * Null options, returned when the request has no size, no config and no purgeable flag, mean a
	 * single direct decode.
	 */
	static boolean requiresInSampleSize(BitmapFactory.Options options) {
		return options != null && options.inJustDecodeBounds;
	}

	static BitmapFactory.Options createBitmapOptions(Request data) {
		final boolean justBounds = data.hasSize();
		final boolean hasConfig = data.config != null;
		BitmapFactory.Options options = null;
		// Allocates options only when something differs from BitmapFactory defaults; otherwise
		// null is returned and passed straight to the decoder.
		if (justBounds || hasConfig || data.purgeable) {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = justBounds;
			options.inInputShareable = data.purgeable;
			options.inPurgeable = data.purgeable;
			if (hasConfig) {
				options.inPreferredConfig = data.config;
			}
		}
		return options;
	}

	public static final class Result {
		private final Bitmap bitmap;
		private final okio.Source source;
		private final Picasso.LoadedFrom loadedFrom;
		private final int exifRotation;

		Result(Bitmap bitmap, okio.Source source, Picasso.LoadedFrom loadedFrom, int exifRotation) {
			// Exactly one of bitmap and source must be set
			if ((bitmap != null) == (source != null)) {
				throw new AssertionError();
			}
			this.bitmap = bitmap;
			this.source = source;
			this.loadedFrom = checkNotNull(loadedFrom, "loadedFrom == null");
			this.exifRotation = exifRotation;
		}

		/**
		 * The public constructors fix the EXIF rotation at 0; only package code can pass another
		 * value through the four-argument constructor.
		 */
		public Result(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
			this(checkNotNull(bitmap, "bitmap == null"), null, loadedFrom, 0);
		}

		public Result(okio.Source source, Picasso.LoadedFrom loadedFrom) {
			this(null, checkNotNull(source, "source == null"), loadedFrom, 0);
		}

		/** The loaded {@link Bitmap}. Mutually exclusive with {@link #getSource()}. */
		public Bitmap getBitmap() {
			return bitmap;
		}

		/** A stream of image data. Mutually exclusive with {@link #getBitmap()}. */
		public okio.Source getSource() {
			return source;
		}

		/** Where the image data originated. */
		public Picasso.LoadedFrom getLoadedFrom() {
			return loadedFrom;
		}

		int getExifOrientation() {
			return exifRotation;
		}
	}
}
