import java.util.Vector;

/**
 * An ordered list of Tile objects: a hand, a discard pile, a wall or a seat's flowers.
 */
public class TileList extends Vector {
}
