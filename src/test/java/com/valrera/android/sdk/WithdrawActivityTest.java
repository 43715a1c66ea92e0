/*
 * Robolectric tests that drive the withdraw activity against the test server. They click its cells
 * and buttons, then check texts, toasts and which panels show. The helpers are shared. open
 * returns the activity only once its loading dialog has closed, earn gets the first invoicing
 * reward, and withdraw presses the button. Server state such as the balance, each item's residue
 * and the records lasts through a test, so the steps depend on their order. Answers that arrive
 * asynchronously are polled with await.
 */
package com.valrera.android.sdk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.WithdrawConfigBean;
import com.valrera.android.xsbusi.service.RedPacketService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WithdrawActivityTest extends SdkTestBase {

    /**
     * Kept by open so that a test can later destroy the same activity, as
     * theRecordsListTheServersWithdrawals does.
     */
    private ActivityController<WithdrawActivity> controller;

    private WithdrawActivity open() {
        controller = Robolectric.buildActivity(WithdrawActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // The dialog closing marks the loaded data as on screen, so callers can read views at
        // once.
        await(() -> !loading.isShowing());
        return controller.get();
    }

    private List<TextView> cells(WithdrawActivity screen) {
        return cells(screen.findViewById(R.id.withdrawItemsContainer));
    }

    private void earn() {
        ServiceManager.getService(RedPacketService.class).getInvoicingReward();
        // 0.30 is the first reward: the server grants 0.3 for questionId 1 and 0.1 for later ones.
        await(() -> "0.30".equals(XSBusiSdk.getUserAmount()));
    }

    private void withdraw(WithdrawActivity screen) {
        screen.findViewById(R.id.withdraw).performClick();
    }

    @Test
    public void aUserPicksBindsAndWithdraws() {
        // Earned before open, so the screen reads the 0.30 balance when it loads.
        earn();
        WithdrawActivity screen = open();
        assertEquals("0.30元", text(screen, R.id.cashValue));
        // With one reward granted, the level is 1 + 1 / 2 = 1 in integer division.
        assertEquals("等级：1", text(screen, R.id.tv_level));
        assertEquals("1.每个账号每日可提现一次\n2.提现将在1-3个工作日内到账", text(screen, R.id.withdrawTipInfo));
        assertEquals(4, cells(screen).size());

        cells(screen).get(0).performClick();
        assertTrue(cells(screen).get(0).isSelected());
        assertEquals("0.3元提现说明：", text(screen, R.id.withdrawCondtionTitle));
        // Satisfaction is 0 because the invoicing reward adds to the balance only.
        assertEquals("余额满足即可提现\n当前顾客满意度：0", text(screen, R.id.withdrawCondtionInfo));

        withdraw(screen);
        assertTrue(shown(screen, R.id.wxLoginSpan));
        screen.findViewById(R.id.wxLoginBtn).performClick();
        // With the privacy box unchecked, the login stops at this toast and nothing is bound.
        assertEquals("请勾选阅读隐私政策及用户协议后进行微信登录", ShadowToast.getTextOfLatestToast());
        ((CheckBox) screen.findViewById(R.id.wxLoginPrivacy)).setChecked(true);
        screen.findViewById(R.id.wxLoginBtn).performClick();
        // Bound, the same withdrawal runs again.
        await(() -> shown(screen, R.id.witdrawResultSpan));
        assertFalse(shown(screen, R.id.wxLoginSpan));
        assertEquals("0.3元", text(screen, R.id.rewardText));
        assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0.00元", text(screen, R.id.cashValue));
        WithdrawConfigBean[] reloaded = new WithdrawConfigBean[1];
        // The holder array lets the callback hand back its result. Each poll asks for the config
        // again until some callback has filled the holder.
        await(() -> {
            XSBusiSdk.getNewWithdrawConfig(config -> reloaded[0] = config);
            return reloaded[0] != null;
        });
        // Item 0 started with residue 1, and the successful withdrawal took it to 0.
        assertEquals(0, reloaded[0].withdrawConfigs.get(0).residue);

        back(screen);
        assertFalse(shown(screen, R.id.witdrawResultSpan));
        // Closing the screen fetches the account again.
        DataCenter.remove("config_GameDataService");
        screen.findViewById(R.id.rewardOp).performClick();
        assertTrue(screen.isFinishing());
        // The key was removed above, so only a fresh write after closing can end this wait.
        await(() -> DataCenter.getString("config_GameDataService", null) != null);
    }

    @Test
    public void theChecksRunInTheirOrder() throws Exception {
        WithdrawActivity screen = open();
        withdraw(screen);
        // Binding is checked first: with nothing selected, the login panel still opens.
        assertTrue(shown(screen, R.id.wxLoginSpan));
        bindWx();
        withdraw(screen);
        assertEquals("请选择您要提现的额度", ShadowToast.getTextOfLatestToast());
        cells(screen).get(1).performClick();
        withdraw(screen);
        // Item 1 costs 1 yuan and needs level 2. With balance 0 and level 1 the balance message
        // shows, so the balance is checked before the level.
        assertEquals("账户余额不足", ShadowToast.getTextOfLatestToast());

        // 5 yuan and a satisfaction of 1000 from one unlock: the 5 yuan item needs level 5.
        ServiceManager.getService(RedPacketService.class).getUnlockReward(100, 1);
        // 0.05 × 100 = 5.00, and 10 × 100 = 1000 satisfaction. Unlock rewards do not add to the
        // granted count, so the level stays 1.
        await(() -> "5.00".equals(XSBusiSdk.getUserAmount()));
        cells(screen).get(2).performClick();
        withdraw(screen);
        // Satisfaction 1000 meets the required 50, so the level check fails next: item 2 needs
        // level 5.
        assertEquals("提现须满足用户等级条件", ShadowToast.getTextOfLatestToast());

        // Set before restartApp so that the restarted app reads it. 1000 falls short of 5000, and
        // that message comes before the level one. The full order is bind, selection, balance,
        // satisfaction, level.
        server.withdrawSatisfied = 5000;
        restartApp();
        screen = open();
        cells(screen).get(2).performClick();
        withdraw(screen);
        assertEquals("顾客满意度不足", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRecordsListTheServersWithdrawals() {
        bindWx();
        earn();
        // Item 1 is withdrawn: the balance goes from 0.30 to 0, the residue from 1 to 0, and a
        // success record is added.
        XSBusiSdk.withdraw(null, 1, result -> { });
        // 0.05 × 6 = 0.30 restores the balance, so the next refusal is for the used-up item and
        // not for money.
        ServiceManager.getService(RedPacketService.class).getUnlockReward(6, 1);
        await(() -> "0.30".equals(XSBusiSdk.getUserAmount()));
        // The 0.3 item is used up: the server refuses and keeps a failed record.
        XSBusiSdk.withdraw(null, 1, result -> { });
        WithdrawActivity screen = open();
        screen.findViewById(R.id.withdrawRecord).performClick();
        ListView list = screen.findViewById(R.id.recordList);
        // Records arrive asynchronously, newest first: the failed one is at 0 and the success at
        // 1.
        await(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        TextView failed = list.getChildAt(0).findViewById(R.id.amount);
        assertEquals("+0.30元", failed.getText().toString());
        assertEquals(R.mipmap.hs2_ic_withdraw_failure,
                shadowOf(list.getChildAt(0).findViewById(R.id.status).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.hs2_ic_withdraw_success,
                shadowOf(list.getChildAt(1).findViewById(R.id.status).getBackground()).getCreatedFromResId());
        shadowOf(list).performItemClick(0);
        // The toast is the failed record's info text, which is the server's reason for refusing.
        assertEquals("您已领取该福利", ShadowToast.getTextOfLatestToast());

        // The first back closes the records panel, and the second finishes the activity.
        back(screen);
        assertFalse(shown(screen, R.id.withdrawRecordSpan));
        back(screen);
        assertTrue(screen.isFinishing());
        // Destroying the screen tells the game.
        controller.destroy();
        assertEquals("{}", lastHeard("refresh_home"));
    }

    @Test
    public void aFailedRecordRequestToasts() {
        WithdrawActivity screen = open();
        // Stopped after open, so the screen has loaded but the record request fails.
        server.stop();
        screen.findViewById(R.id.withdrawRecord).performClick();
        await(() -> "获取提现记录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(screen.findViewById(R.id.recordList));
    }
}
