/*
 * Holds the window settings shared by the overlay dialogs, and inflates a dialog's root layout and
 * its action bar views. The context, theme, screen sizes and ghost sizes are static, so each new
 * instance overwrites them for every subclass instance; only the layout resource belongs to one
 * instance. A subclass calls InitRootLayout, then InitDialogActionBar on its result, before it
 * uses the action bar fields.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Zalvolio.GhostApp.R;

public class BaseGhostDialog {

    protected static int GhostHeight;
    protected static Context mContext;
    protected static String dialogTheme;
    protected static int screenHeight;
    protected static int screenWidth;
    protected static int GhostWidth;
    protected int Layoutresource;

    public BaseGhostDialog(Context mContext, int Layoutresource,
                           String dialogTheme, int screenWidth, int screenHeight,
                           int GhostWidth, int GhostHeight) {
        BaseGhostDialog.mContext = mContext;
        BaseGhostDialog.dialogTheme = dialogTheme;
        BaseGhostDialog.screenWidth = screenWidth;
        BaseGhostDialog.screenHeight = screenHeight;
        BaseGhostDialog.GhostWidth = GhostWidth;
        BaseGhostDialog.GhostHeight = GhostHeight;
        this.Layoutresource = Layoutresource;
    }

    protected RelativeLayout pActionBar;
    protected ImageView pNewMessage;
    protected ImageView pDial;
    protected ImageView pSearch;
    protected ImageView pClose;
    protected ImageView pBack;

    protected ImageView pSettings;


    protected View InitRootLayout() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // Inflates with no parent, so the root's own layout params are not applied; the layout's
        // root element must be a LinearLayout or the cast throws ClassCastException.
        LinearLayout pDialogRoot = (LinearLayout) layoutInflater.inflate(Layoutresource, null);
        return pDialogRoot;
    }

    protected void InitDialogActionBar(View pDialogRoot) {
        // On a null root the fields keep their earlier values, which are null before the first
        // call.
        if (pDialogRoot != null) {
            pActionBar = (RelativeLayout) pDialogRoot.findViewById(R.id.action_bar_kai);
            pNewMessage = (ImageView) pDialogRoot.findViewById(R.id.drawer_newmessage);
            pDial = (ImageView) pDialogRoot.findViewById(R.id.drawer_dial);
            pSearch = (ImageView) pDialogRoot.findViewById(R.id.drawer_search);
            pClose = (ImageView) pDialogRoot.findViewById(R.id.drawer_close);
            pBack = (ImageView) pDialogRoot.findViewById(R.id.drawer_back);
            pSettings = (ImageView) pDialogRoot.findViewById(R.id.drawer_settings);
        }
    }
}
