/*
 * Carries out install and delete requests for one bound client over a Messenger. Client messages
 * and the installer's status broadcasts are both handled on the same HandlerThread, so mClient and
 * mSessions are only touched from that thread. An install streams the file into a PackageInstaller
 * session and commits it with a broadcast IntentSender, and a delete passes such a sender to
 * uninstall. mStatusReceiver turns the status that comes back into a reply keyed by the request id
 * in arg1. The client must send WHAT_APKPROCESS_INIT_CLIENT before any reply can reach it.
 */
package com.baidu.apkmanager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 安装与删除apk的后台服务，由ApkManagerProcess绑定.
 * 客户端一次交给它一个请求：安装用平台的PackageInstaller会话写入并提交apk，删除用
 * PackageInstaller.uninstall；安装器的结果通过IntentSender回到本服务，再按请求id(arg1)
 * 回复给客户端的Messenger.
 */
public class ApkManagerService extends Service {

    private static final String TAG = "ApkManagerService";

    /**
     * Actions of the status broadcasts. The receiver tells install results from delete results by
     * the action, and the test reuses the install action to look up the service's PendingIntent.
     */
    static final String ACTION_INSTALL_STATUS = "com.baidu.apkmanager.action.INSTALL_STATUS";
    static final String ACTION_DELETE_STATUS = "com.baidu.apkmanager.action.DELETE_STATUS";
    /**
     * Carries the request id (the message's arg1) through the PendingIntent and back to the
     * receiver, which reads -1 when it is absent.
     */
    private static final String EXTRA_REQUEST_ID = "request_id";

    /**
     * Worker thread behind mHandler. Both mCallback and mStatusReceiver run on it, so requests and
     * results are handled one at a time in arrival order.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Its binder is what onBind hands out, and messages sent to it land in mCallback.
     */
    private Messenger mMessenger;
    /** 客户端的Messenger，由WHAT_APKPROCESS_INIT_CLIENT带来 */
    private Messenger mClient;
    /** 请求id到安装会话id */
    private final SparseIntArray mSessions = new SparseIntArray();

    /**
     * Dispatches client messages by what. For each request arg1 is the request id, and the bundle
     * entry under BUNDLE_PACKAGEURI_KEY holds a file path for installs and a package name for
     * deletes. Unknown codes are ignored but still reported as handled.
     */
    private final Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case HandlerWhatServer.WHAT_APKPROCESS_INIT_CLIENT:
                // A later init replaces the client, so replies go only to the most recent replyTo.
                mClient = msg.replyTo;
                break;
            case HandlerWhatServer.WHAT_USER_APKINSTALL_START:
                install(msg.arg1, msg.getData().getString(HandlerWhatServer.BUNDLE_PACKAGEURI_KEY));
                break;
            case HandlerWhatServer.WHAT_USER_APKINSTALL_CANCEL:
                cancel(msg.arg1);
                break;
            case HandlerWhatServer.WHAT_USER_APKDELETE_START:
                delete(msg.arg1, msg.getData().getString(HandlerWhatServer.BUNDLE_PACKAGEURI_KEY));
                break;
            }
            return true;
        }
    };

    /** 安装器回报的结果 */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sender that the installer did not fill in carries no result.
            if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                return;
            }
            int id = intent.getIntExtra(EXTRA_REQUEST_ID, -1);
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            boolean isInstall = ACTION_INSTALL_STATUS.equals(intent.getAction());
            // While the user is asked, the session entry is kept, because a final status with the
            // same request id arrives later.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The user confirms in the system's screen; the final status follows.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // The flag is needed because the activity is started from a Service context
                    // rather than from an Activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(confirm);
                }
            } else if (isInstall) {
                // The install is over either way, so a later cancel no longer finds a session for
                // this id.
                mSessions.delete(id);
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    reply(HandlerWhatClient.WHAT_SERVICE_APKINSTALL_SUCCESS, id, 0, null);
                } else {
                    replyInstallFailure(id, status);
                }
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                reply(HandlerWhatClient.WHAT_SERVICE_APKDELETE_SUCCESS, id, 0, null);
            } else if (status == PackageInstaller.STATUS_FAILURE_BLOCKED) {
                reply(HandlerWhatClient.WHAT_SERVICE_APKDELETE_FAIL, id,
                        InstallException.TYPE_DELETE_FAILED_DEVICE_POLICY_MANAGER,
                        InstallException.MESSAGE_DELETE_FAILED_DEVICE_POLICY_MANAGER);
            } else {
                reply(HandlerWhatClient.WHAT_SERVICE_APKDELETE_FAIL, id,
                        InstallException.TYPE_DELETE_FAILED_DEFAULT,
                        InstallException.MESSAGE_DELETE_FAILED_DEFAULT);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started before getLooper, and mMessenger must exist before onBind
        // hands out its binder.
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper(), mCallback);
        mMessenger = new Messenger(mHandler);
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
        filter.addAction(ACTION_DELETE_STATUS);
        // Passing mHandler as the scheduler makes onReceive run on mThread; from API 33 the
        // receiver is also registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mStatusReceiver, filter, null, mHandler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mStatusReceiver, filter, null, mHandler);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before the thread it posts to quits.
        unregisterReceiver(mStatusReceiver);
        mThread.quit();
        super.onDestroy();
    }

    /**
     * Writes the whole file into a new session, replying with progress after each chunk, then
     * commits. The final result arrives later in mStatusReceiver, and only a failure inside this
     * method is replied here. For a 100 KiB file read in full 64 KiB chunks the progress replies
     * are 64 and then 100 (65536 × 100 / 102400 = 64).
     */
    private void install(int id, String path) {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // -1 means no session exists yet, so the catch block has nothing to abandon.
        int sessionId = -1;
        try {
            File file = new File(path);
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setSize(file.length());
            sessionId = installer.createSession(params);
            // Recorded before writing, so a cancel that comes before the final status can abandon
            // this session.
            mSessions.put(id, sessionId);
            PackageInstaller.Session session = installer.openSession(sessionId);
            // A missing file has length 0 above and fails here when the stream opens, taking the
            // catch path.
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                byte[] buffer = new byte[64 * 1024];
                long written = 0;
                int len;
                // An empty file reads -1 at once, so the division below never runs with a zero
                // length.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                    written += len;
                    // written × 100 is computed in long before the cast, so large files do not
                    // overflow the percentage.
                    reply(HandlerWhatClient.WHAT_SERVICE_APKINSTALL_PROGRESS, id,
                            (int) (written * 100 / file.length()), null);
                }
                // Flushes the written bytes to the session before the stream closes and the
                // session is committed.
                session.fsync(out);
            }
            // The session id is the PendingIntent request code, so each install gets its own
            // sender. With a shared code, FLAG_UPDATE_CURRENT would overwrite an earlier install's
            // request id.
            session.commit(statusSender(ACTION_INSTALL_STATUS, sessionId, id));
            session.close();
        } catch (Exception e) {
            Log.e(TAG, "install " + path + ": " + e);
            if (sessionId != -1) {
                mSessions.delete(id);
                installer.abandonSession(sessionId);
            }
            replyInstallFailure(id, PackageInstaller.STATUS_FAILURE);
        }
    }

    /**
     * Abandons the session recorded for the request if there is one. A request without a session
     * (already finished, or failed before creating one) still gets the cancel reply. Errors while
     * abandoning are only logged.
     */
    private void cancel(int id) {
        int sessionId = mSessions.get(id, -1);
        mSessions.delete(id);
        if (sessionId != -1) {
            try {
                getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (Exception e) {
                Log.w(TAG, "abandon " + sessionId + ": " + e);
            }
        }
        reply(HandlerWhatClient.WHAT_SERVICE_APKINSTALL_CANCEL, id, 0, null);
    }

    private void delete(int id, String packageName) {
        // The request id doubles as the request code, so different delete requests get distinct
        // senders.
        getPackageManager().getPackageInstaller().uninstall(packageName,
                statusSender(ACTION_DELETE_STATUS, id, id));
    }

    /**
     * Builds a broadcast to this package that carries the request id. requestCode decides which
     * PendingIntent is reused, and FLAG_UPDATE_CURRENT refreshes the extras when one already
     * matches.
     */
    private IntentSender statusSender(String action, int requestCode, int id) {
        Intent intent = new Intent(action).setPackage(getPackageName()).putExtra(EXTRA_REQUEST_ID, id);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) {
            // The installer fills in the status extras.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(this, requestCode, intent, flags).getIntentSender();
    }

    /**
     * Maps installer statuses to InstallException codes and messages. Statuses not listed, such as
     * STATUS_FAILURE, STATUS_FAILURE_ABORTED or STATUS_FAILURE_BLOCKED, fall back to the default
     * pair. For example, STATUS_FAILURE_STORAGE becomes the insufficient-storage pair, as the test
     * checks.
     */
    private void replyInstallFailure(int id, int status) {
        int code = InstallException.TYPE_INSTALL_FAILED_DEFAULT;
        String message = InstallException.MESSAGE_INSTALL_FAILED_DEFAULT;
        if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
            code = InstallException.TYPE_INSTALL_FAILED_INSUFFICIENT_STORAGE;
            message = InstallException.MESSAGE_INSTALL_FAILED_INSUFFICIENT_STORAGE;
        } else if (status == PackageInstaller.STATUS_FAILURE_INVALID) {
            code = InstallException.TYPE_INSTALL_FAILED_INVALID_APK;
            message = InstallException.MESSAGE_INSTALL_FAILED_INVALID_APK;
        } else if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            code = InstallException.TYPE_INSTALL_FAILED_CPU_ABI_INCOMPATIBLE;
            message = InstallException.MESSAGE_INSTALL_FAILED_CPU_ABI_INCOMPATIBLE;
        } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
            code = InstallException.TYPE_INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES;
            message = InstallException.MESSAGE_INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES;
        }
        reply(HandlerWhatClient.WHAT_SERVICE_APKINSTALL_FAIL, id, code, message);
    }

    /**
     * Sends what with arg1 set to the request id and arg2 set to a progress percent or failure
     * code. The failure text travels in a bundle only when it is non-null. Without a client the
     * reply is dropped with a warning, and a RemoteException from a client that has gone is only
     * logged.
     */
    private void reply(int what, int id, int arg2, String failure) {
        if (mClient == null) {
            Log.w(TAG, "no client for reply " + what);
            return;
        }
        Message m = Message.obtain(null, what, id, arg2);
        if (failure != null) {
            Bundle bundle = new Bundle();
            bundle.putString(HandlerWhatClient.BUNDLE_FAILURE_MESSAGE_KEY, failure);
            m.setData(bundle);
        }
        try {
            mClient.send(m);
        } catch (RemoteException e) {
            Log.e(TAG, "reply " + what + ": " + e);
        }
    }
}
