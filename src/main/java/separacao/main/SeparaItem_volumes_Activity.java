/*
 * Drives a screen that records quantities of one order's items, both in a local database reached
 * through MenuActivity.csmobile and in a remote one reached through MenuActivity.service. Separar
 * turns a scanned barcode into a product, description and packaging key and stores it in oPRO,
 * oDES and oEMB with on-screen totals. It then starts GravaSeparacao, which spreads the amount
 * over matching rows and mirrors it remotely. The OK button runs GravaCnf for that same key, so
 * Separar must have set oPRO first. The cfitipcfg setting in MenuActivity.dsCFG switches between
 * adding the typed amount ("M") and copying stored quantities, and labels such as "Separado: N"
 * and "Quantidade: N" are parsed back into numbers by later steps.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.ResultSet;

public class SeparaItem_volumes_Activity extends Activity {

    TextView lbPRO;
    TextView lbDES;
    TextView lbQTD;
    /**
     * Its text is parsed as a number after "Separado:" is removed; in mode M the OK handler also
     * expects a second line holding "Conferido :" and a count.
     */
    TextView lbSEP;
    EditText edSEP;
    ImageView btOK;
    TextView lbInd;
    CheckBox cbInd;
    Button btAdd;
    Button btSub;
    /**
     * Key taken from ListaOS.cItemSel; limpaSeparacao splices it unquoted into remote SQL as
     * cficodbse and cfibsepet.
     */
    String cNumLote;
    /**
     * Holds the barcode that sepVerificaStatusEntrega passes to Separar; every path through
     * Separar clears it.
     */
    EditText edCodeBar;
    /**
     * Current item key and its totals, set by Separar and read by GravaCnf, limpaSeparacao and the
     * OK button; oPRO stays null until a barcode is resolved.
     */
    String oPRO, oDES, oEMB, oQTD, oSEP, cCodPed;
    DrawerLayout mDrawerLayout;
    String cImg="", cSqlImg="";

    String cCodigoBarra;
    /**
     * Limits the cancelled-delivery alert to one showing per screen; reset to false in onCreate.
     */
    boolean lMsgCance;

    @Override

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Wires views, the drawer and the buttons, then starts carregaVolume to fill in the volume
     * count.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.separaitem_volumes);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lMsgCance = false;
        // getExtras() returns null when the intent carries no extras, so CODPED must be supplied;
        // e.g. "Reserva 1234" becomes "1234", which carregaVolume splices unquoted into SQL.
        cCodPed = getIntent().getExtras().getString("CODPED");
        cCodPed = cCodPed.replace("Reserva","").trim();
        // prepara tela
        LinearLayout frmConfItem = (LinearLayout) findViewById(R.id.frmColetaItem);
        frmConfItem.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
        lbQTD = (TextView) findViewById(R.id.separaitemQTD);
        edSEP = (EditText) findViewById(R.id.separaitemSEP);
        btOK = (ImageView) findViewById(R.id.separaitemOK);
        btAdd = (Button) findViewById(R.id.separaitemAdd);
        btSub = (Button) findViewById(R.id.separaitemSub);
        cNumLote = ListaOS.cItemSel;

        // seta menu
        TextView lbNOMUSU = (TextView) findViewById(R.id.separaItemUSU);
        lbNOMUSU.setText("Olá "+MenuActivity.cNomRep);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.burger_menu, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        ImageView btMenu = (ImageView) findViewById(R.id.separaItemMenu);
        MenuActivity.setNomeSistema(this);
        btMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);

            }
        });

        edSEP.requestFocus();
        // Pressing Done on the keyboard acts exactly like tapping OK, with the same empty-input
        // and quantity checks.
        edSEP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btOK.performClick();
                    return true;
                }

                return false;
            }
        });

        btOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Nothing is saved until Separar has resolved an item, since GravaCnf reads oPRO,
                // oDES and oEMB.
                if (edSEP.getText().toString().trim().equals("") || oPRO == null) {
                    return;
                }

                // In mode M the typed amount plus what is already conferred must not exceed the
                // separated amount; e.g. Separado 10, Conferido 7 and 4 typed gives 11 > 10, which
                // is rejected with an error sound.
                if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfitipcfg").equals("M")) {

                    if (Integer.valueOf(edSEP.getText().toString()) + Integer.valueOf(lbSEP.getText().toString().split("\n")[1].replace("Conferido :", "").trim()) > Integer.valueOf(lbSEP.getText().toString().replace("Separado:","").trim())) {
                        mxAlert oAlert = new mxAlert(SeparaItem_volumes_Activity.this, "Quantidade acima do separado.");
                        oAlert.Show();
                        MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
                        return;
                    }


                }

                new GravaCnf().execute();
            }
        });

        // Adds one to the typed amount; does nothing while the field is empty.
        btAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (edSEP.getText().toString().trim().equals("")) {
                    return;
                }
                edSEP.setText(String.valueOf(Integer.valueOf(edSEP.getText().toString()) + 1));
            }
        });

        // Subtracts one but never goes below zero.
        btSub.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!edSEP.getText().toString().trim().equals("") && Integer.valueOf(edSEP.getText().toString()) > 0) {
                    edSEP.setText(String.valueOf(Integer.valueOf(edSEP.getText().toString()) - 1));
                }
            }
        });

        edSEP.selectAll();

        // Loads the volume count in the background; lbQTD shows "Volumes: N" until Separar
        // rewrites it as "Quantidade: N".
        carregaVolume atCarregaVolume = new carregaVolume();
        atCarregaVolume.execute();


    }

    /**
     * Returns an empty string for any barcode.
     */
    private String ProcuraTintometrico(String cCodigoBar) {
        return "";
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. a'b becomes a''b;
     * null comes back as null.
     */
    private static String sqlTexto(String cValor) {
        return cValor == null ? null : cValor.replace("'", "''");
    }

    /**
     * Resolves a scanned barcode to one item and records its amount: a match on cfibafsep counts
     * as cfipctsep units, a match on cfibpcsep as cfiqpcsep units, anything else as 1. It finds an
     * unfinished row for the barcode and prefers rows of that item with a blank cficorsep. Amounts
     * larger than what remains after cancellations are refused; otherwise it updates the labels
     * and starts GravaSeparacao. When nothing is left it shows the totals with a "finished" alert.
     */
    public void Separar(String cCodBar) {
        // verifica se codigo de barras é valido em lote
        Cursor dsAux = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'".replace("<bar>", sqlTexto(cCodBar)));

        int nQtd = 1;

        // Unknown barcode: clear the field silently and stop.
        if (dsAux.getCount() <= 0) {
            edCodeBar.setText("");
            return;
        }


        if (cCodBar.equals(MenuActivity.csmobile.mxGetString(dsAux, "cfibafsep"))) {
            nQtd = MenuActivity.csmobile.mxGetInteger(dsAux, "cfipctsep");
        }

        // Checked after the cfibafsep case, so a barcode equal to both columns takes the cfiqpcsep
        // amount.
        if (cCodBar.equals(MenuActivity.csmobile.mxGetString(dsAux, "cfibpcsep"))) {
            nQtd = MenuActivity.csmobile.mxGetInteger(dsAux, "cfiqpcsep");
        }

        // Any row for this barcode that still has quantity left (cfiqtssep < cfiqtdsep); only its
        // product, description and packaging are used below.
        Cursor cursorAux = MenuActivity.csmobile.executeQuery("select cfiprosep,cfidessep,cfiembsep from mxsepcfi where cfiqtssep < cfiqtdsep and (cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>')".replace("<bar>", sqlTexto(cCodBar)) + " limit 1");


        // No open row: show overall totals taken from the first matched row and warn that the item
        // is complete.
        if (cursorAux.getCount() <= 0) {
            Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'".replace("<bar>", sqlTexto(cCodBar)));
            oPRO = MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep");
            oDES = MenuActivity.csmobile.mxGetString(dsAux, "cfidessep");
            oEMB = MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep");
            oQTD = MenuActivity.csmobile.mxGetString(dsTotal, "total");
            oSEP = MenuActivity.csmobile.mxGetString(dsTotal, "separado");

            lbDES.setText(oDES + " - " + oEMB);
            lbPRO.setText(oPRO);
            lbQTD.setText("Quantidade: " + oQTD);
            lbSEP.setText("Separado: " + oSEP);
            new mxAlert(this, "Este item já foi separado na sua totalidade.").Show();
            MenuActivity.TocaSom(this, R.raw.error);
        } else {
            // Escaped once here so the values can be spliced into the queries that follow.
            String cProAux = sqlTexto(MenuActivity.csmobile.mxGetString(cursorAux,"cfiprosep"));
            String cDesAux = sqlTexto(MenuActivity.csmobile.mxGetString(cursorAux,"cfidessep"));
            String cEmbAux = sqlTexto(MenuActivity.csmobile.mxGetString(cursorAux,"cfiembsep"));


            // novo modelo de tabela com PRIORIDADE DE GRAVACAO de embalagens
            Cursor dsGravar = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>",cProAux).replace("<des>",cDesAux).replace("<emb>",cEmbAux));
            Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>",cProAux).replace("<des>",cDesAux).replace("<emb>",cEmbAux));
            // Rows with a blank cficorsep come first; rows with a non-blank cficorsep are looked
            // at only when none of the blank ones has quantity left.
            if (dsGravar.getCount() <= 0) {
                dsGravar = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>",cProAux).replace("<des>",cDesAux).replace("<emb>",cEmbAux));
                dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>",cProAux).replace("<des>",cDesAux).replace("<emb>",cEmbAux));
            }


            if (dsGravar.getCount() > 0) {

                dsGravar.moveToFirst();
                dsTotal.moveToFirst();




                oPRO = MenuActivity.csmobile.mxGetString(dsGravar, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(dsGravar, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(dsGravar, "cfiembsep");


                // Totals over every row of the item regardless of cficorsep.
                Cursor dsTotal1 = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado, sum(cficansep) as cancelado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProAux).replace("<des>", sqlTexto(oDES)).replace("<emb>", sqlTexto(oEMB)));

                // The quantity shown and passed to the task as nQtd is the total minus cancelled
                // units; oSEP holds only this scan's amount.
                oQTD = String.valueOf(MenuActivity.csmobile.mxGetInteger(dsTotal1, "total") - MenuActivity.csmobile.mxGetInteger(dsTotal1, "cancelado"));
                oSEP = String.valueOf(nQtd);



                // Refuses a multi-unit scan that would overshoot what remains: total 10, cancelled
                // 2 and separated 6 leave 2, so a box worth 6 is refused while a single unit
                // passes.
                if (MenuActivity.csmobile.mxGetInteger(dsTotal1, "total") - MenuActivity.csmobile.mxGetInteger(dsTotal1, "cancelado") - MenuActivity.csmobile.mxGetInteger(dsTotal1, "separado") < nQtd) {
                    edCodeBar.setText("");
                    new mxAlert(this, "É necessário abrir a embalagem para trabalhar por unidade. ["+MenuActivity.csmobile.mxGetString(dsGravar, "cfidessep")+"]").Show();
                    MenuActivity.TocaSom(this, R.raw.error);
                    return;
                }

                // Shows the stored separated sum plus this scan, e.g. 6 stored plus a box of 6
                // displays 12; GravaSeparacao.onPostExecute parses this label back.
                lbSEP.setText("Separado: " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsTotal1, "separado")));
                int nQtdAux = Integer.valueOf(lbSEP.getText().toString().replace("Separado:", "").trim()) + nQtd;

                lbDES.setText(oDES + " - " + oEMB);
                lbPRO.setText(oPRO);
                lbQTD.setText("Quantidade: " + oQTD);
                lbSEP.setText("Separado: " + String.valueOf(nQtdAux));

                // doInBackground passes only cPro, cDes, cEmb, nQts and cInd to the writer; nQts
                // is the scanned amount to record.
                GravaSeparacao atGravaSeparacao = new GravaSeparacao();
                atGravaSeparacao.cPed = MenuActivity.csmobile.mxGetString(dsAux, "cfipedsep");
                atGravaSeparacao.cPro = oPRO;
                atGravaSeparacao.cDes = oDES;
                atGravaSeparacao.cEmb = oEMB;
                atGravaSeparacao.nQtd = Integer.valueOf(oQTD);
                atGravaSeparacao.nQts = nQtd;
                atGravaSeparacao.execute();

            } else {
                // Item known but all its rows are complete: show its totals and warn.
                Cursor dsTotal1 = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>",cProAux).replace("<des>",cDesAux).replace("<emb>",cEmbAux));
                oPRO = MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(dsAux, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep");
                oQTD = MenuActivity.csmobile.mxGetString(dsTotal1, "total");
                oSEP = MenuActivity.csmobile.mxGetString(dsTotal1, "separado");

                lbDES.setText(oDES + " - " + oEMB);
                lbPRO.setText(oPRO);
                lbQTD.setText("Quantidade: " + oQTD);
                lbSEP.setText("Separado: " + oSEP);
                new mxAlert(this, "Este item já foi coletado na sua totalidade.").Show();
                MenuActivity.TocaSom(this, R.raw.error);
            }

        }


        // Clear the scan field for the next read.
        edCodeBar.setText("");



    }

    /**
     * Flags every local row of the item, then spreads nQtdSep over its rows with null cficansep in
     * cursor order, giving each at most cfiqtdsep - cfiqtssep. Example: 5 units over rows with 3
     * and 4 left puts 3 on the first and 2 on the second. Remote mxipecfi and mxbsecfi updates are
     * sent as one batch, and matching local mxsepcfi increments run only if the reply contains OK.
     * Returns "<OK>" when nothing was sent, otherwise the remote reply.
     */
    private String GravaSeparacao(String cPro, String cDes, String cEmb, int nQtdSep, String cInd) {
        String cRet = "<OK>", cUpd;
        int nQtd = nQtdSep;

        // date('now') is evaluated by the local database; this flagging runs before the remote
        // write and whatever its outcome.
        cUpd = ("update mxsepcfi set cfiindsep = '" + sqlTexto(cInd) + "', exibir = 1, cfidatsep = date('now') where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'").replace("<pro>", sqlTexto(cPro)).replace("<des>", sqlTexto(cDes)).replace("<emb>", sqlTexto(cEmb));
        MenuActivity.csmobile.executeSQL(cUpd);

        // A negative amount skips the distribution, and the method returns "<OK>".
        if (nQtd >= 0) {
            Cursor dsGravar = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cficansep is null and  cfiprosep = '" + sqlTexto(cPro) + "' and cfidessep = '" + sqlTexto(cDes) + "' and cfiembsep = '" + sqlTexto(cEmb) + "'");
            String cSqlPgs = "", cSqlLte = "";

            dsGravar.moveToFirst();

            do {
                int nQtdAux = (MenuActivity.csmobile.mxGetInteger(dsGravar, "cfiqtdsep") - MenuActivity.csmobile.mxGetInteger(dsGravar, "cfiqtssep"));
                // Rows with nothing left are skipped.
                if (nQtdAux > 0) {
                    // This row can take the whole remainder: write it and stop.
                    if (nQtdAux >= nQtd) {
                        // The mxipecfi row is addressed by the sr_recno of the local mxsepcfi row;
                        // the ::text cast is PostgreSQL syntax, matching this batch going to the
                        // remote server.
                        cSqlPgs += "update mxipecfi set cfiqtdipe = cfiqtdipe + <nQtd>, cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = <id>;".replace("<nQtd>", String.valueOf(nQtd)).replace("<id>", String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")));
                        // Each portion also raises the total in mxbsecfi, keyed by the cfinoscfg
                        // configuration value.
                        cSqlPgs += "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + <nQtd> where cficodbse = <lote>;".replace("<nQtd>",String.valueOf(nQtd)).replace("<lote>", MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg"));
                        cSqlLte += "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + <nQtd> where sr_recno = <id>;".replace("<nQtd>", String.valueOf(nQtd)).replace("<id>", String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")));
                        break;
                    } else {
                        // Fill this row completely and carry the rest to the next one.
                        nQtd = nQtd - nQtdAux;
                        cSqlPgs += "update mxipecfi set cfiqtdipe = cfiqtdipe + <nQtd>, cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = <id>;".replace("<nQtd>", String.valueOf(nQtdAux)).replace("<id>", String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")));
                        cSqlPgs += "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + <nQtd> where cficodbse = <lote>;".replace("<nQtd>",String.valueOf(nQtdAux)).replace("<lote>", MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg"));
                        cSqlLte += "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + <nQtd> where sr_recno = <id>;".replace("<nQtd>", String.valueOf(nQtdAux)).replace("<id>", String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")));
                    }
                }

            } while (dsGravar.moveToNext());

            // Local cfiqtssep only advances after the remote batch succeeds, so a failed remote
            // write leaves those local quantities untouched; statements are run one at a time by
            // splitting on semicolons.
            if (!cSqlPgs.trim().equals("")) {
                cRet = MenuActivity.service.jdbcExecSQL(cSqlPgs);

                if (cRet.toUpperCase().contains("OK")) {
                    for (int i = 0; i <= cSqlLte.split(";").length - 1; i++) {
                        MenuActivity.csmobile.executeSQL(cSqlLte.split(";")[i]);
                    }

                }

            }

        }


        return cRet;
    }



    /**
     * Runs the GravaSeparacao method off the UI thread behind a progress dialog, then uses the
     * labels to decide whether the item is finished and the screen should close.
     */
    public class GravaSeparacao extends AsyncTask<Void,Integer,Void> {
        String cErro = "";

        public String cPed;
        public String cPro;
        public String cDes;
        public String cEmb;
        public int nQtd;
        public int nQts;
        public String cInd;
        ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(SeparaItem_volumes_Activity.this, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            cErro = GravaSeparacao(cPro, cDes, cEmb, this.nQts, this.cInd);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Any reply other than exactly "<OK>" is shown as the error text and the screen stays
            // open.
            if (!cErro.equals("<OK>")) {
                mxAlert oAlert = new mxAlert(SeparaItem_volumes_Activity.this, cErro);
                oAlert.Show();
                return;
            }
            // verifica se o item foi 100 % conferido
            if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfitipcfg").equals("M")) {
                Integer nSepAux = Integer.valueOf(lbSEP.getText().toString().replace("Separado:","").trim()) + Integer.valueOf(edSEP.getText().toString());
                String cQTD = lbQTD.getText().toString().replace("Quantidade:", "").trim();
                String cSEP = String.valueOf(nSepAux);

                if (cQTD.equals(cSEP)) {
                    MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.confirm);
                }
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                SeparaItem_volumes_Activity.this.finish();
            }
            else {
                // Other modes close only when the separated label equals the quantity label, or
                // when cInd is "S".
                Integer nSepAux = Integer.valueOf(lbSEP.getText().toString().replace("Separado:","").trim());
                String cQTD = lbQTD.getText().toString().replace("Quantidade:", "").trim();
                String cSEP = String.valueOf(nSepAux);

                if (cQTD.equals(cSEP) || (cInd != null && cInd.equals("S"))) {
                    MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.confirm);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    SeparaItem_volumes_Activity.this.finish();
                }
            }

        }

    }

    /**
     * Undoes all separation of the current item: subtracts its locally separated sum from the
     * remote mxbsecfi total, zeroes the local rows, then zeroes the remote mxipecfi rows of that
     * item in every pet whose cfibsepet is cNumLote.
     */
    public class limpaSeparacao extends AsyncTask<Object,Integer,Void>{

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... params) {

            // Read before the local reset below, which would make this sum zero.
            Cursor dsSelAux = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as qtd from mxsepcfi where cfiprosep = '" + sqlTexto(oPRO) + "' and cfidessep = '" + sqlTexto(oDES) + "' and cfiembsep = '" + sqlTexto(oEMB) + "'");

            // An aggregate without GROUP BY yields one row even with no matches, so this check
            // passes whenever the query succeeds.
            if (dsSelAux.getCount() > 0) {
                // String.valueOf on a double gives text such as 5.0, spliced as a numeric literal.
                MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfiqtdbse = cfiqtdbse - " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsSelAux,"qtd")) + " where cficodbse = " + cNumLote);
            }

            MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiindsep = '', cfiqtssep = 0, exibir = 1, cfidatsep = '' where cfiprosep = '" + sqlTexto(oPRO) + "' and cfidessep = '" + sqlTexto(oDES) + "' and cfiembsep = '" + sqlTexto(oEMB) + "'");

            MenuActivity.service.jdbcExecSQL("update mxipecfi set cfiqtdipe = 0, cfidseipe = null, cfihseipe = '' where cfiproipe = '" + sqlTexto(oPRO) + "' and cfidesipe = '" + sqlTexto(oDES) + "' and cfiembipe = '" + sqlTexto(oEMB) + "' and cfipetipe in (select cficodpet from mxpetcfi where cfibsepet = " + cNumLote + ")");

            return null;
        }
    }

    /**
     * Confirms the amount typed in edSEP for the current item: a remote transaction updates the
     * base and item rows, then local mxcnfcfi and mxipecfi follow, and the base's confirmed total
     * is recomputed from the local table.
     */
    public class GravaCnf extends AsyncTask<Void,Integer,Void>{

        ProgressDialog progressDialog;
        String cCnf = "";
        String cPro = "", cDes = "", cEmb = "";
        String cErro = "";

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(SeparaItem_volumes_Activity.this, false);
            // Read on the UI thread before doInBackground; parseInt turns text such as 007 into 7
            // and throws NumberFormatException on non-digits.
            cCnf = String.valueOf(Integer.parseInt(edSEP.getText().toString().trim()));
            cPro = oPRO;
            cDes = oDES;
            cEmb = oEMB;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Uses the static Consulta_Pedido.cCodPed rather than this screen's cCodPed, and only
            // the first row's pet.
            Cursor dsCodPet = MenuActivity.csmobile.executeQuery("select cfipetsep from mxcnfcfi where cfipedsep = " + Consulta_Pedido.cCodPed + " limit 1");
            String cCodBse = ListaOS.cItemSel.trim();
            String cCodPet = MenuActivity.csmobile.mxGetString(dsCodPet,"cfipetsep");

            // Sent through jdbcExecSqlAndNotCloseConn so the open transaction survives for the
            // rollback or commit that follows.
            String cSql = "begin transaction;";

            // Both modes mark the base with status E; mode M adds the typed amount to cfiqtcipe,
            // while other modes copy cfiqtpbse and cfiqtdipe into the confirmed columns and ignore
            // the typed amount.
            if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")) {
                cSql += "update mxbsecfi set cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = <cod>;"
                .replace("<cod>", cCodBse)+
                "update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtcipe + <cnf> where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
                cSql = cSql.replace("<cnf>",cCnf);
            }
            else{
                cSql += "update mxbsecfi set cfiqtcbse = cfiqtpbse, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = <cod>;"
                .replace("<cod>", cCodBse)+
                "update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtdipe where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
            }

            // Placeholders are filled after the branch so both templates share them; <cnf> only
            // appears in the mode M template.
            cSql = cSql.replace("<pet>", cCodPet);
            cSql = cSql.replace("<pro>", sqlTexto(cPro));
            cSql = cSql.replace("<des>", sqlTexto(cDes));
            cSql = cSql.replace("<emb>", sqlTexto(cEmb));

            cErro = MenuActivity.service.jdbcExecSqlAndNotCloseConn(cSql);
            if (!cErro.equals("<OK>")) {
                MenuActivity.service.jdbcExecSQL("rollback");
            }
            else{
                // cErro now holds the commit reply, which onPostExecute compares with "<OK>".
                cErro = MenuActivity.service.jdbcExecSQL("commit");

                // Mirror the confirmation locally: mode M adds the typed amount, other modes copy
                // cfiqtssep.
                if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")) {
                    cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cficnfsep + <cnf> where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                }
                else{
                    cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cfiqtssep where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                }

                cSql = cSql.replace("<ped>",Consulta_Pedido.cCodPed);
                cSql = cSql.replace("<pro>",sqlTexto(cPro));
                cSql = cSql.replace("<des>",sqlTexto(cDes));
                cSql = cSql.replace("<emb>",sqlTexto(cEmb));
                cSql = cSql.replace("<cnf>",cCnf);
                MenuActivity.csmobile.executeSQL(cSql);

                // Local mxipecfi rows are matched by product, description and packaging only,
                // across all pets.
                if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")) {
                    cSql = "update mxipecfi set cfiqtcipe = cfiqtcipe + <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                }
                else{
                    cSql = "update mxipecfi set cfiqtcipe = <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                }

                cSql = cSql.replace("<pro>",sqlTexto(cPro));
                cSql = cSql.replace("<des>",sqlTexto(cDes));
                cSql = cSql.replace("<emb>",sqlTexto(cEmb));
                cSql = cSql.replace("<cnf>",cCnf);
                MenuActivity.csmobile.executeSQL(cSql);

                // Sums cficnfsep over the whole local table and writes it as the base's confirmed
                // quantity, outside the committed transaction.
                Cursor dsCnfAux = MenuActivity.csmobile.executeQuery("select sum(cficnfsep) as cnf from mxcnfcfi");
                String cCnfBse = MenuActivity.csmobile.mxGetString(dsCnfAux,"cnf");

                cSql = "update mxbsecfi set cfiqtcbse = <cnf> where cficodbse = <cod>".replace("<cnf>",cCnfBse).replace("<cod>", cCodBse);
                MenuActivity.service.jdbcExecSQL(cSql);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Success sets Confirma_Os_Coleta.lAlt and closes the screen; failure keeps it open
            // and shows the reply.
            if (cErro.equals("<OK>")) {
                Confirma_Os_Coleta.lAlt = true;
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                SeparaItem_volumes_Activity.this.finish();
            }
            else{
                mxAlert oAlert = new mxAlert(SeparaItem_volumes_Activity.this,cErro);
                oAlert.Show();
            }

        }
    }

    /**
     * Fetches this order's volume count from the remote server, ignoring rows whose cfistapet is
     * 'Cance', and shows it in lbQTD; an empty result shows 0.
     */
    public class carregaVolume extends AsyncTask<Void,Integer,Void>{

        ResultSet dsVOL;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = MenuActivity.ShowProgress(SeparaItem_volumes_Activity.this, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The query runs off the UI thread; the ResultSet is only read in onPostExecute.
            dsVOL = MenuActivity.service.jdbcExecQuery("select cfiqtdpet from mxpetcfi where cfistapet <> 'Cance' and cfipedpet = <ped>".replace("<ped>", cCodPed));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (MenuActivity.service.jdbcIsEmpty(dsVOL)) {
                lbQTD.setText("Volumes: 0");
            }
            else{
                lbQTD.setText("Volumes: " + MenuActivity.service.jdbcGetString(dsVOL, "cfiqtdpet"));
            }

        }
    }

    /**
     * Asks the remote server which locally held pets are cancelled and records each cancelled
     * quantity in the local cficansep. It then separates the scanned barcode, or only warns when
     * cancellations leave nothing open for the item. Callers must set cContext, which is used for
     * the dialogs.
     */
    public class sepVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {
        public String codbar = "";
        public String cCodPed = "";
        ProgressDialog progressDialog;
        ResultSet dsCance;
        boolean lRet;
        public Context cContext;
        public View view;
        int nCodBse;

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(cContext, false);
        }

        @Override
        protected Void doInBackground(Object... params) {
            // The first parameter must be an Integer, or the cast throws ClassCastException.
            nCodBse = (Integer) params[0];

            Cursor dsPetAux = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
            String cPetAux = "";

            dsPetAux.moveToFirst();

            for (int nI = 0; nI <= dsPetAux.getCount() - 1; nI++) {
                cPetAux += MenuActivity.csmobile.mxGetString(dsPetAux,"cfipetsep")+",";
                dsPetAux.moveToNext();

            }

            // The trailing 0 closes the comma list and keeps the IN list non-empty: pets 12 and 15
            // give "12,15,0", and no pets give "0".
            cPetAux += "0";


            // Item rows (pet, product, cfiqtpipe) of local pets whose remote status is 'Cance'.
            dsCance = MenuActivity.service.jdbcExecQuery("select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in (<pet>))".replace("<pet>", cPetAux));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }


            double nQtdCance = 0;

            if (!MenuActivity.service.jdbcIsEmpty(dsCance)) {

                // Walks every cancelled row, totalling cfiqtpipe and copying it into cficansep of
                // local rows with the same product and pet; those rows then drop out of
                // GravaSeparacao, which only uses rows with null cficansep.
                MenuActivity.service.jdbcTop(dsCance);
                do {
                    if (MenuActivity.service.jdbcEof(dsCance)) {
                        break;
                    }
                    nQtdCance += Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
                    MenuActivity.csmobile.executeSQL("update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance,"cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>",sqlTexto(MenuActivity.service.jdbcGetString(dsCance,"cfiproipe"))) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));
                } while (MenuActivity.service.jdbcSkip(dsCance));
            }

            boolean lOpenItem = true;
            // With cancellations, the item in lbPRO stays open only if its remaining quantity
            // exceeds the cancelled one: qtd 10, sep 2, can 6 gives 8 > 6 (open), while sep 4
            // gives 6 > 6, which is false (closed).
            if (nQtdCance > 0) {
                String cPRO = lbPRO.getText().toString();
                Cursor dsProCan = MenuActivity.csmobile.executeQuery("select sum(cficansep) as can, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as sep from mxsepcfi where cfiprosep = '<pro>'".replace("<pro>",sqlTexto(cPRO)));

                int nQtd = MenuActivity.csmobile.mxGetInteger(dsProCan,"qtd");
                int nSep = MenuActivity.csmobile.mxGetInteger(dsProCan,"sep");
                int nCan = MenuActivity.csmobile.mxGetInteger(dsProCan,"can");

                lOpenItem = ((nQtd - nSep) > nCan);

            }

            // Open items are separated after the warning, if one is due; closed items only get the
            // warning, at most once per screen.
            if (lOpenItem) {

                if (nQtdCance > 0 && !lMsgCance) {
                    new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
                    MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
                    lMsgCance = true;
                }

                Separar(edCodeBar.getText().toString());
            } else {
                if (!lMsgCance) {
                    new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
                    MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
                    lMsgCance = true;
                }

            }
        }
    }

}
