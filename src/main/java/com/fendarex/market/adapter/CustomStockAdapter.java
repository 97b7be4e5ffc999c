/*
 * Adapts a caller-owned list of CustomStock entries to rows showing code, name and an alarm icon.
 * removeItem and insertItem change that same list and then redraw, so the caller's list and the
 * rows stay in step. Tapping a row's icon opens WarningSettingActivity for that row's qcode, and
 * the icon colour shows whether the alarm is set.
 */
package com.fendarex.market.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendarex.market.R;
import com.fendarex.market.activity.WarningSettingActivity;
import com.fendarex.market.entity.CustomStock;

import java.util.List;

public class CustomStockAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept as passed, not copied; changes made by the caller show after the next redraw.
     */
    private List<CustomStock> stocks;
    private int selectedPosition = -1;

    public CustomStockAdapter(Context context, List<CustomStock> stocks) {
        this.context = context;
        this.stocks = stocks;
    }

    @Override
    public int getCount() {
        return stocks.size();
    }

    @Override
    public Object getItem(int position) {
        return stocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * position must be within 0 to size - 1, or List.remove throws.
     */
    public void removeItem(int position) {
        stocks.remove(position);
        notifyDataSetChanged();
    }

    /**
     * position may range from 0 to size, where size appends at the end.
     */
    public void insertItem(CustomStock item, int position) {
        stocks.add(position, item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CustomStock stock = (CustomStock)getItem(position);

        ViewHolder holder;

        // A row is inflated only when none is recycled; its child views are cached in a ViewHolder
        // tag so recycled rows skip findViewById.
        if (convertView == null) {

            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.custom_stock_item, null);

            holder.codeText = (TextView) convertView.findViewById(R.id.stock_code);
            holder.nameText = (TextView) convertView.findViewById(R.id.stock_name);
            holder.warnButton = (ImageView) convertView.findViewById(R.id.btn_warn);

            convertView.setTag(holder);

        } else
            holder = (ViewHolder)convertView.getTag();


        String codeStr = stock.getCode();
        if (!TextUtils.isEmpty(codeStr))
            holder.codeText.setText(codeStr);

        String nameStr = stock.getName();
        if (!TextUtils.isEmpty(nameStr))
            holder.nameText.setText(nameStr);

        // Alarm value 1 shows the blue icon; any other value shows the grey one.
        if (stock.getAlarm() == 1)
            holder.warnButton.setImageResource(R.drawable.stockactivity_warning_icon_blue);
        else
            holder.warnButton.setImageResource(R.drawable.stockactivity_warning_icon_grey);

        // A new listener is set on every bind so a recycled row opens the settings for its current
        // position, not the one it was built for.
        holder.warnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWarningSettings(position);
            }
        });

        return convertView;
    }

    private void openWarningSettings(int index) {
        Intent openStart = new Intent(context, WarningSettingActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing WarningSettingActivity in the task is brought
        // forward and the activities above it are finished, instead of stacking another copy.
        openStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openStart.putExtra("qcode", stocks.get(index).getQcode());
        context.startActivity(openStart);
    }

    class ViewHolder {
        TextView codeText;
        TextView nameText;
        ImageView warnButton;
    }
}
