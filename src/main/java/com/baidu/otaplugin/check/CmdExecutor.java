/*
 * Runs OTA commands on a single background thread, which calls execute on each in submission
 * order. submitCmd puts a command on the pending queue. The worker loop takes commands in turn,
 * skips automatic ones (type 50 and up) while a lower-type command for the same pid is running,
 * and otherwise adds the command to the running queue before executing it. Commands stay in the
 * running queue until finishCmd removes them, and findCmd and cancelCmds search that queue. init
 * must run first; until then every static entry point just logs an error, with findCmd returning
 * null.
 */
package com.baidu.otaplugin.check;

import com.baidu.otaplugin.utils.OtaLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

public final class CmdExecutor {
    /**
     * Set once by init under the class lock; it is volatile so the static methods see it without
     * locking.
     */
    private static volatile CmdExecutor instance = null;
    private final ExecutorService executor;
    /**
     * pendingQueue holds submitted commands not yet taken; runningQueue holds those executed but
     * not yet finished.
     */
    private final LinkedBlockingDeque<OtaTask> pendingQueue = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<OtaTask> runningQueue = new LinkedBlockingDeque<>();

    private CmdExecutor() {
        executor = Executors.newFixedThreadPool(1);
    }

    public static void init() {
        synchronized (CmdExecutor.class) {
            if (instance == null) {
                OtaLogger.warnFormat("saturn_ota", "CmdExecutor()");
                instance = new CmdExecutor();
                instance.startWorker();
            }
        }
    }

    public static OtaTask findCmd(String pid, int type, int op) {
        if (instance == null) {
            OtaLogger.error("saturn_ota", "inst is null");
            return null;
        }
        return instance.findRunning(pid, type, op);
    }

    public static void cancelCmds(String pid) {
        if (instance == null) {
            OtaLogger.error("saturn_ota", "inst is null");
        } else {
            instance.stopAutoCmds(pid);
        }
    }

    public static void finishCmd(OtaTask cmd) {
        if (instance == null) {
            OtaLogger.error("saturn_ota", "inst is null");
        } else {
            instance.onCmdFinished(cmd);
        }
    }

    public static void submitCmd(OtaTask cmd) {
        if (instance == null) {
            OtaLogger.error("saturn_ota", "inst is null");
        } else {
            instance.enqueue(cmd);
        }
    }

    private void onCmdFinished(OtaTask task) {
        runningQueue.remove(task);
        OtaLogger.debugFormat("saturn_ota", "runOver r:%d", runningQueue.size());
    }

    private void stopAutoCmds(String pid) {
        // Only running commands of this pid with type 50 or more are cancelled; pending ones still
        // run later unless shouldRun skips them.
        for (OtaTask task : runningQueue) {
            if (task.pid.equals(pid)) {
                if (task.getTaskType() >= 50) {
                    OtaLogger.debugFormat("saturn_ota", "stop auto cmds:%d", task.getTaskType());
                    task.cancel();
                }
            }
        }
    }

    // op: -1 finds a lower type, 0 the same type, 1 a higher type
    private OtaTask findRunning(String pid, int type, int op) {
        for (OtaTask task : runningQueue) {
            if (task.pid.equals(pid)) {
                if (op == -1 && type > task.getTaskType()
                        || op == 0 && type == task.getTaskType()
                        || op == 1 && type < task.getTaskType()) {
                    // The first match in queue order is returned; for example, op -1 with type 50
                    // matches any running same-pid command whose type is below 50.
                    return task;
                }
            }
        }
        return null;
    }

    private void startWorker() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        });
    }

    private void runLoop() {
        try {
            // take blocks until a command arrives, so the loop waits without spinning and task is
            // never null.
            OtaTask task = pendingQueue.take();
            while (task != null) {
                if (shouldRun(task)) {
                    // The command enters the running queue before execute, so lookups made while
                    // it runs see it, and it stays there until finishCmd.
                    runningQueue.put(task);
                    task.execute();
                    OtaLogger.debugFormat("saturn_ota", "takeTask: commandSize:%d, runningSize:%d", pendingQueue.size(), runningQueue.size());
                }
                task = pendingQueue.take();
            }
        } catch (Exception e) {
            e.printStackTrace();
            OtaLogger.warnFormat("saturn_ota", "runTask error:%s", e.toString());
            // Any exception, including an interrupted take, ends this loop and submits a fresh one
            // to the same single thread; the command that threw is not retried.
            startWorker();
        }
    }

    private boolean shouldRun(OtaTask cmd) {
        int t = cmd.getTaskType();
        String pid = cmd.getPid();
        if (t >= 50) {
            // For example, a type-60 command is skipped while a type-10 or type-20 command for the
            // same pid is running, and commands below 50 always run.
            if (findCmd(pid, 50, -1) != null) {
                OtaLogger.debugFormat("saturn_ota", "jump auto cmd:%d", t);
                return false;
            }
        }
        return true;
    }

    private void enqueue(OtaTask task) {
        try {
            // With the deque's default capacity, put does not wait in practice; an exception is
            // only logged, and the command is dropped.
            pendingQueue.put(task);
            OtaLogger.debugFormat("saturn_ota", "putTask size:%d", pendingQueue.size());
        } catch (Exception e) {
            e.printStackTrace();
            OtaLogger.warnFormat("saturn_ota", "putTask error:%s", e.toString());
        }
    }
}
