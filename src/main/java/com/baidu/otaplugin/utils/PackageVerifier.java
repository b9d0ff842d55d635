/*
 * Checks a downloaded package file and returns "" when it passes, or else the collected error
 * text. A full check runs a SHA-1 comparison and RecoverySystem signature verification in parallel
 * on a two-thread pool. They are joined by a CountDownLatch of two, which each task counts down.
 * Otherwise only the SHA-1 task runs, on the current thread. Both tasks append to one shared
 * StringBuffer.
 */
package com.baidu.otaplugin.utils;

import android.os.RecoverySystem;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PackageVerifier {
    private static final String TAG = "saturn_ota";

    /**
     * Blocks the caller until both tasks have counted down. Errors are joined without a separator
     * in completion order, for example "file sha1 not equal" followed by the signature exception
     * text. An exception while waiting becomes the returned text.
     */
    public static String verifyFile(final File file, final String sha1, boolean isFull) {
        String err = "";
        if (isFull) {
            StringBuffer result = new StringBuffer();
            try {
                CountDownLatch latch = new CountDownLatch(2);
                ExecutorService executor = Executors.newFixedThreadPool(2);
                executor.submit(new Sha1VerifyTask(latch, result, file, sha1));
                executor.submit(new SignatureVerifyTask(latch, result, file));
                latch.await();
                executor.shutdown();
                err = result.toString();
            } catch (Exception e) {
                e.printStackTrace();
                err = e.toString();
            }
        } else {
            err = runSha1Check(file, sha1);
        }
        return err;
    }

    private static String runSha1Check(File file, String sha1) {
        StringBuffer result = new StringBuffer();
        // A null latch lets the task run inline with nothing to count down.
        new Sha1VerifyTask(null, result, file, sha1).run();
        return result.toString();
    }

    /**
     * A missing file gives false. An existing file passes when its SHA-1 matches, or when sha1 is
     * empty, because the task then skips the check.
     */
    public static boolean isPackageValid(String filePath, String sha1) {
        boolean verified = false;
        File file = new File(filePath);
        if (file.exists()) {
            verified = runSha1Check(file, sha1).isEmpty();
        }
        return verified;
    }

    private static abstract class VerifyTask implements Runnable {
        final File file;
        final StringBuffer errors;
        final CountDownLatch latch;

        VerifyTask(CountDownLatch latch, StringBuffer errors, File file) {
            this.file = file;
            this.errors = errors;
            this.latch = latch;
        }
    }

    private static class Sha1VerifyTask extends VerifyTask {
        private final String sha1;

        Sha1VerifyTask(CountDownLatch latch, StringBuffer errors, File file, String sha1) {
            super(latch, errors, file);
            this.sha1 = sha1;
        }
        @Override
        public void run() {
            // A null or empty expected hash skips the comparison and adds no error.
            if (!TextUtils.isEmpty(sha1)) {
                long start = System.currentTimeMillis();
                String realSha1 = DigestUtil.fileSha1(file);
                OtaLogger.debugFormat(TAG, "sha1 time:%d", System.currentTimeMillis() - start);
                // The comparison ignores case, so upper- and lowercase hex digits both match.
                if (sha1.compareToIgnoreCase(realSha1) == 0) {
                    OtaLogger.infoFormat(TAG, "sha1 verify success!");
                } else {
                    OtaLogger.warn(TAG, "file sha1 not equal");
                    errors.append("file sha1 not equal");
                }
            }
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    private static class SignatureVerifyTask extends VerifyTask {
        SignatureVerifyTask(CountDownLatch latch, StringBuffer errors, File file) {
            super(latch, errors, file);
        }
        @Override
        public void run() {
            try {
                // A null certificate file makes RecoverySystem use its default certificate store.
                // Any verification failure arrives as an exception, and its text is recorded.
                RecoverySystem.verifyPackage(file, null, null);
                OtaLogger.infoFormat(TAG, "package verify success!");
            } catch (Exception e) {
                errors.append(e.toString());
                e.printStackTrace();
            } finally {
                // Counting down in finally releases the waiting caller even when verification
                // throws.
                if (latch != null) {
                    latch.countDown();
                }
            }
        }
    }
}
