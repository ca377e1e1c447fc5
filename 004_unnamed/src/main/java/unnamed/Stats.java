/*
 * Holds counters and labels for display; countText and scoreText cache the decimal forms of count
 * and score and need the update methods after either value changes.
 */
package unnamed;

public final class Stats {
    
    public int bonus;
    public int count = 0;
    public String countText;

    public int score;
    public String scoreText;
    
    public int value;
    public int total;
    public String label;
    public Unit detail;
    public short level;
    public int rank; 

    public Stats() {
        updateCountText();
        this.score = 0;
        updateScoreText();
    }

    public final void updateCountText() {
        this.countText = Integer.toString(this.count);
    }

    public final void updateScoreText() {
        this.scoreText = Integer.toString(this.score);
    }
}
