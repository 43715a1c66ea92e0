/*
 * Screen for cashing out the user's balance. It loads withdraw options and the user level from
 * XSBusiSdk into a CashWithdrawItems view, checks the chosen option locally, then asks the SDK to
 * perform the withdrawal. Before any withdrawal the account must be bound through the wx login
 * panel, which needs the privacy box ticked; a successful bind re-enters withdraw with the same
 * option. A record panel loads past withdrawals into curRecords, which RecordAdapter reads
 * directly. SDK callbacks switch to the UI thread before touching views, and the back key closes
 * the record, success and login panels before leaving the screen.
 */
package com.valrera.android.sdk;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.sdk.view.CashWithdrawItems;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawConfigBean;
import com.valrera.android.xsbusi.module.WithdrawItemV3;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The callback in updateWithdrawConfig writes into redItemsView and tvLevel, so initView must have
 * set those views before a config arrives.
 */
public class WithdrawActivity extends BaseActivity {

    /**
     * Stays null until the first non-null config arrives; while null, withdraw stops with a toast
     * and showRedItemTip skips its satisfaction and level hints.
     */
    private WithdrawConfigBean withdrawConfig;

    private TextView tvCashValue;
    private TextView tvLevel;
    private CashWithdrawItems redItemsView;
    private LinearLayout llConditionSpan;
    private TextView tvWithdrawConditionTitle;
    private TextView tvWithdrawConditionInfo;
    private TextView tvWithdrawTipInfo;
    private View withdrawRecordClose;
    private ListView lvRecords;
    private RecordAdapter recordAdapter;
    /**
     * Shared by RecordAdapter and the row click listener, both of which index it by list position,
     * so each change is made on the UI thread and followed by notifyDataSetChanged.
     */
    private List<WithdrawRecord> curRecords = new ArrayList<>();

    private View withdrawSucTip;
    private View wxLoginBtn;
    private View wxLoginSpan;
    private CheckBox wxLoginCb;
    private View withdrawRecordSpan;

    @Override
    protected int getLayoutResId() {
        return R.layout.lxy_activity_layout_withdraw;
    }

    @Override
    protected void initData() {
        // The loading indicator stays up until the config callback hides it, whether or not a
        // config came back.
        showLoading();
        updateWithdrawConfig();
    }

    /**
     * Stores the config, refills the items, the tip text and the level label on the UI thread. A
     * null config leaves earlier values in place and only shows a toast. Also called again after a
     * withdrawal whose result sets refresh.
     */
    private void updateWithdrawConfig() {
        XSBusiSdk.getNewWithdrawConfig(new WithdrawConfigCallback() {
            @Override
            public void onWithdrawConfigGet(final WithdrawConfigBean config) {
                // Stops here once the screen is closing, so views of a finished activity are not
                // updated.
                if (isFinishing() || isDestroyed()) { return; }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (config != null) {
                            withdrawConfig = config;
                            redItemsView.updateItems(config.withdrawConfigs);
                            updateWithdrawInfo(config);
                            tvLevel.setText("等级：" + withdrawConfig.level);
                        } else {
                            showToast("获取提现配置失败");
                        }
                    }
                });

            }
        });
    }

    @Override
    protected void initView() {
        super.initView();

        tvCashValue = findViewById(R.id.cashValue);
        tvCashValue.getPaint().setFakeBoldText(true);
        // The amount is shown as the SDK value plus a currency suffix, and is rewritten after
        // every withdrawal result.
        tvCashValue.setText(XSBusiSdk.getUserAmount() + "元");
        tvLevel = findViewById(R.id.tv_level);

        TextView withdrawRecord = findViewById(R.id.withdrawRecord);
        withdrawRecord.getPaint().setFakeBoldText(true);
        withdrawRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWithdrawRecord();
            }
        });
        final FrameLayout itemsContainer = findViewById(R.id.withdrawItemsContainer);
        // Selecting an item reports it through showItemTip, which fills or hides the condition
        // panel.
        redItemsView = new CashWithdrawItems(this, new CashWithdrawItems.ActionHandler() {
            @Override
            public void showItemTip(WithdrawItemV3 itemV3) {
                WithdrawActivity.this.showRedItemTip(itemV3);
            }
        });
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemsContainer.addView(redItemsView, flp);

        findViewById(R.id.withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection may be null. Binding is checked before selection, so an unbound
                // user sees the login panel even with nothing chosen.
                withdraw(redItemsView.getSelectedItem());
            }
        });


        llConditionSpan = findViewById(R.id.conditionSpan);
        tvWithdrawConditionTitle = findViewById(R.id.withdrawCondtionTitle);
        tvWithdrawConditionTitle.getPaint().setFakeBoldText(true);
        tvWithdrawConditionInfo = findViewById(R.id.withdrawCondtionInfo);
        tvWithdrawConditionInfo.getPaint().setFakeBoldText(true);
        tvWithdrawTipInfo = findViewById(R.id.withdrawTipInfo);
        tvWithdrawTipInfo.getPaint().setFakeBoldText(true);
        withdrawRecordSpan = findViewById(R.id.withdrawRecordSpan);
        lvRecords = findViewById(R.id.recordList);
        recordAdapter = new RecordAdapter();
        lvRecords.setAdapter(recordAdapter);
        lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into curRecords because the adapter reads the same
                // list.
                WithdrawRecord record = curRecords.get(position);
                showToast(record.info);
            }
        });

        withdrawRecordClose = findViewById(R.id.withdrawRecordClose);
        withdrawRecordClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithdrawRecord();
            }
        });
        TextView userId = findViewById(R.id.userId);
        // When the id is empty the label keeps its layout text.
        if (!TextUtils.isEmpty(UnityNative.getTdid())) {
            userId.setText(UnityNative.getTdid());
        }

        initWithdrawSucTipView();
        initWxLoginView();

    }

    /**
     * The checks run in this order: binding, selection, config loaded, balance, satisfaction
     * (skipped for type 1 items), then level. The first one that fails shows a toast and stops.
     * For example, an item balance of "5" against a user amount of "3.2" parses to 5.0 > 3.2, so
     * it stops at the balance toast without calling the SDK.
     */
    private void withdraw(final WithdrawItemV3 itemV3) {
        if (!XSBusiSdk.isWXBind()){
            showWXLoginView(itemV3);
            return;
        }
        if (itemV3 == null) {
            showToast("请选择您要提现的额度");
            return;
        }
        if (withdrawConfig == null) {
            showToast("读取提现配置失败，请稍后重试");
            return;
        }
        if (Utils.getFloatValue(itemV3.balance) > Utils.getFloatValue(XSBusiSdk.getUserAmount()) && withdrawConfig != null) {
            showToast("账户余额不足");
            return;
        }
        if (itemV3.type != 1) {
            if (XSBusiSdk.getUserSatisfied() < XSBusiSdk.getWithdrawSatisfied()) {
                showToast("顾客满意度不足");
                return;
            }
        }
        if (withdrawConfig != null && withdrawConfig.level < itemV3.totalLevel) {
            showToast("提现须满足用户等级条件");
            return;
        }

        showLoading();
        // On a result the amount label is refreshed first. Code "1007" reopens the login panel for
        // the same item, and code "0" shows the success panel with the amount. Any other code only
        // shows the message toast.
        XSBusiSdk.withdraw(this, itemV3.id, new WithdrawCallback() {
            @Override
            public void onWithdrawResult(final WithdrawResult result) {
                hideLoading();
                if (isFinishing()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvCashValue.setText(XSBusiSdk.getUserAmount() + "元");
                        showToast(result.msg);
                        if (result.code.equals("1007")) {
                            showWXLoginView(itemV3);
                            // Returning here skips the refresh check below, even when
                            // result.refresh is set.
                            return;
                        } else if (result.code.equals("0")) {
                            withdrawSucTip.setVisibility(View.VISIBLE);
                            TextView rewardTv = findViewById(R.id.rewardText);
                            Spannable money = new SpannableString(itemV3.balance + "元");
                            // Enlarges only the last character, the currency suffix, to 32dp in
                            // pixels. For example, "10元" has length 3, so the span covers index 2
                            // to 3.
                            money.setSpan(new AbsoluteSizeSpan(Utils.dip2px(WithdrawActivity.this, 32)), money.length() - 1, money.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            rewardTv.setText(money);

                        }
                        if (result.refresh){
                            updateWithdrawConfig();
                        }
                    }
                });
            }
        });
    }

    private void initWithdrawSucTipView() {
        withdrawSucTip = findViewById(R.id.witdrawResultSpan);
        // The success panel's button closes the whole screen, and finish then also refreshes the
        // account.
        findViewById(R.id.rewardOp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWxLoginView() {
        wxLoginSpan = findViewById(R.id.wxLoginSpan);
        TextView wxLoginText = findViewById(R.id.wxLoginText);
        wxLoginText.getPaint().setFakeBoldText(true);
        TextView wxLoginTipText = findViewById(R.id.wxLoginTipText);
        wxLoginTipText.getPaint().setFakeBoldText(true);
        findViewById(R.id.wxLoginClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxLoginSpan.setVisibility(View.GONE);
            }
        });
        wxLoginCb = findViewById(R.id.wxLoginPrivacy);
        wxLoginBtn = findViewById(R.id.wxLoginBtn);
        TextView tv = findViewById(R.id.wxLoginPrivacyText);
        tv.getPaint().setFakeBoldText(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Replaces the layout text with a copy in which the two phrases are clickable.
        // LinkMovementMethod lets taps on those spans reach Clickable.onClick.
        tv.setText(getClickableSpan(tv.getText().toString()));
    }

    // Makes the privacy policy and user agreement phrases open their pages
    private SpannableString getClickableSpan(String tips){
        View.OnClickListener policy =
                view -> startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://web.example/game/pprivacy.html")));
        View.OnClickListener service
                = view -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://web.example/game/pservice.html")));

        SpannableString spanStr = new SpannableString(tips);

        // Only the first occurrence of each phrase is linked. Each span runs from that start for
        // the phrase's length.
        int startPolicyIndex = tips.indexOf("隐私政策");
        int startServiceIndex = tips.indexOf("用户协议");

        spanStr.setSpan(new Clickable(policy), startPolicyIndex, startPolicyIndex + "隐私政策".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new Clickable(service), startServiceIndex, startServiceIndex + "用户协议".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spanStr;
    }
    /**
     * Forwards span clicks to the given listener and draws the linked phrase in a fixed color with
     * no underline.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener mListener) {
            this.mListener = mListener;
        }

        @Override
        public void onClick(View view) {
            mListener.onClick(view);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setColor(Color.parseColor("#FF3020"));
            textPaint.setUnderlineText(false);
        }
    }
    private void showWXLoginView(final WithdrawItemV3 itemV3) {
        wxLoginSpan.setVisibility(View.VISIBLE);
        // Forces the privacy box unticked when isCoopChannel is true and hasAttr is false, or when
        // the channel equals the listed value. Otherwise the box keeps its previous state.
        if(XSBusiSdk.isCoopChannel() && !XSBusiSdk.hasAttr()){
            wxLoginCb.setChecked(false);
        }else if("EE_DEFAUL".equals(ChannelTools.getChannel())){
            wxLoginCb.setChecked(false);
        }

        // The listener is replaced on each call, so the button always binds for the item passed
        // most recently.
        wxLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wxLoginCb.isChecked()){
                    wxLoginSpan.setVisibility(View.GONE);
                    tryBindWx(itemV3);
                }else{
                    SafeToast.show(WithdrawActivity.this,"请勾选阅读隐私政策及用户协议后进行微信登录",Toast.LENGTH_SHORT);
                }

            }
        });
    }

    private void tryBindWx(final WithdrawItemV3 itemV3) {
        // A successful bind calls withdraw again with the same item, so every check runs once
        // more. On an error the message is shown, and a null message appears as the text "null".
        XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
            @Override
            public void onWxBindSuccess() {
                withdraw(itemV3);
            }

            @Override
            public void onWxBindError(String msg) {
                showToast("" + msg);
            }
        });
    }

    /**
     * A null item hides the panel. Otherwise the title shows the item balance and the info shows
     * tipBar1, unless it is overridden below; a null tipBar1 shows as "null".
     */
    private void showRedItemTip(WithdrawItemV3 v) {
        if (v == null) {
            llConditionSpan.setVisibility(View.GONE);
            return;
        }
        llConditionSpan.setVisibility(View.VISIBLE);
        tvWithdrawConditionTitle.setText(v.balance + "元提现说明：");
        tvWithdrawConditionInfo.setText("" + v.tipBar1);
        float balance = Utils.getFloatValue(v.balance);
        float ua = Utils.getFloatValue(XSBusiSdk.getUserAmount());
        // A balance string exactly equal to "0.3" gets fixed text. Otherwise, when a config is
        // loaded and tipBar1 is empty, the info names the first unmet condition: balance, then
        // satisfaction, then level.
        if ("0.3".equals(v.balance)) {
            tvWithdrawConditionInfo.setText("余额满足即可提现");
        } else if (withdrawConfig != null && TextUtils.isEmpty(v.tipBar1)) {
            if (balance > ua) {
                tvWithdrawConditionInfo.setText("账户余额满足" + v.balance + "元");
            } else if (XSBusiSdk.getUserSatisfied() < XSBusiSdk.getWithdrawSatisfied()) {
                tvWithdrawConditionInfo.setText("顾客满意度达到" + XSBusiSdk.getWithdrawSatisfied());
            } else {
                tvWithdrawConditionInfo.setText("用户等级达到" + v.totalLevel);
            }
        }
        // Once the balance is met, the current satisfaction or current level is appended on a new
        // line. For example, a balance of 1 with an amount of 5 and too little satisfaction shows
        // the required value, then the user's current one.
        if (balance <= ua && withdrawConfig != null) {
            if (XSBusiSdk.getWithdrawSatisfied() > XSBusiSdk.getUserSatisfied()) {
                tvWithdrawConditionInfo.append("\n当前顾客满意度：" + XSBusiSdk.getUserSatisfied());
            } else if (withdrawConfig.level < v.totalLevel) {
                    tvWithdrawConditionInfo.append("\n当前等级：" + withdrawConfig.level + "级");
            }
        }

    }

    /**
     * Joins tipBarList with newlines and drops the trailing one, so ["a","b"] becomes "a\nb". A
     * null or empty list leaves the text unchanged.
     */
    private void updateWithdrawInfo(WithdrawConfigBean withdrawConfig) {
        if (withdrawConfig.tipBarList != null && withdrawConfig.tipBarList.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String str : withdrawConfig.tipBarList) {
                sb.append(str);
                sb.append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
            tvWithdrawTipInfo.setText(sb.toString());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every close of this screen, including from the success button, asks the SDK to refresh
        // the account.
        XSBusiSdk.refreshAccount();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Panels close in the order record, success, login, and only one closes per press. With
        // none open, the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (withdrawRecordSpan.getVisibility() == View.VISIBLE) {
                dismissWithdrawRecord();
                return true;
            }
            if (withdrawSucTip.getVisibility() == View.VISIBLE) {
                withdrawSucTip.setVisibility(View.GONE);
                return true;
            }
            if (wxLoginSpan.getVisibility() == View.VISIBLE) {
                wxLoginSpan.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void dismissWithdrawRecord() {
        withdrawRecordSpan.setVisibility(View.GONE);
    }

    private void showWithdrawRecord() {
        // Clears the old rows before the panel appears, so stale records aren't visible while
        // loading.
        curRecords.clear();
        recordAdapter.notifyDataSetChanged();
        withdrawRecordSpan.setVisibility(View.VISIBLE);
        showLoading();
        XSBusiSdk.getWithdrawRecord(0, new WithdrawRecordCallback() {
            @Override
            public void onWithdrawRecordResult(final WithdrawRecordList result) {
                if (isFinishing()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        onWithdrawResultGet(result);
                    }
                });
            }
        });

    }

    /**
     * Code "0" with non-empty data replaces the list. Code "0" with null or empty data leaves the
     * list cleared by showWithdrawRecord, and any other code shows the message as a toast.
     */
    private void onWithdrawResultGet(WithdrawRecordList result) {
        if ("0".equals(result.code)) {
            if (result.data != null && !result.data.isEmpty()) {
                curRecords.clear();
                curRecords.addAll(result.data);
                recordAdapter.notifyDataSetChanged();
            }
        } else {
            showToast("" + result.msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each time the activity is destroyed, the bridge receives "refresh_home" with an empty
        // JSON object.
        BridgeHelper.getBridge().XSSdkCallback("refresh_home","{}");
    }

    /**
     * Binds each WithdrawRecord to a row, reading curRecords directly, so it always reflects that
     * list's current contents.
     */
    private class RecordAdapter extends BaseAdapter {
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
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent. The ViewHolder is stored in the view's tag, so
                // recycled rows skip the findViewById lookups.
                convertView = LayoutInflater.from(WithdrawActivity.this).inflate(R.layout.lxy_item_withdrawrecord_layout, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.itemView = convertView.findViewById(R.id.container);
                viewHolder.tvDate = convertView.findViewById(R.id.date);
                viewHolder.tvAmount = convertView.findViewById(R.id.amount);
                viewHolder.tvAmount.getPaint().setFakeBoldText(true);
                viewHolder.tvInfo = convertView.findViewById(R.id.statusInfo);
                viewHolder.vStatus = convertView.findViewById(R.id.status);
                convertView.setTag(viewHolder);
            }
            WithdrawRecord record = curRecords.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The last row gets a 10dp bottom margin and every other row is reset to 0, because a
            // recycled view may still carry the margin. The cast requires the container's layout
            // params to be FrameLayout ones.
            if (position==getCount() - 1){
                FrameLayout.LayoutParams attr = (FrameLayout.LayoutParams) holder.itemView.getLayoutParams();
                attr.bottomMargin = Utils.dip2px(WithdrawActivity.this,10);
                holder.itemView.setLayoutParams(attr);
            }else{
                FrameLayout.LayoutParams attr = (FrameLayout.LayoutParams) holder.itemView.getLayoutParams();
                attr.bottomMargin = 0;
                holder.itemView.setLayoutParams(attr);
            }
            // Every space in the date becomes a newline, so a date with a time prints on two
            // lines.
            holder.tvDate.setText(record.date.replace(" ", "\n"));
            holder.tvAmount.setText("+" + record.amount + "元");
            // Visibility and color are reset on each bind because a recycled row may carry a
            // failure color or a hidden icon.
            holder.vStatus.setVisibility(View.VISIBLE);
            holder.tvAmount.setTextColor(Color.parseColor("#1EAC20"));
            // The icon is chosen by the first substring of msg that matches, with success checked
            // first. Only failure also recolors the amount, and no match hides the icon.
            if (record.msg.contains("成功")) {
                holder.vStatus.setBackgroundResource(R.mipmap.hs2_ic_withdraw_success);
            } else if (record.msg.contains("失败")) {
                holder.tvAmount.setTextColor(Color.parseColor("#AC1E39"));
                holder.vStatus.setBackgroundResource(R.mipmap.hs2_ic_withdraw_failure);
            } else if (record.msg.contains("审核")) {
                holder.vStatus.setBackgroundResource(R.mipmap.hs2_ic_withdraw_review);
            } else {
                holder.vStatus.setVisibility(View.GONE);
            }
            holder.tvInfo.setText(record.info);
            return convertView;
        }

        /**
         * Caches a row's views after inflation; it is created once per inflated row and reused on
         * recycling.
         */
        private class ViewHolder {
            public View itemView;
            public TextView tvDate;
            public TextView tvAmount;
            public TextView tvInfo;
            public View vStatus;
        }
    }
}
