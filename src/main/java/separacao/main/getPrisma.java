/*
 * Screen that asks for a prisma number for an order and hands it back to the caller. The order
 * code is prefilled from the "CODPED" extra and can be edited. Confirming returns the "PRISMA" and
 * "CODPED" extras with RESULT_OK, and the keyboard's Done action takes the same path.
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

public class getPrisma extends Activity {

    TextView btVoltar;
    TextView btConfir;
    EditText edPrisma;
    EditText edCodPed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frm_prisma);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Botoes de cancelamento
        btVoltar = (TextView) this.findViewById(R.id.prismaCancelar);
        btConfir = (TextView) this.findViewById(R.id.prismaConfirmar);
        edPrisma = (EditText) this.findViewById(R.id.editPrisma);
        edCodPed = (EditText) this.findViewById(R.id.editOperacao);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
            edCodPed.setText(bundle.getString("CODPED"));

        TextView lbPrisma = (TextView) this.findViewById(R.id.labelPrisma);
        // The font is the static one set in MenuActivity.onCreate; if that has not run, the label
        // keeps the default typeface.
        lbPrisma.setTypeface(MenuActivity.fontTitulo);


        // Cancel returns RESULT_CANCELED with no data.
        btVoltar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //ZERAR RESPOSTA
                setResult(RESULT_CANCELED);

                //Fechar janela
                finish();


            }
        });


        btConfir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Blank or spaces-only input shows an alert and keeps the screen open; accepted
                // input is returned untrimmed.
                if (edPrisma.getText().toString().trim().equals("")) {
                    new mxAlert(getPrisma.this, "Informe o número do prisma.").Show();
                    return;
                }

                //PEGAR STRING
                Intent returnIntent = new Intent();
                returnIntent.putExtra("PRISMA", edPrisma.getText().toString());
                // Returns the order code as currently typed, which may differ from the code passed
                // in.
                returnIntent.putExtra("CODPED", edCodPed.getText().toString());
                //RETORNO COM OK E ENVIA A STRING
                setResult(Activity.RESULT_OK, returnIntent);
                //FECHAR JANELA
                finish();

            }
        });


        edPrisma.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done goes through performClick, so the same blank check applies; other actions
                // return false and keep the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btConfir.performClick();
                    return true;
                }
                return false;
            }
        });


    }
}
