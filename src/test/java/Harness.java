import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;

/** Starts the MIDlet once in MicroEmulator without a window, then runs the game frame by frame. */
final class Harness {
    static Game game;
    /** What the MIDlet's own start left: mode, team size, units and frames its loop ran. */
    static int startMode, startTeam, startUnits;
    static long startFrames;

    static synchronized void start() throws Exception {
        if (game != null) return;
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
        for (int i = 0; i < 100 && game == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                game = (Game) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        game.running = false;
        Thread.sleep(300);
        startMode = Game.gameMode;
        startTeam = Game.unitCount;
        startUnits = TileMap.entities.length;
        startFrames = Game.frameClock;
    }

    /** Plays a mode and level from their start, as a new game would. */
    static void play(int mode, int level) throws Exception {
        start();
        Game.input = 0;
        Game.gameMode = mode;
        Game.levelIndex = level;
        Game.randomSeed = 1;
        TileMap.releaseObjects();
        TileMap.releaseData();
        Game.startLevel();
    }

    /** The frame as painted now, one RGB value a pixel, row by row. */
    static int[] screen() {
        Image img = Image.createImage(128, 128);
        Game.paintFrame(img.getGraphics());
        int[] px = new int[128 * 128];
        img.getRGB(px, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
        return px;
    }

    /** Holds keys for n frames, then lets go for one. */
    static void hold(int keys, int n) {
        Game.input = keys;
        frames(n);
        Game.input = 0;
        frames(1);
    }

    static void frames(int n) {
        Graphics g = Image.createImage(128, 128).getGraphics();
        for (int i = 0; i < n; i++) {
            Game.step();
            Game.paintFrame(g);
        }
    }
}
