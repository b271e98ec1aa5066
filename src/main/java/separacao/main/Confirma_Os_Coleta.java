/*
 * Shows the orders of the batch picked in ListaOS and drives one of two flows, chosen by
 * MenuActivity.cAcao: "Coletar" (separation) or any other value (conference by barcode). On start,
 * CarregarPedidos empties the local table mxcnfcfi, reads the batch's item lines from the remote
 * database through MenuActivity.service, copies each into mxcnfcfi through MenuActivity.csmobile,
 * and lists per-order totals in grPed via MostraPedidos. In conference mode each scanned code runs
 * confVerificaStatusEntrega, which flags cancelled orders, finds a line with quantity still open
 * and checks the amount, then hands off to GravaCnf, which writes the remote tables inside a
 * transaction and mirrors the change locally. The tasks share mxcnfcfi, the batch row cursorBSE
 * and the static selection fields, and ReiniciaCnf clears the count on both sides.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.ResultSet;

/**
 * Which view fields are bound depends on the mode chosen in onCreate. In "Coletar" mode only lbCOD
 * comes from the inflated panel, and edCodBar, lbPRO, lbLinha1 and the other conference views stay
 * null. Code that touches them therefore runs only outside "Coletar" mode.
 */
public class Confirma_Os_Coleta extends Activity {
	ListView grPed;
	EditText edCodBar;
	TextView lbQTD;
	TextView lbSEP;
	TextView lbCNF;
	TextView lbPED;
	TextView lbPRI;
	TextView lbSUP;
	TextView lbLinhaT;
	TextView lbLinha1;
	TextView lbLinha2;
	TextView lbLinha3;
	TextView lbLinha4;
	CheckBox cbOBSPET;
	TextView lbCodAux;
	Button btColeta;
	TextView btReiniciar;
	TextView btRefazerUltimaConf;
	/**
	 * Reset to "" in onCreate. It is filled either from the first local line's cfipedsep when
	 * conference starts, or from the tapped row's label text. It is handed to each scan task as
	 * cCodPed.
	 */
	public static String cPedSel;
	/**
	 * Batch code, copied untrimmed from ListaOS.cItemSel in onCreate. ReiniciaCnf, GravarDiverge
	 * and getVolumes use it, and it is parsed with Integer.valueOf as the scan task's parameter.
	 */
	public static String cCodLot;
	ViewStub pnlConfirma;
	LinearLayout pnHeaderIni;
	/**
	 * Reset to false in onCreate and set to true once a scan passes the quantity check in
	 * confVerificaStatusEntrega.
	 */
	public static boolean lAlt;
	TextView lbConfirma;
	DrawerLayout mDrawerLayout;
	TextView lbCOD;
	TextView lbPRO;
	TextView lbDES;
	TextView lbBAR;
	ImageView imProduto;
	TextView edOBSPET;
	LinearLayout pnOBSPET;
	/**
	 * Local mxbsecfi row for the batch, read once in onCreate. IniciarColeta takes the status
	 * columns from it and CarregarPedidos takes the client name, so remote status changes made
	 * while this screen is open are not seen through it.
	 */
	Cursor cursorBSE;
	
	/**
	 * Doubles each single quote so a value can sit inside a '...' literal in SQL built by string
	 * replacement, for example O'Neil becomes O''Neil. Null comes back as null.
	 */
	static String sqlTexto(String cValor) {
		return (cValor == null) ? null : cValor.replace("'", "''");
	}
	
	/**
	 * Gate used before starting separation or conference and on row taps. CarregarPedidos makes
	 * the observation panel visible only when the order has observation text, and until its
	 * checkbox is ticked this shows an alert and returns false.
	 */
	private boolean ckOBSPET() {
		if ((pnOBSPET.getVisibility() == View.VISIBLE) && (!cbOBSPET.isChecked())) {
			mxAlert oAlt = new mxAlert(Confirma_Os_Coleta.this,"Verifique as observações da entrega.");
        	oAlt.Show();
			return false;
		}
		else {
			return true;
		}	
	}
	
	/**
	 * Rebuilds the local copy of the batch and then fills the list. It is run at start, after a
	 * cancellation is detected, and after redoing the last count.
	 */
	public class CarregarPedidos extends AsyncTask<Void, Integer, Void> {
	     private ProgressDialog progressDialog;
	     ResultSet rsConf;
	     ResultSet rsDetalhes;
	     Cursor dsConf;

	     @Override
	     protected void onPreExecute() {
	         // The dialog is created on the UI thread here and dismissed in onPostExecute once the
	         // list is ready.
	         progressDialog = MenuActivity.ShowProgress(Confirma_Os_Coleta.this, false);
	     }

	     @Override
	     protected Void doInBackground(Void... arg0) {
	    	 	// The local table is emptied first so each load starts from the remote state. Any
	    	 	// counts held only locally are replaced by the remote cfiqtcipe values inserted
	    	 	// below.
	    	 	MenuActivity.csmobile.executeSQL("delete from mxcnfcfi");
	    	 	String cCodCor;
	    	 	String cCodBar;
	    	 	String cCodPed;
	    	 	
	    	 	// Both queries read the same columns. "Coletar" mode filters on cfist2pet with
	    	 	// three statuses, while the other mode filters on cfistapet and also admits
	    	 	// 'Cance' and 'SepaP', so cancelled orders still appear and are flagged through
	    	 	// the <can> slot.
	    	 	if (MenuActivity.cAcao.equals("Coletar"))
	    	 	{
	    	 		// Joins item lines (a) with their order header (b) and client and region (c,
	    	 		// d). Scalar subqueries with limit 1 pull a single value per item from
	    	 		// mxliscfi and mxESTcfi. Zero-quantity lines and item '99.99.998' are left
	    	 		// out, and the batch code is concatenated as an unquoted number.
	    	 		rsConf = MenuActivity.service.jdbcExecQuery(
				    		"select b.cfirprpet, " +
		    	    		"a.cficoripe, " +
		    	    		"a.cfidtcipe, " +
		    	    		"a.cfihrcipe, " +
				    		"b.cfistapet, " +
		    	    		"a.cfihseipe, " +
		    	    		"b.cfiprspet, " +
				    		"a.cfipetipe, " +
		    	    		"b.cfipedpet, " +
		    	    		"a.cfiproipe, " +
		    	    		"a.cfidesipe, " +
		    	    		"a.cfiembipe, " +
		    	    		"a.cfidseipe, " +
		    	    		"(select c.cfilocEST from mxESTcfi c where a.cfiproipe = c.cfiPROEST AND C.CFITESEST = A.CFITESIPE limit 1) as cfisepipe, " +
		    	    		"a.cfiqtpipe, " +
		    	    		"a.cfiqtdipe, " +
		    	    		"a.sr_recno, " +
		    	    		"(select c.cfimaqlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfimaqlis, " +
		    	    		"b.cfibsepet, " +
		    	    		"(select c.cfibarlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibarlis," +
		    	    		"(select c.cfiestlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiestlis," +
		    	    		"(select c.cfibaflis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibaflis," +
		    	    		"(select c.cfibpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibpclis," +
		    	    		"(select c.cfipctlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfipctlis," +
		    	    		"(select c.cfiqpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiqpclis," +
		    	    		"cfiqtcipe, " +
		    	    		"b.cfireppet, " +
		    	    		"d.cfidesreg, " +
		    	    		"b.cfidvgpet, " +
		    	    		"b.cfiob1pet, " +
		    	    		"b.cfiob2pet, " +
		    	    		"b.cfiob3pet, " +
		    	    		"b.cfiob4pet, " +
		    	    		"b.cfiob5pet " +
		    	    		"from " +
		    	    		"mxipecfi a, " +
		    	    		"mxpetcfi b, " +
		    	    		"mxclicfi c left outer join mxregcfi d on c.cfiregcli = d.cficodreg " +
		    	    		"where " + 
		    	    		"a.cfiqtpipe > 0 and a.cfiproipe <> '99.99.998' and " +
		    	    		"a.cfipetipe = b.cficodpet and " +
		    	    		"b.cficlipet = c.cficodcli and " +
		    	    		"b.cfist2pet in ('Lote','Impre','Digit') " +
		    	    		"and b.cfibsepet = "+ListaOS.cItemSel.trim()
				);
	    	 		
	    	 	}
	    	 	else
	    	 	{
	    	 		
	    	 		rsConf = MenuActivity.service.jdbcExecQuery(
				    		"select a.cfihseipe, " +
		    	    		"a.cficoripe, " +
		    	    		"b.cfirprpet, " +
		    	    		"b.cfiprspet, " +
		    	    		"a.cfipetipe, " +
		    	    		"b.cfipedpet, " +
		    	    		"a.cfiproipe, " +
		    	    		"a.cfidesipe, " +
		    	    		"a.cfiembipe, " +
		    	    		"a.cfidseipe, " +
		    	    		"(select c.cfilocEST from mxESTcfi c where a.cfiproipe = c.cfiPROEST AND C.CFITESEST = A.CFITESIPE limit 1) as cfisepipe, " +
		    	    		"a.cfiqtpipe, " +
		    	    		"a.cfiqtdipe, " +
		    	    		"a.sr_recno, " +
		    	    		"(select c.cfimaqlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfimaqlis, " +
		    	    		"b.cfibsepet, " +
		    	    		"(select c.cfibarlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibarlis," +
		    	    		"(select c.cfiestlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiestlis," +
		    	    		"(select c.cfibaflis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibaflis," +
		    	    		"(select c.cfibpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibpclis," +
		    	    		"(select c.cfipctlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfipctlis," +
		    	    		"(select c.cfiqpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiqpclis," +
		    	    		"cfiqtcipe, " +
		    	    		"a.cfidtcipe, " +
		    	    		"a.cfihrcipe, " +
		    	    		"b.cfireppet, " +
		    	    		"b.cfistapet, " +
		    	    		"d.cfidesreg, " +
		    	    		"b.cfidvgpet, " +
		    	    		"b.cfiob1pet, " +
		    	    		"b.cfiob2pet, " +
		    	    		"b.cfiob3pet, " +
		    	    		"b.cfiob4pet, " +
		    	    		"b.cfiob5pet " +
		    	    		"from " +
		    	    		"mxipecfi a, " +
		    	    		"mxpetcfi b, " +
		    	    		"mxclicfi c left outer join mxregcfi d on c.cfiregcli = d.cficodreg " +
		    	    		"where " + 
		    	    		"a.cfiqtpipe > 0 and a.cfiproipe <> '99.99.998' and " +
		    	    		"a.cfipetipe = b.cficodpet and " +
		    	    		"b.cficlipet = c.cficodcli and " +
		    	    		"b.cfistapet in ('Lote','Impre','Digit','Cance','SepaP') " +
		    	    		"and b.cfibsepet = "+ListaOS.cItemSel.trim()
				);
	    	 	}
	    	 	 
	    	 	// When the remote query returns no rows, nothing is inserted and the list is built
	    	 	// from an empty table.
	    	 	if (!MenuActivity.service.jdbcIsEmpty(rsConf))
	    	 	{
	    	 		// Template with one placeholder per column. Slots written without quotes (pet,
	    	 		// ped, qtd, rec, bse, est, pct, qts, cnf, qpc, can) must receive numeric text
	    	 		// or null, while quoted slots receive text escaped with sqlTexto.
	    	 		String cSQL =
		    	 			   "insert into mxcnfcfi " +
		    	    		   "(cficorsep, cfibpcsep, cfipetsep, cfibarsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfilocsep, cfiqtdsep, sr_recno, cfibsepet, cfiestsep, cfibafsep, cfipctsep, cfidatsep, cfihorsep, cfiqtssep, cficnfsep,cfiqpcsep,cfiprisep,cfirprsep,cfiindsep,cficansep,cfiregsep,diverge)" +
		    	    		   " " + 
		    	    		   "values " +
		    	        	   "('<cor>', '<bpc>', <pet>, '<bar>', <ped>, '<pro>', '<des>', '<emb>', '<loc>', <qtd>, <rec>, <bse>, <est>, '<baf>', <pct>, '<dse>', '<hse>', <qts>, <cnf>, <qpc>, '<pri>', '<rpr>','<ind>',<can>,'<reg>','<div>')";
	    	 		
		    	    // Rewinds to the first row. The loop tests jdbcSkip at its end, so a result
		    	    // with a single row is still inserted once.
		    	    MenuActivity.service.jdbcTop(rsConf);
		    	    while(true) {
		    	    	cCodCor = MenuActivity.service.jdbcGetString(rsConf, "cficoripe");
		    	    	cCodBar = MenuActivity.service.jdbcGetString(rsConf, "cfibarlis");
		    	    	cCodPed = MenuActivity.service.jdbcGetString(rsConf, "cfipedpet");
		    	    	
		    	    	String cIndIpe = "";
		    	    	// Marks a line "S" when it already has a count time (cfihrcipe not blank)
		    	    	// but a counted quantity of zero. For example, "10:15:00" with "0" gives
		    	    	// "S", and a blank time gives "". The totals query at the end of GravaCnf
		    	    	// only sums rows with an empty marker.
		    	    	if ((!MenuActivity.service.jdbcGetString(rsConf, "cfihrcipe").trim().equals(""))&&(Double.valueOf(MenuActivity.service.jdbcGetString(rsConf, "cfiqtcipe")) == 0 ))
		    	    	{
		    	    		cIndIpe = "S";
		    	    	}
		    	    	
		    	    	// Items with a colour code take the barcode of the colour's product
		    	    	if (!cCodCor.trim().equals("")) {
		    	    		// Looks up the product that mxcovcfi links to this order and colour
		    	    		// code, and uses that product's barcode in place of the item's own.
		    	    		ResultSet dsCODCOV = MenuActivity.service.jdbcExecQuery("select cfibarlis from mxliscfi where cficodlis in (select cfiprocov from mxcovcfi where cfidoccov = '" + sqlTexto(cCodPed) + "' and cficodcov = '" + sqlTexto(cCodCor) + "' limit 1)");		
		    	    		cCodBar = MenuActivity.service.jdbcGetString(dsCODCOV, "cfibarlis");
		    	    	}
		    	    	
		    	    	// Works on a copy so the template keeps its placeholders for the next row.
		    	    	String cAux = cSQL;
		    	    	
		    	    	cAux = cAux.replace("<cor>", sqlTexto(cCodCor.trim()));
		    			cAux = cAux.replace("<bar>", sqlTexto(cCodBar));
		    			cAux = cAux.replace("<ped>", cCodPed);
		    			cAux = cAux.replace("<bpc>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfibpclis")));
		    			cAux = cAux.replace("<baf>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfibaflis")));
		    			cAux = cAux.replace("<pri>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfiprspet")));
		    			cAux = cAux.replace("<rpr>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfirprpet")));

		    			cAux = cAux.replace("<pet>", MenuActivity.service.jdbcGetString(rsConf, "cfipetipe"));
		    			cAux = cAux.replace("<pro>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfiproipe")));
		    			cAux = cAux.replace("<des>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfidesipe")));
		    			cAux = cAux.replace("<emb>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfiembipe")));
		    			
		    			// Numeric values that come back with a decimal comma are turned into SQL
		    			// decimals, for example "2,5" becomes "2.5".
		    			cAux = cAux.replace("<rec>", MenuActivity.service.jdbcGetString(rsConf, "sr_recno").replace(",", "."));
		    			cAux = cAux.replace("<bse>", MenuActivity.service.jdbcGetString(rsConf, "cfibsepet").replace(",", "."));
		    			
		    			cAux = cAux.replace("<est>", MenuActivity.service.jdbcGetString(rsConf, "cfiestlis").replace(",", "."));
		    			cAux = cAux.replace("<pct>", MenuActivity.service.jdbcGetString(rsConf, "cfipctlis").replace(",", "."));
		    			cAux = cAux.replace("<qpc>", MenuActivity.service.jdbcGetString(rsConf, "cfiqpclis").replace(",", "."));
		    			
		    			cAux = cAux.replace("<qtd>", MenuActivity.service.jdbcGetString(rsConf, "cfiqtpipe").replace(",", "."));
		    			cAux = cAux.replace("<qts>", MenuActivity.service.jdbcGetString(rsConf, "cfiqtdipe").replace(",", "."));
		    			cAux = cAux.replace("<cnf>", MenuActivity.service.jdbcGetString(rsConf, "cfiqtcipe").replace(",", "."));
		    			cAux = cAux.replace("<dse>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfidtcipe")));
		    			cAux = cAux.replace("<hse>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfihrcipe")));
		    			
		    			cAux = cAux.replace("<ind>", cIndIpe);
		    			cAux = cAux.replace("<reg>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfidesreg")));
		    			cAux = cAux.replace("<div>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfidvgpet")));
		    			
		    			// Lines of orders with status "Cance" get 1 and all others get SQL null.
		    			// confVerificaStatusEntrega later overwrites this column with the
		    			// cancelled quantity.
		    			if  (MenuActivity.service.jdbcGetString(rsConf, "cfistapet").equals("Cance")) {
			    			cAux = cAux.replace("<can>", "1");
		    			}
		    			else {
		    				cAux = cAux.replace("<can>", "null");
		    			}
		    			
		    			// When the product's cfimaqlis is "S", the location slot takes the product
		    			// code itself instead of the stock location from mxESTcfi.
		    			if (MenuActivity.service.jdbcGetString(rsConf, "cfimaqlis").equals("S")) {
		    				cAux = cAux.replace("<loc>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfiproipe")));
		    			}
		    			else {
		    				cAux = cAux.replace("<loc>", sqlTexto(MenuActivity.service.jdbcGetString(rsConf, "cfisepipe")));
		    			}
		    	    	
		    			MenuActivity.csmobile.executeSQL(cAux);
		    	       
		    	    	// jdbcSkip returns false past the last row, which ends the copy.
		    	    	if (!MenuActivity.service.jdbcSkip(rsConf))
		    	    		break;
		    	    }

	    	 	}
	    	 	
	    	 	// Per-order totals, grouped also by region and divergence flag, so one order with
	    	 	// mixed flags yields several rows. The constant "0 as _id" supplies the _id column
	    	 	// that CursorAdapter requires.
	    	 	dsConf = MenuActivity.csmobile.executeQuery("select cfipedsep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, sum(cficnfsep) as cnf, 0 as _id, cfiregsep, diverge from mxcnfcfi group by cfipedsep, cfiregsep, diverge");
				
	    	 	// Batch details are needed only for the header lines, which exist only in
	    	 	// conference mode.
	    	 	if (!MenuActivity.cAcao.equals("Coletar"))
	    	 	{
	    	 		// Fetches the batch date as dd/mm/YYYY, the name of the user in cfisepbse, the
	    	 		// number of orders in the batch, and one order's cfiprspet and cfirprpet.
	    	 		rsDetalhes = MenuActivity.service.jdbcExecQuery("select cficodbse, to_char(cfidatbse, 'dd/mm/YYYY') as cfidatbse, (select cfinususu from mxusucfi where cficususu = cfisepbse limit 1) as cfisepbse, (select count(*) from mxpetcfi where cfibsepet = cficodbse) as qtd, (select cfiprspet from mxpetcfi where cfibsepet = cficodbse limit 1) as prs, (select cfirprpet from mxpetcfi where cfibsepet = cficodbse limit 1) as rpr from mxbsecfi where cficodbse = "+ ListaOS.cItemSel.trim());
	    	 	}
	    	 	
	    	 	return null;
	     }

	     @Override
	     protected void onPostExecute(Void result) {
	    	 	
	    	 	if (!MenuActivity.cAcao.equals("Coletar")) 
	    	 	{
	    	 		
	    	 		lbLinha3.setTypeface(Typeface.DEFAULT);
		    		// The delivery number comes from ListaOS.dsBSE and the date from the remote
		    		// detail row read in the background.
		    		lbLinha1.setText("Entrega "+String.valueOf(MenuActivity.csmobile.mxGetInteger(ListaOS.dsBSE, "cfipetbse"))+"    Data "+MenuActivity.service.jdbcGetString(rsDetalhes, "cfidatbse"));
		    		lbLinha2.setText("Separado por "+MenuActivity.service.jdbcGetString(rsDetalhes, "cfisepbse"));
		    		
		    		// With lShowCliente the client name from the local batch row fills the last
		    		// two lines. Otherwise both lines are hidden.
		    		if (MenuActivity.lShowCliente) 
		    		{
		    			lbLinha3.setText("Cliente");
		    			lbLinha4.setText(MenuActivity.csmobile.mxGetString(cursorBSE, "cfifanbse"));
		    		}
		    		else
		    		{
		    			lbLinha3.setVisibility(View.GONE);
		    			lbLinha4.setVisibility(View.GONE);
		    		}
	    	 	}
	    	 	
	    	 	// The observations are header columns repeated on every row, so the first row is
	    	 	// enough.
	    	 	if (!MenuActivity.service.jdbcIsEmpty(rsConf)) {
	    	 		
		    	 	MenuActivity.service.jdbcTop(rsConf);
		    	 	
		    	 	// Joins the five observation fields with newlines. When all five are empty the
		    	 	// text is four newlines, which trims to "" and leaves the panel hidden.
		    	 	edOBSPET.setText(MenuActivity.service.jdbcGetString(rsConf, "cfiob1pet")+"\n"+
		    	 					MenuActivity.service.jdbcGetString(rsConf, "cfiob2pet")+"\n"+
		    	 					MenuActivity.service.jdbcGetString(rsConf, "cfiob3pet")+"\n"+
		    	 					MenuActivity.service.jdbcGetString(rsConf, "cfiob4pet")+"\n"+
		    	 					MenuActivity.service.jdbcGetString(rsConf, "cfiob5pet")
		    	 	);
		    	 	
		    	 	if (!edOBSPET.getText().toString().trim().equals(""))
					{
		    	 		pnOBSPET.setVisibility(View.VISIBLE);
					}
	    	 	}
	    	 	
	    	 	// Dismissed before binding, so the list appears once the dialog is gone. dsConf
	    	 	// stays null only if the background step did not reach the summary query.
	    	 	progressDialog.dismiss();
	    	 	if (dsConf != null) {
	    	 		MostraPedidos(dsConf);
	    		}
	    	 	
	     }
	}
	
	/**
	 * Handles one scanned code. The caller sets codbar, nQtd and cContext before execute and
	 * passes the batch code as the single Integer parameter.
	 */
	public class confVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {
	     ProgressDialog progressDialog;
	     public String codbar = "";
	     public String cCodPed = "";
	     public int nQtd = 1;
	     public Context cContext;
	     boolean lRet;
	     int nCodBse;
	     ResultSet dsCance;
	     
	     @Override
	     protected void onPreExecute() {
	         // Uses cContext rather than the activity, so cContext must be set before execute.
	         progressDialog = MenuActivity.ShowProgress(cContext, false);
	     }

	     @Override
	     protected Void doInBackground(Object... params) {
	    	    nCodBse = (Integer)params[0];
	    	 	// Builds a comma list of the distinct order ids held locally.
	    	 	Cursor cCnfAux = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxcnfcfi");
	    	 	String cPetAux = "";
	    	 	cCnfAux.moveToFirst();
	    	 	
	    	 	for (int nI = 0; nI <= (cCnfAux.getCount()-1); nI++)
	    	 	{
	    	 		cPetAux = cPetAux + MenuActivity.csmobile.mxGetString(cCnfAux, "cfipetsep")+",";
	    	 		cCnfAux.moveToNext();
	    	 	}
	    	 	cCnfAux.close();
	    	 	
	    	 	// The trailing "0" closes the list so it has no dangling comma and is never empty.
	    	 	// For example, orders 10 and 12 give "10,12,0", and an empty table gives "0".
	    	 	cPetAux = cPetAux+"0";

    	    	// Asks the remote side which of those orders now have status 'Cance', catching
    	    	// cancellations made after the list was loaded.
    	    	dsCance = MenuActivity.service.jdbcExecQuery("select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in ("+cPetAux+"))");
	    	 	
	    	 	return null;
	     }

	     @Override
	     protected void onPostExecute(Void result) {
	    	 	if (progressDialog != null) progressDialog.dismiss();
	    	 	
	    	 	double nQtdCance = 0;
	    	 	 
	    	 	String cPetDel = "";
	    	 	
	    	 	// For each cancelled line, the quantity is added to nQtdCance and written locally
	    	 	// into cficansep for that product and order, and the order id is collected once
	    	 	// into cPetDel.
	    	 	if (!MenuActivity.service.jdbcIsEmpty(dsCance)) {
	    	 		
	    	 		MenuActivity.service.jdbcTop(dsCance);
	    	 		
	    	 		while (!MenuActivity.service.jdbcEof(dsCance))  {
	    	 			
	    	 			nQtdCance = nQtdCance + Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
	    	 			
	    	 			MenuActivity.csmobile.executeSQL("update mxcnfcfi set cficansep = <qtdcan> where cfiprosep = '<pro>' and cfipetsep = ".replace("<qtdcan>", MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe")).replace("<pro>", sqlTexto(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe")))+MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));
	    	 			
	    	 			// Wrapping both sides in commas matches whole ids only. For example, with
	    	 			// cPetDel "10," and id 1, ",10," does not contain ",1,", so 1 is still
	    	 			// added.
	    	 			if (!("," + cPetDel).contains("," + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe") + ","))
	    	 			{
	    	 				cPetDel = cPetDel + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe")+",";
	    	 			}
	    	 			
	    	 			if (!MenuActivity.service.jdbcSkip(dsCance)) {
	    	 				//Eof
	    	 				break;
	    	 			}
	    	 			
	    	 		}
	    	 		
	    	 		cPetDel = cPetDel + "0";
	    	 	}
	    	 	
	    	 	String cCodBar = codbar;
	    	    // First search: lines without a colour code whose barcode matches any of
	    	    // cfibafsep, cfibarsep or cfibpcsep, that still have quantity to count (cficnfsep
	    	    // < cfiqtssep), and that are not in a cancelled order.
	    	    Cursor dsAux = MenuActivity.csmobile.executeQuery(("select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where trim(cficorsep) = '' and (cfibafsep = '<bar>' or cfibarsep = '<bar>' or cfibpcsep = '<bar>') and cficnfsep < cfiqtssep and cfipetsep not in ("+cPetDel+")").replace("<bar>", cCodBar.replace("'", "''")) + " limit 1");

	    	    // Lines with a colour code are tried only when no plain line matched.
	    	    if (dsAux.getCount() <= 0)
		    	    {
	    	    	    dsAux = MenuActivity.csmobile.executeQuery(("select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where trim(cficorsep) <> '' and (cfibafsep = '<bar>' or cfibarsep = '<bar>' or cfibpcsep = '<bar>') and cficnfsep < cfiqtssep and cfipetsep not in ("+cPetDel+")").replace("<bar>", cCodBar.replace("'", "''")) + " limit 1");
		    	    }
	    	    
	    	    // Nothing is open for this code. The same two searches without the open-quantity
	    	    // condition tell "not in the order" apart from "already fully counted".
	    	    if (dsAux.getCount() <= 0)
	    	    {
	    	    	Cursor dsAux1 = MenuActivity.csmobile.executeQuery(("select cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where trim(cficorsep) = '' and (cfibafsep = '<bar>' or cfibarsep = '<bar>' or cfibpcsep = '<bar>') and cfipetsep not in ("+cPetDel+")").replace("<bar>", cCodBar.replace("'", "''")) + " limit 1");
	    	    	
	    	    	if (dsAux1.getCount() <= 0)
		    	    {
	    	    		dsAux1 = MenuActivity.csmobile.executeQuery(("select cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where trim(cficorsep) <> '' and (cfibafsep = '<bar>' or cfibarsep = '<bar>' or cfibpcsep = '<bar>') and cfipetsep not in ("+cPetDel+")").replace("<bar>", cCodBar.replace("'", "''")) + " limit 1");
	    	    	}
	    	    	
	    			if (dsAux1.getCount() <= 0)
	    			{
				   		// When some orders in the batch were cancelled, the list is reloaded and
				   		// the cancellation is reported instead of "not in this order".
				   		if (nQtdCance > 0) {
				   			new CarregarPedidos().execute();
				   			
			   				mxAlert oAlt = new mxAlert(Confirma_Os_Coleta.this,"Pedido de entrega cancelado.");
				   			oAlt.Show();
				   			MenuActivity.TocaSom(Confirma_Os_Coleta.this ,R.raw.error);
				   		}
				   		else
				   		{
					   		mxAlert oAlt = new mxAlert(Confirma_Os_Coleta.this,"Este produto não consta neste pedido.");
				   			oAlt.Show();
				   			MenuActivity.TocaSom(Confirma_Os_Coleta.this ,R.raw.error);
				   			edCodBar.setText("");
				   			return;    			
				   		}
	    			}
	    			else
	    			{

	    				if (nQtdCance > 0) {
				   			new CarregarPedidos().execute();
			   				mxAlert oAlt = new mxAlert(Confirma_Os_Coleta.this,"Pedido de entrega cancelado.");
				   			oAlt.Show();
				   			MenuActivity.TocaSom(Confirma_Os_Coleta.this ,R.raw.error);
				   		}
				   		else
				   		{
		    					// The code belongs to a line that is already full. Its totals are
		    					// shown with an added quantity of "0", so the counted figure
		    					// equals what is stored.
		    					String cPED = MenuActivity.csmobile.mxGetString(dsAux1, "cfipedsep");
		    			    	String cPRO = sqlTexto(MenuActivity.csmobile.mxGetString(dsAux1, "cfiprosep"));
		    			    	String cDES = sqlTexto(MenuActivity.csmobile.mxGetString(dsAux1, "cfidessep"));
		    			    	String cEMB = sqlTexto(MenuActivity.csmobile.mxGetString(dsAux1, "cfiembsep"));
				    			
		    					dsAux1 = MenuActivity.csmobile.executeQuery("select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<ped>", cPED).replace("<pro>", cPRO).replace("<des>", cDES).replace("<emb>", cEMB));
				    			
				    			Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep - cficnfsep) as total, sum(cficnfsep) as conferido  from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<ped>", cPED).replace("<pro>", cPRO).replace("<des>", cDES).replace("<emb>", cEMB));
			    			
				    			MostraDadosItem(dsAux1, dsTotal, "0");
				    			
				    			mxAlert oAlt = new mxAlert(Confirma_Os_Coleta.this,"Produto já conferido na sua totalidade.");
				    			
				    			oAlt.Show();
				    			
				    			MenuActivity.TocaSom(Confirma_Os_Coleta.this,R.raw.error);
				    			edCodBar.setText("");
				    			return;
	    				}
	    			}

	    			return;
	    	    }
	    	    
    			// Defaults to nQtd, which is 1 from the scan listener.
    			String cQtd = String.valueOf(nQtd);
    			
		    	String cPED = MenuActivity.csmobile.mxGetString(dsAux, "cfipedsep");
		    	String cPRO = sqlTexto(MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep"));
		    	String cDES = sqlTexto(MenuActivity.csmobile.mxGetString(dsAux, "cfidessep"));
		    	String cEMB = sqlTexto(MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep"));
    			
    			// Reloads every local line with the same order, product, description and
    			// packaging, because one product can occur on several lines. dsTotal sums the
    			// quantity still open and the quantity already counted across them.
    			dsAux = MenuActivity.csmobile.executeQuery("select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<ped>", cPED).replace("<pro>", cPRO).replace("<des>", cDES).replace("<emb>", cEMB));
    			
    			Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep - cficnfsep) as total, sum(cficnfsep) as conferido  from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<ped>", cPED).replace("<pro>", cPRO).replace("<des>", cDES).replace("<emb>", cEMB));
    			
    			// A cfibpcsep match counts cfiqpcsep units and a cfibafsep match counts cfipctsep
    			// units. For example, a cfiqpcsep of 12 makes one scan count 12. Integer.valueOf
    			// below accepts only whole-number text here.
    			if (cCodBar.equals(MenuActivity.csmobile.mxGetString(dsAux, "cfibpcsep"))) {
    				cQtd = MenuActivity.csmobile.mxGetString(dsAux, "cfiqpcsep");
    			}
    			else
    			{
    				if (cCodBar.equals(MenuActivity.csmobile.mxGetString(dsAux, "cfibafsep"))) 
    				{
    					cQtd = MenuActivity.csmobile.mxGetString(dsAux, "cfipctsep");
    				}
    			}
    			
    			// For example, 5 units still open and a scan worth 12 gives -7, so the scan is
    			// rejected and nothing is written.
    			int nSaldo = MenuActivity.csmobile.mxGetInteger(dsTotal, "total")  - Integer.valueOf(cQtd);
    			
    			if (nSaldo < 0) {
    				mxAlert oAlt = new mxAlert(Confirma_Os_Coleta.this,"Quantidade acima do esperado.");
		    		oAlt.Show();
    				MenuActivity.TocaSom(Confirma_Os_Coleta.this ,R.raw.error);
			    	edCodBar.setText("");
    				return;
    			}
    			
    			// The panel shows the counted total including this scan before the write has
    			// finished.
    			MostraDadosItem(dsAux, dsTotal, cQtd);
				
				lAlt = true;
				
			    // The write task reads the order, product and description from dsAux and adds
			    // cQtd.
			    GravaCnf oGrv = new GravaCnf(); 
			    oGrv.cQtd = cQtd;
			    oGrv.dsAux = dsAux;
			    oGrv.execute();
	     }
		 
	}
	
	/**
	 * Clears the count for the whole batch, first on the remote side and then locally, and closes
	 * the screen on success.
	 */
	public class ReiniciaCnf extends AsyncTask<Void, Integer, Void> {
	     private ProgressDialog progressDialog;
	     String cSql = "";
	     String cNOS = "";
	     String cErro = "<OK>";
	     
	     @Override
	     protected void onPreExecute() {
	    	 	progressDialog = MenuActivity.ShowProgress(Confirma_Os_Coleta.this, false);
	     }

	     @Override
	     protected Void doInBackground(Void... params) {
	    	 	MenuActivity.csmobile.executeQuery("select distinct cfibsepet from mxcnfcfi");
	    	 	cNOS = cCodLot;
	
	    	 	// Two statements joined with ";" and sent as one script. The batch goes back to
	    	 	// status 'D' with no count date, time or quantity, and every item line of every
	    	 	// order in the batch gets a zero count.
	    	 	cSql = cSql + "update mxbsecfi set cfistcbse = 'D', cfidicbse = null, cfihicbse = '', cfiqtcbse = 0 where cficodbse = <codbse>;";
	    	 	
	    	 	cSql = cSql + "update mxipecfi set cfiqtcipe = 0  , cfidtcipe = null, cfihrcipe = ''" +
						" where cfipetipe in (select cficodpet from mxpetcfi where cfibsepet = <codbse>);";
	    	 	
	    	 	cSql = cSql.replace("<codbse>", cNOS);
	    	 	
	    	 	cErro = MenuActivity.service.jdbcExecSQL(cSql);

	    	 	// The local copy is deleted only when the remote call reports "<OK>", which keeps
	    	 	// both sides in step when it fails.
	    	 	if (cErro.equals("<OK>"))
	    	 	{
	    	 		MenuActivity.csmobile.executeSQL("delete from mxcnfcfi");
	    	 	}

	    	 	return null;
	    	 
	     }

	     @Override
	     protected void onPostExecute(Void result) {
	    	 	progressDialog.dismiss();
	    	 	if (!cErro.equals("<OK>")) {
		    	 	mxAlert oAlt = new mxAlert(Confirma_Os_Coleta.this,cErro);
		    	 	oAlt.Show();
		    	 	return;
	    	 	}
	    	 	
	    	 	// On failure the screen stays open with the error. On success it closes.
	    	 	finish();
	     }
	}
	
	/**
	 * Stores the "S"/"N" divergence flag for one order, remotely first and then in the local copy
	 * if that succeeded.
	 */
	public class GravarDiverge extends AsyncTask<Void, Integer, Void> {
	     private ProgressDialog progressDialog;
	     public String cCodPed;
	     public String cDiverge;
	     
	     @Override
	     protected void onPreExecute() {
	    	 progressDialog = MenuActivity.ShowProgress(Confirma_Os_Coleta.this, false);
	     }

	     @Override
	     protected Void doInBackground(Void... params) {
	    	 
	    	 	String cSql;
	    	 	String cErro;
	    	 	
	    	 	// cCodPed is the order id carried in the checkbox tag, and cCodLot limits the
	    	 	// update to this batch.
	    	 	cSql = "update mxpetcfi set cfidvgpet = '"+cDiverge+"' where cfipedpet = "+cCodPed+" and cfibsepet = "+cCodLot;
	    	 	
	    	 	cErro = MenuActivity.service.jdbcExecSQL(cSql);
	    	 	
	    	 	if (cErro.equals("<OK>"))
	    	 	{
	    	 		cSql = "update mxcnfcfi set diverge = '"+cDiverge+"' where cfipedsep = "+cCodPed;
	    	 		MenuActivity.csmobile.executeSQL(cSql);
	    	 	}

	    	 	return null;
	    
	     }

	     @Override
	     protected void onPostExecute(Void result) {
	    	 progressDialog.dismiss();
	     }
	}
	
	/**
	 * Records one accepted scan: a remote transaction adds cQtd to the batch and item counts, then
	 * the same amount is added to the local lines.
	 */
	public class GravaCnf extends AsyncTask<Void, Integer, Void> {
	     ProgressDialog progressDialog;
	     public String cQtd;
	     public Cursor dsAux;
	     Cursor cConf;
	     
	     @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	         progressDialog = MenuActivity.ShowProgress(Confirma_Os_Coleta.this, false);
	     }

	     String cSql;
	     Cursor dsSom;
	     String cErro = "<OK>";
	     int nPetAux;
	     String cProAux;
	     String cDesAux;

	     @Override
	     protected Void doInBackground(Void... params) {
	
	    	 // Product and description are escaped because they go into quoted literals below.
	    	 nPetAux = MenuActivity.csmobile.mxGetInteger(dsAux, "cfipetsep");
				cProAux = sqlTexto(MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep"));
				cDesAux = sqlTexto(MenuActivity.csmobile.mxGetString(dsAux, "cfidessep"));
				
	    	 	String cCodBse = ListaOS.cItemSel.trim();
	    	 	// Adds the quantity to the batch total, stamps the current date and time, and sets
	    	 	// status 'E'. substr(current_time::text,1,8) keeps only HH:MM:SS of the PostgreSQL
	    	 	// time text.
	    	 	cSql = "update mxbsecfi set cfiqtcbse = cfiqtcbse + <qtd>, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cCodBse + ";";
	    	 	
	    	 	// Only item lines of this order whose trimmed product and description equal the
	    	 	// scanned line's values are incremented.
	    	 	cSql = cSql + "update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtcipe + <qtd> where cfipetipe = <pet> and trim(cfiproipe) = '<pro>' and trim(cfidesipe) = '<des>'";

				cSql = cSql.replace("<qtd>" , cQtd);
				cSql = cSql.replace("<pet>" , String.valueOf(nPetAux));
				cSql = cSql.replace("<pro>" , cProAux);
				cSql = cSql.replace("<des>" , cDesAux);
				// The script opens a transaction, and jdbcExecSqlAndNotCloseConn keeps the
				// connection open so that the commit or rollback sent next applies to the same
				// transaction.
				cSql = "begin transaction;"+ cSql;
				cErro = MenuActivity.service.jdbcExecSqlAndNotCloseConn(cSql);
				
				if (cErro.contains("OK"))
				{
					
					// cErro becomes the commit's result, which onPostExecute checks against
					// "<OK>". The local update below runs whatever the commit returns.
					cErro = MenuActivity.service.jdbcExecSQL("commit;");
					
					// Mirrors the remote increment on the local lines so the list and later scans
					// see the new count without a reload.
					cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cficnfsep + <qtd> where cfipetsep = <pet> and cfiprosep = '<pro>' and cfidessep = '<des>'";
					
					cSql = cSql.replace("<qtd>" , cQtd);
					cSql = cSql.replace("<pet>" , String.valueOf(nPetAux));
					cSql = cSql.replace("<pro>" , cProAux);
					cSql = cSql.replace("<des>" , cDesAux);
					
					MenuActivity.csmobile.executeSQL(cSql);
					
					// Fresh per-order totals for the list, built after the local update.
					cConf = MenuActivity.csmobile.executeQuery("select cfipedsep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, sum(cficnfsep) as cnf, 0 as _id from mxcnfcfi group by cfipedsep");
			    	
					cSql = "select cfiqtssep, cficnfsep from mxcnfcfi where cfipetsep = <pet> and cfiprosep = '<pro>' and cfidessep = '<des>'";
					
					cSql = cSql.replace("<pet>" , String.valueOf(nPetAux));
					cSql = cSql.replace("<pro>" , cProAux);
					cSql = cSql.replace("<des>" , cDesAux);
	 				
					// Open and counted quantities of the scanned line, used to decide whether to
					// play the completion sound.
					dsSom = MenuActivity.csmobile.executeQuery(cSql);
					
				}
				else
				{
					// On a failed script the transaction is rolled back, and cErro keeps the
					// failure message for display.
					MenuActivity.service.jdbcExecSQL("rollback;");
				}
				
				return null;
	    	
	     }

	     @Override
	     protected void onPostExecute(Void result) {
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
	    	 	
				// Any result other than "<OK>" is shown to the user and skips the list refresh.
				if (!cErro.equals("<OK>")) {
					mxAlert oAlt = new mxAlert(Confirma_Os_Coleta.this,cErro);
	    			oAlt.Show();
					return;
				}

				// For example, 6 expected and 6 counted plays the confirm sound.
				if (MenuActivity.csmobile.mxGetInteger(dsSom, "cfiqtssep") == MenuActivity.csmobile.mxGetInteger(dsSom, "cficnfsep")) {
					MenuActivity.TocaSom(Confirma_Os_Coleta.this,R.raw.confirm);
				}
				
	    	 	MostraPedidos(cConf);
	    	 	edCodBar.setText("");
			
				// When every line of this order is counted (the counted total is above zero and
				// equals the expected total), getVolumes is called for the batch with "C".
				Cursor dsTot = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as sep, sum(cficnfsep) as cnf from mxcnfcfi where cfipetsep = <pet>".replace("<pet>",String.valueOf(nPetAux)));
				
				if (MenuActivity.csmobile.mxGetInteger(dsTot, "cnf") > 0 )
				{
					if (MenuActivity.csmobile.mxGetInteger(dsTot, "cnf")  == MenuActivity.csmobile.mxGetInteger(dsTot, "sep"))
					{
						MenuActivity.getVolumes(Confirma_Os_Coleta.this, cCodLot, "C");
					}
				}
				
				dsTot = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as sep, sum(cficnfsep) as cnf from mxcnfcfi where cfiindsep = ''");
				
				int nTotRes = MenuActivity.csmobile.mxGetInteger(dsTot, "sep");
				int nTotCnf = MenuActivity.csmobile.mxGetInteger(dsTot, "cnf") ;
	    
	     }

	}
	
	/**
	 * Binds a per-order totals cursor to grPed. The cursor must have an _id column, and in
	 * conference mode the rows also read cfiregsep and diverge.
	 */
	private void MostraPedidos(Cursor dsAuxiliar) {
		
		CursorAdapter caPed = new CursorAdapter(this,dsAuxiliar){

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
				// Each row uses the lista_confirma_os_coleta layout, and bindView fills it.
				final View retView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lista_confirma_os_coleta, viewGroup, false);
				return retView;
			}
			
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
	
				view.setBackgroundColor(Color.WHITE);
				TextView lbCOD = (TextView) view.findViewById(R.id.listaPedidosCODPED);
				TextView lbREG = (TextView) view.findViewById(R.id.listaPedidosREGCLI);
				TextView lbQTD = (TextView) view.findViewById(R.id.listaPedidosQTD);
				TextView lbQTS = (TextView) view.findViewById(R.id.listaPedidosQTS);
				ImageView imSTA = (ImageView) view.findViewById(R.id.listaPedidosIMG);
				ImageView imICO = (ImageView) view.findViewById(R.id.listaPedidosICO);
				TextView lbCNF = (TextView) view.findViewById(R.id.listaPedidosCNF);
				TextView lbCOL = (TextView) view.findViewById(R.id.listaPedidosCOL);
				CheckBox cbDIV = (CheckBox) view.findViewById(R.id.listaPedidosDivergencia);
				
				
				if (MenuActivity.cAcao.equals("Coletar")) 
	    	 		{
	    	 			cbDIV.setVisibility(View.GONE);
	    	 		}
	    	 		else
	    	 		{
	    	 			cbDIV.setVisibility(View.VISIBLE);
	    	 		}
	    	 		
				// This second call leaves the divergence checkbox hidden in both modes, whatever
				// the branch above set.
				cbDIV.setVisibility(View.GONE);
				
				
				if (MenuActivity.csmobile.mxGetString(cursor, "diverge").equals("S")) {
					cbDIV.setChecked(true);
				}
				
				// The tag carries the order id to the click handler, which passes it to
				// GravarDiverge.
				cbDIV.setTag(MenuActivity.csmobile.mxGetString(cursor, "cfipedsep"));
				
				cbDIV.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cbAux = (CheckBox)v;
						GravarDiverge oAux = new GravarDiverge();
						oAux.cCodPed = cbAux.getTag().toString();
						
						if (cbAux.isChecked()) {
							oAux.cDiverge = "S";
						}
						else
						{
							oAux.cDiverge = "N";
						}
						
						oAux.execute();
					}
				});
				
				lbCOD.setText("Reserva " + MenuActivity.csmobile.mxGetString(cursor, "cfipedsep"));
				lbREG.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiregsep"));
				lbQTD.setText(MenuActivity.csmobile.mxGetString(cursor, "qtd"));
				
				// The region is shown only when the client name is not.
				if (!MenuActivity.lShowCliente) 
				{
					lbREG.setVisibility(View.VISIBLE);
				}
				else
				{
					lbREG.setVisibility(View.GONE);
				}
				
				// Separation mode shows the separated total, and conference mode shows the counted
				// total.
				if (MenuActivity.cAcao.equals("Coletar")) 
	    	 		{
	    	 			lbQTS.setText(MenuActivity.csmobile.mxGetString(cursor, "qts"));
	    	 			lbCNF.setText("Separado");
	    	 			lbCOD.setTextColor(getResources().getColor(R.color.separacao_azul_escuro));
	    	 			imICO.setImageDrawable(getResources().getDrawable(R.drawable.blue_bag));
	    	 		}
	    	 		else
	    	 		{
	    	 			lbQTS.setText(MenuActivity.csmobile.mxGetString(cursor, "cnf"));
	    	 			lbCNF.setText("Conferido");
	    	 			lbCOD.setTextColor(getResources().getColor(R.color.separacao_vermelho_escuro));
	    	 			imICO.setImageDrawable(getResources().getDrawable(R.drawable.red_bag));
	    	 		}
				
				// The status icon is grey when nothing is done, red when the done total differs
				// from cfiqtdsep, and green when it matches. For example, 10 expected and 7
				// separated shows red.
				if (MenuActivity.cAcao.equals("Coletar")) 
				{
					if (MenuActivity.csmobile.mxGetDouble(cursor, "qts") == 0)
		    	 	{
		    	 		imSTA.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
		    	 	}
		    	 	else
		    	 	{
		    	 		if (MenuActivity.csmobile.mxGetDouble(cursor, "qts") != MenuActivity.csmobile.mxGetDouble(cursor, "qtd"))
		    	 		{
		    	 			imSTA.setImageDrawable(getResources().getDrawable(R.drawable.red_check));
		    	 		}
		    	 		else
		    	 		{
		    	 			imSTA.setImageDrawable(getResources().getDrawable(R.drawable.green_check));
		    	 		}
		    	 	}
				}
				else
				{
					if (MenuActivity.csmobile.mxGetDouble(cursor, "cnf") == 0)
		    	 	{
		    	 		imSTA.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
		    	 	}
		    	 	else
		    	 	{
		    	 		if (MenuActivity.csmobile.mxGetDouble(cursor, "cnf") != MenuActivity.csmobile.mxGetDouble(cursor, "qtd"))
		    	 		{
		    	 			imSTA.setImageDrawable(getResources().getDrawable(R.drawable.red_check));
		    	 		}
		    	 		else
		    	 		{
		    	 			imSTA.setImageDrawable(getResources().getDrawable(R.drawable.green_check));
		    	 		}
		    	 	}
				}
		    	 	
		    	 	// Only densities 1 and 1.5 change the text sizes. Other densities keep the
		    	 	// sizes from the layout.
		    	 	if  (MenuActivity.density == 1)
		    	 	{
		    	 		lbCOD.setTextSize(22);
		    	 		lbQTD.setTextSize(22);
		    	 		lbQTS.setTextSize(22);
		    	 		lbCNF.setTextSize(20);
		    	 		lbCOL.setTextSize(20);
		    	 	}
		    	 	else
		    	 	{
		    	 		if (MenuActivity.density == 1.5)
					{
		    	 		lbCOD.setTextSize(14);
		    	 		lbQTD.setTextSize(14);
		    	 		lbQTS.setTextSize(14);
		    	 		lbCNF.setTextSize(10);
		    	 		lbCOL.setTextSize(10);
					}
		    	 	}
			}
		
		};
		
		grPed.setAdapter(caPed);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // The keyboard is kept hidden, so codes reach edCodBar from the scanner.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    // The static fields outlive the activity, so they are reset on each creation.
	    lAlt = false;
	    cPedSel = "";
	    
	    setContentView(R.layout.frm_confirma_os_coleta);
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    // The batch label is read from the row view that ListaOS kept as vItemSel.
	    lbCodAux = (TextView) ListaOS.vItemSel.findViewById(R.id.listaOS_COD);
	    
	    LinearLayout frmConfirma = (LinearLayout) findViewById(R.id.frmConfirma);
	    pnlConfirma = (ViewStub)findViewById(R.id.confColetaPainel);
	    TextView lbNOMUSU = (TextView) findViewById(R.id.confNOMUSU);
	    
	    lbNOMUSU.setText("Olá "+MenuActivity.cNomRep);
	    btReiniciar = (TextView) findViewById(R.id.confReiniciar);
	    btRefazerUltimaConf = (TextView) findViewById(R.id.confRefazerUltima);
	    
	    // Exactly one panel layout is inflated into the ViewStub, because a stub can be inflated
	    // only once. The fields bound afterwards depend on that layout.
	    if (MenuActivity.cAcao.equals("Coletar")) 
		{
	    	btRefazerUltimaConf.setVisibility(View.GONE);
	    	LinearLayout.LayoutParams lpConfirma = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	pnlConfirma.setLayoutParams(lpConfirma);
	    	pnlConfirma.setLayoutResource(R.layout.painel_coleta);
	    	pnlConfirma.inflate();
	    	lbCOD = (TextView) findViewById(R.id.confColetaCOD);
	    	
	    	btReiniciar.setVisibility(View.INVISIBLE);
	    	
	    	ImageView btMenuCfg = (ImageView) findViewById(R.id.confColetaMenu);
	    	
	    	btMenuCfg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    	    	mDrawerLayout.openDrawer(Gravity.LEFT);
	            }
			});
		}
		else 
		{
			btRefazerUltimaConf.setVisibility(View.VISIBLE);
			btRefazerUltimaConf.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A non-empty result is used as an sr_recno. That line is shown, then the list
					// is rebuilt from the remote state.
					String cRet = MenuActivity.RefazerUltimaConferencia();
					if (!cRet.equals(""))
					{
						Cursor dsAux = MenuActivity.csmobile.executeQuery("select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where sr_recno = <recno>".replace("<recno>", cRet));
						Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep - cficnfsep) as total, sum(cficnfsep) as conferido  from mxcnfcfi where sr_recno = <recno>".replace("<recno>", cRet));
						MostraDadosItem(dsAux,dsTotal,"0");
						
						new CarregarPedidos().execute();
					}
					mDrawerLayout.closeDrawer(Gravity.LEFT);
			    } 
			});


			pnlConfirma.setLayoutResource(R.layout.painel_confere);
	    	pnlConfirma.inflate();
	    	edCodBar = (EditText) findViewById(R.id.conferenciaCODBAR);
	    	lbBAR = (TextView) findViewById(R.id.confColetaCODBAR);
	    	lbPRO = (TextView) findViewById(R.id.confColetaCODPRO);
	    	lbDES = (TextView) findViewById(R.id.confColetaDESPRO);
	    	lbQTD = (TextView) findViewById(R.id.confColetaQTDPRO);
	    	lbSEP = (TextView) findViewById(R.id.confColetaSEPPRO);
	    	lbCNF = (TextView) findViewById(R.id.confColetaCNFPRO);
	    	lbPED = (TextView) findViewById(R.id.confColetaCODPED);
	    	lbPRI = (TextView) findViewById(R.id.confColetaPRISMA);
	    	lbSUP = (TextView) findViewById(R.id.confColetaNOMREP);
	    	btReiniciar = (TextView) findViewById(R.id.confReiniciar);

	    	imProduto = (ImageView)findViewById(R.id.imagemProduto);
	    	
	    	lbLinhaT = (TextView) findViewById(R.id.confColetaHeaderIniTitulo);
	    	lbLinha1 = (TextView) findViewById(R.id.confColetaHeaderIniLinha1);
	    	lbLinha2 = (TextView) findViewById(R.id.confColetaHeaderIniLinha2);
	    	lbLinha3 = (TextView) findViewById(R.id.confColetaHeaderIniLinha3);
	    	lbLinha4 = (TextView) findViewById(R.id.confColetaHeaderIniLinha4);

	    	ImageView btMenuCfg = (ImageView) findViewById(R.id.confColetaHeaderCfg);
	    	ImageView btMenuCfg2 = (ImageView) findViewById(R.id.confColetaHeaderMenu2);
	    	
	    	btMenuCfg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    	    	mDrawerLayout.openDrawer(Gravity.LEFT);
	            }
			});
	    	
	    	btMenuCfg2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    	    	mDrawerLayout.openDrawer(Gravity.LEFT);
	            }
			});
			
		}
	    
		// In conference mode the item panel stays hidden behind the header until MostraDadosItem
		// swaps them on a scan.
		if (!MenuActivity.cAcao.equals("Coletar")) 
		{
	    	pnHeaderIni = (LinearLayout) findViewById(R.id.confColetaHeaderIni);
	    	pnlConfirma.setVisibility(View.GONE);
	    	pnHeaderIni.setVisibility(View.VISIBLE);
		}
		else
		{
			pnHeaderIni = (LinearLayout) findViewById(R.id.confColetaHeaderIni);
			pnHeaderIni.setVisibility(View.GONE);
		}
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		pnOBSPET = (LinearLayout) findViewById(R.id.pnOBSPET);
    	edOBSPET = (TextView) findViewById(R.id.edOBSPET);
    	cbOBSPET = (CheckBox) findViewById(R.id.cbOBSPET);
    	
    	pnOBSPET.setVisibility(View.GONE);
    	
		lbConfirma = (TextView) findViewById(R.id.confColetaHeader);
		btColeta = (Button) findViewById(R.id.confColetaColetar);
		grPed = (ListView) findViewById(R.id.confereListaPed);
		
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this,  
                mDrawerLayout,
                R.drawable.burger_menu,
                R.string.drawer_open,
                R.string.drawer_close
                ) {
			
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
 
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
 
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
		TextView h2 = (TextView) findViewById(R.id.confColetaHeader2);
		TextView h3 = (TextView) findViewById(R.id.confColetaHeader3);
		TextView h4 = (TextView) findViewById(R.id.confColetaHeader4);
		
		MenuActivity.setNomeSistema(this);
		
		// Must be set before cursorBSE is read and before any task that uses cCodLot runs.
		cCodLot = ListaOS.cItemSel;
		
		cursorBSE = MenuActivity.csmobile.executeQuery("select * from mxbsecfi where cficodbse = " + cCodLot);
		
		// In separation mode the header shows either the client or the batch label, depending on
		// lShowCliente.
		if (MenuActivity.cAcao.equals("Coletar"))
		{
			if (MenuActivity.lShowCliente) 
			{
				h3.setTypeface(Typeface.DEFAULT);
				h2.setText("Entrega");
				h3.setText(lbCodAux.getText());
				lbCOD.setText("Cliente");
				h4.setText(MenuActivity.csmobile.mxGetString(cursorBSE, "cfifanbse"));
				h4.setVisibility(View.VISIBLE);
			}
			else
			{
				lbCOD.setText(lbCodAux.getText());
				h2.setText("");
				h3.setText("Entrega");
				h4.setVisibility(View.INVISIBLE);
				h2.setVisibility(View.GONE);
			}
			
			frmConfirma.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
			lbConfirma.setText("SEPARAÇÃO");
			btColeta.setText("Iniciar separação");
			btColeta.setVisibility(View.VISIBLE);
			btColeta.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (ckOBSPET()) IniciarColeta();
			    } 
			});
		}
		else 
		{
			frmConfirma.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
			
			TextView lbHeaderForm =  (TextView)findViewById(R.id.confHeaderForm);
			TextView lbHeaderQTD = (TextView) findViewById(R.id.confColetaHeaderQTD);
			TextView lbHeaderSEP =  (TextView)findViewById(R.id.confColetaHeaderSEP);
			TextView lbHeaderCNF =  (TextView)findViewById(R.id.confColetaHeaderCNF);
			
			btColeta.setText("Iniciar conferência");
			btColeta.setVisibility(View.VISIBLE);
			
			btReiniciar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new ReiniciaCnf().execute();
			    } 
			});
			
			btColeta.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (ckOBSPET()) {
					
				    	if (!MenuActivity.cAcao.equals("Coletar"))
				    	{
				    		// Conference cannot start with an empty local table. The first line's
				    		// order becomes cPedSel.
				    		Cursor dsAux = MenuActivity.csmobile.executeQuery("select cfipedsep from mxcnfcfi limit 1");
				    		if  (dsAux.getCount() == 0) return;
				    		
				    		cPedSel = String.valueOf(MenuActivity.csmobile.mxGetInteger(dsAux, "cfipedsep"));
				    	}
					
						IniciarColeta();
					}	
			    } 
			});
			
			edCodBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
					// The scanner ends each code with Enter, which fires this action. Newlines are
					// stripped and the field is cleared straight away, ready for the next code.
					String cCodBar = edCodBar.getText().toString().replace("\n", "");
					edCodBar.setText("");
					// An Enter with nothing read, such as the key up after a scanner's Enter, checks nothing.
					if (cCodBar.trim().equals("")) return false;
					
					confVerificaStatusEntrega oStatusEntrega = new confVerificaStatusEntrega();
					oStatusEntrega.cContext = Confirma_Os_Coleta.this;
					oStatusEntrega.cCodPed = cPedSel;
					oStatusEntrega.codbar = cCodBar;
					oStatusEntrega.nQtd = 1;	    				
					// The scan result arrives later on the UI thread. Overlapping scans each start
					// their own task.
					oStatusEntrega.execute(Integer.valueOf(cCodLot));
					
	    	    	return false;
				}
			});
			
		}
		
		grPed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	    	 	
	    	 	if (ckOBSPET()) {
	    	 	
			    	if (!MenuActivity.cAcao.equals("Coletar"))
			    	{
			    		// Takes the tapped row's label text, which MostraPedidos writes as
			    		// "Reserva " followed by the order id.
			    		TextView lbPedAux = (TextView)view.findViewById(R.id.listaPedidosCODPED);
			    		cPedSel = lbPedAux.getText().toString();
			    	}
		    	 	
			    	IniciarColeta();
	    	 	}
	    	}
		});
		
		// The listener is empty. ckOBSPET reads the checkbox state when it is needed.
		cbOBSPET.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    } 
		});
		
		// The first load runs after all views and listeners are set up, because onPostExecute
		// fills them.
		new CarregarPedidos().execute();
	
	}
	
	/**
	 * Checks the batch status taken from cursorBSE before opening the next screen. Separation
	 * opens SeparacaoActivity with request code 1, and conference opens Consulta_Pedido with 222.
	 */
	private void IniciarColeta() {
		
		ListaOS.lExibirPedidos = false;
		String cStaAux = MenuActivity.csmobile.mxGetString(cursorBSE, "cfistabse");
		String cStcAux = MenuActivity.csmobile.mxGetString(cursorBSE, "cfistcbse");
	
		if (MenuActivity.cAcao.equals("Coletar")) {
	    	// Text "Status coleta" is removed before the comparison, so a status of "Status coleta
	    	// Separado" also counts as already separated.
	    	if (cStaAux.replace("Status coleta", "").trim().equals("Separado")) {
				new mxAlert(Confirma_Os_Coleta.this,"Este pedido já foi coletado.").Show();
				MenuActivity.TocaSom(Confirma_Os_Coleta.this ,R.raw.error);
	    	} else {
	    		Intent nxtAct = new Intent(this, SeparacaoActivity.class);
	    		ListaOS.requestCode = 1;
	    		startActivityForResult(nxtAct, 1);
	    	}
		}
	    else {

	    	// Conference is refused while the batch is still at "Digitado" or already "Conferido".
	    	if (cStaAux.contains("Digitado"))
	    	{

				new mxAlert(Confirma_Os_Coleta.this,"A coleta dos produtos deste pedido ainda não foi realizada.").Show();
				MenuActivity.TocaSom(Confirma_Os_Coleta.this ,R.raw.error);
	    		
	    	}
	    	else
	    	{
	    		
		    	if (cStcAux.contains("Conferido"))
		    	{
	
					new mxAlert(Confirma_Os_Coleta.this,"Este pedido já está conferido.").Show();
					MenuActivity.TocaSom(Confirma_Os_Coleta.this ,R.raw.error);
					
		    	}
		    	else
		    	{
		    		startActivityForResult(new Intent(this, Consulta_Pedido.class),222);
		    	}
	    	}
	    }
	    	
	}
	
	/**
	 * Fills the item panel from the first row of dsAux and swaps it in for the header. The counted
	 * figure is the stored counted total plus cQtd, for example 3 plus "1" gives 4, and both must
	 * be whole-number text for Integer.valueOf.
	 */
	private void MostraDadosItem(Cursor dsAux, Cursor dsTotal, String cQtd) {
				MenuActivity.MakeImg(this, imProduto, MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep"));
		
		    	pnlConfirma.setVisibility(View.VISIBLE);
		    	pnHeaderIni.setVisibility(View.GONE);
		    	
		    	lbPRO.setText(MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep"));
		    	lbDES.setText(MenuActivity.csmobile.mxGetString(dsAux, "cfidessep") + " - " + MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep"));
		    	
		    	lbPED.setText("Reserva "+MenuActivity.csmobile.mxGetString(dsAux, "cfipedsep"));
		    	lbPRI.setText("Prisma "+MenuActivity.csmobile.mxGetString(dsAux, "cfiprisep")+" / "+MenuActivity.csmobile.mxGetString(dsAux, "cfirprsep"));
		    	lbLinha4.setVisibility(View.VISIBLE);
		    	int nCnfAux = Integer.valueOf(MenuActivity.csmobile.mxGetString(dsTotal, "conferido")) + Integer.valueOf(cQtd);
		    	
	    		lbQTD.setText(MenuActivity.csmobile.mxGetString(dsAux, "cfiqtdsep"));
	    		lbSEP.setText(MenuActivity.csmobile.mxGetString(dsAux, "cfiqtSsep"));
	    		lbCNF.setText(String.valueOf(nCnfAux));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	/**
	 * A RESULT_OK from either child screen closes this one. Every request code other than 222,
	 * including 1 without RESULT_OK, redraws the list from the local table without reading the
	 * remote side.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // See which child activity is calling us back.
	    if (requestCode == 1) {
	    	
	        if (resultCode == RESULT_OK) {
	        	finish();
	        }
	    }
	    
	    if (requestCode == 222) {
	    	
	        if (resultCode == RESULT_OK) {
	        	finish();
	        }
	    }
	    else
	    {
	    	
	    	// Same per-order summary as CarregarPedidos, including the region and divergence
	    	// columns that the rows bind.
	    	Cursor dsConf = MenuActivity.csmobile.executeQuery("select cfipedsep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, sum(cficnfsep) as cnf, 0 as _id, cfiregsep, diverge from mxcnfcfi group by cfipedsep, cfiregsep, diverge");
			MostraPedidos(dsConf);
	    	
	    }
	}
}
