package app.mce;

import android.content.Context;

/**
 * An interface for an SDK Module
 */
public interface SdkModule
{
	/**
	 * If returns true, the module should be initialized and available
	 */
	boolean isAvailable(Context context);

	/**
	 * @return the name identifying the module
	 */
	String getName();

	/**
	 * Initializes the module with the given configuration.
	 */
	void initialize(Context context, SdkConfiguration config);
}
