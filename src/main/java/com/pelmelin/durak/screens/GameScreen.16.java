/*
 * Turns touches on the player's hand cards into card moves on a scene2d stage.
 * setInputListenerForCard builds one listener per card. On touchDown it lifts the pressed card and
 * fans out the cards after it. On touchDragged it first slides the selection along the hand, then,
 * once a drag is detected, takes the card out of the hand and makes it follow the pointer,
 * lighting up a target slot. On touchUp it either puts the card back into the hand or plays it
 * onto the field and sends a command through game.mConnector. The selection fields (currentCard,
 * currentCardGroup, currentPos, dragged, h_dy) are screen fields shared by every card's listener,
 * so each gesture relies on touchDown having set them first.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelmelin.DurakGame;
import java.util.HashMap;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose stage holds a group for each card, named "gr_" plus the card string, with the card
 * image inside it named by the card string itself. Other actors are found by name too: "myPanel",
 * "yourTurnLabel" and "smile" plus a player position.
 */
public class GameScreen implements Screen {
	/**
	 * Entry point to the controllers used here (cards, game, app, sounds) and to mConnector, which
	 * carries the commands sent when a card is played.
	 */
	DurakGame game;

	/**
	 * Stage whose root is searched by actor name on almost every touch event, so card actors must
	 * keep the "gr_" naming.
	 */
	public Stage gameStage;	
	
	/**
	 * Highlight image, resized to a table-scaled card and offset inside cardRedLightGroup while a
	 * card is dragged over an occupied slot.
	 */
	public Image		cardRedLight;	
	/**
	 * Parent of the highlight; it copies the target card's position and rotation and sits one
	 * z-index above that card.
	 */
	public Group 		cardRedLightGroup;
	
	/**
	 * Random source for the small position and rotation jitter of cards put on the table, and for
	 * choosing among sounds 1 to 3.
	 */
	public Random r;
	
	/**
	 * Group of the card being handled now; it can differ from the touched card after the selection
	 * slides left or right along the hand.
	 */
	Group currentCardGroup 						= null;
	String currentCard							= "";
	/**
	 * Index of currentCard in cardsController.cardsInHand; it moves by one each time the pointer
	 * crosses into a neighbouring card.
	 */
	int currentPos								= 0;
	/**
	 * sum_dx and sum_dy hold the movement of the latest drag event; h_dy holds the raw screen Y of
	 * the last reference point, which grows downward.
	 */
	float sum_dx, sum_dy, h_dy;
	
	/**
	 * Placement for a card put on a slot whose cardOnSlot is "sw"; the card takes this group's
	 * position and rotation, and the group is then hidden.
	 */
	Group  				switchImageGroup;
	
	/**
	 * Duration in seconds of the return and play animations; some paths use half of it.
	 */
	float animTime			 					= 0.3f;
	/**
	 * A card whose top is below 0.83 of this height counts as being in the hand area.
	 */
	float handHeight;
	/**
	 * True once the card has left the hand and follows the pointer; touchUp resets it, and it is
	 * shared by all card listeners.
	 */
	boolean dragged								= false;
	
	// Touch listener for a hand card: touch down, drag and release of cards around the table
	InputListener setInputListenerForCard(final String card) {
		// The anonymous listener keeps its own grab offset, reference points and drag counter,
		// while the current selection lives in the screen fields.
		InputListener  iL 	= new InputListener() {
			// Field initializers run when the listener is created, so the card's image and group
			// must already be on the stage at that point.
			Image cardImage 				= (Image)(gameStage.getRoot().findActor(card)); 			
			Group cardGroup					= (Group)(gameStage.getRoot().findActor("gr_" + card)); 
			// old_dx stores raw screen X and old_dy a local y; touchx is the grab offset from the
			// card's left edge, which keeps the card under the finger.
			float old_dx, old_dy, touchx;
			// Counts drag events whose vertical movement exceeded the horizontal one; more than 2
			// starts a real drag.
			int countToDrag 				= 0;
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Only cards with status 1 react, and only to pointer 0; setting status to 2 in
				// touchUp shuts out all three handlers for that card.
				if(game.cardsController.cardsProperties[game.cardsController.find_card_index(card)].status == 1 && pointer == 0) {
					currentCard			= card;
					currentCardGroup	= cardGroup;
					
					// Reference points for detecting a drag: X and h_dy come from raw input,
					// old_dy from the event's local y.
					old_dx	= Gdx.input.getX(); old_dy = y; 
					h_dy	= Gdx.input.getY();
					
					// For the last card the whole width shows; otherwise only the strip up to the
					// next card's x, which is where the touch falls.
					float visPart	= cardGroup.getWidth();			// width of visible part
					int cardPosInHand			= game.cardsController.find_pos(card);
					
					Vector2 v2	= new Vector2();
					// Converts the event into the card's local coordinates; v2.x is the offset
					// from the card's left edge, for example 30 when touched 30 px in.
					event.toCoordinates(cardGroup, v2);
					touchx		= v2.x;
					
					currentPos	= cardPosInHand;
					if(cardPosInHand != game.cardsController.numCardsInHand - 1)
						visPart	= gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[cardPosInHand+1]).getX() - cardGroup.getX();
					
					// Action - raising card
					MoveToAction mA 			= Actions.moveTo(cardGroup.getX(), game.cardsController.cardsProperties[game.cardsController.find_card_index(card)].y + 0.35f * cardGroup.getHeight(), 0.01f);
					// Lifts the pressed card by 35% of its height above its resting y from
					// cardsProperties, almost at once (0.01 s).
					cardGroup.addAction(mA);
					
					// Spacing used when pushing the later cards right, capped so they fit in 80%
					// of the screen; with appWidth 480 and 8 cards the cap is 48.
					float cw 					= 0.3359375f * cardImage.getWidth();
					if(cw > game.appController.appWidth * 0.8f / game.cardsController.numCardsInHand)
						cw	= game.appController.appWidth * 0.8f / game.cardsController.numCardsInHand;
					// Each card after the pressed one is sent towards the right edge. For position
					// p its target is R = appWidth - 0.40*width - (n - p)*cw, so the last card
					// stops at appWidth - 0.40*width - cw.
					for(int i=0; i<game.cardsController.numCardsInHand; i++) {
						String cardInH			= game.cardsController.cardsInHand[i];
						if(!card.equals(cardInH)) {
							int cardPos			= game.cardsController.find_pos(cardInH);
							if(cardPos > cardPosInHand) {								
								Group 		cardInHGroup 		= (Group)(gameStage.getRoot().findActor("gr_" + cardInH));	
								if(cardPos == cardPosInHand + 1) {
									Vector2 v21	= new Vector2();
									event.toCoordinates(cardGroup, v21);
									// The next card is moved in proportion to where the touch
									// fell: x = R - v21.x*(R - baseX)/visPart. A touch at the left
									// edge (v21.x = 0) sends it fully to R, a touch at visPart
									// leaves it at its base x, and its lift rises from 0 to 0.35
									// of the card height.
									cardInHGroup.addAction(Actions.moveTo(game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - cardPos) * cw - v21.x * (game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - cardPos) * cw - game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[currentPos+1])].x) / visPart, game.cardsController.cardsProperties[game.cardsController.find_card_index(cardInH)].y + (v21.x * 0.35f / visPart) * currentCardGroup.getHeight(), 0.01f));
								} else
									cardInHGroup.addAction(Actions.moveTo(game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - cardPos) * cw, cardInHGroup.getY(), 0.01f));	
							}
						}
					}									
				}			
				// Returning true in all cases makes scene2d deliver touchDragged and touchUp to
				// this listener for the rest of the gesture.
				return true;
			}
			
			// Works on currentCard rather than on the captured card, because the selection may
			// already have moved to a neighbour.
			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				// Check we can drag card
				if(game.cardsController.cardsProperties[game.cardsController.find_card_index(currentCard)].status == 1 && pointer == 0) {
					
					// Drag mode: the card and myPanel are raised to z-index 1000 so they draw
					// above the hand.
					if(dragged) {				// if dragged card then move it to cursor 
						currentCardGroup.setZIndex(1000);
						gameStage.getRoot().findActor("myPanel").setZIndex(1000);
						
						// x follows the pointer minus the grab offset. Because screen Y grows
						// downward, y rises by the old raw Y minus the new one; moving the finger
						// 20 px up raises the card by 20.
						currentCardGroup.setPosition(Gdx.input.getX() - touchx, currentCardGroup.getY() - Gdx.input.getY() + h_dy);
										
						// Resets the reference points each event, so the next step moves by the
						// new delta only.
						old_dx	= Gdx.input.getX(); 
						h_dy	= Gdx.input.getY();					
						
						
						// Over the hand area nothing is highlighted; slot highlighting happens
						// only in mode 9.
						if(currentCardGroup.getTop() < 0.83f * handHeight) {
							cardRedLightGroup.setVisible(false);	
						} else if(game.gameController.mode[game.gameController.players[0].playerPosition] == 9) {
							// Slot under the pointer X and the card's top, or -1 when there is
							// none.
							int curSlot	= game.cardsController.return_current_slot(Gdx.input.getX(), currentCardGroup.getTop());
							if(curSlot != -1) {
								// Only a slot holding a card gets the highlight; an empty
								// cardOnSlot string means nothing to target.
								if(!game.cardsController.slotsOnField[curSlot].cardOnSlot.equals("")) {
									Group tc	= (Group)(gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[curSlot].cardOnSlot));  						
									
									cardRedLight.setSize(game.cardsController.cardWidth * game.cardsController.cardTableScale, game.cardsController.cardHeight * game.cardsController.cardTableScale);
									// The group is set slightly smaller than the image, and the
									// image is shifted negatively inside it, so the glow reaches
									// past the card's outline.
									cardRedLightGroup.setSize(0.78125f * cardRedLight.getWidth(),  0.845238095238f * cardRedLight.getHeight());
									cardRedLight.setPosition(-0.109375f * cardRedLight.getWidth(), -0.0773809523810f * cardRedLight.getHeight());
									cardRedLightGroup.setPosition(tc.getX(), tc.getY());					
									cardRedLightGroup.setRotation(tc.getRotation());
									// Places the highlight just above the target card so it covers
									// that card but not the dragged one at z-index 1000.
									cardRedLightGroup.setZIndex(gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[curSlot].cardOnSlot).getZIndex() + 1);
									cardRedLightGroup.setVisible(true);
								}
							} else
								cardRedLightGroup.setVisible(false);						
						}
					} else {
						// Slide mode: the finger is still moving within the hand, so the lift and
						// fan-out follow the pointer.
						float cw 	= 0.3359375f * cardImage.getWidth();
						if(cw > game.appController.appWidth * 0.8f / game.cardsController.numCardsInHand)
							cw	= game.appController.appWidth * 0.8f / game.cardsController.numCardsInHand;
						
						Vector2 v2	= new Vector2();
						event.toCoordinates(currentCardGroup, v2);
						
						try {
							// Horizontal distance from the current card's resting x to the
							// pointer.
							float vv2	= Gdx.input.getX() - game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[currentPos])].x;
							// if draged right
							if(currentPos != game.cardsController.numCardsInHand-1 && v2.x > 0) {
								// The next card moves between R and its base x: xpos = R - (R -
								// nextBase)*vv2/(nextBase - currentX). With vv2 = 0 it sits at R,
								// and with vv2 equal to the gap between the two cards it sits at
								// nextBase. The clamp below keeps it from passing R.
								float xpos					= game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - currentPos - 1) * cw - (game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - currentPos - 1) * cw - game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[currentPos+1])].x) * vv2 / (game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[currentPos+1])].x - currentCardGroup.getX());
								if(xpos > game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - currentPos - 1) * cw)
									xpos	= game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - currentPos - 1) * cw;									
								// The next card is lifted by 0.35*height*vv2/width, rising as the
								// pointer nears it.
								gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[currentPos+1]).addAction(Actions.moveTo(xpos, game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[currentPos+1])].y + 0.35f * vv2 / currentCardGroup.getWidth() * currentCardGroup.getHeight(), 0.01f));
							}							
						} catch (ArrayIndexOutOfBoundsException e) {
							// When an index runs out of range, the touched card, the current card,
							// their positions and the hand size are packed into a map for a
							// diagnostic report.
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("touch down card", card);
							params.put("touch dragged card", currentCard);
							params.put("touch down card pos", "" + (game.cardsController.find_pos(card)));
							params.put("touch dragged card pos", "" + (game.cardsController.find_pos(currentCard)));
							params.put("num cards in hand", "" + (game.cardsController.numCardsInHand));
							
							JSONObject cards	= new JSONObject();
							// Copies cardsInHand entries 0 to 51 into JSON under keys hand0, hand1
							// and so on; a JSONException stops the copying.
							for(int i=0; i<52; i++) {
								try {
									cards.put("hand" + i, game.cardsController.cardsInHand[i]); 
								} catch (JSONException e1) {
									e1.printStackTrace();
									break;
								}
							}
							params.put("hand", cards.toString());
							
							// Sends the diagnostic map through nativeUIelems under the event name
							// TOUCH_DOWN_CARD; the gesture then goes on.
							game.appController.nativeUIelems.report_to_flurry("TOUCH_DOWN_CARD", params);							
						}
						
						// If was left border
						if(Gdx.input.getX() < currentCardGroup.getX() && currentPos > 0) {
							// The selection steps to the previous card: reference points and the
							// drag counter reset, so the slide does not count towards starting a
							// drag.
							old_dx	= Gdx.input.getX(); old_dy = y; countToDrag = 0; h_dy	= Gdx.input.getY();
							currentCard			= game.cardsController.cardsInHand[--currentPos];
							currentCardGroup	= (Group)(gameStage.getRoot().findActor("gr_" + currentCard));  
							
							// Action - raising card
							Vector2 v21	= new Vector2();
							event.toCoordinates(currentCardGroup, v21);
							touchx		= v21.x;
							float visPart		= currentCardGroup.getWidth();
							// The previous card always has a following card (the old current one),
							// so its visible strip is the gap up to that card.
							visPart				= gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[currentPos+1]).getX() - currentCardGroup.getX();
							// Lifts the newly selected card where it stands horizontally; in the
							// step-right case below it is moved to its base x instead.
							MoveToAction mA 	= Actions.moveTo(currentCardGroup.getX(), game.cardsController.cardsProperties[game.cardsController.find_card_index(currentCard)].y + 0.35f * currentCardGroup.getHeight(), 0.01f);						
							currentCardGroup.addAction(mA);
							
							// Redoes the fan-out for the cards after the new selection, as in
							// touchDown. The next card's x is scaled by full width, and its lift
							// by visPart.
							for(int i=0; i<game.cardsController.numCardsInHand; i++) {
								String cardInH			= game.cardsController.cardsInHand[i];
								if(!currentCard.equals(cardInH)) {
									int cardPos			= game.cardsController.find_pos(cardInH);
									Group 		cardInHGroup 		= (Group)(gameStage.getRoot().findActor("gr_" + cardInH));	
									if(cardPos > currentPos) {
										if(cardPos == currentPos + 1) {
											cardInHGroup.addAction(Actions.moveTo(game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - cardPos) * cw - v21.x * (game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - cardPos) * cw - game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[currentPos+1])].x) / currentCardGroup.getWidth() , game.cardsController.cardsProperties[game.cardsController.find_card_index(cardInH)].y + (v21.x * 0.35f / visPart) * currentCardGroup.getHeight(), 0.01f));
										} else
											cardInHGroup.addAction(Actions.moveTo(game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - cardPos) * cw, game.cardsController.cardsProperties[game.cardsController.find_card_index(cardInH)].y, 0.01f));
									}
								}
							}
						} else if (currentPos != game.cardsController.numCardsInHand - 1 && Gdx.input.getX() >= gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[currentPos+1]).getX()) {
							// Steps the selection right once the pointer reaches the next card's
							// x; old_dy adds the same 0.35-height lift that the new card gets.
							old_dx	= Gdx.input.getX(); old_dy = currentCardGroup.getHeight() * 0.35f + y; countToDrag = 0; h_dy	= Gdx.input.getY();
							currentCard			= game.cardsController.cardsInHand[++currentPos];
							currentCardGroup	= (Group)(gameStage.getRoot().findActor("gr_" + currentCard));  
							// Action - raising card
							Vector2 v22	= new Vector2();
							event.toCoordinates(currentCardGroup, v22);
							touchx		= v22.x;
							// The visible strip is the full width for the last card, otherwise the
							// gap to the card after it.
							float visPart	= currentCardGroup.getWidth();			// width of visible part					
							if(currentPos != game.cardsController.numCardsInHand - 1)
								visPart				= gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[currentPos+1]).getX() - currentCardGroup.getX();
							MoveToAction mA = Actions.moveTo(game.cardsController.cardsProperties[game.cardsController.find_card_index(currentCard)].x, game.cardsController.cardsProperties[game.cardsController.find_card_index(currentCard)].y + 0.35f * currentCardGroup.getHeight(), 0.01f);
																					
							currentCardGroup.addAction(mA);
							// Action - raising card end
							for(int i=0; i<game.cardsController.numCardsInHand; i++) {
								String cardInH			= game.cardsController.cardsInHand[i];
								if(!currentCard.equals(cardInH)) {
									int cardPos			= game.cardsController.find_pos(cardInH);
									Group 		cardInHGroup 		= (Group)(gameStage.getRoot().findActor("gr_" + cardInH));	
									if(cardPos > currentPos) {
										if(cardPos == currentPos + 1) {											
											cardInHGroup.addAction(Actions.moveTo(game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - cardPos) * cw - v22.x * (game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - cardPos) * cw - game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[currentPos+1])].x) / currentCardGroup.getWidth(), game.cardsController.cardsProperties[game.cardsController.find_card_index(cardInH)].y + (v22.x * 0.35f / visPart) * currentCardGroup.getHeight(), 0.01f));
										} else
											cardInHGroup.addAction(Actions.moveTo(game.appController.appWidth - 0.40f * currentCardGroup.getWidth() - (game.cardsController.numCardsInHand - cardPos) * cw, game.cardsController.cardsProperties[game.cardsController.find_card_index(cardInH)].y, 0.01f));										
									} else if (cardPos == currentPos - 1) {
										// The card just left behind (currentPos - 1) drops back to
										// its resting x and y.
										cardInHGroup.addAction(Actions.moveTo(game.cardsController.cardsProperties[game.cardsController.find_card_index(cardInH)].x, game.cardsController.cardsProperties[game.cardsController.find_card_index(cardInH)].y, 0.01f));
									}
								}
							}							
						}
						
						// A move counts towards dragging when its vertical change is greater than
						// the absolute horizontal one.
						sum_dx	= Math.abs(x - old_dx);
						sum_dy	= y - old_dy;
						if(sum_dy > sum_dx)
							countToDrag++;
						
						// A drag starts on the third such move, or when the finger has risen more
						// than 5% of the card height on screen since the last reset (for example 5
						// px for a 100 px card).
						if(countToDrag > 2 || h_dy - Gdx.input.getY() > 0.05f * cardGroup.getHeight()) {
							dragged		= true;
							countToDrag = 0;
							old_dx		= Gdx.input.getX(); old_dy = y;
							h_dy		= Gdx.input.getY();	
							
							Vector2 v21	= new Vector2();
							event.toCoordinates(currentCardGroup, v21);
							// Takes the grab offset again from the card now selected, so the card
							// does not jump when drag mode starts positioning it.
							touchx		= v21.x;
							
							currentCardGroup.setZIndex(1000);
							gameStage.getRoot().findActor("myPanel").setZIndex(1000);
																					
							// Removes the card from the hand only once, then animates the
							// remaining cards over 0.3 s to the x, y and rotation stored in
							// cardsProperties.
							if(game.cardsController.contain_card_in_hand(currentCard)) {
								game.cardsController.delete_card_from_hand(currentCard);
								
								for(int j=0; j<game.cardsController.numCardsInHand;j++) {
									int ind				= game.cardsController.find_card_index(game.cardsController.cardsInHand[j]);
									gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]).addAction(Actions.parallel(Actions.rotateTo(game.cardsController.cardsProperties[ind].r, 0.3f), Actions.moveTo(game.cardsController.cardsProperties[ind].x, game.cardsController.cardsProperties[ind].y, 0.3f)));
								}								
							}
							
						}
					}					
				}												
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				// The same status and pointer check as in the other handlers, applied to the
				// selected card.
				if(game.cardsController.cardsProperties[game.cardsController.find_card_index(currentCard)].status == 1 && pointer == 0) {
					h_dy	= 0;
					// Without a drag the whole hand, selected card included, returns to rest,
					// undoing the lift and the fan-out.
					if(!dragged)
						for(int j=0; j<game.cardsController.numCardsInHand; j++) {
							int ind				= game.cardsController.find_card_index(game.cardsController.cardsInHand[j]);
							gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]).addAction(Actions.parallel(Actions.rotateTo(game.cardsController.cardsProperties[ind].r, animTime), Actions.moveTo(game.cardsController.cardsProperties[ind].x, game.cardsController.cardsProperties[ind].y, animTime)));
						}
					cardRedLightGroup.setVisible(false); 
					
					// Cleared before the branches below so that the next gesture, on any card,
					// starts in slide mode.
					dragged 		= false;
					
					
					// Dropped over the hand: the card is put back only if the drag had taken it
					// out.
					if(currentCardGroup.getTop() < 0.83f * handHeight) { // if card was released in hand part
						// check if we have card in hand
						if(!game.cardsController.contain_card_in_hand(currentCard)) {
							// Keeps the player's smile actor, when present, above the cards by
							// giving it z-index 3000.
							if(gameStage.getRoot().findActor("smile" + game.gameController.players[0].playerPosition) != null)
								gameStage.getRoot().findActor("smile" + game.gameController.players[0].playerPosition).setZIndex(3000);
							
							game.cardsController.insert_card_to_hand(currentCard);
							
							for(int j=0; j<game.cardsController.numCardsInHand; j++) {
								int ind				= game.cardsController.find_card_index(game.cardsController.cardsInHand[j]);
								gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]).addAction(Actions.parallel(Actions.rotateTo(game.cardsController.cardsProperties[ind].r, animTime), Actions.moveTo(game.cardsController.cardsProperties[ind].x, game.cardsController.cardsProperties[ind].y, animTime)));
							}
										
							// Once the return animation is 90% done, the hand is restacked from
							// z-index 10 in hand order, every card gets status 1 again, and
							// myPanel goes just above them.
							gameStage.addAction(Actions.sequence(Actions.delay(0.90f * animTime), new Action() {						
								public boolean act(float delta) {
									int zInd		= 10;
									for(int j=0; j<game.cardsController.numCardsInHand; j++) { 
										Actor actor1 = gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]);
										actor1.setZIndex(zInd++);
										game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[j])].status		= 1;
									}
									gameStage.getRoot().findActor("myPanel").setZIndex(zInd);
								return true;
								}
							}));
						}
					}  else { // if not in hand
						// Status 2 makes every handler of this listener ignore the card from now
						// on.
						game.cardsController.cardsProperties[game.cardsController.find_card_index(currentCard)].status		= 2;
												
						if(game.gameController.mode[game.gameController.players[0].playerPosition] < 7) { // if mode = attack
							// Under 6 occupied slots the card goes on as a new attack card;
							// move_card_to_field adds it, and the last slot (numSlotOnField - 1)
							// is then read as its slot.
							if(game.cardsController.numSlotOnField < 6) {							// less than 6 - direct attack
								game.cardsController.move_card_to_field(currentCard, true, -1);
								// nextInt(51)/10 lies between 0.0 and 5.0, so dx lies in [-7, -2]
								// and dy and dr in [2, 7], scaled to a 480x640 layout; with
								// appWidth 960, dx lies in [-14, -4].
								float dx = (-2.0f - (float)(r.nextInt(51)) / 10f) * (game.appController.appWidth / 480f);
								float dy = (2.0f + (float)(r.nextInt(51)) / 10f) * (game.appController.appHeight / 640f);
								float dr = 2.0f + (float)(r.nextInt(51)) / 10f;										
								// Rotates, moves and scales the card to table size together, then
								// plays throw sound 1, 2 or 3 if sound is on.
								gameStage.getRoot().findActor("gr_" + currentCard).addAction(
									Actions.sequence(
											Actions.parallel(Actions.rotateTo(dr, animTime), Actions.moveTo(game.cardsController.slotsOnField[game.cardsController.numSlotOnField-1].xCard + dx, game.cardsController.slotsOnField[game.cardsController.numSlotOnField-1].yCard + dy, animTime), Actions.scaleTo(game.cardsController.cardWidth * game.cardsController.cardTableScale / gameStage.getRoot().findActor(currentCard).getWidth(), game.cardsController.cardHeight * game.cardsController.cardTableScale / gameStage.getRoot().findActor(currentCard).getHeight(), animTime)),
											new Action() {
												public boolean act(float delta) {
													if(game.soundsController.soundOn) {
														game.soundsController.throwBeatSounds.get(r.nextInt(3)+1).play();
													}
													return true;
												}
											} 											
											));									
								// Stores the jitter in the slot so later relayouts put the card
								// back at the same offset.
								game.cardsController.slotsOnField[game.cardsController.numSlotOnField-1].dx	= dx; game.cardsController.slotsOnField[game.cardsController.numSlotOnField-1].dy	= dy;
								
								// Moves the other slots' attack and beat cards to their xCard and
								// yCard plus their stored offsets; an empty string means that
								// place is empty.
								for(int j=0; j<game.cardsController.numSlotOnField-1; j++) {
									if(!game.cardsController.slotsOnField[j].cardOnSlot.equals(""))
										gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[j].cardOnSlot).addAction(Actions.moveTo(game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dx, game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dy, animTime));
									if(!game.cardsController.slotsOnField[j].bitCardOnSlot.equals(""))
										gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[j].bitCardOnSlot).addAction(Actions.moveTo(game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dxb, game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dyb, animTime));									
								}
								gameStage.getRoot().findActor("yourTurnLabel").setVisible(false);
								
								JSONObject params = new JSONObject();
						        try {
									params.put("c", currentCard);
								} catch (JSONException e) {
									e.printStackTrace();
								}														
								
						        // Sends the card under key "c", as command "f" in mode 0 and as
						        // "t" otherwise.
						        if(game.gameController.mode[game.gameController.players[0].playerPosition] == 0)
							        game.mConnector.sendCommand("f", params);
						        else
						        	game.mConnector.sendCommand("t", params);
												
							} else { // 6 or more slots taken
								// With 6 slots taken the card cannot be played, so it returns to
								// the hand using half-length animations.
								if(!game.cardsController.contain_card_in_hand(currentCard)) {
									game.cardsController.insert_card_to_hand(currentCard);								
									if(gameStage.getRoot().findActor("smile" + game.gameController.players[0].playerPosition) != null)
										gameStage.getRoot().findActor("smile" + game.gameController.players[0].playerPosition).setZIndex(3000);
									
									for(int j=0; j<game.cardsController.numCardsInHand;j++) {
										int ind				= game.cardsController.find_card_index(game.cardsController.cardsInHand[j]);
										gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]).addAction(Actions.parallel(Actions.rotateTo(game.cardsController.cardsProperties[ind].r, 0.50f * animTime), Actions.moveTo(game.cardsController.cardsProperties[ind].x, game.cardsController.cardsProperties[ind].y, 0.50f * animTime)));
									}									
									
									// Restacks just before the half-length animation ends and
									// gives status 1 back to every hand card.
									gameStage.addAction(Actions.sequence(Actions.delay(0.49f * animTime), new Action() {						
										public boolean act(float delta) {
										int zInd		= 10;
										for(int j=0; j<game.cardsController.numCardsInHand; j++) { 
											Actor actor1 = gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]);
											actor1.setZIndex(zInd++);
											game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[j])].status		= 1;
										}
										gameStage.getRoot().findActor("myPanel").setZIndex(zInd);
										return true;
										}
									}));
								}
											
							} 
						} else if(game.gameController.mode[game.gameController.players[0].playerPosition] > 6) { // if mode is above attack modes
							// In the higher modes a card can be placed only while some field card
							// is still unbeaten; otherwise it goes back to the hand.
							if(!game.cardsController.all_cards_beaten()) {			// not all cards are beaten
								int curSlot	= game.cardsController.return_current_slot(Gdx.input.getX(), currentCardGroup.getTop());
								if(curSlot == -1) {									// release outside  
									// Card to hand
									if(!game.cardsController.contain_card_in_hand(currentCard))
										game.cardsController.insert_card_to_hand(currentCard);	
									
									// Restacks the hand from z-index 10 but only records the
									// released card's slot in zIndCard; that index is applied
									// after its return animation.
									int zInd	= 10;
									int zIndCard= gameStage.getRoot().findActor("gr_" + currentCard).getZIndex();
									for(int j=0; j<game.cardsController.numCardsInHand; j++) { 
										if(currentCard.equals(game.cardsController.cardsInHand[j])) {
											zIndCard	= zInd++;
										} else {
											Actor actor1 = gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]);
											actor1.setZIndex(zInd++);
										}
									}
									gameStage.getRoot().findActor("myPanel").setZIndex(zInd++);
									if(gameStage.getRoot().findActor("smile" + game.gameController.players[0].playerPosition) != null)
										gameStage.getRoot().findActor("smile" + game.gameController.players[0].playerPosition).setZIndex(3000);
									
									// Final copies let the anonymous actions below read the
									// z-index, the loop index and the card.
									final int zi	= zIndCard;
									for(int j=0; j<game.cardsController.numCardsInHand; j++) {
										final int jj= j;
										final String handCard = game.cardsController.cardsInHand[j];
										int ind		= game.cardsController.find_card_index(game.cardsController.cardsInHand[j]);
										// The released card flies back first, in half of animTime,
										// then takes its z-index and status 1. The other cards
										// wait a full animTime before moving, then get status 1.
										if(game.cardsController.cardsInHand[j].equals(currentCard))
											gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]).addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(game.cardsController.cardsProperties[ind].r, 0.50f * animTime), Actions.moveTo(game.cardsController.cardsProperties[ind].x, game.cardsController.cardsProperties[ind].y, 0.50f * animTime)), new Action() {
												public boolean act(float delta) {
													gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[jj]).setZIndex(zi);
													game.cardsController.cardsProperties[game.cardsController.find_card_index(handCard)].status		= 1;
													return true;
												}												
											}));
										else
											gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]).addAction(Actions.sequence(Actions.delay(animTime), Actions.parallel(Actions.rotateTo(game.cardsController.cardsProperties[ind].r, 0.50f * animTime), Actions.moveTo(game.cardsController.cardsProperties[ind].x, game.cardsController.cardsProperties[ind].y, 0.50f * animTime)), new Action() {
												public boolean act(float delta) {
													// Looks up cardsInHand[jj] at the moment the action
													// runs, while the released card's action uses the
													// card captured earlier.
													game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[jj])].status		= 1;
												return true;
												}												
											}));
									}
								} else {
									// The card is placed only if the slot has no beat card yet;
									// otherwise nothing is done and its status stays 2.
									if(game.cardsController.slotsOnField[curSlot].bitCardOnSlot.equals("")) {			// slot is free to put bit card
										if(!game.cardsController.slotsOnField[curSlot].cardOnSlot.equals("sw")) {
											// Calls delete_switch_card before putting the card on
											// the field as a beat card for slot curSlot.
											delete_switch_card();
											
											game.cardsController.move_card_to_field(currentCard, false, curSlot);
											
											// nextInt(41)/10 lies between 0.0 and 4.0, so dx lies
											// in [3, 7], dy in [-7, -3] and dr in [-9, -5],
											// tilting the beat card the other way from attack
											// cards.
											float dx = (3.0f + (float)(r.nextInt(41)) / 10f) * (game.appController.appWidth / 480f);
											float dy = -(3.0f + (float)(r.nextInt(41)) / 10f) * (game.appController.appHeight / 640f);
											float dr =-5.0f - (float)(r.nextInt(41)) / 10f;
											gameStage.getRoot().findActor("gr_" + currentCard).addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(dr, animTime), Actions.moveTo(game.cardsController.slotsOnField[curSlot].xCard + dx, game.cardsController.slotsOnField[curSlot].yCard + dy, animTime), Actions.scaleTo(game.cardsController.cardWidth * game.cardsController.cardTableScale / gameStage.getRoot().findActor(currentCard).getWidth(), game.cardsController.cardHeight * game.cardsController.cardTableScale / gameStage.getRoot().findActor(currentCard).getHeight(), animTime)),new Action() {
												public boolean act(float delta) {
													if(game.soundsController.soundOn) {
														game.soundsController.throwBeatSounds.get(r.nextInt(3)+1).play();
													}
													return true;
												}
											}));
											
											// Beat-card offsets are stored separately (dxb and
											// dyb) from the attack card's dx and dy, so both cards
											// on a slot keep their own placement.
											game.cardsController.slotsOnField[curSlot].dxb	= dx; game.cardsController.slotsOnField[curSlot].dyb	= dy;
											for(int j=0; j<game.cardsController.numSlotOnField; j++) {
												if(!game.cardsController.slotsOnField[j].cardOnSlot.equals("")) 
													gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[j].cardOnSlot).addAction(Actions.sequence(Actions.moveTo(game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dx, game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dy, animTime)));
												if(!game.cardsController.slotsOnField[j].bitCardOnSlot.equals("")) 
													gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[j].bitCardOnSlot).addAction(Actions.moveTo(game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dxb, game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dyb, animTime));
											}
											
											// Sends command "b" with the played card under "b" and
											// the slot's attack card under "c".
											JSONObject params = new JSONObject();
									        try {
												params.put("b", currentCard);
												params.put("c", game.cardsController.slotsOnField[curSlot].cardOnSlot);
											} catch (JSONException e1) {
												e1.printStackTrace();
											}									        
									        game.mConnector.sendCommand("b", params);
	
										} else {										// card is switch card 
											// set property in slot
											game.cardsController.slotsOnField[curSlot].cardOnSlot 	= currentCard;
											// The card takes the switch placeholder's position and
											// rotation and is scaled to table size; the slot
											// records it as its cardOnSlot.
											gameStage.getRoot().findActor("gr_"+currentCard).addAction(Actions.parallel(Actions.rotateTo(switchImageGroup.getRotation(), animTime), Actions.moveTo(switchImageGroup.getX(), switchImageGroup.getY(), animTime), Actions.scaleTo(game.cardsController.cardWidth * game.cardsController.cardTableScale / gameStage.getRoot().findActor(currentCard).getWidth(), game.cardsController.cardHeight * game.cardsController.cardTableScale / gameStage.getRoot().findActor(currentCard).getHeight(), animTime)));
										
											switchImageGroup.setVisible(false);
	
											JSONObject params = new JSONObject();
									        try {
												params.put("c", currentCard);
											} catch (JSONException e) {
												e.printStackTrace();
											}									        
									        // Sends command "s" with the card under "c".
									        game.mConnector.sendCommand("s", params);											
										}
									}
								}
							} else {															// all cards are beaten - return card to hand
								// Card to hand
								if(!game.cardsController.contain_card_in_hand(currentCard)) {
									game.cardsController.insert_card_to_hand(currentCard);
									if(gameStage.getRoot().findActor("smile" + game.gameController.players[0].playerPosition) != null)
										gameStage.getRoot().findActor("smile" + game.gameController.players[0].playerPosition).setZIndex(3000);
									
									for(int j=0; j<game.cardsController.numCardsInHand;j++) {
										int ind				= game.cardsController.find_card_index(game.cardsController.cardsInHand[j]);
										gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]).addAction(Actions.parallel(Actions.rotateTo(game.cardsController.cardsProperties[ind].r, animTime), Actions.moveTo(game.cardsController.cardsProperties[ind].x, game.cardsController.cardsProperties[ind].y, animTime)));
									}
									
									gameStage.addAction(Actions.sequence(Actions.delay(0.49f * animTime), new Action() {						
										public boolean act(float delta) {
											int zInd		= 10;
											for(int j=0; j<game.cardsController.numCardsInHand; j++) { 
												Actor actor1 = gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]);
												actor1.setZIndex(zInd++);
												game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.cardsInHand[j])].status		= 1;
											}
											gameStage.getRoot().findActor("myPanel").setZIndex(zInd);
										return true;
										}
									}));
								}
							}
						}
					}					
				}				
			}
		};
		
		// The caller attaches this listener to the card; it reads the card's actors from the stage
		// as soon as it is created.
		return iL;
	}
	
}
