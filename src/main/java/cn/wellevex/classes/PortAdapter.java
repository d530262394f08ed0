/*
 * Binds a list of PortItem to rows inflated from item_port, showing each place's name and
 * distance, and reports the chosen row's position to an ItemClick. The adapter keeps the list it
 * was given rather than a copy, so getCount always reflects the list's current size.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.wellevex.tidetv.R;

import java.util.List;

/**
 * One focusable row a place: its name and its distance. Choosing a row, with a click or a remote's
 * centre key, hands its position to the ItemClick.
 */
public class PortAdapter extends BaseAdapter {
    private List<PortItem> list;
    private Context context;
    private ItemClick itemClick;

    public PortAdapter(List<PortItem> list, Context context, ItemClick itemClick) {
        this.list = list;
        this.context = context;
        this.itemClick = itemClick;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new row is inflated without attaching, because the
        // list adds it itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_port, parent, false);
        }
        PortItem item = list.get(position);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.txt_distance)).setText(item.distance + "km");
        // The listener is set on every bind, because otherwise a recycled row would still report
        // the position it had before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick.OnClick(position);
            }
        });
        return convertView;
    }
}
