/*
 * Tests RedPacketService through the replies the game hears under keys such as invoicing_reward,
 * unlock_config and unlock_reward, read with lastHeard after await. The tests also check the
 * account figures XSBusiSdk keeps and the expiry flags of the withdraw services. They show that a
 * failed request moves no count and is asked for again, and that an overlapping request sends
 * nothing.
 */
package com.valrera.android.xsbusi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.sdk.SdkTestBase;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.database.DataCenter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RedPacketServiceTest extends SdkTestBase {

    private final RedPacketService redPacket = ServiceManager.getService(RedPacketService.class);

    private JSONObject reward() {
        // Cleared first so that the await below ends on this request's reply, not on an earlier
        // one.
        heard.clear();
        redPacket.getInvoicingReward();
        await(() -> lastHeard("invoicing_reward") != null);
        return JSON.parseObject(lastHeard("invoicing_reward"));
    }

    @Test
    public void rewardsGoToTheGameAndTheAccount() {
        JSONObject first = reward();
        assertEquals(0, first.getIntValue("code"));
        // The first grant is 0.3, and the level is 1 + 1 / 2 = 1.
        assertEquals("0.30", first.getString("amount"));
        assertEquals("0.30", first.getString("balance"));
        assertEquals(1, first.getIntValue("level"));
        assertEquals(1, first.getIntValue("redUIType"));
        assertEquals("0.30", XSBusiSdk.getUserAmount());
        assertEquals(1, XSBusiSdk.getSUCCCount());
        assertEquals(1, XSBusiSdk.getDailySUCCount());
        // The balance reached the 0.3 amount: the game is told once.
        await(() -> lastHeard("withdraw_tip") != null);
        assertEquals("0.3", JSON.parseObject(lastHeard("withdraw_tip")).getString("amount"));

        // The level goes from 1 to 2 on the second reward: the amount config is stale.
        assertFalse(WithdrawServiceV5.isExpired);
        JSONObject second = reward();
        assertEquals(2, second.getIntValue("redUIType"));
        // With two rewards granted, the level is 1 + 2 / 2 = 2 and the balance 0.30 + 0.10 = 0.40.
        assertEquals(2, second.getIntValue("level"));
        assertEquals("0.40", second.getString("balance"));
        assertTrue(WithdrawServiceV5.isExpired);
        assertEquals(2, XSBusiSdk.getSUCCCount());
    }

    @Test
    public void aFailedRewardChangesNothingAndIsAskedForAgain() throws Exception {
        server.stop();
        JSONObject failed = reward();
        // With no server, the failure is still reported to the game with code -1, and no count
        // moves.
        assertEquals(-1, failed.getIntValue("code"));
        assertEquals("领取奖励失败", failed.getString("msg"));
        assertEquals(0, XSBusiSdk.getSUCCCount());
        assertEquals(0, XSBusiSdk.getDailySUCCount());

        startServer();
        // The same questionId goes out again, so the server grants its first reward.
        assertEquals(1, reward().getIntValue("redUIType"));
    }

    @Test
    public void aSecondCallWhileOneRunsSendsNothing() {
        redPacket.getInvoicingReward();
        redPacket.getInvoicingReward();
        await(() -> lastHeard("invoicing_reward") != null);
        // If the second call above had sent a request, this one would be a third grant. The count
        // of 2 shows that only one of the first two went out.
        reward();
        // Two rewards granted, each heard once and each a success.
        assertEquals(2, XSBusiSdk.getSUCCCount());
        JSONObject second = JSON.parseObject(lastHeard("invoicing_reward"));
        assertEquals(0, second.getIntValue("code"));
        assertEquals(2, second.getIntValue("level"));
    }

    @Test
    public void theDailyCountStartsAgainOnANewDay() {
        reward();
        assertEquals(1, XSBusiSdk.getDailySUCCount());
        // An old SUC_DAILY_DATE makes the daily count read 0, while the total keeps 1.
        DataCenter.putString("SUC_DAILY_DATE", "00-01-01");
        assertEquals(0, XSBusiSdk.getDailySUCCount());
        assertEquals(1, XSBusiSdk.getSUCCCount());
    }

    @Test
    public void unlockConfigEchoesTheAskedItem() {
        redPacket.getUnlockConfig(2, 7);
        await(() -> lastHeard("unlock_config") != null);
        JSONObject config = JSON.parseObject(lastHeard("unlock_config"));
        assertEquals(0, config.getIntValue("code"));
        // Type 2 gives 0.05 × 2 = 0.10 and 10 × 2 = 20 satisfaction.
        assertEquals("0.10", config.getString("amount"));
        assertEquals("20", config.getString("satReward"));
        assertEquals(2, config.getIntValue("type"));
        assertEquals(7, config.getIntValue("itemId"));

        server.stop();
        heard.clear();
        redPacket.getUnlockConfig(2, 7);
        await(() -> lastHeard("unlock_config") != null);
        assertEquals("查看信息失败", JSON.parseObject(lastHeard("unlock_config")).getString("msg"));
    }

    @Test
    public void unlockRewardPaysReportsSatisfactionAndChecksAchievements() {
        redPacket.getUnlockReward(6, 1);
        await(() -> lastHeard("unlock_reward") != null);
        JSONObject reward = JSON.parseObject(lastHeard("unlock_reward"));
        assertEquals(0, reward.getIntValue("code"));
        // Type 6 gives 0.05 × 6 = 0.30 and 10 × 6 = 60 satisfaction.
        assertEquals("0.30", reward.getString("balance"));
        assertEquals("0.30", XSBusiSdk.getUserAmount());
        assertEquals(60, XSBusiSdk.getUserSatisfied());
        assertTrue(WithdrawServiceV6.isExpired);
        // The one-shot achievement of type 6 and param 1 became claimable.
        assertNotNull(lastHeard("task_reward_count"));
        assertEquals(1, JSON.parseObject(lastHeard("task_reward_count")).getIntValue("cjCount"));

        server.stop();
        heard.clear();
        redPacket.getUnlockReward(6, 1);
        await(() -> lastHeard("unlock_reward") != null);
        assertEquals("解锁失败", JSON.parseObject(lastHeard("unlock_reward")).getString("msg"));
    }
}
