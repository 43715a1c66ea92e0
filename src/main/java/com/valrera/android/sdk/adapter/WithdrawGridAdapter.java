/*
 * Base adapter for the withdraw grids. It holds the item list and one selected position, inflates
 * the given cell layout, and leaves it to subclasses how an item's amount is read and where a tap
 * goes. Binding shows the amount with a fixed suffix, marks the selected cell and wires the tap.
 */
package com.valrera.android.sdk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrera.android.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of withdraw items, each shown by its amount; the current position shows as selected and
 * a tap reports the tapped position.
 */
public abstract class WithdrawGridAdapter<T> extends RecyclerView.Adapter<WithdrawGridAdapter.ItemHolder> {

    private final Context context;
    private final int layoutId;
    private List<T> data = new ArrayList<>();
    /**
     * -1 means nothing is selected, since no position matches it.
     */
    private int currentPosition = -1;

    public WithdrawGridAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public void setData(List<T> data) {
        // The list is kept, not copied, and every cell is rebound.
        this.data = data;
        notifyDataSetChanged();
    }

    public void setCurrentPosition(int currentPosition) {
        // Takes effect when cells are next bound, since this does not notify the adapter.
        this.currentPosition = currentPosition;
    }

    protected abstract String getBalance(T item);

    protected abstract void onItemClick(int position);

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        holder.tvAmount.setText(getBalance(data.get(position)) + "元");
        holder.tvAmount.setSelected(position == currentPosition);
        // Each bind sets a new listener, so a recycled cell reports its current position.
        holder.tvAmount.setOnClickListener(v -> onItemClick(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView tvAmount;

        ItemHolder(View itemView) {
            super(itemView);
            tvAmount = itemView.findViewById(R.id.tv_withdraw_amount);
        }
    }
}
