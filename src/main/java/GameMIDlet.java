/*
 * The start: plays the game mode (0 to 4) and level (0 to 6) named by the application properties
 * Game-Mode and Game-Level, mode 0 and level 0 where they are not set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (game == null) game = new Game(property("Game-Mode"), property("Game-Level"));
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    private int property(String name) {
        String value = getAppProperty(name);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    protected void pauseApp() {
        game.running = false;
    }

    protected void destroyApp(boolean unconditional) {
        game.running = false;
    }
}
