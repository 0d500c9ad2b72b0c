/*
 * Holds a fixed snapshot of one Bluetooth device for a list of pulse meter scan results: its
 * address, name, bond state and whether a scan returned it. Two factories fix the scan flag, and
 * no field changes after construction. Equality and hashing use only the address, name and
 * description. getPriorityComparedTo ranks devices a scan returned above those it did not. Among
 * devices with the same scan status, it ranks bonded devices above unbonded ones.
 */
package com.dornelia.android.ble;

import android.bluetooth.BluetoothDevice;

import com.dornelia.android.bluetooth.BondState;
import com.dornelia.android.bluetooth.IBluetoothDeviceAttributes;
import com.dornelia.bfb.android.PulseMeterScanResultItem;
import com.dornelia.util.IOrderable;
import com.dornelia.util.OrderingPriority;

public class BluetoothLEPulseMeterScanResultItem implements PulseMeterScanResultItem, IOrderable<PulseMeterScanResultItem>, IBluetoothDeviceAttributes {

	private static final long serialVersionUID = 1000L;
	
	/**
	 * Description text. Currently the deviceAddress.
	 */
	private final String deviceDescription;
	private final String deviceName;

	private final String deviceAddress;

	private final BondState bondState;
	/**
	 * isFoundDuringScan is true, if this device was returned by a scan
	 */
	private final boolean isFoundDuringScan;
	
	public BluetoothLEPulseMeterScanResultItem(BluetoothDevice device, boolean isFoundDuringScan) throws IllegalArgumentException
	{
		if (device == null)
			throw new IllegalArgumentException("device is null");
		
		this.deviceAddress = device.getAddress();
				
		// A null name becomes the empty string, so equals and hashCode can call methods on
		// deviceName without a null check.
		if (device.getName() == null)
		{
			this.deviceName = "";
		}
		else
		{
			this.deviceName = device.getName();
		}
		
		this.deviceDescription = this.deviceAddress; 
		
		this.isFoundDuringScan = isFoundDuringScan;
		
		this.bondState = BondState.fromDevice(device);
	}
	
	public static BluetoothLEPulseMeterScanResultItem CreateAsFound(BluetoothDevice device)
	{
		return new BluetoothLEPulseMeterScanResultItem(device, true);
	}
	
	public static BluetoothLEPulseMeterScanResultItem CreateAsNotFound(BluetoothDevice device)
	{
		return new BluetoothLEPulseMeterScanResultItem(device, false);
	}
	
	@Override
	public final String getName()
	{
		return deviceName;
	}

	@Override
	public final String getDescription()
	{
		return this.deviceDescription;
	}
	
	public final String getAddress()
	{
		return deviceAddress;
	}
	
	
	@Override
	public boolean equals(Object object)
	{
		boolean result = false;
		if (object != null)
		{
			if (object instanceof BluetoothLEPulseMeterScanResultItem)
			{
				BluetoothLEPulseMeterScanResultItem other = (BluetoothLEPulseMeterScanResultItem)object;
				// Bond state and the scan flag are ignored here, so the same device compares equal
				// whether or not it is bonded or was found.
				if (this.deviceAddress.equals(other.deviceAddress) &&
						this.deviceName.equals(other.deviceName) && this.deviceDescription.equals(other.deviceDescription) )
				{
					result = true;
				}
			}
		}
		return result;
	}
	
    @Override
    public int hashCode() {
        // Because the description is the address, their two hashes cancel in the XOR and the
        // result equals deviceName.hashCode(). This still agrees with equals, which also needs
        // equal names.
        return deviceAddress.hashCode() ^ deviceName.hashCode() ^ deviceDescription.hashCode();
    }

	@Override
	public PulseMeterScanResultItem getFallbackOption() {
		return null;
	}

	@Override
	public BondState getBondState() {
		return bondState;
	}

	@Override
	public boolean isFoundDuringScan() {
		return isFoundDuringScan;
	}

	@Override
	public OrderingPriority getPriorityComparedTo(PulseMeterScanResultItem other) {
		
		OrderingPriority result;
		// The instanceof test is also false for null, so unrelated items and null both give NONE.
		if (other == null || !(other instanceof IBluetoothDeviceAttributes))
		{
			result = OrderingPriority.NONE;
		} else
		{
			IBluetoothDeviceAttributes otherDevice = (IBluetoothDeviceAttributes) other;
			// Scan status is checked first and outweighs bonding. For example, a found but
			// unbonded device against a bonded device that was not found gives HIGHER.
			if (this.isFoundDuringScan)
			{
				if (otherDevice.isFoundDuringScan())
				{
					
					if (this.bondState == BondState.BONDED)
					{
						if (otherDevice.getBondState() == BondState.BONDED)
						{
							result = OrderingPriority.NONE;
						}
						else
						{
							result = OrderingPriority.HIGHER;
						}
					}
					else
					{
						if (otherDevice.getBondState() == BondState.BONDED)
						{
							result = OrderingPriority.LOWER;
						}
						else
						{
							result = OrderingPriority.NONE;
						}
					}
					
				}
				else
				{
					result = OrderingPriority.HIGHER; 
				}
				
			
			} else // not found during scan
			{
				if (otherDevice.isFoundDuringScan())
				{
					result = OrderingPriority.LOWER;					
				}
				else // other not found during scan
				{
					
					// With equal scan status, bonding decides. One bonded device against an
					// unbonded one gives HIGHER, and if both or neither are bonded the result is
					// NONE.
					if (this.bondState == BondState.BONDED)
					{
						if (otherDevice.getBondState() == BondState.BONDED)
						{
							result = OrderingPriority.NONE;
						}
						else
						{
							result = OrderingPriority.HIGHER;
						}
					}
					else
					{
						if (otherDevice.getBondState() == BondState.BONDED)
						{
							result = OrderingPriority.LOWER;
						}
						else
						{
							result = OrderingPriority.NONE;
						}
					}
				}
			}
			
			
			
		}
		return result;
	}
	
}
