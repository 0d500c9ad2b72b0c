/*
 * Maps the platform's integer bond states to an enum, keeping each platform constant in value.
 */
package com.dornelia.android.bluetooth;

import android.bluetooth.BluetoothDevice;

public enum BondState {

	NONE(BluetoothDevice.BOND_NONE),
	BONDING(BluetoothDevice.BOND_BONDING),
	BONDED(BluetoothDevice.BOND_BONDED);
	
	public static BondState fromDevice(final BluetoothDevice device) {
		// An unrecognised platform value leaves null, so callers must handle a null result. A null
		// device throws NullPointerException.
		BondState result = null;
		switch (device.getBondState()) {
		case BluetoothDevice.BOND_NONE:
			result = BondState.NONE;
			break;
		case BluetoothDevice.BOND_BONDING:
			result = BondState.BONDING;
			break;
		case BluetoothDevice.BOND_BONDED: 
			result = BondState.BONDED;
			break;
		default: 
			break;
		}
		return result;
	}
	
	public final int value;
	
	private BondState(final int value) {
		this.value = value;
	}
}
