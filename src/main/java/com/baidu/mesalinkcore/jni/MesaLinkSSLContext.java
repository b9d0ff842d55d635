/*
 * Owns one native context handle made from a method handle. Creation throws when the native side
 * returns 0, and finalization frees the handle through release().
 */
package com.baidu.mesalinkcore.jni;

import android.util.Log;

public class MesaLinkSSLContext {
    private final long contextPtr;
    /**
     * Set only after a nonzero handle is obtained and cleared by release(), so the native free
     * runs at most once per object.
     */
    private boolean initialized = false;

    public MesaLinkSSLContext(long method) throws Exception {
        this.contextPtr = this.newContext(method);
        if (this.contextPtr == 0L) {
            throw new Exception("Failed to create SSL Context");
        }

        this.initialized = true;
    }

    long getContextPtr() {
        return this.contextPtr;
    }

    private void release() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        this.freeContext(this.contextPtr);
        this.initialized = false;
        Log.d("mesalink", "freeContext");
    }

    @Override
    protected void finalize() throws Throwable {
        this.release();
        super.finalize();
    }

    private native long newContext(long method);

    private native void freeContext(long contextPtr);
}
