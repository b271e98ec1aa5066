/*
 * Shows one order's items so the user can check them (MenuActivity.cAcao "Conferir") or collect
 * them ("Coletar"), and in check mode sends the result back to the server. CarregarDadosPedido
 * reads the order's items through MenuActivity.service's JDBC calls and copies them into a rebuilt
 * local mxipecfi table. CarregaItensPedido then sets each row's exibir flag and binds the list. In
 * check mode, tapping a row runs confVerificaStatusEntrega, which either reloads the order or
 * opens SeparaItemActivity under request 99; when it returns, the list is reloaded from the local
 * table. Finishing a check goes through ConcluirConferencia, and a later RESULT_OK under request
 * 88 runs EnviaConferencia, which writes statuses to the server and closes the screen.
 */
package separacao.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.ResultSet;

public class Consulta_Pedido extends Activity {

    ListView grItens;

    Button btOk;
    TextView btRefazerUltima;
    TextView lbCLIPED;
    TextView h1, h2, h3;
    TextView lbNOMREP;
    TextView lbCODPED;
    DrawerLayout mDrawerLayout;
    /**
     * Order code shown in lbCODPED, set in onCreate. It is static, so it holds the value from the
     * last screen created.
     */
    public static String cCodPed;
    /**
     * Measured height of the list's parent. It stays 0 until the first global layout and is used
     * to scroll the chosen row to mid-screen.
     */
    int nHeight = 0;
    public static View grItemView;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 99 comes back from SeparaItemActivity in either mode. The result code is
        // ignored, and only the local mxipecfi table is re-read; nothing is fetched from the
        // server again.
        if (requestCode == 99 && MenuActivity.cAcao.equals("Conferir")) { // Conferência de pedido
            // Apenas atualiza a lista
            Cursor cItens = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by cfiqtcipe");
            CarregaItensPedido(cItens);
        } else if (requestCode == 99 && MenuActivity.cAcao.equals("Coletar")) { // Coleta de pedido de reserva
            // Apenas atualiza a lista
            Cursor cItens = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by cfiqtcipe");
            CarregaItensPedido(cItens);
        } else if (requestCode == 88 && MenuActivity.cAcao.equals("Conferir")) { // Confirmação de separação da OS
            if (resultCode == Activity.RESULT_OK) {
                EnviaConferencia oEC = new EnviaConferencia();
                // Must be set before execute(), because doInBackground reads it to decide between
                // a final submission and a quantity-only update.
                oEC.lConcluido = true;
                oEC.execute();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_consulta_pedido);

        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        btOk = findViewById(R.id.confBtConcluir);
        h1 = findViewById(R.id.consultaHeader1);
        h2 = findViewById(R.id.consultaHeader2);
        h3 = findViewById(R.id.consultaHeader3);
        btRefazerUltima = findViewById(R.id.consultaRefazerUltima);
        lbCODPED = findViewById(R.id.consultaPedCOD);
        lbCLIPED = findViewById(R.id.consultaPedCLI);
        grItens = findViewById(R.id.consultaPedItens);


        // Drops the "Reserva" marker and surrounding spaces. For example, "Reserva 1234" becomes "
        // 1234" and then "1234".
        cCodPed = Confirma_Os_Coleta.cPedSel.replace("Reserva", "").trim();
        lbCODPED.setText(cCodPed);
        // Stays empty until CarregarDadosPedido.onPostExecute fills it, and some mode and flag
        // combinations leave it empty.
        lbCLIPED.setText("");
        TextView lbNOMUSU = findViewById(R.id.consultaNOMREP);
        lbNOMUSU.setText("Olá " + MenuActivity.cNomRep);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Both drawer callbacks only call the superclass, so the toggle adds no behaviour of its
        // own beyond being the drawer listener.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.burger_menu, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }

        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        MenuActivity.setNomeSistema(this);

        ImageView btMenu = findViewById(R.id.consultaMenu);

        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        LinearLayout frmConsulta = findViewById(R.id.consultaPedHeader);
        // In collect mode the header is blue and the redo button is hidden. Only check mode wires
        // btRefazerUltima and btOk, so btOk has no click handler in collect mode.
        if (MenuActivity.cAcao.equals("Coletar")) {
            frmConsulta.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
            btRefazerUltima.setVisibility(View.GONE);
        } else {
            frmConsulta.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));

            btRefazerUltima.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-empty return from RefazerUltimaConferencia triggers a full reload of
                    // the order. The drawer is closed in both cases.
                    String cRet = MenuActivity.RefazerUltimaConferencia();
                    if (!cRet.equals("")) {
                        // Recarrega o pedido
                        new CarregarDadosPedido().execute();
                    }
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            });

            btOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConcluirConferencia();
                }
            });

        }

        // Row taps only do anything in check mode. The tapped row's view is handed over so the
        // task can read its labels.
        grItens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (MenuActivity.cAcao.equals("Conferir")) {
                    confVerificaStatusEntrega oAux = new confVerificaStatusEntrega();
                    oAux.cContext = Consulta_Pedido.this;
                    oAux.view = view;
                    oAux.cCodPed = lbCODPED.getText().toString();
                    // Integer.valueOf throws NumberFormatException if Confirma_Os_Coleta.cCodLot
                    // is not a plain integer string.
                    oAux.execute(Integer.valueOf(Confirma_Os_Coleta.cCodLot));
                }
            }
        });

        // Initial load. It runs in the background, and the list is bound only when the task
        // finishes.
        new CarregarDadosPedido().execute();

    }

    /**
     * Wraps a value as an SQL string literal and doubles any embedded single quote, so O'Neil
     * becomes 'O''Neil'. A null argument becomes the text 'null', because String.valueOf(Object)
     * returns "null".
     */
    private static String sqlText(String cValor) {
        return "'" + String.valueOf(cValor).replace("'", "''") + "'";
    }

    /**
     * Stops at the first step if any local mxcnfcfi row still has cficansep null, cficnfsep 0 and
     * an empty cfiindsep. It then asks for confirmation, and only "Sim" calls
     * MenuActivity.getVolumes with ListaOS.cItemSel and "C".
     */
    private void ConcluirConferencia(){
        Cursor dtCONF = MenuActivity.csmobile.executeQuery("select cficnfsep as cnf from mxcnfcfi where cficansep is null and cficnfsep = 0 and cfiindsep = ''");
        // The cursor is closed on both the early-return path and the normal path.
        if (dtCONF.getCount() > 0){
            dtCONF.close();
            new mxAlert(this, "Ainda não foram conferidos todos produtos deste pedido.").Show();
            MenuActivity.TocaSom(this, R.raw.error);
            return;
        }
        dtCONF.close();

        ContextThemeWrapper themedContext = new ContextThemeWrapper(Consulta_Pedido.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setMessage("Confirma a conclusão desta conferência ?");
        builder.setTitle("Concluir conferência");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirma os pedidos como concluídos
                MenuActivity.getVolumes(Consulta_Pedido.this, ListaOS.cItemSel, "C");
            }
        });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Submits the local check data to the server in one batch of SQL statements built in
     * doInBackground. The screen closes only if cErro still holds the "<OK>" marker afterwards.
     */
    public class EnviaConferencia extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog progressDialog;
        /**
         * "<OK>" acts as the success marker. Any other text ends up in an alert and keeps the
         * activity open.
         */
        String cErro = "<OK>";
        private boolean lCompleto;
        public boolean lConcluido;

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(Consulta_Pedido.this, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            lCompleto = false;

            // Repeats ConcluirConferencia's pending-row test in the background for a final
            // submission. A match aborts before any SQL is built.
            if (lConcluido) {
                Cursor dsConfAux = MenuActivity.csmobile.executeQuery("select cficnfsep, sr_recno from mxcnfcfi where cficansep is null and cficnfsep = 0 and cfiindsep = ''");
                if (dsConfAux.getCount() > 0) {
                    cErro = "Ainda não foram conferidos todos produtos deste pedido.";
                    return null;
                }
            }

            String cSql = "";
            String cCodPet = "";
            String cCodBse = ListaOS.cItemSel.trim();
            // Reads the status cfistcbse of the server-side mxbsecfi row for ListaOS.cItemSel.
            // That value alone picks one of the three branches below.
            ResultSet rsAux = MenuActivity.service.jdbcExecQuery("select cfistcbse from mxbsecfi where cficodbse = " + cCodBse);

            // Statuses "E" and "D" build and send updates. "C" counts as already done and closes
            // the screen without writing. Any other status is reported as an error.
            if (MenuActivity.service.jdbcGetString(rsAux, "cfistcbse").equals("E") || MenuActivity.service.jdbcGetString(rsAux, "cfistcbse").equals("D")) {

                lCompleto = true;

                // Builds one update per local mxcnfcfi row, copying cficnfsep into cfiqtcipe by
                // sr_recno. Commas become dots, so "2,5" is sent as 2.5. nQtc accumulates the
                // integer reading of cficnfsep.
                Cursor dsConfAux = MenuActivity.csmobile.executeQuery("select cficnfsep, sr_recno from mxcnfcfi");
                dsConfAux.moveToFirst();
                int nQtc = 0;
                while (!MenuActivity.csmobile.mxEof(dsConfAux)) {
                    String cSqlAux = "update mxipecfi set cfiqtcipe = <qtc> where sr_recno = <rec>;";
                    cSqlAux = cSqlAux.replace("<qtc>", MenuActivity.csmobile.mxGetString(dsConfAux, "cficnfsep").replace(",", "."));
                    cSqlAux = cSqlAux.replace("<rec>", MenuActivity.csmobile.mxGetString(dsConfAux, "sr_recno").replace(",", "."));
                    cSql += cSqlAux;
                    nQtc += MenuActivity.csmobile.mxGetInteger(dsConfAux, "cficnfsep");
                    dsConfAux.moveToNext();
                }

                // Works per order, pet and product. A pet already marked SepaP is skipped. A
                // partly checked product (cnf > 0 but not equal to qtd) marks the pet SepaP. A
                // fully checked product marks it Separ. A product with cnf = 0 is handled by the
                // next loop.
                Cursor dsStaPet = MenuActivity.csmobile.executeQuery("select cfipedsep, cfipetsep, cfiprosep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, sum(cficnfsep) as cnf, sum(cficansep) as can from mxcnfcfi group by cfipedsep, cfipetsep, cfiprosep");
                dsStaPet.moveToFirst();
                String cSepaP = "";
                while (!MenuActivity.csmobile.mxEof(dsStaPet)) {
                	// Each group's pet status is read from the server, and pets already at "Cance"
                	// get no statements.
                	ResultSet oAux = MenuActivity.service.jdbcExecQuery("select cfistapet from mxpetcfi where cficodpet = " + MenuActivity.csmobile.mxGetString(dsStaPet, "cfipetsep"));
                	if (!MenuActivity.service.jdbcGetString(oAux, "cfistapet").equals("Cance")) {
                    	cCodPet = MenuActivity.csmobile.mxGetString(dsStaPet, "cfipetsep");
                        // cSepaP is a "|"-terminated list of pet codes. With cSepaP "12|", the
                        // string "|12|" contains "|12|", so pet 12 is skipped. Prefixing "|" keeps
                        // 2 from matching inside 12.
                        if (("|" + cSepaP).contains("|" + MenuActivity.csmobile.mxGetInteger(dsStaPet, "cfipetsep") + "|")) {
                        } else {
                            // Statements run in the order they are appended. Separ updates added
                            // for earlier fully checked products of a pet are therefore overridden
                            // by a later SepaP for that same pet.
                            if (MenuActivity.csmobile.mxGetDouble(dsStaPet, "qtd") != MenuActivity.csmobile.mxGetDouble(dsStaPet, "cnf")) {
                                if (MenuActivity.csmobile.mxGetDouble(dsStaPet, "cnf") > 0) {
                                    cSql += "update mxpetcfi set cfistapet = 'SepaP', cfist2pet = 'Confe' where cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet, "cfipetsep")) + ";";
                                    cSql += "update mxipecfi set cfistaipe = 'SepaP' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet, "cfipetsep")) + " and cfiqtpipe > cfiqtdipe;";
                                    cSql += "update mxipecfi set cfistaipe = 'Separ' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet, "cfipetsep")) + " and cfiqtdipe >= cfiqtpipe;";
                                    cSepaP += String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet, "cfipetsep")) + "|";
                                }
                            } else {
                                cSql += "update mxpetcfi set cfistapet = 'Separ', cfist2pet = 'Confe' where cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet, "cfipetsep")) + ";";
                                cSql += "update mxipecfi set cfistaipe = 'Separ' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet, "cfipetsep")) + ";";
                            }
                        }
                    }
                    // The loop ends either when mxEof reports the end or when moveToNext fails.
                    if (!dsStaPet.moveToNext())
                        break;
                }

                // Regroups by order and pet only. A non-cancelled pet whose total cnf is 0 while
                // qtd differs is reset to 'Digit', its items follow, and a mxmpecfi row is added.
                // For example, qtd 5 and cnf 0 resets it, while qtd 0 and cnf 0 leaves it alone.
                Cursor dsStaPet1 = MenuActivity.csmobile.executeQuery("select cfipedsep, cfipetsep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, sum(cficnfsep) as cnf, sum(cficansep) as can from mxcnfcfi group by cfipedsep, cfipetsep");
                dsStaPet1.moveToFirst();
                while (!MenuActivity.csmobile.mxEof(dsStaPet1)) {
                	ResultSet oAux = MenuActivity.service.jdbcExecQuery("select cfistapet from mxpetcfi where cficodpet = " + MenuActivity.csmobile.mxGetString(dsStaPet1, "cfipetsep"));
                	if (!MenuActivity.service.jdbcGetString(oAux, "cfistapet").equals("Cance")) {
                    	cCodPet = MenuActivity.csmobile.mxGetString(dsStaPet1, "cfipetsep");
                        if (MenuActivity.csmobile.mxGetDouble(dsStaPet1, "qtd") != MenuActivity.csmobile.mxGetDouble(dsStaPet1, "cnf")){
                            if (MenuActivity.csmobile.mxGetDouble(dsStaPet1, "cnf") == 0) {
                                cSql += "update mxpetcfi set cfirprpet = '', cfistapet = 'Digit', cfist2pet = '', cfidvgpet = 'I', cfibsepet = 0 where cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet1, "cfipetsep")) + ";";
                                cSql += "update mxipecfi set cfistaipe = 'Digit' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet1, "cfipetsep")) + ";";
                                // The new cficodmpe is the pet's current maximum plus 1, or 1 when
                                // the pet has no mxmpecfi rows yet, because coalesce turns the
                                // empty max into 0.
                                cSql += "insert into mxmpecfi (cficodmpe,cficplmpe,cfipetmpe,cfinljmpe,cfistampe,cfidatmpe,cfihormpe) values ((select coalesce(max(cficodmpe),0)+1 from mxmpecfi where cfipetmpe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet1, "cfipetsep")) + "), 'Produto indisponível', " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsStaPet1, "cfipetsep")) + ", (select trim(cfivalcfg)::int from mxcfgcfi where cficmpcfg = 'CFINLJCFG'), 'Lote', current_date, substr(current_time::text,1,8));";
                            }
                        }
                    }
                    if (!dsStaPet1.moveToNext())
                        break;
                }

                // The base is first set to 'E'. For a final submission a later statement in the
                // same batch overwrites it with 'C', plus the finish date, the time and nQtc.
                cSql += "update mxbsecfi set cfistcbse = 'E' where cficodbse = " + cCodBse + ";";

                if (lConcluido) {
                    // cCodPet holds the last non-cancelled pet reached in the loops above. If none
                    // was reached, no GrvMpe statement is added.
                    if (!cCodPet.equals(""))
                        cSql += MenuActivity.GrvMpe("5 - Liberado para faturamento", Integer.valueOf(cCodPet));
                    cSql += "update mxbsecfi set cfidfcbse = current_date, cfihfcbse = substr(current_time::text,1,8), cfistcbse = 'C', cfiqtcbse = " + String.valueOf(nQtc) + " where cficodbse = " + cCodBse;
                } else {
                    cSql += "update mxbsecfi set cfiqtcbse = " + String.valueOf(nQtc) + " where cficodbse = " + cCodBse;
                }

                // The whole batch is sent in one jdbcExecSQL call, and its return replaces cErro
                // for onPostExecute to check.
                cErro = MenuActivity.service.jdbcExecSQL(cSql);

            } else if (MenuActivity.service.jdbcGetString(rsAux, "cfistcbse").equals("C")) {
                lCompleto = true;
            } else {
                cErro = "Este pedido não está em conferência.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success the activity returns RESULT_OK to its caller and closes. On failure it
            // stays open behind the alert.
            progressDialog.dismiss();
            if (!cErro.equals("<OK>")) {
                new mxAlert(Consulta_Pedido.this, cErro).Show();
                return;
            }

            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

    }

    /**
     * Walks c once by its row count, reading the current row and then moving next. For each item
     * it sums cfiqtcipe and cfiqtdipe over every row sharing product, description and packaging.
     * Equal sums above 0 set exibir to 2, unequal sums above 0 set 1, and a zero sum leaves exibir
     * unchanged.
     */
    private void CarregaItensPedido(Cursor c) {
        int nPos = 0;

        // Verifica se algum item já está completamente conferido
        for (int nAux = 0; nAux <= c.getCount() - 1; nAux++) {
            Cursor dsSepAux = MenuActivity.csmobile.executeQuery("select sum(cfiqtcipe) as cfiqtcipe, sum(cfiqtdipe) as cfiqtdipe from mxipecfi where cfiproipe = " + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiproipe")) + " and cfidesipe = " + sqlText(MenuActivity.csmobile.mxGetString(c, "cfidesipe")) + " and cfiembipe = " + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiembipe")));
            // Example: sums 3 and 3 give exibir 2, sums 1 and 3 give 1, and sums 0 and 3 change
            // nothing.
            if (MenuActivity.csmobile.mxGetDouble(dsSepAux, "cfiqtcipe") > 0 && MenuActivity.csmobile.mxGetDouble(dsSepAux, "cfiqtcipe") == MenuActivity.csmobile.mxGetDouble(dsSepAux, "cfiqtdipe")) {
                String cSqlAux = "update mxipecfi set exibir = 2 where cfiproipe = " + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiproipe")) + " and cfidesipe = " + sqlText(MenuActivity.csmobile.mxGetString(c, "cfidesipe")) + " and cfiembipe = " + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiembipe"));
                MenuActivity.csmobile.executeSQL(cSqlAux);
            } else if (MenuActivity.csmobile.mxGetDouble(dsSepAux, "cfiqtcipe") > 0 && MenuActivity.csmobile.mxGetDouble(dsSepAux, "cfiqtcipe") != MenuActivity.csmobile.mxGetDouble(dsSepAux, "cfiqtdipe")) {
                String cSqlAux = "update mxipecfi set exibir = 1 where cfiproipe = " + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiproipe")) + " and cfidesipe = " + sqlText(MenuActivity.csmobile.mxGetString(c, "cfidesipe")) + " and cfiembipe = " + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiembipe"));
                MenuActivity.csmobile.executeSQL(cSqlAux);
            }
            c.moveToNext();
        }
        // The input cursor is only used for this marking pass. The list itself is bound to a fresh
        // query.
        c.close();

        // CursorAdapter requires an _id column, which is why every list query here adds "0 as
        // _id". Ordering by exibir puts partly checked rows (1) before complete ones (2).
        Cursor cExibir = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by exibir");
        cExibir.moveToFirst();

        CursorAdapter caItens = new CursorAdapter(Consulta_Pedido.this, cExibir) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
                View retView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lista_separacao, viewGroup, false);
                return retView;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView lbPRO = (TextView) view.findViewById(R.id.listPRO);
                TextView lbDES = (TextView) view.findViewById(R.id.listDES);
                TextView lbEMB = (TextView) view.findViewById(R.id.listEMB);
                TextView lbQTD = (TextView) view.findViewById(R.id.listQTD);
                TextView lbLOC = (TextView) view.findViewById(R.id.listLOC);
                TextView lbEST = (TextView) view.findViewById(R.id.listEST);
                TextView lbSEP = (TextView) view.findViewById(R.id.listSEP);
                TextView lbEST2 = (TextView) view.findViewById(R.id.listEST2);
                TextView lbEST3 = (TextView) view.findViewById(R.id.listEST3);
                TextView lbQTD2 = (TextView) view.findViewById(R.id.textView4);
                ImageView imSTA = (ImageView) view.findViewById(R.id.listIMG);
                TextView cCAN = view.findViewById(R.id.listQtdCan);
                TextView lCAN = view.findViewById(R.id.textViewCan);

                // The cancelled-quantity labels show only when cficansep is above 0.
                if (MenuActivity.csmobile.mxGetInteger(cursor, "cficansep") > 0){
                    cCAN.setVisibility(View.VISIBLE);
                    lCAN.setVisibility(View.VISIBLE);
                } else {
                    cCAN.setVisibility(View.GONE);
                    lCAN.setVisibility(View.GONE);
                }

                lbPRO.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiproipe"));
                lbDES.setText(MenuActivity.csmobile.mxGetString(cursor, "cfidesipe"));
                lbEMB.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiembipe"));
                ImageView imItem = view.findViewById(R.id.listImgPro);
                MenuActivity.MakeImg(Consulta_Pedido.this, imItem, MenuActivity.csmobile.mxGetString(cursor, "cfiproipe"));

                // Location, stock and separated labels are hidden on this screen whatever the
                // mode.
                lbLOC.setVisibility(View.GONE);
                lbEST.setVisibility(View.GONE);
                lbEST2.setVisibility(View.GONE);
                lbEST3.setVisibility(View.GONE);
                lbSEP.setVisibility(View.GONE);

                if (MenuActivity.cAcao.equals("Conferir")) {
                    // The decimal count comes from cfindqipe. For example, with cfindqipe 2 and
                    // cfiqtdipe 3 the format is "%.2f", giving "3.00". Replacing commas keeps
                    // "3,00" from comma locales as "3.00". Check mode shows cfiqtdipe/cfiqtcipe,
                    // and collect mode shows cfiqtpipe/cfiqtdipe.
                    lbQTD.setText("Quantidade " + String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursor, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(cursor, "cfiqtdipe")).replace(",", ".") + "/" + String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursor, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(cursor, "cfiqtcipe")).replace(",", "."));
                } else {
                    lbQTD.setText("Quantidade " + String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursor, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(cursor, "cfiqtpipe")).replace(",", ".") + "/" + String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(cursor, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(cursor, "cfiqtdipe")).replace(",", "."));
                }
                lbQTD2.setVisibility(View.GONE);

                // Sizes are changed only for densities of exactly 1 or 1.5. Other densities keep
                // the sizes from the layout.
                if (MenuActivity.density == 1) {
                    lbPRO.setTextSize(20);
                    lbDES.setTextSize(20);
                    lbEMB.setTextSize(20);
                    lbQTD.setTextSize(18);
                    lbQTD2.setTextSize(18);
                    lbQTD2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                } else if (MenuActivity.density == 1.5) {
                    lbPRO.setTextSize(12);
                    lbDES.setTextSize(10);
                    lbEMB.setTextSize(10);
                    lbQTD.setTextSize(12);
                    lbQTD2.setTextSize(12);
                    lbQTD2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                // Icon precedence: grey by default, then red whenever cfiindipe is "S" regardless
                // of quantities, then green when cfiqtcipe is above 0 and equals cfiqtdipe, and
                // orange when it is above 0 and differs. Collect mode hides the icon.
                if (MenuActivity.cAcao.equals("Conferir")) {
                    imSTA.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
                    if (MenuActivity.csmobile.mxGetString(cursor, "cfiindipe").equals("S")) {
                        imSTA.setImageDrawable(getResources().getDrawable(R.drawable.red_check));
                    } else if (MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcipe") > 0 && MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcipe") == MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdipe")) {
                        imSTA.setImageDrawable(getResources().getDrawable(R.drawable.green_check));
                    } else if (MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcipe") > 0 && MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcipe") != MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdipe")) {
                        imSTA.setImageDrawable(getResources().getDrawable(R.drawable.orange_check));
                    }
                } else {
                    imSTA.setVisibility(View.GONE);
                }

            }
        };

        grItens.setAdapter(caItens);

        // The list's parent must be a LinearLayout, or this cast throws ClassCastException.
        LinearLayout oAux = (LinearLayout) grItens.getParent();
        ViewTreeObserver observer = oAux.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // On the first layout that yields a non-zero height, it stores that height and
                // scrolls row nPos to half of it. The listener removes itself once a height is
                // known, and retries on later layouts while the height is still 0.
                if (nHeight == 0) {
                    nHeight = oAux.getMeasuredHeight();
                    grItens.setSelectionFromTop(nPos, nHeight / 2);
                }
                if (nHeight > 0) oAux.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // On reloads after the height is known, the scroll happens at once. The new listener sees
        // nHeight above 0 and removes itself.
        if (nHeight > 0) {
            grItens.setSelectionFromTop(nPos, nHeight / 2);
        }

    }

    /**
     * Loads the order header and items from the server into the local mxipecfi table, then fills
     * the labels and the list on the UI thread.
     */
    public class CarregarDadosPedido extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog progressDialog;
        private String cCodPed;
        ResultSet rsPET;
        ResultSet rsIPE;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = MenuActivity.ShowProgress(Consulta_Pedido.this, false);
            // The order code is read from the label here on the UI thread, before the background
            // work starts. This field shadows the outer static cCodPed.
            cCodPed = lbCODPED.getText().toString();
        }

        protected Void doInBackground(Void... params) {
            // Dropping and recreating the table means the list holds only this order's items after
            // each load. It also means the exibir flags start empty.
            MenuActivity.csmobile.executeSQL("drop table if exists mxipecfi");
            MenuActivity.csmobile.executeSQL("CREATE TABLE mxipecfi (" +
                    "    cfipetipe integer," +
                    "    cfiproipe text," +
                    "    cfidesipe text," +
                    "    cfiembipe text," +
                    "    cfiindipe text," +
                    "    cfiqtcipe Double," +
                    "    cfiqtdipe Double," +
                    "    cfiqtpipe Double," +
                    "    exibir    integer," +
                    "    cfindqipe integer" +
                    ")");

            // Only non-cancelled pets of this order are fetched, and a single cficodpet value is
            // read from the result to select the items.
            rsPET = MenuActivity.service.jdbcExecQuery("select cficlipet, cfifanpet, cficodpet, cfiprspet, cfirprpet, cfipedpet from mxpetcfi where cfistapet <> 'Cance' and cfipedpet = " + cCodPed);

            String cCodPet = MenuActivity.service.jdbcGetString(rsPET, "cficodpet");

            if (MenuActivity.cAcao.equals("Coletar")) {
                // Fetches only items with cfiqtpipe above 0. cfindqipe is looked up through
                // mxliscfi and then mxembcfi for each product.
                rsIPE = MenuActivity.service.jdbcExecQuery("select cfipetipe,cfiproipe,cfidesipe,cfiembipe,cfiqtpipe,cfiqtcipe,cfiqtdipe, (select cfindqemb from mxembcfi where cficodemb = (select cfiemblis from mxliscfi where cficodlis = cfiproipe)) as cfindqipe from mxipecfi where cfiqtpipe > 0 and cfipetipe = " + cCodPet);
            } else {
                rsIPE = MenuActivity.service.jdbcExecQuery("select cfipetipe,cfiproipe,cfidesipe,cfiembipe,cfiqtpipe,cfiqtcipe,cfiqtdipe, (select cfindqemb from mxembcfi where cficodemb = (select cfiemblis from mxliscfi where cficodlis = cfiproipe)) as cfindqipe from mxipecfi where cfiqtpipe > 0 and cfipetipe = " + cCodPet);
            }

            // jdbcTop rewinds before the do-while, and jdbcSkip advances it. An empty result
            // inserts nothing and leaves the table empty.
            if (!MenuActivity.service.jdbcIsEmpty(rsIPE)) {
                MenuActivity.service.jdbcTop(rsIPE);
                do {
                    String cInd = "";
                    String cPetSep = MenuActivity.service.jdbcGetString(rsIPE, "cfipetipe").replace(",", ".");
                    String cProSep = MenuActivity.service.jdbcGetString(rsIPE, "cfiproipe");
                    String cDesSep = MenuActivity.service.jdbcGetString(rsIPE, "cfidesipe");
                    String cEmbSep = MenuActivity.service.jdbcGetString(rsIPE, "cfiembipe");

                    // In check mode cfiindipe is copied from the matching local mxcnfcfi row, and
                    // that value drives the red icon. With no match, or in collect mode, it stays
                    // "".
                    if (MenuActivity.cAcao.equals("Conferir")) {
                        Cursor dsInd = MenuActivity.csmobile.executeQuery("select cfiindsep from mxcnfcfi where cfipetsep = " + cPetSep + " and cfiprosep = " + sqlText(cProSep) + " and cfidessep = " + sqlText(cDesSep) + " and cfiembsep = " + sqlText(cEmbSep));
                        if (dsInd.getCount() > 0)
                            cInd = MenuActivity.csmobile.mxGetString(dsInd, "cfiindsep");
                    }

                    // Numbers go in unquoted after comma-to-dot conversion, while text goes
                    // through sqlText. exibir is left unset for CarregaItensPedido to fill.
                    String cSql = "insert into mxipecfi (cfiindipe,cfipetipe,cfiproipe,cfidesipe,cfiembipe,cfiqtpipe,cfiqtcipe,cfiqtdipe,cfindqipe) values ("
                            + sqlText(cInd) + "," + cPetSep + "," + sqlText(cProSep) + "," + sqlText(cDesSep) + "," + sqlText(cEmbSep) + ","
                            + MenuActivity.service.jdbcGetString(rsIPE, "cfiqtpipe").replace(",", ".") + ","
                            + MenuActivity.service.jdbcGetString(rsIPE, "cfiqtcipe").replace(",", ".") + ","
                            + MenuActivity.service.jdbcGetString(rsIPE, "cfiqtdipe").replace(",", ".") + ","
                            + MenuActivity.service.jdbcGetString(rsIPE, "cfindqipe").replace(",", ".") + ")";
                    MenuActivity.csmobile.executeSQL(cSql);

                    MenuActivity.getImg(cProSep);
                } while (MenuActivity.service.jdbcSkip(rsIPE));
            }

            return null;

        }

        protected void onPostExecute(Void result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            h3.setVisibility(View.VISIBLE);
            // When the client is hidden, h3 shows cfiregsep from local mxcnfcfi for the fetched
            // order.
            if (!MenuActivity.lShowCliente) {
                Cursor cursor = MenuActivity.csmobile.executeQuery("select cfiregsep from mxcnfcfi where cfipedsep = " + MenuActivity.service.jdbcGetString(rsPET, "cfipedpet"));
                h3.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiregsep"));
            }

            // Header text by mode. Check mode with the client shown gives "client - name", then an
            // optional Prisma line, then Local. Check mode without the client shows Prisma and
            // Local only when lUtilizaPrisma is set. Collect mode shows the client line only.
            if (!MenuActivity.service.jdbcIsEmpty(rsPET)) {
                if (MenuActivity.cAcao.equals("Conferir")) {
                    if (MenuActivity.lShowCliente) {
                        if (MenuActivity.lUtilizaPrisma)
                            lbCLIPED.setText(MenuActivity.service.jdbcGetString(rsPET, "cficlipet").trim() + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim() + "\nPrisma " + MenuActivity.service.jdbcGetString(rsPET, "cfiprspet").trim() + "\nLocal " + MenuActivity.service.jdbcGetString(rsPET, "cfirprpet").trim());
                        else
                            lbCLIPED.setText(MenuActivity.service.jdbcGetString(rsPET, "cficlipet").trim() + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim() + "\nLocal " + MenuActivity.service.jdbcGetString(rsPET, "cfirprpet").trim());
                    } else {
                        if (MenuActivity.lUtilizaPrisma)
                            lbCLIPED.setText("Prisma " + MenuActivity.service.jdbcGetString(rsPET, "cfiprspet").trim() + "\nLocal " + MenuActivity.service.jdbcGetString(rsPET, "cfirprpet").trim());
                    }
                } else {
                    if (MenuActivity.lShowCliente)
                        lbCLIPED.setText(MenuActivity.service.jdbcGetString(rsPET, "cficlipet").trim() + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim());
                }
            }

            // This ordering only affects the marking pass, because CarregaItensPedido rebinds the
            // list ordered by exibir.
            Cursor cItens = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by cfiqtcipe");
            CarregaItensPedido(cItens);
        }
    }

    /**
     * Checks whether any delivery under base nCodBse was cancelled before opening the item screen.
     * The caller must set cContext and view before execute, and the single execute parameter must
     * be an Integer.
     */
    public class confVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {

    	public Context cContext;
        ResultSet dsCance;
        int nCodBse;
        boolean lRet;
        public String codbar = "";
        public String cCodPed = "";
        public boolean lStartActivity = true;
        ProgressDialog progressDialog;
		public View view;

		@Override
    	protected void onPreExecute() {

            progressDialog = MenuActivity.ShowProgress(cContext, false);

    	}

    	@Override
    	protected Void doInBackground(Object... params) {
    		// Casting the Object to int unboxes an Integer, and any other type throws
    		// ClassCastException.
    		nCodBse = (int) params[0];

            // Items of pets with status 'Cance' on this base, read from the server.
            String cSqlAux = "select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cfibsepet = " + String.valueOf(nCodBse) + ")";
            dsCance = MenuActivity.service.jdbcExecQuery(cSqlAux);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void a) {
            if (progressDialog != null)
                progressDialog.dismiss();
            double nQtdCance = 0.0;

            // For each cancelled item, stores cfiqtpipe as cficansep in the local table for the
            // current mode: mxsepcfi when collecting, mxcnfcfi when checking. The total goes into
            // nQtdCance.
            if (!MenuActivity.service.jdbcIsEmpty(dsCance)) {
            	MenuActivity.service.jdbcTop(dsCance);
            	do {
            		// Checked before reading so that a positioned-past-end result breaks out
            		// instead of reading a missing row.
            		if (MenuActivity.service.jdbcEof(dsCance))
            			break;
            		nQtdCance += Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
            		String cSqlAux;
            		if (MenuActivity.cAcao.equals("Coletar"))
            			cSqlAux = "update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = " + sqlText(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe")) + " and cfipetsep = " +  MenuActivity.service.jdbcGetString(dsCance, "cfipetipe");
            		else
            			cSqlAux = "update mxcnfcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = " + sqlText(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe")) + " and cfipetsep = " +  MenuActivity.service.jdbcGetString(dsCance, "cfipetipe");
	            	MenuActivity.csmobile.executeSQL(cSqlAux);
            	} while (MenuActivity.service.jdbcSkip(dsCance));
            }

            String cDES, cPRO, cEMB, cQTD, cSEP;

            // Any cancelled quantity above 0 reloads the whole order and warns the user without
            // opening the item screen. Cancelled rows with a total of 0 fall through to the normal
            // path.
            if (nQtdCance > 0) {
            	CarregarDadosPedido oCarregarDadosPedido = new CarregarDadosPedido();
            	oCarregarDadosPedido.execute();
            	new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
            	MenuActivity.TocaSom(Consulta_Pedido.this, R.raw.error);
            } else {
            	// With no barcode, product, description and packaging come from the tapped row's
            	// labels, and the quantities are summed from the local table. In check mode the
            	// aliases map sum(cfiqtssep) to cfiqtdsep and sum(cficnfsep) to cfiqtssep, so
            	// QTDSEP and QTSSEP carry those sums.
            	if (codbar.trim().isEmpty()) {
            		TextView oDES = view.findViewById(R.id.listDES);
            		TextView oPRO = view.findViewById(R.id.listPRO);
            		TextView oEMB = view.findViewById(R.id.listEMB);
            		TextView oQTD = view.findViewById(R.id.listQTD);
            		TextView oSEP = view.findViewById(R.id.listSEP);

            		cDES = oDES.getText().toString();
            		cPRO = oPRO.getText().toString();
            		cEMB = oEMB.getText().toString();
            		cQTD = oQTD.getText().toString();
            		cSEP = oSEP.getText().toString();

            		Cursor dsAux;
            		if (MenuActivity.cAcao.equals("Coletar"))
            			dsAux = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi where cfiprosep=" + sqlText(cPRO) + " and cfidessep=" + sqlText(cDES) + " and cfiembsep=" + sqlText(cEMB));
            		else
            			dsAux = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtssep) as cfiqtdsep, sum(cficnfsep) as cfiqtssep from mxcnfcfi where cfiprosep=" + sqlText(cPRO) + " and cfidessep=" + sqlText(cDES) + " and cfiembsep=" + sqlText(cEMB));
            		cQTD = MenuActivity.csmobile.mxGetString(dsAux, "cfiqtdsep");
            		cSEP = MenuActivity.csmobile.mxGetString(dsAux, "cfiqtssep");
            	} else {
            		// With a barcode, the row is found in mxsepcfi by any of three barcode columns
            		// in either mode, and all five values come from that row.
            		Cursor dsAux = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi where cfibarsep = " + sqlText(codbar) + " or cfibpcsep = " + sqlText(codbar) + " or cfibafsep = " + sqlText(codbar));
            		cDES = MenuActivity.csmobile.mxGetString(dsAux, "cfidessep");
            		cPRO = MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep");
            		cEMB = MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep");
            		cQTD = MenuActivity.csmobile.mxGetString(dsAux, "cfiqtdsep");
            		cSEP = MenuActivity.csmobile.mxGetString(dsAux, "cfiqtssep");
            	}

            	Intent iSepItem = new Intent(cContext, SeparaItemActivity.class);
            	iSepItem.putExtra("PROITE", cPRO);
            	iSepItem.putExtra("DESITE", cDES);
            	iSepItem.putExtra("EMBITE", cEMB);
            	iSepItem.putExtra("QTDSEP", cQTD);
            	iSepItem.putExtra("QTSSEP", cSEP);
            	iSepItem.putExtra("CODPED", cCodPed);
            	iSepItem.putExtra("CODBAR", codbar);

        		// Uses request 99, so onActivityResult reloads the list from the local table when
        		// the item screen returns.
        		startActivityForResult(iSepItem, 99);
            }
    	}
    }
}
