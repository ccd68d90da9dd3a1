/*
 * Shows a full-screen window of swipeable cards supplied by LockScreenCardAdapter. The adapter is
 * wrapped in a swipe-to-dismiss layer and a swing-in animation layer, with this object as the
 * dismiss callback. onDismiss removes swiped cards and removes the window once none remain.
 * isLockscreenMessageOn tracks whether the window is believed to be up.
 */
package com.Zalvolio.GhostDialogs;

import android.content.Context;
import android.graphics.PixelFormat;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Zalvolio.Adapters.LockScreenCardAdapter;
import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;

public class DialogLockscreen implements OnDismissCallback
{

    private boolean isLockscreenMessageOn = false;
    private LockScreenCardAdapter mLockscreenAdapter = null;
    private Context mContext;
    private LinearLayout pDialogRoot;
    /**
     * Delay in milliseconds passed to the list's view animator as its initial delay.
     */
    private final int INITIAL_DELAY_MILLIS = 300;

    public DialogLockscreen(Context context)
    {
        mContext = context;
    }

    /**
     * Each call inflates a new root and adds another window. getLockscreenAdapter returns null
     * until this has run.
     */
    public void InitDialogLockscreen()
    {
        pDialogRoot = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.lockscreen_message, null);
        ListView lstLockMessage = (ListView) pDialogRoot.findViewById(R.id.list_lockscreen);
        mLockscreenAdapter = new LockScreenCardAdapter(mContext);
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(new SwipeDismissAdapter(mLockscreenAdapter, this));
		// The list must be attached before getViewAnimator is used on the next lines.
		swingBottomInAnimationAdapter.setAbsListView(lstLockMessage);
        assert swingBottomInAnimationAdapter.getViewAnimator() != null;
        swingBottomInAnimationAdapter.getViewAnimator().setInitialDelayMillis(INITIAL_DELAY_MILLIS);
        lstLockMessage.setAdapter(swingBottomInAnimationAdapter);
        // Covers the whole screen with TYPE_SYSTEM_ERROR. FLAG_NOT_FOCUSABLE keeps key input from
        // going to this window.
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
		WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        dialogParams.gravity = Gravity.TOP | Gravity.LEFT;
        GhostService.getServiceWindow().addView(pDialogRoot, dialogParams);
        isLockscreenMessageOn = true;
    }

    public boolean getIsLockscreenMessageOn()
    {
        return isLockscreenMessageOn;
    }

    /**
     * Only clears the flag; the window stays attached.
     */
    public void setLockscreenMessageOff()
    {
        isLockscreenMessageOn = false;
    }

    public LockScreenCardAdapter getLockscreenAdapter()
    {
        return mLockscreenAdapter;
    }

    @Override
    public void onDismiss(@NonNull ViewGroup parent, @NonNull int[] positions)
    {
        for (int position : positions)
			mLockscreenAdapter.remove(position);
		// The window is removed only when the last card has been swiped away.
		if (mLockscreenAdapter.getCount() == 0)
		{
			GhostService.getServiceWindow().removeView(pDialogRoot);
			isLockscreenMessageOn = false;
		}
    }
}
