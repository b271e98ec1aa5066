package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TelasTest extends ApoioTeste {

	private static Object[] x(Object... aExtra) {
		return aExtra;
	}

	private static final Object[] ITEM = x("PROITE", "00001.001", "DESITE", "Parafuso", "EMBITE", "UN", "QTDSEP", "3", "QTSSEP", "0", "CODPED", "30", "CODBAR", "");

	/**
	 * Every screen of the manifest (but the scanner's) with the extras its caller gives it: the mode
	 * chosen in the main menu (null: opened before a login or by any caller), class, extras in pairs.
	 */
	private static final Object[][] TELAS = {
		{null, getSenha.class}, {null, Config.class}, {null, getSenhaCfg.class},
		{null, MenuActivity.class, x("nCodRep", 7, "cNomRep", "Separador")}, {null, mxConfirma.class, x("MSG", "Confirma ?")},
		{"Coletar", ListaOS.class}, {"Coletar", Confirma_Os_Coleta.class}, {"Coletar", SeparacaoActivity.class},
		{"Coletar", SeparaItemActivity.class, ITEM}, {"Coletar", getVolumes.class, x("ped", "10", "tip", "S")},
		{"Coletar", getPrisma.class, x("CODPED", "30")}, {"Coletar", getReferencia.class},
		{"Conferir", ListaOS.class}, {"Conferir", Confirma_Os_Coleta.class}, {"Conferir", Consulta_Pedido.class},
		{"Conferir", SeparaItemActivity.class, ITEM}, {"Conferir", getVolumes.class, x("ped", "10", "tip", "C")},
		{"Conferir", Conferencia_Detalhes.class, x("CODPED", "30")}, {"Conferir", SeparaItem_volumes_Activity.class, x("CODPED", "30")},
	};

	@Test
	@SuppressWarnings("unchecked")
	public void todasAsTelasAbremComOQueSeusChamadoresPassam() throws Exception {
		lote("D", 7);
		configura("S", "S", "M");
		String cModo = "";
		for (Object[] t : TELAS) {
			if (t[0] != null && !t[0].equals(cModo)) escolheLote(cModo = (String) t[0]);
			Class<Activity> cClasse = (Class<Activity>) t[1];
			Intent i = new Intent(RuntimeEnvironment.getApplication(), cClasse);
			Object[] aExtra = t.length > 2 ? (Object[]) t[2] : x();
			for (int n = 0; n < aExtra.length; n += 2) {
				if (aExtra[n + 1] instanceof Integer) i.putExtra((String) aExtra[n], (Integer) aExtra[n + 1]);
				else i.putExtra((String) aExtra[n], (String) aExtra[n + 1]);
			}
			// The delivery's order, as Confirma_Os_Coleta sets it before it opens Consulta_Pedido
			if (t[1] == Consulta_Pedido.class) Confirma_Os_Coleta.cPedSel = "30";
			Activity a = abre(cClasse, i);
			assertFalse(cClasse.getSimpleName() + " " + cModo, a.isFinishing());
			// Tapping lot 10 sets the lot's shared state (ListaOS.cItemSel, vItemSel, dsBSE) for the next screens
			if (a instanceof ListaOS) {
				ListView grOS = a.findViewById(R.id.grOS);
				ListAdapter ad = grOS.getAdapter();
				grOS.performItemClick(ad.getView(0, null, grOS), 0, ad.getItemId(0));
				espera();
				assertEquals(Confirma_Os_Coleta.class.getName(), proxima(a).getComponent().getClassName());
			}
		}
	}

	/** Logged in with the mode chosen in the main menu, the lot in the status that mode lists. */
	private void escolheLote(String cAcao) throws Exception {
		sql("update mxbsecfi set cfistabse = ?", cAcao.equals("Coletar") ? "D" : "C");
		menu(7, "Separador");
		MenuActivity.cAcao = cAcao;
	}
}
