/*
 * Reacts to server JSON commands for a card table: players marking ready, game start, seat changes
 * and swap requests, hand deals, deal order and per-turn table state. Each listener reads its
 * message, updates shared state in game.gameController and game.cardsController, and changes stage
 * actors it looks up by name, such as "readyOn" plus a seat place or "gr_" plus a card. delayAnim
 * links the listeners: while it is positive, hand cards are only queued and a turn resets the
 * stage; at zero they are handed out; at -1 a turn does neither. Most findActor results are used
 * without a null check, so those named actors must already be on gameStage.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelmelin.ConfirmInterface;
import com.pelmelin.DurakGame;
import com.pelmelin.net.JsonCommandListener;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameScreen implements Screen {
	int gameId;
	/**
	 * Marks a player ready. The message "id" is mapped twice: return_player_place gives the seat
	 * place used in actor names, and return_player_index gives the slot in players, while the
	 * readyOn array is indexed by the raw id.
	 */
	JsonCommandListener onReadyOnListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject messageObject) {
			int id = messageObject.optInt("id");
			int ii = game.gameController.return_player_place(id);
			// The green timer for that seat is hidden and the ready marker is raised to z-index
			// 1000 so it draws above the other seat actors.
			gameStage.getRoot().findActor("greenTimer" + ii).setVisible(false);
			gameStage.getRoot().findActor("readyOn" + ii).setZIndex(1000);
			gameStage.getRoot().findActor("readyOn" + ii).setVisible(true);
			game.gameController.players[game.gameController.return_player_index(id)].readyOn = true;
			game.gameController.readyOn[id] = true;
		}

	};
	float handHeight, playersSlotsHeight;
	/**
	 * Undoes onReadyOnListener by hiding the marker and clearing both flags; the green timer is
	 * not shown again here.
	 */
	JsonCommandListener onReadyOffListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject messageObject) {
			int id = messageObject.optInt("id");
			int ii = game.gameController.return_player_place(id);
			gameStage.getRoot().findActor("readyOn" + ii).setVisible(false);
			game.gameController.players[game.gameController.return_player_index(id)].readyOn = false;
			game.gameController.readyOn[id] = false;
		}

	};
	/**
	 * Last trump string from a turn message; it stays empty until the first turn arrives.
	 */
	String trump = "";
	float animTime = 0.3f;
	boolean isDiscardShow = false;
	boolean isSmilesShow = false;
	public float delayAnim = 0.0f;
	DurakGame game;
	public Random r;
	public Stage gameStage;
	/**
	 * Switches gameState to 3, stops timers and hides labels and the ready markers of seats 0 to
	 * 5.
	 */
	JsonCommandListener onGameStartListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject messageObject) {
			game.gameController.gameState = 3;
			stop_timers();
			hide_labels();
			for (int i = 0; i < 6; i++)
				gameStage.getRoot().findActor("readyOn" + i).setVisible(false);

			// The current hand is cleared only when no animation is pending, so a delayed deal can
			// still animate the cards already held.
			if (delayAnim == 0) {
				for (int i = 0; i < game.cardsController.numCardsInHand; i++)
					game.cardsController.cardsInHand[i] = "";
				game.cardsController.numCardsInHand = 0;
			}

			// The pending deal queue and deal order are always reset; the new empty orderArray
			// keeps numCardToOrder at 0 until an order message arrives.
			for (int i = 0; i < game.cardsController.numCardsToHanding; i++)
				game.cardsController.cardsToHanding[i] = "";
			game.cardsController.numCardsToHanding = 0;
			game.cardsController.orderArray = new JSONArray();
			game.cardsController.numCardToOrder = 0;

			// These three actors are optional, so each is checked for null before it is hidden.
			if (gameStage.getRoot().findActor("password") != null) {
				gameStage.getRoot().findActor("password").setVisible(false);
			}
			if (gameStage.getRoot().findActor("gameCh") != null) {
				gameStage.getRoot().findActor("gameCh").setVisible(false);
			}
			if (gameStage.getRoot().findActor("invite") != null) {
				gameStage.getRoot().findActor("invite").setVisible(false);
			}
			gameStage.getRoot().findActor("cancelButton").setTouchable(Touchable.enabled);
			gameStage.getRoot().findActor("helpButton").setTouchable(Touchable.enabled);
			gameStage.getRoot().findActor("discardButton").setTouchable(Touchable.enabled);
			// The game id and the local seat position go into settings, and flush writes them out
			// at once.
			game.appController.settings.putLong("currentGame", game.gameController.gameId);
			game.appController.settings.putInteger("currentPosition", game.gameController.players[0].playerPosition);
			game.appController.settings.flush();
		}

	};

	/**
	 * Moves the local player to the seat given by "id". Avatars of visible seats 1 to 5 are stored
	 * by player index first, because update_places changes which seat each index maps to.
	 */
	JsonCommandListener onPlayerPosListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject messageObject) {
			int pos = game.gameController.players[0].playerPosition;
			game.gameController.players[0].playerPosition = messageObject.optInt("id");
			for (int i = 1; i < 6; i++) {
				if (gameStage.getRoot().findActor("playerAvatar" + i).isVisible()) {
					game.gameController.avatars.put(game.gameController.return_index_by_place(i),
							((Image) gameStage.getRoot().findActor("playerAvatar" + i)).getDrawable());
				}
			}

			// Completes a swap: if the partner recorded in playerSwapPos now holds the local
			// player's new position, it takes the old one. Example: local at 2, partner at 4,
			// message id 4 gives local 4 and partner 2.
			if (game.gameController.players[game.gameController.playerSwapPos].playerPosition == game.gameController.players[0].playerPosition)
				game.gameController.players[game.gameController.playerSwapPos].playerPosition = pos;
			game.gameController.update_places();
			update_labels_positions();
			move_players();
		}

	};

	/**
	 * Asks the user whether to accept another player's seat swap. On "yes" the requester's index
	 * is kept in playerSwapPos for onPlayerPosListener and "player_swap" is sent with the id; "no"
	 * sends nothing.
	 */
	JsonCommandListener onPlayerSwapRequestListener = new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject messageObject) {
			final int id = messageObject.optInt("id");
			final String name = messageObject.optString("name");
			game.appController.nativeUIelems.show_confirm_dialog(new ConfirmInterface() {

				@Override
				public void yes() {
					JSONObject params = new JSONObject();
					try {
						game.gameController.playerSwapPos = game.gameController.return_player_index(id);
						params.put("id", id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					game.mConnector.sendCommand("player_swap", params);
				}

				@Override
				public void no() {
				}
			}, game.languageManager.getString("Player ") + name
					+ game.languageManager.getString(" want to swap"), game.languageManager.getString("Yes"),
					game.languageManager.getString("No"));

		}

	};
	
	/**
	 * Passes user info straight to the menu screen's listener, so both screens handle it the same
	 * way.
	 */
	JsonCommandListener onUserInfoListener=new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject messageObject) {
			game.menuScreen.onUserInfoListener.onCommand(command, messageObject);
		}
	};
	
	
	/**
	 * Appends dealt cards to cardsToHanding without resetting its count, so repeated messages pile
	 * up until game start clears the queue.
	 */
	JsonCommandListener onHandListener=new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject messageObject) {
			JSONArray cardsArray=messageObject.optJSONArray("cards");
			// While an animation is pending, every card is queued as is, duplicates included.
			if (delayAnim > 0) {
				for (int i = 0; i < cardsArray.length(); i++) {
					String card=cardsArray.opt(i).toString();
					game.cardsController.cardsToHanding[game.cardsController.numCardsToHanding++]= card;
				}
				return;
			}
			for (int i = 0; i < cardsArray.length(); i++) {
				String card=cardsArray.opt(i).toString();
				// Without a delay, a card is queued only if it is not already in hand and its
				// status is 0; cards laid on the table get status 2 in onTurnListener.
				if (!game.cardsController.contain_card_in_hand(card) && game.cardsController.cardsProperties[game.cardsController.find_card_index(card)].status == 0) {
					game.cardsController.cardsToHanding[game.cardsController.numCardsToHanding++]= card;
				}
			}
		}
	};
	
	/**
	 * Stores the deal order; its length also sets the delay before the trump card is shown in
	 * onTurnListener.
	 */
	JsonCommandListener onOrderListener=new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject messageObject) {
			game.cardsController.orderArray = messageObject.optJSONArray("ids");
			game.cardsController.numCardToOrder = game.cardsController.orderArray.length();
		}
	};
	
	/**
	 * Count of "disc" images made so far; it names them disc0, disc1 and so on.
	 */
	public int disc=0;
	JsonCommandListener onTurnListener=new JsonCommandListener() {

		@Override
		public void onCommand(String command, JSONObject messageObject) {
			int curDeckSize=messageObject.optInt("deck");
			game.cardsController.numCardInDeck = curDeckSize;
			trump=messageObject.optString("trump");
			// The trump card is set only once, while trumpCard is still empty.
			if (game.cardsController.trumpCard.equals("")) {
				game.cardsController.trumpCard = trump;
				int index = game.cardsController.find_card_index(trump);
				// A trump that is a known card turns face up and gives its first character as the
				// suit order; otherwise the whole string is the suit order.
				if (index != -1) {
					game.cardsController.cardsProperties[index].isBackShow = false;
					// This local r shadows the Random field only inside this block and is the
					// angle the delayed action uses.
					float r = -90;
					game.cardsController.cardsProperties[index].r += r;
					((Image) gameStage.getRoot().findActor(trump)).setDrawable(game.cardsController.cards.get(trump));
					// Show the trump card turned across the deck once the deal animation is over
					gameStage.getRoot().findActor("gr_" + trump).addAction(Actions.sequence(Actions.delay(delayAnim + animTime
							* (game.cardsController.numCardToOrder / game.gameController.playersNum)), new Action() {

								// Runs once after the delay, whose card count uses integer
								// division: 13 order ids and 2 players give 6, so the wait is
								// delayAnim plus 1.8 seconds. Returning true ends the action after
								// one step.
								@Override
								public boolean act(float delta) {
									((Image) gameStage.getRoot().findActor(trump)).setDrawable(game.cardsController.cards
											.get(trump));
									// The trump is turned 90 degrees against the deck and placed
									// 0.4 of its height to the left, 0.8 of its height up, then
									// nudged by fractions of the card width; z-index 1 keeps it
									// under the deck's other cards.
									gameStage.getRoot().findActor("gr_" + trump).setRotation(gameStage.getRoot().findActor("deckImage").getRotation() + r);
									game.cardsController.cardsProperties[index].x = -0.4f * gameStage.getRoot()
											.findActor("gr_" + trump).getHeight();
									game.cardsController.cardsProperties[index].y = gameStage.getRoot().findActor("gr_" + trump).getY()
											+ gameStage.getRoot().findActor("gr_" + trump).getHeight() * 0.8f;
									gameStage.getRoot()
											.findActor("gr_" + trump)
											.setPosition(
													game.cardsController.cardsProperties[index].x + 0.109375f
															* gameStage.getRoot().findActor(trump).getWidth(),
													game.cardsController.cardsProperties[index].y - 0.15476191f
															* gameStage.getRoot().findActor(trump).getWidth());
									gameStage.getRoot().findActor("gr_" + trump).setZIndex(1);
									gameStage.getRoot().findActor("gr_" + trump).setVisible(true);
									return true;
								}
							}));
					game.cardsController.set_suit_order(trump.substring(0, 1));
				} else {
					game.cardsController.set_suit_order(trump);
				}
			}
			// At -1 both the reset and the hand-out are skipped.
			if (delayAnim != -1) {
				if (delayAnim > 0)
					reset_game_stage(0.01f);
				else
					card_handing();
			}
			set_trump_image(trump);

			// In "table", keys are attacking cards and values are the cards covering them, or
			// "null" or empty when a card is not yet covered.
			if (messageObject.has("table")) {
				JSONObject table = messageObject.optJSONObject("table");
				JSONArray names = table.names();
				for (int i = 0; i < names.length(); i++) {
					String card1 = names.optString(i);
					String card2 = table.optString(card1);
					Image im1 = (Image) gameStage.getRoot().findActor(card1);
					Group im1gr = (Group) (gameStage.getRoot().findActor("gr_" + card1));
					im1gr.clearActions();
					im1.setDrawable(game.cardsController.cards.get(card1));
					game.cardsController.cardsProperties[game.cardsController.find_card_index(card1)].status = 2;
					// Passing true and -1 opens a new field slot, so the card's slot is always the
					// last one, numSlotOnField - 1.
					game.cardsController.move_card_to_field(card1, true, -1);
					// nextInt(51)/10 gives 0.0 to 5.0, so an attacking card is offset left 2 to 7,
					// up 2 to 7 and turned 2 to 7 degrees; covering cards use the mirrored signs.
					float dx = -2 - r.nextInt(51) / (10f);
					float dy = 2 + r.nextInt(51) / (10f);
					float dr = 2 + r.nextInt(51) / (10f);
					im1gr.setVisible(true);
					im1gr.addAction(Actions.parallel(Actions.rotateTo(dr), Actions.moveTo(
							game.cardsController.slotsOnField[game.cardsController.numSlotOnField - 1].xCard + dx,
							game.cardsController.slotsOnField[game.cardsController.numSlotOnField - 1].yCard + dy), Actions
							.scaleTo(
									game.cardsController.cardWidth * game.cardsController.cardTableScale
											/ gameStage.getRoot().findActor(card1).getWidth(),
									game.cardsController.cardHeight * game.cardsController.cardTableScale
											/ gameStage.getRoot().findActor(card1).getHeight())));
					// The offsets are stored on the slot so the loop below can put the card back
					// at the slot position plus the same jitter.
					game.cardsController.slotsOnField[game.cardsController.numSlotOnField - 1].dx = dx;
					game.cardsController.slotsOnField[game.cardsController.numSlotOnField - 1].dy = dy;
					// Every earlier slot's attacking and covering cards are moved to their slot's
					// current xCard and yCard plus the stored offsets.
					for (int j = 0; j < game.cardsController.numSlotOnField - 1; j++) {
						if (!game.cardsController.slotsOnField[j].cardOnSlot.equals(""))
							gameStage.getRoot()
									.findActor("gr_" + game.cardsController.slotsOnField[j].cardOnSlot)
									.addAction(
											Actions.moveTo(game.cardsController.slotsOnField[j].xCard
													+ game.cardsController.slotsOnField[j].dx,
													game.cardsController.slotsOnField[j].yCard
															+ game.cardsController.slotsOnField[j].dy));
						if (!game.cardsController.slotsOnField[j].bitCardOnSlot.equals(""))
							gameStage.getRoot()
									.findActor("gr_" + game.cardsController.slotsOnField[j].bitCardOnSlot)
									.addAction(
											Actions.moveTo(game.cardsController.slotsOnField[j].xCard
													+ game.cardsController.slotsOnField[j].dxb,
													game.cardsController.slotsOnField[j].yCard
															+ game.cardsController.slotsOnField[j].dyb));
					}

					// A covering card is drawn only when the value is neither empty nor the string
					// "null".
					if (!(card2.equals("null")) && !(card2.equals("")) && (table.optString(card1) != null)) {
						Image im2 = (Image) gameStage.getRoot().findActor(card2);
						Group im2gr = (Group) (gameStage.getRoot().findActor("gr_" + card2));
						im2gr.clearActions();
						im2.setDrawable(game.cardsController.cards.get(card2));
						// The covering card goes into the slot of the card it beats, found by
						// find_slot.
						int pos = game.cardsController.find_slot(card1);
						game.cardsController.cardsProperties[game.cardsController.find_card_index(card2)].status = 2;
						// Z-index 1000 draws the covering card over the card it beats.
						im2gr.setZIndex(1000);
						game.cardsController.move_card_to_field(card2, false, pos);
						dx = 2 + r.nextInt(51) / (10f);
						dy = -2 - r.nextInt(51) / (10f);
						dr = -2 - r.nextInt(51) / (10f);
						im2gr.setVisible(true);
						im2gr.addAction(Actions.parallel(Actions.rotateTo(dr), Actions
								.moveTo(game.cardsController.slotsOnField[pos].xCard + dx,
										game.cardsController.slotsOnField[pos].yCard + dy),
								Actions.scaleTo(
										game.cardsController.cardWidth * game.cardsController.cardTableScale
												/ gameStage.getRoot().findActor(card2).getWidth(),
										game.cardsController.cardHeight * game.cardsController.cardTableScale
												/ gameStage.getRoot().findActor(card2).getHeight())));
						game.cardsController.slotsOnField[game.cardsController.numSlotOnField - 1].dxb = dx;
						game.cardsController.slotsOnField[game.cardsController.numSlotOnField - 1].dyb = dy;
					}
				}
				// Open discard and smile panels are raised again so the newly placed cards do not
				// cover them.
				if (isDiscardShow)
					gameStage.getRoot().findActor("Discard").setZIndex(1000);
				;
				if (isSmilesShow)
					gameStage.getRoot().findActor("smilesGroup").setZIndex(1000);
				;
			}

			// Cards discarded before this client saw them are shown by "disc" images, which
			// count as shown besides the discardSize cards held in the discard array.
			int shownDiscard = game.cardsController.discardSize;
			// Disc images that are still on the stage are added to the shown count.
			for (int i = 0; i < disc; i++)
				if (gameStage.getRoot().findActor("disc" + i) != null) shownDiscard++;
			// Adds face-down images until the shown count matches the server's discard count; a
			// count of 0 adds none. Example: discard 10, discardSize 4 and 2 disc images give 6
			// shown, so 4 images are added.
			if (messageObject.has("discard")
					&& (messageObject.optInt("discard") != shownDiscard)
					&& (messageObject.optInt("discard") != 0)) {

				for (int i = 0; i < Math.abs(messageObject.optInt("discard") - shownDiscard); i++) {
					// Each image reuses the deck's back drawable and takes the next unique disc
					// name.
					Image im = new Image(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());
					im.setName("disc" + disc);
					disc++;
					// Rotation is -5 to 9 degrees and x jitter 0 to 29. The y jitter is drawn
					// within the area between the hand and the player slots, minus one card
					// height, so that area must be taller than a card or nextInt rejects the
					// bound.
					float dr = -5 + r.nextInt(15);
					float dx = r.nextInt(30);
					float h = game.appController.appHeight - handHeight - playersSlotsHeight;
					float dy = r.nextInt((int) (h - game.cardsController.cardHeight));
					// Cards pile near the right edge, starting from the bottom of the middle area,
					// and are scaled to table card size.
					im.addAction(Actions.parallel(
							Actions.rotateTo(dr),
							Actions.moveTo(game.appController.appWidth - 30 + dx, 0.5f
									* (game.appController.appHeight - h) + dy),
							Actions.scaleTo(game.cardsController.cardWidth * game.cardsController.cardTableScale
									/ im.getWidth(), game.cardsController.cardHeight
									* game.cardsController.cardTableScale / im.getHeight())));
					gameStage.addActor(im);
				}
			}

			for (int i = 0; i < 52; i++) {
			}
		}

	};
}
