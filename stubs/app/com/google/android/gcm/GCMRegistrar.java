/*
 * Stand-in for Google's GCM client library, which no registry serves here; it is compiled with the
 * app. There is no GCM service behind it: register() stores a newly made registration id in place
 * of GCM's answer, and getRegistrationId() returns it from then on.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PROPERTY_REG_ID = "regId";

	// There is no GCM service to look for, so every device is accepted.
	public static void checkDevice(Context context) {
	}

	// Throws unless the manifest declares <package>.permission.C2D_MESSAGE.
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * The sender ids are ignored here, whereas the real library sends them with its registration
	 * request to GCM.
	 */
	public static void register(Context context, String... senderIds) {
		preferences(context).edit().putString(PROPERTY_REG_ID, UUID.randomUUID().toString()).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(GCMRegistrar.class.getName(), Context.MODE_PRIVATE);
	}
}
