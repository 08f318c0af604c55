/*
 * Handles a game-status message from the server and updates a libGDX scene2d stage to match it.
 * First it resets the round's UI, then it deals cards: the local player's cards come from the
 * pending cardsToHanding buffer and fan into the hand, and each opponent gets face-down copies of
 * the deck image in their slot. Next it builds a money or fool-hat badge for each winner and
 * pushes timeOfEnd further out for each badge. Last it shows a disconnect marker for each player
 * who left and has no badge. The handler shares delayAnim, winnersNum, timeOfEnd and currentPoints
 * with the screen, and it changes the cardsController and gameController state in place.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.TimeUtils;
import com.pelmelin.DurakGame;
import com.pelmelin.net.JsonCommandListener;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that owns the game stage and the listener that turns each status message into card, badge
 * and marker actors.
 */
public class GameScreen implements Screen {
	
	DurakGame game;
	/**
	 * Picks one of three deal sounds: nextInt(3)+1 gives a key from 1 to 3.
	 */
	public Random r;
	public Stage gameStage;
	
	/**
	 * animTime sets the end delay, where 8 × 0.3 s × 1000 gives 2400 ms per winner;
	 * animTimeCardHanding is the length of each deal tween, 0.15 s.
	 */
	float animTime = 0.3f, animTimeCardHanding = 0.15f;
	Label pointsLabel;
	/**
	 * Millisecond timestamp for the end of the game. The first winner sets it from the clock and
	 * each later winner adds to it.
	 */
	long timeOfEnd = 0;
	/**
	 * Counts the winner badges created; only a count of 1 restarts timeOfEnd from the current
	 * time.
	 */
	int winnersNum = 0; 
    /**
     * Chooses the surrender version of the fool hat for a losing player.
     */
    boolean isSurrender = false;
    /**
     * Running total of the local player's wins and losses, shown in pointsLabel.
     */
    long currentPoints = 0;
    public float delayAnim = 0f;
    
         // Game status update: deals the cards, shows the winners and marks disconnected players.
         JsonCommandListener onGameStatusListener = new JsonCommandListener() {

 			 @Override
 			 public void onCommand(String cmd, JSONObject obj) {
 				delayAnim = 0f; 
 				delete_switch_card();
 				// State 3 is set as soon as any status message arrives; it becomes 4 further down
 				// if the local player appears in "win".
 				game.gameController.gameState = 3;
 				hide_labels();
 				// findActor returns null when no actor has that name, so these optional images are
 				// null-checked, while the three buttons below are used without a check.
 				if (gameStage.getRoot().findActor("nbImage") != null){
 				     gameStage.getRoot().findActor("nbImage").setVisible(true);
 				}
 				if (gameStage.getRoot().findActor("swImage") != null){
				     gameStage.getRoot().findActor("swImage").setVisible(true);
 				}
 				if (gameStage.getRoot().findActor("chImage") != null){
				     gameStage.getRoot().findActor("chImage").setVisible(true);
 				}
				if (gameStage.getRoot().findActor("password") != null){
					 gameStage.getRoot().findActor("password").setVisible(false);
			    }
				if (gameStage.getRoot().findActor("gameCh") != null){
					 gameStage.getRoot().findActor("gameCh").setVisible(false);
			    }
				if (gameStage.getRoot().findActor("invite") != null){
					 gameStage.getRoot().findActor("invite").setVisible(false);
			    }
				gameStage.getRoot().findActor("cancelButton").setTouchable(Touchable.enabled);
				gameStage.getRoot().findActor("helpButton").setTouchable(Touchable.enabled);
				gameStage.getRoot().findActor("discardButton").setTouchable(Touchable.enabled);
				// The count text is updated only while more than one card is left; for 0 or 1 the
				// label keeps its old text.
				if (game.cardsController.numCardInDeck > 1){
				    ((Label)gameStage.getRoot().findActor("deckSizeLabel")).setText(""+game.cardsController.numCardInDeck);
				}

				// Maps each seat number, as a string key "0", "1" and so on, to the number of
				// cards dealt to it; the loop reads keys 0 up to length-1.
				JSONObject cards = obj.optJSONObject("cards");
				for (int i = 0; i< cards.length(); i++){
					int numCards = cards.optInt(""+i);
					// players[0] is the local player. Its seat gets real face-up cards, and every
					// other seat gets face-down copies.
					if (i == game.gameController.players[0].playerPosition){
						int k =0;
						 for (int j = 0; j < numCards;j++){
 							   // Cards come from cardsToHanding in order, and k tracks the next
 							   // one to take.
 							   String cardN = game.cardsController.cardsToHanding[k];
 							   // The hand position returned here sets the card's scale below.
 							   int handPosition = game.cardsController.insert_card_to_hand(cardN);
 							   k++;
							   int cardIndex = game.cardsController.find_card_index(cardN);
    		    		       float cardX = game.cardsController.cardsProperties[cardIndex].x;
 							   float cardY = game.cardsController.cardsProperties[cardIndex].y;
 						       game.cardsController.cardsProperties[cardIndex].status = 1;
	    		    		   game.cardsController.cardsProperties[cardIndex].h = game.cardsController.cardHeight;
	    		    		   game.cardsController.cardsProperties[cardIndex].w = game.cardsController.cardWidth;
	    		    		   float angle = game.cardsController.cardsProperties[cardIndex].r;
    		     			   Image f_cardImage = (Image) gameStage.getRoot().findActor(cardN);
    		     			   Group cardGroup = (Group) gameStage.getRoot().findActor("gr_"+cardN);
    		     			   // Cancels any tween still running on this card so the deal
    		     			   // animation starts from a clean state.
    		     			   cardGroup.clearActions();
    		     			   f_cardImage.setDrawable(game.cardsController.cards.get(cardN));
     		     			   cardGroup.setVisible(true);
     		     			   // The deck goes to z 100, then the hand cards get z 10, 11, … in
     		     			   // hand order, so later cards draw over earlier ones; myPanel then
     		     			   // takes the next free z.
     		     			   gameStage.getRoot().findActor("deckImage").setZIndex(100);
    		     			   int zInd = 10;
       	 	 		    	   for (int ii = 0; ii< game.cardsController.numCardsInHand; ii++) {
      	 	 		    	    	Actor group = gameStage.getRoot().findActor("gr_"+game.cardsController.cardsInHand[ii]);
      	 	 		    	    	group.setZIndex(zInd);
      	 	 		    	    	zInd++;
       	 	 		           }
    		     			   if (game.cardsController.numCardInDeck < 2){
      	      		    		     gameStage.getRoot().findActor("deckImage").setVisible(false);
      	 		    		   }
    		    		      
    		     			   // Scale grows linearly with hand position; with min 0.8, max 1.0
    		     			   // and 4 cards, position 2 gives 0.2/4×2+0.8 = 0.9.
    		     			   float sc = (game.cardsController.maxHandScale-game.cardsController.minHandScale)/game.cardsController.numCardsInHand * (handPosition)+game.cardsController.minHandScale; 
    		     			   // Move, rotate and scale run together, then a one-shot action plays
    		     			   // a random deal sound; returning true finishes that action after a
    		     			   // single frame.
    		     			   cardGroup.addAction(Actions.sequence(
   		       						Actions.parallel(
   		       								Actions.moveTo(cardX, cardY, animTimeCardHanding),
   		       								Actions.rotateTo(angle, animTimeCardHanding),
   		       								Actions.scaleTo(sc*game.cardsController.cardWidth/f_cardImage.getWidth(), sc*game.cardsController.cardHeight/f_cardImage.getHeight(), animTimeCardHanding)
   	       						                 ),
   	       						                 new Action() {          								
													@Override
													public boolean act(float delta) {
  												        if (game.soundsController.soundOn == true){
 												              game.soundsController.dealShortSounds.get(game.gameScreen.r.nextInt(3)+1).play();
 												         }
														return true;
												    }      								      
  							                     }));
    		     			    // Removes old handlers first so a re-dealt card doesn't keep
    		     			    // duplicate click or capture listeners.
    		     			    cardGroup.clearListeners();
    		     			    cardGroup.addListener(setClickListenerForCard(cardN, 0)); 
    		     				cardGroup.addCaptureListener(setInputListenerForCard(cardN));
    		     			    
    		     			    // re-layout every card already in hand
    		     			    for (int j1 = 0; j1< game.cardsController.numCardsInHand; j1++){
    		     			    	int cardIndexInHand_ = game.cardsController.find_card_index(game.cardsController.cardsInHand[j1]);
    		     			    	// Same scale formula as above, using each card's index in the
    		     			    	// hand so the whole hand is graded again after the insert.
    		     			    	float sc1 = (game.cardsController.maxHandScale-game.cardsController.minHandScale)/game.cardsController.numCardsInHand * (j1)+game.cardsController.minHandScale; 
    		     			    	gameStage.getRoot().findActor("gr_"+game.cardsController.cardsInHand[j1]).addAction( 
    		     			    			Actions.sequence(
    		     			    					Actions.scaleTo(sc1*game.cardsController.cardWidth/f_cardImage.getWidth(), sc1*game.cardsController.cardHeight/f_cardImage.getHeight(), animTimeCardHanding),
    		     			    					Actions.rotateTo(game.cardsController.cardsProperties[cardIndexInHand_].r),
    		     			    					Actions.moveTo(game.cardsController.cardsProperties[cardIndexInHand_].x, game.cardsController.cardsProperties[cardIndexInHand_].y, animTimeCardHanding)));
    		     			    }

		     			   gameStage.getRoot().findActor("myPanel").setZIndex(zInd);
		    		   }
						// Empties the pending buffer once the local player's cards are dealt, so
						// they are not dealt again by the next message.
						for (int i1 = 0; i1 < game.cardsController.numCardsToHanding; i1++){
							game.cardsController.cardsToHanding[i1] = "";
						}
						game.cardsController.numCardsToHanding = 0;
			  }else{
				  for (int k = 0; k < numCards; k++){
                     // pos indexes the players array and place selects that player's slot group on
                     // screen.
                     int pos = game.gameController.return_player_index(i);
                     int place = game.gameController.players[pos].place;
                     // The face-down card reuses the deck image's drawable and starts at the
                     // deck's position, size and rotation.
                     Image otherCard = new Image((((Image)gameStage.getRoot().findActor("deckImage"))).getDrawable());
                     otherCard.setSize(gameStage.getRoot().findActor("deckImage").getWidth(), gameStage.getRoot().findActor("deckImage").getHeight());
                     otherCard.setPosition(gameStage.getRoot().findActor("deckGroup").getX()+gameStage.getRoot().findActor("deckImage").getX()-otherCard.getWidth()/2.0f, gameStage.getRoot().findActor("deckGroup").getY()+gameStage.getRoot().findActor("deckImage").getY()-otherCard.getHeight());
                     otherCard.setRotation(gameStage.getRoot().findActor("deckImage").getRotation());
                     gameStage.addActor(otherCard);
                     // The name joins the player index with the card count before the increment;
                     // for player 2 holding 3 cards it is "23". The fan loop below finds cards by
                     // these same names.
                     otherCard.setName(""+pos+(game.gameController.players[pos].numCardsInHand++));
                     Group g = (Group) gameStage.getRoot().findActor("playerSlotGroup"+ place);
                     // Scales the card so its width is 60% of the slot width.
                     float sc = 0.6f*g.getWidth()/otherCard.getWidth();
                     float w = otherCard.getWidth();
                     float h = otherCard.getHeight();
                     // Bottom-centre origin, so rotating the cards fans them around their base.
                     otherCard.setOrigin(otherCard.getWidth() / 2, otherCard.getHeight());
                     // These actions have no duration, so the card jumps straight to the slot
                     // before the sound plays.
                     otherCard.addAction(Actions.sequence(
                    		 Actions.parallel(
                    				 Actions.scaleTo(sc, sc),
 	 		    		    		 Actions.rotateTo(0),
 	 		    		    		 Actions.moveTo( g.getX()+g.getWidth()/2.0f-w*0.5f, g.getY()-h*0.4f
                       		)), new Action() {
							
							@Override
							public boolean act(float delta) {
								if (game.soundsController.soundOn == true){
								   game.soundsController.dealShortSounds.get(r.nextInt(3)+1).play();
								}
								return true;
							}
                       }
                     ));
                     otherCard.setZIndex(1);
                     // fan out the opponent's cards
                     float angle = 10f;
                     // Centres the fan on zero degrees: 3 cards give -10, then -10, 0 and 10
                     // degrees.
                     int startAngle = -5*(game.gameController.players[pos].numCardsInHand-1);
                     for (int j = 0; j < game.gameController.players[pos].numCardsInHand; j++){
                    	 gameStage.getRoot().findActor(""+pos+""+j).addAction(Actions.sequence(
                        		 Actions.rotateTo(startAngle+j*angle, 0.5f*animTimeCardHanding)
                        		 )); 
                     }
                     // With no cards left, the trump card and the deck are hidden. With one card
                     // left, only the deck image and the count label are hidden.
                     if (game.cardsController.numCardInDeck == 0){
                    	if (gameStage.getRoot().findActor(game.cardsController.trumpCard) != null){ 
                         gameStage.getRoot().findActor(game.cardsController.trumpCard).setVisible(false);
                    	}
                        if (gameStage.getRoot().findActor("deckImage") != null){ 
                         gameStage.getRoot().findActor("deckImage").setVisible(false);
                        }
                    }else if (game.cardsController.numCardInDeck < 2){
                    	if (gameStage.getRoot().findActor("deckImage") != null){ 
                    		gameStage.getRoot().findActor("deckImage").setVisible(false);
                    	} 
                    	gameStage.getRoot().findActor("deckSizeLabel").setVisible(false);
                    } 
				  }
			  }
		  }
				
				
				// isNull is true both when "win" is missing and when it is JSON null.
				if (!obj.isNull("win")){
					 JSONObject winObj = obj.optJSONObject("win");
					for (int i = 0; i < game.gameController.playersNum; i++){
						// Keys are seat numbers as strings and the values are signed amounts won.
						if (winObj.has(i+"")){
							 Group win = new Group();
							 // Height-to-width ratio of the badge, so its height is 0.8 × appWidth
							 // × k.
							 float k = 0.9669811f;
							// The badge is first laid out full size in the centre of the screen;
							// its actions then shrink it over the avatar.
							win.setSize( 0.8f*game.appController.appWidth, 0.8f*game.appController.appWidth*k );
							win.setPosition(0.5f*game.appController.appWidth-0.5f*win.getWidth(), 0.5f*game.appController.appHeight-0.5f*win.getHeight());
				    	    
	 				    	Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.BLACK);
	 				    	Label valueLabel = new Label(game.appController.propertyController.format_bet(winObj.optInt(i+"")), ls);
				    	    valueLabel.setTouchable(Touchable.disabled);      
				    	    valueLabel.setFontScale(0.4f);
				    	    valueLabel.setHeight(0.06f*game.appController.appHeight);
	 				    	
				    	   Group vlGroup = new Group();
				    	   vlGroup.setSize(valueLabel.getMinWidth(), valueLabel.getHeight());
					     vlGroup.addActor(valueLabel);
					     int index = game.gameController.return_player_index(i);
					    
					     // Factors that shrink the badge to twice the avatar's width and height.
					     float scX = 2.0f*gameStage.getRoot().findActor("playerAvatar"+index).getWidth()/win.getWidth();
					     float scY = 2.0f*gameStage.getRoot().findActor("playerAvatar"+index).getHeight()/win.getHeight();
					     // Anchor point at the horizontal centre of the slot's top edge.
					     float x = gameStage.getRoot().findActor("playerSlotGroup" + index).getX() + gameStage.getRoot().findActor("playerSlotGroup" + index).getWidth()/2.0f;
					     float y =  gameStage.getRoot().findActor("playerSlotGroup" + index).getY() + gameStage.getRoot().findActor("playerSlotGroup" + index).getHeight();
					     // A negative amount for this winner selects the fool hat; otherwise the dollar image is
					     // shown and the amount gets a "+" prefix.
					     if (winObj.optInt(i+"") < 0){
					    	 Image hatImage;
					    	 if (isSurrender){
					    		 hatImage = new Image(game.appController.appTextureAtlas.findRegion("hat_fool_surrender"));
					    	 }else{
					    		 hatImage = new Image(game.appController.appTextureAtlas.findRegion("hat_fool"));
					    	 }
					    	 // Sizes are fractions of a 636-unit badge width: 574 by 358 for the
					    	 // hat, and 378 by 252 for the dollar image.
					    	 hatImage.setSize(win.getWidth()*574f/636f,win.getWidth()*358f/636f);
					    	 hatImage.setPosition(win.getWidth()/2.0f-hatImage.getWidth()/2.0f, win.getHeight()/2.0f-hatImage.getHeight()/2.0f);
					    	 win.addActor(hatImage);
					    	 float w = hatImage.getWidth();
					    	 float h = hatImage.getHeight();
					    	 vlGroup.setPosition(hatImage.getX()+hatImage.getWidth()/2-valueLabel.getMinWidth()/2,hatImage.getY()+hatImage.getHeight()/2-valueLabel.getHeight());
					    	 vlGroup.setRotation(15f);
					    	 win.addActor(vlGroup);
					     }else{
						     Image winImage = new Image(game.appController.appTextureAtlas.findRegion("dollar_above_the_avatar"));
	 				    	 winImage.setSize(win.getWidth()*378f/636f,win.getWidth()*252f/636f);
	 				    	 winImage.setPosition(win.getWidth()/2.0f-winImage.getWidth()/2.0f, win.getHeight()/2.0f-winImage.getHeight()/2.0f);
							 winImage.setName("winIm");
					    	 win.addActor(winImage);
					    	 float w = winImage.getWidth();
					    	 float h = winImage.getHeight();
					    	 vlGroup.setPosition(winImage.getX()+winImage.getWidth()/2-valueLabel.getMinWidth()*0.7f ,winImage.getY()+winImage.getHeight()/2-valueLabel.getHeight()*0.4f);
					    	 // A positive amount is shown with a leading "+".
					    	 valueLabel.setText("+"+valueLabel.getText());
					    	 win.addActor(vlGroup);
					    	
					     }
					     // Shows the badge, centres its origin, then scales and moves it in 0.01 s
					     // to sit above the player's slot.
					     win.addAction(Actions.sequence(
		                			new Action() {          								
										@Override
										public boolean act(float delta) {
											win.setVisible(true);
											return true;
									    }
		                       		},
	                       		 new Action() {          								
									@Override
									public boolean act(float delta) {
										win.setOrigin(win.getWidth() * 0.5f, win.getHeight() * 0.5f);
										return true;
								    }
								 }, 
	                       		 Actions.scaleTo(scX, scY, 0.01f),
	                       		 Actions.moveTo( x-win.getWidth()*0.5f,y-win.getHeight()*0.54f, 0.01f)
	                       		 ));
					     // The badge name uses the winner slot, which the disconnect check relies
					     // on.
					     win.setName("winner"+String.valueOf(i));
					     winnersNum++;
					     // Starts hidden; the first action in its sequence makes it visible once
					     // the stage runs it.
					     win.setVisible(false);
					     win.setTouchable(Touchable.disabled);
					     // Adds the badge to the stage on the next pass of the render loop instead
					     // of during this callback.
					     Gdx.app.postRunnable(new Runnable() {			
							@Override
							public void run() {
								gameStage.addActor(win);
							}
						});
					     if (winnersNum == 1){
					       // With animTime 0.3 this is 2400 ms from now; two winners in a row give
					       // an end time 4800 ms from now.
					       timeOfEnd = TimeUtils.millis()+(long)(8f*animTime*1000f);
					     }else{
					       timeOfEnd = timeOfEnd+(long)(8f*animTime*1000f);
					     }
					     // For the local player, state 4 is set and the amount is added to the
					     // total; a negative amount lowers it.
					     if (i == game.gameController.players[0].playerPosition){
					    	 game.gameController.gameState = 4;
					         currentPoints += winObj.optInt(i+"");
					         pointsLabel.setText(game.appController.propertyController.format_bet(currentPoints));
					     }
						}
				  }
				}
						
						
		     // Array of the seat ids that are disconnected.
		     JSONArray poff = obj.optJSONArray("off");
		     for (int i = 0; i < poff.length(); i++){
		    	// A marker is created only the first time an id appears; later messages only check
		    	// whether it should be shown.
		    	if (gameStage.getRoot().findActor("disconnect"+poff.opt(i)) == null ){
					  Image dImage = new Image(game.appController.appTextureAtlas.findRegion("disconnect"));
					  int id = poff.optInt(i);
					  int pi = game.gameController.return_player_index(id);
					  float wAvatar = gameStage.getRoot().findActor("playerAvatar" + pi).getWidth();
					  
					  // The marker lines up with the avatar, shifted right by about 3% of the
					  // avatar's width, and sits at the bottom of the slot.
					  float x = gameStage.getRoot().findActor("playerSlotGroup" + pi).getX() + gameStage.getRoot().findActor("playerAvatar" + pi).getX()+ 0.030303031f*wAvatar;
					  float y = gameStage.getRoot().findActor("playerSlotGroup" + pi).getY();
					  
					  // Sets the marker's width to the avatar's width and keeps the image's aspect
					  // ratio.
					  dImage.setSize(wAvatar, dImage.getHeight()*wAvatar/dImage.getWidth());
					  dImage.setPosition( x, y);
					  dImage.setName("disconnect"+id);
					  gameStage.addActor(dImage);
					  dImage.setVisible(false);
					  // The disconnect marker is shown only while no "winner"+id actor is on the
					  // stage.
					  // A winner listed in this message counts too, as its badge is added later.
					  if (gameStage.getRoot().findActor("winner"+String.valueOf(id)) == null
							  && (obj.optJSONObject("win") == null || !obj.optJSONObject("win").has(""+id))){
						  gameStage.getRoot().findActor("disconnect"+id).setVisible(true);
					  }
		    	}else{
				     // Applies the same visibility rule to a marker created by an earlier message.
				     if (gameStage.getRoot().findActor("winner"+String.valueOf(poff.optInt(i))) == null
				    		 && (obj.optJSONObject("win") == null || !obj.optJSONObject("win").has(""+poff.optInt(i)))){
				    	 gameStage.getRoot().findActor("disconnect"+poff.optInt(i)).setVisible(true);
				     }
		    	}
		    }
 			}

 		};

}
