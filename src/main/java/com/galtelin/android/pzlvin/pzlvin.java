/*
 * Runs a sliding picture puzzle: a picture from the bundled assets or from the device's image
 * store is scaled to fill the screen above the ad banner, cut into a grid of piece views, and
 * shuffled. Touch events on the play area drag one piece and swap it with the piece under the drop
 * point; after every drop the grid is checked, and a solved grid records the picture and moves on
 * to the next one. Grid size comes from the screen size and the stored level, so updatePuzzleCut
 * must run before a picture is cut. The shared media cursor's current row also marks the current
 * device picture, so galleries, settings and the next-picture step all read and move it.
 */
package com.galtelin.android.pzlvin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class pzlvin extends Activity {

	/**
	 * Banner height in density-independent units; onCreate multiplies it by the display density
	 * and removes it from the usable screen height.
	 */
	public static final int ADMOB_HEIGHT=50;
	/**
	 * Highest bundled picture index; bundled pictures are numbered 0 to this value, so the bundled
	 * gallery shows NUMBER_PUZZLES+1 thumbnails.
	 */
	public static final int NUMBER_PUZZLES=27;
	
	/**
	 * Size of the piece table; initPuzzle fills indices 1 to maxPieces-2 only, so piecesX and
	 * piecesY must stay at or below 14.
	 */
	private static final int maxPieces=16;

	private static final String PREFERENCES_APP="app"; 
	private static final String PREFERENCE_PIC="pic";
	private static final String PREFERENCE_LEVEL="level";
	private static final String PREFERENCE_MEDIA="media";

	private AssetManager assets;
	private Cursor cursor;

	/**
	 * Indexed [original column][original row], both 1-based; a piece's current cell is kept in its
	 * own currentColumn and currentRow, and index 0 is never filled.
	 */
	private piece pieces[][]=new piece[maxPieces][maxPieces];

	private RelativeLayout layoutPlay;
	private RelativeLayout layoutHint;

	private ImageView hint;
	private Bitmap bitmap;

	private int screenW;
	private int screenH;
	private int piecesX;
	private int piecesY;
	private int piecesW;
	private int piecesH;
	/**
	 * Pixels trimmed from the right and bottom of every piece, leaving a one-pixel gap between
	 * neighbours.
	 */
	private int borders=1;

	/**
	 * Index of the bundled picture now shown; it is only meaningful while fromDevice is false.
	 */
	private int imgIndex_current;
	private int lvlIndex;
	/**
	 * True when pictures come from the device image store, whose current one is the cursor's
	 * current row.
	 */
	private Boolean fromDevice;
	private int timePlay;
	private long timeStart;
	private long timeEnd;

	private int gametotalMoves;
	private int gameaverageMoves;
	private int gamesPlayed;
	private int gamesDone;
	private int gameHints;
	private long gametimeStart;
	private long gametimeEnd;
	private int gametimePlay;

	/**
	 * Two-phase flag for showHint's runnable: false on the first run, which reposts itself, true
	 * on the second, which hides the hint.
	 */
	private Boolean hintShown;
	private Handler handler = new Handler();
	private Runnable runnable=null;

	/**
	 * Touch point where the current drag began; iCol and iRow hold the original indices of the
	 * piece being dragged.
	 */
	private int initTouchX;
	private int initTouchY;
	private int currentTouchX;
	private int currentTouchY;

	/**
	 * Original column and row of the piece picked up on ACTION_DOWN, used until the matching
	 * ACTION_UP.
	 */
	private int iCol;
	private int iRow;

	/*-------------------------**
	 * 		ACTIVITY
	 *-------------------------*/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);
		setContentView(R.layout.main);

		// Initialize AdMob
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);

		// Initiate a generic request to load the ad
		AdRequest request = new AdRequest();
		layout.addView(adView);
		adView.loadAd(request);

		// Get settings
		SharedPreferences preferences_app=this.getSharedPreferences(PREFERENCES_APP, MODE_PRIVATE);
		// Defaults are the first picture, level 3 and bundled pictures.
		imgIndex_current=preferences_app.getInt(PREFERENCE_PIC, 0);
		lvlIndex=preferences_app.getInt(PREFERENCE_LEVEL, 3);
		fromDevice=preferences_app.getBoolean(PREFERENCE_MEDIA, false);

		// Create list of mediafiles
		String[] columns = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID};
		// The cursor stays open for the activity's life; its current row is the current device
		// picture.
		cursor = this.managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, null, null, null);
		if (cursor!=null) {
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
			} else {
				// With no device thumbnails the saved media choice is dropped, so the game falls
				// back to bundled pictures.
				fromDevice=false;
			}
		} else {
			fromDevice=false;
		}

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW=dm.widthPixels;
		// Example: an 800-pixel-high display at density 1.5 loses 75 pixels, leaving 725 for the
		// puzzle.
		screenH=dm.heightPixels-(int) (ADMOB_HEIGHT*dm.density);

		// Set the touch listener
		layoutHint=(RelativeLayout) findViewById(R.id.hintGround);
		layoutPlay=(RelativeLayout) findViewById(R.id.playGround);

		layoutPlay.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent meAction) {
				switch (meAction.getAction()) {
				case MotionEvent.ACTION_DOWN:
					initTouchX=Math.round(meAction.getX());
					initTouchY=Math.round(meAction.getY());

					// Screen position gives a grid cell, and the cell is mapped back to the
					// original indices of the piece that now sits there.
					iCol=getOriginalColumn(getColumnByX(initTouchX), getRowByY(initTouchY));
					iRow=getOriginalRow(getColumnByX(initTouchX), getRowByY(initTouchY));

					pieces[iCol][iRow].startDrag(initTouchX, initTouchY);

					break;
				case MotionEvent.ACTION_MOVE:
					currentTouchX=Math.round(meAction.getX());
					currentTouchY=Math.round(meAction.getY());

					pieces[iCol][iRow].slideDrag(currentTouchX, currentTouchY);

					break;
				case MotionEvent.ACTION_UP:
					gametotalMoves++;

					currentTouchX=Math.round(meAction.getX());
					currentTouchY=Math.round(meAction.getY());

					// Finds the piece under the drop point the same way as on ACTION_DOWN.
					int nCol=getOriginalColumn(getColumnByX(currentTouchX), getRowByY(currentTouchY));
					int nRow=getOriginalRow(getColumnByX(currentTouchX), getRowByY(currentTouchY));

					if ((nCol!=iCol) || (nRow!=iRow)) {
						// The displaced piece takes the dragged piece's cell as read before
						// stopDrag, which is handed the drop point and the grid size; dropping on
						// the starting cell swaps nothing.
						pieces[nCol][nRow].setPosition(pieces[iCol][iRow].currentColumn, pieces[iCol][iRow].currentRow);
					}

					pieces[iCol][iRow].stopDrag(currentTouchX, currentTouchY, piecesX, piecesY);

					// Every drop, even one back onto the same cell, counts as a move before the
					// grid is checked.
					if(checkPuzzle()) {
						gamesDone++;

						SharedPreferences preferences_app=getSharedPreferences(PREFERENCES_APP, MODE_PRIVATE);

						// Remember the solved picture
						if (!fromDevice) {
							// Only a bundled index is stored; at the next launch showNext(false)
							// advances past it, so a player who solved picture 4 starts on picture
							// 5.
							preferences_app.edit().putInt(PREFERENCE_PIC, imgIndex_current).commit();
						}						

						// Show next picture.
						showNext(true);
					}

					break;
				}

				return true;
			}
		});

		hint=new ImageView(this);
		// The hint view shows the whole uncut picture and stays hidden until showHint.
		hint.setWillNotCacheDrawing(true);
		layoutHint.addView(hint);
		hint.setVisibility(View.GONE);

		assets = getAssets();

		// Now go!
		updatePuzzleCut();	
		gametimeStart=System.currentTimeMillis();
		gametotalMoves=0;
		gamesPlayed=0;
		gamesDone=0;
		initPuzzle();
		showNext(false);
	}
	
	/*-------------------------**
	 * 			INTERFACE
	 *-------------------------*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every listed item reports handled; an unknown id returns false and the menu goes on with
		// default handling.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.next_app: 
			// showGallery returns as soon as its dialog is open, so the media choice is saved
			// before the player picks a picture; a false result, such as an empty device store,
			// leaves the choice as it was.
			if (showGallery(false)) { 
				fromDevice=false;
				savePreferences();
			}
			handled=true;
			break;
		case R.id.next_mobile: 
			if (showGallery(true)) { 
				fromDevice=true;
				savePreferences();
			}
			handled=true;
			break;
		case R.id.hint:
			showHint();
			handled=true;
			break;
		case R.id.stats: 
			showStats();
			handled=true;
			break;
		case R.id.settings: 
			showSettings();
			handled=true;
			break;
		case R.id.help:
			showHelp();
			handled=true;
			break;
		case R.id.sysreq:
			showSysReq();
			handled=true;
			break;
		case R.id.about:
			showAbout();
			handled=true;
			break;
		case R.id.quit: 
			quitPZ();
			handled=true;
			break;
		}
		return handled;
	}

	/*-------------------------**
	 * 			SETTINGS
	 *-------------------------*/

	private void showSettings() {
		// Kept so Save can tell whether the level changed and a new cut is needed.
		final int savedLevel=lvlIndex;
		final Dialog dialog = new Dialog(this);
		RadioGroup mRadioGroup;
		// Index 0 is unused, so lvlIndex n selects RadioButtonArr[n-1], the button for level n;
		// the listener maps the same buttons back to values 2 to 5.
		RadioButton RadioButtonArr[]=new RadioButton[5];
		dialog.show();
		dialog.setContentView(R.layout.settings);
		dialog.setTitle(getResources().getString(R.string.settings_title));
		mRadioGroup = (RadioGroup) dialog.findViewById(R.id.levelGroup);
		RadioButtonArr[1]=(RadioButton) dialog.findViewById(R.id.level2);
		RadioButtonArr[2]=(RadioButton) dialog.findViewById(R.id.level3);
		RadioButtonArr[3]=(RadioButton) dialog.findViewById(R.id.level4);
		RadioButtonArr[4]=(RadioButton) dialog.findViewById(R.id.level5);

		RadioButtonArr[lvlIndex-1].setChecked(true);
		// lvlIndex changes as soon as a button is checked; closing without Save puts it back.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				lvlIndex=savedLevel;
			}
		});
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId) {
				case R.id.level2:
					lvlIndex=2;
					break;
				case R.id.level3:
					lvlIndex=3;
					break;
				case R.id.level4:
					lvlIndex=4;
					break;
				case R.id.level5:
					lvlIndex=5;
					break;
				}              
			}
		});

		Button buttonSave = (Button)dialog.findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				savePreferences();
				dialog.dismiss();

				// On a level change the same picture is recut at the new grid size: game is called
				// with load false, so the bitmap already loaded is reused and only the cut and
				// shuffle are redone.
				if (savedLevel!=lvlIndex) {
					updatePuzzleCut();
					if (!fromDevice) {
						game(Integer.toString(imgIndex_current), true, false);
					} else {
						if (cursor!=null) {
							if (cursor.getCount()>0) {
								game(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID))), false, false);
							} else {
								showGallery(false);
							}
						} else {
							showGallery(false);
						}
					}
				}
			}
		});		
	}

	public void savePreferences() {
		// Save changes in settings.
		SharedPreferences preferences_app=this.getSharedPreferences(PREFERENCES_APP, MODE_PRIVATE);
		// Media source and level are written in two separate commits.
		preferences_app.edit().putBoolean(PREFERENCE_MEDIA, fromDevice).commit();
		preferences_app.edit().putInt(PREFERENCE_LEVEL, lvlIndex).commit();
	}

	/*-------------------------**
	 * 		GALLERIES/HINT
	 *-------------------------*/

	private void showHint() {
		// Each request counts as one hint in the statistics.
		gameHints++;
		hintShown=false;
		hint.setVisibility(View.VISIBLE);
		hint.bringToFront();

		// The first run only sets hintShown and reposts itself two seconds later; the second run
		// hides the hint, so the picture is shown for about two seconds.
		runnable = new Runnable(){
			public void run() {
				if (hintShown) {
					hint.setVisibility(View.GONE);			 
				} else {
					hintShown=true;
					handler.postDelayed(this, 2000);
				}
			}
		};
		handler.post(runnable);
	}

	/**
	 * The parameter hides the field of the same name: true lists device thumbnails through the
	 * cursor, false lists bundled thumbnails. Returns true only when a selectable list was set up.
	 */
	private boolean showGallery(boolean fromDevice) {
		boolean result = false;
		final Dialog dialog=new Dialog(this);
		dialog.show();
		dialog.setContentView(R.layout.gallery);
		dialog.setTitle(Html.fromHtml(getResources().getString(R.string.gallery_title)));
		TextView galleryString=(TextView) dialog.findViewById(R.id.galleryString);
		galleryString.setText(Html.fromHtml(getResources().getString(R.string.gallery_string)));
		final Gallery gallery=(Gallery) dialog.findViewById(R.id.nextGallery);

		if (fromDevice) {
			if (cursor!=null) {
				if (cursor.getCount()>0) {
					cursor.moveToFirst();
					gallery.setAdapter(new ImageAdapter(pzlvin.this, false));
					gallery.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							dialog.dismiss();
							// Moving the shared cursor to the chosen row makes this picture the
							// current one, so the next-picture step continues from it.
							cursor.moveToPosition(position);
							game(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID))), false, true);
						}
					});
					result=true;
				} else {
					galleryString.setText(Html.fromHtml(getResources().getString(R.string.err_notfound)));
				}
			}
		} else {
			gallery.setAdapter(new ImageAdapter(pzlvin.this, true));
			// Starts the bundled gallery on the current picture.
			gallery.setSelection(imgIndex_current);
			gallery.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					imgIndex_current=position;
					game(Integer.toString(position), true, true);
					dialog.dismiss();
				}
			});
			result=true;
		}
		return result;
	}

	private void showNext(Boolean showDialog) {

		// Puzzle solved: show the time and offer the next picture
		if (showDialog) {
			timeEnd=System.currentTimeMillis();
			// Whole seconds since initGame started this round; for example 83450 ms gives 83.
			timePlay=(int) Math.floor((timeEnd-timeStart)/1000);

			new AlertDialog.Builder(this)
			.setIcon(getResources().getDrawable(R.drawable.icon_golden_piece))
			.setTitle(Html.fromHtml(
					getResources().getString(R.string.next_title1) + 
					"<b>" + Integer.toString(timePlay) + "</b>" + 
					getResources().getString(R.string.next_title2)
					))
					.setNegativeButton(getResources().getString(R.string.next_continue_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* Next 
							 * from: picture
							 * open: custom, next
							 */
							if (!fromDevice) {
								// This branch moves on while the index is below NUMBER_PUZZLES, so
								// it can reach index 27 before wrapping to 0.
								if (imgIndex_current<pzlvin.NUMBER_PUZZLES) {
									imgIndex_current++;
								} else {
									imgIndex_current=0;
								}

								game(Integer.toString(imgIndex_current), true, true);

								/* Next 
								 * from: media
								 * open: device, next
								 */
							} else {

								// Device pictures advance one cursor row and wrap from the last
								// row back to the first.
								if (!cursor.isLast()) {
									cursor.moveToNext();
								} else {
									cursor.moveToFirst();
								}

								game(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID))), false, true);
							}
						}
					})
					.show();

			// No dialog: go straight to the next picture
		} else {
			if (!fromDevice) {
				// Wraps to 0 once the index reaches NUMBER_PUZZLES, like the solved dialog's button.
				if (imgIndex_current<pzlvin.NUMBER_PUZZLES) {
					imgIndex_current++;
				} else {
					imgIndex_current=0;
				}
				game(Integer.toString(imgIndex_current), true, true);
			} else {
				if (!cursor.isLast()) {
					cursor.moveToNext();
				} else {
					cursor.moveToFirst();
				}
				game(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID))), false, true);
			}
		}
	}

	private void showSysReq() {
		new AlertDialog.Builder(this)
		.setTitle(Html.fromHtml(getResources().getString(R.string.sysreq_title)))
		.setMessage(Html.fromHtml(getResources().getString(R.string.sysreq_string)))
		.setIcon(R.drawable.icon)
		.setNegativeButton(getResources().getString(R.string.sysreq_continue_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();		
	}

	private void showAbout() {
		new AlertDialog.Builder(this)
		.setTitle(Html.fromHtml(getResources().getString(R.string.about_title)))
		.setMessage(Html.fromHtml(getResources().getString(R.string.about_string)))
		.setIcon(R.drawable.icon)
		.setNegativeButton(getResources().getString(R.string.about_continue_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();		
	}

	private void showHelp() {
		new AlertDialog.Builder(this)
		.setTitle(Html.fromHtml(getResources().getString(R.string.help_title)))
		.setMessage(Html.fromHtml(getResources().getString(R.string.help_string)))
		.setIcon(R.drawable.icon)
		.setNegativeButton(getResources().getString(R.string.help_continue_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitPZ();
		}
		// Returning false leaves other keys, and the back key after finish, to default handling.
		return false;
	}

	private void quitPZ() {
		finish();
	}

	/*-------------------------**
	 * 			STATS
	 *-------------------------*/

	private void showStats() {
		final Dialog dialog=new Dialog(this);
		dialog.show();
		dialog.setContentView(R.layout.stats);
		dialog.setTitle(getResources().getString(R.string.stats_title));

		gametimeEnd=System.currentTimeMillis();
		// Minutes since launch, rounded up: 61000 ms gives 1.02, shown as 2.
		gametimePlay=(int) Math.ceil((float)(gametimeEnd-gametimeStart)/60000);
		if (gamesDone>0) {
			// Integer division of total moves by solved puzzles, rounded down: 25 moves over 3
			// solved gives 8.
			gameaverageMoves=(int) Math.floor(gametotalMoves/gamesDone);
		} else {
			gameaverageMoves=0;
		}

		TextView quitStat=(TextView) dialog.findViewById(R.id.quitStat);
		TextView quitStat1=(TextView) dialog.findViewById(R.id.quitStat1);
		TextView quitStat2=(TextView) dialog.findViewById(R.id.quitStat2);
		TextView quitStat3=(TextView) dialog.findViewById(R.id.quitStat3);
		TextView quitStat4=(TextView) dialog.findViewById(R.id.quitStat4);
		TextView quitStat5=(TextView) dialog.findViewById(R.id.quitStat5);
		quitStat.setText(Html.fromHtml(getResources().getString(R.string.stats_stat)));
		quitStat1.setText(Html.fromHtml(getResources().getString(R.string.stats_stat1)+" <i>(min) </i>:<b> "+(gametimePlay)+" </b>"));
		quitStat2.setText(Html.fromHtml(getResources().getString(R.string.stats_stat2)+"<b> "+gamesPlayed+" </b>"));
		quitStat3.setText(Html.fromHtml(getResources().getString(R.string.stats_stat3)+"<b> "+gamesDone+" </b>"));
		quitStat4.setText(Html.fromHtml(getResources().getString(R.string.stats_stat4)+"<b> "+gameHints+" </b>"));
		quitStat5.setText(Html.fromHtml(getResources().getString(R.string.stats_stat5)+"<b> "+gameaverageMoves+" </b><br/>"));

		Button buttonReturn = (Button)dialog.findViewById(R.id.buttonReturn);
		buttonReturn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/*-------------------------**
	 * 			ENGINE
	 *-------------------------*/

	private void updatePuzzleCut() {
		// Each 240 pixels of screen adds one column or row on top of the level. Example: 480x725
		// at level 3 gives 3+2=5 columns and 3+3=6 rows, so pieces are 96x120 pixels.
		piecesX=lvlIndex+(int) Math.ceil(screenW/240);
		piecesY=lvlIndex+(int) Math.ceil(screenH/240);
		piecesW=(int) Math.floor((screenW/piecesX));
		piecesH=(int) Math.floor((screenH/piecesY));
	}

	private void openMedia(String fileNum) {
		float zoomFactor;
		int zoomX;
		int zoomY;

		// The previous picture is recycled only once a new one is read, so a picture that cannot
		// be read leaves the previous one in play.
		Bitmap previous=bitmap;
		System.gc();

		try {
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inPurgeable = true;

			// The store row id is appended to the media content URI to read the full image.
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileNum));
			if (previous!=null) {
				previous.recycle();
			}
			System.gc();

			// Choosing the larger ratio makes the scaled picture cover the screen in both
			// directions; any excess is then cropped evenly from both sides.
			zoomFactor=Math.max((float)screenW/bitmap.getWidth(), (float)screenH/bitmap.getHeight());

			// Example: a 600x800 picture on a 480x725 area scales by max(0.8, 0.906)=0.906 to
			// about 544x725, so 32 surplus pixels give zoomX 31 and zoomY 0.
			zoomX=(int) (bitmap.getWidth()*zoomFactor-screenW)/2;
			zoomY=(int) (bitmap.getHeight()*zoomFactor-screenH)/2;

			Matrix matrix=new Matrix();
			matrix.setScale(zoomFactor, zoomFactor);
			bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			System.gc();
			matrix.reset();
			// The reset matrix makes this step a pure crop to exactly screenW by screenH, the size
			// initGame requires.
			bitmap=Bitmap.createBitmap(bitmap, zoomX, zoomY, screenW, screenH, matrix, true);
			System.gc();
			hint.setImageBitmap(bitmap);

		} catch (IOException e) {
			e.printStackTrace();
			toastThis(getResources().getString(R.string.err_open));
		}
	}		

	private void openFile(String fileNum) {
		float zoomFactor;
		int zoomX;
		int zoomY;

		if (bitmap!=null) {
			bitmap.recycle();
		}
		System.gc();

		try {
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inPurgeable = true;

			// Bundled pictures are read from img/img_<index>.jpg in the assets and scaled and
			// cropped the same way as device pictures.
			InputStream imageStream=assets.open("img/img_"+fileNum+".jpg");
			bitmap = BitmapFactory.decodeStream(imageStream);
			imageStream.close();
			System.gc();

			zoomFactor=Math.max((float)screenW/bitmap.getWidth(), (float)screenH/bitmap.getHeight());

			zoomX=(int) (bitmap.getWidth()*zoomFactor-screenW)/2;
			zoomY=(int) (bitmap.getHeight()*zoomFactor-screenH)/2;

			Matrix matrix=new Matrix();
			matrix.setScale(zoomFactor, zoomFactor);
			bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			matrix.reset();
			System.gc();
			bitmap=Bitmap.createBitmap(bitmap, zoomX, zoomY, screenW, screenH, matrix, true);
			System.gc();
			hint.setImageBitmap(bitmap);

		} catch (IOException e) {
			e.printStackTrace();
			toastThis(getResources().getString(R.string.err_open));
		}

	}

	public void toastThis(String toastString){
		Toast toast = Toast.makeText(this, toastString, Toast.LENGTH_SHORT);
		toast.show();
	}

	private int getColumnByX(int posX) {
		// 1-based column, clamped to the grid so touches past the edges still hit a piece; with
		// 96-pixel pieces, x 250 gives 250/96=2 and column 3.
		int column = (int) (Math.floor(posX / piecesW)+1);
		if (column > piecesX)
			column = piecesX;
		if (column < 1)
			column = 1;
		return column;
	}

	private int getRowByY(int posY) {
		int row = (int) (Math.floor(posY / piecesH) + 1);
		if (row > piecesY)
			row = piecesY;
		if (row < 1)
			row = 1;
		return row;
	}

	private int getOriginalColumn(int currentC, int currentR) {
		// Returns 0 when no piece currently sits in the given cell.
		int oCol=0;
		for (int cX=1; cX<=piecesX; cX++) {
			for (int cY=1; cY<=piecesY; cY++) {
				if ((pieces[cX][cY].currentColumn==currentC) && (pieces[cX][cY].currentRow==currentR)) oCol=cX;
			}
		}
		return oCol;
	}

	private int getOriginalRow(int currentC, int currentR) {
		int oRow=0;
		for (int cX=1; cX<=piecesX; cX++) {
			for (int cY=1; cY<=piecesY; cY++) {
				if ((pieces[cX][cY].currentColumn==currentC) && (pieces[cX][cY].currentRow==currentR)) oRow=cY;
			}
		}
		return oRow;
	}

	private void swapPieces(int fromC, int fromR, int toC, int toR) {
		// The target's cell is saved first, because it is overwritten before the source piece
		// moves there.
		int saveX=pieces[toC][toR].currentColumn;
		int saveY=pieces[toC][toR].currentRow;		

		pieces[toC][toR].setPosition(pieces[fromC][fromR].currentColumn, pieces[fromC][fromR].currentRow);
		pieces[fromC][fromR].setPosition(saveX, saveY);
	}

	private void shufflePuzzle() {
		int nX;
		int nY;

		// Each cell swaps with a random cell, possibly itself, which is skipped; the result can
		// still be solved, so game repeats the shuffle.
		Random random=new Random();
		for (int cX=1; cX<=piecesX; cX++) {
			for (int cY=1; cY<=piecesY; cY++) {
				nX=random.nextInt(piecesX)+1;
				nY=random.nextInt(piecesY)+1;
				if ((nX!=cX) || (nY!=cY)) {
					swapPieces(cX, cY, nX, nY);
				}
			}
		}
	}

	private Boolean checkPuzzle() {
		Boolean ready=true;
		for (int cX=1; cX<=piecesX; cX++) {
			for (int cY=1; cY<=piecesY; cY++) {
				// The grid counts as solved only when every piece is back in its original cell.
				if (!pieces[cX][cY].isAtOriginalPosition()) ready=false;
			}
		}
		return ready;
	}

	private void game(String index, Boolean bundled, Boolean load) {

		// load false reuses the bitmap already loaded; otherwise bundled picks the bundled assets
		// (true) or the device image store (false).
		if (load) {
			if (bundled) {
				openFile(index);
			} else {
				openMedia(index);
				// A device picture that cannot be read at the start leaves no picture in play, so
				// the bundled one is cut instead.
				if (bitmap==null) {
					openFile(Integer.toString(imgIndex_current));
				}
			}
		}

		if (initGame()) {
			gamesPlayed++;
			// initGame leaves the grid solved, so shuffling repeats until at least one piece is
			// out of place.
			while (checkPuzzle()) {
				shufflePuzzle();
			}
		}
	}

	private void initPuzzle() {
		// Creates pieces 1 to 14 in each direction once; later games only recut and reposition
		// these.
		for (int cX=1; cX<maxPieces-1; cX++) {
			for (int cY=1; cY<maxPieces-1; cY++) {
				pieces[cX][cY]=new piece(this, cX, cY);
			}
		}
	}

	private Boolean initGame() {
		int xPos=0;
		int yPos=0;

		// IF BITMAP IS SMALLER THAN SCREEN
		if (bitmap.getWidth()<screenW || bitmap.getHeight()<screenH) {
			toastThis(getResources().getString(R.string.err_img));
			return false;
		} else {
			// Start time.
			timeStart=System.currentTimeMillis();

			// Old piece views are removed before the new ones are added, so each round starts from
			// a clean play area.
			layoutPlay.removeAllViewsInLayout();
			layoutPlay.destroyDrawingCache();

			for (int cX=1; cX<=piecesX; cX++) {
				for (int cY=1; cY<=piecesY; cY++) {

					xPos=(cX-1)*piecesW;
					yPos=(cY-1)*piecesH;

					// Original and current cells are set equal, so the grid starts solved until
					// game shuffles it.
					pieces[cX][cY].initColumn=cX;
					pieces[cX][cY].initRow=cY;
					pieces[cX][cY].currentColumn=cX;
					pieces[cX][cY].currentRow=cY;

					// Each piece is a piecesW by piecesH tile taken from the grid position (cX-1,
					// cY-1), less the border.
					pieces[cX][cY].pic.setImageBitmap(Bitmap.createBitmap(bitmap, xPos, yPos, piecesW-borders, piecesH-borders));
					pieces[cX][cY].onScreen(screenW, screenH, piecesX, piecesY);
					layoutPlay.addView(pieces[cX][cY].pic, pieces[cX][cY].pos);
				}
			}
			return true;
		}
	}

	/**
	 * Supplies gallery thumbnails: bundled true gives bundled thumbnails from the assets, false
	 * gives device thumbnails through the shared cursor.
	 */
	public class ImageAdapter extends BaseAdapter {
		private int mGalleryItemBackground;
		private Context context;
		private Boolean bundled;

		public ImageAdapter(Context c, Boolean bundledType) {
			context=c;
			bundled=bundledType;
			TypedArray attr = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = attr.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			attr.recycle();
		}

		public int getCount() {
			int val;
			if (bundled) {
				// Bundled thumbnails are numbered 0 to NUMBER_PUZZLES, hence one more than the
				// constant.
				val=NUMBER_PUZZLES+1;
			} else {
				val=cursor.getCount();
			}
			return val;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView thumbnail = new ImageView(this.context);
			thumbnail.setWillNotCacheDrawing(true);
			InputStream imageStream;
			if (bundled) {
				if (convertView==null) { 
					try {
						// Thumbnail for bundled picture N is read from thumbs/img_N.jpg.
						imageStream = assets.open("thumbs/img_"+position+".jpg");
						Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
						imageStream.close();
						thumbnail.setImageBitmap(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (convertView==null) { 
					// Drawing a device thumbnail moves the shared cursor, so after the gallery
					// scrolls its row no longer marks the current picture until an item is chosen.
					cursor.moveToPosition(position); 
					int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
					thumbnail.setImageURI(Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, ""+id));
				}
			}
			thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Every thumbnail is sized to a third of the play area in each direction.
			thumbnail.setLayoutParams(new Gallery.LayoutParams(screenW/3,screenH/3));
			thumbnail.setBackgroundResource(mGalleryItemBackground);
			return thumbnail;
		}
	}
}
