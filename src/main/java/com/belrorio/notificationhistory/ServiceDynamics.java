package com.belrorio.notificationhistory;

public interface ServiceDynamics {
    void releaseResources();
}
