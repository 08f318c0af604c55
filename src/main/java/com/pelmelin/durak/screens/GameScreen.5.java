/*
 * Animates card moves on a libGDX Stage in response to JSON commands handled by two listeners.
 * onTListener moves a card from another player's hand onto the table. onRTListener brings a card
 * back into the local hand from the table, the discard or another player's hand. Both find actors
 * by name: a card's group is "gr_" plus the card code, its image is the card code itself, and an
 * opponent's hand cards are named by player index followed by position. Both update counts and
 * statuses in gameController and cardsController at once, then queue Stage actions that play the
 * motion.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelmelin.DurakGame;
import com.pelmelin.net.JsonCommandListener;
import java.util.HashMap;
import java.util.Random;
import org.json.JSONObject;

public class GameScreen implements Screen{
	
	DurakGame game;
	
	/**
	 * Supplies the random offsets, tilt and sound choice used when a card lands on the table;
	 * inside onRTListener a local float named r shadows it.
	 */
	public Random r;
	
	public Stage gameStage;
    
	/**
	 * Base duration in seconds for card flights; the fan re-rotation of an opponent's hand runs
	 * for half of animTimeCardHanding, 0.075 s.
	 */
	float animTime=0.3f;
	float animTimeCardHanding = 0.15f;
    /**
     * These flags decide whether the discard view and smiles group are lifted above the cards
     * after a move; isHighlight decides whether a returned card is first given its grey image.
     */
    boolean isDiscardShow = false;
    boolean isSmilesShow = false;
    boolean isHighlight = false;

	
	/**
	 * Handles another player (obj "id") playing card "c" onto the table.
	 */
	JsonCommandListener onTListener = new JsonCommandListener(){
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			delete_switch_card();
			int id = obj.optInt("id");
			// Takes that player's last hand actor, for example player 2 holding 5 cards gives the
			// name "24", so after the count drops the remaining names stay 0..n-1 without gaps.
			final Actor a = gameStage.getRoot().findActor(
					""+game.gameController.return_player_index(id)
					+ (game.gameController.players[game.gameController.return_player_index(id)].numCardsInHand-1) );
			game.gameController.players[game.gameController.return_player_index(id)].numCardsInHand--;
			String card = obj.optString("c");
			int cardIndex = game.cardsController.find_card_index(card);
			//Карта на поле
			game.cardsController.cardsProperties[cardIndex].status = 2;
			// The card's group inherits the hand actor's size, position and rotation, so the
			// flight appears to start from the opponent's hand.
			Group gr = (Group)gameStage.getRoot().findActor("gr_"+card);
			gr.setSize(a.getWidth(), a.getHeight());
			gr.setPosition(a.getX(), a.getY());
			gr.setRotation(a.getRotation());
			((Image)gameStage.getRoot().findActor(card)).setDrawable(game.cardsController.cards.get(card));
			gr.clearListeners();
			// Mode 1 click handling is for table cards; onRTListener installs mode 0 for hand
			// cards.
			gr.addListener(setClickListenerForCard(card, 1));
			gr.addCaptureListener(setInputListenerForCard(card));
			game.cardsController.move_card_to_field(card, true, -1);
			// nextInt(51)/10 gives 0.0 to 5.0, so dx runs from -2 to -7 and dy from 2 to 7 in
			// 480x640 units, scaled to the real screen. For example, a draw of 30 on a 960-wide
			// screen gives dx = (-2 - 3) * 2 = -10. The tilt dr runs from 2 to 7 degrees.
			float dx = (float)(-2 - r.nextInt(51)/10f)*(game.appController.appWidth/480f);  
			float dy = (float)(+2 + r.nextInt(51)/10f)*(game.appController.appHeight/640f);
			float dr = 2 + r.nextInt(51) / 10f;
			
			gr.setVisible(true);
			// setZIndex clamps an index past the child count to the top, so 500 and 1000 here mean
			// "above the other children".
			gr.setZIndex(500);
			if(isDiscardShow)
				gameStage.getRoot().findActor("Discard").setZIndex(1000);
			
			// The target is the slot at numSlotOnField-1, read after move_card_to_field. The scale
			// turns the image's own width and height into the table card size. The sound plays
			// only once the flight ends, picking key 1, 2 or 3 of throwBeatSounds.
			gr.addAction(Actions.sequence(Actions.parallel(
					Actions.rotateTo(dr, animTime),
					Actions.moveTo(
							game.cardsController.slotsOnField[game.cardsController.numSlotOnField-1].xCard+dx, 
							game.cardsController.slotsOnField[game.cardsController.numSlotOnField-1].yCard+dy, animTime), 
					Actions.scaleTo(game.cardsController.cardWidth*game.cardsController.cardTableScale / gameStage.getRoot().findActor(card).getWidth(), 
							game.cardsController.cardHeight*game.cardsController.cardTableScale / gameStage.getRoot().findActor(card).getHeight(), 
							animTime)
					), 
				new Action(){
					@Override
					public boolean act(float delta) {
						if(game.soundsController.soundOn)
							game.soundsController.throwBeatSounds.get(r.nextInt(3)+1).play();
						return true;
					}
					}));
			// The jitter is stored in the slot so later re-layouts, including the loops below and
			// in onRTListener, put the card back at the same offset.
			game.cardsController.slotsOnField[game.cardsController.numSlotOnField-1].dx = dx;
			game.cardsController.slotsOnField[game.cardsController.numSlotOnField-1].dy = dy;
			
			int playerInd = game.gameController.return_player_index(id);
			
			// Fans the remaining hand with a 10 degree step, narrowed so the total spread stays
			// within 80 degrees, and starts at -5*(n-1), clamped to -40. With 4 cards that gives
			// -15, -5, 5, 15. With 10 cards the step is 8 and the start is -40, giving -40 up to
			// 32. The delay lets the played card leave first.
			float step  = 10;
			if(game.gameController.players[playerInd].numCardsInHand*step > 80){
				step  = 80f / (float)game.gameController.players[playerInd].numCardsInHand;
			}
			int startAngle = -5*(game.gameController.players[playerInd].numCardsInHand-1);
			if(startAngle < -40) startAngle = -40;

			for(int i = 0; i < game.gameController.players[playerInd].numCardsInHand; i++){
				gameStage.getRoot().findActor(""+playerInd+i).addAction(Actions.sequence(Actions.delay(animTime),
						Actions.rotateTo(startAngle +i*step, 0.5f*animTimeCardHanding)));
			}
			
			// Earlier slots, but not the new one, are moved to their slot's current coordinates
			// plus their stored offsets. An empty string marks a side of a slot with no card.
			for(int i = 0; i < game.cardsController.numSlotOnField-1; i++){
				if(!game.cardsController.slotsOnField[i].cardOnSlot.equals(""))
					gameStage.getRoot().findActor("gr_"+game.cardsController.slotsOnField[i].cardOnSlot).addAction(
							Actions.moveTo(
									game.cardsController.slotsOnField[i].xCard + game.cardsController.slotsOnField[i].dx, 
									game.cardsController.slotsOnField[i].yCard + game.cardsController.slotsOnField[i].dy, 
									animTime)
							);
				if(!game.cardsController.slotsOnField[i].bitCardOnSlot.equals(""))
					gameStage.getRoot().findActor("gr_"+game.cardsController.slotsOnField[i].bitCardOnSlot).addAction(
							Actions.moveTo(
									game.cardsController.slotsOnField[i].xCard + game.cardsController.slotsOnField[i].dxb, 
									game.cardsController.slotsOnField[i].yCard + game.cardsController.slotsOnField[i].dyb, 
									animTime)
							);
			}
			// The hand actor can go at once because its geometry has already been copied onto the
			// card group.
			a.setVisible(false);
			a.remove();
			
			//Настраиваем several Z order
			if(isDiscardShow)
				gameStage.getRoot().findActor("Discard").setZIndex(1000);
			
			if(isSmilesShow)
				gameStage.getRoot().findActor("smilesGroup").setZIndex(1000);

			// The overlay is looked up by name and checked for null, so a stage without it is
			// skipped.
			if(gameStage.getRoot().findActor("overlayGroup")!=null && gameStage.getRoot().findActor("overlayGroup").isVisible())
				gameStage.getRoot().findActor("overlayGroup").setZIndex(1000);
		}};
		

	/**
	 * Returns card "c" to the local hand and does nothing if the hand already holds it; command
	 * "rs" also calls add_switch_card("s").
	 */
	JsonCommandListener onRTListener = new JsonCommandListener(){
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			final String card = obj.optString("c");
			
			if(!game.cardsController.contain_card_in_hand(card)){
				int curSlot = game.cardsController.find_slot(card);
				//Карта лежит на поле, удаляем со слота
				if(curSlot != -1)
					game.cardsController.remove_card_from_table(curSlot);
				
				//Вставляем в руку
				int pos = game.cardsController.insert_card_to_hand(card);
				final int index = game.cardsController.find_card_index(card);
				final float x = game.cardsController.cardsProperties[index].x; 
				final float y = game.cardsController.cardsProperties[index].y;
				game.cardsController.cardsProperties[index].h = game.cardsController.cardHeight;
				game.cardsController.cardsProperties[index].w = game.cardsController.cardWidth;
				final float r = game.cardsController.cardsProperties[index].r;
				
				int j = 0;
				//Карта из отбоя или из руки другого игрока (статус 40 + индекс игрока)
				if(game.cardsController.cardsProperties[index].status == 3){
					game.cardsController.discardSize--;
				}else if(game.cardsController.cardsProperties[index].status >= 40){
					final int plIndex = game.cardsController.cardsProperties[index].status - 40;
					//Удаление последней
					final Actor a = gameStage.getRoot().findActor(
							""+plIndex
							+ (game.gameController.players[plIndex].numCardsInHand-1) );
					game.gameController.players[plIndex].numCardsInHand--;
					
					float step  = 10;
					if(game.gameController.players[plIndex].numCardsInHand*step > 80){
						step  = 80f / (float)game.gameController.players[plIndex].numCardsInHand;
					}
					int startAngle = -5*(game.gameController.players[plIndex].numCardsInHand-1);
					if(startAngle < -40) startAngle = -40;
					
					
					for(j = 0; j < game.gameController.players[plIndex].numCardsInHand; j++){
						gameStage.getRoot().findActor(""+plIndex+j).addAction(Actions.sequence(Actions.delay(animTime),
								Actions.rotateTo(startAngle +j*step, 0.5f*animTimeCardHanding)));
					}
					
					a.addAction(Actions.sequence(Actions.delay(animTime), 
							new Action(){
								@Override
								public boolean act(float delta) {
									a.setVisible(false);
									a.remove();
									return true;
								}
							}
							));
				}
				
				final Image card2 = (Image) gameStage.getRoot().findActor(card);
				final Group gr = (Group)gameStage.getRoot().findActor("gr_"+card);
				
				//Затемняем неподсвеченную карту
				if(isHighlight){
					if(!isInclude(card, game.cardsController.highlightCards))
						card2.setDrawable(game.cardsController.cardsGrey.get(card));		
				}
				
				// Restacks the hand from z 10 in hand order. The returned card's place is only
				// recorded in zIndCard and applied when its flight ends, so it keeps its current z
				// while moving.
				j = 0;
				int zInd = 10;
				int zIndCard = gameStage.getRoot().findActor("gr_"+card).getZIndex();
				for(int i=0; i<game.cardsController.numCardsInHand; i++){
					if(card.equals(game.cardsController.cardsInHand[i])){
						zIndCard = zInd;
						zInd++;
						continue;
					}
					Actor a = gameStage.getRoot().findActor("gr_"+game.cardsController.cardsInHand[i]);
					a.setZIndex(zInd);
					zInd++;
				}
				
				// Scale grows linearly with hand position: minHandScale + (max - min) /
				// numCardsInHand * pos. For example, min 0.8, max 1.0, 5 cards and pos 2 give
				// 0.88.
				float sc = (game.cardsController.maxHandScale - game.cardsController.minHandScale)/game.cardsController.numCardsInHand * pos + game.cardsController.minHandScale;
				final int zi = zIndCard;
				
				//Удаляем экшены для хэндлинга карт
				gr.clearActions();
				
				// A zero origin makes scale and rotation pivot on the bottom-left corner, the same
				// point that moveTo places.
				gr.setOrigin(0, 0);

				
				// The flight first shows the face image, waits a moment, then moves, rotates and
				// scales together. Only at the end does it set the final z and mark the card as
				// status 1, in the local hand.
				gr.addAction(Actions.sequence(
						new Action(){
							@Override
							public boolean act(float delta) {
								card2.setDrawable(game.cardsController.cards.get(card));
								gr.setVisible(true);
								return true;
							}
						},
						Actions.delay(0.01f),
						Actions.parallel(
						Actions.moveTo(x,y, animTime), 
						Actions.rotateTo(r, animTime),
						Actions.scaleTo(game.cardsController.cardWidth*sc / card2.getWidth(), game.cardsController.cardHeight*sc / card2.getHeight(), animTime)), 
						new Action(){
							@Override
							public boolean act(float delta) {
								gameStage.getRoot().findActor("gr_"+card).setZIndex(zi);
								card2.setDrawable(game.cardsController.cards.get(card));
								gr.setVisible(true);
								//Карта в моей руке
								game.cardsController.cardsProperties[index].status = 1;
								return true;
							}
						}));
				
				gr.clearListeners();
				gr.addListener(setClickListenerForCard(card, 0));
				gr.addCaptureListener(setInputListenerForCard(card));
				
				// After 1.1 * animTime, just past the returned card's flight, each hand card
				// restacks the whole hand from z 10 with myPanel on top. It then moves to its own
				// stored scale, rotation and position, with the scale again taken relative to
				// card2's size.
				for(j = 0; j < game.cardsController.numCardsInHand; j++){
					int ind = game.cardsController.find_card_index(game.cardsController.cardsInHand[j]);
					float sc2 = (game.cardsController.maxHandScale - game.cardsController.minHandScale)/game.cardsController.numCardsInHand * j + game.cardsController.minHandScale;
					gameStage.getRoot().findActor("gr_"+game.cardsController.cardsInHand[j]).
					
							addAction(Actions.sequence(
									Actions.delay(1.1f*animTime),
										new Action(){
											@Override
											public boolean act(float delta) {
												int fzInd = 10;
												for(int j = 0; j < game.cardsController.numCardsInHand; j++){
													Actor a = gameStage.getRoot().findActor("gr_"+game.cardsController.cardsInHand[j]);
													a.setZIndex(fzInd);
													fzInd++;
												}
												gameStage.getRoot().findActor("myPanel").setZIndex(fzInd);
												return true;
											}
										},
								Actions.parallel(
										Actions.scaleTo(game.cardsController.cardWidth*sc2 / card2.getWidth(), 
												game.cardsController.cardHeight*sc2 / card2.getHeight(), animTime),
										Actions.rotateTo(game.cardsController.cardsProperties[ind].r, animTime),
										Actions.moveTo(game.cardsController.cardsProperties[ind].x, 
												game.cardsController.cardsProperties[ind].y, animTime))));
				}
				// Until the delayed restack runs, myPanel sits just above the hand cards' interim
				// z values.
				gameStage.getRoot().findActor("myPanel").setZIndex(zInd);

				// Unlike onTListener, every slot is re-laid out here, because the removed card may
				// have freed any slot.
				for(j = 0; j<game.cardsController.numSlotOnField; j++){
					if(!game.cardsController.slotsOnField[j].cardOnSlot.equals("")){
						gameStage.getRoot().findActor("gr_"+game.cardsController.slotsOnField[j].cardOnSlot).addAction(
								Actions.moveTo(
										game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dx, 
										game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dy, animTime));	
					}
					if(!game.cardsController.slotsOnField[j].bitCardOnSlot.equals("")){
						gameStage.getRoot().findActor("gr_"+game.cardsController.slotsOnField[j].bitCardOnSlot).addAction(
								Actions.moveTo(
										game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dxb, 
										game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dyb, animTime));
					}
								
				}
				if(cmd.equals("rs"))	
					add_switch_card("s");
				
				// show_error always runs when "e" is present. Code 5 also reports a "WRONG_CARD"
				// event through nativeUIelems, with the card and each hand card keyed "hand 0",
				// "hand 1" and so on.
				if(obj.has("e")){
					show_error(obj.optInt("e"));
					if(obj.optInt("e")==5)
					{
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("wrong card", card);
						for(int i = 0; i < game.cardsController.numCardsInHand; i++){
							params.put("hand " + i, game.cardsController.cardsInHand[i]);
						}
						game.appController.nativeUIelems.report_to_flurry("WRONG_CARD",params);
						
					}
					
					
				}
				
				
				//Настраиваем several Z order
				if(isDiscardShow)
					gameStage.getRoot().findActor("Discard").setZIndex(1000);
				
				if(isSmilesShow)
					gameStage.getRoot().findActor("smilesGroup").setZIndex(1000);
			}
		}
	};
	
	

}
