/*
 * Main menu screen that also holds static state and helpers shared with other screens. onCreate
 * opens the local database handle csmobile and the remote connection service, reads the
 * configuration cursor dsCFG, and derives static flags from it; onResume then enables or greys the
 * menu buttons from that same cursor, so onCreate must run first. The static helpers read and
 * write through csmobile and service: undoing the latest check, copying and showing product
 * images, building an insert statement, checking separated quantities, showing progress and
 * playing sounds. A self-rescheduling task can poll the server for released orders and raise one
 * notification for each.
 */
package separacao.main;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MenuActivity extends Activity {

    public static boolean lUtilizaPrisma = false;
    /**
     * Remote connection built in onCreate; every static helper that calls it needs MenuActivity to
     * have been created first.
     */
    public static jdbcMaxLib service;
    TextView btSeparar, btConfere;
    TextView btSeparar2, btConfere2;
    /**
     * Holds "Coletar" or "Conferir", set just before ListaOS is opened, to record which kind of
     * menu button started the list.
     */
    public static String cAcao;
    public static int nQtdQrCodeAux = 5;
    public static String cVarSistema = "Versao";
    LinearLayout btSeparar3, btConfere3;
    TextView lbTitulo, lbUser;
    //Conexao p/ busca OS pendente
    private ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Configuration cursor opened once in onCreate and kept open; onResume, VerificaOsPendente and
     * ValidQtdSep read it.
     */
    public static Cursor dsCFG;
    public static mxBD csmobile;
    public static Typeface fontTitulo;
    public static Typeface fontBotoes;
    public static Typeface fontLista;
    public static boolean lConfereQtde = false;
    /**
     * Tolerance multiplier for ValidQtdSep: 1.1 lets the separated amount exceed the requested
     * amount by up to 10% when the configuration allows it.
     */
    public static double nMargemSep = 1.1;
    static ProgressDialog progressDialog;
    public static Integer nCodRep = 0;
    public static String cNomRep = "";
    public static String cNomeSistema = "Separação";
    public static String cVersaoSistema = "1.16";
    public static String cRefSistema = "App_Separa";
    public static boolean lShowCliente = true;


    Runnable runTask;
    ImageView btConfig;
    public static double density;


    /**
     * Adds a new white label with name and version to the given activity's nomeSistema container;
     * each call adds another label.
     */
    public static void setNomeSistema(Activity c) {

        LinearLayout pnNomeSistema = (LinearLayout) c.findViewById(R.id.nomeSistema);
        TextView lbNomeSistema = new TextView(c);
        lbNomeSistema.setText(cNomeSistema + " " + cVersaoSistema);
        lbNomeSistema.setTextColor(Color.WHITE);
        lbNomeSistema.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pnNomeSistema.addView(lbNomeSistema);

    }


    /**
     * Refazer Ultima Conferencia
     */
    public static String RefazerUltimaConferencia() {

        // Stays empty when there is no check to undo or the server does not answer "<OK>";
        // otherwise it becomes the sr_recno of the undone row.
        String cRetorno = "";

        // Allows network calls on the calling thread, because jdbcExecSQL below runs
        // synchronously.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Recuperar último recno e qt.PEt
        Cursor dsCodBse = csmobile.executeQuery("select * from mxcnfcfi " +
                "where cficnfsep > 0 order by cfidatsep, cfihorsep");

        // Rows are sorted by date and then time, so moveToLast lands on the most recent check.
        if (dsCodBse != null && dsCodBse.getCount() > 0) {

            dsCodBse.moveToLast();

            String sr_recno = String.valueOf(csmobile.mxGetInteger(dsCodBse, "sr_recno"));
            String cCodBse = String.valueOf(csmobile.mxGetInteger(dsCodBse, "cfibsepet"));

            // EXECUTA UPD MXIPECFI - retira qtd.separada.
            // Retira tambem a qt.conferida da bse.
            String cSql = "";

            // Both statements go to the server in one call: the first clears the item's checked
            // quantity, the second subtracts the undone quantity from the order total.
            cSql += "update mxipecfi set cfiqtcipe = 0, cfidtcipe = null, cfihrcipe = '' where SR_RECNO = <rec>;";

            cSql += "update mxbsecfi set cfiqtcbse = cfiqtcbse - <qtc> where cficodbse = <bse>;";
            // Placeholders are filled from the cursor; for example cficnfsep 3, cfibsepet 120 and
            // sr_recno 45 give "update mxbsecfi set cfiqtcbse = cfiqtcbse - 3 where cficodbse =
            // 120".
            cSql = cSql.replace("<bse>", cCodBse).replace("<rec>", sr_recno);
            cSql = cSql.replace("<qtc>", csmobile.mxGetString(dsCodBse, "cficnfsep"));

            // The local row is reset only after the server confirms, so a failed remote update
            // leaves the local check in place.
            if (service.jdbcExecSQL(cSql).equals("<OK>")) {

                csmobile.executeSQL("update mxcnfcfi " +
                        "set cficnfsep = 0, cfidatsep = '', cfihorsep = '' " +
                        "where sr_recno = " + sr_recno);

                cRetorno = sr_recno;
            }

        }

        dsCodBse.close();

        return cRetorno;

    }

    //=======================================================================================
    // Recuperar Volumes Confiro
    //=======================================================================================
    public static void getVolumes(Context c, String cCodPed, String cTipOpe) {

        // The result comes back to the caller's onActivityResult with request code 88; c is cast
        // to Activity, so any other Context throws ClassCastException.
        Intent i = new Intent(c, getVolumes.class);

        i.putExtra("ped", cCodPed);
        i.putExtra("tip", cTipOpe);

        ((Activity) c).startActivityForResult(i, 88);


    }

    //=======================================================================================
    // Converte bytes em Bitmap
    //=======================================================================================
    public static final Bitmap Bytes2Bitmap(byte[] b) {
        // Null and zero-length arrays both give null; decodeStream also yields null when the bytes
        // are not a decodable image.
        if (b == null) {
            return null;
        } else if (b.length != 0) {
            InputStream is = new ByteArrayInputStream(b);
            return BitmapFactory.decodeStream(is);
        } else {
            return null;
        }
    }

    //=======================================================================================
    // Copia a imagem do servidor para o banco local
    //=======================================================================================
    public static void getImg(String cCodLis) {

        // Only sequence 1 of the image code is fetched; quotes in the code are doubled before it
        // is placed in the SQL.
        ResultSet dsIMA = service.jdbcExecQuery("select cficodima,cfidirima,cfibinima from mximacfi " +
                "where cficodima='" + cCodLis.replace("'", "''") + "' and cfiseqima=1");

        // Each server row is copied to the local table with a prepared insert, the blob passed as
        // a bound parameter.
        if (!service.jdbcIsEmpty(dsIMA)) {

            try {

                String cSqlIma;
                service.jdbcTop(dsIMA);

                do {

                    cSqlIma = "insert into mximacfi (cficodima,cfidirima,cfibinima) values (?,?,?)";
                    csmobile.executeSQL_Prep(cSqlIma, new Object[]{
                            dsIMA.getString("cficodima"),
                            dsIMA.getString("cfidirima"),
                            dsIMA.getBytes("cfibinima")});

                } while (service.jdbcSkip(dsIMA));

            } catch (Exception ex) {
                // Rows inserted before a failure stay in the local table.
                ex.printStackTrace();
            }

        }

    }


    //=======================================================================================
    // Exibe a imagem no ImageView
    //=======================================================================================
    public static void MakeImg(Context ctx, ImageView im, String cImg) {

        // A trimmed name of exactly nine characters containing a dot is treated as an image code
        // stored in the local table; anything else is treated as a file name.
        if (cImg.trim().length() == 9 && cImg.contains(".")) {

            try {

                String cSqlImg = "select cfibinima from mximacfi where cficodima = '" + cImg.trim().replace("'", "''") + "'";
                Cursor dsIMA = csmobile.executeQuery(cSqlImg);

                if (!csmobile.mxEof(dsIMA)) {
                    im.setImageBitmap(Bytes2Bitmap(dsIMA.getBlob(0)));
                } else {
                    // No matching row, or any failure in the query, shows the unavailable
                    // placeholder.
                    im.setImageDrawable(ctx.getResources().getDrawable(R.drawable.indisponivel2));
                }
                dsIMA.close();

            } catch (Exception e) {
                im.setImageDrawable(ctx.getResources().getDrawable(R.drawable.indisponivel2));
            }


        } else {

            // The "imagens|" prefix is dropped and the rest resolved under the app's database
            // folder; an empty name becomes the relative path "indisponivel.jpg", which the exists
            // check below decides on.
            String s = cImg.replace("imagens|", ""), cImgPro;

            if (!s.trim().equals("")) {
                cImgPro = "/data/data/Separacao.main/databases/" + s.trim();
            } else {
                cImgPro = "indisponivel.jpg";
            }

            try {

                File fImg = new File(cImgPro);

                if (!fImg.exists()) {
                    im.setImageDrawable(ctx.getResources().getDrawable(R.drawable.indisponivel2));
                } else {
                    im.setImageBitmap(BitmapFactory.decodeFile(cImgPro));
                }

            } catch (OutOfMemoryError e) {
                // After running out of memory the file is decoded again at 1/8 width and height,
                // 1/64 of the pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                im.setImageBitmap(BitmapFactory.decodeFile(cImgPro, options));
            }

        }
    }


    @Override
    public void onResume() {

        super.onResume();

        // Each of the three Separate views and the three Check views is enabled only when its
        // configuration flag is "S"; only the two text views of each group get a colour change,
        // since the third is a layout.
        if (dsCFG != null && dsCFG.getCount() > 0) {

            if (csmobile.mxGetString(dsCFG, "cficolcfg").equals("S")) {

                btSeparar.setEnabled(true);
                btSeparar2.setEnabled(true);
                btSeparar3.setEnabled(true);

                btSeparar.setTextColor(Color.WHITE);
                btSeparar2.setTextColor(Color.WHITE);

            } else {

                btSeparar.setEnabled(false);
                btSeparar2.setEnabled(false);
                btSeparar3.setEnabled(false);

                btSeparar.setTextColor(getResources().getColor(R.color.whitesmoke));
                btSeparar2.setTextColor(getResources().getColor(R.color.whitesmoke));

            }


            if (csmobile.mxGetString(dsCFG, "cficnfcfg").equals("S")) {

                btConfere.setEnabled(true);
                btConfere2.setEnabled(true);
                btConfere3.setEnabled(true);

                btConfere.setTextColor(Color.WHITE);
                btConfere2.setTextColor(Color.WHITE);

            } else {

                btConfere.setEnabled(false);
                btConfere2.setEnabled(false);
                btConfere3.setEnabled(false);

                btConfere.setTextColor(getResources().getColor(R.color.whitesmoke));
                btConfere2.setTextColor(getResources().getColor(R.color.whitesmoke));

            }


        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu);

        // Keeps the screen on while this menu is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = this.getIntent().getExtras();
        // Without extras the static representative code and name keep their previous values.
        if (bundle != null) {
            nCodRep = bundle.getInt("nCodRep");
            cNomRep = bundle.getString("cNomRep");
        }

        //Inicializa banco de dados
        csmobile = new mxBD(this);
        service = new jdbcMaxLib();

        // Configuration is read once here; the static flags derived below are what the other
        // screens use.
        dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
        service.cNIP = csmobile.mxGetString(dsCFG, "cfinipcfg");
        service.cDB = csmobile.mxGetString(dsCFG, "cfindbcfg");
        //Definir se ecs pode ser exibido.
        lShowCliente = csmobile.mxGetString(dsCFG, "cfiecscfg").trim().equals("S");
        // Quantity checking is on when the mode is "Q" or the type is "L".
        lConfereQtde = csmobile.mxGetString(dsCFG, "cfimdscfg").trim().equals("Q") ||
                csmobile.mxGetString(dsCFG, "cfitipcfg").equals("L");

        //Porta do Serviço
        if (!service.cNIP.replace(".", "#").split("#")[0].equals("192")) {
            service.cPorta = "1988";
        }

        //Configurar fontes e recursos visuais da tela
        fontTitulo = Typeface.createFromAsset(getAssets(), "raleway_medium.ttf");
        fontBotoes = Typeface.createFromAsset(getAssets(), "bebasneue_bold.otf");
        fontLista = Typeface.createFromAsset(getAssets(), "segoerg.ttf");

        btSeparar = (TextView) findViewById(R.id.btMenuColeta);
        btConfere = (TextView) findViewById(R.id.btMenuConferencia);

        btSeparar2 = (TextView) findViewById(R.id.btMenuColeta2);
        btConfere2 = (TextView) findViewById(R.id.btMenuConferencia2);

        btSeparar3 = (LinearLayout) findViewById(R.id.btMenuColeta3);
        btConfere3 = (LinearLayout) findViewById(R.id.btMenuConferencia3);


        TextView menuRodape = (TextView) findViewById(R.id.menuRodape);

        menuRodape.setTypeface(fontTitulo);

        btSeparar2.setTypeface(fontTitulo);
        btSeparar.setTypeface(fontBotoes);
        btConfere2.setTypeface(fontTitulo);
        btConfere.setTypeface(fontBotoes);

        // Screen density kept statically for other screens to scale sizes.
        density = this.getResources().getDisplayMetrics().density;

        btConfig = (ImageView) this.findViewById(R.id.btMenuGarcom_Config);

        // All three pairs of menu views do the same thing: set cAcao and open ListaOS with request
        // code 0, which onActivityResult leaves unhandled.
        btSeparar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                cAcao = "Coletar";
                startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);

            }
        });

        btConfere.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                cAcao = "Conferir";
                startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);


            }
        });


        btSeparar2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                cAcao = "Coletar";
                startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);

            }
        });

        btConfere2.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                cAcao = "Conferir";
                startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);


            }
        });


        btSeparar3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                cAcao = "Coletar";
                startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);

            }
        });

        btConfere3.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                cAcao = "Conferir";
                startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);


            }
        });


        btConfig.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The configuration icon opens the password screen, not the configuration
                // directly.
                startActivity(new Intent(MenuActivity.this, getSenhaCfg.class));
            }
        });

    }


    //Executa o SU
    void shutdown_sys() {

        Process oProcesso;
        DataOutputStream os;

        try {

            // Needs a rooted device: starts a superuser shell and waits for it to exit.
            oProcesso = Runtime.getRuntime().exec("su");

            os = new DataOutputStream(oProcesso.getOutputStream());

            // The line end makes the shell run the command; closing its input lets it exit.
            os.writeBytes("shutdown\n");
            os.flush();
            os.close();
            oProcesso.waitFor();

        } catch (IOException e) {

            e.printStackTrace();

        } catch (InterruptedException e) {

            e.printStackTrace();

        }
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 999 is handled: any result other than RESULT_OK closes the menu.
        if (requestCode == 999) {
            if (resultCode != RESULT_OK) {

                finish();

            }
        }
    }


    //=======================================================================================
    // Timer para verificar se existe mensagens para serem exibidas.
    //=======================================================================================
    private void CriaTimerTipo1() {

        // The task is built only once; it is scheduled a single time, and VerificaOsPendente
        // reschedules it when it finishes, so checks repeat about one second after each one ends
        // and at most one is pending.
        if (runTask == null) {

            scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

            runTask = new Runnable() {
                public void run() {
                    //run every second
                    VerificaOsPendente();

                }
            };

            scheduleTaskExecutor.schedule(runTask, 1000, TimeUnit.MILLISECONDS);
        }


    }


    //=====================================================
    // Exibe progresso de tarefas
    //=====================================================
    public static ProgressDialog ShowProgress(Context c, boolean lSpinner, Integer... aTipoMsg) {

        // Each call replaces the shared static dialog; the method returns null when building or
        // showing it fails.
        progressDialog = new ProgressDialog(c);
        progressDialog.setInverseBackgroundForced(true);
        progressDialog.setCancelable(false);

        try {

            String cMsgAux = "Por favor aguarde ...";
            LinearLayout llProgresso = new LinearLayout(c);
            LinearLayout.LayoutParams lpProgresso = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);

            SpannableString ssMsg = new SpannableString(cMsgAux);
            //Formatacao relativa ao tamanho da fonte padrao

            if (c.getResources().getDisplayMetrics().density == 1.0) {
                ssMsg.setSpan(new RelativeSizeSpan(1.5f), 0, ssMsg.length(), 0);
            }

            if (c.getResources().getDisplayMetrics().density == 1.5) {
                ssMsg.setSpan(new RelativeSizeSpan(1f), 0, ssMsg.length(), 0);
            }

            //Cor da fonte
            ssMsg.setSpan(new ForegroundColorSpan(c.getResources().getColor(R.color.preto)), 0, ssMsg.length(), 0);

            progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);

            progressDialog.setMessage(ssMsg);
            progressDialog.show();

            // An empty layout filling the dialog is added after show.
            progressDialog.addContentView(llProgresso, lpProgresso);
        } catch (Exception ex) {
            ex.printStackTrace();
            progressDialog = null;
        }

        return progressDialog;
    }

    //=====================================================
    //Tocar Som
    //=====================================================
    public static void TocaSom(Context c, int nResId) {

        MediaPlayer musica = MediaPlayer.create(c, nResId);
        // Each player is released when its sound ends.
        musica.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        musica.start();
    }


    public static String FormataData(String cData, String cSeparador) {

        // Reverses three parts split by a regex separator: "A-B-C" with "-" gives "C/B/A"; input
        // with fewer than three parts throws ArrayIndexOutOfBoundsException.
        return cData.split(cSeparador)[2] + "/" + cData.split(cSeparador)[1] + "/" + cData.split(cSeparador)[0];

    }


    //=======================================================================================
    // Verifica se existem OS pendentes
    //=======================================================================================
    private void VerificaOsPendente() {
        //Consulta OS autorizadas os Separacao
        ResultSet rsBSE = service.jdbcExecQuery("select * from mxbsecfi where cfisepbse = " +
                csmobile.mxGetString(dsCFG, "cfirepcfg") + " and cfistabse = 'L'");

        if (!service.jdbcIsEmpty(rsBSE)) {
            service.jdbcTop(rsBSE);

            do {

                // Recuperar o Id da Notificação.
                int requestID = (int) System.currentTimeMillis();
                // Recuperar o intent da Activity
                Intent notificationIntent = new Intent(this, MenuActivity.class);

                // Criar um intencionador de Notificação
                PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification oNotificacao = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(android.R.drawable.ic_dialog_email)
                        .setContentTitle("Coleta OS nº " + service.jdbcGetString(rsBSE, "cficodbse"))
                        .setContentIntent(contentIntent)
                        .setContentText("Os itens pendentes já estão disponíveis.").setAutoCancel(true)
                        .setVibrate(new long[]{1000, 1000, 2000})
                        .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(requestID, oNotificacao);

                // Every "L" order of the representative is marked "N" so the next poll does not
                // notify it again; later loop iterations still notify from the rows already
                // fetched.
                service.jdbcExecSQL("update mxbsecfi set cfistabse = 'N' where cfistabse = 'L' and " +
                        "cfisepbse = " + csmobile.mxGetString(dsCFG, "cfirepcfg"));

            } while (service.jdbcSkip(rsBSE));

        }

        // Rescheduling here keeps the one-second polling going.
        scheduleTaskExecutor.schedule(runTask, 1000, TimeUnit.MILLISECONDS);

    }


    //=================================================================================
    // Grava demandado pelo prisma
    //=================================================================================
    public static String GrvMpe(String cCpl, int nCodPet) {

        // Returns SQL without running it; the leading semicolon lets the caller append it to
        // another statement batch.
        String cNlj = "(SELECT TRIM(CFIVALCFG)::INT FROM MXCFGCFI WHERE CFICMPCFG='CFINLJCFG')";
        String cCplSql = cCpl.replace("'", "''");

        // The insert happens only when no row exists yet for the same pet, store number and
        // complement, so running the batch twice adds one row.
        String cSql = ";insert into mxmpecfi (cficodmpe,cficplmpe,cfipetmpe,cfinljmpe,cfistampe,cfidatmpe,cfihormpe) " +
                "select <cod>,'<cpl>',<pet>,<nlj>,<sta>,<dat>,<hor> " +
                "where not exists (select sr_recno from mxmpecfi where cfipetmpe=" + String.valueOf(nCodPet) + " " +
                "and cfinljmpe=" + cNlj + " and cficplmpe='" + cCplSql + "');";

        // The new code is the pet's highest code plus one, starting at 1 when the pet has none.
        cSql = cSql.replace("<cod>", "(SELECT COALESCE(MAX(CFICODMPe),0)+1 FROM MXMPeCFI WHERE CFIPETMPE=" +
                String.valueOf(nCodPet) + ")").replace("<cpl>", cCplSql);

        cSql = cSql.replace("<pet>", String.valueOf(nCodPet)).replace("<nlj>", cNlj);

        // Status is copied from the pet row, and date and time are taken from the database clock,
        // not the device.
        cSql = cSql.replace("<sta>", "(select cfistapet from mxpetcfi where cficodpet=" +
                String.valueOf(nCodPet) + ")").replace("<dat>", "now()").replace("<hor>", "to_char(now(),'hh24:MI:ss')");

        return cSql;

    }


    //=====================================================
    // Teste para aceitar qtde. separada
    //=====================================================

    public static boolean ValidQtdSep(double nQtdSep, double nQtd) {

        boolean lOk = true;
        double nAux = MenuActivity.nMargemSep;

        // Without the "S" flag the limit is exactly the requested amount.
        if (!MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfisqmcfg").equals("S")) {
            nAux = 1;

        }

        // With margin 1.1 and nQtd 10 the limit is 10 * 1.1 = 11.000000000000002, so 11 is
        // accepted and 11.5 is rejected.
        if (nQtdSep > (nQtd * nAux)) {
            lOk = false;
        }

        return lOk;
    }


}
