/*
 * Shows a floating emoticon picker over other apps and sends the chosen emoticon to whichever
 * conversation dialog is open. The constructor inflates the view tree once and builds its window
 * params. showEmoticonDialog attaches the view to GhostService's window with a fade-in. A tap on
 * an item or on the close button calls closeEmoticonDialog, which fades the view out and detaches
 * it. isEmoticonOpen records whether the view is on screen, for callers of getIsEmoticonOpen.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.Zalvolio.Adapters.EmoticonsGridAdapter;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.cengalabs.flatui.views.FlatButton;
import com.cengalabs.flatui.views.FlatTextView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

public class DialogEmoticons {

    /**
     * Set true when the view is added, and set false only after the view has been removed at the
     * end of the close animation.
     */
    private boolean isEmoticonOpen = false;
    private RelativeLayout pDialogRoot;
    private RelativeLayout pDialogEmoticon;
    private FlatButton btnClose;
    private GridView emoGrid;
    private WindowManager.LayoutParams dialogParams;
    private Context mContext;
    private String dialogTheme;
    private int screenHeight;
    private int screenWidth;
    private SharedPreferences pref;

    public DialogEmoticons(Context mContext, String dialogTheme, int screenWidth, int screenHeight) {
        this.mContext = mContext;
        this.dialogTheme = dialogTheme;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        pref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        InitEmoticonDialog();
    }

    private void InitEmoticonDialog() {
        pDialogRoot = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_emoticons, null);
        pDialogEmoticon = (RelativeLayout) pDialogRoot.findViewById(R.id.dialogemoticon);
        btnClose = (FlatButton) pDialogRoot.findViewById(R.id.btn_emoticon_close);
        emoGrid = (GridView) pDialogRoot.findViewById(R.id.emoticons_grid);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEmoticonDialog();
            }
        });

        // The window is 50 px narrower and 150 px shorter than the screen, and centred; for a 1080
        // x 1920 screen that is 1030 x 1770. TYPE_PHONE places it over other apps, and
        // FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
        dialogParams = new WindowManager.LayoutParams(screenWidth - 50, screenHeight - 150, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        dialogParams.gravity = Gravity.CENTER;
    }

    public void showEmoticonDialog() {
        // A fresh adapter and click listener are set on each show, replacing the ones from any
        // earlier show.
        EmoticonsGridAdapter emoticonAdapter = new EmoticonsGridAdapter(mContext);
        emoGrid.setAdapter(emoticonAdapter);


        emoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the emoticon from the tapped cell's text view rather than from the adapter
                // by position.
                FlatTextView txtEmoticon = (FlatTextView) view.findViewById(R.id.item_text);
                // Both conversation dialogs are checked separately, so if both report open, the
                // emoticon goes to each.
                if (DialogGhostConversation.getIsConversationOpen() == true) {
                    DialogGhostConversation.setChatBoxText(false, txtEmoticon.getText().toString());
                }
                if (DialogGhostNewConversation.getIsNewConversationOpen() == true) {
                    DialogGhostNewConversation.setChatBoxText(false, txtEmoticon.getText().toString());
                }
                closeEmoticonDialog();
            }
        });


        isEmoticonOpen = true;
        // The root inflated in the constructor is reused, so the same view is added on each show.
        GhostService.getServiceWindow().addView(pDialogRoot, dialogParams);
        YoYo.with(Techniques.FadeInUp).duration(300).interpolate(new AccelerateInterpolator()).playOn(pDialogRoot.findViewById(R.id.dialogemoticon));
    }

    public void closeEmoticonDialog() {
        try {
            // The view is detached only when the 300 ms fade-out ends, so it stays on screen and
            // isEmoticonOpen stays true during the animation.
            YoYo.with(Techniques.FadeOutDown).duration(300).interpolate(new AccelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        GhostService.getServiceWindow().removeView(pDialogRoot);
                        isEmoticonOpen = false;
                    } catch (Exception p) {
                        Log.d("Removing Emoticon Dialog", p.toString());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(pDialogRoot.findViewById(R.id.dialogemoticon));
        } catch (Exception p) {
            Log.e("Removing Emoticon Dialog", p.toString());
        }
    }

    public boolean getIsEmoticonOpen() {
        return isEmoticonOpen;
    }
}
