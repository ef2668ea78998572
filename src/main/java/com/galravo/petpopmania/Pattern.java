/*
 * An ordered list of cells forming one path, with lookups that compare cells by sameAs instead of
 * the list's equals-based search.
 */
package com.galravo.petpopmania;

import java.util.ArrayList;

public class Pattern extends ArrayList<Cell> {
	private boolean active = true;
	
	public Pattern() {
		super();
	}
	
	public boolean containsPoint(Cell p) {
		for (Cell c : this) {
			if (c.sameAs(p)) return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the first matching index, or -1.
	 */
	public int indexOfPoint(Cell p) {
		int i;
		for (i=0; i < this.size(); i++) {
			if (this.get(i).sameAs(p)) return i;
		}
		
		return -1;
	}
	
	@Override
	public String toString() {
		String string = "Matches: ";
		for (int i=0; i < size(); i++) {
			string += "(" + this.get(i).col + ", " + this.get(i).row + ")";
		}
		
		return string;
	}
}
