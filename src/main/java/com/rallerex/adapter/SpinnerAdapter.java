/*
 * Supplies a spinner with strings, keeping its own list next to the base adapter's storage and
 * drawing each row from the given layout's text1 view in the app's custom font. setValues refills
 * both lists together, so the positions getView reads stay in step with the adapter's count.
 */
package com.rallerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rallerex.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {
	
	private List<String> mList = new ArrayList<String>();
	private Context mContext;
	private int mResource;

	public SpinnerAdapter(Context context, int resource) {
		super(context, resource);
		mContext = context;
		mResource = resource;
	}
	
	public SpinnerAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
        // A copy: the given list is the base adapter's own storage, which setValues refills too.
        mList = new ArrayList<String>(objects);
        mContext = context;
        mResource = resource;
    }
	
	/**
	 * Both the local list and the base adapter are cleared before values are copied into each, so
	 * the two keep the same length and order.
	 */
	public void setValues(List<String> values) {
		mList.clear();
		clear();
		mList.addAll(values);
		for (String item : mList) {
			add(item);
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * A fresh row is inflated on every call and convertView is not reused; the text comes from the
	 * local list at position, so the layout must hold a TextView with id text1.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(mResource, null);
		TextView textView = (TextView)v.findViewById(android.R.id.text1);
		textView.setText(mList.get(position));
		
		FontUtils.setCustomFont(mContext, textView);
		
		return v;
	}

}
