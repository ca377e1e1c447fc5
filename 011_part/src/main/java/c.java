/** The game state object that FIFA2005.pauseApp sets to state 10. */
public class c {
    int X;
}
