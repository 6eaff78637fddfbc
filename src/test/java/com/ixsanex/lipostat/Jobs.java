package com.ixsanex.lipostat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Drives lipostat as a user does: options menu, context menu, results of started screens. */
class Jobs {
	static ActivityController<lipostat> start () {
		// setup() runs the activity through create, start and resume, so its list and menus are
		// ready.
		return Robolectric.buildActivity(lipostat.class).setup();
	}

	static ActivityController<lipostat> restart (ActivityController<lipostat> ctrl) {
		// The old instance is destroyed first, so only what lipostat stored survives into the new
		// one.
		ctrl.pause().stop().destroy();
		return start();
	}

	static void menu (lipostat a, int id) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
	}

	static void context (lipostat a, int id, final int pos) {
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo () {
				// The menu info carries only the position; its view is null and its id 0.
				return new AdapterView.AdapterContextMenuInfo(null, pos, 0);
			}
		});
	}

	/** Answers the activity that a started for a result, as that activity would. */
	static void answer (Activity a, int resultCode, Intent data) {
		ShadowActivity s = shadowOf(a);
		// getNextStartedActivity takes the intent off Robolectric's list, so a later peek or take
		// does not see it again.
		s.receiveResult(s.getNextStartedActivity(), resultCode, data);
	}

	/** Presses a dialog's button; the dialog hands the click on through the main looper. */
	static void press (AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void scan (lipostat a, int menu, String code) {
		menu(a, menu);
		answer(a, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	static String text (Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static TextView row (lipostat a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.acculist);
		// A null convertView makes the adapter build a fresh row for each index.
		return (TextView) lv.getAdapter().getView(pos, null, lv);
	}

	static List<String> rows (lipostat a) {
		List<String> l = new ArrayList<String>();
		int n = ((ListView) a.findViewById(R.id.acculist)).getAdapter().getCount();
		for (int i = 0; i < n; i++)
			l.add(row(a, i).getText().toString());
		return l;
	}

	/** Taps the pack and returns the chart intent, or null when nothing opened. */
	static Intent chart (lipostat a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.acculist);
		// The click carries only the position; its view is null and its id 0.
		lv.performItemClick(null, pos, 0);
		return shadowOf(a).getNextStartedActivity();
	}
}
