package com.velvoza.mobile.ux;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.siemens.siveillancevms.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link View.OnTouchListener} that makes the list items in a {@link ListView} dismissable.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private long animationDuration;
    private int touchSlop;
    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
    private SwipeRefreshLayout refreshLayout;

    private ListView listView;
    private DismissCallbacks callbacks;

    // Fixed properties
    private int minFlingVelocity;
    private int maxFlingVelocity;

    // Transient properties
    private float downX;
    private float downY;
    private boolean swiping;
    private int slopOffset;
    private VelocityTracker velocityTracker;
    private int touchedPosition;
    private View touchedView;
    private boolean disabled;
    private List<PendingDismiss> pendingDismisses = new ArrayList<>();
    private int pendingAnimations = 0;

    /**
     * The callback interface used by {@link SwipeDismissTouchListener} to inform its client
     * about a successful dismissal of one or more list item positions.
     */
    public interface DismissCallbacks {
        /**
         * Called to determine whether the given position can be dismissed.
         */
        boolean canDismiss(int position);

        /**
         * Called when the user has indicated that they would like to dismiss one or more list item
         * positions.
         *
         * @param listView               The originating {@link ListView}.
         * @param reverseSortedPositions An array of positions to dismiss, sorted in descending
         *                               order for convenience.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView The list view whose items should be dismissable.
     * @param callbacks The callback to trigger when the user has indicated that they would like to
     *                  dismiss one or more list items.
     * @param refreshLayout The refresh layout that is disabled while swiping.
     */
    public SwipeDismissTouchListener(ListView listView, DismissCallbacks callbacks, SwipeRefreshLayout refreshLayout) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.refreshLayout = refreshLayout;
        touchSlop = vc.getScaledTouchSlop();
        // Scaled by 16 so that only fast flicks dismiss by velocity. For example, a system minimum
        // of 50 px/s becomes 800 px/s.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * Orders by descending position, so removing items from the highest index first leaves the
     * lower positions valid.
     */
    class PendingDismiss implements Comparable<PendingDismiss>{
        public int position;
        public View view;
        public int layoutHeight;

        public PendingDismiss(int position, View view){
            this.position = position;
            this.view = view;
            this.layoutHeight = view.getLayoutParams().height;
        }

		@Override
		public int compareTo(PendingDismiss arg0) {
			//sort by descending positions
			return arg0.position - position;
		}
    }

    /**
     * The animator only spans animationDuration. When the last pending animation ends, every
     * collected position is reported in a single onDismiss call.
     */
    private void animateDismiss(View dismissView, final int dismissPosition) {
        dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Counts rows whose dismissal started in ACTION_UP, so several quick swipes are
                // reported together.
                pendingAnimations--;

                //animation for current view ended
                //check if it was the last pending one and dismiss all views if so
                if(pendingAnimations == 0){

                    //sort list descending
                    Collections.sort(pendingDismisses);

                    int[] dismissPositions = new int[pendingDismisses.size()];
                    // Filled after sorting, so index 0 holds the highest position, as
                    // DismissCallbacks documents.
                    for (int count = pendingDismisses.size()-1 ; count >= 0; count--){
                        dismissPositions[count] = pendingDismisses.get(count).position;
                    }

                    callbacks.onDismiss(listView, dismissPositions);
                    // Reset touchedPosition to no position and reset the alpha of all views from earlier animation
                    touchedPosition = ListView.INVALID_POSITION;
                    // The ListView reuses these views. The fade, offset and height are undone so
                    // reused rows do not appear invisible or shifted.
                    for (PendingDismiss view :pendingDismisses) {
                        view.view.setAlpha(1f);
                        view.view.setTranslationX(0);
                        ViewGroup.LayoutParams lp = view.view.getLayoutParams();
                        lp.height = view.layoutHeight;
                        view.view.setLayoutParams(lp);
                    }
                    //send cancel event so ListView doesn't think user is still pressing the view
                    long time = SystemClock.uptimeMillis();
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time,
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    listView.dispatchTouchEvent(cancelEvent);

                    pendingDismisses.clear();
                }

            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
            }
        });

        //add current dismiss to list
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();

    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int pointerIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(pointerIndex);

        // The width is unknown at construction, so it is read on touch. It is read again until a
        // value of 2 or more is seen.
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (disabled) {
                    return false;
                }

                // The list's context must be a MainSpinnerActivity. Locking the drawer during a
                // press keeps it from reacting to the horizontal drag. UP and CANCEL unlock it.
                if (((MainSpinnerActivity)listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }

                // Find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                // Screen coordinates minus the list's screen position give list-relative
                // coordinates, matching the children's hit rects.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;
                for (int i = 0; i < childCount; i++) {
                    child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        touchedView = child;
                        break;
                    }
                }

                if (touchedView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    touchedPosition = listView.getPositionForView(touchedView);
                    // Only rows the callback allows get a velocity tracker. MOVE, UP and CANCEL
                    // all ignore the gesture while velocityTracker is null.
                    if (callbacks.canDismiss(touchedPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);

                    } else {
                        touchedView = null;
                    }
                }
                // Returns false so the ListView still receives the down for its own clicks and
                // scrolling.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                //when lifting it back up, return lock mode to none
                if (((MainSpinnerActivity)listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                if (velocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule: the drag must exceed a sixth of the width, computed with integer
                // division. A 1080 px list needs more than 180 px.
                if (Math.abs(deltaX) > viewWidth / 6 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss && touchedPosition != ListView.INVALID_POSITION) {
                    // dismiss
                    final View downView = touchedView; // touchedView gets null'd before animation ends
                    final int downPosition = touchedPosition;
                    // Counted before the slide starts, so animateDismiss also waits for this row.
                    ++pendingAnimations;
                    touchedView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animateDismiss(downView, downPosition);
                                }
                            });
                } else {
                    // cancel
                    touchedView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }

                // A tap of under 4 px on textForSwipe or undoArrow is forwarded as a click. In
                // that case the tracking state is not reset here.
                if(Math.abs(deltaX) < 4 && (view.getId() == R.id.textForSwipe || view.getId() == R.id.undoArrow)) {
                    view.performClick();
                } else {
                    velocityTracker.recycle();
                    velocityTracker = null;
                    downX = 0;
                    downY = 0;
                    touchedView = null;
                    touchedPosition = ListView.INVALID_POSITION;
                    swiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || disabled) {
                    break;
                }
                // Pull-to-refresh is off while a finger moves. The check at the end turns it back
                // on when the list is at the top.
                refreshLayout.setEnabled(false);
                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts once horizontal travel reaches touchSlop and vertical travel is
                // at most half of it. With a slop of 24, dx 30 allows dy up to 15.
                if (Math.abs(deltaX) >= touchSlop && Math.abs(deltaY) <= Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Subtracting slopOffset lets the row move from zero instead of jumping by the
                    // slop distance.
                    slopOffset = (deltaX > 0 ? touchSlop : -touchSlop);
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {

                    touchedView.setTranslationX(deltaX - slopOffset);

                    // For example, with viewWidth 1000, dx 250 gives alpha 0.5 and dx 500 gives 0.
                    Float alpha = 1 - Math.abs(deltaX) * 2 / viewWidth; //alpha stops when swiped half way.
                    alpha = Math.max(0f, Math.min(1f, alpha)); //guarantee it between 0 & 1
                    touchedView.setAlpha(alpha);
                    // Consuming the move keeps the ListView from scrolling during a swipe.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                if (((MainSpinnerActivity)listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                if (velocityTracker != null) {
                    if (touchedView != null && swiping) {
                        touchedView.animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(animationDuration)
                                .setListener(null);
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    downX = 0;
                    downY = 0;
                    touchedView = null;
                    touchedPosition = ListView.INVALID_POSITION;
                    swiping = false;
                }
                break;
        }
        // Pull-to-refresh is re-enabled only when the list is empty or its first row's top is at
        // 0, the same rule as the fragment's scroll listener.
        if (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0) {
            refreshLayout.setEnabled(true);
        }
        return false;
    }
}
