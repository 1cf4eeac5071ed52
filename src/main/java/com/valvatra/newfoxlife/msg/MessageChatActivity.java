/*
 * Shows a one-to-one chat with the peer named in the launching intent's extras, reading stored
 * messages from MsgHelper in pages of 30 and handing them to MessageChatAdapter. Every list
 * refresh goes through the private handler: setData, executeRefurbish and the send-failure path
 * change list or loadPlace, then post HANDLER_FOR_SQLITE_DATA so the adapter updates on the main
 * thread and selects that row. Sending saves the message locally, shows it at once and transmits
 * it on a background thread; on a link failure it is stored as a FaildMsg and its row is removed.
 * onUpLoad prepends older pages until alreadyLoad reaches the count in recordCount, and a
 * user-info request made on open passes the returned user data to MsgHelper.updateUserInfo.
 */
package com.valvatra.newfoxlife.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.asmack.MsgType;
import com.brasavel.asmack.NetLinkFailedException;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FaildMsg;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;
import com.valvatra.newfoxlife.userControls.UpLoadMoreListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class MessageChatActivity extends BaseActivity implements View.OnClickListener, UpdateChatListener,
  UpLoadMoreListView.IUpLoadListener
{
 private ImageButton mReturn;
 private TextView mName;
 private UpLoadMoreListView mListView;
 private EditText mInput;
 private Button mExp, mSend;
 // Messages in display order, oldest first. setData(true) replaces this object, so the adapter
 // only sees the new list after setDataChange.
 private List<FoxMsg> list = new ArrayList<FoxMsg>();
 private MessageChatAdapter adapter;
 private MsgHelper helper;
 // Open account of the peer, from the "fromOpenAcount" extra; used for the paging queries, the
 // user-info request and as the send target.
 private String toOpenAcount;
 private String mNickName;
 // Peer id from the "fromId" extra, 0 if absent; stored as the recipient id of sent messages.
 private int toId;
 private String logoString;

 private String inputString;

 // 分页加载
 private int index = 1, pageSize = 30;

 // 已经加载的数量
 private int alreadyLoad = 0;

 // 定位
 private int loadPlace = 0;

 // Passed to every getMsgs call; onUpLoad compares its recordCount field with alreadyLoad to
 // decide whether another page exists.
 private MsgHelper.RecordCount recordCount;

 // 获取聊天用户的个人信息
 private int HANDLER_FOR_HTTP_PERSON_INFO = 0x77;

 // Posted whenever list or loadPlace has changed, to push them to the adapter.
 private int HANDLER_FOR_SQLITE_DATA = 0x99;

 // Posted by MyRunnable from its background thread when sending fails.
 private int HANDLER_FOR_SEND_MESSAGE_FAILED = 0x88;

 @Override
 protected void onResume()
 {
  // Registers this screen as the app manager's UpdateChatListener, so executeRefurbish can be
  // driven from outside while the screen is in front.
  NewFoxAppManager.getInstance().setUpdateChatListener(this);
  super.onResume();
 }

 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  // Extras are read first because setData and requestUserInfo below depend on toOpenAcount.
  this.toOpenAcount = getIntent().getStringExtra("fromOpenAcount");
  mNickName = getIntent().getStringExtra("nickName");
  logoString = getIntent().getStringExtra("logo");
  toId = getIntent().getIntExtra("fromId", 0);

  super.onCreate(savedInstanceState);
  // Must come before setContentView, because Android rejects window features requested after
  // content is set.
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  NewFoxAppManager.getInstance().addActivity(this);
  setContentView(R.layout.msg_message_chat_activity);

  mReturn = (ImageButton) findViewById(R.id.message_chat_activity_reutrn_imageButton);
  mReturn.setOnClickListener(this);

  mName = (TextView) findViewById(R.id.message_chat_activity_name_textView);
  // A literal "null" string is treated like a missing nickname.
  if (mNickName != null && !mNickName.equals("null"))
  {
   mName.setText(mNickName);
  }
  else
  {
   mName.setText("");
  }

  // 下拉刷新
  mListView = (UpLoadMoreListView) findViewById(R.id.message_chat_activity_listview);
  // The adapter starts on the empty list; setData supplies the loaded one through the handler.
  adapter = new MessageChatAdapter(list, this, mListView);
  mListView.setAdapter(adapter);
  mListView.setInterface(this);

  mInput = (EditText) findViewById(R.id.message_chat_activity_text);
  mInput.setOnClickListener(this);
  mExp = (Button) findViewById(R.id.message_chat_activity__btexp);
  mExp.setOnClickListener(this);
  mSend = (Button) findViewById(R.id.message_chat_activity_btsend);
  mSend.setOnClickListener(this);

  mInput.addTextChangedListener(new TextWatcher()
  {

   @Override
   public void onTextChanged(CharSequence s, int start, int before,
     int count)
   {

    // Swaps the send button background: the hover image while the box is empty, the normal image
    // once it has text.
    inputString = mInput.getText().toString();
    if (inputString.equals(""))
    {
     mSend
       .setBackgroundResource(R.drawable.message_chat_send_button_background_img_hover);
    }
    else if (!inputString.equals(""))
    {
     mSend
       .setBackgroundResource(R.drawable.message_chat_send_button_background_img_normal);
    }
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count,
     int after)
   {

   }

   @Override
   public void afterTextChanged(Editable s)
   {

  }
  });

  helper = new MsgHelper(this);
  // RecordCount is an inner class of MsgHelper, so it is created through this helper instance.
  recordCount = helper.new RecordCount();

  setData(true);

  requestUserInfo(toOpenAcount);

 }

 private void requestUserInfo(String openAccount)
 {
  // HttpUtils delivers the response to handler with what set to HANDLER_FOR_HTTP_PERSON_INFO and
  // itself as msg.obj.
  String urlString = getString(R.string.url_webroot)
    + getString(R.string.action_getUserInfo) + "?openAccounts="
    + openAccount;
  new HttpUtils().httpGetContent(this, urlString, handler,
    HANDLER_FOR_HTTP_PERSON_INFO, false);
 }

 /**
  * 查询数据
  * 
  * @param isFirst
  */
 private void setData(boolean isFirst)
 {
  // The first load replaces list with page 1; later calls advance index and prepend that older
  // page at position 0. loadPlace becomes the page size, so the selection lands on the row that
  // was on top before: with 30 rows shown and 30 more loaded, row 30 is selected. alreadyLoad
  // counts only rows read here, not rows added by executeRefurbish.
  if (isFirst)
  {
   list = helper.getMsgs(toOpenAcount , NewFoxAppManager
     .getInstance().getBaseUser().get("BUA_OpenAccount").toString(),
     index, pageSize, recordCount);
   loadPlace = list.size();
   alreadyLoad += list.size();
   handler.sendEmptyMessage(HANDLER_FOR_SQLITE_DATA);
  }
  else
  {
   index += 1;
   List<FoxMsg> tList = helper.getMsgs(toOpenAcount ,
     NewFoxAppManager.getInstance().getBaseUser()
       .get("BUA_OpenAccount").toString(), index, pageSize,
     recordCount);
   loadPlace = tList.size();
   alreadyLoad += tList.size();
   list.addAll(0, tList);
   handler.sendEmptyMessage(HANDLER_FOR_SQLITE_DATA);
  }
 }

 @Override
 public void onClick(View v)
 {
  switch (v.getId())
  {
  case R.id.message_chat_activity_reutrn_imageButton:
   finish();
   break;
  case R.id.message_chat_activity_text:
   // Restores focus on the input, which the expression button turns off.
   mInput.setFocusable(true);
   mInput.setFocusableInTouchMode(true);
   break;
  // The message takes the logged-in user's BUA_ and FUA_ values and the peer extras, and is
  // stamped with the current time in milliseconds as text, which the adapter later parses with
  // Long.parseLong.
  case R.id.message_chat_activity_btsend:
   // 获取我的id
   int myId = Integer.parseInt(NewFoxAppManager.getInstance()
     .getBaseUser().get("BUA_Id").toString());
   // 获取我的openAccount
   String myOpenAccount = NewFoxAppManager.getInstance()
     .getBaseUser().get("BUA_OpenAccount").toString();
   // 构造消息实体类
   FoxMsg foxMsg = new FoxMsg(
     myId ,
     myOpenAccount,
     NewFoxAppManager.getInstance().getFoxUser()
       .get("FUA_NickName").toString(), NewFoxAppManager
       .getInstance().getFoxUser().get("FUA_Logo")
       .toString(), toId, this.toOpenAcount, mNickName,
     this.logoString, mInput.getText().toString(), (System
       .currentTimeMillis() + ""), MsgType.FRIENDCHAT, false);
   // 存入本地数据库
   MsgHelper helper = new MsgHelper(this);
   // Stored locally before sending; the send thread reports back only if transmission fails.
   helper.saveMsgs(foxMsg, false);
   // 发送消息
   new Thread(new MyRunnable(foxMsg)).start();
   // 刷新当前list
   executeRefurbish(foxMsg);
   // Clearing the box also fires the TextWatcher, which restores the hover send image.
   mInput.setText("");
   // 关闭输入法
   closeInputView();
   break;
  case R.id.message_chat_activity__btexp:
   // Moves focusability from the input to the expression button.
   mInput.setFocusable(false);
   mExp.setFocusable(true);
   mExp.setFocusableInTouchMode(true);
   break;
  }
 }

 /**
  * 执行刷新操作
  */
 @Override
 public void executeRefurbish(FoxMsg foxMsg)
 {
  // Appends at the bottom. If the last row is visible, the selection moves one row past the first
  // visible row so the view follows the new message; otherwise the first visible row is kept and
  // the reading position stays put.
  list.add(foxMsg);
  if ((mListView.getLastVisiblePosition() + 1 == mListView.getCount()))
  {
   loadPlace = mListView.getFirstVisiblePosition() + 1;
  }
  else
  {
   loadPlace = mListView.getFirstVisiblePosition();
  }

  handler.sendEmptyMessage(HANDLER_FOR_SQLITE_DATA);
 }

 private Handler handler = new Handler()
 {
  @Override
  public void handleMessage(Message msg)
  {
   // Runs on the main thread, so all adapter and list view updates go through here.
   if (msg.what == HANDLER_FOR_SQLITE_DATA)
   {
    adapter.setDataChange(list, loadPlace);
    // The input box is cleared by the send click, not by page loads or incoming messages.
    mListView.loadComplete();
   }
   else if (msg.what == HANDLER_FOR_HTTP_PERSON_INFO)
   {
    try
    {
     // The body is decoded with the platform default charset and parsed as JSON; only hasValue
     // equal to "true" leads to an update, and any exception, including a data entry that is not a
     // list of maps, is caught and dropped.
     byte[] byte_data = ((HttpUtils) msg.obj).getData();
     String dataString = new String(byte_data);
     JSONObject jo = new JSONObject(dataString);

     Map<String, Object> map = new HashMap<String, Object>();
     map = JsonHelper.jsonObjectToMap(jo, map);
     if (map.get("hasValue").toString().equals("true"))// 没有异常
     {
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> tList = (List<Map<String, Object>>) map
        .get("data");
      MsgHelper helper = new MsgHelper(MessageChatActivity.this);
      helper.updateUserInfo(tList);
     }
    }
    catch (Exception e)
    {
    }

   }
   else if (msg.what == HANDLER_FOR_SEND_MESSAGE_FAILED)
   {
    // Removes the last row, where executeRefurbish placed the sent message, and selects the new
    // last row.
    list.remove(list.size() - 1);
    adapter.setDataChange(list, list.size() - 1);
    Toast.makeText(MessageChatActivity.this, "发送失败，请检查网络设置",
      Toast.LENGTH_SHORT).show();
   }
  }
 };

 /**
  * 加载更多
  */
 @Override
 public void onUpLoad()
 {
  // Pages are read only while the stored total exceeds alreadyLoad: with a total of 75, loads
  // bring alreadyLoad to 30, 60 and 75, and the next pull calls allLoadComplete. A total of 0 or
  // less ends loading at once.
  if (recordCount.recordCount > 0)
  {
   if (recordCount.recordCount > alreadyLoad)
   {
    setData(false);
   }
   else
   {
    mListView.allLoadComplete();
   }
  }
  else
  {
   mListView.allLoadComplete();
  }
 }

 // Sends one message off the main thread, always typed FRIENDCHAT.
 private class MyRunnable implements Runnable
 {
  private MsgType type = MsgType.FRIENDCHAT;
  private FoxMsg foxMsg;

  public MyRunnable(FoxMsg foxMsg)
  {
   this.foxMsg = foxMsg;
  }

  @Override
  public void run()
  {
   // 发送消息
   try
   {
    NewFoxAppManager.getInstance().getXmppUtils()
      .sendMessage(foxMsg.getToOpenAccount(),
        foxMsg.getMsgContent(), type, foxMsg.getMsgDate());
   }
   catch (NetLinkFailedException e)
   {
    // 保存到未发送异常表
    FaildMsg msg = new FaildMsg();
    // On NetLinkFailedException the message is copied into a FaildMsg and saved, then the failure
    // is posted to the handler because this thread must not touch views.
    msg.setBody(foxMsg.getMsgContent());
    msg.setMsgType(type);
    msg.setName(foxMsg.getToOpenAccount());
    msg.setMsgTime(foxMsg.getMsgDate());
    new MsgHelper(MessageChatActivity.this).saveFaildMsg(msg);
    handler.sendEmptyMessage(HANDLER_FOR_SEND_MESSAGE_FAILED);
   }
  }
 }

 public String getCurrChatObject()
 {
  // Returns the open account of the peer this screen was opened for.
  return toOpenAcount;
 }

 /**
  * 关闭输入法
  */
 private void closeInputView()
 {
  // peekDecorView returns null if the window has no decor view yet, and then there is no window
  // token to hide the keyboard from.
  View view = getWindow().peekDecorView();
  if (view != null)
  {
   InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
   inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
 }
}
