/*
 * Renders friend-request messages (FoxMsg), choosing each row's button label from the type before
 * the colon in the message content. Tapping the button accepts directly when it reads "接受", and
 * tapping the row opens an accept/refuse dialog. Both paths call the XMPP utilities; on success
 * they rewrite the stored message through MsgHelper, record the new content in handledContent, and
 * update the row in place. Only acceptance also posts to the server through
 * httpFriendsRaToService. Row views are inflated fresh on every bind rather than recycled, so each
 * listener's captured holder always belongs to its own row.
 */
package com.valvatra.newfoxlife.adpter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ContextUtil;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 新好友消息列表适配器
 */
public class NewFriendMsgAdapter extends BaseAdapter {
    /**
     * The pool is created on the first bind and shared by every adapter's row icon downloads.
     */
    private static ExecutorService pool = null;
    /**
     * Messages to show, in display order; the list is held by reference.
     */
    private List<FoxMsg> maps;
    private Context context;
    /**
     * New content for messages handled while this adapter lives, looked up through FoxMsg's equals
     * and hashCode. getView prefers it over getMsgContent so a handled row redraws in its new
     * state.
     */
    private Map<FoxMsg, String> handledContent = new HashMap<FoxMsg, String>();

    public NewFriendMsgAdapter(Context context, List<FoxMsg> maps) {
        this.maps = maps;
        this.context = context;
    }

    public void changeData(List<FoxMsg> maps) {
        this.maps = maps;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return maps.size();
    }

    @Override
    public Object getItem(int position) {
        return maps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each bind inflates a new row and ignores convertView, so no view is ever reused.
        View view = LayoutInflater.from(context).inflate(R.layout.msg_tmp_new_friend_msg_list_item, null);

        final NFMHolder holder = new NFMHolder();

        final FoxMsg foxMsg = maps.get(position);

        holder.icon = (ImageView) view.findViewById(R.id.iv_new_friend_msg_icon);
        // The icon's click listener reads the message back from this tag.
        holder.icon.setTag(foxMsg);
        holder.name = (TextView) view.findViewById(R.id.tv_new_friend_msg_name);
        holder.describe = (TextView) view.findViewById(R.id.tv_new_friend_msg_describe);
        holder.showR = (TextView) view.findViewById(R.id.bt_new_friend_msg_receive);

        // 消息内容格式为 "类型:描述"
        String[] contentParts = (handledContent.containsKey(foxMsg) ? handledContent.get(foxMsg)
                : foxMsg.getMsgContent()).split(":");
        // Anything other than exactly two parts keeps only the type and uses a blank description.
        // For example, "好友申请" becomes ["好友申请", " "], and "a:b:c" becomes ["a", " "].
        if (contentParts.length != 2) {
            contentParts = new String[]{contentParts[0], " "};
        }

        // Only "好友申请" leaves the button clickable as "接受"; every other known type gets the
        // finished-style background and text colour. An unknown type keeps the layout's defaults.
        if (contentParts[0].equals("请求好友")) {
            holder.showR.setText("已发送");
            holder.showR.setBackgroundResource(R.drawable.register_choose_tags_btn_submit_normal);
            holder.showR.setTextColor(context.getResources().getColor(R.color.zhengwen));
            holder.describe.setText("请求添加 " + foxMsg.getFromNickName() + " 为好友");
        } else if (contentParts[0].equals("好友申请")) {
            holder.showR.setText("接受");
            holder.describe.setText("好友请求");
        } else if (contentParts[0].equals("同意申请")) {
            holder.showR.setText("已添加");
            holder.showR.setBackgroundResource(R.drawable.register_choose_tags_btn_submit_normal);
            holder.showR.setTextColor(context.getResources().getColor(R.color.zhengwen));
            holder.describe.setText("你同意了对方的添加");
        } else if (contentParts[0].equals("拒绝申请")) {
            holder.showR.setText("已拒绝");
            holder.showR.setBackgroundResource(R.drawable.register_choose_tags_btn_submit_normal);
            holder.showR.setTextColor(context.getResources().getColor(R.color.zhengwen));
            holder.describe.setText("你拒绝了对方的添加");
        } else if (contentParts[0].equals("请求成功")) {
            holder.showR.setText("同意添加");
            holder.showR.setBackgroundResource(R.drawable.register_choose_tags_btn_submit_normal);
            holder.showR.setTextColor(context.getResources().getColor(R.color.zhengwen));
            holder.describe.setText("对方同意添加你为好友");
        } else if (contentParts[0].equals("请求失败")) {
            holder.showR.setText("拒绝添加");
            holder.showR.setBackgroundResource(R.drawable.register_choose_tags_btn_submit_normal);
            holder.showR.setTextColor(context.getResources().getColor(R.color.zhengwen));
            holder.describe.setText("对方拒绝添加你为好友");
        }

        // The button listener reads the message from this tag rather than capturing it.
        holder.showR.setTag(foxMsg);
        holder.showR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView text = (TextView) v;
                FoxMsg msg = (FoxMsg) text.getTag();
                // The button label doubles as the state, so taps on any other label do nothing.
                if (text.getText().toString().equals("接受")) {

                    boolean isAcc = false;
                    try {
                        // Any exception from the XMPP call counts as failure and leads to the
                        // retry toast.
                        isAcc = NewFoxAppManager.getInstance().getXmppUtils()
                                .accedeAddFriend(msg.getToOpenAccount(), msg.getFromOpenAccount());
                    } catch (Exception e) {
                        isAcc = false;
                        e.printStackTrace();
                    }

                    if (isAcc) {
                        // The server receives the original request content, not the rewritten
                        // "同意申请" text.
                        httpFriendsRaToService(msg.getFromOpenAccount(), msg.getMsgContent());

                        // Only the one-part case is padded here. For "a:b:c", contentParts[1] is
                        // "b", whereas the bind logic would have shown a blank.
                        String[] contentParts = msg.getMsgContent().split(":");
                        if (contentParts.length == 1) {
                            contentParts = new String[]{contentParts[0], " "};
                        }
                        // Persisting the "同意申请" type means the next load lands in the "已添加"
                        // branch.
                        new MsgHelper(context).updateFriendRequest(msg.getToOpenAccount(), msg.getFromOpenAccount(),
                                "同意申请:" + contentParts[1], true);
                        // Without this entry, a redraw from the unchanged list would show "接受"
                        // again.
                        handledContent.put(msg, "同意申请:" + contentParts[1]);

                        text.setText("已添加");
                        text.setBackgroundResource(R.drawable.register_choose_tags_btn_submit_normal);
                        // The holder belongs to this row, because each bind creates both the view
                        // and the holder.
                        holder.showR.setTextColor(context.getResources().getColor(R.color.zhengwen));
                        holder.describe.setText("你同意了对方的添加");
                    } else {
                        Toast.makeText(context, "网络连接失败，请稍候重试...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        view.setTag(foxMsg);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The row looks up its own button and uses its label as the state check.
                final TextView text = (TextView) v.findViewById(R.id.bt_new_friend_msg_receive);
                if (text.getText().toString().equals("接受")) {
                    final FoxMsg tfoxMsg = (FoxMsg) v.getTag();

                    String[] contentParts = tfoxMsg.getMsgContent().split(":");
                    if (contentParts.length == 1) {
                        contentParts = new String[]{contentParts[0], " "};
                    }
                    // A final copy so both dialog listeners can read the description part.
                    final String[] ss = contentParts;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("好友请求");
                    builder.setMessage("你确定添加他为好友吗？");
                    builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean isAcc = false;
                            try {
                                isAcc = NewFoxAppManager.getInstance().getXmppUtils()
                                        .accedeAddFriend(tfoxMsg.getToOpenAccount(), tfoxMsg.getFromOpenAccount());
                            } catch (Exception e) {
                                isAcc = false;
                                e.printStackTrace();
                            }

                            if (isAcc) {
                                httpFriendsRaToService(tfoxMsg.getFromOpenAccount(), tfoxMsg.getMsgContent());
                                new MsgHelper(context).updateFriendRequest(tfoxMsg.getToOpenAccount(),
                                        tfoxMsg.getFromOpenAccount(), "同意申请:" + ss[1], true);
                                handledContent.put(tfoxMsg, "同意申请:" + ss[1]);
                                text.setBackgroundResource(R.drawable.register_choose_tags_btn_submit_normal);
                                text.setText("已添加");
                                // Matches the white background that getView gives read messages.
                                v.setBackgroundResource(R.color.white);
                                holder.showR.setTextColor(context.getResources().getColor(R.color.zhengwen));
                                holder.describe.setText("你同意了对方的添加");
                            } else {
                                Toast.makeText(context, "网络连接失败，请稍候重试...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Refusing mirrors accepting but skips the server post and writes "拒绝申请",
                    // which maps to "已拒绝" on rebind.
                    builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean b = false;
                            try {
                                b = NewFoxAppManager.getInstance().getXmppUtils()
                                        .refuseAddFriend(tfoxMsg.getToOpenAccount(), tfoxMsg.getFromOpenAccount());
                            } catch (Exception e) {
                                b = false;
                                e.printStackTrace();
                            }
                            if (b) {
                                new MsgHelper(context).updateFriendRequest(tfoxMsg.getToOpenAccount(),
                                        tfoxMsg.getFromOpenAccount(), "拒绝申请:" + ss[1], true);
                                handledContent.put(tfoxMsg, "拒绝申请:" + ss[1]);
                                text.setBackgroundResource(R.drawable.register_choose_tags_btn_submit_normal);
                                v.setBackgroundResource(R.color.white);
                                text.setText("已拒绝");
                                holder.showR.setTextColor(context.getResources().getColor(R.color.zhengwen));
                                holder.describe.setText("你拒绝了对方的添加");
                            } else {
                                Toast.makeText(context, "网络连接失败，请稍候重试...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });

        // Lazily created on the first bind and reused by every later bind in this class.
        if (pool == null) {
            pool = Executors.newFixedThreadPool(5);
        }
        // Downloads the sender's logo into the icon on the shared pool.
        new HttpUtils().repeatBindImageAsynLoadCache(pool, foxMsg.getFromLogo(), holder.icon, true, 120);

        // Unread messages get a highlight colour; read ones are white.
        if (!foxMsg.isRead()) {// 未读
            view.setBackgroundResource(R.color.message_unread_hint_color);
        } else {
            view.setBackgroundResource(R.color.white);
        }

        // 读取名字
        holder.name.setText(foxMsg.getFromNickName());

        // This runs after the type branches, so the description always ends up as the text after
        // the colon, replacing what those branches set.
        holder.describe.setText(contentParts[1]);

        // Opens the sender's profile, passing getFromId() converted to a string as "id".
        holder.icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FoxMsg foxMsg = (FoxMsg) v.getTag();
                Intent intent = new Intent(context, OthersDataActivity.class);
                intent.putExtra("id", foxMsg.getFromId() + "");
                context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Builds the URL by joining two string resources and posts four fields: the current user's
     * "BUA_Id", the requester's open account, "iscan" set to true, and the message content. It
     * throws if the base user has no "BUA_Id". A plain Handler is created on the calling thread
     * and passed to the post.
     */
    public void httpFriendsRaToService(String fromOpenAccount, String content) {
        String url = ContextUtil.getInstance().getString(R.string.url_webroot)
                + ContextUtil.getInstance().getString(R.string.action_add_friend);
        HttpUtils httpUtils = new HttpUtils();
        Map<String, Object> tMap = new HashMap<String, Object>();
        tMap.put("id", NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
        tMap.put("fopenAccount", fromOpenAccount);
        tMap.put("iscan", true);
        tMap.put("content", content);
        @SuppressWarnings("deprecation")
        Handler handler = new Handler();
        httpUtils.httpPostContent(ContextUtil.getInstance(), url, tMap, handler, 1, true);
    }

    /**
     * Plain field holder, built once per bind and not stored in the view's tag.
     */
    private class NFMHolder {
        ImageView icon;
        TextView name;
        TextView describe;
        TextView showR;
    }

}
