/*
 * Drives WithdrawActivity2 against the stub server. earn() grants a balance and satisfaction
 * through one unlock reward, and open() builds the screen and waits until the ball grid has cells.
 * Each test then taps cells and the withdraw button and checks toasts, texts and which panels
 * show. Cells come from SdkTestBase.cells, so positions count in view order.
 */
package com.valrera.android.sdk;

import android.widget.CheckBox;
import android.widget.TextView;

import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.view.WithdrawTip;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.service.RedPacketService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class WithdrawActivity2Test extends SdkTestBase {

    /** A balance of 0.50 and a satisfaction of 100, from one unlock. */
    private void earn() {
        // The wait is on the SDK's balance text, because the reward reaches the balance only after
        // the server answers.
        ServiceManager.getService(RedPacketService.class).getUnlockReward(10, 1);
        await(() -> "0.50".equals(XSBusiSdk.getUserAmount()));
    }

    private WithdrawActivity2 open() {
        WithdrawActivity2 screen = Robolectric.buildActivity(WithdrawActivity2.class).setup().get();
        // Waiting for ball cells keeps the tests from tapping before the screen has drawn its
        // items.
        await(() -> balls(screen).size() > 0);
        return screen;
    }

    private static List<TextView> amounts(WithdrawActivity2 screen) {
        return cells(screen.findViewById(R.id.rv_amount_list));
    }

    private static List<TextView> balls(WithdrawActivity2 screen) {
        return cells(screen.findViewById(R.id.rv_ball_list));
    }

    private static void withdraw(WithdrawActivity2 screen) {
        screen.findViewById(R.id.withdraw).performClick();
    }

    @Test
    public void aUserWithdrawsABallItem() {
        bindWx();
        earn();
        WithdrawActivity2 screen = open();
        assertEquals("0.50元", text(screen, R.id.tv_amount));
        assertEquals("100", text(screen, R.id.tv_count_2048));
        assertEquals(4, amounts(screen).size());
        // The first amount cell starts selected, which is why the condition title names the 0.3
        // item.
        assertTrue(amounts(screen).get(0).isSelected());
        assertEquals("0.3元提现说明：", text(screen, R.id.tv_amount_condition_title));
        assertEquals("1.每个账号每日可提现一次\n2.提现将在1-3个工作日内到账", text(screen, R.id.tv_withdraw_info));

        // Selecting a ball clears the amount selection and swaps the visible condition panel from
        // amounts to balls.
        balls(screen).get(0).performClick();
        await(() -> balls(screen).get(0).isSelected());
        assertFalse(amounts(screen).get(0).isSelected());
        assertTrue(shown(screen, R.id.ll_ball_conditions));
        assertFalse(shown(screen, R.id.ll_amount_conditions));
        assertEquals("【提现条件】：满意度达到80即可提现", text(screen, R.id.tv_ball_condition_info));

        // Bound, and with 100 satisfaction against the gate of 80, the ball item passes its
        // checks, so the result panel shows the 0.3 payout.
        withdraw(screen);
        await(() -> shown(screen, R.id.witdrawResultSpan));
        assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0.3元", text(screen, R.id.rewardText));
        assertEquals("已自动打款到你的微信", text(screen, R.id.rewardText2));
        // The account was fetched before the screen heard the result.
        assertEquals("0.20元", text(screen, R.id.tv_amount));
        // Both configs load again: the used-up ball item is gone.
        await(() -> balls(screen).size() == 5);
        assertEquals("0.5元", balls(screen).get(0).getText().toString());
    }

    @Test
    public void aTappedPositionStaysOnItsItemOnceUsedUpItemsAreLeftOut() {
        bindWx();
        earn();
        WithdrawActivity2 screen = open();
        // This withdraws the first amount cell, selected by default; once used up, that item is
        // left out, and three of the four cells remain.
        withdraw(screen);
        await(() -> amounts(screen).size() == 3);
        // The insertion video played: its counts went up and the video task became claimable.
        assertEquals(1, AdVideoHelper.getInstance().getVideoCount());
        assertEquals(1, AdVideoHelper.getInstance().getVideoDailyCount());
        assertNotNull(lastHeard("task_reward_count"));
        // Position 0 now holds the 1 yuan item that was second, and the tap must select that item,
        // not the removed one.
        amounts(screen).get(0).performClick();
        assertEquals("1元提现说明：", text(screen, R.id.tv_amount_condition_title));
        await(() -> amounts(screen).get(0).isSelected());
    }

    @Test
    public void theScreenOpensWithNoAmountItemLeft() {
        // The stub keeps no type 2 amount item and sets every remaining one to zero residue, so
        // the amount grid opens empty.
        server.amountItems.removeIf(item -> item.getIntValue("type") == 2);
        server.amountItems.forEach(item -> item.put("residue", 0));
        WithdrawActivity2 screen = open();
        assertEquals(0, amounts(screen).size());
        // With no amount cell to select, tapping a ball still fills the ball condition title.
        balls(screen).get(0).performClick();
        assertEquals("0.3元提现说明：", text(screen, R.id.tv_ball_condition_title));
    }

    @Test
    public void theChecksDependOnTheItemsType() {
        earn();
        WithdrawActivity2 screen = open();
        // Position 2 is the 5 yuan item; unbound, the withdrawal opens the WeChat login panel
        // first, with its privacy box already ticked.
        amounts(screen).get(2).performClick();
        withdraw(screen);
        assertTrue(shown(screen, R.id.wxLoginSpan));
        assertTrue(((CheckBox) screen.findViewById(R.id.wxLoginPrivacy)).isChecked());
        screen.findViewById(R.id.wxLoginBtn).performClick();
        // Bound, the selected 5 yuan item is tried: type 2 checks the balance.
        await(() -> "账户余额不足，观看视频领取红包可获得更多现金奖励".equals(ShadowToast.getTextOfLatestToast()));
        // Type 1 does not check the balance; the 1 yuan item needs level 2.
        amounts(screen).get(1).performClick();
        withdraw(screen);
        assertEquals("提现须满足用户等级条件", ShadowToast.getTextOfLatestToast());
        // A ball item checks its own satisfaction gate.
        balls(screen).get(1).performClick();
        // Ball position 1 needs more satisfaction than the 100 that earn() gave.
        withdraw(screen);
        assertEquals("顾客满意度不足", ShadowToast.getTextOfLatestToast());

        // The record icon opens the record panel, and a back press closes it again.
        screen.findViewById(R.id.iv_record).performClick();
        assertTrue(shown(screen, R.id.withdrawRecordSpan));
        back(screen);
        assertFalse(shown(screen, R.id.withdrawRecordSpan));
    }

    @Test
    public void aLuckyWithdrawalBindsFirstThenToastsOnce() {
        earn();
        WithdrawActivity2 screen = open();
        // A 0.3 tip on an unbound account binds WeChat first, with no toast until the bind ends;
        // after it, exactly one toast and one XSSdk log line appear.
        WithdrawTip tip = new WithdrawTip();
        tip.value = "0.3";
        ShadowLog.clear();
        screen.onLuckyWithdraw(tip);
        assertEquals(0, ShadowToast.shownToastCount());
        await(XSBusiSdk::isWXBind);
        assertEquals("需完成累计登录，且等级达到30级即可提现", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, ShadowLog.getLogsForTag("XSSdk").size());

        // Now bound, a tip of 100 exceeds the 0.50 balance, so the balance toast shows and no
        // further XSSdk line is logged.
        tip.value = "100";
        screen.onLuckyWithdraw(tip);
        assertEquals("账户余额不足\n观看视频领取红包可获得更多现金奖励。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowLog.getLogsForTag("XSSdk").size());
    }
}
