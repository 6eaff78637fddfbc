package com.ixsanex.lipostat;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.util.List;

//----------------------------------------------------------------------------
public class Accu {
	public int cap   = 0;
	public int cell  = 0;
	public int load  = 0;
	public String manu = "";
	public int cyc   = 0;
	public int id    = 0;
	public int empty = 0;
	
	//------------------------------------------------------------------------
	public Accu () {
	}
	//------------------------------------------------------------------------
	/**
	 * decode from string as cap, cell, load, manu, cyc, id 
	 */
	public boolean Decode (String sdef) {
		// Splits on every comma; the encoders write a comma in manu as %2C (and % as %25), so
		// only the separators are split on.
		String[] def = sdef.split(",");
		// Six fields are the minimum; the seventh, empty, is optional, so older six-field strings
		// still decode with empty left as it was.
		if (def.length < 6)
			return false;
		// A non-numeric field, for example from a string written before commas in manu were
		// escaped, fails the decode; fields assigned before it keep their new values.
		try {
			cap  = Integer.parseInt(def[0]);
			cell = Integer.parseInt(def[1]);
			load = Integer.parseInt(def[2]);
			manu = def[3].replace("%2C", ",").replace("%25", "%");
			cyc  = Integer.parseInt(def[4]);
			id   = Integer.parseInt(def[5]);
			if (def.length > 6)
				empty  = Integer.parseInt(def[6]);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	//------------------------------------------------------------------------
	public void Store (Intent intent) {
		intent.putExtra("accu_cap", cap);
		intent.putExtra("accu_cell", cell);
		intent.putExtra("accu_load", load);
		intent.putExtra("accu_manu", manu);
		intent.putExtra("accu_cyc", cyc);
		intent.putExtra("accu_id", id);
		intent.putExtra("accu_empty", empty);
	}
	//------------------------------------------------------------------------
	public void Restore (Bundle extras) {
		// A missing key yields -1 for the numeric fields, but 0 for empty, matching its field
		// default.
		cap     = extras.getInt("accu_cap", -1);
		cell    = extras.getInt("accu_cell", -1);
		load    = extras.getInt("accu_load", -1);
		manu    = extras.getString("accu_manu");
		cyc     = extras.getInt("accu_cyc", -1);
		id      = extras.getInt("accu_id", -1);
		empty   = extras.getInt("accu_empty", 0);
	}
	//------------------------------------------------------------------------
	public static Accu GetList (List <String> acculist, int pos) {
		// An out-of-range pos returns a fresh Accu with all zeros and empty manu rather than
		// failing.
		Accu accu = new Accu();
		if (pos >= 0 && pos < acculist.size())
			accu.Decode(acculist.get(pos));
		return accu;
	}
	//------------------------------------------------------------------------
	public void SetList (List <String> acculist, int pos) {
		if (pos >= 0 && pos < acculist.size())
			acculist.set(pos, String.format("%d,%d,%d,%s,%d,%d,%s", cap, cell, load, Escape(manu), cyc, id, empty));
	}
	//------------------------------------------------------------------------
	public void GetCursor (Cursor cursor) {
		// Column order differs from the string form: id comes first here, while Decode takes it
		// sixth.
		id    = cursor.getInt(0);
		cap   = cursor.getInt(1);
		cell  = cursor.getInt(2);
		load  = cursor.getInt(3);
		manu  = cursor.getString(4);
		cyc   = cursor.getInt(5);
		empty = cursor.getInt(6);
	}
	//------------------------------------------------------------------------
	public String Format () {
		// Same order as Decode expects, for example "2200,3,25,X,10,4,0".
		return cap+","+cell+","+load+","+Escape(manu)+","+cyc+","+id+","+empty;
	}
	//------------------------------------------------------------------------
	/** manu as the string forms carry it: "Foo, Inc" gives "Foo%2C Inc", which Decode reverses. */
	public static String Escape (String manu) {
		return manu.replace("%", "%25").replace(",", "%2C");
	}
	//------------------------------------------------------------------------
	public String getName () {
		String name = "[" + id + "] " + manu + " " + cap + "mAh - " + cell + "S - " + load + "C";
		return name;
	}
	//------------------------------------------------------------------------
}
