/*
 * Adapts a list of maps into the life main list. An entry with the key isModelEnter becomes a
 * model entry header, and every other entry becomes a circle row. Each call to getView inflates a
 * new view and ignores convertView. Tapping a circle row opens CircleDetailActivity with the
 * circle id and its tags. Tapping the header checks login through NewFoxAppManager: a logged-in
 * user goes straight to ModelMainActivity, otherwise the login dialog receives uiHandler and a
 * message with what HANDLER_WHAT_FOR_MODEL_LOGIN, and uiHandler opens ModelMainActivity when that
 * message reaches it.
 */
package com.valvatra.newfoxlife.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.CircleDetailActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.model.ModelMainActivity;
import com.valvatra.newfoxlife.userControls.GifView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LifeMainAdpter extends BaseAdapter {

    /**
     * Each map is either a header entry with isModelEnter and ModelNum, or a circle entry with id,
     * tags, logo, name, todayTopic, introduce, userCount and topicCount.
     */
    private List<Map<String, Object>> maps;
    private Context context;

    public LifeMainAdpter(Context context, List<Map<String, Object>> maps) {
        this.maps = maps;
        this.context = context;
    }

    public void changeData(List<Map<String, Object>> maps) {
        this.maps = maps;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // maps must be non-null, since both the constructor and changeData store it without a
        // check.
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

        View view = null;
        //get data item
        Map<String, Object> map = maps.get(position);
        Object isModelEnter = map.get("isModelEnter");
        //an item with the isModelEnter key is shown as the model entry header
        if (isModelEnter != null) {
            //get life model data
            String ModelNum = map.get("ModelNum").toString();
            view = buildModelEnterView(ModelNum);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.life_tmp_main_crowd_list_item, null);
            // The row keeps its map as a tag, so the click listener reads the clicked row's data
            // from the view rather than from position.
            view.setTag(map);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //get tag data
                    Map<String, Object> tMap = (Map<String, Object>) v.getTag();
                    //get crowd id
                    //get circle mark tags

                    Intent intent = new Intent(context, CircleDetailActivity.class);
                    intent.putExtra("circle_id", tMap.get("id").toString());
                    // The tags value must be an ArrayList; the cast through a raw ArrayList to
                    // Serializable throws ClassCastException for any other list type.
                    intent.putExtra("tags", (Serializable) (ArrayList) tMap.get("tags"));
                    context.startActivity(intent);
                }
            });
        /*
         * 找到布局文件中的控件 2
		 */
            ListItem listItem = new ListItem();
            listItem.icon = (ImageView) view.findViewById(R.id.iv_life_main_joincrowd_icon);
            listItem.name = (TextView) view.findViewById(R.id.tv_life_main_crowd_name);
            listItem.todayNumber = (TextView) view.findViewById(R.id.tv_life_main_crowd_today_number);
            listItem.describe = (TextView) view.findViewById(R.id.tv_life_main_crowd_describe);
            listItem.personNumber = (TextView) view.findViewById(R.id.tv_life_main_crowd_person_number);
            listItem.commentNumber = (TextView) view.findViewById(R.id.tv_life_main_crowd_comment_number);
		/* 
		 * 给控件赋值
		 */
            //得到头像的bitmap对象
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fox_circle_default_icon);
            //将头像的bitmap对象处理成圆角的头像
            bitmap = ImageHelper.toRoundCorner(bitmap, 120);

            listItem.icon.setImageBitmap(bitmap);
            // Every one of these keys must be present, because toString on a missing value throws
            // NullPointerException.
            String imageUrl = map.get("logo").toString();
            //加载图片
            new HttpUtils().repeatBindImage(imageUrl, listItem.icon, true, 120);
            listItem.name.setText(map.get("name").toString());
            listItem.todayNumber.setText(map.get("todayTopic").toString());
            listItem.describe.setText(map.get("introduce").toString());
            listItem.personNumber.setText(map.get("userCount").toString());
            listItem.commentNumber.setText(map.get("topicCount").toString());
        }
        return view;
    }

    /***
     * 由ModelNum适配出扶蓝生活的首部分显示内容
     *
     * @param ModelNum
     * @return View 返回扶蓝生活的首部分显示内容
     */
    private View buildModelEnterView(String ModelNum) {
        //Model入口
        View headerView = LayoutInflater.from(context).inflate(R.layout.life_tmp_main_show, null);
        //设置Gif图的资源
        ((GifView) headerView.findViewById(R.id.gif_life_main_show_img)).setMovieResource(R.raw.fire);
        //设置Gif图的标题--扶蓝模特
        ((TextView) headerView.findViewById(R.id.tv_life_main_show_name)).setText(R.string.model_enter_tip);
        //设置Gif图的内容
        TextView describe = (TextView) headerView.findViewById(R.id.tv_life_main_show_describe);
        describe.setText(R.string.model_enter_desc);
        //设置Model人数
        TextView modelNumText = (TextView) headerView.findViewById(R.id.tv_life_main_show_person_number);
        modelNumText.setText(ModelNum);
        //设置头像
        ImageView icon = (ImageView) headerView.findViewById(R.id.iv_life_main_show_icon);
        //得到头像的bitmap对象
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.life_main_model_show_logo);
        //将头像的bitmap对象处理成圆角的头像
        bitmap = ImageHelper.toRoundCorner(bitmap, 120);
        icon.setImageBitmap(bitmap);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击跳转页面
                NewFoxAppManager appManager = NewFoxAppManager.getInstance();
                if (!appManager.isLogin()) {
                    // what is set to HANDLER_WHAT_FOR_MODEL_LOGIN, the only value uiHandler acts
                    // on.
                    Message msg = Message.obtain();
                    msg.what = HANDLER_WHAT_FOR_MODEL_LOGIN;
                    appManager.showLoginDialog(context, uiHandler, msg);
                } else {
                    Intent intent = new Intent(context, ModelMainActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        return headerView;
    }

    /*
         * 项内组件的集合，为获取ListView增加速度和优化而使用
     */
    private class ListItem {
        ImageView icon;
        TextView name;
        TextView todayNumber;
        TextView describe;
        TextView personNumber;
        TextView commentNumber;
    }

    /**
     * Shared by the login message and uiHandler; the two must keep the same value.
     */
    private static final int HANDLER_WHAT_FOR_MODEL_LOGIN = 8;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_WHAT_FOR_MODEL_LOGIN) {
                Intent intent = new Intent(context, ModelMainActivity.class);
                context.startActivity(intent);
            }
        }
    };

}
