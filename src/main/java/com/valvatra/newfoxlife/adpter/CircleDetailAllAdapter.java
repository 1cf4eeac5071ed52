/*
 * Shows the topics of one circle as recycled rows with title, author, time, reply count, a sex
 * icon and a strip of tag images. Clicking a row reads the admin and joined state from the hosting
 * CircleDetailActivity, which must be the context, and starts CircleInThemeDetailActivity for a
 * result. The two sex bitmaps are decoded once per adapter, and the tag images load on a static
 * shared thread pool.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.CircleDetailActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CircleDetailAllAdapter extends BaseAdapter {
	private List<Map<String, Object>> maps;
	private Context context;
	private LayoutInflater inflater=null;
	/**
	 * Shared across instances and created with five threads only when a row with at least one tag
	 * is first bound.
	 */
	private static ExecutorService pool=null;
	public static boolean isIntent_all=false;
	/**
	 * Keyed "boy" or "girl", so each icon resource is decoded at most once for each adapter
	 * instance.
	 */
	private Map<String, Bitmap> staticImgs=new HashMap<String, Bitmap>();
	/**
	 * Overwritten from the activity on every row click before it is passed on.
	 */
	public boolean isAdmin=false;

	public CircleDetailAllAdapter(Context context, List<Map<String, Object>> maps) {
		this.maps = maps;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void changeData(List<Map<String, Object>> maps) {
		this.maps = maps;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return maps.size();
	}

	@Override
	public Object getItem(int position) {
		return maps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		// A new row stores its Holder in its tag, so a recycled row skips the findViewById
		// lookups.
		if(convertView == null){
			holder=new Holder();
			convertView=inflater.inflate(R.layout.circledetail_all_fragment_item, null);
			holder.note_detail_title=(TextView) convertView.findViewById(R.id.circle_detail_note_detial_title);
			holder.foot_tag_layout=(LinearLayout) convertView.findViewById(R.id.circledetail_all_foot_tag_layout);
			holder.note_detail_LZname=(TextView) convertView.findViewById(R.id.circle_detail_note_LZname);
			holder.note_detail_time=(TextView) convertView.findViewById(R.id.circle_detail_note_time);
			holder.note_detail_commentnum=(TextView) convertView.findViewById(R.id.circle_detail_note_detail_commentnum);
			holder.note_detail_sexImg=(ImageView) convertView.findViewById(R.id.circledetail_all_from_sex);
			convertView.setTag(holder);
		}else{
			holder=(Holder) convertView.getTag();
		}
		
		// A recycled row still holds the previous item's tag images, so they are removed before
		// this item's are added.
		holder.foot_tag_layout.removeAllViews();
		
		final Map<String, Object> map=maps.get(position);
		holder.note_detail_title.setText(map.get("title").toString());
		holder.note_detail_LZname.setText(map.get("from").toString());
		holder.note_detail_time.setText(map.get("FT_CreateDate").toString());
	
		// A reply count whose text is "null", such as one built from a JSON null, is shown as "0".
		if(map.get("replyCount").toString().equals("null")){
			holder.note_detail_commentnum.setText("0");
		}else{
			holder.note_detail_commentnum.setText(map.get("replyCount").toString());
		}
		
		// Only "true" in any letter case picks the boy icon, and anything else picks the girl
		// icon.
		boolean fromSex=Boolean.parseBoolean(map.get("fromSex").toString());
		if(fromSex){
			String key="boy";
			if(!staticImgs.containsKey(key)){
				Bitmap b=BitmapFactory.decodeResource(context.getResources(), R.drawable.dribs_main_nearby_people_sex_boy);
				staticImgs.put(key, b);
			}
			holder.note_detail_sexImg.setImageBitmap(staticImgs.get(key));
		}else{
			String key="girl";
			if(!staticImgs.containsKey(key)){
				Bitmap b=BitmapFactory.decodeResource(context.getResources(), R.drawable.dribs_main_nearby_people_sex_girl);
				staticImgs.put(key, b);
			}
			holder.note_detail_sexImg.setImageBitmap(staticImgs.get(key));
		}
		
		
		// "recommend" must be a list whose entries each have "imgPath"; an empty list leaves the
		// strip empty.
		List<Map<String,Object>> tags=(List<Map<String,Object>>)map.get("recommend");	
		Iterator<Map<String,Object>> iterator=tags.iterator();
		while(iterator.hasNext()){
			Map<String,Object> tagMap=iterator.next();
			View view=inflater.inflate(R.layout.tem_tag, null);
			ImageView tagImage=(ImageView) view.findViewById(R.id.image_tmp_tag);
			// Detach from the inflated parent so it can be added to the tag layout
			((ViewGroup)tagImage.getParent()).removeView(tagImage);
			// The index equals the current child count, so images are appended in list order.
			holder.foot_tag_layout.addView(tagImage,holder.foot_tag_layout.getChildCount());
			String imag_path=tagMap.get("imgPath").toString();
			if(pool == null){
				pool=Executors.newFixedThreadPool(5);
			}
			HttpUtils hUtils=new HttpUtils();
			hUtils.repeatBindImageAsynLoadCache(pool, imag_path, tagImage, true, 5);
		}
		
		// Copied into a final local so the click listener keeps this row's id.
		final String id=map.get("id").toString();
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				boolean isJion=((CircleDetailActivity)context).getIsJionCircle();
				// The result comes back to CircleDetailActivity under request code 136, and the
				// casts throw ClassCastException if the context is any other activity.
				Intent intent=new Intent(context,CircleInThemeDetailActivity.class);
				isAdmin=((CircleDetailActivity)context).getIsAdmin();
				intent.putExtra("isAdmin",isAdmin);

				intent.putExtra("fID", id);
				intent.putExtra("fromId", map.get("fromId").toString());
				intent.putExtra("isJion", isJion);
				((CircleDetailActivity)context).startActivityForResult(intent, 136);
			}
		});
		return convertView;
	}
	private class Holder{
		TextView note_detail_title;
		LinearLayout foot_tag_layout;
		TextView note_detail_LZname;
		TextView note_detail_time;
		TextView note_detail_commentnum;
		ImageView note_detail_sexImg;
	}
}
