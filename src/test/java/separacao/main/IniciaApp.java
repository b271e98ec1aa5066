package separacao.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: the manifest's launcher activity, on a device with no settings.
 * Prints the texts on its screen and saves a screenshot to target/tela.png. Run with
 * mvn test -Dtest=IniciaApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciaApp extends ApoioTeste {

	@Test
	public void inicia() throws Exception {
		Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("separacao.main");
		Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		espera();
		View v = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/tela.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Tela " + a.getClass().getSimpleName() + ":\n" + textos(v));
		Intent prox = proxima(a);
		if (prox != null) System.out.println("Abre em seguida: " + prox.getComponent().getClassName());
	}
}
