/*
 * Tests getPrisma: it shows the order code passed in CODPED, refuses an empty prisma number and
 * keeps the screen open, then returns the prisma and the order code as an OK result.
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

public class PrismaTest extends ApoioTeste {

	@Test
	public void devolvePrismaEPedido() {
		// as SeparacaoActivity starts it for the order still without prisma
		Intent i = new Intent(RuntimeEnvironment.getApplication(), getPrisma.class);
		i.putExtra("CODPED", "30");
		getPrisma p = abre(getPrisma.class, i);
		assertEquals("30", ((EditText) p.findViewById(R.id.editOperacao)).getText().toString());

		clica(p, R.id.prismaConfirmar);
		assertTrue(mensagem().contains("Informe o número do prisma."));
		assertEquals(false, p.isFinishing());

		((EditText) p.findViewById(R.id.editPrisma)).setText("P-7");
		clica(p, R.id.prismaConfirmar);
		// The result intent carries both PRISMA and the unchanged CODPED back to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals("P-7", shadowOf(p).getResultIntent().getStringExtra("PRISMA"));
		assertEquals("30", shadowOf(p).getResultIntent().getStringExtra("CODPED"));
	}
}
