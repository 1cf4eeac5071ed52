package com.valvatra.newfoxlife.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.valvatra.newfoxlife.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TopicShareHelper {


	/**
	 * Although it has the class name, this is a static method with a void return, not a
	 * constructor, so callers invoke it as TopicShareHelper.TopicShareHelper(...).
	 */
	public static void TopicShareHelper(Context context,int uid,String urlString,String topicName){
		ShareSDK.initSDK(context);
		// The uid is appended with no separator; e.g. urlString "host/t?id=" and uid 42 give
		// "host/t?id=42", and the scheme is prepended at each use below.
		String urlsString = urlString + uid;
		 OnekeyShare oks = new OnekeyShare();
	        // 关闭sso授权
		    oks.disableSSOWhenAuthorize(); 
		    oks.setTitle(context.getString(R.string.share));
		    // titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		    oks.setTitleUrl("http://"+urlsString);
		    // text是分享文本，所有平台都需要这个字段
		    oks.setText(topicName);
		    String saveBmpDir = Environment.getExternalStorageDirectory().getPath()+"/nfsh-data/fsh.jpg";
		    File testfile = new File(saveBmpDir);
		    if(!testfile.exists()){
				if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())){
					InputStream is = context.getResources().openRawResource(R.drawable.share_icon);
					Bitmap mBitmap = BitmapFactory.decodeStream(is);
					try {
						is.close();
						// Any failure in closing the input, opening the file or compressing lands
						// in the single catch below, which only prints it.
						FileOutputStream fileOutputStream = new FileOutputStream(saveBmpDir);
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
						fileOutputStream.close();           
						System.out.println("saveBmp is here");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
	        // The path is set whether or not the JPEG exists on disk.
	        oks.setImagePath(saveBmpDir);
		    oks.setUrl("http://"+urlsString);
		    // comment是我对这条分享的评论，仅在人人网使用
		    
		      oks.setComment("happy");
		    
		    // site是分享此内容的网站名称，仅在QQ空间使用
		    oks.setSite(context.getString(R.string.app_name));
		    // siteUrl是分享此内容的网站地址，仅在QQ空间使用
		    oks.setSiteUrl("http://"+urlsString);

		    // 启动分享GUI
		    oks.show(context);
	}
}
