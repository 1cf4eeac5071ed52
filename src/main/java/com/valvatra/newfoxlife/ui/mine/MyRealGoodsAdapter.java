/*
 * Adapter over a list of goods maps. Each row inflates a fresh layout and shows the launcher icon
 * until HttpUtils binds the goodsImg image. It then sets the name, the expiry text, and a state
 * label chosen from isReceive and timeIsOver. convertView is replaced on every call, so each call
 * builds a new view.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;

import java.util.List;
import java.util.Map;

public class MyRealGoodsAdapter extends BaseAdapter {
	List<Map<String, Object>> mList;
	private Context mContext;
	public MyRealGoodsAdapter(List<Map<String, Object>> list,Context context) {
		this.mList=list;
		this.mContext=context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String , Object> map=(Map<String, Object>) getItem(position);
		// Both flags are compared as strings, so the values must print as "true" or "false" to
		// select a state.
		String isReceive=map.get("isReceive").toString();
		String timeIsOver=map.get("timeIsOver").toString();
		convertView=LayoutInflater.from(mContext).inflate(R.layout.tmp_my_goods_real_goods, null);
		ImageView imageView =(ImageView)convertView.findViewById(R.id.imageView_tmp_my_goods_real_goods);
		imageView.setImageResource(R.drawable.ic_launcher);
		new HttpUtils().repeatBindImage(map.get("goodsImg").toString(), imageView, false);
		
		TextView goodsName=(TextView)convertView.findViewById(R.id.textView_tmp_my_goods_real_goods_name);
		goodsName.setText(map.get("goodsName").toString());
		TextView validTime=(TextView)convertView.findViewById(R.id.textView_tmp_my_goods_real_goods_valid_time);
		// An empty overDate shows a fixed fallback text in place of a date.
		if(!map.get("overDate").toString().equals("")){
			validTime.setText(map.get("overDate").toString());
		}else{
			validTime.setText("详见窗口咨询");
		}
		TextView realGoodsState=(TextView)convertView.findViewById(R.id.textView_tmp_my_goods_real_goods_state);
		// isReceive "true" always gives the first label in grey, whatever timeIsOver holds.
		// isReceive "false" gives the red label when timeIsOver is "false" and the grey expired
		// label when it is "true". Any other pair leaves the state view as inflated.
		if(isReceive.equals("true")){
			realGoodsState.setTextColor(Color.GRAY);
			realGoodsState.setText("已领取");
		}else if(isReceive.equals("false") && timeIsOver.equals("false")){
			realGoodsState.setTextColor(Color.RED);
			realGoodsState.setText("未领取");
		}else if(isReceive.equals("false") && timeIsOver.equals("true")){
			realGoodsState.setTextColor(Color.GRAY);
			realGoodsState.setText("已过期");
		}
		
		return convertView;
	}

}
