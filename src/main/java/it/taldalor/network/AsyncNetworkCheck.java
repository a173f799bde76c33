/*
 * Polls the device's connectivity every 2.5 seconds and reports each result to an
 * AsyncNetworkEvents listener through a Handler. Starting the thread runs the first check, and
 * each check then reposts itself on that Handler. interrupt() clears every pending post, which
 * ends the loop.
 */
package it.taldalor.network;

import android.content.Context;
import android.os.Handler;

public class AsyncNetworkCheck extends Thread {
    private AsyncNetworkEvents events;
    private Context context;
    private boolean interrupted = false;
    private Handler handler;
    private Runnable checkConnection = new Runnable() {
        @Override
        public void run() {
            boolean connected = CheckNetworkConnection.isConnected(context);
            if (context != null) {
                if (!isInterrupted()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            events.isConnected(connected);
                        }
                    });
                }
                // Reschedules this same Runnable, so every check after the first runs on the
                // handler's looper thread, not on this thread.
                handler.postDelayed(checkConnection, 2500);
            }
        }
    };

    public AsyncNetworkCheck(Context context, AsyncNetworkEvents events) {
        this.events = events;
        this.context = context;
        // new Handler() binds to the looper of the constructing thread, so the object must be
        // created on a thread that has one, such as the main thread.
        handler = new Handler();
    }

    @Override
    public void run() {
        checkConnection.run();
        super.run();
    }

    @Override
    public void interrupt() {
        super.interrupt();
        handler.removeCallbacksAndMessages(null);
        this.interrupted = true;

    }

    public interface AsyncNetworkEvents {
        void isConnected(boolean connection);
    }
}
