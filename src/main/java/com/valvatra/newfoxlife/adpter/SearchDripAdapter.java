/*
 * Binds a list of string-keyed maps to rows of an AdapterView. Each getView call inflates the
 * search drip item layout and fills five of its views from one map: an avatar image, a name, a sex
 * icon, a signature and a last-time label.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatra.newfoxlife.R;

import java.util.List;
import java.util.Map;

public class SearchDripAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held as passed in, so getCount and getView read the caller's list directly.
	 */
	private List<Map<String, Object>> maps_drip;
	
	public SearchDripAdapter(Context context_search,List<Map<String, Object>> list_Map) {
		context = context_search;
		maps_drip = list_Map;
	}	
	@Override
	public int getCount() {
		
		return maps_drip.size();
	}

	@Override
	public Object getItem(int position) {
		
		return maps_drip.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The position doubles as the id, so an id stays tied to a row only while the list order
		// does not change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is not used, so each call inflates a new row with no parent attached; the
		// Holder is filled and then dropped with the call.
		View view = LayoutInflater.from(context).inflate(R.layout.fox_tmp_search_drip_item, null);
		Holder holder = new Holder();
		holder.drip_headview = (ImageView)view.findViewById(R.id.search_drip_headview);
		holder.drip_name = (TextView)view.findViewById(R.id.search_drip_name);
		holder.drip_sex = (ImageView)view.findViewById(R.id.search_drip_sex);
		holder.drip_signature = (TextView)view.findViewById(R.id.search_drip_signature);
		holder.drip_lasttime = (TextView)view.findViewById(R.id.search_drip_lasttime);

		Map<String,Object> map_drip = maps_drip.get(position);
		
		// The map must hold an Integer drawable resource id under drip_headview and drip_sex, and
		// non-null values under the three text keys. A missing key throws NullPointerException,
		// and a non-Integer image value throws ClassCastException.
		holder.drip_headview.setImageResource((Integer)map_drip.get("drip_headview"));
		holder.drip_name.setText(map_drip.get("drip_name").toString());
		holder.drip_sex.setImageResource((Integer)map_drip.get("drip_sex"));
		holder.drip_signature.setText(map_drip.get("drip_signature").toString());
		holder.drip_lasttime.setText(map_drip.get("drip_lasttime").toString());;
		
		return view;
	}
	
	/**
	 * Groups the looked-up views during one getView call.
	 */
	private class Holder {
		
		ImageView drip_headview;
		TextView drip_name;
		ImageView drip_sex;
		TextView drip_signature;
		TextView drip_lasttime;
	}

}
