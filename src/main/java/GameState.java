/**
 * Holds one session's counters, paging values and selection indices, plus 30 Actor slots created
 * in the constructor, so no slot is ever null.
 */
class GameState {

    byte level;
    short screenFlags;
    byte sequenceId;
    int holdTime;
    int timer;
    byte actorCount;
    byte phase;
    byte chosenActor;
    int background;
    int holdStart;
    int focusedActor;
    int markerActor;
    int selectedRow;
    int rowCount;
    int firstRow;
    int pageRows;
    Actor[] slots;

    GameState() {
        this.slots = new Actor[30];
        int i = 0;
        while (i < 30) {
            this.slots[i] = new Actor();
            i++;
        }
    }
}
