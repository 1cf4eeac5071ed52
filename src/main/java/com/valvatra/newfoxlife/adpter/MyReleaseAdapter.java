/*
 * Binds a list of string-keyed maps to list rows, one row per map. Each row shows a rounded head
 * image, a title, a tag text, a last-time text, a count, and a strip of tag icons. Tapping a row
 * opens CircleInThemeDetailActivity with that row's "id" and "fromId". Row views are recycled
 * through a Holder kept in the view's tag. Tag icons download on a lazily created five-thread pool
 * that all instances of this class share.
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
 * 我的话题适配器
 */
public class MyReleaseAdapter extends BaseAdapter {

    /**
     * Static, so every MyReleaseAdapter shares one pool; it stays null until a row with tag images
     * is bound.
     */
    private static ExecutorService pool = null;
    /**
     * Backing rows; getCount calls size() on it, so it must not be null.
     */
    private List<Map<String, Object>> maps;
    private LayoutInflater inflater = null;
    private Context context;

    public MyReleaseAdapter(Context context, List<Map<String, Object>> maps) {
        this.context = context;
        this.maps = maps;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list reference rather than a copy, then redraws every visible row.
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
        // The id is just the position, so ids are not stable across changeData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // A Holder is built only when a fresh row is inflated; recycled rows reuse the Holder from
        // their tag, so the findViewById lookups run once per row view.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.myrelease_item, null);
            holder.myrelease_headview = (ImageView) convertView.findViewById(R.id.myrelease_headview);
            holder.myrelease_title = (TextView) convertView.findViewById(R.id.myrelease_title);
            holder.myrelease_title_tag_tv = (TextView) convertView.findViewById(R.id.myrelease_title_tag_tv);
            holder.myrelease_lasttime = (TextView) convertView.findViewById(R.id.myrelease_lasttime);
            holder.myrelease_num = (TextView) convertView.findViewById(R.id.myrelease_num);
            holder.myrelease_tag_layout = (LinearLayout) convertView.findViewById(R.id.myrelease_tag_layout);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Final so the click listener below reads this position's map. The listener is reset on
        // every bind; otherwise a recycled row would open the previous item.
        final Map<String, Object> map = maps.get(position);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CircleInThemeDetailActivity.class);
                // A missing "id" or "fromId" key throws NullPointerException only when the row is
                // tapped, not while binding.
                intent.putExtra("fID", map.get("id").toString());
                intent.putExtra("fromId", map.get("fromId").toString());
                intent.putExtra("isJion", true);
                context.startActivity(intent);
            }
        });

        final String imageUrl = map.get("myrelease_headview").toString();

        // The rounded default head is set before the download starts, so a recycled row does not
        // keep showing the previous item's picture. The same radius, 120, is also passed to
        // repeatBindImage.
        Bitmap bitmap = ImageHelper.toRoundCorner(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.dribs_main_show_default_head), 120);
        holder.myrelease_headview.setImageBitmap(bitmap);
        new HttpUtils().repeatBindImage(imageUrl, holder.myrelease_headview, true, 120);

        holder.myrelease_title.setText(map.get("myrelease_title").toString());
        holder.myrelease_title_tag_tv.setText(map.get("myrelease_title_tag_tv").toString());
        holder.myrelease_lasttime.setText(map.get("myrelease_lasttime").toString());
        // The comparison is case-sensitive: a literal "null" string shows as "0", while "NULL"
        // would be shown as is.
        if (map.get("myrelease_num").toString().equals("null")) {
            holder.myrelease_num.setText("0");
        } else {
            holder.myrelease_num.setText(map.get("myrelease_num").toString());
        }
        // Recycled rows still hold the previous item's tag icons; without this clear, icons from
        // several items would pile up.
        holder.myrelease_tag_layout.removeAllViews();
        // A missing key means no tags. The value is cast unchecked, so an element that is not a
        // String fails inside the loop.
        if (map.get("myrelease_title_tag_image") != null) {
            List<String> tags = ((List<String>) map.get("myrelease_title_tag_image"));
            for (String tagMap : tags) {
                // The ImageView is detached from its inflated parent because a view with a parent
                // cannot be added to another layout; addView would throw IllegalStateException.
                ImageView image = (ImageView) LayoutInflater.from(context).inflate(R.layout.tem_tag, null)
                        .findViewById(R.id.image_tmp_tag);
                ((ViewGroup) image.getParent()).removeView(image);
                // Inserting at the current child count appends, so icons keep the list's order.
                holder.myrelease_tag_layout.addView(image, holder.myrelease_tag_layout.getChildCount());
                final String tagUrl = tagMap;
                if (pool == null) {
                    pool = Executors.newFixedThreadPool(5);
                }
                new HttpUtils().repeatBindImageAsynLoadCache(pool, tagUrl, image, true, 5);
            }
        }

        return convertView;
    }

    /**
     * Caches the six child views of one row so a rebind can skip the lookups.
     */
    private class Holder {
        ImageView myrelease_headview;
        TextView myrelease_title;
        TextView myrelease_title_tag_tv;
        TextView myrelease_lasttime;
        TextView myrelease_num;
        LinearLayout myrelease_tag_layout;
    }

}
