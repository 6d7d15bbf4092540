/*
 * Binds each HistoryItem to one row of the history layout, showing its password and creation date,
 * and reuses recycled rows instead of inflating new ones.
 */
package com.briberel.kpnpass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<HistoryItem> {

    private final Context context;
    /**
     * The same list handed to ArrayAdapter, so the positions getView reads line up with the
     * adapter's count.
     */
    private final ArrayList<HistoryItem> values;
    /**
     * Hold only the views of the row bound last; each getView call overwrites them.
     */
    private TextView txtPass;
    private TextView txtCreationDate;

    public HistoryAdapter(Context context, ArrayList<HistoryItem> values) {
        super(context, R.layout.list_hist_detail, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A null convertView means no recycled row exists, so a new one is inflated with
        // attachToRoot false, leaving the list to attach it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_hist_detail, parent, false);
        }
        // Look up the text views of the row being shown, also for recycled rows
        txtPass = rowView.findViewById(R.id.txtListHistPass);
        txtCreationDate = rowView.findViewById(R.id.txtListHistCreationDate);
        txtPass.setText(values.get(position).getPass());
        txtCreationDate.setText(values.get(position).getDate());

        return rowView;
    }
}
