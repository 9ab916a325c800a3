/*
 * An AlertDialog whose body is inflated from the modify_security_code layout, with the given
 * title. No buttons or listeners are added here, so the caller must attach them before showing it.
 */
package com.drabelix.easyicam;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ModifySecurityCodeDialog extends AlertDialog {

	protected ModifySecurityCodeDialog(Context context, String title) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null parent is passed because setView gives the dialog ownership of the inflated view.
		View layout = inflater.inflate(R.layout.modify_security_code , null);
		setView(layout);
		
		setTitle(title);
	}

}
