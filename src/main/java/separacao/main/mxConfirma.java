/*
 * Displays the text of intent extra "MSG" in an editable field, blank when no extras arrive, with
 * the screen kept on. Both buttons simply finish without setting a result, so the caller receives
 * RESULT_CANCELED either way and cannot tell which was pressed.
 */
package separacao.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class mxConfirma extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_confirma);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TextView  oTit,
		lbVoltar,
		lbConfirma;
		EditText oMsg;
		String cConteudo;
		oTit=(TextView) findViewById(R.id.confirma2Titulo);
		lbVoltar  = (TextView) findViewById(R.id.confirma2Cancelar);
		lbConfirma = (TextView) findViewById(R.id.confirma2Confirmar);
		oMsg= (EditText) findViewById(R.id.confirma2Msg);
		oMsg.setText("");
       
		Bundle b = getIntent().getExtras();
        if (b != null) {
        	cConteudo=b.getString("MSG");
        	oMsg.setText(cConteudo);
        }
                
		lbVoltar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		lbConfirma.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				finish();
			}
		});

    }
}
