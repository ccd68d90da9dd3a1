/*
 * Shows the contact list as a full-screen overlay window attached to GhostService's window, with
 * an action bar for settings, search, new message, dialer and close. InitGhostList or
 * RefreshGhostList starts an ActiveGhosts task, which loads the contacts on a background thread.
 * Back on the UI thread, InitContactWindow builds the views, adapters and listeners and adds the
 * window with a fade-in. The static isDialogContactOpen flag is raised when loading starts and
 * cleared by CloseDialog after its fade-out removes the window. Moving to the dialer or a
 * conversation closes this window and initialises the next dialog with the same theme and sizes.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.Zalvolio.Adapters.AlphaInAnimationFilterableAdapter;
import com.Zalvolio.Adapters.GhostCardsAdapter;
import com.Zalvolio.Classes.Common;
import com.Zalvolio.Classes.GhostContactRepository;
import com.Zalvolio.GhostApp.GhostActivityPager;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.cengalabs.flatui.FlatUI;
import com.cengalabs.flatui.views.FlatEditText;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.List;

public class DialogGhostContacts extends BaseGhostDialog {

    public LinearLayout pDialogRoot;
    /**
     * Static, so one flag is shared by every instance and is read through getIsGhostContactsOpen
     * without an instance.
     */
    protected static boolean isDialogContactOpen = false;
    private WindowManager.LayoutParams dialogParams;
    private List<GhostContacts> listActiveGhosts;
    /**
     * Static and replaced on each InitContactWindow call; getGhostAdapter returns whichever
     * adapter was built last, or null before the first build.
     */
    private static GhostCardsAdapter mGhostCardsAdapter = null;
    private LinearLayout EmptyLayout;
    private LinearLayout pDialogLayout;
    private RelativeLayout pSearchBox;
    private FlatEditText edtSearch;
    private SharedPreferences pref;
    /**
     * Delay in milliseconds passed to the list's view animator before the first card fades in.
     */
    private final int INITIAL_DELAY_MILLIS = 500;
    private boolean searchBoxOpen = false;


    public DialogGhostContacts(Context mContext, String dialogTheme,
                               int screenWidth, int screenHeight,
                               int GhostWidth, int GhostHeight) {
        super(mContext, R.layout.dialog_ghost_contact_list, dialogTheme, screenWidth, screenHeight, GhostWidth, GhostHeight);
        pref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences",
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Must run only after ActiveGhosts has filled listActiveGhosts, since the card adapter and the
     * filter adapter are built from it; it runs on the UI thread from onPostExecute.
     */
    private void InitContactWindow() {
        pDialogRoot = (LinearLayout) InitRootLayout();
        InitDialogActionBar(pDialogRoot);
        final ListView pListView = (ListView) pDialogRoot.findViewById(R.id.activity_googlecards_listview);
        pSearchBox = (RelativeLayout) pDialogRoot.findViewById(R.id.action_bar_kai_search);
        edtSearch = (FlatEditText) pDialogRoot.findViewById(R.id.edt_search);

        pBack.setVisibility(View.GONE);

        // Dark themes swap the action bar icons to their dark variants and style the search field
        // dark; otherwise the icons come from the layout and the field uses the snow style.
        if (Common.isDarkTheme(mContext, dialogTheme)) {
            pNewMessage.setImageResource(R.drawable.btn_dark_new_message_dialog);
            pDial.setImageResource(R.drawable.btn_dark_call_dialer_dialog);
            pSearch.setImageResource(R.drawable.btn_dark_search_dialog);
            pClose.setImageResource(R.drawable.btn_dark_close_dialog);
            pSettings.setImageResource(R.drawable.btn_dark_settin_dialog);
            edtSearch.setTextColor(mContext.getResources().getColor(R.color.MilkWhite));
            edtSearch.getAttributes().setTheme(FlatUI.DARK, mContext.getResources());
        } else {
            edtSearch.getAttributes().setTheme(FlatUI.SNOW, mContext.getResources());
        }

        pSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dialogIntent = new Intent(mContext, GhostActivityPager.class);
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK; after that the window is faded out and
                // GhostService.resetGhostPosition runs.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(dialogIntent);
                CloseDialog(getDialogLayoutResource(), getRootLayout());
                GhostService.resetGhostPosition(mContext);
            }
        });
        pSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleSearch();
            }
        });
        pNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewConversationDialog();
            }
        });

        pDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This window is closed first, then a new dialer dialog is built with the shared
                // theme and sizes and its window is initialised.
                CloseDialog(R.id.dialogLayout, pDialogRoot);
                DialogGhostDialer ghostDialler = new DialogGhostDialer(mContext, R.layout.dialog_dialer,
                        dialogTheme, screenWidth, screenHeight, GhostWidth, GhostWidth);
                ghostDialler.InitContactWindow();
            }
        });

        pClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseDialog(R.id.dialogLayout, pDialogRoot);
                GhostService.resetGhostPosition(mContext);
            }
        });

        EmptyLayout = (LinearLayout) pDialogRoot.findViewById(R.id.EmptyLayout);
        pDialogLayout = (LinearLayout) pDialogRoot.findViewById(R.id.dialogLayout);
        pDialogLayout.setBackgroundResource(Common.getDialogResource(mContext, dialogTheme));
        // dialogTheme is a colour string parsed by Color.parseColor, such as a #RRGGBB value; a
        // string it cannot parse throws IllegalArgumentException.
        pActionBar.setBackgroundColor(Color.parseColor(dialogTheme));
        pSearchBox.setBackgroundColor(Color.parseColor(dialogTheme));
        // EmptyLayout is the area sized to the ghost's height; a tap on it closes the dialog the
        // same way the close button does.
        EmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseDialog(R.id.dialogLayout, pDialogRoot);
                GhostService.resetGhostPosition(mContext);
            }
        });

        // The CardColor preference picks the card layout: only a value equal to the Black string
        // gives black cards. A missing value falls back to the White string and so to the light
        // layout.
        if (pref.getString("CardColor", mContext.getResources().getString(R.string.White))
                .equals(mContext.getResources().getString(R.string.Black))) {
            mGhostCardsAdapter = new GhostCardsAdapter(
                    mContext,
                    R.layout.expandable_ghostlist_black_card, listActiveGhosts
            );
        } else {
            mGhostCardsAdapter = new GhostCardsAdapter(
                    mContext,
                    R.layout.expandable_ghostlist_card, listActiveGhosts
            );
        }

        // The filterable wrapper animates cards in and filters the list; setAbsListView links it
        // to the list view, and its view animator is then given the initial delay.
        AlphaInAnimationFilterableAdapter alphaInAnimationAdapter = new AlphaInAnimationFilterableAdapter(mGhostCardsAdapter, (ArrayList<GhostContacts>) listActiveGhosts);
        alphaInAnimationAdapter.setAbsListView(pListView);

        assert alphaInAnimationAdapter.getViewAnimator() != null;
        alphaInAnimationAdapter.getViewAnimator().setInitialDelayMillis(INITIAL_DELAY_MILLIS);

        pListView.setAdapter(alphaInAnimationAdapter);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the list by the whole current text; clearing the text
                // passes an empty string.
                alphaInAnimationAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A full-screen TYPE_PHONE overlay anchored top-left. FLAG_NOT_TOUCH_MODAL sends touches
        // outside the window to the windows behind, and FLAG_WATCH_OUTSIDE_TOUCH reports them to
        // this window as ACTION_OUTSIDE.
        dialogParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        dialogParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Sizes the empty area to GhostHeight so that the tappable close area matches the ghost's
        // height.
        EmptyLayout.getLayoutParams().height = GhostHeight;

        GhostService.getServiceWindow().addView(pDialogRoot, dialogParams);
        YoYo.with(Techniques.FadeInUp).duration(300).interpolate(new AccelerateInterpolator()).playOn(pDialogRoot.findViewById(R.id.dialogLayout));
    }

    // Loads the contacts in the background, then builds and shows the window
    private class ActiveGhosts extends AsyncTask<String, String, String> {
        private boolean refresh = false;

        public ActiveGhosts() {
        }

        public ActiveGhosts(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before loading, so the dialog counts as open while the
            // contacts are still being fetched.
            isDialogContactOpen = true;
        }

        protected String doInBackground(String... args) {
            // Runs off the UI thread; the list is written to the field here and read in
            // InitContactWindow once onPostExecute starts.
            listActiveGhosts = GhostContactRepository.getGhostContactsByLastMessageDESC(mContext);
            return null;
        }

        protected void onPostExecute(String file_url) {
            // A refresh replaces the window that is shown, so no second one is left behind.
            if (refresh && pDialogRoot != null && pDialogRoot.getWindowToken() != null)
                GhostService.getServiceWindow().removeView(pDialogRoot);
            InitContactWindow();
        }
    }

    public void InitGhostList() {
        new ActiveGhosts().execute();
    }

    /**
     * Loads again and shows the list in a new window, in place of the one shown.
     */
    public void RefreshGhostList() {
        new ActiveGhosts(true).execute();
    }

    /**
     * Id of the dialog body that CloseDialog animates; it is a view id, not a layout resource.
     */
    public static int getDialogLayoutResource() {
        return R.id.dialogLayout;
    }

    public static boolean getIsGhostContactsOpen() {
        return isDialogContactOpen;
    }

    public static GhostCardsAdapter getGhostAdapter() {
        return mGhostCardsAdapter;
    }

    public void setIsGhostContactsClose() {
        isDialogContactOpen = false;
    }

    public View getRootLayout() {
        return pDialogRoot;
    }

    /**
     * Closes this window and builds a conversation dialog for the given name and number, with the
     * same theme and sizes.
     */
    public void showConversationDialog(String Name, String Number) {
        CloseDialog(R.id.dialogLayout, pDialogRoot);
        DialogGhostConversation ghostConvo = new DialogGhostConversation(mContext, dialogTheme, screenWidth,
                screenHeight, GhostWidth, GhostWidth, Name, Number);
        ghostConvo.InitConversationWindow();
    }

    public void showNewConversationDialog() {
        CloseDialog(R.id.dialogLayout, pDialogRoot);
        DialogGhostNewConversation ghostConvo = new DialogGhostNewConversation(mContext, dialogTheme, screenWidth,
                screenHeight, GhostWidth, GhostWidth);
        ghostConvo.InitConversationWindow();
    }

    /**
     * Fades out the view with the given id inside pDialogRoot for 300 ms, then removes pDialogRoot
     * from the service window and clears the open flag. The parameter pDialogRoot hides the field
     * of the same name. Exceptions while starting the animation or removing the view are logged
     * rather than thrown, so a failed removal leaves the flag set.
     */
    public void CloseDialog(int Layoutresource, final View pDialogRoot) {
        try {
            YoYo.with(Techniques.FadeOutDown).duration(300).interpolate(new AccelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        GhostService.getServiceWindow().removeView(pDialogRoot);
                        setIsGhostContactsClose();
                    } catch (Exception p) {
                        Log.d("Removing Dialog", p.toString());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(pDialogRoot.findViewById(Layoutresource));
        } catch (Exception p) {
            Log.e("RemovingDialog", p.toString());
        }
    }

    /**
     * searchBoxOpen changes only when an animation ends, so a second tap during the 300 ms
     * animation plays the same direction again. Opening shows the box and the close-search icon as
     * the fade-in starts, then focuses the field. Closing hides the box at the end, restores the
     * search icon and clears the text, which runs the filter again with empty text.
     */
    public void ToggleSearch() {
        if (searchBoxOpen) {
            YoYo.with(Techniques.FadeOutUp).duration(300).interpolate(new AccelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    pSearchBox.setVisibility(View.GONE);
                    if (Common.isDarkTheme(mContext, dialogTheme)) {
                        pSearch.setImageResource(R.drawable.btn_dark_search_dialog);
                    } else {
                        pSearch.setImageResource(R.drawable.btn_light_search_dialog);
                    }
                    edtSearch.setText("");
                    searchBoxOpen = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(pSearchBox);
        } else {
            YoYo.with(Techniques.FadeInDown).duration(300).interpolate(new AccelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    pSearchBox.setVisibility(View.VISIBLE);
                    if (Common.isDarkTheme(mContext, dialogTheme)) {
                        pSearch.setImageResource(R.drawable.btn_dark_close_search);
                    } else {
                        pSearch.setImageResource(R.drawable.btn_light_close_search);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    edtSearch.requestFocus();
                    searchBoxOpen = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(pSearchBox);
        }
    }
}
