/* Stand-in for a Play services internal: just enough for zzcir, zzcit and zzciv to compile. */
package com.google.android.gms.internal;

class zzciq {
	zzcid zzbua;

	static void access$3100(zzciq owner, boolean value) {
	}
}
