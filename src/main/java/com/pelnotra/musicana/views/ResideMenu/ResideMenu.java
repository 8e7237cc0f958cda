package com.pelnotra.musicana.views.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.pelnotra.musicana.R;

import java.util.ArrayList;

/**
 * Side menu that wraps an activity's whole window content. Opening it shrinks the content
 * (setScaleValue) and pushes it to the other side, showing the menu items over a background image.
 * <p>
 * The activity hands every touch to dispatchTouchEvent. While the menu is closed, touches go on to
 * the content, and a horizontal swipe that does not start on an ignored view opens the menu of
 * that side (unless the side is disabled). While it is open, the content takes no touches and a tap
 * on it closes the menu.
 */
public class ResideMenu extends FrameLayout {

    /** Menu on the left; a swipe to the right opens it. */
    public static final int DIRECTION_LEFT = 0;
    /** Menu on the right; a swipe to the left opens it. */
    public static final int DIRECTION_RIGHT = 1;

    private static final long ANIMATION_DURATION = 250;

    private final ImageView imageViewBackground;
    private final LinearLayout layoutLeftMenu;
    private final LinearLayout layoutRightMenu;
    /** The activity's content, moved in here by attachToActivity. */
    private View viewActivity;

    private final ArrayList<View> ignoredViews = new ArrayList<>();
    private final ArrayList<Integer> disabledSwipeDirections = new ArrayList<>();
    private final Rect hitRect = new Rect();
    private final int touchSlop;

    private float scaleValue = 0.5f;
    private boolean isOpened;
    private int openedDirection = DIRECTION_LEFT;

    private float downX;
    private float downY;
    /** A touch that may still become a swipe opening the menu. */
    private boolean swipeTracking;
    /** A touch that began on the scaled content while the menu was open. */
    private boolean touchOnContent;

    public ResideMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        imageViewBackground = new ImageView(context);
        imageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageViewBackground.setBackgroundResource(R.color.colorPrimaryDark);
        addView(imageViewBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        layoutLeftMenu = createMenuLayout(Gravity.LEFT);
        layoutRightMenu = createMenuLayout(Gravity.RIGHT);
    }

    private LinearLayout createMenuLayout(int gravity) {
        LinearLayout menu = new LinearLayout(getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        menu.setPadding(padding, padding, padding, padding);
        menu.setAlpha(0f);
        menu.setVisibility(GONE);
        addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return menu;
    }

    /**
     * Moves the activity's window content into this menu and puts the menu in its place.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup viewDecor = (ViewGroup) activity.getWindow().getDecorView();
        viewActivity = viewDecor.getChildAt(0);
        viewDecor.removeViewAt(0);
        // Added last, so the content lies above the background and the menus.
        addView(viewActivity);
        viewDecor.addView(this, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Scale of the content while the menu is open, e.g. 0.6f.
     */
    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        if (direction == DIRECTION_LEFT) {
            layoutLeftMenu.addView(menuItem);
        } else {
            layoutRightMenu.addView(menuItem);
        }
    }

    /**
     * A swipe no longer opens the menu of this side; openMenu still does.
     */
    public void setSwipeDirectionDisable(int direction) {
        disabledSwipeDirections.add(direction);
    }

    /**
     * Background image shown behind the menu items.
     */
    public void setBackground(Uri imageUri) {
        Glide.with(getContext()).load(imageUri).into(imageViewBackground);
    }

    /**
     * A swipe starting on this view is left to the view and does not open the menu.
     */
    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    public void removeIgnoredView(View view) {
        ignoredViews.remove(view);
    }

    public void openMenu(int direction) {
        isOpened = true;
        openedDirection = direction;
        LinearLayout menu = direction == DIRECTION_LEFT ? layoutLeftMenu : layoutRightMenu;
        LinearLayout otherMenu = direction == DIRECTION_LEFT ? layoutRightMenu : layoutLeftMenu;
        otherMenu.setVisibility(GONE);
        menu.setVisibility(VISIBLE);

        // The pivot lies outside the screen on the far side, so the shrinking content moves
        // towards it and uncovers the menu.
        viewActivity.setPivotX(direction == DIRECTION_LEFT ? getWidth() * 1.5f : getWidth() * -0.5f);
        viewActivity.setPivotY(getHeight() * 0.5f);
        viewActivity.animate().scaleX(scaleValue).scaleY(scaleValue).setDuration(ANIMATION_DURATION).start();
        menu.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
    }

    public void closeMenu() {
        isOpened = false;
        final LinearLayout menu = openedDirection == DIRECTION_LEFT ? layoutLeftMenu : layoutRightMenu;
        viewActivity.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).start();
        menu.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // A cancelled fade also ends here; the menu stays if it was opened again.
                if (!isOpened) {
                    menu.setVisibility(GONE);
                }
            }
        }).start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchOnContent = isOpened && isOnContent(ev);
                swipeTracking = !isOpened && !isInIgnoredView(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                if (swipeTracking) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        swipeTracking = false;
                        int direction = dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
                        if (!disabledSwipeDirections.contains(direction) && hasItems(direction)) {
                            // The content loses the rest of this gesture.
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                            openMenu(direction);
                            return true;
                        }
                    } else if (Math.abs(dy) > touchSlop) {
                        swipeTracking = false;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touchOnContent) {
                    touchOnContent = false;
                    closeMenu();
                    return true;
                }
                break;

            default:
                break;
        }
        if (touchOnContent) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean hasItems(int direction) {
        return (direction == DIRECTION_LEFT ? layoutLeftMenu : layoutRightMenu).getChildCount() > 0;
    }

    /**
     * Whether the touch lies on the content as it is drawn, i.e. scaled.
     */
    private boolean isOnContent(MotionEvent ev) {
        viewActivity.getHitRect(hitRect);
        return hitRect.contains((int) ev.getX(), (int) ev.getY());
    }

    /**
     * This menu fills the window from its top left corner, so window coordinates are its own.
     */
    private boolean isInIgnoredView(MotionEvent ev) {
        for (View view : ignoredViews) {
            if (view.getGlobalVisibleRect(hitRect) && hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
        }
        return false;
    }
}
