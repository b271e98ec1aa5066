/*
 * Robolectric tests for ListaOS, the lot list opened from the main menu's separation or checking
 * button. outroLote seeds lots in mxbsecfi and their deliveries in mxpetcfi. The tests then read
 * the rows the adapter builds, pull to refresh, and tap rows to check whether Confirma_Os_Coleta
 * opens and what status the lot gets. The last test covers the app version kept under
 * App_Separa/Versao and the refusal when the server holds a newer one.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ListaOSTest extends ApoioTeste {

	/** One more lot of separator nSep / checker nCon with its delivery nCod + 10. */
	private void outroLote(int nCod, int nSep, int nCon, String cSta, String cStc, int nQtd, int nQtc) throws Exception {
		// Store 1, supervisor 7, order 2 and planned quantity 10 are fixed; nQtd and nQtc are the
		// separated and checked amounts behind the row percentages.
		sql("insert into mxbsecfi (cficodbse, cfinljbse, cfidatbse, cfihorbse, cfisupbse, cfisepbse, cficonbse, cfiordbse, cfistabse, cfistcbse, "
				+ "cfiqtpbse, cfiqtdbse, cfiqtcbse) values (?, 1, current_date, '09:00:00', 7, ?, ?, 2, ?, ?, 10, ?, ?)", nCod, nSep, nCon, cSta, cStc, nQtd, nQtc);
		// The row shows the delivery code nCod + 10 as listaOS_COD, so lot 11 appears as 21; the
		// order number is nCod + 20.
		sql("insert into mxpetcfi (cficodpet, cfibsepet, cfipedpet, cficlipet, cfifanpet, cfistapet, cfist2pet, cfireppet) "
				+ "values (?, ?, ?, 50, 'Cliente', 'Lote', 'Lote', 7)", nCod + 10, nCod, nCod + 20);
	}

	/** The main menu's Separação (or Conferência) button, and the list it opens. */
	private ListaOS lista(MenuActivity m, int nBotao) {
		clica(m, nBotao);
		return abre(ListaOS.class, proxima(m));
	}

	private ListView grade(ListaOS l) {
		return (ListView) l.findViewById(R.id.grOS);
	}

	private View linha(ListaOS l, int nPos) {
		// Each call builds a fresh row view from the adapter, so texts can be read without the
		// ListView laying out its children.
		return grade(l).getAdapter().getView(nPos, null, grade(l));
	}

	private void toca(ListaOS l, int nPos) {
		grade(l).performItemClick(linha(l, nPos), nPos, 0);
		espera();
	}

	@Test
	public void listaOsLotesDoSeparadorEAbreOEscolhido() throws Exception {
		configura("S", "S", "M");
		lote("D", 7);
		outroLote(11, 7, 7, "E", "D", 5, 0);
		outroLote(12, 7, 7, "C", "D", 10, 0);
		// Lot 12, with status 'C', and lot 13, belonging to separator 8, are left out, so only
		// lots 10 and 11 are listed.
		outroLote(13, 8, 8, "D", "D", 0, 0);
		ListaOS l = lista(menu(7, "Separador"), R.id.btMenuColeta);

		assertEquals(2, grade(l).getAdapter().getCount());
		assertEquals("20", texto(linha(l, 0), R.id.listaOS_COD));
		assertEquals("0%", texto(linha(l, 0), R.id.progressPercent));
		assertEquals("21", texto(linha(l, 1), R.id.listaOS_COD));
		// Lot 11 has 5 of 10 separated: 5 * 100 / 10 = 50%.
		assertEquals("50%", texto(linha(l, 1), R.id.progressPercent));
		// The device-side copy holds lot 11's status 'E' as the display text 'Em coleta'.
		assertEquals("Em coleta", local("select cfistabse as v from mxbsecfi where cficodbse = 11"));

		// pull to refresh brings the lot given to this separator meanwhile
		outroLote(14, 7, 7, "D", "D", 0, 0);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(l.findViewById(R.id.swipeContainer), "mListener")).onRefresh();
		espera();
		assertEquals(3, grade(l).getAdapter().getCount());

		// a lot the server no longer has: the tap shows the failure and opens nothing
		sql("delete from mxbsecfi where cficodbse = 11");
		toca(l, 1);
		// With lot 11 gone from the server, the tap reports a number-parsing failure and starts
		// nothing.
		assertEquals(true, mensagem().contains("For input string"));
		assertNull(proxima(l));

		toca(l, 0);
		// cItemSel keeps the tapped lot's code, and tapping a lot for separation leaves its
		// checking status at 'D'.
		assertEquals("10", ListaOS.cItemSel);
		assertEquals(Confirma_Os_Coleta.class.getName(), proxima(l).getComponent().getClassName());
		assertEquals("D", valor("select cfistcbse from mxbsecfi where cficodbse = 10"));
	}

	@Test
	public void conferenciaMarcaOLoteOuRecarregaSeOutroOPegou() throws Exception {
		configura("S", "S", "M");
		lote("C", 7);
		outroLote(11, 7, 0, "C", "E", 10, 4);
		outroLote(12, 7, 7, "C", "C", 10, 10);
		// Lot 11 has no checker yet, lot 12 is already checked ('C') and lot 13 belongs to checker
		// 8, so only lots 10 and 11 are listed.
		outroLote(13, 7, 8, "C", "D", 10, 0);
		ListaOS l = lista(menu(7, "Conferente"), R.id.btMenuConferencia);

		assertEquals(2, grade(l).getAdapter().getCount());
		assertEquals("21", texto(linha(l, 1), R.id.listaOS_COD));
		// Lot 11 has 4 of 10 checked: 4 * 100 / 10 = 40%.
		assertEquals("40%", texto(linha(l, 1), R.id.progressPercentConf));
		assertEquals("Em conferência", local("select cfistcbse as v from mxbsecfi where cficodbse = 11"));

		// another checker takes lot 11 before this one taps it: the list is reloaded without it
		sql("update mxbsecfi set cficonbse = 8 where cficodbse = 11");
		// Lot 11 now belongs to checker 8, so the tap opens nothing and the list reloads without
		// it.
		toca(l, 1);
		assertNull(proxima(l));
		assertEquals(1, grade(l).getAdapter().getCount());

		toca(l, 0);
		// Taking a lot for checking sets its checking status to 'E'.
		assertEquals("E", valor("select cfistcbse from mxbsecfi where cficodbse = 10"));
		assertEquals(Confirma_Os_Coleta.class.getName(), proxima(l).getComponent().getClassName());
	}

	@Test
	public void versaoDoAppNoServidor() throws Exception {
		configura("S", "S", "M");
		lote("D", 7);
		MenuActivity m = menu(7, "Separador");

		lista(m, R.id.btMenuColeta);
		// The first opening of the list stores this app's version, 1.16, on the server.
		assertEquals("1.16", valor("select cfivalvar from mxvarcfi where cfirefvar = 'App_Separa' and cfinomvar = 'Versao'"));

		sql("update mxvarcfi set cfivalvar = '1.20'");
		ListaOS l = lista(m, R.id.btMenuColeta);
		assertEquals(true, mensagem().contains("Nova versão do app disponível, atualize para continuar."));
		// A newer version on the server (1.20) blocks the list: the message is shown and no
		// adapter is set.
		assertNull(grade(l).getAdapter());

		sql("update mxvarcfi set cfivalvar = '1.10'");
		l = lista(m, R.id.btMenuColeta);
		// An older version (1.10) is overwritten with 1.16, and the list loads.
		assertEquals("1.16", valor("select cfivalvar from mxvarcfi"));
		assertEquals(1, grade(l).getAdapter().getCount());
	}
}
