/*
 * Turns each ProductItem into a row showing its product id, title and description, inflating a row
 * only when no recycled one exists. Views found in a new row are cached in a ProductViewHolder
 * stored as the row's tag, so recycled rows skip the view lookups.
 */
package com.briberel.kpnpass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This custom adapter class is used to convert the purchase details classes into sets of display rows
 *
 */
public class ProductAdapter extends ArrayAdapter<ProductItem> {
    Context context;
    /**
     * The same list passed to ArrayAdapter, so its positions line up with getCount.
     */
    private ArrayList<ProductItem> items;

    private static class ProductViewHolder {
        TextView productIdText;
        TextView titleText;
        TextView descriptionText;
    }

    public ProductAdapter(Context context, ArrayList<ProductItem> data) {
        super(context, R.layout.product_purchase_details, data);
        this.context = context;
        this.items = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ProductViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.product_purchase_details, parent, false);
            viewHolder.productIdText = convertView.findViewById(R.id.textProductid);
            viewHolder.titleText = convertView.findViewById(R.id.textListTitle);
            viewHolder.descriptionText = convertView.findViewById(R.id.textDescription);
            convertView.setTag(viewHolder);
        } else {
            // Recycled rows come from the branch above, which sets this tag before the row is
            // first returned.
            viewHolder = (ProductViewHolder) convertView.getTag();
        }
        // Every field is set on each call, overwriting whatever a recycled row showed before.
        viewHolder.productIdText.setText(items.get(position).getProductId());
        viewHolder.titleText.setText(items.get(position).getTitle());
        viewHolder.descriptionText.setText(items.get(position).getDescription());

        return convertView;
    }
}
