/*
 * Provides the default upgrade interface: it verifies a package file and then hands it to
 * Android's RecoverySystem. Subclasses can override shouldVerify, verifyPackage or install.
 * installPackage returns an empty string on success and an error message otherwise.
 */
package com.baidu.otaplugin.impl;

import android.content.Context;
import android.os.RecoverySystem;
import android.text.TextUtils;

import com.baidu.commonlib.interfaces.IUpgradeInterface;
import com.baidu.otaplugin.utils.PackageVerifier;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 使用recovery升级的升级接口实现
 * 继承并实现部分方法，即可灵活定制升级步骤
 */
public class RecoveryUpgrade implements IUpgradeInterface {

    private final WeakReference<Context> contextRef;

    public RecoveryUpgrade(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public String installPackage(String file, String sha1) {
        String ret;
        File pkgFile = new File(file);
        if (!pkgFile.exists()) {
            ret = "installPackage error:file's not exist";
        } else {
            ret = verifyPackage(pkgFile, sha1);
            if (TextUtils.isEmpty(ret)) {
                ret = install(pkgFile);
            } else {
                // A package that fails verification is deleted, so it cannot be installed later
                // from this path.
                pkgFile.delete();
                ret = "verifyPackage fail:" + ret;
            }
        }
        return ret;
    }

    protected boolean shouldVerify() {
        return true;
    }

    protected String verifyPackage(File file, String sha1) {
        return PackageVerifier.verifyFile(file, sha1, shouldVerify());
    }

    protected String install(File file) {
        String ret = "";
        try {
            // On success RecoverySystem.installPackage reboots into recovery, so the empty result
            // may never reach the caller.
            RecoverySystem.installPackage(contextRef.get(), file);
        } catch (IOException e) {
            file.delete();
            e.printStackTrace();
            ret = "installPackage fail:" + e.toString();
        }
        return ret;
    }
}
