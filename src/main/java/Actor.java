/**
 * Plain record for one screen element: GameEngine.loadLevel fills its fields from a level record,
 * advanceAnimations and applyInput change them each frame, and render draws from them.
 */
class Actor {

	short imageId;

	short x;

	short y;

	short columnCount;

	short rowCount;

	short cellWidth;

	short cellHeight;

	short flags;

	byte align;

	short actionFlags;

	byte mode;

	short targetX;

	short extra;

	byte frameCount;

	byte frame;

	byte varIndex;

	byte varValue;

	short eventFlags;

	byte sortKey;

	byte variableSlot;

	byte spriteFlags;

	byte stateFlags;

	byte textIndex;

	int colorNormal;

	int colorSelected;

	int frameDelay;

	int frameTimer;
}
