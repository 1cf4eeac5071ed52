/*
 * Adapts a list of goods maps into rows showing an image and a name. Each call to getView inflates
 * a new row, sets a default advert image and then starts a remote load of the "img" url into it.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;

import java.util.List;
import java.util.Map;

public class MineGoodsDisplayAdapter extends BaseAdapter {

    private List<Map<String, Object>> maps;
    private Context context;

    public MineGoodsDisplayAdapter(Context context, List<Map<String, Object>> maps) {
        this.maps = maps;
        this.context = context;
    }

    public void changeData(List<Map<String, Object>> maps) {
        this.maps = maps;
        super.notifyDataSetChanged();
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

        // convertView is ignored, so every call inflates a new row.
        View view = LayoutInflater
                .from(context)
                .inflate(
                        R.layout.tmp_mine_goods_display_listview,
                        null
                );
        Map<String, Object> map = maps.get(position);
        view.setTag(map);
		/*
		 * 找到布局文件中的控件 
		 */
        AdapterItem adpterItem = new AdapterItem();
        adpterItem.img = (ImageView) view
                .findViewById(R.id.imageView_tmp_mine_goods_display_listview_img);
        adpterItem.name = (TextView) view
                .findViewById(R.id.textView_tmp_mine_goods_display_goods_name);
		/* 
		 * 给控件赋值
		 */
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.advert_default_img);
        adpterItem.img.setImageBitmap(bitmap);

        // Both img and name must be present, because toString is called on each.
        new HttpUtils().repeatBindImage(map.get("img").toString(),
                adpterItem.img, true, 0);
        adpterItem.name.setText(map.get("name").toString());
        return view;
    }

    /**
     * Holds the row's two child views during a single getView call; it is not stored on the view.
     */
    private class AdapterItem {
        ImageView img;
        TextView name;
    }

}
