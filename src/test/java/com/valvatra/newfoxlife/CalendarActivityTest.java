/*
 * Opens the overtime calendar from the tools screen, pages back one month and forward two, then
 * records a day through RecordDetailDialogActivity and edits the record. Each dialog is started
 * for a result, built from the captured intent, and its result is handed back to the calendar by
 * hand; the calendar then updates the day cell and the totals. Finally the Camp table in the
 * DBHelper database is read directly, to check that the edit replaced the row rather than adding
 * one.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valvatra.newfoxlife.msgdb.DBHelper;
import com.valvatra.newfoxlife.ui.mine.MineToolActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The overtime calendar of Mine → tools: months, a day's three values, saving and editing them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	/**
	 * Calendar months count from 0, so 1 is added: month index 0 prints as "1月", followed by a
	 * tab.
	 */
	private static String header(Calendar month) {
		return month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月\t";
	}

	/**
	 * Day cells are strings starting with the day and a dot; the dot keeps "1" from matching "15".
	 * The first match wins, and a missing day fails the test.
	 */
	private static int cellOf(GridView grid, String day) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String cell = (String) grid.getAdapter().getItem(i);
			if (cell.startsWith(day + ".")) {
				return i;
			}
		}
		throw new AssertionError("no cell for day " + day);
	}

	/**
	 * Set by open and read by save, so the result goes back to the calendar paired with the same
	 * intent.
	 */
	private ShadowActivity.IntentForResult opened;

	/** Taps the day and shows the record dialog it opens. */
	private RecordDetailDialogActivity open(CalendarActivity calendar, int cell) {
		((GridView) calendar.findViewById(R.id.gridview)).performItemClick(null, cell, cell);
		// This takes the started intent off the shadow's queue, so each open sees only its own
		// dialog.
		opened = shadowOf(calendar).getNextStartedActivityForResult();
		return Robolectric.buildActivity(RecordDetailDialogActivity.class, opened.intent).setup().get();
	}

	/** Fills the dialog's three values, saves, and hands the result back to the calendar. */
	private void save(CalendarActivity calendar, RecordDetailDialogActivity dialog, String g1, String g2, String g3) {
		((EditText) dialog.findViewById(R.id.g1_input)).setText(g1);
		((EditText) dialog.findViewById(R.id.g2_input)).setText(g2);
		((EditText) dialog.findViewById(R.id.g3_input)).setText(g3);
		// Submitting must finish the dialog; its result code and intent are then passed to the
		// calendar's onActivityResult by hand.
		dialog.findViewById(R.id.submit_btn).performClick();
		assertTrue(dialog.isFinishing());
		shadowOf(calendar).receiveResult(opened.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void recordADayThenEditIt() {
		MineToolActivity tools = Robolectric.buildActivity(MineToolActivity.class).setup().get();
		tools.findViewById(R.id.linearLayout_mine_tool_clander).performClick();
		CalendarActivity calendar = (CalendarActivity) FoxTestSupport.followStarted(tools);
		TextView month = calendar.findViewById(R.id.tv_month);
		Calendar now = Calendar.getInstance();
		assertEquals(header(now), month.getText().toString());

		calendar.findViewById(R.id.btn_prev_month).performClick();
		// Pinning the copy to day 1 keeps the month arithmetic independent of today's day of the
		// month.
		Calendar prev = (Calendar) now.clone();
		prev.set(Calendar.DAY_OF_MONTH, 1);
		prev.add(Calendar.MONTH, -1);
		assertEquals(header(prev), month.getText().toString());
		calendar.findViewById(R.id.btn_next_month).performClick();
		calendar.findViewById(R.id.btn_next_month).performClick();
		Calendar next = (Calendar) prev.clone();
		// One step back and two forward leave the calendar one month after the current one.
		next.add(Calendar.MONTH, 2);
		assertEquals(header(next), month.getText().toString());

		GridView grid = calendar.findViewById(R.id.gridview);
		// Day 15 exists in every month, so the lookup never depends on month length.
		int cell = cellOf(grid, "15");
		RecordDetailDialogActivity dialog = open(calendar, cell);
		// The dialog shows the month the calendar is on, numbered from 1.
		assertEquals((next.get(Calendar.MONTH) + 1) + "", text(dialog, R.id.month_num_dialog));
		assertEquals("15", text(dialog, R.id.date_num_dialog));
		save(calendar, dialog, "2", "1.5", "3");
		ListAdapter days = grid.getAdapter();
		// After a save, the cell's item text for day 15 becomes "15.1".
		assertEquals("15.1", days.getItem(cell));
		// The cell's view lists the day and then the three saved values, one per line.
		assertTrue(FoxTestSupport.texts(days.getView(cell, null, grid)).startsWith("15\n2\n1.5\n3\n"));
		// The totals show the values as decimals followed by 小时, so 2 reads "2.0小时".
		assertEquals("2.0小时", text(calendar, R.id.g1_tv));
		assertEquals("1.5小时", text(calendar, R.id.g2_tv));

		// Reopening shows the saved values; saving again replaces them in the same row.
		RecordDetailDialogActivity reopened = open(calendar, cell);
		assertEquals("2", text(reopened, R.id.g1_input));
		assertEquals("1.5", text(reopened, R.id.g2_input));
		assertEquals("3", text(reopened, R.id.g3_input));
		// An empty second value is shown as 0.0 and stored as 0.
		save(calendar, reopened, "4", "", "3");
		assertEquals("4.0小时", text(calendar, R.id.g1_tv));
		assertEquals("0.0小时", text(calendar, R.id.g2_tv));
		assertEquals("3.0小时", text(calendar, R.id.g3_tv));

		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor rows = db.rawQuery("select g1, g2, g3 from Camp where year=? and month=? and day=?", new String[] {
				next.get(Calendar.YEAR) + "", (next.get(Calendar.MONTH) + 1) + "", "15" });
		// Exactly one row for the day shows that the second save replaced the first instead of
		// adding a row.
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("4|0|3", rows.getString(0) + "|" + rows.getString(1) + "|" + rows.getString(2));
		rows.close();
		db.close();
	}
}
