/*
 * Edits the app's connection settings. onCreate loads the local mxcfgcfi row into the form; OK, or
 * Done on the database field, checks that IP and database are filled and starts atConfig. That
 * task asks the server, through jdbcMaxLib, whether this app is enabled and fetches three server
 * settings. On success it saves the form locally, replaces MenuActivity.service, copies the server
 * settings into the local row, reloads MenuActivity.dsCFG and its derived flags, and closes the
 * screen; otherwise it shows an alert and keeps the form open.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.sql.ResultSet;

public class Config extends Activity {
	ImageView btOk;
	EditText edNIP,edNDB;
	CheckBox cbColeta, cbConfere;
	RadioButton rbLeitor, rbManual, rbAmbos;
	Button btAtuApp;
	/**
	 * Local database handle owned by this screen, separate from MenuActivity.csmobile.
	 */
	mxBD csmobile;
	/**
	 * Local settings cursor read in onCreate; its row count later decides between insert and
	 * update.
	 */
	Cursor dsCFG;

	/**
	 * Doubles single quotes for use inside a quoted SQL literal; null yields an empty string.
	 */
	private static String literalSQL(String cValor) {
		return cValor == null ? "" : cValor.replace("'", "''");
	}
	
	public void onCreate(Bundle savedInstanceState) 
    {
        /** Called when the activity is first created. */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        csmobile = new mxBD(this);
        dsCFG    = csmobile.executeQuery("select * from mxcfgcfi");
        		
	    btOk           = (ImageView) findViewById(R.id.btConfigOk);
	    edNIP          = (EditText)  findViewById(R.id.edConfigNIP);
	    edNDB          = (EditText)  findViewById(R.id.edConfigNDB);
	    cbColeta       = (CheckBox)  findViewById(R.id.configCbColeta);
	    cbConfere      = (CheckBox)  findViewById(R.id.configCbConfere);
	    rbLeitor       = (RadioButton) findViewById(R.id.configRbLeitor);
	    rbManual       = (RadioButton) findViewById(R.id.configRbManual);
	    rbAmbos        = (RadioButton) findViewById(R.id.configRbAmbos);
	    btAtuApp       = (Button)     findViewById(R.id.configAtualizarApp);
	    
	    edNDB.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Done on the database field runs the same validation and save as the OK button;
	            // returning true consumes the action.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	btOk.performClick();
	                return true;
	            }
	            return false;
	        }
	    });
	    
	    if (dsCFG.getCount() > 0) {
	    	edNIP.setText(csmobile.mxGetString(dsCFG, "cfinipcfg"));
	    	edNDB.setText(csmobile.mxGetString(dsCFG, "cfindbcfg"));
	    	// Only S checks the box; any other stored value leaves it unchecked.
	    	if (csmobile.mxGetString(dsCFG, "cficolcfg").equals("S")) {
	    		cbColeta.setChecked(true);
	    	} else {
	    		cbColeta.setChecked(false);
	    	}
	    	if (csmobile.mxGetString(dsCFG, "cficnfcfg").equals("S")) {
	    		cbConfere.setChecked(true);
	    	} else {
	    		cbConfere.setChecked(false);
	    	}
	    	// Stored type L selects Leitor, A selects Ambos and any other value falls back to
	    	// Manual, matching the L, A and M written on save.
	    	if (csmobile.mxGetString(dsCFG, "cfitipcfg").equals("L")) {
	    		rbLeitor.setChecked(true);
	    		rbManual.setChecked(false);
	    		rbAmbos.setChecked(false);
	    	} else if (csmobile.mxGetString(dsCFG, "cfitipcfg").equals("A")) {
	    		rbLeitor.setChecked(false);
	    		rbManual.setChecked(false);
	    		rbAmbos.setChecked(true);
	    	} else {
	    		rbLeitor.setChecked(false);
	    		rbManual.setChecked(true);
	    		rbAmbos.setChecked(false);
	    	}
	    }
	    
	    // Each of the three listeners checks its own button and clears the other two, so exactly
	    // one type stays selected.
	    rbLeitor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rbLeitor.setChecked(true);
	    		rbManual.setChecked(false);
	    		rbAmbos.setChecked(false);
			}
		});
	    
	    rbManual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rbLeitor.setChecked(false);
	    		rbManual.setChecked(true);
	    		rbAmbos.setChecked(false);
			}
		});
	    
	    rbAmbos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rbLeitor.setChecked(false);
	    		rbManual.setChecked(false);
	    		rbAmbos.setChecked(true);
			}
		});
	    
	    btOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The value is trimmed first, so a field holding only spaces counts as empty.
				if (edNIP.getText().toString().trim().equals("")) {
					new mxAlert(Config.this, "Endereço IP obrigatório.").Show();
				} else if (edNDB.getText().toString().trim().equals("")) {
					new mxAlert(Config.this, "Banco de dados obrigatório.").Show();
				} else {
					new atConfig().execute();
				}
			}
		});
    }
	
	@Override
	protected void onDestroy() {
		dsCFG.close();
		super.onDestroy();
	}
	
	private class atConfig extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog;
		jdbcMaxLib service;
		ResultSet soCFG;
		ResultSet soAux;
		String cNIP;
		String cNDB;
		
		/**
		 * The form values are copied here on the UI thread because doInBackground must not touch
		 * views.
		 */
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(Config.this, true);
			cNIP = edNIP.getText().toString().trim();
			cNDB = edNDB.getText().toString().trim();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			service = new jdbcMaxLib();
			service.cNIP = cNIP;
			service.cDB  = cNDB;
			// Addresses outside the 192.* range use port 1988
			if (!service.cNIP.replace(".", "#").split("#")[0].equals("192")) {
				service.cPorta = "1988";
			}
			
			// The CFIUCACFG row tells whether the server enables this app; the second query brings
			// the three settings copied after a successful save.
			soAux = service.jdbcExecQuery("select * from mxcfgcfi where cficmpcfg = 'CFIUCACFG'");
			soCFG = service.jdbcExecQuery("select * from mxcfgcfi where cficmpcfg in ('CFIECSCFG','CFIMDSCFG','CFISQMCFG')");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			String cErro = "";
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// A null result is taken as an unreachable server and reported as an invalid IP
			// address.
			if (soAux == null) {
				cErro = "Endereço IP inválido.";
			} else {
				// Any value other than S in cfivalcfg rejects the configuration.
				if (!service.jdbcGetString(soAux, "cfivalcfg").trim().equals("S")) {
					cErro = "Sistema não configurado para utilização deste app.";
				}
			}
			
			if (cErro.trim().equals("")) {
				String cSQL = "";
				// Insert when the screen opened with no local row, update otherwise; the update
				// has no where clause, so it rewrites every row of mxcfgcfi, and the insert starts
				// cfinoscfg and cfinoacfg at 0.
				if (dsCFG.getCount() <= 0) {
					cSQL = "insert into mxcfgcfi (cfinipcfg, cfindbcfg, cficolcfg, cficnfcfg, cfinoscfg, cfinoacfg, cfitipcfg) values ('<NIP>','<NDB>','<col>','<cnf>', 0, 0, '<TIP>')";
				} else {
					cSQL = "update mxcfgcfi set cfinipcfg = '<NIP>', cfindbcfg = '<NDB>', cficolcfg = '<col>', cficnfcfg = '<cnf>', cfitipcfg = '<TIP>'";
				}
				// literalSQL doubles single quotes so a quote in the typed text stays inside its
				// SQL literal.
				cSQL = cSQL.replace("<NIP>", literalSQL(edNIP.getText().toString().trim()));
				cSQL = cSQL.replace("<NDB>", literalSQL(edNDB.getText().toString().trim()));
				if (cbColeta.isChecked()) {
					cSQL = cSQL.replace("<col>", "S");
				} else {
					cSQL = cSQL.replace("<col>", "N");
				}
				if (cbConfere.isChecked()) {
					cSQL = cSQL.replace("<cnf>", "S");
				} else {
					cSQL = cSQL.replace("<cnf>", "N");
				}				
				if (rbLeitor.isChecked()) {
					cSQL = cSQL.replace("<TIP>", "L");
				} else if (rbAmbos.isChecked()) {
					cSQL = cSQL.replace("<TIP>", "A");
				} else {
					cSQL = cSQL.replace("<TIP>", "M");
				}
				csmobile.executeSQL(cSQL);
				
				// The shared service is rebuilt with the same address and port rule, so later
				// screens use the newly saved server.
				MenuActivity.service = new jdbcMaxLib();
				MenuActivity.service.cNIP = edNIP.getText().toString().trim();
				MenuActivity.service.cDB  = edNDB.getText().toString().trim();
				if (!MenuActivity.service.cNIP.replace(".", "#").split("#")[0].equals("192")) {
					MenuActivity.service.cPorta = "1988";
				}
				
				if (soCFG != null) {
					// Rewinds, then handles one row per pass until past the last row or a failed
					// move; each recognised CFICMPCFG name writes its CFIVALCFG into the matching
					// local column, and other names are ignored.
					service.jdbcTop(soCFG);
					while (!service.jdbcEof(soCFG)) {
						
						if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIECSCFG")) csmobile.executeSQL("update mxcfgcfi set cfiecscfg = '" + literalSQL(service.jdbcGetString(soCFG, "CFIVALCFG").trim()) + "'");
						if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIMDSCFG")) csmobile.executeSQL("update mxcfgcfi set cfimdscfg = '" + literalSQL(service.jdbcGetString(soCFG, "CFIVALCFG").trim()) + "'");
						if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFISQMCFG")) csmobile.executeSQL("update mxcfgcfi set cfisqmcfg = '" + literalSQL(service.jdbcGetString(soCFG, "CFIVALCFG").trim()) + "'");
						
						if (!service.jdbcSkip(soCFG)) break;
					}
				}
				
				// Reloaded after all writes so the flags below see the saved values: lShowCliente
				// is true when cfiecscfg is S, lConfereQtde when cfimdscfg is Q.
				MenuActivity.dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
				MenuActivity.lShowCliente = csmobile.mxGetString(MenuActivity.dsCFG, "cfiecscfg").trim().equals("S");
				MenuActivity.lConfereQtde = csmobile.mxGetString(MenuActivity.dsCFG, "cfimdscfg").trim().equals("Q");
				
				finish();
			} else {
				// The form stays open so the values can be corrected and sent again.
				new mxAlert(Config.this, cErro).Show();
			}
		}
	}
}
