package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' availability check, which no registry serves; the names are
 * kept as the project's code calls them. It answers from the device: 0 (available) when the
 * package com.google.android.gms is installed, otherwise 1 (missing).
 */
public class g {
	public static int H(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return 0;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}
}
