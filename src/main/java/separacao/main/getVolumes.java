/*
 * Shows a package count for one order, fills it with a suggested total from the database and
 * writes the user's value back. On creation it reads the order and operation type from the intent
 * extras and starts carregaVolume. carregaVolume sums a rounded-up package count for each item row
 * of the order into edVolume. Confirming, by button or by the keyboard's Done action, runs
 * gravarVolume. gravarVolume updates the order row and returns RESULT_OK; cancelling returns
 * RESULT_CANCELED.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class getVolumes extends Activity {

	EditText edVolume;
	TextView btVoltar, btConfir;

	/**
	 * cCodPed comes from extra "ped". cTipoOpe starts as "S", but when any extras exist it is
	 * overwritten by extra "tip", which is null if that key is absent; only "C" selects the
	 * alternate quantity column.
	 */
	String cCodPed,  cTipoOpe="S";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frm_volumes);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		btVoltar = (TextView) findViewById(R.id.volumesCancelar);
		btConfir = (TextView) findViewById(R.id.volumesConfirmar);
		edVolume= (EditText)  findViewById(R.id.editVolumes);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			cCodPed =         b.getString("ped");
			cTipoOpe  =       b.getString("tip");
		}

		// The load runs off the UI thread and writes edVolume only in onPostExecute, so the
		// field's text is replaced once the query finishes.
		new carregaVolume().execute();
		
		edVolume.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the soft keyboard goes through the same validation and save as the
				// confirm button.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					btConfir.performClick();  
					return true;
				}
				return false;
			}
		});
		
		btVoltar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// RESULT_CANCELED, so the caller can tell a cancel from a saved count.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btConfir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Blank text, or text that parses to zero such as "0.0", shows an alert and
				// nothing is saved.
				if(edVolume.getText().toString().trim().equals("") ||(Double.valueOf(edVolume.getText().toString().trim()) == 0)) {
					new mxAlert(getVolumes.this, "Informe a quantidade de volumes.").Show();
				} else {
					new gravarVolume().execute();
				}
			}
		});
		
    }
	
	// Number of packages needed for nQtd units, rounding up partial packages
	private int lisQtdPacote(ResultSet MXLISCFI, double nQtd) {
        double nPacote = MenuActivity.service.jdbcGetDouble(MXLISCFI, "cfipctlis");
        // A package size of zero counts each unit as its own package, with any fraction of a unit
        // dropped.
        if(nPacote==0) {
            return (int) nQtd;
        } else {
            // Whole packages plus one when a remainder exists: nQtd 10 with size 4 gives 2.5,
            // truncated to 2, and since 2 - 2.5 is not 0 it adds 1 for 3; nQtd 8 gives exactly 2
            // and adds 0.
            return Trunca(nQtd/nPacote, 0) + iif(intValue((nQtd/nPacote))-((nQtd/nPacote))==0,0,1);
        }
    }
	
	private int  iif(boolean lCond, int _True, int _False) {
        if(lCond) {
            return _True;
        } else {
            return _False;
        }
    }
	
	private int Trunca(Double nValor, int nDec){
        // Truncates toward zero, so 2.5 becomes 2 and -2.5 becomes -2.
        return nValor.intValue();
    }

    private int intValue(Double nValor) {
        return nValor.intValue();
    }

    // Numeric literal for the SQL text, or null when the value is not a number
    private static String valorNumerico(String cValor) {
        if (cValor == null) return null;
        try {
            // toPlainString writes the value without exponent notation, so " 1E+3 " becomes "1000"
            // and any text the parser rejects becomes null.
            return new BigDecimal(cValor.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }
	
//**********************************************************************************************************//

	public class gravarVolume extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog progressDialog;
		String  cQtd;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = MenuActivity.ShowProgress(getVolumes.this, false);
			// The text is captured here, on the UI thread, because doInBackground runs on a worker
			// thread.
			cQtd=edVolume.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String cQtdNum = valorNumerico(cQtd);
			String cPedNum = valorNumerico(cCodPed);
			// If either value does not parse, the update is skipped, yet onPostExecute still
			// finishes with RESULT_OK.
			if (cQtdNum != null && cPedNum != null) {
				MenuActivity.service.jdbcExecSQL("update mxpetcfi set cfiqtspet = " + cQtdNum + " where cfibsepet = " + cPedNum);
			}
			return null;
		}
		
		@Override
		@SuppressWarnings("deprecation")
		protected void onPostExecute(Void result) {
			if (progressDialog != null) progressDialog.dismiss();
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
	}
	
//**********************************************************************************************************//

	public class carregaVolume extends AsyncTask<Void, Integer, Void> {

		ResultSet dsVOL;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = MenuActivity.ShowProgress(getVolumes.this, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String SQL;
			String cPedNum = valorNumerico(cCodPed);
			// A non-numeric order leaves dsVOL null, which jdbcIsEmpty treats as empty, so the
			// field shows "0".
			if (cPedNum == null) {
				dsVOL = null;
				return null;
			}
			// Selects each item row with a positive cfiqtdipe belonging to the order whose
			// cfibsepet matches. Each row is joined to its list row on three matching columns to
			// obtain the package size cfipctlis.
			SQL = "select a.cfiqtdipe as cfiqtdipe, a.cfiqtcipe as cfiqtcipe, b.cfipctlis as cfipctlis " +
                  "from mxipecfi a, mxliscfi b " +
                  "where a.cfiproipe = b.cficodlis " + 
                  "  and a.cfidesipe = b.cfideslis " +
                  "  and a.cfiembipe = b.cfiemblis " + 
                  "  and a.cfipetipe = (select cficodpet from mxpetcfi where cfibsepet = " + cPedNum + ") " +   
	              "  and a.cfiqtdipe > 0";
			dsVOL = MenuActivity.service.jdbcExecQuery(SQL);
			return null;
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void onPostExecute(Void result) {
			int nQtd;
			if (progressDialog != null) progressDialog.dismiss();
			
			if(MenuActivity.service.jdbcIsEmpty(dsVOL)) {
				edVolume.setText("0");
			} else {
			    nQtd=0;
			    // jdbcTop rewinds to the first row, and the do-while counts it before jdbcSkip
			    // advances; the loop stops when next() finds no more rows.
			    MenuActivity.service.jdbcTop(dsVOL);
			    do {
			        // Rounding happens per row before summing, so two rows of 10 units with size 4
			        // give 3 + 3 = 6 rather than 20 / 4 = 5.
			        nQtd += lisQtdPacote(dsVOL, MenuActivity.service.jdbcGetDouble(dsVOL, "C".equals(cTipoOpe) ? "cfiqtcipe" : "cfiqtdipe"));
			    } while (MenuActivity.service.jdbcSkip(dsVOL));
				edVolume.setText(String.valueOf(nQtd));
			}
		
		}
	}
//**********************************************************************************************************//
}
