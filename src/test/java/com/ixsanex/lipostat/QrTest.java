/*
 * Tests the QR features of lipostat. A pack is built in the akkudef form or taken from the list,
 * its QR image is generated and found in the media gallery, and the image is decoded with zxing
 * and the text fed back to ScanAccu to prove it round-trips. Before each test a ChartServer is
 * started on a loopback port and set as the JVM's HTTP proxy. After each test the server is
 * stopped and the proxy settings cleared, so no later test routes through a closed port. A third
 * test removes every network and checks that no image is made.
 */
package com.ixsanex.lipostat;

import static com.ixsanex.lipostat.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.widget.TextView;

import chart.ChartServer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
	/**
	 * A fresh server for each test, on a free port chosen by the system.
	 */
	private ChartServer server;

	@Before
	public void startChartServer () throws IOException {
		server = new ChartServer();
		// These properties send the JVM's plain HTTP requests to the local server, so the app's
		// request URL needs no change.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		// setContentHandlerFactory throws an Error when a factory is already set; that case is
		// expected and swallowed.
		try {
			// As on Android, an image's URLConnection.getContent() is its stream; the factory can
			// be set once per JVM, and a later sandbox finds it set.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent (URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@After
	public void stopChartServer () {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void newPackFormKeepsEmptyFieldsOpenAndPutsTheNewPacksQrCodeInTheGallery () throws Exception {
		lipostat a = start().get();
		menu(a, lipostat.MENU_NEW);
		akkudef f = Robolectric.buildActivity(akkudef.class, shadowOf(a).peekNextStartedActivity()).setup().get();
		// The form offers id 1 because the list is still empty.
		assertEquals("1", text(f, R.id.identry));
		int[] entries = { R.id.capentry, R.id.cellentry, R.id.loadentry, R.id.manuentry, R.id.cycentry };
		// The name holds an ampersand and a comma, which must survive the QR round trip unchanged.
		String[] values = { "2200", "3", "25", "Foo & Bar, Ltd", "10" };
		// Each pass presses OK while one field is still blank and checks that the form stays open,
		// then fills that field; the final press finds all five filled and finishes.
		for (int i = 0; i < entries.length; i++) {
			f.findViewById(R.id.ok).performClick();
			assertFalse(f.isFinishing());
			((TextView) f.findViewById(entries[i])).setText(values[i]);
		}
		f.findViewById(R.id.ok).performClick();
		assertTrue(f.isFinishing());
		answer(a, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		assertEquals("QR-Code erzeugt", ShadowToast.getTextOfLatestToast());
		// Scanning the decoded QR text into the list adds the pack exactly as it was entered.
		a.ScanAccu(qr(a));
		assertEquals("[1] Foo & Bar, Ltd 2200mAh - 3S - 25C (10x)", row(a, 0).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrCodeOfAListedPackScansBackToItsData () throws Exception {
		lipostat a = start().get();
		a.ScanAccu("2200,3,25,Foo,10,5");
		context(a, lipostat.CTX_QR, 0);
		assertEquals("QR-Code in der Mediengalerie", ShadowToast.getTextOfLatestToast());
		// The QR text is the six-field scan string, with no empty flag appended.
		assertEquals("2200,3,25,Foo,10,5", qr(a));
	}

	@Test
	public void qrCodeNeedsANetwork () throws IOException {
		lipostat a = start().get();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are cleared, so the device reports no connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		a.ScanAccu("2200,3,25,Foo,10,5");
		context(a, lipostat.CTX_QR, 0);
		assertEquals("Internetverbindung erforderlich!", ShadowToast.getTextOfLatestToast());
		// No image reaches the gallery.
		assertNull(gallery(a));
	}

	/** The text of the QR code in the gallery's only entry. */
	static String qr (Activity a) throws Exception {
		BufferedImage img = ImageIO.read(gallery(a));
		// The pixels are handed to zxing as packed RGB ints, row by row, for binarizing and
		// decoding.
		int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)));
		return new QRCodeReader().decode(bb).getText();
	}

	/** The image of the gallery's only entry, or null when it has none. */
	static InputStream gallery (Activity a) throws IOException {
		Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, null, null, null);
		try {
			if (c == null || !c.moveToFirst())
				return null;
			// A second gallery entry fails the test, since callers expect only the image made in
			// this test.
			assertEquals(1, c.getCount());
			// The bytes are read fully into memory so the cursor can be closed in finally before
			// the caller reads them.
			byte[] data = a.getContentResolver().openInputStream(
					ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))).readAllBytes();
			assertTrue(data.length > 0);
			return new ByteArrayInputStream(data);
		} finally {
			if (c != null)
				c.close();
		}
	}
}
