/*
 * Declares one callback that receives an Android Message object.
 */
package com.cymetro.wankasportwristlet.bluetooth;

import android.os.Message;

public interface MessageListener {
    public void onMessage(Message msg);
}
