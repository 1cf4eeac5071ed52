/*
 * Adapts a list of collected-post maps into recycled rows showing an avatar, title, circle name,
 * last reply time, a count and a row of tag images. Tapping a row opens
 * CircleInThemeDetailActivity with the post id and user id. The avatar shows a rounded default
 * until the remote image loads. The tag images load through a static pool of five threads shared
 * by every instance, created the first time any row has tags.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 帖子收藏适配器
 *
 */
public class MyCollectionAdapter extends BaseAdapter {
    private Context context;
    /**
     * Static, so every instance shares one fixed pool that is created lazily in getView.
     */
    private static ExecutorService pool = null;
    /**
     * Created once in the constructor and used to inflate rows.
     */
    private LayoutInflater inflater = null;
    private List<Map<String, Object>> maps;

    public MyCollectionAdapter(Context context,
                               List<Map<String, Object>> maps) {
        this.context = context;
        this.maps = maps;
        inflater = LayoutInflater.from(context);
    }


    /**
     * 重新加载数据后，进行更新显示
     *
     * @param maps
     */
    public void changeData(List<Map<String, Object>> maps) {
        this.maps = maps;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.maps.size();
    }

    @Override
    public Object getItem(int position) {
        return this.maps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class Holder {
        ImageView mycollection_headview;    //头像
        TextView mycollection_title;        //帖子标题
        TextView mycollection_title_tag_tv; //所属圈名称
        TextView mycollection_lasttime;     //最近回复时间
        TextView mycollection_num;          //帖子数


        LinearLayout mycollection_tag_layout;  //帖子标签列表
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            // The row is inflated with a null parent, so the layout parameters of the root in
            // mycollection_item are not applied.
            convertView = inflater.inflate(R.layout.mycollection_item, null);
            holder.mycollection_headview = (ImageView) convertView.findViewById(R.id.mycollection_headview);
            holder.mycollection_title = (TextView) convertView.findViewById(R.id.mycollection_title);
            holder.mycollection_title_tag_tv = (TextView) convertView.findViewById(R.id.mycollection_title_tag_tv);
            holder.mycollection_lasttime = (TextView) convertView.findViewById(R.id.mycollection_lasttime);
            holder.mycollection_num = (TextView) convertView.findViewById(R.id.mycollection_num);
            holder.mycollection_tag_layout = (LinearLayout) convertView.findViewById(R.id.mycollection_tag_layout);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Needs id, fromId, mycollection_headview, mycollection_title, mycollection_title_tag_tv,
        // mycollection_lasttime and mycollection_num; toString on any missing one throws.
        final Map<String, Object> map = maps.get(position);

        //条目点击跳转到详细页
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CircleInThemeDetailActivity.class);
                intent.putExtra("fID", map.get("id").toString());          //id码
                intent.putExtra("fromId", map.get("fromId").toString());  //用户ID
                context.startActivity(intent);
            }
        });
        // 根据urlstring来显示圆角头像
        String imageUrl = map.get("mycollection_headview").toString();
        //得到头像的bitmap对象
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.dribs_main_show_default_head);
        //将头像的bitmap对象处理成圆角的头像
        bitmap = ImageHelper.toRoundCorner(bitmap, 120);
        holder.mycollection_headview.setImageBitmap(bitmap);
        new HttpUtils().repeatBindImage(imageUrl, holder.mycollection_headview, true, 120);

        //加载圈名称帖子内容等  标签采用pool方法
        holder.mycollection_title.setText(map.get("mycollection_title").toString());
        holder.mycollection_title_tag_tv.setText(map.get("mycollection_title_tag_tv").toString());
        holder.mycollection_lasttime.setText(map.get("mycollection_lasttime").toString());
        // The text "null" in any case is shown as 0. For example, "NULL" becomes "0", while "12"
        // is shown as it is.
        if (map.get("mycollection_num").toString().toLowerCase().equals("null")) {
            holder.mycollection_num.setText("0");
        } else {
            holder.mycollection_num.setText(map.get("mycollection_num").toString());
        }
        // Tag images from a recycled row's earlier item are removed before this item's tags are
        // added.
        holder.mycollection_tag_layout.removeAllViews();
        // The tag list is optional; without this key the row shows no tags.
        if (map.get("mycollection_title_tag_image") != null) {

            List<String> tags = (List<String>) map.get("mycollection_title_tag_image");
            for (String tagMap : tags) {
                //新view主要是为了解决imageview问题
                View view = LayoutInflater.from(context).inflate(R.layout.tem_tag, null);
                ImageView image = (ImageView) view.findViewById(R.id.image_tmp_tag);
                ((ViewGroup) image.getParent()).removeView(image);
                // Inserting at getChildCount appends the image, so tags appear in list order.
                holder.mycollection_tag_layout.addView(image, holder.mycollection_tag_layout.getChildCount());
                String tagUrl = tagMap;

                if (pool == null) {
                    pool = Executors.newFixedThreadPool(5);
                }

                // Each tag image loads on the shared pool rather than on a new thread per image.
                new HttpUtils().repeatBindImageAsynLoadCache(pool, tagUrl, image, true, 5);
            }
            return convertView;
        }
        return convertView;
    }
}
