/**
 * Every one of the 30 actor slots is filled at construction, so none is ever null.
 */
class GameState {

    byte level;
    short score;
    byte sequenceId;
    int holdCount;
    int timer;
    byte state;
    byte speed;
    byte direction;
    int background;
    int holdPos;
    int width;
    int height;
    int kind;
    int index;
    int coins;
    int mode;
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
