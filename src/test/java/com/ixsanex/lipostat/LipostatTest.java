/*
 * Robolectric tests that drive the lipostat activity end to end through the Jobs helpers. Packs
 * are added by feeding scan strings to ScanAccu, then menus, context items, dialogs and the
 * results of started activities are played back. The outcome is checked on the list rows, toasts,
 * started intents, the chart view's pixels and the akkus.txt file. Several tests restart the
 * activity to show that packs, empty flags, charges and sort order are stored, not just held in
 * memory. A scan string holds capacity, cells, C rating, name, cycles and id, with an optional
 * seventh empty flag.
 */
package com.ixsanex.lipostat;

import static com.ixsanex.lipostat.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LipostatTest {
	/**
	 * Shows as "[5] Foo 2200mAh - 3S - 25C (10x)"; BAR has 0 cycles, and its row shows no count at
	 * all.
	 */
	static final String FOO = "2200,3,25,Foo,10,5";
	static final String BAR = "1300,4,40,Bar,0,6";
	/**
	 * Action of the scanner intent that a fast charge starts again after it has stored the charge.
	 */
	static final String SCANNER = "com.google.zxing.client.android.SCAN";

	@Test
	public void startListsStoredPacksAndEmptyOnesInRed () {
		ActivityController<lipostat> c = start();
		c.get().ScanAccu(FOO);
		// The seventh field 1 stores Bar as empty, which the list draws in red.
		c.get().ScanAccu(BAR + ",1");
		// Restarting reloads the list from storage, so the rows prove both packs were saved.
		lipostat a = restart(c).get();
		assertEquals(Arrays.asList("[5] Foo 2200mAh - 3S - 25C (10x)", "[6] Bar 1300mAh - 4S - 40C"), rows(a));
		assertNotEquals(Color.RED, row(a, 0).getCurrentTextColor());
		assertEquals(Color.RED, row(a, 1).getCurrentTextColor());
	}

	@Test
	public void scanAddsAnUnknownPackAndOpensTheChargeFormOfAKnownOne () {
		lipostat a = start().get();
		scan(a, lipostat.MENU_SCAN, FOO);
		assertEquals("Neuen Akku hinzugefügt", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("[5] Foo 2200mAh - 3S - 25C (10x)"), rows(a));
		// Scanning a known id adds nothing and opens the charge form instead; the form's title
		// leaves out the cycle count.
		scan(a, lipostat.MENU_SCAN, FOO);
		Intent form = shadowOf(a).getNextStartedActivity();
		assertEquals(akkuload.class.getName(), form.getComponent().getClassName());
		assertEquals(5, form.getIntExtra("id", -1));
		assertEquals("[5] Foo 2200mAh - 3S - 25C", form.getStringExtra("title"));
		assertEquals(1, rows(a).size());
	}

	@Test
	public void fastChargeStoresHalfTheCapacityNowAndScansAgain () {
		lipostat a = start().get();
		a.ScanAccu(FOO);
		long now = System.currentTimeMillis();
		// A fast charge stores half the capacity, 2200 / 2 = 1100 mAh, stamped with the current
		// time.
		scan(a, lipostat.MENU_FASTSCAN, FOO);
		assertEquals("Blitzladung gespeichert", ShadowToast.getTextOfLatestToast());
		assertEquals(SCANNER, shadowOf(a).getNextStartedActivity().getAction());
		// The chart intent carries each charge as chg_chargeN and chg_millisN; the one-minute
		// window allows for the time the test itself takes.
		Intent in = chart(a, 0);
		assertEquals(1100, in.getIntExtra("chg_charge0", -1));
		assertTrue(Math.abs(in.getLongExtra("chg_millis0", 0) - now) < 60000);
	}

	@Test
	public void chargeFormStoresTheChargeAtThePickedTimeOrMarksThePackEmpty () {
		ActivityController<lipostat> c = start();
		lipostat a = c.get();
		a.ScanAccu(FOO + ",1");
		context(a, lipostat.CTX_CHARGE, 0);
		// peek leaves the form's intent queued, so answer can still take it from the activity's
		// shadow later.
		akkuload f = Robolectric.buildActivity(akkuload.class, shadowOf(a).peekNextStartedActivity()).setup().get();
		assertEquals("[5] Foo 2200mAh - 3S - 25C", text(f, R.id.accu));
		f.findViewById(R.id.pickDate).performClick();
		DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 3 is April and the field must show 3.4.2026.
		dd.updateDate(2026, 3, 3);
		press(dd, DialogInterface.BUTTON_POSITIVE);
		f.findViewById(R.id.pickTime).performClick();
		TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
		td.updateTime(14, 5);
		press(td, DialogInterface.BUTTON_POSITIVE);
		assertEquals("3.4.2026", text(f, R.id.date));
		assertEquals("14:05", text(f, R.id.time));
		// The load entry is still blank, so OK is refused and the form stays open.
		f.findViewById(R.id.ok).performClick();
		assertFalse(f.isFinishing());
		((TextView) f.findViewById(R.id.loadentry)).setText("1500");
		f.findViewById(R.id.ok).performClick();
		answer(a, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		assertEquals("Ladung gespeichert", ShadowToast.getTextOfLatestToast());
		Intent in = chart(a, 0);
		assertEquals(1500, in.getIntExtra("chg_charge0", -1));
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(in.getLongExtra("chg_millis0", 0));
		assertEquals("3.4.2026 14:05", String.format("%d.%d.%d %d:%02d", cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));

		context(a, lipostat.CTX_CHARGE, 0);
		f = Robolectric.buildActivity(akkuload.class, shadowOf(a).peekNextStartedActivity()).setup().get();
		// Ticking empty with a blank charge is accepted; this second result marks the pack empty
		// without adding a cycle, so after the restart the row counts 11, not 12, and is red.
		f.findViewById(R.id.empty).performClick();
		f.findViewById(R.id.ok).performClick();
		answer(a, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		a = restart(c).get();
		assertEquals(Color.RED, row(a, 0).getCurrentTextColor());
		assertEquals("[5] Foo 2200mAh - 3S - 25C (11x)", row(a, 0).getText().toString());
	}

	@Test
	public void dischargeMarksThePackEmpty () {
		ActivityController<lipostat> c = start();
		c.get().ScanAccu(FOO);
		// CTX_EMPTY marks the pack directly, with no form; the red colour must hold both before
		// and after a restart.
		context(c.get(), lipostat.CTX_EMPTY, 0);
		assertEquals(Color.RED, row(c.get(), 0).getCurrentTextColor());
		assertEquals(Color.RED, row(restart(c).get(), 0).getCurrentTextColor());
	}

	@Test
	public void deleteAsksForTheChosenPackAndRemovesItWithItsCharges () {
		lipostat a = start().get();
		a.ScanAccu(FOO);
		a.ScanAccu(BAR);
		// Gives Bar one charge, so the delete below must drop it too, as GetChargeCount(6) then
		// shows.
		scan(a, lipostat.MENU_FASTSCAN, BAR);
		context(a, lipostat.CTX_DEL, 0);
		// The negative button cancels, so both packs remain for the next request.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Position 1 is Bar, and the dialog must name the pack at that position.
		context(a, lipostat.CTX_DEL, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[6] Bar 1300mAh - 4S - 40C\nlöschen?", shadowOf(d).getMessage().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("[5] Foo 2200mAh - 3S - 25C (10x)"), rows(a));
		assertFalse(a.AccuExists(6));
		assertEquals(0, a.GetChargeCount(6));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tapOnAPackWithChargesDrawsItsChart () {
		lipostat a = start().get();
		a.ScanAccu(FOO);
		// A pack without charges opens nothing.
		assertNull(chart(a, 0));
		scan(a, lipostat.MENU_FASTSCAN, FOO);
		// Discards the scanner intent the fast charge started, so chart then reads the chart
		// intent.
		shadowOf(a).getNextStartedActivity();
		Intent in = chart(a, 0);
		assertEquals(ShowCharges.class.getName(), in.getComponent().getClassName());
		ShowCharges s = Robolectric.buildActivity(ShowCharges.class, in).setup().get();
		View v = s.findViewById(R.id.scviewid);
		// Laid out at a fixed 480 by 320 so pixels can be checked at known places.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 320);
		Bitmap bm = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		// 1100 of 2200 mAh: the green bar fills the lower half, nothing above it.
		assertEquals(Color.rgb(0, 200, 0), bm.getPixel(240, 305));
		assertEquals(0, bm.getPixel(240, 100));
	}

	@Test
	public void backupWritesAkkusTxtAndMailsItToTheLastAccount () throws Exception {
		lipostat a = start().get();
		a.ScanAccu(FOO);
		AccountManager am = AccountManager.get(a);
		// Two accounts are added; the mail must go only to the one added last.
		shadowOf(am).addAccount(new Account("erster@example.de", "com.google"));
		shadowOf(am).addAccount(new Account("letzter@example.de", "com.google"));
		menu(a, lipostat.MENU_MAIL);
		File f = new File(Environment.getExternalStorageDirectory(), "akkus.txt");
		// The backup writes LastID, the pack count, each pack with its empty flag written out as
		// ,0, and the charge count, with CRLF line ends.
		assertEquals("LastID=5\r\nAccuCNT=1\r\n2200,3,25,Foo,10,5,0\r\nChargeCNT=0\r\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "letzter@example.de" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void restoreReplacesTheDatabaseFromAkkusTxt () throws Exception {
		lipostat a = start().get();
		// Pack 9 exists only before the restore, so its absence afterward shows the database is
		// replaced, not merged.
		a.ScanAccu("1000,2,20,Alt,0,9");
		Files.write(new File(Environment.getExternalStorageDirectory(), "akkus.txt").toPath(),
				("LastID=7\r\nAccuCNT=2\r\n" + FOO + ",0\r\n1300,4,40,Bar,0,7,1\r\nChargeCNT=1\r\n5,1100,1700000000000\r\n").getBytes("UTF-8"));
		menu(a, lipostat.MENU_RESTORE);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("2 Akkus mit 1 Ladungen", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("[5] Foo 2200mAh - 3S - 25C (11x)", "[7] Bar 1300mAh - 4S - 40C"), rows(a));
		assertFalse(a.AccuExists(9));
	}

	@Test
	public void sortOrdersByEachKeyReversesAndSurvivesARestart () {
		ActivityController<lipostat> c = start();
		lipostat a = c.get();
		for (String s : new String[] { "2200,3,25,Bb,0,1", "1000,4,30,Cc,0,2", "5000,2,20,Aa,0,3", "1500,6,10,Dd,0,4" })
			a.ScanAccu(s);
		int[] radios = { R.id.radio_0, R.id.radio_1, R.id.radio_2, R.id.radio_3, R.id.radio_4 };
		// The orders match ascending id, capacity, cell count, C rating and name in turn:
		// capacities 2200, 1000, 5000, 1500 give 2413, cells 3, 4, 2, 6 give 3124, ratings 25, 30,
		// 20, 10 give 4312, and names Bb, Cc, Aa, Dd give 3124.
		String[] orders = { "1234", "2413", "3124", "4312", "3124" };
		for (int i = 0; i < radios.length; i++) {
			menu(a, lipostat.MENU_SORT);
			ShadowDialog.getLatestDialog().findViewById(radios[i]).performClick();
			assertEquals(orders[i], ids(a));
		}
		menu(a, lipostat.MENU_SORT);
		ShadowDialog.getLatestDialog().findViewById(R.id.sortdir).performClick();
		// The direction toggle reverses the last order, 3124, into 4213, and the restart shows
		// both key and direction are stored.
		assertEquals("4213", ids(a));
		assertEquals("4213", ids(restart(c).get()));
	}

	@Test
	public void newPackFormOffersTheNextIdAfterARestart () {
		ActivityController<lipostat> c = start();
		for (int id = 1; id <= 3; id++)
			c.get().ScanAccu("2200,3,25,Foo,0," + id);
		lipostat a = restart(c).get();
		menu(a, lipostat.MENU_NEW);
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(akkudef.class.getName(), in.getComponent().getClassName());
		// After a restart the next id still follows the stored packs: ids 1 to 3 give 4.
		assertEquals(4, in.getIntExtra("id", -1));
	}

	@Test
	public void accuAndChargeDecodeAndFormat () {
		Accu accu = new Accu();
		assertTrue(accu.Decode(FOO));
		assertEquals(FOO + ",0", accu.Format());
		assertTrue(accu.Decode(BAR + ",1"));
		assertEquals(BAR + ",1", accu.Format());
		// Five fields are too few; a pack needs at least six.
		assertFalse(accu.Decode("1,2,3,X,5"));
		// Asking for id 1 in a list that holds only id 5 gives a pack whose numbers are all zero
		// and whose name is blank.
		assertEquals("0,0,0,,0,0,0", Accu.GetList(Arrays.asList(FOO), 1).Format());
		Charge chg = new Charge();
		assertTrue(chg.Decode("5,1100,1700000000000"));
		assertEquals("5,1100,1700000000000", chg.Format());
		// A charge needs id, charge and time, so two fields or one are rejected.
		assertFalse(chg.Decode("5,1100"));
		assertFalse(chg.Decode("5"));
	}

	@Test
	public void exportThenImportGivesTheSameList () {
		lipostat a = start().get();
		a.ScanAccu(FOO);
		// %2C in the name shows as a comma in the row, and the trailing 1 marks the pack empty;
		// both must survive the round trip.
		a.ScanAccu("1300,4,40,Bar%2C mit Leer,0,6,1");
		scan(a, lipostat.MENU_FASTSCAN, FOO);
		List<String> before = rows(a);
		a.ExportAccu();
		// Pack 9 is added after the export, so the import must drop it for the rows to match.
		a.ScanAccu("1000,2,20,Neu,0,9");
		a.ImportAccu();
		// Reloads the list from the imported database before the rows are compared.
		a.LoadAccusDB();
		assertEquals(before, rows(a));
		assertEquals("[6] Bar, mit Leer 1300mAh - 4S - 40C", rows(a).get(1));
		assertEquals(Color.RED, row(a, 1).getCurrentTextColor());
	}

	@Test
	public void aBadDateInTheChargeResultStoresNothing () {
		lipostat a = start().get();
		a.ScanAccu(FOO);
		context(a, lipostat.CTX_CHARGE, 0);
		answer(a, Activity.RESULT_OK, new Intent().putExtra("id", 5).putExtra("Empty", 0)
				.putExtra("Charge", "1500").putExtra("Date", "3-4-2026").putExtra("Time", "14:05"));
		assertEquals(0, a.GetChargeCount(5));
		assertNotEquals("Ladung gespeichert", ShadowToast.getTextOfLatestToast());
	}

	static String ids (lipostat a) {
		String s = "";
		for (String r : rows(a))
			s += r.substring(1, 2);
		return s;
	}
}
