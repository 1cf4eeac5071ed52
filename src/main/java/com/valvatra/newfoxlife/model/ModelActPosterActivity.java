/*
 * Shows the current user's model contest poster and makes its signup button fit the contest stage.
 * onCreate requests the contest steps. uiHandler parses the reply into steps, currStep, isFinish,
 * isPlayer and sjid, then bindUi fills in the step labels, the step image and the button text.
 * onClick reads the same fields to decide which screen to open. For a model user at step 1 it
 * instead sends a direct application, whose reply comes back to the same handler under a different
 * what code. That reply and onActivityResult can both switch the button to the edit-profile state.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ModelBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelActPosterActivity extends ModelBaseActivity implements View.OnClickListener {

	private Button btnGoToDetail = null;
	private Button btnGoToSignup = null;
	private ImageButton btnReturn = null;
	private int currStep = 0;
	private int id = 0;
	private int sjid = 0;
	private boolean isFinish = false;
	private boolean isPlayer = false;
	/**
	 * Both requests report to uiHandler, and the message's what value selects which reply branch
	 * runs.
	 */
	private final int HANDLER_WHAT_FOR_GET_STEP = 1;
	private final int HANDLER_WHAT_FOR_GET_SIGNUP = 2;
	private List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// Dismissed for every reply, because both requests open the inherited progress dialog
			// before they are sent.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (msg.what == HANDLER_WHAT_FOR_GET_SIGNUP) {
				try {
					HttpUtils http = (HttpUtils) msg.obj;
					byte[] data = http.getData();
					String jsonString = new String(data);
					JSONObject jo = new JSONObject(jsonString);
					Map<String, Object> map = new HashMap<String, Object>();

					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().toLowerCase()
							.equals("true")) {
						btnGoToSignup.setText("修改资料");
						isPlayer = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (msg.what == HANDLER_WHAT_FOR_GET_STEP) {
				try {
					HttpUtils http = (HttpUtils) msg.obj;
					byte[] data = http.getData();
					String jsonString = new String(data);
					JSONObject jo = new JSONObject(jsonString);
					Map<String, Object> map = new HashMap<String, Object>();

					map = JsonHelper.jsonObjectToMap(jo, map);

					if (map.get("hasValue").toString().toLowerCase()
							.equals("true")) {
						Map<String, Object> dMap = (Map<String, Object>) map
								.get("data");
						// Step list from the server; index i is shown in the TextView tagged
						// "step" + i in bindUi.
						steps = (List<Map<String, Object>>) dMap.get("steps");
						currStep = Integer
								.parseInt("" + dMap.get("currStep"));
						isFinish = dMap.get("isFinish").toString()
								.toLowerCase().equals("true") ? true : false;
						isPlayer = dMap.get("isPlayer").toString()
								.toLowerCase().equals("true") ? true : false;
						// The first step's mid becomes the contest id sent with the direct
						// application and passed to the edit-profile screen.
						sjid = Integer.parseInt(steps.get(0).get("mid")
								.toString());
						// Only reached when hasValue is true, so without a value the detail and
						// signup buttons never get listeners.
						bindUi();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NewFoxAppManager.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.model_act_poster);
		
		btnGoToDetail = (Button) findViewById(R.id.btn_model_actInfo_goToDetail);
		btnGoToSignup = (Button) findViewById(R.id.btn_model_actInfo_gotoSignup);
		btnReturn = (ImageButton) findViewById(R.id.model_act_poster_return_imgbtn);
		btnReturn.setOnClickListener(this);
		
		String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_GetFirstMatchAdv);
		urlString += "?uid=" + NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id");
		showLoadProgressDialog(this);
		// 查询当前用户所参与的大赛信息
		new HttpUtils().httpGetContent(this, urlString, uiHandler,
				HANDLER_WHAT_FOR_GET_STEP, true);
	}

	private void bindUi() {
		// Listeners are attached here rather than in onCreate, so until step data arrives only the
		// return button responds.
		btnGoToDetail.setOnClickListener(this);
		btnGoToSignup.setOnClickListener(this);

		// A finished contest overrides the stage; otherwise currStep picks the label, e.g. 2 gives
		// the vote label, 1 gives sign-up or edit-profile depending on isPlayer, and 0 or below
		// keeps the layout's own text.
		if (isFinish) {
			btnGoToSignup.setText("大赛结果");
		}

		if (!isFinish) {
			if (currStep >= 3) {
				btnGoToSignup.setText("参赛人员");
			} else if (currStep == 2) {
				btnGoToSignup.setText("立刻投票");
			} else if (currStep == 1) {
				if (!isPlayer) {
					btnGoToSignup.setText("马上报名");
				} else {
					btnGoToSignup.setText("修改资料");
				}
			}
		}

		View wrap = findViewById(R.id.linearLayout_model_actPoster_stepWrap);

		for (int i = 0; i < steps.size(); i++) {
			Map<String, Object> step = steps.get(i);
			// The layout must contain a tagged TextView for every returned step, e.g. three steps
			// need step0, step1 and step2.
			TextView textView = (TextView) wrap.findViewWithTag("step" + i);
			String text = (step.get("stepName") + "" + "\n" + step.get("timeSpace") + "");
			textView.setText(text);

			if (i == 0) {
				id = Integer.parseInt(step.get("mid") + "");
			}
		}

		// Picks the progress image by stage, e.g. currStep 2 looks up drawable
		// model_act_poster_steps2; getIdentifier returns 0 when no drawable has that name.
		String drawableName = "model_act_poster_steps" + currStep;
		Resources res = getResources();
		String packageName = getPackageName();
		int resId = res.getIdentifier(drawableName, "drawable", packageName);

		ImageView imageViewStep = (ImageView) this
				.findViewById(R.id.imageView_model_actPosterStep);
		imageViewStep.setImageResource(resId);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnReturn.getId()) {
			finish();
		}
		
		if (v.getId() == this.btnGoToDetail.getId()) {
			Intent intent = new Intent(getApplicationContext(),
					ModelActDetailActivity.class);
			intent.putExtra("id", id);
			startActivity(intent);
		}

		if (v.getId() == this.btnGoToSignup.getId()) {

			// Uses the same stage checks as bindUi, so the screen opened matches the label shown.
			if (isFinish) {
				Intent intent = new Intent(getApplicationContext(),
						ModelMatchResultActivity.class);
				startActivity(intent);
			}

			if (!isFinish) {
				if (currStep >= 3) {
					Intent intent = new Intent(getApplicationContext(),
							ModelMatchActivity.class);
					// Tells the match screen whether voting is over: true from step 3 on, false
					// during step 2.
					intent.putExtra("isVoteFinshed", true);
					startActivity(intent);
				} else if (currStep == 2) {
					Intent intent = new Intent(getApplicationContext(),
							ModelMatchActivity.class);
					intent.putExtra("isVoteFinshed", false);
					startActivity(intent);
				} else if (currStep == 1) {
					if (!isPlayer) {
						// Model users apply directly with their BUA_Id and the contest sjid, and
						// the reply goes to the signup branch of uiHandler; other users open the
						// signup form and wait for its result.
						if (NewFoxAppManager.getInstance().isModelUser()) {
							showLoadProgressDialog(this);
							String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_DirectApplication);
							int uid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
							urlString += "?BUA_Id=" + uid + "&mmid=" + sjid;
							new HttpUtils().httpGetContent(this, urlString, uiHandler, HANDLER_WHAT_FOR_GET_SIGNUP, true);
						} else {
							Intent intent = new Intent(getApplicationContext(), ModelSignUpActivity.class);
							intent.putExtra("isSignup", true);
							intent.putExtra("imgStatus", 0);
							startActivityForResult(intent, REQUEST_CODE_FOR_SIGN);
						}
					} else {
						Intent intent = new Intent(getApplicationContext(), ModelSignUpUpdateActivity.class);
						intent.putExtra("imgStatus", 1);
				        intent.putExtra("sjid", sjid);
				        intent.putExtra("isEditConInfo", true);
						startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * The signup form has to finish with result code 2 for onActivityResult to mark the user as a
	 * player.
	 */
	private final int REQUEST_CODE_FOR_SIGN = 1;
	private final int RESULT_CODE_FOR_SIGN = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == REQUEST_CODE_FOR_SIGN && resultCode == RESULT_CODE_FOR_SIGN) {
			btnGoToSignup.setText("修改资料");
			isPlayer = true;
		}
	};

}
