/*
 * Checks that the configuration entry in the login screen's menu opens Config only with the
 * administrator's password. getSenhaCfg rejects a blank password and the password of a user of
 * level 'U', and starts nothing in either case. With the password of the level-'A' user it starts
 * Config and finishes itself.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AcessoConfigTest extends ApoioTeste {

	/**
	 * Types the password and taps confirm; clica then idles the main looper so the alert or
	 * started screen is there to assert on.
	 */
	private void senha(getSenhaCfg tela, String cSenha) {
		((EditText) tela.findViewById(R.id.editSenhaCfg)).setText(cSenha);
		clica(tela, R.id.btConfirmarCfg);
	}

	@Test
	public void menuDoLoginAbreConfigSoComASenhaDoAdministrador() throws Exception {
		configura("S", "S", "M");
		sql("insert into mxusucfi (cficususu, cficodusu, cfinususu, cfisnhusu, cfinivusu) values (7, 1, 'JOAO', 'ABC', 'U'), (1, 2, 'ADM', '9876', 'A')");
		getSenha login = Robolectric.buildActivity(getSenha.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		clica(login, R.id.senhaConfig);
		clica(login, R.id.menuCfg);
		getSenhaCfg tela = abre(getSenhaCfg.class, proxima(login));

		// A lone space is treated like no password at all.
		senha(tela, " ");
		assertTrue(mensagem().contains("Informe a senha de acesso."));
		senha(tela, "ABC");
		assertTrue(mensagem().contains("Senha inválida."));
		assertNull(proxima(tela));

		senha(tela, "9876");
		assertEquals(Config.class.getName(), proxima(tela).getComponent().getClassName());
		assertTrue(tela.isFinishing());
	}
}
