/*
 * Records how much of one product line an operator has collected or checked. "Coletar" mode in
 * MenuActivity.cAcao works on local mxsepcfi rows, and any other mode works on mxcnfcfi rows for
 * an order. onCreate identifies the item from intent extras, or from a scanned barcode through
 * Separar, and loads its row into dsSEP. Typed quantities confirmed with OK, barcode field actions
 * and QR scans arriving in onActivityResult all lead to one of two writers: Separar or GravaSep,
 * then GravaSeparacao, in collect mode, or Conferencia then GravaCnf in check mode. Each writer
 * updates the JDBC-backed MenuActivity.service first and the local Cursor store
 * MenuActivity.csmobile after. oPRO, oDES and oEMB key every query and must be set before any task
 * starts, and lQrCode records whether the current entry came from a QR scan.
 */
package separacao.main;

import static separacao.main.Confirma_Os_Coleta.sqlTexto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.sql.ResultSet;

public class SeparaItemActivity extends Activity {

    /**
     * cCodPed is the order code used by the check-mode queries; oQTD and oSEP hold the sold and
     * already-recorded quantities as text for labels and arithmetic; cIND is "S" or "N", copied
     * from lIndisponivel just before a collect write.
     */
    String cCodPed, oQTD, oSEP, cCodigoBarra, cIND;
    /**
     * Quantity for a reading: first the QTSSEP int extra, then the value copied from
     * MenuActivity.nQtdQrCodeAux in ProcessaLeitura.
     */
    int nQtdQrCode;

    TextView lbDES, lbPRO, lbQTS, lbQTD;
    EditText edCodeBar, edSEP;
    Button btLimpar, btQrCode, btQrCodeReset, btAdd, btSub, btOK, btTotal;
    /**
     * oPRO, oDES and oEMB together select the item's rows in every table query below; cSqlItem
     * holds a template whose placeholders are replaced in onCreate.
     */
    String oPRO, oDES, oEMB, cImg="", cSqlItem="";
    /**
     * Copied from ListaOS.cItemSel; it is parsed with Integer.valueOf in ProcessaLeitura and
     * concatenated as the cficodbse value in limpaSeparacao.
     */
    String cNumLote;
    ImageView imItem;
    /**
     * Item row queried once in onCreate with cSqlItem; later reads of cfiqtssep, cficansep and
     * cficnfsep come from this same cursor and are not re-queried after writes in this class.
     */
    Cursor dsSEP;
    /**
     * Set only by the answers to the cbInd dialog; it stays at its last answer for the rest of the
     * activity.
     */
    boolean lIndisponivel;
    /**
     * True only while a QR scan is in progress: set by the QR button before the scanner starts,
     * and cleared by the barcode field action and by both OK handlers.
     */
    boolean lQrCode;

    /**
     * Decimal places for quantities, read from cfindqemb; it is spliced into format patterns, so 2
     * yields "%.2f" and zero shows as "0.00".
     */
    int nQtdDec=0;

    Button cbInd;

    DrawerLayout mDrawerLayout;

    /**
     * Once set, the cancellation alert in sepVerificaStatusEntrega is not shown again for this
     * activity instance.
     */
    boolean lMsgCance; // indica se ja foi mensagem de cancelamento...

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Handles the scanner result only when lQrCode is set. The content must look like
     * "code/quantity": for "7891234/6", cCodBar is "7891234" and cQtdBar is "6". Anything past the
     * second slash is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if(lQrCode) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // A result with no slash is dropped without any message.
                if (contents.split("/").length < 2)
                    return;
                String cCodBar = contents.split("/")[0];
                String cQtdBar = contents.split("/")[1];
                Toast.makeText(getApplicationContext(), contents, Toast.LENGTH_LONG).show();

                // Searches the table of the current mode for the scanned code;
                // DatabaseUtils.sqlEscapeString adds the surrounding quotes, so none appear in the
                // literal.
                Cursor dtAUX;
                if (MenuActivity.cAcao.equals("Coletar"))
                    dtAUX = MenuActivity.csmobile.executeQuery("select cfiprosep from mxsepcfi where cfibarsep = " + DatabaseUtils.sqlEscapeString(cCodBar) + " limit 1");
                else
                    dtAUX = MenuActivity.csmobile.executeQuery("select cfiprosep from mxcnfcfi where cfibarsep = " + DatabaseUtils.sqlEscapeString(cCodBar) + " limit 1");

                // An unknown code is ignored silently.
                if (dtAUX.getCount() <= 0)
                    return;

                // The scanned code must belong to the product already on screen; otherwise the
                // operator gets an alert and nothing is recorded.
                if (!oPRO.equals(dtAUX.getString(0))) {
                    mxAlert oAlert = new mxAlert(this, "Leitura não corresponde a este produto.");
                    oAlert.setButtonNo("OK");
                    oAlert.Show();
                    return;
                }

                // The code goes into the barcode field because the collect path reads edCodeBar's
                // text again when sepVerificaStatusEntrega finishes.
                edCodeBar.setText(cCodBar);
                // The quantity is passed through a static on MenuActivity; Integer.valueOf throws
                // NumberFormatException for a non-integer such as "6.5".
                MenuActivity.nQtdQrCodeAux = Integer.valueOf(cQtdBar);
                ProcessaLeitura();

            }
        }

    }

    /**
     * In collect mode a reading first goes through sepVerificaStatusEntrega, whose onPostExecute
     * decides whether to call Separar. Separar uses the quantity only when lQrCode is true, so on
     * the barcode field path the stale static value is ignored and the barcode's own unit count
     * applies. In check mode the reading goes straight to Conferencia.
     */
    private void ProcessaLeitura() {

        if(MenuActivity.cAcao.equals("Coletar")) {

            nQtdQrCode = MenuActivity.nQtdQrCodeAux;

            sepVerificaStatusEntrega oAux = new sepVerificaStatusEntrega();
            oAux.cContext = this;
            oAux.nQtdLeitura = nQtdQrCode;
            // cNumLote must be numeric here, or Integer.valueOf throws before the task starts.
            oAux.execute(Integer.valueOf(cNumLote));

        } else {

            Conferencia();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Permits every operation on the UI thread so that the blocking database calls this
        // activity makes there, such as the jdbcExecQuery below and the queries inside click
        // handlers, are not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.separaitem);
        // Keeps the display on during scanning.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts each activity instance with the cancellation alert still unshown.
        lMsgCance = false;

        // Bundle.getInt returns 0 when QTSSEP is absent or stored under another type; the same key
        // is read again with getString further down.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            cCodigoBarra = bundle.getString("CODBAR");
            nQtdQrCode = bundle.getInt("QTSSEP");
        }

        // The background colour shows the mode: dark blue for collect, dark red for check.
        LinearLayout frmConfItem = findViewById(R.id.frmColetaItem);
        if(MenuActivity.cAcao.equals("Coletar"))
            frmConfItem.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
        else
            frmConfItem.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));

        edCodeBar = findViewById(R.id.edCodigoBarrasItem);
        lbPRO = findViewById(R.id.separaitemPRO);
        lbDES = findViewById(R.id.separaitemDES);
        lbQTD = findViewById(R.id.separaitemQTD);
        edSEP = findViewById(R.id.separaitemSEP);
        lbQTS = findViewById(R.id.separaitemQTS);
        btOK = findViewById(R.id.separaitemOK);
        btAdd = findViewById(R.id.separaitemAdd);
        btSub = findViewById(R.id.separaitemSub);
        btLimpar = findViewById(R.id.separaitemLimpar);
        btTotal = findViewById(R.id.separaitemTotal);
        cbInd = findViewById(R.id.separaitemCbIndisponivel);

        btQrCode = findViewById(R.id.separaitemQrCode);
        btQrCodeReset = findViewById(R.id.separaitemQrCodeReset);

        // The lot code comes from the list screen's static selection, not from the intent.
        cNumLote = ListaOS.cItemSel;

        TextView lbNOMUSU = findViewById(R.id.separaItemUSU);
        lbNOMUSU.setText("Olá " + MenuActivity.cNomRep);

        // The toggle's drawer callbacks only call the superclass; the menu icon opens the drawer
        // from the left.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.burger_menu,R.string.drawer_open, R.string.drawer_close) {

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
        ImageView btMenu = findViewById(R.id.separaItemMenu);

        MenuActivity.setNomeSistema(this);

        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // cfitipcfg sets the entry style. "M" shows the +/- buttons and the quantity field and
        // focuses it. "L" hides them and focuses the barcode field with the soft keyboard hidden.
        // Any other value focuses the barcode field the same way but leaves the quantity controls
        // as laid out.
        if(MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")){
            btAdd.setVisibility(View.VISIBLE);
            btSub.setVisibility(View.VISIBLE);
            edSEP.setVisibility(View.VISIBLE);
            edSEP.requestFocus();
        }
        else
        if(MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("L")){
            btAdd.setVisibility(View.INVISIBLE);
            btSub.setVisibility(View.INVISIBLE);
            edSEP.setVisibility(View.INVISIBLE);

            edCodeBar.requestFocus();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            edCodeBar.requestFocus();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // A collect screen opened with a barcode identifies the item through Separar, which fills
        // oPRO, oQTD and oSEP itself. If Separar found no matching row, oPRO stays null and the
        // rest of onCreate, including all listener wiring, is skipped.
        if (MenuActivity.cAcao.equals("Coletar") && !cCodigoBarra.trim().equals("")) {
            Separar(cCodigoBarra, nQtdQrCode);

            if (oPRO == null) {
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                return;
            }

        } else {

            // Otherwise the item's identity and quantities come from the extras supplied by the
            // calling screen.
            cCodPed = bundle.getString("CODPED");
            oDES = bundle.getString("DESITE");
            oPRO = bundle.getString("PROITE");

            oEMB = bundle.getString("EMBITE");;
            if (MenuActivity.cAcao.equals("Coletar")) {
                // Slashes are stripped so the values parse as numbers later; for example "/12"
                // becomes "12".
                oQTD = bundle.getString("QTDSEP").replace("/", "");
                oSEP = bundle.getString("QTSSEP").replace("/", "");

                lbQTS.setText("Separado: " + oSEP);
            } else {
                oQTD = bundle.getString("QTDSEP").replace("/", "");
                oSEP = bundle.getString("QTSSEP").replace("/", "");
            }
        }

        // Reads the decimal count for the product's packaging through the JDBC service and seeds
        // edSEP with a zero in that precision, e.g. "0.000" for 3. String.format follows the
        // default locale, so a comma decimal separator is turned into a dot for Double.valueOf.
        ResultSet dsEMB = MenuActivity.service.jdbcExecQuery("select cfindqemb from mxembcfi where cficodemb = (select cfiemblis from mxliscfi where cficodlis = '" + oPRO.toString() + "')");
        if(dsEMB!=null) {
            nQtdDec = Integer.valueOf(MenuActivity.service.jdbcGetString(dsEMB, "cfindqemb"));
            edSEP.setText(String.format("%." + String.valueOf(nQtdDec) + "f", 0.0d).replace(",", "."));
            edSEP.selectAll();
        }

        // In manual collect mode the label shows the previously recorded amount before anything is
        // typed.
        if(MenuActivity.cAcao.equals("Coletar") && (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")))
            lbQTS.setText("Separado: " + oSEP);

        // monta sql dos itens...
        if(MenuActivity.cAcao.equals("Coletar"))
            cSqlItem = "select cfiqtssep, cficansep from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' limit 1";
        else {
            // The check template also filters by order; its <ped> marker is filled at once,
            // because the shared substitutions that follow handle only product, description and
            // packaging.
            cSqlItem = "select cfiqtssep, cfiqtdsep, cficnfsep from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' limit 1".replace("<ped>", cCodPed);
        }

        // In reading-only mode no OK button is shown, because each reading records itself.
        if(MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("L")) btOK.setVisibility(View.GONE);

        // The values go inside single quotes in the template, so each one passes through sqlTexto
        // first.
        cSqlItem = cSqlItem.replace("<pro>", sqlTexto(oPRO));
        cSqlItem = cSqlItem.replace("<des>", sqlTexto(oDES));
        cSqlItem = cSqlItem.replace("<emb>", sqlTexto(oEMB));

        dsSEP = MenuActivity.csmobile.executeQuery(cSqlItem);

        // Html.fromHtml lets markup inside the description render instead of showing as text.
        lbDES.setText(Html.fromHtml(oDES + " - " + oEMB));
        lbPRO.setText(oPRO);

        imItem = findViewById(R.id.separaItemImg);
        MenuActivity.MakeImg(this, imItem, oPRO);

        // Collect mode shows the sold amount from the extras. Check mode shows the row's
        // cfiqtdsep, plus separated and checked amounts on two lines, with each number formatted
        // to nQtdDec places.
        if(MenuActivity.cAcao.equals("Coletar"))
            lbQTD.setText(Html.fromHtml("Vendido: " + oQTD));
        else {
            lbQTD.setText(Html.fromHtml("Vendido: " + String.format("%." + String.valueOf(nQtdDec) + "f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtdsep")).replace(",",".")));
            lbQTS.setText(Html.fromHtml("Separado  : " + String.format("%." + String.valueOf(nQtdDec) + "f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")).replace(",",".") + "<br>Conferido : " + String.format("%." + String.valueOf(nQtdDec) + "f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cficnfsep")).replace(",",".")));
        }

        // Only densities of exactly 1 or 1.5, or above 2, change text sizes; 2 and values in
        // between keep the layout sizes.
        if(MenuActivity.density == 1f){
            lbDES.setTextSize(24f);
            lbPRO.setTextSize(22f);
        } else
        if(MenuActivity.density == 1.5f){
            lbDES.setTextSize(14f);
            lbPRO.setTextSize(14f);
        } else
        if(MenuActivity.density > 2){
            lbDES.setTextSize(14f);
            lbPRO.setTextSize(12f);
            lbQTS.setTextSize(16f);
            lbQTD.setTextSize(16f);
            btQrCode.setTextSize(12f);
            btTotal.setTextSize(12f);
            btLimpar.setTextSize(12f);
        }

        // Asks whether the item is unavailable. The answer is stored in lIndisponivel and only
        // used on the next write; the drawer is closed either way.
        cbInd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mxAlert oDlg = new mxAlert(SeparaItemActivity.this,"Este item está indisponível ?");
                oDlg.setButtonNo2("Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lIndisponivel = false;
                        mDrawerLayout.closeDrawers();
                    }
                });
                oDlg.setButtonYes("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lIndisponivel = true;
                        mDrawerLayout.closeDrawers();
                    }
                });

                oDlg.Show();
            }
        });

        // Any editor action on the barcode field counts as a typed or wedge reading. Returning
        // false leaves the default handling of the action in place.
        edCodeBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                lQrCode = false;
                ProcessaLeitura();
                return false;
            }
        });

        // Watches the quantity field to limit its decimals and to preview the resulting total.
        edSEP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drops the last character while the fraction has more than nQtdDec digits. With
                // nQtdDec 2, "1.234" becomes "1.23". With nQtdDec 0, "1.5" becomes "1.", and that
                // stays, because split drops the empty trailing piece. setText runs the watcher
                // again until the text fits.
                String cAux = edSEP.getText().toString().trim();
                if(cAux.contains(".")) {
                    if(cAux.split("\\.").length > 1) {
                        if (cAux.split("\\.")[1].length() > nQtdDec) {
                            edSEP.setText(cAux.substring(0, cAux.length() - 1));
                            edSEP.setSelection(edSEP.getText().length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Previews the running total. In collect mode it is oSEP plus the typed value:
                // oSEP "4" and typed "2.5" with nQtdDec 1 show "Separado: 6.5". A field holding
                // only "." makes Double.valueOf throw.
                if(!edSEP.getText().toString().trim().equals("")) {
                    if (MenuActivity.cAcao.equals("Coletar")) {
                        double nQtdCol = Double.valueOf(oSEP);
                        double nQtdAux = Double.valueOf(edSEP.getText().toString()) + nQtdCol;
                        lbQTS.setText("Separado: " + String.format("%." + String.valueOf(nQtdDec) + "f", nQtdAux).replace(",", "."));
                    } else {
                        // Check mode sums what was already checked for this item in the order held
                        // by Consulta_Pedido.cCodPed, adds the typed value, and redraws both label
                        // lines.
                        Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cficnfsep) as conferido from mxcnfcfi"
                                +" where cfiprosep = '" + sqlTexto(oPRO) + "'"
                                +" and cfidessep = '" + sqlTexto(oDES) + "'"
                                +" and cfiembsep = '" + sqlTexto(oEMB) + "'"
                                +" and cfipedsep = " + Consulta_Pedido.cCodPed);

                        double nQtdAux = MenuActivity.csmobile.mxGetDouble(dsTotal, "conferido")+ Double.valueOf(edSEP.getText().toString());
                        lbQTS.setText(Html.fromHtml("Separado  : " + String.format("%." + String.valueOf(nQtdDec) + "f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")).replace(",",".") + "<br>Conferido : " + String.format("%." + String.valueOf(nQtdDec) + "f", nQtdAux).replace(",",".")));
                    }

                }
            }
        });

        // The keyboard's Done action submits through the same OK handler.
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


        // Manual mode has no QR button. Other modes show it and label the reset button for the
        // current mode.
        if(MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")) {

            btQrCode.setVisibility(View.GONE);

        } else {

            btQrCode.setVisibility(View.VISIBLE);

            if (MenuActivity.cAcao.equals("Coletar"))
                btQrCodeReset.setText("Recomeçar coleta");
            else
                btQrCodeReset.setText("Recomeçar conferência");

            // lQrCode must be set before the scan starts, because onActivityResult ignores results
            // while it is false. The scanner accepts QR codes only and plays no beep.
            btQrCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lQrCode = true;

                    IntentIntegrator scanner = new IntentIntegrator(SeparaItemActivity.this);
                    scanner.setDesiredBarcodeFormats("QR_CODE");
                    scanner.setBeepEnabled(false);
                    scanner.initiateScan();

                }
            });

        }

        // After confirmation, collect mode starts limpaSeparacao and check mode starts
        // ReiniciaCnf; the drawer is closed on either answer.
        btQrCodeReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mxAlert oAlert;
                if(MenuActivity.cAcao.equals("Coletar"))
                    oAlert = new mxAlert(SeparaItemActivity.this, "Deseja reiniciar a separação deste produto ?");
                else
                    oAlert = new mxAlert(SeparaItemActivity.this, "Deseja reiniciar a conferência deste produto ?");

                oAlert.setButtonNo2("Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDrawerLayout.closeDrawers();
                    }
                });
                oAlert.setButtonYes("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(MenuActivity.cAcao.equals("Coletar"))
                            new limpaSeparacao().execute();
                        else
                            new ReiniciaCnf().execute();

                        mDrawerLayout.closeDrawers();

                    }
                });
                oAlert.Show();


            }
        });

        // PARTE DO CODIGO PARA O CLIQUE NO BOTÃO OK, VARIA DE ACORDO COM A ACAO (coletar / Confirmar)
        if(MenuActivity.cAcao.equals("Coletar")) {

            double nQtdCan = MenuActivity.csmobile.mxGetDouble(dsSEP, "cficansep");
            double nQtdAux;
            if(oSEP.trim().replace("/", "").equals("") || oSEP.replace("/", "").equals("0"))
                nQtdAux = Double.valueOf(oQTD)-nQtdCan;
            else
                nQtdAux = Double.valueOf(oQTD) - nQtdCan - Double.valueOf(oSEP.replace("/",""));

            // Collect OK handler. An empty field does nothing; otherwise the typed amount is
            // checked against the sold amount, then recorded.
            btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lQrCode = false;

                    if (edSEP.getText().toString().trim().equals("")) return;

                    if (lIndisponivel)
                        cIND = "S";
                    else
                        cIND = "N";

                    if(!lQrCode) {

                        // Sums quantities over every mxsepcfi row of the item. The typed value
                        // plus the stored separado is then compared with the number parsed from
                        // the "Vendido:" label. For example, sold 10, separado 8 and typed 3 send
                        // 11 and 10 to ValidQtdSep.
                        Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado, sum(cficansep) as cancelado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'"
                                .replace("<pro>", sqlTexto(oPRO))
                                .replace("<des>", sqlTexto(oDES))
                                .replace("<emb>", sqlTexto(oEMB)));

                        double nQtdAux = Double.valueOf(edSEP.getText().toString()) + MenuActivity.csmobile.mxGetDouble(dsTotal, "separado");

                        // The parse needs lbQTD to hold exactly "Vendido: <number>"; in collect
                        // mode the label is set that way in onCreate or by Separar.
                        if (!MenuActivity.ValidQtdSep(nQtdAux, Double.valueOf(lbQTD.getText().toString().replace("Vendido:", "").trim()))) {

                            mxAlert oAlert = new mxAlert(SeparaItemActivity.this, "Quantidade acima do solicitado.");
                            oAlert.setButtonNo("Cancelar");
                            // When ValidQtdSep rejects the amount, the operator may only cancel,
                            // unless cfisqmcfg is "S", which adds a Confirm button that records
                            // the amount anyway.
                            if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfisqmcfg").equals("S")) {
                                oAlert.setButtonYes("Confirmar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        GravaSep(Double.valueOf(edSEP.getText().toString()));
                                    }
                                });
                            }
                            oAlert.Show();
                        } else
                            GravaSep(Double.valueOf(edSEP.getText().toString()));

                    } else { // via leitura qr code

                        double nQtd = Double.valueOf(lbQTS.getText().toString().replace("Separado:","").trim());

                        if(cIND.equals("S") && nQtd == 0 || cIND.equals("N"))
                            GravaSep(0);

                    }
                }
            });

        } else {

            // Check mode offers the unavailable toggle.
            cbInd.setVisibility(View.VISIBLE);

            btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lQrCode = false;

                    // Check OK handler: the conferido sum covers every mxcnfcfi row for the item,
                    // with no order filter. That sum plus the typed amount goes through the same
                    // ValidQtdSep and cfisqmcfg rules before Conferencia runs.
                    Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cficnfsep) as conferido, sum(cficansep) as cancelado from mxcnfcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'"
                            .replace("<pro>", sqlTexto(oPRO))
                            .replace("<des>", sqlTexto(oDES))
                            .replace("<emb>", sqlTexto(oEMB))
                    );

                    double nQtdAux = Double.valueOf(edSEP.getText().toString()) + MenuActivity.csmobile.mxGetDouble(dsTotal, "conferido");
                    if (!MenuActivity.ValidQtdSep(nQtdAux, Double.valueOf(lbQTD.getText().toString().replace("Vendido:", "").trim()))) {
                        mxAlert oAlert = new mxAlert(SeparaItemActivity.this, "Quantidade acima do solicitado.");
                        oAlert.setButtonNo("Cancelar");
                        if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfisqmcfg").equals("S")) {
                            oAlert.setButtonYes("Confirmar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Conferencia();
                                }
                            });
                        }
                        oAlert.Show();
                    } else
                        Conferencia();

                }
            });

        }
        // ######################################################

        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds one whole unit to the current value.
                edAdd(1);
            }
        });

        btSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subtracting is blocked when the field is empty or its value is not above zero.
                if (!edSEP.getText().toString().trim().equals("") && Double.valueOf(edSEP.getText().toString()) > 0)
                    edAdd(-1);
            }
        });

        btLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the field to zero in the item's precision and selects it, so the next
                // keystroke replaces it.
                edSEP.setText(String.format("%."+String.valueOf(nQtdDec)+"f", 0.0d).replace(",","."));
                edSEP.selectAll();
            }
        });

        // Fills in the amount that remains. In collect mode that is sold minus oSEP: sold 10, oSEP
        // "4" and nQtdDec 2 give "6.00". In check mode it is the separated figure minus oSEP.
        // Html.fromHtml turns "<br>" into a newline, so the first line holds the separated value.
        btTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MenuActivity.cAcao.equals("Coletar")) {
                    double nQtdVen = Double.valueOf(lbQTD.getText().toString().replace("Vendido", "").replace(":", "").trim());
                    double nQtdCol = Double.valueOf(oSEP);
                    edSEP.setText(String.format("%." + String.valueOf(nQtdDec) + "f", (nQtdVen - nQtdCol)).replace(",", "."));
                } else {
                    double nQtdCol = Double.valueOf(lbQTS.getText().toString().split("\n")[0].replace("Separado","").replace(":","").trim());
                    double nQtdCnf = Double.valueOf(oSEP);
                    edSEP.setText(String.format("%." + String.valueOf(nQtdDec) + "f", (nQtdCol - nQtdCnf)).replace(",", "."));
                }
                edSEP.selectAll();
            }
        });

        edSEP.selectAll();

    }

    /**
     * Adds the step to the parsed value and reformats it: "1.50" + 1 with nQtdDec 2 gives "2.50".
     * An empty field is left alone.
     */
    private void edAdd(int nQtdAdd){
        if(!edSEP.getText().toString().equals("")) {
            edSEP.setText(String.format("%." + String.valueOf(nQtdDec) + "f", Double.valueOf(edSEP.getText().toString()) + nQtdAdd).replace(",", "."));
            edSEP.selectAll();
        }
    }

    /**
     * Records a checked quantity. A typed zero counts only when the item is marked unavailable;
     * that case first flags the local mxcnfcfi and mxipecfi rows. A QR reading takes its quantity
     * from MenuActivity.nQtdQrCodeAux and is refused if it exceeds the row's separated cfiqtssep:
     * a reading of 6 against 5 separated plays the error sound and stops. Every accepted path
     * starts GravaCnf.
     */
    private void Conferencia(){

        if(edSEP.getText().toString().trim().equals("")) return;

        // This local cIND is separate from the field used by the collect path.
        String cIND;
        if (lIndisponivel)
            cIND = "S";
        else
            cIND = "N";

       // A typed zero for an available item is ignored without a message.
       if(!lQrCode && Double.valueOf(edSEP.getText().toString().trim()) == 0 && cIND.equals("N")) return;

        double nQtdConf;

        if (!lQrCode) {

            nQtdConf = Double.valueOf(edSEP.getText().toString());
            if(nQtdConf == 0 && cIND.equals("S")) {
                MenuActivity.csmobile.executeSQL("update mxcnfcfi set cfiindsep = 'S', exibir = 1, cfiqtcsep = 0, cfidatsep = '' where cfiprosep = '" + sqlTexto(oPRO) + "' and cfidessep = '" + sqlTexto(oDES) + "' and cfiembsep = '" + sqlTexto(oEMB) + "' and cfipedsep = " + cCodPed);
                MenuActivity.csmobile.executeSQL("update mxipecfi set cfiindipe = 'S' where cfiproipe = '" + sqlTexto(oPRO) + "' and cfidesipe = '" + sqlTexto(oDES) + "' and cfiembipe = '" + sqlTexto(oEMB) + "'");
            }

        } else {

            if(lQrCode)
                nQtdConf = MenuActivity.nQtdQrCodeAux;
            else
                nQtdConf = Double.valueOf(edSEP.getText().toString());

            if(nQtdConf == 0 && cIND.equals("S")) {
                MenuActivity.csmobile.executeSQL("update mxcnfcfi set cfiindsep = 'S', exibir = 1, cfiqtcsep = 0, cfidatsep = '' where cfiprosep = '" + sqlTexto(oPRO) + "' and cfidessep = '" + sqlTexto(oDES) + "' and cfiembsep = '" + sqlTexto(oEMB) + "' and cfipedsep = " + cCodPed);
                MenuActivity.csmobile.executeSQL("update mxipecfi set cfiindipe = 'S' where cfiproipe = '" + sqlTexto(oPRO) + "' and cfidesipe = '" + sqlTexto(oDES) + "' and cfiembipe = '" + sqlTexto(oEMB) + "'");
            } else {
                double nQtd;
                nQtd = MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep");
                if(nQtdConf > nQtd) {
                    mxAlert oAlert = new mxAlert(this, "Quantidade acima do separado.");
                    oAlert.Show();
                    MenuActivity.TocaSom(this, R.raw.error);
                    return;
                }
            }
        }

        // The quantity is sent as String.valueOf(double), e.g. "3.0", and substituted directly
        // into GravaCnf's SQL.
        GravaCnf oGravaCnf = new GravaCnf();
        oGravaCnf.cCnf = String.valueOf(nQtdConf);
        oGravaCnf.cIndAux = cIND;
        oGravaCnf.execute();

    }

    /**
     * The zero test reads edSEP rather than the argument. A zero for an available item clears this
     * item's whole separation through limpaSeparacao. Anything else records nQtdSep, using the
     * field cIND that the OK handler set just before.
     */
    private void GravaSep(double nQtdSep){

        if(Double.valueOf(edSEP.getText().toString().trim()) == 0 && cIND.equals("N")) {

            new limpaSeparacao().execute();

        } else {

            GravaSeparacao atGravaSeparacao = new GravaSeparacao();
            atGravaSeparacao.cPro = oPRO;
            atGravaSeparacao.cDes = oDES;
            atGravaSeparacao.cEmb = oEMB;
            atGravaSeparacao.nQts = nQtdSep;
            atGravaSeparacao.cInd = cIND;

            atGravaSeparacao.execute();

        }
    }

    private String ProcuraTintometrico(String cCodigoBar){

        return "";

    }

    /**
     * Handles one collect reading by barcode. It finds rows whose main, box or pack code matches
     * and picks the unit count for the matched code, or the QR quantity. It then looks for an open
     * row (cfiqtssep < cfiqtdsep) and records against rows of that product, description and
     * packaging, or alerts that the item is complete. The labels and oPRO, oDES, oEMB, oQTD and
     * oSEP are left describing the item read.
     */
    public void Separar(String cCodBar, double nQuantidade) {

        double nQtd=1d;

        String cBarSql = DatabaseUtils.sqlEscapeString(cCodBar);

        // The escaped code replaces all three <bar> markers, so a match on any of the three
        // columns counts.
        Cursor dsAux = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cfibarsep = <bar> or cfibafsep = <bar> or cfibpcsep = <bar>".replace("<bar>", cBarSql));
        if (dsAux.getCount() <= 0){
            edCodeBar.setText("");
            return;
        }

        // The default is 1 unit. A match on cfibafsep uses cfipctsep, and a match on cfibpcsep
        // uses cfiqpcsep; the latter wins if both match. A QR reading overrides both.
        if(cCodBar.equals(MenuActivity.csmobile.mxGetString(dsAux, "cfibafsep")))
            nQtd = MenuActivity.csmobile.mxGetDouble(dsAux, "cfipctsep");

        if(cCodBar.equals(MenuActivity.csmobile.mxGetString(dsAux, "cfibpcsep")))
            nQtd = MenuActivity.csmobile.mxGetDouble(dsAux, "cfiqpcsep");

        if(lQrCode)
            nQtd = nQuantidade;

        // Only rows with quantity still open can take the reading; limit 1 takes the first such
        // row to learn the product key.
        Cursor cursorAux = MenuActivity.csmobile.executeQuery("select cfiprosep,cfidessep,cfiembsep   from mxsepcfi  where cfiqtssep < cfiqtdsep    and (cfibarsep = <bar>     or cfibafsep = <bar>     or cfibpcsep = <bar>)".replace("<bar>", cBarSql)+" limit 1");
        if(cursorAux.getCount()<=0){ // não achou item ou já está completo

            // No open row: the totals over every row for the code are shown with an alert and the
            // error sound, and nothing is written.
            Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfibarsep = <bar> or cfibafsep = <bar> or cfibpcsep = <bar>".replace("<bar>", cBarSql));

            oPRO = MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep");
            oDES = MenuActivity.csmobile.mxGetString(dsAux, "cfidessep");
            oEMB = MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep");

            oQTD = MenuActivity.csmobile.mxGetString(dsTotal, "total");
            oSEP = MenuActivity.csmobile.mxGetString(dsTotal, "separado");

            lbDES.setText(oDES + " - " + oEMB);
            lbPRO.setText(oPRO);
            lbQTD.setText("Vendido: " + oQTD);
            lbQTS.setText("Separado: " + oSEP);

            mxAlert oAlert = new mxAlert(this, "Este item já foi coletado na sua totalidade.");
            oAlert.Show();
            MenuActivity.TocaSom(this, R.raw.error);

        } else {

            // onCreate can call this before it assigns imItem, so the view is looked up here.
            if(imItem==null)
                imItem = findViewById(R.id.separaItemImg);

            MenuActivity.MakeImg(this, imItem, MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep"));

            String cProAux = sqlTexto(MenuActivity.csmobile.mxGetString(cursorAux, "cfiprosep"));
            String cDesAux = sqlTexto(MenuActivity.csmobile.mxGetString(cursorAux, "cfidessep"));
            String cEmbAux = sqlTexto(MenuActivity.csmobile.mxGetString(cursorAux, "cfiembsep"));

            // Rows with a blank cficorsep are preferred; rows with a non-blank value are tried
            // only when none of the blank ones is open.
            Cursor dsGravar = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProAux).replace("<des>", cDesAux).replace("<emb>", cEmbAux));
            Cursor dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProAux).replace("<des>", cDesAux).replace("<emb>", cEmbAux));
            if(dsGravar.getCount()<=0) {

                dsGravar = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProAux).replace("<des>", cDesAux).replace("<emb>", cEmbAux));
                dsTotal = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProAux).replace("<des>", cDesAux).replace("<emb>", cEmbAux));

            }
            if(dsGravar.getCount()>0) {

                dsGravar.moveToFirst();
                dsTotal.moveToFirst();

                oPRO = MenuActivity.csmobile.mxGetString(dsGravar, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(dsGravar, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(dsGravar, "cfiembsep");

                Cursor dsTotal1 = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado, sum(cficansep) as cancelado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProAux).replace("<des>", sqlTexto(oDES)).replace("<emb>", sqlTexto(oEMB)));
                // The sold amount excludes cancellations and becomes text such as "8.0"; oSEP is
                // set to this reading's quantity, not to the stored total.
                oQTD = String.valueOf(MenuActivity.csmobile.mxGetDouble(dsTotal1, "total") - MenuActivity.csmobile.mxGetDouble(dsTotal1, "cancelado"));
                oSEP = String.valueOf(nQtd);

                // The label will show the stored separado plus this reading. The limit check
                // compares the reading with total minus cancelled minus separado: total 10,
                // cancelled 2 and separado 5 leave 3, so a reading of 6 goes to ValidQtdSep as 6
                // against 3.
                double nQtdAux = (nQtd + MenuActivity.csmobile.mxGetDouble(dsTotal1, "separado"));
                if (!MenuActivity.ValidQtdSep(nQtd, (MenuActivity.csmobile.mxGetDouble(dsTotal1, "total") - MenuActivity.csmobile.mxGetDouble(dsTotal1, "cancelado")) - MenuActivity.csmobile.mxGetDouble(dsTotal1, "separado"))) {

                    mxAlert oAlert = new mxAlert(this, "Quantidade acima do solicitado.");
                    oAlert.setButtonNo("Cancelar");
                    if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfisqmcfg").equals("S"))  {

                        // nQtd is assigned more than once, so the listener captures this
                        // single-assignment copy instead.
                        double nQtdGrv=nQtd;
                        oAlert.setButtonYes("Confirmar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                lbDES.setText(oDES + " - " + oEMB);
                                lbPRO.setText(oPRO);
                                lbQTD.setText("Vendido: " + oQTD);
                                lbQTS.setText("Separado: " + String.valueOf(nQtdAux));

                                GravaSeparacao atGravaSeparacao = new GravaSeparacao();
                                atGravaSeparacao.cPed = MenuActivity.csmobile.mxGetString(dsAux, "cfipedsep");
                                atGravaSeparacao.cPro = oPRO;
                                atGravaSeparacao.cDes = oDES;
                                atGravaSeparacao.cEmb = oEMB;
                                atGravaSeparacao.nQtd = Double.valueOf(oQTD);
                                atGravaSeparacao.nQts = nQtdGrv;
                                atGravaSeparacao.cInd = lIndisponivel ? "S" : "N";
                                atGravaSeparacao.execute();
                            }
                        });
                    }
                    oAlert.Show();
                } else {

                    lbDES.setText(oDES + " - " + oEMB);
                    lbPRO.setText(oPRO);
                    lbQTD.setText("Vendido: " + oQTD);
                    lbQTS.setText("Separado: " + String.valueOf(nQtdAux));

                    GravaSeparacao atGravaSeparacao = new GravaSeparacao();
                    atGravaSeparacao.cPed = MenuActivity.csmobile.mxGetString(dsAux, "cfipedsep");
                    atGravaSeparacao.cPro = oPRO;
                    atGravaSeparacao.cDes = oDES;
                    atGravaSeparacao.cEmb = oEMB;
                    atGravaSeparacao.nQtd = Double.valueOf(oQTD);
                    atGravaSeparacao.nQts = nQtd;
                    atGravaSeparacao.cInd = lIndisponivel ? "S" : "N";
                    atGravaSeparacao.execute();

                }
            } else {

                // Neither set has an open row for the product: the totals are shown with the
                // "already separated" alert and the error sound.
                Cursor dsTotal1 = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", cProAux).replace("<des>", cDesAux).replace("<emb>", cEmbAux));

                oPRO = MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(dsAux, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep");

                oQTD = MenuActivity.csmobile.mxGetString(dsTotal1, "total");
                oSEP = MenuActivity.csmobile.mxGetString(dsTotal1, "separado");

                lbDES.setText(oDES + " - " + oEMB);
                lbPRO.setText(oPRO);
                lbQTD.setText("Vendido: " + oQTD);
                lbQTS.setText("Separado: " + oSEP);

                mxAlert oAlert = new mxAlert(this, "Este item já foi separado na sua totalidade.");
                oAlert.Show();
                MenuActivity.TocaSom(this, R.raw.error);

            }
        }
        // Clears the code so the next reading starts empty; the no-match return near the top
        // clears it as well.
        edCodeBar.setText("");
    }

    /**
     * Runs before every collect reading. In the background it lists the local cfipetsep values and
     * asks the JDBC service for mxipecfi rows of those entries whose mxpetcfi status is 'Cance'.
     * On the UI thread it copies those quantities into local cficansep and decides whether the
     * product on screen still has quantity left to collect before calling Separar.
     */
    public class sepVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {

        public Context cContext;
        public String codbar = "";
        public String cCodPed="";
        public int nQtdLeitura=1;
        public View view;
        ResultSet dsCance;
        ProgressDialog progressDialog;
        boolean lRet;
        int nCodBse;

        @Override
        protected void onPreExecute() {
            // The dialog is shown on cContext, which the caller sets before execute.
            progressDialog = MenuActivity.ShowProgress(cContext, false);
        }

        @Override
        protected Void doInBackground(Object... params) {

            nCodBse = (Integer) params[0];

            Cursor dsPetAux = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
            String cPetAux="";
            dsPetAux.moveToFirst();
            // Builds a comma list that always ends in "0", e.g. "15,22,0", so the IN clause stays
            // valid when mxsepcfi is empty.
            for(int nI=0;nI<=dsPetAux.getCount()-1;nI++) {
                cPetAux += MenuActivity.csmobile.mxGetString(dsPetAux, "cfipetsep") + ",";
                dsPetAux.moveToNext();
            }
            cPetAux += "0";

            // Only the remote query runs off the UI thread; the local updates below happen in
            // onPostExecute.
            dsCance = MenuActivity.service.jdbcExecQuery(
                    "select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi"
                    +" where cfipetipe in (select cficodpet from mxpetcfi"
                    +" where cfistapet = 'Cance'"
                    +" and cficodpet in (" + cPetAux + "))");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog!=null)
                progressDialog.dismiss();

            double nQtdCance=0;
            // Walks the result with the service's cursor helpers and stops at end of data or when
            // a skip fails. Each row adds to nQtdCance and sets cficansep on the local rows for
            // that product and entry.
            if(!MenuActivity.service.jdbcIsEmpty(dsCance)) {
                MenuActivity.service.jdbcTop(dsCance);
                for (;;) {

                    if(MenuActivity.service.jdbcEof(dsCance)) break;

                    nQtdCance += Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
                    MenuActivity.csmobile.executeSQL("update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>", MenuActivity.service.jdbcGetString(dsCance, "cfiproipe")) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));

                    if(!MenuActivity.service.jdbcSkip(dsCance)) break;
                }
            }

            // With no cancellations the item counts as open. Otherwise it is open only while
            // outstanding (qtd - sep) exceeds cancelled for the product code on lbPRO: qtd 10, sep
            // 6 and can 4 give 4 > 4, so it is closed.
            boolean lOpenItem = true;
            if(nQtdCance>0){

                String cPRO = lbPRO.getText().toString();
                Cursor dsProCan = MenuActivity.csmobile.executeQuery("select sum(cficansep) as can, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as sep from mxsepcfi where cfiprosep = '<pro>'".replace("<pro>", cPRO));

                double nQtd = MenuActivity.csmobile.mxGetDouble(dsProCan,"qtd");
                double nSep = MenuActivity.csmobile.mxGetDouble(dsProCan,"sep");
                double nCan = MenuActivity.csmobile.mxGetDouble(dsProCan,"can");

                lOpenItem = nQtd - nSep > nCan;
            }

            // An open item alerts about the cancellation once per activity and then records the
            // reading. A closed item only alerts, and after the first alert it gives no feedback
            // at all.
            if (lOpenItem) { // item ainda em aberto, segue com a leitura...

                if (nQtdCance > 0 && !lMsgCance) {
                    mxAlert oAlert = new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.");
                    oAlert.Show();
                    MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.error);
                    lMsgCance = true;
                }

                Separar(edCodeBar.getText().toString(), nQtdLeitura);

            } else {

                if(!lMsgCance) {
                    mxAlert oAlert = new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.");
                    oAlert.Show();
                    MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.error);
                    lMsgCance = true;
                }

            }
        }
    }

    /**
     * Runs the GravaSeparacao method off the UI thread, then reacts on the UI thread. For a typed
     * entry it plays the confirm sound once the "Separado:" label reaches the sold amount, and
     * always closes the screen. For a QR entry it closes only when that amount is reached or the
     * item is marked unavailable, so further scans can continue.
     */
    public class GravaSeparacao extends AsyncTask<Void, Integer, Void> {

        public String cPed, cPro, cDes, cEmb, cInd;
        public double nQtd, nQts;
        String cErro="";
        ProgressDialog progressDialog;

        @Override
        protected  void  onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(SeparaItemActivity.this, false);
        }

        @Override
        protected  Void doInBackground(Void... unused) {

            // The method returns "<OK>" or the service's error text, and onPostExecute tests for
            // that exact marker.
            cErro = GravaSeparacao(cPro, cDes, cEmb, nQts, cInd);

            return null;
        }

        @Override
        protected  void onPostExecute(Void unused) {
            if(progressDialog!=null) progressDialog.dismiss();

            if(!cErro.equals("<OK>"))
                new mxAlert(SeparaItemActivity.this, cErro).Show();
            else {

                if (!lQrCode) {

                    // Both labels must hold plain "Separado: <n>" and "Vendido: <n>" text; Separar
                    // sets them that way before starting this task.
                    double nSepAux = Double.valueOf(lbQTS.getText().toString().replace("Separado:", "").trim());
                    String cQTD = lbQTD.getText().toString().replace("Vendido:", "").trim();
                    if (nSepAux >= Double.valueOf(cQTD))
                        MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.confirm);

                    SeparaItemActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    SeparaItemActivity.this.finish();

                } else {

                    double nSepAux = Double.valueOf(lbQTS.getText().toString().replace("Separado:","").trim());
                    String cQTD = lbQTD.getText().toString().replace("Vendido:","").trim();

                    if((nSepAux >= Double.valueOf(cQTD)) || (cInd!=null && cInd.equals("S"))) {
                        MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.confirm);

                        SeparaItemActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        SeparaItemActivity.this.finish();
                    }
                }

            }
        }
    }

    /**
     * Records a collect quantity. Every local row of the item gets the flag and today's date. Rows
     * with a null cficansep then receive the quantity. A single row takes all of it. With several
     * rows, each row in cursor order is filled up to its remaining cfiqtdsep - cfiqtssep until the
     * quantity is used: remaining 3 and 5 with 6 to record give 3 and then 3. Any amount beyond
     * the total remaining is not written.
     */
    private String GravaSeparacao(String cPro, String cDes, String cEmb, double nQtdSep, String cInd){

        String cRet="<OK>";
        double nQtd = nQtdSep;
        // This flagging update runs locally before the remote write and is not undone if the
        // remote write fails.
        String cUpd = ("update mxsepcfi set cfiindsep = '" + cInd + "', exibir = 1, cfidatsep = date('now') where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'").replace("<pro>", sqlTexto(cPro)).replace("<des>", sqlTexto(cDes)).replace("<emb>", sqlTexto(cEmb));
        MenuActivity.csmobile.executeSQL(cUpd);

        String cStaIpe;
        // The mxipecfi status written remotely is "SepaP" for an unavailable item and "Digit"
        // otherwise.
        if(cInd!=null && cInd.equals("S"))
            cStaIpe = "SepaP";
        else
            cStaIpe = "Digit";

        Cursor dsGravar = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cficansep is null and  cfiprosep = '" + sqlTexto(cPro) + "'" + " and cfidessep = '" + sqlTexto(cDes) + "'" + " and cfiembsep = '" + sqlTexto(cEmb) + "'");

        String cSqlPgs = "";
        String cSqlLte = "";
        dsGravar.moveToFirst();
        // One row: the remote item row, the remote lot total keyed by cfinoscfg, and the local row
        // all receive the full quantity.
        if(dsGravar.getCount()==1) {

            cSqlPgs += "update mxipecfi set cfistaipe"
                    +" = '" + cStaIpe + "', cfiqtdipe = cfiqtdipe + " + String.valueOf(nQtd)
            +", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8)"
            +" where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")) + ";";

            cSqlPgs += "update mxbsecfi set cfiordbse"
                    + " = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQtd)
                    +" where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";

            cSqlLte += "update mxsepcfi set cfidatsep"
                    + " = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nQtd)
                    +" where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")) + ";";

        } else {

            do{

                double nQtdAux = MenuActivity.csmobile.mxGetDouble(dsGravar, "cfiqtdsep") - MenuActivity.csmobile.mxGetDouble(dsGravar, "cfiqtssep");
                if (nQtdAux > 0) {

                    // This row can absorb what is left, so it takes all of it and the loop ends.
                    if (nQtdAux >= nQtd) {

                        cSqlPgs += "update mxipecfi set cfistaipe"
                                + " = '" + cStaIpe + "', cfiqtdipe = cfiqtdipe + " + String.valueOf(nQtd)
                                + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8)"
                                + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")) + ";";
                        cSqlPgs += "update mxbsecfi set cfiordbse"
                                + " = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQtd)
                                + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
                        cSqlLte += "update mxsepcfi set cfidatsep = current_date"
                                +", cfihorsep = current_time"
                                +", cfiqtssep = cfiqtssep + " + String.valueOf(nQtd)
                                +" where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")) + ";";

                        break;

                    }

                    // This row only takes its remaining amount, which is deducted from the
                    // quantity before the next row is tried.
                    nQtd = nQtd - nQtdAux;

                    cSqlPgs += "update mxipecfi set cfistaipe"
                            + " = '" + cStaIpe + "', cfiqtdipe = cfiqtdipe + " + String.valueOf(nQtdAux)
                            + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8)"
                            + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")) + ";";
                    cSqlPgs += "update mxbsecfi set cfiordbse"
                            + " = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQtdAux)
                            + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
                    cSqlLte += "update mxsepcfi set cfidatsep = current_date"
                            +", cfihorsep = current_time"
                            +", cfiqtssep = cfiqtssep + " + String.valueOf(nQtdAux)
                            +" where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsGravar, "sr_recno")) + ";";

                }

                // proximo registro...
                if(!dsGravar.moveToNext()) break;

            }while(true);
        }

        // With nothing to distribute, nothing is sent and "<OK>" is returned.
        if(!cSqlPgs.trim().equals("")) {

            cRet = MenuActivity.service.jdbcExecSQL(cSqlPgs);
            // Success is taken as the reply containing "OK" in any case. Only then are the local
            // statements replayed, one per ";"-separated piece, so the local store follows the
            // remote one.
            if (cRet.toUpperCase().contains("OK")) {

                for (int i=0;i<=cSqlLte.split(";").length-1;i++) {
                    MenuActivity.csmobile.executeSQL(cSqlLte.split(";")[i]);
                }

            }
        }
        return cRet;
    }

    /**
     * Records a checked quantity. The remote lot and item updates run inside begin and commit,
     * with rollback on failure. After a successful run it mirrors the change into the local
     * mxcnfcfi and mxipecfi rows, pushes the local checked total to the remote lot, and reads the
     * item's checked and separated sums to decide the confirm sound.
     */
    public class GravaCnf extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog;
        /**
         * cCnfBse and cSepBse start at "0" and are only reloaded on success; cIndAux defaults to
         * "N" unless Conferencia passes "S".
         */
        String cCnf = "", cPro = "", cDes = "", cEmb = "", cErro = "", cIndAux = "N", cCnfBse = "0", cSepBse = "0";
        Cursor dsCnfAux;

        @Override
        protected  void  onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(SeparaItemActivity.this, false);
            // The item key is captured on the UI thread before the background work starts.
            cPro = oPRO;
            cDes = oDES;
            cEmb = oEMB;
        }

        @Override
        protected  Void doInBackground(Void... unused) {

            // The entry code comes from the first mxcnfcfi row of the current order, and the lot
            // code comes from the list screen's selection.
            Cursor dsCodPet = MenuActivity.csmobile.executeQuery("select cfipetsep from mxcnfcfi where cfipedsep = " + Consulta_Pedido.cCodPed + " limit 1");
            String cCodBse = ListaOS.cItemSel.trim();
            String cCodPet = MenuActivity.csmobile.mxGetString(dsCodPet, "cfipetsep");

            String cSql = "begin transaction;";

            if(!lQrCode) {

                // An unavailable item has its checked quantity set to the value, and an available
                // one has the value added. A QR check copies the full ordered amount into the
                // checked fields instead.
                if(cIndAux.equals("S"))
                    cSql += "update mxbsecfi set cficonbse = <con>, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cCodBse
                            + ";update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = <cnf> where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
                else
                    cSql += "update mxbsecfi set cficonbse = <con>, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cCodBse
                            + ";update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtcipe + <cnf> where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
                // Only the typed templates contain <cnf>; the QR template needs no quantity.
                cSql = cSql.replace("<cnf>", cCnf);

            } else {

                cSql += "update mxbsecfi set cficonbse = <con>, cfiqtcbse = cfiqtpbse, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cCodBse
                        + ";update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtdipe where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";

            }

            cSql = cSql.replace("<pet>", cCodPet);
            cSql = cSql.replace("<pro>", sqlTexto(cPro));
            cSql = cSql.replace("<des>", sqlTexto(cDes));
            cSql = cSql.replace("<emb>", sqlTexto(cEmb));
            cSql = cSql.replace("<con>", String.valueOf(MenuActivity.nCodRep));

            // The statement batch is sent through jdbcExecSqlAndNotCloseConn; any reply other than
            // "<OK>" leads to a rollback, and cErro keeps that reply for onPostExecute.
            if(!(cErro = MenuActivity.service.jdbcExecSqlAndNotCloseConn(cSql)).equals("<OK>")) {

                MenuActivity.service.jdbcExecSQL("rollback");

            } else {

                // After the commit, cErro holds the commit's reply, which onPostExecute uses to
                // choose between finishing and alerting.
                cErro = MenuActivity.service.jdbcExecSQL("commit");

                // The local mxcnfcfi update follows the same three cases: set with the unavailable
                // flag, add, or copy from cfiqtssep for a QR check.
                if (!lQrCode) {

                    if(cIndAux.equals("S"))
                        cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = <cnf>, cfiindsep='S' where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                    else
                        cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cficnfsep + <cnf> where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";

                } else {
                    cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cfiqtssep where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                }

                cSql = cSql.replace("<ped>", Consulta_Pedido.cCodPed);
                cSql = cSql.replace("<pro>", sqlTexto(cPro));
                cSql = cSql.replace("<des>", sqlTexto(cDes));
                cSql = cSql.replace("<emb>", sqlTexto(cEmb));
                cSql = cSql.replace("<cnf>", cCnf);

                MenuActivity.csmobile.executeSQL(cSql);

                // The local mxipecfi row is matched by product, description and packaging only. A
                // QR check stores the scanned quantity here, while the remote side copied
                // cfiqtdipe.
                if(!lQrCode) {

                    if(cIndAux.equals("S"))
                        cSql = "update mxipecfi set cfiqtcipe = <cnf>, cfiindipe='S' where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                    else
                        cSql = "update mxipecfi set cfiqtcipe = cfiqtcipe + <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";

                } else {
                    cSql = "update mxipecfi set cfiqtcipe = <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                }

                cSql = cSql.replace("<pro>", sqlTexto(cPro));
                cSql = cSql.replace("<des>", sqlTexto(cDes));
                cSql = cSql.replace("<emb>", sqlTexto(cEmb));
                cSql = cSql.replace("<cnf>", cCnf);

                MenuActivity.csmobile.executeSQL(cSql);

                // This sum covers every local mxcnfcfi row, not only this item, and it becomes the
                // lot's remote checked total.
                dsCnfAux = MenuActivity.csmobile.executeQuery("select sum(cficnfsep) as cnf, sum(cfiqtssep) as sep from mxcnfcfi");
                cCnfBse = MenuActivity.csmobile.mxGetString(dsCnfAux, "cnf");
                cSql = "update mxbsecfi set cfiqtcbse = <cnf> where cficodbse = " + cCodBse;
                cSql = cSql.replace("<cnf>", cCnfBse);
                MenuActivity.service.jdbcExecSQL(cSql);

                // The item's own checked and separated sums decide whether onPostExecute plays the
                // confirm sound.
                cSql = "select sum(cficnfsep) as cnf, sum(cfiqtssep) as sep from mxcnfcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
                cSql = cSql.replace("<pro>", sqlTexto(cPro));
                cSql = cSql.replace("<des>", sqlTexto(cDes));
                cSql = cSql.replace("<emb>", sqlTexto(cEmb));

                dsCnfAux = MenuActivity.csmobile.executeQuery(cSql);
                cCnfBse = MenuActivity.csmobile.mxGetString(dsCnfAux, "cnf");
                cSepBse = MenuActivity.csmobile.mxGetString(dsCnfAux, "sep");

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (progressDialog!=null) progressDialog.dismiss();

            // On success the list screen is flagged through Confirma_Os_Coleta.lAlt. The confirm
            // sound plays when checked reaches separated, e.g. "5.0" and "5.0", and the screen
            // closes; any error is shown instead.
            if(cErro.equals("<OK>")) {

                Confirma_Os_Coleta.lAlt = true;

                if(Double.valueOf(cCnfBse) >= Double.valueOf(cSepBse))
                    MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.confirm);

                SeparaItemActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                SeparaItemActivity.this.finish();

            } else
                new mxAlert(SeparaItemActivity.this, cErro).Show();

        }
    }

    /**
     * Clears this item's collection. It subtracts the item's local separated sum from the remote
     * lot total, zeroes the local rows, and resets the remote mxipecfi rows of this lot's entries.
     * It stops at the first failing remote step. On success, onPostExecute shows zero and sets
     * oSEP to "0".
     */
    public class limpaSeparacao extends AsyncTask<Object, Integer, Void> {

        boolean lErro;
        String cErro = "<OK>";

        @Override
        protected void onPreExecute(){

            lErro = false;

        }

        @Override
        protected Void doInBackground(Object... params) {

            String cUpd;

            try {

                Cursor dsSelAux = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as qtd from mxsepcfi where cfiprosep = '" + sqlTexto(oPRO) + "' and cfidessep = '" + sqlTexto(oDES) + "' and cfiembsep = '" + sqlTexto(oEMB) + "'");
                // The sum must be read before the local rows are zeroed below, because it is the
                // amount taken off the remote total.
                if(dsSelAux.getCount()>0)
                    cErro = MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfiqtdbse = cfiqtdbse - " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsSelAux, "qtd")) + " where cficodbse = " + cNumLote);

                if(!cErro.equals("<OK>")) {
                    lErro = true;
                    return null;
                }

                // The local reset happens only after the remote subtraction succeeded, so the
                // remote total is not lowered twice on a retry after that failure.
                cUpd = "update mxsepcfi set cfiindsep = '', cfiqtssep = 0, exibir = 1, cfidatsep = '' where cfiprosep = '" + sqlTexto(oPRO) + "' and cfidessep = '" + sqlTexto(oDES) + "' and cfiembsep = '" + sqlTexto(oEMB) + "'";
                MenuActivity.csmobile.executeSQL(cUpd);

                cUpd = "update mxipecfi set cfiqtdipe = 0, cfidseipe = null, cfihseipe = '' where cfiproipe = '" + sqlTexto(oPRO) + "' and cfidesipe = '" + sqlTexto(oDES) + "' and cfiembipe = '" + sqlTexto(oEMB) + "' and cfipetipe in (select cficodpet from mxpetcfi where cfibsepet = " + cNumLote + ")";
                cErro = MenuActivity.service.jdbcExecSQL(cUpd);
                lErro = !cErro.equals("<OK>");

            } catch (Exception e){

                // Any exception is reported with its message instead of crashing the background
                // thread.
                lErro = true;
                cErro = e.getMessage();

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            if(!lErro) {
                // cfiqtssep is zeroed again on the UI thread before the label and oSEP are reset.
                MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiqtssep=0 where cfiprosep='" + sqlTexto(oPRO) + "' and cfidessep = '" + sqlTexto(oDES) + "' and cfiembsep = '" + sqlTexto(oEMB) + "'");
                lbQTS.setText("Separado: 0");
                oSEP = "0";
            } else
                new mxAlert(SeparaItemActivity.this, cErro).Show();

        }
    }

    /**
     * Clears this item's check for the current order. It subtracts the item's local checked sum
     * from the remote lot total and resets the remote mxipecfi rows for the order's entries in one
     * call. Only after that succeeds does it zero the local mxcnfcfi and mxipecfi fields. It is
     * the check-mode counterpart of limpaSeparacao.
     */
    public class ReiniciaCnf extends AsyncTask<Object, Integer, Void> {

        String cErro = "<OK>";

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected Void doInBackground(Object... params) {

            String cUpd;

            try {

                // The lot code is re-read from the list screen's selection rather than taken from
                // the value copied in onCreate.
                cNumLote = ListaOS.cItemSel.toString();

                Cursor dsSelAux = MenuActivity.csmobile.executeQuery("select sum(cficnfsep) as qtd from mxcnfcfi where cfiprosep = '" + sqlTexto(oPRO) + "' and cfidessep = '" + sqlTexto(oDES) + "' and cfiembsep = '" + sqlTexto(oEMB) + "'"+" and cfipedsep = " + Consulta_Pedido.cCodPed);
                if(dsSelAux.getCount()>0){

                    // Both remote statements go out in one jdbcExecSQL call joined by ";", so they
                    // succeed or fail as one reply.
                    cErro = MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfiqtcbse = cfiqtcbse - " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsSelAux, "qtd")) + " where cficodbse = " + cNumLote
                                                            + ";update mxipecfi set cfiqtcipe = 0, cfidtcipe = null, cfihrcipe = '' where cfiproipe = '" + sqlTexto(oPRO) + "' and cfidesipe = '" + sqlTexto(oDES) + "' and cfiembipe = '" + sqlTexto(oEMB) + "' and cfipetipe in (select cficodpet from mxpetcfi where cfipedpet = " + Consulta_Pedido.cCodPed + ")");

                } else
                    cErro = "Não encontrado";


            } catch (Exception e) {

                cErro = e.getMessage();

            }

            // The local fields are reset in the background thread, and only when the remote reply
            // was "<OK>".
            if(cErro.trim().equals("<OK>")) {

                cUpd = "update mxcnfcfi set cfiindsep = '', cficnfsep = 0, exibir = 1, cfidatsep = '' where cfiprosep = '" + sqlTexto(oPRO) + "' and cfidessep = '" + sqlTexto(oDES) + "' and cfiembsep = '" + sqlTexto(oEMB) + "' and cfipedsep = " + Consulta_Pedido.cCodPed;
                MenuActivity.csmobile.executeSQL(cUpd);

                cUpd = "update mxipecfi set cfiqtcipe = 0 where cfiproipe = '" + sqlTexto(oPRO) + "' and cfidesipe = '" + sqlTexto(oDES) + "' and cfiembipe = '" + sqlTexto(oEMB) + "'";
                MenuActivity.csmobile.executeSQL(cUpd);
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void unused) {

            if(cErro.trim().equals("<OK>")) {

                // The separated figure comes from the dsSEP cursor loaded in onCreate and is
                // printed with String.valueOf, e.g. "5.0", not in nQtdDec precision.
                lbQTS.setText(Html.fromHtml("Separado  : " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")) + "<br>Conferido : 0"));
                oSEP = "0";

            }

        }
    }

}
