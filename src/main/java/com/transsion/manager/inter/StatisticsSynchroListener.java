/*
 * Receives each tracked event name with its parameter bundle.
 */
package com.transsion.manager.inter;

import android.os.Bundle;

public interface StatisticsSynchroListener {
    void track(String eventName, Bundle bundle);
}
