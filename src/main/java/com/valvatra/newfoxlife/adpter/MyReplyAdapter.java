/*
 * Adapts a list of string-keyed maps into rows showing a rounded head image, a title, a name, a
 * last-time text, a count, and a row of tag icons. Tapping a row starts
 * CircleInThemeDetailActivity with the item's "id" and "fromId" and "isJion" set to true.
 * changeData swaps in a new list and redraws. Recycled rows reuse a Holder stored in their tag.
 * Tag icons load through a static five-thread pool created on first use.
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
 * 我的，我的回复适配器
 */
public class MyReplyAdapter extends BaseAdapter {
    /**
     * One pool per class, shared by all MyReplyAdapter instances; created lazily in getView.
     */
    private static ExecutorService pool = null;
    private List<Map<String, Object>> maps;
    private LayoutInflater inflater = null;
    private Context context;

    public MyReplyAdapter(Context context, List<Map<String, Object>> maps) {
        this.context = context;
        this.maps = maps;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the given list itself, so later changes to it by the caller also show up here.
     */
    public void changeData(List<Map<String, Object>> maps) {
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
        // Returns the position, so an id changes whenever the list is reordered or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // Only a newly inflated row gets a new Holder; otherwise the one saved with setTag is
        // reused.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.myreply_item, null);
            holder.myreply_headview = (ImageView) convertView.findViewById(R.id.myreply_headview);
            holder.myreply_title = (TextView) convertView.findViewById(R.id.myreply_title);
            holder.myreply_title_LZname = (TextView) convertView.findViewById(R.id.myreply_title_LZname);
            holder.myreply_lasttime = (TextView) convertView.findViewById(R.id.myreply_lasttime);
            holder.myreply_num = (TextView) convertView.findViewById(R.id.myreply_num);
            holder.myreply_tag_layout = (LinearLayout) convertView.findViewById(R.id.myreply_tag_layout);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Captured for the listener; rebinding a recycled row replaces the listener so taps open
        // the current item.
        final Map<String, Object> map = maps.get(position);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CircleInThemeDetailActivity.class);
                intent.putExtra("fID", map.get("id").toString());
                intent.putExtra("fromId", map.get("fromId").toString());
                intent.putExtra("isJion", true);
                context.startActivity(intent);
            }
        });
        String imageUrl = map.get("myreply_headview").toString();

        // The default head is shown first so a reused row never displays the prior item's image
        // while the new one loads.
        Bitmap bitmap = ImageHelper.toRoundCorner(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.dribs_main_show_default_head), 120);
        holder.myreply_headview.setImageBitmap(bitmap);
        new HttpUtils().repeatBindImage(imageUrl, holder.myreply_headview, true, 120);
        holder.myreply_title.setText(map.get("myreply_title").toString());
        holder.myreply_title_LZname.setText(map.get("myreply_title_LZname").toString());
        holder.myreply_lasttime.setText(map.get("myreply_lasttime").toString());
        // Lower-casing first means "null", "NULL" and "Null" all display as "0". A missing key
        // would instead throw on toString().
        if (map.get("myreply_num").toString().toLowerCase().equals("null")) {
            holder.myreply_num.setText("0");
        } else {
            holder.myreply_num.setText(map.get("myreply_num").toString());
        }
        // Clears tag icons left from the row's previous binding.
        holder.myreply_tag_layout.removeAllViews();
        if (map.get("myreply_title_tag_image") != null) {
            List<String> tags = ((List<String>) map.get("myreply_title_tag_image"));
            for (String tagMap : tags) {
                // A tem_tag layout is inflated per tag, and its ImageView is removed from that
                // layout so it can be added to this row.
                ImageView image = (ImageView) LayoutInflater.from(context).inflate(R.layout.tem_tag, null)
                        .findViewById(R.id.image_tmp_tag);
                ((ViewGroup) image.getParent()).removeView(image);
                holder.myreply_tag_layout.addView(image, holder.myreply_tag_layout.getChildCount());
                final String tagUrl = tagMap;
                // Lazy creation on first tag; later binds reuse the same pool.
                if (pool == null) {
                    pool = Executors.newFixedThreadPool(5);
                }
                new HttpUtils().repeatBindImageAsynLoadCache(pool, tagUrl, image, true, 5);
            }
        }

        return convertView;
    }

    /**
     * Holds the row's child views between binds.
     */
    private class Holder {
        ImageView myreply_headview;
        TextView myreply_title;
        TextView myreply_title_LZname;
        TextView myreply_lasttime;
        TextView myreply_num;
        LinearLayout myreply_tag_layout;
    }

}
