/*
 * Mutable record of one actor's speed, direction, type, tick count, score, flags, hit points and
 * level; the constructor narrows direction to a byte and the initial time to a short.
 */
package unnamed;

class ActorState {

    public int speed;
    public byte direction;
    public byte type;
    public short ticks;
    public int score;
    public boolean dead;
    public boolean hidden;
    public short hp;
    public short level;
    private final TextWrapper world;

    public ActorState(TextWrapper world, byte type, int speed, int direction, int initTime, int score) {
        this.world = world;
        this.speed = speed;
        this.direction = (byte) direction;
        this.type = type;
        this.ticks = (short) initTime;
        this.score = score;
        this.dead = false;
    }
}
