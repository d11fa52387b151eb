/*
 * Supplies suggestion rows to a filtering text field. getFilter's performFiltering sends the typed
 * term and the default locale's language to ServerCalls.getAutocomplete, then publishResults swaps
 * the answer into items and notifies the attached view. getCount, getItem and getView all read
 * that one list by position, and convertResultToString turns a picked item back into text for the
 * field. An empty term or a failed call gives zero results, which invalidates the view without
 * clearing the old items.
 */
package com.alrara.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alrara.R;
import com.alrara.connectivity.ServerCalls;
import com.alrara.datamodel.AutoCompleteItem;
import com.alrara.system.L;
import com.alrara.system.AlraRaException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for the From/To fields. Filtering runs on the filter's worker thread and asks the
 * server for places matching the typed term in the device language.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

	private static final String TAG = "AutoCompleteAdapter";

	private final Context context;
	/**
	 * Replaced as a whole by publishResults and never changed in place; it starts empty, so
	 * getCount is 0 until the first answer arrives.
	 */
	private List<AutoCompleteItem> items = new ArrayList<AutoCompleteItem>();

	public AutoCompleteAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AutoCompleteItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when there is no recycled view; a recycled row just has its
			// text reset below.
			convertView = LayoutInflater.from(context).inflate(R.layout.listrow_autocomplete, parent, false);
		}
		((TextView) convertView.findViewById(R.id.autocomplete)).setText(getItem(position).getName());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Each call builds a new Filter. Android runs performFiltering off the UI thread and
		// publishResults on it, so the blocking server call stays off the UI thread.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null or empty term skips the server, leaving results at count 0.
				if (constraint != null && constraint.length() > 0) {
					try {
						List<AutoCompleteItem> found = ServerCalls.getAutocomplete(Locale.getDefault().getLanguage(), constraint.toString());
						results.values = found;
						results.count = found.size();
					} catch (AlraRaException e) {
						// A failure is only logged; the empty results still go to publishResults.
						L.e(TAG, "Cannot get suggestions.", e);
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only a non-empty answer replaces items. Otherwise the previous list is kept and
				// the view is told the data is invalid.
				if (results != null && results.count > 0) {
					items = (List<AutoCompleteItem>) results.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return ((AutoCompleteItem) resultValue).getName();
			}
		};
	}
}
