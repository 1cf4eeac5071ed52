/*
 * Application subclass that keeps itself as a static instance, installs the crash handler and, at
 * start-up, uploads log files found under nfsh-data/logcat on external storage. A background
 * thread only checks that the directory exists and can be listed, then posts HANDLER_UPLOAD_LOGCAT
 * to the handler. The handler is created with the Application on the main thread, and it starts
 * one HttpUtils upload per file. Each upload comes back as HANDLER_SUC, and the JSON reply names
 * the file to delete.
 */
package com.valvatra.newfoxlife.baseActivity;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.logcat.CrashHandler;

import java.io.File;

import org.json.JSONObject;

public class ContextUtil extends Application
{
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static ContextUtil instance;
    private final int HANDLER_UPLOAD_LOGCAT = 1;
    private final int HANDLER_SUC           = 2;

    public ContextUtil()
    {
        super();
    }

    public static ContextUtil getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned before crashHandler.init, so the getInstance() argument passed to it is
        // non-null.
        instance = this;
        // 异常捕获
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(getInstance());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String sdpath = android.os.Environment.getExternalStorageDirectory().getPath();
                String path = sdpath + "/nfsh-data/logcat/";
                File filePath = new File(path);

                if (filePath.exists())
                {
                    // list() gives null when the path can't be listed. An empty directory gives an
                    // empty array, which still posts the upload message; the loop then sends
                    // nothing.
                    Object[] box = filePath.list();
                    if (box != null)
                    {
                        handler.sendEmptyMessage(HANDLER_UPLOAD_LOGCAT);
                    }
                }

            }
        }).start();

    }

    private Handler handler = new Handler()
                            {
                                @Override
                                public void handleMessage(Message msg)
                                {
                                    if (msg.what == HANDLER_UPLOAD_LOGCAT)
                                    {
                                        String sdpath = android.os.Environment.getExternalStorageDirectory().getPath();
                                        String path = sdpath + "/nfsh-data/logcat/";
                                        File filePath = new File(path);
                                        File[] files = filePath.listFiles();
                                        // Every entry is posted under the form field name file to
                                        // url_webroot joined with action_SubmitLogcat.
                                        String urlPath = getString(R.string.url_webroot) + getString(R.string.action_SubmitLogcat);

                                        for (int i = 0; i < files.length; i++)
                                        {
                                            HttpUtils httpUtils = new HttpUtils();

                                            // handler and HANDLER_SUC are passed along. The
                                            // HANDLER_SUC case below casts msg.obj to HttpUtils,
                                            // so the reply message must carry this HttpUtils
                                            // object.
                                            httpUtils.uploadFile(ContextUtil.instance, files[i], "file", urlPath, handler, HANDLER_SUC, true);
                                        }

                                    } else if (msg.what == HANDLER_SUC)
                                    {
                                        HttpUtils httpUtils = (HttpUtils) msg.obj;
                                        byte[] arr = httpUtils.getData();
                                        // The reply bytes are decoded with the platform default
                                        // charset before being parsed as a JSON object.
                                        String str = new String(arr);
                                        JSONObject obj;

                                        try
                                        {
                                            // Any parse error, missing key or IO error lands in
                                            // the empty catch, and the file stays on disk for the
                                            // next start.
                                            obj = new JSONObject(str);
                                            if (obj.getString("result").equals("true"))
                                            {
                                                // fileName is resolved relative to the logcat
                                                // directory.
                                                String fileName = obj.getString("fileName");
                                                String sdpath = android.os.Environment.getExternalStorageDirectory().getPath();
                                                File logcatDir = new File(sdpath + "/nfsh-data/logcat/");
                                                Log.i("XMPP","---------------suc");
                                                File deleteFile = new File(logcatDir, fileName);
                                                String basePath = logcatDir.getCanonicalPath() + File.separator;
                                                // Canonical paths resolve .. and symbolic links. For
                                                // example, a.log becomes
                                                // <sd>/nfsh-data/logcat/a.log, which starts with the
                                                // base path and is deleted. ../x becomes
                                                // <sd>/nfsh-data/x, which does not match and is left
                                                // alone.
                                                if (deleteFile.getCanonicalPath().startsWith(basePath) && deleteFile.exists())
                                                {
                                                    deleteFile.delete();
                                                }
                                            }

                                        } catch (Exception e)
                                        {
                                        }
                                    }
                                }

                            };
}
