/*
 * Lays out withdraw amounts as rows of three equal cells inside a vertical layout and tracks which
 * item was last tapped. Every rebuild clears the selection and reports a null tip. Every tap marks
 * one cell, stores its item and reports that item's tip to the ActionHandler.
 */
package com.valrera.android.sdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.module.WithdrawItemV3;

import java.util.ArrayList;
import java.util.List;

/**
 * The withdraw amounts, three to a row. Tapping one selects it and asks for its tip.
 */
public class CashWithdrawItems extends LinearLayout {

    private static final int COLUMNS = 3;

    public interface ActionHandler {
        void showItemTip(WithdrawItemV3 itemV3);
    }

    private final ActionHandler actionHandler;
    /**
     * The amount views in display order, so a tap can unselect all the others.
     */
    private final List<TextView> cells = new ArrayList<>();
    private WithdrawItemV3 selectedItem;

    public CashWithdrawItems(Context context, ActionHandler actionHandler) {
        super(context);
        this.actionHandler = actionHandler;
        setOrientation(VERTICAL);
    }

    /**
     * Shows new items; the selection is cleared.
     */
    public void updateItems(List<WithdrawItemV3> items) {
        removeAllViews();
        cells.clear();
        selectedItem = null;
        LinearLayout row = null;
        for (int i = 0; items != null && i < items.size(); i++) {
            // A new row starts at every third item. With a weight sum of 3 and a weight of 1 per
            // cell, 5 items give a full row and a row of two cells, each still a third wide.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(COLUMNS);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final WithdrawItemV3 item = items.get(i);
            View cell = LayoutInflater.from(getContext()).inflate(R.layout.zs_item_withdraw_new, row, false);
            final TextView amount = cell.findViewById(R.id.tv_withdraw_amount);
            amount.setText(item.balance + "元");
            amount.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = item;
                    for (TextView other : cells) {
                        other.setSelected(other == amount);
                    }
                    actionHandler.showItemTip(item);
                }
            });
            cells.add(amount);
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Runs even for an empty or null list, so the tip is reset after every rebuild.
        actionHandler.showItemTip(null);
    }

    public WithdrawItemV3 getSelectedItem() {
        return selectedItem;
    }
}
