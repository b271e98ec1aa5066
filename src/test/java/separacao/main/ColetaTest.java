/*
 * Drives the separation of a lot seeded by ApoioTeste.lote. ListaOS lists the lot and
 * Confirma_Os_Coleta decides whether it may be collected. SeparacaoActivity copies the items into
 * the device's mxsepcfi and marks the lot started on the server. SeparaItemActivity records a
 * quantity, and concluding passes through getVolumes and getReferencia before the lot's status
 * changes. Screens are walked through Robolectric, and results of screens started for a result are
 * handed back by hand. Rows are then checked on both the server (valor) and the device (local).
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class ColetaTest extends ApoioTeste {

	/** Main menu, Separação, the lot tapped in the list. */
	private ListaOS tocaLote() throws Exception {
		// The menu is opened as rep 7, the same code lote gives the lot's separator and checker.
		configura("S", "S", "M");
		MenuActivity m = menu(7, "Separador");
		clica(m, R.id.btMenuColeta);
		ListaOS l = abre(ListaOS.class, proxima(m));
		ListView g = (ListView) l.findViewById(R.id.grOS);
		// Position 0 is the only lot lote creates.
		g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
		espera();
		return l;
	}

	/** The lot's screen as ListaOS opens it. */
	private Confirma_Os_Coleta confirma() throws Exception {
		return abre(Confirma_Os_Coleta.class, proxima(tocaLote()));
	}

	private SeparacaoActivity separacao() throws Exception {
		Confirma_Os_Coleta c = confirma();
		clica(c, R.id.confColetaColetar);
		// proxima takes the intent, then ultima empties the for-result record of the same start so
		// a later ultima on this screen sees only newer starts.
		Intent i = proxima(c);
		ultima(c);
		return abre(SeparacaoActivity.class, i);
	}

	/** The last screen started for a result (Robolectric gives the newest first; older ones are dropped). */
	private IntentForResult ultima(Activity a) {
		// Keeps the first entry, then loops with an empty body until the queue is empty,
		// discarding the rest.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		while (shadowOf(a).getNextStartedActivityForResult() != null);
		return r;
	}

	/** The row of the list whose product is cPro. */
	private View item(Activity a, int nLista, int nIdPro, String cPro) {
		ListView g = (ListView) a.findViewById(nLista);
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			// A row is built by the adapter for each position and matched on the product text
			// shown in it.
			View v = g.getAdapter().getView(i, null, g);
			if (texto(v, nIdPro).equals(cPro)) return v;
		}
		throw new AssertionError("sem linha " + cPro);
	}

	private void toca(SeparacaoActivity s, String cPro) {
		ListView g = (ListView) s.findViewById(R.id.grMainItens);
		g.performItemClick(item(s, R.id.grMainItens, R.id.listPRO, cPro), 0, 0);
		espera();
	}

	/** The host hands the result of the screen started for a result back to the activity. */
	private void devolve(Activity a, IntentForResult i, int nResultado, Intent dados) {
		// receiveResult matches the intent to its pending request and calls onActivityResult with
		// that request's code; espera then runs whatever it posted.
		shadowOf(a).receiveResult(i.intent, nResultado, dados);
		espera();
	}

	@Test
	public void confirmaLoteExigeObservacoesVistas() throws Exception {
		lote("D", 7);
		sql("update mxpetcfi set cfiob1pet = 'Entregar pela manhã'");
		Confirma_Os_Coleta c = confirma();

		View v = item(c, R.id.confereListaPed, R.id.listaPedidosCODPED, "Reserva 30");
		// 13 matches both the 3 + 10 units of the two items and the lot's cfiqtpbse; nothing is
		// separated yet.
		assertEquals("13", texto(v, R.id.listaPedidosQTD));
		assertEquals("0", texto(v, R.id.listaPedidosQTS));
		assertEquals(View.VISIBLE, c.findViewById(R.id.pnOBSPET).getVisibility());
		assertTrue(((TextView) c.findViewById(R.id.edOBSPET)).getText().toString().contains("Entregar pela manhã"));

		clica(c, R.id.confColetaColetar);
		assertTrue(mensagem().contains("Verifique as observações da entrega."));
		assertNull(proxima(c));

		clica(c, R.id.cbOBSPET);
		clica(c, R.id.confColetaColetar);
		// Read with ultima because the lot screen starts SeparacaoActivity for a result.
		IntentForResult i = ultima(c);
		assertEquals(SeparacaoActivity.class.getName(), i.intent.getComponent().getClassName());
	}

	@Test
	public void loteJaSeparadoNaoAbreSeparacao() throws Exception {
		lote("D", 7);
		ListaOS l = tocaLote();
		// the list holds the lot as separated (ListaOS's label for status C)
		MenuActivity.csmobile.executeSQL("update mxbsecfi set cfistabse = 'Separado'");
		Confirma_Os_Coleta c = abre(Confirma_Os_Coleta.class, proxima(l));
		// The server still has the lot in status 'D', so the refusal comes from the device's copy
		// of the lot.
		clica(c, R.id.confColetaColetar);
		assertTrue(mensagem().contains("Este pedido já foi coletado."));
		assertNull(proxima(c));
	}

	@Test
	public void separaLoteCopiandoItensParaOAparelho() throws Exception {
		lote("D", 7);
		SeparacaoActivity s = separacao();

		// One device row per ordered item.
		assertEquals("2", local("select count(*) from mxsepcfi"));
		// For Porca: quantity 10, box barcode 1789002, 4 per box, location B-02, delivery 20,
		// order 30, lot 10 and 0 separated.
		assertEquals("10|1789002|4|B-02|20|30|10|0", local("select cfiqtdsep || '|' || cfibpcsep || '|' || cfipctsep || '|' || cfilocsep || '|' "
				+ "|| cfipetsep || '|' || cfipedsep || '|' || cfibsepet || '|' || cfiqtssep from mxsepcfi where cfiprosep = '00002.001'"));
		// The lot code stays in the device's settings while the separation is open; concluding
		// puts it back to 0.
		assertEquals("10", local("select cfinoscfg from mxcfgcfi"));
		// On the server the lot moves from 'D' to 'E', with today as start date and a start time
		// filled in.
		assertEquals("E|true|true", valor("select cfistabse || '|' || (cfidinbse = current_date) || '|' || (cfihinbse <> '') from mxbsecfi"));
		// Movement row 1 of delivery 20 records the separation stage.
		assertEquals("1|3 - Pedido em separação|Lote", valor("select cficodmpe || '|' || cficplmpe || '|' || cfistampe from mxmpecfi where cfipetmpe = 20"));
		assertEquals("Itens separados: 0 / 2", ((TextView) s.findViewById(R.id.lbSta2)).getText().toString());

		toca(s, "00002.001");
		Intent i = proxima(s);
		assertEquals(SeparaItemActivity.class.getName(), i.getComponent().getClassName());
		// Nothing has been read yet: QTSSEP is "0/" and CODBAR is empty.
		assertEquals("00002.001|Porca|CX|10|0/|", i.getStringExtra("PROITE") + "|" + i.getStringExtra("DESITE") + "|" + i.getStringExtra("EMBITE")
				+ "|" + i.getStringExtra("QTDSEP") + "|" + i.getStringExtra("QTSSEP") + "|" + i.getStringExtra("CODBAR"));

		// long press: the server's current stock
		sql("update mxliscfi set cfiestlis = 42 where cficodlis = '00002.001'");
		View v = item(s, R.id.grMainItens, R.id.listPRO, "00002.001");
		ListView g = (ListView) s.findViewById(R.id.grMainItens);
		// The long-click listener is called directly with the found row, and the stock it reads is
		// written into that same view.
		g.getOnItemLongClickListener().onItemLongClick(g, v, 1, 0);
		// The 42 set on the server comes back with three decimals.
		assertEquals("42.000", texto(v, R.id.listEST));
		assertTrue(texto(v, R.id.listEST2).startsWith(" em "));
	}

	@Test
	public void concluiLoteSeparado() throws Exception {
		lote("D", 7);
		SeparacaoActivity s = separacao();

		// With nothing separated, concluding is refused and no screen is started.
		clica(s, R.id.coletaBtConcluir);
		assertTrue(mensagem().contains("Ainda não foram separados todos os produtos deste pedido."));
		assertNull(proxima(s));

		// both items separated, as the item screen leaves them
		MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiqtssep = cfiqtdsep");
		sql("update mxipecfi set cfiqtdipe = cfiqtpipe");
		clica(s, R.id.coletaBtConcluir);
		// getVolumes is started for a result with request code 88; devolve hands its result back.
		IntentForResult iVol = ultima(s);
		assertEquals(getVolumes.class.getName(), iVol.intent.getComponent().getClassName());
		assertEquals(88, iVol.requestCode);
		getVolumes vol = abre(getVolumes.class, iVol.intent);
		clica(vol, R.id.volumesConfirmar);
		devolve(s, iVol, shadowOf(vol).getResultCode(), shadowOf(vol).getResultIntent());
		// No count is typed, and the value getVolumes confirms reaches the delivery's cfiqtspet as
		// 6.
		assertEquals("6", valor("select cfiqtspet from mxpetcfi"));

		IntentForResult iRef = ultima(s);
		assertEquals(getReferencia.class.getName(), iRef.intent.getComponent().getClassName());
		// getReferencia follows with request code 999; confirming it with an empty location is
		// refused with a prompt.
		assertEquals(999, iRef.requestCode);
		getReferencia ref = abre(getReferencia.class, iRef.intent);
		clica(ref, R.id.prismaConfirmar);
		assertTrue(mensagem().contains("Informe a localização."));
		((EditText) ref.findViewById(R.id.editReferencia)).setText("Doca 3");
		clica(ref, R.id.prismaConfirmar);
		devolve(s, iRef, shadowOf(ref).getResultCode(), shadowOf(ref).getResultIntent());

		// Lot concluded: status 'C', finish date today and a finish time filled in.
		assertEquals("C|true|true", valor("select cfistabse || '|' || (cfidfibse = current_date) || '|' || (cfihfibse <> '') from mxbsecfi"));
		assertEquals("Doca 3", valor("select cfirprpet from mxpetcfi"));
		// The newest movement row moves delivery 20 to the conference stage.
		assertEquals("4 - Pedido em conferência", valor("select cficplmpe from mxmpecfi where cfipetmpe = 20 order by cficodmpe desc"));
		// Concluding clears the device's working rows and resets the lot code in its settings.
		assertEquals("0", local("select count(*) from mxsepcfi"));
		assertEquals("0", local("select cfinoscfg from mxcfgcfi"));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
	}

	@Test
	public void concluiLoteComTodasAsEntregasCanceladas() throws Exception {
		lote("D", 7);
		SeparacaoActivity s = separacao();

		// the delivery is cancelled on the server: tapping an item marks it cancelled on the device
		sql("update mxpetcfi set cfistapet = 'Cance'");
		toca(s, "00001.001");
		assertTrue(mensagem().contains("Um pedido de entrega deste item foi cancelado."));
		assertNull(proxima(s));
		// Parafuso's whole 3 units are marked cancelled on the device.
		assertEquals("3", local("select cficansep from mxsepcfi where cfiprosep = '00001.001'"));

		clica(s, R.id.coletaBtConcluir);
		// Concluding with cancelled items asks for confirmation instead of refusing.
		assertTrue(mensagem().contains("Existem itens cancelados que devem ser devolvidos, confirma a conclusão da coleta ?"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button was pressed above; espera runs what it started.
		espera();
		IntentForResult iVol = ultima(s);
		assertEquals(getVolumes.class.getName(), iVol.intent.getComponent().getClassName());
		// Plain result intents stand in for the real screens here; only REFERENCIA is read from
		// the second.
		devolve(s, iVol, Activity.RESULT_OK, new Intent());
		IntentForResult iRef = ultima(s);
		devolve(s, iRef, Activity.RESULT_OK, new Intent().putExtra("REFERENCIA", "Doca 1"));

		// With every delivery cancelled the lot ends 'I' rather than 'C', and the location is not
		// written to the delivery.
		assertEquals("I", valor("select cfistabse from mxbsecfi"));
		assertEquals("4 - Pedido em conferência", valor("select cficplmpe from mxmpecfi where cfipetmpe = 20 order by cficodmpe desc"));
		assertNull(valor("select cfirprpet from mxpetcfi"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void avisaQuandoOsItensNaoChegam() throws Exception {
		lote("D", 7);
		Confirma_Os_Coleta c = confirma();
		clica(c, R.id.confColetaColetar);
		MenuActivity.service.cDB = "cs_nenhum";	// the store's database does not answer
		// The database name is changed on the shared service after the lot screen passed, so only
		// the item download on opening separation fails.
		abre(SeparacaoActivity.class, ultima(c).intent);
		assertTrue(mensagem().contains("Falha na comunicação com o banco de dados."));
	}

	@Test
	public void concluiLoteSemItens() throws Exception {
		lote("D", 7);
		sql("delete from mxipecfi");
		SeparacaoActivity s = separacao();
		clica(s, R.id.coletaBtConcluir);
		// ultima returns the latest screen started for a result: getVolumes first, then
		// getReferencia.
		devolve(s, ultima(s), Activity.RESULT_OK, new Intent());
		devolve(s, ultima(s), Activity.RESULT_OK, new Intent().putExtra("REFERENCIA", "Doca 1"));
		assertEquals("C", valor("select cfistabse from mxbsecfi"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void separaItemComApostrofoNaDescricao() throws Exception {
		lote("D", 7);
		// The doubled quote is SQL for one apostrophe, giving the description Porca d'Ouro.
		sql("update mxipecfi set cfidesipe = 'Porca d''Ouro' where cfiproipe = '00002.001'");
		SeparacaoActivity s = separacao();
		toca(s, "00002.001");
		SeparaItemActivity si = abre(SeparaItemActivity.class, proxima(s));
		((EditText) si.findViewById(R.id.separaitemSEP)).setText("4");
		clica(si, R.id.separaitemOK);
		assertTrue(si.isFinishing());
		// The 4 units reach both the server row and the device row found by the apostrophe
		// description.
		assertEquals("4", valor("select cfiqtdipe from mxipecfi where cfiproipe = '00002.001'"));
		assertEquals("4", local("select cfiqtssep from mxsepcfi where cfidessep = 'Porca d''Ouro'"));
	}

	@Test
	public void mostraImagensDosProdutos() throws Exception {
		lote("D", 7);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3-pixel-wide PNG, so its width identifies it after decoding.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		sql("insert into mximacfi (cficodima, cfiseqima, cfidirima, cfibinima) values ('00001.001', 1, '', ?)", png.toByteArray());
		SeparacaoActivity s = separacao();

		// Opening separation copies the server's image blob into the device's mximacfi byte for
		// byte.
		Cursor c = MenuActivity.csmobile.executeQuery("select cficodima, cfibinima from mximacfi");
		assertEquals(1, c.getCount());
		assertEquals("00001.001", c.getString(0));
		assertTrue(Arrays.equals(png.toByteArray(), c.getBlob(1)));

		ImageView im = (ImageView) item(s, R.id.grMainItens, R.id.listPRO, "00001.001").findViewById(R.id.listImgPro);
		assertEquals(3, ((BitmapDrawable) im.getDrawable()).getBitmap().getWidth());
		im = (ImageView) item(s, R.id.grMainItens, R.id.listPRO, "00002.001").findViewById(R.id.listImgPro);
		// Porca has no image, so its row shows the drawable indisponivel2.
		assertEquals(R.drawable.indisponivel2, shadowOf(im.getDrawable()).getCreatedFromResId());

		toca(s, "00001.001");
		SeparaItemActivity si = abre(SeparaItemActivity.class, proxima(s));
		im = (ImageView) si.findViewById(R.id.separaItemImg);
		// The item screen shows the same decoded image.
		assertEquals(3, ((BitmapDrawable) im.getDrawable()).getBitmap().getWidth());
	}
}
