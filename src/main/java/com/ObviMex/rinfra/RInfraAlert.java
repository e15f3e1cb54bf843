package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.DialogInterface;

import com.ObviMex.R;
import com.ObviMex.RappManager;

/**
 * One-button dialogs for the infra screens. It is built as a field initializer, before the
 * activity has a context, so the dialogs are made only when a method is called.
 */
public class RInfraAlert {
    private Activity mActivity;

    public RInfraAlert(Activity activity) {
        mActivity = activity;
    }

    public void warningAlert(String message) {
        RappManager.makeAlert(mActivity).setTitle(R.string.warning).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    public void noticeAlert(String message) {
        RappManager.makeAlert(mActivity).setTitle(R.string.notice).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * OK is the only way out, and it closes the activity.
     */
    public void noticeAlertWithFinish(String message) {
        RappManager.makeAlert(mActivity).setTitle(R.string.notice).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                }).setCancelable(false).show();
    }
}
