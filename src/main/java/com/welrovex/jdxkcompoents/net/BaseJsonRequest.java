/*
 * Sends a Volley request whose body is a JSON object and turns the JSON reply into a BaseResponse
 * with a typed data payload, which is passed to a BaseRequest.BaseResponseListener. sendRequest
 * builds the request from the current data and puts it on a queue that every instance shares. The
 * listener or errorListener then sets mFinished. That flag gates cancelRequest and retry, and
 * doGetMore swaps in new data and sends again. Replies are delivered through the custom queue's
 * executor, which never runs them on the main thread, so callbacks arrive on a background thread.
 */
package com.welrovex.jdxkcompoents.net;

import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.welrovex.jdxkcompoents.utils.SMTLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsonRequest<T extends BaseResponseData> {
	private String url = null;
	private BaseJsonRequestData data = null;
	private BaseRequest.BaseResponseListener<T> baseListener = null;
	private boolean mFinished = false;
	private JsonObjectRequest mRequest;
	private int method;

	public BaseJsonRequest(int method, String url, BaseJsonRequestData data,
						   BaseRequest.BaseResponseListener<T> baseListener) {
		this.method = method;
		this.url = url;
		this.data = data;
		this.baseListener = baseListener;
	}

	/**
	 * Static, so every BaseJsonRequest shares one queue whatever T is; it is created and started
	 * on the first sendRequest and kept afterwards.
	 */
	private static RequestQueue queue;

	public void sendRequest() {
		if (queue == null) {
			queue = new NoCacheNoUICallbackRequestQueue();
			queue.start();
		}

		// Each send builds a fresh request and overwrites mRequest, so cancelRequest only reaches
		// the latest one; data must be non-null here because its jsonObject becomes the body.
		mRequest = new JsonObjectRequest(method,
				url, data.jsonObject, listener, errorListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		};
		mRequest.setShouldCache(false);
		// Sets an 8000 ms timeout with one retry; the backoff multiplier of 1.0 makes Volley
		// double the timeout, so the retry waits 8000 + 8000 * 1.0 = 16000 ms.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(
				8000, 1,
				1.0f));
		queue.add(mRequest);
		// Clearing the flag after queuing lets cancelRequest act on the new request and stops
		// retry from resending while it is in flight.
		if (mFinished) {
			mFinished = false;
		}
	}

	private Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			SMTLog.e("BaseRequest", "onResponse url = " + url + ", response = " + response);
			mFinished = true;
			/**
			 * 对于返回正确数据的接口，只需要解析code和msg，data字段针对不通的接口有不同的实现类
			 */
			BaseResponse<T> baseResponse = new BaseResponse<T>();
			// Parses only the envelope here; the data field needs the per-request class and is
			// parsed below.
			baseResponse = JSONHelper.parseObject(response,
					BaseResponse.class);
			// Code -1000 is handled by logOut alone and returns, so baseListener gets no callback
			// for it.
			if (baseResponse != null && baseResponse.code == -1000) {
				// 退出登录
				logOut();
				return;
			}
			// An unparseable envelope is reported as code -1 with a null message and response.
			if (baseResponse == null) {
				if (baseListener != null) {
					baseListener.onResponse(data,
							-1, null, null);
				}
				return;
			} else {
				try {
					// If the reply has no data field, or parsing throws JSONException,
					// baseResponse.data stays null but the caller still gets the code and msg.
					if (response.has("data")) {
						baseResponse.data = (T) JSONHelper.parseObject(
								response.getJSONObject("data"),
								data.getResponseDataClass());
					}
				} catch (JSONException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
			if (baseListener != null) {
				baseListener.onResponse(data,
						baseResponse.code, baseResponse.msg, baseResponse);
			}
		}
	};

	private void logOut() {

	}

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			ThrowableExtension.printStackTrace(error);
			mFinished = true;
			if (baseListener != null) {
				// HTTP failures pass the real status code, for example 404; failures with no
				// network response, such as timeouts, become -1 with a fixed timeout message.
				if (error == null) {
					baseListener.onResponse(data,
							-1, null, null);
				} else if (error.networkResponse != null) {
					baseListener.onResponse(data,
							error.networkResponse.statusCode, error.getMessage(), null);
				} else {
					baseListener.onResponse(data,
							-1, "网络访问超时", null);
				}
			}
			SMTLog.d("BaseRequest", "onErrorResponse error = "
					+ error.getMessage());
		}
	};

	public void cancelRequest() {
		if (mFinished) {
			return;
		}
		mRequest.cancel();
	}

	public void destory() {
		cancelRequest();
		// Clearing the listener makes any late callback skip delivery, because both listeners
		// check for null.
		baseListener = null;
	}

	public void retry() {
		if (mFinished) {
			// Resends with the same data only after the previous request has finished or failed.
			sendRequest();
		}
	}

	public void doGetMore(BaseJsonRequestData data) {
		if (data == null) {
			return;
		}
		this.data = data;
		sendRequest();
	}

	private class NoCacheNoUICallbackRequestQueue extends RequestQueue {

		private NoCacheNoUICallbackRequestQueue() {
			// Uses no cache, HurlStack and four network dispatcher threads.
			super(new NoCache(), new BasicNetwork(new HurlStack()), 4,
					new ExecutorDelivery(new Executor() {
						@Override
						public void execute(final Runnable command) {
							// Delivery from the main thread is moved to a pool thread, and any
							// other thread runs it in place, so callbacks never run on the main
							// thread.
							if (Looper.getMainLooper() == Looper.myLooper()) {
								Executors.newCachedThreadPool().execute(command);
							} else {
								command.run();
							}
						}
					}));
		}

	}

}
