/*
 * Computes where a seat's card area sits on a viewport, for up to six slots laid out either as one
 * full-height row or as two half-height rows. The constructor does all the work. It picks the card
 * size from the layout mode, then uses the slot index to set the actor position, a wider slot
 * region and a content start. Last, it sets padding that centres an inner object of the given
 * size. Only the card rectangle becomes the actor's bounds; the other results stay in public
 * fields for callers.
 */
package app.game.model;

import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * Seat position
 */
public class SeatSlot extends Group {
	public float offsetLeft;
	public float offsetRight;
	public float marginTop;
	public float marginBottom;
	public float marginLeft;
	public float marginRight;
	public int seatIndex;
	public int slot;
	public float contentX;
	public float baseY;
	public float cardWidth;
	public float cardHeight;
	public boolean halfSize;
	public float slotWidth;
	public float slotHeight;

	public float slotX;
	public float slotY;
	public float paddingX;
	public float paddingY;
	public float innerWidth;
	public float innerHeight;
	public String title;
	public String subtitle;

	public SeatSlot(int slotIndex, int seatIndex, boolean halfSize, float innerObjectWidth, float innerObjectHeight, float viewportWidth, float viewportHeight) {
		super();
		// The stored slot is reduced modulo 6, so index 8 gives slot 2, while the switches below
		// use the unreduced index.
		this.slot = slotIndex % 6;
		this.seatIndex = seatIndex;
		this.halfSize = halfSize;
		this.innerWidth = innerObjectWidth;
		this.innerHeight = innerObjectHeight;
		this.title = "";
		this.subtitle = "";

		// Half size divides the viewport into three columns and two rows, and full size into six
		// full-height columns; for 1200x600 that gives 400x300 or 200x600 cards.
		if (halfSize) {
			this.cardWidth = viewportWidth / 3f;
			this.cardHeight = viewportHeight * 0.5f;
		} else {
			this.cardWidth = viewportWidth / 6f;
			this.cardHeight = viewportHeight;
		}
		if (halfSize) {
			baseY = 0;
			// The switch uses the raw index, indices above 5 leave the bounds at 0
			switch (slotIndex) {
			case 0:
				// Slots 0 and 3 are centred horizontally and span the full width; 0 is centred
				// vertically (y 150 for 1200x600) and 3 sits on the bottom row at y 0.
				slotX = (viewportWidth - cardWidth) * 0.5f;
				slotY = (viewportHeight - cardHeight) * 0.5f;
				contentX = 0;
				slotWidth = viewportWidth;
				slotHeight = viewportHeight;
				break;
			case 1:
				slotX = viewportWidth * 0.5f;
				slotY = (viewportHeight - cardHeight) * 0.5f;
				contentX = viewportWidth * 0.5f;
				slotWidth = viewportWidth * 0.5f;
				slotHeight = viewportHeight;
				break;
			case 2:
				// Slot 2 is the third column: with 400-wide cards its x is 800 and its region is
				// one card wide.
				slotX = cardWidth * 2f;
				slotY = (viewportHeight - cardHeight) * 0.5f;
				contentX = 2f * cardWidth;
				slotWidth = cardWidth;
				slotHeight = viewportHeight;
				break;
			case 3:
				slotX = (viewportWidth - cardWidth) * 0.5f;
				slotY = 0;
				contentX = 0;
				slotWidth = viewportWidth;
				slotHeight = viewportHeight * 0.5f;
				break;
			case 4:
				slotX = viewportWidth * 0.5f;
				slotY = 0;
				contentX = viewportWidth * 0.5f;
				slotWidth = viewportWidth * 0.5f;
				slotHeight = viewportHeight * 0.5f;
				break;
			case 5:
				slotX = cardWidth * 2f;
				slotY = 0;
				contentX = 2f * cardWidth;
				slotWidth = cardWidth;
				slotHeight = viewportHeight * 0.5f;
				break;
			}

		} else {
			// In full size every slot is full height and vertically centred, so only x and width
			// depend on the index.
			slotY = (viewportHeight - cardHeight) * 0.5f;
			slotHeight = viewportHeight;
			baseY = 0;
			switch (slotIndex) {
			case 0:
				slotX = (viewportWidth - cardWidth) * 0.5f;
				contentX = 0;
				slotWidth = viewportWidth;
				break;
			case 1:
				slotX = viewportWidth * 0.5f;
				contentX = viewportWidth * 0.5f;
				slotWidth = viewportWidth * 0.5f;
				break;
			case 2:
				// Slots 2 to 5 each start half a card further right and shrink so each region ends
				// at the right edge; at 1200 wide with 200 cards, slot 2 spans 700 to 1200 and
				// slot 3 spans 800 to 1200.
				slotX = (viewportWidth + cardWidth) * 0.5f;
				contentX = slotX;
				slotWidth = cardWidth * 2.5f;
				break;
			case 3:
				slotX = viewportWidth * 0.5f + cardWidth;
				contentX = slotX;
				slotWidth = cardWidth * 2f;
				break;
			case 4:
				slotX = viewportWidth * 0.5f + cardWidth * 1.5f;
				contentX = slotX;
				slotWidth = cardWidth * 1.5f;
				break;
			case 5:
				slotX = viewportWidth * 0.5f + 2f * cardWidth;
				contentX = slotX;
				slotWidth = cardWidth;
				break;
			}

		}

		// Centres the inner object in the card: a 160-wide object in a 200-wide card gives 20 on
		// each side, and an object larger than the card gives negative padding.
		paddingX = (cardWidth - innerObjectWidth) * 0.5f;
		paddingY = (cardHeight - innerObjectHeight) * 0.5f;
		// Bounds use the card size, not slotWidth or slotHeight.
		setBounds(slotX, slotY, cardWidth, cardHeight);

	}

}
