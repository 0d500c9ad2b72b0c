/*
 * Bond state of a Bluetooth device and whether a scan found it.
 */
package com.dornelia.android.bluetooth;

public interface IBluetoothDeviceAttributes {

	BondState getBondState();
	boolean isFoundDuringScan();
	
}
