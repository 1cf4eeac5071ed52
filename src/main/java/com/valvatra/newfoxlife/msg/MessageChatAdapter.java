/*
 * Binds FoxMsg rows for the chat list, inflating an incoming or outgoing layout by isIn and
 * filling the day label, time, text and avatar. Avatars load through HttpUtils on a shared
 * five-thread pool that is created on first use, shut down when the list view leaves its window,
 * and recreated by the next getView. The activity swaps data in with setDataChange, which also
 * scrolls to a chosen row, and isShowDate hides the day label on rows that share the previous
 * row's day.
 */
package com.valvatra.newfoxlife.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageChatAdapter extends BaseAdapter
{
 private List<FoxMsg> list;
 private Context context;
 LayoutInflater inflater;
 private ListView listView;
 /**
  * Avatar loader threads; null until getView needs them, and null again after the detach shutdown.
  */
 private ExecutorService pool = null;

 @SuppressLint("HandlerLeak")
 private Handler uiHandler = new Handler()
 {

  @Override
  public void handleMessage(Message msg)
  {
   
  }
 };
 

 public MessageChatAdapter(List<FoxMsg> list, Context context,
   ListView listView)
 {
  this.context = context;
  this.list = list;
  this.listView = listView;
  inflater = LayoutInflater.from(context);
  // Ties the pool's lifetime to the list view's window attachment.
  if (listView != null)
  {
   listView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
   {
    @Override
    public void onViewAttachedToWindow(View v)
    {
    }

    @Override
    public void onViewDetachedFromWindow(View v)
    {
     if (pool != null)
     {
      pool.shutdown();
      pool = null;
     }
    }
   });
  }
 }

 /**
  * 刷新数据
  * 
  * @param list
  */
 public void setDataChange(List<FoxMsg> list, int position)
 {
  // Keeps the caller's list object itself, then notifies and passes position to setSelection.
  this.list = list;
  this.notifyDataSetChanged();
  listView.setSelection(position);
 }

 @Override
 public int getCount()
 {
  return list.size();
 }

 @Override
 public Object getItem(int position)
 {
  return list.get(position);
 }

 @Override
 public long getItemId(int position)
 {
  return position;
 }

 @SuppressLint("SimpleDateFormat")
 @Override
 public View getView(final int position, View convertView, ViewGroup parent)
 {
  final FoxMsg map = list.get(position);
  // Each call inflates a fresh row and ignores convertView.
  View v = null;

  TextView date;
  TextView time;
  TextView msgTextView;
  ImageView headerImageView;
  // 当前消息为来信消息
  if (map.isIn())
  {

   v = inflater.inflate(
     R.layout.msg_tmp_message_chat_listview_input_item, null);
   date = (TextView) v
     .findViewById(R.id.message_chat_listView_input_show_date);
   time = (TextView) v.findViewById(R.id.message_chat_listView_input_date);
   msgTextView = (TextView) v
     .findViewById(R.id.message_chat_listView_input_msg);
   headerImageView = (ImageView) v
     .findViewById(R.id.message_chat_listView_input_header);
   // 设置头像
   if (pool == null)
   {
    pool = Executors.newFixedThreadPool(5);
   }
   // Both branches load the avatar from getFromLogo on the shared pool.
   new HttpUtils().repeatBindImageAsynLoadCache(pool,
     map.getFromLogo(), headerImageView, true, 120);
  }
  else
  // 发信
  {
   v = inflater.inflate(
     R.layout.msg_tmp_message_chat_listview_output_item, null);
   date = (TextView) v
     .findViewById(R.id.message_chat_listView_output_show_date);
   time = (TextView) v.findViewById(R.id.message_chat_listView_output_time);
   msgTextView = (TextView) v
     .findViewById(R.id.message_chat_listView_output_msg);
   headerImageView = (ImageView) v
     .findViewById(R.id.message_chat_listView_output_header);
   // 设置头像
   if (pool == null)
   {
    pool = Executors.newFixedThreadPool(5);
   }
   new HttpUtils().repeatBindImageAsynLoadCache(pool,
     map.getFromLogo(), headerImageView, true, 120);
  }
  // Only incoming rows open OthersDataActivity, with the sender id as the string extra "id"; taps
  // on outgoing avatars do nothing.
  headerImageView.setOnClickListener(new View.OnClickListener()
  {
   @Override
   public void onClick(View v)
   {
    // 获取资料
    if (map.isIn())
    {
     // 跳转
     Intent intent = new Intent(context, OthersDataActivity.class);
     intent.putExtra("id", map.getFromId() + "");
     context.startActivity(intent);

    }
   }
  });
  // 设置显示日期
  // 获取显示的日期
  String dateString = new SimpleDateFormat("yyyy-MM-dd")
    .format(new Date(Long.parseLong(map.getMsgDate())));
  // 获取当前日期
  String CurrString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
  // msgDate holds epoch milliseconds as text. The label is 今天 for today, and 昨天 when the yyyy-MM
  // prefix matches and the day is one less (day 14 against today 15). Otherwise it is the full
  // yyyy-MM-dd, so the last day of the previous month shows its full date.
  if (dateString.equals(CurrString))
  {
   date.setText("今天");
  }
  else
  {
   if (dateString.substring(0, 7).equals(CurrString.subSequence(0, 7)))
   {
    String msgDay = dateString.substring(8, 10);
    String todayDay = CurrString.substring(8, 10);
    if (Integer.parseInt(todayDay) == Integer.parseInt(msgDay) + 1)
    {
     date.setText("昨天");
    }
    else
    {
     date.setText(dateString);
    }
   }
   else
   {
    date.setText(dateString);
   }
  }
  // 设置日期是否显示
  if (isShowDate(position))
  {
   date.setVisibility(View.VISIBLE);
  }
  else
  {
   date.setVisibility(View.GONE);
  }
  // The time of day is always shown as HH:mm:ss.
  time.setText(""
    + new SimpleDateFormat("HH:mm:ss").format(new Date(Long.parseLong(map
      .getMsgDate()))));
  msgTextView.setText(map.getMsgContent());
  return v;
 }

 /**
  * 判断是否显示日期 如果当前位置的日期和前一个位置的日期不一样则显示
  * 
  * @param row
  */
 @SuppressLint("SimpleDateFormat")
 public boolean isShowDate(int row)
 {
  // Row 0 always shows its day label. Any other row shows it only when its yyyy-MM-dd differs from
  // the row above, so a run of same-day messages gets one label.
  String dateFormat = "yyyy-MM-dd";
  boolean showDate = true;
  if (row != 0)
  {
   // 当前行的日期
   // 获取当前的消息
   FoxMsg currFoxMsg = list.get(row);
   String strCurr = new SimpleDateFormat(dateFormat)
     .format(new Date(Long.parseLong(currFoxMsg.getMsgDate())));
   // 上一行的日期
   FoxMsg preFoxMsg = list.get(row - 1);
   String strPre = new SimpleDateFormat(dateFormat)
     .format(new Date(Long.parseLong(preFoxMsg.getMsgDate())));
   if (strCurr.equals(strPre))
   {
    showDate = false;
   }
  }
  return showDate;
 }
}
