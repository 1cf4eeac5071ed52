/*
 * Adapts a list of FriendDripUserInfo posts into feed rows, each with an avatar, name, sex icon,
 * text, time, an optional image grid and a comment thread built as new views on every bind. mList
 * stays null until setData or changeData runs, and getCount reads it, so one of them must be
 * called before the list asks for data. Tapping an image opens AllImageShowActivity with the image
 * paths and the tapped index. Tapping the avatar opens DirbOtherDetailActivity, and tapping the
 * row opens DripDetailActivity. Tapping the comment button or a comment line sends a Message with
 * what FDWCA_SHOW_INPUT_WINDOW and a map of reply details to the Handler given at construction.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.userControls.NoScrollGridView;
import com.valvatra.newfoxlife.AllImageShowActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.bean.FriendDripCommInfo;
import com.valvatra.newfoxlife.bean.FriendDripImsInfo;
import com.valvatra.newfoxlife.bean.FriendDripUserInfo;
import com.valvatra.newfoxlife.ui.logRecord.DirbOtherDetailActivity;
import com.valvatra.newfoxlife.ui.logRecord.DripDetailActivity;
import com.valvatra.newfoxlife.viewpager.helper.SendMapByIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendDripWeChatAdapter extends BaseAdapter {

    private Context mContext;
    private List<FriendDripUserInfo> mList;
    private Handler mHandler;
    /**
     * Message.what set on every comment and reply click, so code handling mHandler can tell these
     * messages from others.
     */
    public static final int FDWCA_SHOW_INPUT_WINDOW = 11;

    public FriendDripWeChatAdapter(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Replaces the list without notifying observers, so it suits setup before the adapter is
     * attached; use changeData once rows are on screen.
     */
    public void setData(List<FriendDripUserInfo> list) {
        this.mList = list;
    }

    /**
     * Replaces the list and notifies observers so every visible row runs bindData again with the
     * new items.
     */
    public void changeData(List<FriendDripUserInfo> list) {
        this.mList = list;
        super.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public FriendDripUserInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_drip_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.gridView = (NoScrollGridView) convertView.findViewById(R.id.gv_friend_drip);       //九宫格
            viewHolder.ico = (ImageButton) convertView.findViewById(R.id.imgbt_friend_drip_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tv_friend_drip_name);
            viewHolder.sex = (ImageView) convertView.findViewById(R.id.iv_friend_drip_sex);
            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_friend_drip_content);
            viewHolder.time = (TextView) convertView.findViewById(R.id.tv_friend_drip_time);
            viewHolder.commentIv = (LinearLayout) convertView.findViewById(R.id.imgbt_friend_drip_pl);
            viewHolder.jianjiao = (ImageView) convertView.findViewById(R.id.ll_friend_drip_comment_jianjiao);

            bindData(position, viewHolder, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            bindData(position, viewHolder, convertView);
        }
        return convertView;
    }

    /**
     * Fills one row from the item at position and wires its click listeners. The final locals lid,
     * mfid and namString are captured by those listeners, so each click acts on the item that was
     * bound most recently.
     */
    private void bindData(int position, ViewHolder viewHolder, View convertView) {
        //得到当前条目对应的数据实体
        final FriendDripUserInfo userInfo = getItem(position);
        if (userInfo != null) {
            //头像来源
            viewHolder.ico.setImageResource(R.drawable.dribs_main_show_default_head);
            String urlString = userInfo.getIcon().toString();
            new HttpUtils().repeatBindImage(urlString, viewHolder.ico, true, 120);
        }
        // lid is the post id, sent as drib_id and lid, and mfid is the author id, sent as uid and
        // to. Integer.parseInt throws NumberFormatException if either id string is not numeric.
        final int lid = Integer.parseInt(userInfo.getId());
        final int mfid = Integer.parseInt(userInfo.getMfId());
        final String namString = userInfo.getName();
        //名字
        viewHolder.name.setText(namString);
        //性别
        viewHolder.sex.setImageResource(sexDrawable(userInfo.getSex()));
        //内容
        viewHolder.content.setText(userInfo.getContent());
        //日期
        viewHolder.time.setText(userInfo.getTime());
        //图片九宫格
        if (userInfo.getUi() != null && userInfo.getUi().size() > 0) {
            // The grid is shown only when the post has at least one image; the else branch hides
            // it again on recycled rows.
            viewHolder.gridView.setVisibility(View.VISIBLE);
            // The viewer receives one map per image with key "path". For example, two images with
            // urls a and b give [{path=a}, {path=b}].
            final List<Map<String, Object>> urlList = new ArrayList<Map<String, Object>>();
            List<FriendDripImsInfo> urls = userInfo.getUi();
            //对显示的图片集合进行数据传递
            for (int i = 0; i < urls.size(); i++) {
                String imageUrl = urls.get(i).getUrlimg();
                Map<String, Object> urlMap = new HashMap<String, Object>();
                urlMap.put("path", imageUrl);
                urlList.add(urlMap);
            }
            // The grid adapter is given the raw FriendDripImsInfo list, while the viewer is given
            // the path maps built above; both keep the same order, so the tapped index matches.
            viewHolder.gridView.setAdapter(new FriendDripMyGridAdapter(userInfo.getUi(), mContext));
            viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int index, long id) {
                    // The intent carries "index", the tapped cell position, and "map", a HashMap
                    // whose key "tmap" holds urlList.
                    Intent intent = new Intent(mContext, AllImageShowActivity.class);            //新建Intent界面
                    Map<String, Object> tMap = new HashMap<String, Object>();
                    tMap.put("tmap", urlList);
                    System.out.println("urllist " + urlList.toString());
                    SendMapByIntent sMap = new SendMapByIntent();
                    intent.putExtra("index", index);
                    // This cast succeeds because tMap was created as a HashMap just above.
                    sMap.map = (HashMap<String, Object>) tMap;
                    intent.putExtra("map", sMap.map);
                    mContext.startActivity(intent);
                }
            });
        } else {
            viewHolder.gridView.setVisibility(View.GONE);
        }
        //头像
        viewHolder.ico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DirbOtherDetailActivity.class);
                intent.putExtra("uid", mfid);

                mContext.startActivity(intent);
            }
        });

        //评论
        viewHolder.commentIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = FDWCA_SHOW_INPUT_WINDOW;
                Map<String, Object> reMap = new HashMap<String, Object>();
                reMap.put("to", mfid);
                reMap.put("lid", lid);
                reMap.put("view", v);
                reMap.put("position", position);
                reMap.put("hint", namString);
                msg.obj = reMap;
                mHandler.sendMessage(msg);
            }
        });

        //评论内容部分
        LinearLayout commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_friend_drip_comment_container);
        // A recycled row still holds the comment views built for its earlier item, so they are
        // removed before new ones are added.
        commentLayout.removeAllViews();
        List<FriendDripCommInfo> commInfos = userInfo.getCommlist();
        // getCommlist must not return null, because size() is called on it directly. An empty list
        // hides both the container and the jianjiao icon.
        if (commInfos.size() == 0) {
            commentLayout.setVisibility(View.GONE);
            viewHolder.jianjiao.setVisibility(View.GONE);
        } else {
            // recycled rows may have been hidden by an earlier item without comments
            commentLayout.setVisibility(View.VISIBLE);
            viewHolder.jianjiao.setVisibility(View.VISIBLE);
        }

        // A comment is drawn only when its sender is non-null and its "to" equals the post
        // author's name; any other comment is skipped along with its nested items.
        for (final FriendDripCommInfo commInfo : commInfos) {
            if (commInfo.getFrom() != null) {
                if (commInfo.getTo().equals(namString)) {
                    //包裹评论的线性布局
                    LinearLayout ocommentLayout = new LinearLayout(mContext);
                    ocommentLayout.setOrientation(LinearLayout.HORIZONTAL);
                    TextView contentText = new TextView(mContext);
                    // Sender and colon are drawn in #7888a9 and the content in #999999, all within
                    // one TextView.
                    contentText.setText(Html.fromHtml("<font color=#7888a9>" + commInfo.getFrom() + "</font><font color=#7888a9>: </font><font color=#999999>" + commInfo.getContent() + "</font>"));
                    contentText.setTextSize(14);
                    ocommentLayout.addView(contentText);
                    //回复每条评论
                    ocommentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Message msg = new Message();
                            msg.what = FDWCA_SHOW_INPUT_WINDOW;
                            Map<String, Object> reMap = new HashMap<String, Object>();
                            reMap.put("to", commInfo.getFromId());
                            reMap.put("lid", lid);
                            reMap.put("view", v);
                            reMap.put("replyId", commInfo.getId());
                            reMap.put("position", position);
                            reMap.put("hint", commInfo.getFrom());
                            msg.obj = reMap;
                            mHandler.sendMessage(msg);

                        }
                    });

                    commentLayout.addView(ocommentLayout);

                    if (commInfo.getItems().size() > 0) {
                        // The items are cast through a raw ArrayList to maps. Each map needs from,
                        // to and content, because toString is called on each of them; fromId and
                        // id are read when the line is tapped.
                        for (final Map<String, Object> map : (ArrayList<Map<String, Object>>) (ArrayList) commInfo.getItems()) {
                            LinearLayout ccommentLayout = new LinearLayout(mContext);
                            TextView contentOtherText = new TextView(mContext);
                            // Rendered as "from 回复 to: content", with the names in #7888a9 and the
                            // rest in #999999.
                            contentOtherText.setText(Html.fromHtml("<font color=#7888a9 >" + map.get("from").toString() + "</font><font color=#999999 > 回复 </font><font color=#7888a9 >" + map.get("to").toString() + "</font><font color=#999999 >: " + map.get("content").toString() + "</font>"));
                            contentOtherText.setTextSize(14);
                            ccommentLayout.addView(contentOtherText);

                            //回复下级评论
                            ccommentLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Message msg = new Message();
                                    msg.what = FDWCA_SHOW_INPUT_WINDOW;
                                    Map<String, Object> reMap = new HashMap<String, Object>();
                                    reMap.put("to", map.get("fromId"));
                                    reMap.put("lid", lid);
                                    reMap.put("view", v);
                                    reMap.put("replyId", map.get("id"));
                                    reMap.put("position", position);
                                    reMap.put("hint", map.get("from"));
                                    msg.obj = reMap;
                                    mHandler.sendMessage(msg);
                                }
                            });
                            commentLayout.addView(ccommentLayout);

                        }
                    }
                }
            }
        }

        //条目点击
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DripDetailActivity.class);
                // The post id is sent as a string and mfid as an int; for example, lid 42 is sent
                // as drib_id "42".
                String drib_id = "" + lid;
                intent.putExtra("drib_id", drib_id);
                intent.putExtra("mfid", mfid);
                mContext.startActivity(intent);
            }
        });
    }

    public void setcommdata(FriendDripUserInfo userInfo) {
    }

    /**
     * Only the exact string "true" selects the boy drawable; any other value selects the girl
     * drawable. A null sex throws on equals.
     */
    public int sexDrawable(String sex) {
        if (sex.equals("true")) {
            return R.drawable.dribs_main_nearby_people_sex_boy;
        }
        return R.drawable.dribs_main_nearby_people_sex_girl;
    }

    /**
     * Caches the row's fixed child views. The comment container is not cached and is looked up
     * again in each bind.
     */
    public class ViewHolder {
        public NoScrollGridView gridView;
        public ImageButton ico;
        public TextView name;
        public ImageView sex;
        public TextView content;
        public TextView time;
        public LinearLayout commentIv;
        public ImageView jianjiao;

    }

}
