/*
 * Base for queued OTA commands. The constructor looks up the OtaInfo for its key; execute() runs
 * prepare() on the calling thread when needed, then posts a readiness check to the main thread,
 * which hands a ready command to the CommandQueue for that key. Results come back through
 * postCallback, which delivers them to onHandleCallback on the main looper. CmdState records
 * whether the command is idle, active, done or cancelled.
 */
package com.baidu.otaplugin.commands;

import android.os.Handler;
import android.os.Looper;

import com.baidu.otaplugin.impl.OtaAdviser;
import com.baidu.otaplugin.infos.OtaInfo;

public abstract class OtaCommand {
    /**
     * Volatile so a stop request set from one thread is seen by other threads that read the flag.
     */
    volatile boolean stopRequested = false;
    final boolean silent;
    final String key;
    final String targetKey;
    OtaInfo otaInfo;
    final CmdState state = new CmdState();
    boolean running = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    OtaCommand(String key, String targetKey, boolean silent) {
        this.silent = silent;
        this.key = key;
        this.targetKey = targetKey;
        otaInfo = OtaAdviser.inst.getOtaInfo(key);
    }

    void execute() {
        // prepare() runs synchronously before the post, so isReady() on the main thread sees its
        // effects.
        if(needsPrepare()) {
            prepare();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isReady()) {
                    dispatch();
                }
            }
        });
    }

    void requestStop() {
        stopRequested = true;
    }

    boolean needsPrepare() {
        return true;
    }

    void postCallback(final int msg, final int param, final Object obj) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onHandleCallback(msg, param, obj);
            }
        });
    }

    void onHandleCallback(int msg, int param, Object obj) {
        // Guard for subclass overrides that call super: it throws unless running on the main
        // looper, which postCallback always provides.
        if(Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("do not call this method directly," +
                    "call onHandleCallback instead");
        }
    }

    void dispatch() {
        CommandQueue.get(key).dispatch(this);
    }

    OtaCommand chainWith(int delaySec) {
        return chainWithCommand(this, delaySec);
    }

    /**
     * The queue for this command's key builds the chained command from targetKey, this command and
     * the delay.
     */
    private OtaCommand chainWithCommand(OtaCommand pre, int delaySec) {
        return CommandQueue.get(key).chain(targetKey, pre, delaySec);
    }

    abstract boolean isReady();

    abstract void prepare();

    abstract CmdType getType();

    abstract boolean accepts(OtaCommand another);

    /**
     * Status codes are 0 idle, 1 active (set by set()), 2 done and 3 cancelled; complete() and
     * cancel() also clear message and progress.
     */
    public class CmdState {
        int status = 0;
        int progress = 0;
        String message = "";

        public void set(String msg, int progress) {
            this.message = msg;
            this.progress = progress;
            status = 1;
        }

        void complete() {
            status = 2;
            message = "";
            progress = 0;
        }

        void cancel() {
            status = 3;
            message = "";
            progress = 0;
        }

        public boolean isIdle() {
            return status == 0;
        }

        boolean isActive() {
            return status == 1;
        }

        boolean isDone() {
            return status == 2;
        }

        boolean isCancelled() {
            return status == 3;
        }
    }

    enum CmdType {
        CheckUpdate,
        Download,
        Upgrade,
        Silence,
        Interrupt
    }
}
