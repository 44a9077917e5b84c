/*
 * Fills a drop-down menu: each row inflates drop_item and shows one BaseView's text, evaluated by
 * ParserUtil against the page's XmlContainer, with its colour and its image on the left.
 */
package com.garrevan.lib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrevan.lib.R;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ParserUtil;
import com.garrevan.lib.widget.BaseView;

import java.util.ArrayList;

/**
 * Rows of a drop-down menu on a device page, one per menu item view: its text (an expression such
 * as "@menu_help"), colour and image.
 */
public class DropListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<BaseView> data;
	private XmlContainer xmlContainer;

	public DropListAdapter(Context context, ArrayList<BaseView> data, XmlContainer xmlContainer) {
		this.context = context;
		this.data = data;
		this.xmlContainer = xmlContainer;
	}

	/**
	 * Replaces the list and redraws; null shows no rows, since getCount then gives 0.
	 */
	public void setData(ArrayList<BaseView> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.drop_item, parent, false);
			TextView inflated = (TextView) convertView.findViewById(R.id.item_name);
			// Keeps the layout's own colours on the text view's tag, so a recycled row can return
			// to them when the next item has no colour.
			inflated.setTag(inflated.getTextColors());
		}
		BaseView item = data.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.item_name);
		name.setText(ParserUtil.calcExpress(xmlContainer, item.getText(), 0, null));
		if (item.getColor() != null) {
			name.setTextColor(Color.parseColor(item.getColor()));
		} else {
			// Without this reset, a reused row would keep the previous item's colour.
			name.setTextColor((ColorStateList) name.getTag());
		}
		// Runs on every bind, so a null image clears the drawable a recycled row had.
		name.setCompoundDrawablesWithIntrinsicBounds(item.loadImg(item.getImg()), null, null, null);
		return convertView;
	}
}
