/*
 * Shows search results held in a JSONArray, one row per element, each element an object with
 * string fields "s", "n", "p" and "t". The array is used as given and its length is the row count.
 * JSON errors are printed and swallowed, leaving a row partly filled rather than failing the list.
 */
package com.fendarex.market.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendarex.market.AppConstants.CharacterType;
import com.fendarex.market.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultAdapter extends BaseAdapter {

    private Context context;

    private CharacterType characterType;

    private JSONArray results;

    private final Object lock = new Object();

    private final String minusSign = "-";

    private OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public SearchResultAdapter(Context context, JSONArray results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public int getCount() {
        // results must not be null; a null array throws here.
        return results.length();
    }

    @Override
    public Object getItem(int position) {
        // Starts as boxed 0, which callers get back when results.get throws, e.g. for an index
        // past the end or a null element.
        Object item = 0;
        try {
            item = results.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        JSONObject temp = null;
        ViewHolder holder;

        try {

            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.stock_search_item, null);

                holder = new ViewHolder();
                holder.codeText = (TextView) convertView.findViewById(R.id.stockCode1);
                holder.priceText = (TextView) convertView.findViewById(R.id.stockCode2);
                holder.nameText = (TextView) convertView.findViewById(R.id.stockName);
                holder.typeText = (TextView) convertView.findViewById(R.id.stockType);

                convertView.setTag(holder);

            } else
                holder = (ViewHolder) convertView.getTag();

            // A non-object element or any missing key throws JSONException, which skips the
            // remaining setText calls for this row.
            temp = results.getJSONObject(position);

            // "s" fills the code view, while "p" goes to the view with id stockCode2, held as
            // priceText.
            holder.codeText.setText(temp.getString("s"));

            String nameTemp = temp.getString("n");
            holder.nameText.setText(nameTemp);

            holder.priceText.setText(temp.getString("p"));

            // The type "stock" gets the first label; every other value, including other letter
            // cases, gets the second.
            if (temp.getString("t").equals("stock")) {
                holder.typeText.setText("股票");
            } else
                holder.typeText.setText("基金");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView codeText;
        TextView priceText;
        TextView nameText;
        TextView typeText;
    }

    public interface OnItemClickListener {
        void onSelected(int position);
    }

    public void setCharacterType(CharacterType characterType) {
        this.characterType = characterType;
    }
}
