/*
 * Lists the user's goods and scratch cards, choosing a row layout per item: real goods, an unused
 * card with a use button, or a used card showing its prize. Pressing use on a card with a prize
 * image fetches that image, puts the bitmap in the app's memory cache under its URL, and opens
 * GuaGuaKaActivity with the card, isLuck true and the URL. A card with no image opens the same
 * screen at once with isLuck false. awardMap carries the card from the click to the image reply.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class MyVertualGoodsAdaper extends BaseAdapter {
	
	List<Map<String, Object>> mList;
	private Context mContext;
	private Activity mActivity;

	public MyVertualGoodsAdaper(List<Map<String, Object>> list, Context context, Activity activity) {
		super();
		this.mList = list;
		this.mContext = context;
		this.mActivity = activity;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view = null;
		final Map<String,Object> itemMap = (Map<String, Object>) getItem(position);
		/**
		 * flag:true表示虚拟商品
		 */
		
		if (itemMap.get("flag").toString().equals("false")) {
			view = LayoutInflater.from(mContext).inflate(R.layout.tmp_my_goods_real_goods, null);
			//商品图片
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView_tmp_my_goods_real_goods);
			// The launcher icon is shown until the remote image is bound.
			imageView.setImageResource(R.drawable.ic_launcher);
			String urlString = itemMap.get("img").toString();
			new HttpUtils().repeatBindImage(urlString, imageView, false);
			//商品名称
			TextView goodName = (TextView)view.findViewById(R.id.textView_tmp_my_goods_real_goods_name);
			goodName.setText(itemMap.get("name").toString());
			//有效时间
			TextView validTime = (TextView)view.findViewById(R.id.textView_tmp_my_goods_real_goods_valid_time);
			validTime.setText(itemMap.get("validTime").toString());
			//状态
			TextView state = (TextView)view.findViewById(R.id.textView_tmp_my_goods_real_goods_state);
			// Real goods always show an empty status line.
			state.setText("");
			state.setTextColor(Color.RED);
			
		} else {
			// isUse equal to the text false marks an unused card; any other value is drawn as
			// used.
			if (itemMap.get("isUse").toString().equals("false")) {//未使用
				//幸运刮刮卡
				view = LayoutInflater.from(mContext).inflate(R.layout.tmp_my_goods_vertual_goods, null);
				//商品名称
				TextView tv_goodsName = (TextView)view.findViewById(R.id.textView_tmp_my_goods_vertual_goods_name);
				tv_goodsName.setText("幸运刮刮卡");
				//有效时间
				TextView tv_validtime = (TextView)view.findViewById(R.id.textView_tmp_my_goods_vertual_goods_valid_time);
				tv_validtime.setText(itemMap.get("validTime").toString());
				//使用
				Button btnUse = (Button)view.findViewById(R.id.button_tmp_my_goods_vertual_goods_use);
				btnUse.setEnabled(true);
				btnUse.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.i("msg", "点击了使用按钮");
						// The card is recorded before the request so the image reply can pass it
						// on.
						awardMap = itemMap;
						requestAwardImage(itemMap);
					}

				});
				
			} else {//已使用
				//幸运刮刮卡
				view = LayoutInflater.from(mContext).inflate(R.layout.tmp_my_goods_real_goods, null);
				//商品图片
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView_tmp_my_goods_real_goods);
				 
				// A used card reuses the real goods layout with a fixed card image and turns on
				// the prize line.
				imageView.setImageResource(R.drawable.mine_vertual_good_ggk);
				
				TextView textView_awardName = (TextView)view.findViewById(R.id.textView_tmp_my_goods_vertual_prize);		
		        textView_awardName.setVisibility(View.VISIBLE);
				String priString=itemMap.get("name").toString();	
				// A prize name that is empty or the text null counts as no prize.
				if(priString==null||priString.length()==0||priString.equals("null")){
				      textView_awardName.setText("(未中奖)");		
				}else{
					textView_awardName.setText("("+priString+")");
				}
				
				//商品名称
				TextView tv_goodsName = (TextView)view.findViewById(R.id.textView_tmp_my_goods_real_goods_name);
				tv_goodsName.setText("幸运刮刮卡");
				//有效时间
				TextView validTime = (TextView)view.findViewById(R.id.textView_tmp_my_goods_real_goods_valid_time);
				validTime.setText(itemMap.get("validTime").toString());
				//状态
				TextView state = (TextView)view.findViewById(R.id.textView_tmp_my_goods_real_goods_state);
				state.setText("已使用");
				state.setTextColor(Color.RED);
			}
		}
		
		
		
		return view;
	}
	
	//处理服务器端获取数据的Handler
	private final int HANDLE_WHAT_FOR_REQUEST_IMAGE = 1;
	private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        		// An empty body opens nothing, so the card screen appears only once the image
        		// bytes have arrived.
        		if(msg.what==HANDLE_WHAT_FOR_REQUEST_IMAGE){
        			HttpUtils utils = (HttpUtils)msg.obj;
        			byte[] data = utils.getData();
        			
        			if(data.length != 0){
						Bitmap awradBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							String url = utils.getUrlString();
							// The url extra passed below is the same key the bitmap is cached
							// under here.
							NewFoxAppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache(url, awradBitmap);
							Intent intent = new Intent();
							intent.setClass(mContext, GuaGuaKaActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("currentGuaGuaKa", (Serializable)awardMap);
							intent.putExtras(bundle);
							intent.putExtra("isLuck", true);
							intent.putExtra("url", url);
							mActivity.startActivity(intent);
        				
        			}
        		}
        }
	};
	//根据奖品图片Url,请求一个奖品图片
	private Map<String, Object> awardMap = new HashMap<String, Object>();
	/**
	 * Chooses between the prize path and the no-prize path from img: a value that is empty or the
	 * text null means the card has no prize.
	 */
	private void requestAwardImage(Map<String,Object> map){
		
		if(map.get("img").toString() !=null && map.get("img").toString().length() != 0 && !map.get("img").toString().equals("null")){
			Log.i("msg", "这是一张有奖品的幸运卡");
			//幸运刮刮卡有奖品
			String imageUrl = map.get("img").toString();
			final Map<String,Object> card = map;
			// The wrapping handler captures this card and resets awardMap to it before forwarding.
			// If another card is pressed while the download runs, the screen still opens with the
			// card the image belongs to.
			new HttpUtils().httpGetContent(mContext, imageUrl, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					awardMap = card;
					// handleMessage is called directly rather than posted, so uiHandler runs
					// synchronously inside the wrapping handler, on that handler's thread.
					uiHandler.handleMessage(msg);
				}
			}, HANDLE_WHAT_FOR_REQUEST_IMAGE, true);
		}else{
			Log.i("msg", "这是一张空的幸运卡");
			//幸运刮刮卡未中奖
			Intent intent = new Intent();
			intent.setClass(mContext, GuaGuaKaActivity.class);
			intent.putExtra("isLuck", false);
			Bundle bundle = new Bundle();
			bundle.putSerializable("currentGuaGuaKa", (Serializable)map);
			intent.putExtras(bundle);
			mActivity.startActivity(intent);
		}
	}
	  
}
