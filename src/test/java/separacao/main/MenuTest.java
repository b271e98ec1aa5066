/*
 * Robolectric tests for MenuActivity. They cover which separation and checking buttons the
 * settings enable and the action each one sets, the path from the settings button through the
 * administrator password to Config, and the release of the player used for menu sounds.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MenuTest extends ApoioTeste {

	/**
	 * Each feature has three buttons, and all buttons in a group must share the same enabled state
	 * and action.
	 */
	private static final int[] SEPARACAO = {R.id.btMenuColeta, R.id.btMenuColeta2, R.id.btMenuColeta3};
	private static final int[] CONFERENCIA = {R.id.btMenuConferencia, R.id.btMenuConferencia2, R.id.btMenuConferencia3};

	/** Checks that the views are enabled (or not), and that each enabled one opens ListaOS in cAcao. */
	private void botoes(MenuActivity tela, int[] aId, boolean lLiberado, String cAcao) {
		for (int nId : aId) {
			assertEquals(lLiberado, tela.findViewById(nId).isEnabled());
			if (!lLiberado) continue;
			// cAcao is cleared before each click, so a value left by the previous button cannot
			// pass the check.
			MenuActivity.cAcao = null;
			clica(tela, nId);
			assertEquals(ListaOS.class.getName(), proxima(tela).getComponent().getClassName());
			assertEquals(cAcao, MenuActivity.cAcao);
		}
	}

	@Test
	public void menuLiberaSeparacaoEConferenciaConformeAConfiguracao() {
		mxBD bd = configura("S", "N", "M");
		MenuActivity tela = menu(7, "Separador");
		botoes(tela, SEPARACAO, true, "Coletar");
		botoes(tela, CONFERENCIA, false, null);

		// The first menu has checking off; this update turns separation off and checking on, and a
		// new menu is built to read the change.
		bd.executeSQL("update mxcfgcfi set cficolcfg = 'N', cficnfcfg = 'S'");
		tela = menu(7, "Separador");
		botoes(tela, SEPARACAO, false, null);
		botoes(tela, CONFERENCIA, true, "Conferir");
	}

	@Test
	public void botaoDeConfiguracaoDoMenuChegaAoConfigComASenhaDoAdministrador() throws Exception {
		configura("S", "S", "M");
		// An administrator user (level 'A') whose password 9876 is the one the settings password
		// screen accepts below.
		sql("insert into mxusucfi (cficususu, cficodusu, cfinususu, cfisnhusu, cfinivusu) values (1, 2, 'ADM', '9876', 'A')");
		MenuActivity tela = menu(7, "Separador");
		clica(tela, R.id.btMenuGarcom_Config);
		getSenhaCfg senha = abre(getSenhaCfg.class, proxima(tela));
		((EditText) senha.findViewById(R.id.editSenhaCfg)).setText("9876");
		clica(senha, R.id.btConfirmarCfg);

		Intent i = proxima(senha);
		assertEquals(Config.class.getName(), i.getComponent().getClassName());
		assertTrue(senha.isFinishing());
	}

	@Test
	public void somDoMenuLiberaOPlayerAoTerminar() {
		ShadowMediaPlayer[] aSom = new ShadowMediaPlayer[1];
		// The create listener captures the shadow of the MediaPlayer that TocaSom builds.
		ShadowMediaPlayer.setCreateListener((mp, som) -> aSom[0] = som);
		MenuActivity.TocaSom(RuntimeEnvironment.getApplication(), R.raw.error);
		// Advancing the main looper by one second lets playback finish, after which the player
		// must be in END, which means released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, aSom[0].getState());
	}
}
