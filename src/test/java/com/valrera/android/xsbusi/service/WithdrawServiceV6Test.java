/*
 * Tests WithdrawServiceV6. config() and withdraw() wrap its callback calls and wait for the first
 * answer. The tests trace the order of the refusal codes and the retries of a failed config
 * refresh. They also cover the 90-second hold on overlapping withdrawals and the tips sent once
 * per tier as satisfaction is reported. The service keeps its loaded config in balls.config, which
 * one test edits directly to force a used-up item.
 */
package com.valrera.android.xsbusi.service;

import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.sdk.SdkTestBase;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawConfigV6Bean;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WithdrawServiceV6Test extends SdkTestBase {

    private final WithdrawServiceV6 balls = ServiceManager.getService(WithdrawServiceV6.class);
    private final List<WithdrawResult> results = new ArrayList<>();

    private WithdrawConfigV6Bean config() {
        WithdrawConfigV6Bean[] got = new WithdrawConfigV6Bean[1];
        balls.getGameConfig(config -> got[0] = config);
        await(() -> got[0] != null);
        return got[0];
    }

    private WithdrawResult withdraw(int id) {
        results.clear();
        // Collected in a list so that a second or late delivery would show.
        balls.withdraw(id, results::add);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    /** Binds WeChat and earns a balance of 0.3 and a satisfaction of 100. */
    private void bindAndEarn() {
        bindWx();
        ServiceManager.getService(RedPacketService.class).getInvoicingReward();
        await(() -> "0.30".equals(XSBusiSdk.getUserAmount()));
    }

    @Test
    public void aGoodWithdrawalPaysAndAnswersWithTheRefreshedConfig() {
        bindAndEarn();
        assertEquals(6, config().xiGuaExplainV3.withdrawConfigs.size());
        WithdrawResult result = withdraw(101);
        assertEquals("0", result.code);
        assertEquals("提现成功", result.msg);
        // The config was fetched again before the answer: the item is used up.
        assertEquals(0, config().xiGuaExplainV3.withdrawConfigs.get(0).residue);
        assertEquals("1003", withdraw(101).code);
        assertEquals("您已领取该福利", results.get(0).msg);
    }

    @Test
    public void refusalsComeInTheirOrder() throws Exception {
        // Unbound comes first: 1007 is returned before any config or balance exists.
        assertEquals("1007", withdraw(101).code);
        bindAndEarn();
        // No getGameConfig call has been made yet here. aGoodWithdrawal calls config() first and
        // gets 0 for the same item.
        assertEquals("1001", withdraw(101).code);
        config();
        assertEquals("1002", withdraw(999).code);
        // Item 103 costs 25 and needs level 31, against a 0.30 balance and level 1.
        assertEquals("1005", withdraw(103).code);
        // The daily item, used up, has the daily message.
        balls.config.data.xiGuaExplainV3.withdrawConfigs.get(1).residue = 0;
        assertEquals("今日次数用完，明日再来领取吧！", withdraw(102).msg);
        // A server that has not seen the binding says no: its message comes back.
        server.stop();
        startServer();
        // The stub's 100007 refusal comes back as code 1006, with the server's own message.
        assertEquals("1006", withdraw(101).code);
        assertEquals("请先绑定微信", results.get(0).msg);
    }

    @Test
    public void aWithdrawalBeforeAnyConfigHasLoadedIsAnsweredOnceOneHas() throws Exception {
        bindAndEarn();
        server.stop();
        boolean[] failed = new boolean[1];
        balls.getGameConfig(config -> failed[0] = config == null);
        await(() -> failed[0]);
        startServer();
        // The withdrawal waited for the config: once the server was back, all six items were
        // loaded.
        assertEquals("1002", withdraw(101).code);
        assertEquals(6, balls.config.data.xiGuaExplainV3.withdrawConfigs.size());
    }

    @Test
    public void aFailedRefreshIsTriedThreeTimesTwoSecondsApart() {
        bindAndEarn();
        config();
        server.stop();
        long start = SystemClock.uptimeMillis();
        WithdrawResult result = withdraw(999);
        assertEquals("1002", result.code);
        long waited = SystemClock.uptimeMillis() - start;
        // Three tries two seconds apart leave two gaps, 2 + 2 = 4 s. A fourth try would have
        // reached 6 s.
        assertTrue(waited >= 4000 && waited < 6000);
    }

    @Test
    public void aSecondWithdrawalWithin90SecondsOnlyToasts() {
        bindAndEarn();
        config();
        List<WithdrawResult> second = new ArrayList<>();
        balls.withdraw(101, results::add);
        balls.withdraw(101, second::add);
        await(() -> !results.isEmpty());
        assertEquals("提现正在进行中，请耐心等待", ShadowToast.getTextOfLatestToast());
        // The second caller's callback never runs; only the toast answers it.
        assertTrue(second.isEmpty());
        assertEquals(1, results.size());

        // Past 90 s a running withdrawal no longer holds the next one back, and its result goes
        // to the newer caller, once.
        results.clear();
        balls.withdraw(101, results::add);
        // The clock passes 90 s while the first withdrawal is still running, so the next call goes
        // through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
        balls.withdraw(101, second::add);
        await(() -> !second.isEmpty());
        long settled = System.currentTimeMillis() + 300;
        // The extra 300 ms gives a late or second delivery time to reach either list.
        await(() -> System.currentTimeMillis() > settled);
        assertTrue(results.isEmpty());
        assertEquals(1, second.size());
    }

    @Test
    public void eachTierIsTippedOnce() {
        config();
        XSBusiSdk.reportSatisfiedValue(100);
        JSONObject tip = JSON.parseObject(lastHeard("withdraw_tip"));
        assertEquals("0.3", tip.getString("amount"));
        assertEquals("0.5", tip.getString("nextAmount"));
        // Item 102 needs 130 satisfaction: 130 − 100 = 30 to go.
        assertEquals(30, tip.getIntValue("diffSatisfied"));
        heard.clear();
        XSBusiSdk.reportSatisfiedValue(100);
        // The 0.3 tier was already tipped, so the same value sends nothing.
        assertNull(lastHeard("withdraw_tip"));
        assertEquals(130, JSON.parseObject(balls.getSatisfiedWithdrawText()).getIntValue("needSatisfied"));
        XSBusiSdk.reportSatisfiedValue(140);
        // 140 passes 130, so the 0.5 tier is tipped once.
        assertEquals("0.5", JSON.parseObject(lastHeard("withdraw_tip")).getString("amount"));
    }
}
