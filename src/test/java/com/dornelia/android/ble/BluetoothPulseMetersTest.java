/*
 * Exercises the controller service's pulse-meter paths under Robolectric: scanning through shadow
 * Bluetooth, connecting to a found item, feeding it measurements and seeing the link drop. Before
 * each test, setUp grants coarse location, enables the shadow adapter, binds the service and
 * starts recording its local broadcasts, which tests later check for connect and disconnect
 * actions. Helpers build shadow devices, queue advertisements, give a GATT connection one
 * notify-only characteristic and push notifications through the driver's own GATT callback. The
 * classic Berrymed path is fed differently: bytes are written into the piped input stream of the
 * shadow socket the driver opened.
 */
package com.dornelia.android.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.PulseMeterScanCallback;
import com.dornelia.bfb.android.PulseMeterScanResultItem;
import com.dornelia.bfb.android.PulseMeterScanner;
import com.dornelia.testing.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPulseMetersTest {

	private Application app;
	private BluetoothAdapter adapter;
	private BFBLibControllerService service;
	/**
	 * Actions of the service's local broadcasts as AndroidHost records them from setUp on; tests
	 * only ask whether an action is present, never its position.
	 */
	private List<String> broadcasts;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Enabled on the shadow for every test; the Bluetooth-off test turns it off again itself.
		shadowOf(adapter).setEnabled(true);
		service = AndroidHost.bindControllerService();
		broadcasts = AndroidHost.recordLocalBroadcasts(service);
	}

	@After
	public void tearDown() {
		AndroidHost.tearDown();
	}

	/** Scans with every scanner the service offers and returns what they report. */
	private List<PulseMeterScanResultItem> scan(Runnable whileScanning) {
		// Single and batch results land in one list; onScanFailed is left empty, so a failing
		// scanner just adds nothing here.
		final List<PulseMeterScanResultItem> items = new ArrayList<>();
		PulseMeterScanner.Task task = service.startScan(new PulseMeterScanCallback() {
			public void onScanResult(PulseMeterScanResultItem result) {
				items.add(result);
			}

			public void onBatchScanResults(List<PulseMeterScanResultItem> results) {
				items.addAll(results);
			}

			public void onScanFailed(int errorCode) {
			}
		});
		// Runs while the task is live, so broadcasts it sends reach the scanners' receivers.
		whileScanning.run();
		// Lets the looper deliver queued scan callbacks before the task is stopped.
		AndroidHost.idle(100);
		task.stop();
		return items;
	}

	/**
	 * Returns the first item of the type in list order; with no match the test fails and the
	 * message lists every item that was found.
	 */
	private static <T> T find(List<PulseMeterScanResultItem> items, Class<T> type) {
		for (PulseMeterScanResultItem item : items) {
			if (type.isInstance(item)) {
				return type.cast(item);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + items);
	}

	private BluetoothDevice device(String address, String name, int type) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setType(type);
		return device;
	}

	/** What the device advertises; the scanner's next scan reports it. */
	private void advertise(BluetoothDevice device, byte[] record) {
		// RSSI -50 and timestamp 0 are fixed; parseFromBytes reads length-type-value structures,
		// so {2, 0x01, 0x06} is one entry of length 2 with type 0x01.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
	}

	/** A notify-only characteristic (a readable one would be read back in a loop) with its config descriptor. */
	private static BluetoothGattService gattService(UUID serviceUuid, UUID characteristicUuid) {
		BluetoothGattService gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The client characteristic configuration descriptor is where the driver writes to turn on
		// notifications; the heart-rate test reads it back.
		characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLEPulseMeterBase.UUID_CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		gattService.addCharacteristic(characteristic);
		return gattService;
	}

	/** Opens the device's side of the GATT connection the service asked for, with its services. */
	private BluetoothGatt acceptGatt(BluetoothDevice device, BluetoothGattService gattService) {
		// Takes the newest GATT on the device, the one opened by the latest connect; with none
		// opened, get throws.
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		// Services are added before the connected change so that the discovery the driver starts
		// on connecting finds them.
		shadowOf(gatt).addDiscoverableService(gattService);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Gives the connect, discovery and descriptor-write callbacks time to run.
		AndroidHost.idle(10);
		return gatt;
	}

	private static void notify(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
		// getService returns null for an unknown UUID, so a wrong pair fails here with a
		// NullPointerException.
		BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
		characteristic.setValue(value);
		// Calls the driver's callback directly on the test thread, as an incoming notification
		// would, so the value is handled before this returns.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
	}

	/** A Berrymed frame: 55 AA header, SpO2 in byte 6, status 7, battery 8, counter 11. */
	private static byte[] frame(int spo2, int counter) {
		// Every byte outside the named fields is zero; the counter is cast to a byte.
		return new byte[] {0x55, (byte) 0xAA, 0, 0, 0, 0, (byte) spo2, 0, 80, 0, 0, (byte) counter};
	}

	private static byte[] frames(int spo2, int count) {
		// Frames get counters 1 to count and are followed by one more 55 AA header, e.g. count 3
		// gives 3 * 12 + 2 = 38 bytes, the last two 0x55 and 0xAA.
		byte[] bytes = new byte[count * 12 + 2];
		for (int i = 0; i < count; i++) {
			System.arraycopy(frame(spo2, i + 1), 0, bytes, i * 12, 12);
		}
		bytes[count * 12] = 0x55;
		bytes[count * 12 + 1] = (byte) 0xAA;
		return bytes;
	}

	@Test
	public void heartRateStrapScanConnectNotifyAndLoseConnection() {
		final BluetoothDevice strap = device("00:11:22:33:44:01", "Polar H7", BluetoothDevice.DEVICE_TYPE_LE);
		// Advertising data: flags, then the complete list of 16-bit services with 0x180D.
		final byte[] record = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18};
		advertise(strap, record);
		List<PulseMeterScanResultItem> items = scan(() -> { });
		// The LE scanner turns the advertised heart-rate service into an LE item for the strap's
		// address.
		BluetoothLEPulseMeterScanResultItem item = find(items, BluetoothLEPulseMeterScanResultItem.class);
		assertEquals(strap.getAddress(), item.getAddress());

		// connect answers SUCCESS at once while the GATT link is still pending, so the service
		// reports connecting, not yet connected.
		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.connect(item, null));
		assertTrue(service.isConnectingToDevice());
		BluetoothGatt gatt = acceptGatt(strap, gattService(BluetoothLEPulseMeter.UUID_HEART_RATE_SERVICE, BluetoothLEPulseMeter.UUID_HEART_RATE_MEASUREMENT));
		assertTrue(service.isConnectedToDevice());
		assertTrue(broadcasts.contains(BFBLibControllerService.ACTION_CONNECTED));
		BluetoothGattDescriptor config = gatt.getService(BluetoothLEPulseMeter.UUID_HEART_RATE_SERVICE)
				.getCharacteristic(BluetoothLEPulseMeter.UUID_HEART_RATE_MEASUREMENT).getDescriptor(BluetoothLEPulseMeterBase.UUID_CLIENT_CHARACTERISTIC_CONFIG);
		// By the time the connection is reported, the driver has enabled notifications on the
		// measurement characteristic.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

		// Heart rate alone (flags 0): 75 bpm.
		notify(gatt, BluetoothLEPulseMeter.UUID_HEART_RATE_SERVICE, BluetoothLEPulseMeter.UUID_HEART_RATE_MEASUREMENT, new byte[] {0x00, 75});
		// Without the RR flag the answer is FALSE, not null.
		assertEquals(Boolean.FALSE, service.isReceivingRRIntervals());
		// Flag 0x10: an RR interval of 1024/1024 s follows the heart rate.
		notify(gatt, BluetoothLEPulseMeter.UUID_HEART_RATE_SERVICE, BluetoothLEPulseMeter.UUID_HEART_RATE_MEASUREMENT, new byte[] {0x10, 60, 0x00, 0x04});
		assertEquals(Boolean.TRUE, service.isReceivingRRIntervals());
		// The reading is checked after idling, so the service has handled the beats.
		AndroidHost.idle(100);
		// Expects (60 - 40) / 140 ≈ 0.142857 for the 60 bpm beat, under the name as it stands.
		assertEquals((60.0 - 40) / 140, service.getScalarMeasurementReading("WDHRPA", false), 1e-9);

		// The drop comes through the shadow device, as if the strap ended the link.
		shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		AndroidHost.idle(10);
		assertFalse(service.isConnectedToDevice());
		assertTrue(broadcasts.contains(BFBLibControllerService.ACTION_DISCONNECTED));
	}

	@Test
	public void berrymedClassicDiscoveryConnectAndFrames() throws Exception {
		final BluetoothDevice oximeter = device("00:11:22:33:44:02", "BerryMed", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		final BluetoothDevice other = device("00:11:22:33:44:03", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		// A discovery is already running: the scan cancels it, and that one's finished broadcast does not end the scan.
		assertTrue(adapter.startDiscovery());
		List<PulseMeterScanResultItem> items = scan(() -> {
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			AndroidHost.idle(10);
			// Both are classic devices; only the one named BerryMed must become an item.
			for (BluetoothDevice found : new BluetoothDevice[] {oximeter, other}) {
				app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			}
		});
		com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem item =
				find(items, com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem.class);
		assertEquals(oximeter.getAddress(), item.getAddress());
		// The classic item offers an LE Berrymed item as its fallback option.
		assertTrue(item.getFallbackOption() instanceof com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanResultItem);
		for (PulseMeterScanResultItem found : items) {
			// The headset yields no item; an item's description is compared with its address.
			assertFalse(other.getAddress().equals(found.getDescription()));
		}

		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.connect(item, null));
		// The classic link completes asynchronously, so poll up to 40 × 50 ms for it.
		for (int i = 0; i < 40 && !service.isConnectedToDevice(); i++) {
			AndroidHost.idle(50);
		}
		assertTrue(service.isConnectedToDevice());
		// The device's end of the RFCOMM socket that the driver opened.
		Object worker = AndroidHost.field(AndroidHost.field(service, "pulseMeter"), "workerThread");
		PipedOutputStream device = shadowOf((android.bluetooth.BluetoothSocket) AndroidHost.field(worker, "socket")).getInputStreamFeeder();
		// 3 frames plus the trailing header: 38 bytes.
		byte[] bytes = frames(97, 3);
		// A malformed frame (SpO2 byte 20) between good ones is dropped; frames split across reads are joined.
		device.write(frame(20, 9));
		// 17 bytes: frame 1 whole and the first 5 bytes of frame 2, which is thus cut across two
		// reads.
		device.write(bytes, 0, 17);
		device.flush();
		// Idling between writes lets the worker take the partial chunk as a read of its own.
		AndroidHost.idle(100);
		// The other 21 bytes finish frames 2 and 3 and the trailing header.
		device.write(bytes, 17, bytes.length - 17);
		device.flush();
		// SpO2 97 comes from the good frames only.
		AndroidHost.assertSpo2(service, 97, 20);
		AndroidHost.idle(10);
		assertTrue(broadcasts.contains(BFBLibControllerService.ACTION_CONNECTED_AND_RECEIVING_DATA));

		// The oximeter closes its end of the stream.
		device.close();
		// Closing the piped stream ends the worker's reads; poll until the service sees the
		// disconnect.
		for (int i = 0; i < 40 && service.isConnectedToDevice(); i++) {
			AndroidHost.idle(50);
		}
		assertFalse(service.isConnectedToDevice());
	}

	@Test
	public void berrymedBleScanConnectAndFrames() {
		final BluetoothDevice oximeter = device("00:11:22:33:44:04", "iFeel BLE", BluetoothDevice.DEVICE_TYPE_LE);
		// Only a flags entry, no service UUIDs; the Berrymed LE item is still expected from it.
		final byte[] record = {2, 0x01, 0x06};
		advertise(oximeter, record);
		List<PulseMeterScanResultItem> items = scan(() -> { });
		com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanResultItem item =
				find(items, com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanResultItem.class);

		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.connect(item, null));
		UUID serviceUuid = com.dornelia.android.berrymed.ble.BerrymedPulseMeter.UUID_SERVICE;
		UUID characteristicUuid = com.dornelia.android.berrymed.ble.BerrymedPulseMeter.UUID_CHARACTERISTIC;
		BluetoothGatt gatt = acceptGatt(oximeter, gattService(serviceUuid, characteristicUuid));
		assertTrue(service.isConnectedToDevice());

		// 2 frames plus header make 26 bytes; cutting at 10 leaves frame 1 unfinished in the first
		// notification and 16 bytes in the rest, so the driver must join notifications.
		byte[] bytes = frames(95, 2);
		byte[] first = new byte[10];
		byte[] rest = new byte[bytes.length - 10];
		System.arraycopy(bytes, 0, first, 0, 10);
		System.arraycopy(bytes, 10, rest, 0, rest.length);
		notify(gatt, serviceUuid, characteristicUuid, first);
		notify(gatt, serviceUuid, characteristicUuid, rest);
		AndroidHost.assertSpo2(service, 95, 20);
	}

	@Test
	public void bondedDevicesAreOfferedAsClassicOrBleItems() {
		BluetoothDevice oximeter = device("00:11:22:33:44:05", "BerryMed", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		BluetoothDevice strap = device("00:11:22:33:44:06", "Polar H10", BluetoothDevice.DEVICE_TYPE_LE);
		BluetoothDevice speaker = device("00:11:22:33:44:07", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		BluetoothDevice secondOximeter = device("00:11:22:33:44:09", "BerryMed", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadowOf(oximeter).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(secondOximeter).setBondState(BluetoothDevice.BOND_BONDED);
		// The bonded set also holds an LE strap and a speaker, neither an oximeter.
		shadowOf(adapter).setBondedDevices(new HashSet<>(java.util.Arrays.asList(oximeter, strap, speaker, secondOximeter)));
		List<PulseMeterScanResultItem> items = scan(() -> { });
		List<com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem> oximeters = new ArrayList<>();
		for (PulseMeterScanResultItem item : items) {
			if (item instanceof com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem) {
				oximeters.add((com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem) item);
			}
		}
		// Compared as sets, as the bonded items come from a HashSet in no fixed order; get(1) also
		// needs exactly both oximeters found.
		assertEquals(new HashSet<>(java.util.Arrays.asList(oximeter.getAddress(), secondOximeter.getAddress())),
				new HashSet<>(java.util.Arrays.asList(oximeters.get(0).getAddress(), oximeters.get(1).getAddress())));
		// Two bonded oximeters that the scan did not find rank the same, whichever is asked.
		com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem first = oximeters.get(0), second = oximeters.get(1);
		assertEquals(com.dornelia.util.OrderingPriority.NONE, first.getPriorityComparedTo(second));
		assertEquals(com.dornelia.util.OrderingPriority.NONE, second.getPriorityComparedTo(first));
		// The bonded LE strap comes back as an LE item.
		assertEquals(strap.getAddress(), find(items, BluetoothLEPulseMeterScanResultItem.class).getAddress());
		for (PulseMeterScanResultItem item : items) {
			assertFalse(speaker.getAddress().equals(item.getDescription()));
		}
	}

	@Test
	public void bluetoothOffAnswersBluetoothDisabledAndFailsLeScans() {
		BluetoothDevice strap = device("00:11:22:33:44:08", "Polar H7", BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(adapter).setEnabled(false);
		// Nor is LE scanning kept on while Bluetooth is off.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		final List<Integer> failures = new ArrayList<>();
		PulseMeterScanCallback callback = new PulseMeterScanCallback() {
			public void onScanResult(PulseMeterScanResultItem result) {
			}

			public void onBatchScanResults(List<PulseMeterScanResultItem> results) {
			}

			public void onScanFailed(int errorCode) {
				failures.add(errorCode);
			}
		};
		// Each scanner is started and stopped directly, not through the service; both must report
		// code 3 through onScanFailed.
		new BluetoothLEPulseMeterScanner(adapter).startScan(callback).stop();
		new com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanner(adapter).startScan(callback).stop();
		assertEquals(java.util.Arrays.asList(3, 3), failures);
		// Both item kinds are refused; the classic Berrymed item is built from the LE strap's
		// device, so the answer does not hinge on device type.
		assertEquals(BFBLibControllerService.ConnectResultCode.ERROR_BLUETOOTH_DISABLED,
				service.connect(BluetoothLEPulseMeterScanResultItem.CreateAsFound(strap), null));
		assertEquals(BFBLibControllerService.ConnectResultCode.ERROR_BLUETOOTH_DISABLED,
				service.connect(com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem.CreateAsFound(strap), null));
	}
}
