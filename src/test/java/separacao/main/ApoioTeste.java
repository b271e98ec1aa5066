package separacao.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the stand-in store database (stubs/pg) emptied before each test, the
 * device's settings row, AsyncTasks run in order on the main thread, and reading the app's alerts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApoioTeste {

	protected Connection pg;

	@Before
	public void prepara() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		pg = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:1988/cs_loja", "postgres", "");
		sql("do $$ declare t text; begin for t in select tablename from pg_tables where schemaname = 'public' loop "
				+ "execute 'truncate ' || t || ' restart identity'; end loop; end $$");
	}

	@After
	public void fecha() throws Exception {
		pg.close();
	}

	/** Runs a statement on the stand-in database, values bound as parameters. */
	protected void sql(String cSql, Object... aPar) throws Exception {
		try (PreparedStatement st = pg.prepareStatement(cSql)) {
			for (int i = 0; i < aPar.length; i++) st.setObject(i + 1, aPar[i]);
			st.execute();
		}
	}

	/** First column of the first row, as text; null when there is no row. */
	protected String valor(String cSql, Object... aPar) throws Exception {
		try (PreparedStatement st = pg.prepareStatement(cSql)) {
			for (int i = 0; i < aPar.length; i++) st.setObject(i + 1, aPar[i]);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** First column of the first row in the device's store, as text; null when there is no row. */
	protected static String local(String cSql) {
		Cursor c = MenuActivity.csmobile.executeQuery(cSql);
		return c.getCount() > 0 ? c.getString(0) : null;
	}

	protected static String texto(View v, int nId) {
		return ((TextView) v.findViewById(nId)).getText().toString();
	}

	protected static String texto(Activity a, int nId) {
		return ((TextView) a.findViewById(nId)).getText().toString();
	}

	/** The device's settings row, as Config saves it, pointing at the stand-in database. */
	protected mxBD configura(String cCol, String cCnf, String cTip) {
		mxBD bd = new mxBD(RuntimeEnvironment.getApplication());
		bd.executeSQL_Prep("insert into mxcfgcfi (cfinipcfg, cfindbcfg, cficolcfg, cficnfcfg, cfinoscfg, cfinoacfg, cfitipcfg) "
				+ "values ('127.0.0.1', 'cs_loja', ?, ?, 0, 0, ?)", new Object[] {cCol, cCnf, cTip});
		return bd;
	}

	/** The main menu as getSenha opens it after a login, which sets MenuActivity's shared state. */
	protected MenuActivity menu(int nCodRep, String cNomRep) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class);
		i.putExtra("nCodRep", nCodRep);
		i.putExtra("cNomRep", cNomRep);
		return abre(MenuActivity.class, i);
	}

	/**
	 * A lot as the store system holds it: lot 10 (status cStaBse, separator and checker nRep) with one
	 * delivery 20 of order 30 for client 50 (region "Centro"), store 1 "Loja Um". Its items: 3 units of
	 * 00001.001 "Parafuso" UN (barcode 789001, no pack, location A-01) and 10 of 00002.001 "Porca" CX
	 * (barcode 789002, box barcode 1789002 with 4 units, location B-02). The server's settings allow the
	 * app (CFIUCACFG 'S').
	 */
	protected void lote(String cStaBse, int nRep) throws Exception {
		sql("insert into mxcfgcfi values ('CFIUCACFG', 'S'), ('CFINLJCFG', '1')");
		sql("insert into mxlojcfi values (1, 'Loja Um')");
		sql("insert into mxrepcfi (cficodrep, cfinomrep, cfiuasrep) values (?, 'Separador', 'S')", nRep);
		sql("insert into mxbsecfi (cficodbse, cfinljbse, cfidatbse, cfihorbse, cfisupbse, cfisepbse, cficonbse, cfiordbse, cfistabse, cfistcbse, cfiqtpbse) "
				+ "values (10, 1, current_date, '08:00:00', ?, ?, ?, 1, ?, 'D', 13)", nRep, nRep, nRep, cStaBse);
		sql("insert into mxclicfi values (50, 5)");
		sql("insert into mxregcfi values (5, 'Centro')");
		sql("insert into mxpetcfi (cficodpet, cfibsepet, cfipedpet, cficlipet, cfifanpet, cfistapet, cfist2pet, cfireppet) "
				+ "values (20, 10, 30, 50, 'Cliente Um', 'Lote', 'Lote', ?)", nRep);
		sql("insert into mxliscfi values ('00001.001', 'Parafuso', 'UN', '789001', '', '', 0, 0, 100, 'N'), "
				+ "('00002.001', 'Porca', 'CX', '789002', '', '1789002', 4, 4, 50, 'N')");
		sql("insert into mxestcfi values ('00001.001', 'T1', 'A-01'), ('00002.001', 'T1', 'B-02')");
		sql("insert into mxembcfi values ('UN', 0), ('CX', 0)");
		sql("insert into mxipecfi (cfipetipe, cfiproipe, cfidesipe, cfiembipe, cficoripe, cfitesipe, cfiqtpipe) "
				+ "values (20, '00001.001', 'Parafuso', 'UN', '', 'T1', 3), (20, '00002.001', 'Porca', 'CX', '', 'T1', 10)");
	}

	protected <T extends Activity> T abre(Class<T> cClasse, Intent i) {
		T a = Robolectric.buildActivity(cClasse, i).setup().get();
		espera();
		return a;
	}

	/** Runs what the main thread has queued: the tasks' onPostExecute among it. */
	protected void espera() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void clica(Activity a, int nId) {
		a.findViewById(nId).performClick();
		espera();
	}

	protected Intent proxima(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The texts of the last alert shown (progress dialogs aside), or "" when none was shown. */
	protected String mensagem() {
		List<Dialog> lista = ShadowDialog.getShownDialogs();
		for (int i = lista.size() - 1; i >= 0; i--) {
			if (!(lista.get(i) instanceof ProgressDialog)) return textos(lista.get(i).getWindow().getDecorView());
		}
		return "";
	}

	/** Every text shown in a view tree, one per line. */
	protected static String textos(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(textos(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}
}
