/*
 * Login screen that checks a user against a remote database and then opens MenuActivity, with a
 * side drawer leading to settings and to an app update. onResume loads the server address,
 * database name and last credentials from the local mxcfgcfi table into the shared jdbcMaxLib
 * instance, which atLogin then queries off the UI thread. The update runs as a chain:
 * atDownloadFileFromURL queues the APK with DownloadManager, the onDownloadComplete receiver
 * matches the download id, and atAtualizaApk checks the signature and opens the installer.
 */
package separacao.main;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.util.Arrays;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class getSenha extends Activity {
    Cursor dsCFG;
    jdbcMaxLib service;
    mxBD csmobile;
    EditText edUsu, edSnh;
    TextView btConfir, btVoltar;
    ImageView btConfig;
    Button btAtuApp, btCfg;
    DrawerLayout mDrawerLayout;
    /**
     * Activity used by the download and install tasks to show progress, start the installer and
     * finish. It is set in the update click handler just before the download task runs.
     */
    Activity oForm;
    String cNomeApp = "separa.apk";
    /**
     * Id returned by DownloadManager.enqueue; onDownloadComplete compares broadcasts against it so
     * that other downloads are ignored.
     */
    long downloadID;

    @Override
    public void onResume() {
        super.onResume();

        dsCFG = csmobile.executeQuery("select * from mxcfgcfi");

        if (dsCFG.getCount() <= 0) {
            startActivityForResult(new Intent(this, Config.class), 0);
        }
        else {
            service.cNIP = csmobile.mxGetString(dsCFG, "cfinipcfg");
            service.cDB = csmobile.mxGetString(dsCFG, "cfindbcfg");

            edUsu.setText(csmobile.mxGetString(dsCFG, "cfinulcfg"));
            edSnh.setText(csmobile.mxGetString(dsCFG, "cfisulcfg"));

            if (!service.cNIP.replace(".", "#").split("#")[0].equals("192")) {
                service.cPorta = "1988";
            }
        }

        dsCFG.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Lifts the thread policy so that disk and network access made from the UI thread is not
        // rejected by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        csmobile = new mxBD(this);
        service = new jdbcMaxLib();

        setContentView(R.layout.get_senha);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        btVoltar = (TextView) findViewById(R.id.senhaCancelar);
        btConfir = (TextView) findViewById(R.id.senhaConfirmar);
        btConfig = (ImageView) findViewById(R.id.senhaConfig);
        btAtuApp = (Button) findViewById(R.id.senhaAtualizarApp);
        btCfg = (Button) findViewById(R.id.menuCfg);
        edUsu = (EditText) findViewById(R.id.senhaUsuario);
        edSnh = (EditText) findViewById(R.id.senhaSenha);

        // While the drawer is open, the login fields and the confirm button are disabled so a
        // login cannot be sent from under the menu. Closing the drawer enables them again.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.burger_menu, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                edSnh.setEnabled(true);
                edUsu.setEnabled(true);
                btConfir.setEnabled(true);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                edSnh.setEnabled(false);
                edUsu.setEnabled(false);
                btConfir.setEnabled(false);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        btCfg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                // Settings go through getSenhaCfg, which asks for a password before it opens
                // Config.
                startActivity(new Intent(getSenha.this, getSenhaCfg.class));
            }
        });

        btConfig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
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
                new getSenha.atLogin().execute();
            }
        });

        btAtuApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                try {
                    getSenha.atDownloadFileFromURL oDownloadAux = new getSenha.atDownloadFileFromURL();
                    // oForm must be set before execute, because execute runs onPreExecute on this
                    // thread, and that passes oForm to ShowProgress.
                    oForm = getSenha.this;
                    oDownloadAux.execute();
                }
                catch (Exception ex) {
                    new mxAlert(getSenha.this, ex.toString()).Show();
                }
            }
        });


        edSnh.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btConfir.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    public String baixaArquivo(String url, String cDestino) {
        String cRet = "";
        URL aURL;
        NtlmPasswordAuthentication auth;
        SmbFile arquivo1 = null;
        BufferedInputStream bis;
        URLConnection conn = null;
        boolean lFile, lWWW;
        String cArquivo1 = "";

        lWWW = (url.contains("www."));

        if (!lWWW) {
            cArquivo1 = "smb://" + MenuActivity.service.cNIP + url.substring(url.indexOf(":8088")).replace(":8088", "");
        }

        try {
            if (lWWW) {
                aURL = new URL(url);
                conn = aURL.openConnection();
                conn.connect();
                lFile = true;
            }

            else {
                auth = new NtlmPasswordAuthentication(null, "postgres", "<SMB_PASSWORD>");
                arquivo1 = new SmbFile(cArquivo1, auth);

                lFile = arquivo1.exists();
            }

            if (lFile) {
                if (lWWW) {
                    InputStream is = conn.getInputStream();
                    bis = new BufferedInputStream(is);
                }

                else {
                    InputStream in = arquivo1.getInputStream();
                    bis = new BufferedInputStream(in);
                }

                // Destino
                if (!cDestino.trim().equals("")) {
                    FileOutputStream out = new FileOutputStream(cDestino);
                    byte[] buffer = new byte[1024];

                    int len = 0;

                    // Reads 1 KB chunks until read returns -1. Each write uses len, so a final
                    // 300-byte chunk is written without the rest of the buffer.
                    while ((len = bis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }

                    out.flush();
                    out.close();
                    bis.close();
                }

                bis.close();
            }
        }

        catch (IOException erro) {
            erro.printStackTrace();
            cRet = "Falha no download do arquivo smb://" + MenuActivity.service.cNIP + url.substring(url.indexOf(":8088")).replace(":8088", "");
        }

        return cRet;
    }

    /**
     * Runs when the download broadcast arrives. If the APK is in the Download folder and is signed
     * like the installed app, it is made readable and passed to the package installer through
     * ACTION_VIEW. onPostExecute finishes oForm whether or not the installer started.
     */
    class atAtualizaApk extends AsyncTask<String, String, String> {
        String cPath;

        public atAtualizaApk() {
            cPath = Environment.getExternalStorageDirectory().getPath() + "/Download";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                File fileApk = new File(cPath + "/" + cNomeApp);

                if (fileApk.exists() && mesmaAssinatura(fileApk)) {
                    // Opens the file's permissions to other processes. An IOException from exec is
                    // swallowed, and the installer intent is then not sent.
                    String cCHMOD = "chmod 666 " + cPath + "/" + cNomeApp;
                    Runtime.getRuntime().exec(cCHMOD);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(cPath + "/" + cNomeApp)), "application/vnd.android.package-archive");
                    oForm.startActivity(intent);
                }
            }
            catch (IOException ioex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            oForm.finish();
        }
    }

    /**
     * Shows a progress dialog, removes any earlier copy of the APK and queues the new one. enqueue
     * returns without waiting, so the dialog closes once the request is queued, and installation
     * continues from onDownloadComplete.
     */
    class atDownloadFileFromURL extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        String cPath;

        public atDownloadFileFromURL() {
            cPath = Environment.getExternalStorageDirectory().getPath() + "/Download";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = MenuActivity.ShowProgress(oForm, true);
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                String cApk = "http://www.downloads.example/app/" + cNomeApp;

                File file = new File(cPath + "/" + cNomeApp);
                // Deleting first means a failed download leaves no file, so the exists check in
                // atAtualizaApk cannot pick up an older APK.
                file.delete();

                downloadFile(cApk, cPath + "/" + cNomeApp);
            }

            catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            try {
                progressDialog.dismiss();
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * True only when the archive parses, carries at least one signature, declares this app's
     * package name, and has a signature array equal, element by element and in order, to the
     * installed app's. A NameNotFoundException gives false.
     */
    private boolean mesmaAssinatura(File fileApk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo apk = pm.getPackageArchiveInfo(fileApk.getPath(), PackageManager.GET_SIGNATURES);

            if (apk == null || apk.signatures == null || apk.signatures.length == 0 || !getPackageName().equals(apk.packageName)) {
                return false;
            }

            PackageInfo app = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(app.signatures, apk.signatures);
        }
        catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public void downloadFile(String cURL, String cPathDestino) {
        // The receiver is registered before enqueue so that the completion broadcast cannot arrive
        // before anything is listening.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(cURL));
        request.setTitle("Separa.apk");
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationUri(Uri.parse("file://" + cPathDestino));
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadID = manager.enqueue(request);
    }

    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1. The receiver unregisters itself on the first match, so
            // the install task starts once per download.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadID == id) {
                unregisterReceiver(onDownloadComplete);
                getSenha.atAtualizaApk oExecute = new getSenha.atAtualizaApk();
                oExecute.execute();
            }
        }
    };

    /**
     * Checks the typed user and password against mxusucfi, then the representative's authorisation
     * in mxrepcfi. cErro stays empty on success and is set to the first failure otherwise. The
     * task also fetches the CFIECSCFG and CFIMDSCFG settings for onPostExecute.
     */
    private class atLogin extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        private ResultSet rsUSU, rsUAS, soCFG;
        String cUsu = "", cSnh = "";
        private String cErro = "";

        @Override
        protected void onPreExecute() {
          progressDialog = MenuActivity.ShowProgress(getSenha.this, false);
          progressDialog.setIndeterminate(true);

          // The fields are read here, on the UI thread, because doInBackground must not touch
          // views.
          cUsu = edUsu.getText().toString();
          cSnh = edSnh.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
          soCFG = service.jdbcExecQuery("select * from mxcfgcfi where cficmpcfg in ('CFIECSCFG','CFIMDSCFG')");
          // Single quotes are doubled so the typed values stay inside the SQL literals
          rsUSU = service.jdbcExecQuery("select * from mxusucfi where cfinususu = '" + cUsu.toUpperCase().replace("'", "''") + "' and cfisnhusu = '" + cSnh.toUpperCase().replace("'", "''") + "'");

          // The typed values were upper-cased before the query. A null result set is reported as a
          // connection failure, and an empty one as a wrong user/password pair.
          if (rsUSU == null) {
            cErro = "Falha na conexão.";
            return null;
          }

          if (service.jdbcIsEmpty(rsUSU)) {
            cErro = "Usuário/senha inválido.";
            return null;
          }

          // The matched user's cficususu selects the representative, and only "S" in cfiuasrep
          // lets the login through.
          rsUAS = service.jdbcExecQuery("select cficodrep, cfiuasrep, cfinomrep from mxrepcfi where cficodrep = " + service.jdbcGetString(rsUSU, "cficususu"));
          if (rsUAS == null) {
            cErro = "Falha na conexão.";
            return null;
          }
          else if (!service.jdbcGetString(rsUAS, "cfiuasrep").equals("S")) {
            cErro = "Representante não autorizado.";
            return null;
          }

          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          progressDialog.dismiss();

          // This copy, and the flag reload below, run before the error check. A failed login
          // therefore still refreshes the two local settings whenever the settings query returned
          // data.
          if (soCFG != null) {
            service.jdbcTop(soCFG);
            // jdbcTop rewinds first. The loop ends at jdbcEof, or when jdbcSkip reports that it
            // could not advance.
            while (!service.jdbcEof(soCFG)) {
              if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIECSCFG")) {
                csmobile.executeSQL("update mxcfgcfi set cfiecscfg = '" + service.jdbcGetString(soCFG, "CFIVALCFG").trim() + "'");
              }

              if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIMDSCFG")) {
                csmobile.executeSQL("update mxcfgcfi set cfimdscfg = '" + service.jdbcGetString(soCFG, "CFIVALCFG").trim() + "'");
              }

              if (!service.jdbcSkip(soCFG)) {
                break;
              }
            }
          }

          MenuActivity.dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
          // After trimming, lShowCliente is true only for "S" and lConfereQtde only for "Q".
          MenuActivity.lShowCliente = csmobile.mxGetString(MenuActivity.dsCFG, "cfiecscfg").trim().equals("S");
          MenuActivity.lConfereQtde = csmobile.mxGetString(MenuActivity.dsCFG, "cfimdscfg").trim().equals("Q");

          if (cErro.trim().equals("")) {
            // The credentials are saved as typed, not upper-cased, so onResume prefills them next
            // time.
            csmobile.executeSQL("update mxcfgcfi set cfinulcfg = '" + cUsu.replace("'", "''") + "', cfisulcfg = '" + cSnh.replace("'", "''") + "'");

            Intent i = new Intent(getSenha.this, MenuActivity.class);
            // Integer.valueOf throws NumberFormatException if the trimmed code is not numeric.
            i.putExtra("nCodRep", Integer.valueOf(service.jdbcGetString(rsUSU, "cficususu").trim()));
            i.putExtra("cNomRep", service.jdbcGetString(rsUSU, "cfinususu").trim());
            startActivity(i);
            finish();
          }
          else {
            new mxAlert(getSenha.this, cErro).Show();
          }
        }
    }
}
