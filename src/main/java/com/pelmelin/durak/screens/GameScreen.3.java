/*
 * Applies a players' mode update sent as a JSON command, one mode per player slot, to the game
 * screen. For each slot the listener stores the new mode in the shared game.gameController.mode
 * array. It then maps the slot to a seat and, by seat-suffixed actor names, updates that seat's
 * red and green frame timers, their visibility and animation, and the pass, done or take speech
 * bubble. Once every mode is stored, the local player's mode picks the label and server command of
 * the single action button. Last, the switch card is removed and added again.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.pelmelin.DurakGame;
import com.pelmelin.Timer;
import com.pelmelin.net.JsonCommandListener;
import java.util.Random;
import org.json.JSONObject;

public class GameScreen implements Screen{

	//********** Controllers and Listeners *******/
	DurakGame game;
	/**
	 * Holds the listener most recently attached to the action button; it is replaced each time the
	 * button is rebuilt.
	 */
	ClickListener actionClickListener;

	//********** Widgets ********/
	public Stage gameStage;

	/**
	 * Base duration in seconds; the warning arrow's drop uses four times this, 1.2 seconds.
	 */
	float animTime=0.3f;

	/**
	 * Picks which take-bubble sound to play, so it has to be assigned before a mode 7 update
	 * arrives.
	 */
	public Random r;

	// Updates player timers, bubbles and the action button when the players' modes change
	JsonCommandListener onModeListener = new JsonCommandListener() {
		@Override
		public void onCommand(String cmd, JSONObject data) {

			// All modes are written in this loop before the switch below reads the local player's
			// mode.
			for(int i = 0; i< game.gameController.playersNum; i++){
				//find which player's mode changed
				boolean isTaking=false;
				int oldMode=game.gameController.mode[i];
				// Keys are the slot numbers as strings, "0", "1" and so on; org.json's optInt
				// returns 0 for a missing or non-numeric key, so such a slot is set to mode 0.
				game.gameController.mode[i]=data.optInt(String.valueOf(i));

				// i indexes the mode array, while ii is the seat used in actor names and the
				// players array.
				int ii = game.gameController.return_player_index(i);

                // Read before the bubbles may be hidden below, so a take bubble already showing is
                // re-shown without replaying its sound and pop-in.
                if(gameStage.getRoot().findActor("takeBubble"+ii).isVisible())
                    isTaking=true;

				/**** Timers ***/

				if(game.gameController.players[ii].redTimer==null)
					game.gameController.players[ii].redTimer=new Timer(game,
							new Texture("data/ava_red_frame.png"), (int)(game.gameController.timeout/1000),"redtim");

				if(game.gameController.players[ii].greenTimer==null)
					game.gameController.players[ii].greenTimer=new Timer(game,
							new Texture("data/ava_green_frame.png"), (int)(game.gameController.timeout/1000),"grtim");

				// Reset on every update so a changed timeout also reaches timers that already
				// exist.
				game.gameController.players[ii].greenTimer.set_time_interval((int)(game.gameController.timeout/1000));
				game.gameController.players[ii].redTimer.set_time_interval((int)(game.gameController.timeout/1000));

				// Bubbles are cleared only when this slot's mode actually changed; an unchanged
				// mode leaves them as they are.
				if(oldMode != game.gameController.mode[i]){
					gameStage.getRoot().findActor("passBubble"+ii).setVisible(false);
					gameStage.getRoot().findActor("doneBubble"+ii).setVisible(false);
					gameStage.getRoot().findActor("takeBubble"+ii).setVisible(false);
				}


				// This actor may not exist, hence the null check; the bubbles get z index 1000 so
				// they draw above it at 100.
				if(gameStage.getRoot().findActor("bandit"+ii)!=null)
					gameStage.getRoot().findActor("bandit"+ii).setZIndex(100);

				gameStage.getRoot().findActor("passBubble"+ii).setZIndex(1000);
				gameStage.getRoot().findActor("doneBubble"+ii).setZIndex(1000);
				gameStage.getRoot().findActor("takeBubble"+ii).setZIndex(1000);

				// Visibility: modes 0 to 4 show the red frame, modes 7 and above the green one,
				// modes 5 and 6 neither.
				if(game.gameController.mode[i]<5){
					gameStage.getRoot().findActor("greenTimer"+ii).setVisible(false);
					gameStage.getRoot().findActor("redTimer"+ii).setVisible(true);
				}else if(game.gameController.mode[i]>6){
					gameStage.getRoot().findActor("greenTimer"+ii).setVisible(true);
					gameStage.getRoot().findActor("redTimer"+ii).setVisible(false);
				}else{
					gameStage.getRoot().findActor("greenTimer"+ii).setVisible(false);
					gameStage.getRoot().findActor("redTimer"+ii).setVisible(false);
				}

				// Only modes 0 and 1 run the red countdown. A running one is stopped first, so it
				// starts over.
				if(game.gameController.mode[i]<2){

						if(game.gameController.players[ii].redTimer.isInProgress())
							game.gameController.players[ii].redTimer.stop_animation((Image)gameStage.getRoot().findActor("redTimer"+ii));
						game.gameController.players[ii].redTimer.start_animation((Image)gameStage.getRoot().findActor("redTimer"+ii));

						// For the local seat only, a check is scheduled at half the interval, for
						// example 15 seconds for a 30-second timer.
						if(ii==0){

							com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task(){
								@Override
								public void run() {
									// The task checks again when it fires, so nothing happens if
									// the timer has stopped by then.
									if(game.gameController.players[0].redTimer.isInProgress()
											&&game.gameController.players[0].redTimer.currentTime+1>=0.5f*game.gameController.players[0].redTimer.timeInterval){
										if(game.soundsController.soundOn)
											game.soundsController.timeToActSound.play();

										// The arrow is lifted 20 units and eased back down over
										// 1.2 seconds with circle interpolation. The trailing
										// one-shot action then hides it, leaving its Y where it
										// started.
										gameStage.getRoot().findActor("arrow").setY(gameStage.getRoot().findActor("arrow").getY()+20f);
										gameStage.getRoot().findActor("arrow").setZIndex(1000);
										gameStage.getRoot().findActor("arrow").setVisible(true);
										gameStage.getRoot().findActor("arrow").addAction(Actions.sequence(Actions.parallel(Actions.moveTo(gameStage.getRoot().findActor("arrow").getX(),
														gameStage.getRoot().findActor("arrow").getY()-20f,animTime*4, Interpolation.circle)),new Action() {
											@Override
											public boolean act(float delta) {
												gameStage.getRoot().findActor("arrow").setVisible(false);
												return true;
											}
										}
								));
										// Vibrates the device for 500 milliseconds along with the
										// sound and arrow.
										Gdx.input.vibrate(500);
									}
								}
							},(0.5f*game.gameController.players[0].redTimer.timeInterval));

						}
				}else if(game.gameController.mode[i]>8){
						// Modes 9 and above run the green countdown, with the same restart and
						// half-time warning as the red one.
						if(game.gameController.players[ii].greenTimer.isInProgress())
							game.gameController.players[ii].greenTimer.stop_animation((Image)gameStage.getRoot().findActor("greenTimer"+ii));
						game.gameController.players[ii].greenTimer.start_animation((Image)gameStage.getRoot().findActor("greenTimer"+ii));

						if(ii==0){

							com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task(){
								@Override
								public void run() {
									if(game.gameController.players[0].greenTimer.isInProgress()
											&&game.gameController.players[0].greenTimer.currentTime+1>=0.5f*game.gameController.players[0].greenTimer.timeInterval){
										if(game.soundsController.soundOn)
											game.soundsController.timeToActSound.play();

										gameStage.getRoot().findActor("arrow").setY(gameStage.getRoot().findActor("arrow").getY()+20f);
										gameStage.getRoot().findActor("arrow").setZIndex(1000);
										gameStage.getRoot().findActor("arrow").setVisible(true);
										gameStage.getRoot().findActor("arrow").addAction(Actions.sequence(Actions.parallel(Actions.moveTo(gameStage.getRoot().findActor("arrow").getX(),
														gameStage.getRoot().findActor("arrow").getY()-20f,animTime*4, Interpolation.circle)),new Action() {
											@Override
											public boolean act(float delta) {
												gameStage.getRoot().findActor("arrow").setVisible(false);
												return true;
											}
										}
								));
										Gdx.input.vibrate(500);
									}
								}
							},(0.5f*game.gameController.players[0].greenTimer.timeInterval));

						}
				}else{

						// Modes 2 to 8 stop both countdowns; red is stopped only when running,
						// green always.
						if(game.gameController.players[ii].redTimer.isInProgress())
							game.gameController.players[ii].redTimer.stop_animation((Image)gameStage.getRoot().findActor("redTimer"+ii));
						game.gameController.players[ii].greenTimer.stop_animation((Image)gameStage.getRoot().findActor("greenTimer"+ii));

						if(game.gameController.mode[i]>2){
							int i1=game.gameController.mode[i];
						}
				}


				/** Setting Buttons **/
				if(game.gameController.mode[i]==3){
					// Mode 3 pops in the pass bubble if it is not already shown: it starts at
					// scale 1.7 about its centre with alpha 0. It then fades in while shrinking to
					// full size over 0.5 seconds.
					if(!gameStage.getRoot().findActor("passBubble"+ii).isVisible()){
						gameStage.getRoot().findActor("passBubble"+ii).setOrigin(
								gameStage.getRoot().findActor("passBubble"+ii).getWidth()*0.5f,
								gameStage.getRoot().findActor("passBubble"+ii).getHeight()*0.5f);
						gameStage.getRoot().findActor("passBubble"+ii).setScale(1.7f);
						gameStage.getRoot().findActor("passBubble"+ii).setVisible(true);
						gameStage.getRoot().findActor("passBubble"+ii).addAction(Actions.sequence(Actions.alpha(0f), Actions.parallel(Actions.fadeIn(0.5f), Actions.scaleTo(1f,1f, 0.5f))));
					}
				}else if(game.gameController.mode[i]==4){
					// Mode 4 pops in the done bubble in the same way as the pass bubble.
					if(!gameStage.getRoot().findActor("doneBubble"+ii).isVisible()){
						gameStage.getRoot().findActor("doneBubble"+ii).setOrigin(
								gameStage.getRoot().findActor("doneBubble"+ii).getWidth()*0.5f,
								gameStage.getRoot().findActor("doneBubble"+ii).getHeight()*0.5f);
						gameStage.getRoot().findActor("doneBubble"+ii).setScale(1.7f);
						gameStage.getRoot().findActor("doneBubble"+ii).setVisible(true);
						gameStage.getRoot().findActor("doneBubble"+ii).addAction(Actions.sequence(Actions.alpha(0f), Actions.parallel(Actions.fadeIn(0.5f), Actions.scaleTo(1f,1f, 0.5f))));
					}
				}else if(game.gameController.mode[i]==7){
					// Mode 7 plays one of the take sounds with keys 1 to 3 (nextInt(3)+1), then
					// pops the bubble in from scale 2.
					if(!isTaking){

						if(game.soundsController.soundOn)
							game.soundsController.bubbleTakeSounds.get(r.nextInt(3)+1).play();

						gameStage.getRoot().findActor("takeBubble"+ii).setOrigin(
								gameStage.getRoot().findActor("takeBubble"+ii).getWidth()*0.5f,
								gameStage.getRoot().findActor("takeBubble"+ii).getHeight()*0.5f);
						gameStage.getRoot().findActor("takeBubble"+ii).setScale(2f);
						gameStage.getRoot().findActor("takeBubble"+ii).setVisible(true);
						gameStage.getRoot().findActor("takeBubble"+ii).addAction(Actions.sequence(Actions.alpha(0f), Actions.parallel(Actions.fadeIn(0.5f), Actions.scaleTo(1f,1f, 0.5f))));
					}else
						gameStage.getRoot().findActor("takeBubble"+ii).setVisible(true);
				}

			}

			//Setting Main Action Button
			switch(game.gameController.mode[game.gameController.players[0].playerPosition]){
			// The local player's mode decides the button's label and command. The old listeners
			// are cleared first so only one command fires per click, and the click also hides the
			// button.
			case 0:
				gameStage.getRoot().findActor("actionButton").clearListeners();
				actionClickListener = new ClickListener(){
					@Override
					public void clicked (InputEvent event, float x, float y) {
						game.mConnector.sendCommand("pass");
						gameStage.getRoot().findActor("actionButton").setVisible(false);
					}

				};
				gameStage.getRoot().findActor("actionButton").addListener(actionClickListener);
				((Label) gameStage.getRoot().findActor("actionButtonLabel")).setText(game.languageManager.getString("Pass"));
				gameStage.getRoot().findActor("actionButton").setVisible(true);

				break;
			// In mode 1 with no slots on the field, only the your-turn label shows; otherwise the
			// button sends "done".
			case 1:

				if(game.cardsController.numSlotOnField==0)
				{
		            gameStage.getRoot().findActor("yourTurnLabel").setVisible(true);
		            gameStage.getRoot().findActor("actionButton").setVisible(false);
				}else{
		            gameStage.getRoot().findActor("yourTurnLabel").setVisible(false);
					gameStage.getRoot().findActor("actionButton").clearListeners();
					actionClickListener = new ClickListener(){
						@Override
						public void clicked (InputEvent event, float x, float y) {
							game.mConnector.sendCommand("done");
							gameStage.getRoot().findActor("actionButton").setVisible(false);
						}

					};
					gameStage.getRoot().findActor("actionButton").addListener(actionClickListener);
					((Label) gameStage.getRoot().findActor("actionButtonLabel")).setText(game.languageManager.getString("Done"));
					gameStage.getRoot().findActor("actionButton").setVisible(true);
						}

				break;
			// Modes 2 to 8 each clear and hide the button.
			case 2:

				gameStage.getRoot().findActor("actionButton").clearListeners();
				gameStage.getRoot().findActor("actionButton").setVisible(false);

				break;
			case 3:

				gameStage.getRoot().findActor("actionButton").clearListeners();
				gameStage.getRoot().findActor("actionButton").setVisible(false);

				break;
			case 4:

				gameStage.getRoot().findActor("actionButton").clearListeners();
				gameStage.getRoot().findActor("actionButton").setVisible(false);

				break;
			case 5:

				gameStage.getRoot().findActor("actionButton").clearListeners();
				gameStage.getRoot().findActor("actionButton").setVisible(false);

				break;
			case 6:

				gameStage.getRoot().findActor("actionButton").clearListeners();
				gameStage.getRoot().findActor("actionButton").setVisible(false);

				break;
			case 7:

				gameStage.getRoot().findActor("actionButton").clearListeners();
				gameStage.getRoot().findActor("actionButton").setVisible(false);

				break;
			case 8:

				gameStage.getRoot().findActor("actionButton").clearListeners();
				gameStage.getRoot().findActor("actionButton").setVisible(false);

				break;
			// Mode 9 shows the button labelled Take, which sends "take".
			case 9:

				gameStage.getRoot().findActor("actionButton").clearListeners();
				actionClickListener = new ClickListener(){
					@Override
					public void clicked (InputEvent event, float x, float y) {
						game.mConnector.sendCommand("take");
						gameStage.getRoot().findActor("actionButton").setVisible(false);
					}

				};
				gameStage.getRoot().findActor("actionButton").addListener(actionClickListener);
				((Label) gameStage.getRoot().findActor("actionButtonLabel")).setText(game.languageManager.getString("Take"));
				gameStage.getRoot().findActor("actionButton").setVisible(true);

				break;
			// Mode 10 shows the button labelled Confirm, which sends "confirm".
			case 10:

				gameStage.getRoot().findActor("actionButton").clearListeners();
				actionClickListener = new ClickListener(){
					@Override
					public void clicked (InputEvent event, float x, float y) {
						game.mConnector.sendCommand("confirm");
						gameStage.getRoot().findActor("actionButton").setVisible(false);
					}

				};
				gameStage.getRoot().findActor("actionButton").addListener(actionClickListener);
				((Label) gameStage.getRoot().findActor("actionButtonLabel")).setText(game.languageManager.getString("Confirm"));
				gameStage.getRoot().findActor("actionButton").setVisible(true);

				break;
			// A mode outside 0 to 10 leaves the button and its listener unchanged.
			default:
				break;
			}

            // The old switch card is removed before a new one is added for this command.
            delete_switch_card();
            add_switch_card(cmd);
		}
	};

}
