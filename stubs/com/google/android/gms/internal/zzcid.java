/* Stand-in for a Play services internal: just enough for zzcir, zzcit and zzciv to compile. */
package com.google.android.gms.internal;

class zzcid {
	boolean isConnected() { return false; }
	zzcid zzwF() { return this; }
	zzcid zzyC() { return this; }
	zzcid zzyD() { return this; }
	void log(String message) {
	}
	void zza(zzcfd serviceInfo) {
	}
	static void access$3100(zzcid owner, Object value) {
	}
	void zzzl() {
	}
}
