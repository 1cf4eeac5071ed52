/*
 * Builds and shows a one-key share dialog whose title link, target URL and site link all carry the
 * given uid as a query value. Before the image is set, it makes sure a JPEG copy of the bundled
 * share icon exists on external storage. The copy is written only when the file is missing and
 * storage is mounted, so later calls reuse the same file.
 */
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

public class ShareHelper {


	public static void showShare(Context context,String uid){
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		oks.setTitle(context.getString(R.string.share));
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl("http://share.example/?uid="+uid);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(context.getString(R.string.fox_share_content));
		// This fixed path is also used by TopicShareHelper, so whichever helper runs first creates
		// the file for both.
		String saveBmpDir = Environment.getExternalStorageDirectory().getPath()+"/nfsh-data/fsh.jpg";
		File testfile = new File(saveBmpDir);
		if(!testfile.exists()){
			if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())){
				InputStream is = context.getResources().openRawResource(R.drawable.share_icon);
				Bitmap mBitmap = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					FileOutputStream fileOutputStream = new FileOutputStream(saveBmpDir);
					try {
					// Quality 100 is the highest JPEG setting, and the finally block closes the
					// stream even if compress throws.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
					} finally {
						fileOutputStream.close();
					}
					System.out.println("saveBmp is here");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The path is set even when no file was written, for example when external storage is not
		// mounted.
		oks.setImagePath(saveBmpDir);
		oks.setUrl("http://share.example/?uid="+uid);
		// comment是我对这条分享的评论，仅在人人网使用

		oks.setComment("happy");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl("http://share.example/?uid="+uid);

		// 启动分享GUI
		oks.show(context);
	}
	
}
