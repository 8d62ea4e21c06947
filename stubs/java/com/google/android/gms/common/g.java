package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check, which no registry serves; the names are
 * kept as the project's code calls them. It answers 0: the services are available.
 */
public class g {
	public static int H(Context context) {
		return 0;
	}
}
