/*
 * Keeps one process-wide multi-level bitmap cache, plus helpers that fill it or show images from
 * it. initialize builds the cache levels from an SdkConfiguration. displayImage reads the cache
 * first; on a miss it starts a background load whose ImageViewCallback puts the bitmap into the
 * view on the UI thread.
 */
package app.mce;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.ImageView;

import app.net.Logger;
import media.cache.FileImageCache;
import media.cache.ImageLoader;
import media.cache.MemoryImageCache;
import media.cache.MultiLevelImageCache;

public abstract class MediaManager
{

	/**
	 * Static, so every load and display in the process shares this one cache.
	 */
	private static final MultiLevelImageCache imageCache = new MultiLevelImageCache();

	/**
	 * Adapts ImageCallback to a single ImageView; a failed load leaves the view as it was.
	 */
	public static class ImageViewCallback implements ImageCallback
	{
		private ImageView imageView;
		private Activity  activity;

		public ImageViewCallback(Activity activity, ImageView imageView)
		{
			this.activity = activity;
			this.imageView = imageView;
		}

		@Override
		public void onImageLoadFailed(String imageUrl)
		{
			// do nothing
		}

		@Override
		public void onImageLoaded(final String imageUrl, final Bitmap bitmap)
		{
			// Views may only be changed on the UI thread, so the bitmap is posted there instead of
			// being set from the calling thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						imageView.setImageBitmap(bitmap);
					}
					catch (Exception e)
					{
						Logger.logError("MediaManager", "Error while setting image", e, "Notif");
					}
				}
			});
		}
	}

	public static MultiLevelImageCache getImageCache()
	{
		return imageCache;
	}

	public static void initialize(Context context, SdkConfiguration config)
	{
		Logger.logWithTag(
				"MediaManager",
				"Initializing media cache:" +
						(config.isUseInMemoryImageCache() ? " [" + config.getInMemoryImageCacheCapacityInMB() + "MB memory cache]" : "") +
						(config.isUseFileImageCache() ? " [" + config.getFileImageCacheCapacityInMB() + "MB file cache]" : ""),
				"Notif"
		);

		if (config.isUseInMemoryImageCache())
		{
			// The memory level is added before the file level. MB becomes bytes in int arithmetic:
			// 20 gives 20,971,520.
			imageCache.addLevel(new MemoryImageCache(config.getInMemoryImageCacheCapacityInMB() * 1024 * 1024));
		}

		if (config.isUseFileImageCache())
		{
			// Long arithmetic here: 100 MB gives 104,857,600 bytes.
			imageCache.addLevel(new FileImageCache(context, config.getFileImageCacheCapacityInMB() * 1024L * 1024L));
		}
	}

	public static void loadImage(String imageUrl, Point desiredSize, ImageCallback callback)
	{
		ImageLoader.loadInBackground(imageUrl, desiredSize, callback);
	}

	public static void displayImage(String imageUrl, ImageView imageView, Activity activity)
	{
		Bitmap bitmap = imageCache.get(imageUrl, true);
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			ImageViewCallback iCallback = new ImageViewCallback(activity, imageView);
			Point desiredSize = new Point();
			// The screen size in pixels becomes the desired size passed to the loader.
			activity.getWindowManager().getDefaultDisplay().getSize(desiredSize);
			loadImage(imageUrl, desiredSize, iCallback);
		}
	}

	public interface ImageCallback
	{
		public void onImageLoaded(String imageUrl, Bitmap bitmap);
		public void onImageLoadFailed(String imageUrl);
	}
}
