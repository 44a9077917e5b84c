/*
 * Hosts a left menu, a content pane and a right menu side by side in a horizontal scroll
 * container, and always settles on one of three scroll offsets. onMeasure sizes the panes from the
 * screen width and the dp paddings. onLayout resets to the content pane. On finger release,
 * onTouchEvent chooses a pane from the fling velocity or the drop position. onScrollChanged turns
 * the scroll offset into scale and alpha for each pane. The `current` field is shared by touch
 * handling, the open/close methods and isDrawerOpen, and the listener hears each pane chosen.
 */
package com.garrevan.lib.widget.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;

public class SlidingMenu extends HorizontalScrollView
{
	/**
	 * 1、当打开SlideMenu的时候，对Touch事件做拦截 2、手势监听，滚动内容部分设置一定的缩放形成效果
	 */

	private boolean once;

	/**
	 * SlideMenu内容部分
	 */
	private ViewGroup mContent;

	/**
	 * 菜单离屏幕右边的距离,dp为单位
	 */
	private int mMenuRightPadding = 100;
	/**
	 * Gap left of the right menu, in dp until the constructor converts it to px.
	 */
	private int mMenuLeftPadding = 100;

	/**
	 * 菜单的宽度
	 */
	private int leftMenuWidth, halfLeftMenuWidth, rightMenuWidth, halfRightMenuWidth;
	/**
	 * Read once at construction from the display metrics, not from this view's measured width.
	 */
	private int mScreenWidth;
	/**
	 * When false, scrollTo, computeScroll and the scaling in onScrollChanged do nothing, and
	 * onTouchEvent swallows touches.
	 */
	private boolean allowScroll = true;

	/**
	 * Used only by onInterceptTouchEvent to judge whether a drag is horizontal.
	 */
	private GestureDetector mGestureDetector;

	private ViewGroup leftMenu, rightMenu;

	public static final int LEFT = 0;
	public static final int MAIN = 1;
	public static final int RIGHT = 2;

	/**
	 * Set as soon as a pane is chosen, before the smooth scroll reaches it.
	 */
	private int current = MAIN;

	/**
	 * Pixels per second, because the tracker computes velocity with a 1000 ms unit.
	 */
	private static final int VELOCITY_X_SPEED = 800;

	/**
	 * Obtained lazily on the first handled touch, then reused for later events.
	 */
	private VelocityTracker mVelocityTracker;

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mScreenWidth = getScreenWidth(context);
		// dp 转为 px
		mMenuRightPadding = (int) (mMenuRightPadding * getResources().getDisplayMetrics().density);
		// For example, at density 1.5 the 100 dp padding becomes 150 px.
		mMenuLeftPadding = (int) (mMenuLeftPadding * getResources().getDisplayMetrics().density);

		// 创建手势监听器并设置滑屏监听
		mGestureDetector = new GestureDetector(new HScrollDetector());

		// 将渐变view的长度设置为0
		setFadingEdgeLength(0);
	}

	public SlidingMenu(Context context)
	{
		this(context, null, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// `once` is only set in onLayout, so pane widths are reapplied on every measure until the
		// first changed layout. For example, screen 1080 and padding 300 px give a leftMenuWidth
		// of 780 and a half of 390.
		if (!once)
		{
			// Needs child 0 to be a LinearLayout holding ViewGroups in the order left menu,
			// content, right menu; otherwise the casts or getChildAt fail.
			LinearLayout wrapper = (LinearLayout) this.getChildAt(0);
			leftMenu = (ViewGroup) wrapper.getChildAt(0);
			mContent = (ViewGroup) wrapper.getChildAt(1);
			rightMenu = (ViewGroup) wrapper.getChildAt(2);

			leftMenuWidth = mScreenWidth - mMenuRightPadding;
			halfLeftMenuWidth = leftMenuWidth / 2;

			rightMenuWidth = mScreenWidth - mMenuLeftPadding;
			halfRightMenuWidth = rightMenuWidth / 2;
			leftMenu.getLayoutParams().width = leftMenuWidth;
			rightMenu.getLayoutParams().width = rightMenuWidth;

			// Makes the content exactly one screen wide, so a scroll offset of leftMenuWidth shows
			// only the content.
			mContent.getLayoutParams().width = mScreenWidth;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void computeScroll()
	{
		if (allowScroll)
		{
			// Skipping this while disabled stops an in-progress smooth scroll or fling from
			// advancing.
			super.computeScroll();
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		if (allowScroll)
		{
			super.scrollTo(x, y);
		}
	}

	/**
	 * 通过设置偏移量，使内容区域显示在屏幕上
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (changed)
		{
			// Any size change snaps back to the content pane; the listener is told only if a menu
			// was showing.
			int previous = current;
			current = MAIN;
			// 隐藏左边菜单
			this.scrollTo(leftMenuWidth, 0);
			once = true;
			if (previous != MAIN && listener != null)
			{
				listener.OnCurrentPage(MAIN);
			}

		}

	}

	/**
	 * Vertical travel of the current gesture, measured from ACTION_DOWN.
	 */
	private float downY;
	private float moveY;

	/**
	 * 在主页面竖向滑动时不拦截，否则仅在横向滑动时拦截
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				moveY = downY;
				break;

			case MotionEvent.ACTION_MOVE:
				moveY = ev.getY();
				break;
		}

		// On the content pane with more than 10 px of vertical travel, super still sees the event
		// but false is returned so the child keeps the vertical scroll. Otherwise this view
		// intercepts only if both the scroll view and the detector agree.
		if (current == MAIN && Math.abs(moveY - downY) > 10)
		{
			super.onInterceptTouchEvent(ev);
		}
		else
		{
			boolean intercept = super.onInterceptTouchEvent(ev);
			boolean horizontal = mGestureDetector.onTouchEvent(ev);
			// The detector returns true only from onScroll when |dx| > |dy|, so ACTION_DOWN itself
			// is never intercepted.
			return intercept && horizontal;
		}
		return false;

	}

	@SuppressLint("Recycle")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!allowScroll)
		{
			return true;
		}

		if (mVelocityTracker == null)
		{
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		int scrollx = this.getScrollX();
		switch (ev.getAction())
		{
			// Only the release is handled here; other actions fall through to super, which does
			// the dragging.
			case MotionEvent.ACTION_UP:
			{
				mVelocityTracker.computeCurrentVelocity(1000);
				int xVelocity = (int) mVelocityTracker.getXVelocity();
				// A positive velocity means the finger moved right. With leftMenuWidth 780, a
				// release at 500 opens the left menu and a release at 1000 returns to the content.
				if (xVelocity > VELOCITY_X_SPEED)
				{
					if (scrollx <= leftMenuWidth)
					{
						current = LEFT;
						this.smoothScrollTo(0, 0);
						if (listener != null)
						{
							listener.OnCurrentPage(LEFT);
						}
					}
					else if (scrollx > leftMenuWidth)
					{
						current = MAIN;
						this.smoothScrollTo(leftMenuWidth, 0);
						if (listener != null)
						{
							listener.OnCurrentPage(MAIN);
						}
					}
				}
				else if (xVelocity < -VELOCITY_X_SPEED)
				{
					// A leftward fling from the content or beyond opens the right menu; from
					// inside the left menu it returns to the content.
					if (scrollx >= leftMenuWidth)
					{
						current = RIGHT;
						this.smoothScrollTo(leftMenuWidth + rightMenuWidth, 0);
						if (listener != null)
						{
							listener.OnCurrentPage(RIGHT);
						}
					}
					else if (scrollx < leftMenuWidth)
					{
						current = MAIN;
						this.smoothScrollTo(leftMenuWidth, 0);
						if (listener != null)
						{
							listener.OnCurrentPage(MAIN);
						}
					}
				}
				else
				{

					// A slow release snaps by half-widths. With both menus 780 wide: offsets 0–390
					// choose the left menu, 1170–1560 the right menu, and anything else the
					// content.
					if (scrollx <= halfLeftMenuWidth && scrollx >= 0)
					{
						current = LEFT;
						this.smoothScrollTo(0, 0);
						if (listener != null)
						{
							listener.OnCurrentPage(LEFT);
						}
					}
					else if (scrollx <= (leftMenuWidth + rightMenuWidth) && scrollx >= (leftMenuWidth + halfRightMenuWidth))
					{
						current = RIGHT;
						this.smoothScrollTo((leftMenuWidth + rightMenuWidth), 0);
						if (listener != null)
						{
							listener.OnCurrentPage(RIGHT);
						}
					}
					else
					{
						current = MAIN;
						this.smoothScrollTo(leftMenuWidth, 0);
						if (listener != null)
						{
							listener.OnCurrentPage(MAIN);
						}
					}

				}

			}
				// Consumes the release without calling super, so the scroll view's own fling never
				// starts.
				return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 打开左菜单
	 */
	public void openLeftMenu()
	{
		// Does nothing if the left menu is already chosen; closeMenu has no such check and
		// notifies every time.
		if (current != LEFT)
		{
			this.smoothScrollTo(0, 0);
			current = LEFT;
			if (listener != null)
			{
				listener.OnCurrentPage(LEFT);
			}
		}
	}

	/**
	 * 打开右菜单
	 */
	public void openRightMenu()
	{
		if (current != RIGHT)
		{
			current = RIGHT;
			this.smoothScrollTo(leftMenuWidth + rightMenuWidth, 0);
			if (listener != null)
			{
				listener.OnCurrentPage(RIGHT);
			}
		}
	}

	/**
	 * 关闭菜单
	 */
	public void closeMenu()
	{
		current = MAIN;
		this.smoothScrollTo(leftMenuWidth, 0);
		if (listener != null)
		{
			listener.OnCurrentPage(MAIN);
		}
	}

	/**
	 * True for either menu.
	 */
	public boolean isDrawerOpen()
	{
		if (current != MAIN)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setScrollable(boolean allowScroll)
	{
		this.allowScroll = allowScroll;
	}

	/**
	 * 滚动发生时
	 */

	// l表示scrollx
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (allowScroll)
		{
			// scale1 is 0 with the left menu fully open and 1 at the content offset. The left menu
			// goes from scale 1 to 0.7 and alpha 1 to 0.6, and the content (rightScale1) goes from
			// 0.8 to 1.
			float scale1 = l * 1.0f / leftMenuWidth; // 1 ~ 0
			float leftScale = 1 - 0.3f * scale1;

			float rightScale1 = 0.8f + 0.2f * scale1;

			// Uses 2*rightMenuWidth. For example, with both menus 780 wide, l = 780 gives scale2 =
			// 1 and l = 1560 gives 0, so the right menu shows at full scale and the content at
			// 0.8.
			float scale2 = (2 * rightMenuWidth - l) * 1.0f / rightMenuWidth;

			float rightScale = 1 - 0.3f * scale2;

			float leftRightScale = 0.8f + 0.2f * scale2;

			ViewHelper.setScaleX(leftMenu, leftScale);
			ViewHelper.setScaleY(leftMenu, leftScale);
			ViewHelper.setAlpha(leftMenu, 0.6f + 0.4f * (1 - scale1));

			ViewHelper.setScaleX(rightMenu, rightScale);
			ViewHelper.setScaleY(rightMenu, rightScale);
			ViewHelper.setAlpha(rightMenu, 0.6f + 0.4f * (1 - scale2));

			// 设置content的缩放中心

			if (l > leftMenuWidth)
			{
				ViewHelper.setPivotX(mContent, mContent.getWidth());
			}
			else
			{
				ViewHelper.setPivotX(mContent, 0);
			}
			ViewHelper.setPivotY(mContent, mContent.getHeight() / 2);

			int scrollx = this.getScrollX();
			// Offsets up to leftMenuWidth scale the content by the left-side factor; larger
			// offsets use the right-side factor.
			if (scrollx <= leftMenuWidth && scrollx >= 0)
			{
				ViewHelper.setScaleX(mContent, rightScale1);
				ViewHelper.setScaleY(mContent, rightScale1);
			}
			else if (scrollx <= (leftMenuWidth + rightMenuWidth) && scrollx > 0)
			{
				ViewHelper.setScaleX(mContent, leftRightScale);
				ViewHelper.setScaleY(mContent, leftRightScale);
			}
			else
			{
				ViewHelper.setScaleX(mContent, 1);
				ViewHelper.setScaleY(mContent, 1);
			}
		}

	}

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	private OnSlideMenuListener listener;

	/**
	 * 手势监听 判断是否是横向滑动
	 */
	class HScrollDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (Math.abs(distanceX) > Math.abs(distanceY))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public void setOnSlideMenuListener(OnSlideMenuListener onSlideClickListener)
	{
		this.listener = onSlideClickListener;
	}

	/**
	 * Receives LEFT, MAIN or RIGHT each time a pane is chosen, which can be before the scroll
	 * animation ends.
	 */
	public interface OnSlideMenuListener
	{
		/**
		 * LEFT, MAIN, RIGHT
		 */
		void OnCurrentPage(int position);
	}
}
