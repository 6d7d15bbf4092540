/*
 * Shows a list of ImportEntry objects as rows of the import screen, with one checkbox per row
 * marking whether the entry is imported. Each getView inflates a fresh row and fills it from the
 * entry at that position. It then attaches a listener that reports checkbox changes to the hosting
 * activity's toggleItemState with the row position. When the list is empty the adapter still
 * reports one row, shown as an unfilled layout.
 */
package com.briberel.kpnpass;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class ImportListAdapter extends BaseAdapter implements View.OnClickListener {

    public Resources resources;
    private Activity activity;
    /**
     * Raw list; getView casts each element to ImportEntry, so any other element type throws
     * ClassCastException.
     */
    private ArrayList items;
    /**
     * Static, so all instances share it, and it is replaced by the inflater of whichever adapter
     * was constructed last.
     */
    private static LayoutInflater inflater = null;

    public ImportListAdapter(Activity activity, ArrayList items, Resources resources) {
        this.activity = activity;
        this.items = items;
        this.resources = resources;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Reports one row for an empty list so the list shows a single unfilled row; getView
        // checks the size before reading an entry.
        if (items.size() <= 0)
            return 1;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the entry, so callers must look up the entry in their
        // own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on each call, so no stale listener from
        // an earlier binding carries over.
        View rowView = inflater.inflate(R.layout.list_import_show_detail, null);
        ImportViewHolder holder = new ImportViewHolder();
        holder.category = rowView.findViewById(R.id.textListCategoryName);
        holder.name = rowView.findViewById(R.id.textListName);
        holder.web = rowView.findViewById(R.id.textListWeb);
        holder.email = rowView.findViewById(R.id.textListEmail);
        holder.account = rowView.findViewById(R.id.textListAccount);
        holder.password = rowView.findViewById(R.id.textListPass);
        holder.addInfoPass = rowView.findViewById(R.id.textListAddInformationPass);
        holder.addInfo = rowView.findViewById(R.id.textListAddInformation);
        holder.creationDate = rowView.findViewById(R.id.textListCreationDate);
        holder.errorText = rowView.findViewById(R.id.textListErrorText);
        holder.importFlag = rowView.findViewById(R.id.checkBoxImportFlag);

        rowView.setTag(holder);

        if (items.size() > 0) {
            ImportEntry e = (ImportEntry) items.get(position);
            holder.category.setText(e.getCategory());
            holder.name.setText(e.getName());
            holder.web.setText(e.getWeb());
            holder.email.setText(e.getEmail());
            holder.account.setText(e.getAccount());
            holder.password.setText(e.getPassword());
            holder.addInfoPass.setText(e.getAddInfoPass());
            holder.addInfo.setText(e.getAddInfo());
            holder.creationDate.setText(e.getCreationDate());
            holder.errorText.setText(e.getErrorText());
            // setChecked runs before the change listener is attached, so restoring the stored
            // state does not call toggleItemState.
            holder.importFlag.setChecked(e.getChecked());

            // The listener's onClick is empty, so tapping the row itself does nothing; only the
            // checkbox reports changes.
            rowView.setOnClickListener(new ImportRowListener(position));
            holder.importFlag.setOnCheckedChangeListener(new ImportRowListener(position));
        }
        return rowView;
    }

    @Override
    public void onClick(View v) {
    }

    private class ImportViewHolder {

        public TextView category;
        public TextView name;
        public TextView web;
        public TextView email;
        public TextView account;
        public TextView password;
        public TextView addInfoPass;
        public TextView addInfo;
        public TextView creationDate;
        public EditText errorText;
        public CheckBox importFlag;
    }

    /**
     * Captures the row position at bind time; because each row is freshly inflated, the position
     * matches the row it belongs to.
     */
    private class ImportRowListener implements View.OnClickListener ,CompoundButton.OnCheckedChangeListener{

        private int position;

        ImportRowListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View arg0) {
        }

        /**
         * Requires the activity to be a ListImportShowMain, or the cast throws. It passes the
         * position rather than isChecked, so the activity flips its own state for that entry.
         */
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            ((ListImportShowMain)activity).toggleItemState(position);
        }
    }
}
