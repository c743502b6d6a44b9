/*
 * One piece of gear. paint0 reads kind and id of the head item in slot 4; the Item object itself
 * keys equipAt's aura table, so each decoded item is a distinct key.
 */
package unnamed;

public class Item {

    public short id;
    public byte kind;
}
