/*
 * Checks three screens that are opened directly by an intent carrying one extra.
 * Conferencia_Detalhes must list only the mxcnfcfi rows of the order named in CODPED. mxConfirma
 * must show the MSG text and close from either button. SeparaItem_volumes_Activity must show the
 * volume count of the order. Each test first calls configura and logs in through menu before it
 * opens a screen.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Screens nothing in the app starts, opened by an intent with their extras. */
public class TelasAvulsasTest extends ApoioTeste {

	/**
	 * Builds an explicit intent to the given screen with a single string extra, which is all each
	 * caller here needs.
	 */
	private static Intent intent(Class<?> cClasse, String cExtra, String cValor) {
		return new Intent(RuntimeEnvironment.getApplication(), cClasse).putExtra(cExtra, cValor);
	}

	@Test
	public void conferenciaDetalhesMostraOsItensDaEntrega() {
		configura("S", "S", "L");
		menu(7, "Conferente");
		String cIns = "insert into mxcnfcfi (cfipedsep, cfiprosep, cfidessep, cfiembsep, cfiqtdsep, cficnfsep) values (?, ?, ?, ?, ?, ?)";
		// Orders 30 and 31 both get rows, so the count of 2 below shows that only order 30's rows
		// are listed.
		MenuActivity.csmobile.executeSQL_Prep(cIns, new Object[] {30, "00001.001", "Parafuso", "UN", 3, 2});
		MenuActivity.csmobile.executeSQL_Prep(cIns, new Object[] {30, "00002.001", "Porca", "CX", 10, 0});
		MenuActivity.csmobile.executeSQL_Prep(cIns, new Object[] {31, "00003.001", "Arruela", "UN", 2, 0});

		Conferencia_Detalhes tela = abre(Conferencia_Detalhes.class, intent(Conferencia_Detalhes.class, "CODPED", "30"));
		assertEquals("Pedido 30", texto(tela, R.id.confDetalhesPedido));
		ListView l = tela.findViewById(R.id.grDetalhes);
		assertEquals(2, l.getAdapter().getCount());
		assertEquals("Parafuso UN\nCódigo 00001.001\nQuantidade 3\nSeparado 2\n", textos(l.getAdapter().getView(0, null, l)));
		// This row has cficnfsep 0, and it is expected without any Separado line.
		assertEquals("Porca CX\nCódigo 00002.001\nQuantidade 10\n", textos(l.getAdapter().getView(1, null, l)));
	}

	@Test
	public void mxConfirmaMostraAMensagemEFechaPelosDoisBotoes() {
		// A fresh screen opens on each pass because the previous one has already finished.
		for (int nBotao : new int[] {R.id.confirma2Confirmar, R.id.confirma2Cancelar}) {
			mxConfirma tela = abre(mxConfirma.class, intent(mxConfirma.class, "MSG", "Confirma a exclusão ?"));
			assertEquals("Confirma a exclusão ?", texto(tela, R.id.confirma2Msg));
			clica(tela, nBotao);
			assertTrue(tela.isFinishing());
			// Both buttons are expected to give RESULT_CANCELED, so this test tells them apart
			// only by their id.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(tela).getResultCode());
		}
	}

	@Test
	public void volumesDaEntregaSemAsCanceladas() throws Exception {
		// Two volume rows of lot 10 for order 30 hold 4 and 9 units. Since "Volumes: 4" is
		// expected, only the Lote row counts and the Cance row is left out.
		sql("insert into mxpetcfi (cficodpet, cfibsepet, cfipedpet, cfistapet, cfiqtdpet) values (20, 10, 30, 'Lote', 4), (21, 10, 30, 'Cance', 9)");
		mxBD bd = configura("S", "S", "L");
		for (String cTip : new String[] {"L", "M"}) {
			// The same checks run with cfitipcfg set first to L and then to M.
			bd.executeSQL("update mxcfgcfi set cfitipcfg = '" + cTip + "'");
			menu(7, "Conferente");
			// The CODPED extra carries "Reserva 30" rather than a bare number.
			SeparaItem_volumes_Activity tela = abre(SeparaItem_volumes_Activity.class, intent(SeparaItem_volumes_Activity.class, "CODPED", "Reserva 30"));
			assertEquals("Volumes: 4", texto(tela, R.id.separaitemQTD));
			// no product is read here: + and − on the empty field, then OK, change nothing
			clica(tela, R.id.separaitemAdd);
			clica(tela, R.id.separaitemSub);
			// With no product read, entering 2 and pressing OK must leave the screen open.
			tela.edSEP.setText("2");
			clica(tela, R.id.separaitemOK);
			assertEquals(false, tela.isFinishing());
		}
	}
}
