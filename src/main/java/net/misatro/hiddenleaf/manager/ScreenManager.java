/*
 * Turns the system's screen on, screen off and user present broadcasts into calls on one listener.
 * begin stores the listener and registers the receiver, and unregisterListener removes the
 * receiver again.
 */
package net.misatro.hiddenleaf.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听屏幕亮、灭与解锁
 */
public class ScreenManager {

    public interface IScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    private final Context context;
    private IScreenStateListener listener;

    /**
     * Only the three actions in begin's filter arrive here. The listener is set before
     * registration, so it is never null when called.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                listener.onUserPresent();
            }
        }
    };

    public ScreenManager(Context context) {
        this.context = context;
    }

    public void begin(IScreenStateListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Must follow begin on the same ScreenManager, because it unregisters the receiver that begin
     * registered with the stored context.
     */
    public void unregisterListener() {
        context.unregisterReceiver(receiver);
    }
}
