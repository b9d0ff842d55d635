/*
 * Queues APK install and delete requests from the app and feeds them one at a time to a bound
 * background service over Messenger IPC. Public calls only post messages to a single handler
 * thread. That thread assigns ids, keeps the request maps, the FIFO id queue and the in-flight id,
 * and receives the service's replies through the same handler. When idle it takes the next live
 * id, binds the service if needed, blocks until the main-thread connection callback publishes the
 * service Messenger, then sends the request. Each reply clears the in-flight id, calls the
 * request's callback and dispatches the next request or unbinds when none are left, with a
 * periodic heartbeat as a backstop.
 */
package com.baidu.apkmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.baidu.apkmanager.inter.IApkManager;
import com.baidu.apkmanager.inter.IDeleteApkCallback;
import com.baidu.apkmanager.inter.IDeleteApkControl;
import com.baidu.apkmanager.inter.IInstallApkCallback;
import com.baidu.apkmanager.inter.IInstallApkControl;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 外部请用 {@link ApkManagerFactory#getApkManager(Context)} 方法获取服务对象.
 * 安装与删除请求在独立线程中排队,依次提交给后台服务处理.
 */
/*package*/ class ApkManagerProcess implements IApkManager {

    /**
     * The log tag is taken from the interface name and also names the worker thread.
     */
    private static final String TAG = IApkManager.class.getSimpleName();

    /**
     * Delay in milliseconds between heartbeat checks of whether any request is still registered.
     */
    private static final int HEART_BEAT_TIME = 4000;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile ApkManagerProcess instance = null;

    /**
     * Set once the worker thread and its handler exist; it is checked and set under the instance
     * lock in initHandlerThreadStart.
     */
    private boolean mHandlerThreadIsStart = false;
    /**
     * Last id handed out, shared by install and delete requests so an id names at most one request
     * across both maps until the counter wraps.
     */
    private int mCurrentIndex = 0;
    /**
     * Its looper runs every handler message and heartbeat, so the maps, queue and counters below
     * are only touched on this thread.
     */
    private final HandlerThread mHandlerThread;

    /** 处理用户请求安装、以及服务返回的结果 */
    private Handler mHandler = null;
    /**
     * Wraps the handler so the service can reply to it; it is sent as replyTo in the connect
     * handshake and inside the bind intent.
     */
    private Messenger mMessenger = null;

    /** 调用程序的上下文 */
    private final Context mContext;
    /**
     * 跟服务进行通信的Messenger,
     * 有序进行加锁操作
     */
    private Messenger mServerMessenger = null;

    /**
     * Ids of both kinds in submission order; entries whose request was already removed are skipped
     * by getApkInfo.
     */
    private final Queue<Integer> mIndexList = new LinkedList<Integer>();
    /**
     * 当前正在由服务处理的请求id, -1 表示没有正在处理的请求
     */
    private int mDealingId = -1;
    /**
     * Pending installs keyed by id; an entry stays until a result, failure or cancel removes it.
     */
    private final SparseArray<InstallApkInfo> mInstallApkInfoMap =
            new SparseArray<ApkManagerProcess.InstallApkInfo>();
    /**
     * Pending deletes keyed by id, removed when the success or failure reply for that id arrives.
     */
    private final SparseArray<DeleteApkInfo> mDeleteApkInfoMap =
            new SparseArray<ApkManagerProcess.DeleteApkInfo>();

    /**
     * Keeps the application context rather than the caller's; the thread is created here but only
     * started in initHandlerThreadStart.
     */
    private ApkManagerProcess(Context context) {
        mContext = context.getApplicationContext();
        mHandlerThread = new HandlerThread(TAG + "-HandlerThread");
    }

    /**
     * Runs on the worker thread for both locally posted requests and service replies; returning
     * true consumes every message, and codes not listed are dropped without action.
     */
    private final Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
            case HandlerWhatClient.WHAT_USER_APKINSTALL_START:
                whatApkInstallStart(msg);
                break;
            case HandlerWhatClient.WHAT_USER_APKINSTALL_CANCEL:
                whatApkInstallCancel(msg);
                break;
            case HandlerWhatClient.WHAT_USER_APKDELETE_START:
                whatApkDeleteStart(msg);
                break;
            case HandlerWhatClient.WHAT_SERVICE_APKINSTALL_SUCCESS:
                whatServiceApkInstallSuccess(msg);
                break;
            case HandlerWhatClient.WHAT_SERVICE_APKMANAGER_ERROR:
                whatServiceApkManagerError(msg);
                break;
            case HandlerWhatClient.WHAT_SERVICE_APKINSTALL_FAIL:
                whatServiceApkInstallFail(msg);
                break;
            case HandlerWhatClient.WHAT_SERVICE_APKINSTALL_PROGRESS:
                whatServiceApkInstallProgress(msg);
                break;
            case HandlerWhatClient.WHAT_SERVICE_APKINSTALL_CANCEL:
                whatServiceApkInstallCancel(msg);
                break;
            case HandlerWhatClient.WHAT_SERVICE_APKDELETE_SUCCESS:
                whatServiceApkDeleteSuccess(msg);
                break;
            case HandlerWhatClient.WHAT_SERVICE_APKDELETE_FAIL:
                whatServiceApkDeleteFail(msg);
                break;
            }
            return true;
        }
    };

    /** 客户端服务连接 */
    private final ServiceConnection mConn = new ServiceConnection() {

        // Runs on the main thread. The double check lets only the first connection set the
        // Messenger. It then sends the handshake, whose replyTo lets the service answer this
        // handler, and wakes the worker thread waiting under the same lock.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(mServerMessenger == null) {
                synchronized (ApkManagerProcess.this) {
                    if(mServerMessenger == null) {
                        mServerMessenger = new Messenger(service);
                        try {
                            Message msg = Message.obtain(null,
                                    HandlerWhatServer.WHAT_APKPROCESS_INIT_CLIENT,
                                    8, 8);
                            msg.replyTo = mMessenger;
                            Bundle bundle = new Bundle();
                            bundle.putString("test", "test!!!!!!!!!!!HHHHKKOOOYYRREEWW22222222227");
                            msg.setData(bundle);
                            mServerMessenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Wakes any worker-thread wait loop blocked until the service Messenger is
                        // available, even if the handshake send failed.
                        ApkManagerProcess.this.notifyAll();
                    }
                }
            }
            Log.d(TAG, "bind to ApkManagerService");
        }

        // Clears the Messenger under the lock so the next start request binds the service again
        // through startService.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (ApkManagerProcess.this) {
                mServerMessenger = null;
            }
        }
    };

    /**
     * 安装请求,同时作为取消安装的控制对象
     */
    static class InstallApkInfo implements IInstallApkControl {

        /**
         * Zero until the worker thread assigns a real id on the first start; a later start of the
         * same object keeps it.
         */
        private int mId = 0;
        /**
         * Absolute path of the APK file, sent to the service under the package-uri bundle key.
         */
        private final String mPackageURI;
        private final IInstallApkCallback mCallback;

        InstallApkInfo(String packageURI, IInstallApkCallback callback) {
            mPackageURI = packageURI;
            mCallback = callback;
        }

        /**
         * Posts itself to the worker thread instead of touching shared state on the caller's
         * thread.
         */
        private void start() {
            instance.mHandler.obtainMessage(
                    HandlerWhatClient.WHAT_USER_APKINSTALL_START,
                    this).sendToTarget();
        }

        @Override
        public void cancel() {
            // Cancel is only posted as well; whatApkInstallCancel decides whether the service or
            // the local queue handles it.
            instance.mHandler.obtainMessage(
                    HandlerWhatClient.WHAT_USER_APKINSTALL_CANCEL,
                    this).sendToTarget();
        }
    }

    /**
     * Delete request, queued the same way as an install but carrying a package name instead of a
     * file path.
     */
    static class DeleteApkInfo implements IDeleteApkControl {

        /**
         * Zero until assigned on the worker thread from the same counter that installs use.
         */
        private int mId = 0;
        private final String mPackageURI;
        private final IDeleteApkCallback mCallback;

        DeleteApkInfo(String packageURI, IDeleteApkCallback callback) {
            mPackageURI = packageURI;
            mCallback = callback;
        }

        private void start() {
            // Posts itself to the worker thread, which registers and possibly dispatches it.
            instance.mHandler.obtainMessage(
                    HandlerWhatClient.WHAT_USER_APKDELETE_START,
                    this).sendToTarget();
        }
    }

    private void removeApkInfo(int id) {
        mDeleteApkInfoMap.remove(id);
        mInstallApkInfoMap.remove(id);
    }

    private void whatServiceApkManagerError(Message msg) {
    }

    /**
     * If the request is the one the service is working on, the cancel is forwarded and the outcome
     * returns later as WHAT_SERVICE_APKINSTALL_CANCEL. Otherwise the request is dropped locally
     * and its callback gets TYPE_CANCEL at once.
     */
    private void whatApkInstallCancel(Message msg) {
        InstallApkInfo info = (InstallApkInfo) msg.obj;
        Log.d(TAG, "info.id: " + info.mId);
        if(mDealingId == info.mId) {
            Message m = Message.obtain(
                    null, HandlerWhatServer.WHAT_USER_APKINSTALL_CANCEL,
                    info.mId, -1);
            // Blocks the worker thread until the main-thread connection callback sets the
            // Messenger and notifies.
            synchronized (this) {
                while(mServerMessenger == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if(mServerMessenger != null) {
                        mServerMessenger.send(m);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // If the request is still queued, its map entry is removed, and the id left in
            // mIndexList is later skipped by getApkInfo.
            InstallApkInfo i = mInstallApkInfoMap.get(info.mId, null);
            // Not found means it already finished or was never queued; the callback of the passed
            // object still receives the cancel failure.
            if(i == null) {
                IInstallApkCallback callback = info.mCallback;
                if(callback != null) {
                    callback.onFailure(
                            InstallException.TYPE_CANCEL,
                            "cancel by user");
                }
            } else {
                mInstallApkInfoMap.remove(info.mId);
                IInstallApkCallback callback = i.mCallback;
                if(callback != null) {
                    callback.onFailure(
                            InstallException.TYPE_CANCEL,
                            "cancel by user");
                }
            }
        }
        // 寻找下一个请求,并与服务通信
        if(mDealingId == -1) {
            Object object = getApkInfo();
            if(object == null) {// 什么都没有查找到说明没有任何需求了
                stopService();
            } else {
                commitApkForService(object);
            }
        }
    }

    /**
     * Registers a delete and starts it at once if nothing is in flight. An object whose id is
     * already in the map is not queued a second time, so a repeated start of the same object adds
     * nothing.
     */
    private void whatApkDeleteStart(Message msg) {
        DeleteApkInfo info = (DeleteApkInfo) msg.obj;
        DeleteApkInfo i = mDeleteApkInfoMap.get(info.mId, null);
        if(i == null) {
            // Ids are assigned only once. When the counter sits at Integer.MAX_VALUE it resets to
            // 0, so the next id is 1 and never 0 or negative.
            if(info.mId == 0) {
                // 区分请求,防止相同的请求
                if(mCurrentIndex == Integer.MAX_VALUE) {
                    mCurrentIndex = 0;
                }
                info.mId = ++mCurrentIndex;
            }
            mDeleteApkInfoMap.put(info.mId, info);
            mIndexList.add(info.mId);
        }
        // Only one request is with the service at a time; otherwise this one waits in the queue
        // until a reply handler dispatches it.
        if(mDealingId == -1) {
            Object object = getApkInfo();
            if(object != null) {
                // 服务没有启动,则启动服务
                if(mServerMessenger == null) {
                    // bindService is asynchronous, so the wait loop below holds the worker thread
                    // until onServiceConnected runs.
                    startService();
                }
                synchronized (this) {
                    while(mServerMessenger == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    commitApkForService(object);
                }
                // Starts a heartbeat chain that unbinds once both maps are empty.
                heartBeat();
            }
        }
    }

    /**
     * Install counterpart of whatApkDeleteStart, sharing the id counter, queue and in-flight slot,
     * so installs and deletes are served in one submission order.
     */
    private void whatApkInstallStart(Message msg) {
        InstallApkInfo info = (InstallApkInfo) msg.obj;
        InstallApkInfo i = mInstallApkInfoMap.get(info.mId, null);
        if(i == null) {
            // Example: with mCurrentIndex at 4 the new request gets id 5; with Integer.MAX_VALUE
            // the counter resets and the request gets 1.
            if(info.mId == 0) {
                // 区分请求,防止相同的请求

                if(mCurrentIndex == Integer.MAX_VALUE) {
                    mCurrentIndex = 0;
                }
                info.mId = ++mCurrentIndex;
            }
            mInstallApkInfoMap.put(info.mId, info);
            mIndexList.add(info.mId);
        }
        if(mDealingId == -1) {
            Object object = getApkInfo();
            if(object != null) {
                // 服务没有启动,则启动服务
                if(mServerMessenger == null) {
                    startService();
                }
                synchronized (this) {
                    while(mServerMessenger == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    commitApkForService(object);
                }
                heartBeat();
            }
        }
    }

    /**
     * A failed delete reply carries the id in arg1 and the error code in arg2, which goes to
     * onFailure. Replies for an id other than the in-flight one change nothing.
     */
    private void whatServiceApkDeleteFail(Message msg) {
        int id = msg.arg1;
        if(mDealingId == id) {
            DeleteApkInfo info = mDeleteApkInfoMap.get(id, null);
            mDealingId = -1;
            if(info != null) {
                mDeleteApkInfoMap.remove(info.mId);
                IDeleteApkCallback callback = info.mCallback;
                if(callback != null) {
                    // The failure text is read from the reply bundle under
                    // BUNDLE_FAILURE_MESSAGE_KEY and passed on as received.
                    String value =
                            msg.getData().getString(
                                    HandlerWhatClient.BUNDLE_FAILURE_MESSAGE_KEY);
                    callback.onFailure(msg.arg2, value);
                }
            }
        }
        // Whether or not the reply matched, an idle client moves on to the next request or unbinds
        // when none remain.
        if(mDealingId == -1) {
            Object object = getApkInfo();
            if(object == null) {
                stopService();
            } else {
                commitApkForService(object);
            }
        }
    }

    /**
     * Same shape as the delete failure reply, except that a missing failure text is replaced by an
     * empty string.
     */
    private void whatServiceApkInstallFail(Message msg) {
        int id = msg.arg1;
        if(mDealingId == id) {
            InstallApkInfo info = mInstallApkInfoMap.get(id);
            mDealingId = -1;
            if(info != null) {
                mInstallApkInfoMap.remove(id);
                IInstallApkCallback callback = info.mCallback;
                if(callback != null) {
                    String value =
                            msg.getData().getString(
                                    HandlerWhatClient.BUNDLE_FAILURE_MESSAGE_KEY);

                    callback.onFailure(msg.arg2, value == null ? "" : value);
                }
            }
        }
        if(mDealingId == -1) {
            Object object = getApkInfo();
            if(object == null) {
                stopService();
            } else {
                commitApkForService(object);
            }
        }
    }

    /**
     * Clearing mDealingId before the callback lets the block below dispatch the next request right
     * after it.
     */
    private void whatServiceApkDeleteSuccess(Message msg) {
        int id = msg.arg1;
        if(mDealingId == id) {
            mDealingId = -1;
            DeleteApkInfo info = mDeleteApkInfoMap.get(id, null);
            if(info != null) {
                mDeleteApkInfoMap.remove(info.mId);
                IDeleteApkCallback callback = info.mCallback;
                if(callback != null) {
                    callback.onSuccess();
                }
            }
        }
        if(mDealingId == -1) {
            Object object = getApkInfo();
            if(object == null) {
                stopService();
            } else {
                commitApkForService(object);
            }
        }
    }

    /**
     * On success the callback first sees progress 100 and then onSuccess.
     */
    private void whatServiceApkInstallSuccess(Message msg) {
        int id = msg.arg1;
        if(mDealingId == id) {
            mDealingId = -1;
            InstallApkInfo info = mInstallApkInfoMap.get(id);
            if(info != null) {
                mInstallApkInfoMap.remove(id);
                IInstallApkCallback callback = info.mCallback;
                if(callback != null) {
                    callback.onProgress(100);
                    callback.onSuccess();
                }
            }
        }
        if(mDealingId == -1) {
            Object object = getApkInfo();
            if(object == null) {
                stopService();
            } else {
                commitApkForService(object);
            }
        }
    }

    /**
     * arg2 is the progress value. The request stays in flight, so the trailing block only acts
     * when nothing is in flight.
     */
    private void whatServiceApkInstallProgress(Message msg) {
        int id = msg.arg1;
        if(mDealingId == id) {
            InstallApkInfo info = mInstallApkInfoMap.get(id);
            if(info != null) {
                IInstallApkCallback callback = info.mCallback;
                if(callback != null) {
                    callback.onProgress(msg.arg2);
                }
            }
        }
        if(mDealingId == -1) {
            Object object = getApkInfo();
            if(object == null) {
                stopService();
            } else {
                commitApkForService(object);
            }
        }
    }

    /**
     * The service confirms a forwarded cancel. The in-flight slot is cleared only when the request
     * is still in the map, and its callback then gets TYPE_CANCEL.
     */
    private void whatServiceApkInstallCancel(Message msg) {
        int id = msg.arg1;
        Log.d(TAG, "info.id: " + id);
        if(mDealingId == id) {
            InstallApkInfo info = mInstallApkInfoMap.get(id);
            if(info != null) {
                mInstallApkInfoMap.remove(id);
                mDealingId = -1;
                IInstallApkCallback callback = info.mCallback;
                if(callback != null) {
                    callback.onFailure(
                            InstallException.TYPE_CANCEL,
                            "cancel by user");
                }
            }
        }
        if(mDealingId == -1) {
            Object object = getApkInfo();
            if(object == null) {
                stopService();
            } else {
                commitApkForService(object);
            }
        }
    }
    /**
     * 将请求通过Messenger提交给服务处理
     * @param object 安装或删除请求
     */
    private void commitApkForService(Object object) {
        // Marks the request as in flight before sending. arg1 carries the id that the service's
        // replies are matched against, arg2 is -1, and the bundle carries the APK path. The map
        // entry stays until a reply removes it.
        if(object instanceof InstallApkInfo) {
            InstallApkInfo info = (InstallApkInfo) object;
            mDealingId = info.mId;
            Message m = Message.obtain(
                    null, HandlerWhatServer.WHAT_USER_APKINSTALL_START,
                    info.mId, -1);
            Bundle bundle = new Bundle();
            bundle.putString(
                    HandlerWhatServer.BUNDLE_PACKAGEURI_KEY,
                    info.mPackageURI);
            m.setData(bundle);
            try {
                mServerMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Any other object is taken to be a DeleteApkInfo; the same bundle key then carries
            // the package name.
            DeleteApkInfo info = (DeleteApkInfo) object;
            Log.d(TAG, "id: " + info.mId);
            mDealingId = info.mId;
            Message m = Message.obtain(
                    null, HandlerWhatServer.WHAT_USER_APKDELETE_START,
                    info.mId, -1);
            Bundle bundle = new Bundle();
            bundle.putString(
                    HandlerWhatServer.BUNDLE_PACKAGEURI_KEY,
                    info.mPackageURI);
            m.setData(bundle);
            try {
                mServerMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 获得下一个待处理的安装或删除请求
     * @return 请求对象,没有则返回null
     */
    private Object getApkInfo() {
        // The install map is checked before the delete map for each id. Example: queue [3, 4] with
        // 3 already cancelled returns the request for 4 and leaves the queue empty; an exhausted
        // queue gives null.
        Object object = null;
        // 依次取出队列中的id,跳过已被移除的请求
        while(!mIndexList.isEmpty()) {
            int index = mIndexList.remove();
            object = mInstallApkInfoMap.get(index, null);
            if(object != null) {
                break;
            }
            object = mDeleteApkInfoMap.get(index, null);
            if(object != null) {
                break;
            }
        }
        return object;
    }

    /**
     * Every four seconds on the worker thread it checks whether any request is still registered.
     * If both maps are empty it clears the queue and the in-flight id and unbinds; otherwise it
     * schedules itself again.
     */
    private void heartBeat() {
        instance.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "heartbeat is start");
                if(mInstallApkInfoMap.size() == 0 && mDeleteApkInfoMap.size() == 0) {
                    Log.d(TAG, "heartbeat is shutdown");
                    mIndexList.clear();
                    mDealingId = -1;
                    stopService();
                } else {
                    heartBeat();
                }
            }
        }, HEART_BEAT_TIME);
    }

    /**
     * Double-checked lazy singleton; only the context of the first call is kept, and later
     * contexts are ignored.
     */
    public static ApkManagerProcess getInstance(Context context) {
        if(instance == null) {
            synchronized (ApkManagerProcess.class) {
                if(instance == null) {
                    instance = new ApkManagerProcess(context);
                }
            }
        }
        return instance;
    }

    /**
     * Starts the worker thread, its handler and the reply Messenger once. This must run before any
     * request posts to instance.mHandler, which the factory ensures by calling it on each lookup.
     */
    IApkManager initHandlerThreadStart() {
        if(!mHandlerThreadIsStart) {
            synchronized (this) {
                if(!mHandlerThreadIsStart) {
                    mHandlerThread.start();
                    mHandler = new Handler(mHandlerThread.getLooper(), mCallback);
                    mMessenger = new Messenger(mHandler);
                    mHandlerThreadIsStart = true;
                }
            }
        }
        return this;
    }

    /**
     * Nulls the Messenger before unbinding because unbindService does not trigger
     * onServiceDisconnected, and a null Messenger is what makes the next request bind again.
     */
    private void stopService() {
        if(mServerMessenger != null) {
            synchronized (this) {
                if(mServerMessenger != null) {
                    mServerMessenger = null;
                    mContext.unbindService(mConn);
                }
            }
        }
    }

    /**
     * Binds by explicit component inside the calling app's own package and hands over the reply
     * Messenger in the intent extras. Bundle.putBinder exists only from API 18, so older releases
     * parcel the Messenger itself.
     */
    private void startService() {
        Intent i = new Intent();
        i.setPackage(mContext.getApplicationContext().getPackageName());
        i.setComponent(
                new ComponentName(
                        mContext.getApplicationContext().getPackageName(),
                        "com.baidu.apkmanager.ApkManagerService"));
        Bundle bundle = new Bundle();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder("client_binder", mMessenger.getBinder());
            i.putExtra("messenger", bundle);
        } else {
            bundle.putParcelable("client_binder", mMessenger);
            i.putExtra("messenger", bundle);
        }
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // in mConn on the main thread.
        mContext.bindService(i, mConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reports whether the service class can be loaded; when it cannot, installApk and deleteApk
     * return null without queuing anything.
     */
    private static boolean checkServiceIsExist() {
        boolean isExist = false;
        try {
            Class.forName("com.baidu.apkmanager.ApkManagerService");
            isExist = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * 提交apk到后台服务进行安装.<br>
     * 服务不存在或文件无效时返回null.
     * <p>
     * cancel操作：<br/>
     * &nbsp;删除未安装列表并提示安装取消.<br/>
     * @param apkFile apk文件
     * @param callback 安装进度及安装结果的回调
     */
    @Override
    public IInstallApkControl installApk(File apkFile, IInstallApkCallback callback) {
        // Returns null for a null, missing or non-regular file. Otherwise queuing happens
        // asynchronously and the callbacks run on the worker thread.
        InstallApkInfo info = null;
        if(checkServiceIsExist()
                && apkFile != null
                && apkFile.exists()
                && apkFile.isFile()) {
            info = new InstallApkInfo(apkFile.getAbsolutePath(), callback);
            info.start();
        }
        return info;
    }

    /**
     * 提交删除请求到后台服务.<br>
     * 服务不存在或包名为null时返回null.<br>
     * 目前没有提供cancel动作.
     * @param packageName 包名
     * @param callback 删除结果的回调
     */
    @Override
    public IDeleteApkControl deleteApk(String packageName, IDeleteApkCallback callback) {
        DeleteApkInfo info = null;
        // Only a null name is rejected; any other string is queued as is.
        if(checkServiceIsExist() && packageName != null) {
            info = new DeleteApkInfo(packageName, callback);
            info.start();
        }
        return info;
    }
}
