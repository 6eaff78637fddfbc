/*
 * Holds one charge record: an id, the charged amount and a time in milliseconds. The record moves
 * between three forms. One is the string "id,charge,millis". Another is Intent extras whose keys
 * carry an index suffix, so several records fit in one Intent. The third is columns 0 to 2 of a
 * database cursor.
 */
package com.ixsanex.lipostat;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

//----------------------------------------------------------------------------
public class Charge {
	public int    id     =   0;
	public int    charge =   0;
	public long   millis =   0;
	public Charge () {
	}
	/**
	 * Splits at the first two commas, so "3,850,1700000000000" gives n=1 and m=5. A non-numeric
	 * part throws NumberFormatException to the caller, and fields parsed before it keep their new
	 * values.
	 */
	public boolean Decode (String sdef) {
		int n = sdef.indexOf(',');
		if (n < 0)
			return false;
		int m = sdef.indexOf(',', n+1);
		if (m < 0)
			return false;
		id     = Integer.parseInt(sdef.substring(0, n));
		charge = Integer.parseInt(sdef.substring(n+1, m));
		millis = Long.parseLong(sdef.substring(m+1));
		return true;
	}
	public void Store (Intent intent, int i) {
		intent.putExtra("chg_id"+i, id);
		intent.putExtra("chg_charge"+i, charge);
		intent.putExtra("chg_millis"+i, millis);
	}
	public void Restore (Bundle extras, int i) {
		id      = extras.getInt("chg_id"+i, -1);
		charge  = extras.getInt("chg_charge"+i, -1);
		millis  = extras.getLong("chg_millis"+i, -1);
	}
	public void GetCursor (Cursor cursor) {
		id      = cursor.getInt(0);
		charge  = cursor.getInt(1);
		// Column 2 is read as a double and cast, so any fraction is dropped.
		millis  = (long)cursor.getDouble(2);
	}
	public String Format () {
		return id+","+charge+","+millis;
	}
}
