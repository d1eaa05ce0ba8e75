/*
 * Feeds suggestions to a comma-separated recipients field from the device's contacts. The Filter
 * takes the piece after the last comma and, on the filter's worker thread, queries contacts whose
 * display name contains it. publishResults then swaps in the new list on the UI thread before
 * notifying the view. Each row shows a display name, which convertResultToString also supplies as
 * the text of a pick.
 */
package com.telvaro.sharedconnect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;

import java.util.ArrayList;
import java.util.List;

// the phone's contacts whose name holds the entry after the last comma
public class ContactAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private Context ctx;
    private List<Contact> contacts = new ArrayList<>();

    public ContactAutoCompleteAdapter(Context context) {
        this.ctx = context;
        // Sets up the contacts library, which the queries in getFilter depend on.
        Contacts.initialize(context);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Contact getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = LayoutInflater.from(ctx).inflate(android.R.layout.simple_dropdown_item_1line, viewGroup, false);
        ((TextView) view).setText(getItem(i).getDisplayName());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    String text = constraint.toString();
                    // For "Ann Lee, Bo" the last comma is at index 7, so the entry is "Bo"; text
                    // with no comma is used whole, since -1 + 1 is 0.
                    String entry = text.substring(text.lastIndexOf(',') + 1).trim();
                    // An empty entry, as after a trailing comma, leaves values null and count 0,
                    // which publishResults turns into an empty list.
                    if (!entry.isEmpty()) {
                        List<Contact> found = Contacts.getQuery().whereContains(Contact.Field.DisplayName, entry).find();
                        results.values = found;
                        results.count = found.size();
                    }
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                contacts = results.values == null ? new ArrayList<Contact>() : (List<Contact>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Contact) resultValue).getDisplayName();
            }
        };
    }
}
