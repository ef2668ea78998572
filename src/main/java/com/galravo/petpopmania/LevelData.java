/*
 * Holds one level's rules, goal counters and grid text, filled by loadLevel from level XML, plus
 * tutorial steps for a fixed set of level numbers. loadLevel parses the XML root and copies each
 * required element into a field. It seeds the remaining-count fields from their totals, resets the
 * progress counters, and then builds the tutorial lists when the level number matches one of them.
 * listLevelModes reads a separate list file and does not touch any instance. LevelMode constant
 * names must match the Mode element text exactly.
 */
package com.galravo.petpopmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;

public class LevelData {
	public int level;
	public LevelMode mode;
	public int type;
	public int moveLimit;
	public int timeLimit;
	/**
	 * Totals read from the XML; boatsLeft, keysLeft and monsterTwoLeft start out equal to these at
	 * each load.
	 */
	public int boatCount;
	public int boatsLeft;
	public int keyCount;
	public int keysLeft;
	public int monsterTwo;
	public int monsterTwoLeft;
	public int monsterTime;
	/**
	 * Read from the MaxItem element.
	 */
	public int witchLimit;
	public int star1Score;
	public int star2Score;
	public int star3Score;
	/**
	 * Read from the BTime and BBoom elements.
	 */
	public int bombTime;
	public int bombCount;
	/**
	 * Read from the BThunderV and BThunderH elements.
	 */
	public int verticalThunders;
	public int horizontalThunders;
	public int bonusCount;
	public int blockCleared;
	/**
	 * True only when the loaded level number has a tutorial block: 1, 2, 5, 7, 8, 11, 13 or 15.
	 */
	public boolean tutorialActive;
	/**
	 * Defaults to 1.0 on each load; levels 5, 7, 8, 11, 13 and 15 lower it to between 0.7 and 0.9.
	 */
	public float messageScale;
	public boolean tapToContinue;
	
	/**
	 * Each tutorial level builds typeNames, messages, positions and patterns with equal lengths,
	 * so index i refers to the same step in all four; messages holds one list of text lines per
	 * step.
	 */
	public ArrayList<String> typeNames;
	public ArrayList<ArrayList<String>> messages;
	public ArrayList<Cell> positions;
	public int brewTarget;
	public int tutorialStep;
	public int brewDone;
	public int fall1Collected;
	public int monstersKilled;
	public int blockTarget;
	public int monsterTarget;
	public int cellTypeTarget;
	public int cellTypeCleared;
	public int fall2Collected;
	public EntityList patterns;
	
	/**
	 * Not set by loadLevel, so it keeps its value across loads on the same instance.
	 */
	public int resultValue = 0;
	
	/**
	 * Starts as 8 by 8, but loadLevel replaces each row with its split result, so row lengths
	 * follow the XML text.
	 */
	public String [][] rows = new String [8][8];
	
	/**
	 * Text from game.getLevelText is used when it is non-empty and parses. Otherwise
	 * levels/Level<n>.xml is read. Any later exception is printed and loading stops part way,
	 * leaving the fields set so far.
	 */
	public void loadLevel (GameApp game, int levelNumber) {
		try {
			String levelText;
			
			XmlReader xml = new XmlReader();
			// A null from getLevelText fails the equals call and is caught below before any field
			// is set.
			levelText = game.getLevelText(levelNumber);
			XmlReader.Element root;
			// Empty text means no override; non-empty text that fails to parse falls back to the
			// same bundled file.
			if (levelText.equals("")) {
				root = xml.parse(Gdx.files.internal("levels/Level" + levelNumber + ".xml"));
			} else {
				try {
					root = xml.parse(levelText);
				} catch (Exception ex) {
					root = xml.parse(Gdx.files.internal("levels/Level" + levelNumber + ".xml"));
				}
			}
			
			// Every element read here is required: getChildByName returns null for a missing one,
			// and non-numeric text makes parseInt throw, so either case ends the load at that
			// field.
			this.level = Integer.parseInt(root.getChildByName("Level").getText());
			// valueOf is case-sensitive and throws for any text that is not a LevelMode name.
			this.mode = LevelMode.valueOf(root.getChildByName("Mode").getText());
			this.type = Integer.parseInt(root.getChildByName("Type").getText());
			this.moveLimit = Integer.parseInt(root.getChildByName("Move").getText());
			// With Score mode, this is what GameOverDialog checks to choose between its
			// out-of-time and out-of-moves text.
			this.timeLimit = Integer.parseInt(root.getChildByName("Time").getText());
			
			this.boatCount = Integer.parseInt(root.getChildByName("Boat").getText());
			// Remaining counts start at their totals; level 13 lowers keysLeft by one further
			// down.
			this.boatsLeft = boatCount;
			
			this.keyCount = Integer.parseInt(root.getChildByName("Key").getText());
			this.keysLeft = keyCount;
			
			this.monsterTwo = Integer.parseInt(root.getChildByName("Monster2").getText());
			this.monsterTwoLeft = monsterTwo;
			
			this.monsterTime = Integer.parseInt(root.getChildByName("MonsterTime").getText());
			
			this.witchLimit = Integer.parseInt(root.getChildByName("MaxItem").getText());
			this.star1Score = Integer.parseInt(root.getChildByName("Star1").getText());
			this.star2Score = Integer.parseInt(root.getChildByName("Star2").getText());
			this.star3Score = Integer.parseInt(root.getChildByName("Star3").getText());
			this.bombTime = Integer.parseInt(root.getChildByName("BTime").getText());
			this.bombCount = Integer.parseInt(root.getChildByName("BBoom").getText());
			
			this.verticalThunders = Integer.parseInt(root.getChildByName("BThunderV").getText());
			this.horizontalThunders = Integer.parseInt(root.getChildByName("BThunderH").getText());
			
			// Get the rows
			for (int i = 0; i < 8; i++) {
				XmlReader.Element row = root.getChildByName("Row" + i);
				// Row0 to Row7 must all exist. split drops trailing empty strings, so "1,2,,"
				// gives two entries.
				rows[i] = row.getText().split(",");
			}
			
			// Progress counters and targets are zeroed on every load, so a reused instance does
			// not carry them over; the tutorial flags start off and only the level blocks below
			// turn them on.
			this.fall1Collected = 0;
			this.fall2Collected = 0;
			this.cellTypeCleared = 0;
			this.cellTypeTarget = 0;
			this.blockCleared = 0;
			this.blockTarget = 0;
			this.monstersKilled = 0;
			this.monsterTarget = 0;
			this.brewDone = 0;
			this.brewTarget = 0;
			this.tutorialStep = 0;
			this.tutorialActive = false;
			
			this.messageScale = 1.0f;
			this.tapToContinue = false;
			
			// Level 1 has two steps; its first pattern is three cells in a line.
			if (this.level == 1) {
				this.tutorialActive = true;
				
				// Other levels never clear these lists, so they keep whatever an earlier tutorial
				// load left. Only tutorialActive, which is reset above, marks them as current.
				patterns = new EntityList();
				
				Pattern pattern1 = new Pattern();
				pattern1.add(new Cell(1, 2));
				pattern1.add(new Cell(1, 3));
				pattern1.add(new Cell(1, 4));
				patterns.add(pattern1);
				
				Pattern pattern2 = new Pattern();
				pattern2.add(new Cell(3, 1));
				pattern2.add(new Cell(4, 1));
				pattern2.add(new Cell(5, 2));
				pattern2.add(new Cell(5, 3));
				pattern2.add(new Cell(4, 4));
				patterns.add(pattern2);
				
				messages = new ArrayList<ArrayList<String>>();
				ArrayList<String> msg1 = new ArrayList<String>();
				msg1.add("Drag on a line pets");
				msg1.add("to rescue them!");
				messages.add(msg1);
				
				ArrayList<String> msg2 = new ArrayList<String>();
				msg2.add("a longer line scores higher!");
				messages.add(msg2);
				
				positions = new ArrayList<Cell>();
				positions.add(new Cell(10, 540));
				positions.add(new Cell(10, 550));
				
				
				this.typeNames = new ArrayList<String>();
				this.typeNames.add("Type4_open");
				this.typeNames.add("Type2_open");
			}
			
			// Level 2 has three steps; its first pattern has seven cells, the count its first
			// message names, and its third is a 13-cell path.
			if (level == 2) {
				this.tutorialActive = true;
				
				patterns = new EntityList();
				
				Pattern pat = new Pattern();
				pat.add(new Cell(1, 0));
				pat.add(new Cell(2, 0));
				pat.add(new Cell(3, 0));
				pat.add(new Cell(4, 1));
				pat.add(new Cell(3, 2));
				pat.add(new Cell(2, 2));
				pat.add(new Cell(1, 2));
				patterns.add(pat);
				
				Pattern pat2 = new Pattern();
				pat2.add(new Cell(6, 0));
				pat2.add(new Cell(5, 1));
				pat2.add(new Cell(5, 2));
				pat2.add(new Cell(6, 3));
				patterns.add(pat2);
				
				Pattern pat3 = new Pattern();
				pat3.add(new Cell(0, 4));
				pat3.add(new Cell(0, 5));
				pat3.add(new Cell(0, 6));
				pat3.add(new Cell(1, 7));
				pat3.add(new Cell(2, 7));
				pat3.add(new Cell(3, 7));
				pat3.add(new Cell(4, 7));
				pat3.add(new Cell(5, 7));
				pat3.add(new Cell(6, 7));
				pat3.add(new Cell(7, 6));
				pat3.add(new Cell(6, 5));
				pat3.add(new Cell(5, 5));
				pat3.add(new Cell(4, 5));
				patterns.add(pat3);
				
				this.messages = new ArrayList<ArrayList<String>>();
				ArrayList<String> msg1 = new ArrayList<String>();
				msg1.add("Link 7 pets to make Super Pet");
				messages.add(msg1);
				
				ArrayList<String> msg2 = new ArrayList<String>();
				msg2.add("This is Super Pet!");
				msg2.add("His power clears");
				msg2.add("the last row you touch");
				messages.add(msg2);
				
				ArrayList<String> msg3 = new ArrayList<String>();
				msg3.add("The longer line,");
				msg3.add(" the more Super Pet is created!");
				messages.add(msg3);
				
				positions = new ArrayList<Cell>();
				positions.add(new Cell(10, 440));
				positions.add(new Cell(10, 500));
				positions.add(new Cell(10, 100));
				
				this.typeNames = new ArrayList<String>();
				this.typeNames.add("Type3_open");
				this.typeNames.add("Type22");
				this.typeNames.add("Type5_open");
			}
			
			// messageScale overrides the 1.0 default for some tutorial levels only.
			if (level == 5) {
				this.messageScale = 0.9f;
				this.tutorialActive = true;
				
				patterns = new EntityList();
				Pattern pat = new Pattern();
				pat.add(new Cell(2, 3));
				pat.add(new Cell(2, 4));
				pat.add(new Cell(2, 5));
				pat.add(new Cell(1, 6));
				patterns.add(pat);
				
				messages = new ArrayList<ArrayList<String>>();
				ArrayList<String> msg1 = new ArrayList<String>();
				msg1.add("The land is contaminated");
				msg1.add("by magical wicked witches.");
				msg1.add("Link the pets on this land to clear it.");
				messages.add(msg1);
				
				this.positions = new ArrayList<Cell>();
				this.positions.add(new Cell(10, 50));
				
				this.typeNames = new ArrayList<String>();
				this.typeNames.add("celltype1");
			}
			
			// Level 7 sets tapToContinue, as levels 13 and 15 also do; no other level turns it on.
			if (level == 7) {
				this.messageScale = 0.7f;
				this.tutorialActive = true;
				this.tapToContinue = true;
				
				patterns = new EntityList();
				Pattern pat = new Pattern();
				pat.add(new Cell(3, 3));
				pat.add(new Cell(4, 3));
				pat.add(new Cell(3, 4));
				pat.add(new Cell(4, 4));
				pat.add(new Cell(3, 5));
				pat.add(new Cell(4, 5));
				patterns.add(pat);
				
				messages = new ArrayList<ArrayList<String>>();
				ArrayList<String> msg1 = new ArrayList<String>();
				msg1.add("The wicked Witch use poisonous mushroom");
				msg1.add("to prevent you rescue your Pets.");
				msg1.add("Let's destroy them now!");
				messages.add(msg1);
				
				this.positions = new ArrayList<Cell>();
				this.positions.add(new Cell(10, 50));
				
				this.typeNames = new ArrayList<String>();
				this.typeNames.add("locker1");
			}
			
			// Both steps of level 8 share the same position.
			if (level == 8) {
				this.messageScale = 0.75f;
				this.tutorialActive = true;
				
				patterns = new EntityList();
				
				Pattern pattern1 = new Pattern();
				pattern1.add(new Cell(5, 3));
				pattern1.add(new Cell(5, 4));
				pattern1.add(new Cell(5, 5));
				pattern1.add(new Cell(5, 6));
				pattern1.add(new Cell(6, 7));
				pattern1.add(new Cell(7, 6));
				pattern1.add(new Cell(7, 5));
				patterns.add(pattern1);
				
				Pattern pattern2 = new Pattern();
				pattern2.add(new Cell(0, 4));
				pattern2.add(new Cell(1, 4));
				pattern2.add(new Cell(2, 4));
				patterns.add(pattern2);
				
				messages = new ArrayList<ArrayList<String>>();
				ArrayList<String> msg1 = new ArrayList<String>();
				msg1.add("Wicked Witch locked the pets in the cages.");
				msg1.add("Create Super Pets to release your pets");
				messages.add(msg1);
				
				ArrayList<String> msg2 = new ArrayList<String>();
				msg2.add("Use power of Super Pets to destroy cages.");
				messages.add(msg2);
				
				this.positions = new ArrayList<Cell>();
				this.positions.add(new Cell(10, 100));
				this.positions.add(new Cell(10, 100));
				
				typeNames = new ArrayList<String>();
				typeNames.add("Type1_block");
				typeNames.add("Type42");
			}
			
			if (level == 11) {
				this.messageScale = 0.9f;
				this.tutorialActive = true;
				
				patterns = new EntityList();
				Pattern pattern1 = new Pattern();
				pattern1.add(new Cell(1, 1));
				pattern1.add(new Cell(2, 1));
				pattern1.add(new Cell(3, 2));
				pattern1.add(new Cell(3, 3));
				patterns.add(pattern1);
				
				messages = new ArrayList<ArrayList<String>>();
				ArrayList<String> msg1 = new ArrayList<String>();
				msg1.add("The wicked Witch cook poor pets!");
				msg1.add("Link the pets through the brew");
				msg1.add("to release them.");
				messages.add(msg1);
				
				this.positions = new ArrayList<Cell>();
				this.positions.add(new Cell(10, 450));
				
				typeNames = new ArrayList<String>();
				typeNames.add("Type4_open");
			}
			
			// Runs after keysLeft was set from keyCount, so Key 3 in the XML leaves keysLeft at 2
			// for this level.
			if (level == 13) {
				keysLeft--;
				
				this.messageScale = 0.75f;
				this.tutorialActive = true;
				this.tapToContinue = true;
				
				// Levels 13 and 15 use one-cell patterns that mark a single cell rather than a
				// path.
				patterns = new EntityList();
				Pattern pattern1 = new Pattern();
				pattern1.add(new Cell(3, 0));
				patterns.add(pattern1);
				
				messages = new ArrayList<ArrayList<String>>();
				ArrayList<String> msg1 = new ArrayList<String>();
				msg1.add("With the magic wands and brushes,");
				msg1.add("the nice Witch can fight the wicked Witch.");
				msg1.add("Make them fall to the bottom to collect.");
				messages.add(msg1);
				
				this.positions = new ArrayList<Cell>();
				this.positions.add(new Cell(10, 150));
				
				typeNames = new ArrayList<String>();
				typeNames.add("fall1");
			}
			
			if (level == 15) {
				this.messageScale = 0.75f;
				this.tutorialActive = true;
				this.tapToContinue = true;
				
				patterns = new EntityList();
				Pattern pattern1 = new Pattern();
				pattern1.add(new Cell(2, 3));
				patterns.add(pattern1);
				
				messages = new ArrayList<ArrayList<String>>();
				ArrayList<String> msg1 = new ArrayList<String>();
				msg1.add("The wicked Witch have powerfull magic.");
				msg1.add("Create Super Pets and use their power");
				msg1.add("to kill the wicked Witch.");
				messages.add(msg1);
				
				this.positions = new ArrayList<Cell>();
				positions.add(new Cell(10, 50));
				
				typeNames = new ArrayList<String>();
				typeNames.add("monster1");
			}
		} catch (Exception e) {
			// Nothing is rethrown, so the caller gets no signal of failure beyond the printed
			// trace.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns each level's mode, the text of each Level element in ListLevel.xml, in document
	 * order. On failure it returns whatever was collected so far, possibly an empty list, never null.
	 */
	public static ArrayList<String> listLevelModes () {
		// Created before the try, so a list is returned even when reading fails.
		ArrayList<String> list = new ArrayList<String>();
		
		try {
			XmlReader xml = new XmlReader();
			XmlReader.Element root = xml.parse(Gdx.files.internal("levels/ListLevel.xml"));
			// Only direct Level children of the root are read; other elements are ignored.
			for (XmlReader.Element child : root.getChildrenByName("Level")) {
				list.add(child.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	public enum LevelMode {
		Score, CellType, Fall, Kill, Block, Brew
	}
}
