/*
 * Per-cell model of the board: a type plus many public fields that other code reads and writes
 * directly. Numeric codes become state through fromCode, whose result goes to the constructor or
 * setType, and through setOverlayCode, setDecorCode and setHits, which add overlay, lock, ice,
 * chain and hit counts on top. The constructor and setType apply the same type rules: monster
 * types get a stage and sometimes a lock, and locker2 is folded into locker with lock level 2.
 * Unknown codes either fall back to empty or change nothing.
 */
package com.galravo.petpopmania;

import java.util.Arrays;
import java.util.List;

/**
 * Tile - Game board cell/element for match-3 gameplay.
 * 
 * Holds the cell's type plus overlay, lock and animation state.
 */
public class Tile
{

    /** The six normal tile types. */
    private static List<CellType> normalTypes = Arrays.asList(CellType.Type1, CellType.Type2, CellType.Type3, CellType.Type4, CellType.Type5, CellType.Type6);

    /**
     * Power-up types a cell can carry.
     */
    public static enum PowerType {
        None,
        Time,
        ThunderV,
        ThunderH,
        Thunder,
        Explosion
    }

    /**
     * Overlay effects that can be applied to a cell.
     * Set via setOverlayCode().
     */
    public static enum Overlay
    {
        /**
         * setOverlayCode only ever sets None or icon_ice; the other values can only be set by
         * assigning the public overlay field directly.
         */
        None,
        icon_ice,
        ground,
        brick,
        larva
    }



    /**
     * All possible cell types.
     * Numeric codes in comments are the ones accepted by fromCode().
     */
    public  enum CellType {
        /** Empty cell (code 16 and any unknown code) */
        sqEmpty,
        /** Normal tile type 1 (code 1) */
        Type1,
        /** Normal tile type 2 (code 2) */
        Type2,
        /** Normal tile type 3 (code 3) */
        Type3,
        /** Normal tile type 4 (code 4) */
        Type4,
        /** Normal tile type 5 (code 5) */
        Type5,
        /** Normal tile type 6 (code 6) */
        Type6,
        /** Code 7 */
        monster3,
        /** Code 8 */
        fall2,
        /** Code 9 */
        fall1,
        /** Code 10 */
        monster1,
        /** Code 12 */
        monster2,
        /**
         * Has no numeric code, so a Tile gets this type only when it is passed to the constructor
         * or setType directly.
         */
        icon_poulpe2,
        /** Code 13 */
        Hole,
        /** Code 14 */
        locker,
        /** Code 17; turned into locker with lockLevel 2 */
        locker2,
        /** Code 15 */
        box2
    }

    /**
     * Current type of this cell.
     */
    private CellType type;
    
    public boolean falling;
    
    public PowerType power;
    
    /**
     * The constructor and setType both set this to 1; no other value is assigned in this class.
     */
    public int special;
    
    /** Active overlay effect on this cell. */
    public Overlay overlay;
    /** Overlay level (0=none, 1 or 2). */
    public int overlayLevel;
    /**
     * The constructor sets this to 0; setType leaves it alone.
     */
    public int colDelta;
    
    /**
     * Lock level; set to 1 for monster1/monster3/locker and to 2 for locker2.
     */
    public int lockLevel;
    
    /**
     * Stage for monster types: 2 for monster1/monster2, 3 for monster3.
     */
    public int monsterStage;
    
    /**
     * Written only by setHits; setType keeps it, so hits survive a type change while the lock they
     * set does not.
     */
    public int brewCount = 0;
    
    public int iceLevel;
    
    public int chainLevel;

    // Timing & Animation
    public double witchInterval;
    
    public double shakeTime = 0.0;
    
    /**
     * Starts at 0.2; neither the constructor body nor setType touches it.
     */
    public double selectTime = 0.2F;
    
    public double witchTime;
    
    public int rowDelta;
    
    /**
     * setType clears this to 0, unlike brewCount.
     */
    public int brewPreview = 0;

    // Position
    public int fromCol;
    
    public int fromRow;

    // State
    public boolean frozen;
    
    public boolean moving;
    
    /**
     * Starts false and is never changed in this class.
     */
    public boolean hitThisTurn;
    
    public boolean shaking;
    
    public int combo = 0;
    
    public boolean opening = false;
    
    public int shakeCount;
    
    public boolean iconMode;

    /**
     * Null after construction; setType clears neither this nor specialIcon, so both stay with the
     * cell across a type change.
     */
    public SpriteAnimation specialAnim;
    
    public Popup specialIcon;

    /**
     * Create new cell with specific type.
     * Initializes all cell-specific properties and animation state.
     */
    public Tile(CellType type)
    {
        // Position, timers, rowDelta and witchTime keep their Java default of 0.
        this.type = type;
        // Besides special = 1, power and overlay are set to None here, so neither of them is null
        // after construction.
        falling = false;
        power = PowerType.None;
        special = 1;
        overlay = Overlay.None;
        overlayLevel = 0;
        lockLevel = 0;
        chainLevel = 0;
        iceLevel = 0;
        specialAnim = null;
        specialIcon = null;
        frozen = false;
        colDelta = 0;
        moving = false;
        shaking = false;
        shakeTime = 0.0;
        shakeCount = 0;
        iconMode = false;
        monsterStage = 0;
        
        // monster1 gets stage 2 and lock 1, monster3 gets stage 3 and lock 1, and monster2 gets
        // stage 2 with no lock.
        if (this.type == Tile.CellType.monster1 || this.type == Tile.CellType.monster3) {
            monsterStage = 2;
            lockLevel = 1;
            if ( this.type == Tile.CellType.monster3 )
            	monsterStage = 3;
        } else if (this.type == Tile.CellType.monster2) {
            monsterStage = 2;
        }
        // The locker checks never overlap the monster checks above, so their order does not change
        // the result.
        if (this.type == Tile.CellType.locker) {
        	lockLevel = 1;
        } else if (this.type == Tile.CellType.locker2) {
        	// locker2 is never kept as a type: it becomes locker with lockLevel 2, so getType()
        	// never returns locker2 and isType(locker2) is always false.
        	this.type = Tile.CellType.locker;
        	// new Tile(fromCode(17)) ends as type locker with lockLevel 2.
        	lockLevel = 2;
        }
    }

    /**
     * Get current type of this cell.
     */
    public Tile.CellType getType() { return type;  }

    /**
     * Change cell type and reset type-specific properties.
     * Updates monster/locker levels based on new type.
     */
    public void setType(Tile.CellType type)
    {
        // monsterStage, overlay, overlayLevel, power, brewCount and shakeTime are not reset here; for
        // example, a monster3 changed to Type1 keeps monsterStage 3.
        this.type = type;

        // Reset type-specific properties
        lockLevel = 0;
        // A lock from setDecorCode or setHits is lost here unless the new type sets one again, and
        // chain and ice levels must be set again after a type change.
        chainLevel = 0;
        iceLevel = 0;
        iconMode = false;
        if (this.type == Tile.CellType.monster1 || this.type == Tile.CellType.monster3) {
            monsterStage = 2;
            // monster1 and monster3 lock the cell again, even if it had been unlocked before.
            lockLevel = 1;
            if ( this.type == Tile.CellType.monster3 )
            	monsterStage = 3;
        } else if (this.type == Tile.CellType.monster2) {
            monsterStage = 2;
        }
        if (this.type == Tile.CellType.locker) {
        	lockLevel = 1;
        } else if (this.type == Tile.CellType.locker2) {
        	// Same conversion as in the constructor; keep the two in step.
        	this.type = Tile.CellType.locker;
        	lockLevel = 2;
        }
        // These three are reset after the type rules, which never touch them.
        special = 1;
        brewPreview = 0;
        witchInterval = 0.0;
    }

    /**
     * Check if another cell has the same type.
     */
    public boolean sameKind(Tile other) { return other.type == type; }
    
    /**
     * Check if this cell matches a given type.
     */
    public boolean isType(Tile.CellType otherType) { return (otherType == type); }

    /**
     * Convert numeric code to CellType.
     * Unknown codes map to sqEmpty.
     */
    public static Tile.CellType fromCode(int codeValue)
    {
        // Codes 0 and 11 have no case and give sqEmpty; icon_poulpe2 has no code at all, so
        // fromCode() never returns it.
        switch (codeValue)
        {
            // Codes 1 to 6 map to the normal types in order.
            case 1: return Tile.CellType.Type1;            // 1
            case 2: return Tile.CellType.Type2;            // 2
            case 3: return Tile.CellType.Type3;            // 3
            case 4: return Tile.CellType.Type4;            // 4
            case 5: return Tile.CellType.Type5;            // 5
            case 6: return Tile.CellType.Type6;            // 6
            case 7: return Tile.CellType.monster3;       // 7
            // 7 is monster3, and the fall types come in reverse: 8 is fall2, 9 is fall1.
            case 8: return Tile.CellType.fall2;            // 8
            case 9: return Tile.CellType.fall1;            // 9
            // 10 is monster1 and 12 is monster2.
            case 10: return Tile.CellType.monster1;           // 10
            case 12: return Tile.CellType.monster2;           // 12
            case 13: return Tile.CellType.Hole;           // 13
            case 14: return Tile.CellType.locker;       // 14
            case 15: return Tile.CellType.box2;     //15
            // 16 is listed even though default gives the same result.
            case 16: return Tile.CellType.sqEmpty;    //16
            // Returns locker2; the constructor and setType() turn it into locker with lockLevel 2.
            case 17: return Tile.CellType.locker2;     //17
            // Negative codes also end here.
            default: return Tile.CellType.sqEmpty;

        }
    }

    /**
     * Set overlay/ice effect on this cell from a numeric code.
     */
    public void setOverlayCode(int overlayValue)
    {
        // Codes outside 0-2 leave overlay and overlayLevel unchanged.
        switch (overlayValue)
        {
            case 0:
                overlay = Tile.Overlay.None;
                overlayLevel = 0;
                break;
            case 1:
                overlay = Tile.Overlay.icon_ice;
                overlayLevel = 1;
                break;
            // 1 and 2 share icon_ice and differ only in overlayLevel.
            case 2:
                overlay = Tile.Overlay.icon_ice;
                overlayLevel = 2;
                break;
        }
    }

    /**
     * Set lock, decoration and sub levels from a numeric code (0-8).
     */
    public void setDecorCode(int decorValue)
    {
        // Each case sets only the fields it names, and the rest keep earlier values. For example,
        // 8 then 1 leaves iceLevel 2, and 0 clears only lockLevel. Codes outside 0-8 change
        // nothing.
        switch (decorValue)
        {
            case 0:
                lockLevel = 0;
                break;
            // Codes 1 to 8 all set lockLevel 1 and read as iceLevel = code / 3 and chainLevel =
            // code % 3, except that a zero part is not written. 5 gives ice 1 and chain 2, while 3
            // sets ice 1 and leaves chain as it was.
            case 1:
                lockLevel = 1;
                chainLevel = 1;
                break;
            case 2:
                lockLevel = 1;
                chainLevel = 2;
                break;
            case 3:
                lockLevel = 1;
                iceLevel = 1;
                break;
            case 4:
                lockLevel = 1;
                iceLevel = 1;
                chainLevel = 1;
                break;
            case 5:
                lockLevel = 1;
                iceLevel = 1;
                chainLevel = 2;
                break;
            case 6:
                lockLevel = 1;
                iceLevel = 2;
                break;
            case 7:
                lockLevel = 1;
                iceLevel = 2;
                chainLevel = 1;
                break;
            case 8:
                lockLevel = 1;
                iceLevel = 2;
                chainLevel = 2;
                break;
        }
    }

    /**
     * Set hits counter; a positive count also locks the cell.
     */
    public void setHits(int hitCount)
    {
        // setHits(3) gives brewCount 3 and lockLevel 1; setHits(0) sets brewCount 0 but keeps any
        // lock.
        brewCount = hitCount;
        // A count of zero or less leaves lockLevel as it was; this method never unlocks the cell.
        if (brewCount > 0) lockLevel = 1;
    }

    /**
     * Check if cell is empty (no tile).
     */
    public boolean isEmpty() { return (type == Tile.CellType.sqEmpty); }

    /**
     * Get string representation of cell type.
     */
    public String typeName() { return type.toString(); } 
    
    /**
     * Check if this cell is a fall1/fall2 tile.
     */
    public boolean isFallItem() { 
    	// Only the two fall types count; the normal types and every other kind give false.
    	return (type == Tile.CellType.fall1 || type == Tile.CellType.fall2); 
    }
}
