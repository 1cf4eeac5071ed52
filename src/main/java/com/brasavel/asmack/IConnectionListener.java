/*
 * Listens to a Smack XMPP connection and restores it after errors. The static block loads
 * ReconnectionManager through Class.forName, which runs that class's static setup when this
 * listener class is loaded. A normal close also closes the connection through XmppUtils only when
 * isNormalClose was set. After an error close the listener closes the connection, polls the server
 * address over TCP every 2 seconds until it answers, then waits up to five 2-second rounds for
 * XmppUtils to report a connection, restarting from the close step if none appears, and finally
 * logs in again. The remaining callbacks only log.
 */
package com.brasavel.asmack;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 连接监听器
 */
public class IConnectionListener implements ConnectionListener
{
    /**
     * Set before an intentional disconnect so connectionClosed also closes through XmppUtils.
     */
    private boolean isNormalClose = false;
    static
    {
        try
        {
            // 开启重连
            Class.forName("org.jivesoftware.smack.ReconnectionManager");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The connection argument is not kept or used.
     */
    public IConnectionListener(XMPPConnection con)
    {
        Log.i("XMPP", "注册连接监听事件");
    }

    public boolean isNormalClose() {
        return isNormalClose;
    }

    public void setNormalClose(boolean isNormalClose) {
        this.isNormalClose = isNormalClose;
    }

    @Override
    public void connectionClosed()
    {
        Log.i("XMPP", "连接正常关闭");
        if(isNormalClose) XmppUtils.getInstance().closeConnection();
    }

    /**
     * 连接异常断开，在这里判断网络是否ok，并重新连接服务器
     */
    @Override
    public void connectionClosedOnError(Exception e)
    {
        Log.i("XMPP", "连接异常关闭");
        // Blocks the calling thread until recovery succeeds; there is no limit on attempts.
        recovery:
        while(true)
        {
            //1.在这里关闭连接
            XmppUtils.getInstance().closeConnection();
            //2.先在这里做网络是否可用检测
            while(!ping(XmppUtils.getInstance().getIp(), XmppUtils.getInstance().getPort()))
            {
                try {
                    Thread.sleep(2000);
                    Log.i("XMPP", "网络不可用");
                } catch (InterruptedException e1) {
                }
            }
            //3.在这里网络可以使用了，重新连接服务器
            Log.i("XMPP", "网络可以使用了，重新连接服务器");
            // Reset on each pass, so every pass allows five 2-second waits, about 10 seconds,
            // before closing and checking again.
            int count = 0;
            while(XmppUtils.getInstance().getConnection() == null)
            {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                }
                count++;
                Log.i("XMPP", "无法连接服务器，重试!!!");
                // After five waits, the whole recovery starts again from step 1.
                if(count>=5) continue recovery;
            }
            break;
        }
        Log.i("XMPP", "断线重连成功!!!");
        //4.如果还没登录的话，先登录
        XmppUtils.getInstance().autoLoginOpenFire();
    }

    /**
     * 测试地址和端口是否连通
     * @param addrs 地址，例如：203.0.113.34
     * @param port 端口，如果不写默认为80端口
     * @return 是否连通
     */
    private static boolean ping(String addrs, int port)
    {
        // A port of 0 is replaced by 80.
        if(port==0) port = 80;
        Socket connect = new Socket();
        boolean result = false;
        try {
            // Waits up to 10 seconds; any IOException, including a timeout or refusal, leaves
            // result false.
            connect.connect(new InetSocketAddress(addrs, port), 10000);
            result = connect.isConnected();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try {
                connect.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void reconnectingIn(int seconds)
    {
        Log.i("XMPP", "在指定秒数后重新连接");
    }

    // 重连失败
    @Override
    public void reconnectionFailed(Exception e)
    {
        Log.i("XMPP", "重新连接失败");
    }

    // 重连成功
    @Override
    public void reconnectionSuccessful()
    {
        Log.i("XMPP", "重新连接成功");
    }
}
