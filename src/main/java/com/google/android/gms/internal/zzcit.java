/*
 * Runnable that locks the owner and calls zzciq.access$3100 with false. Only if zzbua is not yet
 * connected does it log a remote-service connection through zzyC and hand the stored zzcfd to
 * zzbua.zza.
 */
package com.google.android.gms.internal;

final class zzcit implements Runnable {
    private zzciq owner;
    private zzcfd serviceInfo;

    zzcit(zzciq owner, zzcfd serviceInfo) {
        this.owner = owner;
        this.serviceInfo = serviceInfo;
    }

    public final void run() {
        synchronized (this.owner) {
            zzciq.access$3100(this.owner, false);
            if (this.owner.zzbua.isConnected()) {
                return;
            }
            this.owner.zzbua.zzwF().zzyC().log("Connected to remote service");
            this.owner.zzbua.zza(this.serviceInfo);
        }
    }
}
