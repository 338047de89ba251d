/*
 * Models one map object and steps it one frame at a time. update() dispatches on the type bit to
 * the player, enemy/boss, projectile or effect logic, then animate() advances the frame, runs the
 * actor's own script and counts down invincibility and blinking. Positions are kept in 1/256-pixel
 * units and shifted right by 8 for tiles and drawing. Attacks flow from busy(), which lands a hit
 * through the screen once per action, into checkHit() and onHit(), which push the target back and
 * call damage(); items are collected through touch(). Static fields hold the shared screen, the
 * enemy allowed to attack, the last enemy the player hit, and the player's death and boss-event
 * flags, which the level-record constructor resets when it builds the player.
 */
import javax.microedition.lcdui.Graphics;

/** Every character and object on the map: the player, enemies, bosses, projectiles, items, effects and decorations. */
public class Actor {
    /**
     * Type values are single bits, so masks such as BOSS | ENEMY can be tested with one AND; the
     * level record stores the bit position, e.g. 2 for ENEMY.
     */
    static final int PLAYER = 1;
    static final int BOSS = 2;
    static final int ENEMY = 4;
    static final int PROJECTILE = 8;
    static final int ITEM = 16;
    static final int EFFECT = 32;
    static final int BACKDROP = 8192;
    /**
     * Bits of flags: FLAG_PASSIVE keeps an enemy standing, FLAG_HURT and FLAG_ATTACK clear when
     * the current action runs out, and FLAG_DYING is set by damage() on a non-player death.
     */
    static final int FLAG_PASSIVE = 1;
    static final int FLAG_HURT = 16;
    static final int FLAG_ATTACK = 64;
    static final int FLAG_DYING = 128;
    static final int STATE_HIDDEN = 1;
    /**
     * Action numbers index sprite.frames; action 3 is the second blow of the combo, reached as
     * ACT_PUNCH + 1.
     */
    static final int ACT_IDLE = 0;
    static final int ACT_WALK = 1;
    static final int ACT_PUNCH = 2;
    static final int ACT_KICK = 4;
    static final int ACT_HURT = 5;
    static final int ACT_DOWN = 6;
    static final int ACT_SPECIAL = 7;
    /**
     * Item kinds, kept in an item's tag and also used as its starting action.
     */
    static final int ITEM_HP = 1;
    static final int ITEM_SCORE = 2;
    static final int ITEM_ENERGY = 3;
    static final int ITEM_WEAPON = 4;
    private static final int KNIFE_SPRITE = 4;
    /**
     * Masks follow keyBit() in BaseCanvas, where digit n is bit n and UP, DOWN, LEFT, RIGHT, FIRE
     * are bits 10 to 14: KEY_FIRE is FIRE plus keypad 5, KEY_UP is UP plus 2, KEY_DOWN is DOWN
     * plus 8, KEY_LEFT is LEFT plus 4, KEY_RIGHT is RIGHT plus 6, and KEY_SPECIAL is keypad 1.
     */
    private static final int KEY_SPECIAL = 2;
    private static final int KEY_FIRE = 16416;
    private static final int KEY_UP = 1028;
    private static final int KEY_DOWN = 2304;
    private static final int KEY_LEFT = 4112;
    private static final int KEY_RIGHT = 8256;
    /**
     * Whole pixels: REACH is how far beside its target an enemy stops to attack, DEPTH the largest
     * y gap at which two actors can touch.
     */
    private static final int REACH = 20;
    private static final int DEPTH = 6;
    /**
     * Frame counts: BLINK_TIME is the blink length and a non-player's dying delay, POP_TIME how
     * long a number floats, DEATH_TIME the player's delay before the screen changes state.
     */
    private static final int BLINK_TIME = 12;
    private static final int POP_TIME = 12;
    private static final int DEATH_TIME = 30;
    private static final int ENERGY_GAIN = 10;
    private static final int EVENT_DAMAGE = 20;
    static GameScreen screen;
    /**
     * Last actor the player hit; its health gauge is drawn over it until it dies or is disposed.
     */
    static Actor selected;
    /**
     * Index of the one enemy holding the attack turn, or -1 when any enemy in reach may claim it.
     */
    static int focusIndex = -1;
    static boolean deathSequence;
    static boolean pressEventActive;
    static boolean sequenceEventActive;
    // rows [prefix, font, suffix]: row 0 damage numbers, row 3 heal numbers
    static char[][] digitFormats = new char[4][3];
    public short index;
    public short parentIndex = -1;
    public int childCount;
    public int type;
    public int group;
    public int spriteId;
    /**
     * x, y and z are in 1/256 pixel; y is the place along the street's depth, and z is added to y
     * only when drawing.
     */
    public int x;
    public int y;
    public int z;
    public int hp;
    public int maxHp;
    /**
     * Row used for the screen's damage and value tables; a boss raises it after each event.
     */
    public int rank;
    public int element;
    public int weapon;
    public int flags;
    /**
     * Frames left in the current fighting action; 0 means the actor is free to act.
     */
    public int actionTimer;
    public int invincibleTimer;
    public int blinkTimer = BLINK_TIME;
    public boolean active = true;
    public boolean facingLeft;
    public boolean dead;
    public boolean nearOnly;
    public short targetIndex = GameScreen.PLAYER_ALIAS;
    /**
     * Waypoints walked before chasing; followRoute sets it to null when done.
     */
    public byte[] route;
    /**
     * The level record's non-negative alias byte; for items it is the item kind.
     */
    public byte tag;
    public Script script = new Script(null);
    /**
     * Ammo count as characters, rebuilt by setWeapon for drawing.
     */
    public char[] ammoDigits;
    public short[] bodyOffsets;
    /**
     * Body box of the current frame as left, top, right, bottom offsets from x and z; sprite boxes
     * add an attack box at entries 4 to 7.
     */
    public short[] bounds;
    private Sprite sprite;
    private int state;
    private int action;
    private int step;
    private boolean hitDone;
    /**
     * A fire press made while busy, played as soon as the action ends.
     */
    private boolean queued;
    private int chain;
    /**
     * Free frames since the last attack; fewer than 6 continue the combo.
     */
    private int idleFrames;
    /**
     * Damage multiplier: 1 for normal attacks, the energy state for a special.
     */
    private int power = 1;
    private int ammo;
    private int cooldown;
    private int deathTimer;
    private int popTimer;
    private char[] popChars;
    private int popFont;
    private byte[] walkedRoute;
    private int routeStep;
    /**
     * Running boss event: 0 none, 1 press event, 2 sequence event.
     */
    private int event;
    /**
     * Number of boss events started; the next threshold is the byte after this count.
     */
    private int eventsDone;

    Actor(int id, int x, int y, int z, int type, int action, int group) {
        spriteId = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
        this.group = group;
        init(action);
    }

    // a level record: spriteId, type bit, column, row, state, rank, alias, script id
    Actor(byte[] data, short offset, short slot) {
        TileMap map = screen.map;
        index = slot;
        spriteId = data[offset];
        type = 1 << data[offset + 1];
        // Operator order makes these (column * tileSize) << 8 and (row * tileSize + topOffset) <<
        // 8, backdrops skipping the top offset; e.g. column 3 with 16-pixel tiles gives x = 48 <<
        // 8.
        x = (data[offset + 2] & 0xff) * map.tileSize << 8;
        y = (data[offset + 3] & 0xff) * map.tileSize + (type == BACKDROP ? 0 : map.topOffset) << 8;
        rank = data[offset + 5];
        // A negative byte is an alias the screen maps to this slot; otherwise it is kept as the
        // tag.
        if (data[offset + 6] < 0) {
            screen.addAlias(data[offset + 6], slot);
        } else {
            tag = data[offset + 6];
        }
        if (data[offset + 7] != 0) {
            script.load(screen.getScriptTable(data[offset + 7]));
        }
        // The script is left finished after loading, so it only runs once its status is set back
        // to 0.
        script.finish();
        // group holds the types this actor's attacks hit: the player hits bosses and enemies,
        // every other actor hits the player.
        group = type == PLAYER ? BOSS | ENEMY : PLAYER;
        init(type == ITEM ? tag : ACT_IDLE);
        setState(data[offset + 4]);
        if (type == PLAYER) {
            deathSequence = false;
            pressEventActive = false;
            sequenceEventActive = false;
            if (screen.savedWeapon >= 0) {
                // the weapon carried over from the last level, found by its kind
                int ownElement = element;
                int ownHp = maxHp;
                int ownRank = rank;
                rank = screen.savedWeapon;
                // element, maxHp and rank are put back after the lookup, so the player keeps its
                // own while the looked-up element becomes the weapon kind and that rank's primary
                // value its ammo.
                screen.applyActorTable(this);
                screen.weaponIcon = ITEM_WEAPON;
                setWeapon(element, screen.getPrimaryValue(rank));
                element = ownElement;
                maxHp = ownHp;
                rank = ownRank;
            }
            screen.updateHealthBar(this);
            screen.showLevelIntro();
        }
    }

    /**
     * Effects take their sheet and action from their effect row, overriding the given action;
     * every actor then gets its table stats and starts at full hp.
     */
    private void init(int action) {
        if (type == EFFECT) {
            byte[] effect = screen.effectData[spriteId];
            sprite = screen.effectSprites[effect[0]];
            action = effect[1];
        } else {
            sprite = screen.sprites[spriteId];
        }
        screen.applyActorTable(this);
        hp = maxHp;
        nearOnly = type == ENEMY;
        setAction(action);
    }

    void setState(int state) {
        this.state = state;
    }

    void setAction(int action) {
        this.action = action;
        step = 0;
        hitDone = false;
        // Fighters lock into any action beyond walking for one pass of its frames, e.g. a 5-frame
        // punch sets actionTimer to 5; other types, idle and walk leave it 0.
        actionTimer = (type & (PLAYER | BOSS | ENEMY)) != 0 && action > ACT_WALK ? sprite.frames[action].length : 0;
        pose();
    }

    void setFlag(int mask, boolean on) {
        flags = on ? flags | mask : flags & ~mask;
    }

    boolean turn(boolean left) {
        if (facingLeft == left) {
            return false;
        }
        facingLeft = left;
        return true;
    }

    private int frame() {
        byte[] steps = sprite.frames[action];
        // step keeps growing, so the modulo loops the action's frames.
        return steps[step % steps.length];
    }

    /**
     * Keeps bounds and bodyOffsets in step with the frame being shown.
     */
    private void pose() {
        int frame = frame();
        bounds = sprite.boxes[frame];
        bodyOffsets = sprite.anchors[frame];
    }

    boolean isVisible(int offsetX) {
        int screenX = (x >> 8) + offsetX;
        // Visible when not hidden and no more than 24 pixels outside either side of the view.
        return state != STATE_HIDDEN && screenX > -24 && screenX < BaseCanvas.viewWidth + 24;
    }

    boolean isInRange(int left, int right) {
        return x >= left && x <= right;
    }

    void dispose() {
        if (selected == this) {
            selected = null;
        }
        releaseFocus();
    }

    // lets another enemy take its turn to attack
    private void releaseFocus() {
        if (focusIndex == index) {
            focusIndex = -1;
        }
    }

    // done: no longer drawn, dropped by the screen once out of view
    private void remove() {
        active = false;
        state = STATE_HIDDEN;
    }

    /**
     * The actor script runs only while its status is 0; invincibility falls to 0 and blinkTimer
     * climbs back to BLINK_TIME, one per frame.
     */
    void animate() {
        if (script.status == 0) {
            runScript();
        }
        step++;
        pose();
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        if (blinkTimer < BLINK_TIME) {
            blinkTimer++;
        }
    }

    void update() {
        switch (type) {
            case PLAYER:
                updatePlayer();
                break;
            case BOSS:
            case ENEMY:
                updateEnemy();
                break;
            case PROJECTILE:
                updateProjectile();
                break;
            case EFFECT:
                // An effect is removed once it reaches its last frame.
                if (step >= sprite.frames[action].length - 1) {
                    remove();
                }
                break;
            default:
                break;
        }
        animate();
    }

    /**
     * Projectiles and effects are removed here, while shown, active actors with a route keep
     * walking it.
     */
    void updateHidden() {
        if ((type & (PROJECTILE | EFFECT)) != 0) {
            remove();
        } else if (route != null && active && state != STATE_HIDDEN) {
            followRoute();
        }
    }

    private static boolean key(int mask) {
        return BaseCanvas.isKeyPressed(mask) || BaseCanvas.isKeyHeld(mask);
    }

    // counts down the current action, landing its hit once; false when the actor is free to act
    private boolean busy() {
        if (actionTimer == 0) {
            return false;
        }
        // When the timer runs out the hurt and attack flags clear, the attack turn is freed and
        // the actor goes back to idle.
        if (--actionTimer == 0) {
            flags &= ~(FLAG_HURT | FLAG_ATTACK);
            releaseFocus();
            setAction(ACT_IDLE);
            return false;
        }
        short[] box = sprite.boxes[frame()];
        // A frame whose attack box has zero width does no harm; the first frame with a real one
        // hits through the screen, and hitDone limits the action to that one hit.
        if (!hitDone && box[4] != box[6]) {
            hitDone = true;
            screen.hitTargets(this, group);
        }
        return true;
    }

    private void updatePlayer() {
        // After death the player only waits DEATH_TIME frames, then the screen changes state.
        if (deathSequence) {
            if (--deathTimer == 0) {
                deathSequence = false;
                screen.setState(1048576);
            }
            return;
        }
        // Items are picked up even while an action runs.
        screen.findTouch(this, ITEM);
        if (busy()) {
            queued |= BaseCanvas.isKeyPressed(KEY_FIRE);
            return;
        }
        // Dialogs and boss events freeze input and drop a queued attack.
        if (screen.dialogActive || pressEventActive || sequenceEventActive) {
            queued = false;
            return;
        }
        idleFrames++;
        // A special needs a positive energy state and a visible enemy; it spends all energy,
        // multiplies damage by the state and keeps the player invincible for its whole length. A
        // negative state only makes the player blink.
        if (BaseCanvas.isKeyPressed(KEY_SPECIAL)) {
            int energyState = screen.getEnergyState();
            if (energyState > 0 && screen.visibleEnemies > 0) {
                screen.changeEnergy(-screen.maxEnergy, 10);
                power = energyState;
                setAction(ACT_SPECIAL);
                invincibleTimer = actionTimer;
                return;
            }
            if (energyState < 0) {
                blinkTimer = 0;
            }
        }
        if (queued || BaseCanvas.isKeyPressed(KEY_FIRE)) {
            queued = false;
            power = 1;
            if (weapon > 0) {
                throwKnife();
            } else {
                // a quick follow-up continues the combo: punch, punch, kick
                chain = idleFrames < 6 ? (chain + 1) % 3 : 0;
                // Actions 2, 3 and 4 follow each other; with chain 2 a press 3 frames after the
                // last attack wraps chain to 0, and any press after 6 free frames also starts at
                // 0.
                setAction(ACT_PUNCH + chain);
            }
            idleFrames = 0;
            return;
        }
        // Left wins over right and up over down; the player moves 3 pixels across and 2 in depth
        // per frame.
        int dx = key(KEY_LEFT) ? -3 : key(KEY_RIGHT) ? 3 : 0;
        int dy = key(KEY_UP) ? -2 : key(KEY_DOWN) ? 2 : 0;
        walk(dx, dy);
    }

    /**
     * Turns only on horizontal input and restarts the animation only when switching between idle
     * and walk, so a held direction keeps its walk cycle.
     */
    private void walk(int dx, int dy) {
        if (dx != 0) {
            facingLeft = dx < 0;
        }
        moveBy(dx << 8, dy << 8);
        int wanted = dx != 0 || dy != 0 ? ACT_WALK : ACT_IDLE;
        if (action != wanted) {
            setAction(wanted);
        }
    }

    /**
     * The axes are tested apart, so an actor blocked across can still slide in depth, y being
     * tested at the already updated x. The player is held 8 pixels inside the map's limits, e.g.
     * limits 0 and 320 keep x within 8 to 312.
     */
    private void moveBy(int dx, int dy) {
        TileMap map = screen.map;
        int newX = x + dx;
        if (type == PLAYER) {
            newX = Math.max(map.getLeft() + 8 << 8, Math.min(map.getRight() - 8 << 8, newX));
        }
        if (!map.isBlocked(newX >> 8, y >> 8)) {
            x = newX;
        }
        if (!map.isBlocked(x >> 8, y + dy >> 8)) {
            y += dy;
        }
    }

    /**
     * Nothing is thrown while childCount is 2 or more. The punch pose is shown with hitDone set so
     * busy() lands no melee hit; the knife starts 12 pixels ahead and carries the weapon kind for
     * its damage. With ammo 1 the weapon drops to 0 and attacks are punches again.
     */
    private void throwKnife() {
        if (childCount >= 2) {
            return;
        }
        setAction(ACT_PUNCH);
        hitDone = true;
        Actor knife = screen.spawnActor(KNIFE_SPRITE, x + ((facingLeft ? -12 : 12) << 8), y, z, PROJECTILE, 0, group, index);
        if (knife != null) {
            knife.facingLeft = facingLeft;
            knife.weapon = weapon;
            setWeapon(ammo > 1 ? weapon : 0, ammo - 1);
        }
    }

    private void setWeapon(int weapon, int ammo) {
        this.weapon = weapon;
        this.ammo = ammo;
        ammoDigits = Integer.toString(ammo).toCharArray();
    }

    private void updateProjectile() {
        // Knives fly 6 pixels per frame and vanish on a blocked tile or the first actor hit;
        // result holds only the side bit, so a knife never knocks down.
        x += facingLeft ? -6 << 8 : 6 << 8;
        if (screen.map.isBlocked(x >> 8, y >> 8)) {
            remove();
            return;
        }
        Actor target = screen.findCollision(this, group);
        if (target != null) {
            target.onHit(target.x >= x ? 2 : 0, this);
            remove();
        }
    }

    private void updateEnemy() {
        // A dead enemy blinks for BLINK_TIME frames, then is removed, and a boss also hides its
        // health bar.
        if (dead) {
            if (--deathTimer == 0) {
                remove();
                if (selected == this) {
                    selected = null;
                }
                if (type == BOSS) {
                    screen.bossVisible = 0;
                }
            }
            return;
        }
        // Boss events are checked before busy(), so they advance even during an action.
        if (type == BOSS) {
            updateBoss();
        }
        if (busy()) {
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        Actor target = screen.getActor(targetIndex);
        if (!active || screen.dialogActive || pressEventActive || sequenceEventActive || (flags & FLAG_PASSIVE) != 0
                || target == null || target.hp <= 0) {
            walk(0, 0);
        } else if (route != null) {
            followRoute();
        } else {
            // walk to the spot at arm's reach beside the target, then attack when allowed
            int dx = target.x - x >> 8;
            int dy = target.y - y >> 8;
            // gap is the distance to the spot REACH pixels short of the target on this side: a
            // target 50 pixels right gives gap 30 and a walk right at up to the speed stat, while
            // one 10 pixels right gives -10, so the enemy backs off while still facing it.
            int gap = dx > 0 ? dx - REACH : dx + REACH;
            // Within 4 pixels of that spot and 3 of depth it attacks if its cooldown is over and
            // no other enemy holds the turn; otherwise it waits in place.
            if (Math.abs(gap) <= 4 && Math.abs(dy) <= DEPTH >> 1) {
                facingLeft = dx < 0;
                if (cooldown == 0 && (focusIndex < 0 || focusIndex == index)) {
                    byte[] stats = screen.getStats(spriteId);
                    focusIndex = index;
                    // stats[2] frames must pass before this enemy attacks again.
                    cooldown = stats[2];
                    flags |= FLAG_ATTACK;
                    setAction(ACT_PUNCH);
                } else {
                    walk(0, 0);
                }
            } else {
                int speed = screen.getStats(spriteId)[1];
                // Depth is closed 1 pixel per frame.
                walk(Math.max(-speed, Math.min(speed, gap)), dy > 0 ? 1 : dy < 0 ? -1 : 0);
                facingLeft = dx < 0;
            }
        }
    }

    // a route table row: unused byte, then (column, row) waypoints
    private void followRoute() {
        // A new route starts at byte 1; once fewer than two bytes remain the route is dropped and
        // chasing resumes.
        if (route != walkedRoute) {
            walkedRoute = route;
            routeStep = 1;
        }
        if (routeStep + 1 >= route.length) {
            route = null;
            return;
        }
        TileMap map = screen.map;
        // Waypoints map to pixels as the level record's positions do. One counts as reached when
        // both distances are within the speed stat, and the actor still walks that frame, each
        // axis clamped to the speed.
        int dx = (route[routeStep] & 0xff) * map.tileSize - (x >> 8);
        int dy = (route[routeStep + 1] & 0xff) * map.tileSize + map.topOffset - (y >> 8);
        int speed = screen.getStats(spriteId)[1];
        if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
            routeStep += 2;
        }
        walk(Math.max(-speed, Math.min(speed, dx)), Math.max(-speed, Math.min(speed, dy)));
    }

    // the boss starts a press event, then sequence events, as its hp falls below the percentages of its extra table
    private void updateBoss() {
        if (screen.bossVisible == 0) {
            screen.bossVisible = 1;
            screen.updateHealthBar(this);
        }
        byte[] plan = screen.getExtraTable(spriteId);
        // With maxHp 200 and a next threshold of 50 the event starts once hp is 100 or less. Only
        // the first event is a press event, and none starts while another runs.
        if (event == 0 && !pressEventActive && !sequenceEventActive && plan != null && eventsDone + 1 < plan.length
                && hp * 100 <= maxHp * plan[eventsDone + 1]) {
            event = ++eventsDone == 1 ? 1 : 2;
            if (event == 1) {
                screen.startPressEvent();
                screen.qteProgress = 1;
            } else {
                screen.startSequenceEvent();
            }
        } else if (event == 1) {
            // A press event succeeds when qteTimer reaches qteDuration and fails when it falls to
            // 0; a sequence event succeeds when qteProgress reaches qteCount and fails when time
            // runs out.
            if (screen.qteTimer >= screen.qteDuration) {
                eventOutcome(true);
                screen.qteTimer = screen.qteDuration + 1;
            } else if (screen.qteTimer <= 0) {
                eventOutcome(false);
                pressEventActive = false;
                screen.qteProgress = 0;
            }
        } else if (event == 2) {
            if (screen.qteProgress >= screen.qteCount) {
                eventOutcome(true);
                screen.qteProgress = screen.qteCount + 1;
            } else if (screen.qteTimer >= screen.qteDuration) {
                eventOutcome(false);
                sequenceEventActive = false;
                screen.qteTimer = 0;
                screen.qteProgress = 0;
            }
        }
    }

    /**
     * Either outcome ends the event and raises rank. Success costs the boss a fifth of maxHp (40
     * of 200), failure costs the player EVENT_DAMAGE, both through damage(), which ignores
     * invincibility.
     */
    private void eventOutcome(boolean success) {
        if (event == 2) {
            screen.shortenSequenceEvent();
        }
        event = 0;
        rank++;
        if (success) {
            damage(maxHp / 5);
        } else {
            screen.actors[screen.playerIndex].damage(EVENT_DAMAGE);
        }
    }

    // -1: no hit; else bit 1 set when the target is on the right, bit 0 for a strong hit
    int checkHit(Actor target) {
        short[] box = sprite.boxes[frame()];
        if (box[4] == box[6] || !inLine(target) || !target.overlaps(this, box, 4)) {
            return -1;
        }
        // Actions from ACT_KICK up are strong, so the combo's third blow knocks down; a kick with
        // the target on the right gives 3.
        return (target.x >= x ? 2 : 0) | (action >= ACT_KICK ? 1 : 0);
    }

    // a live, shown actor within the depth of this one's street line
    private boolean inLine(Actor other) {
        return !other.dead && other.active && other.state != STATE_HIDDEN && Math.abs(other.y - y) <= DEPTH << 8;
    }

    // world x of a box edge: near is the edge facing right, far the opposite one, mirrored when facing left
    private int edge(int near, int far) {
        // With x at 100 and a box from 2 to 10, facing right spans 102 to 110 and facing left 90
        // to 98.
        return (x >> 8) + (facingLeft ? -far : near);
    }

    // whether this actor's body box meets the box at box[at..at + 3] of the given actor
    private boolean overlaps(Actor other, short[] box, int at) {
        int left = other.edge(box[at], box[at + 2]);
        int right = other.edge(box[at + 2], box[at]);
        // Boxes must strictly overlap across; their tops and bottoms are measured from z, since
        // depth is checked apart by inLine.
        return left < edge(bounds[2], bounds[0]) && right > edge(bounds[0], bounds[2])
                && (other.z >> 8) + box[at + 1] < (z >> 8) + bounds[3] && (other.z >> 8) + box[at + 3] > (z >> 8) + bounds[1];
    }

    boolean collides(Actor other) {
        // Body against body, used when touching items.
        return inLine(other) && other.overlaps(this, bounds, 0);
    }

    boolean onHit(int result, Actor attacker) {
        // Dead, inactive, drained or invincible actors ignore hits.
        if (dead || !active || hp <= 0 || invincibleTimer > 0) {
            return false;
        }
        // Hits from the player's own projectiles count as the player's too.
        boolean byPlayer = attacker.type == PLAYER || attacker.parentIndex == screen.playerIndex;
        // Damage comes from the table by this actor's rank and the attacker's weapon or element; a
        // 0 falls back to the attacker's first stat, then it is multiplied by the attacker's
        // power.
        int amount = screen.getDamage(rank, attacker.weapon > 0 ? attacker.weapon : attacker.element);
        if (amount == 0) {
            amount = screen.getStats(attacker.spriteId)[0];
        }
        amount *= attacker.power;
        // The target turns toward the attacker and is pushed 6 pixels away from it; result 2,
        // target on the right, pushes it right.
        facingLeft = (result & 2) != 0;
        moveBy((result & 2) != 0 ? 6 << 8 : -6 << 8, 0);
        releaseFocus();
        flags = flags & ~FLAG_ATTACK | FLAG_HURT;
        setAction((result & 1) != 0 ? ACT_DOWN : ACT_HURT);
        // The player gets 12 invincible frames and blinks; others get only 2, so a combo keeps
        // landing on them.
        if (type == PLAYER) {
            invincibleTimer = 12;
            blinkTimer = 0;
        } else {
            invincibleTimer = 2;
        }
        pop(0, amount);
        damage(amount);
        // Player hits build combo and energy, select the target for its gauge and, while hitCount
        // is below 2, spawn a hit effect whose id is the strong bit, raised by half the body's top
        // offset.
        if (byPlayer) {
            screen.addCombo();
            screen.changeEnergy(ENERGY_GAIN, 4);
            selected = this;
            if (screen.hitCount++ < 2) {
                screen.spawnActor(result & 1, x, y + 256, z + (bounds[1] << 7), EFFECT, 0, 0, -1);
            }
        }
        return true;
    }

    /**
     * hp stops at 0 and later calls do nothing. A killed player starts the DEATH_TIME sequence;
     * any other actor is marked dead, blinks for BLINK_TIME frames, frees the attack turn and
     * reports its rank's secondary value through addPickup.
     */
    void damage(int amount) {
        if (hp <= 0) {
            return;
        }
        hp = Math.max(0, hp - amount);
        if ((type & (PLAYER | BOSS)) != 0) {
            screen.updateHealthBar(this);
        }
        if (hp > 0) {
            return;
        }
        deathTimer = type == PLAYER ? DEATH_TIME : BLINK_TIME;
        if (type == PLAYER) {
            deathSequence = true;
        } else {
            dead = true;
            flags |= FLAG_DYING;
            blinkTimer = 0;
            releaseFocus();
            screen.addPickup(0, screen.getSecondaryValue(rank));
        }
        setAction(ACT_DOWN);
    }

    // items give hp, score, energy or a weapon with ammo
    int touch(Actor item) {
        // Returns 0 when the item is not touched, else its kind; the item's rank picks its value.
        if (!collides(item)) {
            return 0;
        }
        int value = screen.getPrimaryValue(item.rank);
        switch (item.tag) {
            case ITEM_HP:
                // Healing is capped at maxHp and shown with the heal number row.
                hp = Math.min(maxHp, hp + value);
                pop(3, value);
                screen.updateHealthBar(this);
                break;
            case ITEM_ENERGY:
                screen.changeEnergy(value, 6);
                break;
            case ITEM_WEAPON:
                screen.weaponIcon = ITEM_WEAPON;
                setWeapon(item.element, value);
                break;
            default:
                break;
        }
        // Only score items pass their value to addPickup.
        screen.addPickup(item.tag, item.tag == ITEM_SCORE ? value : 0);
        item.remove();
        return item.tag;
    }

    /**
     * Builds prefix, digits, suffix from a digitFormats row, so 25 becomes four characters, and
     * shows them for POP_TIME frames.
     */
    private void pop(int format, int value) {
        char[] row = digitFormats[format];
        String digits = Integer.toString(value);
        popChars = new char[digits.length() + 2];
        popChars[0] = row[0];
        digits.getChars(0, digits.length(), popChars, 1);
        popChars[popChars.length - 1] = row[2];
        popFont = row[1];
        popTimer = POP_TIME;
    }

    // actor scripts: [wait] [opcode] [arguments]; 0 ends and resumes the main script
    private void runScript() {
        while (true) {
            // Skips the wait byte in front of each opcode; reading past the data yields 0, which
            // ends the script.
            script.position++;
            switch (script.readByte()) {
                case 0:
                    script.finish();
                    // The main script is resumed only when it was suspended waiting for this one.
                    if (screen.script.status == 1) {
                        screen.script.status = 0;
                    }
                    return;
                case 1:
                    setAction(script.readByte());
                    continue;
                // Walks by the two argument bytes once per frame for as many frames as the wait
                // byte says: delay(3) steps back over opcode, arguments and wait byte until the
                // count is met, so a wait of 4 walks four frames and 0 or 1 walks once.
                case 2:
                    {
                        byte dx = script.readByte();
                        walk(dx, script.readByte());
                        script.delay(3);
                        return;
                    }
                // Idles for the wait byte's number of frames.
                case 3:
                    script.delay(1);
                    return;
                case 4:
                    screen.spawnFromScript(script, this);
                    continue;
                default:
                    // An unknown opcode unloads the script; the next read gives 0 and case 0 ends
                    // it.
                    System.out.println("unknown actor script opcode at " + script.position + script.trace);
                    script.load(null);
                    continue;
            }
        }
    }

    /**
     * Drawn at y + z; while blinkTimer is below BLINK_TIME the sprite shows only on even counts,
     * so it flickers.
     */
    void draw(int offsetX, int offsetY) {
        int screenX = (x >> 8) + offsetX;
        int screenY = (y >> 8) + offsetY + (z >> 8);
        if (blinkTimer >= BLINK_TIME || (blinkTimer & 1) == 0) {
            sprite.draw(screenX, screenY, frame(), facingLeft, false);
        }
        if (this == selected) {
            screen.drawGauge(screenX, screenY + bounds[1] - 5, hp, maxHp, 16711680);
        }
        if (popTimer > 0) {
            // The number starts 14 pixels above the body top and rises one pixel per frame for
            // POP_TIME frames.
            screen.drawDigits(screenX, screenY + bounds[1] - 14 - POP_TIME + popTimer, popChars, popFont, 0, Graphics.TOP | Graphics.HCENTER);
            popTimer--;
        }
    }
}
