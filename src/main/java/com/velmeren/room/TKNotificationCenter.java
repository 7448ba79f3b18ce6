/*
 * Process-wide publish-subscribe hub: delegates register per notification number with addObserver,
 * and postNotificationName calls each delegate of that number synchronously on the posting thread,
 * passing the arguments through.
 */
package com.velmeren.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Delivers numbered notifications with their arguments to the delegates registered for each
 * number.
 */
public class TKNotificationCenter {

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int notificationId, Object... args);
    }

    private static final TKNotificationCenter Instance = new TKNotificationCenter();

    /**
     * Guarded by this object's lock; a list is created on the first addObserver for its number and
     * stays in the map even when emptied.
     */
    private final HashMap<Integer, List<NotificationCenterDelegate>> observers = new HashMap<Integer, List<NotificationCenterDelegate>>();

    public static TKNotificationCenter getInstance() {
        return Instance;
    }

    public synchronized void addObserver(NotificationCenterDelegate observer, int notificationId) {
        List<NotificationCenterDelegate> list = observers.get(notificationId);
        if (list == null) {
            list = new ArrayList<NotificationCenterDelegate>();
            observers.put(notificationId, list);
        }
        // Adding the same delegate twice for one number is ignored, so it is called once per post.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void removeObserver(NotificationCenterDelegate observer, int notificationId) {
        List<NotificationCenterDelegate> list = observers.get(notificationId);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void postNotificationName(int notificationId, Object... args) {
        List<NotificationCenterDelegate> list;
        synchronized (this) {
            list = observers.get(notificationId);
            if (list == null) {
                return;
            }
            // Delegates are called on a copy taken under the lock, so one may add or remove
            // observers while notified; a delegate removed during a post still gets that post.
            list = new ArrayList<NotificationCenterDelegate>(list);
        }
        for (NotificationCenterDelegate observer : list) {
            observer.didReceivedNotification(notificationId, args);
        }
    }
}
