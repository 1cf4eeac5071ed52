/*
 * Lets the user pick proud body parts from a list passed in as JSON and returns the picks as a
 * JSON object mapping id to name. onCreate parses the parts extra, puts the first entry into
 * selectedItem without listing it, and binds the rest to a SimpleAdapter. A row click only flips
 * that row's isChecked flag; the ViewBinder then adds or removes the row in selectedItem when the
 * adapter rebinds. The submit button's touch handler only recolours it, while its click handler
 * sets the result and closes.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	大赛 得意部位弹窗
 *
 */
public class ModelChoiceProudPartPopWindow extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener {

	private ListView listView = null;
	private SimpleAdapter adapter;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	
	@SuppressLint("UseSparseArrays")
	private SortedMap<String, String> selectedItem = new TreeMap<String, String>();
	private final int RESULT_CHOICE_PART = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.model_choice_proud_part_pop_window);
		listView = (ListView) findViewById(R.id.listView_model_choice_proud_part);  
		
		findViewById(R.id.btn_model_choiceProudPart_submit).setOnTouchListener(this);
		findViewById(R.id.btn_model_choiceProudPart_submit).setOnClickListener(this);
		
		// 传入的List数据
		// ListMap --MapItem
		// "name" , 名称
		// "isChecked", Boolean
		try {
			String partString = getIntent().getStringExtra("parts");
			JSONObject jo = new JSONObject(partString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			// Expects a JSON object whose data array lists parts with id, name and isChecked; a
			// parse failure is swallowed and leaves an empty, unbound list.
			data = (List<Map<String, Object>>)map.get("data");
			
			// 第一项默认加入selectedItem，不加到列表中
			selectedItem.put(data.get(0).get("id").toString(), data.get(0).get("name").toString());
			data.remove(0);
			for (Map<String, Object> item : data) {
				// Turns isChecked into a Boolean so that the equals(true) checks in the binder and
				// in onItemClick work whether the value arrived as a boolean or as text.
				boolean checked = "true".equalsIgnoreCase(String.valueOf(item.get("isChecked")));
				item.put("isChecked", checked);
				if (checked) {
					selectedItem.put(item.get("id").toString(), item.get("name").toString());
				}
			}
			
			adapter = new SimpleAdapter(this, 
					data, R.layout.model_choice_proud_part_item, 
					new String[]{"id", "name", "isChecked"}, 
					new int[]{ R.id.textView_model_choice_proud_item_value, R.id.textView_model_choice_proud_item_text, R.id.imageView_model_choice_proud_item_check});
			
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
	
				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
	
					boolean isBind = false;
					// SimpleAdapter binds columns in the from/to order above, so the id and name
					// texts are already set when the check image is bound and can be read back
					// from the same row.
					if (view.getId() == R.id.imageView_model_choice_proud_item_check) {
	
						if (data.equals(true)) {
							((ImageView)view).setImageResource(R.drawable.btn_radio_on);
							
							View parent = (View)view.getParent();
							TextView txtValue = (TextView)parent.findViewById(R.id.textView_model_choice_proud_item_value);
							String id = txtValue.getText().toString();
							TextView txtText = (TextView)parent.findViewById(R.id.textView_model_choice_proud_item_text);
							String text = txtText.getText().toString();
							selectedItem.put(id, text);
						} else {
							((ImageView)view).setImageResource(R.drawable.btn_radio_off);
							View parent = (View)view.getParent();
							TextView txtValue = (TextView)parent.findViewById(R.id.textView_model_choice_proud_item_value);
							String id = txtValue.getText().toString();
							selectedItem.remove(id);
						}
						// Returning false for the two text views lets SimpleAdapter set their text
						// itself.
						isBind = true;
					}
					return isBind;
				}
			});
		}
		catch(JSONException e) {
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View v,
			int position, long rowId) {

		Object isChecked = data.get(position).get("isChecked");
		ImageView imageView = (ImageView) v.findViewById(R.id.imageView_model_choice_proud_item_check);
		
		// Only flips the flag and the icon; selectedItem changes later, when notifyDataSetChanged
		// makes the binder run again.
		if (isChecked.equals(true)) {
			data.get(position).put("isChecked", false);
			imageView.setImageResource(R.drawable.btn_radio_off);
		}
		else {
			// Four entries means the hidden first part plus three user picks, which is the
			// three-item limit named in the toast.
			if (this.selectedItem.size() == 4) {

				Toast.makeText(this, "限定3项", Toast.LENGTH_SHORT).show();
			}
			else {
				data.get(position).put("isChecked", true);
				imageView.setImageResource(R.drawable.btn_radio_on);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		int id = v.getId();
		if (id == R.id.btn_model_choiceProudPart_submit) {
			
			final int action = event.getAction();
			
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.color.model_btn_choice_part_unfocusbg);
			}
			
			if (action == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.color.model_btn_choice_part_focusbg);
			}
		}
		
		// Returning false lets the click still reach onClick.
		return false;
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.btn_model_choiceProudPart_submit) {

			// Result code 3 with selectedItems is set only when something is selected; otherwise
			// the screen closes without setting a result.
			if(this.selectedItem.size() > 0) {
				JSONObject jo = new JSONObject(this.selectedItem);
				
				Intent intent = this.getIntent();
				intent.putExtra("selectedItems", jo.toString());
				this.setResult(RESULT_CHOICE_PART, intent);
			}
			finish();
		}
	}
}
