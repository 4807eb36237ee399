/*
 * Base for list adapters whose rows come from one layout. getView inflates a row only when the
 * list offers none to recycle, and lets the subclass build that row's ViewHolder once. On every
 * call it puts the position's item into holder.data and lets bindHolder fill the views.
 */
package ar.com.lorvabex.xbox.pro.logic;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter over the caller's own list (not a copy), so refilling that list and calling
 * notifyDataSetChanged is enough. Rows are inflated once and recycled through their ViewHolder.
 */
public abstract class FastListAdapter extends BaseAdapter {

	public static class ViewHolder {
		public Object data;
	}

	private final Context context;
	private final int viewId;
	private final List<?> items;

	public FastListAdapter(Context context, int viewId, List<?> items) {
		this.context = context;
		this.viewId = viewId;
		this.items = items;
	}

	protected abstract ViewHolder createHolder(View v);

	protected abstract void bindHolder(ViewHolder h);

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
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
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			// attachToRoot is false because the list adds the row itself; passing parent still
			// applies its layout params.
			view = LayoutInflater.from(context).inflate(viewId, parent, false);
			holder = createHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The item is read through the overridable getItem, so subclasses that filter supply the
		// filtered item.
		holder.data = getItem(position);
		bindHolder(holder);
		return view;
	}
}
