/*
 * An update check of type 20 that also returns the stored result whenever a type-10 command is
 * running for the same pid.
 */
package com.baidu.otaplugin.check;

import com.baidu.commonlib.interfaces.ICheckUpdateListener;

public class AutoCheckUpdateCmd extends CheckUpdateCmd {

    public AutoCheckUpdateCmd(String pid, ICheckUpdateListener l) {
        super(pid, l);
    }

    @Override
    protected int getTaskType() {
        return 20;
    }

    @Override
    protected boolean hasCachedResult() {
        return super.hasCachedResult() || CmdExecutor.findCmd(pid, 10, 0) != null;
    }
}
