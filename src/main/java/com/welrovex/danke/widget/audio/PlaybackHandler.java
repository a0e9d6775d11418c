/*
 * Runs the playback service's internal events on a given Looper: track completion, wake lock
 * release, reopening or dropping the current track, audio focus changes, stepwise volume ducking
 * and restoring, and media-session refresh for lyrics. Each message is handled while holding the
 * service's monitor. Codes 6 and 7 reschedule themselves every 10 ms, and the shared volume field
 * carries the level from one step to the next.
 */
package com.welrovex.danke.widget.audio;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrovex.danke.util.LogUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.lang.ref.WeakReference;

public class PlaybackHandler extends Handler {

    /**
     * Current ramp level in the range 0.2 to 1.0. It is touched only on the handler's thread, and
     * only by codes 5, 6 and 7.
     */
    private float volume = 1.0f;

    private final WeakReference<JDXKMediaService> serviceRef;

    public PlaybackHandler(final JDXKMediaService service, Looper looper) {
        super(looper);
        serviceRef = new WeakReference<JDXKMediaService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        JDXKMediaService service = serviceRef.get();
        if(EmptyUtils.isEmpty(service)){
            return;
        }
        // Locking on the service object keeps these state changes from interleaving with any other
        // code that synchronizes on the same service.
        synchronized (service) {
            switch (msg.what) {
                // 当前曲目播放结束,切到下一首
                case 1:
                    service.prepareNextAndPlay();
                    LogUtils.log("JDXKMediaService", "\u64ad\u653e\u5b8c\u4e86\uff0cgo\u4e0b\u4e00\u66f2");
                    service.playNext(false, true);
                    break;
                case 3:
                    // Only releases the wake lock here; acquiring it is the service's job.
                    service.wakeLock.release();
                    break;

                case 4:
                    if (service.isPlaying()) {
                        // While playing, the current track is removed from the queue by its id;
                        // otherwise it is opened again.
                        service.removeTrackById(service.getCurrentId());
                    } else {
                        service.openCurrent();
                    }
                    break;
                // 音频焦点变化
                case 5:
                    LogUtils.log("JDXKMediaService", "Received audio focus change event " + msg.arg1);
                    switch (msg.arg1) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Resumes only if playback had stopped and the flag was set by a
                            // transient loss. Volume is reset to full first, in case a duck had
                            // lowered it.
                            if (!service.isPlaying() && service.pausedByUser) {
                                service.pausedByUser = false;
                                volume = 1.0f;
                                service.playerEngine.setVolume(volume);
                                service.play();
                            } else {
                                // Otherwise any duck in progress is cancelled and the level climbs
                                // back up through code 7. Removing the opposite message first
                                // keeps two ramps from fighting.
                                removeMessages(6);
                                sendEmptyMessage(7);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (service.isPlaying()) {
                                // The flag is updated only when something was playing: true for a
                                // transient loss, false for a permanent one. Only a transient loss
                                // can therefore lead to an automatic resume on gain.
                                service.pausedByUser = msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                            }
                            service.pauseInternal(true);
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            removeMessages(7);
                            sendEmptyMessage(6);
                            break;
                        default:
                            break;
                    }
                    break;
                // 音量渐弱
                case 6:
                    // Each step lowers the level by 0.05 and repeats after 10 ms. From 1.0 it
                    // reaches the 0.2 floor in about 16 steps, roughly 160 ms, and the last step
                    // clamps it to exactly 0.2.
                    volume -= 0.05f;
                    if (volume > 0.2f) {
                        sendEmptyMessageDelayed(6, 10);
                    } else {
                        volume = 0.2f;
                    }
                    service.playerEngine.setVolume(volume);
                    break;
                // 音量渐强
                case 7:
                    // Each step raises the level by 0.01 every 10 ms. From 0.2 it takes about 80
                    // steps, roughly 0.8 s, to reach 1.0, which is then clamped.
                    volume += 0.01f;
                    if (volume < 1.0f) {
                        sendEmptyMessageDelayed(7, 10);
                    } else {
                        volume = 1.0f;
                    }
                    service.playerEngine.setVolume(volume);
                    break;
                // 更新歌词
                case -10:
                    service.updateMediaSession("com.welrovex.danke.updatelrc");
                    break;
                default:
                    break;
            }
        }
    }
}
