/*
 * Sends form-style Volley string requests and turns the JSON text reply into a BaseResponse with a
 * typed data payload for a BaseResponseListener. For GET, the query string from
 * data.getStringParams is appended to the url, and for other methods data.getParams supplies the
 * body. Reply codes -1000 and -1010 are also posted as messages to a handler on the main looper.
 * mFinished tracks whether the last request has completed and gates cancelRequest and retry. The
 * queue is static, shared by every BaseRequest, and delivers replies off the main thread.
 */
package com.welrovex.jdxkcompoents.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.AuthFailureError;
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
import com.welrovex.jdxkcompoents.HandlerIMPL;
import com.welrovex.jdxkcompoents.SAHandler;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.welrovex.jdxkcompoents.utils.SMTLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest<T extends BaseResponseData> implements HandlerIMPL {
	private String url = null;
	private BaseRequestData data = null;
	private BaseResponseListener<T> baseListener = null;
	private Handler mHandler;
	private boolean mFinished = false;
	private StringRequest mRequest;
	private int method;

	public BaseRequest(int method, String url, BaseRequestData data,
			BaseResponseListener<T> baseListener) {
		// The handler is bound to the main looper with this object as its callback target, so the
		// -1000 and -1010 messages are handled on the main thread.
		mHandler = new SAHandler.SafeHandler(Looper.getMainLooper(), this);
		this.method = method;
		this.url = url;
		this.data = data;
		this.baseListener = baseListener;
	}

	@Override
	public void handleMessage(Message msg) {
		int what = msg.what;
	}

	private static RequestQueue queue;

	public void sendRequest() {
		if (queue == null) {
			queue = new NoCacheNoUICallbackRequestQueue();
			queue.start();
		}
		// Builds the query on a local copy, so a later retry or doGetMore starts again from the
		// bare url instead of appending the parameters twice.
		String url = this.url;
		if (method == Request.Method.GET) {
			url += data.getStringParams();
		}
		mRequest = new StringRequest(method,
				url, listener, errorListener) {

			@Override
			protected java.util.Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				// Volley takes the request body from this map for methods that send a body; for
				// GET the parameters are already in the url.
				return data.getParams();
			};

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				return headers;
			}
		};
		mRequest.setShouldCache(false);
		// Sets an 8000 ms timeout with one retry; with a multiplier of 1.0 the retry timeout grows
		// to 16000 ms.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
		queue.add(mRequest);
		if (mFinished) {
			mFinished = false;
		}
	}

	private Response.Listener<String> listener = new Response.Listener<String>() {
		@Override
		public void onResponse(String result) {
			try {
				// Parses the reply here only to pretty-print it to the log; any failure is caught
				// so it cannot stop the handling below.
				JSONObject jsonObject = new JSONObject(result);
				SMTLog.i("BaseRequest", "onResponse url = " + url
						+ data.getStringParams());
				SMTLog.i("BaseRequest", jsonObject.toString(1));
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			mFinished = true;
			/**
			 * 对于返回正确数据的接口，只需要解析code和msg，data字段针对不通的接口有不同的实现类
			 */
			BaseResponse<T> baseResponse = new BaseResponse<T>();
			baseResponse = JSONHelper.parseObject(result,
					BaseResponse.class);
			// For -1000 the server msg, or an empty string, goes to the handler, and the listener
			// gets the code with an empty message.
			if (baseResponse != null && baseResponse.code == -1000) {
				Message msg = mHandler.obtainMessage();
				msg.what = -1000;
				if (baseResponse != null && baseResponse.msg != null
						&& baseResponse.msg.length() > 0) {
					msg.obj = baseResponse.msg;
				} else {
					msg.obj = "";
				}
				mHandler.sendMessage(msg);
				if (baseListener != null) {
					baseListener.onResponse(data,
							baseResponse.code, "", baseResponse);
				}
				return;
			} else if (baseResponse != null && baseResponse.code == -1010) {
				// -1010 only posts to the handler, so the listener receives no callback at all for
				// this code.
				mHandler.sendEmptyMessage(-1010);
				return;
			}
			// An unparseable envelope is reported as code -1 with a null message and response.
			if (baseResponse == null) {
				if (null != baseListener) {
					baseListener.onResponse(data,
							-1, null, null);
				}
			} else {
				try {
					// Reparses the raw text to reach the data field; if it is missing or parsing
					// fails, data stays null and the code and msg are still delivered.
					JSONObject responseObject = new JSONObject(result);
					if (responseObject.has("data")) {
						baseResponse.data = (T) JSONHelper.parseObject(
								responseObject.getJSONObject("data"),
								data.getResponseDataClass());
					}
				} catch (JSONException e) {
					ThrowableExtension.printStackTrace(e);
				}
				if (baseListener != null) {
					baseListener.onResponse(data,
							baseResponse.code, baseResponse.msg, baseResponse);
				}
			}

		};
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			ThrowableExtension.printStackTrace(error);
			mFinished = true;
			if (baseListener != null) {
				if (error == null) {
					baseListener.onResponse(data,
							-1, null, null);
				} else if (error.networkResponse != null) {
					// Unlike the JSON variant, any HTTP error response is collapsed to -2 instead
					// of its status code; no network response at all becomes -1 with a fixed
					// timeout message.
					baseListener.onResponse(data,
							-2, error.getMessage(), null);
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
		baseListener = null;
	}

	public void retry() {
		if (mFinished) {
			sendRequest();
		}
	}

	public void doGetMore(BaseRequestData data) {
		if (data == null) {
			return;
		}
		this.data = data;
		sendRequest();
	}

	/**
	 * The code is the server's code or a local -1 or -2; data is null on every local failure.
	 */
	public interface BaseResponseListener<T> {
		void onResponse(BaseRequestData requestData, int code, String msg,
				BaseResponse<T> data);
	}

	/** 初始化更新应用dialog */
	private void initUpdateDialog(final BaseResponseListener<T> listener) {

	}

	private class NoCacheNoUICallbackRequestQueue extends RequestQueue {

		private NoCacheNoUICallbackRequestQueue() {
			// Uses no cache, HurlStack and four network threads, with main-thread deliveries
			// pushed to a pool thread.
			super(new NoCache(), new BasicNetwork(new HurlStack()), 4,
					new ExecutorDelivery(new Executor() {
						@Override
						public void execute(final Runnable command) {
							if (Looper.getMainLooper() == Looper.myLooper()) {
								Executors.newCachedThreadPool().execute(
										command);
							} else {
								command.run();
							}
						}
					}));
		}

	}

}
