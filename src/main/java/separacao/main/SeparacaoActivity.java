/*
 * Runs the picking screen for one delivery lot, keeping the lot's items in the local table
 * mxsepcfi. On creation DownloadItensOS saves the current local rows and config lot numbers aside,
 * reloads mxsepcfi from the remote server through MenuActivity.service, and then CarregaItens and
 * AtualizaSta fill the list and the progress counters. A row tap or a barcode read runs
 * sepVerificaStatusEntrega, which pulls cancelled quantities from the server before opening
 * SeparaItemActivity for that product. Finishing goes through getPrisma and the 888/999 activity
 * results into ConcluirColeta, which writes the result to the server and then puts back the local
 * rows and config that the download set aside.
 */
package separacao.main;

import static separacao.main.Confirma_Os_Coleta.sqlTexto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Screen state lives in fields shared by the listeners, the AsyncTask inner classes and the list
 * adapter, so the tasks read and write them from both their background and UI-thread callbacks.
 */
public class SeparacaoActivity extends Activity  {
	
	DrawerLayout mDrawerLayout;
	
	/**
	 * Local database helper created in onCreate; the code also uses the static
	 * MenuActivity.csmobile, and both are used against the same mxsepcfi table.
	 */
	mxBD csmobile;
	
	Intent iSepItem;
	
	/**
	 * Reassigned by both CarregaItens and AtualizaSta; the adapter stays bound to the cursor that
	 * CarregaItens created, because AtualizaSta replaces the field without rebinding the list.
	 */
	Cursor dsSEP;
	
	TextView lbTitulo, lbTitulo2, lbUser;
	
	TextView lbSta2;
	
	ListView grItens;
	
	TextView btConcluir;
	
	/**
	 * Copied from ListaOS.cItemSel and parsed with Integer.valueOf when a status check starts, so
	 * it must hold a plain integer.
	 */
	String cNumLote;
	
	int colorFundoLinha;
	
	String cPrisma;
	
	EditText edCodeBar;
	
	/**
	 * Written by AtualizaSta and read by the conclude button: rows counted as separated, rows with
	 * a cancelled quantity, and the number of grouped rows.
	 */
	double nSep, nCan, nTot;
	
	/**
	 * onResume scrolls back only when this is positive and nPosGrid is not negative, placing row
	 * nPosGrid at half this height from the top.
	 */
	int nHeight = 0;
    
    int nPosGrid = 0;
	
	/**
	 * Refreshed from MenuActivity.nQtdQrCodeAux on every accepted scan and passed on as the
	 * quantity of that read.
	 */
	int nQtdQrCode;
	
	/**
	 * Pipe-separated order codes whose cancellation alert was already shown;
	 * sepVerificaStatusEntrega checks it with contains so the alert appears once per order.
	 */
	String cCanceAux = "";
	
	/**
	 * Set by the long-click handler. That handler returns false, so the normal click also fires,
	 * and this flag makes the click handler skip that one follow-up click.
	 */
	boolean lLongClick;
	
	

	/**
	 * Closes without calling setResult, so the caller receives Android's default RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}	

	/**
	 * Reloads only when the local config lot number is positive and equals the selected lot.
	 * DownloadItensOS sets that value to 0 while downloading and to the lot at the end, so a
	 * resume during the download skips the reload and leaves it to the task's onPostExecute.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		iSepItem = null;
		
		// Integer.valueOf throws NumberFormatException if the selected lot text is not numeric
		// after trimming.
		if ((MenuActivity.csmobile.mxGetInteger(MenuActivity.dsCFG,"cfinoscfg") > 0) && (MenuActivity.csmobile.mxGetInteger(MenuActivity.dsCFG,"cfinoscfg") == Integer.valueOf(ListaOS.cItemSel.trim()))) {
			CarregaItens();
			AtualizaSta();			
			
			if (nHeight > 0) {
				if (nPosGrid >= 0) {
					grItens.setSelectionFromTop(nPosGrid, nHeight / 2);
				}
			}			
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	     // Request 999 comes from getReferencia and 888 from getPrisma; 88 only calls getPrisma
	     // again on success. Any result other than OK just keeps the soft keyboard hidden.
	     if(requestCode == 999) {
	          if(resultCode == Activity.RESULT_OK) {
	               ConcluirColeta oConcluirColeta = new ConcluirColeta();
	               // The reference text returned by the reference screen is written by
	               // ConcluirColeta into every non-cancelled order of the lot.
	               oConcluirColeta.cRefere = data.getStringExtra("REFERENCIA");
	               oConcluirColeta.execute();
	          }
	          else {
	               getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	          }
	     } else if (requestCode == 888) {
	    	 if(resultCode == Activity.RESULT_OK) {
	    		 // Stores the chosen prisma for that order (CODPED goes in unquoted, as a number)
	    		 // and calls getPrisma again. With two orders lacking a prisma, the first result
	    		 // fills order A, the next call asks for order B, and the third call finds none
	    		 // and opens the reference screen.
	    		 MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiprisep = '" + data.getStringExtra("PRISMA") + "' where cfipedsep = " + data.getStringExtra("CODPED"));
	    		 getPrisma(SeparacaoActivity.this);
	    	 } else {
	    		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    	 }
	     } else if (requestCode == 88) {
	    	 if(resultCode == Activity.RESULT_OK) {
	    		getPrisma(SeparacaoActivity.this);
	    	 }
	     }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts cleared so the first tap on a row is not swallowed.
		lLongClick = false;
		
		setContentView(R.layout.main);
		
		// Keeps the display awake for the whole picking session.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	    csmobile = new mxBD(this);

		grItens = (ListView) findViewById(R.id.grMainItens);	

		lbSta2 = (TextView) findViewById(R.id.lbSta2);
		
		btConcluir = (TextView) findViewById(R.id.coletaBtConcluir);
		
		edCodeBar = (EditText) findViewById(R.id.edCodigoBarras);
		
		lbTitulo = (TextView) findViewById(R.id.coletaLbTitulo);
		
		lbTitulo2 = (TextView) findViewById(R.id.coletaLbTitulo2);
		
		grItens.setClickable(false);
		
		grItens.setFocusable(false);
		grItens.setFocusableInTouchMode(false);
	
		// Lot number used for later status checks; the title shows the delivery number taken from
		// ListaOS.dsBSE instead.
		cNumLote = ListaOS.cItemSel;
		
		lbTitulo.setText("Entrega " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ListaOS.dsBSE, "cfipetbse")));
		
		TextView lbNOMUSU = (TextView) findViewById(R.id.coletaLbUser);
		lbNOMUSU.setText("Olá " + MenuActivity.cNomRep);
		
		MenuActivity.setNomeSistema(SeparacaoActivity.this);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);		
		// Both overrides only call the superclass, so the toggle adds no behavior beyond the
		// default drawer events.
		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.burger_menu, R.string.drawer_open, R.string.drawer_close) {
          public void onDrawerClosed(View view) {
              super.onDrawerClosed(view);
          }
          public void onDrawerOpened(View drawerView) {
              super.onDrawerOpened(drawerView);
          }
        };
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		ImageView btMenu = (ImageView) findViewById(R.id.mainMenu);
		btMenu.setOnClickListener(new View.OnClickListener() {   
            @Override
            public void onClick(View view) {
    			mDrawerLayout.openDrawer(Gravity.LEFT);		
            }
        });
		
		// Recounts before deciding. For example, with nTot 10, nSep 8 and nCan 1, the sum 9 is
		// below 10 and the alert blocks finishing; with nSep 9 and nCan 1 it proceeds, and asks
		// for confirmation because nCan is positive.
		btConcluir.setOnClickListener(new View.OnClickListener() {   
            @Override
            public void onClick(View view) {
            	
            	AtualizaSta();
            	
            	// A row can count in both nSep and nCan, so the sum may exceed nTot; only falling
            	// below nTot blocks finishing.
            	if ((nSep + nCan) < nTot) {			    			
            		new mxAlert(SeparacaoActivity.this,"Ainda não foram separados todos os produtos deste pedido.").Show();
	    		} else {	
	    			
	    			if (nCan > 0) {
		    			mxAlert oMsg = new mxAlert(SeparacaoActivity.this,"Existem itens cancelados que devem ser devolvidos, confirma a conclusão da coleta ?");
		    	    	oMsg.setButtonNo("Não");
						oMsg.setButtonYes("Sim",new DialogInterface.OnClickListener() { 							
						    @Override
						    public void onClick(DialogInterface dialogInterface, int which) {				    	
						    	ConcluirSeparacao();
						    }
						});		
						oMsg.ShowMsg(getResources().getDrawable(R.drawable.help2));	    		
	    			} else {
	    				ConcluirSeparacao();
	    			}
	    			
	    		}
            	
            }
        });	
		
		grItens.setOnItemClickListener(new OnItemClickListener () {
			
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				// A long press has already refreshed the stock figure, so the click that follows
				// it is skipped; the flag is reset either way.
				if (!lLongClick) {
					// No barcode is set here, so the task reads product, description, packing and
					// quantities from the tapped row's views.
					sepVerificaStatusEntrega oAux = new sepVerificaStatusEntrega();
            		oAux.cContext = SeparacaoActivity.this;
            		oAux.view = view;
            		oAux.execute(Integer.valueOf(cNumLote)); 
				}
				
				lLongClick = false;
							
			}
			
		});
		
		grItens.setOnItemLongClickListener(new OnItemLongClickListener() {
             public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                 
            	 TextView oCOD = (TextView) view.findViewById(R.id.listPRO);
            	 TextView oDES = (TextView) view.findViewById(R.id.listDES);
            	 TextView oEMB = (TextView) view.findViewById(R.id.listEMB);
            	 TextView oEST = (TextView) view.findViewById(R.id.listEST);
            	 TextView oEST2 = (TextView) view.findViewById(R.id.listEST2);
            	 
            	 String cCOD = oCOD.getText().toString();
            	 String cDES = oDES.getText().toString();
            	 String cEMB = oEMB.getText().toString();
            	 
            	 // Queries live stock on the server for the row's exact code, description and
            	 // packing, doubling single quotes in each value. Server date and time come back
            	 // in the same row.
            	 ResultSet dsEST = MenuActivity.service.jdbcExecQuery("select cfiestlis, current_date as data, current_time as hora from mxliscfi where cficodlis = '<COD>' and cfideslis = '<DES>' and cfiemblis = '<EMB>'".replace("<COD>", cCOD.replace("'", "''")).replace("<DES>", cDES.replace("'", "''")).replace("<EMB>",  cEMB.replace("'", "''")));
            	 
            	 if (!MenuActivity.service.jdbcIsEmpty(dsEST)) {
            		 
            		 // Double.valueOf throws if the server returns a non-numeric stock text.
            		 double nEST = Double.valueOf(MenuActivity.service.jdbcGetString(dsEST, "cfiestlis"));
            		 
            		 // Writes into the row view only; the next bindView of that row puts back the
            		 // value stored in the local table.
            		 oEST.setText(String.format("%.3f", nEST));
            		 oEST2.setText(" em " + MenuActivity.service.jdbcGetString(dsEST, "data") + " as " + MenuActivity.service.jdbcGetString(dsEST, "hora"));
            		 
            	 } else {
            		 new mxAlert(SeparacaoActivity.this,"Não foi possível consultar a base de dados.").Show();
            	 }
            	 
            	 // Returning false lets the click listener fire as well, which is why the flag is
            	 // set here.
            	 lLongClick = true;

				return false;
            } 
       });
		
		// The barcode listener is attached only when local config cfitipcfg is "L"; otherwise
		// typing in the field triggers nothing.
		if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("L")) {
			edCodeBar.setOnEditorActionListener(new OnEditorActionListener() {        
	            @Override
	            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {  
	            	
	            	String cCodBar = edCodeBar.getText().toString();
	            	
		            // A code matches if it equals any of the three barcode columns stored for the
		            // lot's items.
		            Cursor oBarSep = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'".replace("<bar>", cCodBar.replace("'", "''")));
		            
		            // Unknown codes only raise an alert; no status check is started.
		            if (oBarSep.getCount() <= 0) {
		            	new mxAlert(SeparacaoActivity.this,"Produto não encontrado neste pedido.").Show();
		            } else {
		            	
		            	nQtdQrCode = MenuActivity.nQtdQrCodeAux;
		            	
		            	sepVerificaStatusEntrega oAux = new sepVerificaStatusEntrega();
	            		oAux.cContext = SeparacaoActivity.this;
	            		oAux.codbar = cCodBar;
	            		oAux.nQtdLeitura = nQtdQrCode;
	            		oAux.execute(Integer.valueOf(cNumLote));
	            		
		            
		            }
		            
		            // Cleared after every editor action, matched or not, so the next read starts
		            // from an empty field.
		            edCodeBar.setText("");
	            	
	                return false;            
	            } 
	        }); 		
		}
		
		// Runs on every creation, so reopening the screen always reloads the lot from the server.
		new DownloadItensOS().execute();	
	     
	}
	

    
    /**
     * Hands the volumes step to MenuActivity.getVolumes for the selected lot with flag "S"; the
     * two count cursors are not read afterwards.
     */
    private void ConcluirSeparacao() {
    	
    	Cursor dsIndSep = MenuActivity.csmobile.executeQuery("select count(*) as qtd from mxsepcfi where cfiindsep = 'S'");
    	Cursor dsTotSep = MenuActivity.csmobile.executeQuery("select count(*) as qtd from mxsepcfi");
		
		MenuActivity.getVolumes(SeparacaoActivity.this,  ListaOS.cItemSel, "S");
		
    }

	/**
	 * Picks one order that still has no prisma, no cancelled quantity and no "S" indicator. If
	 * such an order exists and MenuActivity.lUtilizaPrisma is on, it asks for that order's prisma
	 * (request 888); otherwise it asks for the reference (request 999).
	 */
	private void getPrisma(Context c) {
		
		Cursor dsPrisma = MenuActivity.csmobile.executeQuery("select distinct cfipedsep from mxsepcfi where cficansep is null and cfiprisep is null and cfiindsep <> 'S' limit 1");
		
		if (dsPrisma.getCount() > 0 && MenuActivity.lUtilizaPrisma) {

			Intent oPrisma = new Intent(c, getPrisma.class);  
			oPrisma.putExtra("CODPED", MenuActivity.csmobile.mxGetString(dsPrisma, "cfipedsep"));
	    	startActivityForResult(oPrisma, 888);
	    	
    	} else {
    	
	    	Intent oReferencia = new Intent(c, getReferencia.class);  
	    	startActivityForResult(oReferencia, 999);
	    	
    	}	
			
	}	
	
	
	/**
	 * Marks the lot as 'I' on the server and, for each distinct order in mxsepcfi, adds a movement
	 * row labelled unavailable product. All statements go to the server in one batch.
	 */
	public class ItemIndisponivel extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog progressDialog;
		
		String cErro = "";
		
		@Override
		protected void onPreExecute() {
			
			progressDialog = MenuActivity.ShowProgress(SeparacaoActivity.this, false);
 
			
		}
		
		@Override
		protected void onPostExecute(Void result) {	
			
			progressDialog.dismiss();
			
			// Only the exact text "<OK>" counts as success and closes the screen with RESULT_OK;
			// any other return is shown as the error message.
			if (cErro.equals("<OK>")) {

				Intent returnIntent = new Intent();  
				setResult(RESULT_OK, returnIntent);  
				finish();				
				
			} else {

				new mxAlert(SeparacaoActivity.this,cErro).Show();
				
			}				
						
		}
		
		@Override		
		protected Void doInBackground(Void... arg0) {
			
			// One movement per distinct order; the cursor loop stops at EOF or when moveToNext
			// fails.
			Cursor dsPetAux =  MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
			
			String cSql = "update mxbsecfi set cfistabse = 'I' where cficodbse = " + ListaOS.cItemSel.trim() + ";";
						
			while (!MenuActivity.csmobile.mxEof(dsPetAux)) {
				
				// The movement code is computed on the server as that order's highest code plus
				// one, e.g. 4 when order 55 already has 3; the store number is read from server
				// config key CFINLJCFG.
				cSql += "insert into mxmpecfi (cficodmpe,cficplmpe,cfipetmpe,cfinljmpe,cfistampe,cfidatmpe,cfihormpe) values ("
						+ "(select coalesce(max(cficodmpe),0)+1 from mxmpecfi where cfipetmpe = " + MenuActivity.csmobile.mxGetString(dsPetAux, "cfipetsep") +  "), "
						+ "'Produto indisponível', "
						+ MenuActivity.csmobile.mxGetString(dsPetAux, "cfipetsep") + ", "
						+ "(select trim(cfivalcfg)::int from mxcfgcfi where cficmpcfg = 'CFINLJCFG'), 'Lote', current_date, substr(current_time::text,1,8));";

				if (!dsPetAux.moveToNext()) {
					break;
				}
				
			}
				  
			cErro = MenuActivity.service.jdbcExecSQL(cSql);			
			
			return null; 
			
			
		} 
	}	
	
	/**
	 * Closes the lot on the server: sets its end date and status, writes the reference (and prisma
	 * when set) into each order, and logs a conference movement. On success it restores the local
	 * rows and config that DownloadItensOS set aside.
	 */
	public class ConcluirColeta extends AsyncTask<Void, Integer, Void> {
		
		ProgressDialog progressDialog;
		/**
		 * Must be set before execute; onActivityResult fills it from the REFERENCIA extra.
		 */
		public String cRefere = "";
		
		String cErro = "";
		
		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(SeparacaoActivity.this, false);
		}
		
		@Override
		protected void onPostExecute(Void result) {	
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}			
			
			
			// The text is trimmed here before the "<OK>" test, while doInBackground already treats
			// any text containing "OK" as success for the local restore.
			if (cErro.trim().equals("<OK>")) {

				Intent returnIntent = new Intent();  
				setResult(RESULT_OK, returnIntent);					
				finish();
						
			} else {

				new mxAlert(SeparacaoActivity.this,cErro).Show();
				
			}			
			
		}
		
		@Override		
		protected Void doInBackground(Void... arg0) {  	
			
			// The lot number that DownloadItensOS stored in local config once the download
			// finished.
			String cCodBse = MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfinoscfg");
			
			String cSql = "";  				
			
			String cCodPet = "";
			
			// Status 'C' if the lot still has any non-cancelled order on the server, else 'I';
			// e.g. three orders all 'Cance' give a count of 0 and status 'I'.
			ResultSet dsAux = MenuActivity.service.jdbcExecQuery("select count(*) as qtd from mxpetcfi where cfistapet <> 'Cance' and cfibsepet = " + cCodBse);
			
			// A null result means the server could not be queried; nothing is sent and the
			// communication error is returned.
			if (dsAux != null) {
				
				if (dsAux != null && Integer.valueOf(MenuActivity.service.jdbcGetString(dsAux, "qtd")) > 0) {
					cSql += "update mxbsecfi set cfidfibse = current_date, cfihfibse = substr(current_time::text,1,8), cfistabse = 'C' where cficodbse = " + cCodBse + ";";
				} else {
					cSql += "update mxbsecfi set cfidfibse = current_date, cfihfibse = substr(current_time::text,1,8), cfistabse = 'I' where cficodbse = " + cCodBse + ";";
				}			
				
				
				// Groups by order, so each order gets one update; cfiprisep is not grouped, so its
				// value comes from one of the order's rows.
				Cursor cursorAux = MenuActivity.csmobile.executeQuery("select cfipedsep, cfipetsep, cfiprisep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi group by cfipedsep, cfipetsep");
				
				cursorAux.moveToFirst();			
				
				for (int i = 0; i <= cursorAux.getCount() - 1; i++ ) {				
					
					cCodPet = MenuActivity.csmobile.mxGetString(cursorAux,"cfipetsep");
					
					cPrisma = MenuActivity.csmobile.mxGetString(cursorAux,"cfiprisep");
					
					// A blank prisma updates only the reference, so an existing server prisma is
					// left unchanged.
					if (cPrisma.trim().equals("")) {
						cSql += "update mxpetcfi set cfirprpet = '" + cRefere.replace("'", "''") +  "' where cfistapet <> 'Cance' and cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursorAux,"cfipetsep")) + ";";			
					} else {
						cSql += "update mxpetcfi set cfirprpet = '" + cRefere.replace("'", "''") +  "', cfiprspet = '" + cPrisma.replace("'", "''") + "' where cfistapet <> 'Cance' and cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursorAux,"cfipetsep")) + ";";
					}
					
					cursorAux.moveToNext();
				}
				
				// cCodPet stays empty only when the cursor had no rows; then no movement is
				// appended.
				if (!cCodPet.equals("")) {
					cSql += MenuActivity.GrvMpe("4 - Pedido em conferência", Integer.valueOf(cCodPet));
				}				
				
				cErro = MenuActivity.service.jdbcExecSQL(cSql);
				
				// Order matters: the lot numbers swap back first, then the current rows are
				// replaced by the saved copy, and the copy is emptied only after it is restored.
				if (cErro.toUpperCase().contains("OK")) {
					
					MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoscfg = cfinoacfg");
					
					MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoacfg = 0");
					
					MenuActivity.csmobile.executeSQL("delete from mxsepcfi");
					
					MenuActivity.csmobile.executeSQL("insert into mxsepcfi select * from mxsepcfi_bkp");
					
					MenuActivity.csmobile.executeSQL("delete from mxsepcfi_bkp");

					// The shared config cursor is requeried so later mxGetInteger calls see the
					// restored lot numbers.
					MenuActivity.dsCFG = MenuActivity.csmobile.executeQuery("select * from mxcfgcfi");
					
				}
			
			} else {
				cErro = "Falha na comunicação com o banco de dados.";				
			}
		
			return null;
			
		}
		
	}


	/**
	 * Counts grouped rows. A row is separated when its summed separated quantity reaches the
	 * requested one or its indicator is "S", and cancelled when its summed cancelled quantity is
	 * positive. For example, requested 10, separated 4, indicator N and cancelled 2 counts only as
	 * cancelled.
	 */
	private void AtualizaSta() {
		
		// The constant _id column is there because CursorAdapter needs a column named _id.
		dsSEP = csmobile.executeQuery("select 0 as _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,cfiindsep,sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep, sum(cficansep) as cficansep, cfiestsep, cfiindsep from mxsepcfi group by _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,cfiindsep order by exibir");
		
		// With no rows the counters and labels keep their previous values.
		if (dsSEP.getCount() <= 0) { return; }

		nSep = 0; nCan = 0;	
		
		// Percorre o Cursor
		dsSEP.moveToFirst();
		do {		

	        if (csmobile.mxGetDouble(dsSEP, "cfiqtssep") >= csmobile.mxGetDouble(dsSEP, "cfiqtdsep")) {
	        	nSep = nSep + 1;
	        } else {
	        	if (csmobile.mxGetString(dsSEP, "cfiindsep").equals("S")) {
	        		nSep = nSep + 1;
	        	} 
	        }
			
	        if (csmobile.mxGetDouble(dsSEP, "cficansep") > 0) {
	        	nCan = nCan + 1;
	        }
			
		} while (dsSEP.moveToNext());		
				
		nTot = dsSEP.getCount(); 		

		// Counters are doubles, so "%.0f" prints them as whole numbers, e.g. "Itens separados: 3 /
		// 7".
		lbSta2.setText("Itens separados: "+ String.format("%.0f", nSep) + " / " + String.format("%.0f", nTot)  );

		lbTitulo.setText("Entrega " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ListaOS.dsBSE, "cfipetbse")));
				
	}

    /**
     * Ranks each product, description and packing in the exibir column: 2 when the separated
     * quantity is positive and equal to the requested one, 1 when positive but different, and
     * otherwise 0. The list is then sorted by exibir, so pending items come first and finished
     * ones last.
     */
    private void CarregaItens()  {	
    	
    	colorFundoLinha = Color.WHITE;
    	
    	// Resets every row so a rank from an earlier load cannot carry over.
    	csmobile.executeSQL("update mxsepcfi set exibir = 0");
    
    	dsSEP = csmobile.executeQuery("select distinct cfiprosep, cfidessep, cfiembsep from mxsepcfi order by cfilocsep,cfiprosep,cfidessep,cfiembsep,exibir desc");
    	
    	for (int nAux = 0; nAux <= dsSEP.getCount() - 1; nAux++ ) {
    		
    		Cursor dsSepAux = csmobile.executeQuery("select cfiqtdsep,cfiqtssep from mxsepcfi where cfiprosep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiprosep")) + "' and cfidessep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfidessep")) + "' and cfiembsep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiembsep")) + "'");
    		
    		if (dsSepAux.getCount() > 0) {
    			
    			if (csmobile.mxGetDouble(dsSepAux, "cfiqtssep") > 0 && csmobile.mxGetDouble(dsSepAux, "cfiqtssep") == csmobile.mxGetDouble(dsSepAux, "cfiqtdsep")) {
        			
        			String cSqlAux = "update mxsepcfi set exibir = 2 where cfiprosep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiprosep")) + "' and cfidessep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfidessep")) + "' and cfiembsep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiembsep")) + "'";
        			csmobile.executeSQL(cSqlAux);		
        			
        		} else if (csmobile.mxGetDouble(dsSepAux, "cfiqtssep") > 0 && csmobile.mxGetDouble(dsSepAux, "cfiqtssep") != csmobile.mxGetDouble(dsSepAux, "cfiqtdsep")) {
        			
        			String cSqlAux = "update mxsepcfi set exibir = 1 where cfiprosep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiprosep")) + "' and cfidessep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfidessep")) + "' and cfiembsep = '" + sqlTexto(csmobile.mxGetString(dsSEP, "cfiembsep")) + "'";
        			csmobile.executeSQL(cSqlAux);  			
        		}	
    			
    		}
    		
    		// Each loop opens a new cursor, so it is closed before the next one.
    		dsSepAux.close();
    		
    		dsSEP.moveToNext();
    		
    	}
    	
        // Adds cfindqsep, the decimal places per packing, which bindView uses to format the
        // quantities.
        dsSEP = csmobile.executeQuery("select 0 as _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep, sum(cficansep) as cficansep, cfiestsep, cfiindsep, cfindqsep from mxsepcfi group by _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,cfindqsep order by exibir");
		
		// newView only inflates the row layout; bindView fills every field each time because rows
		// are recycled.
		CursorAdapter caItens = new CursorAdapter(SeparacaoActivity.this, dsSEP){
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				LayoutInflater li = LayoutInflater.from(parent.getContext());
			    View retView = li.inflate(R.layout.lista_separacao, parent, false);
			    return retView;
			}
	
			public void bindView(View view, Context context, Cursor cursor) {
				
				TextView cPRO   = (TextView) view.findViewById(R.id.listPRO);
				TextView cDES   = (TextView) view.findViewById(R.id.listDES);
				TextView cEMB   = (TextView) view.findViewById(R.id.listEMB);
				TextView cLOC   = (TextView) view.findViewById(R.id.listLOC);
				TextView cSEP = (TextView) view.findViewById(R.id.listSEP);
				TextView cQTD = (TextView) view.findViewById(R.id.listQTD);
				
				TextView cHSE = (TextView) view.findViewById(R.id.listHSEP);
				
				Button cSTA    = (Button) view.findViewById(R.id.listSTA);
				
				TextView cEST    = (TextView) view.findViewById(R.id.listEST);
				
				ImageView cIMG    = (ImageView) view.findViewById(R.id.listIMG);
				
				TextView cEST3    = (TextView) view.findViewById(R.id.listEST3);
				
				TextView cQTD2    = (TextView) view.findViewById(R.id.textView4);
				
				TextView cCAN    = (TextView) view.findViewById(R.id.listQtdCan);
				
				TextView lCAN    = (TextView) view.findViewById(R.id.textViewCan);
				
				// The decimal places come from the row, e.g. 2 gives "%.2f" and 3.5 prints as
				// 3.50. The comma-to-dot swap evens out locales whose default decimal separator is
				// a comma.
				String cFormat = "%." + String.valueOf(csmobile.mxGetInteger(cursor, "cfindqsep")) + "f";				
				String cSepAux = String.format(cFormat, csmobile.mxGetDouble(cursor, "cfiqtssep")).replace(",",".");			
				
				cPRO.setText(csmobile.mxGetString(cursor, "cfiprosep").trim());
				cDES.setText(csmobile.mxGetString(cursor, "cfidessep").trim());
				cEMB.setText(csmobile.mxGetString(cursor, "cfiembsep").trim());
				cLOC.setText(csmobile.mxGetString(cursor, "cfilocsep").trim());
				cFormat = "%." + String.valueOf(csmobile.mxGetInteger(cursor, "cfindqsep")) + "f";				
				cQTD.setText(String.format(cFormat, csmobile.mxGetDouble(cursor, "cfiqtdsep")).replace(",", "."));	
				cFormat = "%." + String.valueOf(csmobile.mxGetInteger(cursor, "cfindqsep")) + "f";				
				cCAN.setText(String.format(cFormat, csmobile.mxGetDouble(cursor, "cficansep")).replace(",", "."));
				cSEP.setText(cSepAux + "/");
				cEST.setText(String.format("%." + String.valueOf(csmobile.mxGetInteger(cursor, "cfindqsep")) + "f",csmobile.mxGetDouble(cursor, "cfiestsep")).replace(",", "."));
				
				// A blank location shows the label for undefined.
				if (cLOC.getText().toString().trim().equals("")) {
					cLOC.setText("Não definida");
				}
				
				// The cancelled quantity and its label show only when it is positive; INVISIBLE
				// keeps the row layout unchanged.
				if (csmobile.mxGetDouble(cursor, "cficansep") > 0) {
					cCAN.setVisibility(View.VISIBLE);
					lCAN.setVisibility(View.VISIBLE);					
				} else {
					cCAN.setVisibility(View.INVISIBLE);
					lCAN.setVisibility(View.INVISIBLE);
				}
				
				String cExibir     = csmobile.mxGetString(cursor, "exibir").trim();
				String cDatSep     = csmobile.mxGetString(cursor, "cfidatsep").trim();
				
				// Resets background, visibility and icon before the checks, because a recycled
				// view may still show the previous row's state.
				view.setBackgroundColor(Color.WHITE);		
				
				cHSE.setVisibility(View.GONE);
				cSTA.setVisibility(View.INVISIBLE);
				cSEP.setVisibility(View.VISIBLE);
			    cIMG.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
				
				
				// Icon precedence: red when the indicator is "S", grey when nothing is separated,
				// green when the separated amount is between the requested amount and that amount
				// times MenuActivity.nMargemSep, and orange for any other positive amount. With
				// requested 10 and a margin of 1.1, 10 to 11 is green while 8 or 12 is orange.
				if (csmobile.mxGetString(cursor, "cfiindsep").equals("S")) {
					cSEP.setVisibility(View.VISIBLE);
					cIMG.setImageDrawable(getResources().getDrawable(R.drawable.red_check));		
				} else if (!csmobile.mxGetString(cursor, "cfiindsep").equals("S") && csmobile.mxGetDouble(cursor, "cfiqtssep") == 0) {
					cSEP.setVisibility(View.VISIBLE);
					cIMG.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
				} else if (csmobile.mxGetDouble(cursor, "cfiqtssep") > 0 && csmobile.mxGetDouble(cursor, "cfiqtssep") >= csmobile.mxGetDouble(cursor, "cfiqtdsep") && csmobile.mxGetDouble(cursor, "cfiqtssep") <= (csmobile.mxGetDouble(cursor, "cfiqtdsep") * MenuActivity.nMargemSep)) {
					cSEP.setVisibility(View.VISIBLE);
					cIMG.setImageDrawable(getResources().getDrawable(R.drawable.green_check));
				} else if (csmobile.mxGetDouble(cursor, "cfiqtssep") > 0 && csmobile.mxGetDouble(cursor, "cfiqtssep") != csmobile.mxGetDouble(cursor, "cfiqtdsep")) {
					cSEP.setVisibility(View.VISIBLE);
					cIMG.setImageDrawable(getResources().getDrawable(R.drawable.orange_check));
				}
				
				ImageView cIMGPRO   = (ImageView) view.findViewById(R.id.listImgPro);
				
				MenuActivity.MakeImg(SeparacaoActivity.this, cIMGPRO,csmobile.mxGetString(cursor, "cfiprosep"));
				
				// Text sizes change only for densities 1 and 1.5; other densities keep the
				// layout's sizes.
				if (MenuActivity.density == 1) {
					cPRO   .setTextSize(20);
					cDES   .setTextSize(20);
					cEMB   .setTextSize(20);	
					cQTD   .setTextSize(18);
					cLOC   .setTextSize(18);
					cSEP   .setTextSize(18);
					cSTA   .setTextSize(18);
					cEST   .setTextSize(18);
					cEST3   .setTextSize(18);
					cQTD2   .setTextSize(18);
					cCAN   .setTextSize(18);
					lCAN   .setTextSize(18);
				} else if (MenuActivity.density == 1.5) {
					cPRO   .setTextSize(12);
					cDES   .setTextSize(12);
					cEMB   .setTextSize(12);	
					cQTD   .setTextSize(12);
					cLOC   .setTextSize(12);
					cSEP   .setTextSize(12);
					cSTA   .setTextSize(12);
					cEST   .setTextSize(12);
					cEST3   .setTextSize(12);
					cQTD2   .setTextSize(12);
					cCAN   .setTextSize(12);
					lCAN   .setTextSize(12);
				}	
			}
	
		};		
		
		grItens.setAdapter(caItens);
		
    }
	
	public static Bitmap getImageBitmap(String url, String cDestino) {
		
		boolean lWWW = url.contains("www.");
		
	    Bitmap bm = null;
	    SmbFile arquivo1 = null;
	    boolean lArq;
	    URLConnection conn = null;
	    
	    String cArquivo1 = "";
	    
	    if (!lWWW) {
	    	cArquivo1 = "smb://" + MenuActivity.service.cNIP + url.substring(url.indexOf(":8088")).replace(":8088", "");
	    }

	    try {
	    	
	    	if (lWWW) {
				URL aURL = new URL(url);
			    conn = aURL.openConnection();
			    conn.connect();
		        lArq = true;	    		
	    	} else {
		        // The SMB share is opened with fixed NTLM credentials for user postgres and no
		        // domain.
		        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, "postgres", "<SMB_PASSWORD>");
		        arquivo1 = new SmbFile(cArquivo1, auth);
		        lArq = arquivo1.exists();	    		
	    	}
	        
	        // HTTP sources count as present once connected; SMB sources only if the file exists.
	        if (lArq) {
	        	
	        	BufferedInputStream bis;
	        	
	        	if (lWWW) {
			        InputStream is = conn.getInputStream();    
			        bis = new BufferedInputStream(is);	        		
	        	} else {
			        InputStream in = arquivo1.getInputStream();
			        bis = new BufferedInputStream(in);
	        	}
	        	
	        	// An existing destination file is never overwritten; the stream is copied in
	        	// 1024-byte blocks until read returns no more data.
	        	if (!cDestino.trim().equals("")) {
		        	File fAux = new File(cDestino);
		        	if (!fAux.exists()) {
				        FileOutputStream out = new FileOutputStream(cDestino);
				        byte[] buffer = new byte[1024];
				        int len1 = 0;
				        while ((len1 = bis.read(buffer)) > 0) {
				        	out.write(buffer, 0, len1);
				        }
				        out.flush();
				        out.close();	        		
		        	}
	        	}
		        bis.close();
	        	
	       	        	
	        }

	    } catch (IOException e) {
	        // IO errors are only printed; the method still returns normally.
	        e.printStackTrace();
	    }
	    return bm;
	}
	
	
	/**
	 * Before opening an item, pulls the quantities of server orders marked 'Cance' among the lot's
	 * local orders, records them locally and decides whether anything is left to pick. It opens
	 * SeparaItemActivity only if the remaining quantity exceeds the cancelled one.
	 */
	public class sepVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {

		public Context cContext;
		
		/**
		 * Empty means the row-tap path; otherwise the scanned code selects the product.
		 */
		public String codbar = "";
		
		public int nQtdLeitura = 1;
		
		ProgressDialog progressDialog;
		
		ResultSet dsCance;
		
		boolean lRet;
		
		int nCodBse;
		
		public String cCodPed = "";
		
		/**
		 * The tapped row's view; read only on the row-tap path.
		 */
		public View view;
		
		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(cContext, false);
		}
		


		@Override
		protected Void doInBackground(Object... params) {
			
			// params[0] must be an Integer; both callers pass the parsed lot number.
			nCodBse = (Integer) params[0];
			
			Cursor dsPetAux = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
			
			String cPetAux = "";
			
			dsPetAux.moveToFirst();
			
			for (int nI = 0; nI <= dsPetAux.getCount() - 1; nI++) {
				cPetAux += (MenuActivity.csmobile.mxGetString(dsPetAux, "cfipetsep") + ",");
				dsPetAux.moveToNext();
			}
			
			// The trailing "0" keeps the IN list valid: orders 12 and 15 give "12,15,0", and no
			// orders give "0".
			cPetAux += "0";				
            
            dsCance = MenuActivity.service.jdbcExecQuery("select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in (" + cPetAux + "))");
			
            return null;
			
		}
		
		/**
		 * Runs on the UI thread, so the local updates, list reload and alerts all happen here
		 * after the server query.
		 */
		@Override
		protected void onPostExecute(Void result) {	
			
			String cDES;
			String cPRO;
			String cEMB;	
			String cQTD;
			String cSEP;
			
			boolean lOpenItem = true;
			
			double nQtdCance = 0;
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}	
			
			String cMostraMsg = "";			
			
			if (!MenuActivity.service.jdbcIsEmpty(dsCance)) {
				
				MenuActivity.service.jdbcTop(dsCance);
				
				while (!MenuActivity.service.jdbcEof(dsCance)) {
					
					nQtdCance = nQtdCance + Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
					
					// Writes each cancelled quantity into the local rows of that product and
					// order, so AtualizaSta and bindView can show it.
					MenuActivity.csmobile.executeSQL("update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>", MenuActivity.service.jdbcGetString(dsCance, "cfiproipe")) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));				
					
					// Remembers an order not yet in cCanceAux; if several qualify, the last one
					// wins.
					if (!cCanceAux.contains(MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"))) {
						cMostraMsg = MenuActivity.service.jdbcGetString(dsCance, "cfipetipe");
					}	
					
					if (!MenuActivity.service.jdbcSkip(dsCance)) {
						break;
					}
					
				}
			
			}
			
			// Reloads the list only when something was cancelled, so the new quantities appear.
			if (nQtdCance > 0) {
				CarregaItens();		
			}
			
			// The tap path reads the row's displayed texts; the scan path sums the local rows
			// matching the barcode.
			if (codbar.trim() == "") {
				TextView oDES = (TextView) view.findViewById(R.id.listDES);
				TextView oPRO = (TextView) view.findViewById(R.id.listPRO);
				TextView oEMB = (TextView) view.findViewById(R.id.listEMB);
				TextView oQTD = (TextView) view.findViewById(R.id.listQTD);
				TextView oSEP = (TextView) view.findViewById(R.id.listSEP);
				
				cDES = oDES.getText().toString();
				cPRO = oPRO.getText().toString();
				cEMB = oEMB.getText().toString();	
				cQTD = oQTD.getText().toString();
				cSEP = oSEP.getText().toString();
			} else {
				Cursor dsAux = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi where cfibarsep = '<bar>' or cfibpcsep = '<bar>' or cfibafsep = '<bar>'".replace("<bar>", codbar.replace("'", "''")));
				
				cDES = MenuActivity.csmobile.mxGetString(dsAux, "cfidessep");
				cPRO = MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep");
				cEMB = MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep");	
				cQTD = MenuActivity.csmobile.mxGetString(dsAux, "cfiqtdsep");
				cSEP = MenuActivity.csmobile.mxGetString(dsAux, "cfiqtssep");
			}
			
			double nQtdSolicitada = Double.valueOf(cQTD.replace("/ Conferido", "").trim());
			// Removes the "/" that bindView adds after the separated quantity, e.g. "3.00/"
			// becomes 3.0.
			double nQtdSeparada = Double.valueOf(cSEP.replace("/", "").replace("New Text", "0"));
			
			// Compares product totals across all orders. With requested 10, separated 6 and
			// cancelled 3, 4 is more than 3, so the item opens with quantity 7; with 8 separated,
			// 2 is not more than 3, so it stays closed and the error sound plays.
			if (nQtdCance > 0) {
				Cursor dsProCan = MenuActivity.csmobile.executeQuery("select sum(cficansep) as can, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as sep from mxsepcfi where cfiprosep = '<pro>'".replace("<pro>", cPRO));
				
				double nQtd = MenuActivity.csmobile.mxGetDouble(dsProCan, "qtd");
				
				double nSepPro = MenuActivity.csmobile.mxGetDouble(dsProCan, "sep");
				
				double nCanPro = MenuActivity.csmobile.mxGetDouble(dsProCan, "can");
				
				lOpenItem = ((nQtd - nSepPro) > nCanPro);
				
				cQTD = String.valueOf(nQtd - nCanPro);
				
			}		
			
			if (lOpenItem) {
				
				if (nQtdCance > 0) {
					if (!cMostraMsg.equals("")) {	
						cCanceAux = cCanceAux + cMostraMsg + "|"; 												
						new mxAlert(cContext,"Um pedido de entrega deste item foi cancelado.").Show();
					}
					MenuActivity.TocaSom(SeparacaoActivity.this, R.raw.error);
				}
				
				// Started with startActivity, not for result; the list is refreshed by onResume
				// when this screen returns.
				Intent iSepItem = new Intent(cContext, SeparaItemActivity.class);
				
				iSepItem.putExtra("PROITE", cPRO);
				
				iSepItem.putExtra("DESITE", cDES);
				
				iSepItem.putExtra("EMBITE", cEMB);
				
				iSepItem.putExtra("QTDSEP", cQTD);

				iSepItem.putExtra("CODPED", cCodPed);
				
				iSepItem.putExtra("CODBAR", codbar);
				
				// QTSSEP is the row's separated text on a tap, but the int quantity per read on a
				// scan.
				if (codbar.trim() == "") {
					iSepItem.putExtra("QTSSEP", cSEP);
				} else {
					iSepItem.putExtra("QTSSEP", nQtdLeitura);
				}
				
				cContext.startActivity(iSepItem);
				
				
			} else {
				
				// Closed items still get the cancellation alert once per order and always the
				// error sound.
				if (!cMostraMsg.equals("")) {	
					cCanceAux = cCanceAux + cMostraMsg + "|"; 
					new mxAlert(cContext,"Um pedido de entrega deste item foi cancelado.").Show();
				}
				MenuActivity.TocaSom(SeparacaoActivity.this, R.raw.error);								
			}
			
			
		

        }
	}	
	
	/**
	 * Replaces the local picking data with the selected lot's items from the server, fetches each
	 * product image, and marks the lot as received on the server.
	 */
	public class DownloadItensOS extends AsyncTask<Void, Integer, Void> {
		
		ResultSet dsSEP;
		ResultSet dsIMA;
		
		private ProgressDialog progressDialog;
		
		private String cErro;
		
		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(SeparacaoActivity.this, false);
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			
			// Builds the list before counting, then shows any error collected in doInBackground.
			progressDialog.dismiss();
			
			// Carrega Itens para Separação
			CarregaItens();	
			AtualizaSta();			
			
			if (!"".equals(cErro)) {
				new mxAlert(SeparacaoActivity.this, cErro).Show();
			}
		}
		
		@Override		
		protected Void doInBackground(Void... arg0) {
			
			String cColBar = "cfibarlis";
			
	    	cErro = "";
	    	
	    	try {
	    		
	    		String cAux;
				
				// Saves the current lot number and a copy of mxsepcfi before wiping it, so
				// ConcluirColeta can restore them. Setting cfinoscfg to 0 stops onResume from
				// loading a half-filled table.
				MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoacfg = cfinoscfg");
				
				MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoscfg = 0");				
				
				MenuActivity.csmobile.executeSQL("drop table if exists mxsepcfi_bkp");
				
				MenuActivity.csmobile.executeSQL("CREATE TABLE mxsepcfi_bkp AS SELECT * FROM mxsepcfi");
	    		
				String cCodBse = ListaOS.cItemSel.trim();
				
				// Limpa tabelas auxiliares
				csmobile.executeSQL("delete from mxsepcfi");
				
				csmobile.executeSQL("delete from mximacfi");	
								
				// Pega os itens do lote para separação
				dsSEP = MenuActivity.service.jdbcExecQuery("select a.cfistaipe, a.cfiqtpipe, a.cfiqtdipe, a.cficoripe, a.cfipetipe, a.cfiproipe, a.cfidesipe, a.cfiembipe, (select c.cfilocEST from mxESTcfi c where a.cfiproipe = c.cfiPROEST AND C.CFITESEST = A.CFITESIPE limit 1) as cfisepipe, (a.cfiqtpipe - a.cfiqtdipe) as cfiqtdipe, a.sr_recno, (select c.cfimaqlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfimaqlis, b.cfibsepet, (select c.cfibarlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibarlis, (select c.cfiestlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiestlis, (select c.cfibaflis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibaflis, (select c.cfibpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibpclis, (select c.cfipctlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfipctlis, (select c.cfiqpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiqpclis, b.cfipedpet, (select cfindqemb from mxembcfi where cficodemb=(select cfiemblis from mxliscfi where cficodlis=a.cfiproipe)) as cfindqemb from mxipecfi a, mxpetcfi b where a.cfipetipe = b.cficodpet and b.cfist2pet = 'Lote' and b.cfibsepet = " + cCodBse);
				
				// On a null result no rows are inserted, but the lot number is still saved and the
				// server status update below still runs.
				if (dsSEP == null) {
					cErro = "Falha na comunicação com o banco de dados.";
				}
				
				if (cErro.trim().equals("") && !MenuActivity.service.jdbcIsEmpty(dsSEP)) {
					
					// Insert template. Text placeholders are quoted and passed through sqlTexto;
					// numeric ones go in raw with commas turned into dots.
					cAux = "insert into mxsepcfi (cficorsep, cfibpcsep, cfibarsep, cfipedsep, cfipetsep, cfiprosep, cfidessep, cfiembsep, cfilocsep, cfiqtdsep, sr_recno, cfibsepet, cfiestsep, cfibafsep, cfipctsep, cfidatsep, cfiqtssep, cficnfsep, cfiqpcsep, cfiindsep, cfindqsep) values ('<cor>', '<bpc>', '<bar>', <ped>, <pet>, '<pro>', '<des>', '<emb>', '<loc>', <qtd>, <recno>, <bse>, <est>, '<baf>', <pct>, '', <qts>, 0, <qpc>, '<ind>', <ndq>)";	
					
					MenuActivity.service.jdbcTop(dsSEP);
					
					while (true) {
						
						String cCodCor = MenuActivity.service.jdbcGetString(dsSEP, "cficoripe");
						
						String cCodBar = MenuActivity.service.jdbcGetString(dsSEP, cColBar);
						
						String cCodPed = MenuActivity.service.jdbcGetString(dsSEP, "cfipedpet");
						
						String cCodPet = MenuActivity.service.jdbcGetString(dsSEP, "cfipetipe");
						
						String cDesCor = "";
						
						// Rows with a colour code take the barcode and description of the matching
						// variant for that order; the description becomes "item - colour".
						if (!cCodCor.trim().equals("")) {
							
							ResultSet dsCODCOV = MenuActivity.service.jdbcExecQuery("select cfibarlis,cfideslis from mxliscfi where cficodlis in (select cfiprocov from mxcovcfi where cfidoccov = '" + cCodPed + "' and cficodcov = '" + cCodCor + "' limit 1)");
							
							cCodBar = MenuActivity.service.jdbcGetString(dsCODCOV, cColBar);
							
							cDesCor = MenuActivity.service.jdbcGetString(dsCODCOV, "cfideslis");
							
						}
						
						// Guarda o modelo do insert para a próxima linha
						String cSQL = cAux;
						
						if (!cDesCor.trim().equals("")) {
							cAux = cAux.replace("<des>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfidesipe").trim() + " - " + cDesCor.trim()));
						} else {
							cAux = cAux.replace("<des>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfidesipe")));
						}
						
						cAux = cAux.replace("<cor>", sqlTexto(cCodCor.trim()));					
						
						cAux = cAux.replace("<bar>", sqlTexto(cCodBar));	
						
						cAux = cAux.replace("<ped>", cCodPed);	
						
						cAux = cAux.replace("<bpc>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfibpclis")));
						
						cAux = cAux.replace("<baf>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfibaflis")));	
						
						cAux = cAux.replace("<pet>", MenuActivity.service.jdbcGetString(dsSEP, "cfipetipe"));
						
						cAux = cAux.replace("<pro>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfiproipe")));
						
						cAux = cAux.replace("<emb>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfiembipe")));
						
						cAux = cAux.replace("<qtd>", MenuActivity.service.jdbcGetString(dsSEP, "cfiqtpipe").replace(",", "."));
						
						cAux = cAux.replace("<recno>", MenuActivity.service.jdbcGetString(dsSEP, "sr_recno").replace(",", "."));
						
						cAux = cAux.replace("<bse>", MenuActivity.service.jdbcGetString(dsSEP, "cfibsepet").replace(",", "."));				
						
						cAux = cAux.replace("<est>", MenuActivity.service.jdbcGetString(dsSEP, "cfiestlis").replace(",", "."));
						
						cAux = cAux.replace("<pct>", MenuActivity.service.jdbcGetString(dsSEP, "cfipctlis").replace(",", "."));
						
						cAux = cAux.replace("<qpc>", MenuActivity.service.jdbcGetString(dsSEP, "cfiqpclis").replace(",", "."));	
						
						cAux = cAux.replace("<qts>", MenuActivity.service.jdbcGetString(dsSEP, "cfiqtdipe").replace(",", "."));						
						
						String cMaqLis = MenuActivity.service.jdbcGetString(dsSEP, "cfimaqlis");
	
						// Items flagged "S" in cfimaqlis use their product code as the location;
						// others use the stock location.
						if (cMaqLis.equals("S")) {
							cAux = cAux.replace("<loc>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfiproipe")));
						} else {
							cAux = cAux.replace("<loc>", sqlTexto(MenuActivity.service.jdbcGetString(dsSEP, "cfisepipe")));
						}
						
						// Server status "SepaP" becomes the local indicator "S", which shows a red
						// icon and counts as separated.
						if (MenuActivity.service.jdbcGetString(dsSEP, "cfistaipe").equals("SepaP")) {
							cAux = cAux.replace("<ind>", "S");
						} else {
							cAux = cAux.replace("<ind>", "N");
						}
						
						cAux = cAux.replace("<ndq>", MenuActivity.service.jdbcGetString(dsSEP, "cfindqemb"));
						
						csmobile.executeSQL(cAux);
						
						MenuActivity.getImg(MenuActivity.service.jdbcGetString(dsSEP, "cfiproipe"));
						
						// When no next row exists, one "3 - Pedido em separação" movement is
						// logged, for the order of the last row.
						if (!MenuActivity.service.jdbcSkip(dsSEP)) {
							
							MenuActivity.service.jdbcExecSQL(MenuActivity.GrvMpe("3 - Pedido em separação", Integer.valueOf(cCodPet)));

							break;				
						}
						
						cAux = cSQL;
						
					}
					
				}
				
				
				// Marks the lot as loaded, which lets onResume reload the list.
				MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoscfg = " + cCodBse);
				
				// Informa o Recebimento dos itens na base
				MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfidinbse = current_date, cfihinbse = substr(current_time::text,1,8), cfistabse = 'E' where cfistabse = 'D' and cficodbse = " + cCodBse);
				
				MenuActivity.dsCFG = MenuActivity.csmobile.executeQuery("select * from mxcfgcfi");	    		
	    		
		    } catch (Exception ex) {
		    	// The exception message becomes the error text shown by onPostExecute.
		    	cErro = ex.getMessage();
		    }	    	
	    	
			return null;
			
		} 
		
	}	

}
