/* Stand-in for a Play services internal: just enough for zzcir and zzcit to compile. */
package com.google.android.gms.internal;

class zzcfd {
}
