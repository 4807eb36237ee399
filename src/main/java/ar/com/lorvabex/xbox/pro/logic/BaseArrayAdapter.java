/*
 * Keeps the full item list and a shown list. getCount and getItem read the shown one, so
 * FastListAdapter.getView binds only the filtered items. The Filter builds a new list off the UI
 * thread and swaps it into shown in publishResults.
 */
package ar.com.lorvabex.xbox.pro.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

/**
 * Array-backed FastListAdapter with a title filter: an item stays when its text (toString) or
 * one of its words starts with the query, ignoring case. A null or empty query shows every item
 * again.
 */
public abstract class BaseArrayAdapter<T> extends FastListAdapter implements Filterable {

	private List<T> original;
	private List<T> shown;
	private Filter filter;

	public BaseArrayAdapter(Context context, int viewId, T[] objects) {
		// The base list is null because getCount and getItem below take over its use.
		super(context, viewId, null);
		setAdapterData(objects);
	}

	public void setAdapterData(T[] objects) {
		original = new ArrayList<T>(Arrays.asList(objects));
		// Loading a new data set drops any active filter until the filter runs again.
		shown = original;
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public T getItem(int position) {
		return shown.get(position);
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence query) {
					List<T> found = original;
					if (query != null && query.length() > 0) {
						String prefix = query.toString().toLowerCase(Locale.getDefault());
						found = new ArrayList<T>();
						for (T item : original) {
							String text = String.valueOf(item).toLowerCase(Locale.getDefault());
							// Example: the query "hal" keeps "Halo 3" and "Call of Halo" but not
							// "Xhalo" or "Call-of-Halo", since a word must start after a space.
							if (text.startsWith(prefix) || text.contains(" " + prefix))
								found.add(item);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence query, FilterResults results) {
					shown = (List<T>) results.values;
					notifyDataSetChanged();
				}
			};
		return filter;
	}
}
