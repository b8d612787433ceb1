/*
 * A one-method contract for an activity that has resources to release.
 */
package com.belrorio.notificationhistory;

public interface ActivityDynamics {
    void releaseResources();
}
