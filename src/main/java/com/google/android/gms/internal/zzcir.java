/*
 * Runnable that locks the owner and calls zzciq.access$3100 with false. Unless zzbua already
 * reports a connection, it then logs the event and passes the stored zzcfd to zzbua.zza.
 */
package com.google.android.gms.internal;

final class zzcir implements Runnable {
    private zzciq owner;
    private zzcfd serviceInfo;

    zzcir(zzciq owner, zzcfd serviceInfo) {
        this.owner = owner;
        this.serviceInfo = serviceInfo;
    }

    public final void run() {
        synchronized (this.owner) {
            zzciq.access$3100(this.owner, false);
            if (this.owner.zzbua.isConnected()) {
                return;
            }
            this.owner.zzbua.zzwF().zzyD().log("Connected to service");
            this.owner.zzbua.zza(this.serviceInfo);
        }
    }
}
