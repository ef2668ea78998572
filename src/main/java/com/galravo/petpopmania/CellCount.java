/*
 * Plain holder; the constructor keeps the given cell by reference, without copying it.
 */
package com.galravo.petpopmania;

/**
 * A cell and the special kind (2, 3 or 4) that belongs to it.
 */
public class CellCount {
	public Cell cell;
	public int kind;

	public CellCount(Cell cell, int kind) {
		this.cell = cell;
		this.kind = kind;
	}
}
