/*
 * Checks that the launcher activity getSenha, started on a device with no settings row, moves on
 * to Config.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InicioTest extends ApoioTeste {

	@Test
	public void semConfiguracaoOLancadorAbreConfig() {
		getSenha tela = Robolectric.buildActivity(getSenha.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(Config.class.getName(), proxima(tela).getComponent().getClassName());
	}
}
