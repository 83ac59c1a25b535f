/*
 * Click handler for one door command button, made for each command by
 * DoorDetailsFragment.addCommandButtons. It shows an indeterminate progress dialog on the fragment
 * and starts a thread running CommandRunnable, which dismisses that dialog again.
 */
package com.velvoza.mobile.ux;

import android.app.ProgressDialog;
import android.view.View;

import com.siemens.siveillancevms.R;

import app.model.RelatedCamera;

class DoorCommandClickListener implements View.OnClickListener {
    final DoorDetailsFragment fragment;
    final RelatedCamera command;

    DoorCommandClickListener(DoorDetailsFragment f, RelatedCamera c) {
        fragment = f;
        command = c;
    }

    @Override
    public void onClick(View v) {
        fragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "",
                fragment.getString(R.string.accessControlLoadingDetails), true);
        new Thread(new CommandRunnable(this)).start();
    }
}
