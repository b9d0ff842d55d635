/*
 * Drives installs and deletes through ApkManagerFactory against an ApkManagerService running under
 * Robolectric. setUp binds a fresh client to a freshly created service. The helpers find the
 * PendingIntent the service built for each committed session or uninstall and send it a status, as
 * the platform installer would. The tests cover progress, the failure mapping, cancelling a queued
 * install, deletes waiting while an install is outstanding, and a repeated status for a finished
 * request. lastSession is shared by the helpers so that each wait looks for a newer session.
 */
package com.baidu.apkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.baidu.otaplugin.SdkTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import com.baidu.apkmanager.inter.IApkManager;
import com.baidu.apkmanager.inter.IDeleteApkCallback;
import com.baidu.apkmanager.inter.IInstallApkCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Through ApkManagerFactory; the test plays the system's part (the bound service) and the
 * device's installer (the status it sends back).
 */
@RunWith(RobolectricTestRunner.class)
public class ApkManagerServiceTest {

    private Application app;
    private ShadowPackageInstaller installer;
    private IApkManager manager;
    /**
     * Highest session id already handed out by installSender; -1 before the first.
     */
    private int lastSession = -1;

    /** Records what a request's callback hears. */
    static class Calls implements IInstallApkCallback, IDeleteApkCallback {
        /**
         * A synchronized list, so polling from the test thread sees the events the callbacks add.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onProgress(int progress) {
            events.add("progress " + progress);
        }

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailure(int code, String message) {
            events.add("failure " + code + " " + message);
        }

        /**
         * Empty string when nothing has been heard, so ended() stays false until a first event
         * arrives.
         */
        String last() {
            return events.isEmpty() ? "" : events.get(events.size() - 1);
        }

        /**
         * True once the latest event is a success or a failure; a progress event alone never ends
         * a request.
         */
        boolean ended() {
            return last().startsWith("success") || last().startsWith("failure");
        }
    }

    @Before
    public void setUp() throws Exception {
        // The client is a process singleton; each test starts it anew on its own application.
        Field instance = ApkManagerProcess.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // The service is built directly, and its binder is registered for its component name
        // before getApkManager runs, so a bind from the client to that component receives it.
        ApkManagerService service = Robolectric.buildService(ApkManagerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), ApkManagerService.class.getName()),
                service.onBind(new Intent()));
        installer = shadowOf(app.getPackageManager().getPackageInstaller());
        manager = ApkManagerFactory.getApkManager(app);
    }

    /**
     * 100 KiB of zeros; with the service's 64 KiB buffer this yields the progress values 64 and
     * 100.
     */
    File apk(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100 * 1024]);
        }
        return file;
    }

    /** Waits for the next install that the service commits and gives its status sender. */
    IntentSender installSender() throws Exception {
        final PendingIntent[] sender = new PendingIntent[1];
        // Polls until a session newer than lastSession has a status sender.
        waitFor(() -> {
            int session = lastSession;
            for (PackageInstaller.SessionInfo info : app.getPackageManager().getPackageInstaller().getAllSessions()) {
                session = Math.max(session, info.getSessionId());
            }
            // FLAG_NO_CREATE returns null until the service has built its sender at commit. The
            // request code must be the session id, as the service uses it. PendingIntent matching
            // ignores extras, so action, package and request code are all that must agree.
            sender[0] = session == lastSession ? null : PendingIntent.getBroadcast(app, session,
                    new Intent(ApkManagerService.ACTION_INSTALL_STATUS).setPackage(app.getPackageName()),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            if (sender[0] != null) {
                // Advanced only when a sender was found, so a session created but not yet
                // committed is looked at again on the next poll.
                lastSession = session;
            }
            return sender[0] != null;
        });
        return sender[0].getIntentSender();
    }

    /** Answers the install the service committed last, as the installer. */
    void answerInstall(int status) throws Exception {
        send(installSender(), status);
    }

    /** Waits for the service's uninstall of the package and answers it, as the installer. */
    void answerDelete(final String packageName, int status) throws Exception {
        // The shadow installer records the status receiver passed to uninstall; waiting for it
        // shows the service has issued the delete.
        waitFor(() -> installer.getLastUninstalledStatusReceiver(packageName) != null);
        send(installer.getLastUninstalledStatusReceiver(packageName), status);
    }

    void send(IntentSender sender, int status) throws Exception {
        // The fill-in intent carries only EXTRA_STATUS. Because the service's PendingIntent is
        // mutable, this merges into the original intent, which keeps its request_id.
        sender.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
    }

    @Test
    public void installThatTheInstallerAcceptsEndsInSuccess() throws Exception {
        final Calls calls = new Calls();
        // An existing file yields a control object.
        assertNotNull(manager.installApk(apk("a.apk"), calls));
        answerInstall(PackageInstaller.STATUS_SUCCESS);
        waitFor(calls::ended);
        // progress 100 shows the whole file was written before the commit was answered.
        assertTrue(calls.events.contains("progress 100"));
        assertEquals("success", calls.last());
    }

    @Test
    public void refusedInstallEndsInTheMappedFailure() throws Exception {
        final Calls calls = new Calls();
        manager.installApk(apk("b.apk"), calls);
        // A storage failure must come back as the insufficient-storage pair.
        answerInstall(PackageInstaller.STATUS_FAILURE_STORAGE);
        waitFor(calls::ended);
        assertEquals("failure " + InstallException.TYPE_INSTALL_FAILED_INSUFFICIENT_STORAGE + " "
                + InstallException.MESSAGE_INSTALL_FAILED_INSUFFICIENT_STORAGE, calls.last());
    }

    @Test
    public void cancelOfAQueuedInstallFailsItAsCancelled() throws Exception {
        final Calls first = new Calls();
        final Calls second = new Calls();
        manager.installApk(apk("c.apk"), first);
        // The first install is still outstanding, so the second is still queued when it is
        // cancelled; it ends with TYPE_CANCEL and the text "cancel by user".
        manager.installApk(apk("d.apk"), second).cancel();
        waitFor(second::ended);
        assertEquals("failure " + InstallException.TYPE_CANCEL + " cancel by user", second.last());
        // The cancel leaves the first install alone; it still completes when answered.
        answerInstall(PackageInstaller.STATUS_SUCCESS);
        waitFor(first::ended);
        assertEquals("success", first.last());
    }

    @Test
    public void deleteEndsInSuccessOrTheDefaultFailure() throws Exception {
        final Calls deleted = new Calls();
        manager.deleteApk("com.example.one", deleted);
        answerDelete("com.example.one", PackageInstaller.STATUS_SUCCESS);
        waitFor(deleted::ended);
        assertEquals("success", deleted.last());

        final Calls refused = new Calls();
        manager.deleteApk("com.example.two", refused);
        // A plain STATUS_FAILURE falls into the default delete failure.
        answerDelete("com.example.two", PackageInstaller.STATUS_FAILURE);
        waitFor(refused::ended);
        assertEquals("failure " + InstallException.TYPE_DELETE_FAILED_DEFAULT + " "
                + InstallException.MESSAGE_DELETE_FAILED_DEFAULT, refused.last());
    }

    @Test
    public void requestsReachTheServiceOneAtATimeInOrderAndAStrayReplyIsIgnored() throws Exception {
        final Calls first = new Calls();
        final Calls delete = new Calls();
        final Calls last = new Calls();
        manager.installApk(apk("e.apk"), first);
        manager.deleteApk("com.example.three", delete);
        manager.installApk(apk("f.apk"), last);
        // The first install is committed; after a 100 ms pause no uninstall for the queued delete
        // must have been issued.
        IntentSender firstSender = installSender();
        Thread.sleep(100);
        assertNull(installer.getLastUninstalledStatusReceiver("com.example.three"));
        send(firstSender, PackageInstaller.STATUS_SUCCESS);
        waitFor(first::ended);
        // Only after the first install ends does the delete reach the installer.
        answerDelete("com.example.three", PackageInstaller.STATUS_SUCCESS);
        waitFor(delete::ended);

        // The third request's session is the next one after the first.
        IntentSender lastSender = installSender();
        // Resending the first install's status is a stray reply for a request that has already
        // ended.
        send(firstSender, PackageInstaller.STATUS_SUCCESS);
        send(lastSender, PackageInstaller.STATUS_FAILURE_INVALID);
        waitFor(last::ended);
        assertEquals("failure " + InstallException.TYPE_INSTALL_FAILED_INVALID_APK + " "
                + InstallException.MESSAGE_INSTALL_FAILED_INVALID_APK, last.last());
        // The stray reply changes neither outcome: the first stays a success and the last gets the
        // invalid-apk failure.
        assertEquals("success", first.last());
    }

    @Test
    public void installOfAMissingFileReturnsNull() {
        // A file that does not exist yields no control object.
        assertNull(manager.installApk(new File(app.getCacheDir(), "missing.apk"), new Calls()));
    }
}
