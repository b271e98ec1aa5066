/*
 * Shows the list of orders to separate or to check, depending on MenuActivity.cAcao, and lets the
 * user claim one. Each resume or swipe runs CarregarOS, which checks the app version row in
 * mxvarcfi on the server and then fetches the orders off the main thread through getRsBSE. Back on
 * the UI thread, CarregaCursorOS copies that result into a freshly rebuilt local mxbsecfi table
 * and opens cursorOS over it, and CarregaOS binds cursorOS to the list. Tapping a row resolves its
 * order code from the local table into cItemSel, and VerificaOS checks on the server who holds the
 * order before opening Confirma_Os_Coleta.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.ResultSet;

@SuppressWarnings("deprecation")
public class ListaOS extends Activity {

	int corFundo;
	public static int requestCode;
	/**
	 * Position of the last tapped row.
	 */
	int nItemSel;
	/**
	 * Public and static, so other screens can read it; after a tap it holds the cficodbse of the
	 * chosen order, which VerificaOS puts into its server queries.
	 */
	public static String cItemSel;
	/**
	 * View of the last tapped row.
	 */
	public static View vItemSel;
	/**
	 * Local lookup cursor opened on each tap; the previous one is closed first, so at most one
	 * stays open through this field.
	 */
	public static Cursor dsBSE;
	/**
	 * Cursor behind the list adapter; each reload closes the old one and opens a new one over the
	 * rebuilt local table.
	 */
	Cursor cursorOS;
	ListView grOS;
	/**
	 * Written by CarregarOS in the background and read by CarregaCursorOS on the UI thread in
	 * onPostExecute, after the background work has finished.
	 */
	ResultSet rsBSE;

	DrawerLayout mDrawerLayout;
	public static boolean lExibirPedidos;
	SwipeRefreshLayout swipeContainer;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start, right after onCreate, and again on return from Confirma_Os_Coleta,
		// so the list shows any change made there.
		new CarregarOS().execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_lista_ordem_de_servico);
		// Keeps the screen on while this activity is in front.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// These are static and outlive any single instance, so a new screen starts with no
		// selection.
		requestCode = 0;
		nItemSel = 0;
		cItemSel = "";
		corFundo = getResources().getColor(R.color.grey);

		LinearLayout frmOS = (LinearLayout) findViewById(R.id.frmOS);
		TextView lbOS = (TextView) findViewById(R.id.lbOS);

		ImageView btDownLoad = (ImageView) this.findViewById(R.id.btDownLoad);
		TextView lbNOMUSU = (TextView) this.findViewById(R.id.lbUser);
		lbNOMUSU.setText("Olá " + MenuActivity.cNomRep);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle's open and close callbacks only call the base behaviour; it is registered as
		// the drawer listener further down.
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

		ImageView btMenu = (ImageView) this.findViewById(R.id.osMenu);
		btMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu icon opens the drawer from the left edge.
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		MenuActivity.setNomeSistema(this);

		// swipeRefresh for OS list
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Runs the same load as onResume; its onPostExecute turns the refresh spinner off,
				// on success or on error.
				new ListaOS.CarregarOS().execute();
			}
		});
		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		grOS = (ListView) findViewById(R.id.grOS);
		grOS.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id1) {
				// bindView puts cfipetbse in this label, so the local lookup below matches on
				// cfipetbse and then swaps cItemSel for that row's cficodbse.
				TextView lbCodAux = (TextView) view.findViewById(R.id.listaOS_COD);
				nItemSel = position;
				// A text such as "Código 123" becomes 123 before the lookup, and apostrophes are
				// doubled because the value is quoted in the SQL.
				cItemSel = lbCodAux.getText().toString();
				vItemSel = view;
				if (dsBSE != null) dsBSE.close();
				dsBSE = MenuActivity.csmobile.executeQuery(
						"select cficodbse,cfipetbse from mxbsecfi where cfipetbse = '" + cItemSel.replace("Código", "").trim().replace("'", "''") + "'");
				cItemSel = String.valueOf(MenuActivity.csmobile.mxGetInteger(dsBSE, "cficodbse"));
				// Scrolls so the tapped row sits about half a list height from the top.
				grOS.setSelectionFromTop(position, grOS.getHeight() / 2);
				new VerificaOS().execute();
			}
		});

		// The mode sets the header colour and title: blue "SEPARAÇÃO" for collecting, dark red
		// "CONFERÊNCIAS" otherwise.
		if (MenuActivity.cAcao.equals("Coletar")) {
			frmOS.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
			lbOS.setText("SEPARAÇÃO");
		} else {
			frmOS.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
			lbOS.setText("CONFERÊNCIAS");
		}
	}

	/**
	 * Collecting mode takes orders with status D or E assigned to this user as separator, ordered
	 * by cfiordbse and then code, at most 99 rows, with cfirprbse empty. Checking mode takes
	 * orders with status C whose check status is not C and whose checker is this user or 0,
	 * ordered by code. Each subselect takes only the first matching store, rep or mxpetcfi row.
	 */
	private ResultSet getRsBSE() {
		String cSql;
		if (MenuActivity.cAcao.equals("Coletar")) {
			cSql = "(select *,"
					+ "(select cfinomloj from mxlojcfi where cficodloj = mxbsecfi.cfinljbse limit 1) as cfilojbse, "
					+ "(select cfinomrep from mxrepcfi where cficodrep = mxbsecfi.cfisupbse limit 1) as cfinsubse,"
					+ "(select cfifanpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfifanbse, "
					+ "(select cficodpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipetbse, "
					+ "(select cfipedpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipedbse, "
					+ "'' as cfirprbse from mxbsecfi where cfistabse in ('D','E') and cfisepbse = <codrep> order by cfiordbse, cficodbse limit 99)"
					+ "";
		} else {
			cSql = "select *,"
					+ "(select cfinomloj from mxlojcfi where cficodloj = mxbsecfi.cfinljbse limit 1) as cfilojbse,"
					+ "(select cfinomrep from mxrepcfi where cficodrep = mxbsecfi.cfisupbse limit 1) as cfinsubse,"
					+ "(select cfifanpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfifanbse, "
					+ "(select cficodpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipetbse, "
					+ "(select cfipedpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipedbse, "
					+ "(select cfirprpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfirprbse from mxbsecfi where cfistabse = 'C' and "
					+ "cfistcbse <> 'C' and (cficonbse = <codrep> or cficonbse = 0) order by cficodbse";
		}
		// Puts the current user's code in place of every <codrep> marker; for example, user 7
		// gives cfisepbse = 7.
		cSql = cSql.replace("<codrep>", String.valueOf(MenuActivity.nCodRep));
		return MenuActivity.service.jdbcExecQuery(cSql);
	}

	/**
	 * Dropping and recreating the table means the local copy holds only the latest fetch. A null
	 * result returns with the table empty and cursorOS not reassigned.
	 */
	private void CarregaCursorOS(ResultSet rsBSE) {
		MenuActivity.csmobile.executeSQL("drop table if exists mxbsecfi");
		MenuActivity.csmobile.executeSQL(
				"CREATE TABLE mxbsecfi ( " + "   cficodbse integer, " + "   cfinljbse text, " + "   cfidatbse text, " + "   cfihorbse text, "
						+ "   cfisupbse text, " + "   sr_recno integer, " + "   cfiqtpbse Double, " + "   cfiqtdbse Double, "
						+ "   cfiqtcbse Double, " + "   cfivolbse integer, " + "   cfistabse text, " + "   cfistcbse text, "
						+ "   cfifanbse text, " + "   cfirprbse text, " + "   cfipetbse integer, " + "   cfipedbse integer)");

		if (rsBSE == null)
			return;

		if (!MenuActivity.service.jdbcIsEmpty(rsBSE)) {
			// jdbcTop goes to the first row, which the do/while reads before jdbcSkip advances;
			// the loop ends when jdbcSkip returns false.
			MenuActivity.service.jdbcTop(rsBSE);
			do {
				String cSTA = MenuActivity.service.jdbcGetString(rsBSE, "cfistabse");
				String cSTC = MenuActivity.service.jdbcGetString(rsBSE, "cfistcbse");

				// Status codes are stored as Portuguese labels, and bindView compares against
				// these exact labels, so the two must change together. F, L and N share one label,
				// and any other code is stored unchanged.
				if (cSTA.equals("D")) {
					cSTA = "Digitado";
				} else if (cSTA.equals("E")) {
					cSTA = "Em coleta";
				} else if (cSTA.equals("C")) {
					cSTA = "Separado";
				} else if (cSTA.equals("F")) {
					cSTA = "Separado com erros";
				} else if (cSTA.equals("L")) {
					cSTA = "Separado com erros";
				} else if (cSTA.equals("N")) {
					cSTA = "Separado com erros";
				}

				// Check status codes get their own labels; an unknown code is stored as it came.
				if (cSTC.equals("D")) {
					cSTC = "Digitado";
				} else if (cSTC.equals("E")) {
					cSTC = "Em conferência";
				} else if (cSTC.equals("C")) {
					cSTC = "Conferido";
				}

				// Values are quoted in the statement, so embedded apostrophes are doubled
				String cSqlBse = "insert into mxbsecfi " + "(cficodbse,cfinljbse,cfidatbse,cfihorbse,cfisupbse,"
						+ "cfistabse,cfistcbse," + "sr_recno,cfiqtpbse,cfiqtdbse,cfiqtcbse,cfivolbse,cfifanbse," + "cfipetbse,cfirprbse,cfipedbse"
						+ ") values " + "('<cod>','<nlj>','<dat>','<hor>','<sup>','<sta>','<stc>','<rec>','<qtp>','<qtd>','<qtc>','<vol>','<fan>','<pet>','<rpr>','<ped>')";
				// Numeric values have decimal commas turned into dots before insertion, so "12,5"
				// is stored as 12.5.
				cSqlBse = cSqlBse.replace("<cod>", MenuActivity.service.jdbcGetString(rsBSE, "cficodbse").replace(",", ".").replace("'", "''"));
				cSqlBse = cSqlBse.replace("<nlj>", MenuActivity.service.jdbcGetString(rsBSE, "cfilojbse").replace("'", "''"));
				cSqlBse = cSqlBse.replace("<dat>", MenuActivity.service.jdbcGetString(rsBSE, "cfidatbse").replace("'", "''"));
				cSqlBse = cSqlBse.replace("<hor>", MenuActivity.service.jdbcGetString(rsBSE, "cfihorbse").replace("'", "''"));
				cSqlBse = cSqlBse.replace("<sup>", MenuActivity.service.jdbcGetString(rsBSE, "cfinsubse").replace("'", "''"));
				cSqlBse = cSqlBse.replace("<rec>", MenuActivity.service.jdbcGetString(rsBSE, "sr_recno").replace(",", ".").replace("'", "''"));
				cSqlBse = cSqlBse.replace("<qtp>", MenuActivity.service.jdbcGetString(rsBSE, "cfiqtpbse").replace(",", ".").replace("'", "''"));
				cSqlBse = cSqlBse.replace("<qtd>", MenuActivity.service.jdbcGetString(rsBSE, "cfiqtdbse").replace(",", ".").replace("'", "''"));
				// This one statement also fills the two status labels worked out above.
				cSqlBse = cSqlBse.replace("<qtc>", MenuActivity.service.jdbcGetString(rsBSE, "cfiqtcbse").replace(",", ".").replace("'", "''"))
						.replace("<sta>", cSTA.replace("'", "''")).replace("<stc>", cSTC.replace("'", "''"));
				cSqlBse = cSqlBse.replace("<vol>", MenuActivity.service.jdbcGetString(rsBSE, "cfivolbse").replace(",", ".").replace("'", "''"));
				cSqlBse = cSqlBse.replace("<fan>", MenuActivity.service.jdbcGetString(rsBSE, "cfifanbse").trim().replace("'", "''"));
				cSqlBse = cSqlBse.replace("<pet>", MenuActivity.service.jdbcGetString(rsBSE, "cfipetbse").trim().replace("'", "''"));
				cSqlBse = cSqlBse.replace("<rpr>", MenuActivity.service.jdbcGetString(rsBSE, "cfirprbse").trim().replace("'", "''"));
				cSqlBse = cSqlBse.replace("<ped>", MenuActivity.service.jdbcGetString(rsBSE, "cfipedbse").trim().replace("'", "''"));
				MenuActivity.csmobile.executeSQL(cSqlBse);

			} while (MenuActivity.service.jdbcSkip(rsBSE));
		}

		if (cursorOS != null) cursorOS.close();
		// CursorAdapter needs an _id column, so each row is given the constant 0.
		cursorOS = MenuActivity.csmobile.executeQuery("select 0 as _id, *  from mxbsecfi");
	}

	/**
	 * Builds a new adapter over the current cursorOS and sets it on the list on every call.
	 */
	private void CarregaOS() {
		CursorAdapter caOS;

		caOS = new CursorAdapter(this, cursorOS) {
			// The newView method is used to inflate a new view and return it,
			// you don't bind any data to the view at this point.
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(parent.getContext()).inflate(R.layout.lista_ordem_de_servico, parent, false);
			}

			// The bindView method is used to bind all data to a given view
			// such as setting the text on a TextView.
			@Override
			public void bindView(View view, Context context, Cursor cursor) {

				// Rows are recycled, so every colour, text and progress value is reset here before
				// this row's state is applied.
				view.setBackgroundColor(Color.WHITE);

				TextView lbCOD = (TextView) view.findViewById(R.id.listaOS_COD);
				TextView lbPED = (TextView) view.findViewById(R.id.listaOS_PED);
				TextView lbDAT = (TextView) view.findViewById(R.id.listaOS_DAT);
				TextView lbHOR = (TextView) view.findViewById(R.id.listaOS_HOR);
				TextView lbQTD = (TextView) view.findViewById(R.id.listaOS_QTD);
				TextView lbFAN = (TextView) view.findViewById(R.id.listaOS_FAN);
				TextView lbPER = (TextView) view.findViewById(R.id.progressPercent);
				TextView lbPEC = (TextView) view.findViewById(R.id.progressPercentConf);
				RelativeLayout pnConf = (RelativeLayout) view.findViewById(R.id.painelConf);
				RelativeLayout pnCole = (RelativeLayout) view.findViewById(R.id.painelColeta);

				// Only collecting mode hides the check panel; in checking mode it keeps the
				// layout's visibility.
				if (MenuActivity.cAcao.equals("Coletar")) {
					pnConf.setVisibility(View.GONE);
				}

				// MenuActivity.lShowCliente decides whether the customer name row is shown.
				if (MenuActivity.lShowCliente) {
					lbFAN.setVisibility(View.VISIBLE);
				} else {
					lbFAN.setVisibility(View.GONE);
				}

				lbQTD.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_cinza_escuro));
				lbCOD.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_cinza_escuro));
				lbDAT.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_cinza_medio));
				lbHOR.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_cinza_medio));

				// Checking mode adds cfirprbse in brackets; the collecting query always sets
				// cfirprbse to an empty string.
				if (MenuActivity.cAcao.equals("Coletar")) {
					lbQTD.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiqtpbse").trim() + " itens");
				} else {
					lbQTD.setText(
							MenuActivity.csmobile.mxGetString(cursor, "cfiqtpbse").trim() + " itens (" + MenuActivity.csmobile.mxGetString(cursor, "cfirprbse").trim() + ")");
				}
				lbCOD.setText(Html.fromHtml("<b>" + MenuActivity.csmobile.mxGetString(cursor, "cfipetbse").trim() + "</b>"));
				lbPED.setText(Html.fromHtml("<b>" + MenuActivity.csmobile.mxGetString(cursor, "cfipedbse").trim() + "</b>"));
				lbFAN.setText(MenuActivity.csmobile.mxGetString(cursor, "cfifanbse").trim());
				lbDAT.setText(Html.fromHtml(MenuActivity.FormataData(MenuActivity.csmobile.mxGetString(cursor, "cfidatbse").trim(), "-")));
				lbHOR.setText(Html.fromHtml("as " + MenuActivity.csmobile.mxGetString(cursor, "cfihorbse").trim()));
				ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
				ProgressBar pc = (ProgressBar) view.findViewById(R.id.progressBarConf);

				lbPER.setText("0%");
				pb.setProgress(0);
				pb.setMax(100);

				lbPEC.setText("0%");
				pc.setProgress(0);
				pc.setMax(100);

				// The counts are held as doubles so the percentage divisions below give fractions;
				// for example, 3 separated of 4 ordered gives 75%.
				double nQtd = MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdbse");
				double nPed = MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtpbse");
				double nCnf = MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcbse");
				Drawable progressDrawable = null;

				// Bar colour follows the separation label: red for errors, green for done, orange
				// while collecting. "Digitado" keeps the default drawable.
				if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Separado com erros")) {
					progressDrawable = ListaOS.this.getResources().getDrawable(R.drawable.progress_vermelho);
					lbPER.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_vermelho_escuro));
				}

				if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Separado")) {
					progressDrawable = ListaOS.this.getResources().getDrawable(R.drawable.progress_verde);
					lbPER.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_verde));
				}

				if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Em coleta")) {
					progressDrawable = ListaOS.this.getResources().getDrawable(R.drawable.progress_laranja);
					lbPER.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao__laranja_claro));
				}

				if (progressDrawable != null) {
					// Copies the bounds of the current drawable so the new one draws at the same
					// size.
					progressDrawable.setBounds(pb.getProgressDrawable().getBounds());
					pb.setProgressDrawable(progressDrawable);
				}

				// "Digitado" shows 0%. The other three labels show separated over ordered with bar
				// max set to ordered, or 0% in grey when nothing is separated yet; for example, 6
				// of 8 gives 75%.
				if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Digitado")) {
					pb.setProgress(0);
					lbPER.setText("0%");
					lbPER.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_cinza_claro));
				} else if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Separado")) {
					if (nQtd <= 0) {
						pb.setProgress(0);
						lbPER.setText("0%");
						lbPER.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_cinza_claro));
					} else {
						lbPER.setText(String.valueOf(Math.round((nQtd / nPed) * 100)) + "%");
						pb.setMax(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtpbse"));
						pb.setProgress(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdbse"));
					}
				} else if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Em coleta")
						|| MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Separado com erros")) {
					if (nQtd <= 0) {
						pb.setProgress(0);
						lbPER.setText("0%");
						lbPER.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_cinza_claro));
					} else {
						lbPER.setText(String.valueOf(Math.round((nQtd / nPed) * 100)) + "%");
						pb.setMax(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtpbse"));
						pb.setProgress(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdbse"));
					}
				}

				Drawable progressDrawableConf = null;

				// Check colour: green for "Conferido", orange for any label other than "Digitado"
				// (such as "Em conferência"), grey for "Digitado".
				if (MenuActivity.csmobile.mxGetString(cursor, "cfistcbse").equals("Conferido")) {
					progressDrawableConf = ListaOS.this.getResources().getDrawable(R.drawable.progress_verde);
					lbPEC.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_verde));
				} else if (!MenuActivity.csmobile.mxGetString(cursor, "cfistcbse").equals("Digitado")) {
					progressDrawableConf = ListaOS.this.getResources().getDrawable(R.drawable.progress_laranja);
					lbPEC.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao__laranja_claro));
				} else {
					lbPEC.setTextColor(ListaOS.this.getResources().getColor(R.color.separacao_cinza_claro));
				}

				if (progressDrawableConf != null) {
					progressDrawableConf.setBounds(pc.getProgressDrawable().getBounds());
					pc.setProgressDrawable(progressDrawableConf);
				}

				// "Conferido" shows 100% whatever the counts. Other labels besides "Digitado" show
				// checked over separated; for example, 2 checked of 8 separated gives 25%, with
				// bar max 8 and progress 2.
				if (MenuActivity.csmobile.mxGetString(cursor, "cfistcbse").equals("Digitado")) {
					pc.setProgress(0);
					lbPEC.setText("0%");
				} else if (MenuActivity.csmobile.mxGetString(cursor, "cfistcbse").equals("Conferido")) {
					pc.setProgress(100);
					lbPEC.setText("100%");
				} else {
					if (nQtd <= 0) {
						pc.setProgress(0);
						lbPEC.setText("0%");
					} else {
						lbPEC.setText(String.valueOf(Math.round((nCnf / nQtd) * 100)) + "%");
						pc.setMax(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdbse"));
						pc.setProgress(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcbse"));
					}
				}

				// Text sizes depend on screen density; a density matching none of these cases,
				// such as 1.33, keeps the layout's sizes.
				if (MenuActivity.density == 1F) {
					lbDAT.setTextSize(18);
					lbHOR.setTextSize(18);
					lbPEC.setTextSize(22);
					lbPER.setTextSize(22);
				} else if (MenuActivity.density == 1.5F) {
					lbDAT.setTextSize(12);
					lbHOR.setTextSize(12);
					lbPEC.setTextSize(12);
					lbPER.setTextSize(12);
				} else if (MenuActivity.density == 2F) {
					lbDAT.setTextSize(10);
					lbHOR.setTextSize(10);
					lbPEC.setTextSize(16);
					lbPER.setTextSize(16);
				} else if (MenuActivity.density > 2F) {
					lbDAT.setTextSize(10);
					lbHOR.setTextSize(10);
					lbPEC.setTextSize(16);
					lbPER.setTextSize(16);
				}

				// Panel side length in pixels, smaller when both panels are shown. For a density
				// matching none of the cases it stays 0.
				int nSize = 0;
				if (MenuActivity.density == 1F) {
					if (pnConf.getVisibility() == View.VISIBLE) {
						nSize = 35;
					} else {
						nSize = 70;
					}
				} else if (MenuActivity.density == 1.5F) {
					if (pnConf.getVisibility() == View.VISIBLE) {
						nSize = 90;
					} else {
						nSize = 120;
					}
				} else if (MenuActivity.density == 2F) {
					if (pnConf.getVisibility() == View.VISIBLE) {
						nSize = 130;
					} else {
						nSize = 150;
					}
				} else if (MenuActivity.density > 2F) {
					if (pnConf.getVisibility() == View.VISIBLE) {
						nSize = 180;
					} else {
						nSize = 200;
					}
				}

				pnCole.setLayoutParams(new LinearLayout.LayoutParams(nSize, nSize));
				pnConf.setLayoutParams(new LinearLayout.LayoutParams(nSize, nSize));
			}
		};

		// Replaces any earlier adapter.
		grOS.setAdapter(caOS);
	}

	public class CarregarOS extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog;
		private String cErro;

		@Override
		protected void onPreExecute() {
			// The dialog is dismissed in onPostExecute.
			progressDialog = MenuActivity.ShowProgress(ListaOS.this, false);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// onPostExecute treats an empty cErro as success, so it is reset on each run.
			cErro = "";
			try {

				// No version row means one is inserted with this app's version and the orders
				// load. A stored version above the app's blocks loading with a message. An app
				// version above the stored one updates the row. With equal or updated versions,
				// the orders load.
				ResultSet dsVersao = MenuActivity.service.jdbcExecQuery(
						"select * from mxvarcfi where cfirefvar='" + MenuActivity.cRefSistema + "' and cfinomvar='" + MenuActivity.cVarSistema + "'");
				if (MenuActivity.service.jdbcIsEmpty(dsVersao)) {
					MenuActivity.service.jdbcExecSQL(
							"insert into mxvarcfi(cfirefvar,cfinomvar,cfivalvar,cfitipvar,cfitamvar) values ('" + MenuActivity.cRefSistema + "','"
									+ MenuActivity.cVarSistema + "','" + MenuActivity.cVersaoSistema + "','C',10)");
					rsBSE = getRsBSE();
				} else if (Double.valueOf(MenuActivity.cVersaoSistema) < Double.valueOf(MenuActivity.service.jdbcGetString(dsVersao, "cfivalvar"))) {
					cErro = "Nova versão do app disponível, atualize para continuar.";
				} else {

					if (Double.valueOf(MenuActivity.cVersaoSistema) > Double.valueOf(MenuActivity.service.jdbcGetString(dsVersao, "cfivalvar"))) {
						MenuActivity.service.jdbcExecSQL("update mxvarcfi set cfivalvar='" + MenuActivity.cVersaoSistema + "' where cfirefvar='"
								+ MenuActivity.cRefSistema + "' and cfinomvar='" + MenuActivity.cVarSistema + "'");
					}

					rsBSE = getRsBSE();
				}
			} catch (Exception e) {
				// Any failure, including a failed number parse, becomes the message shown in
				// onPostExecute.
				cErro = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			swipeContainer.setRefreshing(false);
			// On error, rsBSE is left as it was and the local table and list are not rebuilt.
			if (!"".equals(this.cErro)) {
				new mxAlert(ListaOS.this, this.cErro).Show();
			} else {
				// The table rebuild and adapter binding run here on the UI thread, in this order,
				// because CarregaOS reads the cursorOS that CarregaCursorOS opens.
				CarregaCursorOS(rsBSE);
				CarregaOS();
			}
		}
	}

	public class VerificaOS extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog;
		private String cErro = "";
		private boolean lFalha;
		ResultSet rsConf;

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(ListaOS.this, false);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (MenuActivity.cAcao.equals("Coletar")) {
					// The separator or the checker column is given the same alias, so the check
					// below works for both modes; cItemSel is the integer code set on tap.
					rsConf = MenuActivity.service.jdbcExecQuery("select cfisepbse as cfirepbse from mxbsecfi where cficodbse = " + cItemSel.trim());
				} else {
					rsConf = MenuActivity.service.jdbcExecQuery("select cficonbse as cfirepbse from mxbsecfi where cficodbse = " + cItemSel.trim());
				}

				int nAux1 = MenuActivity.nCodRep;
				// A non-numeric holder makes Integer.valueOf throw, and that goes to the catch
				// below.
				int nAux2 = Integer.valueOf(MenuActivity.service.jdbcGetString(rsConf, "cfirepbse"));

				// Holder 0 means no one holds it, and holder equal to the current user means it is
				// already this user's; both go on, and any other holder stops here.
				if (nAux2 != 0) {
					if (nAux1 != nAux2) {
						cErro = "Este pedido já foi selecionado por outro usuário.";
						return null;
					}
				}

				// In checking mode the order is marked on the server as being checked (E); the
				// list query still includes it, since only C is excluded.
				if (!MenuActivity.cAcao.equals("Coletar")) {
					if (cErro.trim().equals(""))
						MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfistcbse = 'E' where cficodbse = " + cItemSel.trim());
				}
			} catch (Exception e) {
				// As in the list loader, a failure (server not reached, holder not read) records its
				// message, which is shown instead of opening the order.
				cErro = e.getMessage();
				lFalha = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();

			// A failure shows its message. With no message, the list is rebound and the order
			// opens. With a message from another holder, that message is not shown and the list is
			// reloaded.
			if (lFalha) {
				new mxAlert(ListaOS.this, cErro).Show();
			} else if (cErro.trim().equals("")) {
				// Rebinds over the existing local cursor; the server change made above shows after
				// the reload that onResume runs on return.
				CarregaOS();
				startActivity(new Intent(ListaOS.this, Confirma_Os_Coleta.class));
			} else {
				new CarregarOS().execute();
			}
		}
	}
}
