package unnamed;

public final class Enemy implements Runnable {
    private static final Integer INT_ONE;
    private static final Integer INT_TWO;
    private static final Integer INT_THREE;
    private static final Integer INT_FOUR;
    private static final Integer REQ_REGISTER_USER;
    private static final Integer INT_EIGHT;
    public static final byte[] animA;
    public static final byte[] damageTable;
    public static final int[] frameTable;
    public static final int[] offsetTable;
    public static final int[] sizeTable;
    public static final int[] stepTable;
    public static final int attackRange;
    private static Enemy[] opponents;
    private static int spawnIndex;
    public static Enemy[] enemies;
    public boolean facingLeft;
    public int[] velocity;
    public int frame;
    public byte[] animFrames;
    public int state;
    public int kind;
    public int anchorY2;
    public int idleTicks;

    private static void updateEnemy(int type) {
        Enemy enemy = enemies[type];
        // velocity[0] doubles as the death counter: -1 means alive, and any other value counts up
        // each tick until it reaches 10.
        if (enemy.velocity[0] != -1) {
            // dying: emit debris around the sprite until the counter runs out
            enemy.velocity[0]++;
            int width = enemy.getWidth();
            spawnBullet(0, enemy.getX() + randomBelow(width) - (width >> 1), enemy.getY() - randomBelow(enemy.getHeight()), false);
            // A dying enemy does not return here, so it keeps choosing and carrying out actions
            // until its slot is released.
            if (enemy.velocity[0] >= 10) {
                releaseSlot(type);
                return;
            }
        } else {
            // Damage is only taken while alive, and the amount depends on the opponent's kind, not
            // this enemy's.
            int target = findTarget(enemy, 1);
            if (target != -1) {
                Enemy other = opponents[target];
                takeDamage(type, damageTable[other.kind]);
            }
        }
        // pick a new action once the current one has timed out
        if (GameState.tickCount > enemy.anchorY2) {
            // Within 16 pixels of the right edge state 1 is forced, and near the left edge state
            // 2. If no branch fires, the old state and deadline stay, so the roll repeats next
            // tick.
            if (enemy.getX() > GameState.screenWidth - 16) {
                enemy.state = 1;
                enemy.anchorY2 = GameState.tickCount + randomBelow(10) + 2;
            } else if (enemy.getX() < 16) {
                enemy.state = 2;
                enemy.anchorY2 = GameState.tickCount + randomBelow(10) + 2;
            } else if (randomBelow(100) < 15) {
                enemy.state = 7;
                enemy.anchorY2 = GameState.tickCount + randomBelow(10) + 2;
            }
        }
        switch (enemy.state) {
            case 1: {
                // A blocked move sets the deadline to now, so a new action is chosen on the next
                // tick.
                if (!moveSprite(type, true, false, 1)) {
                    enemy.state = 0;
                    enemy.anchorY2 = GameState.tickCount;
                    return;
                }
                enemy.advanceScript();
                enemy.idleTicks = 0;
                if (enemy.kind == 6) {
                    // Steps of 2 mod 8 keep parity: 6 becomes 0, and only an even start ever
                    // reaches the value 6 checked in the attack.
                    enemy.animFrames[1] += 2;
                    enemy.animFrames[1] = (byte) (enemy.animFrames[1] % 8);
                } else if (enemy.kind == 7) {
                    enemy.frame++;
                    enemy.frame &= 6;
                    byte current = enemy.animFrames[1];
                    // Walking raises this value until it stops at 5. The kind-7 attack counts it
                    // back down and fires at 1.
                    if (current != 5) {
                        enemy.animFrames[1] = (byte) (current + 1);
                    }
                }
                return;
            }

            case 2: {
                if (moveSprite(type, false, false, 1)) {
                    enemy.advanceScript();
                    enemy.idleTicks = 0;
                    if (enemy.kind == 6) {
                        enemy.animFrames[1] += 2;
                        enemy.animFrames[1] = (byte) (enemy.animFrames[1] % 8);
                    } else if (enemy.kind == 7) {
                        enemy.frame++;
                        enemy.frame &= 6;
                        byte current = enemy.animFrames[1];
                        if (current != 5) {
                            enemy.animFrames[1] = (byte) (current + 1);
                        }
                    }
                    return;
                }
                enemy.state = 0;
                enemy.anchorY2 = GameState.tickCount;
                if (enemy.kind == 7) {
                    byte current = enemy.animFrames[1];
                    if (current != 5) {
                        enemy.animFrames[1] = (byte) (current + 1);
                    }
                }
                return;
            }

            case 7: {
                enemy.idleTicks = 0;
                if (enemy.kind == 6) {
                    byte current = enemy.animFrames[0];
                    if (current == 6) {
                        // The shot starts 28 pixels behind x, or 28 ahead when facing right; x=100
                        // gives 72 or 128.
                        int dx = enemy.getX() - 28;
                        int dy = enemy.getY() - 40;
                        int dir = -attackRange;
                        if (!enemy.facingLeft) {
                            dir = attackRange;
                            dx += 56;
                        }
                        spawnEffect(11, dx, dy, dir, 0, false);
                        enemy.state = 0;
                        // After firing, state 0 holds until the new deadline passes.
                        enemy.anchorY2 = GameState.tickCount + randomBelow(5) + 2;
                        return;
                    }
                    enemy.animFrames[0] = (byte) ((current + 2) % 8);
                } else if (enemy.kind == 7) {
                    int current = enemy.animFrames[1];
                    if (current == 1) {
                        int dx = enemy.getX() - 28;
                        int dy = enemy.getY() - 40;
                        int dir = -attackRange;
                        if (!enemy.facingLeft) {
                            dir = attackRange;
                            dx += 56;
                        }
                        spawnEffect(16, dx, dy, dir, 0, false);
                        enemy.state = 0;
                        enemy.anchorY2 = GameState.tickCount + randomBelow(5) + 2;
                        return;
                    }
                    enemy.animFrames[1] = (byte) (current - 1);
                }
                return;
            }

            default:
                return;
        }
    }

}
