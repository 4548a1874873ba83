/**
 * Tracks one unit's battle state: a health pool derived from the unit's defence and fatigue, a
 * position that steps along x toward a saved target, and an attack cooldown. The constructor reads
 * the unit's slot from the shared Game instance. takeDamage writes the health lost back into the
 * unit's fatigue, which the constructor uses to scale starting health.
 */
public class Combatant {
    public Unit unit;
    public int posX = 0;
    public int posY = 0;
    public int savedX = 0;
    public int savedY = 0;
    public boolean active;
    public int cooldown = 0;
    public int hp = 0;
    public int maxHp = 0;
    public int bonus = 0;
    public boolean frozen = false;

    public Combatant(Unit unit) {
        this.unit = unit;
        this.hp = this.unit.getDefence();
        Slot slot = Game.instance.getSlot(this.unit.getX(), this.unit.getY());
        // Health doubles only when the unit's slot has an occupant whose id matches the unit's
        // owner and that occupant carries mark 5.
        if (slot != null && slot.occupant != null && slot.occupant.id == this.unit.getOwner() && slot.occupant.hasMark(5)) {
            this.hp *= 2;
        }
        this.maxHp = this.hp;
        // maxHp stays at full strength while hp is cut by fatigue percent; defence 40 with fatigue
        // 25 gives maxHp 40 and hp 30.
        this.hp = this.hp * (100 - this.unit.fatigue) / 100;
    }

    public boolean isStationary() {
        return this.posX == 0 && this.posY == 0;
    }

    public boolean isReady() {
        // A pending x move blocks readiness just like a running cooldown, and both cases count the
        // cooldown down by one.
        if (this.cooldown > 0 || this.savedX != this.posX) {
            --this.cooldown;
            return false;
        }
        return true;
    }

    public void resetCooldown() {
        this.cooldown = 60 - Game.instance.devices[this.unit.getField(24)].value;
    }

    public void savePosition() {
        this.savedX = this.posX;
        this.savedY = this.posY;
    }

    public void moveTowardSaved() {
        if (this.frozen) {
            return;
        }
        // Steps one unit per call and only along x, so reaching a distant saved x takes several
        // calls.
        if (this.savedX != this.posX) {
            if (this.savedX > this.posX) {
                ++this.posX;
            } else {
                --this.posX;
            }
        }
    }

    public int distanceTo(Combatant other) {
        return Text.sqrt((this.posX - other.posX) * (this.posX - other.posX) + (this.posY - other.posY) * (this.posY - other.posY));
    }

    public int threatScore(Combatant other) {
        return this.unit.getAttack() - this.distanceTo(other);
    }

    public void takeDamage(int damage) {
        this.hp -= damage;
        if (this.hp < 0) {
            this.hp = 0;
        }
        // A zero maxHp would divide by zero below, so fatigue is set straight to 100.
        if (this.maxHp == 0) {
            this.unit.fatigue = 100;
            return;
        }
        // maxHp 40 and hp 10 give (30 * 100) / 40 = 75.
        this.unit.fatigue = (byte)((this.maxHp - this.hp) * 100 / this.maxHp);
    }

    public int effectiveHpOf(Combatant other) {
        int multiplier = Game.instance.stateMultiplier[this.unit.getState()];
        if (multiplier == 0) {
            return other.hp;
        }
        // Turns hp into a hit count using the multiplier for the unit's state, rounded down with a
        // floor of one; hp 25 and multiplier 10 give 2.
        int hits = other.hp / multiplier;
        if (hits <= 0) {
            hits = 1;
        }
        return hits;
    }
}
