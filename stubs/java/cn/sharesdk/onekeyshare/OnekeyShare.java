// Stand-in for ShareSDK's OnekeyShare: sharing is not rebuilt (see README). The setters keep the
// title and link only so that show() can log what it did not share; show() shares nothing.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

public class OnekeyShare {

	private String title;
	private String url;

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
	}

	public void setImagePath(String imagePath) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		Log.i("OnekeyShare", "sharing is not available: nothing shared (" + title + " " + url + ")");
	}
}
