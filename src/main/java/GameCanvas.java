/*
 * Runs the whole game on one canvas: a thread loop in run() advances the numbered state in
 * nextState once every 62 ms and then repaints, and paint() draws whatever that same state shows.
 * Key callbacks only set static flags, which run() reads and then drops with clearKeys(). States
 * pass control by writing nextState: logo screens, sound loading, main menu, intro, asset and map
 * loading, play, pause, retry and weapon menus, and the ending. Assets come from packs read entry
 * by entry through ResourceLoader, each level from a pair of .tlm0/.tlm1 streams, and progress is
 * kept as six int records in a RecordStore; world positions are hundredths of a pixel on a 240×320
 * screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia full-screen canvas so paint covers all 240×320 pixels, and is its own Runnable
 * so start() can hand it to the game thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Used only to quit from the main menu and to destroy the MIDlet once run() leaves its loop.
     */
    private GameMIDlet    midlet       = null; // ссылка на родительский мидлет
    /**
     * run() keeps looping only while the running thread is the one stored here, so replacing this
     * reference ends the loop of an older thread.
     */
    public Thread         gameThread   = null; // поток, в котором работает игровая логика
    /**
     * Checked at the top of the loop and again inside a tick, so a stop request ends run() before
     * that tick's state logic runs.
     */
    public boolean        stopRequested = false;

    /* Флаг оповещающий, когда изображение на экране, требует перерисовки */
    public static boolean redraw       = true; 
    
    /* Текущий объект графического контекста */
    public static Graphics graphics;
    
    /* Нажатие основной кнопки атаки */
    public static boolean fire         = false;

    /* Состояние направленных в разные стороны кнопок управления */
    public static boolean left         = false;
    public static boolean right        = false;
    public static boolean up           = false;
    public static boolean down         = false;
    
    /* Флаги нажатых кнопок * и # (а также софткеев) */
    public static boolean starKey      = false;
    public static boolean hashKey      = false;
    
    /* Флаг нажатия на любую кнопку*/
    public static boolean anyKeyDown   = false;
    
    /* Флаг нажатия на кнопку 0 */
    public static boolean zeroKey      = false;
    
    /* Флаги цифровых клавиш 2, 5 и 8 */
    public static boolean altUp        = false;
    public static boolean altFire      = false;
    public static boolean altDown      = false;

    /* Время начала текущей проверки тика */
    public long           now          = 0;
    
    /* Время следующего тика */
    public long           nextTickTime = 0;
    
    /* Счетчик тиков, сбрасывается каждые 15 тиков */  
    public long           tickCount    = 0; 
    
    /* Время начала цикла из 15 тиков */
    public long           cycleStart   = 0;

    /**
     * Milliseconds left until nextTickTime after a tick's work and repaint; zero or less means the
     * tick overran and no sleep happens.
     */
    public long           sleepTime    = 0;
 
    /* Текущий кадр анимации*/
    public static int     animFrame    = 0; // счетчик анимации и игрового времени

    /* Продолжить сохранённую игру */
    public boolean        loadFromSave;

    /* Менеджер звука */
    public static SoundManager sound;

    /* Буфер для чтения ресурсов */
    public byte[]         dataBuffer   = null;

    /**
     * Current state shared by run() and paint(): 1 builds the main menu, 2 is play, 3 the main
     * menu, 5 the pause menu, 8 the retry menu, 10 the intro text, 11, 13 and 14 the logo screens,
     * 15 game loading, 18 the ending, 19 sound loading and 20 weapon selection.
     */
    public static int     nextState    = 3;
    /**
     * Read by state 15: the main menu sets 3 when starting or continuing, while opening the pause
     * menu or weapon screen and returnToMenu() set 2, which makes state 15 skip newGame() and call
     * nextLevel().
     */
    public static int     loadMode     = 100;
    /**
     * Logo pictures for states 13 and 14; filled by loadAssets(1) and emptied after the second
     * logo.
     */
    public static Image[] logoImages   = new Image[2];
    /**
     * Main-menu pictures from menu.pak, used by paint() as 0 the background, 2 one menu row, 3 the
     * two-part selection frame, and 4 and 1 the pieces above and below the list; entries 1 and 4
     * are kept when a game starts.
     */
    public static Image[] menuImages   = new Image[5];
    /**
     * In-game interface pictures from interface.pak, indexed as drawInterface() uses them; entry
     * 10 is also loaded on its own for the intro and ending screens.
     */
    public static Image[] uiImages     = new Image[13];
    /**
     * Music track index; every switch increments it and wraps 3 back to 0, while the constructor
     * picks only 0 to 2.
     */
    public static int     musicTrack   = 0;
    /**
     * Progress counter for the loading bar in state 15, which is full at 54; loadAssets and
     * loadMap add to it as each item finishes.
     */
    private static int    loadedCount;

    /**
     * Toggled by the sound menu item; also selects which sound label replaces the empty main-menu
     * entry.
     */
    public  boolean       soundOn      = true;

    /**
     * Pixel offset of scrolled text: raised by 2 per held key tick in the help and credits panels
     * and by 1 per tick on the intro and ending screens.
     */
    public int            scrollOffset = 0;
    /**
     * Largest scrollOffset in the help and credits panels: the wrapped text height minus the
     * 226-pixel viewport height.
     */
    public static int     scrollLimit  = 0;

    /* Индекс выбранного положения в главном меню */
    private static int    menuSelection = 0;

    /* Состояние меню */
    private static int    screenState  = 0;

    /* Предыдущий выбранный пункт главного меню */
    private static int    prevSelection;

    /* Направление сдвига меню */
    private static int    slideDir     = 0;

    /* Вычисленная скорость смещения меню */
    private static int    slideSpeed;
    /**
     * Y of the selection frame; it rests at 160 + (menuSelection − 3) × row height and slides
     * toward that value in updateSlide().
     */
    private static int    menuY;

    /* Готовность меню к использованию */
    private static boolean menuReady;

    /**
     * Highlighted pause-menu item, 0 continue and 1 return to the main menu; up and down wrap
     * between the two.
     */
    public int            menuIndex    = 0;
    /**
     * Highlighted retry answer, 0 yes and 1 no; left and right wrap between them.
     */
    public int            confirmIndex = 0;

    /**
     * Pause panel height: 20 pixels per item plus one spare row, so two items give 60.
     */
    public static final int menuHeight = 20 * (Texts.gameMenuItems.length + 1);
    /**
     * Top of the pause panel, centring it in the 320-pixel screen; a height of 60 gives 130.
     */
    public static final int menuTop    = (320 - menuHeight) / 2;

    /**
     * Current level, 1 to 12; levels 1–4, 5–8 and 9–12 share a tileset pack and a portrait, and
     * every fourth level shows the boss bar.
     */
    public static int     level;

    /* Позиция камеры */
    public static int     cameraX;
    /**
     * Top-left of the view in hundredths of a pixel, kept between 0 and the map size minus the
     * screen size.
     */
    public static int     cameraY;
    
    /* Скорость смещения камеры */
    public static int     deltaX;
    /**
     * Last gap between camera and its target, in hundredths; state 2 applies only a fifth of
     * deltaX and a quarter of deltaY per tick.
     */
    public static int     deltaY;

    /* Анимация спецэффектов */
    private static Animation effects;
    /**
     * Number of live columns in effectData; reset to 0 on every level load and retry.
     */
    private static int    effectCount;

    // Массив спецэффектов
    // [0] анимация спецэффекта 
    // [1] текущий кадр
    // [2] время показа кадра
    // [3] время окончания показа кадра
    // [4] координата спец эффекта x
    // [5] координата спец эффекта y
    // [6] задержка перед показом
    private static int[][] effectData = new int[7][50];

    /**
     * Tile size in pixels from the map header; world values multiply it by 100.
     */
    public static int     tileWidth;
    public static int     tileHeight;
    /**
     * Map size in tiles; with the tile size it bounds the camera.
     */
    public static int     mapCols;
    public static int     mapRows;

    /**
     * One frame sequence per animated tile; drawMap() writes frame animTick mod length of sequence
     * i into slot −(i + 1); null when the map has none.
     */
    public static int[][] tileAnimations; 
    /**
     * Incremented once per drawMap() call, so tile animations step one frame per painted frame,
     * with no per-frame durations.
     */
    public static int     animTick; // map tile animation sequencer

    /**
     * Built by loadMap() and shared with World as the collision grid; cleared before reloads so
     * the old grid can be reclaimed.
     */
    public static TileMap tileMap;

    public static final int ladderTiles[] = { 16, 8, 8 }; 
    public static final int levelHeightBase[] = { 15, 7, 7 };

    /**
     * Seeded with the start time, so sequences differ between runs; used by randomInt() and
     * randomBoolean().
     */
    public static Random  random       = new Random(System.currentTimeMillis());

    /**
     * drawInterface() reads its health on every boss level (level % 4 == 0), so it must be set
     * there; nulled on level change and unload.
     */
    public static Enemy   boss;

    /**
     * Divisor for the boss health bar, so it must be nonzero on boss levels.
     */
    public static int     bossMaxHealth;

    /**
     * Tileset image reused by every TileMap of one group of four levels; replaced only when
     * reloadMap is set.
     */
    private static Image  mapImage;
    /**
     * Set by newGame(), continueGame() and by nextLevel() at the start of a new level group;
     * loadMap() loads a new tileset pack while it is set and then clears it.
     */
    private static boolean reloadMap;
    
    /* Передаем в игровой цикл ссылку на родительский мидлет */
    public GameCanvas( GameMIDlet midlet )
    {
        this.midlet = midlet;

        /* Загружаем два шрифта из /res/font.pak */
        ResourceLoader.open("/res/font.pak", (byte) 89, this.getClass());
        // Both fonts come from one open pack, so they must be read in this order: font 0's four
        // entries, then font 1's.
        loadFont(0);
        loadFont(1);
        ResourceLoader.close();
        Renderer.setFont(0);
        dataBuffer = null;
        
        // Four sound slots, matching the four tracks loaded by loadAssets(8).
        sound = new SoundManager(4);
        // Picks a track from 0 to 2; later switches cycle through 0 to 3.
        musicTrack = randomInt(3);
    }

    /**
     * Запускает игровой поток
     */
    public final void start()
    {
        gameThread = new Thread( this );
        // Cleared before the thread starts so an earlier stop request does not end the new loop at
        // once.
        stopRequested = false;

        // start game in infinite loop
        gameThread.start();
    }

    public final void run()
    {
        // Captured once so the loop can tell whether start() has since replaced gameThread.
        Thread myThread = Thread.currentThread();

        while( myThread == gameThread && !stopRequested )
        {
            // Логика выполняется раз в 62 мс, после чего экран перерисовывается.
            now = System.currentTimeMillis();
            // Logic runs only once the tick deadline has passed; otherwise the loop just sleeps
            // again.
            if(now >= nextTickTime)
            {   
                // The next deadline counts from now, not from the previous deadline, so a slow
                // tick pushes later ticks back instead of making them run in a burst.
                nextTickTime = now + 62;
                // tickCount runs 0 to 14 and then starts over, with cycleStart marking each
                // 15-tick cycle; at 14 it is set to −1 and the increment below brings it to 0.
                if(tickCount == 0) // первый тик цикла
                {
                    cycleStart = now;
                }
                else
                {
                    if(tickCount == 14)
                    {
                        tickCount = -1;
                    }
                }
                tickCount++;

                // Re-checked so a stop set during the last sleep ends the loop before any state
                // work.
                if(stopRequested)
                {
                    break;
                }

                // Расчеты главной логики игры будут осуществляться здесь
                switch (nextState)
                {
                case 1: // создание главного меню
                    // Paints the striped state-1 screen before the menu images load, so the screen
                    // changes while loading goes on.
                    repaint();
                    serviceRepaints();

                    // Изображения для меню
                    loadAssets(3);
                    dataBuffer = null;

                    sound.startTrack(musicTrack);
                    nextState = 3;
                    redraw = true;
                    // Проверяем наличие сохранения
                    int savedLevel = readRecordInt("GFIDev_Reflex_save", 1);

                    // Record 1 holds the saved level; −1 means the store is empty or could not be
                    // read, and then the first item is preselected.
                    if(savedLevel != -1)
                    {
                        // Если сохранение есть, выбираем пункт "продолжить"
                        menuSelection = 1;
                    }
                    else
                    {
                        menuSelection = 0;
                    }

                    // Puts the frame straight on the chosen row; row 3 sits at y 160, so with a
                    // 30-pixel row image row 1 is at 100.
                    menuY = 160 + ((menuSelection - 3) * menuImages[2].getHeight());
                    slideDir = 0;

                    // The menu ignores selection input until the first key press in state 3.
                    menuReady = false;
                    System.gc();
                    break;

                case 2: // game loop
                    // Counts play ticks since the level began; paint shows the level number while
                    // it is under 48 and the portrait intro while it is under 32.
                    animFrame++;

                    // Star or the left soft key opens the pause menu, hash or the right soft key
                    // the weapon screen; either one also sets loadMode 2.
                    if(starKey)
                    {   // game menu
                        loadMode = 2;
                        nextState = 5;
                        clearKeys();
                        redraw = true;
                    }
                    else if(hashKey)
                    {   // weapon/disk selection
                        loadMode = 2;
                        nextState = 20;
                        clearKeys();
                        redraw = true;
                    }
                    else
                    {
                        // The target puts the player 80 pixels from the left edge when facing
                        // right or 160 when facing left, offset by lookAhead in the facing
                        // direction, and 160 pixels from the top; all in hundredths of a pixel.
                        if(PlayerUnit.instance.facing == 1)
                        {
                            deltaX = (PlayerUnit.instance.posX + PlayerUnit.instance.lookAhead) - 8000 - cameraX;
                        }

                        if(PlayerUnit.instance.facing == -1)
                        {
                            deltaX = (PlayerUnit.instance.posX - PlayerUnit.instance.lookAhead) - 16000 - cameraX;
                        }

                        deltaY = PlayerUnit.instance.posY - 16000 - cameraY;

                        // The camera covers a fifth of the horizontal gap per tick: a gap of 5000
                        // moves it 1000 (10 pixels) now and 800 on the next tick.
                        cameraX += deltaX / 5;
                        cameraY += deltaY / 4;

                        // ограничиваем камеру границами карты
                        if(cameraX < 0)
                        {
                            cameraX = 0;
                        }
                        else if((cameraX + 24000) > (mapCols * tileWidth * 100))
                        {
                            cameraX = (mapCols * tileWidth * 100) - 24000;
                        }

                        // The screen is 24000 by 32000 hundredths; for a 60-column map of 16-pixel
                        // tiles the map is 96000 wide, so cameraX stays within 0 to 72000.
                        if(cameraY < 0)
                        {
                            cameraY = 0;
                        }
                        else if((cameraY + 32000) > (mapRows * tileHeight * 100))
                        {
                            cameraY = (mapRows * tileHeight * 100) - 32000;
                        }

                        // World is centred and updated only on ticks with no menu key pressed, so
                        // opening a menu stops the world on that same tick.
                        World.centerOn(PlayerUnit.instance.posX, PlayerUnit.instance.posY);
                        World.update();
                    }
                    break;

                case 3: // главное меню

                    if( !menuReady)
                    {   // первое нажатие только активирует меню
                        // The activating key is cleared so the same press cannot also move or
                        // select.
                        if(anyKeyDown)
                        {
                            clearKeys();
                            menuReady = true;
                        }
                    }
                    animFrame++;
                    // screenState 0 is the item list; 3 and 4 are the help and credits panels,
                    // which take over up, down and fire.
                    switch (screenState)
                    {
                    case 0:
                        if(up || altUp)
                        {
                            // prevSelection is kept so updateSlide() can take the slide speed from
                            // the distance moved.
                            prevSelection = menuSelection;
                            menuSelection--;
                            clearKeys();
                            if(menuSelection < 0)
                            {   // wrap to the last menu item.
                                // Wrapping from item 0 to the last makes updateSlide() cover the
                                // whole list at once, at 6 pixels per row of distance per tick.
                                menuSelection = Texts.mainMenuItems.length - 1;
                            }
                            slideDir = -1;
                        }
                        else if(down || altDown)
                        {
                            prevSelection = menuSelection;
                            menuSelection++;
                            clearKeys();
                            if(menuSelection >= Texts.mainMenuItems.length)
                            {   // wrap to the first menu item.
                                menuSelection = 0;
                            }
                            slideDir = 1;
                        }
                        break;

                    case 3:
                        // Fire closes the panel, and clearKeys() here keeps the selection check
                        // below from seeing the same press.
                        if(fire || altFire)
                        {
                            clearKeys();
                            screenState = 0;
                            scrollOffset = 0;
                        }
                        if(up || altUp)
                        {
                            if(scrollOffset > 0)
                            {
                                // Scrolls 2 pixels per tick while the key is held, between 0 and
                                // scrollLimit.
                                scrollOffset -= 2;
                            }
                        }
                        if(down || altDown)
                        {
                            if(scrollOffset < scrollLimit)
                            {
                                scrollOffset += 2;
                            }
                        }
                        redraw = true;
                        break;
                    case 4:
                        if(fire || altFire)
                        {
                            clearKeys();
                            screenState = 0;
                            scrollOffset = 0;
                        }

                        if(up || altUp)
                        {
                            if(scrollOffset > 0)
                            {
                                scrollOffset -= 2;
                            }
                        }

                        if(down || altDown)
                        {
                            if(scrollOffset < scrollLimit)
                            {
                                scrollOffset += 2;
                            }
                        }
                        break;
                    }

                    // Acts on menuSelection, which already names the new row while the frame is
                    // still sliding toward it.
                    if(fire || altFire)
                    {
                        redraw = true;
                        clearKeys();

                        switch (menuSelection)
                        {
                        case 0: // Начать игру

                            // очищаем изображения меню, кроме используемых на экране загрузки
                            for (int i = 0; i < menuImages.length; i++)
                            {
                                if(i != 1 && i != 4)
                                    menuImages[i] = null;
                            }

                            // New game shows the intro text (state 10) before loading; animFrame 0
                            // makes state 10 load its picture on its first tick.
                            nextState = 10;
                            loadMode = 3;
                            redraw = false;
                            
                            loadFromSave = false;
                            loadedCount = 0;
                            animFrame = 0;
                            System.gc();
                            break;

                        case 1: // Continue game
                            // With no save, selecting continue does nothing.
                            if(readRecordInt("GFIDev_Reflex_save", 1) != -1)
                            {
                                for (int i = 0; i < menuImages.length; i++)
                                {
                                    if(i != 1 && i != 4)
                                        menuImages[i] = null;
                                }

                                // Continue skips the intro and goes straight to loading with
                                // loadFromSave set, which makes state 15 call continueGame().
                                nextState = 15;
                                loadMode = 3;
                                loadedCount = 0;
                                redraw = false;
                                loadFromSave = true;
                                System.gc();
                                
                                // Stops the menu music and moves to the next track, which state 15
                                // starts once loading is done.
                                sound.stopTrack(sound.trackIndex);
                                musicTrack++;
                                if(musicTrack > 3)
                                    musicTrack = 0;
                            }
                            break;

                        case 2: // Выключение/ON-OFF sound
                            soundOn = !soundOn;
                            if(soundOn)
                            {
                                sound.resume();
                                sound.startTrack(musicTrack);
                            }
                            else
                            {
                                sound.pause();
                            }
                            break;

                        case 3: // Справка
                            clearKeys();
                            // screenState 3 makes paint() draw the help panel; the text measured
                            // here must be the same text paint() draws, or the scroll range is
                            // wrong.
                            screenState = 3;
                            // measureHeight at the 178-pixel viewport width gives a line count;
                            // times the line height, minus the 226-pixel viewport height, gives
                            // the range: 30 lines of 12 pixels give 134.
                            scrollLimit = Renderer.measureHeight( "После 567 Межгалактической войны во Вселенной установился "+
                                "долгожданный мир. Группа REFLEX отправилась в Галактический концертный тур в честь этого "+
                                "грандиозного события. "+
                                "Но принцесса Альфа терпеть не могла музыку и решила сорвать гастроли "+
                                "самой популярной в Галактике группы. Она похитила и надежно спрятала "+
                                "музыкальные инструменты девушек, надеясь когда-нибудь использовать их для захвата Галактики. "+
                                "Без музыки, которую все знают и любят хрупкий мир продлится не долго - "+
                                "все зависит от вас...\n\n"+
                                "Вы по очереди играете от имени трех девушек - участниц группы REFLEX. "+
                                "Ваша цель - отыскать музыкальные инструменты, похищенные принцессой Альфой и "+
                                "разделаться с ее слугами. \n\n"+
                                "Для движения используйте джойстик или клавиши 4, 6, 8, 2\n"+
                                "Удар мечом - клавиша 5 или центральная кнопка джойстика\n"+
                                "Правый софткей - выбор магии/диска\n"+
                                "0 - использование магии/диска\n"+
                                    "Левый софткей - выход в главное меню.\n\n"+
                                "Победить слуг принцессы Альфы помогут полезные предметы: арфа добавит жизненных сил, "+
                                "с помощью нот можно воспользоваться магией. Ищите бонусы неуязвимости и высоких прыжков\n"+
                                " Вы вооружены лучевым мечом [им можно отбить даже выстрелы противника], дисками трех типов, "+
                                "а также магией.", 178)
                                * Renderer.getLineHeight()-226;
                            break;
                        case 4: // Авторы
                            clearKeys();
                            screenState = 4;
                            // Same measure for the credits text, which must match the text drawn
                            // for screenState 4.
                            scrollLimit = Renderer.measureHeight( "Сценарий\n"+"Иванов Пётр\n\n"+
                                "Программа\n"+"Петров Сергей\n"+"Сидоров Николай\n\n"+
                                "Графика\n"+"Смирнов Олег", 178)
                                * Renderer.getLineHeight()-226;
                            break;
                        case 5: // Выход
                            midlet.quit();
                            break;
                        }
                    }

                    // The frame slides only while the menu is still the current state, so a choice
                    // that leaves the menu stops the slide.
                    if(nextState == 3)
                    {   // process menu sliders
                        updateSlide();
                    }
                    break;

                case 5: // game menu
                    try
                    {
                        // Each tick starts with redraw false, so paint() draws the panel on the
                        // tick the menu opens and on ticks where the highlight moved.
                        redraw = false;
                        // Star, hash or either soft key closes the menu and resumes play.
                        if(hashKey || starKey)
                        {
                            nextState = 2;
                            redraw = false;
                            clearKeys();
                        }
                        else
                        {
                            if(up)
                            {
                                menuIndex--;
                                if(menuIndex < 0)
                                {
                                    menuIndex = 1;
                                }
                                redraw = true;
                                // The flag is cleared by hand so a held key moves one step per
                                // press, not one per tick.
                                up = false;
                            }
                            if(down)
                            {
                                menuIndex++;
                                if(menuIndex > 1)
                                {
                                    menuIndex = 0;
                                }
                                redraw = true;
                                down = false;
                            }
                            if(fire)
                            {
                                switch (menuIndex)
                                {
                                case 0: // продолжить
                                    nextState = 2;
                                    redraw = false;
                                    break;
                                case 1: // вернуться в меню
                                    sound.stopTrack(sound.trackIndex);
                                    musicTrack++;
                                    if(musicTrack > 3)
                                        musicTrack = 0;
                                    // returnToMenu() frees the level, and state 1 then reloads the
                                    // menu images and music.
                                    returnToMenu();
                                    nextState = 1;
                                    break;
                                }
                                fire = false;
                                anyKeyDown = false;
                            }
                        }
                    }catch(Exception e){
                        System.out.println("run game_menu: " + e);
                    }
                    break;

                case 8: // game over menu
                    try
                    {
                        redraw = false;
                        // Left and right step one answer per press, since each flag is cleared
                        // after use.
                        if(left)
                        {
                            confirmIndex--;
                            if(confirmIndex < 0)
                            {
                                confirmIndex = 1;
                            }
                            redraw = true;
                            left = false;
                        }
                        if(right)
                        {
                            confirmIndex++;
                            if(confirmIndex > 1)
                            {
                                confirmIndex = 0;
                            }
                            redraw = true;
                            right = false;
                        }
                        if(fire)
                        {
                            switch (confirmIndex)
                            {
                            case 0: //yes; reloading current level
                                // Retry rebuilds the level from the saved records: resetLevel()
                                // zeroes counters, loadProgress() restores level, ammo and counts,
                                // and loadMap() places map and actors again using the tileset
                                // still in memory.
                                loadMode = 2;

                                redraw = false;
                                effectCount = 0;
                                // tileMap is dropped before the collection so the old grid can be
                                // reclaimed before the new one is built.
                                tileMap = null;
                                System.gc();
                                
                                resetLevel();
                                loadProgress();
                                
                                loadMap(level);
                                // Snaps the camera to the player instead of easing in from the old
                                // position.
                                centerCamera();
                                
                                nextState = 2;
                                sound.stopTrack(sound.trackIndex);
                                musicTrack++;
                                if(musicTrack > 3)
                                    musicTrack = 0;
                                
                                sound.startTrack(musicTrack);
                                break;
                            case 1: //no; return to the main menu
                                returnToMenu();
                                nextState = 1;
                                sound.stopTrack(sound.trackIndex);
                                musicTrack++;
                                if(musicTrack > 3)
                                    musicTrack = 0;
                                break;
                            }
                            fire = false;
                            anyKeyDown = false;
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("run confirm_menu: " + e);
                    }
                    break;

                case 10: // вступительный текст перед новой игрой
                    animFrame++; // used for drawing text with scrolling offset.
                    // The picture loads on tick 1; scrolling starts at tick 32, about two seconds
                    // later at 62 ms per tick.
                    if( animFrame == 1 )
                    {
                        clearKeys();
                        dataBuffer = ResourceLoader.loadBytes(10, "/res/nokia_240x320/interface.pak", (byte) 89, this.getClass());
                        uiImages[10] = Image.createImage( dataBuffer, 0, dataBuffer.length );
                    }
                    else if (animFrame >= 32)
                    {
                        scrollOffset++;
                    }

                    // Only fire leaves the intro; the text does not end the screen by itself.
                    if (fire)
                    {
                        nextState = 15;
                        uiImages[10] = null;
                        scrollOffset = 0;
                        
                        sound.stopTrack(sound.trackIndex);
                        musicTrack++;
                        if(musicTrack > 3)
                            musicTrack = 0;
                        
                        clearKeys();
                        System.gc();
                    }
                    break;

                case 11: // unloading splash images
                    // State 11 drops any logo pictures, loads them afresh and moves to the first
                    // logo.
                    for (int i = 0; i < logoImages.length; i++)
                        logoImages[i] = null;

                    loadAssets(1);              // logo images
                    nextState = 13;
                    break;

                case 13: // first logo
                {
                    // Plays up to 25 frames at about 62 ms each, roughly 1.5 seconds, inside this
                    // single tick, ending early on any key press.
                    for (int frames = 0; frames < (16 + 9) && !anyKeyDown; frames++)
                    {
                        long timeToHold = System.currentTimeMillis() + 62;

                        repaint();
                        serviceRepaints();

                        try
                        {
                            long current = System.currentTimeMillis();
                            // Sleeps until one millisecond before the frame deadline, and not at
                            // all if drawing already used up the time.
                            if(current < (timeToHold - 1))
                                Thread.sleep(timeToHold - current - 1);
                        }
                        catch (Exception e)
                        {
                            System.out.println("preload sleep: " + e);
                        }
                    }
                    nextState = 14;
                    clearKeys();
                    System.gc();
                }
                break;

                case 14: // second logo
                    for (int frames = 0; frames < (16 + 9) && !anyKeyDown; frames++)
                    {
                        long toHold = System.currentTimeMillis() + 62;

                        repaint();
                        serviceRepaints();

                        try
                        {
                            long current = System.currentTimeMillis();
                            if(current < (toHold - 1))
                                Thread.sleep(toHold - current - 1);
                        }
                        catch (Exception e)
                        {
                            System.out.println("creating rms sleep: " + e);
                        }
                    }
                    
                    nextState = 19; // go to loading sounds
                    for (int i = 0; i < logoImages.length; i++)
                        logoImages[i] = null;
                
                    clearKeys();
                    break;
                
                case 15: // game initializer
                    redraw = true;
                    // loadFromSave picks continueGame(); otherwise loadMode 3 starts a new game,
                    // and loadMode 2 falls through to nextLevel() below.
                    if( loadFromSave )
                        continueGame();
                    else
                    {
                        if(loadMode != 2)  
                        {
                            newGame();
                        }
                    }
                    System.gc();

                    if(loadMode == 2)
                        nextLevel();
                    
                    sound.startTrack(musicTrack);
                    // resourceCounts[1] is zeroed at every level start; drawInterface() prints it
                    // at the top.
                    PlayerUnit.resourceCounts[1] = 0;
                    // nextLevel() sets state 18 after level 12, and that must not be overwritten
                    // with play.
                    if(nextState != 18)
                    {
                        nextState = 2;
                    }
                    break;

                case 18: // конец игры
                    animFrame++; // used for drawing text with scrolling offset.
                    // On tick 1 the world and level images are released before the ending picture
                    // is loaded.
                    if(animFrame == 1)
                    {
                        World.clear();
                        unloadImages();
                        clearKeys();
                        dataBuffer = ResourceLoader.loadBytes(10, "/res/nokia_240x320/interface.pak", (byte) 89, this.getClass());
                        uiImages[10] = Image.createImage( dataBuffer, 0, dataBuffer.length );
                    }
                    else if(animFrame >= 32)
                    {
                        scrollOffset++;
                        // A key only ends the ending once scrolling has begun, from tick 32.
                        if(anyKeyDown)
                        {
                            returnToMenu();
                            nextState = 1;
                            uiImages[10] = null;
                            scrollOffset = 0;
                            
                            sound.stopTrack(sound.trackIndex);
                            musicTrack++;
                            if(musicTrack > 3)
                                musicTrack = 0;
                        }
                    }
                    break;

                case 19: // loading sounds
                    loadAssets(8);       // sounds
                    nextState = 1;       // creating menu screen
                    break;
                    
                case 20: // weapon/disk selection
                    // A set slotsChanged means the slot list must be rebuilt. The list is rebuilt
                    // once and the flag cleared, which also lets paint draw this screen; paint
                    // skips it while the flag is set.
                    if(PlayerUnit.slotsChanged)
                    {
                        PlayerUnit.updateWeaponSlots ();
                        PlayerUnit.slotsChanged = false;
                    }
                    
                    if(fire)
                    {
                        nextState = 2;
                        PlayerUnit.slotsChanged = true;
                        redraw = false;
                        clearKeys();
                        
                        // Weapons 3, 5 and 8 also set zeroKey, as if key 0 had been pressed when
                        // play resumes.
                        if(PlayerUnit.selectedWeapon == 3 || PlayerUnit.selectedWeapon == 8 || 
                           PlayerUnit.selectedWeapon == 5)
                            zeroKey = true;
                    }
                    else if(hashKey || starKey)
                    {
                        // Either soft key leaves without changing the weapon.
                        nextState = 2;
                        PlayerUnit.slotsChanged = true;
                        redraw = false;
                        clearKeys();
                    }
                    else if(left)
                    {
                        // A value of -1 marks an empty slot. Picking a weapon sets slotsChanged
                        // again, so the slots are rebuilt on the next tick.
                        if(PlayerUnit.weaponSlots[0] != -1)
                        {
                            PlayerUnit.selectedWeapon = PlayerUnit.weaponSlots[0];
                            PlayerUnit.slotsChanged = true;
                        }
                        left = false;
                    }
                    else if(right)
                    {
                        // Only slots 0 and 2 are chosen here: left takes slot 0, right slot 2.
                        if(PlayerUnit.weaponSlots[2] != -1)
                        {
                            PlayerUnit.selectedWeapon = PlayerUnit.weaponSlots[2];
                            PlayerUnit.slotsChanged = true;
                        }
                        right = false;
                    }
                    break;
                }
            
                // Every tick, including one that changed nextState, ends with a synchronous
                // repaint, so paint() draws the state just set.
                repaint();
                serviceRepaints();
            }

            // Спим до начала следующего тика
            sleepTime = (long) (nextTickTime - System.currentTimeMillis());

            try
            {
                // A late tick yields zero or a negative time and the loop goes on without
                // sleeping.
                if(sleepTime > 0)
                {
                    Thread.sleep(sleepTime);
                }
            }
            catch (Exception e)
            {
                System.out.println("Try to sleep: " + e);
            }
        }
        // Runs whenever the loop ends, whether by stopRequested or by gameThread changing.
        sound.release();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g)
    {
        try
        {
            // Undoes any translation left on the Graphics and clips to the full 240×320 screen, so
            // every state draws in absolute screen coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 240, 320);
            Renderer.begin(g);

            Renderer.setAnchor( 0 );
            // Stored for the static draw helpers, which all draw through this field.
            graphics = g;

            switch (nextState)
            {
            case 1:  // затемнение перед главным меню
                {
                    g.setColor(0x000000);
                    // Black lines on every other row darken whatever was last drawn, since nothing
                    // is cleared first.
                    for( int i = 0; i < 320; i+=2 )
                    {
                        g.fillRect(0, i, 240, 1);
                    }
                }
                break;

            case 2:  // game cycle
                // Order matters: map first, then actors, then effects, then the interface over all
                // of them.
                drawMap();
                // Actor.globalTick counts painted play frames; it advances here, not in run().
                Actor.globalTick++;
                World.render();
                
                updateEffects(); // need to be immediately after drawMap
                
                drawInterface();
                
                Renderer.setFont(1);
                Renderer.drawText("#", 10, 320, Graphics.BOTTOM | Graphics.HCENTER);
                Renderer.drawText("#", 230, 320, Graphics.BOTTOM | Graphics.HCENTER);
                if(animFrame < 48)
                {   /* номер текущего уровня в начале уровня */
                    Renderer.drawText("Уровень: " + level, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                }
                Renderer.setFont(0);
                break;

            case 3: /* рисуем экран главного меню */
                // The background comes before the readiness check, so until the first key press
                // only the background shows.
                g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                
                // рисуем элементы меню
                if(!menuReady)
                {
                    return;
                }
                
                int yy = 160;
                Renderer.setFont(0);
                // половина высоты пункта меню
                int halfHeight = (menuImages[2].getHeight() / 2);
                // Six rows, row i centred at 160 + (i − 3) × row height + half a row.
                for( int i = 0; i < 6; i++ )
                {
                    g.drawImage( menuImages[2], 120, yy + ((i - 3) * menuImages[2].getHeight()) + halfHeight, 
                                 Graphics.VCENTER | Graphics.HCENTER);
                    // пустой пункт заменяется надписью о состоянии звука
                    String str = Texts.mainMenuItems[i] == "" ? Texts.soundLabels[soundOn ? 0 : 1] : Texts.mainMenuItems[i];
                    Renderer.drawText( str, 120, yy + ((i - 3) * menuImages[2].getHeight()) + halfHeight, 
                                       Graphics.VCENTER | Graphics.HCENTER );
                }

                // These pieces frame the list exactly: the top one ends at the top of row 0 and
                // the bottom one starts below row 5; with 30-pixel rows that is y 70 and y 250.
                g.drawImage(menuImages[4], 120, yy - (menuImages[2].getHeight() * 35 / 10) + halfHeight, 
                            Graphics.BOTTOM | Graphics.HCENTER);
                g.drawImage(menuImages[1], 120, yy + (25 * menuImages[2].getHeight() / 10) + halfHeight, 
                            Graphics.TOP | Graphics.HCENTER);

                // рамка выбранного пункта
                for (int i = -1; i < 2; i += 2)
                {
                    // Two strips, half a row above and below menuY, bracket the selected row; each
                    // shows the top or bottom half of the frame picture, alternating every two
                    // ticks.
                    g.drawRegion(menuImages[3], 0, (animFrame % 4) < 2 ? 0 : menuImages[3].getHeight() / 2,
                                 menuImages[3].getWidth(), menuImages[3].getHeight() / 2, 
                                 Sprite.TRANS_NONE, 120 - (menuImages[2].getWidth() / 2), 
                                 menuY + (i * menuImages[2].getHeight() / 2) - 
                                 (menuImages[3].getHeight() / 4) + halfHeight, 
                                 Graphics.TOP | Graphics.LEFT);
                }
                redraw = false;
                
                switch (screenState)
                {
                case 0: // главное меню 
                    return;

                case 3: // справка
                    // Text is clipped to a 178×226 viewport inside the 192×256 panel and moved up
                    // by scrollOffset.
                    drawPanel(24, 32, 192, 256);
                    Renderer.setViewport(31, 47, 178, 226);
                    Renderer.drawWrapped("После 567 Межгалактической войны во Вселенной установился " +
                                         "долгожданный мир. Группа REFLEX отправилась в Галактический концертный тур в честь этого "+
                                         "грандиозного события. "+
                                         "Но принцесса Альфа терпеть не могла музыку и решила сорвать гастроли "+
                                         "самой популярной в Галактике группы. Она похитила и надежно спрятала "+
                                         "музыкальные инструменты девушек, надеясь когда-нибудь использовать их для захвата Галактики. "+
                                         "Без музыки, которую все знают и любят хрупкий мир продлится не долго - "+
                                         "все зависит от вас...\n\n"+
                                         "Вы по очереди играете от имени трех девушек - участниц группы REFLEX. "+
                                         "Ваша цель - отыскать музыкальные инструменты, похищенные принцессой Альфой и "+
                                         "разделаться с ее слугами. \n\n"+
                                         "Для движения используйте джойстик или клавиши 4, 6, 8, 2\n"+
                                         "Удар мечом - клавиша 5 или центральная кнопка джойстика\n"+
                                         "Правый софткей - выбор магии/диска\n"+
                                         "0 - использование магии/диска\n"+
                                             "Левый софткей - выход в главное меню.\n\n"+
                                         "Победить слуг принцессы Альфы помогут полезные предметы: арфа добавит жизненных сил, "+
                                         "с помощью нот можно воспользоваться магией. Ищите бонусы неуязвимости и высоких прыжков\n"+
                                         " Вы вооружены лучевым мечом [им можно отбить даже выстрелы противника], дисками трех типов, "+
                                         "а также магией.", -scrollOffset, 0, false );
                    break;

                case 4: // авторы
                    drawPanel(24, 32, 192, 256);
                    Renderer.setViewport(31, 47, 178, 226);
                    Renderer.drawWrapped("Сценарий\n"+
                                         "Иванов Пётр\n\n"+
                                         "Программа\n"+
                                         "Петров Сергей\n"+
                                         "Сидоров Николай\n\n"+
                                         "Графика\n"+
                                         "Смирнов Олег", -scrollOffset, 1, false);
                    return;
                }
                break; // screenState

            case 5: // вызов игрового меню

                try
                {
                    // Draws only on ticks where run() set redraw.
                    if(!redraw)
                    {   
                        break;
                    }

                    g.setColor(0x000000);
                    g.fillRect(70, menuTop, 100, menuHeight);
                    drawBorders(0x484848, 0x7b7b7b, 0xc4acaa, 70, menuTop, 100, menuHeight);

                    // рисуем выделение выбранного пункта и сами пункты
                    // Items start half their total height above y = 160; the highlight moves 20 px
                    // per index.
                    int y = 160 - ((Texts.gameMenuItems.length * 20) / 2);
                    // The 66-pixel box at x 87 is centred on x 120 and moves 20 pixels per item.
                    drawBorders(0x2e1c4a, 0xf7fffd, 0x8a90aa, 87, y + (menuIndex * 20), 66, 17);
                    Renderer.setFont(1);
                    for (int i = 0; i < Texts.gameMenuItems.length; i++)
                    {
                        Renderer.drawText(Texts.gameMenuItems[i], 120, y, Graphics.HCENTER);
                        y += 20;
                    }
                }
                catch(Exception e)
                {
                    System.out.println("paint game_menu: " + e);
                }
                break;

            case 8: // game over menu
                try
                {
                    Renderer.setFont(1);
                    g.setColor(0x000000);
                    g.fillRect(70, menuTop, 100, menuHeight);
                    drawBorders(0x484848, 0x7b7b7b, 0xc4acaa, 70, menuTop, 100, menuHeight);

                    Renderer.drawText("Переиграть?", 120, menuTop + 6, Graphics.HCENTER);
                    int x = 100;
                    int y = 162;
                    // Answers sit at x 100 and 136; the 28-pixel box starts 14 pixels left of the
                    // chosen one, so it is centred on it.
                    drawBorders(0x2e1c4a, 0xf7fffd, 0x8a90aa, x + (confirmIndex * 36) - 14, y, 28, 17);

                    Renderer.setFont(1);
                    for (int i = 0; i < Texts.gameOverItems.length; i++)
                    {
                        Renderer.drawText(Texts.gameOverItems[i], x, y, Graphics.HCENTER);
                        x+=36;
                    }
                }
                catch(Exception e)
                {
                    System.out.println("paint game_over_menu: " + e);
                }
                break;

            case 10: // вступительный текст с картинкой
                // Nothing is drawn until run() has loaded the picture on tick 1.
                if(animFrame == 0)
                    break;
                
                g.fillRect(0, 0, 240, 320);
                Renderer.setFont(1);
                // The text area starts 32 pixels below the picture and stops 32 pixels above the
                // bottom edge.
                Renderer.setViewport(24, uiImages[10].getHeight() + 32, 192, 320 - (uiImages[10].getHeight() + 64));
                // Only the first 492 characters of the help text are shown here.
                Renderer.drawWrapped(("После 567 Межгалактической войны во Вселенной установился " +
                                     "долгожданный мир. Группа REFLEX отправилась в Галактический концертный тур в честь этого "+
                                     "грандиозного события. "+
                                     "Но принцесса Альфа терпеть не могла музыку и решила сорвать гастроли "+
                                     "самой популярной в Галактике группы. Она похитила и надежно спрятала "+
                                     "музыкальные инструменты девушек, надеясь когда-нибудь использовать их для захвата Галактики. "+
                                     "Без музыки, которую все знают и любят хрупкий мир продлится не долго - "+
                                     "все зависит от вас...\n\n"+
                                     "Вы по очереди играете от имени трех девушек - участниц группы REFLEX. "+
                                     "Ваша цель - отыскать музыкальные инструменты, похищенные принцессой Альфой и "+
                                     "разделаться с ее слугами. \n\n"+
                                     "Для движения используйте джойстик или клавиши 4, 6, 8, 2\n"+
                                     "Удар мечом - клавиша 5 или центральная кнопка джойстика\n"+
                                     "Правый софткей - выбор магии/диска\n"+
                                     "0 - использование магии/диска\n"+
                                         "Левый софткей - выход в главное меню.\n\n"+
                                     "Победить слуг принцессы Альфы помогут полезные предметы: арфа добавит жизненных сил, "+
                                     "с помощью нот можно воспользоваться магией. Ищите бонусы неуязвимости и высоких прыжков\n"+
                                     " Вы вооружены лучевым мечом [им можно отбить даже выстрелы противника], дисками трех типов, "+
                                     "а также магией.").substring(0, 492), -scrollOffset, 0, false);
                // Centred horizontally and set as far from the top as its side margins, (240 −
                // width) / 2.
                g.drawImage(uiImages[10], 120, (240 - uiImages[10].getWidth()) / 2,
                            Graphics.TOP | Graphics.HCENTER);
                break;

            case 13:  // first logo
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 14:  // second logo
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoImages[1], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 15: // экран загрузки
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                Renderer.setFont(1);
                Renderer.drawText("Загрузка...", 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                // индикатор загрузки
                g.setColor(0xff0000);
                // The bar grows to 186 pixels at 54 loaded items; 27 items give 186 × 27 × 100 /
                // 54 / 100 = 93 pixels.
                g.fillRect(27, 220, 186 * loadedCount * 100 / 54 / 100, 24);
                g.drawRect(24, 217, 192-1, 32-3);
                break;

            case 18: // конец игры
                if(animFrame == 0)
                    break;

                g.fillRect(0, 0, 240, 320);
                Renderer.setFont(1);
                // Same layout as the intro screen, with a shorter text.
                Renderer.setViewport(24, uiImages[10].getHeight() + 32, 192, 320 - (uiImages[10].getHeight() + 64));
                Renderer.drawWrapped("Примите наши поздравления!"+
                                     "Вы уничтожили принцессу Альфу и всех ее слуг. "+
                                     "Благодаря вам и трем прекрасным девушкам больше никто не сможет "+
                                     "отнять у людей прекрасную музыку!", -scrollOffset, 0, false);
                
                g.drawImage(uiImages[10], 120, (240 - uiImages[10].getWidth()) / 2,
                            Graphics.TOP | Graphics.HCENTER);
                break;
                
            case 20: // выбор оружия/диска
                // Draws nothing while slotsChanged is set, that is, until run() has rebuilt the
                // slot list.
                if(PlayerUnit.slotsChanged)
                    break;

                drawMap();
                Renderer.setFont(1);
                Renderer.drawText("#", 10, 320, Graphics.BOTTOM | Graphics.HCENTER);
                Renderer.drawText("#", 230, 320, Graphics.BOTTOM | Graphics.HCENTER);
                drawInterface();
                PlayerUnit.drawWeaponHud();
                break;
            }
        }
        catch(Exception e)
        {
            System.out.println("Paint: " + e);
        }
    }

    /**
     * Advances tile animations by one frame and paints the tile layer at the camera position; on
     * an exception the stack is printed and the frame has no map.
     */
    private static final void drawMap()
    {
        try
        {
            // анимация тайлов
            animTick++;
            if(tileAnimations != null)
            {
                for (int i = 0; i < tileAnimations.length; i++)
                {
                    // Sequence i drives slot −(i + 1), matching the negative cell values loadMap()
                    // stores; a 4-frame sequence shows frame animTick mod 4.
                    tileMap.setSlot(-i - 1, tileAnimations[i][animTick % tileAnimations[i].length]);
                }
            }

            // The map scrolls opposite to the camera, in pixels: cameraX 4800 draws the map 48
            // pixels to the left.
            tileMap.scrollX = -cameraX / 100;
            tileMap.scrollY = -cameraY / 100;
            tileMap.paint(graphics);
        }
        catch(Exception e)
        {
            System.out.println("drawMap::Exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a level from two streams, .tlm0 for tiles and animations and .tlm1 with one object
     * code per cell; file names are group (level − 1) / 4 + 1 and map (level − 1) % 4 + 1, so
     * level 6 reads map2_2.
     */
    private void loadMap(int level)
    {
        DataInputStream is = null;

        switch (level)
        {
        case 1:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map1_1.tlm0"));
            break;
        case 2:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map1_2.tlm0"));
            break;
        case 3:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map1_3.tlm0"));
            break;
        case 4:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map1_4.tlm0"));
            break;
        case 5:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map2_1.tlm0"));
            break;
        case 6:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map2_2.tlm0"));
            break;
        case 7:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map2_3.tlm0"));
            break;
        case 8:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map2_4.tlm0"));
            break;
        case 9:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map3_1.tlm0"));
            break;
        case 10:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map3_2.tlm0"));
            break;
        case 11:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map3_3.tlm0"));
            break;
        case 12:
            is = new DataInputStream(this.getClass().getResourceAsStream("/res/map3_4.tlm0"));
            break;
        }

        // A level outside 1–12 leaves is null, and the first read fails into the catch below.
        try
        {
            // пропускаем первый байт заголовка
            is.readByte();
            // After the skipped byte the header holds unsigned bytes: tile width and height in
            // pixels, columns, rows, then tileRows, the largest plain cell value.
            int animLength, xx = 0;

            // setting the width and height, columns and rows of the map
            tileWidth = is.readByte() & 0xff;
            tileHeight = is.readByte() & 0xff;
            mapCols = is.readByte() & 0xff;
            mapRows = is.readByte() & 0xff;
            int tileRows = is.readByte() & 0xff;

            // Загрузка изображения тайлов
            if(reloadMap)
            {
                reloadMap = false;
                
                // The old tileset is dropped and collected before the new one is decoded, so the
                // old one can be reclaimed first.
                mapImage = null;
                System.gc();
                
                switch (level)
                {
                case 1:
                case 2:
                case 3:
                case 4:
                    ResourceLoader.open("/res/nokia_240x320/map1.pak", (byte) 89, this.getClass());
                    break;
                
                case 5:
                case 6:
                case 7:
                case 8:
                    ResourceLoader.open("/res/nokia_240x320/map2.pak", (byte) 89, this.getClass());
                    break;
                    
                case 9:
                case 10:
                case 11:
                case 12:
                    ResourceLoader.open("/res/nokia_240x320/map3.pak", (byte) 89, this.getClass());
                    break;
                }

                // The tileset is the first entry of its pack.
                dataBuffer = ResourceLoader.readNext();
                ResourceLoader.close();
                
                System.gc();
                // Repaints keep the loading screen current around the slow decode.
                repaint();
                serviceRepaints();
                mapImage = Image.createImage(dataBuffer, 0, dataBuffer.length);
                dataBuffer = null;
                
                System.gc();

                repaint();
                serviceRepaints();
            }
            tileMap = new TileMap( mapCols, mapRows, mapImage, tileWidth, tileHeight );
            
            // Анимация блоков
            animLength = is.readByte() & 0xff;
            tileAnimations = null;
            // A count byte, then for each animation a signed length byte followed by that many
            // frame bytes.
            if(animLength > 0)
            {
                // One slot per animation, for the negative cell values.
                tileMap.resizeSlots(animLength);
                tileAnimations = new int[animLength][];
                for (int an = 0; an < animLength; an++)
                {
                    tileAnimations[an] = new int[is.readByte()];

                    // кадры анимации тайла
                    for (int ix = 0; ix < tileAnimations[an].length; ix++)
                    {
                        tileAnimations[an][ix] = is.readByte();
                    }
                }
            }

            // загрузка значений блоков карты
            for (int y = 0; y < mapRows; y++)
            {
                for (int x = 0; x < mapCols; x++)
                {
                    try
                    {
                        int t;

                        // A byte above tileRows becomes a negative slot number: with tileRows 20,
                        // byte 21 gives −1, which drawMap() fills from tileAnimations[0]; other
                        // bytes are stored as read.
                        if((t = is.readByte()) > tileRows)
                        {
                            t = tileRows - t;   
                        }
                        tileMap.setCell(x, y, (byte)t);
                    }
                    catch (Exception e)
                    {
                        System.out.println("++++::" + e);
                    }
                }
            }
            is.close();

            is = null;

            // Системные параметры игрового мира
            World.setSize(tileWidth * 100, tileHeight * 100);
            Bullet.clearAll();

            switch (level)
            {
            case 1:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map1_1.tlm1"));
                break;
            case 2:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map1_2.tlm1"));
                break;
            case 3:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map1_3.tlm1"));
                break;
            case 4:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map1_4.tlm1"));
                break;
            case 5:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map2_1.tlm1"));
                break;
            case 6:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map2_2.tlm1"));
                break;
            case 7:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map2_3.tlm1"));
                break;
            case 8:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map2_4.tlm1"));
                break;
            case 9:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map3_1.tlm1"));
                break;
            case 10:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map3_2.tlm1"));
                break;
            case 11:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map3_3.tlm1"));
                break;
            case 12:
                is = new DataInputStream(this.getClass().getResourceAsStream("/res/map3_4.tlm1"));
                break;
            }

            // пропускаем заголовок из 7 байт
            for (int i = 0; i < 7; i++)
                is.readByte();

            // расстановка объектов по карте
            for (int y = 0; y < mapRows; y++)
                for (int x = 0; x < mapCols; x++)
                {
                    // Each cell maps to world hundredths, raised 2 pixels: with 16-pixel tiles,
                    // cell (3, 5) gives (4800, 7800).
                    int cx = x * tileWidth * 100;
                    int cy = y * tileHeight * 100 - 200;

                    byte map_frame;
                    switch (map_frame = is.readByte())
                    {
                    case 1: // стартовая позиция игрока
                        // centerCamera() and nextLevel() use PlayerUnit.instance right after
                        // loading, so every map needs a code 1.
                        new PlayerUnit(cx, cy);
                        break;

                    case 2: // противники
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    { 
                        // The map code is passed on as the enemy type.
                        new Enemy( cx, cy, map_frame );
                    } break;
    
                    case 6: // противник, смещенный на 200 вниз
                    {
                        new Enemy( cx, cy + 200, map_frame );
                    } break;

                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    // Codes 15–27 and 29 are pickups placed at the unraised cell top; codes 0, 28
                    // and 30 and up place nothing.
                    case 29:
                        // бонусы
                        World.add(new Pickup(cx, cy + 200, map_frame));
                        break;
                    }
                }

            // карта для столкновений в игровом мире
            World.tiles = tileMap.cells;
            // World shares the tile map's cells array and gets tile sizes in hundredths, the same
            // unit as positions.
            World.tileWidth = tileWidth * 100;
            World.tileHeight = tileHeight * 100;
            is.close();
            
            is = null;
            System.gc();
        }
        catch (Exception e)
        {
             System.out.println("Load map::Error read map: " + e);
        }      
        // Counts the map as one loaded item even if reading failed.
        loadedCount++;
    }

    /**
     * Only sets input flags; run() acts on them on its next tick. Number keys are tested before
     * game actions, so 2, 4, 5, 6 and 8 set the direction and fire flags directly, with 2, 5 and 8
     * also setting their alt flags; other keys go through getGameAction().
     */
    public final void keyPressed(int key)
    {
        // numpad key init
        if(key == -6)
        {
            // Codes −6 and −7 are the two soft keys; they set the same flags as star and hash, so
            // both pairs open the same screens.
            anyKeyDown = true;
            starKey = true; // show game_menu
            return;
        }
        else if(key == -7)
        {
            anyKeyDown = true;
            hashKey = true; // show weapon/disk selection
            return;
        }
        else if(key == '*')
        {
            anyKeyDown = true;
            starKey = true; // show game_menu
            return;
        }
        else if(key == '#')
        {
            anyKeyDown = true;
            hashKey = true; // show weapon/disk selection
            return;
        }
        else if(key == '0')
        {
            anyKeyDown = true;
            zeroKey = true;
            return;
        }
        else if(key == '1')
        {
            // Keys 1, 3, 7 and 9 only mark a key as down, which is enough to activate the menu,
            // skip logos or leave the ending.
            anyKeyDown = true;
            return;
        }

        else if(key == '2')
        {
            anyKeyDown = true;
            altUp = true;
            up = true;
            return;
        }
        else if(key == '3')
        {
            anyKeyDown = true;
            return;
        }
        else if(key == '4')
        {
            anyKeyDown = true;
            left = true;
            return;
        }
        else if(key == '5')
        {
            anyKeyDown = true;
            altFire = true;
            fire = true;
            return;
        }
        else if(key == '6')
        {
            anyKeyDown = true;
            right = true;
            return;
        }
        else if(key == '7')
        {
            anyKeyDown = true;
            return;
        }
        else if(key == '8')
        {
            anyKeyDown = true;
            altDown = true;
            down = true;
            return;
        }
        else if(key == '9')
        {
            anyKeyDown = true;
            return;
        }

        // DOWN ends with break instead of return, which acts the same because nothing follows the
        // switch.
        switch (getGameAction(key))
        {
        case UP:
            up = true;
            anyKeyDown = true;
            return;

        case LEFT:
            left = true;
            anyKeyDown = true;
            return;

        case RIGHT:
            right = true;
            anyKeyDown = true;
            return;

        case DOWN:
            down = true;
            anyKeyDown = true;
            break;

        case FIRE:
            fire = true;
            anyKeyDown = true;
            return;
        }
    }

    /**
     * Mirrors keyPressed. Any release clears anyKeyDown, even while another key is still held.
     */
    public final void keyReleased(int key)
    {
        // numpad key
        if(key == -6)
        {
            anyKeyDown = false;
            starKey = false;
            return;
        }
        else if(key == -7)
        {
            anyKeyDown = false;
            hashKey = false;
            return;
        }
        else if(key == '*')
        {
            anyKeyDown = false;
            starKey = false;
            return;
        }
        else if(key == '#')
        {
            anyKeyDown = false;
            hashKey = false;
            return;
        }
        else if(key == '0')
        {
            anyKeyDown = false;
            zeroKey = false;
            return;
        }
        else if(key == '1')
        {
            anyKeyDown = false;
            return;
        }

        else if(key == '2')
        {
            anyKeyDown = false;
            altUp = false;
            up = false;
            return;
        }
        else if(key == '3')
        {
            anyKeyDown = false;
            return;
        }
        else if(key == '4')
        {
            anyKeyDown = false;
            left = false;
            return;
        }
        else if(key == '5')
        {
            anyKeyDown = false;
            altFire = false;
            fire = false;
            return;
        }
        else if(key == '6')
        {
            anyKeyDown = false;
            right = false;
            return;
        }
        else if(key == '7')
        {
            anyKeyDown = false;
            return;
        }
        else if(key == '8')
        {
            anyKeyDown = false;
            altDown = false;
            down = false;
            return;
        }
        else if(key == '9')
        {
            anyKeyDown = false;
            return;
        }

        switch (getGameAction(key))
        {
        case UP:
            up = false;
            anyKeyDown = false;
            return;

        case LEFT:
            left = false;
            anyKeyDown = false;
            return;

        case RIGHT:
            right = false;
            anyKeyDown = false;
            return;

        case DOWN:
            down = false;
            anyKeyDown = false;
            break;

        case FIRE:
            fire = false;
            anyKeyDown = false;
            return;
        }
    }

    /**
     * Drops every input flag so a press used by one state cannot act again in the next; a held key
     * sets its flag again only on a new press.
     */
    private static void clearKeys()
    {
        left = false;
        right = false;
        up = false;
        starKey = false;
        hashKey = false;
        down = false;
        fire = false;
        zeroKey = false;

        altUp = false;
        altFire = false;
        altDown = false;

        anyKeyDown = false;
    }

    /**
     * Resets level and ammo, loads every game asset, builds level 1 and saves it, so starting a
     * new game replaces any earlier save.
     */
    private void newGame()
    {
        // helper method to create new game.
        level = 1;
        loadedCount = 0;
        
        // A new game starts with 2 of weapon 0 and none of the others.
        PlayerUnit.ammo[0] = 2;
        for(int i = 1; i < PlayerUnit.ammo.length; i++)
            PlayerUnit.ammo[i] = 0;

        loadAssets(6);              // enemy images
        loadAssets(12);             // bonus images
        loadAssets(7);              // hero images
        // Forces the tileset to load for the first map.
        reloadMap = true;
        loadMap(level);
        loadAssets(10);             // effects images
        loadAssets(11);             // interface images
        // Runs after loading and zeroes animFrame, the tick counter, effects and loadedCount;
        // level is already 1.
        resetLevel();
        centerCamera();
        
        // Writes records 1–6 in order, which adds them as 1 to 6 on a first save.
        saveProgress();
    }
    
    /**
     * resetLevel() must run first, because it sets level to 1 before record 1 supplies the saved
     * level; loadProgress() runs last and restores ammo and counters after the map has placed the
     * player.
     */
    private void continueGame()
    {
        // helper method to continue saved game.
        loadFromSave = false;
        resetLevel();
        
        level = readRecordInt("GFIDev_Reflex_save", 1);
        loadAssets(6);              // enemy images
        loadAssets(12);             // bonus images
        loadAssets(7);              // hero images
        reloadMap = true;
        loadMap(level);
        loadAssets(10);             // effects images
        loadAssets(11);             // interface images
        centerCamera();
        loadProgress();
    }

    /**
     * Moves one level on: after level 12 it switches to the ending without saving, otherwise it
     * saves the new level with current stats, frees the old level and loads the next map,
     * reloading the tileset at levels 5 and 9.
     */
    private void nextLevel()
    {
            sound.stopTrack(sound.trackIndex);
            musicTrack++;
            if(musicTrack > 3)
                musicTrack = 0;
            
            level++;
            if(level > 12)
            {
                nextState = 18;
                animFrame = 0;
                Actor.globalTick = 0;
                return;
            }
            else
                saveProgress();
            
            tileMap = null;
            PlayerUnit.instance = null;
            boss = null;
            System.gc();
            
            if(level == 1 || level == 5 || level == 9) 
                reloadMap = true;
            
            // The bar starts at 53 of 54, since only the map is left to load; loadMap() brings it
            // to 54.
            loadedCount = 53;
            loadMap(level);
            centerCamera();
            
            animFrame = 0;
            Actor.globalTick = 0;
            effectCount = 0;
            // Resets the player that loadMap() just created.
            PlayerUnit.instance.reset();
    }
    
    /**
     * Zeroes per-level counters and sets level to 1; callers needing another level set it
     * afterwards.
     */
    private void resetLevel()
    {
        animFrame = 0;
        Actor.globalTick = 0;
        level = 1;
        loadedCount = 0;
        effectCount = 0;
    }

    /**
     * Puts the camera on the player's facing-right target at once and clamps it to the map like
     * state 2 does; needs PlayerUnit.instance and the map size.
     */
    private static void centerCamera()
    {
        cameraX = (PlayerUnit.instance.posX + PlayerUnit.instance.lookAhead) - 8000;
        cameraY = PlayerUnit.instance.posY - 16000;
        
        if(cameraX < 0)
        {
            cameraX = 0;
        }
        else if((cameraX + 24000) > (mapCols * tileWidth * 100))
        {
            cameraX = (mapCols * tileWidth * 100) - 24000;
        }
        if(cameraY < 0)
        {
            cameraY = 0;
        }
        else if((cameraY + 32000) > (mapRows * tileHeight * 100))
        {
            cameraY = (mapRows * tileHeight * 100) - 32000; 
        }    
    }
    
    /**
     * Loads one asset group from its pack; each pack is read in a fixed order, so reads must
     * follow its layout entry by entry. A failure is printed and the rest of that group is
     * skipped.
     */
    private void loadAssets(int assetIndex)
    {
        int len;
        switch (assetIndex)
        {

        case 1: // logo screen
            try
            {
                ResourceLoader.open("/res/logo.pak", (byte) 89, this.getClass());
                for (int i = 0; i < logoImages.length; i++)
                {
                    dataBuffer = ResourceLoader.readNext();
                    logoImages[i] = Image.createImage(dataBuffer, 0, dataBuffer.length);
                }
                ResourceLoader.close();
            }
            catch (Exception e)
            {
                System.out.println("loading logo images: " + e);
            }
            break;

        case 3: // menu screen
            try
            {
                ResourceLoader.open("/res/nokia_240x320/menu.pak", (byte) 89, this.getClass());
                // Every entry is read even when its image is kept, so later entries stay aligned
                // with their slots.
                for (int i = 0; i < menuImages.length; i++)
                {
                    dataBuffer = ResourceLoader.readNext();
                    if( menuImages[i] == null )
                    {
                        menuImages[i] = Image.createImage(dataBuffer, 0, dataBuffer.length);
                    }
                }
                ResourceLoader.close();
            }
            catch (Exception e)
            {
                System.out.println("loading menu images: " + e);
            }
            break;

        case 6: // enemy images
            try
            {
                ResourceLoader.open("/res/nokia_240x320/enemy.pak", (byte) 89, this.getClass());
                // Per enemy type the pack holds three entries for the animation, one per frame,
                // then the same for the hit frames; each type adds one to the bar.
                for (int i = 0; i < Enemy.animations.length; i++)
                {
                    len = Enemy.animationLengths[i];
                    Enemy.animations[i] = new Animation(ResourceLoader.readNext(),
                                                        ResourceLoader.readNext(),
                                                        ResourceLoader.readNext(),
                                                        len,                          // frames count
                                                        true);
                    // frames creating
                    for (int y = 0; y < len; y++)
                    {
                        Enemy.animations[i].addFrame(ResourceLoader.readNext());
                    }

                    Enemy.animations[i].hitFrames = new Animation(ResourceLoader.readNext(),
                                                        ResourceLoader.readNext(),
                                                        ResourceLoader.readNext(),
                                                        len,                          // frames count
                                                        true);
                    // frames creating
                    for (int y = 0; y < len; y++)
                    {
                        Enemy.animations[i].hitFrames.addFrame(ResourceLoader.readNext());
                    }

                    loadedCount++; // # of loaded assets to display on the progress bar
                    
                    repaint();
                    serviceRepaints();
                }
                ResourceLoader.close();
            }
            catch (Exception e)
            {
                System.out.println("loading enemy images: " + e);
            }
            break;

        case 7: // hero images
            try
            {
                ResourceLoader.open("/res/nokia_240x320/hero.pak", (byte) 89, this.getClass());
                
                int i = 0;
                // Both the normal and hit animations of the hero have 12 frames.
                len = 12;
                PlayerUnit.heroAnimation = new Animation(ResourceLoader.readNext(), ResourceLoader.readNext(),
                                                       ResourceLoader.readNext(), len, false);

                for (i = 0; i < len; i++)
                {
                    PlayerUnit.heroAnimation.addFrame(ResourceLoader.readNext());
                }

                PlayerUnit.heroAnimation.hitFrames = new Animation(ResourceLoader.readNext(), ResourceLoader.readNext(),
                                                                 ResourceLoader.readNext(), len, false);

                for (i = 0; i < len; i++)
                {
                    PlayerUnit.heroAnimation.hitFrames.addFrame(ResourceLoader.readNext());
                }

                loadedCount++; // # of loaded assets to display on the progress bar
                
                repaint();
                serviceRepaints();
                
                ResourceLoader.close();
            }
            catch (Exception e)
            {
                System.out.println("loading hero images: " + e);
            }
            break;

        case 8: // sounds
            try
            {
                ResourceLoader.open("/res/sound.pak", (byte) 89, this.getClass());
                // Four sounds into slots 0–3; afterwards each gets loop count −1 and volume 70.
                for (int i = 0; i < 4; i++)
                {
                    dataBuffer = ResourceLoader.readNext();

                    sound.loadSound(
                            i,
                            dataBuffer
                            );
                }
                ResourceLoader.close();
                
                for (int i = 0; i <= 3; i++)
                {
                    sound.setLoops(i, -1);
                    sound.setVolume(i, 70);
                }
            }
            catch (Exception e)
            {
                System.out.println("loading sounds: " + e);
            }
            break;

        case 10: // effects images
            try
            {
                ResourceLoader.open("/res/nokia_240x320/effects.pak", (byte) 89, this.getClass());
                int i = 0;
                // The effects animation has 9 frames.
                len = 9;
                effects = new Animation(ResourceLoader.readNext(),
                                        ResourceLoader.readNext(),
                                        ResourceLoader.readNext(),
                                        len,                          // frames count
                                        true);
                // frames creating
                for (i = 0; i < len; i++)
                {
                    effects.addFrame(ResourceLoader.readNext());
                }


                ResourceLoader.close();
                loadedCount++;
                repaint();
                serviceRepaints();
            }
            catch (Exception e)
            {
                System.out.println("loading effects images: " + e);
            }
            break;

        case 11: // interface images
            try
            {
                ResourceLoader.open("/res/nokia_240x320/interface.pak", (byte) 89, this.getClass());
                // 13 images, one bar step each.
                for (int i = 0; i < uiImages.length; i++)
                {
                    dataBuffer = ResourceLoader.readNext();
                    uiImages[i] = Image.createImage(dataBuffer, 0, dataBuffer.length);
                    loadedCount++; // # of loaded assets to display on the progress bar

                    repaint();
                    serviceRepaints();
                }
                ResourceLoader.close();
            }
            catch (Exception e)
            {
                System.out.println("loading interface images: " + e);
            }
            break;

        case 12: // bonus images
            try
            {
                ResourceLoader.open("/res/nokia_240x320/bonus.pak", (byte) 89, this.getClass());
                for (int i = 0; i < Pickup.images.length; i++)
                {
                    dataBuffer = ResourceLoader.readNext();
                    Pickup.images[i] = Image.createImage(dataBuffer, 0, dataBuffer.length);
                    loadedCount++; // # of loaded assets to display on the progress bar

                    repaint();
                    serviceRepaints();
                }
                ResourceLoader.close();
            }
            catch (Exception e)
            {
                System.out.println("loading bonus images: " + e);
            }
            break;
        }
    }

    /**
     * Frees the world and level images and sets loadMode 2; callers then set state 1 to rebuild
     * the main menu.
     */
    private void returnToMenu()
    {
        // очистка игрового мира
        World.clear();
        unloadImages();
        loadMode = 2;   
        clearKeys();
    }
    
    /**
     * Nulls every level asset and the player so the next level or menu starts empty; menu and logo
     * images are not touched.
     */
    private void unloadImages()
    {
        for (int i = 0; i < uiImages.length; i++)
            uiImages[i] = null;

        for( int i = 0; i < Pickup.images.length; i++ )
            Pickup.images[i] = null;
        
        for (int i = 0; i < Enemy.animations.length; i++)
            Enemy.animations[i] = null;

        boss = null;
        tileMap = null;
        mapImage = null;
        dataBuffer = null;
        effects = null;
        PlayerUnit.heroAnimation = null;
        PlayerUnit.instance = null;
        
        System.gc();
        clearKeys();
    }

    /**
     * A filled rectangle with a two-colour double outline; the outline reaches one pixel past the
     * right and bottom of the filled area.
     */
    private static void drawPanel(int x, int y, int width, int height)
    {
        graphics.setColor(0x950101);
        graphics.fillRect(x, y, width, height);

        graphics.setColor(0xafb3ff);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + 2, y + height - 2, x + width - 2, y + height - 2);
        graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 2);

        graphics.setColor(0x000567);
        graphics.drawLine(x + 2, y + 2, x + width - 3, y+2);
        graphics.drawLine(x + 2, y + 2, x + 2, y + height -3);
        graphics.drawLine(x + 1, y + height, x + width, y + height);
        graphics.drawLine(x + width, y + 1, x + width, y + height);
    }

    /**
     * Up to three nested one-pixel rectangles, outermost first; a negative colour skips that ring.
     * For left 70 and width 100 the rings span 69–170, 70–169 and 71–168.
     */
    private static void drawBorders(int outerColor, int secondColor, int innerColor,
                                    int left, int top, int width, int height)
    {
        if(outerColor >= 0)
        {
            graphics.setColor(outerColor);
            graphics.drawRect(left - 1,top - 1,width + 1,height + 1);
        }

        if(secondColor >= 0)
        {
            graphics.setColor(secondColor);
            graphics.drawRect(left, top, width - 1, height - 1);
        }

        if(innerColor >= 0)
        {
            graphics.setColor(innerColor);
            graphics.drawRect(left + 1,top + 1,width - 3,height - 3);
        }
    }
    
    /* игровой интерфейс */ 
    private static final void drawInterface()
    {
        // Draws the HUD over the play field; needs uiImages and Pickup.images loaded,
        // PlayerUnit.instance set and, on boss levels, boss.
        try
        {
            graphics.drawImage(uiImages[1], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(uiImages[2], 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(uiImages[0], uiImages[1].getWidth(), 320, Graphics.BOTTOM | Graphics.LEFT);
            
            graphics.drawImage(uiImages[3], 240, 0, Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(uiImages[12], 240, uiImages[3].getHeight(), Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(uiImages[11], 0, uiImages[3].getHeight(), Graphics.LEFT | Graphics.TOP);

            graphics.setColor(0x000000);
            // на каждом четвертом уровне показываем здоровье босса
            if(level % 4 == 0)
            {
                // On levels 4, 8 and 12 a black block hides the lost part of the 36 px boss bar.
                // At half of bossMaxHealth the block starts at x = 22 and is 19 px wide. boss must
                // be set and bossMaxHealth must be nonzero on these levels.
                graphics.drawImage(uiImages[4], 0, 0, Graphics.LEFT | Graphics.TOP);
                graphics.fillRect(4 + 36*boss.health / bossMaxHealth, 0, 1+36*(bossMaxHealth - boss.health) / bossMaxHealth, 12);
            }

            // Negative health is stored back as 0 first. A black block then covers the lost part
            // of the 97-pixel bar: at health 50 it starts 48 pixels into the bar and is 49 wide;
            // at 100 it covers one pixel.
            if( PlayerUnit.instance.health < 0 )
            {
                PlayerUnit.instance.health = 0;
            }
            // 97 - длина полосы здоровья

            graphics.fillRect((240-uiImages[2].getWidth()) - 97 - 3 + 97 * PlayerUnit.instance.health / 100, 
                              320 - uiImages[0].getHeight()+7, 1 + 97*(100 - PlayerUnit.instance.health) / 100, 14);

            // Portrait for each group of four levels: uiImages[5] for 1–4, [6] for 5–8 and [7] for
            // 9–12.
            graphics.drawImage(uiImages[5 + ((level - 1) / 4)], 8, 314, Graphics.BOTTOM | Graphics.LEFT); 

            // display ingame statistics
            Renderer.setFont(1);
            Renderer.drawText("" + PlayerUnit.resourceCounts[1], 174, 12, Graphics.VCENTER | Graphics.HCENTER);
            Renderer.drawText("" + PlayerUnit.resourceCounts[2], 218, 12, Graphics.VCENTER | Graphics.HCENTER);
          
            // Pickup image 15 shows while resourceCounts[0] is positive.
            if(PlayerUnit.resourceCounts[0] > 0)
            {
                graphics.drawImage(Pickup.images[15], 129, 14, Graphics.VCENTER | Graphics.HCENTER);
            }
            
            // For the first 32 ticks of a level two pictures slide apart, up and down, inside the
            // 45×46 portrait box; at tick 31 each has moved 44 pixels.
            if(animFrame < 32)
            {
                graphics.setClip(8, 268, 45, 46);
                graphics.drawImage(uiImages[8], 8, 268 - (2*animFrame*46/64), 0);
                graphics.drawImage(uiImages[9], 8, 314 + (2*animFrame*46/64), Graphics.BOTTOM | Graphics.LEFT);
                graphics.setClip(0, 0, 240, 320);
            }

            // текущее оружие и его количество
            if(PlayerUnit.ammo[PlayerUnit.selectedWeapon] > 0)
            {
                // Icons for weapons 0–8; anchor 3 is HCENTER | VCENTER, centring the icon on (215,
                // 295).
                switch (PlayerUnit.selectedWeapon)
                {
                case 0: graphics.drawImage(Pickup.images[17], 215, 295, 3); break;
                case 1: graphics.drawImage(Pickup.images[2], 215, 295, 3); break;
                case 2: graphics.drawImage(Pickup.images[16], 215, 295, 3); break;
                case 3: graphics.drawImage(Pickup.images[25], 215, 295, 3); break;
                case 4: graphics.drawImage(Pickup.images[23], 215, 295, 3); break;
                case 5: graphics.drawImage(Pickup.images[26], 215, 295, 3); break;
                case 6: graphics.drawImage(Pickup.images[27], 215, 295, 3); break;
                case 7: graphics.drawImage(Pickup.images[22], 215, 295, 3); break;
                case 8: graphics.drawImage(Pickup.images[3], 215, 295, 3); break;
                }
                Renderer.drawText("" + PlayerUnit.ammo[PlayerUnit.selectedWeapon], 230, 310, Graphics.BOTTOM|Graphics.RIGHT);
            }
        }
        catch(Exception e)
        {
            System.out.println("drawInterface::Exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Plays each queued effect once and removes finished ones; called from paint() after map and
     * actors so effects draw over them. Frame timing uses animFrame, so effects advance with game
     * ticks.
     */
    private static final void updateEffects()
    {
        if(effects == null)
            return;

        int temp, i;
        for (int t1 = 0; t1 < effectCount; t1++)
        {
            // Row 6 counts down on each call: time 1 shows on the first call, time 3 on the third.
            if( (temp = (--effectData[6][t1])) > 0 )
                continue;

            i = 0;
            // −1 in row 2 marks an effect not shown yet; its first frame end is set from the
            // current tick.
            if( effectData[2][t1] == -1 )
            {   // первый показ эффекта
                effectData[2][t1] = animFrame; //time

                // определение времени завершения кадра
                effectData[3][t1] = effectData[2][t1] +
                    effects.frameTable[effectData[0][t1]][(effectData[1][t1]<<1)+1];
            }
            else
            {
                effectData[2][t1] = animFrame; //Time;
                if(effectData[2][t1] >= effectData[3][t1])
                {
                    // количество кадров эффекта
                    temp = effects.frameTable[effectData[0][t1]].length >> 1;

                    // frameTable rows hold two values per frame, the second being its duration in
                    // ticks, so half the row length is the frame count.
                    if(effects.direction == 1)
                    {   // next frame
                        effectData[1][t1]++;
                            if(effectData[1][t1] >= temp)
                            i = 1;
                    }
                    else if(effects.direction == -1)
                    {   // went back
                        effectData[1][t1]--;
                            if(effectData[1][t1] < 0)
                            i = 1;
                    }

                    // A finished effect is overwritten in every row by the last one and t1 steps
                    // back, so the moved effect is still processed in this pass.
                    if(i != 0)
                        {   // удаляем завершившийся эффект
                        for(int t2 = 0; t2 < effectData.length; t2++)
                            effectData[t2][t1] = effectData[t2][effectCount-1];

                            effectCount--;
                            t1--;
                            continue;
                    }

                    // определение времени завершения кадра
                    effectData[3][t1] = effectData[2][t1] +
                        effects.frameTable[effectData[0][t1]][(effectData[1][t1]<<1)+1];
                }
            }
            
            // рисуем текущий кадр эффекта
            effects.drawFrame( (effectData[4][t1] / 100) - (cameraX / 100),
                               (effectData[5][t1] / 100) - (cameraY / 100),
                               effectData[0][t1], -1,
                               effectData[1][t1],3);
        }
    }

    /**
     * Queues an effect: id picks the frameTable row, x and y are world hundredths and time is the
     * countdown before it shows. The check keeps one column free, so at most 49 of the 50 are
     * used; further calls are dropped with a message.
     */
    public static final void addEffect(int id, int x, int y, int time)
    {
        try
        {
            if(effectCount + 1 >= effectData[0].length)
            {
                System.out.println("addEffect::array is full");
                return;
            }

            effectData[0][effectCount] = id;
            effectData[4][effectCount] = x;
            effectData[5][effectCount] = y;
            effectData[6][effectCount] = time;
            effectData[1][effectCount] = 0;
            effectData[2][effectCount] = -1;

            effectCount++;
        }
        catch(Exception e)
        {
            System.out.println("addEffect::" + e);
        }
    }

    /**
     * Moves menuY toward the selected row and stops exactly on it; the speed is 6 × (menuSelection
     * − prevSelection), not slideDir, so a wrap from item 0 to 5 moves 30 pixels per tick and
     * covers 150 pixels of 30-pixel rows in 5 ticks.
     */
    private static final void updateSlide()
    {
        if(slideDir == 0)
        {
            return;
        }

        slideSpeed = 6 * (menuSelection - prevSelection);
        menuY += slideSpeed;
        if(slideSpeed > 0)
        {
            if(menuY >= 160 + ((menuSelection - 3) * menuImages[2].getHeight()))
            {
                menuY = 160 + ((menuSelection - 3) * menuImages[2].getHeight());
                slideDir = 0;
            }
        }
        else
        {
            if(menuY <= 160 + ((menuSelection - 3) * menuImages[2].getHeight()))
            {
                menuY = 160 + ((menuSelection - 3) * menuImages[2].getHeight());
                slideDir = 0;
            }
        }
    }
    
    /**
     * Returns 0 to h − 1: the remainder keeps the sign of nextInt() and abs makes it non-negative;
     * h must not be 0.
     */
    public static final int randomInt(int h)
    {
      return Math.abs(random.nextInt() % h);
    }
    
    /**
     * True only for positive values, so 0 counts as false; about half of all results.
     */
    public static final boolean randomBoolean()
    {
      if(random.nextInt() > 0)
          return true;
      return false;
    }
    
    /**
     * Integer square root of |n| by Newton's method. Values above 65536 are divided by 4 per step
     * and the root doubled per step, so low bits are lost; for n = 100 the guesses are 50, 26, 14
     * and 10.
     */
    public static final int isqrt(int n) 
    {
        // метод Ньютона
        
        if(n < 0)
            n = -n;
        
        int st=0, v = n;
        while (v > 65536)
        {
            st++;
            v = v >> 2;
        }

        int answ = 1;
        while (true)
        {
            answ = (answ + v/answ) >> 1;
            // Stops once the square is at most one above v, so the result can exceed the floor
            // root: for 3 it returns 2.
            if ((answ * answ - v) <= 1)
                break;
        }
        return answ << st;
    }
    
    /**
     * Record layout: 1 level, 2 resourceCounts[2], 3–5 ammo[0] to ammo[2], 6 resourceCounts[0];
     * written in id order so a new store gets them added as 1 to 6.
     */
    private static void saveProgress()
    {
        writeRecordInt(level, "GFIDev_Reflex_save", 1);
    
        writeRecordInt(PlayerUnit.resourceCounts[2], "GFIDev_Reflex_save", 2);

        writeRecordInt(PlayerUnit.ammo[0], "GFIDev_Reflex_save", 3);
        writeRecordInt(PlayerUnit.ammo[1], "GFIDev_Reflex_save", 4);
        writeRecordInt(PlayerUnit.ammo[2], "GFIDev_Reflex_save", 5);
        writeRecordInt(PlayerUnit.resourceCounts[0], "GFIDev_Reflex_save", 6);
    }
    
    /**
     * Mirrors saveProgress(); a record that cannot be read leaves −1 in its field.
     */
    private static void loadProgress()
    {
        try
        {
            level = readRecordInt("GFIDev_Reflex_save", 1);
            PlayerUnit.resourceCounts[2] = readRecordInt("GFIDev_Reflex_save", 2);

            PlayerUnit.ammo[0] = readRecordInt("GFIDev_Reflex_save", 3);
            PlayerUnit.ammo[1] = readRecordInt("GFIDev_Reflex_save", 4);
            PlayerUnit.ammo[2] = readRecordInt("GFIDev_Reflex_save", 5);
            PlayerUnit.resourceCounts[0] = readRecordInt("GFIDev_Reflex_save", 6);
        }
        catch(Exception e)
        {
            System.out.println("Error load game: "+e);
        }
    }
    
  /**
   * Stores one int as a 4-byte big-endian record: overwrites record id when the store already has
   * that many records, otherwise appends, which lands on id only when ids are written in order.
   * Returns data unchanged; errors are printed.
   */
  private static int writeRecordInt(int data, String name, int id)
  {
      RecordStore recordStore = null;
      try
      {
          recordStore = RecordStore.openRecordStore(name, true);
          ByteArrayOutputStream bais = null;
          DataOutputStream dos = null;
          bais = new ByteArrayOutputStream();
          dos = new DataOutputStream(bais);
          dos.writeInt(data);
          byte[] record = bais.toByteArray();
          if(recordStore.getNumRecords() < id)
          {
              recordStore.addRecord(record, 0, record.length);
          }
          else
          {
              recordStore.setRecord(id, record, 0, record.length);
          }
          recordStore.closeRecordStore();
      }
      catch(Exception error)
      {
          System.out.println("Error write to RMS: " + error);
      }

      return data;
  }
    
  /**
   * Opens the store, creating it if needed, and returns the int in record id, or −1 when the store
   * is empty or anything fails; a stored −1 reads the same.
   */
  private static int readRecordInt(String name, int id)
  {
      RecordStore recordStore = null;
      int result = -1;
      try
      {
          recordStore = RecordStore.openRecordStore(name, true);
          if(recordStore.getNumRecords() == 0)
          {
              recordStore.closeRecordStore();
              return -1;
          }

          ByteArrayInputStream bais = null;
          DataInputStream dis = null;
          byte[] record = recordStore.getRecord(id);

          bais = new ByteArrayInputStream(record);
          dis = new DataInputStream(bais);
          result = dis.readInt();

          recordStore.closeRecordStore();
      }
      catch(Exception error)
      {
          System.out.println("Error read in RMS: " + error);
      }

      return result;
  }
    
    /**
     * Reads one font's four entries from the open pack: image, character list, glyph rectangles
     * and widths. rects[0] is the entry count, followed by 5 bytes per entry: a glyph index and
     * four unsigned rectangle values copied to offsets[index × 4] onward; with 3 entries they sit
     * at bytes 1–5, 6–10 and 11–15. Glyph indices must be below the count.
     */
    private void loadFont( int id )
    {
        // изображение шрифта, символы, прямоугольники символов и ширины
        byte[] data = ResourceLoader.readNext();
        Image img = Image.createImage(data, 0, data.length);
        byte[] letters = ResourceLoader.readNext();
        byte[] rects = ResourceLoader.readNext();
        int cnt = (rects[0] & 0xff);

        short[] offsets = new short[cnt * 4];
        // каждая запись из 5 байт: номер символа и четыре значения прямоугольника
        int charIndex = 0;
        for(int i = 0; i < 5*cnt; i+= 5)
        {
            charIndex = (0xff & rects[i+1]);

            for(int j = 0; j < 4; j++)
                offsets[charIndex*4 + j] = (short) (0xff & rects[i + 2 + j]);
        }

        byte[] widths = ResourceLoader.readNext();
        
        Renderer.loadFont(letters, offsets, widths, img, id);
    }

}
