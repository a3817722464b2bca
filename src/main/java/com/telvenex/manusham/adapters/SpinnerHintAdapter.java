/*
 * Displays spinner items that hold JSON, showing the value under one key and treating the first
 * item as a hint. Each row's text comes from parsing the item's toString() as a JSON object and
 * reading the key given at construction. In the closed spinner, row 0 shows as hint text. In the
 * drop-down list, row 0 uses a hidden layout so it cannot be picked. getKey lets a selection
 * listener find out which key the items use.
 */
package com.telvenex.manusham.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvenex.manusham.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerHintAdapter<T> extends ArrayAdapter<T> {
    private Context mContext;
    private String key;

    /**
     * Passes 0 as the layout resource because both view methods inflate their own layouts.
     */
    public SpinnerHintAdapter(Context context, String key) {
        super(context, 0);
        this.key = key;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.spinner_text, parent, false);
        TextView texview = (TextView) view.findViewById(R.id.text1);
        // Falls back to the raw toString() text when the item is not JSON or lacks the key,
        // because the JSONException is swallowed and value is left unchanged.
        String value = getItem(position).toString();
        try {
            JSONObject data = new JSONObject(getItem(position).toString());
            value = data.getString(key);
        } catch (JSONException e) {}
        // The first item is the hint shown when nothing is selected
        if (position == 0) {
            // Clearing the text makes the TextView show the hint value instead.
            texview.setText("");
            texview.setHint(value);
        } else {
            texview.setText(value);
        }
        texview.setGravity(4);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (position == 0) {
            view = inflater.inflate(R.layout.spinner_hint_hidden_layout, parent, false);
        } else {
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            TextView texview = (TextView) view.findViewById(android.R.id.text1);
            String value = getItem(position).toString();
            try {
                JSONObject data = new JSONObject(getItem(position).toString());
                value = data.getString(key);
            } catch (JSONException e) {}
            texview.setText(value);
        }

        return view;
    }
    public String getKey() {
        return key;
    }
}
