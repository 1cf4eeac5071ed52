/*
 * Lets the user view and edit three hour values (g1, g2, g3) for one date in the Camp table and
 * returns the change to the caller. onCreate reads the year, month and day extras. initData then
 * runs isTheDayHasData, which appends every matching row to currentDayList and leaves the last
 * row's values in g1_input to g3_input, and fills the three inputs from the first row. On submit,
 * onClick validates the inputs and saves them by update or insert. It then finishes with result
 * code 2, carrying both the previous and the new values.
 */
package com.valvatra.newfoxlife;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatra.newfoxlife.msgdb.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordDetailDialogActivity extends Activity implements View.OnClickListener{
	/**
	 * Filled only by isTheDayHasData, which appends without clearing, so each call adds the day's
	 * rows again; every reader looks only at index 0.
	 */
	List<Map<String, String>> currentDayList = new ArrayList<Map<String, String>>();
	private DBHelper dbHelper;
	private SQLiteDatabase db; 
	
	Map<String,String> desMap;
	private ImageButton submitBtn;
	private EditText edt_G1,edt_G2,edt_G3;
	private TextView monthNum,dateNum;
	private String g1_input, g2_input, g3_input;// 用于从数据库中读取字段
	private String currYear, currMonth, clickDate;
	private float g1Float,g2Float,g3Float,floatAll;
	private String titleMonth,titleYear, titleDate;
	private String edt_G1_str,edt_G2_str,edt_G3_str;
	private String g1_input_old,g2_input_old,g3_input_old;
	private String g1String,g2String,g3String;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorddetaildialog_activity);
		// These three strings are used unchanged both as the query keys and as the saved row's
		// year, month and day, and each is null if the caller omits that extra.
		titleYear = getIntent().getStringExtra("currYear");// 年份
		titleMonth = getIntent().getStringExtra("currMonth");// 月份
		titleDate = getIntent().getStringExtra("clickDate"); // 日期
		init();
		initData();
	}

	private void init() {
		monthNum = (TextView)findViewById(R.id.month_num_dialog);
		dateNum = (TextView)findViewById(R.id.date_num_dialog);
		edt_G1 = (EditText)findViewById(R.id.g1_input);
		edt_G2 = (EditText)findViewById(R.id.g2_input);
		edt_G3 = (EditText)findViewById(R.id.g3_input);
		submitBtn = (ImageButton)findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);
	}

	private void initData() {
		monthNum.setText(titleMonth);
		dateNum.setText(titleDate);
		
		isTheDayHasData(titleYear, titleMonth, titleDate); // 判断该天有无数据
		
		// With no stored row for the date the inputs keep their layout defaults.
		if(currentDayList.size() > 0){
			edt_G1_str = currentDayList.get(0).get("g1");
			edt_G2_str = currentDayList.get(0).get("g2");
			edt_G3_str = currentDayList.get(0).get("g3");
			edt_G1.setText(edt_G1_str);
			edt_G2.setText(edt_G2_str);
			edt_G3.setText(edt_G3_str);
		}
		
	}
	/**
	 * 传入的参数依次为年、月、日
	 * **/
	private void isTheDayHasData(String year, String month, String day) {
		dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();
		// 找到记录集中指定年月日的记录
		Cursor cursor = db.rawQuery("select * from Camp where year=? and month=? and day=?", new String[] { year, month, day });
		while (cursor.moveToNext()) {

			desMap = new HashMap<String, String>();
			// Columns are read by position, so the Camp table must hold year, month, day, g1, g2
			// and g3 at positions 1 to 6; the fields are overwritten per row, so after the loop
			// they hold the last matching row, which onClick sends as the old values.
			currYear = cursor.getString(1);
			currMonth = cursor.getString(2);
			clickDate = cursor.getString(3);
			g1_input = cursor.getString(4);
			g2_input = cursor.getString(5);
			g3_input = cursor.getString(6);
			desMap.put("year", currYear);
			desMap.put("month", currMonth);
			desMap.put("day", clickDate);
			desMap.put("g1", g1_input);
			desMap.put("g2", g2_input);
			desMap.put("g3", g3_input);
			currentDayList.add(desMap);
		}
		// The database is closed here, so onClick opens a new DBHelper when it updates.
		cursor.close();
		db.close();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
			
			// Empty fields count as 0, while text such as "abc" throws, shows the invalid-time
			// toast and breaks out without saving.
			try {
			if (!edt_G1.getText().toString().equals("") && !edt_G1.getText().toString().equals(null)) {
				g1Float = Float.parseFloat(edt_G1.getText().toString());
			}else{
				g1Float = 0f;
			}
			
			if(!edt_G2.getText().toString().equals("") && !edt_G2.getText().toString().equals(null)){
				g2Float = Float.parseFloat(edt_G2.getText().toString());
			}else{
				g2Float = 0f;
			}
			
			if(!edt_G3.getText().toString().equals("") && !edt_G3.getText().toString().equals(null)){				
				g3Float = Float.parseFloat(edt_G3.getText().toString());
			}else{
				g3Float = 0f;
			}
			} catch (NumberFormatException e) {
				Toast.makeText(this, "加班时间不合法！", Toast.LENGTH_SHORT).show();
				break;
			}
			
			floatAll = g1Float + g2Float + g3Float;
			
			// Each value and their sum must be at most 24: 3, 4.5 and empty give 7.5 and pass,
			// while 10, 10 and 5 give 25 and are rejected with the toast, leaving the dialog open.
			if(g1Float > 24 || g2Float > 24 || g3Float > 24 || floatAll > 24){
				Toast.makeText(this, "加班时间不合法！", Toast.LENGTH_SHORT).show();
			}else{
				
				// The saved strings are the text as typed, not the parsed floats, so "3.0" is
				// stored as "3.0" and an empty field becomes "0".
				if (!edt_G1.getText().toString().equals("") && !edt_G1.getText().toString().equals(null)) {
					g1String = edt_G1.getText().toString();
				}else{
					g1String = "0";
				}
				
				if(!edt_G2.getText().toString().equals("") && !edt_G2.getText().toString().equals(null)){
					g2String = edt_G2.getText().toString();
				}else{
					g2String = "0";
				}
				
				if(!edt_G3.getText().toString().equals("") && !edt_G3.getText().toString().equals(null)){				
					g3String = edt_G3.getText().toString();
				}else{
					g3String = "0";
				}
				
				ContentValues values = new ContentValues();
				values.put("year", titleYear);
				values.put("month", titleMonth);
				values.put("day", titleDate);
				values.put("g1", g1String);
				values.put("g2", g2String);
				values.put("g3", g3String);
				
				// Queried again so that the branch below sees the rows stored for the date right
				// now.
				isTheDayHasData(titleYear, titleMonth, titleDate); // 判断该天有无数据
				
				Intent intent = new Intent();
				
				// Updates when the first stored row has any non-null value, otherwise inserts
				// through DBHelper.insert; the old extras are the previously stored values or "0"
				// for a new day, so the receiver sees both before and after.
				if (currentDayList.size() > 0 && (currentDayList.get(0).get("g1") != null || currentDayList.get(0).get("g2") != null || currentDayList.get(0).get("g3") != null)) {
					dbHelper = new DBHelper(this);
					db = dbHelper.getWritableDatabase();
					db.update("Camp", values, "year=? AND month=? AND day=?", new String[] {titleYear, titleMonth, titleDate }); // 更新数据
					db.close();
					
					intent.putExtra("g1_old", g1_input);
					intent.putExtra("g2_old", g2_input);
					intent.putExtra("g3_old", g3_input);
					
				} else{
					dbHelper = new DBHelper(this);
					dbHelper.insert(values);
					
					intent.putExtra("g1_old", "0");
					intent.putExtra("g2_old", "0");
					intent.putExtra("g3_old", "0");
				}
				
				intent.putExtra("g1", g1String);
				intent.putExtra("g2", g2String);
				intent.putExtra("g3", g3String);
				// Reached only after a save, so the caller gets result code 2 only for accepted
				// values.
				setResult(2,intent);
				finish();
			}
			break;

		}
		
	}
}
