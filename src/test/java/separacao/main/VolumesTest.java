/*
 * Tests getVolumes for lot 10. It checks the count the screen proposes from the item packs,
 * rejects an empty or zero entry, saves a valid count and returns RESULT_OK, and returns a code of
 * 0 on cancel. Each test configures the app, sets up lot 10 in status E, and logs in as Separador
 * before it opens the screen.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VolumesTest extends ApoioTeste {

	/** getVolumes as SeparacaoActivity (tip S) or Consulta_Pedido (tip C) starts it for lot 10. */
	private getVolumes volumes(String cTip) {
		// Sets the same ped and tip extras as the real callers, which the screen needs to find the
		// lot and pick its mode.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), getVolumes.class);
		i.putExtra("ped", "10");
		i.putExtra("tip", cTip);
		return abre(getVolumes.class, i);
	}

	private EditText campo(getVolumes v) {
		return (EditText) v.findViewById(R.id.editVolumes);
	}

	@Test
	public void propoeVolumesPelasEmbalagensDosItens() throws Exception {
		configura("S", "S", "M");
		lote("E", 7);
		menu(7, "Separador");
		// separated 3 units without pack and 10 in packs of 4; conferred 2 and 5 of them
		sql("update mxipecfi set cfiqtdipe = cfiqtpipe, cfiqtcipe = case cfiproipe when '00001.001' then 2 else 5 end");

		// Unpacked units count one volume each and each started pack counts one more. Tip S gives
		// 3 + ceil(10/4) = 6, and tip C gives 2 + ceil(5/4) = 4.
		assertEquals("6", campo(volumes("S")).getText().toString());
		assertEquals("4", campo(volumes("C")).getText().toString());
	}

	@Test
	public void confirmaOuCancelaOsVolumes() throws Exception {
		configura("S", "S", "M");
		lote("E", 7);
		menu(7, "Separador");
		getVolumes v = volumes("S");

		// An empty field and a zero are both rejected with the same message, and the screen stays
		// open.
		campo(v).setText("");
		clica(v, R.id.volumesConfirmar);
		assertTrue(mensagem().contains("Informe a quantidade de volumes."));
		campo(v).setText("0");
		clica(v, R.id.volumesConfirmar);
		assertTrue(mensagem().contains("Informe a quantidade de volumes."));
		assertEquals(false, v.isFinishing());

		campo(v).setText("5");
		clica(v, R.id.volumesConfirmar);
		// The confirmed count is stored in cfiqtspet of the lot's mxpetcfi row.
		assertEquals("5", valor("select cfiqtspet from mxpetcfi where cfibsepet = 10"));
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		assertTrue(v.isFinishing());

		v = volumes("S");
		clica(v, R.id.volumesCancelar);
		// A result code of 0 is Activity.RESULT_CANCELED.
		assertEquals(0, shadowOf(v).getResultCode());
		assertTrue(v.isFinishing());
	}
}
