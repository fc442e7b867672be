package com.sellalia.common.network.gcm;

public class ClassTagBase extends com.google.android.gms.gcm.GcmListenerService {
    /**
     * Holds the runtime subclass, since getClass() runs on the constructed instance.
     */
    protected final Class<?> declaredClass = getClass();
}
