/*
 * Shows the members of one circle in a paged list and lets a manager open a member's profile or
 * remove the member from the circle. getData posts the circle id and the next page number. The
 * handler appends each page to list and compares how many members were read against recordCount to
 * decide whether pageIndex advances. LoadListView calls onLoad, which fetches another page only
 * while records remain. A successful removal clears the list and restarts paging from page 1.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;
import com.valvatra.newfoxlife.userControls.LoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CircleManagerMemberFragment extends BaseFragment implements
		LoadListView.ILoadListener {

	private LoadListView listView;
	private MyAdapter adapter;
	private int circleId;
	/**
	 * Host activity captured in onCreateView, used for strings, toasts and the adapter's
	 * inflation.
	 */
	private Activity context;
	private final int HANDLER_CIRCLEMANAGER_MEMBERS = 1;
	private final int HANDLER_CIRCLEMANAGER_MEMBERSDEL = 2;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * allCount is the recordCount from the last page reply. mRead counts the members appended
	 * since the last reset.
	 */
	private int allCount = 0, mRead = 0;

	private int pageSize = 20, pageIndex = 1;
	private int index=0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// The circle id comes from the host activity's intent as a string extra. A missing or
		// non-numeric value throws here.
		circleId = Integer.parseInt(getActivity().getIntent()
				.getStringExtra("id"));
		View view = inflater.inflate(R.layout.circlemanager_member_fragment,
				null);
		init(view);
		return view;
	}

	private void init(View view) {
		listView = (LoadListView) view
				.findViewById(R.id.member_manager_list_listView);
		// Registers this fragment so the list calls onLoad when it wants more rows.
		listView.setInterface(this);
		adapter = new MyAdapter(list, context);
		listView.setAdapter(adapter);
		getData();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			/** Request Data **/
			if (msg.what == HANDLER_CIRCLEMANAGER_MEMBERS) {
				byte[] data_byte = ((HttpUtils) msg.obj).getData();
				String jsonString = new String(data_byte);
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					// On a false hasValue nothing is added.
					if (Boolean.parseBoolean(jsonObject.getString("hasValue"))) {
						Map<String, Object> map = new HashMap<String, Object>();
						map = JsonHelper.jsonObjectToMap(jsonObject, map);
						List<Map<String, Object>> tList = (List<Map<String, Object>>) map
								.get("data");
						list.addAll(tList);
						allCount = Integer.parseInt(map.get("recordCount")
								.toString());
						mRead = mRead + tList.size();
						// pageIndex moves on only while records remain. For example, recordCount
						// 45 with pages of 20 gives mRead 20, 40, 45 and pageIndex 2, 3, then it
						// stays at 3.
						if (allCount > mRead) {
							pageIndex++;
						}

					}
				} catch (Exception e) {
					Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
				}
				// This runs after success and after failure, so the list shows the rows it holds
				// and finishes its load either way.
				adapter.notifyDataSetChanged();
				listView.loadComplete();
			}

			/** Delete Members **/
			if (msg.what == HANDLER_CIRCLEMANAGER_MEMBERSDEL) {
				byte[] data_byte = ((HttpUtils) msg.obj).getData();
				String jsonString = new String(data_byte);
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					Map<String, Object> map = new HashMap<String, Object>();
					if (Boolean.parseBoolean(JsonHelper.jsonObjectToMap(
							jsonObject, map).get("hasValue").toString())) {
						// After a removal, the whole list is reloaded from page 1 rather than one
						// row being dropped. Counters restart, and the next reply replaces
						// allCount.
						list.clear();
						adapter.notifyDataSetChanged();
						mRead = 0;
						pageIndex = 1;
						getData();
					}

				} catch (Exception e) {
				}
			}

		}

	};

	/**
	 * 获取数据
	 */
	private void getData() {
		// Requests page pageIndex with 20 rows per page and shows a progress dialog that the
		// handler closes.
		String urlString = context.getString(R.string.url_webroot)
				+ context.getString(R.string.action_getGroupUsers);
		HttpUtils httpUtils = new HttpUtils();
		Map<String, Object> map_updata = new HashMap<String, Object>(); // 上传数据
		map_updata.put("id", circleId);
		map_updata.put("pageIndex", pageIndex);
		map_updata.put("pageSize", 20);

		showLoadProgressDialog(getActivity());

		httpUtils.httpPostContent(context, urlString, map_updata, handler,
				HANDLER_CIRCLEMANAGER_MEMBERS, true);
	}

	/**
	 * 删除成员
	 * 
	 * @param uid
	 */
	private void requestDel(String uid,int position) {
		
		index=position;
		String urlString = context.getString(R.string.url_webroot)
				+ context.getString(R.string.action_exitGroup);
		// Asks the server to remove member uid from the circle, with no confirmation and no
		// progress dialog.
		HttpUtils httpUtils = new HttpUtils();
		Map<String, Object> map_updata = new HashMap<String, Object>(); // 上传数据
		map_updata.put("id", circleId);
		map_updata.put("uid", uid);
		httpUtils.httpPostContent(context, urlString, map_updata, handler,
				HANDLER_CIRCLEMANAGER_MEMBERSDEL, true);

	}


	@Override
	public void onLoad() {
		// More rows are fetched only while the last reported total exceeds the rows read.
		// Otherwise a toast says everything is loaded.
		if (allCount > mRead) {
			getData();
		} else {
			adapter.notifyDataSetChanged();
			Toast.makeText(context, "已经加载完成", 0).show();
			listView.loadComplete();
		}

	}

	private class MyAdapter extends BaseAdapter {
		private Context context;
		private List<Map<String, Object>> maps;

		public MyAdapter(List<Map<String, Object>> list, Context context) {
			this.context = context;
			// This is the same list object the fragment fills, so getCount, getItem and getView
			// all see the rows the handler appends.
			maps = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row is inflated on every call, and convertView is not reused.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.post_member_list_item, null);
			final Map<String, Object> tmap = maps.get(position);

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.post_member_list_item_header);
			// The row's map is stored as a tag, so each click handler reads the member belonging
			// to this row.
			imageView.setTag(tmap);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					System.out.println("tag" + v.getTag().toString());
					Map<String, Object> tmap = (Map<String, Object>) v.getTag();
					// Opens OthersDataActivity with the member's id passed as the string extra id.
					Intent intent = new Intent(getActivity(),
							OthersDataActivity.class);
					String uid = tmap.get("id").toString();
					intent.putExtra("id", uid);
					startActivity(intent);
				}
			});
			TextView delView = (TextView) convertView
					.findViewById(R.id.post_member_list_item_del);
			delView.setTag(tmap);
			delView.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Tapping remove sends the request at once, with no confirmation dialog.
					v.setBackgroundResource(R.drawable.circle_manager_member_bg_ontouch);
					Map<String, Object	> tmap = (Map<String, Object>) v.getTag();

					String uid = tmap.get("id").toString();
					System.out.println("this"+uid + "cid" + circleId);
					requestDel(uid,position);
				}
			});
			TextView textView = (TextView) convertView
					.findViewById(R.id.post_member_list_item_people);
			LinearLayout mLayout = (LinearLayout) convertView
					.findViewById(R.id.post_member_linear);
			mLayout.setVisibility(View.VISIBLE);
			Map<String, Object> map = list.get(position);
			if (map != null) {
				String urlImage = map.get("logo").toString();
				// The avatar is loaded from the row's logo URL through HttpUtils.
				new HttpUtils().repeatBindImage(urlImage, imageView, true, 120);
			}
			textView.setText(map.get("nickName").toString());

			return convertView;

		}

	}
	
	

}
