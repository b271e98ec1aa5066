/*
 * Wraps an AlertDialog builder for message boxes: the message goes in a 22sp padded TextView under
 * a fixed title. A neutral "Confirma" button with no listener is set by default, and the setButton
 * methods can replace it or add a positive button. ShowMsg creates and shows the dialog. It
 * enlarges the button text from an OnShowListener, because getButton returns the buttons only once
 * the dialog is shown.
 */
package separacao.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.TextView;

class mxAlert {

	AlertDialog.Builder builder;
	public AlertDialog alert;

	public mxAlert(Context oAux, CharSequence cTxt) {

		Context themedContext = new ContextThemeWrapper(oAux, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		builder = new AlertDialog.Builder(themedContext);
		TextView lbErro = new TextView(oAux);
		lbErro.setText(cTxt);
		lbErro.setTextSize(22);
		lbErro.setPadding(15, 15, 15, 15);
		builder.setView(lbErro);
		builder.setTitle("Separação de produtos");
		setButtonNo("Confirma");
	}

	public int Show() {
		// Shows the dialog without an icon and returns 0 at once, without waiting for the user.
		ShowMsg(null);
		return 0;
	}

	public void setButtonNo(String cTxt) {
		builder.setNeutralButton(cTxt, null);
	}

	public void setButtonNo2(String cTxt, DialogInterface.OnClickListener listener) {
		// Replaces the default neutral "Confirma" button, because the builder holds only one
		// neutral button.
		builder.setNeutralButton(cTxt, listener);
	}

	public void setButtonYes(String cTxt, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(cTxt, listener);
	}

	public void ShowMsg(Drawable icone) {

		alert = builder.create();
		
		if (icone != null) alert.setIcon(icone);
		
		alert.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button btOK = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
				Button btCA = alert.getButton(DialogInterface.BUTTON_POSITIVE);

				if (btOK != null) btOK.setTextSize(22);
				if (btCA != null) btCA.setTextSize(22);
			}
		});
		alert.show();
	}

}
