/*
 * Holds the scene2d stage for the card table and two command listeners that run when a game ends
 * and when the table is reset. The game-over listener stops turn timers, hides the speech bubbles
 * and trump image, disables the action buttons and removes the per-player and discard marker
 * actors. The reset listener sends every card actor on the deck image over animTimeReset seconds,
 * gives it the deck's drawable and hides it. Delayed stage actions then empty the discard and hand
 * arrays once those animations end. The listeners share delayAnim, disc, winnersNum, isHighlight
 * and isSurrender, and reach game state through game's controllers.
 */
package com.pelmelin.durak.screens;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.DurakGame;
import com.pelmelin.net.JsonCommandListener;
import java.util.Random;
import org.json.JSONObject;

public class GameScreen implements Screen {
	
	public Stage gameStage;
	
	DurakGame game;
	
	Group switchImageGroup;
	
	
	/**
	 * Seconds each card takes to move, rotate and scale onto the deck; cleanup waits 1.5 times
	 * this, 0.9 s, so it runs after the 0.6 s flights end.
	 */
	float animTimeReset = 0.6f;
	/**
	 * Set to 0.9 on game over and back to 0 by the reset cleanup; public so other code can read
	 * the pending delay.
	 */
	public float delayAnim = 0f;
	
	/**
	 * Runs when the game ends; it changes only visibility, touch state and stored values and moves
	 * no cards.
	 */
	public JsonCommandListener onGameOverListener = new JsonCommandListener(){
		public void onCommand(String cmd, JSONObject params) {
			
			// 0.6 * 1.5 = 0.9, the same wait the reset cleanup uses.
			delayAnim = animTimeReset * 1.5f;
			
			switchImageGroup.setVisible(false);
			
			delete_switch_card();
			
			((Button)gameStage.getRoot().findActor("helpButton")).setChecked(false);
			
			// The buttons stay on screen but ignore touches until something sets them touchable
			// again.
			gameStage.getRoot().findActor("cancelButton").setTouchable(Touchable.disabled);
			gameStage.getRoot().findActor("helpButton").setTouchable(Touchable.disabled);
			gameStage.getRoot().findActor("discardButton").setTouchable(Touchable.disabled);
			
			// Bandit actors may be absent for a seat, so each lookup is null-checked before
			// removal.
			for (int i = 0; i < game.gameController.playersNum; i++) {
				if (gameStage.getRoot().findActor("bandit" + i) != null) 
				{
					gameStage.getRoot().findActor("bandit" + i).remove();
				}
			}
			game.gameController.gameState=5;
			isHighlight = false;
			
			for (int i = 0; i< game.gameController.playersNum; i++) {
				// The seat index from return_player_index is used for both the actor names and the
				// players array, so both must agree on it.
				int ii=game.gameController.return_player_index(i);
				// Unlike the bandits, these lookups have no null check: every seat needs its timer
				// and bubble actors, or this throws.
				gameStage.getRoot().findActor("greenTimer" + ii).setVisible(false);
				gameStage.getRoot().findActor("redTimer" + ii).setVisible(false);
				gameStage.getRoot().findActor("passBubble" + ii).setVisible(false);
				gameStage.getRoot().findActor("doneBubble" + ii).setVisible(false);
				gameStage.getRoot().findActor("takeBubble" + ii).setVisible(false);
				
				// A timer is stopped only when it exists and is still running, and stop_animation
				// gets that seat's timer image.
				if ((game.gameController.players[ii].greenTimer !=null)   && (game.gameController.players[ii].greenTimer.isInProgress())) {
					game.gameController.players[ii].greenTimer.stop_animation(((Image)gameStage.getRoot().findActor("greenTimer" + ii)));
				}
				if ((game.gameController.players[ii].redTimer !=null)   && (game.gameController.players[ii].redTimer.isInProgress())) {
					game.gameController.players[ii].redTimer.stop_animation(((Image)gameStage.getRoot().findActor("redTimer" + ii)));
				}
			}
			
			
			// disc is the count of discard markers named disc0 to disc(disc-1); it is read here
			// but not reset.
			for (int i=0; i < disc; i++) {
				if (gameStage.getRoot().findActor("disc" + i) != null) {
					gameStage.getRoot().findActor("disc" + i).remove();
				}
			}
			
			
			if (gameStage.getRoot().findActor("trumpImage")!=null) {
				gameStage.getRoot().findActor("trumpImage").setVisible(false);
			}
			// The trump is cleared to an empty string, not null, so later string comparisons still
			// work.
			game.cardsController.trumpCard = "";
			
			// Clearing the listeners drops the action button's handlers, so whatever shows it
			// again must attach new ones.
			gameStage.getRoot().findActor("actionButton").clearListeners();
			gameStage.getRoot().findActor("actionButton").setVisible(false);
			gameStage.getRoot().findActor("yourTurnLabel").setVisible(false);
		}
	};
	
	public Random r;
	
	public int disc = 0;
	
	/**
	 * Resets the table: hides per-seat indicators, clears the markers and sends every card back to
	 * the deck with animations.
	 */
	JsonCommandListener onGameResetListener = new JsonCommandListener(){
		public void onCommand(String cmd,JSONObject params) {
			
			for (int i = 0; i < game.gameController.playersNum; i++) {
				int ii=game.gameController.return_player_index(i);
				gameStage.getRoot().findActor("greenTimer" + ii).setVisible(false);
				gameStage.getRoot().findActor("redTimer" + ii).setVisible(false);
				gameStage.getRoot().findActor("passBubble" + ii).setVisible(false);
				gameStage.getRoot().findActor("doneBubble" + ii).setVisible(false);
				gameStage.getRoot().findActor("takeBubble" + ii).setVisible(false);
				
				if ((game.gameController.players[ii].greenTimer !=null)   && (game.gameController.players[ii].greenTimer.isInProgress())) {
					game.gameController.players[ii].greenTimer.stop_animation(((Image)gameStage.getRoot().findActor("greenTimer" + ii)));
				}
				if ((game.gameController.players[ii].redTimer !=null) && (game.gameController.players[ii].redTimer.isInProgress())) {
					game.gameController.players[ii].redTimer.stop_animation(((Image)gameStage.getRoot().findActor("redTimer" + ii)));
				}
			}
			
			
			// Always scans six slots for winner and disconnect markers, whatever playersNum is.
			for (int i=0; i < 6; i++) {
				if (gameStage.getRoot().findActor("winner" + i) != null) {
					gameStage.getRoot().findActor("winner" + i).remove();
				}
				if (gameStage.getRoot().findActor("disconnect" + i) != null) {
					gameStage.getRoot().findActor("disconnect" + i).remove();
				}
			}
			
			
			winnersNum=0;
			
			
			((Label)gameStage.getRoot().findActor("deckSizeLabel")).setText(game.gameController.deckSize + "");
			// The label gets the controller's deckSize before the card animations start.
			gameStage.getRoot().findActor("deckSizeLabel").setVisible(true);
			
			
			// every card on the table is animated back onto the deck image
			float newX = gameStage.getRoot().findActor("deckGroup").getX() + gameStage.getRoot().findActor("deckImage").getX();
			// Target is the deck group's position plus the image's offset inside it: a group at
			// (100,50) with the image at (10,5) gives (110,55).
			float newY = gameStage.getRoot().findActor("deckGroup").getY() + gameStage.getRoot().findActor("deckImage").getY();
			float newWidth = gameStage.getRoot().findActor("deckImage").getWidth();
			float newHeight = gameStage.getRoot().findActor("deckImage").getHeight();
			float newRotation = gameStage.getRoot().findActor("deckImage").getRotation();

			// The sound plays only with sound on, this screen current and at least one discarded
			// card; nextInt(3)+1 picks index 1, 2 or 3.
			if (game.soundsController.soundOn) {
				if (game.currentScreen.equals(game.gameScreen)) {
					if (game.cardsController.discardSize > 0)
					game.soundsController.discardToDeckSounds.get(game.gameScreen.r.nextInt(3) + 1).play();
				}
			}
			
			// Each card is a group "gr_"+name holding an image named name. The scale is the deck
			// size over the card size: an 80-wide deck and a 120-wide card give 0.667.
			for (int i = 0; i < game.cardsController.discardSize; i++) {
				final int fi = i;
				gameStage.getRoot().findActor("gr_" + game.cardsController.discard[i]).addAction(sequence(parallel(
						moveTo(newX,
								newY,
								animTimeReset
								),
						rotateTo(newRotation, animTimeReset),
						scaleTo(newWidth / gameStage.getRoot().findActor(game.cardsController.discard[i]).getWidth(),
								newHeight / gameStage.getRoot().findActor(game.cardsController.discard[i]).getHeight(),
								animTimeReset
								)
							),
						new Action(){
							@Override
							public boolean act(float delta) {
								((Image)gameStage.getRoot().findActor(game.cardsController.discard[fi])).setDrawable(((Image)gameStage.getRoot().findActor("deckImage")).getDrawable());
								// Here actor is the "gr_" group the action runs on, so the whole
								// card group is hidden.
								actor.setVisible(false);
								return true;
							}
						})
				);
			}
			
			// Clearing waits 0.9 s because each discard card's completion reads discard[fi] at 0.6
			// s. Emptying it sooner would make those completions look up an empty name.
			gameStage.addAction(sequence(delay(1.5f * animTimeReset), new Action(){
				@Override
				public boolean act(float delta) {
					for (int i = 0; i < game.cardsController.discardSize; i++) {
						game.cardsController.discard[i] = "";
					}
					game.cardsController.discardSize = 0;
					delayAnim = 0f;
					return true;
				}
			}));
			
			
				
			// Both cards in a slot are sent back: cardOnSlot and bitCardOnSlot, each only when not
			// empty.
			for (int i = 0; i < game.cardsController.numSlotOnField; i++) {
				if (!game.cardsController.slotsOnField[i].cardOnSlot.equals("")) {
					final int fi = i;
					gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[i].cardOnSlot).addAction(sequence(parallel(
							moveTo(newX,
									newY,
									animTimeReset
									),
							rotateTo(newRotation, animTimeReset),
							scaleTo(newWidth / gameStage.getRoot().findActor(game.cardsController.slotsOnField[i].cardOnSlot).getWidth(),
									newHeight / gameStage.getRoot().findActor(game.cardsController.slotsOnField[i].cardOnSlot).getHeight(),
									animTimeReset
									)
								),
							new Action(){
								@Override
								public boolean act(float delta) {
									((Image)gameStage.getRoot().findActor(game.cardsController.slotsOnField[fi].cardOnSlot)).setDrawable(((Image)gameStage.getRoot().findActor("deckImage")).getDrawable());
									actor.setVisible(false);
									// Each slot's name is cleared inside its own completion, after
									// the flight, since that lookup still needs it.
									game.cardsController.slotsOnField[fi].cardOnSlot = "";
									return true;
								}
							})
					);
				}
				if (!game.cardsController.slotsOnField[i].bitCardOnSlot.equals("")) {
					final int fi = i;
					gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[i].bitCardOnSlot).addAction(sequence(parallel(
							moveTo(newX,
									newY,
									animTimeReset
									),
							rotateTo(newRotation, animTimeReset),
							scaleTo(newWidth / gameStage.getRoot().findActor(game.cardsController.slotsOnField[i].bitCardOnSlot).getWidth(),
									newHeight / gameStage.getRoot().findActor(game.cardsController.slotsOnField[i].bitCardOnSlot).getHeight(),
									animTimeReset
									)
								),
							new Action(){
								@Override
								public boolean act(float delta) {
									((Image)gameStage.getRoot().findActor(game.cardsController.slotsOnField[fi].bitCardOnSlot)).setDrawable(((Image)gameStage.getRoot().findActor("deckImage")).getDrawable());
									actor.setVisible(false);
									game.cardsController.slotsOnField[fi].bitCardOnSlot = "";
									return true;
								}
							})
					);
				}
			}
			// The slot count drops to 0 at once, while the slot names are only cleared when their
			// animations finish.
			game.cardsController.numSlotOnField = 0;
			
			// The player's own hand animates the same way; its array is emptied by the delayed
			// action below.
			for (int i = 0; i < game.cardsController.numCardsInHand; i++) {
				final int fi = i;
				gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[i]).addAction(sequence(parallel(
						moveTo(newX,
								newY,
								animTimeReset
								),
						rotateTo(newRotation, animTimeReset),
						scaleTo(newWidth / gameStage.getRoot().findActor(game.cardsController.cardsInHand[i]).getWidth(),
								newHeight / gameStage.getRoot().findActor(game.cardsController.cardsInHand[i]).getHeight(),
								animTimeReset
								)
							),
						new Action(){
							@Override
							public boolean act(float delta) {
								((Image)gameStage.getRoot().findActor(game.cardsController.cardsInHand[fi])).setDrawable(((Image)gameStage.getRoot().findActor("deckImage")).getDrawable());
								actor.setVisible(false);
								return true;
							}
						})
				);
			}
			gameStage.addAction(sequence(delay(1.5f * animTimeReset), new Action(){
				@Override
				public boolean act(float delta) {
					for (int i = 0; i < game.cardsController.numCardsInHand; i++) {
						game.cardsController.cardsInHand[i] = "";
					}
					game.cardsController.numCardsInHand = 0;
					return true;
				}
			}));
			
			// Seats 1 to 5 are opponents, whose card actors are named seat digit plus position:
			// seat 2 holding 3 cards gives "22", "21", "20".
			for (int i = 1; i < 6; i++) {
				for (int j = 0; j < game.gameController.players[i].numCardsInHand; j++) {
						gameStage.getRoot().findActor(String.valueOf(i) + String.valueOf(game.gameController.players[i].numCardsInHand - 1 - j)).addAction(sequence(parallel(
								moveTo(newX,
										newY,
										animTimeReset
										),
								rotateTo(newRotation, animTimeReset),
								scaleTo(newWidth / gameStage.getRoot().findActor(String.valueOf(i) + String.valueOf(game.gameController.players[i].numCardsInHand - 1 - j)).getWidth(),
										newHeight / gameStage.getRoot().findActor(String.valueOf(i) + String.valueOf(game.gameController.players[i].numCardsInHand - 1 - j)).getHeight(),
										animTimeReset
										)
									),
								new Action(){
									@Override
									public boolean act(float delta) {
										((Image)actor).setDrawable(((Image)gameStage.getRoot().findActor("deckImage")).getDrawable());
										actor.setVisible(false);
										actor.remove();
										return true;
									}
								})
						);
				}
				// The count is zeroed after the inner loop, which reads it on every pass, has
				// finished.
				game.gameController.players[i].numCardsInHand = 0;
			}
			
			// All 52 cards get a final flight to the deck. A status of -1 is kept; any other
			// status becomes 0.
			for (int i = 0; i < 52; i++) {
				// The card image is captured in a local so the anonymous action can use it without
				// looking it up again.
				Actor card = gameStage.getRoot().findActor(game.cardsController.cardsProperties[i].name);
				if (game.cardsController.cardsProperties[i].status != -1) {
					game.cardsController.cardsProperties[i].status = 0;
				}
				gameStage.getRoot().findActor("gr_" + game.cardsController.cardsProperties[i].name).addAction(sequence(parallel(
						moveTo(newX,
								newY,
								animTimeReset
								),
						rotateTo(newRotation, animTimeReset),
						scaleTo(newWidth / card.getWidth(),
								newHeight / card.getHeight(),
								animTimeReset
								)
							),
						new Action(){
							@Override
							public boolean act(float delta) {
								((Image)card).setDrawable(((Image)gameStage.getRoot().findActor("deckImage")).getDrawable());
								actor.setVisible(false);
								return true;
							}
						})
				);
			}

			// The deck image reappears after 0.3 s, halfway through the 0.6 s card flights.
			gameStage.getRoot().findActor("deckImage").addAction(sequence(delay(.3f), new Action(){
				@Override
				public boolean act(float delta) {
					actor.setVisible(true);
					return true;
				}
			}));
			
			isSurrender = false;
			// Each of these actors may not exist, so each is shown only when findActor finds it.
			if (gameStage.getRoot().findActor("password") != null) gameStage.getRoot().findActor("password").setVisible(true);
			if (gameStage.getRoot().findActor("gameCh") != null) gameStage.getRoot().findActor("gameCh").setVisible(true);
			if (gameStage.getRoot().findActor("invite") != null) gameStage.getRoot().findActor("invite").setVisible(true);
			
			delete_switch_card();
			
		}
	};
	
	/**
	 * Count of winner markers shown; the reset sets it back to 0.
	 */
	int winnersNum = 0;
	
	/**
	 * Cleared on game over.
	 */
	boolean isHighlight = false;
	/**
	 * Cleared on reset.
	 */
	boolean isSurrender = false;
	
}
