/*
 * Robolectric tests of the USB pulse meter path against a shadow UsbManager: scanning for the
 * sensor's vendor and product ids, the permission answer that completes or abandons a connect, the
 * bytes exchanged through the driver once connected, and the launcher's USB device filter. Each
 * test attaches the sensor together with an unrelated device, binds the controller service through
 * the AndroidHost helpers and lets time pass with AndroidHost.idle, so the waits in the asserts
 * are the timings the service is expected to keep.
 */
package com.dornelia.android.berrymed.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.PulseMeterScanCallback;
import com.dornelia.bfb.android.PulseMeterScanResultItem;
import com.dornelia.testing.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BerrymedUsbPulseMeterTest {

	/**
	 * The tests broadcast the permission answer under this action, with the device and the granted
	 * flag as extras.
	 */
	private static final String ACTION_USB_PERMISSION = "com.dornelia.bfb.android.BFBLibControllerService.ACTION_USB_PERMISSION";

	private Application app;
	private UsbManager usbManager;
	private BFBLibControllerService service;
	private List<String> broadcasts;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		app = RuntimeEnvironment.getApplication();
		usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		service = AndroidHost.bindControllerService();
		broadcasts = AndroidHost.recordLocalBroadcasts(service);
	}

	@After
	public void tearDown() {
		AndroidHost.tearDown();
	}

	/** A USB device with one interface, a bulk IN and a bulk OUT endpoint. */
	public static UsbDevice device(String name, int vendorId, int productId) {
		// Address 0x81 has the direction bit set, so the driver takes it as IN and 0x02 as OUT;
		// the 64-byte packet size caps each read.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		serial.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
		configuration.setInterfaces(new Parcelable[] {serial});
		// The serial reader answers "0001" to any package.
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "sensor", "1.0",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
	}

	private UsbDevice attach(boolean permission) {
		// 1204 and 62002 are 0x04B4 and 0xF232, the ids the scan test expects in the description;
		// the second device with 0x1234 and 0x5678 must not be reported.
		UsbDevice sensor = device("/dev/bus/usb/001/002", 1204, 62002);
		// The flag decides whether the shadow manager reports access to the sensor, which the
		// permission test relies on.
		shadowOf(usbManager).addOrUpdateUsbDevice(sensor, permission);
		shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234, 0x5678), true);
		return sensor;
	}

	private static byte[] frame(int spo2, int counter) {
		// Twelve bytes: a 0x55 0xAA header, SpO2 at offset 6, a fixed 80 at offset 8 and a counter
		// at offset 11, all others zero.
		return new byte[] {0x55, (byte) 0xAA, 0, 0, 0, 0, (byte) spo2, 0, 80, 0, 0, (byte) counter};
	}

	/** The device's side of the connection that the driver opened. */
	private UsbDeviceConnection connection() {
		// Follows the service's pulseMeter, its port and the port's connection field by
		// reflection, so renaming any of them breaks this helper.
		return (UsbDeviceConnection) AndroidHost.field(AndroidHost.field(AndroidHost.field(service, "pulseMeter"), "port"), "connection");
	}

	@Test
	public void scanReportsEachMatchingDeviceAfterItsProbeDelay() {
		attach(true);
		final List<PulseMeterScanResultItem> items = new ArrayList<>();
		new BerrymedPulseMeterScanner(usbManager).startScan(new PulseMeterScanCallback() {
			public void onScanResult(PulseMeterScanResultItem result) {
				items.add(result);
			}

			public void onBatchScanResults(List<PulseMeterScanResultItem> results) {
			}

			public void onScanFailed(int errorCode) {
			}
		});
		// Nothing is reported within 500 ms and the sensor is by 1500 ms, which bounds the probe
		// delay between the two.
		AndroidHost.idle(500);
		assertTrue(items.isEmpty());
		AndroidHost.idle(1000);
		assertEquals(1, items.size());
		assertEquals("Vendor Id: 04B4, Product Id: F232", items.get(0).getDescription());
		// A direct query must return an item equal to the one the callback received.
		List<BerrymedPulseMeterScanResultItem> now = BerrymedPulseMeterScanner.getScanResults(usbManager);
		assertEquals(1, now.size());
		assertEquals(items.get(0), now.get(0));
	}

	@Test
	public void permissionIsAskedAndItsAnswerConnectsOrDisconnects() {
		UsbDevice sensor = attach(false);
		BerrymedPulseMeterScanResultItem item = BerrymedPulseMeterScanner.getScanResults(usbManager).get(0);
		// Without permission connect still returns SUCCESS but leaves the service connecting until
		// the answer arrives.
		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.connect(item));
		assertTrue(service.isConnectingToDevice());
		assertFalse(service.isConnectedToDevice());

		app.sendBroadcast(new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, sensor).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		AndroidHost.idle(100);
		assertTrue(service.isConnectingToDevice());
		// A denial keeps it connecting at first; by 2200 ms in all it gives up and broadcasts
		// ACTION_DISCONNECTED.
		AndroidHost.idle(2100);
		assertFalse(service.isConnectingToDevice());
		assertTrue(broadcasts.contains(BFBLibControllerService.ACTION_DISCONNECTED));

		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.connect(item));
		// Access is granted in the shadow manager first, so the manager agrees with the granted
		// answer sent next.
		shadowOf(usbManager).addOrUpdateUsbDevice(sensor, true);
		app.sendBroadcast(new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, sensor).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		AndroidHost.idle(100);
		assertTrue(service.isConnectedToDevice());
		service.close();
	}

	@Test
	public void connectedSensorGetsItsRequestAndFramesReachTheEngine() throws Exception {
		attach(true);
		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.restoreLastConnection());
		AndroidHost.idle(10);
		assertTrue(service.isConnectedToDevice());
		assertTrue(broadcasts.contains(BFBLibControllerService.ACTION_CONNECTED));
		UsbDeviceConnection connection = connection();
		InputStream written = shadowOf(connection).getOutgoingDataStream();
		// The first byte the service writes after connecting is 0xF0.
		assertEquals(0xF0, written.read());

		// Sixteen frames fill three bulk packets of 64 bytes; frames span packet boundaries.
		byte[] packets = new byte[16 * 12];
		for (int i = 0; i < 16; i++) {
			System.arraycopy(frame(96, i + 1), 0, packets, i * 12, 12);
		}
		shadowOf(connection).writeIncomingData(packets);
		// With 12-byte frames, frame 6 occupies bytes 60 to 71 and so straddles the first 64-byte
		// packet boundary; SpO2 96 must still come through.
		AndroidHost.assertSpo2(service, 96, 40);
		// Many frames still give exactly one receiving-data broadcast.
		assertEquals(1, java.util.Collections.frequency(broadcasts, BFBLibControllerService.ACTION_CONNECTED_AND_RECEIVING_DATA));

		// A stream that starts mid-frame: five stray bytes, then frames that no read starts with.
		byte[] misaligned = new byte[5 + 16 * 12];
		// The 197 bytes arrive as packets of 64, 64, 64 and 5, each starting mid-frame, so the
		// parser has to find the 0x55 0xAA header itself.
		for (int i = 0; i < 16; i++) {
			System.arraycopy(frame(93, i + 17), 0, misaligned, 5 + i * 12, 12);
		}
		shadowOf(connection).writeIncomingData(misaligned);
		AndroidHost.assertSpo2(service, 93, 40);

		// A failed read, as when the sensor is pulled out, disconnects.
		((android.hardware.usb.UsbRequest) AndroidHost.field(AndroidHost.field(AndroidHost.field(service, "pulseMeter"), "port"), "readRequest")).close();
		// Closing the read request makes the next queue fail; the loop polls up to 40 times 50 ms,
		// about 2 s, for the disconnect.
		for (int i = 0; i < 40 && service.isConnectedToDevice(); i++) {
			AndroidHost.idle(50);
		}
		assertFalse(service.isConnectedToDevice());
	}

	@Test
	public void launcherUsbFilterNamesTheSensor() throws Exception {
		XmlPullParser parser = app.getResources().getXml(com.dornelia.MobileOverlays.R.xml.usb_device_filter);
		// Skips the document start and any text before the first element.
		while (parser.next() != XmlPullParser.START_TAG) {
			// Skip to the first element.
		}
		assertEquals("resources", parser.getName());
		parser.nextTag();
		assertEquals("usb-device", parser.getName());
		assertEquals("1204", parser.getAttributeValue(null, "vendor-id"));
		assertEquals("62002", parser.getAttributeValue(null, "product-id"));
		assertNotNull(app.getPackageManager().getActivityInfo(new android.content.ComponentName(app,
				com.dornelia.android.bfb.overlay.OverlayManagerServiceLauncherActivity.class), android.content.pm.PackageManager.GET_META_DATA)
				.metaData.get(UsbManager.ACTION_USB_DEVICE_ATTACHED));
	}
}
