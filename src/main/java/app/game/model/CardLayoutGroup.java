/*
 * Keeps an ordered list of SeatSlot actors inside a libGDX Group and recomputes where each sits
 * and how large an area it gets whenever slots are added, changed, removed or the group is
 * resized. Every such change ends in relayout, which zeroes each slot's geometry and sizes slots
 * to a third of the width by half the height (two rows) or a sixth of the width by the full height
 * (one row), then calls layoutByCount. layoutByCount sets slot positions and hands off to
 * layoutThree, layoutFour, layoutFive or layoutSix. These mostly give each slot with an empty
 * subtitle an area (contentX, baseY, slotWidth, slotHeight) that also spreads over the columns of
 * neighbouring slots that have a subtitle. The branches rely on relayout's reset, because any
 * field they leave unassigned must read zero.
 */
package app.game.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.pelmelin.CardGameApp;

import java.util.Stack;

// Group that arranges SeatSlot children either in two rows of three or in a
// single row of six. Each layout depends on which slots have an empty
// subtitle; the computed slot geometry is applied with a short move action.
public class CardLayoutGroup extends Group {
	/**
	 * Fetched once at construction from the running libGDX application, so the group must be built
	 * after the app has started; the cast throws ClassCastException if the listener is not a
	 * CardGameApp. It supplies the tablet flag that picks the one-row or two-row layout, and the
	 * screen size handed to each new slot.
	 */
	CardGameApp game = (CardGameApp) Gdx.app.getApplicationListener();
	/**
	 * Group size. addCard, removeCard and resize pass these to relayout as the extent that every
	 * slot area is cut from, while the layout methods receive them as parameters of the same name
	 * that shadow these fields.
	 */
	public float width, height;
	/**
	 * Slots in display order: a slot's index decides its column and row. Only get, add,
	 * remove(int), clear and firstElement are used on it here, never push or pop.
	 */
	public Stack<SeatSlot> cards;
	/**
	 * Kept equal to cards.size() by hand: every method here that adds or drops a slot changes both
	 * together, and the loops are bounded by this field rather than by the list, so letting the
	 * two drift would skip slots or throw an index exception.
	 */
	public int cardCount;
	public int lastIndex;
	/**
	 * cardWidth and cardHeight are handed to each new SeatSlot's constructor; relayout then
	 * overwrites each slot's own cardWidth and cardHeight from the group size. originX and originY
	 * hold the group's position as last given to the constructor or to resize.
	 */
	float cardWidth, cardHeight, originX, originY;

	/**
	 * Places the group at (originX, originY) with the given size and starts with no slots; nothing
	 * is laid out until a slot is added or resize is called.
	 */
	public CardLayoutGroup(float originX, float originY, float width, float height) {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		setBounds(originX, originY, width, height);

		cards = new Stack<SeatSlot>();
		cardCount = 0;
		lastIndex = 0;
	}

	// layoutFive: slot geometry for five slots.
	public void layoutFive(float width, float height, boolean isInGame) {
		// Needs at least five slots and reads the first five; relayout reaches it through
		// layoutByCount with positions already set, and it assigns only area fields. In two rows,
		// slots 0 to 2 form the upper row and slots 3 and 4 sit side by side, centred, in the
		// lower one. The tests go down the subtitles from slot 0, so each empty/filled combination
		// of the five reaches a branch of its own.
		SeatSlot card0 = cards.firstElement(),
				card1 = cards.get(1),
				card2 = cards.get(2),
				card3 = cards.get(3),
				card4 = cards.get(4);
		// Upper-row areas get a baseY of half the height, and lower-row areas keep the zero baseY
		// left by relayout, so each row's areas stay inside their own half. When a whole row is
		// filled, the other row's areas are given the full height instead.
		if (isInGame) {
			// Two rows of three.
			if (card0.subtitle.isEmpty()) {
				if (card1.subtitle.isEmpty()) {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							// All five are empty. With width 300 and height 200 each column is 100
							// wide: the upper areas start at x 0, 100 and 200 with y 100, each 100
							// by 100, and the lower row is split below.
							card1.contentX = card1.cardWidth;
							card2.contentX = 2 * card1.cardWidth;
							card0.baseY = 0.5f * height;
							card1.baseY = 0.5f * height;
							card2.baseY = 0.5f * height;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = card1.cardWidth;
							card2.slotWidth = card2.cardWidth;
							card0.slotHeight = 0.5f * height;
							card1.slotHeight = 0.5f * height;
							card2.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
							// With slot 4 empty the lower row is halved at width/2 (150 for width
							// 300); with slot 4 filled, slot 3's area takes the whole lower row
							// from x 0.
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 0.5f * width;
								card3.slotWidth = 0.5f * width;
								card4.slotWidth = 0.5f * width;
								card4.slotHeight = 0.5f * height;
							} else {
								card3.slotWidth = width;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								card1.contentX = card1.cardWidth;
								card2.contentX = 2 * card1.cardWidth;
								card0.baseY = 0.5f * height;
								card1.baseY = 0.5f * height;
								card2.baseY = 0.5f * height;
								card0.slotWidth = card0.cardWidth;
								card1.slotWidth = card1.cardWidth;
								card2.slotWidth = card2.cardWidth;
								card4.slotWidth = width;
								card0.slotHeight = 0.5f * height;
								card1.slotHeight = 0.5f * height;
								card2.slotHeight = 0.5f * height;
								card4.slotHeight = 0.5f * height;
							} else {
								// Both lower slots are filled, so the upper three are laid out by
								// layoutThree, whose areas have full height and so reach over the
								// filled lower row.
								layoutThree(width, height, true);
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							// Slot 2 is filled, so slot 1's area is widened to two columns and
							// covers slot 2's column as well; slot 2 gets no area.
							card1.contentX = card1.cardWidth;
							card0.baseY = 0.5f * height;
							card1.baseY = 0.5f * height;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = 2 * card1.cardWidth;
							card0.slotHeight = 0.5f * height;
							card1.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 0.5f * width;
								card3.slotWidth = 0.5f * width;
								card4.slotWidth = 0.5f * width;
								card4.slotHeight = 0.5f * height;
							} else {
								card3.slotWidth = width;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								card1.contentX = card1.cardWidth;
								card0.baseY = 0.5f * height;
								card1.baseY = 0.5f * height;
								card0.slotWidth = card0.cardWidth;
								card1.slotWidth = 2 * card1.cardWidth;
								card4.slotWidth = width;
								card0.slotHeight = 0.5f * height;
								card1.slotHeight = 0.5f * height;
								card4.slotHeight = 0.5f * height;
							} else {
								layoutThree(width, height, true);
							}
						}
					}
				} else {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							// Slot 1 is filled, so slots 0 and 2 split the upper row at width/2,
							// the middle of slot 1's column (150 for width 300).
							card2.contentX = 0.5f * width;
							card0.baseY = 0.5f * height;
							card2.baseY = 0.5f * height;
							card0.slotWidth = 0.5f * width;
							card2.slotWidth = 0.5f * width;
							card0.slotHeight = 0.5f * height;
							card2.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 0.5f * width;
								card3.slotWidth = 0.5f * width;
								card4.slotWidth = 0.5f * width;
								card4.slotHeight = 0.5f * height;
							} else {
								card3.slotWidth = width;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								card2.contentX = 0.5f * width;
								card0.baseY = 0.5f * height;
								card2.baseY = 0.5f * height;
								card0.slotWidth = 0.5f * width;
								card2.slotWidth = 0.5f * width;
								card4.slotWidth = width;
								card0.slotHeight = 0.5f * height;
								card2.slotHeight = 0.5f * height;
								card4.slotHeight = 0.5f * height;
							} else {
								// isInGame is true on this path, so this is the same call as the
								// other layoutThree hand-offs in this method.
								layoutThree(width, height, isInGame);
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							// Slots 1 and 2 are filled, which leaves slot 0 the whole upper row.
							card0.baseY = 0.5f * height;
							card0.slotWidth = width;
							card0.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 0.5f * width;
								card3.slotWidth = 0.5f * width;
								card4.slotWidth = 0.5f * width;
								card4.slotHeight = 0.5f * height;
							} else {
								card3.slotWidth = width;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								card0.baseY = 0.5f * height;
								card0.slotWidth = width;
								card4.slotWidth = width;
								card0.slotHeight = 0.5f * height;
								card4.slotHeight = 0.5f * height;
							} else {
								// Only slot 0 is empty, so its area is the whole group.
								card0.slotWidth = width;
								card0.slotHeight = height;
							}
						}
					}
				}
			} else {
				if (card1.subtitle.isEmpty()) {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							// Slot 0 is filled: slot 1's area keeps contentX 0 from the reset and
							// spans two columns, taking over slot 0's column, while slot 2 keeps
							// its own column.
							card2.contentX = 2 * card1.cardWidth;
							card1.baseY = 0.5f * height;
							card2.baseY = 0.5f * height;
							card1.slotWidth = 2 * card1.cardWidth;
							card2.slotWidth = card2.cardWidth;
							card1.slotHeight = 0.5f * height;
							card2.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 0.5f * width;
								card3.slotWidth = 0.5f * width;
								card4.slotWidth = 0.5f * width;
								card4.slotHeight = 0.5f * height;
							} else {
								card3.slotWidth = width;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								card2.contentX = 2 * card1.cardWidth;
								card1.baseY = 0.5f * height;
								card2.baseY = 0.5f * height;
								card1.slotWidth = 2 * card1.cardWidth;
								card2.slotWidth = card2.cardWidth;
								card4.slotWidth = width;
								card1.slotHeight = 0.5f * height;
								card2.slotHeight = 0.5f * height;
								card4.slotHeight = 0.5f * height;
							} else {
								layoutThree(width, height, true);
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								// Slots 0 and 2 are filled, so slot 1 takes the full upper width
								// while the lower row is split as usual.
								card4.contentX = 0.5f * width;
								card1.baseY = 0.5f * height;
								card1.slotWidth = width;
								card3.slotWidth = 0.5f * width;
								card4.slotWidth = 0.5f * width;
								card1.slotHeight = 0.5f * height;
								card3.slotHeight = 0.5f * height;
								card4.slotHeight = 0.5f * height;
							} else {
								card1.baseY = 0.5f * height;
								card1.slotWidth = width;
								card3.slotWidth = width;
								card1.slotHeight = 0.5f * height;
								card3.slotHeight = 0.5f * height;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								card1.baseY = 0.5f * height;
								card1.slotWidth = width;
								card4.slotWidth = width;
								card1.slotHeight = 0.5f * height;
								card4.slotHeight = 0.5f * height;
							} else {
								card1.slotWidth = width;
								card1.slotHeight = height;
							}
						}
					}
				} else {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 0.5f * width;
								card2.baseY = 0.5f * height;
								card2.slotWidth = width;
								card3.slotWidth = 0.5f * width;
								card4.slotWidth = 0.5f * width;
								card2.slotHeight = 0.5f * height;
								card3.slotHeight = 0.5f * height;
								card4.slotHeight = 0.5f * height;
							} else {
								card2.baseY = 0.5f * height;
								card2.slotWidth = width;
								card3.slotWidth = width;
								card2.slotHeight = 0.5f * height;
								card3.slotHeight = 0.5f * height;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								card2.baseY = 0.5f * height;
								card2.slotWidth = width;
								card4.slotWidth = width;
								card2.slotHeight = 0.5f * height;
								card4.slotHeight = 0.5f * height;
							} else {
								card2.slotWidth = width;
								card2.slotHeight = height;
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 0.5f * width;
								card3.slotWidth = 0.5f * width;
								card4.slotWidth = 0.5f * width;
								// The whole upper row is filled, so the lower areas keep baseY 0
								// but take the full height, covering the upper row too.
								card3.slotHeight = height;
								card4.slotHeight = height;
							} else {
								card3.slotWidth = width;
								card3.slotHeight = height;
							}
						} else if (card4.subtitle.isEmpty()) {
							// Only slot 4 is empty, so its area is the whole group. When all five
							// are filled nothing is assigned and every area stays at the zeros
							// from relayout.
							card4.slotWidth = width;
							card4.slotHeight = height;
						}
					}
				}
			}
		} else {
			// Single row of slots.
			if (card0.subtitle.isEmpty()) {
				// In one row slot k sits at k + 0.5 columns, so the five are centred. Two empty
				// neighbours meet at their shared column edge, an empty slot and the next empty
				// one beyond filled slots meet at the middle of the filled columns between them,
				// and the outer areas reach the group edges.
				if (card1.subtitle.isEmpty()) {
					// Worked for width 600 (column 100) with all five empty: the areas start at 0,
					// 150, 250, 350 and 450 with widths 150, 100, 100, 100 and 150, so the outer
					// two stretch half a column to the edges.
					card1.contentX = 1.5f * card1.cardWidth;

					card0.slotWidth = 1.5f * card0.cardWidth;
					card0.slotHeight = height;
					card1.slotHeight = height;
					if (card2.subtitle.isEmpty()) {
						card2.contentX = 2.5f * card2.cardWidth;

						card1.slotWidth = 1 * card1.cardWidth;
						card2.slotHeight = height;
						if (card3.subtitle.isEmpty()) {
							card3.contentX = 3.5f * card3.cardWidth;

							card2.slotWidth = 1 * card2.cardWidth;
							card3.slotHeight = height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 4.5f * card4.cardWidth;

								card3.slotWidth = 1 * card3.cardWidth;
								card4.slotWidth = 1.5f * card4.cardWidth;
								card4.slotHeight = height;
							} else {
								// Slot 4 is filled, so slot 3's area runs from 3.5 columns to the
								// right edge: 3.5 + 2.5 = 6 columns.
								card3.slotWidth = 2.5f * card3.cardWidth;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 4 * card4.cardWidth;

								// Slot 3 is filled: slot 2's area ends, and slot 4's begins, at 4
								// columns, the middle of slot 3's column from 3.5 to 4.5.
								card2.slotWidth = 1.5f * card2.cardWidth;
								card4.slotWidth = 2 * card4.cardWidth;
								card4.slotHeight = height;
							} else {
								card2.slotWidth = 3.5f * card2.cardWidth;
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							// Slot 2 is filled, so slots 1 and 3 meet at 3 columns, the middle of
							// slot 2's column.
							card3.contentX = 3 * card3.cardWidth;

							card1.slotWidth = 1.5f * card1.cardWidth;
							card3.slotHeight = height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 4.5f * card4.cardWidth;

								card3.slotWidth = 1.5f * card3.cardWidth;
								card4.slotWidth = 1.5f * card4.cardWidth;
								card4.slotHeight = height;
							} else {
								card3.slotWidth = 3 * card3.cardWidth;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 3.5f * card4.cardWidth;

								card1.slotWidth = 2 * card1.cardWidth;
								card4.slotWidth = 2.5f * card4.cardWidth;
								card4.slotHeight = height;
							} else {
								// Slots 2 to 4 are filled: slot 1's area runs from 1.5 columns to
								// the right edge.
								card1.slotWidth = 4.5f * card1.cardWidth;
							}
						}
					}
				} else {
					if (card2.subtitle.isEmpty()) {
						// Slot 1 is filled, so slot 2's area starts at 2 columns, the middle of
						// slot 1's column, and slot 0's area ends there.
						card2.contentX = 2 * card2.cardWidth;
						if (card3.subtitle.isEmpty()) {
							card3.contentX = 3.5f * card3.cardWidth;

							card0.slotWidth = 2 * card0.cardWidth;
							card2.slotWidth = 1.5f * card2.cardWidth;
							card0.slotHeight = height;
							card2.slotHeight = height;
							card3.slotHeight = height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 4.5f * card4.cardWidth;

								card3.slotWidth = 1 * card3.cardWidth;
								card4.slotWidth = 1.5f * card4.cardWidth;
								card4.slotHeight = height;
							} else {
								card3.slotWidth = 2.5f * card3.cardWidth;
							}
						} else {
							card2.contentX = 2 * card2.cardWidth;
							card2.slotHeight = height;
							card4.slotHeight = height;
							if (card4.subtitle.isEmpty()) {
								card0.slotWidth = 2 * card0.cardWidth;
								card4.contentX = 4 * card4.cardWidth;
								card2.slotWidth = 2 * card2.cardWidth;
								card4.slotWidth = 2 * card4.cardWidth;
								card0.slotHeight = height;
							} else {
								// Slots 3 and 4 are filled, so slot 2's area runs from 2 columns
								// to the right edge.
								card0.slotWidth = 2 * card0.cardWidth;
								card2.slotWidth = 4 * card2.cardWidth;
								card0.slotHeight = height;
								card1.slotHeight = height;
								card3.slotHeight = height;
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							card3.contentX = 2.5f * card3.cardWidth;

							card0.slotWidth = 2.5f * card0.cardWidth;
							card0.slotHeight = height;
							card3.slotHeight = height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 4.5f * card4.cardWidth;

								card3.slotWidth = 2 * card3.cardWidth;
								card4.slotWidth = 1.5f * card4.cardWidth;
								card4.slotHeight = height;
							} else {
								card3.slotWidth = 3.5f * card3.cardWidth;
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								// Only slots 0 and 4 are empty; the filled columns between them
								// span 1.5 to 4.5, so the two meet at width/2.
								card4.contentX = 0.5f * width;

								card0.slotWidth = 0.5f * width;
								card4.slotWidth = 0.5f * width;
								card0.slotHeight = height;
								card4.slotHeight = height;
							} else {
								card0.slotWidth = width;
								card0.slotHeight = height;
							}
						}
					}
				}
			} else {
				if (card1.subtitle.isEmpty()) {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							// Slot 0 is filled: slot 1's area starts at the left edge and reaches
							// 2.5 columns.
							card2.contentX = 2.5f * card2.cardWidth;
							card3.contentX = 3.5f * card3.cardWidth;

							card1.slotWidth = 2.5f * card1.cardWidth;
							card2.slotWidth = card2.cardWidth;
							card1.slotHeight = height;
							card2.slotHeight = height;
							card3.slotHeight = height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 4.5f * card4.cardWidth;

								card3.slotWidth = card3.cardWidth;
								card4.slotWidth = 1.5f * card4.cardWidth;
								card4.slotHeight = height;
							} else {
								card3.slotWidth = 2.5f * card3.cardWidth;
							}
						} else {
							card2.contentX = 2.5f * card2.cardWidth;

							card1.slotWidth = 2.5f * card1.cardWidth;
							card1.slotHeight = height;
							card2.slotHeight = height;
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 4 * card4.cardWidth;

								card2.slotWidth = 1.5f * card2.cardWidth;
								card4.slotWidth = 2 * card4.cardWidth;
								card4.slotHeight = height;
							} else {
								card2.slotWidth = 3.5f * card2.cardWidth;
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								card3.contentX = 3 * card3.cardWidth;
								card4.contentX = 4.5f * card4.cardWidth;

								card1.slotWidth = 3 * card1.cardWidth;
								card3.slotWidth = 1.5f * card3.cardWidth;
								card4.slotWidth = 1.5f * card4.cardWidth;
								card1.slotHeight = height;
								card3.slotHeight = height;
								card4.slotHeight = height;
							} else {
								// Slots 0, 2 and 4 are filled: slots 1 and 3 split the group at
								// width/2, the middle of slot 2's column.
								card3.contentX = 0.5f * width;

								card1.slotWidth = 0.5f * width;
								card3.slotWidth = 0.5f * width;
								card1.slotHeight = height;
								card3.slotHeight = height;
							}
						} else if (card4.subtitle.isEmpty()) {
							card4.contentX = 3.5f * card4.cardWidth;

							card1.slotWidth = 3.5f * card1.cardWidth;
							card4.slotWidth = 2.5f * card4.cardWidth;
							card1.slotHeight = height;
							card4.slotHeight = height;
						} else {
							// Only slot 1 is empty, so it gets the whole width.
							card1.slotWidth = width;
							card1.slotHeight = height;
						}
					}
				} else {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								card3.contentX = 3.5f * card3.cardWidth;
								card4.contentX = 4.5f * card4.cardWidth;

								card2.slotWidth = 3.5f * card2.cardWidth;
								card3.slotWidth = card3.cardWidth;
								card4.slotWidth = 1.5f * card4.cardWidth;
								card2.slotHeight = height;
								card3.slotHeight = height;
								card4.slotHeight = height;
							} else {
								card3.contentX = 3.5f * card3.cardWidth;

								card2.slotWidth = 3.5f * card2.cardWidth;
								card3.slotWidth = 2.5f * card3.cardWidth;
								card2.slotHeight = height;
								card3.slotHeight = height;
							}
						} else if (card4.subtitle.isEmpty()) {
							card4.contentX = 4 * card4.cardWidth;

							card2.slotWidth = 4 * card2.cardWidth;
							card4.slotWidth = 2 * card4.cardWidth;
							card2.slotHeight = height;
							card4.slotHeight = height;
						} else {
							card2.slotWidth = width;
							card2.slotHeight = height;
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								card4.contentX = 4.5f * card4.cardWidth;

								card3.slotWidth = 4.5f * card3.cardWidth;
								card4.slotWidth = 1.5f * card4.cardWidth;
								card3.slotHeight = height;
								card4.slotHeight = height;
							} else {
								card3.slotWidth = width;
								card3.slotHeight = height;
							}
						} else if (card4.subtitle.isEmpty()) {
							// Only slot 4 is empty; with all five filled nothing is assigned.
							card4.slotWidth = width;
							card4.slotHeight = height;
						}
					}
				}
			}
		}
	}

	// layoutFour: slot geometry for four slots; in two rows the last slot
	// of the list is the fourth one.
	public void layoutFour(float width, float height, boolean isInGame) {
		// Unlike the other layout methods, card3 in two-row mode is the last slot of the list
		// rather than index 3. With four slots these agree; when layoutSix delegates here with six
		// slots, card3 is slot 5, the one empty lower slot, so the upper row plus that slot are
		// laid out as four.
		SeatSlot card0 = cards.firstElement(),
				card1 = cards.get(1),
				card2 = cards.get(2),
				card3 = isInGame ? cards.get(cardCount - 1) : cards.get(3);
		// The lower row holds a single slot centred by layoutByCount. Whenever it is empty its
		// area spans the full width, and the whole group when the upper row is all filled.
		if (isInGame) {
			if (card0.subtitle.isEmpty()) {
				if (card1.subtitle.isEmpty()) {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							// Example for width 300 and height 200: the upper areas are 100 by 100
							// at x 0, 100 and 200 with y 100, and the lower area is 300 by 100 at
							// x 0, y 0.
							card1.contentX = card1.cardWidth;
							card2.contentX = 2 * card1.cardWidth;
							card0.baseY = 0.5f * height;
							card1.baseY = 0.5f * height;
							card2.baseY = 0.5f * height;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = card1.cardWidth;
							card2.slotWidth = card2.cardWidth;
							card3.slotWidth = width;
							card0.slotHeight = 0.5f * height;
							card1.slotHeight = 0.5f * height;
							card2.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
						} else {
							// The lower slot is filled, so layoutThree gives the upper slots the
							// full height.
							layoutThree(width, height, true);
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							card1.contentX = card1.cardWidth;
							card0.baseY = 0.5f * height;
							card1.baseY = 0.5f * height;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = 2 * card1.cardWidth;
							card3.slotWidth = width;
							card0.slotHeight = 0.5f * height;
							card1.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
						} else {
							layoutThree(width, height, true);
						}
					}
				} else {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							// Slot 1 is filled: slots 0 and 2 split the upper row at width/2.
							card2.contentX = 0.5f * width;
							card0.baseY = 0.5f * height;
							card2.baseY = 0.5f * height;
							card0.slotWidth = 0.5f * width;
							card2.slotWidth = 0.5f * width;
							card3.slotWidth = width;
							card0.slotHeight = 0.5f * height;
							card2.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
						} else {
							layoutThree(width, height, true);
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							card0.baseY = 0.5f * height;
							card0.slotWidth = width;
							card3.slotWidth = width;
							card0.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
						} else {
							// Only slot 0 is empty, so its area is the whole group.
							card0.slotWidth = width;
							card0.slotHeight = height;
						}
					}
				}
			} else {
				if (card1.subtitle.isEmpty()) {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							card2.contentX = 2 * card1.cardWidth;
							card1.baseY = 0.5f * height;
							card2.baseY = 0.5f * height;
							card1.slotWidth = 2 * card1.cardWidth;
							card2.slotWidth = card2.cardWidth;
							card3.slotWidth = width;
							card1.slotHeight = 0.5f * height;
							card2.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
						} else {
							layoutThree(width, height, true);
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							card1.baseY = 0.5f * height;
							card1.slotWidth = width;
							card3.slotWidth = width;
							card1.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
						} else {
							card1.slotWidth = width;
							card1.slotHeight = height;
						}
					}
				} else {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							// Slots 0 and 1 are filled: slot 2 takes the whole upper row from x 0.
							card2.baseY = 0.5f * height;
							card2.slotWidth = width;
							card3.slotWidth = width;
							card2.slotHeight = 0.5f * height;
							card3.slotHeight = 0.5f * height;
						} else {
							card2.slotWidth = width;
							card2.slotHeight = height;
						}
					} else if (card3.subtitle.isEmpty()) {
						// Only the lower slot is empty, so it gets the whole group; when all four
						// are filled nothing is assigned.
						card3.slotWidth = width;
						card3.slotHeight = height;
					}
				}
			}
		} else {
			// In one row the four slots sit at 1, 2, 3 and 4 columns, so each outer area takes a
			// whole column of margin besides its own column.
			if (card0.subtitle.isEmpty()) {
				// Slot 0 is empty throughout this branch, so its height is set once here; its
				// width depends on how far away the next empty slot is.
				card0.slotHeight = height;
				if (card1.subtitle.isEmpty()) {
					// Worked for width 600 (column 100) with all four empty: the areas run 0-200,
					// 200-300, 300-400 and 400-600.
					card1.contentX = 2 * card0.cardWidth;
					card0.slotWidth = card0.cardWidth * 2;
					card1.slotHeight = height;
					if (card2.subtitle.isEmpty()) {
						card2.contentX = 3 * card0.cardWidth;
						card1.slotWidth = card1.cardWidth;
						card2.slotHeight = height;
						if (card3.subtitle.isEmpty()) {
							card3.contentX = 4 * card0.cardWidth;
							card2.slotWidth = card2.cardWidth;
							card3.slotWidth = card3.cardWidth * 2;
							card3.slotHeight = height;
						} else {
							card2.slotWidth = card2.cardWidth * 3;
						}
					} else if (card3.subtitle.isEmpty()) {
						// Slot 2 is filled, so slots 1 and 3 meet at 3.5 columns, the middle of
						// slot 2's column; width - 2.5 columns equals that point because the width
						// is six columns.
						card3.contentX = width - card3.cardWidth * 2.5f;
						card1.slotWidth = card1.cardWidth * 1.5f;
						card3.slotWidth = card3.cardWidth * 2.5f;
						card3.slotHeight = height;
					} else {
						card1.slotWidth = card1.cardWidth * 4;
					}
				} else if (card2.subtitle.isEmpty()) {
					// Slot 1 is filled: slots 0 and 2 meet at 2.5 columns, the middle of slot 1's
					// column. Slot 2's width reads card1's cardWidth, which equals the others
					// after relayout.
					card2.contentX = card0.cardWidth * 2.5f;
					card0.slotWidth = card0.cardWidth * 2.5f;
					card2.slotHeight = height;
					if (card3.subtitle.isEmpty()) {
						card3.contentX = card0.cardWidth * 4;
						card2.slotWidth = card1.cardWidth * 1.5f;
						card3.slotWidth = card3.cardWidth * 2;
						card3.slotHeight = height;
					} else {
						card2.slotWidth = card2.cardWidth * 3.5f;
					}
				} else if (card3.subtitle.isEmpty()) {
					// Only slots 0 and 3 are empty; the filled columns 2 to 4 have their middle at
					// width/2, three columns.
					card3.contentX = 0.5f * width;
					card0.slotWidth = card0.cardWidth * 3;
					card3.slotWidth = card0.cardWidth * 3;
					card3.slotHeight = height;
				} else {
					// Only slot 0 is empty, so its area spans the whole width at the height set
					// above.
					card0.slotWidth = width;
				}
			} else if (card1.subtitle.isEmpty()) {
				card1.slotHeight = height;
				if (card2.subtitle.isEmpty()) {
					card2.slotHeight = height;
					if (card3.subtitle.isEmpty()) {
						// Slot 0 is filled: slot 1's area runs from the left edge to three
						// columns, slot 2 fills its own column from width/2, and slot 3 runs from
						// four columns to the edge.
						card2.contentX = 0.5f * width;
						card3.contentX = width - card3.cardWidth * 2;
						card1.slotWidth = card1.cardWidth * 3;
						card2.slotWidth = card2.cardWidth;
						card3.slotWidth = card3.cardWidth * 2;
						card3.slotHeight = height;
					} else {
						// Slot 3 is filled as well, so slots 1 and 2 split the row at width/2.
						card2.contentX = 0.5f * width;
						card1.slotWidth = 0.5f * width;
						card2.slotWidth = 0.5f * width;
					}
				} else if (card3.subtitle.isEmpty()) {
					// Slots 0 and 2 are filled: slot 1 runs from 0 to 3.5 columns and slot 3 from
					// there to the edge.
					card3.contentX = width - card3.cardWidth * 2.5f;
					card1.slotWidth = card2.cardWidth * 3.5f;
					card3.slotWidth = card3.cardWidth * 2.5f;
					card3.slotHeight = height;
				} else {
					card1.slotWidth = width;
				}
			} else if (card2.subtitle.isEmpty()) {
				card2.slotHeight = height;
				if (card3.subtitle.isEmpty()) {
					// Slots 0 and 1 are filled: slot 2 runs from 0 to 4 columns and slot 3 from 4
					// columns to the edge.
					card3.contentX = width - card3.cardWidth * 2;
					card2.slotWidth = card2.cardWidth * 4;
					card3.slotWidth = card3.cardWidth * 2;
					card3.slotHeight = height;
				} else {
					card2.slotWidth = width;
				}
			} else if (card3.subtitle.isEmpty()) {
				// Only slot 3 is empty; when all four are filled nothing is assigned.
				card3.slotWidth = width;
				card3.slotHeight = height;
			}
		}
	}

	// layoutSix: slot geometry for six slots.
	public void layoutSix(float width, float height, boolean isInGame) {
		// Reads the first six slots. In two rows, slots 0 to 2 are the upper row and 3 to 5 the
		// lower, each in a column of width/3; in one row, slot k sits at k columns of width/6.
		// Each subtitle combination has its own branch, and some two-row branches hand the work to
		// layoutFour or layoutThree.
		SeatSlot card0 = cards.firstElement(),
				card1 = cards.get(1),
				card2 = cards.get(2),
				card3 = cards.get(3),
				card4 = cards.get(4),
				card5 = cards.get(5);
		// In each row, empty neighbours share a column edge, and a filled slot's column goes to
		// its empty neighbours, split at its middle when both sides are empty. A row that is
		// entirely filled gives the other row full-height areas.
		if (isInGame) {
			if (card0.subtitle.isEmpty()) {
				if (card1.subtitle.isEmpty()) {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									// All six are empty: for width 300 and height 200 every area
									// is a 100 by 100 cell, the upper three at y 100 and the lower
									// three at y 0.
									card1.contentX = card1.cardWidth;
									card2.contentX = 2 * card2.cardWidth;
									card4.contentX = card4.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									// Slot 5 is filled, so slot 4's area widens to two columns and
									// covers it.
									card1.contentX = card1.cardWidth;
									card2.contentX = 2 * card2.cardWidth;
									card4.contentX = card4.cardWidth;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = 2 * card4.cardWidth;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									card1.contentX = card1.cardWidth;
									card2.contentX = 2 * card2.cardWidth;
									// Slot 4 is filled: slots 3 and 5 meet at 1.5 columns, the
									// middle of slot 4's column.
									card5.contentX = card5.cardWidth * 1.5f;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card3.slotWidth = card3.cardWidth * 1.5f;
									card5.slotWidth = card5.cardWidth * 1.5f;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card1.contentX = card1.cardWidth;
									card2.contentX = 2 * card2.cardWidth;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									// Slots 4 and 5 are filled, so slot 3 takes the whole lower
									// row.
									card3.slotWidth = width;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
								}
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card1.contentX = card1.cardWidth;
									card2.contentX = 2 * card2.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									// Slot 3 is filled: slot 4 keeps contentX 0 from the reset and
									// spans two columns, over slot 3's column.
									card4.slotWidth = card4.cardWidth * 2;
									card5.slotWidth = card5.cardWidth;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card1.contentX = card1.cardWidth;
									card2.contentX = 2 * card2.cardWidth;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card4.slotWidth = width;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									// Slots 3 and 4 are filled. With slot 5 empty, layoutFour
									// treats it as the lone lower slot because it takes the list's
									// last slot; with slot 5 filled too, layoutThree gives the
									// upper row full height.
									layoutFour(width, height, isInGame);
								} else {
									layoutThree(width, height, isInGame);
								}
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card1.contentX = card1.cardWidth;
									card4.contentX = card4.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = 2 * card1.cardWidth;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card1.contentX = card1.cardWidth;
									card4.contentX = card4.cardWidth;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = 2 * card1.cardWidth;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = 2 * card4.cardWidth;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									card1.contentX = card1.cardWidth;
									card5.contentX = card5.cardWidth * 1.5f;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = 2 * card1.cardWidth;
									card3.slotWidth = card3.cardWidth * 1.5f;
									card5.slotWidth = card5.cardWidth * 1.5f;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card1.contentX = card1.cardWidth;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = 2 * card1.cardWidth;
									card3.slotWidth = width;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
								}
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card1.contentX = card1.cardWidth;
									card4.contentX = card4.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = 2 * card1.cardWidth;
									card4.slotWidth = 2 * card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card1.contentX = card1.cardWidth;
									// Setting 0 here matches relayout's reset, so slot 4 runs
									// across the whole lower row from x 0.
									card4.contentX = 0;
									card0.baseY = 0.5f * height;
									card1.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth;
									card1.slotWidth = 2 * card1.cardWidth;
									card4.slotWidth = width;
									card0.slotHeight = 0.5f * height;
									card1.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									layoutFour(width, height, isInGame);
								} else {
									layoutThree(width, height, isInGame);
								}
							}
						}
					}
				} else {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									// Slot 1 is filled: slots 0 and 2 meet at 1.5 columns in the
									// upper row.
									card2.contentX = card2.cardWidth * 1.5f;
									card4.contentX = card4.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card0.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth * 1.5f;
									card2.slotWidth = card2.cardWidth * 1.5f;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card0.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card2.contentX = card2.cardWidth * 1.5f;
									card4.contentX = card4.cardWidth;
									card0.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth * 1.5f;
									card2.slotWidth = card2.cardWidth * 1.5f;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = card4.cardWidth * 2;
									card0.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									card2.contentX = card2.cardWidth * 1.5f;
									card5.contentX = card5.cardWidth * 1.5f;
									card0.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth * 1.5f;
									card2.slotWidth = card2.cardWidth * 1.5f;
									card3.slotWidth = card3.cardWidth * 1.5f;
									card5.slotWidth = card5.cardWidth * 1.5f;
									card0.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card2.contentX = card2.cardWidth * 1.5f;
									card0.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth * 1.5f;
									card2.slotWidth = card2.cardWidth * 1.5f;
									card3.slotWidth = width;
									card0.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
								}
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card2.contentX = card2.cardWidth * 1.5f;
									card5.contentX = 2 * card5.cardWidth;
									card0.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth * 1.5f;
									card2.slotWidth = card2.cardWidth * 1.5f;
									card4.slotWidth = card4.cardWidth * 2;
									card5.slotWidth = card5.cardWidth;
									card0.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card2.contentX = card2.cardWidth * 1.5f;
									card4.contentX = 0;
									card0.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card0.slotWidth = card0.cardWidth * 1.5f;
									card2.slotWidth = card2.cardWidth * 1.5f;
									card4.slotWidth = width;
									card0.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									layoutFour(width, height, isInGame);
								} else {
									layoutThree(width, height, isInGame);
								}
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card4.contentX = card4.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card0.baseY = 0.5f * height;
									// Slots 1 and 2 are filled, so slot 0 takes the whole upper
									// row.
									card0.slotWidth = width;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card0.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card4.contentX = card4.cardWidth;
									card0.baseY = 0.5f * height;
									card0.slotWidth = width;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = 2 * card4.cardWidth;
									card0.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									card5.contentX = card5.cardWidth * 1.5f;
									card0.baseY = 0.5f * height;
									card0.slotWidth = width;
									card3.slotWidth = card3.cardWidth * 1.5f;
									card5.slotWidth = card5.cardWidth * 1.5f;
									card0.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card0.baseY = 0.5f * height;
									card0.slotWidth = width;
									card3.slotWidth = width;
									card0.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
								}
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card5.contentX = 2 * card5.cardWidth;
									card0.baseY = 0.5f * height;
									card0.slotWidth = width;
									card4.slotWidth = 2 * card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card0.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card0.baseY = 0.5f * height;
									card0.slotWidth = width;
									card4.slotWidth = width;
									card0.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									layoutFour(width, height, isInGame);
								} else {
									// Only slot 0 is empty, so its area is the whole group.
									card0.slotWidth = width;
									card0.slotHeight = height;
								}
							}
						}
					}
				}
			} else {
				if (card1.subtitle.isEmpty()) {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									// Slot 0 is filled: slot 1 keeps contentX 0 and spans two
									// columns, over slot 0's column.
									card2.contentX = 2 * card2.cardWidth;
									card4.contentX = card4.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card1.slotWidth = 2 * card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card2.contentX = 2 * card2.cardWidth;
									card4.contentX = card4.cardWidth;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card1.slotWidth = 2 * card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = 2 * card4.cardWidth;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									card2.contentX = 2 * card2.cardWidth;
									card5.contentX = card5.cardWidth * 1.5f;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card1.slotWidth = 2 * card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card3.slotWidth = card3.cardWidth * 1.5f;
									card5.slotWidth = card5.cardWidth * 1.5f;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card2.contentX = 2 * card2.cardWidth;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card1.slotWidth = 2 * card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card3.slotWidth = width;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
								}
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card2.contentX = 2 * card2.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card1.slotWidth = 2 * card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card4.slotWidth = card4.cardWidth * 2;
									card5.slotWidth = card5.cardWidth;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card2.contentX = 2 * card2.cardWidth;
									card1.baseY = 0.5f * height;
									card2.baseY = 0.5f * height;
									card1.slotWidth = 2 * card1.cardWidth;
									card2.slotWidth = card2.cardWidth;
									card4.slotWidth = width;
									card1.slotHeight = 0.5f * height;
									card2.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									layoutFour(width, height, isInGame);
								} else {
									layoutThree(width, height, isInGame);
								}
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card4.contentX = card4.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card1.baseY = 0.5f * height;
									card1.slotWidth = width;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card1.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card4.contentX = card4.cardWidth;
									card1.baseY = 0.5f * height;
									card1.slotWidth = width;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = 2 * card4.cardWidth;
									card1.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									card5.contentX = card5.cardWidth * 1.5f;
									card1.baseY = 0.5f * height;
									card1.slotWidth = width;
									card3.slotWidth = card3.cardWidth * 1.5f;
									card5.slotWidth = card5.cardWidth * 1.5f;
									card1.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card1.baseY = 0.5f * height;
									card1.slotWidth = width;
									card3.slotWidth = width;
									card1.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
								}
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card5.contentX = 2 * card5.cardWidth;
									card1.baseY = 0.5f * height;
									card1.slotWidth = width;
									card4.slotWidth = 2 * card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card1.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card1.baseY = 0.5f * height;
									card1.slotWidth = width;
									card4.slotWidth = width;
									card1.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									layoutFour(width, height, isInGame);
								} else {
									card1.slotWidth = width;
									card1.slotHeight = height;
								}
							}
						}
					}
				} else {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card4.contentX = card4.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card2.baseY = 0.5f * height;
									card2.slotWidth = width;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card4.contentX = card4.cardWidth;
									card2.baseY = 0.5f * height;
									card2.slotWidth = width;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = 2 * card4.cardWidth;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									card5.contentX = card5.cardWidth * 1.5f;
									card2.baseY = 0.5f * height;
									card2.slotWidth = width;
									card3.slotWidth = card3.cardWidth * 1.5f;
									card5.slotWidth = card5.cardWidth * 1.5f;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card2.baseY = 0.5f * height;
									card2.slotWidth = width;
									card3.slotWidth = width;
									card2.slotHeight = 0.5f * height;
									card3.slotHeight = 0.5f * height;
								}
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card5.contentX = 2 * card5.cardWidth;
									card2.baseY = 0.5f * height;
									card2.slotWidth = width;
									card4.slotWidth = 2 * card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card2.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
									card5.slotHeight = 0.5f * height;
								} else {
									card2.baseY = 0.5f * height;
									card2.slotWidth = width;
									card4.slotWidth = width;
									card2.slotHeight = 0.5f * height;
									card4.slotHeight = 0.5f * height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									layoutFour(width, height, isInGame);
								} else {
									card2.slotWidth = width;
									card2.slotHeight = height;
								}
							}
						}
					} else {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									// The upper row is all filled, so the lower areas take the
									// full height while keeping baseY 0.
									card4.contentX = card4.cardWidth;
									card5.contentX = 2 * card5.cardWidth;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card3.slotHeight = height;
									card4.slotHeight = height;
									card5.slotHeight = height;
								} else {
									card4.contentX = card4.cardWidth;
									card3.slotWidth = card3.cardWidth;
									card4.slotWidth = 2 * card4.cardWidth;
									card3.slotHeight = height;
									card4.slotHeight = height;
									card5.slotHeight = height;
								}
							} else {
								if (card5.subtitle.isEmpty()) {
									card5.contentX = card5.cardWidth * 1.5f;
									card3.slotWidth = card3.cardWidth * 1.5f;
									card5.slotWidth = card5.cardWidth * 1.5f;
									card3.slotHeight = height;
									card5.slotHeight = height;
								} else {
									card3.slotWidth = width;
									card3.slotHeight = height;
								}
							}
						} else {
							if (card4.subtitle.isEmpty()) {
								if (card5.subtitle.isEmpty()) {
									card5.contentX = 2 * card5.cardWidth;
									card4.slotWidth = 2 * card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card4.slotHeight = height;
									card5.slotHeight = height;
								} else {
									card4.slotWidth = width;
									card4.slotHeight = height;
								}
							} else if (card5.subtitle.isEmpty()) {
								// Only slot 5 is empty, so it gets the whole group; when all six
								// are filled nothing is assigned.
								card5.slotWidth = width;
								card5.slotHeight = height;
							}
						}
					}
				}
			}
		} else {
			if (card0.subtitle.isEmpty()) {
				if (card1.subtitle.isEmpty()) {
					if (card2.subtitle.isEmpty()) {
						if (card3.subtitle.isEmpty()) {
							if (card4.subtitle.isEmpty()) {
								// One row, width 600 (column 100), slots 0 to 4 empty: each area
								// is its own column starting at 0, 100, 200, 300 and 400. The six
								// columns fill the width, so there is no outer margin to stretch
								// over.
								card1.contentX = card1.cardWidth;
								card2.contentX = 2 * card2.cardWidth;
								card3.contentX = 3 * card3.cardWidth;
								card4.contentX = 4 * card4.cardWidth;
								card0.slotWidth = card0.cardWidth;
								card1.slotWidth = card1.cardWidth;
								card2.slotWidth = card2.cardWidth;
								card3.slotWidth = card3.cardWidth;
								card0.slotHeight = height;
								card1.slotHeight = height;
								card2.slotHeight = height;
								card3.slotHeight = height;
								card4.slotHeight = height;
								if (card5.subtitle.isEmpty()) {
									card5.contentX = 5 * card5.cardWidth;
									card4.slotWidth = card4.cardWidth;
									card5.slotWidth = card5.cardWidth;
									card5.slotHeight = height;
								} else {
									// Slot 5 is filled, so slot 4 takes two columns to the right
									// edge.
									card4.slotWidth = 2 * card4.cardWidth;
								}
							} else if (card5.subtitle.isEmpty()) {
								card1.contentX = card1.cardWidth;
								card2.contentX = 2 * card2.cardWidth;
								card3.contentX = 3 * card3.cardWidth;
								// Slot 4 is filled: slots 3 and 5 meet at 4.5 columns, the middle
								// of slot 4's column.
								card5.contentX = 4.5f * card5.cardWidth;
								card0.slotWidth = card0.cardWidth;
								card1.slotWidth = card1.cardWidth;
								card2.slotWidth = card2.cardWidth;
								card3.slotWidth = 1.5f * card3.cardWidth;
								card5.slotWidth = 1.5f * card5.cardWidth;
								card0.slotHeight = height;
								card1.slotHeight = height;
								card2.slotHeight = height;
								card3.slotHeight = height;
								card5.slotHeight = height;
							} else {
								card1.contentX = card1.cardWidth;
								card2.contentX = 2 * card2.cardWidth;
								card3.contentX = 3 * card3.cardWidth;
								card0.slotWidth = card0.cardWidth;
								card1.slotWidth = card1.cardWidth;
								card2.slotWidth = card2.cardWidth;
								// Slots 4 and 5 are filled, so slot 3 runs from 3 columns to the
								// edge.
								card3.slotWidth = 3 * card3.cardWidth;
								card0.slotHeight = height;
								card1.slotHeight = height;
								card2.slotHeight = height;
								card3.slotHeight = height;
							}
						} else if (card4.subtitle.isEmpty()) {
							if (card5.subtitle.isEmpty()) {
								card1.contentX = card1.cardWidth;
								card2.contentX = 2 * card2.cardWidth;
								// Slot 3 is filled: slots 2 and 4 meet at 3.5 columns.
								card4.contentX = 3.5f * card4.cardWidth;
								card5.contentX = 5 * card5.cardWidth;
								card0.slotWidth = card0.cardWidth;
								card1.slotWidth = card1.cardWidth;
								card2.slotWidth = 1.5f * card2.cardWidth;
								card4.slotWidth = 1.5f * card4.cardWidth;
								card5.slotWidth = card5.cardWidth;
								card0.slotHeight = height;
								card1.slotHeight = height;
								card2.slotHeight = height;
								card4.slotHeight = height;
								card5.slotHeight = height;
							} else {
								card1.contentX = card1.cardWidth;
								card2.contentX = 2 * card2.cardWidth;
								card4.contentX = 3.5f * card4.cardWidth;
								card0.slotWidth = card0.cardWidth;
								card1.slotWidth = card1.cardWidth;
								card2.slotWidth = 1.5f * card2.cardWidth;
								card4.slotWidth = 2.5f * card4.cardWidth;
								card0.slotHeight = height;
								card1.slotHeight = height;
								card2.slotHeight = height;
								card4.slotHeight = height;
							}
						} else if (card5.subtitle.isEmpty()) {
							card1.contentX = card1.cardWidth;
							card2.contentX = 2 * card2.cardWidth;
							card5.contentX = 4 * card5.cardWidth;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = card1.cardWidth;
							card2.slotWidth = 2 * card2.cardWidth;
							card5.slotWidth = 2 * card5.cardWidth;
							card0.slotHeight = height;
							card1.slotHeight = height;
							card2.slotHeight = height;
							card5.slotHeight = height;
						} else {
							card1.contentX = card1.cardWidth;
							card2.contentX = 2 * card2.cardWidth;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = card1.cardWidth;
							// Slots 3 to 5 are filled, so slot 2 runs from 2 columns to the edge.
							card2.slotWidth = 4 * card2.cardWidth;
							card0.slotHeight = height;
							card1.slotHeight = height;
							card2.slotHeight = height;
						}
					} else if (card3.subtitle.isEmpty()) {
						if (card4.subtitle.isEmpty()) {
							if (card5.subtitle.isEmpty()) {
								card1.contentX = card1.cardWidth;
								card3.contentX = 2.5f * card3.cardWidth;
								card4.contentX = 4 * card4.cardWidth;
								card5.contentX = 5 * card5.cardWidth;
								card0.slotWidth = card0.cardWidth;
								card1.slotWidth = 1.5f * card1.cardWidth;
								card3.slotWidth = 1.5f * card3.cardWidth;
								card4.slotWidth = card4.cardWidth;
								card5.slotWidth = card5.cardWidth;
								card0.slotHeight = height;
								card1.slotHeight = height;
								card3.slotHeight = height;
								card4.slotHeight = height;
								card5.slotHeight = height;
							} else {
								card1.contentX = card1.cardWidth;
								card3.contentX = 2.5f * card3.cardWidth;
								card4.contentX = 4 * card4.cardWidth;
								card0.slotWidth = card0.cardWidth;
								card1.slotWidth = 1.5f * card1.cardWidth;
								card3.slotWidth = 1.5f * card3.cardWidth;
								card4.slotWidth = 2 * card4.cardWidth;
								card0.slotHeight = height;
								card1.slotHeight = height;
								card3.slotHeight = height;
								card4.slotHeight = height;
							}
						} else if (card5.subtitle.isEmpty()) {
							card1.contentX = card1.cardWidth;
							card3.contentX = 2.5f * card3.cardWidth;
							card5.contentX = 4.5f * card5.cardWidth;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = 1.5f * card1.cardWidth;
							card3.slotWidth = 2 * card3.cardWidth;
							card5.slotWidth = 1.5f * card5.cardWidth;
							card0.slotHeight = height;
							card1.slotHeight = height;
							card3.slotHeight = height;
							card5.slotHeight = height;
						} else {
							card1.contentX = card1.cardWidth;
							card3.contentX = 2.5f * card3.cardWidth;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = 1.5f * card1.cardWidth;
							card3.slotWidth = 3.5f * card3.cardWidth;
							card0.slotHeight = height;
							card1.slotHeight = height;
							card3.slotHeight = height;
						}
					} else if (card4.subtitle.isEmpty()) {
						if (card5.subtitle.isEmpty()) {
							card1.contentX = card1.cardWidth;
							card4.contentX = 3 * card4.cardWidth;
							card5.contentX = 5 * card5.cardWidth;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = 2 * card1.cardWidth;
							card4.slotWidth = 2 * card4.cardWidth;
							card5.slotWidth = card5.cardWidth;
							card0.slotHeight = height;
							card1.slotHeight = height;
							card4.slotHeight = height;
							card5.slotHeight = height;
						} else {
							card1.contentX = card1.cardWidth;
							card4.contentX = 3 * card4.cardWidth;
							card0.slotWidth = card0.cardWidth;
							card1.slotWidth = 2 * card1.cardWidth;
							card4.slotWidth = 3 * card4.cardWidth;
							card0.slotHeight = height;
							card1.slotHeight = height;
							card4.slotHeight = height;
						}
					} else if (card5.subtitle.isEmpty()) {
						card1.contentX = card1.cardWidth;
						card5.contentX = 3.5f * card5.cardWidth;
						card0.slotWidth = card0.cardWidth;
						card1.slotWidth = 2.5f * card1.cardWidth;
						card5.slotWidth = 2.5f * card5.cardWidth;
						card0.slotHeight = height;
						card1.slotHeight = height;
						card5.slotHeight = height;
					} else {
						card1.contentX = card1.cardWidth;
						card0.slotWidth = card0.cardWidth;
						// Only slots 0 and 1 are empty: slot 1 runs from 1 column to the edge,
						// five columns wide.
						card1.slotWidth = 5 * card1.cardWidth;
						card0.slotHeight = height;
						card1.slotHeight = height;
					}
				} else if (card2.subtitle.isEmpty()) {
					if (card3.subtitle.isEmpty()) {
						if (card4.subtitle.isEmpty()) {
							if (card5.subtitle.isEmpty()) {
								card2.contentX = 1.5f * card2.cardWidth;
								card3.contentX = 3 * card3.cardWidth;
								card4.contentX = 4 * card4.cardWidth;
								card5.contentX = 5 * card5.cardWidth;
								card0.slotWidth = 1.5f * card0.cardWidth;
								card2.slotWidth = 1.5f * card2.cardWidth;
								card3.slotWidth = card3.cardWidth;
								card4.slotWidth = card4.cardWidth;
								card5.slotWidth = card5.cardWidth;
								card0.slotHeight = height;
								card2.slotHeight = height;
								card3.slotHeight = height;
								card4.slotHeight = height;
								card5.slotHeight = height;
							} else {
								card2.contentX = 1.5f * card2.cardWidth;
								card3.contentX = 3 * card3.cardWidth;
								card4.contentX = 4 * card4.cardWidth;
								card0.slotWidth = 1.5f * card0.cardWidth;
								card2.slotWidth = 1.5f * card2.cardWidth;
								card3.slotWidth = card3.cardWidth;
								card4.slotWidth = 2 * card4.cardWidth;
								card0.slotHeight = height;
								card2.slotHeight = height;
								card3.slotHeight = height;
								card4.slotHeight = height;
							}
						} else if (card5.subtitle.isEmpty()) {
							card2.contentX = 1.5f * card2.cardWidth;
							card3.contentX = 3 * card3.cardWidth;
							card5.contentX = 4.5f * card5.cardWidth;
							card0.slotWidth = 1.5f * card0.cardWidth;
							card2.slotWidth = 1.5f * card2.cardWidth;
							card3.slotWidth = 1.5f * card3.cardWidth;
							card5.slotWidth = 1.5f * card5.cardWidth;
							card0.slotHeight = height;
							card2.slotHeight = height;
							card3.slotHeight = height;
							card5.slotHeight = height;
						} else {
							card2.contentX = 1.5f * card2.cardWidth;
							card3.contentX = 3 * card3.cardWidth;
							card0.slotWidth = 1.5f * card0.cardWidth;
							card2.slotWidth = 1.5f * card2.cardWidth;
							card3.slotWidth = 3 * card3.cardWidth;
							card0.slotHeight = height;
							card2.slotHeight = height;
							card3.slotHeight = height;
						}
					} else if (card4.subtitle.isEmpty()) {
						if (card5.subtitle.isEmpty()) {
							card2.contentX = 1.5f * card2.cardWidth;
							card4.contentX = 3.5f * card4.cardWidth;
							card5.contentX = 5 * card5.cardWidth;
							card0.slotWidth = 1.5f * card0.cardWidth;
							card2.slotWidth = 2 * card2.cardWidth;
							card4.slotWidth = 1.5f * card4.cardWidth;
							card5.slotWidth = card5.cardWidth;
							card0.slotHeight = height;
							card2.slotHeight = height;
							card4.slotHeight = height;
							card5.slotHeight = height;
						} else {
							card2.contentX = 1.5f * card2.cardWidth;
							card4.contentX = 3.5f * card4.cardWidth;
							card0.slotWidth = 1.5f * card0.cardWidth;
							card2.slotWidth = 2 * card2.cardWidth;
							card4.slotWidth = 2.5f * card4.cardWidth;
							card0.slotHeight = height;
							card2.slotHeight = height;
							card4.slotHeight = height;
						}
					} else if (card5.subtitle.isEmpty()) {
						card2.contentX = 1.5f * card2.cardWidth;
						card5.contentX = 4 * card5.cardWidth;
						card0.slotWidth = 1.5f * card0.cardWidth;
						card2.slotWidth = 2.5f * card2.cardWidth;
						card5.slotWidth = 2 * card5.cardWidth;
						card0.slotHeight = height;
						card2.slotHeight = height;
						card5.slotHeight = height;
					} else {
						card2.contentX = 1.5f * card2.cardWidth;
						card0.slotWidth = 1.5f * card0.cardWidth;
						card2.slotWidth = 4.5f * card2.cardWidth;
						card0.slotHeight = height;
						card2.slotHeight = height;
					}
				} else if (card3.subtitle.isEmpty()) {
					if (card4.subtitle.isEmpty()) {
						if (card5.subtitle.isEmpty()) {
							card3.contentX = 2 * card3.cardWidth;
							card4.contentX = 4 * card4.cardWidth;
							card5.contentX = 5 * card5.cardWidth;
							card0.slotWidth = 2 * card0.cardWidth;
							card3.slotWidth = 2 * card3.cardWidth;
							card4.slotWidth = card4.cardWidth;
							card5.slotWidth = card5.cardWidth;
							card0.slotHeight = height;
							card3.slotHeight = height;
							card4.slotHeight = height;
							card5.slotHeight = height;
						} else {
							card3.contentX = 2 * card3.cardWidth;
							card4.contentX = 4 * card4.cardWidth;
							card0.slotWidth = 2 * card0.cardWidth;
							card3.slotWidth = 2 * card3.cardWidth;
							card4.slotWidth = 2 * card4.cardWidth;
							card0.slotHeight = height;
							card3.slotHeight = height;
							card4.slotHeight = height;
						}
					} else if (card5.subtitle.isEmpty()) {
						card3.contentX = 2 * card3.cardWidth;
						card5.contentX = 4.5f * card5.cardWidth;
						card0.slotWidth = 2 * card0.cardWidth;
						card3.slotWidth = 2.5f * card3.cardWidth;
						card5.slotWidth = 1.5f * card5.cardWidth;
						card0.slotHeight = height;
						card3.slotHeight = height;
						card5.slotHeight = height;
					} else {
						card3.contentX = 2 * card3.cardWidth;
						card0.slotWidth = 2 * card0.cardWidth;
						card3.slotWidth = 4 * card3.cardWidth;
						card0.slotHeight = height;
						card3.slotHeight = height;
					}
				} else if (card4.subtitle.isEmpty()) {
					if (card5.subtitle.isEmpty()) {
						card4.contentX = 2.5f * card4.cardWidth;
						card5.contentX = 5 * card5.cardWidth;
						card0.slotWidth = 2.5f * card0.cardWidth;
						card4.slotWidth = 2.5f * card4.cardWidth;
						card5.slotWidth = card5.cardWidth;
						card0.slotHeight = height;
						card4.slotHeight = height;
						card5.slotHeight = height;
					} else {
						card4.contentX = 2.5f * card4.cardWidth;
						card0.slotWidth = 2.5f * card0.cardWidth;
						card4.slotWidth = 3.5f * card4.cardWidth;
						card0.slotHeight = height;
						card4.slotHeight = height;
					}
				} else if (card5.subtitle.isEmpty()) {
					// Only slots 0 and 5 are empty; the filled columns 1 to 5 have their middle at
					// width/2, where the two areas meet.
					card5.contentX = 0.5f * width;
					card0.slotWidth = 0.5f * width;
					card5.slotWidth = 0.5f * width;
					card0.slotHeight = height;
					card5.slotHeight = height;
				} else {
					// Only slot 0 is empty, so it takes the full width.
					card0.slotWidth = width;
					card0.slotHeight = height;
				}
			} else if (card1.subtitle.isEmpty()) {
				if (card2.subtitle.isEmpty()) {
					if (card3.subtitle.isEmpty()) {
						if (card4.subtitle.isEmpty()) {
							if (card5.subtitle.isEmpty()) {
								card2.contentX = 2 * card2.cardWidth;
								card3.contentX = 3 * card3.cardWidth;
								card4.contentX = 4 * card4.cardWidth;
								card5.contentX = 5 * card5.cardWidth;
								card1.slotWidth = 2 * card1.cardWidth;
								card2.slotWidth = card2.cardWidth;
								card3.slotWidth = card3.cardWidth;
								card4.slotWidth = card4.cardWidth;
								card5.slotWidth = card5.cardWidth;
								card1.slotHeight = height;
								card2.slotHeight = height;
								card3.slotHeight = height;
								card4.slotHeight = height;
								card5.slotHeight = height;
							} else {
								// Slots 0 and 5 are filled, and the boundaries come from
								// layoutRowSix, which applies the same halfway rule: here slot 1
								// gets 0 to 2 columns, slots 2 and 3 their own columns, and slot 4
								// runs from 4 to 6.
								layoutRowSix(height);
							}
						} else if (card5.subtitle.isEmpty()) {
							card2.contentX = 2 * card2.cardWidth;
							card3.contentX = 3 * card3.cardWidth;
							card5.contentX = 4.5f * card5.cardWidth;
							card1.slotWidth = 2 * card1.cardWidth;
							card2.slotWidth = card2.cardWidth;
							card3.slotWidth = 1.5f * card3.cardWidth;
							card5.slotWidth = 1.5f * card5.cardWidth;
							card1.slotHeight = height;
							card2.slotHeight = height;
							card3.slotHeight = height;
							card5.slotHeight = height;
						} else {
							layoutRowSix(height);
						}
					} else if (card4.subtitle.isEmpty()) {
						if (card5.subtitle.isEmpty()) {
							card2.contentX = 2 * card2.cardWidth;
							card4.contentX = 3.5f * card4.cardWidth;
							card5.contentX = 5 * card5.cardWidth;
							card1.slotWidth = 2 * card1.cardWidth;
							card2.slotWidth = 1.5f * card2.cardWidth;
							card4.slotWidth = 1.5f * card4.cardWidth;
							card5.slotWidth = card5.cardWidth;
							card1.slotHeight = height;
							card2.slotHeight = height;
							card4.slotHeight = height;
							card5.slotHeight = height;
						} else {
							layoutRowSix(height);
						}
					} else if (card5.subtitle.isEmpty()) {
						card2.contentX = 2 * card2.cardWidth;
						card5.contentX = 4 * card5.cardWidth;
						card1.slotWidth = 2 * card1.cardWidth;
						card2.slotWidth = 2 * card2.cardWidth;
						card5.slotWidth = 2 * card5.cardWidth;
						card1.slotHeight = height;
						card2.slotHeight = height;
						card5.slotHeight = height;
					} else {
						layoutRowSix(height);
					}
				} else if (card3.subtitle.isEmpty()) {
					if (card4.subtitle.isEmpty()) {
						if (card5.subtitle.isEmpty()) {
							card3.contentX = 2.5f * card3.cardWidth;
							card4.contentX = 4 * card4.cardWidth;
							card5.contentX = 5 * card5.cardWidth;
							card1.slotWidth = 2.5f * card1.cardWidth;
							card3.slotWidth = 1.5f * card3.cardWidth;
							card4.slotWidth = card4.cardWidth;
							card5.slotWidth = card5.cardWidth;
							card1.slotHeight = height;
							card3.slotHeight = height;
							card4.slotHeight = height;
							card5.slotHeight = height;
						} else {
							layoutRowSix(height);
						}
					} else if (card5.subtitle.isEmpty()) {
						card3.contentX = 2.5f * card3.cardWidth;
						card5.contentX = 4.5f * card5.cardWidth;
						card1.slotWidth = 2.5f * card1.cardWidth;
						card3.slotWidth = 2 * card3.cardWidth;
						card5.slotWidth = 1.5f * card5.cardWidth;
						card1.slotHeight = height;
						card3.slotHeight = height;
						card5.slotHeight = height;
					} else {
						layoutRowSix(height);
					}
				} else if (card4.subtitle.isEmpty()) {
					if (card5.subtitle.isEmpty()) {
						card4.contentX = 3 * card4.cardWidth;
						card5.contentX = 5 * card5.cardWidth;
						card1.slotWidth = 3 * card1.cardWidth;
						card4.slotWidth = 2 * card4.cardWidth;
						card5.slotWidth = card5.cardWidth;
						card1.slotHeight = height;
						card4.slotHeight = height;
						card5.slotHeight = height;
					} else {
						layoutRowSix(height);
					}
				} else if (card5.subtitle.isEmpty()) {
					card5.contentX = 3.5f * card5.cardWidth;
					card1.slotWidth = 3.5f * card1.cardWidth;
					card5.slotWidth = 2.5f * card5.cardWidth;
					card1.slotHeight = height;
					card5.slotHeight = height;
				} else {
					// Only slot 1 is empty, so it takes the full width.
					card1.slotWidth = width;
					card1.slotHeight = height;
				}
			} else if (card2.subtitle.isEmpty()) {
				if (card3.subtitle.isEmpty()) {
					if (card4.subtitle.isEmpty()) {
						if (card5.subtitle.isEmpty()) {
							card3.contentX = 3 * card3.cardWidth;
							card4.contentX = 4 * card4.cardWidth;
							card5.contentX = 5 * card5.cardWidth;
							card2.slotWidth = 3 * card2.cardWidth;
							card3.slotWidth = card3.cardWidth;
							card4.slotWidth = card4.cardWidth;
							card5.slotWidth = card5.cardWidth;
							card2.slotHeight = height;
							card3.slotHeight = height;
							card4.slotHeight = height;
							card5.slotHeight = height;
						} else {
							layoutRowSix(height);
						}
					} else if (card5.subtitle.isEmpty()) {
						card3.contentX = 3 * card3.cardWidth;
						card5.contentX = 4.5f * card5.cardWidth;
						card2.slotWidth = 3 * card2.cardWidth;
						card3.slotWidth = 1.5f * card3.cardWidth;
						card5.slotWidth = 1.5f * card5.cardWidth;
						card2.slotHeight = height;
						card3.slotHeight = height;
						card5.slotHeight = height;
					} else {
						layoutRowSix(height);
					}
				} else if (card4.subtitle.isEmpty()) {
					if (card5.subtitle.isEmpty()) {
						card4.contentX = 3.5f * card4.cardWidth;
						card5.contentX = 5 * card5.cardWidth;
						card2.slotWidth = 3.5f * card2.cardWidth;
						card4.slotWidth = 1.5f * card4.cardWidth;
						card5.slotWidth = card5.cardWidth;
						card2.slotHeight = height;
						card4.slotHeight = height;
						card5.slotHeight = height;
					} else {
						layoutRowSix(height);
					}
				} else if (card5.subtitle.isEmpty()) {
					card5.contentX = 4 * card5.cardWidth;
					card2.slotWidth = 4 * card2.cardWidth;
					card5.slotWidth = 2 * card5.cardWidth;
					card2.slotHeight = height;
					card5.slotHeight = height;
				} else {
					card2.slotWidth = width;
					card2.slotHeight = height;
				}
			} else if (card3.subtitle.isEmpty()) {
				if (card4.subtitle.isEmpty()) {
					if (card5.subtitle.isEmpty()) {
						card4.contentX = 4 * card4.cardWidth;
						card5.contentX = 5 * card5.cardWidth;
						card3.slotWidth = 4 * card3.cardWidth;
						card4.slotWidth = card4.cardWidth;
						card5.slotWidth = card5.cardWidth;
						card3.slotHeight = height;
						card4.slotHeight = height;
						card5.slotHeight = height;
					} else {
						layoutRowSix(height);
					}
				} else if (card5.subtitle.isEmpty()) {
					card5.contentX = 4.5f * card5.cardWidth;
					card3.slotWidth = 4.5f * card3.cardWidth;
					card5.slotWidth = 1.5f * card5.cardWidth;
					card3.slotHeight = height;
					card5.slotHeight = height;
				} else {
					card3.slotWidth = width;
					card3.slotHeight = height;
				}
			} else if (card4.subtitle.isEmpty()) {
				if (card5.subtitle.isEmpty()) {
					card5.contentX = 5 * card5.cardWidth;
					card4.slotWidth = 5 * card4.cardWidth;
					card5.slotWidth = card5.cardWidth;
					card4.slotHeight = height;
					card5.slotHeight = height;
				} else {
					card4.slotWidth = width;
					card4.slotHeight = height;
				}
			} else if (card5.subtitle.isEmpty()) {
				// Only slot 5 is empty, so it takes the full width; when all six are filled every
				// area stays at zero.
				card5.slotWidth = width;
				card5.slotHeight = height;
			}
		}
	}

	// layoutRowSix: free areas for six slots in one row, each slot in its own
	// column. Neighbouring free areas meet halfway across the taken columns
	// between them, and the outer areas run to the group edges.
	private void layoutRowSix(float height) {
		// Walks the six slots left to right, remembering the last empty one. Each empty slot after
		// the first starts halfway between the right edge of that earlier slot's column and its
		// own left edge, and the earlier slot's width is closed off there. The first empty slot
		// keeps the zero contentX left by relayout, so its area starts at the left edge.
		SeatSlot prev = null;
		int prevIndex = 0;
		for (int i = 0; i < 6; i++) {
			SeatSlot card = cards.get(i);
			if (!card.subtitle.isEmpty())
				continue;
			if (prev != null) {
				// Example: empty slots 1 and 3 with slot 2 filled give slot 3 a start of 0.5 x (1
				// + 1 + 3) = 2.5 columns, and slot 1 a width of 2.5 columns. For adjacent slots 1
				// and 2 the formula gives 2, their shared edge.
				card.contentX = 0.5f * (prevIndex + 1 + i) * card.cardWidth;
				prev.slotWidth = card.contentX - prev.contentX;
			}
			// Only empty slots reach this point, so only they get the full height; filled ones
			// keep zero.
			card.slotHeight = height;
			prev = card;
			prevIndex = i;
		}
		// The last empty slot runs to six columns, the right edge; in the example slot 3 gets 6 -
		// 2.5 = 3.5 columns. With no empty slot nothing is assigned.
		if (prev != null)
			prev.slotWidth = 6 * prev.cardWidth - prev.contentX;
	}

	/**
	 * Detaches each slot actor from the group, then empties the list and resets the counters. No
	 * relayout follows; with zero slots relayout would do nothing anyway.
	 */
	public void removeAllCards() {
		for (int i = 0; i < cardCount; i++)
			cards.get(i).remove();
		cards.clear();
		cardCount = 0;
		lastIndex = 0;
	}

	/**
	 * Returns the matching index, or -1 when no slot's title or subtitle equals name.
	 */
	public int indexOfName(String name) {
		int index = -1;
		for (int i = 0; i < cardCount; i++) {
			// Both checks run for every slot and the loop does not stop, so a match in a later
			// slot overrides an earlier one and the last match wins.
			if (cards.get(i).title.equals(name))
				index = i;
			if (cards.get(i).subtitle.equals(name))
				index = i;
		}

		return index;
	}

	// addCard: with isCenter, sets the subtitle of the slot with the given
	// title; otherwise appends a new slot, first dropping a trailing "sw" slot.
	public SeatSlot addCard(String name, String msg, boolean isCenter) {
		// With isCenter, the first slot whose title equals name gets msg as its subtitle and the
		// layout is redone; if no title matches, nothing changes and null is returned.
		if (isCenter) {
			for (int i = 0; i < cardCount; i++) {
				SeatSlot card = cards.get(i);
				// Only titles are compared here, so a name that matches a subtitle alone falls
				// through to null.
				if (card.title.equals(name)) {
					card.subtitle = msg;
					// Every caller in this class passes the negated tablet flag, so non-tablets
					// get the two-row layout and tablets the single row.
					relayout(width, height, !game.getMenuHandler().isTablet());
					return card;
				}
			}
		} else {
			// The "sw" slot is only looked for at the end of the list, and at most one is dropped
			// per call; it leaves the group and the list in separate steps, and cardCount is
			// lowered to match.
			if (cardCount > 0 && cards.get(cardCount - 1).title.equals("sw")) {
				cards.get(cardCount - 1).remove();
				// The int argument selects Vector's remove-by-index overload rather than
				// remove(Object).
				cards.remove(cardCount - 1);
				cardCount--;
			}
			// Both first arguments are cardCount, the index the slot will take in the list; the
			// third is true when the screen is wider than tall. The size passed comes from the
			// group's fields, and relayout sets each slot's real size right after.
			SeatSlot card = new SeatSlot(cardCount, cardCount,
					game.getAppController().getScreenWidth() > game.getAppController().getScreenHeight(), cardWidth, cardHeight,
					width, height);

			cards.add(card);

			card.title = name;
			// cardCount must be raised before relayout, which only visits indices below it;
			// addActor makes the slot a child so it acts and draws with the group.
			cardCount++;
			addActor(card);
			relayout(width, height, !game.getMenuHandler().isTablet());
			return card;
		}
		// Reached only when isCenter finds no slot with that title.
		return null;
	}

	// layoutByCount: slot positions for the given number of slots, then the
	// matching layout method.
	public void layoutByCount(float width, float height, boolean isInGame, int number) {
		// Sets positions (slotX, slotY) for the first number slots, then leaves every area to the
		// layout method for that count. Counts other than 1 to 6 fall to default and change
		// nothing, leaving the reset values.
		switch (number) {
		case 1: {
			SeatSlot card0 = cards.get(0);
			// A single slot is centred: for a one-row group 600 by 100 (slot 100 by 100) it lands
			// at x 250, y 0. An empty slot gets the whole group as its area; a filled one gets
			// none.
			card0.slotX = (width - card0.cardWidth) * 0.5f;
			card0.slotY = (height - card0.cardHeight) * 0.5f;
			if (card0.subtitle.isEmpty()) {
				card0.slotWidth = width;
				card0.slotHeight = height;
			}
			break;
		}
		case 2: {
			SeatSlot card0 = cards.get(0), card1 = cards.get(1);
			// Two slots sit side by side across the centre line: slot 0 ends at width/2 and slot 1
			// starts there, both centred vertically using slot 0's height.
			card0.slotX = width * 0.5f - card0.cardWidth;
			card0.slotY = (height - card0.cardHeight) * 0.5f;
			// This test reads the list's last slot, which is card1 only when the list holds
			// exactly two; when relayout lays out a residual pair inside a longer list it reads a
			// later slot.
			if (cards.get(cardCount - 1).subtitle.isEmpty())
				card0.slotWidth = width * 0.5f;
			else
				card0.slotWidth = width;
			card0.slotHeight = height;

			card1.slotX = 0.5f * width;
			card1.slotY = (height - card0.cardHeight) * 0.5f;
			// When slot 0 is empty, slot 1's area is the right half; otherwise slot 1 takes the
			// full width from x 0. In this case both slots get an area and the full height
			// whatever their own subtitles.
			if (cards.firstElement().subtitle.isEmpty()) {
				card1.contentX = width * 0.5f;
				card1.slotWidth = width * 0.5f;
			} else
				card1.slotWidth = width;
			card1.slotHeight = height;
			break;
		}
		case 3: {
			SeatSlot card0 = cards.get(0), card1 = cards.get(1), card2 = cards.get(2);
			if (isInGame) {
				// In two rows, three slots fill the row of three columns (slot 0 keeps x 0 from
				// the reset) and are centred vertically, a quarter of the height up.
				card1.slotX = card0.cardWidth;
				card2.slotX = 2 * card2.cardWidth;
			} else {
				// In one row the three are centred: for width 600 (column 100) they start at 150,
				// 250 and 350.
				card0.slotX = width * 0.5f - card0.cardWidth * 1.5f;
				card1.slotX = (width - card1.cardWidth) * 0.5f;
				card2.slotX = (card2.cardWidth + width) * 0.5f;
			}
			card0.slotY = (height - card0.cardHeight) * 0.5f;
			card1.slotY = (height - card0.cardHeight) * 0.5f;
			card2.slotY = (height - card0.cardHeight) * 0.5f;
			layoutThree(width, height, isInGame);
			break;
		}
		case 4: {
			SeatSlot card0 = cards.get(0), card1 = cards.get(1), card2 = cards.get(2), card3 = cards.get(3);
			if (isInGame) {
				// In two rows slots 0 to 2 go to the upper half at y = height/2, and slot 3 is
				// centred below with y 0 from the reset; for width 300 it starts at x 100.
				card1.slotX = card0.cardWidth;
				card2.slotX = 2 * card0.cardWidth;
				card3.slotX = (width - card3.cardWidth) * 0.5f;
				card0.slotY = 0.5f * height;
				card1.slotY = 0.5f * height;
				card2.slotY = 0.5f * height;
			} else {
				// In one row the four start at width/2 minus 2 and 1 columns, then at width/2 and
				// width/2 plus 1 column: 100, 200, 300 and 400 for width 600.
				card0.slotX = width * 0.5f - card0.cardWidth * 2;
				card1.slotX = width * 0.5f - card1.cardWidth;
				card2.slotX = width * 0.5f;
				card3.slotX = width * 0.5f + card2.cardWidth;
				card0.slotY = (height - card0.cardHeight) * 0.5f;
				card1.slotY = (height - card0.cardHeight) * 0.5f;
				card2.slotY = (height - card0.cardHeight) * 0.5f;
				card3.slotY = (height - card0.cardHeight) * 0.5f;
			}
			layoutFour(width, height, isInGame);
			break;
		}
		case 5: {
			SeatSlot card0 = cards.get(0), card1 = cards.get(1), card2 = cards.get(2), card3 = cards.get(3),
					card4 = cards.get(4);
			if (isInGame) {
				// In two rows the upper three are placed as in the four-slot case, and slots 3 and
				// 4 sit either side of the centre below: for width 300, at x 50 and 150.
				card1.slotX = card0.cardWidth;
				card2.slotX = 2 * card0.cardWidth;
				card3.slotX = 0.5f * width - card3.cardWidth;
				card4.slotX = 0.5f * width;
				card0.slotY = 0.5f * height;
				card1.slotY = 0.5f * height;
				card2.slotY = 0.5f * height;
			} else {
				// In one row the five are centred with half a column of margin at each end: 50,
				// 150, 250, 350 and 450 for width 600. Each slot is centred vertically on its own
				// height.
				card0.slotX = width * 0.5f - card0.cardWidth * 2.5f;
				card1.slotX = width * 0.5f - card1.cardWidth * 1.5f;
				card2.slotX = (width - card2.cardWidth) * 0.5f;
				card3.slotX = (card3.cardWidth + width) * 0.5f;
				card4.slotX = width * 0.5f + card4.cardWidth * 1.5f;
				card0.slotY = (height - card0.cardHeight) * 0.5f;
				card1.slotY = (height - card1.cardHeight) * 0.5f;
				card2.slotY = (height - card2.cardHeight) * 0.5f;
				card3.slotY = (height - card3.cardHeight) * 0.5f;
				card4.slotY = (height - card4.cardHeight) * 0.5f;
			}
			layoutFive(width, height, isInGame);
			break;
		}
		case 6: {
			SeatSlot card0 = cards.get(0), card1 = cards.get(1), card2 = cards.get(2), card3 = cards.get(3),
					card4 = cards.get(4), card5 = cards.get(5);
			if (isInGame) {
				// In two rows slots 0 and 3 keep x 0 and slots 3 to 5 keep y 0 from the reset, so
				// the lower row sits directly under the upper.
				card1.slotX = card0.cardWidth;
				card2.slotX = 2 * card0.cardWidth;
				card4.slotX = card3.cardWidth;
				card5.slotX = 2 * card3.cardWidth;
				card0.slotY = 0.5f * height;
				card1.slotY = 0.5f * height;
				card2.slotY = 0.5f * height;
			} else {
				// In one row the six columns cover the width exactly: x 0 to 500 for width 600.
				card1.slotX = card0.cardWidth;
				card2.slotX = 2 * card0.cardWidth;
				card3.slotX = 3 * card0.cardWidth;
				card4.slotX = 4 * card0.cardWidth;
				card5.slotX = 5 * card0.cardWidth;
				card0.slotY = (height - card0.cardHeight) * 0.5f;
				card1.slotY = (height - card1.cardHeight) * 0.5f;
				card2.slotY = (height - card2.cardHeight) * 0.5f;
				card3.slotY = (height - card3.cardHeight) * 0.5f;
				card4.slotY = (height - card4.cardHeight) * 0.5f;
				card5.slotY = (height - card5.cardHeight) * 0.5f;
			}
			layoutSix(width, height, isInGame);
			break;
		}
		default:
			break;
		}
	}

	// layoutThree: slot geometry for three slots.
	public void layoutThree(float width, float height, boolean isInGame) {
		// Also the hand-off target for layoutFour, layoutFive and layoutSix when their lower row
		// is all filled, so it reads only slots 0 to 2 and never sets baseY, which stays zero from
		// relayout. Every area it assigns has the full height.
		SeatSlot card0 = cards.firstElement(), card1 = cards.get(1), card2 = cards.get(2);
		if (card0.subtitle.isEmpty()) {
			if (card1.subtitle.isEmpty()) {
				if (card2.subtitle.isEmpty()) {
					card1.slotWidth = card1.cardWidth;
					// With all three empty, two rows give each slot its own column of width/3; in
					// one row, where the three are centred among six columns, the outer two get
					// 2.5 columns each so they reach the edges.
					if (isInGame) {
						card0.slotWidth = card0.cardWidth;
						card2.slotWidth = card2.cardWidth;
						card1.contentX = card0.cardWidth;
						card2.contentX = card0.cardWidth * 2;
					} else {
						// For width 600: slot 0 covers 0-250, slot 1 250-350 and slot 2 350-600.
						card0.slotWidth = card0.cardWidth * 2.5f;
						card2.slotWidth = card2.cardWidth * 2.5f;
						card1.contentX = card0.cardWidth * 2.5f;
						card2.contentX = card0.cardWidth * 3.5f;
					}
					card0.slotHeight = height;
					card1.slotHeight = height;
					card2.slotHeight = height;
				} else {
					// Slot 2 is filled, so slot 1's area grows to cover its column, reaching 3
					// columns in two rows or the right edge in one row (2.5 + 3.5 = 6).
					if (isInGame) {
						card0.slotWidth = card0.cardWidth;
						card1.slotWidth = card1.cardWidth * 2;
						card1.contentX = card0.cardWidth;
					} else {
						card0.slotWidth = card0.cardWidth * 2.5f;
						card1.slotWidth = card1.cardWidth * 3.5f;
						card1.contentX = card0.cardWidth * 2.5f;
					}
					card0.slotHeight = height;
					card1.slotHeight = height;
				}
			} else {
				// Slot 1 is filled, so slots 0 and 2 split the width at its middle, width/2, in
				// either mode.
				if (card2.subtitle.isEmpty()) {
					card0.slotWidth = width * 0.5f;
					card2.slotWidth = width * 0.5f;
					card0.slotHeight = height;
					card2.slotHeight = height;
					card2.contentX = width * 0.5f;
				} else {
					card0.slotWidth = width;
					card0.slotHeight = height;
				}
			}
		} else {
			if (card1.subtitle.isEmpty()) {
				if (card2.subtitle.isEmpty()) {
					if (isInGame) {
						// Slot 0 is filled: slot 1's area starts at x 0 and covers slot 0's
						// column.
						card1.slotWidth = card0.cardWidth * 2;
						// card2 keeps its own column
						card2.slotWidth = card2.cardWidth;
					} else {
						card1.slotWidth = card1.cardWidth * 3.5f;
						card2.slotWidth = card2.cardWidth * 2.5f;
					}
					card1.slotHeight = height;
					card2.slotHeight = height;
					// Must follow the width assignments above: slot 2 starts where slot 1's area
					// ends, at 2 columns in two rows or 3.5 in one row.
					card2.contentX = card1.slotWidth;
				} else {
					// Only slot 1 is empty, so it takes the whole width.
					card1.slotWidth = width;
					card1.slotHeight = height;
				}
			} else if (card2.subtitle.isEmpty()) {
				// Only slot 2 is empty; when all three are filled nothing is assigned.
				card2.slotWidth = width;
				card2.slotHeight = height;
			}
		}
	}

	// removeCard: with isSeat, clears the matching subtitle; otherwise clears
	// the matching title. A slot left with neither is removed.
	public void removeCard(String name, boolean isSeat) {
		// Acts on the first match only and returns right after; with no match nothing changes and
		// no relayout happens. Clearing the subtitle keeps the slot when it still has a title.
		if (isSeat) {
			for (int i = 0; i < cardCount; i++)
				if (cards.get(i).subtitle.equals(name)) {
					cards.get(i).subtitle = "";
					if (cards.get(i).title.isEmpty()) {
						cards.get(i).remove();
						// The loop ends with a return straight after this removal, so the indices
						// shifted by it are never read.
						cards.remove(i);
						cardCount--;
					}
					relayout(width, height, !game.getMenuHandler().isTablet());
					return;
				}
		} else {
			for (int i = 0; i < cardCount; i++)
				if (cards.get(i).title.equals(name)) {
					// A slot that also has a subtitle is kept with an empty title, so only slots
					// left with neither are dropped.
					if (cards.get(i).subtitle.isEmpty()) {
						cards.get(i).remove();
						cards.remove(i);
						cardCount--;
					} else
						cards.get(i).title = "";
					relayout(width, height, !game.getMenuHandler().isTablet());
					return;
				}
		}
	}

	/**
	 * Stores the new bounds, moves the group, and lays all slots out again against the new size,
	 * so slot sizes follow the group.
	 */
	public void resize(float originX, float originY, float width, float height) {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		setBounds(originX, originY, width, height);
		relayout(width, height, !game.getMenuHandler().isTablet());
	}

	// relayout: resets every slot, lays out slots beyond the sixth by the
	// remainder and copies that geometry onto them, lays out the rest, then
	// moves each slot into place.
	public void relayout(float width, float height, boolean isInGame) {
		// With no slots nothing happens. Otherwise every slot's geometry is zeroed first, because
		// the layout methods assign only the fields their branch needs and rely on these zeros for
		// the rest, such as contentX 0 for areas that start at the left edge.
		if (cardCount > 0) {
			for (int i = 0; i < cardCount; i++) {
				SeatSlot card = cards.get(i);
				card.slotX = 0;
				card.slotY = 0;
				// Two rows: a slot is a third of the width by half the height, 100 by 100 for a
				// 300 by 200 group. One row: a sixth of the width by the full height.
				if (isInGame) {
					card.cardWidth = width / 3;
					card.cardHeight = height / 2;
				} else {
					card.cardWidth = width / 6;
					card.cardHeight = height;
				}
				card.contentX = 0;
				card.baseY = 0;
				card.slotWidth = 0;
				card.slotHeight = 0;
			}

			// Beyond six slots, the first cardCount % 6 slots are laid out on their own, with
			// twelve treated as six. For eight slots the residual is 2: slots 0 and 1 get the
			// two-slot layout, which slots 6 and 7 then copy.
			int residual = 0;
			if (cardCount > 6) {
				residual = cardCount % 6;
				if (cardCount == 12)
					residual = 6;
				// This residual pass reads the subtitles of slots 0 to residual - 1, not those of
				// the later slots that receive the result.
				layoutByCount(width, height, isInGame, residual);
				// Slot i copies the geometry of slot i % 6, so slots 6 and up overlay the places
				// of slots 0 to 5; their own cardWidth and cardHeight come from the reset above.
				for (int i = 6; i < cardCount; i++) {
					SeatSlot card = cards.get(i);
					SeatSlot resiCard = cards.get(i % 6);
					card.slotX = resiCard.slotX;
					card.slotY = resiCard.slotY;
					card.contentX = resiCard.contentX;
					card.baseY = resiCard.baseY;
					card.slotWidth = resiCard.slotWidth;
					card.slotHeight = resiCard.slotHeight;
				}
				// Slots 0 to 5 are zeroed again so the main pass below starts from clean values;
				// the copies in slots 6 and up are left alone.
				for (int i = 0; i < 6; i++) {
					SeatSlot card = cards.get(i);
					card.slotX = 0;
					card.slotY = 0;
					if (isInGame) {
						card.cardWidth = width / 3;
						card.cardHeight = height / 2;
					} else {
						card.cardWidth = width / 6;
						card.cardHeight = height;
					}
					card.contentX = 0;
					card.baseY = 0;
					card.slotWidth = 0;
					card.slotHeight = 0;
				}
			}
			// Lays out the remaining slots: six when there are seven to twelve, or the whole count
			// up to six. For counts above twelve this passes 12 or more, which layoutByCount
			// ignores.
			layoutByCount(width, height, isInGame, cardCount - residual);
			for (int i = 0; i < cardCount; i++) {
				final SeatSlot card = cards.get(i);
				// Each slot slides to its new position over 0.1 seconds and only then takes its
				// new size, since moveTo changes position only. The Runnable reads slotX, slotY,
				// cardWidth and cardHeight when it runs, so a relayout that lands during the slide
				// changes where the slot ends up.
				card.addAction(Actions.sequence(Actions.moveTo(card.slotX, card.slotY, 0.1f), Actions.run(new Runnable() {
					@Override
					public void run() {
						card.setBounds(card.slotX, card.slotY, card.cardWidth, card.cardHeight);
					}
				})));
			}
		}
	}

}
