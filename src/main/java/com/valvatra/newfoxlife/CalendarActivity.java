/*
 * Shows a month calendar of daily records kept in the local Camp table, with three hour totals for
 * the shown month. All rows fill desList for the calendar adapter, and the rows of the shown month
 * fill currMonthList, which getSum totals into allG1 to allG3. Tapping a day opens a detail
 * screen; its result adjusts the totals by difference and reloads desList. The month buttons move
 * currentMonth and currentYear for the database query and jumpMonth for the adapter, then rebuild
 * the adapter and the totals.
 */
package com.valvatra.newfoxlife;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvatra.newfoxlife.adpter.CalendarAdapter;
import com.valvatra.newfoxlife.msgdb.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarActivity extends Activity implements View.OnClickListener
{
	private CalendarAdapter calV = null;
	private GridView gridView = null;
	private TextView topText = null;
	private ImageButton btnReturn;
	
	/**
	 * Each field holds the last row copied by getData or getCurrentMonthData; a grid tap then
	 * overwrites clickDate, currMonth and currYear with the tapped day.
	 */
	private String g1_input;
	private String g2_input;
	private String g3_input;
	private String currYear;
	private String currMonth;
	private String clickDate;
	
	private LinearLayout lastMonth; // 用于切换上个月的按钮
	private LinearLayout nextMonth; // 用于切换下个月的按钮
	/**
	 * jumpMonth is the offset of the shown month from today's month, passed to every new
	 * CalendarAdapter.
	 */
	private int jumpMonth = 0; // 每次日历上月份切换加/减的值默认为0
	private int jumpYear = 0; // 每次日历上年份切换加/减的值默认为0
	
	private int year_c = 0; // 当前日期的年份
	private int month_c = 0; // 当前日期的月份
	private int day_c = 0; // 当前日期的日
	private String currentDate = ""; // 当前日期
	
	/**
	 * The shown month kept as numbers for the database query, separate from the adapter's offset.
	 */
	private int currentMonth = 0;
	private int currentYear = 0;
	
	/**
	 * Hour totals of the shown month, set by getSum and adjusted in onActivityResult.
	 */
	private float allG1 = 0;
	private float allG2 = 0;
	private float allG3 = 0;
	
	private TextView textG1;
	private TextView textG2;
	private TextView textG3;
	
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	
	Map<String, String> desMap;
	/**
	 * desList holds every row of the table and currMonthList holds the rows of the shown month;
	 * both are appended to, so callers clear them before reloading.
	 */
	List<Map<String, String>> desList= new ArrayList<Map<String, String>>();
	List<Map<String, String>> currMonthList = new ArrayList<Map<String, String>>();
	List<Map<String, String>> currentDayList = new ArrayList<Map<String, String>>();
	
	int gvFlag = 0;

	public CalendarActivity()
	{
		Date date = new Date();
		// The pattern has no zero padding, so the split parts parse directly as year, month 1–12
		// and day 1–31.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		
		currentDate = sdf.format(date); // 当前日期
		year_c = Integer.parseInt(currentDate.split("-")[0]);
		currentYear = year_c;
		month_c = Integer.parseInt(currentDate.split("-")[1]);
		currentMonth = month_c;
		day_c = Integer.parseInt(currentDate.split("-")[2]);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar);
		// The order matters: init writes allG1 to allG3 into the views, so the data load and
		// getSum must run first.
		getData();
		getCurrentMonthData(currentYear + "", currentMonth + "");
		getSum();
		init();
	}
	
	private void getData()
	{
		dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();
		// Columns 1 to 6 are read as year, month, day, g1, g2, g3; column 0 is skipped.
		Cursor cursor = db.rawQuery("select * from Camp", null);
		while(cursor.moveToNext())
		{
			desMap = new HashMap<String, String>();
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
			desList.add(desMap);
		}
		cursor.close();
		db.close();
	}
	
	private void getCurrentMonthData(String year, String month)
	{
		dbHelper = new DBHelper(this);
		db = dbHelper.getWritableDatabase();
		// Year and month are bound as text, so they match only rows stored without zero padding,
		// such as "3", matching what currentMonth + "" produces.
		Cursor cursor = db.rawQuery("select * from Camp where year=? and month=?",new String[]{ year, month });
		while(cursor.moveToNext())
		{
			desMap = new HashMap<String, String>();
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
			currMonthList.add(desMap);
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Example: rows of the shown month with g1 values "2" and " 1.5 " give allG1 = 3.5; a blank
	 * value is skipped, and non-numeric text makes Float.parseFloat throw.
	 */
	private void getSum()
	{
		allG1 = 0;
		allG2 = 0;
		allG3 = 0;
		for(Map<String, String> item : currMonthList)
		{
			if(item.get("year").equals(currYear) && item.get("month").equals(currMonth))
			{
				if(!(item.get("g1").trim().equals(null)) && !item.get("g1").trim().equals(""))
				{
					allG1 += Float.parseFloat(item.get("g1").trim());
				}
				if(!(item.get("g2").trim().equals(null)) && !item.get("g2").trim().equals(""))
				{
					allG2 += Float.parseFloat(item.get("g2").trim());
				}
				if(!(item.get("g3").trim().equals(null)) && !item.get("g3").trim().equals(""))
				{
					allG3 += Float.parseFloat(item.get("g3").trim());
				}
			}
		}
	}

	// 初始化
	private void init()
	{
		btnReturn = (ImageButton) findViewById(R.id.return_button);
		btnReturn.setOnClickListener(this);
		// addGridView must run before setAdapter because it assigns gridView, and
		// addTextToTopTextView reads calV, so the adapter is built first.
		calV = new CalendarAdapter(this, getResources(), jumpMonth, jumpYear, year_c, month_c, day_c, desList);
		addGridView();
		gridView.setAdapter(calV);
		topText = (TextView) findViewById(R.id.tv_month);
		addTextToTopTextView(topText);
		textG1 = (TextView) findViewById(R.id.g1_tv);
		textG1.setText(allG1 + "小时");
		textG2 = (TextView) findViewById(R.id.g2_tv);
		textG2.setText(allG2 + "小时");
		textG3 = (TextView) findViewById(R.id.g3_tv);
		textG3.setText(allG3 + "小时");
		lastMonth = (LinearLayout) this.findViewById(R.id.btn_prev_month);
		lastMonth.setOnClickListener(this);
		nextMonth = (LinearLayout) this.findViewById(R.id.btn_next_month);
		nextMonth.setOnClickListener(this);
	}

	// 添加头部X年X月 显示
	public void addTextToTopTextView(TextView view)
	{

		StringBuffer textDate = new StringBuffer();
		// The header reads the year and month from the adapter, so it must be refreshed after
		// every new adapter is set.
		textDate.append(calV.getShowYear()).append("年")
				.append(calV.getShowMonth()).append("月").append("\t");
		view.setText(textDate);
		view.setTextColor(Color.WHITE);
		view.setTypeface(Typeface.DEFAULT_BOLD);
	}

	// 日历 gridview中的每一个item事件
	private void addGridView()
	{
		gridView = (GridView) findViewById(R.id.gridview);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3)
			{
				// 点击任何一个item,得到这个item的日期
				String clickPosition = calV.getDateByClickItem(position);
				
				// The part before the last "." is kept as the day; a value with no "." makes
				// substring throw.
				clickDate = clickPosition.substring(0, clickPosition.lastIndexOf("."));
				currMonth = calV.getShowMonth();
				currYear = calV.getShowYear();
				
				Intent intent = new Intent();
				intent.setClass(CalendarActivity.this, RecordDetailDialogActivity.class);
				intent.putExtra("clickDate", clickDate);
				intent.putExtra("currMonth", currMonth);
				intent.putExtra("currYear", currYear);
				// Request code 1 is the one onActivityResult checks before reloading desList.
				startActivityForResult(intent, 1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(data != null)
		{
			// Each gN extra is added and the matching gN_old extra is subtracted, so an edited day
			// replaces its old value in the total. For example, old 2 and new 3.5 add 1.5. The old
			// value is subtracted even when the new one is empty, so a cleared day leaves the total.
			// All six extras must be present, since a missing one makes getStringExtra return null.
			if(!data.getStringExtra("g1").equals(""))
			{
				allG1 += Float.parseFloat(data.getStringExtra("g1").trim());
			}
			if(!data.getStringExtra("g1_old").equals(""))
			{
				allG1 -= Float.parseFloat(data.getStringExtra("g1_old").trim());
			}
			
			if(!data.getStringExtra("g2").equals(""))
			{
				allG2 += Float.parseFloat(data.getStringExtra("g2").trim());
			}
			if(!data.getStringExtra("g2_old").equals(""))
			{
				allG2 -= Float.parseFloat(data.getStringExtra("g2_old").trim());
			}
			
			if(!data.getStringExtra("g3").equals(""))
			{
				allG3 += Float.parseFloat(data.getStringExtra("g3").trim());
			}
			if(!data.getStringExtra("g3_old").equals(""))
			{
				allG3 -= Float.parseFloat(data.getStringExtra("g3_old").trim());
			}
			
			setAllData();
		}
		
		// Only result code 2 from request 1 reloads all rows and passes them to the adapter so the
		// grid shows the edited day, while the totals above come from the returned extras and not
		// from a new query.
		if(requestCode == 1 && resultCode == 2)
		{
			desList.clear();
			getData();
			calV.setDataChange(desList);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{	
		case R.id.return_button:
			finish();
			break;
			
		case R.id.btn_prev_month:
			// addGridView looks up the grid again and reattaches the tap listener before the new
			// adapter is set.
			addGridView();
			jumpMonth--; // 上一个月
			currMonthList.clear();
			
			currentMonth--;
			// Wraps from January back to December of the previous year; for example, month 1 minus
			// 1 gives 0, which becomes 12 with currentYear reduced by one.
			if(currentMonth ==0)
			{
				currentMonth = 12;
				currentYear --;
			}
			// currMonthList was cleared above, so it holds only the new month's rows before getSum
			// totals them.
			getCurrentMonthData(currentYear + "", currentMonth + "");
			
			getSum();
			
			setAllData();
			// A fresh adapter is built with the new jumpMonth; desList is reused unchanged because
			// it already holds every row.
			calV = new CalendarAdapter(this, getResources(), jumpMonth, jumpYear, year_c, month_c, 
					day_c, desList);
			gridView.setAdapter(calV);
			gvFlag++;
			addTextToTopTextView(topText);
			
			break;
			
		case R.id.btn_next_month:
			addGridView();
			jumpMonth++; // 下一个月
			currMonthList.clear();
			
			currentMonth++;
			// Wraps from December to January of the next year; month 12 plus 1 gives 13, which
			// becomes 1 with currentYear increased by one.
			if(currentMonth == 13)
			{
				currentMonth = 1;
				currentYear ++;
			}
			
			getCurrentMonthData(currentYear + "", currentMonth + "");
			getSum();
			
			setAllData();
			calV = new CalendarAdapter(this, getResources(),jumpMonth,
					jumpYear, year_c, month_c, 
					day_c, desList);
			gridView.setAdapter(calV);
			addTextToTopTextView(topText);
			gvFlag++;

			break;
			
		}
	}
	
	/**
	 * Float concatenation prints one decimal at least, so a zero total shows as "0.0小时".
	 */
	public void setAllData()
	{
		textG1.setText(allG1 + "小时");
		textG2.setText(allG2 + "小时");
		textG3.setText(allG3 + "小时");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
