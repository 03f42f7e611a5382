/*
 * Scans the app's own package info for a service whose fully qualified class name matches. Returns
 * false when the app declares no services, when none matches, or when the package lookup fails.
 */
package com.brarotra.sdk.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class ManifestUtils
{
	public static boolean isServiceDeclared(Context context, String className)
	{
		try
		{
			ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			for (int i = 0; services != null && i < services.length; i++)
			{
				// Calling equals on className tolerates a null entry name, but a null className
				// throws.
				if (className.equals(services[i].name))
				{
					return true;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.logError(e.getMessage(), false);
		}
		return false;
	}
}
