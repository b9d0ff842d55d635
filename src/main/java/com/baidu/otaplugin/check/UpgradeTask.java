/*
 * Installs an update package for a pid, using either the file downloaded to the PackageUtil update
 * path or a local file the caller supplies. onExecute stops while a download for the pid is
 * queued; otherwise it sends an upgrade-begin report, saves an upgrade-state record and calls
 * PackageUtil.installPackage. An empty message from the installer counts as success. Otherwise the
 * saved state is cleared and a failure is reported.
 */
package com.baidu.otaplugin.check;

import android.text.TextUtils;

import com.baidu.commonlib.interfaces.IUpgradeListener;
import com.baidu.otaplugin.constants.Constants;
import com.baidu.otaplugin.utils.OtaLogger;
import com.baidu.otaplugin.utils.OtaReporter;
import com.baidu.otaplugin.utils.PackageUtil;
import com.baidu.otaplugin.utils.PrefsCache;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import static com.baidu.otaplugin.constants.Constants.LOG_TAG;

/**
 * 系统升级任务
 */
public class UpgradeTask extends OtaTask {

    private String taskId = "";
    private final IUpgradeListener upgradeListener;
    /**
     * True when the caller supplies a non-empty path. In that case the otaInfo checks are skipped,
     * and taskId and sha1 stay empty.
     */
    private final boolean localUpdate;
    private String filePath;

    public UpgradeTask(String pid, IUpgradeListener listener, String filePath) {
        super(pid);
        this.upgradeListener = listener;
        this.filePath = filePath;
        this.localUpdate = !TextUtils.isEmpty(filePath);
    }


    @Override
    protected void onExecute() {
        // A queued type-30 download for the same pid ends this task with no report and no listener
        // call.
        if (CmdExecutor.findCmd(pid, 30, 0) != null) {
            OtaLogger.warn(LOG_TAG, "downloading jump upgrade");
            //如果已经有下载任务，停止该任务。
            finishTask();
            return;
        }

        taskId = "";
        String sha1 = "";
        if (!localUpdate) {
            // Incomplete info fails with "invalid params" before the begin report is sent.
            if (otaInfo.isIncomplete()) {
                finishUpgrade(1, "invalid params");
                return;
            }
            filePath = PackageUtil.getUpdateFile(pid);
            taskId = otaInfo.getTaskId();
            sha1 = otaInfo.getSha1();
        }

        // The begin report goes out before the file check, so a missing file produces both a begin
        // report and a failure report.
        reportUpgradeBegin();
        File file = new File(filePath);
        if (!file.exists()) {
            finishUpgrade(1, "package file is not exists");
        } else {
            installPackage(file, sha1);
        }
    }

    @Override
    protected int getTaskType() {
        return 40;
    }

    /**
     * Saves the JSON {state: true, taskid, oldver} under pid + UPGRADE_STATE. If a JSONException
     * occurs, the partly filled object is still saved.
     */
    private void saveUpgradeState(String pid, String taskId, String oldVer) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("state", true);
            jsObj.put("taskid", taskId);
            jsObj.put("oldver", oldVer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PrefsCache.putString(pid + Constants.UPGRADE_STATE, jsObj.toString());
    }

    private void installPackage(File file, String sha1) {
        // The state is saved before installing, with the current system version as oldver.
        saveUpgradeState(pid, taskId, otaInfo.getSystemVersion());

        String msg = PackageUtil.installPackage(file.getPath(), sha1, pid);
        onInstalled(pid, taskId, msg);
    }

    private void onInstalled(String pid, String taskId, String msg) {
        if (TextUtils.isEmpty(msg)) {
            finishUpgrade(0, null);
        } else {
            // Overwrites the record written by saveUpgradeState with an empty string.
            PrefsCache.putString(pid + Constants.UPGRADE_STATE, "");
            finishUpgrade(1, msg);
        }
    }

    private void reportUpgradeBegin() {
        OtaLogger.debugFormat(LOG_TAG, "pid=%s-upgrade:taskId=%s,local=%s", pid, taskId, localUpdate + "");

        OtaReporter.ReportItem item = OtaReporter.newItem(Constants.REPORT_UPGRADE_BEGIN, pid);
        if (item != null) {
            item.put("taskid", taskId);
            item.put("newver", otaInfo.getVersion());
            item.put("updatetype", localUpdate ? "1" : "0");
            OtaReporter.reportItem(pid, item);
        }
    }

    // 处理安装升级结果,异常升级，升级成功
    private void finishUpgrade(int result, String msg) {
        // The task leaves CmdExecutor first. On success, OtaReporter.checkUpgradeReboot is called
        // with false, and either outcome then goes to the listener if there is one.
        finishTask();
        if (result == 1) {
            OtaReporter.reportUpgradeFailure(pid, taskId, msg);
            if (upgradeListener != null) {
                upgradeListener.onFailed(msg);
            }
        } else if (result == 0) {
            OtaReporter.checkUpgradeReboot(pid, false);
            if (upgradeListener != null) {
                upgradeListener.onSuccess();
            }
        }
    }
}
