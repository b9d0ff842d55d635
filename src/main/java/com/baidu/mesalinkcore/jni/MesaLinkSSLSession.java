/*
 * Wraps one native TLS connection handle made from a context and forwards each operation to a
 * native call on that handle. The initialized flag is shared by every public method: once free()
 * has run, each of them throws IllegalStateException instead of touching the released handle.
 * Return codes from the native calls are passed back unchanged, and getErrorCode turns such a code
 * into a detailed error for this connection.
 */
package com.baidu.mesalinkcore.jni;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;

public class MesaLinkSSLSession {
    private final long sslPtr;
    /**
     * False until a nonzero handle is obtained and again after free(); every public method checks
     * it first.
     */
    private boolean initialized = false;

    /**
     * The context must still be live, since its raw handle goes to native code; a 0 result raises
     * IOException and no object is built.
     */
    public MesaLinkSSLSession(MesaLinkSSLContext context) throws IOException {
        this.sslPtr = this.newSSL(context.getContextPtr());
        if (this.sslPtr == 0L) {
            throw new IOException("Failed to create SSL Object");
        }

        this.initialized = true;
    }

    private long getSslPtr() {
        return this.sslPtr;
    }

    public String getProtocolVersion() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        String version = this.getVersion(this.getSslPtr());
        return this.normalizeVersion(version);
    }

    /**
     * Adds a 'v' after a bare protocol prefix: "TLS1.2" becomes "TLSv1.2" and "SSL3" becomes
     * "SSLv3", while "TLSv1.3" is returned unchanged. replace() rewrites every occurrence in the
     * string, not only the prefix.
     */
    private String normalizeVersion(String version) {
        if (version.startsWith("TLS") && !version.startsWith("TLSv")) {
            version = version.replace("TLS", "TLSv");
        }

        if (version.startsWith("SSL") && !version.startsWith("SSLv")) {
            version = version.replace("SSL", "SSLv");
        }

        return version;
    }

    public int shutdown() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        Log.d("mesalink", "shutdownSSL");
        return this.shutdownSSL(this.getSslPtr());
    }

    /**
     * Frees the native object and clears the flag, so a second free() or any later call throws
     * instead of reaching freed memory.
     */
    public void free() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        Log.d("mesalink", "freeSSL");
        this.freeSSL(this.getSslPtr());
        this.initialized = false;
    }

    /**
     * The raw native return is passed through; getErrorCode(ret) takes such a value to get the
     * detailed error.
     */
    public int read2(byte[] data, int length) {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.read(this.getSslPtr(), data, length);
    }

    public int write2(byte[] data, int length) {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.write(this.getSslPtr(), data, length);
    }

    public int bindSocket(Socket socket) {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        // The Socket object itself, not a descriptor number, is handed to native code together
        // with the flag value 1.
        return this.setFd(this.getSslPtr(), socket, 1);
    }

    public int doConnect() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.connect(this.getSslPtr());
    }

    public int doAccept() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.accept(this.getSslPtr());
    }

    public int getErrorCode(int ret) {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.getError(this.getSslPtr(), ret);
    }

    public String getCipherName() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.cipherGetName(this.getSslPtr());
    }

    /**
     * The raw handle stays valid only until free() is called.
     */
    public long getNativeHandle() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.getSslPtr();
    }

    public int setHostname(String hostname) {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.setHostName(this.getSslPtr(), hostname);
    }

    public String[] getSubjectAltNames() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.getSubjectAlternativeNames(this.getSslPtr());
    }

    /**
     * Returns the certificate subject as bytes produced by native code, leaving decoding to the
     * caller.
     */
    public byte[] getSubjectX500Bytes() {
        if (!this.initialized) {
            throw new IllegalStateException("Object has been freed");
        }

        return this.getNativeSubjectX500Principal(this.getSslPtr());
    }

    private native long newSSL(long contextPtr);

    private native int accept(long sslPtr);

    private native int read(long sslPtr, byte[] data, int length);

    private native int setFd(long sslPtr, Socket socket, int flag);

    private native int connect(long sslPtr);

    private native int write(long sslPtr, byte[] data, int length);

    private native String getVersion(long sslPtr);

    private native int shutdownSSL(long sslPtr);

    private native void freeSSL(long sslPtr);

    private native int getError(long sslPtr, int ret);

    private native String cipherGetName(long sslPtr);

    private native int setHostName(long sslPtr, String hostname);

    private native String[] getSubjectAlternativeNames(long sslPtr);

    private native byte[] getNativeSubjectX500Principal(long sslPtr);
}
