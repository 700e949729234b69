/*
 * Tests whether a class named by a string can be found and built with its no-argument constructor,
 * reporting the outcome as a LoadResult instead of throwing.
 */
package app.net;

import android.content.Context;

public abstract class ClassLoading
{
	public static class LoadResult
	{
		private boolean	success;
		private String	className;
		private Throwable error;

		public LoadResult(boolean success, String className, Throwable error)
		{
			this.success = success;
			this.className = className;
			this.error = error;
		}

		public Throwable getError()
		{
			return error;
		}

		public String getClassName()
		{
			return className;
		}

		public boolean isSuccess()
		{
			return success;
		}
	}

	public static LoadResult loadClass(Context context, String className)
	{
		try
		{
			// The instance is discarded; catching Throwable turns linkage errors and constructor
			// exceptions into a failed result.
			Class.forName(className).newInstance();
			return new LoadResult(true, className, null);
		}
		catch (Throwable t)
		{
			return new LoadResult(false, className, t);
		}
	}
}
