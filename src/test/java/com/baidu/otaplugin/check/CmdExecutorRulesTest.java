package com.baidu.otaplugin.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.commonlib.interfaces.IOtaAgent;
import com.baidu.otaplugin.SdkTestBase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * How CmdExecutor orders the commands of a product, and the check that answers from a running one.
 */
public class CmdExecutorRulesTest extends SdkTestBase {

    /** A command that stays running until the test finishes it. */
    static class Held extends OtaTask {
        final int type;
        final CountDownLatch ran = new CountDownLatch(1);

        Held(String pid, int type) {
            super(pid);
            this.type = type;
        }

        @Override
        int getTaskType() {
            return type;
        }

        @Override
        void onExecute() {
            ran.countDown();
        }

        Held submitAndWait() throws InterruptedException {
            CmdExecutor.submitCmd(this);
            assertTrue(ran.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void automaticCommandsAreSkippedBesideAManualOneAndCancelledByANewOne() throws Exception {
        Held download = new Held(pid, 30).submitAndWait();
        Held skipped = new Held(pid, 60);
        CmdExecutor.submitCmd(skipped);
        Held after = new Held(pid, 0).submitAndWait();
        assertEquals("an automatic command beside a manual one is skipped", 1, skipped.ran.getCount());

        String other = nextPid();
        Held automatic = new Held(other, 60).submitAndWait();
        Held manual = new Held(other, 10).submitAndWait();
        assertTrue(automatic.cancelled);
        for (Held held : new Held[] {download, after, automatic, manual}) {
            held.finishTask();
        }
    }

    @Test
    public void verifiedCheckAnswersFromTheRunningManualCheck() throws Exception {
        IOtaAgent agent = agent(pid);
        offer(pid, "1.1.0", 1000);
        check(agent);
        offer(pid, "1.2.0", 1000);

        Held running = new Held(pid, 10).submitAndWait();
        Check reused = new Check();
        CmdExecutor.submitCmd(new AutoCheckUpdateCmd(pid, reused));
        assertEquals("1.1.0", reused.await().version);
        running.finishTask();

        Check asked = new Check();
        CmdExecutor.submitCmd(new AutoCheckUpdateCmd(pid, asked));
        assertEquals("1.2.0", asked.await().version);
    }
}
