/*
 * Fragment version of BaseActivity's loading dialog, with the same single AlertDialog, loading
 * layout and isCancel flag set by the cancel listener.
 */
package com.valvatra.newfoxlife.baseActivity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.valvatra.newfoxlife.R;

public class BaseFragment extends Fragment {
	protected AlertDialog progressDialog = null;
	protected boolean isCancel = false;

	/**
	 * The caller supplies the Context for the builder; a dialog is built only while progressDialog
	 * is null.
	 */
	protected void showLoadProgressDialog(Context context) {
		if (progressDialog == null) {
			isCancel = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					isCancel = true;

				}
			});
			progressDialog = builder.show();
			progressDialog.setCanceledOnTouchOutside(false);
			Window window = progressDialog.getWindow();
			window.setContentView(R.layout.tmp_love_dialog_loading);
		}
	}
}
