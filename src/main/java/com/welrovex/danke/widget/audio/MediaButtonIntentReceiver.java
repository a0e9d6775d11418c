/*
 * Accepts only the first key-down of a supported media key and maps it to a command word. The
 * command goes, as an explicit intent, to the service class named by string, along with a flag
 * saying it came from a media button. When the broadcast is ordered, it is then aborted so that
 * receivers further down do not act on the same press.
 */
package com.welrovex.danke.widget.audio;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

/**
 * Turns a headset or remote media button press into a command for JDXKMediaService, started
 * wakefully; the service completes the wakeful intent when it has run the command.
 */
public class MediaButtonIntentReceiver extends WakefulBroadcastReceiver {

    // The service's command action, extra names and commands (JDXKMediaService keeps them private).
    private static final String SERVICE_CMD = "com.welrovex.danke.musicservicecommand";
    private static final String SERVICE_CMDNAME = "command";
    private static final String MEDIABUTTON_KNEED = "frommediabutton";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are left alone.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // One press delivers a down and an up event, and holding the key repeats the down. Only
        // the first down passes here, so a single press sends exactly one command.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        String command;
        switch (event.getKeyCode()) {
            // The headset hook button and the play/pause key both toggle.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = "togglepause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = "stop";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = "previous";
                break;
            // Unsupported keys return before the abort, so other receivers still get them.
            default:
                return;
        }
        Intent service = new Intent();
        // The target is set by class name, which makes the intent explicit and reachable only in
        // this package.
        service.setClassName(context, "com.welrovex.danke.widget.audio.JDXKMediaService");
        service.setAction(SERVICE_CMD);
        service.putExtra(SERVICE_CMDNAME, command);
        service.putExtra(MEDIABUTTON_KNEED, true);
        startWakefulService(context, service);
        // abortBroadcast is only allowed on ordered broadcasts; calling it stops lower-priority
        // receivers from handling this press too.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
