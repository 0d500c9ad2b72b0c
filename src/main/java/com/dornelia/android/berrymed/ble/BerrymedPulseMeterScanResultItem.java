package com.dornelia.android.berrymed.ble;

import android.bluetooth.BluetoothDevice;

public final class BerrymedPulseMeterScanResultItem extends com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem {
    /** Required for Java serialization.  If any non-static variables are added, then this
     * will need to be changed. */
    private static final long serialVersionUID = 1000L;

    /** @param device The Bluetooth device. */
    public BerrymedPulseMeterScanResultItem(BluetoothDevice device, boolean isFallbackOptionAllowed, boolean isFoundDuringScan) throws IllegalArgumentException {
        // When fallback is allowed, a base-class item for the same device is passed as the
        // fallback; otherwise the fallback is null.
        super(device,
                isFallbackOptionAllowed ? new com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem(device, false, isFoundDuringScan) : null,
                isFoundDuringScan);
    }

    @Override
    public final String getName() {
            return "iFeel Bluetooth LE Sensor";
    }

    @Override
    public boolean equals(Object object) {
        // Only items of this subclass can be equal, so a base-class item for the same device is
        // not equal to this one.
        return object == null || !(object instanceof BerrymedPulseMeterScanResultItem) ? false : super.equals(object);
    }

    /**
     * The item is marked found and allows a fallback.
     */
    public static BerrymedPulseMeterScanResultItem CreateAsFound(BluetoothDevice bluetoothDevice) {
        return new BerrymedPulseMeterScanResultItem(bluetoothDevice, true, true);
    }

    /**
     * The item is marked not found during the scan but still allows a fallback.
     */
    public static BerrymedPulseMeterScanResultItem CreateAsNotFound(BluetoothDevice bluetoothDevice) {
        return new BerrymedPulseMeterScanResultItem(bluetoothDevice, true, false);
    }
}
