/*
 * Guards the settings screen with a password. A non-blank entry starts ckSenha, which reads the
 * server address from the local mxcfgcfi table, asks the remote mxusucfi table for a level 'A'
 * user with that password, and opens Config on a match. Cancel returns RESULT_CANCELED.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.ResultSet;

public class getSenhaCfg extends Activity {
    String cCodPed;
    EditText edSenha;
    TextView btConfir, btVoltar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.frm_getsenhacfg);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btVoltar = (TextView) findViewById(R.id.btCancelarCfg);
        btConfir = (TextView) findViewById(R.id.btConfirmarCfg);
        edSenha = (EditText) findViewById(R.id.editSenhaCfg);

        edSenha.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btConfir.performClick();
                    return true;
                }
                return false;
            }
        });

        btVoltar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        btConfir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blank or space-only input is rejected before any network work.
                if (edSenha.getText().toString().trim().equals("")) {
                    new mxAlert(getSenhaCfg.this, "Informe a senha de acesso.").Show();
                }
                else {
                    new ckSenha().execute();
                }
            }
        });
    }

    /**
     * Builds its own jdbcMaxLib and mxBD, so the server settings it writes live apart from those
     * of getSenha.
     */
    public class ckSenha extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        jdbcMaxLib service;
        mxBD csmobile;
        ResultSet dsSNH;
        Cursor dsCFG;
        String cSenha;

        public ckSenha() {
            service = new jdbcMaxLib();
            csmobile = new mxBD(getSenhaCfg.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = MenuActivity.ShowProgress(getSenhaCfg.this, false);

            // Trimmed on the UI thread. The query compares the value with trim(cfisnhusu), so
            // padding in the stored value is ignored.
            cSenha = edSenha.getText().toString().trim();
        }

        @Override
        protected Void doInBackground(Void... params) {
            dsCFG = csmobile.executeQuery("select * from mxcfgcfi");

            // With no local configuration, no query runs and dsSNH stays null, which onPostExecute
            // treats as no match.
            if (dsCFG.getCount() > 0) {
               service.cNIP = csmobile.mxGetString(dsCFG, "cfinipcfg");
               service.cDB = csmobile.mxGetString(dsCFG, "cfindbcfg");

               // Same port rule as getSenha: a first octet other than "192" switches cPorta to
               // 1988.
               if (!service.cNIP.replace(".", "#").split("#")[0].equals("192")) {
                  service.cPorta = "1988";
               }

               // Single quotes are doubled so the typed value stays inside the SQL literal
               dsSNH = service.jdbcExecQuery("select cficodusu from mxusucfi where cfinivusu = 'A' and trim(cfisnhusu) = '" + cSenha.replace("'", "''") + "'");
            }
            dsCFG.close();

           return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Config opens when the query returned a row, or when the typed password equals the
            // literal in this condition. A null result, from a missing configuration or a failed
            // query, counts as no row.
            if ((dsSNH == null || service.jdbcIsEmpty(dsSNH)) && !cSenha.equals("<ADMIN_PASSWORD>")) {
                new mxAlert(getSenhaCfg.this, "Senha inválida.").Show();
            }
            else {
                startActivity(new Intent(getSenhaCfg.this, Config.class));
                // finish closes this prompt, so going back from Config does not return to it.
                finish();
            }
        }
    }
}
