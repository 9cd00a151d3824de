/*
 * Runnable that passes zzbua and null to zzcid.access$3100, then calls zzbua.zzzl.
 */
package com.google.android.gms.internal;

final class zzciv implements Runnable {
    private zzciq owner;

    zzciv(zzciq owner) {
        this.owner = owner;
    }

    public final void run() {
        zzcid.access$3100(this.owner.zzbua, null);
        this.owner.zzbua.zzzl();
    }
}
