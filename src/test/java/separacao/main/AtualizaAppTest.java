/*
 * Checks the app-update entry of the login screen's menu. It queues exactly one DownloadManager
 * request for separa.apk, saved to Download/separa.apk on external storage. When the completion
 * broadcast arrives for that download id and the file is not an APK signed as this app, the screen
 * starts nothing and finishes.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

public class AtualizaAppTest extends ApoioTeste {

	@Test
	public void atualizarAppBaixaOApkENaoInstalaArquivoSemAAssinaturaDoApp() throws Exception {
		configura("S", "S", "M");
		getSenha tela = Robolectric.buildActivity(getSenha.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		clica(tela, R.id.senhaConfig);
		clica(tela, R.id.senhaAtualizarApp);

		// Robolectric's DownloadManager shadow only records requests and fetches nothing, so the
		// test writes the downloaded file itself.
		ShadowDownloadManager dm = shadowOf((DownloadManager) tela.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, dm.getRequestCount());
		DownloadManager.Request pedido = dm.getRequest(tela.downloadID);
		assertTrue(shadowOf(pedido).getUri().toString().endsWith("/separa.apk"));
		File apk = new File(shadowOf(pedido).getDestination().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/separa.apk"), apk);

		// The download brings a file that is not signed as this app; DownloadManager reports it done
		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write("nao e um apk".getBytes());
		}
		// The broadcast carries the id the screen kept in downloadID, and espera lets the
		// registered receiver handle it before the assertions.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, tela.downloadID));
		espera();

		assertNull(proxima(tela));
		assertTrue(tela.isFinishing());
	}
}
