/*
 * Drives the player-controlled actor. Each tick, update() drinks potions when HP or MP drops to
 * 30% of its maximum, counts down skill cooldowns and the empowered-mode timer, and turns key
 * input into a pending action and a requested facing. It then runs the inherited update and
 * dispatches on the current state to onStand, onStart, processMove or the mode and leadership
 * switches, while onCast and onPain run the cast and hit states. All stats live in the inherited
 * combat array: levelling, equipment, potions and the empowered mode add to and subtract from it
 * in matched pairs. Equipment and potions are kept in two Hashtables keyed by the item code as a
 * string, and writeState and readState must stay in the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Player actor. State is attrs[3], facing is attrs[15], mode is attrs[6] (1 normal, 2 empowered),
 * and numeric stats are indexes into combat.
 */
public final class Hero extends GameActor {
    /**
     * Animation index per state. The row is attrs[3] and the column is (variant << 2) + facing, so
     * each variant takes four facings. For example, state 5 with kind 2 facing 3 reads column 11,
     * which is 17. Rows 10 to 15 hold no entries. Row 6 has eight entries because its variant is
     * combo.
     */
    private static short[][] frameTable = {
            {0, 0, 1, 2},
            {3, 3, 4, 5},
            {0, 0, 1, 2},
            {0, 0, 1, 2},
            {3, 3, 4, 5},
            {9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29, 33, 33, 33, 33, 30, 30, 31, 32},
            {34, 34, 35, 36, 37, 37, 38, 39},
            {0, 0, 1, 2},
            {43, 43, 44, 45},
            {6, 6, 7, 8},
            new short[0],
            new short[0],
            new short[0],
            new short[0],
            new short[0],
            new short[0],
            {40, 40, 41, 42},
            {77, 77, 77, 77}
    };
    /**
     * Tick count kept while the hero is free of flags 128 and 256. The regen check takes it modulo
     * the interval, and it is saved with the state.
     */
    private int tickCounter2;
    /**
     * Action requested by this tick's input: -1 none, 1 walk, 2 run, 3 attack, 4 chain attack,
     * 5/6/7/10 skills from castSkill, 11 mode toggle. It is consumed by the state handlers.
     */
    private short pendingAction;
    /**
     * Facing requested by input, 0 to 3, or -1 for none. The direction keys 1, 2, 4 and 8 map to
     * slots 2, 3, 0 and 1.
     */
    private short pendingSlot;
    /**
     * Animation cursor for the level-up effect (sequence 50) that paint plays while
     * effectFrameVisible is set.
     */
    private short[] effectFrame = new short[2];
    private boolean effectFrameVisible;
    /**
     * Static, so it is shared by every Hero and stored by writeState. While set, applyFrame keeps
     * the current animation and the handlers drop attack and skill actions.
     */
    private static boolean isStunned;
    public static boolean doubleExp;
    /**
     * Animation cursor for the skill effect whose sequence index sits in combat[43].
     */
    private short[] skillEffectFrame = new short[2];
    /**
     * When true, setState swaps the stand, run and walk states (0, 9, 1) for 12, 14 and 13. States
     * 10 and 11 switch it on and off.
     */
    private boolean isleadership = false;
    /**
     * Ticks left in mode 2. It is set to seconds * 1000 / 75, so 10 seconds gives 133 ticks, and
     * update() reverts the mode when it reaches zero.
     */
    private static int modeTicksLeft;
    /**
     * The bonuses stored here when mode 2 starts are the exact amounts returnToTown later
     * subtracts, so they must not change while the mode is active.
     */
    public static int speedBonus;
    public static int ATK;
    public static int DEF;
    public static int molingzhi;
    private boolean attackLater = false;
    /**
     * Maps row j of GameDataLoader.npcTables[0] to the combat index that setLevel adjusts. A -1
     * skips the row. For example, row 2 feeds combat[5] and row 11 feeds combat[26].
     */
    private static final short[] statSlots;
    private short[] poket = new short[15];
    /**
     * Skill keys, checked in this order. Entry k pairs with fightslot[k], so the first pressed key
     * with a filled slot wins.
     */
    private static int[] buttonMask = {32, 64, 256, 512};
    private static int[] slotValues = new int[4];
    /**
     * Skill id bound to each of the four skill buttons, or -1 when the button is empty.
     */
    private static int[] fightslot = {0, 1, 2, 3};
    private static short[][] skillIconBounds;
    private static byte knockbackMode;
    /**
     * Remaining cooldown ticks per skill id. castSkill sets them and update() lowers them by one
     * each tick.
     */
    private int[] skillCooldowns = new int[10];
    /**
     * Owned equipment, keyed by getCode() + "". Equipped slots in combat[28], [29], [32] and [33]
     * hold these codes.
     */
    public Hashtable equipmentItems = new Hashtable();
    /**
     * Owned potions with the same key scheme. state[2] is the stack count.
     */
    public Hashtable scrollItems = new Hashtable();

    static {
        doubleExp = false;
        // The array has twelve entries, matching the stat rows setLevel reads. Only rows 2, 4, 5,
        // 6 and 11 are applied.
        statSlots = (new short[]{-1, -1, 5, -1, 7, 8, 9, -1, -1, -1, -1, 26});
        knockbackMode = 0;
    }

    /**
     * Clamps gold in combat[11] to 0..999999 instead of failing. For example, 999990 + 20 stores
     * 999999 and 5 - 10 stores 0. It always returns true.
     */
    public final boolean addGold(int i)
    {
        if (combat[11] + i > 999999) {
            combat[11] = 999999;
        } else if (combat[11] + i < 0) {
            combat[11] = 0;
        } else {
            combat[11] += i;
        }
        return true;
    }


    public final void init()
    {
        // Replaces the whole stat array, so call this before anything reads combat. Base values
        // are copied from attrs slots 16 to 20.
        combat = new int[58];
        combat[2] = attrs[16];
        combat[37] = attrs[19];
        combat[10] = 0;
        combat[3] = attrs[17];
        combat[21] = attrs[18];
        // Equipment slots 28, 29, 32 and 33 start empty (-1). equipItem and unequipSlot rely on -1
        // meaning nothing to remove.
        combat[29] = -1;
        combat[30] = -1;
        combat[31] = -1;
        combat[32] = -1;
        combat[28] = -1;
        combat[33] = -1;
        combat[34] = 0;
        combat[35] = 0;
        combat[36] = 5;
        combat[41] = 100;
        combat[12] = 0;
        combat[13] = 0;
        combat[14] = 0;
        combat[18] = 0;
        combat[19] = 0;
        combat[20] = 0;
        combat[15] = 0;
        combat[16] = 0;
        combat[17] = 0;
        combat[25] = 0;
        combat[23] = 0;
        combat[24] = 0;
        // combat[44] is a gauge filled by hits and capped at combat[45]. Mode toggle action 11
        // needs it full.
        combat[44] = 100;
        combat[45] = 100;
        combat[51] = 3;
        combat[49] = 3;
        combat[45] = 100;
        // Level 1 with initial set: n is 0, so only the constant term of each stat curve is added
        // and nothing is subtracted first.
        setLevel(((short) (1)), true);

        for (int _i = 0; _i < poket.length; _i++) {
            poket[_i] = -1;
        }
        combat[38] = attrs[20];
        combat[39] = 0;
        combat[40] = 15;
        // No skill effect playing. paint treats any negative value as idle.
        combat[43] = -1;
    }


    /**
     * Starts a skill effect animation. The value is a sequence index in the current mode's
     * animation set, and paint clears it when the sequence ends.
     */
    public final void setSkillEffect(int val)
    {
        combat[43] = val;
    }

    public final void paint(Graphics g, int baseX, int baseY)
    {
        // The skill effect is drawn before the body so it sits behind the hero. The cursor
        // reaching (0, 0) marks the end of the sequence and clears combat[43].
        if (combat[43] >= 0) {
            Animation _anim;
            _anim = ((Game.anims[attrs[6]]));
            _anim.advanceCursor((short) combat[43], skillEffectFrame);
            if (skillEffectFrame[0] == 0 && skillEffectFrame[1] == 0) {
                combat[43] = -1;
            } else {
                _anim.drawSprites(g, combat[43], skillEffectFrame[0], baseX,
                        baseY, false);
            }
        }
        super.paint(g, baseX, baseY);

        // The level-up effect is drawn after the body, on top. It hides itself once its cursor
        // wraps back to (0, 0).
        if (effectFrameVisible) {
            Animation _anim;
            _anim = ((Game.anims[attrs[6]]));
            _anim.advanceCursor((short) 50, effectFrame);
            if (effectFrame[0] == 0 && effectFrame[1] == 0) {
                effectFrameVisible = false;
            } else {
                _anim.drawSprites(g, 50, effectFrame[0], baseX, baseY,
                        false);
            }
        }
    }

    public final boolean tryHit(GameActor atk)
    {
        int damage;

        // In cast state 5 with a skill kind (5 to 8), the hero cannot be hit. The attack is
        // refused before any damage.
        if ((attrs[3] == 5) && (
                		(kind == 5) ||
                        (kind == 6) ||
                        (kind == 7) ||
                        (kind == 8)
                ))
        {
            return false;
        }

        switch (attrs[3]) {
            case 0: // '\0'
            case 1: // '\001'
            case 3: // '\003'
            case 5: // '\005'
            case 9: // '\t'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
                // Flag 0x1000 skips damage and reaction but still counts as a hit: the gauge gain
                // and the true return below apply either way.
                if ((attrs[2] & 0x1000) != 4096) {
                    if ((damage = applyDamage(atk.combat[8],
                            combat[9])) > 0) {
                        // Damage popup text is "$" followed by the negated amount, shown only when
                        // applyDamage reports more than zero.
                        addPopup(0, "$" +
                                String.valueOf(-damage));
                    }
                    if (hasFlag(128)) {
                        setState(((short) (8)));
                    } else {
                        lastAttackDir = atk.attrs[15];
                        // The attacker's frame time picks the knockback style, which onPain later
                        // reads. 2 gives a repeated move, anything else a slide.
                        knockbackMode = (byte) atk.getFrameTime();
                        setKnockback(atk, knockbackMode);
                        setState(((short) (6)));
                    }
                }
                // Taking a hit adds 5 to the gauge, capped at the maximum. For example, 97 of 100
                // becomes 100, not 102.
                combat[44] += 5;
                combat[44] = Math.min(combat[44], combat[45]);
                return true;

        }

        return false;
    }

    public final boolean tryAttack(Projectile _meet)
    {
        // Only states that can be hit pass projectiles to the base class. This list matches
        // tryHit's, so projectiles are ignored during casts of other states or knockback.
        if (((attrs[3] == 0) || 
        		(attrs[3] == 12) || 
        		(attrs[3] == 1) || 
        		(attrs[3] == 13) || 
        		(attrs[3] == 14) || 
        		(attrs[3] == 9) || 
        		(attrs[3] == 3) || 
        		(attrs[3] == 5)))
        {
            return super.tryAttack(_meet);
        }
        else
        {
            return false;
        }
    }

    public final void setState(short state)
    {
        // Leadership remaps only states 0, 9 and 1. For example, setState(1) enters 13, which
        // update() handles with onStart.
        if (isleadership) {
            switch (state) {
                case 0:
                    state = 12;
                    break;
                case 9:
                    state = 14;
                    break;
                case 1:
                    state = 13;
                    break;
            }
        }
        super.setState(state);
        // Any state change cancels a queued chain attack, so onCast must set attackLater again
        // after it calls setState.
        attackLater = false;
        stateChanged = true;
    }

    public final void applyFrame()
    {
        // The variant selects the four-column block in frameTable: the attack kind in state 5, the
        // combo count in state 6, and 0 otherwise.
        byte variant = 0;

        switch (attrs[3]) {
            default:
                break;
            case 5: // '\005'
                variant = (byte) kind;
                break;
            case 6: // '\006'
                variant = combo;
                break;
            case 15: // '\017'
                variant = 0;
                break;
        }
        // While stunned, the animation is left as is, so the current frame keeps showing.
        if (!isStunned) {
            super.setAnimIndex(frameTable[attrs[3]][(variant << 2)
                    + attrs[15]]);
        }
    }

    public final boolean update()
    {
        int hpPotion = 0;
        int mpPotion = 2;

        // At or below 30% HP it tries potion code (1, 0), then (1, 1), and stops at the first one
        // owned. For example, with 250 max HP the threshold is 75.
        if (combat[4] <= (combat[5] * 30) / 100) {
            // 自动吃药 包括大小药
            for (; hpPotion <= 1; hpPotion++) {
                if (usePotion(GameItem.create((short) 1,
                        (short) hpPotion))) {
                    break;
                }
            }
        }
        if (combat[6] <= (combat[7] * 30) / 100) {
            // MP works the same way, trying codes (1, 2) and then (1, 3).
            for (; mpPotion <= 3; mpPotion++) {
                if (usePotion(GameItem.create((short) 1,
                        (short) mpPotion))) {
                    break;
                }
            }
        }
        // modeTicksLeft counts down once per tick in mode 2; reaching zero reverts to mode 1 and
        // takes back the stat bonuses.
        if ((attrs[6] == 2) && (Game.runState != 0) &&
                (--modeTicksLeft <= 0)) {
            returnToTown(true);
        }
        // Cooldowns tick down even while input is blocked, so they keep running during knockback
        // or when flags 128 or 256 are set.
        for (int _i = 0; _i < skillCooldowns.length; _i++) {
            if (skillCooldowns[_i] > 0) {
                skillCooldowns[_i]--;
            }
        }
        if (!hasFlag(128) && !hasFlag(256)) {
            tickCounter2++;
            // Regen interval is in seconds and is turned into 75 ms ticks. For example, 3 seconds
            // is 40 ticks, so HP and energy grow by combat[34] and combat[35] every 40th tick.
            if (BattleStats.isActive(7)) {
                int regenInterval = BattleStats.getSkillValue(
                        7, 12);

                if (tickCounter2 %
                        ((regenInterval * 1000) / 75) == 0) {
                    changeHp(combat[34]);
                    changeEnergy(combat[35]);
                }
            }
            // Cleared each tick so a handler never sees an action from an earlier tick.
            pendingAction = -1;
            // Input is read only without flag 0x2000 and without status effect 2. Otherwise
            // pendingAction and pendingSlot keep their cleared or earlier values.
            if (((attrs[2] & 0x2000) != 8192)
                    && !statusActive[2]) {

                // first pressed skill key whose slot holds a skill
                int skill = -1;
                for (int _k = 0; _k < buttonMask.length; _k++) {
                    if (Input.isKeyPressed(buttonMask[_k]) && fightslot[_k] >= 0) {
                        skill = fightslot[_k];
                        break;
                    }
                }

                pendingAction = -1;
                pendingSlot = -1;

                switch (attrs[3]) {
                    case 13: // '\r'
                    case 1: // '\001'
                        // Walk states: an attack key beats movement, a held direction key walks
                        // that way, and a skill is cast only when nothing else is pressed.
                        if (Input.isKeyPressed(0x80) || Input.isKeyPressed(16384)) {
                            pendingAction = 3;
                            pendingSlot = attrs[15];
                        } else if (Input.isKeyDown(1)) {
                            pendingAction = 1;
                            pendingSlot = 2;
                        } else if (Input.isKeyDown(2)) {
                            pendingAction = 1;
                            pendingSlot = 3;
                        } else if (Input.isKeyDown(4)) {
                            pendingAction = 1;
                            pendingSlot = 0;
                        } else if (Input.isKeyDown(8)) {
                            pendingAction = 1;
                            pendingSlot = 1;
                        } else {
                            if (skill >= 0) {
                                castSkill(skill);
                            }
                        }
                        break;

                    case 12: // '\f'
                    case 0: // '\0'
                        // Standing states check in order: key 0x400 for the mode toggle, the
                        // attack key, double-tapped directions (run), held directions, then single
                        // presses, which only turn the hero. Leadership state 12 treats a held
                        // direction as running.
                        if (Input.isKeyPressed(0x400)) {
                            pendingAction = 11;
                            pendingSlot = attrs[15];
                        } else if (Input.isKeyPressed(0x4000) ||
                                Input.isKeyDown(0x4000)) {
                            pendingAction = 3;
                            pendingSlot = attrs[15];
                        } else if (Input.isKeyDoubleTapped(1)) {
                            pendingAction = 2;
                            pendingSlot = 2;
                        } else if (Input.isKeyDoubleTapped(2)) {
                            pendingAction = 2;
                            pendingSlot = 3;
                        } else if (Input.isKeyDoubleTapped(4)) {
                            pendingAction = 2;
                            pendingSlot = 0;
                        } else if (Input.isKeyDoubleTapped(8)) {
                            pendingAction = 2;
                            pendingSlot = 1;
                        } else if (Input.isKeyDown(1)) {
                            if (attrs[3] == 12) {
                                pendingAction = 2;
                                pendingSlot = 2;
                            } else {
                                pendingAction = 1;
                                pendingSlot = 2;
                            }
                        } else if (Input.isKeyDown(2)) {
                            if (attrs[3] == 12) {
                                pendingAction = 2;
                                pendingSlot = 3;
                            } else {
                                pendingAction = 1;
                                pendingSlot = 3;
                            }
                        } else if (Input.isKeyDown(4)) {
                            if (attrs[3] == 12) {
                                pendingAction = 2;
                                pendingSlot = 0;
                            } else {
                                pendingAction = 1;
                                pendingSlot = 0;
                            }
                        } else if (Input.isKeyDown(8)) {
                            if (attrs[3] == 12) {
                                pendingAction = 2;
                                pendingSlot = 1;
                            } else {
                                pendingAction = 1;
                                pendingSlot = 1;
                            }
                        } else if (Input.isKeyPressed(1)) {
                            pendingSlot = 2;
                        } else if (Input.isKeyPressed(2)) {
                            pendingSlot = 3;
                        } else if (Input.isKeyPressed(4)) {
                            pendingSlot = 0;
                        } else if (Input.isKeyPressed(8)) {
                            pendingSlot = 1;
                        } else {
                            if (skill >= 0) {
                                castSkill(skill);
                            }
                        }
                        break;

                    case 5: // '\005'
                        // During a normal attack combo (kind 0 to 3), the attack key queues action
                        // 4. onCast turns that into the next combo step.
                        if ((Input.isKeyDown(0x4000) ||
                                Input.isKeyPressed(0x4000)) && (
                                (kind == 0) ||
                                        (kind == 1) ||
                                        (kind == 2) ||
                                        (kind == 3)
                        )) {
                            pendingAction = 4;
                            pendingSlot = attrs[15];
                        }
                        if (((kind == 0) || (kind == 1) || (kind == 2) || (kind == 3) ||
                                (kind == 4))) {
                            if (Input.isKeyPressed(1))
                            {
                                pendingSlot = 2;
                            } else if (Input.isKeyPressed(2))
                            {
                                pendingSlot = 3;
                            } else if (Input.isKeyPressed(8)) {
                                pendingSlot = 1;
                            } else if (Input.isKeyPressed(4)) {
                                pendingSlot = 0;
                            } else {
                                if (skill >= 0) {
                                    castSkill(skill);
                                }
                            }
                            // Turning mid-attack keeps the animation position. The frame cursor is
                            // saved before setDirection and restored after, so the swing is not
                            // restarted.
                            if ((attrs[15] != pendingSlot) &&
                                    (pendingSlot != -1)) {

                                short subTick = frame[1];
                                short frameIndex = frame[0];

                                setDirection(pendingSlot);
                                frame[1] = subTick;
                                frame[0] = frameIndex;
                            }
                        }

                }
                // Key 16 cycles Game.toggleIndex through 0 and 1.
                if (Input.isKeyPressed(16)) {
                    if (++Game.toggleIndex > 1) {
                        Game.toggleIndex = 0;
                    }
                    switch (Game.toggleIndex) {
                        default:
                            break;
                        case 1: // '\001'
                            Game.toggleFlag = false;
                            break;
                        case 0: // '\0'
                            Game.toggleFlag = false;
                            break;
                    }
                }
            }
        }

        // If the base update reports it has handled the tick, the per-state logic below is
        // skipped.
        if (super.update()) {
            return true;
        }

        switch (attrs[3]) {
            default:
                break;

            case 17: // '\021'
                // State 17 waits for its animation to finish, then enters mode 2 with the same
                // bonus steps as setMode. The timer comes from skill 8's value 12 in seconds.
                if (isIdle()) {
                    attrs[6] = 2;
                    speedBonus = BattleStats.getSkillValue(9, 0);
                    ATK = BattleStats.getSkillValue(9, 5);
                    DEF = BattleStats.getSkillValue(9, 6);
                    molingzhi = BattleStats.getSkillValue(9, 6);
                    combat[2] += speedBonus;
                    combat[8] += ATK;
                    combat[9] += DEF;
                    combat[36] += molingzhi;
                    modeTicksLeft = (BattleStats.getSkillValue(8, 12) * 1000) / 75;
                    setState(((short) (0)));
                }
                break;

            case 16: // '\020'
                if (isIdle()) {
                    setState(((short) (0)));
                }
                break;

            case 14: // '\016'
                processMove();
                break;

            case 13: // '\r'
                onStart();
                break;

            case 12: // '\f'
                onStand();
                // States 12, 9, 10 and 11 return true after their handler, while other states fall
                // through to false.
                return true;
            case 9: // '\t'
                processMove();
                return true;
            case 10: // '\n'
                if (isIdle()) {
                    isleadership = true;
                    setState(((short) (0)));
                }
                return true;
            case 11: // '\013'
                if (isIdle()) {
                    isleadership = false;
                    setState(((short) (0)));
                }
                return true;
        }

        return false;
    }

    public final void onStand()
    {
        // The turn is applied before acting, so an attack or move starts in the requested
        // direction.
        if ((pendingSlot != -1) && (attrs[15] != pendingSlot)) {
            setDirection(pendingSlot);
        }
        // While stunned, only walk (1) and attack (3) survive. Attack is then blocked below by its
        // own isStunned check.
        if (isStunned) {
            if ((pendingAction != 1) && (pendingAction != 3)) {
                pendingAction = -1;
            }
        }
        switch (pendingAction) {
            case 1: // '\001'
                setState(((short) (1)));
                break;

            case 3: // '\003'
                // Flag 0x4000 blocks every attack and skill start. The same check appears in
                // onStart, processMove, onCast and castSkill.
                if (!hasFlag(0x4000) && !isStunned) {
                    kind = 0;
                    setState(((short) (5)));
                }
                break;

            case 5: // '\005'
                if (!hasFlag(0x4000) && !isStunned) {
                    kind = 5;
                    setState(((short) (5)));
                }
                break;

            case 6: // '\006'
                if (!hasFlag(0x4000) && !isStunned) {
                    kind = 6;
                    setState(((short) (5)));
                }
                break;

            case 7: // '\007'
                if (!hasFlag(0x4000) && !isStunned) {
                    kind = 7;
                    setState(((short) (5)));
                }
                break;

            case 10: // '\n'
                if (!hasFlag(0x4000) && !isStunned) {
                    kind = 8;
                    setState(((short) (5)));
                }
                break;

            case 2: // '\002'
                setState(((short) (9)));
                break;

            case 11: // '\013'
                // The mode toggle needs skill 8 active, no flag 0x8000 and a full gauge. From mode
                // 1 it empties the gauge and plays state 17. From mode 2 it only resets to
                // standing and leaves the mode unchanged.
                if (BattleStats.isActive(8) &&
                        !hasFlag(0x8000) &&
                        (combat[44] == combat[45])) {
                    if (attrs[6] == 1) {
                        combat[44] = 0;
                        setState(((short) (17)));
                    } else {
                        setState(((short) (0)));
                    }
                }
                break;
        }
    }

    public final void setMode(short val)
    {
        // Toggles between mode 1 and mode 2. Asking for the current mode does nothing, and any
        // mode other than 1 goes through returnToTown.
        if (attrs[6] == val) {
            return;
        }
        if (attrs[6] == 1) {
            attrs[6] = 2;
            speedBonus = BattleStats.getSkillValue(9, 0);
            ATK = BattleStats.getSkillValue(9, 5);
            DEF = BattleStats.getSkillValue(9, 6);
            molingzhi = BattleStats.getSkillValue(9, 6);
            combat[2] += speedBonus;
            combat[8] += ATK;
            combat[9] += DEF;
            combat[36] += molingzhi;
            modeTicksLeft = (BattleStats.getSkillValue(8, 12) * 1000) / 75;
            setState(((short) (0)));
        } else {
            returnToTown(true);
        }
    }

    /**
     * Leaves mode 2 by subtracting the stored bonuses and setting mode 1. It does nothing in
     * states 3 and 4 or when flag is false.
     */
    public final void returnToTown(boolean flag)
    {
        if ((attrs[3] == 4) || (attrs[3] == 3)) {
            return;
        }
        if (!flag) {
            return;
        }
        attrs[6] = 1;
        combat[8] -= ATK;
        combat[9] -= DEF;
        combat[2] -= speedBonus;
        combat[36] -= molingzhi;
        setState(((short) (0)));
    }

    /**
     * Walk-state handler (states 1 and 13). With no input it stands, and with an attack key it
     * attacks. Otherwise it faces pendingSlot and moves along attrs[15].
     */
    public final void onStart()
    {
        switch (pendingAction) {
            case -1:
                setState(((short) (0)));
                break;
            case 3: // '\003'
                if (!hasFlag(0x4000)) {
                    kind = 0;
                    setState(((short) (5)));
                }
                break;
        }
        switch (attrs[3]) {
            case 1: // '\001'
            case 13: // '\r'
                if ((pendingSlot != -1) && (attrs[15] != pendingSlot)) {

                    setDirection(pendingSlot);
                }
                moveAndAvoid(attrs[15]);
                break;
        }
    }

    /**
     * Run-state handler. The speed stat is briefly replaced with the distance stored on the
     * current animation frame, so the run speed comes from the animation and not from combat[2].
     */
    private void processMove()
    {
        stateTime++;
        switch (pendingAction) {
            case 3: // '\003'
                if (!hasFlag(0x4000)) {
                    kind = 0;
                    setState(((short) (5)));
                }
                break;

        }

        if ((pendingSlot != -1) && (attrs[15] != pendingSlot)) {
            setDirection(pendingSlot);
        }
        if ((pendingAction == -1) && isIdle()) {
            setState(((short) (0)));
        }
        if (isFrameReady()) {
            int step = getFrameValue();
            int savedStep = combat[2];

            combat[2] = step;
            moveAndAvoid(attrs[15]);
            // Restored at once so the real speed stat never stays changed after the move.
            combat[2] = savedStep;
            // A run frame marked as a hit frame also attacks, and stateChanged records whether
            // anything was struck.
            if (isHitFrame()) {
                stateChanged = attackEnemies();
            }
        }
    }

    public final void onWalk()
    {
        moveTowardDest();
    }

    /**
     * Cast and attack handler (state 5). It can chain into a skill, advances the animation, moves
     * and attacks on marked frames, and in the plain attack state either steps the combo or
     * returns to standing.
     */
    public final void onCast()
    {
        stateTime++;
        if (isStunned) {
            pendingAction = -1;
        }
        // A queued chain attack is remembered in attackLater because pendingAction is cleared
        // every tick, while the next combo step waits until the current swing ends.
        if ((pendingAction == 4) &&
                !hasFlag(0x4000)) {
            attackLater = true;
        }
        switch (pendingAction) {

            case 6: // '\006'
                if (!hasFlag(0x4000) && !isStunned) {
                    kind = 6;
                    setState(((short) (5)));
                    return;
                }
                break;

            case 5: // '\005'
                if (!hasFlag(0x4000) && !isStunned) {
                    kind = 5;
                    setState(((short) (5)));
                    return;
                }
                break;

            case 10: // '\n'
                if (!hasFlag(0x4000) && !isStunned) {
                    kind = 8;
                    setState(((short) (5)));
                    return;
                }
                break;

            case 7: // '\007'
                if (!hasFlag(0x4000) && !isStunned) {
                    kind = 7;
                    setState(((short) (5)));
                    return;
                }
                break;

        }

        // getFrameCount adds extra sub-ticks to the cursor, which speeds the animation up. This is
        // skipped on the tick a state was just entered.
        if (!stateChanged && (getFrameCount() > 0)) {
            frame[1] += getFrameCount();
        }
        if (isFrameReady()) {
            moveOneStep();
            if (isHitFrame()) {
                stateChanged = attackEnemies();
            }
        }
        if (attrs[3] != 5) {
            return;
        }
        // Combo chaining: when the swing ends with an attack queued, kind goes up by one. In
        // frameTable row 5 that picks the next four-column block, so kind 1 becomes 2 and uses
        // columns 8 to 11.
        if (attackLater) {
            if (isIdle()) {
                kind += 1;
                setState(((short) (5)));
            }
        } else if (isIdle()) {
            stateChanged = true;
            setState(((short) (0)));
        }
        super.onCast();
    }

    public final void onPain()
    {
        // The style was chosen in tryHit from the attacker's frame time. Style 2 repeats a move
        // and every other value slides.
        switch (knockbackMode) {
            default:
                moveSliding();
                break;

            case 2: // '\002'
                moveRepeatedly();
                break;

        }
        if (isIdle()) {
            // After knockback, a hero with combo 0 stands. Otherwise state 16 plays, which
            // update() turns into standing once it is idle. Combo and kind are both reset.
            if (combo == 0) {
                setState(((short) (0)));
            } else {
                setState(((short) (16)));
            }
            combo = 0;
            kind = 0;
        }
    }

    /**
     * Spends experience in combat[10] against the threshold in combat[26], levelling once per
     * pass. For example, 250 exp against a threshold of 100 levels twice if the threshold stays
     * 100. It returns the last level reached, or -1 if none.
     */
    public final int applyLevelUps()
    {
        short level = -1;

        while ((combat[10] >= combat[26]) &&
                (combat[26] > 0)) {
            combat[10] -= combat[26];
            level = (short) combat[0];
            // Level 45 is the cap. At the cap the experience is still spent and setLevel
            // re-applies level 45, so only the popup differs.
            if (level < 45) {
            	 level += 1;
            	 addPopup(0,"升至"+level+"级");
                 effectFrameVisible = true;
            } else {
                addPopup(0, "已升至最高45等级");
            }
            setLevel(level, false);
            effectFrameVisible = true;
            // Each level-up pass adds 100 to combat[27].
            combat[27] += 100;
        }

        return level;
    }

    // 提升等级
    public final void setLevel(short level, boolean initial)
    {
        // Each stat follows a cubic in n = level - 1: a*n^3/100 + b*n^2/100 + c*n/100 + d/100,
        // with each term truncated on its own. For example, a=1, b=10, c=100, d=500 at n=4 gives
        // 0+1+4+5 = 10.
        short n = ((short) (level - 1));
        int _totals = 0;

        // When changing level, the old level's curve totals are subtracted first so that equipment
        // and other bonuses already in combat stay. Initial setup skips this because combat holds
        // no curve values yet.
        if (!initial) {
            for (int j = 0; j < statSlots.length; j++) {
                if (statSlots[j] == -1) {
                    continue;
                }
                int oldN = combat[0] - 1;

                short _base2 = GameDataLoader.npcTables[0][j][0];
                short _base1 = GameDataLoader.npcTables[0][j][1];
                short _base0 = GameDataLoader.npcTables[0][j][2];
                short _base = GameDataLoader.npcTables[0][j][3];

                if ((_totals = (_base2 * oldN * oldN * oldN) / 100 + (_base1 * oldN *
                        oldN) / 100 + (_base0 * oldN) / 100 + _base / 100) > 32767) {
                    // Curve totals are clamped to 32767 on both the subtract and the add side, so
                    // the two match.
                    _totals = 32767;
                }
                combat[statSlots[j]] -= _totals;
            }
        }
        for (int i = 0; i < statSlots.length; i++) {
            if (statSlots[i] == -1) {
                continue;
            }
            short _base2 = GameDataLoader.npcTables[0][i][0];
            short _base1 = GameDataLoader.npcTables[0][i][1];
            short _base0 = GameDataLoader.npcTables[0][i][2];
            short _base = GameDataLoader.npcTables[0][i][3];
            if ((_totals = (_base2 * n * n * n) / 100 + (_base1 * n * n) /
                    100 + (_base0 * n) / 100 + _base / 100) > 32767) {
                _totals = 32767;
            }
            combat[statSlots[i]] += _totals;
        }

        // Levelling always refills HP and MP to their new maximums.
        combat[4] = combat[5];
        combat[6] = combat[7];
        combat[0] = n + 1;

    }

    /**
     * Tests this frame's hit box against each listed actor. The target needs flag 8, terrain bit
     * 1, no flag 128 or 256, a non-empty screen box, an overlap, and its position inside the
     * camera viewport. It returns whether any target accepted the hit.
     */
    private boolean attackEnemies()
    {
        boolean hitAny = false;
        short[] _f0 = getHitBox();

        for (int i = 0; i < Game.actorCount; i++) {
            GameActor _target = Game.actors[Game.actorOrder[i]];

            if ((_target != null) && _target.hasFlag(8) &&
                    ((Game.terrainFlags[_target.attrs[0]] & 1) == 1) &&
                    !_target.hasFlag(128) &&
                    !_target.hasFlag(256)) {
                short[] _mbr = _target.getScreenBox();
                boolean canHit = (_mbr[0] != _mbr[2]) &&
                        (_mbr[1] != _mbr[3]);

                if (!canHit ||
                        !GameUtils.rectsIntersect(_f0,
                                _mbr)) {
                    continue;
                }
                if (GameUtils.containsPoint(_target.getX(),
                        _target.getY(), Camera.viewport) &&
                        _target.tryHit(this)) {
                    hitAny = true;
                    // Guards are given the overlap rectangle of the two boxes.
                    if (_target instanceof Guard) {
                        _target.setStats(GameUtils.rectIntersection(_f0,
                                _mbr));
                    }
                    // If the target has flag 128 right after the hit, the gauge gains 8, capped at
                    // its maximum.
                    if (_target.hasFlag(128)) {
                        combat[44] += 8;
                        combat[44] = Math.min(combat[44],
                                combat[45]);
                    }
                }
            }
        }

        return hitAny;
    }

    /**
     * Queues a skill from a button. It needs the skill active and ready, an id below 5, and enough
     * MP. Mana is spent here, the action starts later in onStand or onCast, and the cooldown is
     * stored in ticks.
     */
    private void castSkill(int skl)
    {
        if (!BattleStats.isActive(skl)) {
            return;
        }
        if (hasFlag(0x4000)) {
            addPopup(-1, "当前地图不能攻击");
        }
        if (!hasFlag(0x4000)) {
            if (skillCooldowns[skl] > 0) {
                addPopup(-1, "技能未就绪");
                return;
            }
            if (skl / 5 != 0) {
                addPopup(-1, "当前不能使用这个技能");
                return;
            }

            if (combat[6] < BattleStats.getManaCost((byte) skl)) {
                addPopup(0, "魔法不足");
                return;
            }
            // Cooldown ticks are seconds * (1000 / frameInterval). For example, 4 seconds at 75 ms
            // gives 4 * 13 = 52, because the division is done first with truncation.
            cooldown = (short) (int) (BattleStats.getSkillValue((byte) skl,
                    12) * (1000L / Game.frameInterval));
            pendingSlot = attrs[15];
            switch (skl) {
                default:
                    break;

                case 3: // '\003'
                    // Skill 3 facing slot 1 is redirected to slot 3 before casting.
                    if (attrs[15] == 1) {
                        pendingSlot = 3;
                    }
                    // Each skill id maps to the action that onStand or onCast turns into an attack
                    // kind: 0 to 5, 1 to 6, 2 to 7, 3 to 10 (kind 8). Skill 4 takes the default
                    // branch and queues nothing.
                    pendingAction = 10;
                    combat[6] -= BattleStats.getManaCost((byte) skl);
                    break;

                case 2: // '\002'
                    pendingAction = 7;
                    combat[6] -= BattleStats.getManaCost((byte) skl);
                    break;

                case 1: // '\001'
                    pendingAction = 6;
                    combat[6] -= BattleStats.getManaCost((byte) skl);
                    break;

                case 0: // '\0'
                    pendingAction = 5;
                    combat[6] -= BattleStats.getManaCost((byte) skl);
                    break;
            }
            skillCooldowns[skl] = cooldown;
        }
    }

    /**
     * The defeated actor's combat[10] is its experience reward, doubled by a left shift when
     * doubleExp is on, and then levels are applied at once.
     */
    public final void gainExperience(GameActor a)
    {
        int exp = a.combat[10];

        if (doubleExp) {
            exp <<= 1;
        }
        combat[10] += exp;
        applyLevelUps();
    }

    /**
     * Save order: attrs, combat, tick counter, equipment (count, then state and attrs for each),
     * potions (count, then state only), a presence byte and the draw offset, skill slot flags, and
     * the stun flag. readState expects this exact order.
     */
    public final void writeState(DataOutputStream flag) throws IOException
    {

        GameUtils.writeShortArray(attrs, flag);
        GameUtils.writeIntArray(combat, flag);
        flag.writeInt(tickCounter2);

        Enumeration _keyI3 = Game.hero.equipmentItems.keys();

        flag.writeInt(Game.hero.equipmentItems.size());
        while (_keyI3.hasMoreElements()) {
            GameItem _item = (GameItem) (Game.hero.equipmentItems.get(_keyI3.nextElement()));
            GameUtils.writeShortArray(_item.state, flag);
            GameUtils.writeShortArray(_item.attrs, flag);
        }
        _keyI3 = Game.hero.scrollItems.keys();
        flag.writeInt(Game.hero.scrollItems.size());
        for (; _keyI3.hasMoreElements(); GameUtils.writeShortArray(((GameItem) (Game.hero.scrollItems.get(_keyI3.nextElement()))).state, flag)) {

        }
        if (drawOffset != null) {
            flag.writeByte(1);
            GameUtils.writeShortArray(drawOffset, flag);
        } else {
            // A negative marker byte means no draw offset follows. readState then leaves
            // drawOffset as it is.
            flag.writeByte(-1);
        }
        GameUtils.writeShortMatrix(BattleStats.slotFlags, flag);
        flag.writeBoolean(isStunned);
    }

    public final void readState(DataInputStream flag) throws IOException
    {
        attrs = GameUtils.readShortArray(flag);
        combat = GameUtils.readIntArray(flag);
        tickCounter2 = flag.readInt();

        int _objectsCount = flag.readInt();

        // Both tables are rebuilt from the stream and keyed by getCode() + "", which matches the
        // keys addItem and addPotion use.
        equipmentItems = new Hashtable();
        for (int _i = 0; _i < _objectsCount; _i++) {
            GameItem _so = new GameItem();

            _so.state = GameUtils.readShortArray(flag);
            _so.attrs = GameUtils.readShortArray(flag);
            equipmentItems.put(
                    _so.getCode() + "", _so);
        }
        _objectsCount = flag.readInt();
        scrollItems = new Hashtable();
        for (int _i = 0; _i < _objectsCount; _i++) {
            GameItem _so = new GameItem();

            _so.state = GameUtils.readShortArray(flag);
            scrollItems.put(
                    _so.getCode() + "", _so);
        }
        if (flag.readByte() >= 0) {
            drawOffset = GameUtils.readShortArray(flag);
        }
        BattleStats.slotFlags = GameUtils.readShortMatrix(flag);
        isStunned = flag.readBoolean();
    }


    /**
     * True for the stand, walk, run and hit-taking states, false during casts, knockback and mode
     * changes.
     */
    public final boolean isIdleState()
    {
        switch (attrs[3]) {

            case 0: // '\0'
            case 1: // '\001'
            case 3: // '\003'
            case 4: // '\004'
            case 9: // '\t'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
                return true;

            case 2: // '\002'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 10: // '\n'
            case 11: // '\013'
            default:
                break;
        }

        return false;
    }

    public final int getAttackPower()
    {
        // Skill kinds 5 and above add the bonus of skill kind - 5, which undoes castSkill's
        // mapping. For example, kind 6 adds skill 1's value 5 to combat[8].
        if (kind >= 5) {
            return combat[8] + BattleStats.getSkillValue((byte) (kind - 5), 5);
        } else {
            return combat[8];
        }
    }

    /**
     * Fills the four skill button rectangles from form 10, entries 4 to 7. It must run before
     * drawSkillIcons, which indexes skillIconBounds.
     */
    public static void loadSkillIcons()
    {
        skillIconBounds = new short[4][4];
        for (int _i = 0; _i < skillIconBounds.length; _i++) {
            skillIconBounds[_i] = UiForm.getBounds(10, _i + 4);
        }
    }

    /**
     * Writes the button bindings, then one short per slot value. Entries equal to -1 are written
     * as -1.
     */
    public static void saveSlots(DataOutputStream _sdS) throws IOException
    {
        GameUtils.writeIntArray(fightslot, _sdS);
        for (int _i = 0; _i < slotValues.length; _i++) {
            if (slotValues[_i] != -1) {
                _sdS.writeShort(slotValues[_i]);
            } else {
                _sdS.writeShort(-1);
            }
        }
    }

    /**
     * A negative short in the stream leaves that slot value unchanged, so only stored values of 0
     * or more overwrite.
     */
    public final void loadSlots(DataInputStream _sdI) throws IOException
    {
        fightslot = GameUtils.readIntArray(_sdI);
        for (int _i = 0; _i < slotValues.length; _i++) {
            int _d = _sdI.readShort();

            if (_d >= 0) {
                slotValues[_i] = _d;
            }
        }
    }

    /**
     * Draws each skill button. Empty or inactive skills use icon 1510 + id and active ones use
     * 1500 + id. A cooldown is drawn as a filled arc whose angle shrinks as ticks run out.
     */
    public final void drawSkillIcons(Graphics _g)
    {
        for (int _i = 0; _i < fightslot.length; _i++) {
            if ((fightslot[_i] == -1) ||
                    !BattleStats.isActive(fightslot[_i])) {
                UiForm.drawAnimationAt(_g,
                        1510 + fightslot[_i], skillIconBounds[_i]);
            } else {
                UiForm.drawAnimationAt(_g,
                        1500 + fightslot[_i], skillIconBounds[_i]);
                if (skillCooldowns[fightslot[_i]] > 0) {

                    int fullCooldown = (int) (BattleStats.getSkillValue(
                            fightslot[_i],
                            12) * (1000L / Game.frameInterval));

                    if (fullCooldown <= 0) {
                        continue;
                    }
                    int remaining = skillCooldowns[fightslot[_i]];
                    // The angle is proportional to the remaining ticks. For example, 20 of 80
                    // ticks gives 90 degrees, starting at 12 o'clock.
                    int sweep = (remaining * 360) / fullCooldown;
                    // The circle is 1.5 times the icon width, so it spills past the icon. The clip
                    // set next trims it to the icon inset by 2 pixels, which gives a square sweep.
                    int radius = ((skillIconBounds[_i][2] * 15) / 10) / 2;
                    int arcX = (skillIconBounds[_i][0] +
                            (skillIconBounds[_i][2] / 2)) - radius;
                    int arcY = (skillIconBounds[_i][1] +
                            (skillIconBounds[_i][3] / 2)) - radius;

                    _g.setClip(skillIconBounds[_i][0] + 2,
                            skillIconBounds[_i][1] + 2,
                            skillIconBounds[_i][2] - 4,
                            skillIconBounds[_i][3] - 4);

                    _g.fillArc(arcX, arcY, radius << 1, radius << 1,
                            90, sweep);

                }

                // The clip is reset to the full 320 by 240 screen so later drawing is not cut to
                // the icon.
                _g.setClip(0, 0, 320, 240);
                // Skill ids of 5 and above get a translucent white cover, matching castSkill's
                // refusal of those ids.
                if (fightslot[_i] / 5 != 0) {

                    GameUtils.fillShadowRect(_g,
                            skillIconBounds[_i], 0x80FFFFFF);

                }
            }
        }
    }

    //在Hashtable中遍历物品 有则加 无则新增
    public final boolean addItem(GameItem _ne)
    {
        // Items that share a name are stacked by raising state[2] on the one already held. A new
        // item's own count is raised from whatever it holds and it is stored under its code.
        Enumeration _keys = equipmentItems.keys();
        while (_keys.hasMoreElements()) {
            String _key = (String) _keys.nextElement();
            GameItem _o = (GameItem) equipmentItems.get(_key);
            if (GameItem.isSameName(_o, _ne)) {
                _o.state[2] += 1;
                return true;
            }
        }
        _ne.state[2] += 1;
        equipmentItems.put(_ne.getCode() + "", _ne);
        
        return true;
    }

    //移除物品
    public final boolean removeItem(GameItem _rmv, int _num)
    {
        if (_rmv == null) {
            return false;
        }
        // Lowers the count of the held item with the same code. Removing as many as are held, or
        // more, drops the entry.
        short _code = _rmv.getCode();
        GameItem _f = (GameItem) equipmentItems.get(_code +
                "");

        if (_code < 0) {
            return false;
        }
        if (_f == null) {
            return false;
        }
        if ((_f.state[2] - _num) > 0) {
            _f.state[2] -= _num;
        } else {
            equipmentItems.remove(_code + "");
        }
        return true;
    }

    //装备差异
    public final short[] getEquipDiff(GameItem _vs)
    {
        // Item power picks the equipment slot: 0 to combat[29], 2 to [33], 3 to [28], 4 to [32].
        // Other powers have no slot.
        int _dE = -1;

        switch (_vs.getPower()) {
            case 0: // '\0'
                _dE = 29;
                break;

            case 2: // '\002'
                _dE = 33;
                break;

            case 3: // '\003'
                _dE = 28;
                break;

            case 4: // '\004'
                _dE = 32;
                break;

        }
        // With no slot, or with an empty slot, the candidate's own stats are returned, copied or
        // not. Otherwise the result is candidate minus equipped for each stat, for example 12
        // attack against 8 gives 4.
        short[] _ve = _vs.getIngredients();
        short[] _va = new short[_ve.length];

        if (_dE != -1) {
            GameItem _usF = (GameItem) equipmentItems.get(combat[_dE] +
                    "");

            if (_usF == null) {
                return _ve;
            }
            short[] _usI = _usF.getIngredients();
            short[] _sub = new short[_ve.length];

            for (int _i = 0; _i < _usI.length; _i++) {
                _sub[_i] = (short) (_ve[_i] - _usI[_i]);

            }
            return _sub;
        }

        System.arraycopy(_ve, 0, _va, 0, _ve.length);
        return _va;
    }

    /**
     * Returns a new array holding the item's stat values, so callers can change it without
     * touching the item.
     */
    public static short[] copyStats(GameItem item)
    {
        short[] _ve = item.getIngredients();
        short[] _va = new short[_ve.length];

        System.arraycopy(_ve, 0, _va, 0, _ve.length);
        return _va;
    }

    //英雄装备
    public final boolean equipItem(GameItem _iT)
    {
        // Works on the stored copy found by code, not the argument object. The hero's level must
        // reach the item's stat 2.
        if (_iT == null) {
            return false;
        }
        short _code = _iT.getCode();
        GameItem _itM = (GameItem) equipmentItems.get(_code +
                "");

        if (combat[0] < _itM.getStat(2)) {
            return false;
        }
        int _dH = -1;

        switch (_itM.getPower()) {
            default:
                break;

            case 0: // '\0'
                _dH = 29;
                break;

            case 2: // '\002'
                _dH = 33;
                break;

            case 3: // '\003'
                _dH = 28;
                break;

            case 4: // '\004'
                _dH = 32;
                break;
        }
        if (_dH == -1) {
            return false;
        }
        // The old item is removed first so its bonuses are subtracted before the new ones are
        // added. Otherwise both items' stats would stack.
        if (combat[_dH] != -1) {
            unequipSlot(combat[_dH]);
        }
        combat[_dH] = _code;

        short[] _toAdd = _itM.getIngredients();

        // GameItem.sizes maps each stat position to a combat index. Zero values and unmapped
        // positions are skipped, and clampStats then keeps the totals in range.
        for (int _i = 0; _i < _toAdd.length; _i++) {
            if ((_toAdd[_i] == 0) ||
                    (GameItem.sizes[_i] == -1)) {
                continue;
            }
            combat[GameItem.sizes[_i]] += _toAdd[_i];
        }

        clampStats();
        return true;
    }

    public final boolean isEquipped(GameItem _it1)
    {
        // Equipped means the code matches any of the four slot entries, regardless of the item's
        // power.
        if ((_it1.getCode() == combat[29]) ||
                (_it1.getCode() == combat[32]) ||
                (_it1.getCode() == combat[28]) ||
                (_it1.getCode() == combat[33])) {
            return true;
        }
        return false;
    }

    // 脱下装备
    private boolean unequipSlot(int _cd)
    {
        // Clears the item's slot and subtracts exactly what equipItem added, skipping the same
        // zero and unmapped entries.
        GameItem _iT = (GameItem) equipmentItems.get(_cd +
                "");

        if (_iT == null) {
            return false;
        }
        int _dH = -1;

        switch (_iT.getPower()) {
            default:
                break;

            case 0: // '\0'
                _dH = 29;
                break;

            case 2: // '\002'
                _dH = 33;
                break;

            case 3: // '\003'
                _dH = 28;
                break;

            case 4: // '\004'
                _dH = 32;
                break;
        }
        combat[_dH] = -1;

        short[] _toSub = _iT.getIngredients();

        for (int _i = 0; _i < _toSub.length; _i++) {
            if ((_toSub[_i] == 0) ||
                    (GameItem.sizes[_i] == -1)) {
                continue;
            }
            combat[GameItem.sizes[_i]] -= _toSub[_i];
        }
        clampStats();
        return true;
    }

    /**
     * Unequips by the argument's code, so any item object with that code works. A null argument
     * returns false.
     */
    public final boolean unequipItem(GameItem _doff)
    {
        if (_doff == null) {
            return false;
        }
        return unequipSlot(_doff.getCode());
    }

    public final boolean addPotion(GameItem _iT)
    {
        Enumeration _keys = scrollItems.keys();

        while (_keys.hasMoreElements()) {
            String _key = (String) _keys.nextElement();
            GameItem _o = (GameItem) scrollItems.get(_key);

            // Potion stacks are capped at 999. A new potion is stored under its code after its
            // count is raised.
            if (GameItem.isSameName(_o, _iT)) {
                _o.state[2] += 1;
                if (_o.state[2] > 999) {
                    _o.state[2] = 999;
                }
                return true;
            }
        }
        _iT.state[2] += 1;
        scrollItems.put(_iT.getCode() + "", _iT);
        
        return true;
    }

    /**
     * Drinks one potion. Its stat values are added to combat the same way equipment bonuses are,
     * then clamped, and the entry is removed once the count reaches zero. It returns false when
     * none are held, which lets update() try the next potion code.
     */
    public final boolean usePotion(GameItem item)
    {
        short _code = item.getCode();
        GameItem _itM = (GameItem) scrollItems.get(_code +
                "");

        if (_itM == null) {
            return false;
        }
        if (_itM.state[2] <= 0) {
            return false;
        }
        _itM.state[2] -= 1;
        short[] _toSub = _itM.getIngredients();
        for (int _i = 0; _i < _toSub.length; _i++) {
            if ((_toSub[_i] == 0) ||
                    (GameItem.sizes[_i] == -1)) {
                continue;
            }
            combat[GameItem.sizes[_i]] += _toSub[_i];
        }
        clampStats();
        if (_itM.state[2] <= 0) {
            scrollItems.remove(_code + "");
        }
        return true;
    }

    /**
     * Takes n potions of a code. The entry is dropped when the count would reach zero or below,
     * and a missing code returns false.
     */
    public final boolean removePotion(int _code, int _n)
    {
        GameItem _doff = (GameItem) scrollItems.get(_code +
                "");

        if (_doff == null) {
            return false;
        }
        if ((_doff.state[2] - _n) > 0) {
            _doff.state[2] -= _n;
        } else {
            _doff.state[2] -= _n;
            scrollItems.remove(_code + "");
        }
        return true;
    }

    /**
     * Same as removePotion, using the item's code.
     */
    public final boolean removePotionItem(GameItem _doff, int _n)
    {
        return removePotion(_doff.getCode(), _n);
    }

}
