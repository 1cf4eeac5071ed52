/*
 * Lets a user compose a circle topic from a title, body text, one tag chosen from those passed in
 * the launching intent, and up to three photos from the camera or the album. The tag, expression
 * and camera buttons swap a shared panel between a tag list, an expression list and a photo grid.
 * Each switch is posted to one Handler, which also receives the post response. Submitting saves
 * the picked bitmaps under fresh names and posts the text fields with the comma-joined names. On
 * success it queues the image files for upload against the returned topic id and finishes with
 * result code 153; onCreate resets the static BimpAlbum selection first.
 */
package com.valvatra.newfoxlife.ui.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.CommonUtils.CacheHelper;
import com.brasavel.CommonUtils.FSHConstant;
import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.brasavel.userControls.FlowLayout;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.commons.FshImageNameHelper;
import com.valvatra.photoalbum.BimpAlbum;
import com.valvatra.photoalbum.FileUtils;
import com.valvatra.photoalbum.GridAdapter;
import com.valvatra.photoalbum.PhotoActivity;
import com.valvatra.photoalbum.PhotoAlbumActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the return, submit, tag, expression, camera and drop-down buttons;
 * onClick dispatches on view id.
 */
@SuppressLint( { "NewApi", "HandlerLeak" })
public class PublishThemeActivity extends BaseActivity implements View.OnClickListener {

	// Badges on the toolbar showing how many tags, expressions or photos are chosen.
	private TextView mLabelCount, mExpCount, mPhotoCount;

	private ImageButton mReturn, mSubmit;// 返回、提交按钮
	private EditText mTitlEditText, mContentEditText;// 标题、内容
	private ImageButton mLabel, mExpression, mCamera, mDropDown;
	private FlowLayout flowLayout;
	private GridView imageGridView;

	// Tag names copied from the intent by setData, in order, and rendered as tappable views in the
	// tag panel.
	private List<String> labelList = new ArrayList<String>();
	// Name of the one selected tag, or empty when none; submit is refused while empty, and the tag
	// id sent is found by matching this name.
	private String choosedList = "";
	private List<Integer> expList = new ArrayList<Integer>();
	private List<Integer> chooseExpList = new ArrayList<Integer>();
	private List<View> photoList = new ArrayList<View>();
	// Local file paths matching alreadySelectImgs, appended in the same order by imgsRename; after
	// a successful post these are the files uploaded.
	private List<String> urls = new ArrayList<String>();
	private String mCircleId;// 圈子ID
	// Sent as imgNames on submit; the same list instance is handed to GridAdapter.
	private List<String> alreadySelectImgs = new ArrayList<String>();// 已选择图片
	// Names appended by the latest imgsRename call, removed again before the next submit so a
	// retry replaces them instead of duplicating them.
	private List<String> renamedImgs = new ArrayList<String>();// 上次提交时重命名的图片

	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照请求码

	private GridAdapter adapter;// 自定义的适配器
	// Capture target path, set when the camera option is chosen; while it is null onActivityResult
	// ignores any result.
	private String tmpPath = null;
	// Tag maps from the "tags" extra, each read for "name" and "id"; replaced in onCreate, so it
	// is null when the extra is absent.
	private ArrayList<Map<String, Object>> intentLabelList = new ArrayList<Map<String, Object>>();
	Map<String, Object> map = new HashMap<String, Object>();

	private final int GRID_VIEW_REFUSH = 0x1;
	private final int HANDLER_WHAT_FOR_INIT_TAGS = 0x22;
	private final int HANDLER_WHAT_FOR_INIT_EXP = 0x33;
	private final int HANDLER_WHAT_FOR_ADD_PHOTO = 0x44;
	private int PUBLISH_THEME_SUBMIT = 0x55;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NewFoxAppManager.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fox_publish_theme_activity);
		BimpAlbum.clearBimp(); // 清除图片选择集合
		BimpAlbum.choseMax = 3; // 选择图片个数为3
		// Sent unchanged as "gid" on submit.
		mCircleId = getIntent().getStringExtra("circle_id");
		intentLabelList = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("tags");

		mLabelCount = (TextView) findViewById(R.id.publish_theme_label_count);
		mExpCount = (TextView) findViewById(R.id.publish_theme_expression_count);
		mPhotoCount = (TextView) findViewById(R.id.publish_theme_camera_count);
		mReturn = (ImageButton) findViewById(R.id.publish_theme_return_iamgeButton);
		mReturn.setOnClickListener(this);
		mSubmit = (ImageButton) findViewById(R.id.publish_theme_confirm_iamgeButton);
		mSubmit.setOnClickListener(this);
		mTitlEditText = (EditText) findViewById(R.id.publish_theme_title);
		mContentEditText = (EditText) findViewById(R.id.editText_feedback_comment);
		mLabel = (ImageButton) findViewById(R.id.publish_theme_label_imageButton);
		mLabel.setOnClickListener(this);
		mExpression = (ImageButton) findViewById(R.id.publish_theme_expression_imageButton);
		mExpression.setOnClickListener(this);
		mCamera = (ImageButton) findViewById(R.id.publish_theme_camera_imageButton);
		mCamera.setOnClickListener(this);
		flowLayout = (FlowLayout) findViewById(R.id.publish_theme_flowlayout);
		mDropDown = (ImageButton) findViewById(R.id.publish_theme_drop_down_imageButton);
		mDropDown.setOnClickListener(this);

		imageGridView = (GridView) findViewById(R.id.publish_theme_gridview);
		imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid has one cell past the selected bitmaps for adding more: with 2 bitmaps,
				// position 2 opens the source dialog and positions 0–1 open the preview at that
				// index.
				if (position == BimpAlbum.bmp.size()) {
					ShowImageChoseSources();// 弹出选择图片来源对话框
				} else {
					Intent intent = new Intent(PublishThemeActivity.this, PhotoActivity.class);
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
		});
		// Only fills tag names; every panel stays empty until a toolbar button posts its message.
		setData();
	}

	private void setData() {
		// A null tags extra leaves labelList empty, so no label can be tapped and the tag check on
		// submit never passes.
		if (intentLabelList != null) {
			for (int i = 0; i < intentLabelList.size(); i++) {
				labelList.add(intentLabelList.get(i).get("name").toString());
			}
		} else {
			return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful camera capture is handled; the album is started with startActivity and
		// never reports back here.
		if (resultCode == Activity.RESULT_OK && requestCode == PHOTO_REQUEST_TAKEPHOTO) {
			// Captures beyond choseMax (three, set in onCreate) are dropped, and the temp file
			// then stays in place.
			if (BimpAlbum.drr.size() < BimpAlbum.choseMax && tmpPath != null) {
				// Integer.parseInt of the user id; a non-numeric value throws
				// NumberFormatException.
				long uid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
				String newImgName = FshImageNameHelper.createNewImgName(uid);
				Bitmap bitmap = ImageHelper.compressImage(tmpPath, 80);// 压缩保存原图。粗略作用：节省磁盘空间。

				// The quality-80 copy goes to CAMERA_PATH and to the cache under an "O" prefix;
				// the quality-70 copy below is cached under "M" with the same name.
				ImageHelper.saveBitmap(bitmap, FSHConstant.CAMERA_PATH, newImgName);
				CacheHelper.saveBitmap(bitmap, "O" + newImgName);
				Bitmap tmpBitmap = ImageHelper.compressImage(tmpPath, 70);// 压缩保存网络加载图
				CacheHelper.saveBitmap(tmpBitmap, "M" + newImgName);

				// 最后删除原图
				File file = new File(tmpPath);
				// Every capture writes to the same tempCircle.jpg path, so it is only needed until
				// the compressed copies exist.
				if (file.exists()) {
					file.delete();
				}

				// The path added points at the saved quality-80 copy, not the deleted capture.
				BimpAlbum.drr.add(FSHConstant.CAMERA_PATH + newImgName); // 添加进已选集合
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		// adapter exists only once the photo tab has been opened; before that there is no grid to
		// refresh.
		if (adapter != null) {
			adapter.update();
		}
		super.onRestart();
	}

	// 监听点击时间
	@Override
	public void onClick(View v) {
		// Highlights the tapped toolbar button; for return, submit and drop-down the helper
		// matches no case and icons stay as they are.
		setButtomNormalColor(v);
		switch (v.getId()) {
		case R.id.publish_theme_return_iamgeButton: // 返回
			// Lengths here are untrimmed, so whitespace alone counts as content and leads to the
			// confirm dialog.
			if (mTitlEditText.length() <= 0 && mContentEditText.length() <= 0) {// 内容为空
				// FileUtils.deleteDir() runs only on this empty-draft path; the dialog and the
				// back key finish without it.
				FileUtils.deleteDir();
				finish();
			} else {
				showDialog();
			}
			break;
		case R.id.publish_theme_confirm_iamgeButton: // 提交
			String urlString = getString(R.string.url_webroot) + getString(R.string.action_publishTopic);
			Map<String, Object> map = new HashMap<String, Object>();

			// Title needs at least 5 characters after trimming and content at least 10: "Hello"
			// passes, "Hell" shows the title toast.
			if (mTitlEditText.getText().toString().trim().length() > 4) {
				if (mContentEditText.getText().toString().trim().length() > 9) {
					if (choosedList.length() > 0) {
						// Disabled to block a second post; the handler turns it back on when
						// the post does not succeed.
						mSubmit.setEnabled(false);
						map.put("title", mTitlEditText.getText().toString());
						map.put("content", mContentEditText.getText().toString());
						map.put("uid", Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString()));
						map.put("gid", mCircleId);
						String tagsString = "";
						// Finds the id of the tag whose name equals choosedList; if names repeat
						// the last match wins, and with no match an empty string is sent.
						for (Map<String, Object> item : intentLabelList) {
							if (item.get("name").toString().equals(choosedList)) {
								tagsString = item.get("id").toString();
							}

						}
						map.put("tags", tagsString);

						String imgNames = "";
						// Undoes the previous attempt: a first submit with two bitmaps appends
						// [a,b]; a retry removes a and b from both lists, then appends fresh
						// [c,d], so each list holds one entry per bitmap.
						for (String name : renamedImgs) {
							alreadySelectImgs.remove(name);
							urls.remove(FSHConstant.CAMERA_PATH + name);
						}
						// Everything from this index on is what imgsRename appends now, and is
						// kept as renamedImgs.
						int renameStart = alreadySelectImgs.size();
						imgsRename(BimpAlbum.bmp, alreadySelectImgs, urls);
						renamedImgs = new ArrayList<String>(alreadySelectImgs.subList(renameStart,
								alreadySelectImgs.size()));
						// Builds a comma-terminated list such as "c,d,"; with no images it stays
						// empty.
						for (String item : alreadySelectImgs) {
							imgNames += item + ",";
						}
						map.put("imgNames", imgNames);
						showLoadProgressDialog(PublishThemeActivity.this);
						// The response reaches handler with what = PUBLISH_THEME_SUBMIT and the
						// HttpUtils instance as msg.obj.
						new HttpUtils().httpPostContent(PublishThemeActivity.this, urlString, map, this.handler,
								PUBLISH_THEME_SUBMIT, true);
					} else {
						Toast.makeText(PublishThemeActivity.this, "请选择标签..", Toast.LENGTH_SHORT).show();
						// Hides the keyboard and opens the tag panel so the missing tag can be
						// picked.
						InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						setButtomNormalColor(mLabel);
						// Shows photoList.size() - 1 as the photo count, e.g. 3 entries show "2";
						// with one or zero entries the badge is left unchanged.
						if (photoList.size() > 1) {
							mPhotoCount.setText(photoList.size() - 1 + "");
							mPhotoCount.setVisibility(View.VISIBLE);
							// The tag panel about to open shows the selection itself, so its badge
							// is hidden.
							mLabelCount.setVisibility(View.GONE);
						}
						handler.sendEmptyMessage(HANDLER_WHAT_FOR_INIT_TAGS);
					}
				} else {
					Toast.makeText(PublishThemeActivity.this, "内容长度需超过10...", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PublishThemeActivity.this, "标题长度需大于5...", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.publish_theme_label_imageButton:// 标签
			setButtomNormalColor(mLabel);
			if (photoList.size() > 1) {
				mPhotoCount.setText(photoList.size() - 1 + "");
				mPhotoCount.setVisibility(View.VISIBLE);
				mLabelCount.setVisibility(View.GONE);
			}
			handler.sendEmptyMessage(HANDLER_WHAT_FOR_INIT_TAGS);
			break;
		case R.id.publish_theme_expression_imageButton:// 表情
			setButtomNormalColor(mExpression);
			if (photoList.size() > 1) {
				mPhotoCount.setText(photoList.size() - 1 + "");
				mPhotoCount.setVisibility(View.VISIBLE);
			}
			// At most one tag can be selected, so the badge reads "1" whenever choosedList is
			// non-empty.
			if (choosedList.length() > 0) {
				mLabelCount.setText("1");
				mLabelCount.setVisibility(View.VISIBLE);
			}
			handler.sendEmptyMessage(HANDLER_WHAT_FOR_INIT_EXP);
			break;
		case R.id.publish_theme_camera_imageButton:// 相机
			setButtomNormalColor(mCamera);
			if (choosedList.length() > 0) {
				mLabelCount.setText("1");
				mLabelCount.setVisibility(View.VISIBLE);
			}
			handler.sendEmptyMessage(HANDLER_WHAT_FOR_ADD_PHOTO);
			break;
		case R.id.publish_theme_drop_down_imageButton:// 展开/收缩
			mLabel.setImageResource(R.drawable.publish_theme_label_img_normal);
			mExpression.setImageResource(R.drawable.publish_theme_expression_img_normal);
			mCamera.setImageResource(R.drawable.publish_theme_camera_img_normal);
			// Collapses the panel only if something was ever built into it; the photo grid's
			// visibility is not changed here.
			if (flowLayout.getChildCount() != 0) {
				flowLayout.setVisibility(View.GONE);
				if (photoList.size() > 1) {
					mPhotoCount.setText(photoList.size() - 1 + "");
					mPhotoCount.setVisibility(View.VISIBLE);
				}
				if (choosedList.length() > 0) {
					mLabelCount.setText("1");
					mLabelCount.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	/**
	 * 将被点击的按钮设为选中图片，其余按钮设为普通图片
	 */
	private void setButtomNormalColor(View button) {
		// Views other than the three toolbar buttons match no case and leave every icon unchanged.
		switch (button.getId()) {
		case R.id.publish_theme_label_imageButton:// 标签
			mLabel.setImageResource(R.drawable.publish_theme_label_img_hover);
			mExpression.setImageResource(R.drawable.publish_theme_expression_img_normal);
			mCamera.setImageResource(R.drawable.publish_theme_camera_img_normal);
			break;
		case R.id.publish_theme_expression_imageButton:// 表情
			mLabel.setImageResource(R.drawable.publish_theme_label_img_normal);
			mExpression.setImageResource(R.drawable.publish_theme_expression_img_hover);
			mCamera.setImageResource(R.drawable.publish_theme_camera_img_normal);
			break;
		case R.id.publish_theme_camera_imageButton:// 相机
			mLabel.setImageResource(R.drawable.publish_theme_label_img_normal);
			mExpression.setImageResource(R.drawable.publish_theme_expression_img_normal);
			mCamera.setImageResource(R.drawable.publish_theme_camera_img_hover);
			break;
		}
	}

	private void ShowImageChoseSources() {
		String[] mItems = { "相机", "相册" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择图片来源");
		builder.setItems(mItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 拍照
					Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String rootPath = FSHConstant.CAMERA_PATH;
					File dir = new File(rootPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// Fixed capture path under CAMERA_PATH; onActivityResult reads the photo back
					// from here.
					tmpPath = rootPath + "tempCircle.jpg";

					// EXTRA_OUTPUT makes the camera write the full image to tmpPath, so the
					// returned Intent's data is never read.
					camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tmpPath)));
					startActivityForResult(camera_intent, PHOTO_REQUEST_TAKEPHOTO);
					break;
				case 1: // 本地图片库选 择
					Intent intent = new Intent(PublishThemeActivity.this, PhotoAlbumActivity.class);
					// Started without a result request, so onActivityResult never sees this pick.
					PublishThemeActivity.this.startActivity(intent);
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();// 显示对话框
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message dismisses the progress dialog, not only the post response.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Separate from the chain below: a refresh message also falls into the final else and
			// re-enables submit.
			if (msg.what == GRID_VIEW_REFUSH) {
				adapter.notifyDataSetChanged();
			}
			if (msg.what == HANDLER_WHAT_FOR_INIT_TAGS) {
				// Rebuilt from labelList on each open; the saved choosedList decides which label
				// is highlighted.
				flowLayout.removeAllViews();
				for (int i = 0; i < labelList.size(); i++) {
					final String string = labelList.get(i);
					TextView textView = new TextView(PublishThemeActivity.this);
					textView.setText(string);
					// Highlighting uses exact equality, matching the tap handler below.
					if (!choosedList.equals(string)) {
						textView.setBackgroundResource(R.drawable.publish_theme_label_item_shape_normal);
					} else {
						textView.setBackgroundResource(R.drawable.publish_theme_label_item_shape_hover);
					}
					textView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Tapping another label resets every sibling to normal and highlights
							// this one; tapping the selected label again clears choosedList, so at
							// most one tag is selected.
							if (!((TextView) v).getText().toString().equals(choosedList)) {
								ViewGroup viewGroup = (ViewGroup) v.getParent();
								int count = viewGroup.getChildCount();
								for (int i = 0; i < count; i++) {
									View view = viewGroup.getChildAt(i);
									((TextView) view).setBackground(getResources().getDrawable(
											R.drawable.publish_theme_label_item_shape_normal));
								}
								((TextView) v).setBackground(getResources().getDrawable(
										R.drawable.publish_theme_label_item_shape_hover));
								choosedList = ((TextView) v).getText().toString();
							} else {
								((TextView) v).setBackground(getResources().getDrawable(
										R.drawable.publish_theme_label_item_shape_normal));
								choosedList = "";
							}
						}
					});
					flowLayout.addView(textView);
				}
				flowLayout.setVisibility(View.VISIBLE);
				imageGridView.setVisibility(View.GONE);
			} else if (msg.what == HANDLER_WHAT_FOR_INIT_EXP) {
				flowLayout.removeAllViews();
				// expList holds drawable resource ids; each becomes an icon in the same panel.
				for (int i = 0; i < expList.size(); i++) {
					ImageView imageView = new ImageView(PublishThemeActivity.this);
					imageView.setImageResource(Integer.parseInt(expList.get(i).toString()));
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Records the tapped view's id; repeated taps add repeated entries.
							chooseExpList.add(v.getId());
						}
					});
					flowLayout.addView(imageView);
				}
				flowLayout.setVisibility(View.VISIBLE);
				imageGridView.setVisibility(View.GONE);
			} else if (msg.what == HANDLER_WHAT_FOR_ADD_PHOTO) {
				flowLayout.setVisibility(View.GONE);
				// A new adapter is built each time the photo tab opens, sharing alreadySelectImgs,
				// urls and this handler.
				adapter = new GridAdapter(PublishThemeActivity.this, handler, alreadySelectImgs, urls);
				imageGridView.setAdapter(adapter);
				imageGridView.setVisibility(View.VISIBLE);
			} else if (msg.what == PUBLISH_THEME_SUBMIT) {
				try {
					byte[] data = ((HttpUtils) msg.obj).getData();
					// Response bytes are decoded with the platform default charset, then flattened
					// to a map by JsonHelper.
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> mapp = new HashMap<String, Object>();
					mapp = JsonHelper.jsonObjectToMap(jo, mapp);
					// "hasValue" is compared as text, so only the string "true" counts as success.
					if (mapp.get("hasValue").toString().equals("true")) {
						// 异步上传图片
						Map<String, Object> mapppMap = (Map<String, Object>) mapp.get("data");
						// The upload URL carries the new topic id and the user id from the
						// response's "data" object as query parameters.
						String api = getString(R.string.url_webroot) + getString(R.string.action_UploadTopicImgs)
								+ "?tid=" + mapppMap.get("id").toString() + "&uid="
								+ mapppMap.get("uid").toString();
						String key = "file";
						// The upload task is added only when there are paths, and start(5) is
						// called on the shared uploader after it.
						if (urls.size() > 0) {
							NewFoxAppManager.getInstance().getMulFileUpload().addTask(api, key, urls);
							NewFoxAppManager.getInstance().getMulFileUpload().start(5);
						}
						Toast.makeText(PublishThemeActivity.this, "话题发表成功...", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						// 设置返回数据
						PublishThemeActivity.this.setResult(153, intent);
						// 关闭Activity
						PublishThemeActivity.this.finish();
					} else {
						// Server refused: the button is re-enabled, and a retry re-runs the
						// renaming in onClick.
						mSubmit.setEnabled(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(PublishThemeActivity.this, "话题发表失败...", Toast.LENGTH_SHORT).show();
					mSubmit.setEnabled(true);
				}
			} else {
				// Any message code matched by no branch above lands here and re-enables submit.
				if (!mSubmit.isEnabled()) {
					mSubmit.setEnabled(true);
				}
			}
		};

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with both fields empty uses default handling; unlike the return button,
		// FileUtils.deleteDir() is not called.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mTitlEditText.getText().toString().length() == 0
					&& mContentEditText.getText().toString().length() == 0) {
				return super.onKeyDown(keyCode, event);
			} else {
				showDialog();
				// Returning false after showing the dialog keeps the activity open until the user
				// confirms.
				return false;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * 提示对 话宽
	 */
	public void showDialog() {
		// Confirming finishes without FileUtils.deleteDir(); cancelling only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_show_dialog);
		builder.setTitle("要退出话题编辑？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				PublishThemeActivity.this.finish();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.create().show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by a child view reach here and hide the soft keyboard.
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}

	// For each bitmap, makes a new name from the user id, writes the bitmap through FileUtils and
	// twice to the cache under "O" and "M" prefixes, then appends the name and CAMERA_PATH plus
	// the name to the two lists together. An empty list appends nothing.
	public void imgsRename(List<Bitmap> list, List<String> alreadySelectImgs,
			List<String> mUrlList) {
		if (list.size() > 0) {
			long uid = Integer
					.parseInt(NewFoxAppManager.getInstance().getBaseUser()
							.get("BUA_Id").toString());
			for (Bitmap bimp : list) {
				String newImgName = FshImageNameHelper.createNewImgName(uid);
				FileUtils.saveBitmap(bimp, newImgName);
				CacheHelper.saveBitmap(bimp, "O" + newImgName);
				CacheHelper.saveBitmap(bimp, "M" + newImgName);
				alreadySelectImgs.add(newImgName);
				mUrlList.add(FSHConstant.CAMERA_PATH
						+ newImgName);
			}
		}
	}
}
