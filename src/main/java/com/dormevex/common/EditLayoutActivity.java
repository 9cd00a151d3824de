/*
 * Builds an editing EmuLayout with L/R and edit mode on, sized to its own view, and a LayoutView
 * that draws each shown item and moves the rect under the finger. mSelected is shared by the
 * view's touch handling and the options menu. The last item touched stays selected after the
 * finger lifts, so the size entry acts on it. Every change stays in mLayout until the save entry
 * writes it with saveLayout.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.dormevex.johngbalite.R;

/**
 * Edits the game screen's layout for one orientation (extra "Orientation": 0 landscape, 1
 * portrait), in the game screen's window. Each enabled item is a labelled box: drag one to move it;
 * a tap on the menu button item opens the options menu, which sizes the selected item, switches the
 * pad and the function buttons, restores the defaults and saves.
 */
public class EditLayoutActivity extends Activity {
	/**
	 * Pad sizes offered by the size dialog, indexed by the row the user picks; the dialog's list
	 * can therefore have no more than these five rows, in this order.
	 */
	private static final int[] SIZES = {
		DefaultLayout.VPAD_SIZE_SMALLEST, DefaultLayout.VPAD_SIZE_SMALL, DefaultLayout.VPAD_SIZE_NORMAL,
		DefaultLayout.VPAD_SIZE_LARGE, DefaultLayout.VPAD_SIZE_LARGEST,
	};

	/**
	 * Editing copy of the layout: item rects are moved in place and are written out only by
	 * saveLayout.
	 */
	private EmuLayout mLayout;
	private View mView;
	/**
	 * Index of the item last touched down on, or -1 when that touch hit nothing; it survives
	 * ACTION_UP so the menu's size entry can act on it.
	 */
	private int mSelected = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same window setup as the game screen, and runs before setContentView because
		// requestWindowFeature must come before the content is set.
		EmuActivity.setUpWindow(this);
		setRequestedOrientation(getIntent().getIntExtra("Orientation", 0) == 0
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mLayout = new EmuLayout(this, DefaultLayout.LAYOUT_ENABLE_LR | DefaultLayout.LAYOUT_EDITMODE);
		mLayout.init(getResources().getDisplayMetrics().density);
		mView = new LayoutView(this);
		setContentView(mView);
	}

	/**
	 * An item counts as shown only when it is enabled and its rect exists and has area; drawing
	 * and hit testing both go through this check.
	 */
	private boolean isItemShown(int item) {
		Rect rect = mLayout.getItemRect(item);
		return mLayout.isItemEnabled(item) && rect != null && !rect.isEmpty();
	}

	/** The item under a point; the combined A+B and Y+B areas are never picked by themselves. */
	private int findItem(int x, int y) {
		// Scans from the highest index down, the reverse of the draw order in onDraw, so the item
		// drawn on top wins where rects overlap. The game frame is skipped here and tried last
		// because every other item is drawn over it; A+B and Y+B are skipped because
		// updateCombined rebuilds their rects from A, B and Y.
		for (int i = DefaultLayout.MAX_RECT - 1; i >= 0; i--) {
			if (i == DefaultLayout.INDEX_BUTTON_AB || i == DefaultLayout.INDEX_BUTTON_YB || i == DefaultLayout.INDEX_GAME_FRAME) continue;
			if (isItemShown(i) && mLayout.getItemRect(i).contains(x, y)) return i;
		}
		return (isItemShown(DefaultLayout.INDEX_GAME_FRAME) && mLayout.getItemRect(DefaultLayout.INDEX_GAME_FRAME).contains(x, y))
				? DefaultLayout.INDEX_GAME_FRAME : -1;
	}

	/**
	 * B belongs to both combined areas, so moving B recomputes both; moving A or Y recomputes only
	 * its own area.
	 */
	private void updateCombined(int item) {
		if (item == DefaultLayout.INDEX_BUTTON_A || item == DefaultLayout.INDEX_BUTTON_B) mLayout.updateAB();
		if (item == DefaultLayout.INDEX_BUTTON_Y || item == DefaultLayout.INDEX_BUTTON_B) mLayout.updateYB();
	}

	private class LayoutView extends View {
		private final Paint mPaint = new Paint();
		/**
		 * Pointer position at the previous event, so each ACTION_MOVE offsets the rect by the
		 * delta since then.
		 */
		private float mLastX, mLastY;

		LayoutView(Context context) {
			super(context);
			mPaint.setAntiAlias(true);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTextSize(14 * mLayout.getDensity());
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Lays the items out for this view's size, so the edited coordinates match the game
			// screen's window.
			mLayout.updateLayout(getContext(), w, h);
		}

		private void drawItem(Canvas canvas, int i) {
			if (!isItemShown(i)) return;
			Rect rect = mLayout.getItemRect(i);
			mPaint.setStyle(Paint.Style.FILL);
			// The selected item gets its own fill, the game frame an opaque fill, and the rest a
			// translucent one so overlapping items stay visible.
			mPaint.setColor(i == mSelected ? 0xc0ff8c00 : (i == DefaultLayout.INDEX_GAME_FRAME ? 0xff2e3a59 : 0xa0606060));
			canvas.drawRect(rect, mPaint);
			mPaint.setColor(Color.WHITE);
			canvas.drawText(DefaultLayout.ITEM_NAME[i], rect.exactCenterX(), rect.exactCenterY(), mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(rect, mPaint);
		}

		/** The game frame first, so that the pad is drawn over it as in the game. */
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
			drawItem(canvas, DefaultLayout.INDEX_GAME_FRAME);
			for (int i = 0; i < DefaultLayout.MAX_RECT; i++) {
				if (i != DefaultLayout.INDEX_GAME_FRAME) drawItem(canvas, i);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mSelected = findItem((int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (mSelected >= 0) {
					// Each delta is truncated to whole pixels: with the last point at (100, 200)
					// and the new one at (112.6, 195), the rect moves by (12, -5).
					mLayout.getItemRect(mSelected).offset((int) (event.getX() - mLastX), (int) (event.getY() - mLastY));
					updateCombined(mSelected);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mSelected >= 0) {
					Rect rect = mLayout.getItemRect(mSelected);
					// On release, trim snaps the rect to the layout unit and reviseRect keeps it
					// inside the view; only then are the combined areas rebuilt from it.
					DefaultLayout.trim(rect, mLayout.getLayoutUnit(), mSelected);
					DefaultLayout.reviseRect(getWidth(), getHeight(), rect);
					updateCombined(mSelected);
				}
				// A tap on the menu item opens the options menu, whether or not it was dragged,
				// and leaves that item selected.
				if (mSelected == DefaultLayout.INDEX_BUTTON_MENU) openOptionsMenu();
				break;
			}
			// Stored after every action, including ACTION_DOWN, so the first move is measured from
			// where the finger landed.
			mLastX = event.getX();
			mLastY = event.getY();
			invalidate();
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.editlayout, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the check marks follow any toggles made since.
		menu.findItem(R.id.menu_layout_vpad).setChecked(mLayout.isVpadEnabled());
		menu.findItem(R.id.menu_layout_quicksave).setChecked(mLayout.isQuickSaveEnabled());
		menu.findItem(R.id.menu_layout_quickload).setChecked(mLayout.isQuickLoadEnabled());
		menu.findItem(R.id.menu_layout_fastforward).setChecked(mLayout.isFastForwardEnabled());
		return true;
	}

	private void showSizeDialog(DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.menu_layout_size)
				.setItems(R.array.vpad_sizes, listener)
				.setNegativeButton(net.lingala.zip4j.R.string.status_bar_notification_info_overflow, null)
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_layout_size:
			// Size applies only to the selected item; with nothing selected, or with the game
			// frame selected, the entry does nothing.
			if (mSelected >= 0 && mSelected != DefaultLayout.INDEX_GAME_FRAME) {
				showSizeDialog(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mLayout.setSize(mSelected, SIZES[which]);
						mView.invalidate();
					}
				});
			}
			break;
		case R.id.menu_layout_vpad:
			mLayout.setVPadEnabled(!mLayout.isVpadEnabled());
			break;
		case R.id.menu_layout_quicksave:
			mLayout.setQuickSaveEnabled(!mLayout.isQuickSaveEnabled());
			break;
		case R.id.menu_layout_quickload:
			mLayout.setQuickLoadEnabled(!mLayout.isQuickLoadEnabled());
			break;
		case R.id.menu_layout_fastforward:
			mLayout.setFastForwardEnabled(!mLayout.isFastForwardEnabled());
			break;
		case R.id.menu_layout_restore:
			// Restore also asks for a size first, then passes the chosen size to restoreDefault.
			showSizeDialog(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mLayout.restoreDefault(EditLayoutActivity.this, SIZES[which]);
					mView.invalidate();
				}
			});
			break;
		case R.id.menu_layout_save:
			// Only this entry writes the edits; cancel finishes with them unsaved.
			mLayout.saveLayout(this);
			finish();
			break;
		case R.id.menu_layout_cancel:
			finish();
			break;
		}
		// Redraws after every entry, so toggled items appear or vanish at once.
		mView.invalidate();
		return true;
	}
}
