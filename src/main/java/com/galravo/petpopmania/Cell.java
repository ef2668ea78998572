/*
 * Mutable pair of ints; the copy constructor copies both values into a new pair, and sameAs
 * compares values and gives false for null instead of throwing.
 */
package com.galravo.petpopmania;

/**
 * A board position (col, row) or, where the callers say so, a pixel position (x in col, y in row).
 */
public class Cell {
	public int col;
	public int row;

	public Cell() {
	}

	public Cell(int col, int row) {
		this.col = col;
		this.row = row;
	}

	public Cell(Cell other) {
		this(other.col, other.row);
	}

	public boolean sameAs(Cell other) {
		return other != null && col == other.col && row == other.row;
	}
}
