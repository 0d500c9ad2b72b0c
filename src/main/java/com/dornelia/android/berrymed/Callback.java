/*
 * Connection-state callback that also receives each raw data packet a pulse meter produces.
 */
package com.dornelia.android.berrymed;

import com.dornelia.bfb.android.PulseMeter;
import com.dornelia.bfb.android.PulseMeterConnectionStateCallback;

public abstract class Callback extends PulseMeterConnectionStateCallback {
    public abstract void onDataReceived(final PulseMeter pulseMeter, final byte[] rawPacket);
}
