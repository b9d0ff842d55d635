/*
 * Installs the native-backed JSSE provider first in the security provider list and makes its
 * socket factory provider the default one.
 */
package com.baidu.mesalinkcore.api;

import android.util.Log;

import com.baidu.mesalinkcore.jsse.MesaLinkSSLProvider;
import com.baidu.mesalinkcore.jsse.MesaLinkSocketFactoryProvider;

import java.security.Security;

public final class MesaLinkCore {

    private MesaLinkCore() {
    }

    public static void init() {
        // Position 1 puts this provider ahead of every installed provider for lookups.
        Security.insertProviderAt(new MesaLinkSSLProvider(), 1);
        String factoryName = MesaLinkSocketFactoryProvider.class.getName();
        Log.d("saturn_ota", "mesalink initiailize:" + factoryName);
        Security.setProperty("ssl.SocketFactory.provider", factoryName);
    }
}
