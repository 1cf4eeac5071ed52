/*
 * Binds a list of post maps into list rows showing the author's avatar, name, gender icon,
 * distance, time, reply count, text and zero, one or several photos. getView inflates a row once,
 * keeps its views in a DribsHolder stored as the view's tag, fills the text from the map, sets
 * cached placeholder bitmaps and then starts image loads on a thread pool shared by every
 * instance. Clicks on the row, avatar or photos open other screens when the user is logged in.
 * Otherwise the row and avatar clicks build a Message (what = the code given to the constructor,
 * arg1 = an id) and pass it with uiHandler to the login dialog. setDataChange swaps the backing
 * list and asks the list to redraw.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.userControls.NoScrollGridView;
import com.valvatra.newfoxlife.AllImageShowActivity;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ContextUtil;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.ui.logRecord.DirbOtherDetailActivity;
import com.valvatra.newfoxlife.ui.logRecord.DribsMainFragment;
import com.valvatra.newfoxlife.ui.logRecord.DribsMyActivity;
import com.valvatra.newfoxlife.ui.logRecord.DripDetailActivity;
import com.valvatra.newfoxlife.viewpager.helper.SendMapByIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DribsMainAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> list;
    /**
     * getView appends each view it returns, so a recycled view is added again on every bind and
     * the list only grows; its size is logged.
     */
    private List<View> viewList = new ArrayList<View>();
    private LayoutInflater inflater;
	private Handler uiHandler;
    /**
     * Used as message.what when an avatar click needs a login first; arg1 then carries the
     * author's uid.
     */
    private int mHeaderMeg = 0;
    /**
     * Used as message.what when a row click needs a login first; arg1 then carries the post id.
     */
    private int mItemMsg = 0;
    private static ExecutorService pool = null;

	/**
     * 保存全局静态图片，避免反复加载图片到内存中
     * */
    private Map<String,Bitmap> staticImgs = new HashMap<String,Bitmap>();
    /**dribsMain与列表交互适配器
     * @param context
     * @param list
     */
    public DribsMainAdapter(Context context, List<Map<String, Object>> list,Handler uiHandler, int headerMeg, int itemMsg) {
        // list must not be null, because getCount calls size on it directly.
        super();
        this.context = context;
        this.list = list;
		this.uiHandler = uiHandler;
        this.mHeaderMeg = headerMeg;
        this.mItemMsg = itemMsg;
       
		this.inflater = LayoutInflater.from(context);
       // The first adapter creates the shared pool of 5 threads and later adapters reuse it.
       // All avatar and photo loads for every adapter run through it.
       if(pool == null){
            pool = Executors.newFixedThreadPool(5);
        }
    }
    /**dribs列表数据修改
     * @param list
     */
    public void setDataChange(List<Map<String, Object>> list){
    	// Only the reference is replaced; the caller's list becomes the backing list, so later
    	// edits to it show up on the next redraw.
    	this.list = list;
    	this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable across setDataChange.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // map is final so that the click listeners created below capture this row's data; each
        // bind installs new listeners, so a recycled view always acts on its latest item.
        final Map<String, Object> map = list.get(position);
        DribsHolder holder;
        if(convertView==null){
            holder= new DribsHolder();
             // Inflated without a parent, so the root's layout params from the XML are not
             // applied.
             convertView= inflater.inflate(R.layout.tmp_dribs_main_nearby_people_item, null);
             holder.icon = ((ImageView) convertView.findViewById(R.id.dribs_main_nearby_people_head));
             holder.name= ((TextView) convertView.findViewById(R.id.dribs_main_nearby_people_name));
             holder.sex = ((ImageView) convertView.findViewById(R.id.dribs_main_bearby_people_sex));
             holder.distance = ((TextView) convertView.findViewById(R.id.dribs_main_nearby_people_show_distance));
             holder.mlastTime = ((TextView) convertView.findViewById(R.id.dribs_main_nearby_people_show_last_time));
             holder.replyNum = ((TextView) convertView.findViewById(R.id.dribs_main_nearby_people_show_pl_num));
             holder.content = ((TextView) convertView.findViewById(R.id.dribs_main_nearby_people_show_content));
             holder.photos = ((com.brasavel.userControls.NoScrollGridView) convertView.findViewById(R.id.dribs_main_nearby_people_show_photo));
            holder.onlyImage = ((ImageView) convertView.findViewById(R.id.dribs_main_nearby_people_isOnlyOnePhoto));
            convertView.setTag(holder);
        }else{
            holder = (DribsHolder) convertView.getTag();
        }

        convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logged-in path casts context to MainActivity and starts DripDetailActivity
				// for result with request code 2, so this adapter must be built with that activity
				// or the click throws ClassCastException.
				if(NewFoxAppManager.getInstance().isLogin()){
					Intent intent = new Intent(context,DripDetailActivity.class);
					intent.putExtra("drib_id", map.get("id").toString());
					intent.putExtra("position", position);
					((MainActivity)context).startActivityForResult(intent,2);
				}else{
					Message message = Message.obtain();
					message.what = mItemMsg;
					// The post id must be numeric; parseInt throws NumberFormatException
					// otherwise.
					message.arg1 = Integer.parseInt(map.get("id").toString());
					NewFoxAppManager.getInstance().showLoginDialog(context, uiHandler, message);
				}
			}
		});

        // parseBoolean is true only for "true" in any letter case, so "false", "1" or any other
        // text selects the girl icon; a missing "sex" key throws NullPointerException from
        // toString.
        if(Boolean.parseBoolean(map.get("sex").toString())){
        	// staticImgs holds four keys ("boy", "gril", "defaultLogo", "defaultImg"), each
        	// decoded once per adapter the first time a row needs it, then shared by all rows.
        	if(!staticImgs.containsKey("boy")){
        		Bitmap boy = BitmapFactory.decodeResource(ContextUtil.getInstance().getResources(),
                        R.drawable.dribs_main_nearby_people_sex_boy);
        		staticImgs.put("boy", boy);
        	}
        	holder.sex.setImageBitmap(staticImgs.get("boy"));
        }else{
        	if(!staticImgs.containsKey("gril")){
        		Bitmap gril = BitmapFactory.decodeResource(ContextUtil.getInstance().getResources(),
                        R.drawable.dribs_main_nearby_people_sex_girl);
        		staticImgs.put("gril", gril);
        	}
        	holder.sex.setImageBitmap(staticImgs.get("gril"));
        }
        // Each of these keys must be present in the map, since toString on a missing value throws.
        holder.name.setText(map.get("account").toString());
        holder.distance.setText(map.get("distance").toString());
        holder.mlastTime.setText(map.get("date").toString());
        holder.replyNum.setText(map.get("replyCount").toString());
        holder.content.setText(map.get("content").toString());
        
        if(!staticImgs.containsKey("defaultLogo")){
        	Bitmap defaultLogo = BitmapFactory.decodeResource(ContextUtil.getInstance().getResources(),
        			R.drawable.dribs_main_show_default_head);
        	staticImgs.put("defaultLogo",defaultLogo);
        }
        // The default head is set before the async load so that a recycled row does not show the
        // previous item's avatar while the new one downloads.
        holder.icon.setImageBitmap(staticImgs.get("defaultLogo"));
        //加载用户头像
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 是否登陆
					if (NewFoxAppManager.getInstance().isLogin()) {
						// 如果dribs的user id 和 自己的user id相同，进入自己的dribs详情，否则进入其他dribs的详情
						String tmpUidString = map.get("uid").toString();
						// Ids are compared as strings, so "7" and "07" count as different users.
						String tmpMyUidString = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
						if (tmpUidString.equals(tmpMyUidString)){
							Intent intent = new Intent(context, DribsMyActivity.class);
							context.startActivity(intent);
						} else {
							Intent intent = new Intent(context, DirbOtherDetailActivity.class);
							intent.putExtra("uid", Integer.parseInt(map.get("uid").toString()));
							context.startActivity(intent);
						}
					} else {
						Message message = Message.obtain();
						message.what = mHeaderMeg;
						message.arg1 = Integer.parseInt(map.get("uid").toString());
						NewFoxAppManager.getInstance().showLoginDialog(context, uiHandler, message);
					}

				}
			});
	        // The avatar download runs on the shared pool and targets holder.icon, replacing the
	        // placeholder set above when it completes.
	        new HttpUtils().repeatBindImageAsynLoadCache(pool,map.get("logo").toString(), holder.icon, true,190);
        	// "imgs" holds a nested map with a "hasValue" flag and its own "imgs" list of maps,
        	// each carrying a "path".
        	final Map<String, Object> imageMap = (Map<String, Object>) map.get("imgs");
        if(!staticImgs.containsKey("defaultImg")){
        	Bitmap defaultImg = BitmapFactory.decodeResource(ContextUtil.getInstance().getResources(),
                    R.drawable.empty_photo);
    		staticImgs.put("defaultImg", defaultImg);
    	}
        
        if(Boolean.parseBoolean(imageMap.get("hasValue").toString())){
        	final List<Map<String, Object>> childlist = (List<Map<String, Object>>) imageMap.get("imgs");
        	// Exactly one photo uses the large single ImageView and hides the grid; two or more
        	// use the grid. With hasValue true but an empty list, neither branch runs and both
        	// views keep the visibility from this view's previous bind.
        	if(childlist.size() == 1){
        		holder.onlyImage.setVisibility(View.VISIBLE);
        		holder.photos.setVisibility(View.GONE);
                holder.onlyImage.setImageBitmap(staticImgs.get("defaultImg"));
        		new HttpUtils().repeatBindImageAsynLoadCache(pool,childlist.get(0).get("path").toString(), holder.onlyImage,true);
        		holder.onlyImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the static flag on DribsMainFragment before the image viewer
						// opens.
						DribsMainFragment.isRefurbishSurface = false;
						Intent intent = new Intent(context,AllImageShowActivity.class);
						intent.putExtra("url",childlist.get(0).get("path").toString());
						Map<String,Object> tMap =new HashMap<String, Object>();
						tMap.put("tmap", childlist);
						SendMapByIntent sMap = new SendMapByIntent();
						// The cast holds because tMap was created as a HashMap just above; the
						// whole photo list is passed so the viewer can page through it, starting
						// at index 0.
						sMap.map = (HashMap<String, Object>) tMap;
						intent.putExtra("map",sMap.map);
						intent.putExtra("index", 0);
						context.startActivity(intent);
					}
				});
        	}else if(childlist.size() > 1){
        		holder.photos.setVisibility(View.VISIBLE);
        		holder.onlyImage.setVisibility(View.GONE);
                Log.i("dwb", "dwb");
                // getView is overridden, so SimpleAdapter's "path"-to-view binding is not what
                // fills the cells; the code below builds each cell itself.
                SimpleAdapter adapter = new SimpleAdapter(context, childlist,R.layout.tmp_grid_dribs_main_nearby_people_item,new String[] {"path"},new int[]{R.id.dribs_main_grid_item_imageView}){
                    public View getView(final int position, View convertView, ViewGroup parent) {
                    
                        Map<String, Object> map = (Map<String, Object>) getItem(position);
                        // convertView is ignored and a new cell is inflated on every call, so
                        // every cell gets the placeholder and its own click listener.
                        convertView = inflater.inflate(R.layout.tmp_grid_dribs_main_nearby_people_item, null);
                        ImageButton imageButton = (ImageButton)convertView.findViewById(R.id.dribs_main_grid_item_imageView);
                        imageButton.setImageBitmap(staticImgs.get("defaultImg"));
                        new HttpUtils().repeatBindImageAsynLoadCache(pool,map.get("path").toString(), imageButton,true);
                        imageButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DribsMainFragment.isRefurbishSurface = false;
					        	Intent intent = new Intent(context, AllImageShowActivity.class);
								Map<String,Object> tMap =new HashMap<String, Object>();
								System.out.println("" + childlist.toString());
								tMap.put("tmap", childlist);
								SendMapByIntent sMap = new SendMapByIntent();
								// The tapped cell's position becomes the starting index in the
								// viewer, e.g. tapping the third photo passes 2.
								intent.putExtra("index", position);
								sMap.map = (HashMap<String, Object>) tMap;
								intent.putExtra("map",sMap.map);
								context.startActivity(intent);
							}
						});
                        return convertView;
                    }
                };
				// A new grid adapter is created on each bind of the row, sized to this item's
				// photo list.
				holder.photos.setAdapter(adapter);
        	}
        }else{
        	// Without photos both image areas are hidden, so the row shrinks to its text.
        	holder.photos.setVisibility(View.GONE);
            holder.onlyImage.setVisibility(View.GONE);
        }
        viewList.add(convertView);
        Log.i("DirbsMainFragment",""+viewList.size());
        return convertView;
    }
    /**缓存保存视图，避免在GC回收内存时，重新解析xml问题。
     */
    class DribsHolder{
     /**
      * Views looked up once per inflated row and reused on later binds of the same view.
      */
     ImageView icon,sex ,onlyImage;
     TextView name,distance,mlastTime,
     replyNum,content;
      NoScrollGridView photos;
    }
}
