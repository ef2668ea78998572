package com.galravo.petpopmania;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import com.galravo.petpopmania.Tile.CellType;
import com.galravo.petpopmania.Tile.Overlay;
import com.galravo.petpopmania.Tile.PowerType;
import com.galravo.petpopmania.LevelData.LevelMode;
import com.badlogic.gdx.math.MathUtils;

public class Board {
	private final static List<CellType> matchableTypes = Arrays.asList(CellType.Type1, CellType.Type2, CellType.Type3, CellType.Type4, CellType.Type5, CellType.Type6);
	private PetGameScreen game;
	public int width = 8;
	public int height = 8;
	private Tile[][] cells = new Tile[8][8];
	private LevelData level;
	private int fallCount;
	private int[] goalCounts = { 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Capacity 100 is enough. A cell is enqueued only while its moving flag is false and is marked
	 * right after, so there are at most 64 entries; add would throw when full.
	 */
	Queue<Cell> floodQueue = new ArrayBlockingQueue<>(100);

	public Board(PetGameScreen game) {
		this.game = game;
	}

	/**
	 * Renvoie l'instance de la cellule aux coordonnees donnees
	 * 
	 * @param col indice de colonne
	 * @param row indice de ligne
	 * @return la cellule voulue, null hors de la grille
	 */
	public Tile getCell(int col, int row) {
		// Bounds are fixed at 0 to 7, like the 8 by 8 array, so changing width or height alone does
		// not resize the board.
		if (col < 0 || col > 7 || row < 0 || row > 7)
			return null;
		return cells[col][row];
	}

	/**
	 * Renvoie la grille complete de cellules
	 * 
	 * @return l'array 2D des cases du board
	 */
	public Tile[][] getCells() {
		// Returns the live array, so changes made through it edit the board.
		return cells;
	}

	/**
	 * Swaps content only (type, special, power, specialAnim, specialIcon, monsterStage, iconMode). Locks follow
	 * the new type (setType resets them); overlay, brewCount and animation fields stay with their squares. Coordinates must be in range, since there
	 * is no check as in getCell.
	 */
	public void swapCells(int col1, int row1, int col2, int row2) {
		CellType type;
		int special;
		PowerType power;
		SpriteAnimation specialAnim;
		Popup specialIcon;
		int monsterStage;
		boolean iconMode;

		type = cells[col1][row1].getType();
		special = cells[col1][row1].special;
		power = cells[col1][row1].power;
		specialAnim = cells[col1][row1].specialAnim;
		specialIcon = cells[col1][row1].specialIcon;
		monsterStage = cells[col1][row1].monsterStage;
		iconMode = cells[col1][row1].iconMode;

		cells[col1][row1].setType(cells[col2][row2].getType());
		cells[col1][row1].special = cells[col2][row2].special;
		cells[col1][row1].power = cells[col2][row2].power;
		cells[col1][row1].specialAnim = cells[col2][row2].specialAnim;
		cells[col1][row1].specialIcon = cells[col2][row2].specialIcon;
		cells[col1][row1].monsterStage = cells[col2][row2].monsterStage;
		cells[col1][row1].iconMode = cells[col2][row2].iconMode;

		cells[col2][row2].setType(type);
		cells[col2][row2].special = special;
		cells[col2][row2].power = power;
		cells[col2][row2].specialAnim = specialAnim;
		cells[col2][row2].specialIcon = specialIcon;
		cells[col2][row2].monsterStage = monsterStage;
		cells[col2][row2].iconMode = iconMode;
	}

	/**
	 * Clears a cell.
	 * 
	 * @param col Column index
	 * @param row Row index
	 */
	public void clearCell(int col, int row) {
		// power, overlay, monsterStage, frozen, moving and witchTime are left as they were.
		cells[col][row].setType(CellType.sqEmpty);
		cells[col][row].falling = false;
		cells[col][row].special = 1;
		cells[col][row].rowDelta = 0;
		cells[col][row].fromRow = row;
		cells[col][row].colDelta = 0;
		cells[col][row].fromCol = col;
		cells[col][row].lockLevel = 0;
		cells[col][row].chainLevel = 0;
		cells[col][row].iceLevel = 0;
		cells[col][row].brewCount = 0;
		cells[col][row].brewPreview = 0;
		cells[col][row].iconMode = false;
		cells[col][row].specialAnim = null;
		cells[col][row].specialIcon = null;
	}

	/**
	 * Moves a cell content to another location. Only the specialAnim, specialIcon, monster
	 * stage and iconMode flag of the source cell are reset.
	 * 
	 * @param toCol   Column index target
	 * @param toRow   Row index target
	 * @param fromCol Column index source
	 * @param fromRow Row index source
	 */
	public void moveCell(int toCol, int toRow, int fromCol, int fromRow) {
		// The target takes the source's fromRow and fromCol so the content is drawn from its old
		// place. lockLevel, brewCount and overlay are not copied.
		cells[toCol][toRow].setType(cells[fromCol][fromRow].getType());
		cells[toCol][toRow].special = cells[fromCol][fromRow].special;
		cells[toCol][toRow].power = cells[fromCol][fromRow].power;
		cells[toCol][toRow].specialAnim = cells[fromCol][fromRow].specialAnim;
		cells[fromCol][fromRow].specialAnim = null;
		cells[toCol][toRow].specialIcon = cells[fromCol][fromRow].specialIcon;
		cells[fromCol][fromRow].specialIcon = null;

		cells[toCol][toRow].witchTime = cells[fromCol][fromRow].witchTime;

		cells[toCol][toRow].fromRow = cells[fromCol][fromRow].fromRow;
		cells[toCol][toRow].fromCol = cells[fromCol][fromRow].fromCol;

		cells[toCol][toRow].rowDelta = cells[fromCol][fromRow].rowDelta;
		cells[toCol][toRow].colDelta = cells[fromCol][fromRow].colDelta;
		cells[toCol][toRow].falling = cells[fromCol][fromRow].falling;
		cells[toCol][toRow].moving = true;

		cells[toCol][toRow].monsterStage = cells[fromCol][fromRow].monsterStage;
		cells[fromCol][fromRow].monsterStage = 0;

		cells[toCol][toRow].iconMode = cells[fromCol][fromRow].iconMode;
		cells[fromCol][fromRow].iconMode = false;
	}

	/**
	 * Each level string holds a two-digit cell code at 0-1, an overlay digit at 2, a decor digit
	 * at 3 and two-digit hits at 4-5, so it needs at least six characters. Code 0 becomes a random
	 * gem from 1 to level.type.
	 */
	public void loadLevel(LevelData level) {

		this.level = level;

		// Goals
		goalCounts[1] = level.bombTime;
		goalCounts[2] = level.bonusCount;
		goalCounts[3] = level.horizontalThunders;
		goalCounts[4] = level.verticalThunders;
		goalCounts[5] = level.bombCount;

		// The whole layout, random codes included, is rebuilt until a group exists. The counters
		// below are reset on each pass so they reflect only the final layout.
		do {
			// Initialisation de quelques objectifs
			level.cellTypeCleared = 0;
			level.cellTypeTarget = 0;
			level.blockCleared = 0;
			level.blockTarget = 0;
			level.monstersKilled = 0;
			level.monsterTarget = 0;
			level.brewDone = 0;
			level.brewTarget = 0;
			level.monsterTwoLeft = level.monsterTwo;
			level.boatsLeft = level.boatCount;
			level.keysLeft = level.keyCount;
			// On level 13, one key fewer is available and no arrival is placed at load time.
			if (level.level == 13) {
				level.keysLeft--;
			}

			Cell fallCell = null;
			boolean fallCellFound = false;

			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {

					// Parsing de la chaine de caractere
					int code = Integer.parseInt(level.rows[row][col].substring(0, 2));

					// Randomisation des pierres et gemmes si besoin
					if (code == 0)
						code = MathUtils.random(1, level.type);

					// Creation de la cellule
					cells[col][row] = new Tile(Tile.fromCode(code));

					// Et des arrivants aleatoires
					if (level.mode == LevelMode.Fall && !fallCellFound && isSelectable(col, row)) {
						fallCell = new Cell(col, row);
						if (MathUtils.random(5) == 2) { // Arret aleatoire de la recherche
							fallCellFound = true;
						}
					}

					// Definition d'un temps d'attente avant la chute
					cells[col][row].witchInterval = level.monsterTime + MathUtils.random(1, 6) - 2;
					if(level.mode == LevelMode.Kill && isMonsterAt(col, row)) {
						level.monsterTarget++;
					}

					// Surcouche
					cells[col][row].setOverlayCode(Integer.parseInt("" + level.rows[row][col].charAt(2)));
					if (cells[col][row].overlay == Overlay.icon_ice)
						level.cellTypeTarget++;

					// Verrou (et autres déco)
					if (level.rows[row][col].charAt(3) != '0')
						cells[col][row].setDecorCode(Integer.parseInt("" + level.rows[row][col].charAt(3)));

					cells[col][row].setHits(Integer.parseInt(level.rows[row][col].substring(4, 6)));

					// Objectif de brassage
					if (level.mode == LevelMode.Brew && cells[col][row].brewCount > 0)
						level.brewTarget++;

					// Objectif d'interdiction de type
					if (cells[col][row].chainLevel > 0 && level.mode == LevelMode.Block && isMatchable(cells[col][row].getType())) {
						level.blockTarget++;
					}
				}
				// The first row holding a selectable square gets the only arrival of the layout: a
				// boat while boats remain, else a key. Within that row, each selectable square may
				// replace the candidate until the 1-in-6 stop.
				if (fallCell != null && level.level != 13) {
					if (level.boatsLeft > 0) {
						level.boatsLeft--;
						cells[fallCell.col][fallCell.row].setType(CellType.fall2);
					} else if (level.keysLeft > 0) {
						level.keysLeft--;
						cells[fallCell.col][fallCell.row].setType(CellType.fall1);
					}
					fallCell = null;
					fallCellFound = true;
				}

			}

		} while (pickMatchGroup().isEmpty()); // Tout en vérifiant la présence de groupes avant de quitter

		if(level.mode == LevelMode.Kill) {
			// Added once, after the loop, so monsters still to spawn count toward monsterTarget
			// alongside those already placed.
			level.monsterTarget += level.monsterTwo; 
		}
	}

	/**
	 * Prepare les chutes verticales puis les glissements lateraux des cellules.
	 * 
	 * @return Renvoie vrai si au moins un mouvement a eu lieu.
	 */
	public boolean applyGravity() {

		fallCount = 0;
		boolean[] columnMoved = new boolean[width];
		boolean hasFall = false;
		boolean hasMoved = false;
		int dropSize;

		for (int col = 0; col < width; col++) {
			dropSize = 0;
			for (int row = height - 1; row >= 0; row--) {

				if (cells[col][row].isType(CellType.sqEmpty)) {
					// dropSize counts the empty squares below, back to the last lock or hole. For
					// example, with rows 6 and 7 empty, rows 5 and 4 get rowDelta 2 and land on
					// rows 7 and 6.
					dropSize++;
				} else if (cells[col][row].lockLevel <= 0 && !cells[col][row].isType(CellType.Hole)) {
					if (dropSize > 0) {
						cells[col][row].falling = true;
						cells[col][row].fromRow = row;
						cells[col][row].fromCol = col;
						cells[col][row].rowDelta = dropSize;
						cells[col][row].colDelta = 0;
						// The landing square is frozen so the lateral pass cannot also pick it as
						// a slide target.
						cells[col][row + dropSize].frozen = true;
						columnMoved[col] = true;
					}
				} else {
					// Une case verrouillee ou un trou retient ce qui est au dessus
					dropSize = 0;
				}

				// Counted over every square in Fall mode. refillBoard reads the value left by the
				// last applyGravity call.
				if (this.level.mode == LevelMode.Fall && cells[col][row].isFallItem()) {
					fallCount++;						
				}

			}
			hasMoved |= columnMoved[col];
		}

		// Une seule case par colonne descend latéralement
		for (int col = 0; col < this.width; col++) {
			if (!columnMoved[col]) {
				hasFall = false;
				// Starts at row 6 because a slide lands on row + 1. The loop stops after the first
				// slide, so each column gives at most one.
				for (int row = 6; row >= 0 && !hasFall; row--) {
					if (this.isFreeAt(col, row)) {
						// Un glissement demande un emplacement libre,
						// mais ni trou ni pierre ne doivent être présents dans la colonne concernée.

						// Gauche
						if (col > 0 && cells[col - 1][row + 1].isType(CellType.sqEmpty) && !cells[col - 1][row + 1].frozen && !isFreeAt(col - 1, row) && !isHoleRunClear(col - 1, row + 1)) {
							cells[col][row].falling = true;
							cells[col][row].fromCol = col;
							cells[col][row].fromRow = row;
							cells[col][row].rowDelta = 1;
							cells[col][row].colDelta = -1;
							cells[col - 1][row + 1].frozen = true;
							hasFall = true;
						}
						// Droite
						else if (col < this.width - 1 && cells[col + 1][row + 1].isType(CellType.sqEmpty) && !cells[col + 1][row + 1].frozen && !isFreeAt(col + 1, row) && !isHoleRunClear(col + 1, row + 1)) {
							cells[col][row].falling = true;
							cells[col][row].fromCol = col;
							cells[col][row].fromRow = row;
							cells[col][row].rowDelta = 1;
							cells[col][row].colDelta = 1;
							cells[col + 1][row + 1].frozen = true;
							hasFall = true;
						}

						if (hasFall) {
							hasMoved = true;
						}
					}
				}
			}
		}

		return hasMoved;
	}

	// Utilitaire pour verifier si le chemin jusqu'au prochain obstacle pour glisser est libre.
	private boolean isHoleRunClear(int col, int startRow) {
		boolean hole = false;
		boolean lastHole = false;
		// Walks upward from the square above startRow. Any lock gives false, and a run of holes
		// followed by a non-hole gives false; otherwise reaching the top gives true. For example,
		// from the top, gem, Hole, target gives false, while Hole, Hole, target gives true.
		for (int i = startRow - 1; i >= 0; i--) {
			if (cells[col][i].lockLevel > 0)
				return false;
			if (cells[col][i].isType(CellType.Hole)) {
				lastHole = true;
			} else {
				hole |= lastHole;
				lastHole = false;
				if (hole)
					return false;
			}
		}
				
		return true;
	}

	/**
	 * Indique si un glissement est necessaire.
	 * 
	 * @return Vrai si un glissement est possible. Faux sinon.
	 */
	public boolean hasSlidePossible() {

		// The lateral test repeats applyGravity's conditions without the frozen and isHoleRunClear
		// checks.
		boolean movable = false;

		for (int col = 0; col < this.width; col++) {

			movable = false;

			// Glissement en profondeur

			// Repetition de la methode applyGravity() sans le control du
			// deplacement.
			for (int row = 0; row < this.height; row++) {

				// Controle de la vacuite :
				if (cells[col][row].isType(CellType.sqEmpty)) {
					// Scanning down, the first empty square under a cell that may fall returns
					// true.
					if (movable) {
						// Remontee jusqu'au prochain verrou ou trou.
						for (int i = row - 1; i >= 0 && cells[col][i].lockLevel <= 0 && !cells[col][i].isType(CellType.Hole); i--) {
							// Retour vrai si la cellule n'est pas vide.
							if (!cells[col][i].isType(CellType.sqEmpty))
								return true;
						}
						break;
					}
				} else {
					// Mise a jour de l'indicateur de case deplacable.
					movable = cells[col][row].lockLevel <= 0 && !cells[col][row].isType(CellType.Hole);
				}
			}

			// Glissement latéral

			// Repetition de la methode applyGravity() sans le control du
			// deplacement
			for (int row = 6; row >= 0; row--) {

				// Controle de la vacuite :
				if (this.isFreeAt(col, row)) {

					// Controle de l'emplacement a traiter :
					if (col > 0 && cells[col - 1][row + 1].isType(CellType.sqEmpty) && !this.isFreeAt(col - 1, row))
						return true;
					else if (col < this.width - 1 && cells[col + 1][row + 1].isType(CellType.sqEmpty)
							&& !this.isFreeAt(col + 1, row))
						return true;
				}
			}
		}

		// Le controle est negatif
		return false;
	}

	/**
	 * Applique les instructions de glisseemnt donnees par applyGravity() dans le
	 * modele de donnees Board.cells[]. Seuls les mouvements annonces avec un
	 * changement de rangee seront traites. Les mouvements latereaux cosmetiques
	 * sont applique au moment ou l'on entame le changement de rangee des cases
	 * concernees. Les valeurs de mouvements cosmétiques (rowDelta et colDelta) sont
	 * donc reinitialisees.
	 */
	public void applySlides() {
				// Effectuation de tous les mouvements annones
		for (int col = 0; col < width; col++) {
			// Rows go bottom-up so lower cells are emptied before cells above land in them.
			// moveCell marks the target as moving, so content pushed into a column not yet scanned
			// is not moved twice.
			for (int row = height - 1; row >= 0; row--) {
				if (cells[col][row].falling && cells[col][row].rowDelta > 0 && cells[col][row].lockLevel == 0 && !cells[col][row].moving) {
					// colDelta is the column offset (-1, 0 or +1) and rowDelta the rows to fall.
					// For example, colDelta -1 and rowDelta 1 at (3,5) move the content to (2,6).
					moveCell(cells[col][row].colDelta + col, row + cells[col][row].rowDelta, col, row);
					// The source is then reset, including lockLevel and brewCount, while its overlay
					// and power stay as they were.
					clearCell(col, row);
				}
			}
		}
	}

	/**
	 * Ajoute des gemmes dans les cases vides et descend les gemmes qui le doivent.
	 * 
	 * @return true si au moins une case a ete remplie, false sinon.
	 */
	public boolean refillBoard() {

		// Base pour les calculs de créations
		int coeffMonster = this.level.moveLimit * 4;

		boolean hasDropped = false;
		int cellsBelow = 0;
		Cell dropCell = null;
		boolean dropCellFound = false;
		Tile.CellType dropCellType = Tile.CellType.fall2; // Bateau par défaut

		for (int col = 0; col < this.width; col++) {

			int row;

			// Identifie les cases vides et les trous en dessous.
			row = 0;
			cellsBelow = 0;
			// Measures the drop height for new gems: the leading empty squares at the top, or the
			// leading holes plus the first empty square under them. For example, Hole, Hole, empty
			// from the top gives cellsBelow 3, and empties under that first one are not counted.
			while (row < this.height) {

				// Incremente le compteur a raison du nombre de cases vides trouvees.
				if (cells[col][row].isType(CellType.sqEmpty)) {
					cellsBelow++;
					row++;
				}
				// Un trou est considere comme une case vide. Cela permet de le faire sortir
				// par le bord s'il le faut.
				else if (cells[col][row].isType(CellType.Hole) && cellsBelow == 0) {

					row++;
					if (row >= this.height)
						break;

					int space = 1;
					for (; row < this.height; row++) {
						if (cells[col][row].isType(CellType.sqEmpty)) {
							space++;
							cellsBelow += space;
							break;
						}

						if (cells[col][row].isType(CellType.Hole) && cellsBelow == 0) {
							space++;
						} else {
							break;
						}
					}
					break;

				} else {
					break;
				}
			}

			for (row = 0; row < this.height; row++) {
				// Applique les chutes pour les cases vides.
				if (cells[col][row].isType(CellType.sqEmpty)) {
					// Génération d'un nouvel arrivant occasionnel en mode CHUTE
					if (this.level.mode == LevelMode.Fall && !dropCellFound && (fallCount == 0
							|| (fallCount == 1 && MathUtils.random(1, coeffMonster) == 1))) {

						// An arrival is tried only when no fall item is on the board, or at a
						// 1-in-coeffMonster chance when one is. MathUtils.random(5) returns 0 to
						// 5, so each candidate ends the search with a 1-in-6 chance, and later
						// empty squares may replace it.
						if (level.boatsLeft > 0 || level.keysLeft > 0) {
							dropCell = new Cell(col, row);
							if (MathUtils.random(5) == 2) { // Arret aleatoire de la recherche
								dropCellFound = true;
							}
						}
					}
					else if(this.level.mode == LevelMode.Kill && level.monsterTwoLeft > 0) {
						// Génération d'un nouveau monstre
						if(this.game.moves < level.moveLimit / 3 || MathUtils.random(1, coeffMonster / level.monsterTwoLeft) == 1) {
							// While game.moves is below a third of moveLimit, every empty square
							// in the pass becomes a monster until monsterTwoLeft runs out. After
							// that the chance is 1 in coeffMonster / monsterTwoLeft with integer
							// division; for example, moveLimit 30 with 4 left gives 1 in 30.
							cells[col][row].setType(Tile.CellType.monster2);
							level.monsterTwoLeft--;
						}
					}
					

					// S'il ne s'agit pas d'une cellule dédiée, attribution d'une gemme sinon
					if (cells[col][row].isType(CellType.sqEmpty))
						cells[col][row].setType(Tile.fromCode(MathUtils.random(1, this.level.type)));

					// Remise a plat (au cas ou il y aurait des trous ici)
					cells[col][row].special = 1;

					// Indications d'animations
					cells[col][row].falling = true;
					// New gems start above the board and fall cellsBelow rows. For example, with
					// cellsBelow 3 the gems for rows 0, 1 and 2 start at rows -3, -2 and -1.
					cells[col][row].fromRow = row - cellsBelow;
					cells[col][row].rowDelta = cellsBelow;
					cells[col][row].fromCol = col;
					cells[col][row].colDelta = 0;
					hasDropped = true;

				} else {
					// On quitte des que l'on atteint une case pleine.
					// On considere qu'aucune ne peut etre vide au dessus en cas de meme colonne.
					if (row >= cellsBelow)
						break;
				}
			}
		}

		// Définition du type de l'arrivant si elle existe
		if (dropCell != null && this.level.mode == LevelMode.Fall) {
			// Keys are placed before boats here, while loadLevel places boats first. Only the last
			// candidate becomes the arrival, replacing the gem it was given above.
			if (this.level.keysLeft > 0) {
				dropCellType = Tile.CellType.fall1;
				this.level.keysLeft--;
			} else {
				this.level.boatsLeft--;
			}
			this.cells[dropCell.col][dropCell.row].setType(dropCellType);
		}

		return hasDropped;
	}

	/**
	 * Génère une liste des cellules connectées à la cellule de départ.
	 * 
	 * @param start La cellule de départ
	 * @return Une liste de cellules {@link Cell}, Une liste vide s'il y en a moins de 3.
	 */
	public Pattern findConnectedGroup(Cell start) {
		// Cellule à vérifier
		Cell cell;
		// Chaîne pour mémoriser les coordonnées à vérifier par la suite
		Pattern group = new Pattern();

		// Initialisation des references de lecture
		for (int col = 0; col < this.width; col++) {
			for (int row = 0; row < this.height; row++) {
				cells[col][row].moving = false;
			}
		}

		// Remise à zéro des chaines d'attente de vérification
		floodQueue.clear();

		// Traite le départ
		floodQueue.add(start);
		group.add(start);
		// The moving flag doubles as the visited mark. Every call first clears it on all cells, so
		// afterwards it no longer marks the cells placed by applySlides.
		cells[start.col][start.row].moving = true;

		// Vérification des alentours
		while (!floodQueue.isEmpty()) {

			cell = floodQueue.poll();

			// Alentours immediats
			for (int col = cell.col - 1; col <= cell.col + 1; col++) {
				if (col < 0 || col >= this.width)
					continue;

				// Only the same row and the row below are scanned, diagonals included, so a group
				// grows sideways and downward from the start cell, never upward.
				for (int row = cell.row; row <= cell.row + 1; row++) {
					if (row < 0 || row >= this.height)
						continue;

					// Vérification préalable
					if (!cells[col][row].moving) {
						// Vérification pour savoir si la case mérite d'être vérifiée dedans
						if (this.isSelectable(col, row)
								&& cells[start.col][start.row].isType(cells[col][row].getType())) {
							// Ajout de la case dans la chaine d'attente de vérification
							Cell c = new Cell(col, row);
							floodQueue.add(c);
							group.add(c);
							// Returns as soon as three cells are collected, so a non-empty result
							// always holds exactly three cells, not the whole region.
							if (group.size() >= 3)
								return group;
						}
						// Marquage de la case comme vérifiée intérieurement
						cells[col][row].moving = true;
					}
				}
			}

		}

		// Verification effectuee. Il n'y a pas 3 connectees.
		group.clear();
		return group;
	}

	public static boolean isMatchable(CellType type) {
		return matchableTypes.contains(type);
	}

	public boolean isSelectable(int col, int row) {
		// A locked gem stays selectable while its brewCount is non-zero. isFreeAt ignores brewCount.
		return isMatchable(cells[col][row].getType()) && (cells[col][row].lockLevel <= 0 || cells[col][row].brewCount != 0);
	}

	public boolean isFreeAt(int col, int row) {
		return isMatchable(cells[col][row].getType()) && cells[col][row].lockLevel <= 0;
	}

	public boolean isMonsterAt(int col, int row) {
		return  (cells[col][row].isType(CellType.monster3)
					|| cells[col][row].isType(CellType.monster2)
					|| cells[col][row].isType(CellType.monster1)
					|| cells[col][row].isType(CellType.icon_poulpe2)
				);
	}
	
	public boolean hasChainAt(int col, int row) {
		return (cells[col][row].chainLevel > 0);
	}

	public boolean shuffleBoard() {

		ArrayList<Integer> pickList = new ArrayList<Integer>(); // Chaine contenant les coordonnees des cellules eligibles au melange.
		int pickListSize; // Cellules eligibles trouvees.

		// Lecture du board

		for (int col = 0; col < this.width; col++) {
			for (int row = 0; row < this.height; row++) {
				// Seules les gemmes non verrouillees sont melangees.
				if (isMatchable(cells[col][row].getType()) && cells[col][row].lockLevel == 0) {
					// Enregistrement de la case dans la liste.
					pickList.add(this.height * col + row);
				}
			}
		}

		int pickRand, lockout = 0;

		do {
			// Nombre de cellules eligibles
			pickListSize = pickList.size();

			// Melange
			for (int i = 0; i < pickListSize; i++) {
				// Tirage aleatoire
				pickRand = MathUtils.random(0, pickListSize - 1);

				// Modification du board
				if (i != pickRand) {
					// Each eligible square swaps content with a random eligible one. Locks,
					// overlay and brewCount stay with the squares.
					this.swapCells(pickList.get(i) / this.height, pickList.get(i) % this.height, pickList.get(pickRand) / this.height, pickList.get(pickRand) % this.height);
				}
			}

			lockout++;

			// The fifteenth shuffle is left on the board and false is returned without checking
			// it, so at most fourteen layouts are tested.
			if (lockout == 15)
				return false;

		} while (pickMatchGroup().isEmpty());

		return true;
	}

	/**
	 * Renvoie un groupe de cellules connectees choisi au hasard, sinon le dernier trouve (vide si aucun).
	 * @return Les coordonnees d'un groupe de cellules connectees
	 */
	public Pattern pickMatchGroup() {

		// Cellule eligible a l'identification
		Cell selectedCell = null;

		// Groupe de cellules connectees avec la cellule eligible
		Pattern selectedGroup = new Pattern();
		Pattern returnedGroup;

		int col = 0;
		int row = 0;

		for (col = 0; col < this.width; col++) {
			for (row = 0; row < this.height; row++) {
				// Each selectable square runs a full flood, so a scan costs up to 64 floods and
				// leaves the moving flags set. Each group found ends the scan with a 1-in-4
				// chance; otherwise the last group found is returned, or an empty one.
				selectedCell = new Cell(col, row);
				if (isSelectable(col, row)) {
					returnedGroup = findConnectedGroup(selectedCell);
					if (returnedGroup.size() >= 3) {
						// Une chance sur 4 de s'arreter sur ce groupe
						if (MathUtils.random(1, 4) == 1) {
							return returnedGroup;
						}
						selectedGroup = returnedGroup;
					}
				}
			}
		}

		return selectedGroup;
	}

	/**
	 * Remet a zero les indicateurs de mouvement et d'animation de toutes les cellules.
	 */
	public void resetCellFlags() {
		for (int col = 0; col < width; col++) {
			for (int row = 0; row < height; row++) {
				cells[col][row].falling = false;
				cells[col][row].fromRow = row;
				cells[col][row].fromCol = col;
				cells[col][row].rowDelta = 0;
				cells[col][row].colDelta = 0;
				cells[col][row].frozen = false;
				cells[col][row].moving = false;
				cells[col][row].hitThisTurn = false;
			}
		}
	}

	/**
	 * Indique si plus aucune cellule de la grille ne porte de surcouche
	 */
	public boolean isCellTypeGoalDone() {
		for (int col = 0; col < width; col++) {
			for (int row = 0; row < height; row++) {
				if(cells[col][row].overlay != Overlay.None) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Indique si la grille des cellules ne contient plus de monstres
	 */
	public boolean isKillGoalDone() {
		for (int col = 0; col < width; col++) {
			for (int row = 0; row < height; row++) {
				if(this.isMonsterAt(col, row)) {
					return false;
				}
			}
		}
		return true;
	}

	
	/**
	 * Indique si la grille des cellules ne contient plus de cadenas
	 */
	public boolean isBlockGoalDone() {
		for (int col = 0; col < width; col++) {
			for (int row = 0; row < height; row++) {
				if (isMatchable(this.cells[col][row].getType()) && this.cells[col][row].chainLevel > 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Indique si la grille des cellules ne contient plus de potions de brassage
	 */
	public boolean isBrewGoalDone() {
		
		for (int col = 0; col < this.width; col++) {
			for (int row = 0; row < this.height; row++) {
				if (isMatchable(this.cells[col][row].getType()) && this.cells[col][row].brewCount > 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Indique si la grille des cellules ne contient plus d'arrivants
	 */
	public boolean isFallGoalDone() {
		for (int col = 0; col < width; col++) {
			for (int row = 0; row < height; row++) {
				if(cells[col][row].isType(CellType.fall2) || cells[col][row].isType(CellType.fall1)) {
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean isLockedAt(int col, int row) {
		return (cells[col][row].isType(CellType.locker) || cells[col][row].isType(CellType.box2) || cells[col][row].iceLevel > 0);
	}


	/**
	 * Choisit une gemme non verrouillee et sans bonus pour le powerup
	 * @return Une cellule {@link Cell}, null apres 80 essais infructueux
	 */
	public Cell pickRandomReadyCell() {

		Cell cell = new Cell();
		int lockout = 0;

		do {
			cell.col = MathUtils.random( 0, width - 1);
			cell.row = MathUtils.random( 0, height - 1);

			// special 1 marks a gem without a bonus. After 80 failed draws null is returned, even if
			// a fitting square exists.
			if (isMatchable(cells[cell.col][cell.row].getType()) && cells[cell.col][cell.row].special == 1 && cells[cell.col][cell.row].lockLevel == 0) {
				return cell;
			}
			lockout++;
			
		} while (lockout < 80);

		return null;
	}

	/**
	 * Choisit une cellule avec un type de gemme quelconque
	 * @return Une cellule {@link Cell}, null apres 80 essais infructueux
	 */
	public Cell pickRandomMatchable() {

		Cell cell = new Cell();
		int lockout = 0;

		do {
			cell.col = MathUtils.random( 0, width - 1);
			cell.row = MathUtils.random( 0, height - 1);

			if (isMatchable(cells[cell.col][cell.row].getType()) && cells[cell.col][cell.row].lockLevel == 0) {
				return cell;
			}
			lockout++;
		} while (lockout < 80);

		return null;
	}

	/**
	 * Gere les animations des cellules selectionnees
	 * 
	 * @param delta La duree du compteur
	 */
	public void advanceAnimation(double delta) {
		// Progression du compteur d'animation de chaque case
		for (int col = 0; col < this.width; col++) {
			for (int row = 0; row < this.height; row++) {
				// Opening cells run selectTime up to 0.6 and then lose the opening mark, while
				// others stop near 0.2. selectTime is never reset here and may pass either limit by
				// one delta.
				if (cells[col][row].opening) {
					// On avance jusqu'a la fin de l'animation, puis on supprime le marquage opening
					if (cells[col][row].selectTime < 0.6f) {
						cells[col][row].selectTime += delta;
					} else {
						cells[col][row].opening = false;
					}
				} else if (cells[col][row].selectTime < 0.2f) {
					cells[col][row].selectTime += delta;
				}
			}
		}
	}

	/**
	 * Restaure les compteurs sauvegardes et libere les cases dont le compteur est epuise.
	 */
	public void onMoveMade() {
		for (int col = 0; col < this.width; col++) {
			for (int row = 0; row < this.height; row++) {

				if (cells[col][row].brewCount <= 0)
					continue;

				// Only squares whose brewCount is still positive are restored from brewPreview. A
				// restored value of zero or less unlocks the square, counts it in brewDone and
				// plays a sound.
				cells[col][row].brewCount = cells[col][row].brewPreview;

				if (cells[col][row].brewCount <= 0) {
					cells[col][row].lockLevel = 0;
					level.brewDone++;					
					game.playBoardSound();
				}
			}
		}
	}

	/**
	 * Copie le compteur de chaque chaudron (brewCount) dans son aperçu (brewPreview)
	 */
	public void clearPreview() {
		for (int col = 0; col < this.width; col++) {
			for (int row = 0; row < this.height; row++) {
				if (cells[col][row].brewCount > 0) {
					cells[col][row].brewPreview = cells[col][row].brewCount;
				}
			}
		}
	}

	/**
	 * Ajoute aleatoirement des powerups dans la grille
	 * 
	 * @param boomCount Nombre de bombes à placer
	 * @param thunderHCount Nombre d'éclairs horizontaux à placer
	 * @param thunderVCount Nombre d'éclairs verticaux à placer
	 */
	public void prepareStart(int boomCount, int thunderHCount, int thunderVCount) {
		Cell cell = new Cell();
		int lockout = 0;

		while ( boomCount > 0 || thunderHCount > 0 || thunderVCount > 0) {
			cell.col = MathUtils.random( 0, width - 1);
			cell.row = MathUtils.random( 0, height - 1);
			// special holds the bonus kind: 4 boom, 2 horizontal thunder, 3 vertical thunder, and 1 or
			// less none. A square already given a bonus no longer qualifies, and booms are placed first.
			if (isMatchable(this.cells[cell.col][cell.row].getType()) && cells[cell.col][cell.row].lockLevel == 0 && cells[cell.col][cell.row].special <= 1) {
				if (boomCount > 0) {
					this.cells[cell.col][cell.row].special = 4;
					this.cells[cell.col][cell.row].iconMode = true;
					boomCount--;
				} else if (thunderHCount > 0) {
					this.cells[cell.col][cell.row].special = 2;
					this.cells[cell.col][cell.row].iconMode = true;
					thunderHCount--;
				} else if (thunderVCount > 0) {
					this.cells[cell.col][cell.row].special = 3;
					this.cells[cell.col][cell.row].iconMode = true;
					thunderVCount--;
				}
				game.attachCellEffects(cell.col, cell.row);
				continue;
			}
			
			// Seuls les essais infructueux sont comptes
			lockout++;
			if(lockout >= 100) {
				return;
			}
		}
	}

}
