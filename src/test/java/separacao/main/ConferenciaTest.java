/*
 * Exercises the conference of a lot whose separation is finished. separado seeds the lot, and
 * abreLote reaches it through the menu and ListaOS. Barcodes read in Confirma_Os_Coleta or
 * quantities entered item by item in Consulta_Pedido then add to the conferred counts. Every
 * reading is checked in three places: the item's cfiqtcipe and the lot's cfiqtcbse on the server,
 * and cficnfsep in the device's mxcnfcfi. Concluding goes through getVolumes and then sets the
 * delivery, item and lot statuses and appends movement rows.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * A lot in status C, conferred by reading barcodes in Confirma_Os_Coleta, or
 * delivery by delivery in Consulta_Pedido with SeparaItemActivity.
 */
public class ConferenciaTest extends ApoioTeste {

	/** A lot whose separation is finished, as SeparacaoActivity leaves it; separator 7 is user "Ana". */
	private void separado() throws Exception {
		// Each item's separated quantity equals its ordered one, and the lot total is 3 + 10 = 13.
		lote("C", 7);
		sql("update mxipecfi set cfiqtdipe = cfiqtpipe, cfistaipe = 'N', cfidseipe = current_date, cfihseipe = '09:00:00'");
		sql("update mxbsecfi set cfiqtdbse = 13");
		sql("insert into mxusucfi (cficususu, cficodusu, cfinususu) values (7, 7, 'Ana')");
	}

	/** An item conferred on an earlier day. */
	private void conferido(String cPro, int nQtd) throws Exception {
		// Stamps the item with yesterday's date and adds the same quantity to the lot total,
		// keeping the item sum and the lot total level.
		sql("update mxipecfi set cfiqtcipe = ?, cfidtcipe = current_date - 1, cfihrcipe = '10:00:00' where cfiproipe = ?", nQtd, cPro);
		sql("update mxbsecfi set cfiqtcbse = cfiqtcbse + ?", nQtd);
	}

	/** Main menu, Conferência, tap on the lot in ListaOS: the screen ListaOS opens. */
	private Confirma_Os_Coleta abreLote() {
		configura("S", "S", "A").executeSQL("update mxcfgcfi set cfiecscfg = 'S'");
		MenuActivity menu = menu(7, "Conferente");
		clica(menu, R.id.btMenuConferencia);
		ListaOS lista = abre(ListaOS.class, proxima(menu));
		// The row is picked by any of its texts containing "20".
		toca((ListView) lista.findViewById(R.id.grOS), "20");
		return abre(Confirma_Os_Coleta.class, proxima(lista));
	}

	private void toca(ListView l, String cTexto) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			// The real position and adapter id are passed with the row's view.
			if (textos(v).contains(cTexto)) {
				l.performItemClick(v, i, l.getAdapter().getItemId(i));
				espera();
				return;
			}
		}
		// Fails the test when no row shows the text.
		fail("Nenhuma linha com " + cTexto);
	}

	/** The texts of every row of a list, as its adapter binds them. */
	private static String linhas(ListView l) {
		StringBuilder s = new StringBuilder();
		// Each row's texts are flattened in order, one per line, so a whole list compares as one
		// string.
		for (int i = 0; i < l.getAdapter().getCount(); i++) s.append(textos(l.getAdapter().getView(i, null, l)));
		return s.toString();
	}

	private void le(Confirma_Os_Coleta tela, String cCodBar) {
		EditText ed = tela.findViewById(R.id.conferenciaCODBAR);
		ed.setText(cCodBar);
		// IME_ACTION_DONE plays the Enter that ends a read; espera lets the editor listener finish
		// its work.
		ed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		espera();
	}

	@Test
	public void confereLotePeloCodigoDeBarrasEReinicia() throws Exception {
		separado();
		conferido("00001.001", 3);
		conferido("00002.001", 6);
		Confirma_Os_Coleta tela = abreLote();

		// Opening the lot puts it in conference on the server: cfistcbse becomes 'E'.
		assertEquals("E", valor("select cfistcbse from mxbsecfi where cficodbse = 10"));
		assertEquals("Entrega 20    Data " + valor("select to_char(current_date, 'dd/mm/YYYY')"), texto(tela, R.id.confColetaHeaderIniLinha1));
		// Separator 7 is shown by the name in mxusucfi.
		assertEquals("Separado por Ana", texto(tela, R.id.confColetaHeaderIniLinha2));
		assertEquals("Cliente Um", texto(tela, R.id.confColetaHeaderIniLinha4));
		ListView grPed = tela.findViewById(R.id.confereListaPed);
		// 9 conferred is 3 + 6 from the two conferido calls.
		assertEquals("Reserva 30\nCentro\nItens\n13\nConferido\n9\nDivergência\n", linhas(grPed));

		toca(grPed, "Reserva 30");
		Intent consulta = proxima(tela);
		assertEquals(Consulta_Pedido.class.getName(), consulta.getComponent().getClassName());
		// The tap also leaves the order's label in the static cPedSel.
		assertEquals("Reserva 30", Confirma_Os_Coleta.cPedSel);

		// An Enter with nothing read confers nothing.
		le(tela, "");
		// Porca still holds the 6 from conferido.
		assertEquals("6", valor("select cfiqtcipe from mxipecfi where cfiproipe = '00002.001'"));
		// The box barcode counts its 4 units: the delivery is complete and its volumes are asked for.
		le(tela, "1789002");
		// 6 + 4 = 10 reaches Porca's ordered 10, and the lot total goes from 9 + 4 to 13.
		assertEquals("10", valor("select cfiqtcipe from mxipecfi where cfiproipe = '00002.001'"));
		assertEquals("13", valor("select cfiqtcbse from mxbsecfi"));
		assertEquals("10", local("select cficnfsep from mxcnfcfi where cfiprosep = '00002.001'"));
		assertEquals("00002.001", texto(tela, R.id.confColetaCODPRO));
		assertEquals("10", texto(tela, R.id.confColetaCNFPRO));
		Intent volumes = proxima(tela);
		assertEquals(getVolumes.class.getName(), volumes.getComponent().getClassName());
		// getVolumes gets the lot code 10 as "ped" and "C" as "tip".
		assertEquals("10", volumes.getStringExtra("ped"));
		assertEquals("C", volumes.getStringExtra("tip"));

		// Restart undoes every conferred quantity on server and device, puts the lot back to 'D'
		// with total 0, and closes the screen.
		clica(tela, R.id.confReiniciar);
		assertEquals("D 0", valor("select cfistcbse || ' ' || cfiqtcbse from mxbsecfi"));
		assertEquals("0", valor("select sum(cfiqtcipe) from mxipecfi"));
		assertEquals("0", local("select count(*) from mxcnfcfi"));
		assertTrue(tela.isFinishing());
	}

	@Test
	public void leiturasErradasNaoConferem() throws Exception {
		separado();
		conferido("00001.001", 3);
		conferido("00002.001", 8);
		// A second delivery 21 of order 31 in the same lot holds Arruela, 2 units already
		// separated.
		sql("insert into mxpetcfi (cficodpet, cfibsepet, cfipedpet, cficlipet, cfifanpet, cfistapet, cfist2pet, cfireppet) "
				+ "values (21, 10, 31, 50, 'Cliente Um', 'Lote', 'Lote', 7)");
		sql("insert into mxliscfi values ('00003.001', 'Arruela', 'UN', '789003', '', '', 0, 0, 100, 'N')");
		sql("insert into mxipecfi (cfipetipe, cfiproipe, cfidesipe, cfiembipe, cficoripe, cfitesipe, cfiqtpipe, cfiqtdipe) "
				+ "values (21, '00003.001', 'Arruela', 'UN', '', 'T1', 2, 2)");
		Confirma_Os_Coleta tela = abreLote();

		// A barcode of no item in the lot.
		le(tela, "999");
		assertTrue(mensagem().contains("Este produto não consta neste pedido."));
		// Parafuso is at 3 of 3, and the screen still shows it with its 3.
		le(tela, "789001");
		assertTrue(mensagem().contains("Produto já conferido na sua totalidade."));
		assertEquals("3", texto(tela, R.id.confColetaCNFPRO));
		// The box barcode counts 4 units; 2 of Porca are left.
		le(tela, "1789002");
		assertTrue(mensagem().contains("Quantidade acima do esperado."));
		// Arruela's delivery is cancelled only on the server, after the screen has opened.
		sql("update mxpetcfi set cfistapet = 'Cance' where cficodpet = 21");
		le(tela, "789003");
		assertTrue(mensagem().contains("Pedido de entrega cancelado."));

		// Totals stay at 3 + 8 = 11: none of the four readings counted.
		assertEquals("11", valor("select sum(cfiqtcipe) from mxipecfi"));
		assertEquals("11", valor("select cfiqtcbse from mxbsecfi"));
		assertEquals("11", local("select sum(cficnfsep) from mxcnfcfi"));

		// The server refuses the update (the lot's count would leave the integer range): the error is shown.
		sql("update mxbsecfi set cfiqtcbse = 2147483647");
		// 789002 would add 1 to Porca (8 to 9), but 2147483647 + 1 leaves the integer range;
		// neither the item nor the device row keeps the unit.
		le(tela, "789002");
		assertTrue(mensagem().contains("integer out of range"));
		assertEquals("11", valor("select sum(cfiqtcipe) from mxipecfi"));
		assertEquals("11", local("select sum(cficnfsep) from mxcnfcfi"));
	}

	@Test
	public void refazerUltimaDesfazOItemConferidoPorUltimo() throws Exception {
		separado();
		conferido("00001.001", 3);
		Confirma_Os_Coleta tela = abreLote();
		// Box read: Porca 0 + 4, lot total 3 + 4 = 7.
		le(tela, "1789002");
		assertEquals("7", valor("select cfiqtcbse from mxbsecfi"));
		// A unit barcode counts one.
		le(tela, "789002");
		assertEquals("8", valor("select cfiqtcbse from mxbsecfi"));

		// Undo takes Porca back to 0, removing both of its readings (4 + 1 = 5), while Parafuso's
		// 3 from an earlier day stays: 8 - 5 = 3.
		clica(tela, R.id.confRefazerUltima);
		assertEquals("0", valor("select cfiqtcipe from mxipecfi where cfiproipe = '00002.001'"));
		assertEquals("3", valor("select cfiqtcipe from mxipecfi where cfiproipe = '00001.001'"));
		assertEquals("3", valor("select cfiqtcbse from mxbsecfi"));
		assertEquals("0", local("select cficnfsep from mxcnfcfi where cfiprosep = '00002.001'"));
		assertEquals("00002.001", texto(tela, R.id.confColetaCODPRO));
		assertEquals("0", texto(tela, R.id.confColetaCNFPRO));
	}

	/**
	 * Intent of the last item screen opened; confere hands the result back with it.
	 */
	private Intent iItem;

	/** Taps an item of the delivery: the SeparaItemActivity it opens. */
	private SeparaItemActivity item(Consulta_Pedido cp, String cDes) {
		toca((ListView) cp.findViewById(R.id.consultaPedItens), cDes);
		iItem = proxima(cp);
		return abre(SeparaItemActivity.class, iItem);
	}

	/** Types the quantity and taps OK; the item screen closes and its caller gets the result. */
	private void confere(Consulta_Pedido cp, SeparaItemActivity si, String cQtd) {
		((EditText) si.findViewById(R.id.separaitemSEP)).setText(cQtd);
		clica(si, R.id.separaitemOK);
		assertTrue(si.isFinishing());
		// The caller is sent RESULT_CANCELED with no data, whatever the item screen set, and
		// espera lets its onActivityResult run.
		shadowOf(cp).receiveResult(iItem, Activity.RESULT_CANCELED, null);
		espera();
	}

	/**
	 * Confirms the latest dialog with its positive button.
	 */
	private void sim() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		espera();
	}

	private Consulta_Pedido iniciaConferencia() {
		Confirma_Os_Coleta tela = abreLote();
		// Coletar on a lot in conference starts Consulta_Pedido for its delivery.
		clica(tela, R.id.confColetaColetar);
		return abre(Consulta_Pedido.class, proxima(tela));
	}

	@Test
	public void confereEntregaItemAItemEConclui() throws Exception {
		separado();
		Consulta_Pedido cp = iniciaConferencia();
		assertEquals("30", texto(cp, R.id.consultaPedCOD));
		// Client code and trade name, then an empty location.
		assertEquals("50 - Cliente Um\nLocal ", texto(cp, R.id.consultaPedCLI));
		assertEquals(2, ((ListView) cp.findViewById(R.id.consultaPedItens)).getAdapter().getCount());
		clica(cp, R.id.confBtConcluir);
		// Concluding is refused while items are unconferred.
		assertTrue(mensagem().contains("Ainda não foram conferidos todos produtos deste pedido."));

		SeparaItemActivity si = item(cp, "Parafuso");
		// Order 30 goes to the item screen as CODPED.
		assertEquals("30", iItem.getStringExtra("CODPED"));
		assertEquals("Vendido: 3", texto(si, R.id.separaitemQTD));
		confere(cp, si, "3");
		assertEquals("3", valor("select cfiqtcipe from mxipecfi where cfiproipe = '00001.001'"));
		// Lot total 3, checker 7 and status 'E'.
		assertEquals("3 7 E", valor("select cfiqtcbse || ' ' || cficonbse || ' ' || cfistcbse from mxbsecfi"));
		assertEquals("3", local("select cficnfsep from mxcnfcfi where cfiprosep = '00001.001'"));

		// Porca: 8 of 10 found, the rest unavailable.
		si = item(cp, "Porca");
		// Marking the item unavailable asks for confirmation first.
		clica(si, R.id.separaitemCbIndisponivel);
		assertTrue(mensagem().contains("Este item está indisponível ?"));
		sim();
		confere(cp, si, "8");
		assertEquals("8", valor("select cfiqtcipe from mxipecfi where cfiproipe = '00002.001'"));
		// The device row keeps 8 found and cfiindsep 'S'.
		assertEquals("8 S", local("select cficnfsep || ' ' || cfiindsep from mxcnfcfi where cfiprosep = '00002.001'"));
		// Ordered over conferred: 10 ordered, 8 found.
		assertTrue(linhas(cp.findViewById(R.id.consultaPedItens)).contains("Quantidade 10/8"));

		clica(cp, R.id.confBtConcluir);
		assertTrue(mensagem().contains("Confirma a conclusão desta conferência ?"));
		sim();
		Intent vol = proxima(cp);
		assertEquals("10", vol.getStringExtra("ped"));
		assertEquals("C", vol.getStringExtra("tip"));
		getVolumes gv = abre(getVolumes.class, vol);
		// getVolumes opens with 5 already in its field.
		assertEquals("5", ((EditText) gv.findViewById(R.id.editVolumes)).getText().toString());
		clica(gv, R.id.volumesConfirmar);
		shadowOf(cp).receiveResult(vol, shadowOf(gv).getResultCode(), shadowOf(gv).getResultIntent());
		espera();

		// Delivery ends with statuses 'SepaP' and 'Confe' and 5 volumes.
		assertEquals("SepaP Confe 5", valor("select cfistapet || ' ' || cfist2pet || ' ' || cfiqtspet from mxpetcfi"));
		// Every item row ends with status 'Separ'.
		assertEquals("Separ", valor("select string_agg(distinct cfistaipe, ',') from mxipecfi"));
		// Lot 'C', total 3 + 8 = 11, with a conference finish date.
		assertEquals("C 11 true", valor("select cfistcbse || ' ' || cfiqtcbse || ' ' || (cfidfcbse is not null)::text from mxbsecfi"));
		// A movement row records the release for billing.
		assertEquals("SepaP", valor("select cfistampe from mxmpecfi where cfipetmpe = 20 and cficplmpe = '5 - Liberado para faturamento'"));
		assertTrue(cp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
	}

	@Test
	public void concluiSemNadaEncontradoDevolveAEntrega() throws Exception {
		separado();
		// Both items conferred as unavailable, none found: the delivery goes back to the store system.
		sql("update mxipecfi set cfihrcipe = '10:00:00'");
		// Movement row 1 already exists, so the new rows are numbered 2 and 3.
		sql("insert into mxmpecfi (cficodmpe, cficplmpe, cfipetmpe) values (1, '3 - Pedido em separação', 20)");
		Consulta_Pedido cp = iniciaConferencia();
		clica(cp, R.id.confBtConcluir);
		sim();
		Intent vol = proxima(cp);

		// A lot that the server no longer has in conference is not concluded.
		sql("update mxbsecfi set cfistcbse = null");
		// The status check happens when getVolumes' result arrives, after the confirmation.
		shadowOf(cp).receiveResult(vol, Activity.RESULT_OK, null);
		espera();
		assertTrue(mensagem().contains("Este pedido não está em conferência."));
		// The screen stays open, so the same result can be delivered again below.
		assertFalse(cp.isFinishing());

		sql("update mxbsecfi set cfistcbse = 'E'");
		shadowOf(cp).receiveResult(vol, Activity.RESULT_OK, null);
		espera();
		// With nothing found the delivery goes back to 'Digit'.
		assertEquals("Digit", valor("select cfistapet from mxpetcfi"));
		// Row 2 records the unavailable products and row 3 the release, ordered by sr_recno.
		assertEquals("1 3 - Pedido em separação, 2 Produto indisponível, 3 5 - Liberado para faturamento",
				valor("select string_agg(cficodmpe || ' ' || cficplmpe, ', ' order by sr_recno) from mxmpecfi"));
		assertTrue(cp.isFinishing());
	}

	@Test
	public void concluiComAEntregaCanceladaNoCaminho() throws Exception {
		separado();
		sql("update mxipecfi set cfihrcipe = '10:00:00'");
		Consulta_Pedido cp = iniciaConferencia();
		clica(cp, R.id.confBtConcluir);
		sim();
		// The delivery is cancelled on the server between the confirmation and getVolumes' result.
		sql("update mxpetcfi set cfistapet = 'Cance'");
		shadowOf(cp).receiveResult(proxima(cp), Activity.RESULT_OK, null);
		espera();
		// The lot still ends 'C' and the screen closes.
		assertEquals("C", valor("select cfistcbse from mxbsecfi"));
		assertTrue(cp.isFinishing());
	}

	@Test
	public void itemAcimaDoSeparadoRecomecarERefazerUltima() throws Exception {
		separado();
		Consulta_Pedido cp = iniciaConferencia();
		SeparaItemActivity si = item(cp, "Parafuso");
		clica(si, R.id.separaitemQrCode);
		// 789001 is Parafuso's barcode; the reading is refused as above the separated quantity,
		// and the lot total stays 0.
		shadowOf(si).receiveResult(proxima(si), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "789001/5"));
		espera();
		assertTrue(mensagem().contains("Quantidade acima do separado."));
		assertEquals("0", valor("select cfiqtcbse from mxbsecfi"));
		confere(cp, si, "2");
		assertEquals("2", valor("select cfiqtcipe from mxipecfi where cfiproipe = '00001.001'"));

		si = item(cp, "Parafuso");
		// Reset asks first, then takes item, lot and device row back to 0.
		clica(si, R.id.separaitemQrCodeReset);
		assertTrue(mensagem().contains("Deseja reiniciar a conferência deste produto ?"));
		sim();
		assertEquals("0 0", valor("select cfiqtcipe || ' ' || cfiqtcbse from mxipecfi, mxbsecfi where cfiproipe = '00001.001'"));
		assertEquals("0", local("select cficnfsep from mxcnfcfi where cfiprosep = '00001.001'"));
		confere(cp, si, "3");
		assertEquals("3 3", valor("select cfiqtcipe || ' ' || cfiqtcbse from mxipecfi, mxbsecfi where cfiproipe = '00001.001'"));

		// Undo on this screen removes Parafuso's 3, and its row shows 3 ordered over 0 conferred.
		clica(cp, R.id.consultaRefazerUltima);
		assertEquals("0 0", valor("select cfiqtcipe || ' ' || cfiqtcbse from mxipecfi, mxbsecfi where cfiproipe = '00001.001'"));
		assertEquals("0", local("select cficnfsep from mxcnfcfi where cfiprosep = '00001.001'"));
		assertTrue(linhas(cp.findViewById(R.id.consultaPedItens)).contains("Quantidade 3/0"));
	}
}
