package com.galtelin.android.pzlvin;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * One puzzle piece: keeps its home cell and current cell (both 1-based column/row) plus the view
 * and margins that place it inside a RelativeLayout.
 */
class piece {
	
	public int initColumn;				// Original Column
	public int initRow;					// Original Row
	public int currentColumn;			// Column of current position
	public int currentRow;				// Row of current position
	private int height;					// Height of piece
	private int width;					// Width of piece
	private int initTouchX;				// Clicked X on touch
	private int initTouchY;				// Clicked Y on touch
	public RelativeLayout.LayoutParams pos;	// Layout position (margins from parent's top left)
	private int currentPosX;			// Current position on X axis (updated while dragging)
	private int currentPosY;			// Current position on Y axis (updated while dragging)
	private int initPosX;				// Resting position on X axis (updated on screen size changes and position updates)
	private int initPosY;				// Resting position on Y axis (updated on screen size changes and position updates)
	public ImageView pic;						// The piece picture

	public piece (Context mainContext, int positionC, int positionR) {
		super();
		initColumn=positionC;
		initRow=positionR;
		currentColumn=initColumn;
		currentRow=initRow;
	    pos = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    pos.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    pos.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    pic = new ImageView(mainContext);
	    pic.setWillNotCacheDrawing(true);	    
	    pic.setLayoutParams(pos);
	}
	
	public Boolean isAtOriginalPosition() {
		if (currentColumn == initColumn && currentRow == initRow) return true;
		return false;
	}
	
	public void setPosition(int setC, int setR) {
		currentColumn=setC;
		currentRow=setR;
		updatePosition();
	}

	public void startDrag(int startX, int startY) {
		initTouchX = startX;
		initTouchY = startY;
		// Brought to front so the dragged piece draws above the others.
		pic.bringToFront();
	}
	
	public void slideDrag(int slideX, int slideY) {
		// Keeps the finger's offset within the piece, so the piece moves by exactly as much as the
		// touch has moved since startDrag.
		currentPosX = initPosX - initTouchX + slideX;
		currentPosY = initPosY - initTouchY + slideY;
		pos.setMargins(currentPosX, currentPosY, 0, 0);
		pic.setLayoutParams(pos);
	}
	
	public void stopDrag(int stopX, int stopY, int piecesX, int piecesY) {
		// Finding current column and row where the piece is dropped
		int column = (int) (Math.floor(stopX / width) + 1);
		if (column > piecesX) column = piecesX;
		if (column < 1) column = 1;
		int row = (int) (Math.floor(stopY / height) + 1);
		if (row > piecesY) row = piecesY;
		if (row < 1) row = 1;
		
		// Saving the new position
		setPosition(column, row);
		updatePosition();
	}
	
	private void updatePosition() {
		// Gets the rows and colums and sets new initial position
		initPosX = (currentColumn - 1) * width;
		initPosY = (currentRow - 1) * height;
		pos.setMargins(initPosX, initPosY, 0, 0);
		pic.setLayoutParams(pos);
	}
	
	/**
	 * Must run before any drag or stopDrag, since width and height start at 0 and stopDrag divides
	 * by them. Integer division: screen 480 wide with 7 columns gives width 68, leaving 4 pixels
	 * unused.
	 */
	public void onScreen (int screenWidth, int screenHeight, int columns, int rows) {
		width = (int) Math.floor(screenWidth / columns);
		height = (int) Math.floor(screenHeight / rows);
		updatePosition();		
	}
}
