/*
 * Callbacks a list screen gets when notifications are added, updated, deleted one at a time, or
 * deleted all at once or for one package.
 */
package com.belrorio.notificationhistory;

import com.belrorio.notificationhistory.model.Notification;

public interface ListDynamics {
    void onAddItem(Notification notification);

    void onUpdateItem(Notification notification);

    void onDeleteItem(Notification notification);

    void onDeleteAllItems();

    void onDeleteAllItems(String packageName);
}
