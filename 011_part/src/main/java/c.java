/** The game state object that the MIDlet's pauseApp sets to state 10. */
public class c {
    int X;
}
