package separacao.main;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite store. Its tables are created on first open; mxbsecfi, mxipecfi and
 * mxsepcfi_bkp are created by the screens themselves.
 */
public class mxBD extends SQLiteOpenHelper {

	private static final String cColSep = "cficorsep text, cfibpcsep text, cfibarsep text, cfipedsep integer, cfipetsep integer, cfiprosep text, "
			+ "cfidessep text, cfiembsep text, cfilocsep text, cfiqtdsep numeric, sr_recno integer, cfibsepet integer, cfiestsep numeric, "
			+ "cfibafsep text, cfipctsep numeric, cfidatsep text, cfihorsep text, cfiqtssep numeric, cficnfsep numeric, cfiqpcsep numeric, ";

	public SQLiteDatabase db;

	public mxBD(Context c) {
		super(c, "csmobile", null, 1);
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table mxcfgcfi (cfinipcfg text, cfindbcfg text, cficolcfg text, cficnfcfg text, cfitipcfg text, cfiecscfg text, "
				+ "cfimdscfg text, cfisqmcfg text, cfinoscfg integer, cfinoacfg integer, cfinulcfg text, cfisulcfg text, cfirepcfg integer)");
		// The column order is fixed: "insert into mxsepcfi select * from mxsepcfi_bkp" relies on it.
		db.execSQL("create table mxsepcfi (" + cColSep + "cfiindsep text, cfindqsep integer, cficansep numeric, cfiprisep text, exibir integer)");
		db.execSQL("create table mxcnfcfi (" + cColSep + "cfiprisep text, cfirprsep text, cfiindsep text, cficansep numeric, cfiregsep text, "
				+ "diverge text, exibir integer, cfiqtcsep numeric)");
		db.execSQL("create table mximacfi (cficodima text, cfidirima text, cfibinima blob)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int nOld, int nNew) {
	}

	/**
	 * The cursor comes back on its first row, so a single-row result can be read right away.
	 */
	public Cursor executeQuery(String cQuery) {
		Cursor oRs = db.rawQuery(cQuery, null);
		oRs.moveToFirst();
		return oRs;
	}

	// Returns "<OK>", or "<ERRO> " followed by the message, as jdbcMaxLib.jdbcExecSQL does.
	public String executeSQL(String cQuery) {
		return executeSQL_Prep(cQuery, new Object[0]);
	}

	public String executeSQL_Prep(String cQuery, Object[] aParam) {
		try {
			db.execSQL(cQuery, aParam);
		} catch (Exception e) {
			e.printStackTrace();
			return "<ERRO> " + e.getMessage();
		}
		return "<OK>";
	}

	// Index of the column whatever its case, or -1.
	private int mxColuna(Cursor oRs, String cField) {
		String[] aCol = oRs.getColumnNames();
		for (int i = 0; i < aCol.length; i++) {
			if (aCol[i].equalsIgnoreCase(cField)) return i;
		}
		return -1;
	}

	// True when the value can't be read: missing column, no current row or SQL NULL.
	private boolean mxVazio(Cursor oRs, int nCol) {
		return nCol < 0 || oRs.isBeforeFirst() || oRs.isAfterLast() || oRs.isNull(nCol);
	}

	public String mxGetString(Cursor oRs, String cField) {
		int nCol = mxColuna(oRs, cField);
		return mxVazio(oRs, nCol) ? "" : oRs.getString(nCol).trim();
	}

	public int mxGetInteger(Cursor oRs, String cField) {
		int nCol = mxColuna(oRs, cField);
		return mxVazio(oRs, nCol) ? 0 : oRs.getInt(nCol);
	}

	public double mxGetDouble(Cursor oRs, String cField) {
		int nCol = mxColuna(oRs, cField);
		return mxVazio(oRs, nCol) ? 0 : oRs.getDouble(nCol);
	}

	public boolean mxEof(Cursor oRs) {
		return oRs.getCount() == 0 || oRs.isAfterLast();
	}
}
