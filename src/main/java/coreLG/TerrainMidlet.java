/*
 * The game's MIDlet: loads the assets, creates the local player, connects to the server named by
 * the JAD's Game-Server property and shows the game screen.
 */
package coreLG;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Assets;
import unnamed.Channel;
import unnamed.GameScreen;
import unnamed.PlayerInfo;
import unnamed.Unit;

public class TerrainMidlet extends MIDlet {

    public static PlayerInfo myInfo;

    protected void startApp() {
        Assets.load();
        myInfo = new PlayerInfo();
        myInfo.hero = new Unit();
        myInfo.pet = new Unit();
        new Thread(new Channel("socket://" + getAppProperty("Game-Server"))).start();
        Display.getDisplay(this).setCurrent(new GameScreen());
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) { }
}
