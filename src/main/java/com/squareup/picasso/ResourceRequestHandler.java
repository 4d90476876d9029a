/*
 * Loads images from Android app resources and returns them as a decoded Bitmap marked as loaded
 * from disk. It takes requests that carry a non-zero resourceId or an android.resource URI. When
 * the request has a target size, it decodes twice: first for bounds only, then with the computed
 * sample size.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

class ResourceRequestHandler extends RequestHandler {
	private final Context context;

	ResourceRequestHandler(Context context) {
		this.context = context;
	}

	@Override
	public Result load(Request data, int networkPolicy) throws FileNotFoundException {
		Resources res = Utils.getResources(context, data);
		int id = Utils.getResourceId(res, data);
		Bitmap bitmap = decodeResource(res, id, data);
		return new Result(bitmap, Picasso.LoadedFrom.DISK);
	}

	@Override
	public boolean canHandleRequest(Request data) {
		// A non-zero resourceId accepts the request without looking at the URI scheme.
		if (data.resourceId != 0) {
			return true;
		}
		return "android.resource".equals(data.uri.getScheme());
	}

	private static Bitmap decodeResource(Resources res, int id, Request data) {
		final BitmapFactory.Options options = createBitmapOptions(data);
		if (requiresInSampleSize(options)) {
			BitmapFactory.decodeResource(res, id, options);
			calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
		}
		return BitmapFactory.decodeResource(res, id, options);
	}
}
