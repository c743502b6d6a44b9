/*
 * The local player: auraOf gives its hero and pet the aura level that the server sent.
 */
package unnamed;

public class PlayerInfo {

    public Unit hero;
    public Unit pet;
}
