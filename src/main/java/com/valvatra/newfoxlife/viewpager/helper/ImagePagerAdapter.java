/*
 * Supplies ImageView pages to a pager from a list of maps, each holding an image URL under "img"
 * and click data under "intentType", "intent" and "param". getView reuses views through a
 * ViewHolder tag, rewrites the URL, passes it to HttpUtils to load into the ImageView, then sets a
 * click listener. A click builds a HelpAdIntent, whose constructor reads the map and immediately
 * starts an activity. When infinite looping is on, getCount reports Integer.MAX_VALUE and
 * getPosition maps each page back onto the list.
 */
package com.valvatra.newfoxlife.viewpager.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.WebViewActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerAdapter extends RecyclingPagerAdapter {		

		private Context context;
		private List<Map<String, Object>> imageIdList;
		

		/**
		 * Item count taken once in the constructor; only getPosition uses it, as the divisor for
		 * wrap-around.
		 */
		private int size;
		private boolean isInfiniteLoop;
		
		public ImagePagerAdapter(Context context, List<Map<String, Object>> imageIdList) {
			this.context = context;
			this.imageIdList = imageIdList;
			this.size = imageIdList.size();
			isInfiniteLoop = false;
		}

		@Override
		public int getCount() {
			// Infinite loop
			return isInfiniteLoop ? Integer.MAX_VALUE : imageIdList.size();

		}

		/**
		 * get really position
		 * 
		 * @param position
		 * @return
		 */
		private int getPosition(int position) {
			// With looping on, size 3 and position 7 give 7 % 3 = 1, the second item; otherwise
			// the position is returned unchanged.
			return isInfiniteLoop ? position % size : position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup container) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				holder.imageView = new ImageView(context);
				view = holder.imageView;
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			// The URL is lower-cased before "/m/" is replaced with "/O/", so a source segment
			// "/M/" also becomes "/O/".
			String urlString = imageIdList.get(getPosition(position)).get("img").toString().toLowerCase().replaceAll("/m/", "/O/");
			new HttpUtils().repeatBindImage(urlString.replaceAll(".PNG", ".png").replaceAll(".JPG", ".jpg"), holder.imageView, true);

			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println(""+imageIdList.get(getPosition(position)).toString());
					Map<String, Object> tMap = imageIdList.get(getPosition(position));
					new HelpAdIntent(context, tMap);
				}
			});
			return view;
		}

		private static class ViewHolder {
			ImageView imageView;
		}

		/**
		 * @return the isInfiniteLoop
		 */
		public boolean isInfiniteLoop() {
			return isInfiniteLoop;
		}

		/**
		 * @param isInfiniteLoop
		 *            the isInfiniteLoop to set
		 */
		public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
			this.isInfiniteLoop = isInfiniteLoop;
			return this;
		}
		
		public class HelpAdIntent{
			private Map<String, Object> parms = new HashMap<String, Object>();
			private Context context;
			private int type;
			private String purpose;
			
			/**
			 * Building this object performs the navigation; "intentType" must parse as an int or
			 * parseInt throws, and any type other than 1 or 2 does nothing.
			 */
			public HelpAdIntent(Context context,Map<String, Object> typeMap) {
				this.context = context;
				type = Integer.parseInt(typeMap.get("intentType").toString());
				
				if (typeMap.get("intent").toString().length()>0) {
					purpose = typeMap.get("intent").toString();
				}
				
				// A "param" whose text is "null" in any letter case is skipped; JSON that fails to
				// parse is only logged, which leaves parms empty.
				if (!typeMap.get("param").toString().toLowerCase().equals("null")){
					try {
						String pString = typeMap.get("param").toString();
						JSONObject jo = new JSONObject(pString);
						parms = JsonHelper.jsonObjectToMap(jo, parms);
					} catch (JSONException e) {
						Log.e("FrameworkTag", "参数异常");
					}
				}
				
				switch (type) {
				case 1:
						String pkg = context.getPackageName();
						// Type 1: "intent" names an activity class inside this app's package, and
						// each param is added as a string extra.
						ComponentName componentName = new ComponentName(pkg, purpose);
						Intent intent = new Intent();
						intent.setComponent(componentName);			
						
						if (parms.size() > 0) {
							for (Map.Entry<String, Object> entry : parms.entrySet()) {
								String keyString = entry.getKey();
								String valueString = entry.getValue().toString();
								
								intent.putExtra(keyString, valueString);
							}
						}
						
						context.startActivity(intent);
					break;
				case 2:
					Intent webIntent = new Intent(context,WebViewActivity.class);
					String parmsString = "";
					if (parms.size() > 0) {
						for (Map.Entry<String, Object> entry : parms.entrySet()) {
							String keyString = entry.getKey();
							String valueString = entry.getValue().toString();
							
							parmsString += Uri.encode(keyString) + "=" + Uri.encode(valueString) + "&";
						}		
						// The trailing "&" is dropped and "?" is prefixed, so {a=1, b="x y"} gives
						// "?a=1&b=x%20y", with pairs in HashMap iteration order.
						parmsString = "?" + parmsString.substring(0, parmsString.length() - 1);
					}
					String urlString = purpose + parmsString;
					webIntent.putExtra("url", urlString);
					context.startActivity(webIntent);
					break;
				
				default:
					break;
				}
			}
		}

	}
