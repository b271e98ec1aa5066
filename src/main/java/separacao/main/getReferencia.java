/*
 * Collects a location reference and returns it to the activity that started this one for a result.
 * Confirm, or the keyboard's Done action routed through the same handler, sends the text back
 * under the "REFERENCIA" extra with RESULT_OK. Cancel returns RESULT_CANCELED with no data.
 */
package separacao.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class getReferencia extends Activity {
    EditText edReferencia;
    TextView btConfir, btVoltar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.frm_referencia);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btVoltar = (TextView) findViewById(R.id.prismaCancelar);
        btConfir = (TextView) findViewById(R.id.prismaConfirmar);
        edReferencia = (EditText) findViewById(R.id.editReferencia);

        TextView lbReferencia = (TextView) findViewById(R.id.labelReferencia);
        lbReferencia.setTypeface(MenuActivity.fontTitulo);

        btVoltar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        btConfir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text made only of spaces counts as empty: "   " trims to "", so the alert shows
                // and the screen stays open. A non-blank value is returned untrimmed, so " A1 "
                // comes back with its spaces.
                if (edReferencia.getText().toString().trim().equals("")) {
                    new mxAlert(getReferencia.this, "Informe a localização.").Show();
                }
                else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("REFERENCIA", edReferencia.getText().toString());

                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        edReferencia.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Routing Done through performClick keeps the blank check in one place.
                    // Returning true marks the action handled; any other IME action falls through
                    // with false.
                    btConfir.performClick();
                    return true;
                }
                return false;
            }
        });
    }
}
