/*
 * Robolectric tests for the login screen getSenha, with settings already saved. usuario seeds a
 * user and a representative that share code 7. The first test logs in through the keyboard's done
 * action, checks the intent for the menu, and checks that the next start refills the fields. The
 * second walks through the refusals: wrong password, unauthorised representative and unreachable
 * server, then Cancel.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends ApoioTeste {

	private getSenha inicio() {
		return Robolectric.buildActivity(getSenha.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	private void entra(getSenha tela, String cUsu, String cSnh) {
		((EditText) tela.findViewById(R.id.senhaUsuario)).setText(cUsu);
		((EditText) tela.findViewById(R.id.senhaSenha)).setText(cSnh);
		clica(tela, R.id.senhaConfirmar);
	}

	private void usuario(String cUasRep) throws Exception {
		// The name and password are stored in uppercase while the tests type lowercase and still
		// log in.
		sql("insert into mxusucfi (cficususu, cficodusu, cfinususu, cfisnhusu, cfinivusu) values (7, 1, 'JOAO', 'ABC', 'U')");
		// cfiuasrep 'S' lets the representative in; 'N' gives the not-authorised message.
		sql("insert into mxrepcfi (cficodrep, cfinomrep, cfiuasrep) values (7, 'Joao', ?)", cUasRep);
	}

	@Test
	public void entraComUsuarioAutorizadoEAbreOMenu() throws Exception {
		configura("S", "S", "M");
		usuario("S");
		getSenha tela = inicio();
		((EditText) tela.findViewById(R.id.senhaUsuario)).setText("joao");
		EditText edSnh = tela.findViewById(R.id.senhaSenha);
		edSnh.setText("abc");
		// The done action on the password field submits the login as the confirm button does.
		edSnh.onEditorAction(EditorInfo.IME_ACTION_DONE);
		espera();

		Intent i = proxima(tela);
		assertEquals(MenuActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(7, i.getIntExtra("nCodRep", 0));
		// The menu gets the code 7 and the user's stored name JOAO, not the representative's
		// 'Joao'.
		assertEquals("JOAO", i.getStringExtra("cNomRep"));
		assertTrue(tela.isFinishing());

		// The next start fills in the last user and password
		getSenha outra = inicio();
		// The refilled fields hold the text as typed, in lowercase.
		assertEquals("joao", ((EditText) outra.findViewById(R.id.senhaUsuario)).getText().toString());
		assertEquals("abc", ((EditText) outra.findViewById(R.id.senhaSenha)).getText().toString());
	}

	@Test
	public void loginRecusaSenhaRepresentanteEServidorForaDoAr() throws Exception {
		mxBD bd = configura("S", "S", "M");
		usuario("N");
		getSenha tela = inicio();

		entra(tela, "joao", "xyz");
		assertTrue(mensagem().contains("Usuário/senha inválido."));
		entra(tela, "joao", "abc");
		assertTrue(mensagem().contains("Representante não autorizado."));
		bd.executeSQL("update mxcfgcfi set cfinipcfg = '127.0.0.2'");
		tela = inicio();
		entra(tela, "joao", "abc");
		assertTrue(mensagem().contains("Falha na conexão."));
		assertNull(proxima(tela));
		assertEquals("", bd.mxGetString(bd.executeQuery("select * from mxcfgcfi"), "cfinulcfg"));

		clica(tela, R.id.senhaCancelar);
		assertTrue(tela.isFinishing());
	}
}
