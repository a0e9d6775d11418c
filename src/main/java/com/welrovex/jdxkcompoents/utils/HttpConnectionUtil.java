/*
 * Sends GET and POST requests with HttpURLConnection on AsyncTask background threads and reports
 * results to an HttpCallbackListener on the main thread. getInstance lazily creates one shared
 * instance, whose SAHandler.SafeHandler is bound to the main Looper. Every callback is posted
 * through that handler. Each request posts onPre, builds a URL-encoded parameter string, connects,
 * and reads the whole body into a byte array before posting onFinish. Any exception posts onError
 * instead. A non-200 status goes to handleMessage as a REQUEST_FAIL message carrying the status
 * code, and the listener is not called.
 */
package com.welrovex.jdxkcompoents.utils;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;

import com.welrovex.jdxkcompoents.HandlerIMPL;
import com.welrovex.jdxkcompoents.SAHandler;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * 用HttpURLConnection发送get和post请求
 *
 */
public class HttpConnectionUtil implements HandlerIMPL {
    //单例
        private static HttpConnectionUtil  ourInstance=null;
        /**
         * This handler is shared by every request the single instance sends, and it receives the
         * REQUEST_FAIL messages in handleMessage.
         */
        private SAHandler.SafeHandler mHandler;
    //请求失败
        private static final int REQUEST_FAIL=-1;

    /**
     * The instance is created on the first call, and later calls return it, so all requests share
     * one handler.
     */
    public static HttpConnectionUtil getInstance(){
            if(ourInstance==null){
                ourInstance=new HttpConnectionUtil();
            }
            return ourInstance;
        }

    private HttpConnectionUtil() {
            if(mHandler==null){
                // The handler is bound to the main Looper rather than the caller's, so callbacks
                // run on the main thread even if getInstance is first reached from a background
                // thread.
                mHandler=new SAHandler.SafeHandler(Looper.getMainLooper(),this);
            }
        }

    //启用https（使用系统默认的证书校验）
    public static void supportHttps() {
        try {
            // init(null, null, null) uses the default key managers, trust managers and random
            // source, so certificates are checked against the platform's default trust store.
            // setDefaultSSLSocketFactory applies this factory to every HttpsURLConnection created
            // later in the process.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null,
                    null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static class TrustAllManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] certs,
                                       String authType) {
        }

        public void checkServerTrusted(X509Certificate[] certs,
                                       String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }


    @Override
    public void handleMessage(Message message) {
        // Both request methods send the non-200 HTTP status here as message.obj, boxed as an
        // Integer.
        switch (message.what){
            case REQUEST_FAIL:
                Object obj=message.obj;
                if((obj instanceof Integer)){
                    ((Integer) obj).intValue();
                }
                break;
        }
    }

    /**
     * 发送get请求
     * @param parameter 参数
     * @param listener 回调-主线程
     */
    public AsyncTask sendGetRequest(final String urlString, final HashMap<String,String> parameter, final HttpCallbackListener listener){
        AsyncTask<Void,Void,Void> task=new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(listener!=null){
                    // Posting through the main-looper handler puts onPre on the main thread even
                    // when the request was started from another thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPre();
                        }
                    });
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection con=null;
                try {
                    String newUrl=urlString;

                    if(parameter!=null && parameter.size()>0){
                        Iterator<HashMap.Entry<String,String>> iterator = parameter.entrySet().iterator();
                        int i=0;
                        while(iterator.hasNext()){
                            Map.Entry<String,String> entry = iterator.next();
                            String key=entry.getKey();
                            String value=entry.getValue();
                            if(i==0){
                                newUrl=newUrl+"?"+key+"="+ URLEncoder.encode(value,"UTF-8"); //防止乱码
                            }else {
                                newUrl=newUrl+"&"+key+"="+URLEncoder.encode(value,"UTF-8");  //防止乱码
                            }
                            i++;
                        }
                    }

                    URL url=new URL(newUrl);
                    // This runs before openConnection so the process-wide default SSL socket
                    // factory is already set when an https URL connects.
                    supportHttps();
                    con=(HttpURLConnection)url.openConnection();
                    con.setRequestMethod("GET");
                    // Exceeding the 5-second connect or 8-second read timeout throws
                    // SocketTimeoutException, which is reported through onError.
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(8000);
                    // getResponseCode sends the request and reads the status. Any code other than
                    // exactly 200, including other 2xx codes such as 204, returns early; the
                    // finally block still disconnects.
                    int code=con.getResponseCode();
                    if(code!=HttpURLConnection.HTTP_OK){
                        Message message=mHandler.obtainMessage();
                        message.what=REQUEST_FAIL;
                        message.obj=code;
                        mHandler.sendMessage(message);
                        return null;
                    }

                    // The body is read in 1 KB chunks until read returns -1, so the whole response
                    // sits in memory before onFinish receives it.
                    InputStream in=con.getInputStream();
                    BufferedInputStream bis=new BufferedInputStream(in);
                    ByteArrayOutputStream bos=new ByteArrayOutputStream();
                    byte[] buffer=new byte[1024];
                    int len=-1;
                    while((len=bis.read(buffer))!=-1){
                        bos.write(buffer,0,len);
                    }
                    bis.close();
                    in.close();
                    // The response is declared final so the posted Runnable can capture it.
                    final byte[] response=bos.toByteArray();
                    if(listener!=null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFinish(response);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if(listener!=null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(e);
                            }
                        });
                    }
                }finally {
                    if(con!=null){
                        con.disconnect();
                    }
                }
                return null;
            }
        };
        // execute uses AsyncTask's default executor, which runs tasks one after another, so a slow
        // request delays later ones. The task is returned so the caller can cancel it or check its
        // state.
        task.execute();
        return task;
    }


    /**
     * 发送post请求
     * @param parameter 参数
     * @param listener 回调 -主线程
     */
    public AsyncTask sendPostRequest(final String urlString, final HashMap<String,String> parameter, final HttpCallbackListener listener){
        AsyncTask<Void,Void,Void> task=new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(listener!=null){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPre();
                        }
                    });
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection con=null;
                try {
                    URL url=new URL(urlString);
                    supportHttps();
                    con=(HttpURLConnection)url.openConnection();
                    con.setRequestMethod("POST");
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(8000);
                    //必须先设置这两个参数
                    con.setDoInput(true);
                    // Without setDoOutput(true), getOutputStream throws ProtocolException, so it
                    // must be set before the body is written.
                    con.setDoOutput(true); //与HttpGet不同

                    // The body uses the same format as the GET query but with no "?". For example,
                    // {a: "1", b: "x y"} gives "a=1&b=x+y", in HashMap order. A null or empty map
                    // sends an empty body. No Content-Type header is set here.
                    String sendStr="";
                    if(parameter!=null && parameter.size()>0){
                        Iterator<HashMap.Entry<String,String>> iterator = parameter.entrySet().iterator();
                        int i=0;
                        while(iterator.hasNext()){
                            Map.Entry<String,String> entry = iterator.next();
                            String key=entry.getKey();
                            String value=entry.getValue();
                            if(i==0){
                                sendStr =sendStr+key+"="+ URLEncoder.encode(value,"UTF-8"); //防止乱码
                            }else {
                                sendStr =sendStr +"&"+key+"="+URLEncoder.encode(value,"UTF-8");  //防止乱码
                            }
                            i++;
                        }
                    }

                    OutputStream out=con.getOutputStream();
                    BufferedOutputStream bos=new BufferedOutputStream(out);
                    // getBytes() uses the platform default charset. The encoded values are ASCII,
                    // so the charset only matters for non-ASCII keys.
                    bos.write(sendStr.getBytes());
                    bos.flush();
                    bos.close();
                    out.close();

                    // The status is read after the body stream is closed. A 200 reads the body and
                    // posts onFinish; any other code becomes a REQUEST_FAIL message and the
                    // listener is not called.
                    int code=con.getResponseCode();
                    if(code==HttpURLConnection.HTTP_OK){
                        InputStream in=con.getInputStream();
                        BufferedInputStream bis=new BufferedInputStream(in);
                        ByteArrayOutputStream bos1=new ByteArrayOutputStream();
                        byte[] buffer=new byte[1024];
                        int len=-1;
                        while((len=bis.read(buffer))!=-1){
                            bos1.write(buffer,0,len);
                        }
                        in.close();
                        bis.close();
                        final byte[] response=bos1.toByteArray();
                        if(listener!=null){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(response);
                                }
                            });
                        }
                    }else {
                        Message message=mHandler.obtainMessage();
                        message.what=REQUEST_FAIL;
                        message.obj=code;
                        mHandler.sendMessage(message);
                    }
                } catch (final Exception e) {
                    if(listener!=null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(e);
                            }
                        });
                    }
                }finally {
                    // The connection is disconnected on every path, whether the request succeeded,
                    // returned a non-200 status or threw.
                    if(con!=null) {
                        con.disconnect();
                    }
                }
                return null;
            }
        };
        task.execute();
        return task;
    }


    //网络请求回调
    public interface HttpCallbackListener {
        /**
         * onPre comes first. It is followed by onFinish or onError, or by neither when the status
         * is not 200. All of these run on the main thread.
         */
        void onPre();
        /**
         * The response is passed as raw bytes, with no charset decoding, so the receiver chooses
         * how to decode it.
         */
        void onFinish(byte[] response);
        void onError(Exception e);
    }
}
