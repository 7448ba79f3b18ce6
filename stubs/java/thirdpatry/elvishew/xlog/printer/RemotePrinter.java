package thirdpatry.elvishew.xlog.printer;

import android.content.Context;

/**
 * STAND-IN: TODO
 */
public class RemotePrinter implements Printer {
    private static final RemotePrinter Instance = new RemotePrinter();

    public static void setValue(Context context, String peerId, String roomId, String host) {
    }

    public static RemotePrinter getInstance() {
        return Instance;
    }

    public void startUpLoadLogTimer() {
    }

    public void stopUpLoadLogTimer() {
    }
}
