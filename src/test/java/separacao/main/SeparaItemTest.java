/*
 * Robolectric tests for SeparaItemActivity, the screen where one product of a lot is separated.
 * separacao goes from login through the menu and ListaOS to the lot screen SeparacaoActivity,
 * using a settings type ('M' or the reader 'L') and an over-quantity margin flag. item then opens
 * one product from that screen. The tests type, tap, scan QR codes or read barcodes, then check
 * mxipecfi per product and mxbsecfi per lot through valor, and the device's mxsepcfi through
 * separado. alerta and botao answer the dialogs.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SeparaItemTest extends ApoioTeste {

	@Test
	public void separaItemDigitandoAQuantidade() throws Exception {
		SeparaItemActivity tela = item(separacao("M", "N"), "Parafuso");
		EditText edSep = tela.findViewById(R.id.separaitemSEP);
		clica(tela, R.id.separaitemAdd);
		clica(tela, R.id.separaitemAdd);
		// Add twice and Sub once: 0 + 1 + 1 - 1 = 1; Total then fills in the requested 3, and
		// Limpar sets 0.
		clica(tela, R.id.separaitemSub);
		assertEquals("1", edSep.getText().toString());
		clica(tela, R.id.separaitemTotal);
		assertEquals("3", edSep.getText().toString());
		clica(tela, R.id.separaitemLimpar);
		assertEquals("0", edSep.getText().toString());
		edSep.setText("");
		// Sub is tapped on an empty field before 2 is typed.
		clica(tela, R.id.separaitemSub);
		edSep.setText("2");
		assertEquals("Separado: 2", texto(tela, R.id.separaitemQTS));
		clica(tela, R.id.separaitemOK);

		assertTrue(tela.isFinishing());
		assertEquals("2", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00001.001'"));
		assertEquals("2", valor("select cfiqtdbse from mxbsecfi where cficodbse = 10"));
		// OK writes 2 to the product line and to the lot total, and records 2 on the device.
		assertEquals(2d, separado("00001.001"), 0);
	}

	@Test
	public void quantidadeAcimaDoSolicitadoSemMargem() throws Exception {
		SeparaItemActivity tela = item(separacao("M", "N"), "Porca");
		EditText edSep = tela.findViewById(R.id.separaitemSEP);
		edSep.setText("11");
		clica(tela, R.id.separaitemOK);
		// Porca's requested quantity is 10; without a margin ('N'), 11 is refused with no
		// Confirmar option and nothing is written.
		assertTrue(mensagem().contains("Quantidade acima do solicitado."));
		assertFalse(mensagem().contains("Confirmar"));
		assertFalse(tela.isFinishing());
		assertEquals("0", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00002.001'"));

		edSep.setText("10");
		clica(tela, R.id.separaitemOK);
		assertTrue(tela.isFinishing());
		assertEquals("10", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00002.001'"));
	}

	@Test
	public void quantidadeAcimaDoSolicitadoComMargem() throws Exception {
		SeparaItemActivity tela = item(separacao("M", "S"), "Porca");
		EditText edSep = tela.findViewById(R.id.separaitemSEP);
		edSep.setText("12");
		clica(tela, R.id.separaitemOK);
		assertTrue(mensagem().contains("Quantidade acima do solicitado."));
		assertTrue(mensagem().contains("Confirmar"));
		// With a margin ('S'), 12 is still above the limit, but the alert offers Confirmar; the
		// neutral button closes it without saving.
		botao(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("0", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00002.001'"));

		assertFalse(alerta().isShowing());
		edSep.setText("11");
		clica(tela, R.id.separaitemOK);
		assertFalse(alerta().isShowing());
		assertTrue(tela.isFinishing());
		// 11 is saved without any alert, so the margin allows 11 over the requested 10 but not 12.
		assertEquals("11", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00002.001'"));
		assertEquals(11d, separado("00002.001"), 0);
	}

	@Test
	public void itemIndisponivelMarcaSepaP() throws Exception {
		SeparaItemActivity tela = item(separacao("M", "N"), "Parafuso");
		clica(tela, R.id.separaitemCbIndisponivel);
		assertTrue(mensagem().contains("Este item está indisponível ?"));
		botao(DialogInterface.BUTTON_POSITIVE);
		clica(tela, R.id.separaitemOK);

		assertTrue(tela.isFinishing());
		// After the item is confirmed as unavailable, OK sets the line status to SepaP and
		// cfiindsep to 'S' on the device.
		assertEquals("SepaP", valor("select cfistaipe from mxipecfi where cfiproipe = '00001.001'"));
		assertEquals("S", MenuActivity.csmobile.mxGetString(
				MenuActivity.csmobile.executeQuery("select cfiindsep from mxsepcfi where cfiprosep = '00001.001'"), "cfiindsep"));
	}

	@Test
	public void qrCodeSeparaAQuantidadeLidaERecomecaColeta() throws Exception {
		SeparaItemActivity tela = item(separacao("L", "N"), "Parafuso");
		Intent scan = leQrCode(tela, "789001/2");
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
		assertFalse(tela.isFinishing());
		// The QR text is the barcode and the quantity separated by '/', so 2 is separated and the
		// screen stays open, short of the 3 requested.
		assertEquals("Separado: 2.0", texto(tela, R.id.separaitemQTS));
		assertEquals("2", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00001.001'"));
		assertEquals("2", valor("select cfiqtdbse from mxbsecfi where cficodbse = 10"));
		assertEquals(2d, separado("00001.001"), 0);

		// the store's database does not answer: the reset says so and changes nothing
		MenuActivity.service.cDB = "cs_nenhum";
		clica(tela, R.id.separaitemQrCodeReset);
		botao(DialogInterface.BUTTON_POSITIVE);
		assertTrue(mensagem().contains("<ERRO>"));
		assertEquals(2d, separado("00001.001"), 0);
		MenuActivity.service.cDB = "cs_loja";

		clica(tela, R.id.separaitemQrCodeReset);
		assertTrue(mensagem().contains("Deseja reiniciar a separação deste produto ?"));
		botao(DialogInterface.BUTTON_POSITIVE);
		espera();
		assertEquals("Separado: 0", texto(tela, R.id.separaitemQTS));
		assertEquals("0", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00001.001'"));
		assertEquals("0", valor("select cfiqtdbse from mxbsecfi where cficodbse = 10"));
		// A confirmed reset sets the product line, the lot total and the device sum to zero.
		assertEquals(0d, separado("00001.001"), 0);

		leQrCode(tela, "789001");	// no quantity in the code: ignored
		leQrCode(tela, "789002/1");
		// A code for a different barcode is refused and the quantity stays 0.
		assertTrue(mensagem().contains("Leitura não corresponde a este produto."));
		assertEquals("0", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00001.001'"));

		leQrCode(tela, "789001/3");
		// Reading all 3 completes the product and closes the screen.
		assertTrue(tela.isFinishing());
		assertEquals("3", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00001.001'"));
	}

	@Test
	public void leituraNoModoLeitorSeparaUmaUnidadeOuACaixa() throws Exception {
		SeparacaoActivity sep = separacao("L", "N");
		// A plain barcode read on the lot screen opens the item screen, which separates one unit
		// and closes at once.
		assertTrue(leCodigo(sep, "789001").isFinishing());
		assertEquals("1", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00001.001'"));
		assertEquals(1d, separado("00001.001"), 0);
		assertEquals("N", local("select cfiindsep from mxsepcfi where cfiprosep = '00001.001'"));

		assertTrue(leCodigo(sep, "1789002").isFinishing());
		assertEquals("4", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00002.001'"));
		// 789002 with a leading 1 separates 4 units at once, the box case in the test name, and
		// the lot total becomes 1 + 4 = 5.
		assertEquals("5", valor("select cfiqtdbse from mxbsecfi where cficodbse = 10"));
		assertEquals(4d, separado("00002.001"), 0);
	}

	@Test
	public void recomecarColetaZeraSoAEmbalagemEscolhida() throws Exception {
		SeparaItemActivity tela = item(separacao("L", "N"), "Parafuso");
		// A second packaging row 'CX' for the same product is added; the reset must leave its
		// quantity of 1 untouched.
		MenuActivity.csmobile.executeSQL("insert into mxsepcfi (cfiprosep, cfidessep, cfiembsep, cfiqtdsep, cfiqtssep) values ('00001.001', 'Parafuso', 'CX', 2, 1)");
		clica(tela, R.id.separaitemQrCodeReset);
		botao(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", local("select cfiqtssep from mxsepcfi where cfiprosep = '00001.001' and cfiembsep = 'CX'"));
	}

	/** Log in, Separação in the menu, tap lot 10 in ListaOS, then the lot screen Confirma_Os_Coleta opens. */
	private SeparacaoActivity separacao(String cTip, String cSqm) throws Exception {
		lote("D", 7);
		// The margin flag is written straight into the settings row held by the mxBD that
		// configura returns.
		configura("S", "S", cTip).executeSQL_Prep("update mxcfgcfi set cfisqmcfg = ?", new Object[] {cSqm});
		MenuActivity menu = menu(7, "Separador");
		clica(menu, R.id.btMenuColeta);
		ListaOS lista = abre(ListaOS.class, proxima(menu));
		ListView grOS = lista.findViewById(R.id.grOS);
		// The first laid-out row is lot 10, the lot that lote creates.
		grOS.performItemClick(grOS.getChildAt(0), 0, 0);
		espera();
		assertEquals(Confirma_Os_Coleta.class.getName(), proxima(lista).getComponent().getClassName());
		// The lot screen is opened directly with a new intent rather than through
		// Confirma_Os_Coleta.
		return abre(SeparacaoActivity.class, new Intent(lista, SeparacaoActivity.class));
	}

	private SeparaItemActivity item(SeparacaoActivity sep, String cDes) {
		ListView gr = sep.findViewById(R.id.grMainItens);
		int n = 0;
		// Adapter rows are walked one by one until a row's texts contain cDes.
		View linha = gr.getAdapter().getView(n, null, gr);
		while (!textos(linha).contains(cDes)) linha = gr.getAdapter().getView(++n, null, gr);
		gr.performItemClick(linha, n, 0);
		espera();
		return abre(SeparaItemActivity.class, proxima(sep));
	}

	private SeparaItemActivity leCodigo(SeparacaoActivity sep, String cCod) {
		EditText ed = sep.findViewById(R.id.edCodigoBarras);
		ed.setText(cCod);
		ed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		espera();
		Intent i = proxima(sep);
		// The lot screen passes the code it read to the item screen as CODBAR.
		assertEquals(cCod, i.getStringExtra("CODBAR"));
		return abre(SeparaItemActivity.class, i);
	}

	private Intent leQrCode(SeparaItemActivity tela, String cLido) {
		clica(tela, R.id.separaitemQrCode);
		// The scanner never runs: the scan intent that was started is answered with RESULT_OK and
		// SCAN_RESULT.
		Intent scan = shadowOf(tela).getNextStartedActivityForResult().intent;
		shadowOf(tela).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", cLido));
		espera();
		return scan;
	}

	/** The last alert shown, progress dialogs aside. */
	private static AlertDialog alerta() {
		List<Dialog> lista = ShadowDialog.getShownDialogs();
		// Searches from the newest shown dialog backwards, skipping ProgressDialogs, and returns
		// null if only those were shown.
		for (int i = lista.size() - 1; i >= 0; i--) {
			if (!(lista.get(i) instanceof ProgressDialog)) return (AlertDialog) lista.get(i);
		}
		return null;
	}

	private void botao(int nBotao) {
		alerta().getButton(nBotao).performClick();
		espera();
	}

	private static double separado(String cPro) {
		return MenuActivity.csmobile.mxGetDouble(
				MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as qts from mxsepcfi where cfiprosep = '" + cPro + "'"), "qts");
	}
}
