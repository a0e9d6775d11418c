/*
 * Holds one process-wide STOMP connection over OkHttp and passes its lifecycle events and
 * user-queue messages on to registered listeners. connect must run before subscribe, because
 * subscribe uses the client that connect builds. subscribe attaches the lifecycle and topic
 * streams to a fresh CompositeDisposable and only then opens the socket. Stream results are
 * observed on the Android main thread, and the notify helpers are reached only from those
 * callbacks, so listeners are called there. release disconnects, disposes the subscriptions and
 * drops the client, so connect is needed again before the next subscribe.
 */
package com.welrovex.danke.manager;

import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.other.SocketEventListener;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;
import ua.naiksoftware.stomp.dto.StompHeader;

public class StompManager
{
    /**
     * Eagerly created singleton shared by every caller of getInstance.
     */
    private static final StompManager INSTANCE = new StompManager();
    /**
     * Copied once when the class initialises, so a later reassignment of
     * UserSessionManager.shareTitle does not change the address used by new clients.
     */
    private static final String url = UserSessionManager.shareTitle ;
    private StompClient stompClient;
    private final ArrayList<StompListener> listeners = new ArrayList<>();
    private CompositeDisposable disposables;
    
    private StompManager()
    {
    }
    
    public static StompManager getInstance()
    {
        return INSTANCE;
    }
    
    public void connect()
    {
        // Token from shared preferences with an empty-string default; it goes in the handshake
        // headers here and again as a STOMP CONNECT header in subscribe.
        String token = SharedPrefsStore.getInstance().getString("last_login","token","");
        HashMap<String,String> map = new HashMap<>();
        map.put("token",token);
        LogUtils.log("----"+url);
        // Builds the client without opening it; the socket opens only when subscribe calls connect
        // with headers.
        stompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, url,map);
        // Drops any subscriptions that were made on a previous client.
        resetDisposables();
    }
    
    /**
     * A disposed CompositeDisposable disposes anything added to it afterwards, so a new container
     * is created after each dispose for later subscriptions to land in.
     */
    private void resetDisposables()
    {
        if (disposables != null)
        {
            disposables.dispose();
        }
        disposables = new CompositeDisposable();
    }
    
    /**
     * Disconnects before disposing the streams, so the close can still be reported while the
     * lifecycle subscription is live; the client reference is then cleared and connect must run
     * again before subscribe.
     */
    public void release()
    {
        if (stompClient != null)
        {
            stompClient.disconnect();
        }
        if (disposables != null)
        {
            disposables.dispose();
        }
        if (stompClient != null)
        {
            stompClient = null;
        }
    }
    
    public void subscribe()
    {
        List<StompHeader> stompHeaders = new ArrayList<>();
        String token = SharedPrefsStore.getInstance().getString("last_login","token","");
        stompHeaders.add(new StompHeader("token", token));
        // Resetting first stops a second subscribe call from leaving earlier lifecycle and topic
        // subscriptions attached and firing listeners twice.
        resetDisposables();
        Disposable lifecycle = stompClient.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lifecycleEvent ->
                {
                    switch (lifecycleEvent.getType())
                    {
                        case OPENED:
                            notifyOpened();
                            break;
                        case ERROR:
                            notifyError(lifecycleEvent.getException());
                            break;
                        case CLOSED:
                            notifyClosed();
                            // Disposing here also ends this lifecycle subscription and the topic
                            // subscription; events after a close are received only after subscribe
                            // is called again.
                            resetDisposables();
                            break;
                        case FAILED_SERVER_HEARTBEAT:
                            notifyHeartbeatFailed();
                            break;
                    }
                });
        disposables.add(lifecycle);

        // Each frame's payload on the user queue is passed to listeners as a raw string; stream
        // errors are only logged and reach no listener.
        Disposable topic = stompClient.topic("/user/queue/message")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(topicMessage ->
                   {
                       String data = topicMessage.getPayload();
                       notifyMessage(data);
                   },
                    error -> LogUtils.log("订阅错误==" + error.getMessage()));

        disposables.add(topic);
        // Opened last so both streams are already subscribed when the first OPENED event and
        // messages arrive.
        stompClient.connect(stompHeaders);
    }
    
    /**
     * Requires connect to have set stompClient; unlike release it does not dispose subscriptions
     * or clear the client.
     */
    public void disconnect()
    {
        stompClient.disconnect();
    }
    
    /**
     * Null or empty listeners and ones already registered are ignored, so each listener is
     * notified at most once per event.
     */
    public void addListener(SocketEventListener listener)
    {
        if (EmptyUtils.isNotEmpty(listener) && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }
    
    /**
     * Removes the first matching entry; removing an unregistered listener has no effect.
     */
    public void removeListener(SocketEventListener listener)
    {
        if (EmptyUtils.isNotEmpty(listener))
        {
            listeners.remove(listener);
        }
    }
    
    /**
     * Each notify helper returns early on an empty list and otherwise calls listeners in
     * registration order on the main thread.
     */
    private void notifyOpened()
    {
        if (EmptyUtils.isEmpty(listeners))
        {
            return;
        }
        for (StompListener dankeSocketListener : listeners)
        {
            dankeSocketListener.onOpened();
        }
    }
    
    private void notifyError(Exception error)
    {
        if (EmptyUtils.isEmpty(listeners))
        {
            return;
        }
        for (StompListener dankeSocketListener : listeners)
        {
            dankeSocketListener.onError(error);
        }
    }
    
    private void notifyClosed()
    {
        if (EmptyUtils.isEmpty(listeners))
        {
            return;
        }
        for (StompListener dankeSocketListener : listeners)
        {
            dankeSocketListener.onClosed();
        }
    }

    private void notifyMessage(String message)
    {
        if (EmptyUtils.isEmpty(listeners))
        {
            return;
        }
        for (StompListener dankeSocketListener : listeners)
        {
            dankeSocketListener.onMessage(message);
        }
    }
    
    private void notifyHeartbeatFailed()
    {
        if (EmptyUtils.isEmpty(listeners))
        {
            return;
        }
        for (StompListener dankeSocketListener : listeners)
        {
            dankeSocketListener.onHeartbeatFailed();
        }
    }
    
    /**
     * Receives the connection events that subscribe maps from the client's lifecycle stream, plus
     * each topic payload.
     */
    public interface StompListener
    {
        void onOpened();
        
        void onClosed();
        
        void onHeartbeatFailed();
        
        void onError(Exception e);

        void onMessage(String message);
    }
}
