/*
 * Builds and shows the message list: at most one friend-request summary row, at most one
 * service-notification summary row, then one row for each chat returned by the local store.
 * onResume registers the fragment as the chat-update listener and rebuilds the list at once. Later
 * updates post to the handler, which re-reads the store and hands a copy of allMsg to the adapter.
 * The adapter draws each row inside a SlideView with a delete button. For rows whose user id is 0
 * it requests the user's info over HTTP, saves the reply to the store and rebuilds the list.
 */
package com.valvatra.newfoxlife.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.asmack.MsgType;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;
import com.valvatra.newfoxlife.userControls.ListViewCompat;
import com.valvatra.newfoxlife.userControls.SlideView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageMainFragment extends BaseFragment implements UpdateChatListener, AdapterView.OnItemClickListener , SlideView.OnSlideListener{
    /**
     * Handler "what" codes: 0 gives the adapter a fresh copy of allMsg, and 1 rebuilds allMsg from
     * the store first (which itself ends by posting 0).
     */
    private static final int MSG_MAIN_CHANGE_DATA = 0;
    private static final int MSG_MIAN_UPLOAD_SQLITE = 1;
    private Context context = null;

    private ListViewCompat msgListView;
    private MessageMainAdapter msgMainAdapter;
    /**
     * Rows built by bindMapDataMsgHelper. The adapter starts out sharing this list but holds a
     * copy after the first change message, and onItemClick indexes this list rather than the
     * adapter's copy.
     */
    private List<MessageItem> allMsg = new ArrayList<MessageItem>();
    private LinearLayout msg_background;  // 引导图 主体

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.msg_message_main_fragment, container,false);
        initialize(view);
        return view;
    }

    /**
     * Created on the first avatar load in getView, with five threads shared by all rows. onDestroy
     * shuts it down.
     */
    private ExecutorService pool=null;

    @Override
    public void onDestroy() {
        // shutdownNow stops queued avatar loads and interrupts running ones, so they don't outlive
        // the fragment.
        if(pool!=null&&!pool.isShutdown()){
            pool.shutdownNow();
        }
        super.onDestroy();
    }


    protected void initialize(View view) {
        // Must be assigned before the adapter is built, because its constructor casts context to
        // Activity for the inflater.
        context=getActivity();
        msg_background=(LinearLayout) view.findViewById(R.id.msg_background);
        msgListView = (ListViewCompat) view.findViewById(R.id.lv_msg_main_content);
        msgMainAdapter = new MessageMainAdapter(allMsg); // 初化adapter,并将List<MessageItem> item 放进去
        msgListView.setAdapter(msgMainAdapter);
        msgListView.setOnItemClickListener(this);   // 设置监听
    }
    @SuppressLint("HandlerLeak")
    private  Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_MAIN_CHANGE_DATA){
                // A copy, so the adapter's data does not change when bindMapDataMsgHelper clears
                // and refills allMsg before the next change message.
                List<MessageItem> ttList=new ArrayList<MessageItem>();
                 ttList.addAll(allMsg);
                msgMainAdapter.changeData(ttList);
            }else if(msg.what==MSG_MIAN_UPLOAD_SQLITE){
                bindMapDataMsgHelper();
            }
        }
    };
    /**
     * Rebuilds allMsg for the account in BUA_OpenAccount and toggles the empty-list background, so
     * it must run on the UI thread. Each summary row shows the first unread message, or else the
     * first one returned. For example, requests [read A, unread B, unread C] pick B, and all-read
     * requests pick A. The adapter is refreshed through the handler rather than directly.
     */
    public void bindMapDataMsgHelper(){
        MsgHelper msgHelper=new MsgHelper(context);

        allMsg.clear();
        String myOpenAccount=NewFoxAppManager.getInstance().getBaseUser().get("BUA_OpenAccount").toString();
        List<FoxMsg> reqs=msgHelper.getLastMsgs(myOpenAccount, MsgType.FRIENDREQ);
        if(reqs.size()!=0){
            MessageItem item=new MessageItem();
            item.foxMsg=null;   // 默认值
            for(int i=0;i<reqs.size();i++){
                if(!reqs.get(i).isRead()){
                    item.foxMsg=reqs.get(i);
                    break;
                }
            }
            if(item.foxMsg==null){
                item.foxMsg=reqs.get(0);
            }
            allMsg.add(item);
        }
        List<FoxMsg> serviceMsgs=msgHelper.getServiceMsg(myOpenAccount);
        if(serviceMsgs.size()!=0){
            MessageItem item=new MessageItem();
            item.foxMsg=null;
            for(int i=0;i<serviceMsgs.size();i++){
                if(!serviceMsgs.get(i).isRead()){
                    item.foxMsg=serviceMsgs.get(i);
                    break;
                }
            }
            if(item.foxMsg==null){
                item.foxMsg=serviceMsgs.get(0);
            }
            allMsg.add(item);
        }
        // Chat rows keep the order the store returns them in, after the two summary rows.
        List<FoxMsg> msgs=msgHelper.getLastMsgs(myOpenAccount);
        if(msgs.size()!=0){
            for(int i=0;i<msgs.size();i++){
                MessageItem item=new MessageItem();
                item.foxMsg=msgs.get(i);
                allMsg.add(item); // ListView 中的item
            }
        }

        // 有消息时隐藏背景
        if(allMsg!=null&&allMsg.size()!=0){
            msg_background.setVisibility(View.GONE);
        }else{
            msg_background.setVisibility(View.VISIBLE);
        }
        handler.sendEmptyMessage((MSG_MAIN_CHANGE_DATA));
    }
    @Override
    public void executeRefurbish(FoxMsg foxMsg) {
        // The passed message is ignored: any update re-reads the whole store. Posting makes the
        // call usable from threads other than the handler's.
        handler.sendEmptyMessage(MSG_MIAN_UPLOAD_SQLITE);
    }
    @Override
    public void onResume() {
        // Registering before the rebuild means updates reach this fragment every time it comes
        // back to the foreground.
        NewFoxAppManager.getInstance().setUpdateChatListener(this);
        bindMapDataMsgHelper();
        super.onResume();
    }

    @Override
    public void onSlide(View view, int status) {
        if (mLastSlideViewWithStatusOn != null
                && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }

        // 2: 已滑开
        if (status == 2) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }
    private SlideView mLastSlideViewWithStatusOn;
    /*ListView itemClick 事件处理*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FoxMsg foxMsg=allMsg.get(position).foxMsg;
        if (foxMsg.getMsgType()==MsgType.FRIENDCHAT) {
            Intent intent = new Intent(context,MessageChatActivity.class);
            if(foxMsg.isIn()){
                intent.putExtra("fromOpenAcount", foxMsg.getFromOpenAccount());
                intent.putExtra("nickName", foxMsg.getFromNickName());
                intent.putExtra("logo", foxMsg.getFromLogo());
                intent.putExtra("fromId", foxMsg.getFromId());
            }else{
                intent.putExtra("fromOpenAcount", foxMsg.getToOpenAccount());
                intent.putExtra("nickName", foxMsg.getToNickName());
                intent.putExtra("logo", foxMsg.getToLogo());
                intent.putExtra("fromId", foxMsg.getToId());
            }
            MessageMainFragment.this.startActivity(intent);
        } else if (foxMsg.getMsgType()==MsgType.FRIENDREQ) {
            Intent intent = new Intent(context, NewFriendMsgActivity.class);
            MessageMainFragment.this.startActivity(intent);
        } else {    // SERVICEMSG 这时候点击 "消息通知" 就跳转到ServiceMsgActivity页面
            Intent intent = new Intent(context, ServiceMsgActivity.class);
            MessageMainFragment.this.startActivity(intent);
        }
    }
    /**
     * List adapter over MessageItem rows; changeData swaps in a new list reference and redraws.
     */
    public class MessageMainAdapter extends BaseAdapter {
        private List<MessageItem> maps;
        private LayoutInflater mInflater;
        public MessageMainAdapter(List<MessageItem> maps) {
            this.maps = maps;
            mInflater = ((Activity)context).getLayoutInflater();
        }
        public void changeData(List<MessageItem> maps){
            this.maps=maps;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return maps.size();
        }

        @Override
        public Object getItem(int position) {
            return  maps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Code that tags HTTP user-info replies sent to uiHandler by httpGetContent.
         */
        private int HANDLER_UPLOAD_REQUEST_INFO=34;
        @SuppressLint("HandlerLeak")
        private  Handler uiHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==HANDLER_UPLOAD_REQUEST_INFO){
                    try {
                        HttpUtils http=(HttpUtils) msg.obj;
                        byte[] data = http.getData();
                        // Decoded with the platform default charset.
                        String jsonString = new String(data);
                        JSONObject jo = new JSONObject(jsonString);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map = JsonHelper.jsonObjectToMap(jo, map);
                        if(map.get("hasValue").toString().equals("true")){
                            List<Map<String,Object>> list = (List<Map<String,Object>>)map.get("data");
                            MsgHelper msgHelper=new MsgHelper(context);
                            msgHelper.updateUserInfo(list);
                            bindMapDataMsgHelper();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        @SuppressLint("SimpleDateFormat")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SlideView slideView=(SlideView)convertView;
            ViewHolder viewHolder;
            if (slideView==null){
                View itemView=mInflater.inflate(R.layout.msg_message_main_syslist_item, null);
                slideView=new SlideView(context);
                slideView.setContentView(itemView);
                viewHolder=  new ViewHolder(slideView);
                slideView.setOnSlideListener(MessageMainFragment.this);
                slideView.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder)slideView.getTag();
            }
            MessageItem item = maps.get(position);     //获取position位置的MessageItem 一项,各个控件显示
            item.slideView=slideView;
            // Each bound row is closed, so a recycled view never appears slid open for a different
            // item.
            item.slideView.shrink();
            FoxMsg foxMsg=item.foxMsg;
            if (item.foxMsg.getMsgType() ==MsgType.FRIENDREQ) {
                viewHolder.icon.setImageResource(R.drawable.msg_main_icon_xpy);
                viewHolder.title.setText("新朋友");
                String contString=foxMsg.getMsgContent();
                // An id of 0 means the sender's info is not stored yet. The row fetches it, and
                // the message text is left as it was for this pass.
                if(foxMsg.getFromId()==0){
                    String urlString=getString(R.string.url_webroot)+
                            getString(R.string.action_getUserInfo)+"?openAccounts="+foxMsg.getFromOpenAccount();
                    new HttpUtils().httpGetContent(context, urlString,
                            uiHandler, HANDLER_UPLOAD_REQUEST_INFO, false);
                }else if(contString.startsWith("请求好友")){   // 我向对方发送的验证信息
                    viewHolder.msg.setText("你请求添加  " + foxMsg.getFromNickName()+" 为好友");
                }else if(contString.startsWith("好友申请")){   // 对方向我发送的验证
                    viewHolder.msg.setText(foxMsg.getFromNickName()+"  请求添加你为好友");
                }else if(contString.startsWith("请求成功")){   // 我向人家发起的请求同意
                    viewHolder.msg.setText(foxMsg.getFromNickName()+" 同意了你的申请");
                }else if(contString.startsWith("请求失败")){
                    viewHolder.msg.setText(foxMsg.getFromNickName()+"拒绝了你的申请");
                }else if(contString.startsWith("拒绝申请")){
                    viewHolder.msg.setText("你拒绝了 "+foxMsg.getFromNickName()+" 的申请");
                }else if(contString.startsWith("同意申请")){
                    viewHolder.msg.setText("你同意了 "+foxMsg.getFromNickName()+" 的申请");
                }
                // 这里的getToOpenAccount() 就是我的OpenAccount
                int unRead = new MsgHelper(context).getUnreadCount(foxMsg.getToOpenAccount(), foxMsg.getFromOpenAccount(), MsgType.FRIENDREQ);
                if (unRead == 0) {
                    viewHolder.unRead.setVisibility(View.GONE);
                } else {
                    viewHolder.unRead.setText("" + unRead);
                    viewHolder.unRead.setVisibility(View.VISIBLE);
                }
            } else if (item.foxMsg.getMsgType() == MsgType.FRIENDCHAT) {
                // The first argument of getUnreadCount is always the own account: "to" for
                // incoming messages and "from" for outgoing ones, with the peer second.
                if(foxMsg.isIn()){
                    if(foxMsg.getFromId()==0){
                        String urlString=getString(R.string.url_webroot) +
                                getString(R.string.action_getUserInfo) + "?openAccounts=" + foxMsg.getFromOpenAccount();
                        new HttpUtils().httpGetContent(context, urlString, uiHandler,
                                HANDLER_UPLOAD_REQUEST_INFO, false);
                    }else{
                        String logoString = foxMsg.getFromLogo();
                        if(pool==null){
                            pool= Executors.newFixedThreadPool(5);
                        }
                        new HttpUtils().repeatBindImageAsynLoadCache(pool, logoString, viewHolder.icon, true, 120);
                        viewHolder.title.setText(foxMsg.getFromNickName());
                        viewHolder.msg.setText(foxMsg.getMsgContent());
                        int unRead = new MsgHelper(context).getUnreadCount(foxMsg.getToOpenAccount(), foxMsg.getFromOpenAccount(), MsgType.FRIENDCHAT);
                        if (unRead == 0) {
                            viewHolder.unRead.setVisibility(View.GONE);
                        } else {
                            viewHolder.unRead.setVisibility(View.VISIBLE);
                        }
                        // The count is written even when it is 0 and the badge is hidden.
                        viewHolder.unRead.setText(unRead + "");
                    }
                }else{
                    if(foxMsg.getToId()==0){
                        String urlString=getString(R.string.url_webroot) +
                                getString(R.string.action_getUserInfo) + "?openAccounts=" + foxMsg.getToOpenAccount();
                        new HttpUtils().httpGetContent(context, urlString, uiHandler,
                                HANDLER_UPLOAD_REQUEST_INFO, false);
                    }else{
                        String logoString = foxMsg.getToLogo();
                        if(pool==null){
                            pool= Executors.newFixedThreadPool(5);
                        }
                        new HttpUtils().repeatBindImageAsynLoadCache(pool, logoString, viewHolder.icon, true, 120);
                        viewHolder.title.setText(foxMsg.getToNickName());
                        viewHolder.msg.setText(foxMsg.getMsgContent());
                        int unRead = new MsgHelper(context).getUnreadCount(foxMsg.getFromOpenAccount(), foxMsg.getToOpenAccount(), MsgType.FRIENDCHAT);
                        if (unRead == 0) {
                            viewHolder.unRead.setVisibility(View.GONE);
                        } else {
                            viewHolder.unRead.setVisibility(View.VISIBLE);
                        }
                        viewHolder.unRead.setText(unRead + "");
                    }
                }
            } else {    // 消息通知
                viewHolder.title.setText("消息通知");
                viewHolder.icon.setImageResource(R.drawable.msg_main_icon_quanxx);
                if (item.foxMsg.getMsgType() ==MsgType.DIRBS) {
                    // Content is split on "___" and its second field marks the role, so content
                    // without "___" throws here. For example, "x___楼主" selects the own-post text.
                    String[] msgCont=foxMsg.getMsgContent().split("___");
                    // A fromId of -1 marks an item deleted by an administrator.
                    if(item.foxMsg.getFromId()==-1){
                        viewHolder.msg.setText("你有点滴被管理员删除了,看看原因吧");
                    }else{
                        if(msgCont[1].equals("楼主")){
                            viewHolder.msg.setText("你发布的点滴有了新的动态");
                        }else{
                            viewHolder.msg.setText("你参与的点滴有了新的回复");
                        }
                    }
                } else if(item.foxMsg.getMsgType() ==MsgType.CIRCLEMSG){
                    if(item.foxMsg.getFromId()==-1){
                        viewHolder.msg.setText("你有帖子被管理员删除了,看看原因吧");
                    }else {
                        String[] msgCont = foxMsg.getMsgContent().split("___");
                        // Field 1 "true" means the user's own post and "false" a post they joined.
                        // Any other value leaves the text unchanged.
                        if (msgCont[1].equals("true")) {
                            viewHolder.msg.setText("你发布的帖子有了新的动态");
                        } else if (msgCont[1].equals("false")) {
                            viewHolder.msg.setText("你参与的帖子有了新的回复");
                        }
                    }
                }
                // One count across all service messages for the account, matching the single
                // summary row.
                int unRead = new MsgHelper(context).getServiceMsgUnReadCount(foxMsg.getToOpenAccount());
                if (unRead == 0) {
                    viewHolder.unRead.setVisibility(View.GONE);
                } else {
                    viewHolder.unRead.setVisibility(View.VISIBLE);
                }
                viewHolder.unRead.setText(unRead + "");
            }
            String dateString = foxMsg.getMsgDate();
            SimpleDateFormat bartDateFormat =new SimpleDateFormat("HH:mm:ss"); //设置要转换的时间格式
            // The date field holds epoch milliseconds as a decimal string, and only the time of
            // day is shown. A non-numeric value throws NumberFormatException.
            Date date = new Date(Long.parseLong(dateString)); //获取时间
            viewHolder.time.setText(bartDateFormat.format(date));   // 显示下即可
            // Rebound on every getView call, so the captured position matches the row now shown.
            // The item is read from maps when the click happens.
            viewHolder.deleteHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FoxMsg foxMsg=maps.get(position).foxMsg;
                    if (foxMsg.getMsgType()==MsgType.FRIENDCHAT) {
                        // Only a chat is deleted per message group. The request and service
                        // branches delete by account, which clears the whole summary row.
                        new MsgHelper(context).deleteHistoryMsg(foxMsg.getMsgGroup(),MsgType.FRIENDCHAT);
                    } else if (foxMsg.getMsgType()==MsgType.FRIENDREQ) {
                        new MsgHelper(context).deleteHistoryRequest(foxMsg.getToOpenAccount());
                    } else {
                        new MsgHelper(context).deleteHistoryServiceMsg(foxMsg.getToOpenAccount());
                    }
                    // Rebuilds from the store through the handler, which also refreshes the
                    // adapter.
                    handler.sendEmptyMessage(MSG_MIAN_UPLOAD_SQLITE);
                }
            });
            return slideView;
        }
    }

    /**
     * Caches a row's child views and is stored as the SlideView's tag, so reused rows skip
     * findViewById.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView msg;
        public TextView time;
        private TextView unRead;
        public ViewGroup deleteHolder;

        ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_message_main_list_icon);
            title = (TextView) view.findViewById(R.id.tv_message_main_list_msg_name);   // 消息名字
            msg = (TextView) view.findViewById(R.id.tv_message_main_list_msg_describe); // 消息最后内容
            time = (TextView) view.findViewById(R.id.tv_message_main_msg_time);
            unRead=(TextView) view.findViewById(R.id.tv_message_main_point_count);
            deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
        }
    }
}
