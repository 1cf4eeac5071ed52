package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvatra.newfoxlife.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The month grid of the overtime calendar, seven columns from Sunday to Saturday. The shown month
 * is today's month moved by jumpYear years and jumpMonth months. Cells before the 1st and after
 * the last day are blank and cannot be clicked. A day with a Camp row (desList) is marked as
 * recorded: its non-zero g1, g2 and g3 hours show under the day number in their colours. Today
 * gets the current_day_bgc background.
 */
public class CalendarAdapter extends BaseAdapter {
	private Context context;
	private Resources res;
	private int year_c;
	private int month_c;
	private int day_c;
	private int showYear;
	private int showMonth;
	private int firstCell;// 1号所在的格子
	private int daysOfMonth;
	// One entry per cell: "day.1" for a recorded day, "day.0" for one without a record, "" for a
	// blank cell.
	private String[] dayNumber;
	// The Camp row of each recorded day of the shown month, by unpadded day.
	private Map<String, Map<String, String>> dayRecords = new HashMap<String, Map<String, String>>();

	public CalendarAdapter(Context context, Resources res, int jumpMonth,
			int jumpYear, int year_c, int month_c, int day_c,
			List<Map<String, String>> desList) {
		this.context = context;
		this.res = res;
		this.year_c = year_c;
		this.month_c = month_c;
		this.day_c = day_c;

		// Calendar is lenient, so month 0 or 13 rolls into the year before or after.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year_c + jumpYear, month_c - 1 + jumpMonth, 1);
		showYear = cal.get(Calendar.YEAR);
		showMonth = cal.get(Calendar.MONTH) + 1;
		firstCell = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		daysOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Whole weeks only: blanks fill the last row.
		int cells = (firstCell + daysOfMonth + 6) / 7 * 7;
		dayNumber = new String[cells];
		setRecords(desList);
	}

	/**
	 * Takes the reloaded Camp rows and redraws the grid.
	 */
	public void setDataChange(List<Map<String, String>> desList) {
		setRecords(desList);
		notifyDataSetChanged();
	}

	private void setRecords(List<Map<String, String>> desList) {
		dayRecords.clear();
		// A later row for the same day wins: the caller appends the reloaded rows after the old
		// ones.
		for (Map<String, String> item : desList) {
			if ((showYear + "").equals(item.get("year"))
					&& (showMonth + "").equals(item.get("month"))) {
				dayRecords.put(item.get("day"), item);
			}
		}
		for (int i = 0; i < dayNumber.length; i++) {
			int day = i - firstCell + 1;
			if (day < 1 || day > daysOfMonth) {
				dayNumber[i] = "";
			} else {
				dayNumber[i] = day + "." + (dayRecords.containsKey(day + "") ? "1" : "0");
			}
		}
	}

	public String getShowYear() {
		return showYear + "";
	}

	public String getShowMonth() {
		return showMonth + "";
	}

	/**
	 * The cell's entry, "day.flag": the text before the last "." is the day of the shown month,
	 * the flag is 1 when the day has a record.
	 */
	public String getDateByClickItem(int position) {
		return dayNumber[position];
	}

	@Override
	public int getCount() {
		return dayNumber.length;
	}

	@Override
	public Object getItem(int position) {
		return dayNumber[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	// Blank cells are not days, so they take no clicks.
	@Override
	public boolean isEnabled(int position) {
		return dayNumber[position].length() > 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item, null);
			holder = new Holder();
			holder.dayTV = (TextView) convertView.findViewById(R.id.tvtext);
			holder.g1TV = (TextView) convertView.findViewById(R.id.g1_item);
			holder.g2TV = (TextView) convertView.findViewById(R.id.g2_item);
			holder.g3TV = (TextView) convertView.findViewById(R.id.g3_item);
			holder.g1TV.setTextColor(res.getColor(R.color.g1_color));
			holder.g2TV.setTextColor(res.getColor(R.color.g2_color));
			holder.g3TV.setTextColor(res.getColor(R.color.g3_color));
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		String cell = dayNumber[position];
		String day = cell.length() > 0 ? cell.substring(0, cell.lastIndexOf(".")) : "";
		holder.dayTV.setText(day);

		Map<String, String> record = dayRecords.get(day);
		if (cell.length() > 0 && record != null) {
			holder.g1TV.setText(hours(record.get("g1")));
			holder.g2TV.setText(hours(record.get("g2")));
			holder.g3TV.setText(hours(record.get("g3")));
		} else {
			holder.g1TV.setText("");
			holder.g2TV.setText("");
			holder.g3TV.setText("");
		}

		if (showYear == year_c && showMonth == month_c && (day_c + "").equals(day)) {
			convertView.setBackgroundResource(R.drawable.current_day_bgc);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	// Zero or empty hours show nothing; others show as entered.
	private String hours(String value) {
		if (value == null || value.trim().equals("") || Float.parseFloat(value.trim()) == 0)
			return "";
		return value.trim();
	}

	private class Holder {
		TextView dayTV;
		TextView g1TV;
		TextView g2TV;
		TextView g3TV;
	}
}
