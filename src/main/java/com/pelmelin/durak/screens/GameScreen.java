/*
 * Reacts to JSON commands from the game server by updating a scene2d stage. Each listener changes
 * named actors on gameStage and player data in game.gameController. The game command sets up the
 * table and sets state 1 while waiting. Player commands fill or clear seats. The ready command
 * sets state 2 and starts each player's green timer. The ready on and off commands add and remove
 * the single action button handler. Players are held in the controller's array by index, while
 * actors are named by place, with 0 being the local player's own slot, so handlers convert between
 * the two before touching actors.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;
import com.pelmelin.Timer;
import com.pelmelin.net.AsynchronousLoadingAndCache;
import com.pelmelin.net.JsonCommandListener;

import java.io.File;
import org.json.JSONObject;

/*
 * Game screen. Holds the screen's state and the network command listeners that
 * update players, avatars, timers and action buttons during a game.
 */
public class GameScreen implements Screen {

	public Stage gameStage;
	DurakGame game;

	ClickListener actionClickListener;

	public float delayAnim= 0;
	
	float playersSlotsWidth;
	float playersSlotsHeight;
	float deckWidth;
	float deckHeight;
	float handWidth;
	float handHeight;
	float discardHeight;
	float disardWidth;

	int gameId;
	float h_dy;
	float sum_dx;
	float sum_dy;
	String trump = "";

	/**
	 * Base animation length in seconds; the arrow bounce runs for 4*animTime, which is 1.2 s.
	 */
	float animTime = 0.3f;
	float animTimeReset = 0.6f;
	float animTimeCardHanding = 0.15f;
	float animTimeHand = 0.25f;

	boolean isDiscardShow = false;
	boolean isSmilesShow = false;
	boolean isHighlight = false;
	long timeOfEnd = 0;
	int winnersNum = 0;
	boolean isSurrender = false;
	long currentPoints = 0;
	boolean actionButtonPosition = false;
	String currentCard = "";
	Group currentCardGroup = null;
	int currentPos = 0;
	boolean dragged = false;

	Label pointsLabel;
	Long pointsTemp;
	Label coinsLabel;

	/**
	 * One progress bar per seat, indexed by place, so slot 0 is the local player's own avatar.
	 */
	ProgressBar [] pbLoadAvatar;

	JsonCommandListener onGameCommandListener = new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject obj) {

			// Missing keys fall back to optInt/optLong/optBoolean defaults (0 or false) rather
			// than throwing.
			game.gameController.gameId= obj.optInt("id");
			game.gameController.playersNum= obj.optInt("players");
			game.gameController.deckSize= obj.optInt("deck");
			// The stored timeout is two seconds shorter than the server value, for example 30000
			// becomes 28000.
			game.gameController.timeout= obj.optLong("timeout")-2000;
			game.gameController.gameSw= obj.optBoolean("sw");
			game.gameController.gameNb= obj.optBoolean("nb");
			game.gameController.gameCh= obj.optBoolean("ch");
			game.gameController.bet= obj.optLong("bet");

			// The points shown are the user's points plus the bet, for example 1000 + 100 gives
			// 1100.
			currentPoints= game.mConnector.userPoints+ game.gameController.bet;
			pointsLabel.setText(game.appController.propertyController.format_bet(currentPoints));
			pointsLabel.setVisible(true);

			// Stores the game id in settings; flush() writes it to storage.
			game.appController.settings.putLong("currentGame", (long)game.gameController.gameId);
			game.appController.settings.flush();

			if (obj.has("password")) game.gameController.password= obj.optString("password");

			// Places are reset to match indices 0..5 before set_positions() applies the server's
			// seat. This needs at least six entries in players.
			for (int i=0; i<6; i++) {
				game.gameController.players[i].place= i;
			}

			game.gameController.set_positions(obj.optInt("position"));
			update_labels_positions();

			// waiting for players
			game.gameController.gameState = 1;

			// Shows a loading indicator on the local player's avatar slot until the avatar
			// arrives.
			pbLoadAvatar[0].show_progress_bar(1000, true);

			create_game_parameters();

			on_wait_players();

			// deckImage's stage position is its group's position plus its own offset. The deck
			// actors must already exist here, or findActor() returns null and the call throws.
			game.cardsController.set_defaults_for_cards(game.gameController.deckSize,
					gameStage.getRoot().findActor("deckGroup").getX()+gameStage.getRoot().findActor("deckImage").getX(),
					gameStage.getRoot().findActor("deckGroup").getY()+gameStage.getRoot().findActor("deckImage").getY(),
					gameStage.getRoot().findActor("deckImage").getWidth(),
					gameStage.getRoot().findActor("deckImage").getHeight(),
					gameStage.getRoot().findActor("deckImage").getRotation());

			create_discard();

		}
	};

	public JsonCommandListener onFeaturesListener= new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject obj) {

			((Label) gameStage.getRoot().findActor("crPrice")).setText(""+obj.optInt("cr"));
			((Label) gameStage.getRoot().findActor("hPrice")).setText(""+obj.optInt("hl"));
			((Label) gameStage.getRoot().findActor("sdPrice")).setText(""+obj.optInt("dis"));

			gameStage.getRoot().findActor("featuresGroup").setVisible(true);

		}
	};

	JsonCommandListener onCPListener= new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject tmp) {

			// Remembers the seat id the server assigned to this client.
			game.appController.settings.putInteger("currentPosition", tmp.optInt("id"));
			game.appController.settings.flush();

			if (tmp.has("user")) {

				// The empty object is replaced at once by the "user" value.
				JSONObject user = new JSONObject();
				user= tmp.optJSONObject("user");

				gameStage.getRoot().findActor("avaWithShadow0").setVisible(true);

				// A JSON null avatar means no picture, so the bundled default image is rounded and
				// used instead. Its pixmaps and temporary texture are disposed once the new
				// texture has been built.
				if((user.isNull("avatar"))) {
					pbLoadAvatar[0].hide_progress_bar();
					Texture defaultTexture= new Texture(Gdx.files.internal("data/ava_default.png"));
					TextureData td = defaultTexture.getTextureData();
					td.prepare();
					Pixmap dpi= td.consumePixmap();
					Pixmap rpi= game.round_image(dpi);
					((Image) gameStage.getRoot().findActor("playerAvatar0")).setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(
							rpi))));
					rpi.dispose();
					dpi.dispose();
					defaultTexture.dispose();
					gameStage.getRoot().findActor("playerAvatar0").setVisible(true);

				} else {

					// Final so the runnable below can capture it; the work runs later on the
					// render thread via postRunnable.
					final String x= user.optString("avatar");

					Gdx.app.postRunnable(new Runnable() {
						public void run() {

							if (game.appController.imageLoader.is_exist(x, false)) {

								File root= new File(game.appController.imageLoader.get_path(x));
								// Cached avatars are stored in the loader's directory as the URL's
								// hashCode followed by ".cim".
								File sdImageMainDirectory = new File(root, String.valueOf(x.hashCode())+".cim");
								Pixmap pi= PixmapIO.readCIM(new FileHandle(sdImageMainDirectory));

								Pixmap rpi= game.round_image(pi);

								((Image) gameStage.getRoot().findActor("playerAvatar0")).setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(
										rpi))));

								pbLoadAvatar[0].progressBarImage.setVisible(false);
								gameStage.getRoot().findActor("playerAvatar0").setVisible(true);

							} else {

								// If nothing is cached, the loader fetches the image into slot 0
								// and is given the progress bar image.
								AsynchronousLoadingAndCache ap= new AsynchronousLoadingAndCache();
								ap.loading_image(x, game, false, 0, ((Image)gameStage.getRoot().findActor("playerAvatar0")), pbLoadAvatar[0].progressBarImage, false);

							}
						}});
				}

				gameStage.getRoot().findActor("placeForName0").setVisible(true);
				((Label) gameStage.getRoot().findActor("nameLabel0")).setText(user.optString("name"));
				gameStage.getRoot().findActor("nameLabel0").setVisible(true);

				// Any earlier epaulet is removed first so repeated commands do not stack badges on
				// the avatar.
				if (gameStage.getRoot().findActor("epaulet0") != null) gameStage.getRoot().findActor("epaulet0").remove();
				Group epaulet= game.menuScreen.create_epaulet_group(user.optLong("score"), ((Image)gameStage.getRoot().findActor("playerAvatar0")));
				epaulet.setName("epaulet0");
				((Group)gameStage.getRoot().findActor("playerSlotGroup0")).addActor(epaulet);

			}
		}
	};

	JsonCommandListener onPListener = new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject object) {

			JSONObject user = object.optJSONObject("user");

			// A user object fills a seat; without one the seat is cleared in the else branch.
			// Either way, nothing happens unless this screen is current.
			if (user != null && game.currentScreen.equals(game.gameScreen)) {

				int pos= object.optInt("id");
				final int index = game.gameController.return_player_index(pos);
				final int place= game.gameController.return_player_place(pos);

				game.gameController.set_player_data(user, index);

				// Place 0 is the local player and has no waiting placeholder or clock to hide.
				if (place > 0) {
					gameStage.getRoot().findActor("expectedPlayer"+place).setVisible(false);
					gameStage.getRoot().findActor("waitClock"+place).setVisible(false);
				}

				gameStage.getRoot().findActor("placeForName"+place).setVisible(true);
				((Label) gameStage.getRoot().findActor("nameLabel"+place)).setText(user.optString("name"));
				gameStage.getRoot().findActor("nameLabel"+place).setVisible(true);
				gameStage.getRoot().findActor("avaWithShadow"+place).setVisible(true);

				if((user.isNull("avatar"))) {

					Texture defaultTexture= new Texture(Gdx.files.internal("data/ava_default.png"));
					TextureData td = defaultTexture.getTextureData();
					td.prepare();
					Pixmap dpi= td.consumePixmap();
					Pixmap rpi= game.round_image(dpi);
					((Image) gameStage.getRoot().findActor("playerAvatar"+place)).setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(
							rpi))));
					rpi.dispose();
					dpi.dispose();
					defaultTexture.dispose();
					gameStage.getRoot().findActor("playerAvatar"+place).setVisible(true);
					// Unlike the loaded-avatar path, the default image hides the seat's progress
					// bar here.
					pbLoadAvatar[place].hide_progress_bar();

				} else {

					final String x= user.optString("avatar");

					Gdx.app.postRunnable(new Runnable() {												
						public void run() {

							if (game.appController.imageLoader.is_exist(x, false)) {
								java.io.File root= new java.io.File(game.appController.imageLoader.get_path(x));
								java.io.File sdImageMainDirectory = new java.io.File(root, String.valueOf(x.hashCode())+".cim");
								Pixmap pi= PixmapIO.readCIM(new FileHandle(sdImageMainDirectory));

								Pixmap rpi= game.round_image(pi);

								((Image)gameStage.getRoot().findActor("playerAvatar"+place)).setDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(rpi))));
								rpi.dispose();
								pi.dispose();

								gameStage.getRoot().findActor("playerAvatar"+place).setVisible(true);

							} else {

								AsynchronousLoadingAndCache ap= new AsynchronousLoadingAndCache();
								// For other seats no progress image is passed; the loader receives
								// the seat's place instead.
								ap.loading_image(x, game, false, place, ((Image)gameStage.getRoot().findActor("playerAvatar"+place)), null, false);

							}
						}});

				}

				if (gameStage.getRoot().findActor("epaulet"+place) != null) {
					gameStage.getRoot().findActor("epaulet"+place).remove();
				}

				Group epaulet= game.menuScreen.create_epaulet_group(user.optLong("score"), ((Image) gameStage.getRoot().findActor("playerAvatar"+place)));
				epaulet.setName("epaulet"+place);
				((Group)gameStage.getRoot().findActor("playerSlotGroup"+place)).addActor(epaulet);

			} else

				if (game.currentScreen.equals(game.gameScreen)) {

					int pos= object.optInt("id");
					final int index= game.gameController.return_player_index(pos);
					// The place is read from the stored player data because there is no user
					// object to look it up from.
					final int place= game.gameController.players[index].place;

					reset_player(place, index);

				}
		}
	};
	
	JsonCommandListener onGameReadyListener= new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject object) {

			// The timeout arrives in milliseconds.
			final int time= object.optInt("timeout");

			// game is starting
			game.gameController.gameState= 2;

			for (int i=0; i<game.gameController.playersNum; i++) {

				// The timer object is kept by player index, while the timer actor is looked up by place.
				final int ii= game.gameController.return_player_index(i);
				final int pl= game.gameController.return_player_place(i);

				// Each timer is created once per player and reused. It is stopped before
				// restarting so a repeated ready command does not run two animations.
				if (game.gameController.players[ii].greenTimer == null) game.gameController.players[ii].greenTimer= new Timer(game, new Texture("data/ava_green_frame.png"), time, "grtim");

				game.gameController.players[ii].greenTimer.stop_animation(((Image)gameStage.getRoot().findActor("greenTimer"+pl)));
				
				// Integer division converts milliseconds to whole seconds, for example 15000
				// becomes 15.
				game.gameController.players[ii].greenTimer.set_time_interval(time/1000);
				gameStage.getRoot().findActor("greenTimer"+pl).setVisible(true);
				
				game.gameController.players[ii].greenTimer.start_animation(((Image)gameStage.getRoot().findActor("greenTimer"+pl)));

			}

			// Fires after time/2000 seconds, which is integer division: 15000 gives 7, halfway
			// through the countdown.
			com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task(){

				@Override
				public void run() {

					// The reminder plays only if the local timer is still running, the game is
					// still in state 2, and currentTime has reached time*0.0005. That is the same
					// halfway value, 7.5 for 15000.
					if (game.gameController.players[0].greenTimer.isInProgress() && game.gameController.gameState== 2 && game.gameController.players[0].greenTimer.currentTime >= 0.0005f*time && gameStage.getRoot().findActor("arrow") != null) {
					
						// Clearing first keeps an earlier bounce from running together with this
						// one.
						gameStage.getRoot().findActor("arrow").clearActions();
						gameStage.getRoot().findActor("arrow").addAction(Actions.sequence(new Action() {public boolean act(float delta) {
							// The arrow jumps 20 px above the panel, becomes visible and plays the
							// sound. It then slides down to the panel top and hides.
							gameStage.getRoot().findActor("arrow").setY(gameStage.getRoot().findActor("panelBackground").getTop()+20);
							gameStage.getRoot().findActor("arrow").setVisible(true);
							if (game.soundsController.soundOn) game.soundsController.timeToActSound.play(); return true;
						}},
						Actions.parallel(Actions.moveTo(gameStage.getRoot().findActor("arrow").getX(), gameStage.getRoot().findActor("panelBackground").getTop(), 4*animTime,Interpolation.circle)),
						new Action() {public boolean act(float delta) {
							gameStage.getRoot().findActor("arrow").setVisible(false); return true;}}));

						// Vibrates for 500 ms alongside the arrow.
						Gdx.input.vibrate(500);

					}
				}}, time/2000);

			if (gameStage.getRoot().findActor("invite") != null) gameStage.getRoot().findActor("invite").setVisible(false);

		}
	};

	JsonCommandListener onReadyTimeoutListener= new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject object) {

			on_back(true);

		}
	};

	JsonCommandListener onBtnReadyOnListener =  new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject object) {

			if (gameStage.getRoot().findActor("invite") != null) gameStage.getRoot().findActor("invite").setVisible(false);
			
			// Clears the button's old listeners so each click triggers only this ready handler.
			gameStage.getRoot().findActor("actionButton").clearListeners();
			actionClickListener= new ClickListener () { public void clicked(InputEvent event, float x, float y) {

				// Tells the server the player is ready, then stops the local countdown and hides
				// the prompt.
				game.mConnector.sendCommand("ready");

				if (game.gameController.players[0].greenTimer.isInProgress()) {
					game.gameController.players[0].greenTimer.stop_animation((Image)gameStage.getRoot().findActor("greenTimer0"));
					gameStage.getRoot().findActor("greenTimer0").setVisible(false);
				}

				gameStage.getRoot().findActor("actionButton").setVisible(false);
				gameStage.getRoot().findActor("arrow").setVisible(false);

			}};

			gameStage.getRoot().findActor("actionButton").addListener(actionClickListener);
			((Label)gameStage.getRoot().findActor("actionButtonLabel")).setText(game.languageManager.getString("Ready"));
			gameStage.getRoot().findActor("actionButton").setVisible(true);

			// Raises the arrow 20 px and puts it above its siblings. The sequence below moves it
			// back down over 1.2 s and hides it.
			gameStage.getRoot().findActor("arrow").setY(gameStage.getRoot().findActor("arrow").getY()+20);
			gameStage.getRoot().findActor("arrow").setZIndex(1000); gameStage.getRoot().findActor("arrow").setVisible(true);
			gameStage.getRoot().findActor("arrow").addAction(Actions.sequence(Actions.parallel(Actions.moveTo(gameStage.getRoot().findActor("arrow").getX(),
					gameStage.getRoot().findActor("arrow").getY()-20, 4*animTime,Interpolation.circle)),new Action() {public boolean act(float delta) {
					gameStage.getRoot().findActor("arrow").setVisible(false); return true;}}));
		}
	};

	JsonCommandListener onBtnReadyOffListener = new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject object) {

			if (gameStage.getRoot().findActor("invite") != null) gameStage.getRoot().findActor("invite").setVisible(true);
			
			gameStage.getRoot().findActor("actionButton").setVisible(false);	
			((Label)gameStage.getRoot().findActor("actionButtonLabel")).setText("");
			
			if (gameStage.getRoot().findActor("arrow").isVisible()) gameStage.getRoot().findActor("arrow").setVisible(false);

			stop_timers();

			gameStage.getRoot().findActor("actionButton").clearListeners();

			// Seats 1..5 are reset here. return_index_by_place gives -1 for an empty seat, and
			// that check guards the array access.
			for (int i=1; i<6; i++) {

				gameStage.getRoot().findActor("readyOn"+i).setVisible(false);
				gameStage.getRoot().findActor("greenTimer"+i).setVisible(false);

				// Only a running timer on an occupied seat is stopped; empty seats and seats with
				// no timer are skipped.
				if (game.gameController.return_index_by_place(i) != -1 && game.gameController.players[game.gameController.return_index_by_place(i)].greenTimer!= null && game.gameController.players[game.gameController.return_index_by_place(i)].greenTimer.isInProgress()) {

					game.gameController.players[game.gameController.return_index_by_place(i)].greenTimer.stop_animation(((Image)gameStage.getRoot().findActor("greenTimer"+i)));

				}
			}
		}
	};

}
