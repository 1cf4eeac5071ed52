/*
 * Loads one circle's details by its id, lets a manager edit its name, introduction and join rule,
 * and lets them add or delete the circle's tags. Every request goes through
 * HttpUtils.httpPostContent with uiHandler and a what code, and handleMessage parses the reply
 * bytes as JSON and branches on that code. A details reply fills the three edit texts, replaces
 * tagList and builds tag chips in tagFlow through bindTag. Adding a tag reloads everything through
 * requestData. Deleting one removes the chip and the list entry at the shared index field, so chip
 * positions in tagFlow must match tagList positions.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.brasavel.userControls.FlowLayout;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CircleManagerInfoFragment extends BaseFragment {

	private View contentView;
	private EditText circleName;// Circle name
	private EditText circleIntroduce;// Circle introduce
	private EditText circleRole;// Circle add role
	private GridView circleTagItem; // Circle tags
	private int circleId;
	private ImageButton inforConfirm;
	private LinearLayout taglin; //tag
	private FlowLayout tagFlow;
	private FlowLayout tagAdd;
	private View tagvView;
	private ImageView addView;
	/**
	 * Position of the tag chosen for deletion. It is set when the deletion is confirmed and read
	 * when the delete reply arrives, to remove the matching chip and list entry.
	 */
	private int index=0;
	/**
	 * Id of the tag most recently sent for deletion, read from tagList at index.
	 */
	private int tid=0;
	/**
	 * Data object of the latest details reply, which bindCircleInfo reads from.
	 */
	Map<String, Object> dataMap = new HashMap<String, Object>();
	/**
	 * Data object of the last successful add-tag reply; it is only logged.
	 */
	Map<String, Object> tagDataMap = new HashMap<String, Object>();
	/**
	 * Tags of the circle in chip order, replaced as a whole by each details reply.
	 */
	private List<Map<String, Object>> tagList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> moreTagList = new ArrayList<Map<String, Object>>();
	/**
	 * These what codes go with each request, and uiHandler matches them to choose how the reply is
	 * parsed.
	 */
	private final int HANDLER_WHAT_FOR_CIECLE_MANAGER_INFO = 1; //Request Data
	private final int HANDLER_WHAT_FOR_CIECLE_MANAGER_DELTAG = 6; //del tga
	private final int HANDLER_WHAT_FOR_CIECLE_MANAGER_UPDATE = 2; // update info
	private final int HANDLER_WHAT_FOR_CIECLE_MANAGER_ADDTAG = 3;// add tag

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a parent container, no view is built, no request is sent and the confirm button
		// is not wired.
		if (container == null) {
			return null;
		}
		// The confirm button belongs to the host activity's layout, not to this fragment's view,
		// and it is made visible while this page is shown.
		inforConfirm = (ImageButton) getActivity().findViewById(
				R.id.circlemanager_confirm_iamgeButton);
		inforConfirm.setVisibility(View.VISIBLE);
		inforConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateInforData();
			}
		});

		// The circle id arrives as a string extra named id. A missing or non-numeric value throws
		// here, and the page is not created.
		circleId = Integer.parseInt(getActivity().getIntent()
				.getStringExtra("id"));
		contentView = inflater.inflate(R.layout.circlemanager_info_fragment,
				container, false);

		// contentView has to be inflated before initView looks up the edit texts, and those must
		// exist before a details reply reaches bindCircleInfo.
		initView();
		requestData();
		return contentView;
	}

	private void initView() {

		circleName = ((EditText) contentView
				.findViewById(R.id.editText_circlemanager_info_fragment_name));
		circleIntroduce = ((EditText) contentView
				.findViewById(R.id.editText_circlemanager_info_fragment_introduce));
		circleRole = ((EditText) contentView
				.findViewById(R.id.editText_circlemanager_info_fragment_role));

	}

	/**
	 * get circle infor
	 */
	private void requestData() {

		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_GetGroupDetail);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", circleId);
		// uiHandler dismisses this dialog when the reply arrives.
		showLoadProgressDialog(getActivity());
		new HttpUtils().httpPostContent(getActivity(), urlString, map,
				uiHandler, HANDLER_WHAT_FOR_CIECLE_MANAGER_INFO, true);
	}

	/**
	 * update infor
	 */
	private void updateInforData() {

		// Sends the current text of the three edit texts for this circle under the keys gname,
		// intro and role. No progress dialog is shown, and the reply only produces a toast.
		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_UpdateCircleInfor);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", circleId);
		map.put("gname", circleName.getText().toString());
		map.put("intro", circleIntroduce.getText().toString());
		map.put("role", circleRole.getText().toString());
		System.out.println("map" + map.toString());
		new HttpUtils().httpPostContent(getActivity(), urlString, map,
				uiHandler, HANDLER_WHAT_FOR_CIECLE_MANAGER_UPDATE, true);
	}
	/**
	 * bind circleinfor
	 * @param map
	 */
	private void bindCircleInfo(Map<String, Object> map) {

		// The reply must carry name, intro and role. A missing key throws inside handleMessage,
		// where it is reported and the tags are left unbound.
		circleName.setText(map.get("name").toString());
		circleIntroduce.setText(map.get("intro").toString());
		circleRole.setText(map.get("role").toString());
	}

	/**
	 * create data
	 */
	private void creatTagData() {
		for (int i = 0; i < 15; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", "标签" + i);
			map.put("id", i);
			tagList.add(map);
		}
	}
	
	/**
	 * add tag
	 */
	public void TagDialog() {
		// Asks for a tag name in a dialog. Confirming posts it with the circle id, and the reply
		// is handled under the add-tag code. Cancel does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.mine_main_dynamic);
		builder.setTitle("添加标签");
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.circlemanager_tag, null);
		final EditText tagName = (EditText) view
				.findViewById(R.id.editText_circlemanager_addtab_name);
		builder.setView(view);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = tagName.getText().toString();
				String urlString = getString(R.string.url_webroot)
						+ getString(R.string.action_AddTag);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", circleId);
				// The name is sent as typed, even when it is empty.
				map.put("tagName", name);
				new HttpUtils().httpPostContent(getActivity(), urlString, map,
						uiHandler, HANDLER_WHAT_FOR_CIECLE_MANAGER_ADDTAG, true);

			}
		});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.create().show();
	}
	/**
	 * del tag
	 */
	public void requestDelTag(int tid){

		// Deletion sends the circle id under gid, while the other requests use id.
		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_DelTag);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("gid", circleId);
		map.put("tid", tid);
		new HttpUtils().httpPostContent(getActivity(), urlString, map,
				uiHandler, HANDLER_WHAT_FOR_CIECLE_MANAGER_DELTAG, true);
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Any open progress dialog is closed before each reply is handled, whatever its code.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (msg.what == HANDLER_WHAT_FOR_CIECLE_MANAGER_INFO) {
				// The list is cleared first, so a reply whose hasValue is not true, or one that
				// fails to parse, leaves no tags.
				tagList.clear();
				try {

					// msg.obj is the HttpUtils that made the request. Its bytes are decoded with
					// the platform default charset before JSON parsing.
					byte[] data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// hasValue is compared as text. A missing key throws and is reported by the
					// catch below.
					if (map.get("hasValue").toString().equals("true")) {
						// data must be an object, and tags must be a list of maps that each hold
						// id and name, because bindTag reads both.
						dataMap = (Map<String, Object>) map.get("data");
						bindCircleInfo(dataMap);
						tagList = (List<Map<String, Object>>) dataMap.get("tags");
						bindTag();
					}
				} catch (Exception e) {
					Log.e("msg", "circle info reply", e);
					Toast.makeText(getActivity(), "加载失败", 0).show();
				}
			}
			// add tag
			if (msg.what == HANDLER_WHAT_FOR_CIECLE_MANAGER_ADDTAG) {
				try {

					byte[] data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {
						tagDataMap = (Map<String, Object>) map.get("data");
						System.out.println("新增标签" + tagDataMap.toString());
						// Chips are cleared down to the add image alone, so the reload started by
						// requestData rebuilds them in front of it without duplicates.
						tagFlow.removeAllViews();
						tagFlow.addView(addView);
						requestData();
					}
				} catch (Exception e) {
					Log.e("msg", "circle add tag reply", e);
					Toast.makeText(getActivity(), "添加失败", 0).show();
				}
			}
			//del tag
			if (msg.what == HANDLER_WHAT_FOR_CIECLE_MANAGER_DELTAG) {
				try {
					byte[] data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {
						// index is the chip position read when the deletion was confirmed, and
						// removing the same position from tagList keeps chips and list aligned.
						// For example, with chips A, B, C and the add image, deleting B removes
						// child 1 and list entry 1, leaving A, C and the add image.
						tagFlow.removeViewAt(index);
						tagList.remove(index);
						Toast.makeText(getActivity(), "删除成功", 0).show();
					}
				} catch (Exception e) {
					Log.e("msg", "circle delete tag reply", e);
					Toast.makeText(getActivity(), "删除失败", 0).show();
				}
			}// 修改
			if (msg.what == HANDLER_WHAT_FOR_CIECLE_MANAGER_UPDATE) {
				try {
					byte[] data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {
						Toast.makeText(getActivity(), "信息已提交服务器", 0).show();

					}
				} catch (Exception e) {
					Log.e("msg", "circle update reply", e);
					Toast.makeText(getActivity(), "提交失败", 0).show();
				}
			}

		}

	};
	/**
	 * bind tag
	 */
	private void bindTag() {
		// Each chip is inserted just before the last child, so entry i ends up as child i when
		// tagFlow starts with only the add image.
		tagFlow = (FlowLayout) contentView
				.findViewById(R.id.linearLayout_circle_manager_info_fragment_tab);
		for (final Map<String, Object> tagMap : tagList) {
			tagvView = LayoutInflater.from(getActivity()).inflate(
					R.layout.tmp_circle_detail_fragment_manager_tag, null);
			taglin = (LinearLayout) tagvView
					.findViewById(R.id.linearlayout_tmp_circle_detail_fragment_manager_taggroup);
			((ViewGroup) taglin.getParent()).removeView(taglin);
			// insert before the trailing add-tag image
			tagFlow.addView(taglin, tagFlow.getChildCount() - 1);
			// id must parse as an integer. A bad value throws out of bindTag, and the remaining
			// tags are not added.
			final int id = Integer.parseInt(tagMap.get("id").toString());
			final TextView textView = (TextView) taglin
					.findViewById(R.id.textview_tmp_circle_detail_fragment_manager_tag);
			textView.setText(tagMap.get("name").toString());
			
			taglin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					Log.i("msg", "id" + id);

					// Looked up at tap time because earlier deletions shift positions. The shared
					// field is set only when the deletion is confirmed.
					final int pos = tagFlow.indexOfChild(v);
					Log.i("msg", "index" + pos);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(R.drawable.caution_icon);
					builder.setTitle("删除标签");
					builder.setMessage("标签被删除后不能恢复，请谨慎操作。");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									index=pos;
									// The tag id is read from tagList at the chip's position,
									// which relies on the two staying aligned.
									tid=Integer.parseInt(tagList.get(index).get("id").toString());
									Log.i("msg","index"+index+"tid"+tid);
									requestDelTag(tid);
								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
					builder.create().show();
				}
			});
		}
		// The add image is looked up inside tagFlow after the loop. The add-tag reply re-adds this
		// same view after clearing the chips.
		addView = (ImageView) tagFlow
				.findViewById(R.id.cirle_manager_tag_addimage);
		addView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TagDialog();
			}
		});

		

	}

}
