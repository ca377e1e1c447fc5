/*
 * Holds one record's numbers, texts and small codes, with next linking records into a singly
 * linked chain. clear resets every field to its default so a Unit can be reused. accuracyPercent
 * gives hits as a percentage of hits plus fails plus skips.
 */
package unnamed;

public final class Unit {
    
    public short weight;

    public int bonus;
    
    public int attack;
    public int defense;
    public int speed;
    
    public int hitCount; 
    public int failCount;
    public int skipCount;
    
    public int score;
    public int level;
    
    public String title;
    public String text;
    public String label;
    
    public byte kind;
    public byte group;
    public byte tier;
    
    public boolean flagged = false;
    public boolean visited = false;

    public Unit next = null;

    public final void clear() {
        this.label = null;
        this.text = null;
        this.title = null;
        
        this.weight = 0;
        this.score = 0;
        this.speed = 0;
        this.defense = 0;
        this.attack = 0;
        
        this.hitCount = 0;
        this.failCount = 0;
        this.skipCount = 0;
        
        this.level = 0;
        this.kind = 0;
        this.group = 0;
        this.tier = 0;
        this.bonus = 0;
        
        this.next = null;
        
        this.refreshScoreText();
        this.refreshLevelText();
        
        this.flagged = false;
        this.visited = false;
    }

    public final void refreshScoreText() {
        Integer.toString(this.score);
    }

    public final void refreshLevelText() {
        Integer.toString(this.bonus);
    }
    
    public final int totalCount() {
        return this.hitCount + this.failCount + this.skipCount;
    }

    public final int accuracyPercent() {
        int total;
        
        // With no counts at all, accuracy is reported as 100.
        if ((total = totalCount()) == 0) {
            return 100;
        }
        
        // Integer division truncates: 2 hits out of 3 gives 66.
        return (this.hitCount * 100) / total;
    }
}
