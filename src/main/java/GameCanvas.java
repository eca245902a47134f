/*
 * Runs a full-screen game on a fixed 240x320 canvas, driven by one worker thread in run() that
 * handles a queue of events about every 50 ms. Key callbacks add press and release events to the
 * queue, and the loop adds an update event and a repaint event for each frame. update() moves
 * between screens (loading, intro, language menu, game menu, play, two scrolling text pages, name
 * entry, high scores). During play, updatePhase() steps a 16.16 fixed-point phase machine: it
 * launches the player sprite from a roof, flies it under gravity, and tests it against a randomly
 * built, repeating track of roof tiles and obstacles. paint() and update() are both synchronized
 * on the canvas and share all the fields below; settings and high scores go to a record stream,
 * and UI text comes from per-language string resources.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Index 0 fills and index 1 outlines the box drawWrappedText can draw; a line style colour code
   * c picks palette[c + 1], so codes 1 to 3 are the ones that stay in range.
   */
  static final int palette[] = new int[] { 0x000000, 0x89a5aa, 0xffff00, 0xffff7f, 0xfacd8a };
  /**
   * run() first stores the previous tick time here, then reuses it for the time spent in the
   * current frame, to size the sleep that brings each frame up to 50 ms.
   */
  long lastTickTime;
  long currentTickTime;
  int textWidthLimit;
  BitmapFont smallFont;
  BitmapFont largeFont;
  Font font = Font.getDefaultFont();
  HighScoreTable highScores;
  Menu languageMenu;
  Menu gameMenu;
  RhythmGauge gauge = new RhythmGauge();
  Random random;
  /**
   * Record layout, written by saveSettings and read back by loadSettings in the same order: marker
   * byte 31, language, tutorialMode, soundLevel, then the high score values.
   */
  DataStream recordStore;
  SoundPlayer soundPlayer;
  Cursor cursor;
  /**
   * Nine clouds, one per column: row 0 is the sprite frame (0 to 2), row 1 the base x and row 2
   * the base y, all filled by resetLevel.
   */
  int cloudData[][] = new int[3][9];
  /**
   * Track tiles: row 0 is the tile type and row 1 its x in pixels; tile i reaches from its own x
   * to the x of tile i + 1, and the x of entry 169 is taken as the length after which the track
   * repeats.
   */
  int obstacleData[][] = new int[2][171];
  /**
   * Fifteen background skyline pieces: row 0 is the piece index in skylineLayer and row 1 its x
   * before parallax and wrapping.
   */
  int skylineData[][] = new int[2][15];
  // wrapped text cache: [0] holds the line count, then start, end and style of each line
  int textLineIndex[] = new int[301];
  String[] strings = new String[0];
  boolean boosting = false;
  boolean launched = false;
  boolean flapUp = false;
  /**
   * One flag per track tile; a barrel tile hit in flight is set here so drawScene shows the
   * explosion instead of the barrel, until the camera starts a new lap.
   */
  boolean[] exploded = new boolean[170];
  boolean downHeld;
  boolean upHeld;
  boolean needsRepaint = true;
  /**
   * Set when a new flight animation starts, so the next update only clears it instead of picking
   * another animation at once.
   */
  boolean flapCooldown = false;
  /**
   * Set by every setPhase call; phases 7 and 8 clear it when the first forward run of the obstacle
   * animation ends and they start it backwards.
   */
  boolean firstPass = false;
  boolean driftRight = false;
  boolean driftUp = true;
  /**
   * Number of further updates the flight animation holds its last frame after a forward-only flap,
   * before it plays back.
   */
  byte flapTimer = 0;
  /**
   * 0 is idle, 1 is a reset in progress, 2 is play, 3 is suspended (sound stopped, the scene drawn
   * with a prompt) and 5 is the end of a run.
   */
  byte gameState = 0;
  byte language = 0;
  /**
   * 0 only before the first screen change and 1 when no change is waiting; any other value is a
   * screen that changeScreen deferred until paint has shown one loading frame.
   */
  byte pendingScreen = 0;
  /**
   * 1 loading, 2 intro image, 3 language menu, 4 game menu, 5 play, 6 and 7 scrolling text pages,
   * 8 name entry, 9 high score table.
   */
  byte screen = 1;
  /**
   * The language picked in the language menu; changeScreen copies it to language only when leaving
   * screen 3 for screen 4, and paint uses it for the loading text.
   */
  byte chosenLanguage = 0;
  /**
   * Play phase 0 waits at the start, 1 counts down while the rhythm gauge fills the fuel, 2 aims,
   * 3 accelerates, 4 flies, 5 falls into a gap, 6 lands in a pool, 7 bounces off a cactus, 8 is
   * thrown by a barrel and 9 lands on a roof.
   */
  byte phase = 0;
  /**
   * 0 is off and 1 is on; 2 means a tip is on screen, which stops updatePhase until a select key
   * press sets the mode back.
   */
  byte tutorialMode = 1;
  /**
   * 0 is silent, 1 plays sound effects only (every effect call checks soundLevel >= 1), 2 also
   * plays the music track 0.
   */
  byte soundLevel = 2;
  int angle = 0;
  /**
   * Horizontal cloud drift, advanced by 100 on each frame that drawScene draws during play; clouds
   * move by scrollOffset >> 8 pixels.
   */
  int scrollOffset = 0;
  int rank;
  /**
   * The clip height of the last drawWrappedText call; the scroll keys compare it with the cached
   * line count, so they rely on that text having been drawn at least once.
   */
  int clipHeight;
  int speedX = 0;
  int speedY = 0;
  /**
   * posX, posY, speedX, speedY, cameraX and cameraY are 16.16 fixed point: code turns them into
   * pixels with >> 16, and 65536 is one pixel.
   */
  int posX = 0;
  int posY = 0;
  /**
   * Compared with zero to allow boosting and spent by 1000 on each acceleration update; drawScene
   * scales the right-hand bar by it.
   */
  int fuel = 0;
  int distance;
  /**
   * cameraX wrapped to one track length, still in 16.16; drawScene places the tiles relative to it
   * and a drop in its value marks a new lap.
   */
  int lastScroll = 0;
  /**
   * Horizontal scroll; applyMotion only moves it once the sprite is at least 30 pixels from the
   * left.
   */
  int cameraX = 0;
  /**
   * Vertical scroll, never negative; a positive value moves the whole scene down while the sprite
   * flies above y 32.
   */
  int cameraY = 0;
  /**
   * After resetLevel this is the right edge of the last skyline piece; with skylineRange, the
   * widest piece, it sets the window in which pieces wrap.
   */
  int skylineStart = 0;
  int skylineRange = 0;
  /**
   * Scroll offset of wrapped text, 0 at the top and down to clipHeight minus the text height,
   * changed in steps of 8 pixels.
   */
  int scrollY;
  /**
   * The drift counters and limits make the sprite sway by half a pixel per update in flight: it
   * moves out for up to limit + 1 updates, then back the same number.
   */
  int driftCountR = 0;
  int driftLimitR = 0;
  int driftCountU = 0;
  int driftLimitU = 0;
  Image fontImage1;
  Image fontImage2;
  Image titleImage;
  Image titleDarkImage;
  Image aerialImage = null;
  Image aimingBarImage = null;
  Image accelerateImage = null;
  Image explosionImage = null;
  Image flyImage = null;
  Image obstacleImage = null;
  Image putdownImage = null;
  Image startImage = null;
  Image backImage = null;
  Image barrelImage = null;
  Image cactusImage = null;
  Image chimneyImage = null;
  Image cloudImage = null;
  Image introImage = null;
  Image numbersImage = null;
  Image poolImage = null;
  Image powerBarBack = null;
  Image powerBarFront = null;
  Image railingImage = null;
  Image rhythmBarBack = null;
  Image rhythmBarDark = null;
  Image roofImage = null;
  Image satelliteImage = null;
  Image skylineImage = null;
  /**
   * countdown, stateTime and phaseTime count down or up in the same 16.16 scale as the update
   * step; countdown / 65536 is the digit shown in phase 1.
   */
  long countdown = 0L;
  long stateTime = 0L;
  long screenTime = 0L;
  long phaseTime = 0L;
  long frameCount = 0L;
  Tween accelerateTween = null;
  Tween explodeTween = null;
  Tween flyTween = null;
  Tween obstacleTween = null;
  Tween putdownTween = null;
  String lastText;
  Sprite accelerateSprite = null;
  Sprite explodeSprite = null;
  Sprite flySprite = null;
  Sprite obstacleSprite = null;
  Sprite putdownSprite = null;
  Sprite startSprite = null;
  Sprite chimneySprite = null;
  Sprite cloudSprite = null;
  String leftLabel = "";
  String rightLabel = "";
  Layer roofLayer = null;
  Layer skylineLayer = null;
  /**
   * Work queue for run(): type 16 repaints, 32 updates, 48 and 64 carry a key code for press and
   * release, 80 quits; Vector methods lock the vector itself, so callbacks can add while run()
   * holds it.
   */
  Vector events = new Vector(10, 2);
  final GameMIDlet midlet;

  /**
   * Builds only what the loading screen needs: high score defaults, saved settings, the strings of
   * the saved language and the intro image; initMenus loads the rest on the first update.
   */
  GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
    // Thirteen rows of eight placeholder dashes with scores 0, 100, up to 1200; readValues in
    // loadSettings can replace them with saved values.
    highScores = new HighScoreTable(this, 13, 8, font, (byte)10);
    highScores.setBounds(5, 35, 230, 241);
    highScores.setColumns(new int[] { 10, 40, 175 });
    String s1 = "";
    for(int k = 0; k < 8; k++)
      s1 = s1 + "-";

    for(int l = 0; l < 13; l++)
      highScores.addValue(s1, l * 100);

    recordStore = new DataStream("CrazyFrog");
    // Settings are read before the strings because the saved language chooses the resource file;
    // language 0 and any value outside 1 to 9 load the English file.
    loadSettings();
    if(language == 1)
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/de")));
    else
    if(language == 2)
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/fr")));
    else
    if(language == 3)
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/es")));
    else
    if(language == 4)
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/pt")));
    else
    if(language == 5)
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/it")));
    else
    if(language == 6)
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/nl")));
    else
    if(language == 7)
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/cz")));
    else
    if(language == 8)
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/pl")));
    else
    if(language == 9)
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/tr")));
    else
      loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/en")));
    // A missing intro image leaves introImage null, and each draw of it checks for null first.
    try {
      introImage = Image.createImage("/intro2.png");
    } catch(Exception _ex) { }
    needsRepaint = true;
  }

  /**
   * Runs on the first update while screen is 1, so the loading frame is already on screen;
   * changeScreen needs strings, fonts and both menus to exist, so this must finish before the
   * first screen change.
   */
  private void initMenus() {
    try {
      fontImage1 = Image.createImage("/font1.png");
    } catch(IOException _ex) { }
    // Both fonts read the same metrics file and character list and differ only in the glyph image;
    // a failed image load leaves that image null.
    smallFont = new BitmapFont(fontImage1, "/font.dat", "\"!#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df[\\]^_`abcdefghijklmnopqrstuvwxyz{}~\u00a9\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u0105\u00e1\u00e0\u00e2\u00e3\u00e7\u010d\u0107\u010c\u00c7\u00e9\u00e8\u00ea\u011b\u0119\u010f|\u0142\u00a1\u00ed\u00ec\u0130\u0131\u00f1\u00f3\u00f5\u0159\u015b\u0161\u015f\u00fa\u00f9\u016f\u00fd\u017e\u017c\u011f", (byte)5);
    try {
      fontImage2 = Image.createImage("/font2.png");
    } catch(IOException _ex) { }
    largeFont = new BitmapFont(fontImage2, "/font.dat", "\"!#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df[\\]^_`abcdefghijklmnopqrstuvwxyz{}~\u00a9\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u0105\u00e1\u00e0\u00e2\u00e3\u00e7\u010d\u0107\u010c\u00c7\u00e9\u00e8\u00ea\u011b\u0119\u010f|\u0142\u00a1\u00ed\u00ec\u0130\u0131\u00f1\u00f3\u00f5\u0159\u015b\u0161\u015f\u00fa\u00f9\u016f\u00fd\u017e\u017c\u011f", (byte)5);
    soundPlayer = new SoundPlayer((byte)-1, (byte)10);
    cursor = new Cursor(this, 8);
    languageMenu = new Menu(this);
    languageMenu.root.label = strings[34];
    // The item ids 0 to 9 equal the language codes used by the constructor, changeScreen and
    // paint, and the language menu starts on the item at index language.
    languageMenu.root.addItem(0, 100, "English");
    languageMenu.root.addItem(1, 100, "Deutsch");
    languageMenu.root.addItem(2, 100, "Français");
    languageMenu.root.addItem(3, 100, "Español");
    languageMenu.root.addItem(4, 100, "Português");
    languageMenu.root.addItem(5, 100, "Italiano");
    languageMenu.root.addItem(6, 100, "Nederlands");
    languageMenu.root.addItem(7, 100, "Čeština");
    languageMenu.root.addItem(8, 100, "Polski");
    languageMenu.root.addItem(9, 100, "Türkçe");
    languageMenu.current = (MenuItem)languageMenu.root.children.elementAt(language);
    gameMenu = new Menu(this);
    gameMenu.root.label = strings[0];
    // The second addItem value is the code handleKey looks for after navigate: 10 starts a game,
    // 14 shows scores, 16 and 18 the two text pages; the items with value 1 are the ones given
    // children below.
    gameMenu.root.addItem(1, 10, strings[1]);
    gameMenu.root.addItem(2, 1, strings[2]);
    gameMenu.root.addItem(3, 14, strings[3]);
    gameMenu.root.addItem(4, 16, strings[4]);
    gameMenu.root.addItem(5, 18, strings[5]);
    gameMenu.root.addItem(6, 1, strings[6]);
    gameMenu.current = (MenuItem)gameMenu.root.children.elementAt(0);
    // The second item gets a sound entry (action 100) labelled for the current soundLevel and a
    // tutorial entry (action 200) labelled for tutorialMode.
    MenuItem menuitem = (MenuItem)gameMenu.root.children.elementAt(1);
    if(soundLevel == 0)
      menuitem.addItem(21, 100, strings[7]);
    if(soundLevel == 1)
      menuitem.addItem(21, 100, strings[8]);
    if(soundLevel == 2)
      menuitem.addItem(21, 100, strings[9]);
    if(tutorialMode == 0)
      menuitem.addItem(25, 200, strings[32]);
    if(tutorialMode > 0)
      menuitem.addItem(25, 200, strings[33]);
    // The sixth item gets the entry with action 2, which handleKey turns into a quit event, and
    // one with action -1, which handleKey does not handle.
    MenuItem menuitem1 = (MenuItem)gameMenu.root.children.elementAt(5);
    menuitem1.addItem(61, 2, strings[10]);
    menuitem1.addItem(62, -1, strings[11]);
    random = new Random();
    // The same generator is reseeded from the clock by setPhase(2) and resetLevel before each use.
    random.setSeed(System.currentTimeMillis());
    // Groups 2 to 5 load sounds, the intro image, the two title images and the play graphics;
    // group 3 reloads the intro image the constructor already loaded.
    loadResources(2);
    loadResources(3);
    loadResources(4);
    loadResources(5);
  }

  /**
   * One try covers the whole switch, so the first failure in a group leaves that field and every
   * later one in the same group at its previous value, null for most.
   */
  private void loadResources(int i) {
    try {
      switch(i) {
      case 2: // '\002'
        soundPlayer.load((byte)0, "/music.mid", "audio/midi", (byte)2);
        soundPlayer.load((byte)1, "/start.amr", "audio/amr", (byte)1);
        soundPlayer.load((byte)2, "/break.amr", "audio/amr", (byte)1);
        soundPlayer.load((byte)3, "/cactus.amr", "audio/amr", (byte)1);
        soundPlayer.load((byte)4, "/explosion.amr", "audio/amr", (byte)1);
        soundPlayer.load((byte)5, "/pool.amr", "audio/amr", (byte)1);
        soundPlayer.load((byte)6, "/falldown.amr", "audio/amr", (byte)1);
        soundPlayer.load((byte)7, "/accelerate.amr", "audio/amr", (byte)1);
        soundPlayer.load((byte)8, "/accelerate2.amr", "audio/amr", (byte)1);
        break;

      case 3: // '\003'
        introImage = Image.createImage("/intro2.png");
        break;

      case 4: // '\004'
        titleImage = Image.createImage("/title.png");
        titleDarkImage = Image.createImage("/title_dark.png");
        break;

      case 5: // '\005'
        startImage = Image.createImage("/ani_start.png");
        startSprite = new Sprite(startImage, 2, 1);
        startSprite.setBounds(0, 0, 240, 0x140);
        accelerateImage = Image.createImage("/ani_accelerate.png");
        accelerateTween = new Tween(0, 0);
        accelerateSprite = new Sprite(accelerateImage, 5, 1);
        accelerateSprite.setBounds(0, 0, 240, 0x140);
        flyImage = Image.createImage("/ani_fly.png");
        flyTween = new Tween(0, 0);
        flySprite = new Sprite(flyImage, 4, 2);
        flySprite.setBounds(0, 0, 240, 0x140);
        obstacleImage = Image.createImage("/ani_obstacle.png");
        obstacleTween = new Tween(0, 0);
        obstacleSprite = new Sprite(obstacleImage, 3, 1);
        obstacleSprite.setBounds(0, 0, 240, 0x140);
        putdownImage = Image.createImage("/ani_putdown.png");
        putdownTween = new Tween(0, 0);
        putdownSprite = new Sprite(putdownImage, 5, 1);
        putdownSprite.setBounds(0, 0, 240, 0x140);
        explosionImage = Image.createImage("/ani_explosion.png");
        explodeTween = new Tween(0, 0);
        explodeSprite = new Sprite(explosionImage, 3, 3);
        explodeSprite.setBounds(0, 0, 240, 0x140);
        cloudImage = Image.createImage("/cloud.png");
        cloudSprite = new Sprite(cloudImage, 3, 1);
        cloudSprite.setBounds(0, 0, 240, 0x140);
        chimneyImage = Image.createImage("/chimney.png");
        chimneySprite = new Sprite(chimneyImage, 2, 1);
        chimneySprite.setBounds(0, 0, 240, 0x140);
        roofImage = Image.createImage("/roof.png");
        roofLayer = new Layer(roofImage, "/roof.dat");
        roofLayer.setBounds(0, 0, 240, 0x140);
        skylineImage = Image.createImage("/skyline.png");
        skylineLayer = new Layer(skylineImage, "/skyline.dat");
        skylineLayer.setBounds(0, 0, 240, 0x140);
        backImage = Image.createImage("/back.png");
        numbersImage = Image.createImage("/numbers.png");
        cactusImage = Image.createImage("/cactus.png");
        poolImage = Image.createImage("/pool.png");
        barrelImage = Image.createImage("/barrel.png");
        aerialImage = Image.createImage("/aerial.png");
        railingImage = Image.createImage("/railing.png");
        rhythmBarDark = Image.createImage("/rhythmbar_dark.png");
        rhythmBarBack = Image.createImage("/rhythmbar_back.png");
        powerBarFront = Image.createImage("/powerbar_front.png");
        powerBarBack = Image.createImage("/powerbar_back.png");
        aimingBarImage = Image.createImage("/aimingbar.png");
        satelliteImage = Image.createImage("/satellite.png");
        break;
      }
    } catch(Exception _ex) { }
  }

  /**
   * State 1 resets the track and the sprite; state 3 silences all sound.
   */
  private void setState(byte newState) {
    switch(newState) {
    case 1: // '\001'
      resetLevel();
      // This nested call sets gameState to 2, but the assignment after the switch sets it back to
      // 1, so paintGame's state 1 branch draws one loading frame and only then moves to play.
      setState((byte)2);
      setPhase((byte)0);
      break;

    case 3: // '\003'
      soundPlayer.stopAll();
      break;
    }
    gameState = newState;
    stateTime = 0L;
  }

  /**
   * Screen changes after the first are done in two steps: this call stores the target in
   * pendingScreen and asks for a repaint, paint shows a loading frame, and the next update calls
   * back here to apply it.
   */
  private void changeScreen(byte newScreen) {
    // Example: from the menu, a request for screen 5 sets pendingScreen to 5 and returns; paint
    // draws the loading text; update sees 5 > 1 and calls changeScreen(5), which now runs the
    // switch and sets pendingScreen back to 1.
    if(pendingScreen == 1) {
      pendingScreen = newScreen;
      needsRepaint = true;
      return;
    }
    switch(newScreen) {
    case 4: // '\004'
      // The chosen language is applied, saved and its strings loaded only when leaving the
      // language menu and only if it changed; loadStrings keeps entries that the new file lacks.
      if(screen == 3 && chosenLanguage != language) {
        language = chosenLanguage;
        saveSettings();
        if(language == 0) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/en")));
          languageMenu.root.label = strings[34];
        }
        if(language == 1) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/de")));
          languageMenu.root.label = strings[34];
        }
        if(language == 2) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/fr")));
          languageMenu.root.label = strings[34];
        }
        if(language == 3) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/es")));
          languageMenu.root.label = strings[34];
        }
        if(language == 4) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/pt")));
          languageMenu.root.label = strings[34];
        }
        if(language == 5) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/it")));
          languageMenu.root.label = strings[34];
        }
        if(language == 6) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/nl")));
          languageMenu.root.label = strings[34];
        }
        if(language == 7) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/cz")));
          languageMenu.root.label = strings[34];
        }
        if(language == 8) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/pl")));
          languageMenu.root.label = strings[34];
        }
        if(language == 9) {
          loadStrings(new DataInputStream(getClass().getResourceAsStream("/lng/tr")));
          languageMenu.root.label = strings[34];
        }
      }
      // Music restarts on entering the main menu, except when coming back from the scores or text
      // pages, where it was left playing.
      if(screen != 9 && screen != 6 && screen != 7 && soundLevel == 2)
        soundPlayer.play((byte)0, 1);
      break;

    case 5: // '\005'
      soundPlayer.stopAll();
      // Entering play stops all sound and resets the level through state 1.
      setState((byte)1);
      break;

    case 6: // '\006'
    case 7: // '\007'
      scrollY = 0;
      break;

    default:
      break;
    }
    screen = newScreen;
    screenTime = 0L;
    pendingScreen = 1;
  }

  /**
   * Each branch sets the speeds, timers and animations a phase starts with and places that phase's
   * sprite; the common tail resets phaseTime and sets firstPass.
   */
  private void setPhase(byte newPhase) {
    switch (newPhase) {
        case 0:
        startSprite.frame = 0;
        speedX = 0;
        speedY = 0;
        // The start spot is x 20, y 228 in pixels; y 228 is the same roof height that flight uses
        // to land.
        posX = FixedMath.toFixed(20);
        posY = FixedMath.toFixed(228);
        startSprite.x = FixedMath.toInt(posX - cameraX);
        startSprite.y = FixedMath.toInt(posY + cameraY);
        break;
        case 1:
        if (tutorialMode > 0) {
            tutorialMode = 2;
            scrollY = 0;
        }
        // 327680 is 5 in 16.16, so the phase 1 countdown shows 5 and falls to 0; at 3276 per
        // update it lasts 100 updates.
        countdown = 327680L;
        startSprite.x = FixedMath.toInt(posX - cameraX);
        startSprite.y = FixedMath.toInt(posY + cameraY);
        if (soundLevel >= 1) {
            soundPlayer.play((byte)1, 1);
        }
        break;
        case 2:
        if (tutorialMode > 0) {
            tutorialMode = 2;
            scrollY = 0;
        }
        countdown = 327680L;
        random.setSeed(System.currentTimeMillis());
        // The aiming time is 80% to 119% of five units; for a random remainder of 10 it is 327680
        // * 90 / 100 = 294912.
        countdown = countdown * (Math.abs(random.nextInt() % 40) + 80) / 100L;
        startSprite.frame = 1;
        startSprite.x = FixedMath.toInt(posX - cameraX);
        startSprite.y = FixedMath.toInt(posY + cameraY);
        break;
        case 3:
        launched = false;
        // One unit of countdown keeps acceleration going after launch even without boost, and the
        // sound is one of two picked at random.
        countdown = 65536L;
        accelerateTween.start(0, 5, 524288, Tween.FORWARD);
        accelerateSprite.frame = accelerateTween.value;
        // The launch direction comes from the aim angle; both abs calls keep it to the right and
        // upward, as the aiming line in drawScene shows, with a scale of 240.
        speedX = Math.abs(FixedMath.sin(angle) * 240);
        speedY = -Math.abs(FixedMath.cos(angle) * 240);
        accelerateSprite.x = FixedMath.toInt(posX - cameraX) - 12;
        accelerateSprite.y = FixedMath.toInt(posY - cameraY) + 0;
        if (soundLevel >= 1) {
            if (Math.abs(random.nextInt() % 2) == 0) {
                soundPlayer.play((byte)7, 1);
            } else {
                soundPlayer.play((byte)8, 1);
            }
        }
        break;
        case 4:
        if (tutorialMode > 0) {
            scrollY = 0;
        }
        // Entering flight resets the tip scroll and starts the wing animation over frames 0 to 4
        // and back.
        flyTween.start(0, 4, 393216, Tween.FORWARD_AND_BACK);
        flySprite.frame = flyTween.value;
        flySprite.x = FixedMath.toInt(posX - cameraX) - 6;
        flySprite.y = FixedMath.toInt(posY + cameraY) + 0;
        break;
        case 5:
        obstacleTween.start(0, 3, 524288, Tween.FORWARD);
        obstacleSprite.frame = obstacleTween.value;
        // A gap and a pool both set a downward speed of 0x320000, 50 pixels in 16.16, before
        // phases 5 and 6 let the sprite sink out of view.
        speedY = 3276800;
        obstacleSprite.x = FixedMath.toInt(posX - cameraX) - 21;
        obstacleSprite.y = FixedMath.toInt(posY + cameraY) + 0;
        if (soundLevel >= 1) {
            soundPlayer.play((byte)6, 1);
        }
        break;
        case 6:
        obstacleTween.start(0, 3, 524288, Tween.FORWARD);
        obstacleSprite.frame = obstacleTween.value;
        obstacleSprite.x = FixedMath.toInt(posX - cameraX) - 21;
        obstacleSprite.y = FixedMath.toInt(posY + cameraY) + 0;
        speedY = 3276800;
        if (soundLevel >= 1) {
            soundPlayer.play((byte)5, 1);
        }
        break;
        case 7: {
        countdown = 65536L;
        obstacleTween.start(0, 3, 786432, Tween.FORWARD);
        obstacleSprite.frame = obstacleTween.value;
        // A cactus bounce picks a random angle of 20 to 69 and a speed scale of 150; the barrel
        // branch below uses 250, so barrels throw the sprite further.
        int n2 = Math.abs(random.nextInt() % 50) + 20;
        speedX = Math.abs(FixedMath.sin(n2) * 150);
        speedY = -Math.abs(FixedMath.cos(n2) * 150);
        obstacleSprite.x = FixedMath.toInt(posX - cameraX) - 21;
        obstacleSprite.y = FixedMath.toInt(posY - cameraY) + 0;
        if (soundLevel >= 1) {
            soundPlayer.play((byte)3, 1);
        }
        break;
        }
        case 8: {
        // Runs the explosion animation once over ten frames alongside the same bounce as a cactus;
        // drawScene draws it at the barrel's place until it finishes.
        explodeTween.start(0, 9, 2097152, Tween.FORWARD);
        explodeSprite.frame = explodeTween.value;
        countdown = 65536L;
        obstacleTween.start(0, 3, 524288, Tween.FORWARD);
        obstacleSprite.frame = obstacleTween.value;
        int n2 = Math.abs(random.nextInt() % 50) + 20;
        speedX = Math.abs(FixedMath.sin(n2) * 250);
        speedY = -Math.abs(FixedMath.cos(n2) * 250);
        obstacleSprite.x = FixedMath.toInt(posX - cameraX) - 21;
        obstacleSprite.y = FixedMath.toInt(posY - cameraY) + 0;
        if (soundLevel >= 1) {
            soundPlayer.play((byte)4, 1);
        }
        break;
        }
        case 9:
        putdownTween.start(0, 5, 524288, Tween.FORWARD);
        putdownSprite.frame = putdownTween.value;
        speedY = 0;
        // 14811136 is y 226 in 16.16, and the vertical scroll is dropped, so the landing animation
        // always plays at roof level.
        posY = 14811136;
        cameraY = 0;
        putdownSprite.x = FixedMath.toInt(posX - cameraX) + 0;
        putdownSprite.y = FixedMath.toInt(posY + cameraY) + 0;
        if (soundLevel >= 1) {
            soundPlayer.play((byte)2, 1);
        }
        break;
        default:
        break;
    }
    phase = newPhase;
    phaseTime = 0L;
    // Phases 7 and 8 read this to play their bounce forward once and then backward once.
    firstPass = true;
  }

  /**
   * Draws s wrapped to the clip width, with '^' as a line break, starting i pixels below the clip
   * top, and returns whether any line fell in the visible band; i is the scroll offset, 0 or
   * negative.
   */
  private boolean drawWrappedText(Graphics g, String s, int i, int j,
          boolean flag, boolean flag1) {
    boolean flag2 = false;
    // The layout is cached by reference, not by content, so repeated calls with the same string
    // object skip the wrapping.
    if(lastText != s) {
      textLineIndex[0] = 1;
      // When the scrollbar may be shown, 8 pixels on the right are kept free for it.
      textWidthLimit = g.getClipWidth() - (flag1 ? 8 : 0);
      int k = 0;
      int lineEnd;
      if((lineEnd = s.indexOf('^', 0)) < 0)
        lineEnd = s.length();
      while(k <= lineEnd) {
        int i1;
        int l2;
        // an optional "<style>&" prefix sets colour, alignment and shadow of the line
        if((i1 = s.indexOf('&', k + 1)) >= 0 && i1 <= lineEnd) {
          // Any '&' in a line is read as the end of a numeric style prefix, so the text before it
          // in that line must parse as an integer; a line with no '&' gets style -1.
          l2 = Integer.parseInt(s.substring(k, i1));
          k = i1 + 1;
        } else {
          l2 = -1;
        }
        // Only lines wider than the limit are split, at spaces; each word is added to the current
        // line until the text from the line start to that word's end is too wide.
        if(smallFont.stringWidth(s.substring(k, lineEnd), 1) > textWidthLimit) {
          int j2 = k;
          int i2;
          for(int l = k; l <= lineEnd; l = i2 + 1) {
            if((i2 = s.indexOf(' ', l)) < 0 || i2 > lineEnd)
              i2 = lineEnd;
            // The line written here ends just before the space that precedes the word that
            // overflowed, and that word starts the next line.
            if(smallFont.stringWidth(s.substring(j2, i2), 1) > textWidthLimit) {
              textLineIndex[textLineIndex[0]++] = j2;
              textLineIndex[textLineIndex[0]++] = l - 1;
              textLineIndex[textLineIndex[0]++] = l2;
              j2 = l;
            }
          }

          textLineIndex[textLineIndex[0]++] = j2;
          textLineIndex[textLineIndex[0]++] = lineEnd;
          textLineIndex[textLineIndex[0]++] = l2;
        } else if(k != lineEnd) {
          textLineIndex[textLineIndex[0]++] = k;
          textLineIndex[textLineIndex[0]++] = lineEnd;
          textLineIndex[textLineIndex[0]++] = l2;
        }
        k = lineEnd + 1;
        if((lineEnd = s.indexOf('^', k)) < 0)
          lineEnd = s.length();
      }

      // The write position began at 1 and moves by 3 per line, so (position - 1) / 3 is the line
      // count; 301 slots allow at most 100 lines.
      textLineIndex[0] = (textLineIndex[0] - 1) / 3;
      lastText = s;
      System.gc();
    }
    // Bit 8 of the anchor aligns text to the right edge and bit 1 centres it; the centre rounds
    // up, so a clip width of 221 gives an offset of 111.
    int l1 = g.getClipX();
    if((j & 8) == 8)
      l1 = (g.getClipX() + g.getClipWidth()) - (flag1 ? 8 : 0);
    else if((j & 1) == 1) {
      int i2 = g.getClipWidth() - (flag1 ? 8 : 0);
      l1 = g.getClipX() + ((i2 & 1) != 1 ? (i2 >> 1) : ((i2 + 1) >> 1));
    }
    int k2 = i + g.getClipY();
    // Bit 0x20 places the text block against the bottom of the clip and bit 2 centres it
    // vertically; these bits are then cleared because each line is drawn from its top, the 16
    // added below.
    if((j & 0x20) == 32) {
      k2 += g.getClipHeight() - textLineIndex[0] * ( 1 + 9 + 6);
      j &= 0xffffffdf;
    } else if((j & 2) == 2) {
      k2 += (g.getClipHeight() >> 1) - ((textLineIndex[0] * ( 1 + 9 + 6)) >> 1);
      j &= 0xfffffffd;
    }
    int i3 = 16 | j;
    int j3 = g.getColor();
    if(flag) {
      g.setColor(palette[0]);
      g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      g.setColor(palette[1]);
      g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      g.setColor(j3);
    }
    clipHeight = g.getClipHeight();
    // The scrollbar is only drawn when the lines, 16 pixels each, are taller than the clip.
    if(( 1 + 9 + 6) * textLineIndex[0] <= clipHeight)
      flag1 = false;
    if(flag1) {
      g.setColor(0xf7b111);
      g.drawRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY(), 4, g.getClipHeight() - 1);
      // Thumb length and position scale with clip height over text height: with a 256-pixel clip
      // and 40 lines (640 pixels), the thumb is 102 pixels, and at the lowest scroll of -384 it
      // starts at 153.
      int k1 = (g.getClipHeight() * g.getClipHeight()) / ((1 + 9 + 6) * textLineIndex[0]);
      int j2 = ((-i * g.getClipHeight()) / (textLineIndex[0] * ( 1 + 9 + 6)));
      g.fillRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY() + j2, 4, Math.max(3, (k1 + 1)));
    }
    int l3 = i3;
    boolean flag3 = false;
    for(int k3 = 0; k3 < textLineIndex[0]; k3++) {
      int l4;
      // In a style code, the low four bits choose the colour, bits 4 and 5 set left (1), centre
      // (2) or right (3) alignment, and bit 0x40 adds a shadow; style 0 restores the defaults and
      // -1 keeps what the last line used.
      if((l4 = textLineIndex[k3 * 3 + 3]) > 0) {
        if((l4 & 0xf) > 0)
          g.setColor(palette[(l4 & 0xf) + 1]);
        flag3 = (l4 & 0x40) == 64;
        switch((l4 & 0x30) >> 4) {
        case 1: // '\001'
          l1 = g.getClipX();
          l3 = 4 | 0x10;
          break;

        case 2: // '\002'
          int l2 = g.getClipWidth() - (flag1 ? 8 : 0);
          l1 = g.getClipX() + ((l2 & 1) != 1 ? (l2 >> 1) : ((l2 + 1) >> 1));
          l3 = 1 | 0x10;
          break;

        case 3: // '\003'
          l1 = g.getClipX() + ( g.getClipWidth() ) - (flag1 ? 8 : 0);
          l3 = 8 | 0x10;
          break;
        }
      } else if(l4 == 0) {
        g.setColor(j3);
        flag3 = false;
        l3 = i3;
        l1 = g.getClipX();
        if((i3 & 8) == 8)
          l1 = (g.getClipX() + g.getClipWidth()) - (flag1 ? 8 : 0);
        else if((i3 & 1) == 1) {
          int i4 = g.getClipWidth() - (flag1 ? 8 : 0);
          l1 = g.getClipX() + ((i4 & 1) != 1 ? (i4 >> 1) : ((i4 + 1) >> 1));
        }
      }
      // Only lines that overlap the clip, allowing one line height above it, are drawn; the rest
      // just advance the y position.
      if(k2 >= g.getClipY() - ( 1 + 9 + 6)
              && k2 <= g.getClipY() + g.getClipHeight()) {
        if(flag3)
          drawShadowText(g, lastText.substring(textLineIndex[k3 * 3 + 1], textLineIndex[k3 * 3 + 2]), l1, k2, l3);
        else
          drawText(g, lastText.substring(textLineIndex[k3 * 3 + 1], textLineIndex[k3 * 3 + 2]), l1, k2, l3);
        flag2 = true;
      }
      k2 += 1 + 9 + 6;
    }

    g.setColor(j3);
    return flag2;
  }

  /**
   * The final argument 1 is passed on every small and large font call in this class.
   */
  final void drawText(Graphics g, String s, int i, int j, int k) {
    smallFont.drawString(g, s, i, j, k, 1);
  }

  final void drawTextAlt(Graphics g, String s, int i, int j, int k) {
    largeFont.drawString(g, s, i, j, k, 1);
  }

  /**
   * Draws k as four zero-padded digits from a strip of 14-pixel glyphs: each digit gets a 14x12
   * clip every 16 pixels, and the strip is shifted left by 14 times the digit so only that glyph
   * shows; 57 is drawn as 0057.
   */
  private void drawNumber(Graphics g, int i, int j, int k) {
    String s = "" + k;
    int padding = 4 - s.length();
    for(int l = 0; l < padding; l++)
      s = "0" + s;

    for(int l = 0; l < 4; l++) {
      g.setClip(i + 16 * l, j, 14, 12);
      g.drawImage(numbersImage, (i + l * 16) - 14 * (s.charAt(l) - 48), j, 0);
    }

  }

  /**
   * Draws the rhythm bar in two layers and a marker; it divides by gauge.total, so it needs a
   * total other than zero.
   */
  private void drawPowerBar(Graphics g) {
    g.setClip(0, 0, 240, 0x140);
    g.drawImage(rhythmBarDark, 5, 5, 0);
    // The bright part grows from the middle as the gauge is used up: with a 100-pixel bar, total
    // 10 and remaining 4, 60 pixels show, from 25 to 85 on screen.
    int i = ((gauge.total - gauge.remaining) * rhythmBarBack.getHeight()) / gauge.total;
    g.setClip(5, 5 + (rhythmBarBack.getHeight() >> 1) - (i >> 1), rhythmBarBack.getWidth(), i);
    g.drawImage(rhythmBarBack, 5, 5, 0);
    g.setClip(0, 0, 240, 0x140);
    // progress is scaled with >> 16, so a progress of 32768 puts the marker half way down the bar.
    int j = ((gauge.progress * (rhythmBarBack.getHeight() - 3)) >> 16);
    g.setColor(0xc8cc54);
    g.drawLine(5 + 1, (5 + 1) + j, 3 + rhythmBarBack.getWidth(), (5 + 1) + j);
  }

  /**
   * Draws the two bottom corner labels; a label of exactly " " is drawn without its leftLabel or
   * rightLabel prefix.
   */
  private void drawLabels(Graphics g, String s, String s1) {
    String s2 = "";
    String s3 = "";
    if(!s.equals(" "))
      s2 = leftLabel;
    if(!s1.equals(" "))
      s3 = rightLabel;
    g.setClip(0, 0, 240, 0x140);
    // Anchor 36 pins the left label's bottom-left corner and 40 the right label's bottom-right
    // corner to the screen bottom.
    drawText(g, s2 + s, 2, 0x140, 36);
    drawText(g, s3 + s1, 240, 0x140, 36 + 4);
  }

  /**
   * A black copy one pixel down and to the right goes first, then the text in the colour set
   * before the call.
   */
  private void drawShadowText(Graphics g, String s, int i, int j, int k) {
    int l = g.getColor();
    g.setColor(0);
    drawText(g, s, i + 1, j + 1, k);
    g.setColor(l);
    drawText(g, s, i, j, k);
  }

  /**
   * Handles one queued key press for the current screen; the codes -1/'2' and -2/'8' also set the
   * held flags used for continuous scrolling.
   */
  private void handleKey(int i) {
    int j = 0;
    switch(screen) {
    // Any key skips the intro to the language menu.
    case 2: // '\002'
      changeScreen((byte)3);
      break;

    case 3: // '\003'
      switch(i) {
      // -7 quits from the language menu; -6, -5 and '5' confirm the highlighted language, which is
      // only applied when changeScreen reaches the main menu.
      case -7:
        events.addElement(new Event(80, null));
        break;

      case -6:
      case -5:
      case 53: // '5'
        chosenLanguage = (byte)languageMenu.current.id;
        changeScreen((byte)4);
        break;

      case -2:
      case 56: // '8'
        languageMenu.navigate(0);
        break;

      case -1:
      case 50: // '2'
        languageMenu.navigate(1);
        break;
      }
      break;

    case 4: // '\004'
      switch(i) {
      case -7:
        // -7 goes back one level, but not above the first level of items.
        if(gameMenu.current.parent.parent != null)
          gameMenu.current = gameMenu.current.parent;
        break;

      case -6:
      case -5:
      case 53: // '5'
        j = gameMenu.navigate(2);
        break;

      case -2:
      case 56: // '8'
        j = gameMenu.navigate(0);
        break;

      case -1:
      case 50: // '2'
        j = gameMenu.navigate(1);
        break;
      }
      // Only the codes listed in initMenus lead to an action here; any other value changes nothing
      // further.
      switch(j) {
      case 2: // '\002'
        events.addElement(new Event(80, null));
        break;

      case 10: // '\n'
        changeScreen((byte)5);
        break;

      case 14: // '\016'
        changeScreen((byte)9);
        break;

      case 16: // '\020'
        changeScreen((byte)6);
        break;

      case 18: // '\022'
        changeScreen((byte)7);
        break;

      case 100: // 'd'
        // Sound cycles 0, 1, 2, 0: levels 0 and 1 stop everything, level 2 starts the music, and
        // each change is saved at once.
        soundLevel++;
        soundLevel %= 3;
        if(soundLevel == 0) {
          gameMenu.current.label = strings[7];
          soundPlayer.stopAll();
        }
        if(soundLevel == 1) {
          gameMenu.current.label = strings[8];
          soundPlayer.stopAll();
        }
        if(soundLevel == 2) {
          gameMenu.current.label = strings[9];
          soundPlayer.play((byte)0, 1);
        }
        saveSettings();
        break;

      case 200:
        // The menu toggles only between 0 and 1; mode 2 only exists while a tip is on screen.
        tutorialMode++;
        tutorialMode %= 2;
        if(tutorialMode == 0)
          gameMenu.current.label = strings[32];
        if(tutorialMode > 0)
          gameMenu.current.label = strings[33];
        saveSettings();
        break;

      default:
        break;
      }
      break;

    case 5: // '\005'
      switch(gameState) {
      case 2: // '\002'
        // -6 switches between play (2) and the suspended state (3); in state 2 this call still
        // goes on to the phase keys below.
        if(i == -6)
          setState((byte)3);
        switch(phase) {
        default:
          break;

        case 0: // '\0'
          if(i == -5 || i == 53)
            setPhase((byte)1);
          break;

        case 1: // '\001'
          // Phases 1, 2 and 4 let up and down scroll a tip in 8-pixel steps, kept within the range
          // set by the last drawn text.
          if(clipHeight < textLineIndex[0] * ( 1 + 9 + 6)) {
            if(i == -1) {
              if(scrollY < 0)
                scrollY += 8;
              if(scrollY > 0)
                scrollY = 0;
            }
            if(i == -2) {
              int l = clipHeight - textLineIndex[0] * ( 1 + 9 + 6);
              if(scrollY > l)
                scrollY -= 8;
              if(scrollY < l)
                scrollY = l;
            }
          }
          // Closing a tip uses up the key press, so it does not also tap the gauge.
          if((i == -5 || i == 53) && tutorialMode == 2) {
            tutorialMode = 1;
            return;
          }
          // Taps count only while more than 35000 of the countdown remains, the same limit
          // updatePhase uses to stop filling the gauge.
          if(countdown > 35000L)
            gauge.tick();
          break;

        case 2: // '\002'
          if(clipHeight < textLineIndex[0] * ( 1 + 9 + 6)) {
            if(i == -1) {
              if(scrollY < 0)
                scrollY += 8;
              if(scrollY > 0)
                scrollY = 0;
            }
            if(i == -2) {
              int i1 = clipHeight - textLineIndex[0] * ( 1 + 9 + 6);
              if(scrollY > i1)
                scrollY -= 8;
              if(scrollY < i1)
                scrollY = i1;
            }
          }
          if(i == -5 || i == 53) {
            if(tutorialMode == 2) {
              tutorialMode = 1;
              return;
            }
            // Boosting is accepted only after the first aiming update, once the countdown is below
            // its starting five units, and only while fuel is left.
            if(fuel > 0 && countdown < 327680L)
              boosting = true;
          }
          break;

        case 4: // '\004'
          if(clipHeight < textLineIndex[0] * ( 1 + 9 + 6)) {
            if(i == -1) {
              if(scrollY < 0)
                scrollY += 8;
              if(scrollY > 0)
                scrollY = 0;
            }
            if(i == -2) {
              int j1 = clipHeight - textLineIndex[0] * ( 1 + 9 + 6);
              if(scrollY > j1)
                scrollY -= 8;
              if(scrollY < j1)
                scrollY = j1;
            }
          }
          // Closing the flight tip turns the tutorial off and saves it, so the tips show for one
          // run only.
          if((i == -5 || i == 53) && tutorialMode == 2) {
            tutorialMode = 0;
            saveSettings();
            return;
          }
          if(i == -5 || i == 53)
            if(fuel > 0)
              boosting = true;
          // While below y 0, the codes 6/-4 and 4/-3 shift the sprite and the camera together by 4
          // pixels.
          if(posY > 0) {
            if(i == 54 || i == -4)
              cameraX += 0x40000;
            if(i == 52 || i == -3)
              cameraX -= 0x40000;
            if(i == 54 || i == -4)
              posX += 0x40000;
            if(i == 52 || i == -3)
              posX -= 0x40000;
          }
          break;
        }
        break;

      case 3: // '\003'
        if(i == -6)
          setState((byte)2);
        if(i == -7) {
          setState((byte)0);
          changeScreen((byte)4);
        }
        break;

      case 5: // '\005'
        // In the end state, a score that qualifies for the table sends any key to name entry;
        // otherwise -6 or -5 restarts and -7 returns to the menu.
        rank = highScores.indexOf(distance);
        if(rank >= 0) {
          setState((byte)0);
          changeScreen((byte)8);
        } else {
          if(i == -6 || i == -5)
            setState((byte)1);
          if(i == -7) {
            setState((byte)0);
            changeScreen((byte)4);
          }
        }
        break;
      }
      break;

    case 6: // '\006'
      if(i == -7 || i == -5 || i == 53)
        changeScreen((byte)4);
      break;

    case 7: // '\007'
      if(i == -7 || i == -5 || i == 53)
        changeScreen((byte)4);
      break;

    // -7 is passed to the cursor as cancel, -6 stores the name with this run's distance, saves and
    // shows the table, and every other key goes to the name cursor.
    case 8: // '\b'
      if(i == -7) {
        cursor.cancel();
      } else if(i == -6) {
        if(soundLevel == 2)
          soundPlayer.play((byte)0, 1);
        changeScreen((byte)9);
        highScores.addValue(cursor.name, distance);
        saveSettings();
      } else {
        cursor.handleKey(i);
      }
      break;

    case 9: // '\t'
      if(i == -7 || i == -5 || i == 53)
        changeScreen((byte)4);
      break;
    }
    if(i == -1 || i == 50)
      upHeld = true;
    if(i == -2 || i == 56)
      downHeld = true;
  }

  /**
   * Any key release during play stops boosting, so boost lasts only while a key is held.
   */
  private void handleKeyRelease(int i) {
    switch(screen) {
    case 5: // '\005'
      boosting = false;
      break;
    }
    if(i == -1 || i == 50)
      upHeld = false;
    if(i == -2 || i == 56)
      downHeld = false;
  }

  /**
   * Losing the display while playing suspends the game.
   */
  public final void hideNotify() {
    if(gameState == 2)
      setState((byte)3);
    soundPlayer.stopAll();
  }

  /**
   * The queue takes at most eleven entries; presses that arrive when it is full are dropped.
   */
  public final void keyPressed(int i) {
    if(events.size() <= 10)
      events.addElement(new Event(48, new Integer(i)));
  }

  public final void keyReleased(int i) {
    if(events.size() <= 10)
      events.addElement(new Event(64, new Integer(i)));
  }

  /**
   * Settings stay at their defaults when the store is empty or its first byte is not 31.
   */
  private void loadSettings() {
    int i = recordStore.readCount();
    if(i > 0) {
      if(31 != recordStore.readByte())
        return;
      language = recordStore.readByte();
      chosenLanguage = language;
      tutorialMode = recordStore.readByte();
      soundLevel = recordStore.readByte();
      highScores.readValues(recordStore);
    }
    recordStore.close();
  }

  /**
   * The stream starts with the number of entries and the highest key; the array grows to highest
   * key + 1 and keeps old entries, so keys missing from this file keep their earlier text; any
   * read error ends loading quietly.
   */
  private void loadStrings(DataInputStream datainputstream) {
    try {
      int numDistinct = datainputstream.readInt();
      int size = datainputstream.readInt();
      if (size > strings.length - 1) {
          String[] newArray = new String[size + 1];
          System.arraycopy(strings, 0, newArray, 0, strings.length);
          strings = newArray;
      }
      for (int i = 0; i < numDistinct; i++) {
          int key = datainputstream.readInt();
          String value = datainputstream.readUTF();
          strings[key] = value;
          System.gc();
      }
      datainputstream.close();
    } catch(Exception _ex) { }
  }

  /**
   * While a screen change waits, or before the first one, this draws only the loading frame, in
   * the language just chosen, and clears needsRepaint so update can go on.
   */
  public final synchronized void paint(Graphics g) {
    if(pendingScreen != 1) {
      if(screen == 1) {
        g.setClip(0, 0, 240, 0x140);
        g.setColor(0xfffffe);
        g.fillRect(0, 0, 240, 0x140);
        g.setColor(1);
      } else {
        g.setClip(0, 0, 240, 0x140);
        g.setColor(1);
        g.fillRect(0, 0, 240, 0x140);
        g.setColor(0xf7b111);
      }
      if(screen == 1 && introImage != null)
        g.drawImage(introImage, 120, 160, 3);
      if(chosenLanguage == 1)
        g.drawString("lädt...", 3, 317, 36);
      else
      if(chosenLanguage == 2)
        g.drawString("chargement...", 3, 317, 36);
      else
      if(chosenLanguage == 3)
        g.drawString("cargando...", 3, 317, 36);
      else
      if(chosenLanguage == 4)
        g.drawString("a carregar...", 3, 317, 36);
      else
      if(chosenLanguage == 5)
        g.drawString("caricando...", 3, 317, 36);
      else
      if(chosenLanguage == 6)
        g.drawString("bezig met laden...", 3, 317, 36);
      else
      if(chosenLanguage == 7)
        g.drawString("načítání...", 3, 317, 36);
      else
      if(chosenLanguage == 8)
        g.drawString("ładowanie...", 3, 317, 36);
      else
      if(chosenLanguage == 9)
        g.drawString("yükleniyor...", 3, 317, 36);
      else
        g.drawString("loading...", 3, 317, 36);
      needsRepaint = false;
      return;
    }
    paintGame(g);
  }

  /**
   * Clears the screen and draws the current screen; the menu screens put the two soft labels at
   * the bottom.
   */
  private void paintGame(Graphics g) {
    g.setClip(0, 0, 240, 0x140);
    g.setColor(1);
    g.fillRect(0, 0, 240, 0x140);
    switch(screen) {
    default:
      break;

    case 2: // '\002'
      g.setColor(0xfffffe);
      g.fillRect(0, 0, 240, 0x140);
      if(introImage != null)
        g.drawImage(introImage, 120, 160, 3);
      break;

    case 3: // '\003'
      g.setClip(0, 0, 240, 0x140);
      g.drawImage(titleImage, 0, 0, 0);
      languageMenu.paint(g);
      if(languageMenu.current.parent.parent != null)
        drawLabels(g, strings[19], "");
      else
        drawLabels(g, strings[19], strings[6]);
      break;

    case 4: // '\004'
      g.setClip(0, 0, 240, 0x140);
      g.drawImage(titleImage, 0, 0, 0);
      updateMenuLabels();
      gameMenu.paint(g);
      if(gameMenu.current.parent.parent != null)
        drawLabels(g, strings[19], strings[13]);
      else
        drawLabels(g, strings[19], "");
      break;

    case 5: // '\005'
      switch(gameState) {
      default:
        break;

      // State 1 draws one loading frame and then starts play, finishing the change begun in
      // setState(1).
      case 1: // '\001'
        g.setColor(1);
        g.setClip(0, 0, 240, 0x140);
        g.fillRect(0, 0, 240, 0x140);
        g.drawString(strings[23], 3, 317, 36);
        setState((byte)2);
        break;

      case 2: // '\002'
        drawScene(g);
        drawLabels(g, strings[12], "");
        break;

      case 3: // '\003'
        drawScene(g);
        g.setClip(0, 0, 240, 0x140);
        drawText(g, strings[12], 120, 160, 3);
        drawLabels(g, strings[25], strings[6]);
        break;

      // The end state checks the table again on each frame to choose between the name entry label
      // and the restart and menu labels.
      case 5: // '\005'
        drawScene(g);
        drawText(g, strings[24], 120, 160, 17);
        rank = highScores.indexOf(distance);
        if(rank >= 0)
          drawLabels(g, strings[25], "");
        else
          drawLabels(g, strings[27], strings[35]);
        break;
      }
      break;

    case 6: // '\006'
      g.setClip(0, 0, 240, 0x140);
      g.drawImage(titleDarkImage, 0, 0, 0);
      drawText(g, "-" + strings[4] + "-", 120, 7, 17);
      // The text pages are clipped to 230 by 256 pixels below the heading, and that clip height is
      // what the scroll limits use.
      g.setClip(5, 30, 230, 256);
      drawWrappedText(g, strings[20], scrollY, 17, false, true);
      drawLabels(g, "", strings[13]);
      break;

    case 7: // '\007'
      g.setClip(0, 0, 240, 0x140);
      g.drawImage(titleDarkImage, 0, 0, 0);
      drawText(g, "-" + strings[5] + "-", 120, 7, 17);
      g.setClip(5, 30, 230, 256);
      drawWrappedText(g, strings[21], scrollY, 17, false, true);
      drawLabels(g, "", strings[13]);
      break;

    case 8: // '\b'
      g.setClip(0, 0, 240, 0x140);
      g.drawImage(titleDarkImage, 0, 0, 0);
      drawText(g, strings[18], 120, 155, 33);
      cursor.paint(g, 120, 165);
      drawLabels(g, strings[19], strings[22]);
      break;

    case 9: // '\t'
      g.setClip(0, 0, 240, 0x140);
      g.drawImage(titleDarkImage, 0, 0, 0);
      highScores.paint(g, -1);
      drawLabels(g, "", strings[13]);
      break;
    }
  }

  /**
   * Draws the play scene back to front: sky, four copies of the back image, clouds, skyline, track
   * tiles and obstacles, the sprite for the current phase, tips, the fuel bar and the distance.
   */
  private void drawScene(Graphics g) {
    int i = 0;
    int j = 0;
    int k = 0;
    g.setClip(0, 0, 240, 0x140);
    g.setColor(0x25669d);
    g.fillRect(0, 0, 240, 0x140);
    g.drawImage(backImage, 0, cameraY >> 16, 20);
    g.drawImage(backImage, backImage.getWidth(), cameraY >> 16, 20);
    g.drawImage(backImage, backImage.getWidth() << 1, cameraY >> 16, 20);
    g.drawImage(backImage, backImage.getWidth() * 3, cameraY >> 16, 20);
    g.setClip(0, 0, 240, 0x140);
    // Clouds drift only in play, not while suspended or after the run ends.
    if(gameState == 2)
      scrollOffset += 100;
    for(i = 0; i < 9; i++) {
      cloudSprite.frame = cloudData[0][i];
      // Java's % keeps the sign, so clouds wrap over x from -width to 350; for a base x of 100, a
      // camera at 0 and the starting scrollOffset (350 after >> 8), x = (100 - 350) % (350 + w) +
      // 350 = 100.
      cloudSprite.x = ((cloudData[1][i] - (cameraX >> 20)) - (scrollOffset >> 8)) % (0x15e + cloudSprite.width) + 0x15e;
      cloudSprite.y = (cloudData[2][i] + (cameraY >> 17)) % (400 + cloudSprite.height) - cloudSprite.height;
      cloudSprite.paint(g);
    }

    g.setClip(0, 0, 240, 0x140);
    for(i = 0; i < 15; i++) {
      byte piece = (byte)skylineData[0][i];
      if(piece < 0)
        continue;
      // The skyline moves at 1/8 of camera speed (>> 19) and wraps into the range from
      // -skylineRange to skylineStart.
      j = (skylineData[1][i] - (cameraX >> 19) - skylineStart) % (skylineStart + skylineRange) + skylineStart;
      // Pieces stand on the bottom of the screen, shifted down by the vertical scroll; piece 0
      // also gets piece 1 on top of it.
      k = 0x140 + (cameraY >> 16) - skylineLayer.heightOf(piece);
      skylineLayer.paint(g, piece, j, k, false);
      if(piece == 0)
        skylineLayer.paint(g, (byte)1, j, k - skylineLayer.heightOf((byte)1), false);
    }

    g.setClip(0, 0, 240, 0x140);
    for(i = 0; i < 170; i++) {
      // A tile is drawn when its span, from its x to the next tile's x, overlaps the 240-pixel
      // view of the wrapped camera position.
      if(obstacleData[1][i + 1] >= lastScroll >> 16 && obstacleData[1][i] <= (lastScroll >> 16) + 240) {
        int l = obstacleData[1][i] - (lastScroll >> 16);
        // 0x11d is y 285, the line all tiles and obstacles stand on; anchor 36 sets each image's
        // bottom-left corner on it.
        int k1 = 0x11d + (cameraY >> 16);
        g.setClip(0, 0, 240, 0x140);
        if(obstacleData[0][i] <= 4)
          roofLayer.paint(g, (byte)obstacleData[0][i], l, k1, false);
        if(obstacleData[0][i] == 16)
          g.drawImage(cactusImage, l, k1, 36);
        if(obstacleData[0][i] == 18) {
          // An exploded barrel shows the explosion centred on the barrel's place until that
          // animation ends, then nothing.
          if(exploded[i]) {
            if(!explodeTween.finished) {
              explodeSprite.x = (l + (barrelImage.getWidth() >> 1)) - (explodeSprite.width >> 1);
              explodeSprite.y = k1 - explodeSprite.height;
              explodeSprite.paint(g);
            }
          } else {
            g.drawImage(barrelImage, l, k1, 36);
          }
        }
        if(obstacleData[0][i] == 17)
          g.drawImage(poolImage, l, k1, 36);
        g.setClip(0, 0, 240, 0x140);
        if(obstacleData[0][i] == 19) {
          chimneySprite.frame = 0;
          chimneySprite.x = l;
          chimneySprite.y = k1 - chimneySprite.height;
          chimneySprite.paint(g);
        }
        g.setClip(0, 0, 240, 0x140);
        if(obstacleData[0][i] == 20) {
          chimneySprite.frame = 1;
          chimneySprite.x = l;
          chimneySprite.y = k1 - chimneySprite.height;
          chimneySprite.paint(g);
        }
        if(obstacleData[0][i] == 21)
          g.drawImage(aerialImage, l, k1, 36);
        if(obstacleData[0][i] == 22)
          g.drawImage(railingImage, l, k1, 36);
        if(obstacleData[0][i] == 23)
          g.drawImage(satelliteImage, l, k1, 36);
      }
      // the track repeats: draw its start again behind its end
      if((lastScroll >> 16) > obstacleData[1][169] - 240) {
        // Within 240 pixels of the end, the start of the track is drawn again, shifted by its
        // length; only roofs, cacti, barrels and pools are drawn in this copy, barrels always
        // whole.
        int i1 = (obstacleData[1][169] - (lastScroll >> 16)) + obstacleData[1][i];
        int l1 = 0x11d + (cameraY >> 16);
        g.setClip(0, 0, 240, 0x140);
        if(obstacleData[0][i] <= 4)
          roofLayer.paint(g, (byte)obstacleData[0][i], i1, l1, false);
        if(obstacleData[0][i] == 16)
          g.drawImage(cactusImage, i1, l1, 36);
        if(obstacleData[0][i] == 18)
          g.drawImage(barrelImage, i1, l1, 36);
        if(obstacleData[0][i] == 17)
          g.drawImage(poolImage, i1, l1, 36);
      }
    }

    g.setClip(0, 0, 240, 0x140);
    // Each phase draws only its own sprite; the countdown, aiming and flight phases can also show
    // a tip in a 208 by 288 box.
    switch(phase) {
    case 0: // '\0'
      drawPowerBar(g);
      startSprite.setBounds(0, 0, 240, 0x140);
      startSprite.paint(g);
      g.setClip(0, 0, 240, 0x140);
      if(gameState == 2)
        drawText(g, strings[28], 120, 160, 3);
      break;

    case 1: // '\001'
      if(countdown > 35000L)
        drawPowerBar(g);
      if(gameState != 3 && tutorialMode != 2)
        drawText(g, "" + countdown / 65536L, 120, 160, 3);
      startSprite.setBounds(0, 0, 240, 0x140);
      startSprite.paint(g);
      if(tutorialMode == 2 && gameState != 3) {
        g.setClip(16, 16, 208, 288);
        drawWrappedText(g, strings[29], scrollY, 17, false, true);
      }
      break;

    case 2: // '\002'
      // The aiming line runs from the centre along the same angle the launch uses, as long as the
      // aiming bar is wide.
      if(countdown > 0L && countdown < 327680L) {
        g.drawImage(aimingBarImage, 120, 160, 36);
        g.setColor(0xc6e9b1);
        g.drawLine(120, 160, 120 + Math.abs(FixedMath.sin(angle) * aimingBarImage.getWidth() >> 16), 160 - Math.abs(FixedMath.cos(angle) * aimingBarImage.getWidth() >> 16));
      }
      startSprite.setBounds(0, 0, 240, 0x140);
      startSprite.paint(g);
      if(tutorialMode == 2 && gameState != 3) {
        g.setClip(16, 16, 208, 288);
        drawWrappedText(g, strings[30], scrollY, 17, false, true);
      }
      break;

    case 3: // '\003'
      accelerateSprite.setBounds(0, 0, 240, 0x140);
      accelerateSprite.paint(g);
      break;

    case 4: // '\004'
      flySprite.paint(g);
      if(tutorialMode == 2 && gameState != 3) {
        g.setClip(16, 16, 208, 288);
        drawWrappedText(g, strings[31], scrollY, 17, false, true);
      }
      break;

    case 5: // '\005'
      obstacleSprite.setBounds(0, 0, 240, 0x140);
      obstacleSprite.paint(g);
      break;

    case 6: // '\006'
      // The pool landing sprite is cut off at y 278 plus the vertical scroll, so it disappears
      // below that line as it sinks.
      obstacleSprite.setBounds(0, 0, 240, 0x116 + (cameraY >> 16));
      obstacleSprite.paint(g);
      break;

    case 7: // '\007'
      obstacleSprite.setBounds(0, 0, 240, 0x140);
      obstacleSprite.paint(g);
      break;

    case 8: // '\b'
      obstacleSprite.setBounds(0, 0, 240, 0x140);
      obstacleSprite.paint(g);
      break;

    case 9: // '\t'
      putdownSprite.setBounds(0, 0, 240, 0x140);
      putdownSprite.paint(g);
      break;
    }
    g.setClip(0, 0, 240, 0x140);
    g.drawImage(powerBarBack, 223, 5, 0);
    // The right-hand bar fills from the bottom in proportion to fuel.
    int j2 = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(powerBarBack.getHeight()), fuel));
    g.setClip(223, 5 + powerBarBack.getHeight() - j2, powerBarBack.getWidth(), j2);
    g.drawImage(powerBarFront, 223, 5, 0);
    if(tutorialMode != 2)
      drawNumber(g, 140, 10, distance);
    g.setClip(0, 0, 240, 0x140);
    g.setColor(0xffffff);
  }

/**
 * Refreshes the labels of the items at the current menu level from the loaded strings, so a change
 * of language shows at the next paint.
 */
private void updateMenuLabels() {
    gameMenu.root.label = strings[0];
    Enumeration enumeration = gameMenu.current.parent.children.elements();
    MenuItem menuitem;
    do {
        if (!enumeration.hasMoreElements()) {
            return;
        }
        menuitem = (MenuItem) enumeration.nextElement();
        if (menuitem.id == 1) {
            menuitem.label = strings[1];
        }
        if (menuitem.id == 3) {
            menuitem.label = strings[3];
        }
        if (menuitem.id == 2) {
            menuitem.label = strings[2];
        }
        if (menuitem.id == 4) {
            menuitem.label = strings[4];
        }
        if (menuitem.id == 5) {
            menuitem.label = strings[5];
        }
        if (menuitem.id == 6) {
            menuitem.label = strings[6];
        }
        // The tutorial item also sets its parent's label, the settings entry one level up.
        if (menuitem.id == 25) {
            menuitem.parent.label = strings[2];
        }
        if (menuitem.id == 21 && soundLevel == 0) {
            menuitem.label = strings[7];
        }
        if (menuitem.id == 21 && soundLevel == 1) {
            menuitem.label = strings[8];
        }
        if (menuitem.id == 21 && soundLevel == 2) {
            menuitem.label = strings[9];
        }
        if (menuitem.id == 25 && tutorialMode == 0) {
            menuitem.label = strings[32];
        }
        if (menuitem.id == 25 && tutorialMode > 0) {
            menuitem.label = strings[33];
        }
        if (menuitem.id == 61) {
            menuitem.label = strings[10];
        }
        if (menuitem.id == 62) {
            menuitem.label = strings[11];
        }
    } while (true);
}

/**
 * Starts a run: resets score, cameras, fuel and gauge, then builds a new random track, cloud set
 * and skyline; setPhase(0) then places the sprite.
 */
private void resetLevel() {
    distance = 0;
    cameraX = 0;
    cameraY = 0;
    rank = -1;
    fuel = 0;
    gauge.reset();
    // Starting at 350 << 8 cancels the +350 in the cloud x formula, so each cloud first appears at
    // its stored x.
    scrollOffset = 350 * 0x100;
    int i = 0;
    int m7 = 0;
    int k7 = -1;
    int byte1 = 2;
    random.setSeed(System.currentTimeMillis());
    // builds the roof track: tile type in obstacleData[0], x position in obstacleData[1]
    for (int j = 0; j < 171; j++) {
        // The first building has six roof pieces and no obstacles, because k7 starts at 100000 and
        // only the start of a new building resets it.
        if (j == 0) {
            k7 = 100000;
            byte1 = 2;
            m7 = 6;
        }
        // byte1 steps 2 (roof pieces), 3 (building end, piece 4), 4 (gap of 40 to 119 pixels, type
        // 33), 0, then 1 (building start, piece 3) and back to 2; each step writes one entry,
        // which starts as filler type 32.
        if (byte1 == 0) {
            byte1 = 1;
        }
        obstacleData[0][j] = 32;
        obstacleData[1][j] = i;
        if (byte1 == 4) {
            obstacleData[0][j] = 33;
            obstacleData[1][j] = i;
            i += Math.abs(random.nextInt() % 80) + 40;
            byte1 = 0;
        }
        if (byte1 == 3) {
            obstacleData[0][j] = 4;
            obstacleData[1][j] = i;
            i += roofLayer.widthOf((byte)4);
            byte1 = 4;
        }
        // Each roof step writes a random piece 0 to 2; k7 counts pieces until the next obstacle
        // roll, and m7 counts pieces left in the building.
        if (byte1 == 2) {
            int roof = Math.abs(random.nextInt() % 3);
            if (--k7 <= 0) {
                int byte2;
                // From entry 165 on, no obstacles are rolled and m7 stops counting, so the last
                // entries are plain roof and the two extra entries an obstacle uses stay within
                // the 171 slots.
                if (j < 165) {
                    byte2 = Math.abs(random.nextInt() % 31);
                } else {
                    byte2 = -1;
                }
                // A roll of 0 to 30 gives cactus (0, 10), barrel (1, 11), pool (2), two chimney
                // types (3, 4), aerial (5), railing (6) or satellite (7); other values give no
                // obstacle.
                if (byte2 == 0 || byte2 == 10) {
                    // After an obstacle, k7 becomes its width in piece-2 widths plus 2, so the
                    // next roll comes later; with a 30-pixel cactus and 10-pixel pieces that is 5
                    // pieces.
                    k7 = cactusImage.getWidth() / roofLayer.widthOf((byte)2);
                    k7 += 2;
                    obstacleData[0][j] = 16;
                    obstacleData[1][j] = i;
                    j++;
                    obstacleData[0][j] = 32;
                    obstacleData[1][j] = i + cactusImage.getWidth();
                    j++;
                }
                if (byte2 == 1 || byte2 == 11) {
                    k7 = barrelImage.getWidth() / roofLayer.widthOf((byte)2);
                    k7 += 2;
                    obstacleData[0][j] = 18;
                    obstacleData[1][j] = i;
                    j++;
                    obstacleData[0][j] = 32;
                    obstacleData[1][j] = i + barrelImage.getWidth();
                    j++;
                }
                if (byte2 == 2) {
                    k7 = poolImage.getWidth() / roofLayer.widthOf((byte)2);
                    k7 += 2;
                    // Pools, railings and satellites are only placed when the building still has
                    // nearly enough pieces left to hold them; k7 is still raised when they are
                    // skipped.
                    if (m7 >= k7 - 1) {
                        obstacleData[0][j] = 17;
                        obstacleData[1][j] = i;
                        j++;
                        obstacleData[0][j] = 32;
                        obstacleData[1][j] = i + poolImage.getWidth();
                        j++;
                    }
                }
                if (byte2 == 3) {
                    k7 = barrelImage.getWidth() / roofLayer.widthOf((byte)2);
                    k7 += 2;
                    obstacleData[0][j] = 19;
                    obstacleData[1][j] = i;
                    j++;
                    obstacleData[0][j] = 32;
                    obstacleData[1][j] = i + chimneySprite.width;
                    j++;
                }
                if (byte2 == 4) {
                    k7 = barrelImage.getWidth() / roofLayer.widthOf((byte)2);
                    k7 += 2;
                    obstacleData[0][j] = 20;
                    obstacleData[1][j] = i;
                    j++;
                    obstacleData[0][j] = 32;
                    obstacleData[1][j] = i + chimneySprite.width;
                    j++;
                }
                if (byte2 == 5) {
                    k7 = aerialImage.getWidth() / roofLayer.widthOf((byte)2);
                    k7 += 2;
                    obstacleData[0][j] = 21;
                    obstacleData[1][j] = i;
                    j++;
                    obstacleData[0][j] = 32;
                    obstacleData[1][j] = i + aerialImage.getWidth();
                    j++;
                }
                if (byte2 == 6) {
                    k7 = railingImage.getWidth() / roofLayer.widthOf((byte)2);
                    k7 += 2;
                    if (m7 >= k7 - 1) {
                        obstacleData[0][j] = 22;
                        obstacleData[1][j] = i;
                        j++;
                        obstacleData[0][j] = 32;
                        obstacleData[1][j] = i + railingImage.getWidth();
                        j++;
                    }
                }
                if (byte2 == 7) {
                    k7 = satelliteImage.getWidth() / roofLayer.widthOf((byte)2);
                    k7 += 2;
                    if (m7 >= k7 - 1) {
                        obstacleData[0][j] = 23;
                        obstacleData[1][j] = i;
                        j++;
                        obstacleData[0][j] = 32;
                        obstacleData[1][j] = i + satelliteImage.getWidth();
                        j++;
                    }
                }
            }
            // The roof piece after an obstacle starts at the same x, so the obstacle sits on it,
            // while the obstacle's own span runs to its filler entry and collision uses that
            // width.
            obstacleData[0][j] = roof;
            obstacleData[1][j] = i;
            i += roofLayer.widthOf((byte)roof);
            if (j < 165 && --m7 == 0) {
                byte1 = 3;
            }
        }
        // A new building gets 6 to 17 roof pieces and k7 of 0, so an obstacle can be rolled on its
        // first roof step.
        if (byte1 == 1) {
            obstacleData[0][j] = 3;
            obstacleData[1][j] = i;
            i += roofLayer.widthOf((byte)3);
            m7 = Math.abs(random.nextInt() % 12) + 6;
            k7 = 0;
            byte1 = 2;
        }
    }

    // Cloud positions stay inside a 350 by 400 area less the cloud size, matching the wrap sizes
    // in drawScene.
    for (int k1 = 0; k1 < 9; k1++) {
        cloudData[0][k1] = Math.abs(random.nextInt() % 3);
        cloudData[1][k1] = Math.abs(random.nextInt() % (350 - cloudSprite.width));
        cloudData[2][k1] = Math.abs(random.nextInt() % (400 - cloudSprite.height));
    }

    // Pieces are 25 to 74 pixels apart, so x always grows and skylineStart ends as the right edge
    // of the last piece.
    int l1 = -25;
    skylineStart = 0;
    int l7 = 0;
    while (l7 < 15) {
        byte piece = (byte)Math.abs(random.nextInt() % 9);
        int i2 = Math.abs(random.nextInt() % 50) - 25;
        l1 += i2 + 50;
        skylineData[0][l7] = piece;
        skylineData[1][l7] = l1;
        if (l1 > skylineStart) {
            skylineStart = l1 + skylineLayer.widthOf(piece);
        }
        if (skylineRange < skylineLayer.widthOf(piece)) {
            skylineRange = skylineLayer.widthOf(piece);
        }
        l7++;
    }

    driftLimitR = Math.abs(random.nextInt() % 20);
    driftLimitU = Math.abs(random.nextInt() % 20);
}

  /**
   * Each pass handles the queued events in order, then replaces the queue with one update and one
   * repaint for the next frame and sleeps the rest of 50 ms; events that arrive during the sleep
   * come after those two.
   */
  public final void run() {
    while(midlet.running) {
      lastTickTime = currentTickTime;
      currentTickTime = System.currentTimeMillis();

      Enumeration enumeration = events.elements();
      while(true) {
        if(!enumeration.hasMoreElements()) {
          synchronized(events) {
            // a key queued since the check above is handled before the queue is cleared
            if(enumeration.hasMoreElements())
              continue;
            events.removeAllElements();
            events.addElement(new Event(32, null));
            events.addElement(new Event(16, null));
          }
          try {
            lastTickTime = System.currentTimeMillis() - currentTickTime;
            if(lastTickTime >= 0L && lastTickTime < 50L)
              Thread.sleep(50L - lastTickTime);
          } catch(Exception _ex) { }
          break;
        }
        Event event = (Event)enumeration.nextElement();
        switch(event.type) {
        case 16: // '\020'
          repaint();
          serviceRepaints();
          break;
        case 32: // ' '
          // 3276 is about 0.05 in 16.16, the same step for every update whatever the real frame
          // time.
          update(3276);
          break;
        case 48: // '0'
          handleKey(((Integer)event.data).intValue());
          break;
        case 64: // '@'
          handleKeyRelease(((Integer)event.data).intValue());
          break;
        // Quitting stops sound, calls the midlet's shutdown and ends the thread without reaching
        // the two calls after the loop.
        case 80: // 'P'
          soundPlayer.stopAll();
          midlet.shutdown();
          return;
        default:
          break;
        }
      }
    }
    // Reached when the midlet clears its running flag.
    midlet.notifyDestroyed();
    midlet.destroyApp(true);
  }

  /**
   * Writes the whole record again in the order loadSettings reads it; it runs on every settings
   * change and new high score.
   */
  private void saveSettings() {
    recordStore.beginWrite();
    recordStore.writeByte((byte)31);
    recordStore.writeByte(language);
    recordStore.writeByte(tutorialMode);
    recordStore.writeByte(soundLevel);
    highScores.writeValues(recordStore);
    recordStore.close();
  }

/**
 * Advances the current screen by dt; nothing runs until paint has cleared needsRepaint, and a
 * waiting screen change is applied first, using up this update.
 */
private synchronized void update(int dt) {
    if (needsRepaint) {
        return;
    }
    if (pendingScreen > 1) {
        changeScreen(pendingScreen);
        return;
    }
    screenTime += dt;
    frameCount += 1L;
    try {
        // The first update after the loading frame builds the menus and resources and opens the
        // intro screen directly, since pendingScreen is still 0.
        if (screen == 1) {
            initMenus();
            changeScreen((byte)2);
        }
    } catch(Exception ex) {}
    switch (screen) {
    case 2:
        // The intro leaves by itself after 90100 of screen time, 28 updates at 3276.
        if (screenTime > 90100L) {
            changeScreen((byte)3);
            return;
        }
        break;
    case 3:
        return;
    case 4:
        return;
    case 5:
        // Play only advances in state 2 and when no tip is on screen.
        if (gameState == 2 && tutorialMode < 2) {
            updatePhase(dt);
            return;
        }
        break;
    case 6:
    case 7:
        // Held up or down keys keep scrolling the text pages by 8 pixels per update within the
        // same limits as a key press.
        if (clipHeight < textLineIndex[0] * ( 1 + 9 + 6)) {
            if (upHeld) {
                if (scrollY < 0) {
                    scrollY += 8;
                }
                if (scrollY > 0) {
                    scrollY = 0;
                }
            }
            if (downHeld) {
                int k10 = clipHeight - textLineIndex[0] * ( 1 + 9 + 6);
                if (scrollY > k10) {
                    scrollY -= 8;
                }
                if (scrollY < k10) {
                    scrollY = k10;
                }
            }
        }
        break;
    case 9:
        return;
    default:
        break;
    }
}

/**
 * Advances the current play phase by i, then updates the distance, ends the run at 4000 and
 * restores the barrels when the camera starts a new lap.
 */
private void updatePhase(int i) {
    stateTime += i;
    phaseTime += i;
    // countdown stops at zero, so the phases can test it with <= 0.
    countdown -= i;
    if (countdown < 0L) {
        countdown = 0L;
    }
    switch (phase) {
        case 1:
        if (countdown <= 0L) {
            setPhase((byte)2);
            break;
        }
        // Until the last 35000 of the countdown, the gauge moves and fuel follows the ratio of
        // remaining to total.
        if (countdown > 35000L) {
            gauge.advance(i);
            fuel = FixedMath.ratio(gauge.remaining, gauge.total);
        }
        // Over every three updates the sprite moves down one pixel, up one, then stays, so it bobs
        // without drifting.
        if (frameCount % 3L == 0L) {
            posY += FixedMath.toFixed(1);
        }
        if (frameCount % 3L == 1L) {
            posY -= FixedMath.toFixed(1);
        }
        startSprite.x = FixedMath.toInt(posX - cameraX);
        startSprite.y = FixedMath.toInt(posY + cameraY);
        break;
        case 2:
        if (boosting) {
            setPhase((byte)3);
        } else if (countdown > 0L) {
            // The aim angle grows by 30 per update until boost is pressed or the time runs out;
            // both lead to acceleration.
            angle += 30;
            if (startSprite.y > 220) {
                posY -= FixedMath.toFixed(1);
            }
            if (frameCount % 3L == 0L) {
                posY += FixedMath.toFixed(1);
            }
            if (frameCount % 3L == 1L) {
                posY -= FixedMath.toFixed(1);
            }
            startSprite.x = FixedMath.toInt(posX - cameraX);
            startSprite.y = FixedMath.toInt(posY + cameraY);
        } else {
            setPhase((byte)3);
        }
        break;
        // Acceleration burns fuel while boosting or during its first unit of time; running dry
        // ends both.
        case 3:
        if (countdown <= 0L && !boosting && launched && accelerateTween.finished) {
            setPhase((byte)4);
        } else {
            if (boosting || countdown > 0L) {
                fuel -= 1000;
                if (fuel <= 0) {
                    boosting = false;
                    countdown = 0L;
                }
            }
            accelerateTween.advance(i);
            if (!accelerateTween.finished) {
                accelerateSprite.frame = accelerateTween.value;
            }
            // When boost and time are over, the animation is played backwards once, guarded by
            // launched; flight starts when that animation has finished.
            if (!boosting && countdown <= 0L && !launched) {
                launched = true;
                accelerateTween.start(0, 5, 2097152, Tween.BACKWARD);
                accelerateSprite.frame = accelerateTween.value;
            }
            applyMotion(i);
            accelerateSprite.x = FixedMath.toInt(posX - cameraX) - 12;
            accelerateSprite.y = FixedMath.toInt(posY + cameraY) + 0;
        }
        break;
        case 4: {
        // Boosting while below y 0 starts a new acceleration from the current aim angle.
        if (boosting && posY > 0) {
            setPhase((byte)3);
            break;
        }
        // The flight tip appears once the sprite starts to fall on screen; returning here skips
        // this update's motion.
        if (tutorialMode == 1 && posY > 0 && speedY > 0) {
            tutorialMode = 2;
            break;
        }
        // 18677760 is y 285 in 16.16, the tile base line; each limit below subtracts the sprite
        // height and then part of an obstacle's height to get the y at which the sprite touches
        // it.
        int j = 18677760 - (flySprite.height << 16);
        int i2 = 18677760 - (flySprite.height << 16) - (cactusImage.getHeight() << 16);
        int k2 = 18677760 - (flySprite.height << 16) - (cactusImage.getHeight() << 15);
        int k3 = 18677760 - (flySprite.height << 16) - (barrelImage.getHeight() << 16);
        int j6 = 18677760 - (flySprite.height << 16) - 458752;
        int k7 = 18677760 - (flySprite.height << 16) + 764586;
        // x positions wrap by the track length, so collisions use the same tiles the repeated
        // drawing shows; the sprite's centre picks the tile.
        int l = ((posX >> 16) + (flySprite.width >> 1)) % obstacleData[1][169];
        int left = (posX >> 16) % obstacleData[1][169];
        int right = ((posX >> 16) + flySprite.width) % obstacleData[1][169];
        for (int i0 = 0; i0 < 170; i0++) {
            if (l >= obstacleData[1][i0] && l <= obstacleData[1][i0 + 1]) {
                // On a roof at y 228 or below, the fall stops; speeds over 50 pixels lose a
                // quarter each update, for example 100, 75, 56.25, then 42.19, which is low enough
                // to land.
                if (posY >= 0xe40000 && obstacleData[0][i0] <= 4) {
                    if (posY > 0xe40000) {
                        posY = 0xe40000;
                    }
                    speedY = 0;
                    if (speedX <= 0x320000) {
                        speedX = 0;
                        setPhase((byte)9);
                        // This break only leaves the tile loop; the rest of this phase's code
                        // still runs during this update.
                        break;
                    }
                    speedX -= speedX >> 2;
                }
                // Over a gap the fall speed is set to 50 pixels, and once the sprite is a little
                // below the roof line the gap fall begins.
                if (obstacleData[0][i0] == 33 && posY >= j) {
                    speedY = 0x320000;
                    if (posY >= k7) {
                        setPhase((byte)5);
                        break;
                    }
                }
                // Touching the top half of a cactus bounces; being lower than that stops the
                // sprite and lands it.
                if (posY >= i2 && obstacleData[0][i0] == 16) {
                    if (posY >= i2 && posY < k2) {
                        setPhase((byte)7);
                        break;
                    }
                    if (posY >= k2) {
                        speedX = 0;
                        setPhase((byte)9);
                        break;
                    }
                }
                if (posY >= k3 && obstacleData[0][i0] == 18) {
                    exploded[i0] = true;
                    setPhase((byte)8);
                    break;
                }
            }
            // A pool counts only when the whole sprite width is inside it; the left < right test
            // leaves out a sprite that spans the track's wrap point.
            if (left >= obstacleData[1][i0] && right <= obstacleData[1][i0 + 1] && left < right && posY >= j6 && obstacleData[0][i0] == 17) {
                setPhase((byte)6);
                break;
            }
        }

        // When an animation ends, half the time the wings hold up for 6 updates and then close,
        // otherwise they do a short flutter; flapCooldown spaces these choices by at least one
        // update.
        if (flyTween.finished && !flapCooldown) {
            if (flapUp) {
                flapTimer--;
                if (flapTimer <= 0) {
                    flyTween.start(0, 8, 393216, Tween.BACKWARD);
                    flapTimer = 0;
                    flapUp = false;
                    flapCooldown = true;
                }
            } else if (random.nextInt() % 2 == 0) {
                flyTween.start(0, 8, 393216, Tween.FORWARD);
                flapTimer = 6;
                flapUp = true;
                flapCooldown = true;
            } else {
                flyTween.start(0, 4, 393216, Tween.FORWARD_AND_BACK);
                flapTimer = 0;
                flapUp = false;
                flapCooldown = true;
            }
        } else {
            flapCooldown = false;
        }
        flyTween.advance(i);
        flySprite.frame = flyTween.value;
        // The sway only happens while the view is scrolled up, above y 32.
        if (driftRight && cameraY > 0) {
            posX += 32768;
            driftCountR++;
            if (driftCountR > driftLimitR) {
                driftRight = false;
            }
        } else {
            if (driftCountR > 0) {
                posX -= 32768;
                driftCountR--;
            }
            if (driftCountR <= 0) {
                driftRight = true;
                driftLimitR = Math.abs(random.nextInt() % 20);
            }
        }
        if (driftUp && cameraY > 0) {
            posY -= 32768;
            driftCountU++;
            if (driftCountU > driftLimitU) {
                driftUp = false;
            }
        } else {
            if (driftCountU > 0) {
                posY += 32768;
                driftCountU--;
            }
            if (driftCountU <= 0) {
                driftUp = true;
                driftLimitU = Math.abs(random.nextInt() % 20);
            }
        }
        // Gravity adds to the fall speed on every flight update.
        speedY += FixedMath.mul(2621440, i);
        if (frameCount % 3L == 0L) {
            posY += FixedMath.toFixed(1);
        }
        if (frameCount % 3L == 1L) {
            posY -= FixedMath.toFixed(1);
        }
        applyMotion(i);
        flySprite.x = FixedMath.toInt(posX - cameraX) - 6;
        flySprite.y = FixedMath.toInt(posY + cameraY) + 0;
        break;
        }
        // A gap fall ends the run once the sprite is below y 340, past the bottom of the screen;
        // horizontal speed loses an eighth per update.
        case 5:
        if (posY > 22282240) {
            setState((byte)5);
        } else {
            obstacleTween.advance(i);
            obstacleSprite.frame = obstacleTween.value;
            if (speedX > 0) {
                speedX -= speedX >> 3;
            } else {
                speedX = 0;
            }
            speedY += FixedMath.mul(2621440, i);
            applyMotion(i);
            obstacleSprite.x = FixedMath.toInt(posX - cameraX) - 21;
            obstacleSprite.y = FixedMath.toInt(posY + cameraY) + 0;
        }
        break;
        // A pool landing ends the run below y 320; the sprite does not move sideways while its
        // animation plays.
        case 6:
        if (posY > 20971520) {
            setState((byte)5);
        } else {
            obstacleTween.advance(i);
            obstacleSprite.frame = obstacleTween.value;
            if (!obstacleTween.finished) {
                speedX = 0;
            }
            applyMotion(i);
            obstacleSprite.x = FixedMath.toInt(posX - cameraX) - 21;
            obstacleSprite.y = FixedMath.toInt(posY + cameraY) + 0;
        }
        break;
        // Phases 7 and 8 play the bounce forward, then backward once, then go back to flight.
        case 7:
        if (!firstPass && obstacleTween.finished) {
            setPhase((byte)4);
        } else {
            if (firstPass && obstacleTween.finished) {
                firstPass = false;
                obstacleTween.start(0, 3, 524288, Tween.BACKWARD);
            }
            obstacleTween.advance(i);
            obstacleSprite.frame = obstacleTween.value;
            applyMotion(i);
            obstacleSprite.x = FixedMath.toInt(posX - cameraX) - 21;
            obstacleSprite.y = FixedMath.toInt(posY + cameraY) + 0;
        }
        break;
        case 8:
        if (!firstPass && obstacleTween.finished) {
            setPhase((byte)4);
        } else {
            explodeTween.advance(i);
            explodeSprite.frame = explodeTween.value;
            if (firstPass && obstacleTween.finished) {
                firstPass = false;
                obstacleTween.start(0, 3, 524288, Tween.BACKWARD);
            }
            obstacleTween.advance(i);
            obstacleSprite.frame = obstacleTween.value;
            applyMotion(i);
            obstacleSprite.x = FixedMath.toInt(posX - cameraX) - 21;
            obstacleSprite.y = FixedMath.toInt(posY + cameraY) + 0;
        }
        break;
        // The landing slide halves horizontal speed each update and ends the run when its
        // animation finishes.
        case 9:
        if (putdownTween.finished) {
            setState((byte)5);
        } else {
            putdownTween.advance(i);
            putdownSprite.frame = putdownTween.value;
            if (!putdownTween.finished) {
                speedX -= speedX >> 1;
            }
            if (!putdownTween.finished) {
                applyMotion(i);
            }
            putdownSprite.x = FixedMath.toInt(posX - cameraX) + 0;
            putdownSprite.y = FixedMath.toInt(posY + cameraY) + 0;
        }
        break;
        default:
        break;
    }
    // Distance is pixels past the start spot divided by 8: x 820 gives (820 - 20) >> 3 = 100.
    distance = (posX >> 16) - 20 >> 3;
    if (distance >= 4000) {
        setState((byte)5);
    }
    // The camera wrapped to one track length; when it is smaller than the last value, a lap has
    // ended and all barrels come back.
    int i10 = cameraX % (obstacleData[1][169] << 16);
    // a new lap of the repeating track restores the barrels
    if (lastScroll > i10) {
        for (int i0 = 0; i0 < 170; i0++) {
            exploded[i0] = false;
        }
    }
    lastScroll = i10;
}

/**
 * Moves the sprite by its speed over dt and the cameras with it: horizontally once the sprite is
 * at x 30 or more, vertically while it is above y 32; below that the vertical scroll goes back to
 * zero.
 */
private void applyMotion(int dt) {
    posX += FixedMath.mul(speedX, dt);
    posY += FixedMath.mul(speedY, dt);
    if (posX >= 0x1e0000) {
        cameraX += FixedMath.mul(speedX, dt);
    }
    if (posY <= 0x200000) {
        cameraY -= FixedMath.mul(speedY, dt);
    } else {
        cameraY = 0;
    }
    if (cameraY < 0) {
        cameraY = 0;
    }
}
}
