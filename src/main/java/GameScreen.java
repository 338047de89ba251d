import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements Runnable {
    long lastFrameTime;
    public static final short PLAYER_ALIAS = -100;
    private static final int BAR_HP = 0;
    private static final int BAR_ENERGY = 1;
    private static final int BAR_BOSS = 2;
    private static final int LOAD_INIT = 0;
    private static final int LOAD_SPRITES = 4;
    private static final int LOAD_SPRITE_IMAGES = 5;
    private static final int LOAD_MENUS = 6;
    private static final int LOAD_EFFECTS = 7;
    private static final int LOAD_LEVEL = 13;
    private static final int TABLE_DAMAGE = 1;
    private static final int TABLE_PRIMARY = 2;
    private static final int TABLE_SECONDARY = 3;
    private static final int TABLE_SCRIPT = 4;
    private static final int TABLE_STATS = 5;
    private static final int TABLE_ACTOR = 6;
    private static final int TABLE_EXTRA = 13;
    private static final int FACE_NONE = 0;
    private static final int FACE_LEFT = 1;
    private static final int FACE_RIGHT = 2;
    private static final int FACE_BOTH = 3;
    private static final int LABEL_ON = 0;
    private static final int LABEL_OFF = 1;
    private static final int LABEL_YES = 2;
    private static final int LABEL_NO = 3;
    private static final int LABEL_BACK = 4;
    private static final int LABEL_MENU = 5;
    private static final int LABEL_MORE = 6;
    private static final int LABEL_OK = 7;
    private static final int LABEL_EXIT_PROMPT = 8;
    private static final int LABEL_NEXT = 9;
    static final int OP_SET_STATE = 0;
    static final int OP_SUSPEND = 1;
    static final int OP_END = 2;
    static final int OP_CUTSCENE = 3;
    static final int OP_DELAY = 5;
    static final int OP_DIALOG = 9;
    static final int OP_MOVE = 11;
    static final int OP_WAIT_CAMERA = 13;
    static final int OP_ACTIVATE = 15;
    static final int OP_SET_ACTION = 16;
    static final int OP_NEXT_LEVEL = 17;
    static final int OP_SPAWN = 18;
    static final int OP_CALL = 19;
    static final int OP_CHECK_REGION = 21;
    static final int OP_CAMERA_TARGET = 22;
    static final int OP_CHECK_ENEMIES = 23;
    static final int OP_SET_TARGET = 24;
    static final int OP_REFILL_ENERGY = 25;
    static final int OP_CHECK_RANK = 26;
    static final int OP_SET_HP = 27;
    static final int OP_SET_ROUTE = 28;
    static final int OP_CAMERA_SETUP = 29;
    static final int OP_BACKDROP_SPEED = 30;
    static final int OP_SET_FLAGS = 31;
    public int weaponIcon;
    public int energyWarnLevel;
    public int maxEnergy;
    public int flashPeriod;
    public int energy;
    public int energyPending;
    public int bossVisible;
    public int bossFaceFrame;
    public int level;
    public TileMap map;
    public Sprite digitSprite;
    public byte fontHeal = 1;
    public byte fontDamage = 2;
    public byte fontLevel = 3;
    public byte fontScore = 4;
    public char damagePrefix = '\0';
    public char damageSuffix = '\u0001';
    public char extraChar = '\u0002';
    public char healPrefix = '\u0003';
    public char healSuffix = '\u0004';
    public char dateSeparator = '\u0005';
    public char timeSeparator = '\u0006';
    public Actor[] actors;
    public Sprite[] sprites;
    public byte[] spriteStates;
    public String[] messages;
    public short playerIndex;
    public byte savedWeapon = -1;
    public short cameraTarget;
    public int lastHitCount;
    public int hitCount;
    public int visibleEnemies;
    public int enemyCount;
    public byte[][] effectData;
    public byte[][] fontData;
    public Sprite[] effectSprites;
    public long frameDelay;
    public Sprite qteSprite;
    public int qteProgress;
    public int qteTimer;
    public int qteDuration;
    public int qteTarget;
    public int qteCount;
    public int qteX;
    public int qteY;
    public int[] qteKeys;
    public int qteResultY;
    public int qteBarX;
    public int qteBarY;
    public int qteBarWidth;
    public int qteSpacing;
    public int qteSpeed;
    public Script script;
    public byte[][] scriptData;
    public int savedLevel;
    public boolean dialogActive;
    public int dialogAnim;
    public int dialogSpeaker;
    public boolean cutscene;
    public int comboCount;
    public String resourcePath = "/L";
    private Image barImage;
    private int weaponX;
    private int weaponY;
    private int energyShown;
    private int energySteps;
    private char[] scoreChars = {'0'};
    private long saveTime;
    private int highScore = 0;
    private int highScoreLevel = 0;
    private long highScoreTime = 0L;
    private char[] dateChars;
    private char[] timeChars;
    private int[] pickups;
    private int comboPoints;
    private int comboTimer;
    private int comboSlide;
    private int itemAnim;
    private int comboAnimHold;
    private int comboAnimFresh;
    private int bossFrame9;
    private int bossFrame10;
    private int bossFrame11;
    private int bossFrame12;
    private int hpBarFrame;
    private int bossBarFrame;
    private int comboBgFrame;
    private int comboDuration;
    private int pickupDuration;
    private int pickupSlots;
    private int scoreX;
    private int scoreY;
    private int[] comboSlideX;
    private int comboY;
    private int pickupX;
    private int pickupY;
    private int pickupSpacing;
    private short[][] uiLayout;
    private int continueChoice = 0;
    private TileMap backdrop;
    private int backdropSpeedX;
    private int backdropSpeedY;
    private Sprite uiSprite;
    private int helpX;
    private int helpY;
    private short helpWidth;
    private short helpHeight;
    private String[] infoTexts;
    private String[] mainMenuItems;
    private String[] pauseMenuItems;
    private String[] promptTexts;
    private String[] softKeyLabels;
    private String[] continueTexts;
    private String[] recordTexts;
    private TextBox helpText = new TextBox(20);
    private TextBox dialogText = new TextBox(5);
    private int[][] menuTargets;
    private Sprite menuSprite;
    private long splashStart;
    private int resourceIndex;
    private int loadStage;
    private int transitionWidth;
    private int promptY;
    private short pauseMenuStyle;
    private short mainMenuCount;
    private short mainMenuSpacing;
    private int mainMenuIndex;
    private int mainMenuY;
    private int mainMenuX;
    private short mainMenuId;
    private short settingsCount;
    private short settingsSpacing;
    private int settingsIndex;
    private int settingsY;
    private int settingsX;
    private short settingsMenuId;
    private short pauseMenuCount;
    private short pauseMenuSpacing;
    private int pauseMenuIndex;
    private int pauseMenuY;
    private int pauseMenuX;
    private short pauseMenuId;
    private int continueX;
    private int continueY;
    private int recordX;
    private int recordY;
    private Image backgroundImage;
    int loadStep;
    boolean loading;
    private int loadProgress;
    private int loadTotal;
    private int loadBarScale;
    private int frameCount;
    private int visibleCount;
    private int[] visibleActors;
    private int[] sortKeys;
    private short[] drawOrder;
    private Actor[] backgroundActors;
    private int backgroundCount;
    private Actor[] backdropActors;
    private int backdropCount;
    private int actorCount;
    private byte[][] levelTables;
    private byte[][] extraTables;
    private int tableRow = 0;
    private int damageTable;
    private int secondaryTable;
    private int primaryTable;
    private int actorTable;
    private int statsTable;
    private Sprite qteResultSprite;
    private String[] dialogLines;
    private Vector aliases = new Vector();
    private int dialogHeight;
    private int dialogY;
    public static int guard8 = 52166;
    public static int guard9 = 19676;
    public static int guard10 = 31831;
    public static int guard11 = 31640;
    public static int guard12 = 16960;
    public static int guard13 = 10473;

    public GameScreen() {
        setState(0);
    }

    public Actor spawnActor(int id, int x, int y, int z, int type, int action, int group, int parent) {
        if (guard8 != Guard.values[8]) {
            return null;
        }
        short slot = allocateSlot();
        if (slot < 0) {
            return null;
        }
        Actor actor = new Actor(id, x, y, z, type, action, group);
        actor.index = slot;
        actor.parentIndex = (short) parent;
        if (parent >= 0) {
            actors[parent].childCount++;
        }
        actors[slot] = actor;
        return actor;
    }

    public void addCombo() {
        if (guard13 != Guard.values[13]) {
            return;
        }
        comboPoints += 100;
        if (comboTimer >= comboDuration) {
            comboCount = 0;
        }
        comboTimer = 0;
    }

    public int getEnergyState() {
        if (guard13 != Guard.values[13]) {
            return 0;
        }
        if (energy < maxEnergy) {
            if (energy <= energyWarnLevel && actors[playerIndex].hp + energy <= 75) {
                return -1;
            }
            return 0;
        }
        if (actors[playerIndex].hp < actors[playerIndex].maxHp >> 1) {
            return 2;
        }
        return 1;
    }

    public int hitTargets(Actor attacker, int typeMask) {
        if (guard11 != Guard.values[11]) {
            return 0;
        }
        if (BaseCanvas.state != 256) {
            return 0;
        }
        int sides = FACE_NONE;
        int hits = 0;
        for (int n = 0; n < visibleCount; n++) {
            Actor target;
            int hitResult;
            if (((target = actors[visibleActors[n]]).type & typeMask) != 0 && attacker != target
                    && (hitResult = attacker.checkHit(target)) >= 0) {
                if (attacker.index == playerIndex && sides < FACE_BOTH && target.type == Actor.ENEMY) {
                    sides |= hitResult >= 2 ? FACE_RIGHT : FACE_LEFT;
                }
                if (target.onHit(hitResult, attacker) || attacker == actors[playerIndex]) {
                    hits++;
                }
            }
        }
        // enemies hit on only one side: turn the player towards them
        if (sides > FACE_NONE && sides < FACE_BOTH && attacker.turn(sides == FACE_LEFT)) {
            attacker.actionTimer = 0;
        }
        return hits;
    }

    public void drawGauge(int x, int y, int value, int max, int color) {
        if (guard10 != Guard.values[10]) {
            return;
        }
        int unit = 30;
        int base = 200;
        int filled = scale(unit, value, base);
        int total = scale(unit, max, base);
        int left = x - (total >> 1);
        if (left < 0) {
            left = 0;
        }
        if (left > BaseCanvas.screenWidth - total) {
            left = BaseCanvas.screenWidth - total;
        }
        BaseCanvas.graphics.setClip(left, y, total + 1, 3);
        if (filled > 0) {
            BaseCanvas.graphics.setColor(7566195);
            BaseCanvas.graphics.fillRect(left, y + 1, total, 2);
            BaseCanvas.graphics.setColor(color);
            BaseCanvas.graphics.fillRect(left + 1, y, filled, 2);
        } else {
            BaseCanvas.graphics.setColor((frameCount & 1) > 0 ? -1 : 7566195);
            BaseCanvas.graphics.fillRect(left, y, total + 1, 3);
        }
    }

    public void drawDigits(int x, int y, char[] digits, int fontIndex, int spacing, int anchor) {
        if (guard11 != Guard.values[11]) {
            return;
        }
        int remaining = digits.length;
        if ((anchor & Graphics.BOTTOM) > 0) {
            anchor -= Graphics.BOTTOM - Graphics.TOP;
            y -= fontData[fontIndex][2];
        }
        int step = spacing + fontData[fontIndex][1];
        int frameOffset = fontData[fontIndex][0] - 48;
        int drawX;
        switch (anchor) {
            case Graphics.TOP | Graphics.HCENTER:
                drawX = x + ((remaining * step >> 1) - step);
                break;
            case Graphics.TOP | Graphics.LEFT:
                drawX = x + (remaining * step - step);
                break;
            case Graphics.TOP | Graphics.RIGHT:
                drawX = x - step;
                break;
            default:
                return;
        }
        // digits are drawn from the last one backwards
        while (remaining-- > 0) {
            digitSprite.draw(drawX, y, digits[remaining] + frameOffset, false, true);
            drawX -= step;
        }
    }

    public void drawOutlinedString(String text, int x, int y, int color, int outlineColor, int anchor) {
        if (guard13 != Guard.values[13]) {
            return;
        }
        BaseCanvas.resetClip();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= BaseCanvas.font.getHeight() >> 1;
            anchor -= Graphics.VCENTER;
            anchor += Graphics.TOP;
        }
        BaseCanvas.graphics.setFont(BaseCanvas.font);
        BaseCanvas.graphics.setColor(outlineColor);
        BaseCanvas.graphics.drawString(text, x - 1, y, anchor);
        BaseCanvas.graphics.drawString(text, x, y - 1, anchor);
        BaseCanvas.graphics.drawString(text, x + 1, y, anchor);
        BaseCanvas.graphics.drawString(text, x, y + 1, anchor);
        BaseCanvas.graphics.setColor(color);
        BaseCanvas.graphics.drawString(text, x, y, anchor);
    }

    public void drawShadedString(String text, int x, int y, int color, int lowerColor, int outlineColor, int anchor) {
        if (guard12 != Guard.values[12]) {
            return;
        }
        int height = BaseCanvas.font.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
            anchor -= Graphics.VCENTER;
            anchor += Graphics.TOP;
        }
        drawOutlinedString(text, x, y, color, outlineColor, anchor);
        if (height <= 6) {
            return;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            BaseCanvas.graphics.clipRect(0, y - height + 3, BaseCanvas.screenWidth, height - 6);
        } else {
            BaseCanvas.graphics.clipRect(0, y + 3, BaseCanvas.screenWidth, height - 6);
        }
        BaseCanvas.graphics.setColor(lowerColor);
        BaseCanvas.graphics.drawString(text, x, y, anchor);
    }

    public byte[] getScriptTable(int id) {
        if (guard9 != Guard.values[9]) {
            return null;
        }
        int index = findTable(TABLE_SCRIPT, id);
        if (index > 0 && index < levelTables.length) {
            return levelTables[index];
        }
        return null;
    }

    public int getWeaponKind(int weapon) {
        if (guard12 != Guard.values[12]) {
            return 0;
        }
        if (actorTable > 0 && actorTable < levelTables.length) {
            byte[] table = extraTables[actorTable];
            int stride = 5;
            for (int pos = table.length - 3; pos > 0; pos -= stride) {
                if (1 << table[pos] == weapon) {
                    return table[pos - 1];
                }
            }
            return 0;
        }
        return 0;
    }

    public byte[] getStats(int id) {
        if (guard8 != Guard.values[8]) {
            return null;
        }
        byte[] stats = {127, 127, 127};
        if (statsTable > 0 && statsTable < levelTables.length) {
            byte[] table = levelTables[statsTable];
            int stride = 5;
            int pos = table.length - stride + 1;
            while (pos > 0) {
                if (table[pos] != id) {
                    pos -= stride;
                    continue;
                }
                int n = stats.length;
                while (--n >= 0) {
                    stats[n] = table[pos + n + 1];
                }
                break;
            }
            return stats;
        }
        return stats;
    }

    public Actor findCollision(Actor actor, int typeMask) {
        if (guard12 != Guard.values[12]) {
            return null;
        }
        for (int n = 0; n < visibleCount; n++) {
            Actor other;
            if ((other = actors[visibleActors[n]]) != null && (other.type & typeMask) != 0 && actor != other
                    && actor.collides(other)) {
                return other;
            }
        }
        return null;
    }

    public int getPrimaryValue(int key) {
        if (guard9 != Guard.values[9]) {
            return 0;
        }
        if (primaryTable > 0 && primaryTable < levelTables.length) {
            byte[] table = levelTables[primaryTable];
            int stride = 3;
            for (int pos = table.length - stride + 1; pos > 0; pos -= stride) {
                if (table[pos] == key) {
                    return table[pos + 1];
                }
            }
            return 0;
        }
        return 0;
    }

    public int getSecondaryValue(int key) {
        if (guard9 != Guard.values[9]) {
            return 0;
        }
        if (secondaryTable > 0 && secondaryTable < levelTables.length) {
            byte[] table = levelTables[secondaryTable];
            int stride = 3;
            for (int pos = table.length - stride + 1; pos > 0; pos -= stride) {
                if (table[pos] == key) {
                    return table[pos + 1];
                }
            }
            return 0;
        }
        return 0;
    }

    public int findTouch(Actor actor, int typeMask) {
        if (guard11 != Guard.values[11]) {
            return 0;
        }
        int result = 0;
        Actor other;
        for (int n = 0; n < visibleCount && ((other = actors[visibleActors[n]]) == null || other.index == actor.index
                || (other.type & typeMask) == 0 || !other.active
                || (other.actionTimer | other.invincibleTimer) != 0 || (result = actor.touch(other)) == 0); n++) {}
        return result;
    }

    public byte[] getExtraTable(int id) {
        if (guard11 != Guard.values[11]) {
            return null;
        }
        int index = findTable(TABLE_EXTRA, id);
        if (index > 0 && index < extraTables.length) {
            return extraTables[index];
        }
        return null;
    }

    public int getDamage(int kind, int weapon) {
        if (guard8 != Guard.values[8]) {
            return 0;
        }
        if (damageTable > 0 && damageTable < levelTables.length) {
            byte[] table = levelTables[damageTable];
            int stride = 5;
            for (int pos = table.length - stride + 1; pos > 0; pos -= stride) {
                if (table[pos] == kind && 1 << table[pos + 1] == weapon) {
                    return 100 * table[pos + 2] + table[pos + 3];
                }
            }
            return 0;
        }
        return 0;
    }

    public void applyActorTable(Actor actor) {
        if (guard10 != Guard.values[10]) {
            return;
        }
        if (actorTable > 0 && actorTable < levelTables.length) {
            byte[] table = extraTables[actorTable];
            int stride = 5;
            for (int pos = table.length - stride + 1; pos > 0; pos -= stride) {
                if (table[pos] == actor.rank) {
                    actor.element = 1 << table[pos + 1];
                    actor.maxHp = table[pos + 2] * 100 + table[pos + 3];
                    break;
                }
            }
            return;
        }
    }

    public short allocateSlot() {
        if (guard8 != Guard.values[8]) {
            return 0;
        }
        short slot;
        for (slot = 1; slot < actorCount; slot++) {
            if (actors[slot] == null) {
                return slot;
            }
        }
        if (actorCount == actors.length) {
            return -1;
        }
        actorCount++;
        return slot;
    }

    public void run() {
        if (guard9 != Guard.values[9]) {
            return;
        }
        try {
            lastFrameTime = System.currentTimeMillis();
            while (!BaseCanvas.stopped) {
                if (!super.frozen) {
                    long elapsed;
                    if ((elapsed = System.currentTimeMillis() - lastFrameTime) < frameDelay) {
                        Thread.sleep((frameDelay - elapsed << 2) / 5L);
                    }
                    lastFrameTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                }
            }
        } catch (Exception e) {}
        if (BaseCanvas.exiting) {
            Sound.stop(-1);
            TMIDlet.instance.destroyApp(true);
        }
    }

    public void runScript() {
        if (guard12 != Guard.values[12]) {
            return;
        }
        if (dialogActive) {
            return;
        }
        if (script.status != 0) {
            return;
        }
        while (true) {
            if (script.status == -1) {
                endScript();
                return;
            }
            script.position++;
            switch (script.readByte()) {
                case OP_SET_STATE:
                    setActorState();
                    continue;
                case OP_SUSPEND:
                    script.suspend();
                    return;
                case OP_END:
                    endScript();
                    return;
                case OP_CUTSCENE:
                    cutscene = 0 < script.readByte();
                    continue;
                case OP_DELAY:
                    {
                        script.delay(1);
                        return;
                    }
                case OP_DIALOG:
                    showDialog(resolveAlias(script.readByte()), dialogLines[script.readByte()]);
                    return;
                case OP_MOVE:
                    moveActor();
                    continue;
                case OP_WAIT_CAMERA:
                    if (map.targetX != map.offsetX) {
                        script.skip(1);
                    }
                    return;
                case OP_ACTIVATE:
                    setAliasActive(script.readByte(), script.readByte() == 0);
                    continue;
                case OP_SET_ACTION:
                    getActor(script.readByte()).setAction(script.readByte());
                    continue;
                case OP_NEXT_LEVEL:
                    nextLevel();
                    return;
                case OP_SPAWN:
                    spawnFromScript(script, getActor(script.readByte()));
                    continue;
                case OP_CALL:
                    {
                        byte id = script.readByte();
                        Actor actor = getActor(id);
                        actor.script.call(new StringBuffer().append(" \u7ee7\uff1a\u4e3b\u811a\u672c\u8bed\u53e5")
                                .append(script.position).append("; \u5bf9\u8c61").append(id).append("; xmlIdx=")
                                .append(actor.spriteId).append("; \u573a\u666f\u7d22\u5f15=").append(actor.index)
                                .append("; \u5bf9\u8c61\u8bed\u53e5").toString());
                        script.readByte();
                        continue;
                    }
                case OP_CHECK_REGION:
                    if (!checkRegion()) {
                        return;
                    }
                    continue;
                case OP_CAMERA_TARGET:
                    if ((cameraTarget = script.readByte()) < 0) {
                        cameraTarget = resolveAlias(cameraTarget);
                        map.follow(false, actors[cameraTarget]);
                    }
                    continue;
                case OP_CHECK_ENEMIES:
                    if (enemyCount > script.readByte()) {
                        script.skip(2);
                    }
                    return;
                case OP_SET_TARGET:
                    {
                        byte id = script.readByte();
                        byte target = script.readByte();
                        getActor(id).targetIndex = target;
                        continue;
                    }
                case OP_REFILL_ENERGY:
                    resetEnergy(true);
                    continue;
                case OP_CHECK_RANK:
                    {
                        byte id = script.readByte();
                        byte rank = script.readByte();
                        if (getActor(id).rank != rank) {
                            script.skip(3);
                        }
                        return;
                    }
                case OP_SET_HP:
                    {
                        byte id = script.readByte();
                        int hp = script.readByte() & 0xff;
                        Actor actor = getActor(id);
                        if (actor != null) {
                            actor.hp = hp;
                            if (actor.maxHp < hp) {
                                actor.maxHp = hp;
                            }
                        }
                        continue;
                    }
                case OP_SET_ROUTE:
                    {
                        byte id = script.readByte();
                        byte route = script.readByte();
                        getActor(id).route = route <= 0 ? null : levelTables[route];
                        continue;
                    }
                case OP_CAMERA_SETUP:
                    {
                        int first = script.readWord();
                        int second = script.readWord();
                        map.setup(-second, -first, map.topOffset - map.marginY, map.tileSize);
                        continue;
                    }
                case OP_BACKDROP_SPEED:
                    backdropSpeedX = script.readByte();
                    backdropSpeedY = script.readByte();
                    continue;
                case OP_SET_FLAGS:
                    setActorFlags();
                    continue;
                default:
                    continue;
            }
        }
    }

    public void spawnFromScript(Script source, Actor owner) {
        if (guard13 != Guard.values[13]) {
            return;
        }
        byte id = source.readByte();
        int x = (owner != null ? owner.x : 0) + (source.readByte() << 8);
        int y = (owner != null ? owner.y : 0) + (source.readByte() << 8);
        int z = (owner != null ? owner.z : 0) + (source.readByte() << 8);
        short parent = owner != null ? owner.index : -1;
        Actor spawned = spawnActor(id, x, y, z, 1 << source.readByte(), source.readByte(), 1 << source.readByte(), parent);
        spawned.setState(source.readByte());
        short alias = source.readByte();
        if (alias < 0) {
            addAlias(alias, spawned.index);
        } else if (alias > 0) {
            spawned.tag = (byte) alias;
        }
    }

    public boolean checkRegion() {
        if (guard9 != Guard.values[9]) {
            return false;
        }
        Actor actor = getActor(script.readByte());
        switch (actor.type) {
            case Actor.PLAYER:
            case Actor.BOSS:
            case Actor.ENEMY:
                if ((actor.flags & 0x1c60f0) != 0) {
                    script.skip(2);
                    return false;
                }
                break;
            default:
                break;
        }
        byte inside = 1;
        int column = script.readByte() & 0xff;
        int row = script.readByte() & 0xff;
        int tolerance = script.readByte() & 0xff;
        int tile = map.tileSize;
        if (column > 0) {
            int actorX = actor.x >> 8;
            int areaX = column * tile;
            if (actorX + actor.bounds[0] > areaX + tile + tolerance || actorX + actor.bounds[2] < areaX - tolerance) {
                inside--;
            }
        }
        byte matched = (byte) (inside + 1);
        if (row > 0 && matched == 2) {
            int actorY = actor.y >> 8;
            int areaY = row * tile + map.topOffset;
            if (actorY + actor.bounds[1] > areaY + tile + tolerance || actorY + actor.bounds[3] < areaY - tolerance) {
                matched--;
            }
        }
        if (matched != 2) {
            script.skip(5);
            return false;
        }
        return true;
    }

    public short removeAlias(short key, int column) {
        if (guard13 != Guard.values[13]) {
            return 0;
        }
        int n = aliases.size();
        while (--n >= 0) {
            short[] entry = (short[]) aliases.elementAt(n);
            if (entry[column] == key) {
                aliases.removeElementAt(n);
                return entry[1];
            }
        }
        return -1;
    }

    public void setAliasActive(short alias, boolean active) {
        if (guard12 != Guard.values[12]) {
            return;
        }
        short index = removeAlias(alias, 0);
        if (index >= 0 && actors[index] != null) {
            actors[index].active = active;
        }
    }

    public void showDialog(short speaker, String text) {
        if (guard9 != Guard.values[9]) {
            return;
        }
        this.dialogSpeaker = speaker;
        dialogActive = true;
        dialogText.setText(text, BaseCanvas.screenWidth, BaseCanvas.screenHeight, BaseCanvas.font);
        dialogHeight = (BaseCanvas.font.getHeight() + 1) * dialogText.lineCount + 4;
    }

    public void endScript() {
        if (guard9 != Guard.values[9]) {
            return;
        }
        script.finish();
    }

    public Actor getActor(short id) {
        if (guard8 != Guard.values[8]) {
            return null;
        }
        if (id < 0) {
            id = resolveAlias(id);
        }
        return id < 0 ? null : actors[id];
    }

    public short resolveAlias(short alias) {
        if (guard12 != Guard.values[12]) {
            return 0;
        }
        if (alias == PLAYER_ALIAS) {
            return playerIndex;
        }
        int n = aliases.size();
        while (--n >= 0) {
            short[] entry = (short[]) aliases.elementAt(n);
            if (entry[0] == alias) {
                return entry[1];
            }
        }
        return -1;
    }

    public void moveActor() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        Actor actor = getActor(script.readByte());
        byte axes = script.readByte();
        if ((axes & 1) > 0) {
            actor.x = (script.readByte() & 0xff) * map.tileSize << 8;
        }
        if ((axes & 2) > 0) {
            actor.y = (script.readByte() & 0xff) * map.tileSize + map.topOffset << 8;
        }
    }

    public void setActorState() {
        if (guard12 != Guard.values[12]) {
            return;
        }
        Actor actor = getActor(script.readByte());
        if (actor == null) {
            script.readByte();
        } else {
            actor.setState(script.readByte());
        }
    }

    public void nextLevel() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        if (map.isScrolling()) {
            return;
        }
        save();
        setState(16384);
    }

    public void addAlias(short alias, short index) {
        if (guard9 != Guard.values[9]) {
            return;
        }
        aliases.addElement(new short[]{alias, index});
    }

    public void setState(int newState) {
        if (guard9 != Guard.values[9]) {
            return;
        }
        frameCount = 0;
        switch (newState) {
            case 0:
                startLoading(LOAD_INIT);
                break;
            case 1:
                return;
            case 4:
                return;
            case 8:
            case 32:
                helpText.setText(infoTexts[newState == 8 ? 0 : 1], helpWidth, helpHeight, BaseCanvas.font);
                break;
            case 16:
            case 4194304:
            case 33554432:
                BaseCanvas.soundOn = !BaseCanvas.soundOn;
                if (!BaseCanvas.soundOn) {
                    Sound.stop(-1);
                }
                return;
            case 128:
                unloadLevel();
                loadMenuBackground();
                break;
            case 1048576:
                if (loadSave()) {
                    break;
                }
                newState = 16384;
                // no saved game: fall through and start loading
            case 16384:
                resetLoading();
                if (savedLevel <= 0) {
                    setState(128);
                    return;
                }
                level = savedLevel;
                break;
            case 32768:
                resetLoading();
                return;
            case 65536:
                transitionWidth = -1;
                break;
            case 131072:
                try {
                    TMIDlet.instance.platformRequest(infoTexts[2]);
                    BaseCanvas.stopped = true;
                    BaseCanvas.exiting = true;
                } catch (ConnectionNotFoundException e) {}
                return;
            case 524288:
                if (highScore > 0) {
                    formatTime(highScoreTime);
                }
                break;
            default:
                break;
        }
        clearKeys();
        BaseCanvas.previousState = BaseCanvas.state;
        BaseCanvas.state = newState;
    }

    public void startPressEvent() {
        if (guard8 != Guard.values[8]) {
            return;
        }
        Actor.pressEventActive = true;
        short[] layout = uiLayout[4];
        int pos = 0;
        qteDuration = layout[pos++];
        qteCount = layout[pos++];
        qteX = BaseCanvas.centerX + layout[pos++];
        qteY = BaseCanvas.centerY + layout[pos++];
        qteBarX = BaseCanvas.centerX + layout[pos++];
        qteBarY = BaseCanvas.centerY + layout[pos++];
        qteBarWidth = layout[pos++];
        qteResultY = BaseCanvas.centerY + layout[pos++];
        qteSpeed = layout[pos++] << 8;
        qteTarget = qteTimer = qteDuration >> 1;
        qteProgress = 0;
        qteKeys = new int[]{5};
    }

    public void startSequenceEvent() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        Actor.sequenceEventActive = true;
        short[] layout = uiLayout[5];
        int pos = 0;
        qteDuration = layout[pos++];
        qteCount = layout[pos++];
        qteX = BaseCanvas.centerX + layout[pos++];
        qteY = BaseCanvas.centerY + layout[pos++];
        qteBarX = BaseCanvas.centerX + layout[pos++];
        qteBarY = BaseCanvas.centerY + layout[pos++];
        qteBarWidth = layout[pos++];
        qteResultY = BaseCanvas.centerY + layout[pos++];
        qteSpeed = layout[pos++] << 8;
        short gap = layout[pos++];
        qteSpacing = layout[pos++] + gap;
        qteX -= qteSpacing * qteCount - gap >> 1;
        qteTimer = 0;
        qteTarget = qteDuration >> 1;
        qteProgress = 0;
        qteKeys = new int[qteCount];
        int filled = 0;
        // only the key codes 2, 4, 5, 6 and 8 are used
        do {
            qteKeys[filled] = (BaseCanvas.random.nextInt() & 7) + 1;
            switch (qteKeys[filled]) {
                case 2:
                case 4:
                case 5:
                case 6:
                case 8:
                    filled++;
                    break;
                default:
                    break;
            }
        } while (filled < qteCount);
    }

    public void shortenSequenceEvent() {
        if (guard9 != Guard.values[9]) {
            return;
        }
        uiLayout[5][0] -= uiLayout[5][uiLayout[5].length - 1];
    }

    public void showLevelIntro() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        showDialog((short) -1, new StringBuffer().append(infoTexts[3]).append(level * 10000).toString());
    }

    public void updateHealthBar(Actor actor) {
        if (guard9 != Guard.values[9]) {
            return;
        }
        if (actor.maxHp == 0) {
            return;
        }
        int barIndex = actor.type == Actor.PLAYER ? BAR_HP : BAR_BOSS;
        short[] bar = uiLayout[barIndex];
        int hp = actor.hp;
        int maxHp = actor.maxHp;
        short fullWidth = bar[5];
        int width;
        if (hp <= 0) {
            width = 0;
        } else if (hp >= maxHp) {
            width = fullWidth;
        } else {
            width = fullWidth * hp / maxHp;
            if (width == 0) {
                width = 1;
            }
        }
        bar[2] = (short) width;
        layoutBar(barIndex);
        if (barIndex == BAR_BOSS) {
            switch (actor.spriteId) {
                case 9:
                    bossFaceFrame = bossFrame9;
                    if (hp <= maxHp / 5 && hp > 0) {
                        actor.blinkTimer = 0;
                        bossFaceFrame++;
                    }
                    break;
                case 10:
                    bossFaceFrame = bossFrame10;
                    break;
                case 11:
                    bossFaceFrame = bossFrame11;
                    break;
                case 12:
                    bossFaceFrame = bossFrame12;
                    if (hp <= maxHp * 4 / 5 && hp > 0) {
                        actor.blinkTimer = 0;
                        bossFaceFrame++;
                    }
                    break;
                default:
                    bossFaceFrame = -1;
                    break;
            }
        }
    }

    public void addPickup(int icon, int value) {
        if (guard10 != Guard.values[10]) {
            return;
        }
        if ((icon | value) > 0) {
            // each entry holds icon, value and remaining time
            for (int slot = 2; slot < pickupSlots; slot += 3) {
                if (this.pickups[slot] == 0) {
                    pickups[slot] = pickupDuration;
                    pickups[slot - 1] = value;
                    pickups[slot - 2] = icon;
                    break;
                }
            }
        }
        addScore(value);
    }

    public void resetEnergy(boolean full) {
        if (guard13 != Guard.values[13]) {
            return;
        }
        energyPending = 0;
        energySteps = 0;
        energyShown = energy = full ? maxEnergy : 0;
        uiLayout[BAR_ENERGY][2] = full ? uiLayout[BAR_ENERGY][5] : 0;
        layoutBar(BAR_ENERGY);
    }

    public void changeEnergy(int amount, int energySteps) {
        if (guard8 != Guard.values[8]) {
            return;
        }
        energy += amount;
        if (energy < 0) {
            energy = 0;
        } else if (energy > maxEnergy) {
            energy = maxEnergy;
        }
        energyPending += amount;
        this.energySteps = energySteps;
    }

    public void releaseChild(short index) {
        if (guard12 != Guard.values[12]) {
            return;
        }
        if (actors[index] != null) {
            actors[index].childCount--;
        }
    }

    private void unloadLevel() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        if (map != null) {
            map.release();
            map.clear();
            map.layers = null;
            map = null;
        }
        if (backdrop != null) {
            backdrop.release();
            backdrop.clear();
            backdrop.layers = null;
            backdrop = null;
        }
        if (actors != null) {
            int n = actors.length;
            while (--n >= 0) {
                if (actors[n] != null) {
                    actors[n].dispose();
                    actors[n] = null;
                }
            }
            actors = null;
            actorCount = 0;
            visibleActors = null;
            sortKeys = null;
            drawOrder = null;
            levelTables = null;
            scriptData = null;
            script.load(null);
            dialogLines = null;
            Actor.selected = null;
        }
        if (backgroundActors != null) {
            int n = backgroundActors.length;
            while (--n >= 0) {
                if (backgroundActors[n] != null) {
                    backgroundActors[n].dispose();
                    backgroundActors[n] = null;
                }
            }
            backgroundCount = 0;
        }
        if (backdropActors != null) {
            int n = backdropActors.length;
            while (--n >= 0) {
                if (backdropActors[n] != null) {
                    backdropActors[n].dispose();
                    backdropActors[n] = null;
                }
            }
            backdropCount = 0;
        }
        if (uiSprite != null) {
            uiSprite.setImage(null);
            uiSprite = null;
            barImage = null;
            uiLayout = null;
        }
    }

    private void drawBackgroundActors() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        for (int n = 0; n < backgroundCount; n++) {
            if (backgroundActors[n].isVisible(map.offsetX)) {
                backgroundActors[n].draw(map.offsetX, map.offsetY);
            }
        }
    }

    private void drawDialog() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        if (dialogActive) {
            BaseCanvas.resetClip();
            switch (dialogAnim) {
                case 0:
                case 2:
                    BaseCanvas.graphics.setColor(8947848);
                    BaseCanvas.graphics.fillRect(0, dialogY + dialogHeight / 2, BaseCanvas.screenWidth, 1);
                    dialogAnim++;
                    break;
                case 1:
                case 3:
                    BaseCanvas.graphics.setColor(-1);
                    BaseCanvas.graphics.fillRect(0, dialogY + dialogHeight / 2, BaseCanvas.screenWidth, 1);
                    dialogAnim++;
                    break;
                case 4:
                    BaseCanvas.graphics.setColor(-1);
                    BaseCanvas.graphics.fillRect(0, dialogY + dialogHeight / 4, BaseCanvas.screenWidth, dialogHeight / 2);
                    dialogAnim++;
                    break;
                case 5:
                    BaseCanvas.graphics.setColor(8947848);
                    BaseCanvas.graphics.fillRect(0, dialogY - 1, BaseCanvas.screenWidth, 1);
                    BaseCanvas.graphics.fillRect(0, dialogY + dialogHeight, BaseCanvas.screenWidth, 1);
                    BaseCanvas.graphics.setColor(-1);
                    BaseCanvas.graphics.fillRect(0, dialogY, BaseCanvas.screenWidth, dialogHeight);
                    if (dialogSpeaker >= 0) {
                        BaseCanvas.graphics.setColor(16379313);
                        BaseCanvas.graphics.fillRect(0, dialogY, BaseCanvas.screenWidth, BaseCanvas.font.getHeight() + 1);
                        BaseCanvas.graphics.setColor(-1);
                        // pointer from the dialog box to the speaker
                        int startX = dialogSpeaker == playerIndex ? 3 : BaseCanvas.screenWidth - 7;
                        int startY = dialogY + dialogHeight;
                        Actor speaker = actors[dialogSpeaker];
                        int endX = (speaker.x >> 8) + map.offsetX + (speaker.facingLeft ? -5 : 5);
                        int endY = (speaker.y >> 8) + map.offsetY + (speaker.z >> 8) + speaker.bodyOffsets[1];
                        for (int n = 0; n < 4; n++) {
                            BaseCanvas.graphics.drawLine(startX + n, startY, endX, endY);
                        }
                    }
                    dialogText.draw(BaseCanvas.graphics, 0, dialogY, 1, 0);
                    if ((frameCount & 2) == 0) {
                        drawSoftKeys(-1, LABEL_NEXT);
                    }
                    if (BaseCanvas.isKeyPressed(65536)) {
                        dialogActive = false;
                        dialogAnim--;
                    }
                    break;
                default:
                    break;
            }
        } else if (dialogAnim > 0 && dialogAnim-- == 4) {
            BaseCanvas.resetClip();
            BaseCanvas.graphics.setColor(-1);
            BaseCanvas.graphics.fillRect(0, dialogY + dialogHeight / 4, BaseCanvas.screenWidth, dialogHeight / 2);
        }
    }

    private void drawHud() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        updateEnergy();
        if (energy < maxEnergy || (frameCount & 1) == 0) {
            drawBar(BAR_ENERGY);
        }
        drawBar(BAR_HP);
        uiSprite.draw(uiLayout[BAR_HP][0], uiLayout[BAR_HP][1], hpBarFrame, false, false);
        drawScore();
        drawNumber(BaseCanvas.screenWidth, 0, level, fontLevel, 2, Graphics.TOP | Graphics.RIGHT);
        if (Actor.pressEventActive) {
            updatePressEvent();
        }
        if (Actor.sequenceEventActive) {
            updateSequenceEvent();
        }
        if (bossVisible > 0) {
            drawBar(BAR_BOSS);
            uiSprite.draw(uiLayout[BAR_BOSS][0], uiLayout[BAR_BOSS][1], bossBarFrame, false, false);
            uiSprite.drawFrame(uiLayout[BAR_BOSS][0], uiLayout[BAR_BOSS][1], bossFaceFrame, frameCount, false, false);
        }
        if (actors[playerIndex].weapon > 0) {
            uiSprite.drawFrame(weaponX, weaponY, itemAnim, weaponIcon, false, true);
            drawDigits(weaponX, weaponY, actors[playerIndex].ammoDigits, fontScore, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeys(LABEL_MENU, -1);
        drawDialog();
    }

    private void drawBackdropActors() {
        if (guard9 != Guard.values[9]) {
            return;
        }
        for (int n = 0; n < backdropCount; n++) {
            if (backdropActors[n].isVisible(backdrop.offsetX)) {
                backdropActors[n].draw(backdrop.offsetX, backdrop.offsetY);
            }
        }
    }

    private void drawMenuBackground() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        if (backgroundImage == null) {
            BaseCanvas.clearScreen(0);
        } else {
            BaseCanvas.resetClip();
            BaseCanvas.graphics.drawImage(backgroundImage, BaseCanvas.centerX, BaseCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
            menuSprite.draw(0, 0, 0, false, false);
        }
    }

    private void fillBlack(int x, int y, int width, int height) {
        if (guard10 != Guard.values[10]) {
            return;
        }
        BaseCanvas.resetClip();
        BaseCanvas.graphics.setColor(0);
        BaseCanvas.graphics.fillRect(x, y, width, height);
    }

    private int drawMenu(String[] items, int menuId, int x, int y, int spacing, int selected) {
        if (guard11 != Guard.values[11]) {
            return 0;
        }
        int count = items.length;
        for (int n = 0; n < count; n++) {
            if (n == selected) {
                menuSprite.draw(x, y, 1, false, false);
                drawShadedString(items[n], x, y, 12610577, 14131559, 16514742, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                drawOutlinedString(items[n], x, y, 0, 15126150, Graphics.HCENTER | Graphics.VCENTER);
            }
            // positive spacing lays items out vertically, negative horizontally
            if (spacing > 0) {
                y += spacing;
            } else {
                x -= spacing;
            }
        }
        if (selected >= 0 && selected < count) {
            if (BaseCanvas.isKeyPressed(15700)) {
                if (BaseCanvas.isKeyPressed(3332)) {
                    if (spacing > 0) {
                        return BaseCanvas.isKeyPressed(1028) ? -1 : 1;
                    }
                } else if (spacing < 0) {
                    return BaseCanvas.isKeyPressed(4112) ? -1 : 1;
                }
            } else if (BaseCanvas.isKeyPressed(16416)) {
                setState(menuTargets[menuId][selected]);
            } else if (BaseCanvas.isKeyPressed(32768)) {
                if (menuTargets[menuId][count] > 0) {
                    setState(menuTargets[menuId][count]);
                }
            } else if (BaseCanvas.isKeyPressed(65536) && menuTargets[menuId][++count] > 0) {
                setState(menuTargets[menuId][count]);
            }
            return 0;
        }
        return 0;
    }

    private void drawNumber(int x, int y, int value, int fontIndex, int spacing, int anchor) {
        if (guard10 != Guard.values[10]) {
            return;
        }
        drawDigits(x, y, Integer.toString(Math.abs(value)).toCharArray(), fontIndex, spacing, anchor);
    }

    private void updatePressEvent() {
        if (guard9 != Guard.values[9]) {
            return;
        }
        if (qteProgress >= 0 && qteTimer < qteDuration) {
            if (qteSprite == null) {
                loadQteSprite();
            }
            qteSprite.draw(qteBarX, qteBarY, 7, false, false);
            qteSprite.draw(qteBarX + (qteTimer - qteTarget) * qteBarWidth / qteDuration, qteBarY, 3, false, false);
            qteSprite.draw(qteX, qteY, frameCount & 1, false, false);
            qteSprite.draw(qteX, qteY, qteKeys[0], false, false);
            if (qteProgress > 0) {
                qteTimer -= qteProgress++;
                if (BaseCanvas.isKeyPressed(16416)) {
                    qteTimer += qteCount;
                }
                if (qteTimer > qteDuration) {
                    qteTimer = qteDuration;
                }
            }
        }
        if (qteTimer > qteDuration) {
            showEventResult(0);
        }
    }

    private void updateSequenceEvent() {
        if (guard13 != Guard.values[13]) {
            return;
        }
        if (qteProgress < qteCount && qteTimer < qteDuration) {
            if (qteSprite == null) {
                loadQteSprite();
            }
            BaseCanvas.resetClip();
            BaseCanvas.graphics.setColor(0);
            BaseCanvas.graphics.fillRect(0, qteY - 10, BaseCanvas.screenWidth, qteBarY - qteY + 25);
            if ((frameCount & 1) == 0) {
                BaseCanvas.graphics.setColor(8947848);
                BaseCanvas.graphics.fillRect(0, qteY - 10, BaseCanvas.screenWidth, 1);
                BaseCanvas.graphics.fillRect(0, qteBarY + 15, BaseCanvas.screenWidth, 1);
            }
            qteSprite.draw(qteBarX, qteBarY, 7, false, false);
            if ((frameCount & 1) == 0) {
                qteSprite.draw(qteBarX + (qteTimer - qteTarget) * qteBarWidth / qteDuration, qteBarY, 3, false, false);
            }
            int keyX = this.qteX;
            int key = 0;
            while (key < qteCount) {
                qteSprite.draw(keyX, qteY, key < qteProgress ? 0 : 1, false, false);
                qteSprite.draw(keyX, qteY, qteKeys[key], false, false);
                key++;
                keyX += qteSpacing;
            }
            qteTimer++;
            switch (qteKeys[qteProgress]) {
                case 2:
                    if (BaseCanvas.isKeyPressed(4)) {
                        qteProgress++;
                    }
                    break;
                case 4:
                    if (BaseCanvas.isKeyPressed(16)) {
                        qteProgress++;
                    }
                    break;
                case 5:
                    if (BaseCanvas.isKeyPressed(32)) {
                        qteProgress++;
                    }
                    break;
                case 6:
                    if (BaseCanvas.isKeyPressed(64)) {
                        qteProgress++;
                    }
                    break;
                case 8:
                    if (BaseCanvas.isKeyPressed(256)) {
                        qteProgress++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (qteProgress > qteCount) {
            showEventResult(1);
        }
    }

    private void showEventResult(int result) {
        if (guard12 != Guard.values[12]) {
            return;
        }
        if (qteResultSprite == null) {
            frameCount = 0;
            loadResultSprite(result);
        }
        if (frameCount < qteResultSprite.frames[0].length) {
            qteResultSprite.drawFrame(BaseCanvas.centerX, qteResultY, 0, frameCount, false, false);
        } else {
            qteProgress = 0;
            qteTimer = 0;
            Actor.pressEventActive = false;
            Actor.sequenceEventActive = false;
            qteResultSprite.setImage(null);
            qteResultSprite = null;
        }
    }

    private void drawScore() {
        if (guard12 != Guard.values[12]) {
            return;
        }
        if (comboPoints != 0) {
            if (comboCount < 9) {
                comboCount++;
            }
            addScore(comboPoints * comboCount);
            comboPoints = 0;
        }
        drawDigits(scoreX, scoreY, scoreChars, fontScore, 0, Graphics.TOP | Graphics.RIGHT);
        uiSprite.draw(scoreX - scoreChars.length * fontData[fontScore][1], scoreY, 3, false, false);
        if (comboCount > 0) {
            if (++comboTimer >= comboDuration) {
                comboSlide--;
            } else if (++comboSlide >= comboSlideX.length) {
                comboSlide = comboSlideX.length - 1;
            }
            if (comboSlide >= 0) {
                uiSprite.draw(comboSlideX[comboSlide], comboY, comboBgFrame, false, false);
                uiSprite.drawFrame(comboSlideX[comboSlide], comboY, comboTimer > 2 ? comboAnimHold : comboAnimFresh, comboCount, false, false);
            } else {
                comboCount = 0;
            }
        }
        int rowY = this.pickupY;
        int timer;
        for (int slot = 0; slot < pickupSlots && (timer = pickups[slot + 2]) != 0; slot += 3) {
            // a negative timer marks an entry still waiting behind the previous one
            if (timer < 0) {
                timer = -timer;
                rowY += pickupSpacing >> 1;
            }
            timer--;
            char[] digits = Integer.toString(Math.abs(pickups[slot + 1])).toCharArray();
            drawDigits(BaseCanvas.screenWidth, rowY, digits, fontScore, 0, Graphics.TOP | Graphics.RIGHT);
            uiSprite.drawFrame(BaseCanvas.screenWidth - fontData[fontScore][1] * digits.length, rowY, itemAnim, pickups[slot], false, false);
            rowY += pickupSpacing;
            if (timer == 0 && slot + 5 < pickupSlots && pickups[slot + 5] > 1) {
                timer = 1 - pickups[slot + 5];
                pickups[slot + 5] = 1;
            }
            pickups[slot + 2] = timer;
        }
    }

    private void drawSoftKeys(int left, int right) {
        if (guard8 != Guard.values[8]) {
            return;
        }
        if (left >= 0) {
            drawOutlinedString(softKeyLabels[left], 2, BaseCanvas.screenHeight - 1, -1, 0, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right >= 0) {
            drawOutlinedString(softKeyLabels[right], BaseCanvas.screenWidth - 2, BaseCanvas.screenHeight - 1, -1, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawBar(int barIndex) {
        if (guard12 != Guard.values[12]) {
            return;
        }
        short[] bar = uiLayout[barIndex];
        int drawX = bar[0];
        short top = bar[1];
        short height = bar[4];
        int imageY = top - bar[3];
        for (int part = 8; part < 14; part += 2) {
            short partWidth;
            if ((partWidth = bar[part + 1]) != 0) {
                int imageX = drawX - bar[part];
                BaseCanvas.graphics.setClip(drawX, top, partWidth, height);
                BaseCanvas.graphics.drawImage(barImage, imageX, imageY, 0);
                drawX += partWidth;
            }
        }
    }

    private void drawActors() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        if (this.visibleCount <= 0) {
            return;
        }
        if (dialogActive) {
            for (int n = 0; n < this.visibleCount; n++) {
                actors[visibleActors[drawOrder[n]]].draw(map.offsetX, map.offsetY);
            }
            return;
        }
        for (short n = 0; n < this.visibleCount; n++) {
            sortKeys[n] = actors[visibleActors[n]].y;
            drawOrder[n] = n;
        }
        int count = this.visibleCount;
        // selection sort by y, then x, drawing each actor as it is placed
        for (short n = 0; n < count; n++) {
            if (n < count - 1) {
                int minKey = sortKeys[n];
                short minOrder = drawOrder[n];
                short minPos = n;
                short scan = n;
                while (true) {
                    scan++;
                    if (scan >= count) {
                        break;
                    }
                    int key = sortKeys[scan];
                    short order = drawOrder[scan];
                    if (key >= minKey && (key != minKey || actors[visibleActors[order]].x >= actors[visibleActors[minOrder]].x)) {
                        continue;
                    }
                    minKey = key;
                    minOrder = order;
                    minPos = scan;
                }
                sortKeys[minPos] = sortKeys[n];
                sortKeys[n] = minKey;
                drawOrder[minPos] = drawOrder[n];
                drawOrder[n] = minOrder;
            }
            actors[visibleActors[drawOrder[n]]].draw(map.offsetX, map.offsetY);
        }
    }

    private int scale(int factor, int value, int divisor) {
        if (guard12 != Guard.values[12]) {
            return 0;
        }
        int result = factor * value / divisor;
        return result == 0 && value > 0 ? 1 : result;
    }

    private int findTable(int type, int id) {
        if (guard12 != Guard.values[12]) {
            return 0;
        }
        byte[][] tables = type != TABLE_ACTOR && type != TABLE_EXTRA ? levelTables : extraTables;
        if (tables.length == 0) {
            return 0;
        }
        byte[] index = tables[tableRow];
        int pos = 0;
        // entries are (type, table) pairs, or (type, id, table) for types 4 and 13
        while (pos < index.length) {
            if (index[pos] == type) {
                pos++;
                switch (type) {
                    case TABLE_SCRIPT:
                    case TABLE_EXTRA:
                        if (index[pos] == id) {
                            pos++;
                            break;
                        }
                        pos += 2;
                        continue;
                    default:
                        break;
                }
                return index[pos];
            }
            switch (index[pos]) {
                case TABLE_SCRIPT:
                case TABLE_EXTRA:
                    pos += 3;
                    continue;
                default:
                    pos += 2;
                    continue;
            }
        }
        return 0;
    }

    final void loadSprites() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        loadStage++;
        spriteStates = BaseCanvas.loadBytes(resourcePath, resourceIndex++)[0];
        int count = spriteStates.length;
        sprites = new Sprite[count];
        for (int n = 0; n < count; n++) {
            if (spriteStates[n] != 0) {
                sprites[n] = new Sprite(resourcePath, resourceIndex);
                resourceIndex += 5;
            }
        }
        backgroundImage = BaseCanvas.loadImages(resourcePath, resourceIndex++)[0];
        digitSprite = sprites[24];
    }

    final void loadSpriteImages() {
        if (guard12 != Guard.values[12]) {
            return;
        }
        loadStage++;
        int count = spriteStates.length;
        for (int n = 0; n < count; n++) {
            if (spriteStates[n] > 1) {
                sprites[n].setImage(BaseCanvas.loadImages(resourcePath, resourceIndex++)[0]);
            } else if (spriteStates[n] < 0 && spriteStates[n] + n >= 0) {
                // negative entries share the image of an earlier sprite
                sprites[n].shareImage(sprites[n + spriteStates[n]]);
            }
        }
        backgroundImage = BaseCanvas.loadImages(resourcePath, resourceIndex++)[0];
    }

    final void loadMenus() {
        if (guard8 != Guard.values[8]) {
            return;
        }
        loadStage++;
        menuSprite = new Sprite(resourcePath, resourceIndex);
        resourceIndex += 5;
        menuSprite.setImage(BaseCanvas.loadImages(resourcePath, resourceIndex++)[0]);
        byte[][] targets = BaseCanvas.loadBytes(resourcePath, resourceIndex++);
        mainMenuItems = BaseCanvas.loadStrings(resourcePath, resourceIndex++);
        pauseMenuItems = BaseCanvas.loadStrings(resourcePath, resourceIndex++);
        promptTexts = BaseCanvas.loadStrings(resourcePath, resourceIndex++);
        softKeyLabels = BaseCanvas.loadStrings(resourcePath, resourceIndex++);
        infoTexts = BaseCanvas.loadStrings(resourcePath, resourceIndex++);
        continueTexts = BaseCanvas.loadStrings(resourcePath, resourceIndex++);
        recordTexts = BaseCanvas.loadStrings(resourcePath, resourceIndex++);
        backgroundImage = BaseCanvas.loadImages(resourcePath, resourceIndex++)[0];
        menuTargets = new int[targets.length][];
        for (int row = 0; row < targets.length; row++) {
            menuTargets[row] = new int[targets[row].length];
            for (int column = 0; column < targets[row].length; column++) {
                menuTargets[row][column] = 1 << targets[row][column];
            }
        }
    }

    final void loadEffects() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        loadStage++;
        byte[] sources = BaseCanvas.loadBytes(resourcePath, resourceIndex++)[0];
        int count = sources.length;
        effectSprites = new Sprite[count];
        for (int n = 0; n < count; n++) {
            if (sources[n] != 0) {
                effectSprites[n] = new Sprite(resourcePath, resourceIndex);
                resourceIndex += 5;
            }
        }
        for (int n = 0; n < count; n++) {
            switch (sources[n]) {
                case 0:
                case 100:
                    break;
                case 101:
                    effectSprites[n].setImage(BaseCanvas.loadImages(resourcePath, resourceIndex++)[0]);
                    break;
                default:
                    if (sources[n] < 0) {
                        effectSprites[n].shareImage(effectSprites[-sources[n]]);
                        break;
                    }
                    effectSprites[n].shareImage(sprites[sources[n]]);
                    break;
            }
        }
        effectData = BaseCanvas.loadBytes(resourcePath, resourceIndex++);
        extraTables = BaseCanvas.loadBytes(resourcePath, resourceIndex++);
        fontData = BaseCanvas.loadBytes(resourcePath, resourceIndex++);
        backgroundImage = BaseCanvas.loadImages("/menu", 0)[0];
        BaseCanvas.flushCache("", -1);
        // map the special characters onto frames of their digit fonts
        dateSeparator = (char) (48 + fontData[0][dateSeparator] - fontData[fontScore][0]);
        timeSeparator = (char) (48 + fontData[0][timeSeparator] - fontData[fontScore][0]);
        damageSuffix = (char) (48 + fontData[0][damageSuffix] - fontData[fontDamage][0]);
        healSuffix = (char) (48 + fontData[0][healSuffix] - fontData[fontHeal][0]);
        extraChar = (char) (48 + fontData[0][extraChar] - fontData[fontDamage][0]);
        damagePrefix = (char) (48 + fontData[0][damagePrefix] - fontData[fontDamage][0]);
        healPrefix = (char) (48 + fontData[0][healPrefix] - fontData[fontHeal][0]);
        fontData[0] = null;
        char[] damageFormat = Actor.digitFormats[0];
        damageFormat[0] = damagePrefix;
        damageFormat[1] = (char) fontDamage;
        damageFormat[2] = damageSuffix;
        char[] healFormat = Actor.digitFormats[3];
        healFormat[0] = healPrefix;
        healFormat[1] = (char) fontHeal;
        healFormat[2] = healSuffix;
    }

    final void loadSettings() {
        if (guard8 != Guard.values[8]) {
            return;
        }
        int pos = 0;
        short[] settings = BaseCanvas.loadShorts("/s", 0)[0];
        pos++;
        pos++;
        if (savedLevel < 1) {
            savedLevel = 1;
        }
        level = savedLevel;
        switch (settings[pos++]) {
            case 0:
                BaseCanvas.genericPlatform = true;
                break;
            case 1:
                BaseCanvas.nokiaPlatform = System.getProperty("microedition.platform").startsWith("Nokia");
                break;
            default:
                break;
        }
        setScreenSize(settings[pos++], settings[pos++]);
        frameDelay = settings[pos++];
        mainMenuId = settings[pos++];
        mainMenuX = BaseCanvas.centerX + settings[pos++];
        mainMenuY = BaseCanvas.centerY + settings[pos++];
        mainMenuSpacing = settings[pos++];
        mainMenuCount = settings[pos++];
        settingsMenuId = settings[pos++];
        settingsX = BaseCanvas.centerX + settings[pos++];
        settingsY = BaseCanvas.centerY + settings[pos++];
        settingsSpacing = settings[pos++];
        settingsCount = settings[pos++];
        pauseMenuId = settings[pos++];
        pauseMenuX = BaseCanvas.centerX + settings[pos++];
        pauseMenuY = BaseCanvas.centerY + settings[pos++];
        pauseMenuSpacing = settings[pos++];
        pauseMenuCount = settings[pos++];
        pauseMenuStyle = settings[pos++];
        promptY = BaseCanvas.screenHeight - settings[pos++];
        helpX = BaseCanvas.centerX + settings[pos++];
        helpY = BaseCanvas.centerY + settings[pos++];
        helpWidth = settings[pos++];
        helpHeight = settings[pos++];
        continueX = BaseCanvas.centerX + settings[pos++];
        continueY = BaseCanvas.centerY + settings[pos++];
        recordX = BaseCanvas.centerX + settings[pos++];
        recordY = BaseCanvas.centerY + settings[pos++];
        loadRecord();
        Actor.screen = this;
        backgroundImage = BaseCanvas.loadImages(resourcePath, 0)[0];
        resourceIndex = 1;
        loadStage = -1;
    }

    private void loadMenuBackground() {
        if (guard12 != Guard.values[12]) {
            return;
        }
        if (backgroundImage != null) {
            return;
        }
        backgroundImage = BaseCanvas.loadImages("/menu", 0)[0];
    }

    final void loadLevel() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        loadProgress = 0;
        loadTotal = 20 + spriteStates.length;
        loadBarScale = BaseCanvas.screenWidth / (loadTotal / 4 * 4) << 8;
        if (uiSprite == null) {
            int part = 0;
            uiSprite = new Sprite("/ui", part);
            part += 5;
            loadProgress++;
            uiSprite.setImage(BaseCanvas.loadImages("/ui", part++)[0]);
            loadProgress++;
            barImage = BaseCanvas.loadImages("/ui", part++)[0];
            loadProgress++;
            uiLayout = BaseCanvas.loadShorts("/ui", part++);
            readLayout(uiLayout[3]);
            uiLayout[3] = null;
            // negative y positions count from the bottom of the screen
            if (uiLayout[BAR_HP][1] < 0) {
                uiLayout[BAR_HP][1] += BaseCanvas.screenHeight;
            }
            if (uiLayout[BAR_ENERGY][1] < 0) {
                uiLayout[BAR_ENERGY][1] += BaseCanvas.screenHeight;
            }
            if (uiLayout[BAR_BOSS][1] < 0) {
                uiLayout[BAR_BOSS][1] += BaseCanvas.screenHeight;
            }
            loadProgress++;
        } else {
            loadProgress += 4;
        }
        resetEnergy(false);
        bossVisible = 0;
        comboSlide = -1;
        pickups = new int[pickupSlots];
        dialogAnim = 0;
        dialogActive = false;
        aliases.removeAllElements();
        cutscene = false;
        String path = new StringBuffer().append("/gm").append(level).toString();
        int part = 0;
        short[] header = BaseCanvas.loadShorts(path, part++)[0];
        loadProgress++;
        if (map != null) {
            map.tileType = (byte) header[5];
        } else {
            map = new TileMap(header[5]);
        }
        map.init(header[3] > 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
        loadProgress++;
        if (backdrop != null) {
            if (header[7] == 0) {
                backdrop.init(true, 0, 0);
                backdrop.release();
                backdrop.layers = null;
                backdrop = null;
            } else {
                backdrop.tileType = (byte) header[9];
            }
        } else if (header[7] != 0) {
            backdrop = new TileMap(header[9]);
        }
        if (backdrop != null) {
            backdrop.init(header[7] > 0, BaseCanvas.viewWidth, BaseCanvas.viewHeight);
        }
        loadProgress++;
        map.setData(BaseCanvas.loadBytes(path, part++));
        map.setup(header[0], header[1], header[2], header[6]);
        loadProgress++;
        if (backdrop != null) {
            backdrop.setData(BaseCanvas.loadBytes(path, part++));
            backdropSpeedX = header[10];
            backdropSpeedY = header[11];
        }
        loadProgress++;
        map.setAttributes(BaseCanvas.loadShorts(path, part++)[0]);
        loadProgress++;
        byte[] actorData = BaseCanvas.loadBytes(path, part++)[0];
        loadProgress++;
        levelTables = BaseCanvas.loadBytes(path, part++);
        loadProgress++;
        scriptData = BaseCanvas.loadBytes(path, part++);
        loadProgress++;
        dialogLines = BaseCanvas.loadStrings(path, part++);
        loadProgress++;
        String mapKey = new StringBuffer().append("").append(header[4]).toString();
        if (map.imageKey != mapKey) {
            map.setImage(BaseCanvas.loadImages("/map", header[4] - 1)[0], mapKey);
        }
        loadProgress++;
        String backdropKey = new StringBuffer().append("").append(header[8]).toString();
        if (backdrop != null && backdrop.imageKey != backdropKey) {
            backdrop.setImage(BaseCanvas.loadImages("/map", header[8] - 1)[0], backdropKey);
        }
        savedLevel = header[12];
        loadProgress++;
        statsTable = findTable(TABLE_STATS, 0);
        primaryTable = findTable(TABLE_PRIMARY, 0);
        secondaryTable = findTable(TABLE_SECONDARY, 0);
        damageTable = findTable(TABLE_DAMAGE, 0);
        actorTable = findTable(TABLE_ACTOR, 0);
        int recordSize = 8;
        int spareSlots = 10;
        actorCount = actorData.length / recordSize + spareSlots;
        actors = new Actor[actorCount];
        visibleActors = new int[actorCount];
        sortKeys = new int[actorCount];
        drawOrder = new short[actorCount];
        actorCount -= spareSlots;
        backgroundCount = 0;
        backdropCount = 0;
        Actor.selected = null;
        short slot = 0;
        short offset = 0;
        while (slot < actorCount) {
            Actor actor = new Actor(actorData, offset, slot);
            // 0x40 marks a sprite as needed by this level
            if (spriteStates[actor.spriteId] != 3) {
                spriteStates[actor.spriteId] |= 0x40;
            }
            if (actor.type == 512) {
                backgroundCount++;
            } else if (actor.type == Actor.BACKDROP) {
                backdropCount++;
            }
            actors[slot] = actor;
            slot++;
            offset += recordSize;
        }
        if (backgroundCount > 0) {
            backgroundActors = new Actor[backgroundCount];
            backgroundCount = 0;
        }
        if (backdropCount > 0) {
            backdropActors = new Actor[backdropCount];
            backdropCount = 0;
        }
        for (int n = 0; n < actorCount; n++) {
            if (actors[n].type == 512) {
                backgroundActors[backgroundCount++] = actors[n];
            } else {
                if (actors[n].type != Actor.BACKDROP) {
                    continue;
                }
                backdropActors[backdropCount++] = actors[n];
            }
            actors[n] = null;
        }
        cameraTarget = playerIndex;
        Actor.focusIndex = -1;
        map.follow(true, actors[cameraTarget]);
        map.prepare();
        if (backdrop != null) {
            backdrop.prepare();
        }
        loadProgress++;
        int count = spriteStates.length;
        for (int n = 0; n < count; n++) {
            if (spriteStates[n] == 2) {
                spriteStates[n] = 1;
                sprites[n].setImage(null);
            }
        }
        System.gc();
        int n = 0;
        while (n < count) {
            if (spriteStates[n] > 64) {
                spriteStates[n] -= 64;
                if (spriteStates[n] == 1) {
                    sprites[n].setImage(BaseCanvas.loadImages("/xp", n)[0]);
                    spriteStates[n] = 2;
                }
            }
            n++;
            loadProgress++;
        }
        BaseCanvas.flushCache("", -1);
        if (script == null) {
            script = new Script(scriptData[0]);
        } else {
            script.load(scriptData[0]);
        }
        loadProgress++;
    }

    private void loadResultSprite(int result) {
        if (guard10 != Guard.values[10]) {
            return;
        }
        qteResultSprite = new Sprite("/qte", 6);
        qteResultSprite.setImage(BaseCanvas.loadImages("/qte", 11 + result)[0]);
        BaseCanvas.flushCache("", -1);
    }

    private void loadQteSprite() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        qteSprite = new Sprite("/qte", 0);
        qteSprite.setImage(BaseCanvas.loadImages("/qte", 5)[0]);
        BaseCanvas.flushCache("", -1);
    }

    private void updateTransition() {
        if (guard13 != Guard.values[13]) {
            return;
        }
        if (loading) {
            return;
        }
        BaseCanvas.graphics.setColor(0);
        for (int stripe = 5; stripe < BaseCanvas.screenWidth + 11 && transitionWidth > 0; stripe += 11) {
            BaseCanvas.resetClip();
            BaseCanvas.graphics.clipRect(stripe - transitionWidth / 2, 0, transitionWidth, BaseCanvas.screenHeight);
            BaseCanvas.graphics.fillRect(stripe - transitionWidth / 2, 0, transitionWidth, BaseCanvas.screenHeight);
            BaseCanvas.graphics.drawImage(backgroundImage, BaseCanvas.centerX, BaseCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if ((transitionWidth += 2) > 13) {
            if (loadStage > LOAD_EFFECTS) {
                setState(1024);
            } else {
                transitionWidth = -11;
                backgroundImage = null;
                startLoading(loadStage);
            }
        }
    }

    private void updateTitle() {
        if (guard12 != Guard.values[12]) {
            return;
        }
        drawMenuBackground();
        drawOutlinedString(promptTexts[0], BaseCanvas.centerX, promptY, -1, 0, Graphics.TOP | Graphics.HCENTER);
        if (BaseCanvas.pressedKeys != 0) {
            setState(128);
        }
    }

    private void updateSoundPrompt() {
        if (guard12 != Guard.values[12]) {
            return;
        }
        drawMenuBackground();
        drawOutlinedString(promptTexts[2], BaseCanvas.centerX, promptY, -1, 0, Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(LABEL_ON, LABEL_OFF);
        if (BaseCanvas.isKeyPressed(98304)) {
            BaseCanvas.soundOn = BaseCanvas.isKeyPressed(32768);
            setState(262144);
        }
    }

    private void updateContinueMenu() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        if (BaseCanvas.isKeyPressed(3332)) {
            continueChoice = continueChoice + 1 & 1;
        } else if (BaseCanvas.isKeyPressed(65536)) {
            setState(128);
        } else if (BaseCanvas.isKeyPressed(49184)) {
            if (continueChoice == 0) {
                savedLevel = 1;
                scoreChars = new char[]{'0'};
                savedWeapon = -1;
            }
            setState(16384);
        }
        fillBlack(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        int left = this.continueX;
        int top = this.continueY;
        int lineHeight = BaseCanvas.graphics.getFont().getHeight() + 1;
        int newGameColor = continueChoice == 0 ? -1 : 8947848;
        int continueColor = continueChoice == 1 ? -1 : 8947848;
        menuSprite.draw(left, continueChoice == 0 ? top : top + lineHeight + lineHeight, 1, false, false);
        drawOutlinedString(continueTexts[0], left, top, newGameColor, 0, Graphics.HCENTER | Graphics.VCENTER);
        int continueRow;
        drawOutlinedString(continueTexts[1], left, continueRow = top + (lineHeight + lineHeight), continueColor, 0, Graphics.HCENTER | Graphics.VCENTER);
        int levelRow;
        drawOutlinedString(continueTexts[2], left, levelRow = continueRow + lineHeight, continueColor, 0, Graphics.TOP | Graphics.LEFT);
        drawNumber(left + BaseCanvas.graphics.getFont().stringWidth(continueTexts[2]), levelRow + 3, savedLevel, fontScore, -1, Graphics.TOP | Graphics.LEFT);
        int scoreRow;
        drawOutlinedString(continueTexts[3], left, scoreRow = levelRow + lineHeight, continueColor, 0, Graphics.TOP | Graphics.LEFT);
        drawDigits(left + BaseCanvas.graphics.getFont().stringWidth(continueTexts[3]), scoreRow + 3, scoreChars, fontScore, -1, Graphics.TOP | Graphics.LEFT);
        int dateRow;
        drawOutlinedString(continueTexts[4], left, dateRow = scoreRow + lineHeight, continueColor, 0, Graphics.TOP | Graphics.LEFT);
        int dateX;
        drawDigits(dateX = left + BaseCanvas.graphics.getFont().stringWidth(continueTexts[4]), dateRow + 3, dateChars, fontScore, -1, Graphics.TOP | Graphics.LEFT);
        drawDigits(dateX + dateChars.length * 8, dateRow + lineHeight, timeChars, fontScore, -1, Graphics.TOP | Graphics.RIGHT);
        drawOutlinedString(softKeyLabels[LABEL_OK], 2, BaseCanvas.screenHeight - 2, -1, 0, Graphics.BOTTOM | Graphics.LEFT);
        drawOutlinedString(softKeyLabels[LABEL_BACK], BaseCanvas.screenWidth - 2, BaseCanvas.screenHeight - 2, -1, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void updateExitPrompt() {
        if (guard13 != Guard.values[13]) {
            return;
        }
        fillBlack(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        drawOutlinedString(softKeyLabels[LABEL_EXIT_PROMPT], BaseCanvas.centerX, promptY, -1, 0, Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(LABEL_YES, LABEL_NO);
        if (BaseCanvas.isKeyPressed(32768)) {
            BaseCanvas.exiting = true;
            BaseCanvas.stopped = true;
        } else if (BaseCanvas.isKeyPressed(65536)) {
            setState(BaseCanvas.previousState);
        }
    }

    private void updateGame() {
        if (guard8 != Guard.values[8]) {
            return;
        }
        if (BaseCanvas.isKeyPressed(32768)) {
            setState(512);
            return;
        }
        runScript();
        if (BaseCanvas.state != 256) {
            return;
        }
        frameCount++;
        if (Actor.deathSequence) {
            BaseCanvas.clearScreen((frameCount / flashPeriod & 1) == 0 ? 0 : -1);
            actors[playerIndex].update();
            actors[playerIndex].draw(map.offsetX, map.offsetY);
        } else {
            if (!dialogActive) {
                collectVisible();
            }
            updateActors();
            map.follow(false, actors[cameraTarget]);
            if (backdrop != null) {
                backdrop.offsetX += backdropSpeedX + map.scrollDelta;
                if (backdrop.offsetX < -backdrop.loopWidth) {
                    backdrop.offsetX += backdrop.loopWidth;
                }
                backdrop.update();
                drawBackdropActors();
            }
            map.update();
            drawBackgroundActors();
            drawActors();
        }
        drawHud();
    }

    private void updateLoading() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        if (loadProgress == 0) {
            startLoading(LOAD_LEVEL);
        } else if (loadProgress > loadTotal) {
            System.gc();
            setState(256);
        } else if (!loading) {
            loadProgress++;
        }
        int barWidth = loadProgress * loadBarScale >> 8;
        int barY = BaseCanvas.screenHeight - 17;
        BaseCanvas.clearScreen(0);
        BaseCanvas.graphics.setColor(2125604);
        BaseCanvas.graphics.drawLine(0, barY, barWidth, barY);
        BaseCanvas.graphics.drawLine(0, barY + 1, barWidth, barY + 1);
    }

    private void updateSplash() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        if (loading) {
            return;
        }
        // a negative stage means the next splash image is due
        if (loadStage < 0) {
            splashStart = System.currentTimeMillis();
            BaseCanvas.resetClip();
            BaseCanvas.clearScreen(-1);
            BaseCanvas.graphics.drawImage(backgroundImage, BaseCanvas.centerX, BaseCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
            backgroundImage = null;
            loadStage = 1 - loadStage;
            backgroundImage = BaseCanvas.loadImages("/L", resourceIndex++)[0];
        }
        if (System.currentTimeMillis() - splashStart > 2000L) {
            if (loadStage > 3) {
                setState(65536);
            } else {
                loadStage = -loadStage;
            }
        }
    }

    private void updateMainMenu() {
        if (guard12 != Guard.values[12]) {
            return;
        }
        drawMenuBackground();
        mainMenuIndex += drawMenu(mainMenuItems, mainMenuId, mainMenuX, mainMenuY, mainMenuSpacing, mainMenuIndex);
        if (mainMenuIndex < 0) {
            mainMenuIndex = mainMenuCount - 1;
        } else if (mainMenuIndex >= mainMenuCount) {
            mainMenuIndex = 0;
        }
    }

    private void updateSettings() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        fillBlack(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        menuSprite.draw(settingsX, settingsY, 1, false, false);
        drawShadedString(promptTexts[3], settingsX, settingsY, 12610577, 14131559, 16514742, Graphics.HCENTER | Graphics.VCENTER);
        if (BaseCanvas.isKeyPressed(12368)) {
            setState(menuTargets[settingsMenuId][settingsIndex]);
        }
        drawOutlinedString(softKeyLabels[LABEL_ON], settingsX + 45, settingsY, BaseCanvas.soundOn ? -1 : 0, 15126150, Graphics.HCENTER | Graphics.VCENTER);
        drawOutlinedString(softKeyLabels[LABEL_OFF], settingsX + 72, settingsY, BaseCanvas.soundOn ? 0 : -1, 15126150, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(-1, LABEL_BACK);
        if (BaseCanvas.isKeyPressed(65536)) {
            setState(BaseCanvas.previousState);
        }
    }

    private void updatePauseMenu() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        fillBlack(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        pauseMenuIndex += drawMenu(pauseMenuItems, pauseMenuId, pauseMenuX, pauseMenuY, pauseMenuSpacing, pauseMenuIndex);
        drawSoftKeys(-1, LABEL_BACK);
        if (pauseMenuIndex < 0) {
            pauseMenuIndex = pauseMenuCount - 1;
        } else if (pauseMenuIndex >= pauseMenuCount) {
            pauseMenuIndex = 0;
        }
    }

    private void updateRecords() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        fillBlack(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        BaseCanvas.graphics.setColor(16711680);
        if (highScore > 0) {
            int left = this.recordX;
            int top = this.recordY;
            int lineHeight = BaseCanvas.graphics.getFont().getHeight() + 1;
            drawOutlinedString(recordTexts[0], left, top, -1, 0, Graphics.TOP | Graphics.RIGHT);
            drawNumber(left, top + 3, highScore, fontScore, -1, Graphics.TOP | Graphics.LEFT);
            int dateRow;
            drawOutlinedString(recordTexts[1], left, dateRow = top + lineHeight, -1, 0, Graphics.TOP | Graphics.RIGHT);
            drawDigits(left, dateRow + 3, dateChars, fontScore, -1, Graphics.TOP | Graphics.LEFT);
            int timeRow;
            drawDigits(left + dateChars.length * 8, timeRow = dateRow + lineHeight, timeChars, fontScore, -1, Graphics.TOP | Graphics.RIGHT);
            int levelRow;
            drawOutlinedString(recordTexts[2], left, levelRow = timeRow + lineHeight, -1, 0, Graphics.TOP | Graphics.RIGHT);
            drawNumber(left, levelRow + 3, highScoreLevel, fontScore, -1, Graphics.TOP | Graphics.LEFT);
        } else {
            drawOutlinedString(recordTexts[3], BaseCanvas.centerX, BaseCanvas.centerY, -1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys(-1, LABEL_BACK);
        if (BaseCanvas.isKeyPressed(65536)) {
            setState(128);
        }
    }

    private void updateIdle() {
        if (guard13 != Guard.values[13]) {
            return;
        }
    }

    private void updateHelp() {
        if (guard13 != Guard.values[13]) {
            return;
        }
        fillBlack(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        helpText.draw(BaseCanvas.graphics, helpX, helpY, 0, -1);
        drawSoftKeys(helpText.lineCount > helpText.visibleLines ? LABEL_MORE : -1, LABEL_BACK);
        if (BaseCanvas.isKeyHeld(3332)) {
            helpText.scroll(BaseCanvas.isKeyHeld(1028) ? -5 : 5);
        } else if (BaseCanvas.isKeyPressed(32768)) {
            helpText.nextPage();
        } else if (BaseCanvas.isKeyHeld(65536)) {
            setState(BaseCanvas.previousState);
        }
    }

    private void loadRecord() {
        if (guard11 != Guard.values[11]) {
            return;
        }
        byte[] data = new byte[13];
        if (BaseCanvas.accessRecord("sclms", 1, data, true)) {
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream reader = new DataInputStream(input);
                highScoreLevel = reader.readByte();
                highScore = reader.readInt();
                highScoreTime = reader.readLong();
                reader.close();
                input.close();
                return;
            } catch (Exception e) {}
        }
        highScoreLevel = 0;
        highScore = 0;
        highScoreTime = 0L;
    }

    private boolean loadSave() {
        if (guard8 != Guard.values[8]) {
            return false;
        }
        byte[] data = new byte[14];
        if (BaseCanvas.accessRecord("sclm", 1, data, true)) {
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream reader = new DataInputStream(input);
                savedLevel = reader.readByte();
                scoreChars = Integer.toString(reader.readInt()).toCharArray();
                savedWeapon = reader.readByte();
                saveTime = reader.readLong();
                formatTime(saveTime);
                reader.close();
                input.close();
                if (savedLevel > 0) {
                    return true;
                }
            } catch (Exception e) {}
        }
        BaseCanvas.accessRecord("sclm", 1, data, false);
        savedLevel = 1;
        scoreChars = new char[]{'0'};
        savedWeapon = -1;
        return false;
    }

    private void save() {
        if (guard12 != Guard.values[12]) {
            return;
        }
        int score = Integer.parseInt(String.valueOf(scoreChars));
        int weapon = actors != null && actors[playerIndex] != null ? actors[playerIndex].weapon : -1;
        if (weapon > 0) {
            savedWeapon = (byte) getWeaponKind(weapon);
        } else {
            savedWeapon = -1;
        }
        saveTime = System.currentTimeMillis();
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(output);
            writer.writeByte(savedLevel);
            writer.writeInt(score);
            writer.writeByte(savedWeapon);
            writer.writeLong(saveTime);
            byte[] data = output.toByteArray();
            writer.close();
            output.close();
            BaseCanvas.accessRecord("sclm", 1, data, false);
        } catch (Exception e) {}
        if (score > highScore) {
            highScore = score;
            highScoreLevel = level;
            highScoreTime = saveTime;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream writer = new DataOutputStream(output);
                writer.writeByte(highScoreLevel);
                writer.writeInt(highScore);
                writer.writeLong(highScoreTime);
                byte[] data = output.toByteArray();
                writer.close();
                output.close();
                BaseCanvas.accessRecord("sclms", 1, data, false);
            } catch (Exception e) {}
        }
    }

    private void startLoading(int loadStep) {
        if (guard10 != Guard.values[10]) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        this.loadStep = loadStep;
        new Thread() {
            public void run() {
                switch (GameScreen.this.loadStep) {
                    case LOAD_INIT:
                        loadSettings();
                        break;
                    case LOAD_SPRITES:
                        loadSprites();
                        break;
                    case LOAD_SPRITE_IMAGES:
                        loadSpriteImages();
                        break;
                    case LOAD_MENUS:
                        loadMenus();
                        break;
                    case LOAD_EFFECTS:
                        loadEffects();
                        break;
                    case LOAD_LEVEL:
                        loadLevel();
                        break;
                    default:
                        break;
                }
                loading = false;
            }
        }.start();
    }

    private void updateActors() {
        if (guard13 != Guard.values[13]) {
            return;
        }
        if (cutscene) {
            if (!dialogActive) {
                for (int n = 0; n < visibleCount; n++) {
                    actors[visibleActors[n]].animate();
                }
            }
        } else {
            for (int n = 0; n < visibleCount; n++) {
                actors[visibleActors[n]].update();
            }
        }
    }

    private void setActorFlags() {
        if (guard9 != Guard.values[9]) {
            return;
        }
        Actor actor = getActor(script.readByte());
        byte flagBit = script.readByte();
        boolean enable = script.readByte() > 0;
        byte turn = script.readByte();
        if (actor == null) {
            return;
        }
        if (flagBit >= 0 && flagBit <= 32) {
            actor.setFlag(flagBit == 32 ? 0 : 1 << flagBit, enable);
        }
        if (turn != 0) {
            actor.turn(turn > 0);
        }
    }

    private void resetLoading() {
        if (guard10 != Guard.values[10]) {
            return;
        }
        backgroundImage = null;
        loadProgress = 0;
        loadTotal = 0;
        loadBarScale = 0;
    }

    private void formatTime(long time) {
        if (guard10 != Guard.values[10]) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        StringBuffer buffer = new StringBuffer();
        buffer.append(calendar.get(Calendar.YEAR));
        buffer.append(dateSeparator);
        buffer.append(calendar.get(Calendar.MONTH) + 1);
        buffer.append(dateSeparator);
        buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
        dateChars = buffer.toString().toCharArray();
        buffer.delete(0, buffer.length());
        buffer.append(calendar.get(Calendar.HOUR_OF_DAY));
        buffer.append(timeSeparator);
        buffer.append(calendar.get(Calendar.MINUTE));
        timeChars = buffer.toString().toCharArray();
        buffer.delete(0, buffer.length());
    }

    private void setScreenSize(int width, int height) {
        if (guard13 != Guard.values[13]) {
            return;
        }
        BaseCanvas.screenWidth = width;
        BaseCanvas.screenHeight = height;
        BaseCanvas.viewWidth = BaseCanvas.screenWidth;
        BaseCanvas.viewHeight = BaseCanvas.screenHeight;
        BaseCanvas.centerX = BaseCanvas.screenWidth >> 1;
        BaseCanvas.centerY = BaseCanvas.screenHeight >> 1;
    }

    private void readLayout(short[] layout) {
        if (guard11 != Guard.values[11]) {
            return;
        }
        int pos = 0;
        hpBarFrame = layout[pos++];
        bossBarFrame = layout[pos++];
        comboBgFrame = layout[pos++];
        itemAnim = layout[pos++];
        comboAnimHold = layout[pos++];
        comboAnimFresh = layout[pos++];
        bossFrame9 = layout[pos++];
        bossFrame10 = layout[pos++];
        bossFrame11 = layout[pos++];
        bossFrame12 = layout[pos++];
        energyWarnLevel = layout[pos++];
        maxEnergy = layout[pos++];
        scoreX = BaseCanvas.screenWidth + layout[pos++];
        scoreY = layout[pos++];
        comboDuration = layout[pos++];
        comboY = layout[pos++];
        comboSlideX = new int[layout[pos++]];
        for (int n = 0; n < comboSlideX.length; n++) {
            comboSlideX[n] = BaseCanvas.screenWidth + layout[pos++];
        }
        pickupDuration = layout[pos++];
        pickupX = BaseCanvas.screenWidth + layout[pos++];
        pickupY = layout[pos++];
        pickupSpacing = layout[pos++];
        pickupSlots = layout[pos++] * 3;
        weaponX = BaseCanvas.centerX + layout[pos++];
        weaponY = BaseCanvas.screenHeight + layout[pos++];
        if ((flashPeriod = layout[pos++]) == 0) {
            flashPeriod = 1;
        }
        dialogY = layout[pos++];
    }

    private void addScore(int points) {
        if (guard13 != Guard.values[13]) {
            return;
        }
        int score = Integer.parseInt(String.valueOf(scoreChars)) + points;
        if (score < 0) {
            score = 0;
        }
        scoreChars = String.valueOf(score).toCharArray();
    }

    private void updateEnergy() {
        if (guard8 != Guard.values[8]) {
            return;
        }
        if (this.energyPending == 0) {
            return;
        }
        int step;
        if (energySteps < 2) {
            step = this.energyPending;
        } else {
            step = this.energyPending / energySteps;
            if (step == 0) {
                step = this.energyPending;
            }
        }
        energyShown += step;
        this.energyPending -= step;
        energySteps--;
        if (energyShown < 0) {
            // running out of energy costs health
            actors[playerIndex].damage(-energyShown >> 1);
            energyShown = 0;
        } else if (energyShown > maxEnergy) {
            energyShown = maxEnergy;
            this.energyPending = 0;
            energySteps = 0;
        }
        short fullWidth = uiLayout[BAR_ENERGY][5];
        int width;
        if (energyShown <= 0) {
            width = 0;
        } else if (energyShown >= maxEnergy) {
            width = fullWidth;
        } else {
            width = fullWidth * energyShown / maxEnergy;
            if (width == 0) {
                width = 1;
            }
        }
        uiLayout[BAR_ENERGY][2] = (short) width;
        layoutBar(BAR_ENERGY);
    }

    private void layoutBar(int barIndex) {
        if (guard12 != Guard.values[12]) {
            return;
        }
        // splits the bar width into left cap, middle and right cap segments
        short[] bar = uiLayout[barIndex];
        short width = bar[2];
        short middle = bar[6];
        short cap = bar[7];
        if (width <= 0) {
            bar[9] = 0;
            bar[11] = 0;
            bar[13] = 0;
        } else if (width <= cap + cap) {
            bar[8] = 0;
            bar[9] = (short) (width >> 1);
            bar[11] = 0;
            bar[13] = (short) (width - bar[9]);
            bar[12] = (short) (cap + cap + middle - bar[13]);
        } else if (width <= cap + cap + middle) {
            bar[8] = 0;
            bar[9] = (short) (width - cap);
            bar[11] = 0;
            bar[12] = (short) (cap + middle);
            bar[13] = cap;
        } else if (width <= cap + cap + middle + middle) {
            bar[8] = 0;
            bar[9] = (short) (width - cap - middle);
            bar[11] = 0;
            bar[12] = cap;
            bar[13] = (short) (cap + middle);
        } else {
            bar[8] = 0;
            bar[9] = (short) (cap + middle);
            bar[10] = cap;
            bar[11] = (short) (width - bar[9] - bar[9]);
            bar[12] = cap;
            bar[13] = (short) (cap + middle);
        }
    }

    private void collectVisible() {
        if (guard9 != Guard.values[9]) {
            return;
        }
        visibleCount = 0;
        enemyCount = 0;
        hitCount = 0;
        visibleEnemies = 0;
        int left = map.getLeft() - map.margin << 8;
        int right = map.getRight() + map.margin << 8;
        for (int n = 0; n < actorCount; n++) {
            Actor actor = actors[n];
            if (actor != null) {
                switch (actor.type) {
                    case Actor.BOSS:
                    case Actor.ENEMY:
                        if (!actor.dead && (actor.x >= left && actor.x <= right || !actor.nearOnly)) {
                            enemyCount++;
                        }
                        break;
                    default:
                        break;
                }
                if (actor.isVisible(map.offsetX)) {
                    visibleActors[visibleCount++] = n;
                    switch (actor.type) {
                        case Actor.BOSS:
                        case Actor.ENEMY:
                            visibleEnemies++;
                            break;
                        default:
                            break;
                    }
                } else if (!actor.active) {
                    if (actor.parentIndex >= 0) {
                        releaseChild(actor.parentIndex);
                    }
                    actor.dispose();
                    actors[n] = null;
                } else if (actor.isInRange(left, right)) {
                    if (cutscene) {
                        actor.animate();
                    } else {
                        actor.updateHidden();
                    }
                }
            }
        }
        lastHitCount = hitCount;
    }

    protected void hideNotify() {
        if (guard8 != Guard.values[8]) {
            return;
        }
        if (BaseCanvas.stopped) {
            return;
        }
        BaseCanvas.stopped = true;
        clearKeys();
        Sound.stop(-1);
    }

    protected void updateFrame() {
        if (guard9 != Guard.values[9]) {
            return;
        }
        switch (BaseCanvas.state) {
            case 0:
                updateSplash();
                break;
            case 8:
            case 32:
                updateHelp();
                Sound.play(BaseCanvas.previousState == 128 ? 0 : 1, -1);
                break;
            case 128:
                updateMainMenu();
                Sound.play(0, -1);
                break;
            case 256:
                updateGame();
                Sound.play(1, -1);
                break;
            case 512:
                updatePauseMenu();
                if (BaseCanvas.state == 128) {
                    Sound.stop(-1);
                    break;
                }
                Sound.play(1, -1);
                break;
            case 1024:
                updateSoundPrompt();
                break;
            case 2048:
                Sound.stop(-1);
                updateExitPrompt();
                break;
            case 8192:
                updateIdle();
                break;
            case 16384:
                Sound.stop(-1);
                updateLoading();
                break;
            case 65536:
                updateTransition();
                break;
            case 262144:
                updateTitle();
                Sound.play(0, -1);
                break;
            case 524288:
                updateRecords();
                break;
            case 1048576:
                updateContinueMenu();
                break;
            case 2097152:
                updateSettings();
                Sound.play(BaseCanvas.previousState == 128 ? 0 : 1, -1);
                break;
            default:
                break;
        }
    }

    protected void showNotify() {
        if (guard8 != Guard.values[8]) {
            return;
        }
        if (BaseCanvas.stopped) {
            BaseCanvas.stopped = false;
            new Thread(this).start();
        }
    }
}
