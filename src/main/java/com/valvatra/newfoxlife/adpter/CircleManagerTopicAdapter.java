/*
 * Shows moderated circle topics as list rows and turns taps on each row's tag buttons into Handler
 * messages; the adapter itself never changes a topic. getView inflates a new row, fills the title,
 * time and comment count, and adds one image per tag. It colours the top, 精, 新 and 热 buttons red
 * when the topic already has that mark. Each button sends a message to the owner's Handler with
 * the topic's id and a what code from the constants below. Delete first asks for confirmation in
 * showExitDialog. The row only shows a new state once the owner passes a fresh list to changeData.
 */
package com.valvatra.newfoxlife.adpter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircleManagerTopicAdapter extends BaseAdapter {

    /**
     * Each entry is one topic, read by key: "ID", "title", "time", "isTop", "commentnum", "tags"
     * and "recommandType". Every key is read with toString(), so each must be present and
     * non-null.
     */
    private List<Map<String, Object>> maps;
    private Context context;
    /**
     * Receives every moderation action as a Message whose obj is a HashMap of parameters. Nothing
     * in this class handles these messages.
     */
    private Handler handler;

    /**
     * The what codes the Handler's owner must switch on. Topping and untopping use separate codes,
     * 7 and 70. Each recommendation toggle (9, 10, 11) uses one code for both directions and marks
     * a removal by adding an "op" entry.
     */
    public final int HANDLER_WHAT_FOR_CIRCLEMANAGER_UNDERTOPIC = 70;
    public final int HANDLER_WHAT_FOR_CIRCLEMANAGER_TOPTOPIC = 7;
    public final int HANDLER_WHAT_FOR_CIRCLEMANAGER_DEL = 8;
    public final int HANDLER_WHAT_FOR_CIRCLEMANAGER_JIN = 9;
    public final int HANDLER_WHAT_FOR_CIRCLEMANAGER_XIN = 10;
    public final int HANDLER_WHAT_FOR_CIRCLEMANAGER_HOT = 11;
    public CircleManagerTopicAdapter(Context context,
                                     List<Map<String, Object>> maps,
                                     Handler handler) {
        this.context = context;
        this.handler = handler;
        this.maps = maps;
    }

    /**
     * Swaps the list reference rather than copying it, then redraws every visible row.
     */
    public void changeData(List<Map<String, Object>> maps) {
        this.maps = maps;
        this.notifyDataSetChanged();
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
        // The id is just the position, so it names a different topic after changeData reorders or
        // shortens the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused. This means the tag
        // layout always starts with only its inflated children, and images from an earlier topic
        // never stay behind.
        View view = LayoutInflater.from(context).inflate(
                R.layout.circlemanager_topic_item, null);
        Holder holder = new Holder();
        holder.circlemanager_topic_title = (TextView) view.findViewById(R.id.circlemanager_topic_title);
        holder.circlemanager_topic_tag_del = (TextView) view.findViewById(R.id.circlemanager_topic_tag_del);
        holder.circlemanager_topic_tag_zhiding = (TextView) view.findViewById(R.id.circlemanager_topic_tag_zhiding);
        holder.circlemanager_topic_tag_jiajing = (TextView) view.findViewById(R.id.circlemanager_topic_tag_jiajing);
        holder.circlemanager_topic_tag_new = (TextView) view.findViewById(R.id.circlemanager_topic_tag_new);
        holder.circlemanager_topic_tag_hot = (TextView) view.findViewById(R.id.circlemanager_topic_tag_hot);
        holder.circlemanager_topic_lasttime = (TextView) view.findViewById(R.id.circlemanager_topic_lasttime);
        holder.circlemanager_topic_pinlun = (TextView) view.findViewById(R.id.circlemanager_topic_pinlun);
        holder.circlemanager_topic_pinlun_layout = (LinearLayout) view.findViewById(R.id.circlemanager_topic_pinlun_layout);
        holder.cirlcemanager_topic_tag_layout = (LinearLayout) view.findViewById(R.id.cirlcemanager_topic_tag_layout);

        holder.circlemanager_topic_pinlun_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // Declared final so the click listeners below can capture it. They read its entries when
        // tapped, not when the row is built.
        final Map<String, Object> map = maps.get(position);
        holder.circlemanager_topic_title.setText(map.get("title").toString());
        holder.circlemanager_topic_lasttime.setText(map.get("time").toString());
        // Only the red state is set here; a topic that is not topped keeps whatever background the
        // layout gives the button. The check ignores case, so "TRUE" also counts.
        if (map.get("isTop").toString().toLowerCase().equals("true")) {
            holder.circlemanager_topic_tag_zhiding.setBackgroundResource(R.drawable.circlemanager_shape_red);
        }
        // A count whose text is "null" is shown as 0. The key itself must still hold a non-null
        // value, or toString() throws.
        if (map.get("commentnum").toString().equals("null")) {
            holder.circlemanager_topic_pinlun.setText("0");
        } else {
            holder.circlemanager_topic_pinlun.setText(map.get("commentnum").toString());
        }

        // Tag images; highlight the matching tag buttons
        String imageUrl = null;
        ImageView image = null;
        // This is an unchecked cast. "tags" must be a List of maps, and an empty list simply adds
        // no images and colours no tag buttons.
        List<Map<String, Object>> tags = (List<Map<String, Object>>) map.get("tags");
        for (Map<String, Object> tagMap : tags) {
            View tagView = LayoutInflater.from(context).inflate(R.layout.tem_tag, null);
            // The ImageView is taken out of its inflated parent before being added, because
            // Android refuses to add a view that already has a parent. Each image is appended
            // after the layout's existing children.
            image = (ImageView) tagView.findViewById(R.id.image_tmp_tag);
            ((ViewGroup) image.getParent()).removeView(image);
            holder.cirlcemanager_topic_tag_layout.addView(image,
                    holder.cirlcemanager_topic_tag_layout.getChildCount());

            imageUrl = tagMap.get("imgPath").toString();
            // imgType must match one of the single characters exactly. A tag with any other type
            // still gets its image but colours no button.
            if (tagMap.get("imgType").equals("精")) {
                holder.circlemanager_topic_tag_jiajing.setBackgroundResource(R.drawable.circlemanager_shape_red);
            }
            if (tagMap.get("imgType").equals("新")) {
                holder.circlemanager_topic_tag_new.setBackgroundResource(R.drawable.circlemanager_shape_red);
            }
            if (tagMap.get("imgType").equals("热")) {
                holder.circlemanager_topic_tag_hot.setBackgroundResource(R.drawable.circlemanager_shape_red);
            }
            // A new HttpUtils is made for each tag and given the URL and the view to bind the
            // image into.
            HttpUtils http = new HttpUtils();
            http.repeatBindImage(imageUrl, image, true);
        }

        // Deletion does not send a message directly; showExitDialog sends it only after the user
        // confirms.
        holder.circlemanager_topic_tag_del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String idString = map.get("ID").toString();
                showExitDialog(idString);
            }
        });


        holder.circlemanager_topic_tag_zhiding.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // parseBoolean ignores case, so this agrees with the highlight test above on which
                // topics count as topped.
                boolean isTop = Boolean.parseBoolean(map.get("isTop").toString());
                if (isTop) {
                    Message msg = new Message();
                    msg.what = HANDLER_WHAT_FOR_CIRCLEMANAGER_UNDERTOPIC;
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("id", map.get("ID").toString());
                    msg.obj = parms;
                    Toast.makeText(context, "正在删除置顶中....请勿重复点击", Toast.LENGTH_LONG)
                            .show();
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = HANDLER_WHAT_FOR_CIRCLEMANAGER_TOPTOPIC;
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("id", map.get("ID").toString());
                    msg.obj = parms;
                    Toast.makeText(context, "正在置顶中....请勿重复点击", Toast.LENGTH_LONG)
                            .show();
                    handler.sendMessage(msg);
                }
            }
        });
        holder.circlemanager_topic_tag_jiajing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Whether this tap adds or removes the mark depends on the "recommandType" entry,
                // not on the tags that decided the button's colour.
                boolean jingSwitch = topicSwitch("3", map);
                if (jingSwitch) {
                    Message msg = new Message();
                    msg.what = HANDLER_WHAT_FOR_CIRCLEMANAGER_JIN;
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("id", map.get("ID").toString());
                    // recId 3 matches the "3" looked up in topicSwitch. The new and hot buttons
                    // use the same pairing, with 1 and 2.
                    parms.put("recId", 3);
                    // Only the removal message has "op"; the add message below is the same apart
                    // from this entry.
                    parms.put("op", "删除");
                    msg.obj = parms;
                    Toast.makeText(context, "正在删除加精中....请勿重复点击", Toast.LENGTH_LONG)
                            .show();
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = HANDLER_WHAT_FOR_CIRCLEMANAGER_JIN;
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("id", map.get("ID").toString());
                    parms.put("recId", 3);
                    msg.obj = parms;
                    Toast.makeText(context, "正在加精中....请勿重复点击", Toast.LENGTH_LONG)
                            .show();
                    handler.sendMessage(msg);
                }

            }
        });
        holder.circlemanager_topic_tag_new.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean xinSwitch = topicSwitch("1", map);
                if (xinSwitch) {
                    Message msg = new Message();
                    msg.what = HANDLER_WHAT_FOR_CIRCLEMANAGER_XIN;
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("id", map.get("ID").toString());
                    parms.put("recId", 1);
                    parms.put("op", "删除");
                    msg.obj = parms;
                    Toast.makeText(context, "正在删除加新中....请勿重复点击", Toast.LENGTH_LONG)
                            .show();
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = HANDLER_WHAT_FOR_CIRCLEMANAGER_XIN;
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("id", map.get("ID").toString());
                    parms.put("recId", 1);
                    msg.obj = parms;
                    Toast.makeText(context, "正在加新中....请勿重复点击", Toast.LENGTH_LONG)
                            .show();
                    handler.sendMessage(msg);
                }

            }
        });
        holder.circlemanager_topic_tag_hot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean reSwitch = topicSwitch("2", map);
                if (reSwitch) {
                    Message msg = new Message();
                    msg.what = HANDLER_WHAT_FOR_CIRCLEMANAGER_HOT;
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("id", map.get("ID").toString());
                    parms.put("recId", 2);
                    parms.put("op", "删除");
                    msg.obj = parms;
                    Toast.makeText(context, "正在删除加热中....请勿重复点击", Toast.LENGTH_LONG)
                            .show();
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = HANDLER_WHAT_FOR_CIRCLEMANAGER_HOT;
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("id", map.get("ID").toString());
                    parms.put("recId", 2);
                    msg.obj = parms;
                    Toast.makeText(context, "正在加热中....请勿重复点击", Toast.LENGTH_LONG)
                            .show();
                    handler.sendMessage(msg);
                }

            }
        });

        return view;
    }

    private class Holder {
        TextView circlemanager_topic_title, circlemanager_topic_tag_del,
                circlemanager_topic_tag_zhiding, circlemanager_topic_tag_jiajing,
                circlemanager_topic_tag_new, circlemanager_topic_tag_hot,
                circlemanager_topic_lasttime, circlemanager_topic_pinlun;
        LinearLayout circlemanager_topic_pinlun_layout, cirlcemanager_topic_tag_layout;
    }

    /**
     * Returns true if the topic's bracketed "recommandType" list contains topicType.
     */
    private boolean topicSwitch(String topicType, Map<String, Object> map) {
        // The value must be at least two characters long, because substring drops the first and
        // last characters whatever they are. For example, "[1, 3]" becomes "1, 3".
        String recommType = map.get("recommandType").toString();
        recommType = recommType.substring(1, recommType.length() - 1);
        // Items are split on either an ASCII or a fullwidth comma and trimmed, so "1, 3" gives "1"
        // and "3" and a lookup of "3" returns true. "[]" leaves one empty item, which matches no
        // type.
        String[] recommTypes = recommType.trim().split("[,，]");
        for (String string : recommTypes) {
            if (string.trim().equals(topicType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public, so it can also be called from outside the adapter. The cancel button has a null
     * listener, so it only closes the dialog.
     */
    public void showExitDialog(final String id) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("确定要删除此话题吗？")
                .setPositiveButton("确定",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete message carries only the id string, with no "op" or
                                // recId entry.
                                Message msg = new Message();
                                msg.what = HANDLER_WHAT_FOR_CIRCLEMANAGER_DEL;
                                Map<String, Object> parms = new HashMap<String, Object>();
                                parms.put("id", id);
                                msg.obj = parms;
                                handler.sendMessage(msg);
                            }
                        }).setNegativeButton("取消", null).show();
    }

}
