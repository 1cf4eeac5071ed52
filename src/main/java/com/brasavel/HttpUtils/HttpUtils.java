/*
 * Runs one HTTP request or one image bind per instance. A public entry method stores its arguments
 * in instance fields and starts a thread or pool task. The worker does a GET, a form POST or a
 * multipart file upload, keeps the response bytes in http_request_data, and posts a message code
 * to httpHandler. On the creating thread, httpHandler dismisses any loading dialog and then either
 * hands this instance to the caller's Handler or decodes the bytes and binds them to an ImageView.
 * Image binds check the memory cache, then the disk cache, before downloading, and store fresh
 * bitmaps back into those caches. Starting a second request on the same instance overwrites the
 * fields the first worker still reads.
 */
package com.brasavel.HttpUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zentaria.framwork.R;
import com.brasavel.CommonUtils.AppManager;
import com.brasavel.CommonUtils.CacheHelper;
import com.brasavel.CommonUtils.Dip2Px;
import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.userControls.CircleTextProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Callers read results by waiting for their own message, whose obj is this instance, and then
 * calling getData on it.
 */
public class HttpUtils {
	
	/****http get数据返回字节组*****/
	private byte []http_request_data;
	/**
	 * Holds the request target and is also the key for both the memory and disk image caches; an
	 * empty value makes each binding method return at once.
	 */
	private String urlString = "";
	/**
	 * Self reference, so the anonymous Handler and Runnables can pass the outer instance as
	 * msg.obj.
	 */
	private HttpUtils myHttpUtils = null;
	/**
	 * The caller's Handler and success code; failures are forwarded to it as 520 or 500 instead of
	 * uiHandlerWhat.
	 */
	private Handler uiHandler = null;
	private int uiHandlerWhat = 0;
	private Context context = null;
	/**
	 * When true, decoded bitmaps are also written to disk through CacheHelper.saveBitmap; it also
	 * silences the server-error toast and its forwarding.
	 */
	private boolean isCache = false;
	/**
	 * With widthSpaceDip and heightSpaceDip, asks drawFullScreenImage to fit progress-loaded
	 * images to the screen minus those dip margins.
	 */
	private boolean isFull = false;
	private boolean isShowDisconnectionMsg = false;
	/**
	 * Changes what a GET success does: false forwards this instance to uiHandler, true decodes the
	 * bytes into imageViewItem.
	 */
	private boolean isRepeatBindImage = false;
	private ImageView imageViewItem = null;
	private Map<String, Object> parms = null;
	private int widthSpaceDip = 0;
	private int heightSpaceDip = 0;
	/**
	 * Corner radius passed to ImageHelper.toRoundCorner; 0 means no rounding. Overloads that
	 * receive no corner argument keep the earlier value.
	 */
	private int corner = 0;
	private CircleTextProgressBar progressBar;
	/**
	 * Set only by a loading dialog's cancel listener. It suppresses forwarding, progress and
	 * binding of downloads, but not cache binds or server errors.
	 */
	private boolean isCancel = false;
	private AlertDialog dialog = null;
	
	/**
	 * Used only by the upload, for both connect and read timeouts. The GET workers set a 30000 ms
	 * connect timeout and no read timeout.
	 */
	private final int TIME_OUT=10000;
	private final String CHARSET="utf-8";
	private File file = null;
	private String fileKey = "";
	
	
	public String getUrlString() {
		return urlString;
	}

	public AlertDialog getDialog() {
		return dialog;
	}


	/**
	 * httpHandler is created with the no-argument Handler constructor during construction, so the
	 * instance must be built on a thread that has a Looper, normally the UI thread.
	 */
	public HttpUtils() {
		super();
		myHttpUtils = this;
	}


	/**
	 * Codes 520 and 500 are also sent to the caller's Handler unchanged, so a caller using either
	 * as its own success code can't tell success from failure.
	 */
	private final int WHAT_FOR_HTTP_GET_SUCC = 0;
	private final int WHAT_FOR_DISABLE_CONNECTION = 520;
	private final int WHAT_FOR_HTTP_POST_SUCC = 2;
	private final int WHAT_FOR_SERVIER_ERROR = 500;
	private final int WHAT_FOR_UPDATE_PROGRESS = 3;
	private final int WHAT_FOR_PROGRESS_LOAD_IMG_DONE = 4;
	private final int WHAT_FOR_BIND_MEMORY_IMG = 5;
	

	@SuppressLint("HandlerLeak")
	private Handler httpHandler = new Handler(){
		// Runs on the Looper thread, so it is the only place that touches views, toasts and the
		// dialog.
		public void handleMessage(Message msg) {
			
			// Dismissing here means the dialog closes on the first message of any kind, including
			// a cache hit or the first progress update.
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
			
			// Bitmaps from readMemCacheImage and readSDCardCacheImage have already been rounded,
			// so they are bound as they are. The tag records that the view now shows its image.
			if(msg.what == WHAT_FOR_BIND_MEMORY_IMG){
				Bitmap bitmap = (Bitmap) msg.obj;
				imageViewItem.setImageBitmap(bitmap);
				imageViewItem.setTag(R.string.imageView_isBind, true);
				
				try {
					myHttpUtils.finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}else{
				// The caller gets only this instance and must call getData to read the response
				// body.
				if(msg.what == WHAT_FOR_HTTP_POST_SUCC && !isCancel){
					Message message = new Message();
					message.what = uiHandlerWhat;
					message.obj = myHttpUtils;//返回给调用方的只是 HttpUtils的实例
					uiHandler.sendMessage(message);
				}
				
				if(msg.what == WHAT_FOR_HTTP_GET_SUCC && !isCancel){
					if(!isRepeatBindImage){
						Message message = new Message();
						message.what = uiHandlerWhat;
						message.obj = myHttpUtils;//返回给调用方的只是 HttpUtils的实例
						uiHandler.sendMessage(message);
					}else{
						// Only image binds reach this branch; the raw bytes are decoded here on
						// the UI thread.
						byte[] imgData = myHttpUtils.getData();
						Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
						
						// Undecodable data gives a null bitmap, which leaves the view as it was
						// and caches nothing.
						if(null != bitmap){
							//请求图片进行圆角处理
							if(corner > 0){
								if(isCache){
									Log.i("FrameworkTag", "----------------保存缓存图片---------------");
									CacheHelper.saveBitmap(bitmap, urlString);//保存未处理图片
								}
								bitmap = ImageHelper.toRoundCorner(bitmap, corner);
								imageViewItem.setImageBitmap(bitmap);
								imageViewItem.setTag(R.string.imageView_isBind, true);
								AppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache(urlString, bitmap);
							}else{//正常读取图片缓存处理
								// Without rounding, the view, the memory cache and the disk cache
								// all receive the same decoded bitmap.
								imageViewItem.setImageBitmap(bitmap);
								imageViewItem.setTag(R.string.imageView_isBind, true);
								AppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache(urlString, bitmap);
								
								if(isCache){
									Log.i("FrameworkTag", "----------------保存缓存图片---------------");
									CacheHelper.saveBitmap(bitmap, urlString);
								}
							}
						}
						
						try {
							myHttpUtils.finalize();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					
				}
				
				if(msg.what == WHAT_FOR_UPDATE_PROGRESS && !isCancel){
					// Percent computed by httpGetProgressRunnable, one message per chunk read.
					int progress = (Integer)msg.obj;
					progressBar.setProgress(progress);
				}
				
				if(msg.what == WHAT_FOR_PROGRESS_LOAD_IMG_DONE && !isCancel){
					
					byte[] imgData = myHttpUtils.getData();
					Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
					
					if(null != bitmap){
						// Scaling happens before binding and caching, so both caches keep the
						// screen-fitted size instead of the original.
						if(isFull){
							bitmap = drawFullScreenImage(context, bitmap, widthSpaceDip, heightSpaceDip);
						}
						
						imageViewItem.setImageBitmap(bitmap);
						progressBar.setVisibility(View.GONE);
						imageViewItem.setVisibility(View.VISIBLE);
						imageViewItem.setTag(R.string.imageView_isBind, true);
						
						if(isCache){
							CacheHelper.saveBitmap(bitmap, urlString);
						}
						
						AppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache(urlString, bitmap);
					}
				}
				
				// The toast needs context, which httpGetContent, httpPostContent, uploadFile and
				// the Context overload of ProgressLoadImage set. The code is then forwarded only
				// if a caller Handler was given.
				if(msg.what == WHAT_FOR_DISABLE_CONNECTION && !isCancel){
					if(isShowDisconnectionMsg){
						Toast.makeText(context, "网络连接失败！！", Toast.LENGTH_SHORT).show();
					}
					
					if(uiHandler != null){
						uiHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
					}
				}
				
				// Not gated by isCancel. isCache is false on a fresh instance used only for post
				// or upload, since only the image methods set it.
				if(msg.what == WHAT_FOR_SERVIER_ERROR){
					if(!isCache){
						Toast.makeText(context, "HOHO~~~服务器端犯错了！", Toast.LENGTH_LONG).show();
						if(uiHandler != null){
							uiHandler.sendEmptyMessage(WHAT_FOR_SERVIER_ERROR);
						}
					}	
				}
			}
		};
	};
	
    /**
     * The response body is available through getData once uiHandler receives uiHanlderMsg.
     * Connection failures arrive as 520.
     */
    public void httpGetContent(Context context, String urlString, Handler uiHandler, int uiHanlderMsg, boolean isShowDisconnectionMsg){
    	this.context = context;
    	this.urlString = urlString;
    	this.uiHandler = uiHandler;
    	uiHandlerWhat = uiHanlderMsg;
    	this.isShowDisconnectionMsg = isShowDisconnectionMsg;
    	Thread thread = new Thread(httpGetRunnable);
    	thread.start();
    }
    
    /**
     * Each map value is sent as its toString(). A null value throws in the worker thread, where
     * only the listed I/O exceptions are caught.
     */
    public void httpPostContent(Context context, String urlString, Map<String, Object> parms, Handler uiHandler, int uiHanlderMsg, boolean isShowDisconnectionMsg){
    	this.context = context;
    	this.urlString = urlString;
    	this.parms = parms;
    	this.uiHandler = uiHandler;
    	uiHandlerWhat = uiHanlderMsg;
    	this.isShowDisconnectionMsg = isShowDisconnectionMsg;
    	Thread thread = new Thread(httpPostRunnable);
    	thread.start();
    }
    
    /**
     * The request thread starts before the dialog is shown. The dialog can't be dismissed by
     * touching outside, so cancelling, for example with the back key, is what sets isCancel and
     * stops the reply from being forwarded.
     */
    public void httpPostContent(Context context, String urlString, Map<String, Object> parms,Handler uiHandler, int uiHanlderMsg, boolean isShowDisconnectionMsg,boolean isShowLoadDialog){
    	httpPostContent(context, urlString, parms, uiHandler, uiHanlderMsg, isShowDisconnectionMsg);
    	if(isShowLoadDialog){
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface arg0) {
    				Log.i("FrameworkTag", "关闭弹出框");
    				isCancel = true;
    			}
    		});
        	
    		dialog = builder.show();
    		dialog.setCanceledOnTouchOutside(false);
    		Window window = dialog.getWindow();
    		// Replaces the builder's default content with the loading layout after show(), because
    		// the window exists only from then on.
    		window.setContentView(R.layout.tmp_love_dialog_loading);
    	}
    }
    /**
     * Marks the view unbound, then checks the memory and disk caches on the calling thread. A
     * network thread starts only when both miss. Only the first corner value is used.
     */
    public void repeatBindImage(String urlString, ImageView imageView,boolean isSaveCache,int...corner){
    	if(urlString.length() == 0){ return ;}
    	
    	if(corner.length > 0){
    		this.corner = corner[0];
    	}
    	
    	this.urlString = urlString;
    	isRepeatBindImage = true;
    	
    	imageViewItem = imageView;
    	isCache = isSaveCache;
    	imageViewItem.setTag(R.string.imageView_isBind, false);
    	
    	// URLs without a recognised image extension leave the view marked unbound and start no
    	// work.
    	if(isImageUrl()){
    		boolean isSucc = readCacheImage();
        	if(!isSucc){
        		Thread thread = new Thread(httpGetRunnable);
            	thread.start();
            	Log.i("FrameworkTag", "获取图片：" + this.urlString);
        	}
    	}
    }
    
    //从缓存异步加载图片，没有缓存就从服务器下载图片
    public void repeatBindImageAsynLoadCache(String urlString, ImageView imageView,boolean isSaveCache,int...corner){
    	// Same as the plain bind, except that a cache miss starts httpImgOrloadCacheImgRunnable,
    	// which checks the memory and disk caches again on its own thread before downloading.
    	if(urlString.length() == 0){ return ;}
    	
    	if(corner.length > 0){
    		this.corner = corner[0];
    	}
    	
    	this.urlString = urlString;
    	isRepeatBindImage = true;
    	
    	imageViewItem = imageView;
    	isCache = isSaveCache;
    	imageViewItem.setTag(R.string.imageView_isBind, false);
    	
    	if(isImageUrl()){
    		boolean isSucc = readCacheImage();
        	if(!isSucc){
        		Thread thread = new Thread(httpImgOrloadCacheImgRunnable);
        		thread.start();
        	}
    	}
    }
    
  //从缓存异步加载图片
    public void repeatBindImageAsynLoadCache(ExecutorService pool, String urlString, ImageView imageView,boolean isSaveCache,int...corner){
    	// Does no cache reads on the calling thread; the pool task handles the memory, disk and
    	// network steps.
    	if(urlString.length() == 0){ return ;}
    	
    	if(corner.length > 0){
    		this.corner = corner[0];
    	}
    	
    	this.urlString = urlString;
    	isRepeatBindImage = true;
    	
    	imageViewItem = imageView;
    	isCache = isSaveCache;
    	imageViewItem.setTag(R.string.imageView_isBind, false);
    	
    	if(isImageUrl())
    		pool.execute(httpImgOrloadCacheImgRunnable);
    }
    
    
    /**
     * Consulted only by httpImgOrloadCacheImgRunnable, after a memory-cache miss, to skip disk and
     * network work for rows no longer shown.
     */
    private ICheckItemVisiable iCheckItemVisiable = null;
    private int currentPosition = -1;
    
    /**
     * Implementations return whether the list item at the given position is still on screen.
     */
    public static interface ICheckItemVisiable{
    	boolean CheckItemVisiable(int position);
    }
    
  //从缓存异步加载图片,currPosition 是当前View的位置,listView是显示此View的listview,itemVisiable监听items是否显示在可视范围内
    public void repeatBindImageAsynLoadCache(ExecutorService pool, int currPosition, ListView listView, 
    		ICheckItemVisiable itemVisiable, String urlString, ImageView imageView,boolean isSaveCache,int...corner){
    	
    	// The same pool bind, but it also stores the visibility callback and position, so the task
    	// waits 500 ms and stops if that row has scrolled away.
    	if(urlString.length() == 0){ return ;}
    	
    	if(corner.length > 0){
    		this.corner = corner[0];
    	}
    	
    	this.urlString = urlString;
    	isRepeatBindImage = true;
    	
    	imageViewItem = imageView;
    	isCache = isSaveCache;
    	imageViewItem.setTag(R.string.imageView_isBind, false);
    	
    	iCheckItemVisiable = itemVisiable;
    	currentPosition = currPosition;
    	
    	if(isImageUrl())
    		pool.execute(httpImgOrloadCacheImgRunnable);
    }
    
    /**
     * When both are above 0, disk cache reads use the sized CacheHelper.getImage overload. They
     * stay set for later binds on this instance.
     */
    private float targetHeight = 0;
    private float targetWidth = 0;
    //从缓存异步加载图片,currPosition 是当前View的位置,listView是显示此View的listview,itemVisiable监听items是否显示在可视范围内
    //targetHeight,targetWidth:加载图片的目标大小
    public void repeatBindImageAsynLoadCache(ExecutorService pool, int currPosition, ListView listView, 
    		ICheckItemVisiable itemVisiable, String urlString, ImageView imageView,float targetHeight,float targetWidth,boolean isSaveCache,int...corner){
    	
    	// Adds a target decode size to the visibility-checked pool bind; the size affects only
    	// disk cache reads, not network downloads.
    	if(urlString.length() == 0){ return ;}
    	
    	if(corner.length > 0){
    		this.corner = corner[0];
    	}
    	
    	this.urlString = urlString;
    	isRepeatBindImage = true;
    	
    	imageViewItem = imageView;
    	isCache = isSaveCache;
    	imageViewItem.setTag(R.string.imageView_isBind, false);
    	
    	iCheckItemVisiable = itemVisiable;
    	currentPosition = currPosition;
    	
    	this.targetHeight = targetHeight;
    	this.targetWidth = targetWidth;
    	
    	if(isImageUrl())
    		pool.execute(httpImgOrloadCacheImgRunnable);
    }
    
    
    /**
     * Checks the extension before touching the button, so a non-image URL leaves its tag as it
     * was. It sets no corner, so the current corner field applies.
     */
    public void repeatBindImage(String urlString, ImageButton imageView,boolean isSaveCache){
    	if(urlString.length() == 0){ return ;}
    	this.urlString = urlString;
    	boolean isImage = isImageUrl();
    	if(isImage){
    	    isRepeatBindImage = true;
    	    
    	    imageViewItem = imageView;
    	    isCache = isSaveCache;
    	    imageViewItem.setTag(R.string.imageView_isBind, false);
    	    
    	    boolean isSucc = readCacheImage();
    	    if(!isSucc){
        		Thread thread = new Thread(httpGetRunnable);
            	thread.start();
            	Log.i("FrameworkTag", "获取图片：" + this.urlString);
        	}
    	}
    }
    
    /**
     * The dialog is shown before binding, so a synchronous cache hit dismisses it through its
     * first handler message.
     */
    public void repeatBindImage(String urlString, ImageView imageView,boolean isSaveCache, Context context, boolean isShowLoadDialog){
    	if(isShowLoadDialog){
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface arg0) {
    				Log.i("FrameworkTag", "关闭弹出框");
    				isCancel = true;
    			}
    		});
        	
    		dialog = builder.show();
    		dialog.setCanceledOnTouchOutside(false);
    		Window window = dialog.getWindow();
    		window.setContentView(R.layout.tmp_love_dialog_loading);
    	}
    	
    	repeatBindImage(urlString, imageView, isSaveCache);
    	// For an empty or non-image URL, no message will ever reach httpHandler, so the dialog is
    	// closed here.
    	if(dialog != null && (urlString.length() == 0 || !isImageUrl())){
    		dialog.dismiss();
    		dialog = null;
    	}
    }
    
    
    /**
     * The cache read may bind a cached bitmap at once. The download still runs and replaces it
     * when WHAT_FOR_PROGRESS_LOAD_IMG_DONE arrives.
     */
    public void ProgressLoadImage(String urlString, ImageView imageView, CircleTextProgressBar progressBar,boolean isCache){
    	this.urlString = urlString;
        isRepeatBindImage = true;
        
        imageViewItem = imageView;
        
        this.progressBar = progressBar;
        this.isCache = isCache;
        readCacheImage();
        
        Thread thread = new Thread(httpGetProgressRunnable);
    	thread.start();
    }
    
    //进度加载图片
    public void ProgressLoadImage(Context context, String urlString, ImageView imageView, 
    		CircleTextProgressBar progressBar,boolean isCache, boolean isFull,int widthSpaceDip,int heightSpaceDip){
    	// Unlike the four-argument overload, this downloads only on a cache miss.
    	this.context = context;
    	this.urlString = urlString;
        isRepeatBindImage = true;
        imageViewItem = imageView;
        this.progressBar = progressBar;
        this.isFull = isFull;
        this.widthSpaceDip = widthSpaceDip;
        this.heightSpaceDip = heightSpaceDip;
        this.isCache = isCache;
        
        boolean isSucc = readCacheImage();
        if(!isSucc){
        	// Without full-screen fitting, it hands off to the four-argument overload, which reads
        	// the caches a second time and then downloads.
        	if(!isFull){
        		ProgressLoadImage(urlString, imageView, progressBar, isCache);
        	}else{
        		Thread thread = new Thread(httpGetProgressRunnable);
            	thread.start();
        	}
        }
    }
    
    private boolean isImageUrl(){
    	boolean isImage = true;
    	String lowerUrl = urlString;
    	if(urlString != null && urlString.length() > 0){
    		lowerUrl = urlString.toLowerCase();
    	}

    	//qq头像
    	if(lowerUrl.contains("/qqapp/") || lowerUrl.contains("sina")){//sina
    		return isImage;
    	}
    	
    	String [] imgTypeArr = {".jpeg", ".jpg", ".png", ".bmp", ".gif"};
    	List<String> imgType = Arrays.asList(imgTypeArr);
    	isImage = false;
    
    	for(int i = 0; i < imgType.size(); i++){
    		if(lowerUrl.endsWith(imgType.get(i))){
    			isImage = true;
    		}
    	}
    
    	return isImage;
    }
    
    /**
     * A recycled bitmap counts as a miss. A hit is sent to httpHandler rather than bound here,
     * because this can run on a pool thread.
     */
    private boolean readMemCacheImage(){
    	boolean hasCache = false;
    	Bitmap bitmap = AppManager.getInstance().getImageMemoryCache().getBitmapFromMemoryCache(urlString);
    	if(bitmap != null && bitmap.isRecycled()){
    		bitmap = null;
    	}
	    if(bitmap != null){
	    	Message msg = new Message();
			msg.what = WHAT_FOR_BIND_MEMORY_IMG;
			msg.obj = bitmap;
			httpHandler.sendMessage(msg);
			hasCache = true;
	    }
	    
	    return hasCache;
    }
    
    /**
     * Reads the disk cache, rounds if corner is set (disk keeps unrounded images), and puts the
     * result in the memory cache so the next lookup hits memory.
     */
    private boolean readSDCardCacheImage(){
    	
    	Bitmap bitmap;
    	if( targetHeight > 0 && targetWidth > 0){
    		bitmap = CacheHelper.getImage(urlString, targetHeight, targetWidth);
    	}else
    		bitmap = CacheHelper.getImage(urlString);
    	
		boolean hasCache = false;
		if(bitmap != null){
			//请求图片进行圆角处理
			if(corner > 0){
				bitmap = ImageHelper.toRoundCorner(bitmap, corner);
			}
			
			AppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache(urlString, bitmap);
			
			Message msg = new Message();
			msg.what = WHAT_FOR_BIND_MEMORY_IMG;
			msg.obj = bitmap;
			httpHandler.sendMessage(msg);
			
			hasCache = true;
		}
		
		return hasCache;
    }
    
    /**
     * Memory is checked first; disk is read only on a memory miss. It returns true when either
     * source posted a bitmap.
     */
    private boolean readCacheImage(){
    	boolean hasCache = true;
	    boolean isMemCache = readMemCacheImage();
	  
	    if(!isMemCache){
	    	boolean isSdCardCache = readSDCardCacheImage();
	    	if(!isSdCardCache){
	    		hasCache = false;
	    	}
	    }

	    return hasCache;
    }
    
    /**
     * Reads the whole body into memory in 1024-byte chunks. HttpURLConnection's getInputStream
     * throws an IOException for error statuses, so those come through as 520 rather than 500.
     */
    Runnable httpGetRunnable = new Runnable() {
		@Override
		public void run() {		
			try {			
				URL url = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.setConnectTimeout(30000);
				connection.setRequestMethod("GET");
				connection.connect();
				
				InputStream iStream = connection.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				
				byte []buff = new byte[1024];
				try {
				while(true){
					int len = iStream.read(buff);
					if(len == -1) break;	
					outStream.write(buff, 0, len);
				}	
				} finally {
					iStream.close();
					connection.disconnect();
				}
				byte []ba = outStream.toByteArray();
				// Stored before the message is sent, so the handler finds the data when it calls
				// getData.
				http_request_data = ba;
				httpHandler.sendEmptyMessage(WHAT_FOR_HTTP_GET_SUCC);
			} catch (MalformedURLException e) {
				httpHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
				e.printStackTrace();
			} catch (IOException e) {
				httpHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
				e.printStackTrace();
			}
		}
	}; 
	
	/**
	 * Sends parms as a UTF-8 url-encoded form. Only status 200 counts as success; any other status
	 * sends 500. The response text is turned back into bytes with the platform default charset.
	 */
	Runnable httpPostRunnable = new Runnable() {
		@Override
		public void run() {	
			try {
				 DefaultHttpClient httpClient = new DefaultHttpClient(); 
			     HttpPost post = new HttpPost(urlString);
			     
				 List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
				 Iterator<Entry<String, Object>> valSet = parms.entrySet().iterator();
				 
				 while(valSet.hasNext()){
					 Map.Entry<String, Object> entry = (Map.Entry<String, Object>) valSet.next();
					 postData.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
				 }
				 
				 UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, HTTP.UTF_8);
				 post.setEntity(entity);
				 HttpResponse response = httpClient.execute(post);
				 
				 if(response.getStatusLine().getStatusCode() == 200){
					 String strResult = EntityUtils.toString(response.getEntity());
					 http_request_data = strResult.getBytes();
					 httpHandler.sendEmptyMessage(WHAT_FOR_HTTP_POST_SUCC);
				 }else{
					 httpHandler.sendEmptyMessage(WHAT_FOR_SERVIER_ERROR);
				 }	 
			} catch (UnsupportedEncodingException e) {
				httpHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				httpHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
				e.printStackTrace();
			} catch (IOException e) {
				httpHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Posts one progress message per chunk. With 4096 bytes declared, the first 1024-byte read
	 * gives (1024/4096)*100 = 25. If there is no Content-Length, getContentLength returns -1 and
	 * the value is negative.
	 */
	Runnable httpGetProgressRunnable = new Runnable() {
		@Override
		public void run() {		
			try {		
				Log.i("FrameworkTag", "进度加载图片：" + urlString);
				URL url = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.setConnectTimeout(30000);
				connection.setRequestMethod("GET");
				connection.connect();
				
				InputStream iStream = connection.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				
				byte []buff = new byte[1024];
				int countRead = 0;
				int length = connection.getContentLength();
				
				try {
				while(true){
					int len = iStream.read(buff);
					if(len == -1) break;
					outStream.write(buff, 0, len);
					countRead += len;
					int progress = (int)(((float)countRead/(float)length)*100);
					Message msg = new Message();
					msg.what = WHAT_FOR_UPDATE_PROGRESS;
					msg.obj = progress;
					httpHandler.sendMessage(msg);
				}	
				} finally {
					iStream.close();
					connection.disconnect();
				}
				byte []ba = outStream.toByteArray();
				http_request_data = ba;
				httpHandler.sendEmptyMessage(WHAT_FOR_PROGRESS_LOAD_IMG_DONE);
			} catch (MalformedURLException e) {
				// A malformed URL is only logged, so no message reaches the handler and the
				// progress bar stays as it is.
				e.printStackTrace();
			} catch (IOException e) {
				httpHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
				e.printStackTrace();
			}
		}
	}; 
	
	/**
	 * Order: memory cache, optional visibility check, disk cache, then network. A downloaded
	 * result is posted as a GET success, and because isRepeatBindImage is true the handler decodes
	 * and caches it.
	 */
	Runnable httpImgOrloadCacheImgRunnable = new Runnable() {
		@Override
		public void run() {		
			try {		
				//从缓存中读取 				
				boolean isMemCache = readMemCacheImage();
				if(!isMemCache){
					if(iCheckItemVisiable != null){
						try {
							// The delay gives a fast scroll time to move the row off screen before
							// any disk or network work starts.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						boolean isVisiable = iCheckItemVisiable.CheckItemVisiable(currentPosition);
						if(!isVisiable){
							Log.i("FrameworkTag", "该图片已经不在屏幕显示范围内，放弃加载图片");
							return ;
						}
					}
						
					boolean isSucc = readSDCardCacheImage();
					if(!isSucc){
						Log.i("FrameworkTag", "获取图片：" + urlString);
						URL url = new URL(urlString);
						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
						connection.setConnectTimeout(30000);
						connection.setRequestMethod("GET");
						connection.connect();
					
						InputStream iStream = connection.getInputStream();
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					
						byte []buff = new byte[1024];
						try {
						while(true){
							int len = iStream.read(buff);
							if(len == -1) break;	
							outStream.write(buff, 0, len);
						}
						} finally {
							iStream.close();
							connection.disconnect();
						}
						byte []ba = outStream.toByteArray();
						http_request_data = ba;
							
						httpHandler.sendEmptyMessage(WHAT_FOR_HTTP_GET_SUCC);
					}
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				httpHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
				e.printStackTrace();
			}
		}
	};
    
	/**
	 * Scales the bitmap with its aspect ratio kept so it fits the screen minus the dip margins.
	 * context must be an Activity because of the cast.
	 */
	public Bitmap drawFullScreenImage(Context context, Bitmap bitmap, int widthSpaceDip, int heightSpaceDip){	
		DisplayMetrics outMetrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int sw = outMetrics.widthPixels;
		int sh = outMetrics.heightPixels;
		int ow = bitmap.getWidth();
		int oh = bitmap.getHeight();
	
		int dw = sw - Dip2Px.dip2px(context, widthSpaceDip);   //减掉的是两边空白的宽度
		int dh = sh - Dip2Px.dip2px(context, heightSpaceDip);
		
		// True when the box is relatively wider than the image, so height limits the size. For a
		// 1080x1820 box and a 500x500 image, 0.59 > 1 is false, so width scales by 1080/500 =
		// 2.16, giving 1080x1080.
		boolean isBaseHeight = (float)dw/(float)dh > (float)ow/(float)oh;
	    
	    Bitmap scaled;
	    if(isBaseHeight){
	   	    int nh = dh;
	   	    float scale = (float) nh / (float) oh;
		    Matrix matrix = new Matrix();
		    matrix.postScale(scale, scale);
		    scaled = Bitmap.createBitmap(bitmap, 0, 0, ow, oh, matrix, true);
	    }else if(!isBaseHeight){
	   	    int nw = dw;
	   	    float scale = (float) nw / (float) ow;
		    Matrix matrix = new Matrix();
		    matrix.postScale(scale, scale);
		    scaled = Bitmap.createBitmap(bitmap, 0, 0, ow, oh, matrix, true);
	    }else if(sw > sh){    //当屏面为横屏的时候,保证图片不能太大以至于控件放不下
	   	    int nw = dw;
	   	    float scale = (float) nw / (float) ow;
		    Matrix matrix = new Matrix();
		    matrix.postScale(scale, scale);
		    scaled = Bitmap.createBitmap(bitmap, 0, 0, ow, oh, matrix, true);
	    }else{
	   	    int nh = dh;
	   	    float scale = (float) nh / (float) oh;
		    Matrix matrix = new Matrix();
		    matrix.postScale(scale, scale);
		    scaled = Bitmap.createBitmap(bitmap, 0, 0, ow, oh, matrix, true);
	    }
	    
	    return scaled;
	}
	/**
	 * Sends the file as one multipart part named fileKey. The result is delivered like
	 * httpPostContent's and read through getData.
	 */
	public void uploadFile(final Context context,final File file,final String fileKey,final String urlString, Handler uiHandler, int handlerMsg,boolean isShowDisconnectionMsg){
		this.context = context;
    	this.urlString = urlString;
    	this.uiHandler = uiHandler;
    	uiHandlerWhat = handlerMsg;
    	this.fileKey = fileKey;
    	this.isShowDisconnectionMsg = isShowDisconnectionMsg;
    	this.file = file;
    	Thread thread = new Thread(fileUploadRunnable);
    	thread.start();
	}
	
	Runnable fileUploadRunnable = new Runnable() {
		@Override
		public void run() {
			// A new random boundary for each upload, so the delimiter is unlikely to appear inside
			// the file bytes.
			String BOUNDARY = UUID.randomUUID().toString(); //边界标识
	        String PREFIX = "--";
	        String LINE_END = "\r\n";
	        String CONTENT_TYPE = "multipart/form-data"; //内容类型
	    try {
				URL url = new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(TIME_OUT);
				conn.setConnectTimeout(TIME_OUT);
				conn.setDoInput(true); //允许输入流
				conn.setDoOutput(true); //允许输出流
				conn.setUseCaches(false); //不允许使用缓存
				conn.setRequestMethod("POST"); //请求方式
				conn.setRequestProperty("Charset", CHARSET); //设置编码
				conn.setRequestProperty("connection", "keep-alive");
				conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
				// With a null file, the connection is configured but nothing is written and no
				// message is posted.
				if(file!=null) {
					 DataOutputStream dos = new DataOutputStream(conn.getOutputStream()); 
		                StringBuffer sb = new StringBuffer();
		                sb.append(PREFIX);
		                sb.append(BOUNDARY);
		                sb.append(LINE_END); 
		                
		                // Part header: the form field name and the file's own name, then a blank
		                // line before the raw bytes.
		                sb.append("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
		                sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
		                sb.append(LINE_END);
		                dos.write(sb.toString().getBytes());
		                
		                InputStream is = new FileInputStream(file);
		                try {
		                byte[] bytes = new byte[1024];
		                int len = 0;
		                while((len=is.read(bytes))!=-1) {
		                	dos.write(bytes, 0, len);
		                }
		                } finally {
		                	is.close();
		                }
		                // A CRLF ends the file bytes, then the boundary followed by "--" marks the
		                // end of the multipart body.
		                dos.write(LINE_END.getBytes());
		                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
		                dos.write(end_data);
		                dos.flush();
		                
		                /**
		                 * 获取响应码 200=成功
		                 * 当响应成功,获取响应的流
		                 */
		                int res = conn.getResponseCode();
		                Log.i("FrameworkTag", "response code:"+res);
		                
		                if(res==200){
		                	 Log.i("FrameworkTag", "request success");
		                	// On 200, the reply body is buffered in the same way as the GET
		                	// workers and delivered as a POST success.
		                	InputStream iStream = conn.getInputStream();
		   					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		   					byte []buff = new byte[1024];
		   					while(true){
		   						int acceptLen = iStream.read(buff);
		   						if(acceptLen == -1) break;	
		   						outStream.write(buff, 0, acceptLen);
		   					}	
		   					iStream.close();
		   					byte []ba = outStream.toByteArray();
		   					http_request_data = ba;
		   					httpHandler.sendEmptyMessage(WHAT_FOR_HTTP_POST_SUCC);
		                }else{
		                	 httpHandler.sendEmptyMessage(WHAT_FOR_SERVIER_ERROR);
		                }
		                
				}
			
			} catch (MalformedURLException e) {
				httpHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
				e.printStackTrace();
			} catch (IOException e) {
				httpHandler.sendEmptyMessage(WHAT_FOR_DISABLE_CONNECTION);
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Returns the stored array itself, not a copy. It is null until a request or download has
     * completed.
     */
    public byte[] getData(){
    	return http_request_data;
    }
}
