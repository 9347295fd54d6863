/*
 * Shows frequently asked questions from the bundled asset "faq" as an accordion list. initViews
 * parses the asset as a JSON array of objects with title and content into NamePair name and value,
 * and hands the list to FaqAdapter. FaqAdapter keeps at most one item expanded, tracked by
 * selectedPosition, and rebinds the rows whenever a title is tapped.
 */
package com.bralevo.shiwan.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.model.NamePair;
import com.bralevo.shiwan.util.AssetReader;
import com.bralevo.shiwan.util.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQActivity extends BaseFragmentActivity {

    private ListView listView;
    @Override
    public void initViews() {
        listView = (ListView) findViewById(R.id.lv_faq);
        String data = AssetReader.readAsset(context, "faq");
        // If the JSON cannot be parsed, the exception is only printed and the list gets no
        // adapter, so it stays empty.
        try {
            List<NamePair> items = new ArrayList<NamePair>();
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                NamePair item = new NamePair();
                // optString turns a missing key into an empty string, so an incomplete entry still
                // shows a row.
                item.name = object.optString("title");
                item.value = object.optString("content");
                items.add(item);
            }
            listView.setAdapter(new FaqAdapter(items));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        TitleBar.setTitleWithBack(activity, R.string.me_common_problem);
    }

    private class FaqAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<NamePair> items = new ArrayList<NamePair>();
        /**
         * Position of the expanded item, or -1 when all items are collapsed.
         */
        private int selectedPosition = -1;
        public FaqAdapter(List<NamePair> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return items.size();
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
            ItemViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_faq, null);
                holder = new ItemViewHolder();
                holder.titleLayout = convertView.findViewById(R.id.ll_title_layout);
                holder.contentLayout = convertView.findViewById(R.id.ll_content_layout);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            final NamePair item = (NamePair) getItem(position);
            // Both branches set visibility and the arrow, because recycled rows keep whatever
            // state the last item bound to them left.
            if (selectedPosition == position) {
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.arrowView.setImageResource(R.drawable.ic_list_down);
            } else {
                holder.contentLayout.setVisibility(View.GONE);
                holder.arrowView.setImageResource(R.drawable.ic_list_next);
            }
            // tapping the title toggles this item's content open or closed
            holder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPosition == position) {
                        selectedPosition = -1;
                    } else {
                        selectedPosition = position;
                    }
                    // notifyDataSetChanged rebinds every visible row, which applies the new
                    // selectedPosition to each one.
                    FaqAdapter.this.notifyDataSetChanged();
                }
            });
            holder.titleView.setText(item.name);
            holder.contentView.setText(item.value);
            return convertView;
        }

        private class ItemViewHolder {
            private View titleLayout;
            private View contentLayout;
            private TextView titleView;
            private TextView contentView;
            private ImageView arrowView;
        }
    }
}
