package app.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

public abstract class PackageUtils
{
	/**
	 * Looks at the application's metadata for a value set with the given key.
	 * @return the value as a string, or null if there is none
	 */
	public static String getMetaDataValue(Context context, String key)
	{
		PackageManager pm = context.getPackageManager();
		if(pm != null)
		{
			try
			{
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if ((ai != null) && (ai.metaData != null))
				{
					Object val = ai.metaData.get(key);
					if (val != null)
					{
						// Non-string values are converted. For example, integer meta-data 5 is
						// returned as "5" and a boolean as "true".
						return String.valueOf(val);
					}
				}
			}
			catch(PackageManager.NameNotFoundException nnfe)
			{
				// do nothing, return null
			}
		}

		// Also reached when there is no PackageManager, no meta-data bundle, or the key is absent.
		return null;
	}

	/**
	 * Looks at the relevant package to locate whether a given provider is enabled in the manifest
	 */
	public static boolean isProviderEnabled(Context context, Class packageProvider)
	{
		PackageManager pm = context.getPackageManager();
		if(pm != null)
		{
			try
			{
				// The provider is resolved under this app's package name, using the binary class
				// name (Outer$Inner for nested classes).
				ProviderInfo pi = pm.getProviderInfo(new ComponentName(context.getPackageName(), packageProvider.getName()), PackageManager.GET_PROVIDERS);
				if(pi != null)
				{
					return pi.isEnabled();
				}
			}
			catch (PackageManager.NameNotFoundException nnfe)
			{
				// do nothing, return false
			}
		}

		// Undeclared providers and a missing PackageManager both end here as false.
		return false;
	}

	/**
	 * Checks whether the given permission is granted to the package
	 */
	public static boolean hasPermission(Context context, String permission)
	{
		PackageManager pm = context.getPackageManager();
		// Short-circuits to false without calling checkPermission when no PackageManager is
		// available.
		return pm != null && pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

	}

	/**
	 * Looks at the manifest for a given receiver, and determines whether it has been enabled
	 */
	public static boolean isReceiverEnabled(Context context, Class packageReciever)
	{
		PackageManager pm = context.getPackageManager();
		if(pm != null)
		{
			try
			{
				// Resolved under this app's package. A receiver not in the manifest throws
				// NameNotFoundException, which yields false.
				final ComponentName compName = new ComponentName(context.getPackageName(), packageReciever.getName());
				ActivityInfo activityInfo = pm.getReceiverInfo(compName, PackageManager.GET_RECEIVERS);
				if (activityInfo != null)
				{
					return activityInfo.isEnabled();
				}
			}
			catch (PackageManager.NameNotFoundException nnfe)
			{
				// do nothing, return false
			}
		}

		return false;
	}

	/**
	 * Looks at the manifest to determine if a Service by the given class name exists and is enabled for use.
	 * @param clazz The class object for the service
	 * @return true if the service is defined in the manifest and is enabled, false otherwise.
	 */
	public static boolean isServiceEnabled(Context context, Class clazz)
	{
		return isServiceEnabledByName(context, clazz.getName());
	}

	/**
	 * Looks at the manifest to determine if a Service by the given class name exists and is enabled for use.
	 * @param name The class name for the service
	 * @return true if the service is defined in the manifest and is enabled, false otherwise.
	 */
	public static boolean isServiceEnabledByName(Context context, String name)
	{
		PackageManager pm = context.getPackageManager();
		if(pm != null)
		{
			try
			{
				// A service missing from the manifest throws NameNotFoundException and ends as
				// false.
				final ComponentName compName = new ComponentName(context.getPackageName(), name);
				ServiceInfo serviceInfo = pm.getServiceInfo(compName, PackageManager.GET_SERVICES);
				if (serviceInfo != null)
				{
					return serviceInfo.isEnabled();
				}
			}
			catch (PackageManager.NameNotFoundException nnfe)
			{
				// do nothing, return false
			}
		}

		return false;
	}
}
