/*
 * Lists the items of one order for checking. onCreate reads the order code from the launching
 * intent, fills the header labels and starts DetalhesPedido. That task queries mxcnfcfi on the
 * shared local database in the background and, back on the UI thread, binds the resulting cursor
 * to the list through a CursorAdapter. The cursor is held in dsSEP, which the task writes and
 * onDestroy closes.
 */
package separacao.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class Conferencia_Detalhes extends Activity {

    String cCodped;
    ListView grDetalhes;
    Cursor dsSEP;
    int nCorFundo;

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'B becomes
     * O''B; null becomes an empty string, so a missing order code filters on ''.
     */
    private static String literalSQL(String cValor) {
        return cValor == null ? "" : cValor.replace("'", "''");
    }

    public void onCreate(Bundle savedInstanceState){
        /** Called when the activity is first created. */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conferencia_detalhes);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        nCorFundo = 0;
        // getExtras() returns null when the intent carries no extras, so the caller must pass a
        // bundle; a missing CODPED leaves cCodped null.
        cCodped = extras.getString("CODPED");

        grDetalhes = (ListView) findViewById(R.id.grDetalhes);

        TextView lbPed = (TextView)  findViewById(R.id.confDetalhesPedido);
        TextView lbDte = (TextView)  findViewById(R.id.confDetalhesData);
        TextView lbCli = (TextView)  findViewById(R.id.confDetalhesCliente);
        
        lbPed.setText(Html.fromHtml("Pedido <b>" + cCodped + "</b>"));
        lbDte.setText(Html.fromHtml("Data <b>12/04/2016</b>"));
        lbCli.setText(Html.fromHtml("Cliente <b>10214-CLIENTE EXEMPLO</b>"));

        new DetalhesPedido().execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dsSEP is still null until the background query has delivered its cursor, hence the
        // check.
        if (dsSEP != null) dsSEP.close();
    }

    public class DetalhesPedido extends AsyncTask<Void, Integer, Void> {
        protected Void doInBackground(Void... params) {
            // CursorAdapter needs a column named _id, so a constant 0 is selected under that name;
            // the query runs off the UI thread and its cursor reaches onPostExecute through the
            // dsSEP field.
            dsSEP  = MenuActivity.csmobile.executeQuery("select 0 as _id,cfiprosep,cfidessep,cfiembsep,cfiqtdsep,cficnfsep,cfidatsep from mxcnfcfi where cfipedsep = '" + literalSQL(cCodped) + "'");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CursorAdapter caItens = new CursorAdapter(Conferencia_Detalhes.this, dsSEP) {
                // The newView method is used to inflate a new view and return it,
                // you don't bind any data to the view at this point.
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    // attachToRoot is false because the ListView adds the row itself.
                    View retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lista_conferencia_detalhes, parent, false);
                    return retView;
                }

                // The bindView method is used to bind all data to a given view
                // such as setting the text on a TextView.
                @Override
                public void bindView(View view, Context context, Cursor cursor) {

                    TextView cPRO = (TextView) view.findViewById(R.id.detalhesPRO);
                    TextView cDES = (TextView) view.findViewById(R.id.detalhesDES);
                    TextView cQTD = (TextView) view.findViewById(R.id.detalhesQTD);

                    cDES.setText(Html.fromHtml("<b>" + MenuActivity.csmobile.mxGetString(cursor, "cfidessep") + " " + MenuActivity.csmobile.mxGetString(cursor, "cfiembsep") + "</b>"));
                    cPRO.setText(Html.fromHtml("Código <b>" + MenuActivity.csmobile.mxGetString(cursor, "cfiprosep") + "</b>"));

                    // The separated line appears only once some quantity has been checked: with
                    // cfiqtdsep 10 and cficnfsep 4 the row reads Quantidade 10 then Separado 4,
                    // while cficnfsep 0 shows just Quantidade 10.
                    if (MenuActivity.csmobile.mxGetInteger(cursor, "cficnfsep") > 0) {
                        cQTD.setText(Html.fromHtml("Quantidade <b>" + MenuActivity.csmobile.mxGetString(cursor, "cfiqtdsep") + "</b><br>Separado <b>" + MenuActivity.csmobile.mxGetString(cursor, "cficnfsep") + "</b>"));
                    } else {
                        cQTD.setText(Html.fromHtml("Quantidade <b>" + MenuActivity.csmobile.mxGetString(cursor, "cfiqtdsep") + "</b>"));
                    }

                    // Alternate row background between white and light gray
                    view.setBackgroundColor(Color.WHITE);
                    // The shade follows the row position: even rows white, odd rows the gray
                    // 0xFFEFEFEF.
                    if (cursor.getPosition() % 2 == 1) {
                        nCorFundo = Color.rgb(239, 239, 239);
                    } else {
                        nCorFundo = Color.WHITE;
                    }

                    // Rows are recycled, so the colour is set on every bind; otherwise a reused
                    // view would keep the previous row's shade.
                    view.setBackgroundColor(nCorFundo);

                }
            };

            // onPostExecute runs on the UI thread, so attaching the adapter here is allowed.
            grDetalhes.setAdapter(caItens);

        }
    }



}
