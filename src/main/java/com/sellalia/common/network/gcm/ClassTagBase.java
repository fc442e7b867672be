package com.sellalia.common.network.gcm;

public class ClassTagBase {
    /**
     * Holds the runtime subclass, since getClass() runs on the constructed instance.
     */
    protected final Class<?> declaredClass = getClass();
}
