/*
 * Supplies the cells of a grid of withdrawal amounts, one per AmountItem, showing the amount with
 * a "元" suffix and mirroring the item's selected flag onto the view. The list is kept by
 * reference, so changes made to it by the caller show after notifyDataSetChanged.
 */
package com.bralevo.shiwan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.model.AmountItem;

import java.util.List;

public class WithdrawAmountAdapter extends BaseAdapter {
    private Context context;
    private List<AmountItem> items;
    private LayoutInflater inflater;

    public WithdrawAmountAdapter(Context context, List<AmountItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list yields zero cells.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AmountItem item = items.get(position);
        WithdrawAmountViewHolder holder = null;
        if (null == convertView) {
            holder = new WithdrawAmountViewHolder();
            // Each cell is inflated once and then reused through convertView, with its holder kept
            // in the view's tag.
            convertView = inflater.inflate(R.layout.gridview_item_withdrawals_amountm, null);
            holder.amountView = (TextView) convertView.findViewById(R.id.tv_withdrawals_amount);
            convertView.setTag(holder);
        } else {
            holder = (WithdrawAmountViewHolder) convertView.getTag();
        }
        holder.amountView.setText(item.getAmount() + "元");
        // The selected state is set on every bind, so a reused cell never keeps the previous
        // item's state.
        holder.amountView.setSelected(item.isSelected());
        return convertView;
    }

    private class WithdrawAmountViewHolder {
        TextView amountView;
    }
}
