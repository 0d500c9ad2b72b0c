package com.dornelia.android.berrymed.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.dornelia.android.bluetooth.BondState;
import com.dornelia.android.bluetooth.IBluetoothDeviceAttributes;
import com.dornelia.bfb.android.PulseMeterScanResultItem;
import com.dornelia.util.IOrderable;
import com.dornelia.util.OrderingPriority;

/**
 * Represents a result item returned by the Bluetooth pulse meter scanner.
 * It may carry a Bluetooth LE fallback option for the same device, and it is ordered
 * against other results by the found-during-scan flag and the bond state.
 */
public class BerrymedPulseMeterScanResultItem implements PulseMeterScanResultItem, IOrderable<PulseMeterScanResultItem>, IBluetoothDeviceAttributes {
	/*
	 * Fields.
	 */
	private static final long serialVersionUID = 1000L;
	private final String deviceAddress;
	/**
	 * Either an LE result item for the same device or null.
	 */
	private final PulseMeterScanResultItem fallbackOption;
	private final BondState bondState;	
	private final boolean isFoundDuringScan;

	
	/**
	 * Begin constructor. 
	 * Initializes an instance of {@link BerrymedPulseMeterScanResultItem}.
	 */
	protected BerrymedPulseMeterScanResultItem(final BluetoothDevice device, PulseMeterScanResultItem fallbackOption, final boolean isFoundDuringScan) throws IllegalArgumentException {
		if (null == device) {
			throw new IllegalArgumentException("device is null");
		}
			
		this.deviceAddress = device.getAddress();
		
		this.fallbackOption = fallbackOption;		
		this.isFoundDuringScan = isFoundDuringScan;		
		// The bond state is read once here and is fixed for the item's lifetime.
		this.bondState = BondState.fromDevice(device);
	}

	
	/**
	 * Begin constructor. 
	 * Initializes an instance of {@link BerrymedPulseMeterScanResultItem}.
	 */
	public BerrymedPulseMeterScanResultItem(final BluetoothDevice device, final boolean fallbackOptionAllowed, final boolean isFoundDuringScan) throws IllegalArgumentException {
		// When allowed, the fallback is an LE result item for the same device with the same
		// found-during-scan flag.
		this(device, fallbackOptionAllowed ? new com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanResultItem(device, false, isFoundDuringScan) : null, isFoundDuringScan);
	}

	
	/**
	 * Creates an instance of {@link BerrymedPulseMeterScanResultItem} representing a discovered device.
	 */
	public static BerrymedPulseMeterScanResultItem CreateAsFound(final BluetoothDevice device) {
		return new BerrymedPulseMeterScanResultItem(device, true, true);
	}
	
	
	/**
	 * Creates an instance of {@link BerrymedPulseMeterScanResultItem} representing a not-currently-discovered device.
	 */
	public static BerrymedPulseMeterScanResultItem CreateAsNotFound(final BluetoothDevice device) {
		return new BerrymedPulseMeterScanResultItem(device, true, false);
	}	
	
	
	/**
	 * {@inheritDoc}
	 * @see com.dornelia.bfb.android.PulseMeterScanResultItem#getName()
	 */
	@Override
	public String getName() {
		return  "iFeel Bluetooth Sensor";
	}
	
	
	/**
	 * {@inheritDoc}
	 * @see com.dornelia.bfb.android.PulseMeterScanResultItem#getDescription()
	 */
	@Override
	public final String getDescription() {
		return this.deviceAddress;
	}
	
	
	public final String getAddress() {
		return this.deviceAddress;
	}

	
	/**
	 * Whether the two instances represent the same underlying device.
	 * {@inheritDoc}
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object object) {
		// Only the address takes part in equality and hashing. For example, CreateAsFound(d)
		// equals CreateAsNotFound(d), and the bond state is ignored.
		boolean res = false;

		if (null != object) {
			// Only items of this class can be equal, so an LE item with the same address is not
			// equal to this one.
			if (object.getClass() == this.getClass()) {
				BerrymedPulseMeterScanResultItem other = (BerrymedPulseMeterScanResultItem)object;
				res = this.deviceAddress.equals(other.deviceAddress);
			}
		}
		
		return res;				
	}
	

	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.deviceAddress.hashCode();
	}

	
	/**
	 * {@inheritDoc}
	 * @see PulseMeterScanResultItem#getFallbackOption()
	 */
	@Override
	public PulseMeterScanResultItem getFallbackOption() {
		return this.fallbackOption;
	}

	
	@Override
	public BondState getBondState() {
		return this.bondState;
	}

	
	@Override
	public boolean isFoundDuringScan() {
		return this.isFoundDuringScan;
	}
	
	
	@Override
	public OrderingPriority getPriorityComparedTo(final PulseMeterScanResultItem other) {
		OrderingPriority ordering;
		
		// Gives no preference when the other result is null or has no Bluetooth attributes.
		if ((null == other) || !(other instanceof IBluetoothDeviceAttributes)) {
			ordering = OrderingPriority.NONE;
		} else {
			IBluetoothDeviceAttributes deviceAttributes = (IBluetoothDeviceAttributes)other;
			
			// Being found during the scan outranks not being found. Between two found items, a
			// bonded item outranks a non-bonded one.
			if (isFoundDuringScan) {
				if (!deviceAttributes.isFoundDuringScan()) {
					ordering = OrderingPriority.HIGHER;
				} else {
					if (this.bondState == BondState.BONDED) {
						ordering = (deviceAttributes.getBondState() != BondState.BONDED) ? OrderingPriority.HIGHER : OrderingPriority.NONE;
					} else {
						ordering = (deviceAttributes.getBondState() == BondState.BONDED) ? OrderingPriority.LOWER : OrderingPriority.NONE; 
					}	
				}
			} else {
				if (deviceAttributes.isFoundDuringScan()) {
					ordering = OrderingPriority.LOWER;
				} else {
					if (this.bondState == BondState.BONDED) {
						ordering = (deviceAttributes.getBondState() != BondState.BONDED) ? OrderingPriority.HIGHER : OrderingPriority.NONE;
					} else {
						ordering = (deviceAttributes.getBondState() == BondState.BONDED) ? OrderingPriority.LOWER : OrderingPriority.NONE;
					}	
				}				
			}
		}
		
		return ordering;
	}
}
