/*
 * Shows one help entry. onCreate reads the SerializableMap stored under "detail" in the launching
 * intent, takes its map, and puts the SH_Name value into the title view and SH_Desc into the
 * content view. The back button finishes the activity.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;

import java.util.HashMap;
import java.util.Map;

public class MineUseHelperDetailActivity extends FoxBaseActivity implements View.OnClickListener {
	
	private ImageButton btnBack;
	private TextView    textViewTitle;
	private TextView    textViewContent;
	
	Map<String , Object> map=new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_use_helper_detail_activity);
		btnBack=(ImageButton)findViewById(R.id.imageButton_mine_use_helper_detail_back);
		btnBack.setOnClickListener(this);
		
		textViewTitle=(TextView)findViewById(R.id.textview_mine_use_helper_detail_title);
		textViewContent=(TextView)findViewById(R.id.textview_mine_use_helper_detail_content);
		
		// The intent extras must carry a "detail" entry holding a SerializableMap, as
		// MineUseHelperActivity supplies when a help row is tapped.
		SerializableMap serializableMap = (SerializableMap) this.getIntent().getExtras().get("detail");
		map = serializableMap.getMap();
		bindUseHelperDetail();
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==btnBack.getId()){
			finish();
		}
		
	}
	
	/**
	 * Both SH_Name and SH_Desc must be present in the map, because each value is turned into text
	 * with toString.
	 */
	private void bindUseHelperDetail() {
		textViewTitle.setText(map.get("SH_Name").toString());
		textViewContent.setText(map.get("SH_Desc").toString());
	}

}
