// Stand-in for libVLC's EventHandler: hands each player event to every added Handler as a Message
// whose data is the event's Bundle with "event" set to the event's code.
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class EventHandler {
    public static final int MediaPlayerPlaying = 260;
    public static final int MediaPlayerVout = 274;

    private static final EventHandler instance = new EventHandler();
    private final List<Handler> handlers = new ArrayList<Handler>();

    public static EventHandler getInstance() {
        return instance;
    }

    public synchronized void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public synchronized void callback(int event, Bundle bundle) {
        bundle.putInt("event", event);
        for (Handler handler : handlers) {
            Message message = Message.obtain();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}
