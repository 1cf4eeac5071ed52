/*
 * Shows one forum circle's details in a dialog. The "id" extra from the launching intent is posted
 * to a server action, and the reply arrives through the handler, which parses the JSON and fills
 * the title, host, reply count and rules views. init runs before the request so the views exist
 * when the reply is handled, and the exit image closes the dialog.
 */
package com.valvatra.newfoxlife;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CircleDetailDialogActivity extends BaseActivity
{
	private String fID;
	
	private TextView dialog_title;
	private TextView dialog_moderator;
	private TextView dialog_num;
	private TextView dialog_rule;
	private ImageView exit_image;
	
	/**
	 * The message code passed to HttpUtils and checked in the handler to pick out this reply.
	 */
	private final int HANDLER_WHAT_FOR_CIRCLEDETAILDIALOG = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing "id" extra gives null, which is still sent as the "id" parameter.
		fID = getIntent().getStringExtra("id");
		setContentView(R.layout.life_circledetail_dialog_activity);
		init();
		getData();
	}
	
	public void init()
	{
		dialog_title =(TextView) findViewById(R.id.circledetail_dialog_title);
		dialog_moderator =(TextView) findViewById(R.id.circledetail_dialog_moderator);
		dialog_num =(TextView) findViewById(R.id.circledetail_dialog_num);
		dialog_rule =(TextView) findViewById(R.id.circledetail_dialog_rule_detail);
		
		exit_image = (ImageView)findViewById(R.id.circledetail_dialog_exit_image);
		exit_image.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
	}
	
	private void getData()
	{
		// The request URL is the server root string followed by the action path string.
		String urlString=getString(R.string.url_webroot)+getString(R.string.action_GetForumInfo);
		Map<String,Object> parms=new HashMap<String,Object>();
		parms.put("id", fID);
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.httpPostContent(CircleDetailDialogActivity.this, urlString, parms, handler, HANDLER_WHAT_FOR_CIRCLEDETAILDIALOG, true);
	}
	
	/**
	 * Created with the default constructor on the activity's thread, so handleMessage runs on the
	 * UI thread and can set view text directly.
	 */
	private Handler handler=new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if(msg.what==HANDLER_WHAT_FOR_CIRCLEDETAILDIALOG)
			{
				try 
				{
					// The reply message carries the HttpUtils object itself, whose getData returns
					// the raw response bytes.
					HttpUtils httpUtils=(HttpUtils)msg.obj;
					byte[] byte_data=httpUtils.getData();
					// The bytes are decoded with the platform's default charset.
					String dataString=new String(byte_data);
					JSONObject jo=new JSONObject(dataString);
					Map<String,Object> map=new HashMap<String,Object>();
					map=JsonHelper.jsonObjectToMap(jo, map);
					
					// Fields are filled only when hasValue is "true". A missing key or bad JSON
					// throws, the exception is logged, an error is shown, and the dialog closes.
					if(map.get("hasValue").toString().equals("true"))
					{
						Map<String,Object> maps=new HashMap<String,Object>();
						// The "data" entry is cast to a map whose four values fill the views
						// through toString.
						maps=(Map) map.get("data");
						
						dialog_title.setText(maps.get("forumName").toString());
						dialog_moderator.setText( maps.get("forumHost").toString());
						dialog_num.setText( maps.get("replyCount").toString());
						dialog_rule.setText( maps.get("roles").toString());
					}
				}
				catch (Exception e)
				{
					Log.e("CircleDetailDialog", "Failed to read circle details", e);
					Toast.makeText(CircleDetailDialogActivity.this, "Failed to load circle details", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		};
	};
}
