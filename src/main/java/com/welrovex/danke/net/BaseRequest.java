/*
 * Sends one Volley string request, with form parameters or url query text, and turns the JSON
 * reply into a BaseResponse for a BaseResponseListener. sendRequest builds the request, adds
 * session and device headers, and queues it on a queue shared by every instance of this class. The
 * constructor's two listeners parse success and error replies, set mFinished and call the
 * listener. Server codes -1000 and -1010 are posted to mHandler, so handleMessage can open the
 * login screen or an update dialog on the main looper. cancelRequest, retry and destory depend on
 * mFinished to know whether a request is still in flight.
 */
package com.welrovex.danke.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.welrovex.danke.R;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.RefreshTokenData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DeviceInfo;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest <T extends BaseResponseData>implements MessageHandlerCallback {


	/**
	 * Receives every outcome: the server code with its msg and response; -1 when the body cannot
	 * be parsed or no response arrived; the HTTP status for error replies; and -1010 from the
	 * update dialog buttons. The request argument is the data current when the callback runs.
	 */
	public static interface BaseResponseListener<T> {
		public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<T> baseResponse);
	}

	/**
	 * The first sendRequest creates and starts it, and every instance of this class shares it; it
	 * is separate from the BaseJsonRequest queue.
	 */
	private static RequestQueue queue;
	
	private StringRequest mRequest;
	private final int method ;
	private String url = null;
	private BaseRequestData data = null;
	private BaseResponseListener<T> baseListener;
	
	/**
	 * Set by either listener and cleared by sendRequest after queuing; it gates cancelRequest and
	 * retry.
	 */
	private boolean mFinished = false;

	private final Response.Listener<String> listener;

	private final Response.ErrorListener errorListener;

	/**
	 * Bound to the main looper with this object as its callback, so messages from the delivery
	 * thread reach handleMessage on the UI thread.
	 */
	private final Handler mHandler = new HandlerHolder.WeakHandler(Looper.getMainLooper(), this);
	
	public BaseRequest(int method, final String url, final BaseRequestData data, final BaseResponseListener<T> baseListener) {
		this.method = method;
		this.url = url;
		this.data = data;
		this.baseListener = baseListener;

		// logging and response class use the data passed here; callbacks get the current data
		listener = new Response.Listener<String>() {
			
			// Runs on the delivery thread of the queue below, so UI work goes through mHandler.
			@Override
			public void onResponse(String jsonString) {
				// The body is parsed here only for logging; any failure is recorded and does not
				// stop the handling below.
				try{
					JSONObject jsonObject = new JSONObject(jsonString);
					LogUtils.logAtLevel("BaseRequest", Log.INFO, "onResponse url = "+url + data.getStringParams()+"");
					LogUtils.logAtLevel("BaseRequest", Log.INFO, jsonObject.toString(1));
				}
				catch(Exception e){
					ErrorLogger.log(e);
				}
				
				mFinished = true;

				BaseResponse<T> baseResponse = new BaseResponse<T>();
				// The raw class parse fills code and msg; the typed data is parsed separately
				// below.
				baseResponse = JSONHelper.parseObject(jsonString, BaseResponse.class);
				// For -1000, handleMessage logs out and opens the login screen, and the listener
				// still gets the response with an empty message.
				if(baseResponse != null && baseResponse.code == -1000){
					Message msg = mHandler.obtainMessage();
					msg.what = -1000;
					if(baseResponse != null && baseResponse.msg != null && baseResponse.msg.length() > 0){
						msg.obj = baseResponse.msg;
					}else{
						msg.obj = "";
					}
					mHandler.sendMessage(msg);

					if(BaseRequest.this.baseListener != null){
						BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, baseResponse.code, "", baseResponse);
					}

					return;
				}else if(baseResponse != null && baseResponse.code == -1010){
					mHandler.sendEmptyMessage(-1010);
					return;
				}
				else if(baseResponse == null){
					if(BaseRequest.this.baseListener != null){
						BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, -1, null, null);
					}				
				}else{
					try{
						// Parsed again because the object from the logging block is out of scope.
						// For example, code 0 with a data object gives data of the
						// getResponseDataClass type. A non-object data value is logged, and the
						// response is still delivered.
						JSONObject jsonObject = new JSONObject(jsonString);
						if(jsonObject.has("data")) {
							baseResponse.data = JSONHelper.parseObject(jsonObject.getJSONObject("data").toString(), (Class<? extends T>)(data.getResponseDataClass()));
						}
					} catch (JSONException e) {
						ErrorLogger.log(e);
					}

					if(BaseRequest.this.baseListener != null){
						BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, baseResponse.code, baseResponse.msg, baseResponse);
					}		
				}			
			}
		};
		
		// Turns each Volley failure into one listener call, and only while a listener is set.
		errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				
				ErrorLogger.log(volleyError);
				
				mFinished = true;
				
				if(BaseRequest.this.baseListener != null){
					if(volleyError == null){
						BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, -1, null, null);
					}else if(volleyError.networkResponse != null) {
						String error = new String(volleyError.networkResponse.data);
						try{
							LogUtils.logAtLevel("BaseRequest", Log.INFO, "url="+url+ " ErrorResponse error = " + new String(volleyError.networkResponse.data));
							JSONObject errorObject = new JSONObject(error);
							String msg = errorObject.optString("msg","");
							BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, volleyError.networkResponse.statusCode, msg, null);
						}catch (JSONException e){
							ErrorLogger.log(e);
							BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, volleyError.networkResponse.statusCode, null, null);
						}
					}else {
						// No networkResponse, as with timeouts or connection errors, is reported
						// as -1 with a fixed timeout message.
						BaseRequest.this.baseListener.onResponse(BaseRequest.this.data, -1, "网络访问超时", null);
						LogUtils.logAtLevel("BaseRequest", Log.INFO, "url="+url+ " ErrorResponse error = " + "网络访问超时");
					}
				}
			}
		};
	}
	
	
	public void sendRequest() {

		if(queue == null){
			queue = new NoCacheNoUICallbackRequestQueue();
			queue.start();
		}
		// A local copy, so the GET parameters are appended to the base url on each send without
		// growing the field. The string from getStringParams is appended exactly as returned, so
		// it must carry its own separator.
		String url = this.url;
		if(method == Request.Method.GET)
			url += data.getStringParams();
		mRequest = new StringRequest(method, url,listener, errorListener){

			// Volley encodes these as the form body for POST and PUT. A GET sends them in the url
			// instead.
			@Override
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				return data.getParams();
			}

			@Override
			public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				
				String token = SharedPrefsStore.getInstance().getString("last_login", "token","");
				headers.put("token", token);
				headers.put("version", CommonUtils.getVersionName());
				if(token != null && token.length()>0){//如果已经登录并且距离上次刷新token已超过一天,刷新token
					long lastRefreshTokenTime = SharedPrefsStore.getInstance().getLong("last_login", "refresh_token_time", 0);
					long now = System.currentTimeMillis();
					// 86,400,000 ms is one day. A stored 0, the default or the value left by a
					// failed refresh, starts a refresh on the next logged-in request.
					if(now - lastRefreshTokenTime>24*60*60*1000l){
						// Stamping the time first stops other requests in the same day from
						// refreshing again; this request still sends the old token.
						SharedPrefsStore.getInstance().putLong("last_login", "refresh_token_time",System.currentTimeMillis());
						RequestApi.getInstance().refreshToken(new RefreshTokenData(), new BaseResponseListener<DoLoginData.LoginData>() {
							@Override
							public void onResponse(BaseRequestData request, int code, String msg, BaseResponse<DoLoginData.LoginData> baseResponse) {
								// A failed call or a token that EmptyUtils reports as empty resets
								// the time to 0, so the next request retries the refresh.
								if(code == 0&& !EmptyUtils.isEmpty(baseResponse.data.token)){
									SharedPrefsStore.getInstance().putString("last_login", "token", baseResponse.data.token);
									SharedPrefsStore.getInstance().putLong("last_login","refresh_token_time",System.currentTimeMillis());
								}else{
									SharedPrefsStore.getInstance().putLong("last_login","refresh_token_time",0);
								}
							}
						});
					}
				}
				StringBuilder user_agent = new StringBuilder();
				user_agent.append("JDXK-[").append(CommonUtils.getVersionCode()).append("];");
				user_agent.append("[Android](");
				user_agent.append("[").append(android.os.Build.MANUFACTURER).append("];");
				user_agent.append("[").append(android.os.Build.MODEL).append("];");
				user_agent.append("[").append(android.os.Build.VERSION.RELEASE).append("])-JDXK");
				headers.put("user-agent", user_agent.toString());
				headers.put("device-id", DeviceInfo.getDeviceId());
				headers.put("device-type", "ANDROID");
				headers.put("source", "APP");
				headers.put("platform", "3");
				// The channel header comes from CommonUtils and is sent only when non-empty, while
				// device-id comes from DeviceInfo.
				if(!TextUtils.isEmpty(CommonUtils.getDeviceId())){
					headers.put("channel",CommonUtils.getDeviceId());
				}
				String deviceToken= PushManager.getInstance().getClientid(MyApplication.getInstance());
				if(EmptyUtils.isNotEmpty(deviceToken)){				
					headers.put("device-token", deviceToken);
				}
				return headers;
			}
		};
		mRequest.setShouldCache(false);
		// The timeout is 8000 ms with one retry and multiplier 1, so the retry waits 16000 ms.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(8000,1,1));
		
		queue.add(mRequest);	
		// Cleared after queuing, so the new request counts as in flight.
		if(mFinished){
			mFinished = false;
		}
	}
	
	/**
	 * A cancelled Volley request is not delivered, so mFinished stays false and retry will not
	 * resend it.
	 */
	public void cancelRequest() {
		
		if(mFinished)
			return;
		
		mRequest.cancel();
	}
	
	/**
	 * Without a listener, late callbacks and dialog taps report nothing.
	 */
	public void destory(){
		this.cancelRequest();
		baseListener = null;
	}
	
	public void retry(){
		if(mFinished)
			sendRequest();
	}
	
	/**
	 * The new data supplies the url query or form parameters and is reported in callbacks; null is
	 * ignored.
	 */
	public void doGetMore(BaseRequestData data){
		if(data == null){
			return;
		}
		this.data = data;
		sendRequest();
	}
	
	 /**
	  * Runs on the main looper; other codes are ignored.
	  */
	 @Override
	 public void handleMessage(Message msg){
		switch (msg.what) {
		case -1000:
			BaseActivity activity = BaseActivity.getCurActivity();
			if(CommonUtils.isActivityAlive(activity)){
				if(UserSessionManager.getInstance().isLoggedIn()){
					CommonUtils.logout(activity);
				}
				Intent intent = new Intent();
				intent.setClass(activity, LoginFirstActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
			break;
		case -1010:
			initUpdateDialog(baseListener);
			break;
		default:
			break;
		}		
	}



	 /**
	  * Needs a live current activity. Both buttons send -1010 to the listener field and dismiss
	  * the dialog, and the confirm button also opens the download address.
	  */
	 private void initUpdateDialog(final BaseResponseListener<T> baseListener){
		 final Activity activity = BaseActivity.getCurActivity();
		 if(!CommonUtils.isActivityAlive(activity)){return;}

		 View needUpdateView = LayoutInflater.from(activity).inflate(R.layout.dialog_need_update, null);
		 TextView cancle = (TextView) needUpdateView.findViewById(R.id.message);

		 final AlertDialog mDialog = new AlertDialog.Builder(activity).create();
		 // Shown before setContentView because AlertDialog installs its own layout on first show;
		 // the custom view replaces that layout afterwards.
		 mDialog.show();

		 needUpdateView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {

			 @Override
			 public void onClick(View v) {
				 if (BaseRequest.this.baseListener != null) {
					 BaseRequest.this.baseListener.onResponse(data, -1010, "", null);
				 }
				 mDialog.dismiss();
				 Uri uri = Uri.parse("http://app.example/download/origin");
				 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				 activity.startActivity(intent);
			 }
		 });
		 needUpdateView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

			 @Override
			 public void onClick(View v) {
				 if (BaseRequest.this.baseListener != null) {
					 BaseRequest.this.baseListener.onResponse(data, -1010, "", null);
				 }
				 mDialog.dismiss();
			 }
		 });
		 mDialog.setContentView(needUpdateView);
		 Window window = mDialog.getWindow();
		 // A transparent window background leaves only the inflated layout visible.
		 window.setBackgroundDrawable(new ColorDrawable(0));

	 }

    /**
     * No cache and four network threads. Callbacks run inline on Volley's dispatcher threads, and
     * a call made from the main thread is sent to a new cached pool.
     */
    private class NoCacheNoUICallbackRequestQueue extends com.android.volley.RequestQueue {

        private NoCacheNoUICallbackRequestQueue() {
            super(new NoCache(), new BasicNetwork(new HurlStack()), 4,
                    new ExecutorDelivery(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            if(Looper.getMainLooper() == Looper.myLooper()){
                                Executors.newCachedThreadPool().execute(command);
                            }else{
                                command.run();
                            }
                        }
                    }));
        }
    }
}
