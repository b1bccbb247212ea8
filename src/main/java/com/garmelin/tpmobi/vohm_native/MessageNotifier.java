/*
 * Shows short messages as toasts with a custom view or as snackbars, all through one process-wide
 * instance created from the first context passed to getInstance. Both snackbar methods are styled
 * the same way: when the screen_size resource reads "large", they move to the bottom end corner
 * with 30-pixel margins. Their background comes from a color resource, colorPrimaryDark for the
 * action variant and colorAccent for the plain one.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MessageNotifier {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    Context context;
    private static MessageNotifier instance;

    private MessageNotifier(Context _context) {
        this.context = _context;
        this.preferences = _context.getSharedPreferences(_context
                .getString(R.string.app_preference), Context.MODE_PRIVATE);
    }

    /**
     * Later calls return the existing instance and ignore their argument, so every message uses
     * the first caller's context and preference file.
     */
    public static synchronized MessageNotifier getInstance(Context _context) {
        if (instance == null) {
            instance = new MessageNotifier(_context);
        }
        return instance;
    }


    /**
     * The toastView must contain R.id.tvNotifyText, or setText fails on null. Tapping the toast
     * removes the "notifyCount" preference.
     */
    public void showToast(String message, View toastView) {
        TextView toastMessageContent = (TextView) toastView.findViewById(R.id.tvNotifyText);
        toastMessageContent.setText(message);

        Toast messageToast = new Toast(context.getApplicationContext());
        // The later setGravity replaces this one, so the toast ends up at the bottom, 50 pixels
        // up.
        messageToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        messageToast.setDuration(Toast.LENGTH_LONG);
        messageToast.setView(toastView);
        messageToast.setGravity(Gravity.BOTTOM, 0, 50);
        messageToast.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor = preferences.edit();
                editor.remove("notifyCount");
                editor.apply();
            }
        });
        messageToast.show();
    }

    public void showSnackbarWithAction(String message, View rootLayout, int actionTextId, View.OnClickListener listener) {
        // setDuration(4000) overrides LENGTH_LONG and keeps the snackbar up for 4 seconds; the
        // action text is white.
        Snackbar messageSnackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG)
                .setAction(actionTextId, listener).setActionTextColor(ContextCompat.getColor(context, R.color.white)).setDuration(4000);
        View sbView = messageSnackbar.getView();
        if (context.getApplicationContext().getString(R.string.screen_size).equals("large")) {
            // The cast requires the snackbar's parent, found from rootLayout, to be a
            // CoordinatorLayout; any other parent throws ClassCastException on large screens.
            CoordinatorLayout.LayoutParams cLp = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
            cLp.gravity = Gravity.END | Gravity.BOTTOM;
            cLp.rightMargin = 30;
            cLp.bottomMargin = 30;
            sbView.setLayoutParams(cLp);
        }
        sbView.setBackground(ContextCompat.getDrawable(context,
                R.color.colorPrimaryDark));
        messageSnackbar.show();
    }

    /**
     * Works like showToast but with the short duration and no tap handler, so it never removes
     * notifyCount.
     */
    public void showShortToast(String message, View toastView) {
        TextView toastMessageContent = (TextView) toastView.findViewById(R.id.tvNotifyText);
        toastMessageContent.setText(message);

        Toast messageToast = new Toast(context.getApplicationContext());
        messageToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        messageToast.setDuration(Toast.LENGTH_SHORT);
        messageToast.setView(toastView);
        messageToast.setGravity(Gravity.BOTTOM, 0, 50);
        messageToast.show();
    }

    /**
     * Plain variant without an action; it keeps the LENGTH_LONG duration.
     */
    public void showSnackbar(String message, View rootLayout) {
        Snackbar messageSnackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG);
        View sbView = messageSnackbar.getView();
        if (context.getApplicationContext().getString(R.string.screen_size).equals("large")) {
            CoordinatorLayout.LayoutParams cLp = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
            cLp.gravity = Gravity.END | Gravity.BOTTOM;
            cLp.rightMargin = 30;
            cLp.bottomMargin = 30;
            sbView.setLayoutParams(cLp);
        }
        sbView.setBackground(ContextCompat.getDrawable(context,
                R.color.colorAccent));
        messageSnackbar.show();
    }
}
