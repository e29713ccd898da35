/**
 * Keeps one timed effect and, as static helpers, a packed effect list held in GameCanvas. Each
 * constructor stores the type as a byte and sets lifetime from it, where -1 means tryExpire never
 * fires. Once startTime + lifetime falls behind GameCanvas.currentTime, tryExpire removes the list
 * entry named by slotEntries[0] through removeSlot. removeSlot shifts effectTypes and effectPieces
 * down and lowers effectCount. checkChance and matchesTarget compare an id with primary.
 */
public final class Buff {
    public byte type;
    public byte primary;
    public byte secondary;
    int lifetime;
    long startTime;

    public Buff(int type) {
        this.type = (byte) type;
        this.setDuration(type);
    }

    /**
     * arg is kept only for type 1, as primary, and type 3, as secondary; other types drop it.
     */
    public Buff(int type, int arg) {
        this.type = (byte) type;
        this.setDuration(type);
        if (type == 1) {
            this.primary = (byte) arg;
        }

        if (type == 3) {
            this.secondary = (byte) arg;
        }

    }

    /**
     * Returns true once, at expiry, after removing the entry at slotEntries[0].
     */
    public final boolean tryExpire(int multiplier) {
        if (lifetime == -1) {
            return false;
        }
        // Expiry is strict: with startTime 1000 and lifetime 30000 it fires only once currentTime
        // reaches 31001.
        if (startTime + lifetime < GameCanvas.currentTime) {
            removeSlot(0);
            // Keeps effectCursor from exceeding effectCount after effectCount drops.
            if(GameCanvas.effectCursor == GameCanvas.effectCount && GameCanvas.effectCursor > 0){
                GameCanvas.effectCursor--;
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * The duration in seconds: times 1000 it equals the lifetime in setDuration.
     */
    public final int getDuration() {
        switch (this.type) {
            case 0:
            case 1:
                return 30;
            case 2:
            case 3:
            case 7:
            default:
                return 0;
            case 4:
                return 50;
            case 5:
            case 6:
                return 50;
        }
    }

    public final int getElapsedTime() {
        return (int) (GameCanvas.currentTime - this.startTime);
    }

    /**
     * Lifetimes use the units of GameCanvas.currentTime; -1 marks a buff that tryExpire always
     * keeps.
     */
    private void setDuration(int type) {
        switch (type) {
            case 0:
            case 1:
                this.lifetime = 30000;
                return;
            case 2:
            case 3:
            case 7:
            default:
                this.lifetime = -1;
                return;
            case 4:
                this.lifetime = 50000;
                return;
            case 5:
            case 6:
                this.lifetime = 50000;
                return;
        }
    }

    /**
     * True only for a matching id, and then only when GameCanvas.random(0, 101) comes out below
     * 75.
     */
    public final boolean checkChance(int id) {
        if (id == this.primary) {
            return GameCanvas.random(0, 101) < 75;
        }
        return false;
    }

    public final boolean matchesTarget(int id) {
        return id == this.primary;
    }

    /**
     * Shifts later entries left so the list stays packed over 0..effectCount-1. A marker past the
     * removed index moves down with its entry.
     */
    public static void removeAt(int index) {
        // Precondition: index lies in 0..effectCount-1. Example: with effectCount 4, removing
        // index 1 leaves a count of 3 and copies entries 2 and 3 into 1 and 2; index 3 keeps its
        // old values, so only indices below effectCount are meaningful afterwards.
        GameCanvas.effectTypes[index] = -1;
        GameCanvas.effectPieces[index] = -1;
        GameCanvas.effectCount--;

        for(int i = index; i < GameCanvas.effectCount; i++){
            GameCanvas.effectTypes[i] = GameCanvas.effectTypes[i+1];
            GameCanvas.effectPieces[i] = GameCanvas.effectPieces[i+1];
        }

        // A slotEntries[0] equal to index is left as is; only a larger one drops, e.g. 3 becomes 2
        // when index 1 goes.
        if(GameCanvas.slotBuffs[0] != null){
            if(index < GameCanvas.slotEntries[0]){
                GameCanvas.slotEntries[0]--;
            }
        }
    }

    /**
     * Same as removeAt, with the index read from slotEntries[slotIndex].
     */
    public static void removeSlot(int slotIndex) {
        int index = GameCanvas.slotEntries[slotIndex];
        GameCanvas.effectTypes[index] = -1;
        GameCanvas.effectPieces[index] = -1;
        GameCanvas.effectCount--;

        for(int i = index; i < GameCanvas.effectCount; i++){
            GameCanvas.effectTypes[i] = GameCanvas.effectTypes[i+1];
            GameCanvas.effectPieces[i] = GameCanvas.effectPieces[i+1];
        }

        if(GameCanvas.slotBuffs[0] != null){
            if(index < GameCanvas.slotEntries[0]){
                GameCanvas.slotEntries[0]--;
            }
        }
    }
}
