/*
 * Runs a withdraw screen with two grids of withdraw tiers. One grid holds cash-amount items from
 * one config and the other holds "ball" items from a second config, and at most one item across
 * both is selected at a time. initData shows the cached balance and count, then fetches both
 * configs in nested calls; on success it fills the grids and selects the first amount item, which
 * drives the condition panel text. The withdraw button goes to withdrawAmount or withdrawBall,
 * which check WX binding and local conditions, call the SDK, then show a result overlay and may
 * refetch the configs. The record, success and WX-login overlays are closed one at a time by
 * onKeyDown.
 */
package com.valrera.android.sdk;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.adapter.WithdrawAmountAdapter;
import com.valrera.android.sdk.adapter.WithdrawBallAdapter;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.sdk.view.WithdrawTip;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.module.WithdrawConfigBean;
import com.valrera.android.xsbusi.module.WithdrawConfigV6Bean;
import com.valrera.android.xsbusi.module.WithdrawItemV3;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both adapter callbacks, so taps in either grid come back as onAmountItem or
 * onBallItem with the tapped position in that grid's filtered list.
 */
public class WithdrawActivity2 extends BaseActivity implements WithdrawAmountAdapter.OnWithdrawAmountCallback, WithdrawBallAdapter.OnWithdrawBallCallback{

    private WithdrawConfigBean withdrawConfig;
    private WithdrawConfigV6Bean withdrawConfigV6Bean;
    private TextView tvAmount, tvCount2048;
    private WithdrawAmountAdapter withdrawAmountAdapter;
    private WithdrawBallAdapter withdrawBallAdapter;
    /**
     * itemAmount and itemBall act as one selection: onAmountItem nulls itemBall and onBallItem
     * nulls itemAmount. The withdraw button and tryBindWx check itemAmount first.
     */
    private WithdrawItemV3 itemAmount;
    private WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs itemBall;
    /**
     * Tab selectors passed to updateConditions to choose which condition panel is shown and
     * filled.
     */
    private static final int CONDITIONS_AMOUNT = 0;
    private static final int CONDITIONS_BALL = 1;
    private TextView tvAmountCTitle, tvAmountCInfo;
    private TextView tvBallCTitle, tvBallCInfo;
    private LinearLayout llAmountConditions, llBallConditions;
    /**
     * Selected index per grid, pushed to the adapters by updateListData; the grid that is not
     * selected gets -1.
     */
    private int amountPosition, ballPosition;
    private TextView tvWithdrawInfo;
    private View withdrawRecordSpan;
    private RecordAdapter recordAdapter;
    /**
     * Backing list shared by RecordAdapter and the record list's click handler. It is cleared
     * before each fetch and refilled only on a successful, non-empty result.
     */
    private List<WithdrawRecord> curRecords = new ArrayList<>();
    private View withdrawSucTip;
    private View wxLoginSpan;
    private CheckBox wxLoginCb;
    private View wxLoginBtn;

    @Override
    protected int getLayoutResId() {
        return R.layout.zs_activity_withdraw2;
    }

    @Override
    protected void initView() {
        super.initView();
        RecyclerView rvAmount = findViewById(R.id.rv_amount_list);
        // Three columns with vertical scrolling turned off, so the grid never scrolls on its own;
        // seven items lay out as three rows.
        GridLayoutManager amountGkm = new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        rvAmount.setLayoutManager(amountGkm);
        withdrawAmountAdapter = new WithdrawAmountAdapter(this, R.layout.zs_item_withdraw_new);
        rvAmount.setAdapter(withdrawAmountAdapter);
        withdrawAmountAdapter.setOnWithdrawAmountCallback(this);

        RecyclerView rvBall = findViewById(R.id.rv_ball_list);
        GridLayoutManager ballGkm = new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        rvBall.setLayoutManager(ballGkm);
        withdrawBallAdapter = new WithdrawBallAdapter(this, R.layout.zs_item_withdraw_new);
        rvBall.setAdapter(withdrawBallAdapter);
        withdrawBallAdapter.setOnWithdrawBallCallback(this);

        tvAmount = findViewById(R.id.tv_amount);
        tvCount2048 = findViewById(R.id.tv_count_2048);
        llAmountConditions = findViewById(R.id.ll_amount_conditions);
        llBallConditions = findViewById(R.id.ll_ball_conditions);
        tvAmountCTitle = findViewById(R.id.tv_amount_condition_title);
        tvAmountCInfo = findViewById(R.id.tv_amount_condition_info);
        tvBallCTitle = findViewById(R.id.tv_ball_condition_title);
        tvBallCInfo = findViewById(R.id.tv_ball_condition_info);
        tvWithdrawInfo = findViewById(R.id.tv_withdraw_info);

        withdrawRecordSpan = findViewById(R.id.withdrawRecordSpan);
        ListView recordList = findViewById(R.id.recordList);
        recordAdapter = new RecordAdapter();
        recordList.setAdapter(recordAdapter);
        // The position indexes curRecords directly, because the adapter shows that same list in
        // the same order.
        recordList.setOnItemClickListener((parent, view, position, id) -> showToast(curRecords.get(position).info));
        findViewById(R.id.withdrawRecordClose).setOnClickListener(v -> {
            dismissWithdrawRecord();
        });

        findViewById(R.id.iv_record).setOnClickListener(view -> showWithdrawRecord());
        // An amount selection wins. The ball item is used only when no amount item is selected,
        // and the tap does nothing when neither is set.
        findViewById(R.id.withdraw).setOnClickListener(v -> {
            if (itemAmount != null){
                withdrawAmount(itemAmount);
            } else {
                if (itemBall != null) withdrawBall(itemBall);
            }
        });

        TextView tvUserId = findViewById(R.id.userId);
        // The user id label is replaced only when a non-empty tdid exists; otherwise it keeps the
        // layout's text.
        if (!TextUtils.isEmpty(UnityNative.getTdid())) {
            tvUserId.setText(UnityNative.getTdid());
        }
        // These overlay views must be looked up here, because showWXLoginView, the withdraw result
        // callbacks and onKeyDown all dereference them.
        initWithdrawSucTipView();
        initWxLoginView();
    }

    @Override
    protected void initData() {
        // Both labels show the SDK's cached values at open time. The withdraw callbacks set them
        // again after each attempt.
        tvAmount.setText(XSBusiSdk.getUserAmount() + "元");
        tvCount2048.setText(XSBusiSdk.getUserSatisfied() + "");
        // The loading indicator is hidden inside updateWithdrawConfig's UI callback on both
        // success and failure, but only if the activity is not finishing by then.
        showLoading();
        updateWithdrawConfig();
    }

    private void updateWithdrawConfig(){
        // The ball config is requested only from inside the amount config callback, so both
        // results are in hand before either is applied. If either is null, or the ball config
        // lacks xiGuaExplainV3, the fields keep their previous values; after a refresh the old
        // configs stay in use.
        XSBusiSdk.getNewWithdrawConfig(config -> {
            XSBusiSdk.getBallWithdrawConfig(configV6 -> {
                if (!isFinishing()){
                    runOnUiThread(() -> {
                        hideLoading();
                        if (config == null || configV6 == null || configV6.xiGuaExplainV3 == null){
                            showToast("获取提现配置失败");
                        } else {
                            withdrawConfig = config;
                            withdrawConfigV6Bean = configV6;
                            initListData();
                            updateWithdrawInfo(withdrawConfig);
                        }
                    });
                }
            });
        });
    }

    /**
     * Builds both grid lists. Type 1 amount items are kept only while residue > 0; every other
     * type is always kept. Ball items are kept only while residue > 0. Example: [type 1 residue 0,
     * type 1 residue 2, type 2 residue 0] gives a two-item amount list of the second and third.
     * onAmountItem and onBallItem repeat these filters to turn grid positions back into items, so
     * a change here must be made there too.
     */
    private void initListData(){
        List<WithdrawItemV3> amountDataList = new ArrayList<>();
        for (int i = 0;i < withdrawConfig.withdrawConfigs.size();i++){
            if (withdrawConfig.withdrawConfigs.get(i).type == 1){
                if (withdrawConfig.withdrawConfigs.get(i).residue > 0){
                    amountDataList.add(withdrawConfig.withdrawConfigs.get(i));
                }
            } else {
                amountDataList.add(withdrawConfig.withdrawConfigs.get(i));
            }
        }
        withdrawAmountAdapter.setData(amountDataList);
        List<WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs> ballDataList = new ArrayList<>();
        for (int i = 0;i < withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.size();i++){
            if (withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.get(i).residue > 0){
                ballDataList.add(withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.get(i));
            }
        }
        withdrawBallAdapter.setData(ballDataList);

        // Selects the first amount item by default, if one is left, which also sets the ball grid
        // to no selection.
        if (!amountDataList.isEmpty()) {
            onAmountItem(0);
            updateConditions(CONDITIONS_AMOUNT);
        }
    }

    /**
     * Shows one condition panel and writes its text. The title reads the selected item before any
     * check, so the item for the given tab must already be set, as onAmountItem and onBallItem do
     * just before calling.
     */
    private void updateConditions(int tab){
        if (tab == CONDITIONS_AMOUNT){
            llAmountConditions.setVisibility(View.VISIBLE);
            llBallConditions.setVisibility(View.GONE);
            tvAmountCTitle.setText(itemAmount.balance + "元提现说明：");
            tvAmountCInfo.setText("【提现条件】：" + itemAmount.tipBar1);
            float balance = Utils.getFloatValue(itemAmount.balance);
            float userAmount = Utils.getFloatValue(XSBusiSdk.getUserAmount());
            // The "0.3" tier always gets a fixed message, whatever its tipBar1 holds.
            if ("0.3".equals(itemAmount.balance)){
                tvAmountCInfo.setText("【提现条件】：余额满足即可提现");
            } else {
                // With no tipBar1, the text names the first unmet condition in the order balance,
                // satisfaction, level. Example: a tier balance of "5" with a user amount of 3.2
                // gives the balance message with 5. An amount of 6 with satisfaction 40 against a
                // required 50 gives the satisfaction message.
                if (withdrawConfig != null && TextUtils.isEmpty(itemAmount.tipBar1)) {
                    if (userAmount < balance) {
                        tvAmountCInfo.setText("【提现条件】：账户余额满足" + itemAmount.balance + "元");
                    } else if (XSBusiSdk.getUserSatisfied() < XSBusiSdk.getWithdrawSatisfied()) {
                        tvAmountCInfo.setText("【提现条件】：顾客满意度达到" + XSBusiSdk.getWithdrawSatisfied());
                    } else {
                        tvAmountCInfo.setText("【提现条件】：用户等级达到" + itemAmount.totalLevel);
                    }
                }
            }
            // A second line is added only when the balance is met. It shows the current
            // satisfaction if that is below the global requirement, otherwise the current level if
            // that is below the tier's totalLevel, and nothing when both are met.
            if (balance <= userAmount && withdrawConfig != null){
                if (XSBusiSdk.getUserSatisfied() < XSBusiSdk.getWithdrawSatisfied()){
                    tvAmountCInfo.append("\n【当前顾客满意度】：" + XSBusiSdk.getUserSatisfied());
                } else if (withdrawConfig.level < itemAmount.totalLevel){
                    tvAmountCInfo.append("\n【当前等级】：" + withdrawConfig.level + "级");
                }
            }
        } else if (tab == CONDITIONS_BALL){
            llAmountConditions.setVisibility(View.GONE);
            llBallConditions.setVisibility(View.VISIBLE);
            tvBallCTitle.setText(itemBall.balance + "元提现说明：");
            tvBallCInfo.setText("【提现条件】：" + itemBall.tipBar1);
            // For ball tiers the satisfaction threshold is the item's own spTotalGates, not the
            // global withdraw requirement. The level comes from xiGuaExplainV3 rather than the
            // amount config.
            if (withdrawConfigV6Bean != null && withdrawConfigV6Bean.xiGuaExplainV3 != null && itemBall != null){
                if (XSBusiSdk.getUserSatisfied() < itemBall.spTotalGates){
                    tvBallCInfo.append("\n【当前顾客满意度】：" + XSBusiSdk.getUserSatisfied());
                } else if (withdrawConfigV6Bean.xiGuaExplainV3.level < itemBall.totalLevel){
                    tvBallCInfo.append("\n【当前等级】：" + withdrawConfigV6Bean.xiGuaExplainV3.level + "级");
                }
            }
        }
    }

    /**
     * Both adapters are refreshed on every selection, so the grid that was not tapped redraws with
     * position -1, meaning no item highlighted.
     */
    private void updateListData(){
        withdrawAmountAdapter.setCurrentPosition(amountPosition);
        withdrawAmountAdapter.notifyDataSetChanged();

        withdrawBallAdapter.setCurrentPosition(ballPosition);
        withdrawBallAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAmountItem(int amountPosition) {
        List<WithdrawItemV3> amountDataList = new ArrayList<>();
        for (int i = 0;i < withdrawConfig.withdrawConfigs.size();i++){
            if (withdrawConfig.withdrawConfigs.get(i).type == 1){
                if (withdrawConfig.withdrawConfigs.get(i).residue > 0){
                    amountDataList.add(withdrawConfig.withdrawConfigs.get(i));
                }
            } else {
                amountDataList.add(withdrawConfig.withdrawConfigs.get(i));
            }
        }
        itemAmount = amountDataList.get(amountPosition);
        itemBall = null;
        this.amountPosition = amountPosition;
        ballPosition = -1;
        updateConditions(CONDITIONS_AMOUNT);
        updateListData();
    }

    @Override
    public void onBallItem(int ballPosition) {
        itemAmount = null;
        List<WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs> ballDataList = new ArrayList<>();
        for (int i = 0;i < withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.size();i++){
            if (withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.get(i).residue > 0){
                ballDataList.add(withdrawConfigV6Bean.xiGuaExplainV3.withdrawConfigs.get(i));
            }
        }
        itemBall = ballDataList.get(ballPosition);
        amountPosition = -1;
        this.ballPosition = ballPosition;
        updateConditions(CONDITIONS_BALL);
        updateListData();
    }

    /**
     * Joins the tips with newlines and drops the final one; ["a","b"] becomes "a\nb". A null or
     * empty array leaves the text as it was.
     */
    private void updateWithdrawInfo(WithdrawConfigBean config){
        if (config.tipBarList != null && config.tipBarList.length > 0){
            StringBuilder sb = new StringBuilder();
            for (String tip:config.tipBarList){
                sb.append(tip).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            tvWithdrawInfo.setText(sb.toString());
        }
    }

    /**
     * Runs the checks in a fixed order, each ending with a toast or an overlay. An unbound WX
     * account opens the login overlay, and tryBindWx retries this call after binding succeeds.
     * Then come the selection, the config, and the checks that depend on the item type.
     */
    private void withdrawAmount(WithdrawItemV3 item){
        if (!XSBusiSdk.isWXBind()){
            showWXLoginView();
            return;
        }
        if (item == null){
            showToast("请选择您要提现的额度");
            return;
        }
        if (withdrawConfig == null) {
            showToast("读取提现配置失败，请稍后重试");
            return;
        }

        // Type 1 items are blocked only once used up. Type 2 items must fit the balance. Every
        // type other than 1 must meet the global satisfaction requirement, and every item must
        // meet its level.
        if (item.type == 1 && item.residue <= 0){
            showToast("已经提现过了");
            return;
        }
        // Both sides are decimal strings compared as floats through Utils.getFloatValue; for
        // example "5" against an amount of 4.5 is rejected.
        if (item.type == 2 && Utils.getFloatValue(item.balance) > Utils.getFloatValue(XSBusiSdk.getUserAmount()) && withdrawConfig != null){
            showToast("账户余额不足，观看视频领取红包可获得更多现金奖励");
            return;
        }
        if (item.type != 1 && XSBusiSdk.getUserSatisfied() < XSBusiSdk.getWithdrawSatisfied()){
            showToast("顾客满意度不足");
            return;
        }
        if (withdrawConfig != null && withdrawConfig.level < item.totalLevel) {
            showToast("提现须满足用户等级条件");
            return;
        }
        showLoading();
        // In the result callback the balance label and the SDK message are always updated first.
        // Code "1007" reopens the login overlay and returns before the refresh check, so the
        // configs are not refetched in that case. Code "0" fills and shows the success overlay.
        XSBusiSdk.withdraw(this, item.id, result -> {
            hideLoading();
            if (!isFinishing()){
                runOnUiThread(() -> {
                    tvAmount.setText(XSBusiSdk.getUserAmount() + "元");
                    showToast(result.msg);
                    if (result.code.equals("1007")) {
                        showWXLoginView();
                        return;
                    } else if (result.code.equals("0")) {
                        withdrawSucTip.setVisibility(View.VISIBLE);
                        TextView rewardText = findViewById(R.id.rewardText);
                        SpannableString rewardSS = new SpannableString(item.balance + "元");
                        // Only the last character, the unit suffix, is resized to 32dp converted
                        // to pixels; for "5元" the span covers [1, 2).
                        rewardSS.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 32)), rewardSS.length() - 1, rewardSS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        rewardText.setText(rewardSS);
                        TextView rewardText2 = findViewById(R.id.rewardText2);
                        // Html.fromHtml colors just the middle phrase of the fixed success
                        // message.
                        rewardText2.setText(Html.fromHtml("已<font color=#ED522B>自动打款</font>到你的微信"));
                        showInsertion(item.balance);
                    }

                    // A refresh refetches both configs, which rebuilds the grids and moves the
                    // selection back to the first amount item if one remains.
                    if (result.refresh) updateWithdrawConfig();
                });
            }
        });
    }

    /**
     * Shows an interstitial only when the SDK's insertion flag is on. The placement key ends with
     * the withdrawn amount, e.g. "insertion_1002_5" for "5".
     */
    private void showInsertion(String amount) {
        if (XSBusiSdk.getInsertion()) {
            //插屏广告
            XSAdSdk.showInterVideo("insertion_1002_" + amount);
        }
    }

    /**
     * Follows withdrawAmount with three differences: the satisfaction threshold is the item's
     * spTotalGates, the level comes from xiGuaExplainV3, and no check depends on type. On return
     * it also refreshes the count label.
     */
    private void withdrawBall(WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item){
        if (!XSBusiSdk.isWXBind()){
            showWXLoginView();
            return;
        }
        if (item == null){
            showToast("请选择您要提现的额度");
            return;
        }
        if (withdrawConfigV6Bean == null || withdrawConfigV6Bean.xiGuaExplainV3 == null) {
            showToast("读取提现配置失败，请稍后重试");
            return;
        }
        if (item.residue <= 0){
            showToast("已经提现过了");
            return;
        }
        if (XSBusiSdk.getUserSatisfied() < item.spTotalGates){
            showToast("顾客满意度不足");
            return;
        }
        if (withdrawConfigV6Bean != null && withdrawConfigV6Bean.xiGuaExplainV3.level < item.totalLevel) {
            showToast("提现须满足用户等级条件");
            return;
        }
        showLoading();

        XSBusiSdk.withdrawBall(item.id, result -> {
            hideLoading();
            if (!isFinishing()){
                runOnUiThread(() -> {
                    tvAmount.setText(XSBusiSdk.getUserAmount() + "元");
                    tvCount2048.setText(XSBusiSdk.getUserSatisfied() + "");
                    showToast(result.msg);
                    if (result.code.equals("1007")) {
                        showWXLoginView();
                        return;
                    } else if (result.code.equals("0")) {
                        withdrawSucTip.setVisibility(View.VISIBLE);
                        TextView rewardText = findViewById(R.id.rewardText);
                        SpannableString rewardSS = new SpannableString(item.balance + "元");
                        rewardSS.setSpan(new AbsoluteSizeSpan(Utils.dip2px(this, 32)), rewardSS.length() - 1, rewardSS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        rewardText.setText(rewardSS);
                        TextView rewardText2 = findViewById(R.id.rewardText2);
                        rewardText2.setText(Html.fromHtml("已<font color=#ED522B>自动打款</font>到你的微信"));
                        showInsertion(item.balance);
                    }
                    if (result.refresh) updateWithdrawConfig();
                });

            }
        });
    }

    /**
     * If WX is not bound, it binds and on success calls itself again, which then takes the bound
     * branch. The bound branch only shows one of two toasts, chosen by comparing item.value with
     * the user amount, and logs the event only when the balance is sufficient. It never calls a
     * withdraw method.
     */
    public void onLuckyWithdraw(WithdrawTip item) {
        if (!XSBusiSdk.isWXBind()){
            XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
                @Override
                public void onWxBindSuccess() {
                    onLuckyWithdraw(item);
                }

                @Override
                public void onWxBindError(String s) {
                    showToast("" + s);
                }
            });
        } else {
            if (Utils.getFloatValue(item.value) > Utils.getFloatValue(XSBusiSdk.getUserAmount())){
                SafeToast.show(ValreRaApplication.mApplication, "账户余额不足\n观看视频领取红包可获得更多现金奖励。", Toast.LENGTH_SHORT);
            } else {
                SafeToast.show(ValreRaApplication.mApplication, "需完成累计登录，且等级达到30级即可提现", Toast.LENGTH_SHORT);
                UnityNative.OnEvent("LUKYWITHDRAW");
            }
        }
    }

    private void initWithdrawSucTipView(){
        // The success overlay's button closes the whole activity rather than only the overlay.
        withdrawSucTip = findViewById(R.id.witdrawResultSpan);
        findViewById(R.id.rewardOp).setOnClickListener(view -> finish());
    }

    private void initWxLoginView(){
        wxLoginSpan = findViewById(R.id.wxLoginSpan);
        TextView wxLoginText = findViewById(R.id.wxLoginText);
        wxLoginText.getPaint().setFakeBoldText(true);
        TextView wxLoginTipText = findViewById(R.id.wxLoginTipText);
        wxLoginTipText.getPaint().setFakeBoldText(true);
        findViewById(R.id.wxLoginClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wxLoginSpan.setVisibility(View.GONE);
            }
        });
        wxLoginCb = findViewById(R.id.wxLoginPrivacy);
        wxLoginBtn = findViewById(R.id.wxLoginBtn);
        TextView wxLoginPrivacyText = findViewById(R.id.wxLoginPrivacyText);
        wxLoginPrivacyText.getPaint().setFakeBoldText(true);
        // LinkMovementMethod is required for the ClickableSpans set just below to receive taps.
        // The spans are built from the text already in the layout.
        wxLoginPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
        wxLoginPrivacyText.setText(getClickableSpan(wxLoginPrivacyText.getText().toString()));
    }

    /**
     * Finds each of the two four-character phrases with indexOf and spans exactly four characters
     * from there. The layout text must therefore contain both phrases. Each span opens its page
     * through an ACTION_VIEW intent.
     */
    private SpannableString getClickableSpan(String text) {
        View.OnClickListener pps = v -> {
            // 跳转到隐私政策界面
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://gameweb.example/app/pprivacy.html")));
        };
        View.OnClickListener us = v -> {
            // 跳转到用户协议界面
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://gameweb.example/app/pservice.html")));
        };
        SpannableString spanStr = new SpannableString(text);
        int pps_start = text.indexOf("隐私政策");
        int us_start = text.indexOf("用户协议");
        spanStr.setSpan(new Clickable(pps), pps_start, pps_start + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new Clickable(us), us_start, us_start + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    /**
     * The privacy checkbox is pre-checked on every channel except "EE_DEFAUL", where the user must
     * check it. The button listener is set again each time the overlay opens.
     */
    private void showWXLoginView(){
        wxLoginSpan.setVisibility(View.VISIBLE);
        if(!"EE_DEFAUL".equals(ChannelTools.getChannel())) {
            wxLoginCb.setChecked(true);
        }else{
            wxLoginCb.setChecked(false);
        }
        wxLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Binding starts only with the box checked, and the overlay is hidden first so it
                // does not stay over the WX flow.
                if (wxLoginCb.isChecked()) {
                    wxLoginSpan.setVisibility(View.GONE);
                    tryBindWx();
                }else {
                    SafeToast.show(WithdrawActivity2.this,"请勾选阅读隐私政策及用户协议后进行微信登录", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * After a successful bind it retries the pending withdrawal, preferring the amount selection
     * as the button does. Errors are shown as a toast, where "" + s prints "null" for a null
     * message.
     */
    private void tryBindWx(){
        XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
            @Override
            public void onWxBindSuccess() {
                if (itemAmount != null) {
                    withdrawAmount(itemAmount);
                } else if (itemBall != null) {
                    withdrawBall(itemBall);
                }
            }

            @Override
            public void onWxBindError(String s) {
                showToast("" + s);
            }
        });
    }

    private void dismissWithdrawRecord(){
        withdrawRecordSpan.setVisibility(View.GONE);
    }

    /**
     * The list is cleared and redrawn before the overlay appears, so earlier records never show
     * while the fetch with argument 0 is loading.
     */
    private void showWithdrawRecord(){
        curRecords.clear();
        recordAdapter.notifyDataSetChanged();
        withdrawRecordSpan.setVisibility(View.VISIBLE);
        showLoading();
        XSBusiSdk.getWithdrawRecord(0, new WithdrawRecordCallback() {
            @Override
            public void onWithdrawRecordResult(final WithdrawRecordList result) {
                if (!isFinishing()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            onWithdrawResultGet(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * With code "0" and null or empty data, the list stays empty as cleared in showWithdrawRecord.
     * Any other code shows the server message.
     */
    private void onWithdrawResultGet(WithdrawRecordList result){
        if ("0".equals(result.code)){
            if (result.data == null || result.data.isEmpty()) return;
            curRecords.clear();
            curRecords.addAll(result.data);
            recordAdapter.notifyDataSetChanged();
        } else {
            showToast("" + result.msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (withdrawRecordSpan.getVisibility() == View.VISIBLE){
                dismissWithdrawRecord();
                return true;
            } else if (withdrawSucTip.getVisibility() == View.VISIBLE){
                withdrawSucTip.setVisibility(View.GONE);
                return true;
            } else if (wxLoginSpan.getVisibility() == View.VISIBLE){
                wxLoginSpan.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads curRecords directly, so every change to that list must be followed by
     * notifyDataSetChanged, as showWithdrawRecord and onWithdrawResultGet do.
     */
    private class RecordAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return curRecords.size();
        }

        @Override
        public WithdrawRecord getItem(int position) {
            return curRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row view is inflated once, and its child views are cached in a ViewHolder
            // stored as the tag for reuse.
            if (convertView == null){
                convertView = LayoutInflater.from(WithdrawActivity2.this).inflate(R.layout.lxy_item_withdrawrecord_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.itemView = convertView.findViewById(R.id.container);
                holder.tvDate = convertView.findViewById(R.id.date);
                holder.tvAmount = convertView.findViewById(R.id.amount);
                holder.tvAmount.getPaint().setFakeBoldText(true);
                holder.tvInfo = convertView.findViewById(R.id.statusInfo);
                holder.vStatus = convertView.findViewById(R.id.status);
                convertView.setTag(holder);
            }

            WithdrawRecord record = curRecords.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // The last row gets a 10dp bottom margin and all others are reset to 0, because a
            // recycled view that was once last can come back as a middle row.
            if (position == getCount() - 1){
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.itemView.getLayoutParams();
                lp.bottomMargin = Utils.dip2px(WithdrawActivity2.this, 10);
                holder.itemView.setLayoutParams(lp);
            } else {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.itemView.getLayoutParams();
                lp.bottomMargin = 0;
                holder.itemView.setLayoutParams(lp);
            }

            // A date and time separated by a space are shown on two lines.
            holder.tvDate.setText(record.date.replace(" ", "\n"));
            holder.tvAmount.setText("+" + record.amount + "元");
            // Visibility and the green color are reset on every bind, because a recycled row may
            // still hold the failure color or a hidden status icon.
            holder.vStatus.setVisibility(View.VISIBLE);
            holder.tvAmount.setTextColor(Color.parseColor("#1EAC20"));
            // The status icon comes from the first keyword found in msg, checked in the order
            // success, failure, review. Only failure also turns the amount red, and no match hides
            // the icon.
            if (record.msg.contains("成功")){
                holder.vStatus.setBackgroundResource(R.mipmap.hs2_ic_withdraw_success);
            } else if (record.msg.contains("失败")){
                holder.tvAmount.setTextColor(Color.parseColor("#AC1E39"));
                holder.vStatus.setBackgroundResource(R.mipmap.hs2_ic_withdraw_failure);
            } else if (record.msg.contains("审核")){
                holder.vStatus.setBackgroundResource(R.mipmap.hs2_ic_withdraw_review);
            } else {
                holder.vStatus.setVisibility(View.GONE);
            }
            holder.tvInfo.setText(record.info);
            return convertView;
        }

        private class ViewHolder{
            public TextView tvDate;
            public TextView tvAmount;
            public TextView tvInfo;
            public View vStatus;
            public View itemView;
        }
    }


    /**
     * A span that forwards taps to the given listener and draws its text in a fixed red with no
     * underline, overriding the default link style.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#FF3020"));
            ds.setUnderlineText(false);
        }
    }
}
