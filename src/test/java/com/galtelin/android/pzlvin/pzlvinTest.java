/*
 * Robolectric tests that launch the pzlvin activity, drive it with synthetic touch drags and
 * options-menu picks, and check its pieces, dialogs, toasts and stored preferences. launch builds
 * the activity and calls readGrid, which derives the grid size from the display metrics and the
 * stored level and records the play ground's children as the cut pieces. The cell, home, at and
 * pieceAt helpers map piece margins to cells, and drag and solve move pieces by pixel coordinates
 * built from those same cell sizes. Store and Deleted stand in for the device's image store; their
 * static fields must be set through deviceStore before launch. Anything that recuts the picture
 * with a new grid needs readGrid again before the cell helpers are used.
 */
package com.galtelin.android.pzlvin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class pzlvinTest {

	/**
	 * Set by launch and replaced on each relaunch, so a test that relaunches sees only the newest
	 * activity.
	 */
	private pzlvin activity;
	private RelativeLayout playGround;
	/** Piece views in the order they were cut: column by column, so view i belongs in cell (i/rows, i%rows). */
	private List<View> cut = new ArrayList<View>();
	/**
	 * Grid size in cells and cell size in pixels, all derived in readGrid; every cell and drag
	 * computation depends on them.
	 */
	private int columns;
	private int rows;
	private int width;
	private int height;

	/*-------------------------**
	 * 			HELPERS
	 *-------------------------*/

	private SharedPreferences preferences() {
		// Mode 0 is MODE_PRIVATE; tests write the "level", "pic" and "media" keys here before
		// launch so that the activity reads them on create.
		return RuntimeEnvironment.getApplication().getSharedPreferences("app", 0);
	}

	private void launch() {
		// setup() runs create, start, resume and visible, so the pieces already exist when
		// readGrid reads them.
		activity = Robolectric.buildActivity(pzlvin.class).setup().get();
		playGround = (RelativeLayout) activity.findViewById(R.id.playGround);
		readGrid();
	}

	/** Keeps the piece views and the cell size that the screen and the stored level give. */
	private void readGrid() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Play height is the screen minus the banner, whose dp height is scaled by density to
		// pixels.
		int screenH = dm.heightPixels - (int) (pzlvin.ADMOB_HEIGHT * dm.density);
		int level = preferences().getInt("level", 3);
		// Integer division; for example, level 3 on a 480-pixel-wide screen gives 3 + 2 = 5
		// columns of 96 pixels each.
		columns = level + dm.widthPixels / 240;
		rows = level + screenH / 240;
		width = dm.widthPixels / columns;
		height = screenH / rows;
		cut.clear();
		// The child order is taken to be the cut order, which the home check relies on.
		for (int i = 0; i < playGround.getChildCount(); i++) cut.add(playGround.getChildAt(i));
	}

	/** Cell (0-based column and row) where a piece rests. */
	private int[] cell(View piece) {
		RelativeLayout.LayoutParams pos = (RelativeLayout.LayoutParams) piece.getLayoutParams();
		// Integer division of the margins picks the cell; a left margin of 150 with 96-pixel cells
		// is column 1.
		return new int[] {pos.leftMargin / width, pos.topMargin / height};
	}

	/** Whether the i-th piece cut rests on its own cell. */
	private boolean home(int i) {
		int[] at = cell(cut.get(i));
		// Column-major order: with 4 rows, piece 6 belongs at column 6/4 = 1, row 6%4 = 2.
		return at[0] == i / rows && at[1] == i % rows;
	}

	/** Cell where a piece rests, as "column,row". */
	private String at(View piece) {
		// Kept as a string so that assertEquals can report a mismatch readably.
		return cell(piece)[0] + "," + cell(piece)[1];
	}

	private View pieceAt(int column, int row) {
		for (View piece : cut) {
			// Returns the first piece found in that cell, or null if none rests there.
			if (at(piece).equals(column + "," + row)) return piece;
		}
		return null;
	}

	private void touch(int action, int x, int y) {
		// Down and event times are both 0 and no meta keys are set; the event is recycled once the
		// play ground has handled it.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		playGround.dispatchTouchEvent(event);
		event.recycle();
	}

	private void drag(int column, int row, int toX, int toY) {
		// The drag starts at the cell's centre so integer rounding cannot put the press in a
		// neighbouring cell; the move goes halfway before the release at the target pixel.
		int x = column * width + width / 2;
		int y = row * height + height / 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	/** Drags every piece that is out of place onto its own cell; returns the drops made. */
	private int solve() {
		int drops = 0;
		// Each piece is checked afresh because a drop swaps two pieces, so a piece already visited
		// may have moved; the displaced piece lands on i's old cell, never on an earlier home.
		for (int i = 0; i < cut.size(); i++) {
			if (!home(i)) {
				int[] at = cell(cut.get(i));
				// The target is the centre of piece i's own cell.
				drag(at[0], at[1], (i / rows) * width + width / 2, (i % rows) * height + height / 2);
				drops++;
			}
		}
		return drops;
	}

	private void select(int id) {
		// The PopupMenu only supplies an empty Menu for the activity to fill; idling the main
		// looper then runs whatever the selection posted, such as showing a dialog.
		Menu menu = new PopupMenu(activity, playGround).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The bundled picture now shown, as the bundled gallery opens on it. */
	private int currentPicture() {
		// Opening the bundled gallery selects the current picture, which is read and then
		// dismissed so later tests see their own dialogs.
		select(R.id.next_app);
		Dialog gallery = ShadowDialog.getLatestDialog();
		int shown = ((Gallery) gallery.findViewById(R.id.nextGallery)).getSelectedItemPosition();
		gallery.dismiss();
		return shown;
	}

	/** The whole picture behind the hint. */
	private Bitmap whole() {
		// The hint's ImageView is the first child of hintGround; its drawable holds the whole
		// uncut picture.
		ImageView hint = (ImageView) ((RelativeLayout) activity.findViewById(R.id.hintGround)).getChildAt(0);
		return ((BitmapDrawable) hint.getDrawable()).getBitmap();
	}

	/** Description of the whole picture, which names the device picture it came from. */
	private String picture() {
		// The description is set by the shadow in Deleted, so device pictures carry their content
		// URI and bundled ones do not.
		return shadowOf(whole()).getDescription();
	}

	private void next() {
		// The negative button of the latest alert dialog; on the solved dialog it opens the next
		// picture.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stands for the device's image store: thumbnail rows 1 to rows, of images 11 onwards. */
	public static class Store extends ContentProvider {
		/**
		 * Static because Robolectric constructs the provider itself; rows is the thumbnail count
		 * and gone is the row whose full image fails to load.
		 */
		static int rows;
		static int gone;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID});
			// Row r maps thumbnail r to image 10 + r, so rows 3 lists images 11, 12 and 13, and
			// rows 0 gives an empty cursor.
			for (int row = 1; row <= rows; row++) cursor.addRow(new Object[] {row, 10 + row});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Reads the store's pictures as Robolectric does, but image 10 + gone was deleted after its thumbnail was listed. */
	@Implements(MediaStore.Images.Media.class)
	public static class Deleted {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri url) throws IOException {
			// With gone 0 this matches image 10, which no row lists, so no picture fails.
			if (url.getLastPathSegment().equals(String.valueOf(10 + Store.gone))) throw new FileNotFoundException(url.toString());
			Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			shadowOf(picture).setDescription("Bitmap for " + url);
			return picture;
		}
	}

	private void deviceStore(int rows, int gone) {
		Store.rows = rows;
		Store.gone = gone;
		// Registered under MediaStore.AUTHORITY so that media queries made through the content
		// resolver reach Store.
		Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
	}

	/*-------------------------**
	 * 			START
	 *-------------------------*/

	@Test
	public void startShowsTheBannerAndTheShuffledCutPicture() {
		launch();
		LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.adLayout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		assertEquals(columns * rows, playGround.getChildCount());
		int homeless = 0;
		for (int i = 0; i < cut.size(); i++) {
			if (!home(i)) homeless++;
		}
		// At least one piece away from home shows that the cut was shuffled.
		assertTrue(homeless > 0);
	}

	@Test
	@Config(shadows = Deleted.class)
	public void launchUsesTheStoredLevelAndFallsBackToBundledPicturesWithoutReadableDevicePictures() {
		// Level 2 on the test screen gives 9 pieces, which can only be 3 columns by 3 rows; with
		// no store registered, the device-picture choice falls back to a bundled picture.
		preferences().edit().putInt("level", 2).putBoolean("media", true).commit();
		launch();
		assertEquals(9, playGround.getChildCount());
		assertFalse(picture().contains("content://media"));

		// The single listed image is gone, so an error toast appears and a bundled picture is cut
		// instead.
		deviceStore(1, 1);
		launch();
		assertEquals(activity.getString(R.string.err_open), ShadowToast.getTextOfLatestToast());
		assertEquals(9, playGround.getChildCount());
		assertFalse(picture().contains("content://media"));
	}

	@Test
	public void launchStartsOnThePictureAfterTheStoredOneAndWrapsAfter27() {
		// Stored picture 26 starts on 27 and stored 27 wraps to 0, so the bundled pictures run
		// from 0 to 27.
		preferences().edit().putInt("pic", 26).commit();
		launch();
		assertEquals(27, currentPicture());
		preferences().edit().putInt("pic", 27).commit();
		launch();
		assertEquals(0, currentPicture());
	}

	/*-------------------------**
	 * 			PLAY
	 *-------------------------*/

	@Test
	public void dragSwapsTwoPiecesOwnCellSwapsNothingAndPastTheEdgeLandsOnTheEdge() {
		launch();
		View first = pieceAt(0, 0);
		View second = pieceAt(1, 1);
		drag(0, 0, width + width / 2, height + height / 2);
		assertEquals("1,1", at(first));
		assertEquals("0,0", at(second));

		// Releasing 3 pixels inside the piece's own cell changes nothing.
		drag(1, 1, width + 3, height + 3);
		assertEquals("1,1", at(first));
		assertEquals("0,0", at(second));

		View corner = pieceAt(columns - 1, 0);
		// The release beyond the right edge and above the top lands on the top-right cell, whose
		// piece swaps back to cell 1,1.
		drag(1, 1, columns * width + 40, -40);
		assertEquals((columns - 1) + ",0", at(first));
		assertEquals("1,1", at(corner));
	}

	@Test
	public void solvingShowsTheGoldenDialogStoresThePictureAndItsButtonOpensTheNextAfter27Comes0() {
		preferences().edit().putInt("pic", 26).commit();
		launch();
		// Advancing the clock 7 seconds before solving fixes the time shown in the solved title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		solve();
		AlertDialog solved = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(solved.isShowing());
		assertEquals(R.drawable.icon_golden_piece, shadowOf(((ImageView) solved.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals("Solved in 7 seconds", shadowOf(solved).getTitle().toString());
		assertEquals(27, preferences().getInt("pic", -1));
		next();
		assertEquals(0, currentPicture());
	}

	/*-------------------------**
	 * 			MENU
	 *-------------------------*/

	@Test
	public void bundledGalleryShowsAll28OnTheCurrentPictureAndStartsTheTappedOne() {
		preferences().edit().putBoolean("media", true).commit();
		launch();
		select(R.id.next_app);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Gallery gallery = (Gallery) dialog.findViewById(R.id.nextGallery);
		assertEquals(28, gallery.getAdapter().getCount());
		// The first launch shows picture 1; opening the bundled gallery switches the stored media
		// choice off.
		assertEquals(1, gallery.getSelectedItemPosition());
		assertFalse(preferences().getBoolean("media", true));
		gallery.performItemClick(null, 5, 5);
		assertFalse(dialog.isShowing());
		assertEquals(5, currentPicture());
	}

	@Test
	@Config(shadows = Deleted.class)
	public void deviceGalleryStartsTheTappedPictureAndSolvingMovesToTheNextRowWrappingAndOneGoneKeepsThePrevious() {
		// Three thumbnails, with image 13 gone; tapping position 1 opens image 12.
		deviceStore(3, 3);
		launch();
		select(R.id.next_mobile);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Gallery gallery = (Gallery) dialog.findViewById(R.id.nextGallery);
		assertEquals(3, gallery.getAdapter().getCount());
		gallery.performItemClick(null, 1, 1);
		assertTrue(picture().startsWith("Bitmap for content://media/external/images/media/12 "));
		assertTrue(preferences().getBoolean("media", false));
		solve();
		next();
		// Moving to row 3 fails, so the toast appears, image 12 stays with its bitmap not
		// recycled, and the grid is cut again.
		assertEquals(activity.getString(R.string.err_open), ShadowToast.getTextOfLatestToast());
		assertTrue(picture().startsWith("Bitmap for content://media/external/images/media/12 "));
		assertFalse(whole().isRecycled());
		assertEquals(columns * rows, playGround.getChildCount());
		solve();
		next();
		// The next row after 3 wraps to row 1, which is image 11.
		assertTrue(picture().startsWith("Bitmap for content://media/external/images/media/11 "));
	}

	@Test
	public void emptyDeviceStoreShowsNotFoundAndKeepsTheMediaChoice() {
		deviceStore(0, 0);
		launch();
		select(R.id.next_mobile);
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.galleryString);
		assertEquals(activity.getString(R.string.err_notfound), text.getText().toString());
		// An empty store shows the not-found text and never writes the media choice.
		assertFalse(preferences().contains("media"));
	}

	@Test
	public void hintShowsTheWholePictureForAboutTwoSeconds() {
		launch();
		View hint = ((RelativeLayout) activity.findViewById(R.id.hintGround)).getChildAt(0);
		assertEquals(View.GONE, hint.getVisibility());
		select(R.id.hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		// The hint stays visible at 1.9 seconds and is gone by 2.1 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(View.VISIBLE, hint.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.GONE, hint.getVisibility());
	}

	@Test
	public void statsShowThePlaySoFarAndReturnCloses() {
		launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		select(R.id.hint);
		drag(0, 0, width / 2, height / 2);
		// The first drag releases on its own cell and is counted as a drop along with the drops
		// solve makes.
		int drops = 1 + solve();
		select(R.id.stats);
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] stats = {R.id.quitStat1, R.id.quitStat2, R.id.quitStat3, R.id.quitStat4, R.id.quitStat5};
		int[] values = {2, 1, 1, 1, drops};
		for (int i = 0; i < stats.length; i++) {
			String text = ((TextView) dialog.findViewById(stats[i])).getText().toString();
			// Each value is matched with a space on each side so that, for instance, 1 does not
			// match inside 12.
			assertTrue(text, text.contains(" " + values[i] + " "));
		}
		dialog.findViewById(R.id.buttonReturn).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void settingsCheckTheLevelAndSaveRecutsTheSamePictureOnlyWhenItChanged() {
		launch();
		select(R.id.settings);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((RadioButton) dialog.findViewById(R.id.level3)).isChecked());
		String before = at(cut.get(0));
		dialog.findViewById(R.id.buttonSave).performClick();
		assertEquals(columns * rows, playGround.getChildCount());
		// Saving the unchanged level leaves the first piece where it was, so nothing was recut.
		assertEquals(before, at(cut.get(0)));

		select(R.id.settings);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.level5).performClick();
		dialog.findViewById(R.id.buttonSave).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(5, preferences().getInt("level", 0));
		// Level 5 changes the grid, so readGrid must rerun before counting the 36 pieces; the
		// picture stays number 1.
		readGrid();
		assertEquals(36, playGround.getChildCount());
		assertEquals(1, currentPicture());
	}

	@Test
	public void helpSysreqAndAboutOpenTheirDialogsAndCloseWithTheirButton() {
		launch();
		int[][] notes = {
				{R.id.help, R.string.help_title, R.string.help_string},
				{R.id.sysreq, R.string.sysreq_title, R.string.sysreq_string},
				{R.id.about, R.string.about_title, R.string.about_string}};
		for (int[] note : notes) {
			select(note[0]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(note[1]), shadowOf(dialog).getTitle().toString());
			assertEquals(activity.getString(note[2]), shadowOf(dialog).getMessage().toString());
			assertEquals(R.drawable.icon, shadowOf(dialog).getIconId());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void quitAndTheBackKeyFinishTheActivity() {
		launch();
		select(R.id.quit);
		assertTrue(activity.isFinishing());
		launch();
		// A back key press alone finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
