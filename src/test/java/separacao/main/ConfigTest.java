/*
 * Robolectric tests for the Config settings screen, reached from the launcher activity getSenha.
 * Each save attempt fills the server address and database fields through grava and taps OK. The
 * test then checks whether the screen finished, which messages were shown and what linha reads
 * back from the device's mxcfgcfi table. The first test saves a row, then reopens Config to check
 * that it shows that row and updates it in place. The second walks through each refusal and checks
 * that nothing was written.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfigTest extends ApoioTeste {

	/** Config as the launcher opens it on a device with no settings row. */
	private Config config() {
		// The ACTION_MAIN intent starts getSenha as the launcher does, and proxima gives the
		// activity it starts next, which is opened as Config.
		getSenha inicio = Robolectric.buildActivity(getSenha.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		return abre(Config.class, proxima(inicio));
	}

	/**
	 * Each call is one complete save attempt; the caller checks the outcome through isFinishing,
	 * the messages or the table.
	 */
	private void grava(Config tela, String cNIP, String cNDB) {
		((EditText) tela.findViewById(R.id.edConfigNIP)).setText(cNIP);
		((EditText) tela.findViewById(R.id.edConfigNDB)).setText(cNDB);
		clica(tela, R.id.btConfigOk);
	}

	/** The device's settings rows: their count, then the columns Config writes. */
	private static String linha(mxBD bd) {
		// A successful save must leave exactly one row, so the count prefix would show a duplicate
		// insert as 2.
		Cursor c = bd.executeQuery("select * from mxcfgcfi");
		StringBuilder s = new StringBuilder(c.getCount() + ":");
		// The values follow this fixed column order, so an expected string is the row count, a
		// colon, then eight values each followed by '|'.
		for (String cCol : new String[] {"cfinipcfg", "cfindbcfg", "cficolcfg", "cficnfcfg", "cfitipcfg", "cfiecscfg", "cfimdscfg", "cfisqmcfg"}) {
			s.append(bd.mxGetString(c, cCol)).append('|');
		}
		return s.toString();
	}

	@Test
	public void configuraOServidorEGravaALinhaDoAparelho() throws Exception {
		// These rows go through sql, not to the device's mxBD, since the second test still finds
		// zero device rows after such an insert; the saved row later carries their S, Q and S as
		// its last three columns.
		sql("insert into mxcfgcfi values ('CFIUCACFG', 'S'), ('CFIECSCFG', 'S'), ('CFIMDSCFG', 'Q'), ('CFISQMCFG', 'S')");
		// The statics are reset so that the assertions below can only pass if saving set them.
		MenuActivity.lShowCliente = false;
		MenuActivity.lConfereQtde = false;
		MenuActivity.service = null;

		Config tela = config();
		// Toggling this box stores 'N' in cficnfcfg and shows it unchecked on reopening; toggling
		// it again in the second pass stores 'S'.
		clica(tela, R.id.configCbConfere);
		// The Leitor option is stored as 'L' in cfitipcfg, and Ambos later as 'A'.
		clica(tela, R.id.configRbLeitor);
		grava(tela, "127.0.0.1", "cs_loja");

		assertTrue(tela.isFinishing());
		assertEquals("1:127.0.0.1|cs_loja|S|N|L|S|Q|S|", linha(new mxBD(tela)));
		assertEquals("127.0.0.1", MenuActivity.service.cNIP);
		// The port is not typed on this screen, yet the save sets it to 1988.
		assertEquals("1988", MenuActivity.service.cPorta);
		assertEquals(1, MenuActivity.dsCFG.getCount());
		assertTrue(MenuActivity.lShowCliente);
		assertTrue(MenuActivity.lConfereQtde);

		// Opened again (as getSenhaCfg opens it), it shows the row and updates it in place
		Config outra = abre(Config.class, new Intent(tela, Config.class));
		assertEquals("cs_loja", ((EditText) outra.findViewById(R.id.edConfigNDB)).getText().toString());
		assertFalse(((CheckBox) outra.findViewById(R.id.configCbConfere)).isChecked());
		assertTrue(((RadioButton) outra.findViewById(R.id.configRbLeitor)).isChecked());
		clica(outra, R.id.configCbConfere);
		clica(outra, R.id.configRbAmbos);
		grava(outra, "127.0.0.1", "cs_loja");
		// Still one row, now with 'S' and 'A', so the second save updated the row instead of
		// inserting another.
		assertEquals("1:127.0.0.1|cs_loja|S|S|A|S|Q|S|", linha(new mxBD(tela)));
	}

	@Test
	public void configRecusaCamposEmBrancoServidorForaDoArESistemaNaoLiberado() throws Exception {
		// CFIUCACFG 'N' is only reached after the address and database checks pass, so it is the
		// last refusal below.
		sql("insert into mxcfgcfi values ('CFIUCACFG', 'N')");
		Config tela = config();

		// A single space counts as blank, so whitespace-only input is refused like empty input.
		grava(tela, " ", "cs_loja");
		assertTrue(mensagem().contains("Endereço IP obrigatório."));
		grava(tela, "127.0.0.1", " ");
		assertTrue(mensagem().contains("Banco de dados obrigatório."));
		grava(tela, "127.0.0.2", "cs_loja");
		assertTrue(mensagem().contains("Endereço IP inválido."));
		grava(tela, "127.0.0.1", "cs_loja");
		assertTrue(mensagem().contains("Sistema não configurado para utilização deste app."));

		assertFalse(tela.isFinishing());
		// None of the four refused attempts wrote a settings row to the device.
		assertEquals(0, new mxBD(tela).executeQuery("select * from mxcfgcfi").getCount());
	}
}
