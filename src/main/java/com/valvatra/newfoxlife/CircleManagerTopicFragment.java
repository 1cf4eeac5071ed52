/*
 * Shows a circle's topics to its manager, with pinned topics first and the other topics paged in
 * as the list scrolls, and sends the manager's topic actions to the server. Network replies and
 * the adapter's action requests both arrive as Messages on one Handler, told apart by msg.what.
 * Loading runs in two steps: getTopData fetches the pinned topics, and only its successful reply
 * calls getData for a page of other topics, which are appended after the pinned rows. A successful
 * pin, unpin, delete or TopicManager change restarts this sequence from page 1, so the list is
 * rebuilt rather than patched.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.adpter.CircleManagerTopicAdapter;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;
import com.valvatra.newfoxlife.userControls.LoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the list's load listener, so the list calls onLoad when it wants the next page.
 */
public class CircleManagerTopicFragment extends BaseFragment implements
		LoadListView.ILoadListener {
	private CircleManagerTopicAdapter circlemanagertopicAdapter;
	/**
	 * Reply codes for the action requests; they must stay distinct from the request codes 7, 70,
	 * 8, 9, 10 and 11 and from 1 and 15, because one handler dispatches on all of them.
	 */
	private final int HANDLER_WHAT_FOR_CIRCLEMANAGER_TOPTOPIC=2;
	private final int HANDLER_WHAT_FOR_CIRCLEMANAGER_UNDERTOPIC=20;
	private final int HANDLER_WHAT_FOR_CIRCLEMANAGER_DELTOPIC=3;
	private final int HANDLER_WHAT_FOR_CIRCLEMANAGER_JINTOPIC=4;
	private final int HANDLER_WHAT_FOR_CIRCLEMANAGER_XINTOPIC=5;
	private final int HANDLER_WHAT_FOR_CIRCLEMANAGER_HOTTOPIC=6;
	private final static int HANDLER_CIRCLEMANAGER_TOP_DATA = 15;
	private final int HANDLER_CIRCLEMANAGER_TOPIC_GETTOPICS = 1;
	/**
	 * Last page requested; getTopData resets it to 1, onLoad advances it, and a failed later page
	 * steps it back.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Recomputed from recordCount on each page reply and never below 1; until the first reply it
	 * is 1, so onLoad does not page.
	 */
	private int pageCount = 1;

	private String circle_id;
	private LoadListView circlemanager_topic_list = null;
	/**
	 * Rows built from the pinned topics, rebuilt on each pinned-topics reply and copied to the
	 * head of topicMaps when page 1 arrives.
	 */
	private List<Map<String, Object>> topMaps = new ArrayList<Map<String,Object>>();
	/**
	 * Rows handed to the adapter through changeData: pinned rows followed by every loaded page in
	 * order.
	 */
	private List<Map<String, Object>> topicMaps = new ArrayList<Map<String,Object>>();
	/**
	 * Raw topic lists from the latest replies; each reply replaces the reference instead of
	 * filling the list. topicLists is also the list first given to the adapter.
	 */
	private List<Map<String, Object>> topLists= new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> topicLists= new ArrayList<Map<String,Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Read before the container check, so it is set even when no view is created.
		circle_id = getActivity().getIntent().getStringExtra("id");

		View view = null;
		// With no container, no view is inflated and no request is sent.
		if (container == null) {
			return null;
		}
		view = inflater.inflate(R.layout.circlemanager_topic_fragment,
				container, false);
		circlemanager_topic_list = (LoadListView) view
				.findViewById(R.id.circlemanager_topic_list);

		circlemanager_topic_list.setInterface(this);
		// The adapter gets the handler so its row actions can post requests with what 7, 70, 8, 9,
		// 10 and 11 back to this fragment.
		circlemanagertopicAdapter = new CircleManagerTopicAdapter(
				this.getActivity(), topicLists, handler);
		circlemanager_topic_list.setAdapter(circlemanagertopicAdapter);

		// Starts the two-step load: pinned topics, then page 1.
		getTopData();
		return view;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Any message closes the dialog that getTopData shows, so it closes at the first reply
			// after that call.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Pinned-topics reply: msg.obj is the HttpUtils that made the request, holding the
			// response body.
			if (msg.what == HANDLER_CIRCLEMANAGER_TOP_DATA) {
				try {
					HttpUtils httpTopicUtils = (HttpUtils) msg.obj;
					byte[] http_data_topic = httpTopicUtils.getData();
					String json_str_topic = new String(http_data_topic);
					JSONObject jo_topic = new JSONObject(json_str_topic);
					Map<String,Object> map_topic = new HashMap<String, Object>();
					map_topic = JsonHelper.jsonObjectToMap(jo_topic, map_topic);

					boolean hasValue_topic;
					hasValue_topic = map_topic.get("hasValue").toString().equals("true");
					// Only when hasValue is true are the pinned rows rebuilt and the page
					// requested; otherwise, or if a field is missing and toString throws, no page
					// is loaded and the list stays as it was.
					if (hasValue_topic == true) {

						topMaps.clear();

						topLists = (List<Map<String, Object>>) ((Map<String, Object>) map_topic
								.get("data")).get("topics");

						for (Map<String, Object> itemMap : topLists) {
							// Each server topic is copied into the keys the adapter reads; logo,
							// title, from, FT_CreateDate, replyCount, id and fromId must be
							// present, since toString on a missing one throws, while recommend,
							// isTop and recommandType are stored without conversion.
							Map<String, Object> putmap = new HashMap<String, Object>();
							putmap.put("headview", itemMap.get("logo")
									.toString());
							putmap.put("title", itemMap.get("title").toString());
							putmap.put("LZname", itemMap.get("from").toString());
							putmap.put("time",
									itemMap.get("FT_CreateDate").toString());
							putmap.put("commentnum",
									itemMap.get("replyCount").toString());
							putmap.put("ID", itemMap.get("id").toString());
							putmap.put("tags", itemMap.get("recommend"));
							putmap.put("fromId", itemMap.get("fromId").toString());
							putmap.put("isTop", itemMap.get("isTop"));
                            putmap.put("recommandType",itemMap.get("recommandType"));
							topMaps.add(putmap);
						}
						// Chained here so page 1 is parsed only after topMaps is ready to be
						// placed before it.
						getData();
					}

				} catch (Exception e) {
				}

			}
			if (msg.what == HANDLER_CIRCLEMANAGER_TOPIC_GETTOPICS) {
				try {
					HttpUtils httpUtils = (HttpUtils) msg.obj;
					byte[] http_data = httpUtils.getData();
					String json_str = new String(http_data);
					JSONObject jo = new JSONObject(json_str);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);

					boolean hasValue;
					hasValue = map.get("hasValue").toString().equals("true");
					if (hasValue == true) {
						int recordCount = Integer.parseInt(map.get(
								"recordCount").toString());
						// Ceiling division: recordCount 41 with pageSize 20 gives 41 / 20 = 2,
						// plus one for the remainder of 1, so 3 pages; recordCount 40 gives
						// exactly 2.
						pageCount = (recordCount % pageSize == 0) ? (recordCount / pageSize)
								: (recordCount / pageSize + 1);
						// No records (recordCount 0) still count as one page, which makes onLoad
						// stop at once.
						pageCount = (pageCount == 0) ? 1 : pageCount;

						// 获取帖子信息
						if (pageIndex == 1) {
							// Page 1 restarts the display list: cleared and seeded with the pinned
							// rows, so later pages append after them.
							topicMaps.clear();
							topicMaps.addAll(topMaps);

						}

						topicLists = (List<Map<String, Object>>) ((Map<String, Object>) map
								.get("data")).get("topics");
						for (Map<String, Object> itemMap : topicLists) {
							Map<String, Object> putmap = new HashMap<String, Object>();
							putmap.put("headview", itemMap.get("logo")
									.toString());
							putmap.put("title", itemMap.get("title").toString());
							putmap.put("LZname", itemMap.get("from").toString());
							putmap.put("time",
									itemMap.get("FT_CreateDate").toString());
							putmap.put("commentnum",
									itemMap.get("replyCount").toString());
							putmap.put("ID", itemMap.get("id").toString());
							putmap.put("tags", itemMap.get("recommend"));
							putmap.put("fromId", itemMap.get("fromId").toString());
							putmap.put("isTop", itemMap.get("isTop"));
                            putmap.put("recommandType",itemMap.get("recommandType"));
							topicMaps.add(putmap);
						}
						// The whole accumulated list goes to the adapter each time, not just the
						// new page.
						circlemanagertopicAdapter.changeData(topicMaps);
						// loadComplete is signalled only for pages that onLoad requested; page 1
						// comes from the getTopData chain.
						if (pageIndex != 1) {
							circlemanager_topic_list.loadComplete();
						}

					}

				} catch (Exception e) {
					Log.e("" + CircleManagerTopicFragment.this, "topic page load failed", e);
					// A failed later page rolls pageIndex back so the next onLoad asks for the
					// same page again; a failure on page 3 leaves pageIndex at 2.
					if (pageIndex != 1) {
						pageIndex--;
						circlemanager_topic_list.loadComplete();
					}
				}
			}

			// adapter request: set top
			if (msg.what == 7) {
				// The adapter's map becomes the POST parameters unchanged; the new HashMap is
				// discarded at once.
				Map<String, Object> map_top = new HashMap<String, Object>();
				map_top = (Map<String, Object>) msg.obj;
				getTopTopicData(map_top);
			}
			
			// adapter request: cancel top
			if (msg.what == 70) {
				Map<String, Object> map_untop = new HashMap<String, Object>();
				map_untop = (Map<String, Object>) msg.obj;
				getunTopTopicData(map_untop);
			}
			// Pin reply: success reloads the list from page 1 so the topic appears among the
			// pinned rows; failure shows a short toast saying the pin was refused.
			if (msg.what == HANDLER_WHAT_FOR_CIRCLEMANAGER_TOPTOPIC) {
				try {
					HttpUtils httptopUtils = (HttpUtils) msg.obj;
					byte[] http_data_top = httptopUtils.getData();
					String json_str_top = new String(http_data_top);
					JSONObject jo_top = new JSONObject(json_str_top);
					Map<String, Object> map_data_top = new HashMap<String, Object>();
					map_data_top = JsonHelper.jsonObjectToMap(jo_top,
							map_data_top);
					boolean hasValue_top = map_data_top.get("hasValue").toString().equals("true");
					if(hasValue_top==true){
						Log.i(""+CircleManagerTopicFragment.this, "帖子已置顶");
						getTopData();
					}else{
						Toast.makeText(getActivity(), "置顶失败，置顶数量超过5条。。。", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
				}
			}
			
			
			// Unpin reply: only success reloads; a false hasValue gives no feedback.
			if (msg.what == HANDLER_WHAT_FOR_CIRCLEMANAGER_UNDERTOPIC) {
				try {
					HttpUtils httpuntopUtils = (HttpUtils) msg.obj;
					byte[] http_data_untop = httpuntopUtils.getData();
					String json_str_untop = new String(http_data_untop);
					JSONObject jo_untop = new JSONObject(json_str_untop);
					Map<String, Object> map_data_untop = new HashMap<String, Object>();
					map_data_untop = JsonHelper.jsonObjectToMap(jo_untop,
							map_data_untop);
					boolean hasValue_untop = map_data_untop.get("hasValue").toString().equals("true");
					if(hasValue_untop==true){
						Log.i(""+CircleManagerTopicFragment.this, "帖子取消置顶");
						getTopData();
					}

				} catch (Exception e) {
				}
			}
			
			

			// adapter request: delete
			if (msg.what == 8) {
				Map<String, Object> map_del = new HashMap<String, Object>();
				map_del = (Map<String, Object>) msg.obj;
				getDelTopicData(map_del);
			}
			
			// Delete reply: success reloads from page 1, so the deleted row disappears.
			if (msg.what == HANDLER_WHAT_FOR_CIRCLEMANAGER_DELTOPIC) {
				try {
					HttpUtils httpdelUtils = (HttpUtils) msg.obj;
					byte[] http_data_del = httpdelUtils.getData();
					String json_str_del = new String(http_data_del);
					JSONObject jo_del = new JSONObject(json_str_del);
					Map<String, Object> map_data_del = new HashMap<String, Object>();
					map_data_del = JsonHelper.jsonObjectToMap(jo_del,
							map_data_del);
					boolean hasValue_del = map_data_del.get("hasValue").toString().equals("true");
					if(hasValue_del==true){
						Log.i(""+CircleManagerTopicFragment.this, "帖子已删除");
						getTopData();
					}

				} catch (Exception e) {
				}
			}
			
			
			
			
			// adapter request: essence
			if (msg.what == 9) {
				Map<String, Object> map_jin = new HashMap<String, Object>();
				map_jin = (Map<String, Object>) msg.obj;
				getJinTopicData(map_jin);
			}
			
			// Essence, fresh and hot requests all post to action_TopicManager; only the reply
			// code, chosen by the method that sent the request, tells the three apart here.
			if (msg.what == HANDLER_WHAT_FOR_CIRCLEMANAGER_JINTOPIC) {
				try {
					HttpUtils httpjinUtils = (HttpUtils) msg.obj;
					byte[] http_data_jin = httpjinUtils.getData();
					String json_str_jin = new String(http_data_jin);
					JSONObject jo_jin = new JSONObject(json_str_jin);
					Map<String, Object> map_data_jin = new HashMap<String, Object>();
					map_data_jin = JsonHelper.jsonObjectToMap(jo_jin,
							map_data_jin);
					boolean hasValue_jin = map_data_jin.get("hasValue").toString().equals("true");
					if(hasValue_jin==true){
						// data.msg only picks the log line, one fixed text for setting and another
						// for removing; the list reloads whatever the text is.
						String tishi=((Map<String, Object>) map_data_jin.get("data")).get("msg").toString();
						if(tishi.equals("操作成功")){
							Log.i(""+CircleManagerTopicFragment.this, "帖子已设为精华贴");
						}else if (tishi.equals("删除成功")){
							Log.i(""+CircleManagerTopicFragment.this, "帖子已取消精华");
						}
						
						getTopData();
					}

				} catch (Exception e) {
				}
			}
			
			
			
			
			// adapter request: fresh
			if (msg.what == 10) {
				Map<String, Object> map_xin = new HashMap<String, Object>();
				map_xin = (Map<String, Object>) msg.obj;
				getXinTopicData(map_xin);
			}
			
			// Fresh reply, handled like the essence reply.
			if (msg.what == HANDLER_WHAT_FOR_CIRCLEMANAGER_XINTOPIC) {
				try {
					HttpUtils httpxinUtils = (HttpUtils) msg.obj;
					byte[] http_data_xin = httpxinUtils.getData();
					String json_str_xin = new String(http_data_xin);
					JSONObject jo_xin = new JSONObject(json_str_xin);
					Map<String, Object> map_data_xin = new HashMap<String, Object>();
					map_data_xin = JsonHelper.jsonObjectToMap(jo_xin,
							map_data_xin);
					boolean hasValue_xin = map_data_xin.get("hasValue").toString().equals("true");
					if(hasValue_xin==true){
						String tishi=((Map<String, Object>) map_data_xin.get("data")).get("msg").toString();
						if(tishi.equals("操作成功")){
							Log.i(""+CircleManagerTopicFragment.this, "帖子已设为新鲜贴");
						}else if (tishi.equals("删除成功")){
							Log.i(""+CircleManagerTopicFragment.this, "帖子已取消新鲜贴");
						}
						
						getTopData();
					}

				} catch (Exception e) {
				}
			}
			
			
			
			// adapter request: hot
			if (msg.what == 11) {
				Map<String, Object> map_hot = new HashMap<String, Object>();
				map_hot = (Map<String, Object>) msg.obj;
				getHotTopicData(map_hot);
			}
			
			// Hot reply, handled like the essence reply.
			if (msg.what == HANDLER_WHAT_FOR_CIRCLEMANAGER_HOTTOPIC) {
				try {
					HttpUtils httphotUtils = (HttpUtils) msg.obj;
					byte[] http_data_hot = httphotUtils.getData();
					String json_str_hot = new String(http_data_hot);
					JSONObject jo_hot = new JSONObject(json_str_hot);
					Map<String, Object> map_data_hot = new HashMap<String, Object>();
					map_data_hot = JsonHelper.jsonObjectToMap(jo_hot,
							map_data_hot);
					boolean hasValue_hot = map_data_hot.get("hasValue").toString().equals("true");
					if(hasValue_hot==true){
						String tishi=((Map<String, Object>) map_data_hot.get("data")).get("msg").toString();
						if(tishi.equals("操作成功")){
							Log.i(""+CircleManagerTopicFragment.this, "帖子已设为热贴");
						}else if (tishi.equals("删除成功")){
							Log.i(""+CircleManagerTopicFragment.this, "帖子已取消热帖");
						}
						
						getTopData();
					}

				} catch (Exception e) {
				}
			}
			
			

		}

	};

	/**
	 * Entry point for every full refresh: resetting pageIndex here makes the following page reply
	 * replace the list rather than append to it. The reply arrives as what 15.
	 */
	private void getTopData() {
		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_getTopTopics);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("id", circle_id);
		pageIndex = 1;

		showLoadProgressDialog(getActivity());

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(getActivity(), urlString, parms, handler,
				HANDLER_CIRCLEMANAGER_TOP_DATA, true);
	}

	/**
	 * Requests page pageIndex of pageSize topics; the reply arrives as what 1, and no dialog is
	 * shown for it.
	 */
	private void getData() {

		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_getGroupTopics);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("id", circle_id);
		parms.put("pageIndex", pageIndex);
		parms.put("pageSize", pageSize);

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(getActivity(), urlString, parms, handler,
				HANDLER_CIRCLEMANAGER_TOPIC_GETTOPICS, true);

	}
	/**
	 * Sends the adapter's map as the request body; the reply arrives as what 2.
	 */
	private void getTopTopicData(Map<String, Object> map) {

		String urlTopString = getString(R.string.url_webroot)
				+ getString(R.string.action_TopTopic);

		new HttpUtils().httpPostContent(getActivity(), urlTopString, map, handler,
				HANDLER_WHAT_FOR_CIRCLEMANAGER_TOPTOPIC,true);
	}
	/**
	 * Same as pinning, but to the unpin action; the reply arrives as what 20.
	 */
	private void getunTopTopicData(Map<String, Object> map) {

		String urlTopString = getString(R.string.url_webroot)
				+ getString(R.string.action_UnTopTopic);

		new HttpUtils().httpPostContent(getActivity(), urlTopString, map, handler,
				HANDLER_WHAT_FOR_CIRCLEMANAGER_UNDERTOPIC,true);
	}
	
	/**
	 * Reply arrives as what 3.
	 */
	private void getDelTopicData(Map<String, Object> map) {

		String urlDelString = getString(R.string.url_webroot)
				+ getString(R.string.action_DeleteTopic);

		new HttpUtils().httpPostContent(getActivity(), urlDelString, map, handler,
				HANDLER_WHAT_FOR_CIRCLEMANAGER_DELTOPIC,true);
	}
	
	/**
	 * Reply arrives as what 4.
	 */
	private void getJinTopicData(Map<String, Object> map) {

		String urlJinString = getString(R.string.url_webroot)
				+ getString(R.string.action_TopicManager);

		new HttpUtils().httpPostContent(getActivity(), urlJinString, map, handler,
				HANDLER_WHAT_FOR_CIRCLEMANAGER_JINTOPIC,true);
	}
	
	/**
	 * Same action as essence; the reply arrives as what 5.
	 */
	private void getXinTopicData(Map<String, Object> map) {

		String urlXinString = getString(R.string.url_webroot)
				+ getString(R.string.action_TopicManager);

		new HttpUtils().httpPostContent(getActivity(), urlXinString, map, handler,
				HANDLER_WHAT_FOR_CIRCLEMANAGER_XINTOPIC,true);
	}
	
	
	/**
	 * Same action as essence; the reply arrives as what 6.
	 */
	private void getHotTopicData(Map<String, Object> map) {

		String urlHotString = getString(R.string.url_webroot)
				+ getString(R.string.action_TopicManager);

		new HttpUtils().httpPostContent(getActivity(), urlHotString, map, handler,
				HANDLER_WHAT_FOR_CIRCLEMANAGER_HOTTOPIC,true);
	}

	@Override
	public void onLoad() {

		// With a single page there is nothing more to fetch.
		if (pageCount == 1) {
			circlemanager_topic_list.allLoadComplete();
		} else {
			// With pageCount 3, the first call moves pageIndex from 1 to 2 and requests page 2;
			// the second moves it to 3, requests page 3, and the check below then marks the list
			// fully loaded while that request is still pending.
			if (pageIndex < pageCount) {
				pageIndex++;
				getData();
			}

			// Also reached without a request when a rollback or an earlier call already left
			// pageIndex at the last page.
			if (pageIndex == pageCount) {
				circlemanager_topic_list.allLoadComplete();

			}
		}

	}

}
