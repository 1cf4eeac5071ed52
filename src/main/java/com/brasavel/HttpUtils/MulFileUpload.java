/*
 * Queues files for multipart HTTP POST upload and runs each one as a task on a fixed-size thread
 * pool. addTask builds an UploadFileInfo with a sequential id and the file's byte length. Before
 * start() the entry is queued in taskList; once a pool exists it goes straight to the pool. start
 * creates the pool, launches every queued entry that is neither complete nor already queued, and
 * starts a thread that hands taskList to the progress listener every 9 seconds while the pool
 * runs. Each UploadThread writes its byte count into matching taskList entries and, on a 200
 * response, gives the body to the completion listener and removes those entries. stop shuts the
 * pool down and clears the queued flag on unfinished entries, so a later start relaunches them.
 */
package com.brasavel.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多文件上传类
 */
public class MulFileUpload {

    /**
     * 正在上传的队列
     */
    private List<UploadFileInfo> taskList = Collections.synchronizedList(new ArrayList<UploadFileInfo>());



    /**
     * 内部类，存储了要上传的文件信息
     */
    public class UploadFileInfo
    {
        public  File file;
        /**
         * Bytes sent so far, written by setProcess; divide by fileSize for a fraction, e.g. 2048
         * of 4096 gives 0.5.
         */
        public double currProgress;
        public double fileSize;
        /**
         * Taken from the outer counter, so ids run 1, 2, 3… in the order addTask is called; it
         * also names the upload thread.
         */
        public int id;//唯一ID
        public boolean isComplate = false;//是否上传完成
        /**
         * Set when the entry is handed to the pool and cleared only by stop, so start skips
         * entries that are already running.
         */
        public boolean isInDownloadQueue = false;//是否进入上传队列
        public String api;
        public String apiKey;
    }

    /**
     * 构造函数
     */
    public MulFileUpload()
    {

    }

    /**
     * 线程池
     */
    private ExecutorService pool = null;

    /**
     * 唯一ID
     */
    private int id = 1;

    /**
     * The listener receives the shared synchronized taskList itself and is called on a background
     * thread, so it must hold the list's lock while iterating.
     */
    public interface OnProgressChangeListener{
        void ProgressChange(List<UploadFileInfo> pctList);
    }

    private OnProgressChangeListener onProgressChangeListener;

    public void setOnProgressChangeListener(OnProgressChangeListener listener)
    {
        onProgressChangeListener = listener;
    }

    public interface OnComplateListener
    {
        /**
         * data is the raw response body; the call comes on the upload thread before the entry is
         * removed from taskList.
         */
        void Complate(byte[] data, File file);
    }

    private OnComplateListener onComplateListener;

    /**
     * 设置上传完成监听器
     * @param listener
     */
    public void setOnComplateListener(OnComplateListener listener)
    {
        onComplateListener = listener;
    }

    /**
     * 存放上传任务线程的队列
     */
    private List<UploadThread> threads = new ArrayList<UploadThread>();
    /**
     * Joined with the entry id to name each upload thread, e.g. id 3 gives "uploadThread3".
     */
    private String  threadNamePrev = "uploadThread";

    /**
     * 添加要上传的任务
     * @param file 文件
     */
    public void addTask(String api,String apiKey,File file)
    {

        UploadFileInfo pctInfo = new UploadFileInfo();
        pctInfo.api = api; pctInfo.apiKey = apiKey;
        pctInfo.file = file;
        pctInfo.currProgress = 0;
        pctInfo.id = id;
        pctInfo.isComplate = false;
        pctInfo.isInDownloadQueue = false;
        // File.length() yields 0 for a missing file, so fileSize is 0 in that case.
        pctInfo.fileSize = file.length();
        id ++;
        // Without a pool the entry waits in taskList for start; with one it is launched
        // immediately and is not added to taskList.
        if(pool == null)
        {
            taskList.add(pctInfo);
        }
        else
        {
            pctInfo.isInDownloadQueue = true;
            startTask(pctInfo);
        }
    }

    /**
     * 重载加入上传任务 ，参数为路径
     * @param filePath
     */
    public void addTask(String api,String apiKey,String filePath)
    {
        File tmpFile = new File(filePath);
        addTask(api,apiKey,tmpFile);
    }

    /**
     * 重载上传多个文件动作
     * @param list
     */
    public void addTask(String api,String apiKey,List<String> list)
    {
        // Each path becomes its own task and takes the next id, in list order.
        for (String filePath : list)
        {
            File tmpFile = new File(filePath);
            addTask(api,apiKey,tmpFile);
        }
    }

    /**
     * 开始上传
     * @param maxThread 线程池最大线程数
     */
    public void start(int maxThread)
    {
        // The pool is built only on the first call, so a later maxThread is ignored while it
        // exists; newFixedThreadPool rejects values below 1.
        if(pool ==null) pool = Executors.newFixedThreadPool(maxThread);
        // Iterating a synchronized list requires holding its lock, or a concurrent removal by a
        // finished upload could break the iterator.
        synchronized (taskList) {
        Iterator<UploadFileInfo> iterable = this.taskList.iterator();
        while (iterable.hasNext())
        {
            UploadFileInfo pctInfo = iterable.next();
            //如果已经上传完成，或者此文件已经在上传队列里了就不上传了。
            if(pctInfo.isComplate == true || pctInfo.isInDownloadQueue ==true){}
            else
            {
                pctInfo.isInDownloadQueue = true;
                startTask(pctInfo);
            }
        }
        }
        // Each call to start launches another progress-reporting thread.
        updateUi(); //定时回调进度
    }


    /**
     * 更新UI
     */
    private Thread updateProgressThread = null;
    private void updateUi()
    {

        updateProgressThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if(onProgressChangeListener != null)
                {
                    // Without a listener the thread ends at once, so the listener must be set
                    // before start; the loop ends after the sleep in which stop nulls or shuts
                    // down the pool.
                    while (pool != null && !pool.isShutdown())
                    {
                        try {

                            Thread.sleep(9000); //每9秒回调一次进度
                            onProgressChangeListener.ProgressChange(taskList);
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }
        });
        updateProgressThread.start();
    }

    /**
     * 开始上传任务
     * @param info UploadFileInfo类是上传类
     */
    private void startTask(UploadFileInfo info)
    {
        // The pool calls run() on one of its own worker threads; the name is set so the thread can
        // be matched by id later.
        UploadThread downloadInfo = new UploadThread(info.api, info.file,info.apiKey);
        downloadInfo.setName(threadNamePrev + info.id);
        threads.add(downloadInfo);
        pool.execute(downloadInfo);
    }

    /**
     * 暂停线程池
     */
    public void pause() throws InterruptedException {
        // Returns at once when start has not run or the pool is shut down.
        if(pool != null)
        {
            if(pool.isShutdown()) {
                return;
            }
            pool.wait();
        }
    }


    /**
     * 结束线程池里所有的线程
     */
    public void stop()
    {
        // Requires a prior start, since pool is used without a null check; shutdownNow interrupts
        // running uploads.
        pool.shutdownNow();
        pool = null;
        synchronized (taskList) {
        for(int i = 0; i<taskList.size(); i++)
        {
            UploadFileInfo pctInfo = taskList.get(i);
            // Completed entries keep their flags, so a later start will not send them again.
            if(pctInfo.isComplate == true) continue;
            else
            {
                pctInfo.isInDownloadQueue = false;
            }
        }
        }
    }

    class UploadThread extends Thread
    {

        private File file;
        private String uploadApi;
        private String apiKey;
        /**
         * Ten seconds, used for both connecting and reading.
         */
        private final int TIME_OUT = 10*1000;   //超时时间
        private final String CHARSET = "utf-8"; //设置编码
        public UploadThread(String uploadApi,File file,String apkKey)
        {
            this.uploadApi = uploadApi;
            this.file = file;
            this.apiKey = apkKey;
        }

        /**
         * 将上传的进度保存
         * @param progress
         */
        private void setProcess(long progress)
        {
            // Entries are matched by File.equals, which compares paths, so every task for the same
            // path gets the same count.
            synchronized (taskList) {
            for(int i = 0; i<taskList.size(); i++)
            {

                UploadFileInfo info = taskList.get(i);
                if(info.file.equals(file))
                {
                    info.currProgress = progress;
                }
            }
            }
        }

        public void run()
        {
            // A random UUID per request keeps the boundary from appearing inside the file bytes.
            String BOUNDARY = UUID.randomUUID().toString();  //边界标识
            String PREFIX = "--";
            String LINE_END = "\r\n";
            String CONTENT_TYPE = "multipart/form-data";   //内容类型
            HttpURLConnection conn = null;
            try
            {
                URL url = new URL(uploadApi);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(TIME_OUT);
                conn.setConnectTimeout(TIME_OUT);
                conn.setDoInput(true);  //允许输入流
                conn.setDoOutput(true); //允许输出流
                conn.setUseCaches(false);  //不允许使用缓存
                conn.setRequestMethod("POST");  //请求方式
                conn.setRequestProperty("Charset", CHARSET);  //设置编码
                conn.setRequestProperty("connection", "keep-alive");
                conn.setRequestProperty("Content-Type", CONTENT_TYPE+";boundary="+BOUNDARY);
                // With no file nothing is written and no response is read.
                if(file!=null)
                {
                    /**
                     * 当文件不为空，把文件包装并且上传
                     */

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    StringBuffer sb = new StringBuffer();
                    sb.append(PREFIX);
                    sb.append(BOUNDARY);
                    sb.append(LINE_END);
                    /**
                     * 这里重点注意：
                     * name里面的值为服务器端需要key   只有这个key 才可以得到对应的文件
                     * filename是文件的名字，包含后缀名的   比如:abc.png
                     */

                    sb.append("Content-Disposition: form-data; name=\""+apiKey+"\"; filename=\""+file.getName()+"\""+LINE_END);
                    sb.append("Content-Type: application/octet-stream; charset="+CHARSET+LINE_END);
                    sb.append(LINE_END);
                    // getBytes() uses the platform default charset, not CHARSET.
                    dos.write(sb.toString().getBytes());
                    InputStream is = new FileInputStream(file);
                    try
                    {
                        byte[] bytes = new byte[1024];
                        int len = 0;
                        long sent = 0;
                        // Progress is stored after every chunk of at most 1024 bytes, e.g. a
                        // 2500-byte file reports 1024, 2048, then 2500.
                        while((len=is.read(bytes))!=-1)
                        {
                            dos.write(bytes, 0, len);
                            sent += len;
                            setProcess(sent);
                        }
                    }
                    finally
                    {
                        is.close();
                    }
                    // The CRLF ends the file part, then "--boundary--" closes the multipart body.
                    dos.write(LINE_END.getBytes());
                    byte[] end_data = (PREFIX+BOUNDARY+PREFIX+LINE_END).getBytes();
                    dos.write(end_data);
                    dos.flush();
                    /**
                     * 获取响应码  200=成功
                     * 当响应成功，获取响应的流
                     */
                    int res = conn.getResponseCode();
                    // For any other code the entry stays in taskList still flagged as queued, so
                    // start will not resend it until stop clears the flag.
                    if(res==200)
                    {
                        InputStream iStream = conn.getInputStream();
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        byte[] buff = new byte[1024];
                        int acceptLen;
                        while((acceptLen = iStream.read(buff))!=-1)
                        { outStream.write(buff, 0, acceptLen); }

                        iStream.close();

                        if(onComplateListener != null) onComplateListener.Complate(outStream.toByteArray(), file);
                        // Removing while indexing forward needs the i-- below, otherwise the
                        // element that shifts into slot i would be skipped.
                        synchronized (taskList) {
                        for(int i = 0; i<taskList.size(); i++)
                        {
                            UploadFileInfo info = taskList.get(i);
                            if(info.file.equals(file))
                            {
                                info.isComplate = true;
                                for(int j = 0; j<threads.size(); j++)
                                {
                                    UploadThread currThread = threads.get(j);
                                    if(currThread.getName() == threadNamePrev + info.id  && currThread.isAlive())  currThread.destroy();
                                }
                                taskList.remove(info); //上传完成后就移除taskList里的内容
                                i--;
                            }
                        }
                        }
                    }
                }
            } catch (MalformedURLException e) {

                // Errors are only printed; the entry keeps its queued flag just as for a non-200
                // reply.
                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            } finally {
                // Runs on every path so the connection's resources are released.
                if(conn != null) conn.disconnect();
            }
        }
    }
}
