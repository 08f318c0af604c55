/*
 * Screen logic for a card table built on a libGDX scene2d Stage, where every widget is fetched by
 * name from gameStage rather than held in fields. It fills a friends table with rows that send
 * "invite_to_game" commands through game.mConnector, flashes error text on two labels for one
 * second, and resets the table between rounds. The reset animates every card actor back to the
 * deck and clears slot and hand strings in cardsController. It then zeroes counts and calls
 * card_handing on a delay scaled from transfer_time. All state shared with the rest of the game
 * lives in game.gameController and game.cardsController, which these methods read and mutate
 * directly.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;
import com.pelmelin.Timer;
import com.pelmelin.net.AsynchronousLoadingAndCache;

import java.io.File;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lookup here goes through gameStage.getRoot().findActor by name, which returns null for an
 * unknown name, so renaming an actor elsewhere makes the matching call here throw.
 */
public class GameScreen implements Screen {
	
	DurakGame game;
	public Stage gameStage;
	
	/**
	 * Cleared back to false at the end of reset_game_stage.
	 */
	boolean isSurrender = false;
	/**
	 * Reset to 0 in reset_game_stage together with removal of the "winner0" to "winner5" actors.
	 */
	int winnersNum = 0;
	/**
	 * Set to 0 by the deck image's delayed action in reset_game_stage, 0.3 s after the reset
	 * starts.
	 */
	public float delayAnim = 0;
	public Random r;
	
	/**
	 * Builds one clickable row in "friendsTable" from a JSON entry, only when the entry is
	 * non-null, the table exists and its kind is exactly "FRIEND"; anything else is ignored
	 * silently.
	 */
	public void addFriendToList(JSONObject j) {
		Table scrTable = (Table) gameStage.getRoot().findActor("friendsTable");
		if(j!=null&&scrTable != null&&j.optString("kind").equals("FRIEND")) {
			// optInt yields 0 when "id" is absent; the value names the row and is sent as user_id
			// on click.
			final int idInt = j.optJSONObject("user").optInt("id");
			Group friendGr = new Group();
			// Rows are 20% of the table height, e.g. a 500x400 table gives 500x80 rows, so five
			// rows fill it.
			friendGr.setSize(scrTable.getWidth(), scrTable.getHeight()*.2f);
			
			// The shadow frame is 85% of row height and the avatar 70%, offset by a further 7.5%
			// so it sits centred in the frame: (85-70)/2 = 7.5; with an 80 px row the frame is 68
			// px at (5.6, 6.4) and the avatar 56 px at (11.6, 12.4).
			Image ava_bckRect = new Image(game.appController.appTextureAtlas.findRegion("ava_88x88_with_shadow"));
			ava_bckRect.setSize(friendGr.getHeight()*.85f, friendGr.getHeight()*.85f);
			ava_bckRect.setPosition(friendGr.getHeight()*.07f, friendGr.getHeight()*.08f);
			friendGr.addActor(ava_bckRect);

			final Image avatar = new Image(game.appController.appTextureAtlas.findRegion("ava_default"));
			avatar.setSize(friendGr.getHeight()*.7f, friendGr.getHeight()*.7f);
			avatar.setPosition(friendGr.getHeight()*.07f+friendGr.getHeight()*.075f, friendGr.getHeight()*.08f+friendGr.getHeight()*.075f);
			friendGr.addActor(avatar);
			final String v = j.optJSONObject("user").optString("avatar");
			// An empty string or the literal text "null" counts as no avatar and falls to the
			// bundled default image.
			if(!v.equals("")&&v!=null&&!v.equals("null")) {
				// A cached avatar is read from a .cim file named by the URL's hashCode inside the
				// loader's directory; the work is posted to the render thread because creating a
				// Texture needs the GL context.
				if(game.appController.imageLoader.is_exist(v, false)) {
					Gdx.app.postRunnable(new Runnable() {
						
						@Override
						public void run() {
							File s = new File(game.appController.imageLoader.get_path(v));
	                    	File sdImageMainDirectory = new File(s, v.hashCode() + ".cim");
	                    	Pixmap pi = PixmapIO.readCIM(new FileHandle(sdImageMainDirectory));
	                    	
	                    	Drawable t = new TextureRegionDrawable(new TextureRegion(new Texture(pi)));
	                    	// The Texture has taken the pixel data, so the Pixmap can be freed
	                    	// right away.
	                    	pi.dispose();
	    					avatar.setDrawable(t);
						}
					});
				} else {
					// Not cached: the avatar is hidden and a spinner 30% of its size is placed at
					// a 35% offset, which centres it since (1-0.3)/2 = 0.35; the loader receives
					// both the avatar and the spinner image.
					avatar.setVisible(false);
					ProgressBar prb = new ProgressBar(game,game.appController.appTextureAtlas.findRegion("progress"));
					prb.progressBarImage.setSize(0.3f*avatar.getWidth(),0.3f*avatar.getHeight()); 
					prb.progressBarImage.setPosition(avatar.getX()+0.35f*avatar.getWidth(),avatar.getY()+0.35f*avatar.getHeight());
					prb.progressBarImage.setZIndex(1000);
					prb.progressBarImage.setName("prbAvatarMenu");
					friendGr.addActor(prb.progressBarImage);
					prb.show_progress_bar(10f, true);
				    AsynchronousLoadingAndCache ap = new AsynchronousLoadingAndCache();
			        ap.loading_image(v,game, true, -1, avatar, prb.progressBarImage, true);
				}
			} else {
				// The source texture is prepared to get its Pixmap, rounded by game.round_image,
				// then disposed; only the rounded copy is kept as a new texture.
				Texture defTex = new Texture(Gdx.files.internal("data/ava_default.png"));
				TextureData td = defTex.getTextureData(); td.prepare();
				Pixmap pi = game.round_image(td.consumePixmap());
				defTex.dispose();
				Drawable t = new TextureRegionDrawable(new TextureRegion(new Texture(pi)));
				avatar.setDrawable(t);
			}
			
			Label friend_name = new Label(j.optJSONObject("user").optString("name"), new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY));
			friend_name.setFontScale(0.2f);
			friend_name.setHeight(friendGr.getHeight()*.65f);
			// The name starts to the right of the avatar with a gap of 7% of the row height.
			friend_name.setPosition(avatar.getRight()+friendGr.getHeight()*.07f, friendGr.getHeight()*.05f);
			friendGr.addActor(friend_name);
			
	        final TextureRegionDrawable buttonUnpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("game_button_add_red"));
	        final TextureRegionDrawable buttonPress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("game_button_add_red_press"));
	        final Image inviteButton = new Image(buttonUnpress);
	        inviteButton.setSize(friendGr.getHeight()*.8f, friendGr.getHeight()*.8f);
	        // The square button, 80% of row height, is right-aligned with a margin of 10% of its
	        // own width.
	        inviteButton.setPosition(friendGr.getWidth()-inviteButton.getWidth()*1.1f, friendGr.getHeight()*.1f);
	        friendGr.addActor(inviteButton);
	        
	        // The capture listener swaps the button between pressed and unpressed looks; touchDown
	        // returns true so this listener also gets the matching touchUp.
	        friendGr.addCaptureListener(new InputListener() {
				
				public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
					
					inviteButton.setDrawable(buttonPress);
					return true;
				}

				public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
					inviteButton.setDrawable(buttonUnpress);
				}
			});
			
	        // One invite per row: the check icon replaces the button and the whole row stops
	        // taking touches before the command is sent.
	        friendGr.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					
					inviteButton.setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("game_button_red_check")));
					friendGr.setTouchable(Touchable.disabled);
					try {
						JSONObject params = new JSONObject();
		               	params.put("user_id", idInt);
						game.mConnector.sendCommand("invite_to_game", params);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	        
	        // The row is named by the friend's id so it can be found by that id later.
	        friendGr.setName(""+idInt);
	        scrTable.add(friendGr);
			scrTable.row();
		}
	}
	
	/**
	 * Deletion rebuilds the list: every row of friendsTable is cleared and fillfriendList refills
	 * it.
	 */
	public void deleteFriendFromList(int id) {
		Table scrTable = (Table) gameStage.getRoot().findActor("friendsTable");
		scrTable.clear();
		fillfriendList();
	}
	
	public void show_error(int errNum) {
		String strError = game.languageManager.getString("You can`t do in that way");
		
		// Codes 1 to 11 map to the key "game error N", e.g. 3 gives "game error 3"; 0, negatives
		// and 12 or more keep the generic message.
		if(errNum>0&&errNum<12) strError = game.languageManager.getString("game error "+errNum);
		((Label) gameStage.getRoot().findActor("labelSh")).setText(strError);
		gameStage.getRoot().findActor("labelSh").setZIndex(1000);
		gameStage.getRoot().findActor("labelSh").setVisible(true);
		// Uses libGDX's own Timer, not the imported com.pelmelin.Timer; each call schedules an
		// independent hide after 1 s, so a second error shown within that second is hidden when
		// the first call's task fires.
		com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task()
		{
			@Override
			public void run() {
				gameStage.getRoot().findActor("labelSh").setVisible(false);
			}
		}, 1);
		
		((Label) gameStage.getRoot().findActor("labelInfo")).setText(strError);
		gameStage.getRoot().findActor("labelInfo").setZIndex(1000);
		gameStage.getRoot().findActor("labelInfo").setVisible(true);
		com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task()
		{
			@Override
			public void run() {
				gameStage.getRoot().findActor("labelInfo").setVisible(false);
			}
		}, 1);
	}
	
	/**
	 * Resets the table for a new round; transfer_time is the duration of each card's flight back
	 * to the deck.
	 */
	public void reset_game_stage(float transfer_time) {
		Timer t;
		// Emote actors occupy six fixed names, "smile0" to "smile5", and are removed if present.
		for (int i=0;i<6;i++) {
			if(gameStage.getRoot().findActor("smile"+i)!=null) gameStage.getRoot().findActor("smile"+i).remove();
		}
		for (int i=0;i<game.gameController.playersNum;i++) {
			// Seat i is mapped to the stage index used in actor names by return_player_index
			// before its timers, bubbles and disconnect marker are cleared.
			int pl_index = game.gameController.return_player_index(i);
			
			gameStage.getRoot().findActor("greenTimer"+pl_index).setVisible(false);
			gameStage.getRoot().findActor("redTimer"+pl_index).setVisible(false);
			
			gameStage.getRoot().findActor("passBubble"+pl_index).setVisible(false);
			gameStage.getRoot().findActor("doneBubble"+pl_index).setVisible(false);
			gameStage.getRoot().findActor("takeBubble"+pl_index).setVisible(false);
			// Running timer animations are stopped on their images; merely hiding the image would
			// leave the animation running.
			if(game.gameController.players[pl_index].greenTimer != null) if(game.gameController.players[pl_index].greenTimer.isInProgress()) { 
					t=game.gameController.players[pl_index].greenTimer;
					t.stop_animation((Image)gameStage.getRoot().findActor("greenTimer"+pl_index));
					
				}
			if(game.gameController.players[pl_index].redTimer != null) if(game.gameController.players[pl_index].redTimer.isInProgress()) { 
				t=game.gameController.players[pl_index].redTimer;
				t.stop_animation((Image)gameStage.getRoot().findActor("redTimer"+pl_index));
				
			}
			if(gameStage.getRoot().findActor("disconnect"+pl_index) != null) {
				gameStage.getRoot().findActor("disconnect"+pl_index).remove();
			}
		}
		for (int i=0;i<6;i++) {
			if(gameStage.getRoot().findActor("winner"+i)!=null) gameStage.getRoot().findActor("winner"+i).remove();
		}
		winnersNum = 0;
		((Label) gameStage.getRoot().findActor("deckSizeLabel")).setText(""+game.gameController.deckSize);
		gameStage.getRoot().findActor("deckSizeLabel").setVisible(true);
		
		// The deck target is the deck image's position inside deckGroup added to the group's
		// position, e.g. group at (100, 200) and image at (10, 5) gives (110, 205).
		final float deckX = gameStage.getRoot().findActor("deckGroup").getX()+gameStage.getRoot().findActor("deckImage").getX();
		final float deckY = gameStage.getRoot().findActor("deckGroup").getY()+gameStage.getRoot().findActor("deckImage").getY();
		final float deckW = gameStage.getRoot().findActor("deckImage").getWidth();
		final float deckH = gameStage.getRoot().findActor("deckImage").getHeight();
		final float deckRot = gameStage.getRoot().findActor("deckImage").getRotation();
		
		// Discard cards fly to the deck while turning to its rotation and scaling to its size,
		// e.g. a 100 px wide card and a 60 px deck scale by 0.6; clearActions first stops earlier
		// moves from fighting this one.
		for (int i=0;i<game.cardsController.discardSize;i++) {
			final int fi = i;
			gameStage.getRoot().findActor("gr_"+game.cardsController.discard[i]).clearActions();
			gameStage.getRoot().findActor("gr_"+game.cardsController.discard[i]).addAction(Actions.sequence(
					Actions.parallel(
							Actions.moveTo(deckX, deckY, transfer_time),
							Actions.rotateTo(deckRot, transfer_time),
							Actions.scaleTo(deckW/gameStage.getRoot().findActor(game.cardsController.discard[i]).getWidth(), deckH/gameStage.getRoot().findActor(game.cardsController.discard[i]).getHeight(), transfer_time)
					),
							new Action() {
								@Override
								public boolean act(float delta) {
									((Image)gameStage.getRoot().findActor(game.cardsController.discard[fi])).setDrawable(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());
									actor.setVisible(false);
									game.cardsController.discard[fi] = "";
									return true;
								}
							}
						));
		}
		// The discard count is zeroed only after the flights have time to end, e.g. transfer_time
		// 0.4 gives 0.61 s.
		gameStage.addAction(Actions.sequence(Actions.delay(transfer_time*1.5f+.01f),new Action() {
			@Override
			public boolean act(float delta) {
				game.cardsController.discardSize = 0;
				return true;
			}
		}));
		// Each field slot may hold an attacking card and a beating card; each flies back
		// separately and its slot string is emptied on arrival.
		for (int i=0;i<game.cardsController.numSlotOnField;i++) {
			final int fi = i;
			if(!game.cardsController.slotsOnField[i].cardOnSlot.equals(""))	{
				gameStage.getRoot().findActor("gr_"+game.cardsController.slotsOnField[i].cardOnSlot).clearActions();
				gameStage.getRoot().findActor("gr_"+game.cardsController.slotsOnField[i].cardOnSlot).addAction(Actions.sequence(
						Actions.parallel(
								Actions.moveTo(deckX, deckY, transfer_time),
								Actions.rotateTo(deckRot, transfer_time),
								Actions.scaleTo(deckW/gameStage.getRoot().findActor(game.cardsController.slotsOnField[i].cardOnSlot).getWidth(), deckH/gameStage.getRoot().findActor(game.cardsController.slotsOnField[i].cardOnSlot).getHeight(), transfer_time)
						),
						new Action() {
							@Override
							public boolean act(float delta) {
								((Image)gameStage.getRoot().findActor(game.cardsController.slotsOnField[fi].cardOnSlot)).setDrawable(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());
								actor.setVisible(false);
								game.cardsController.slotsOnField[fi].cardOnSlot = "";
								return true;
							}
						}
						));
			}
			if(!game.cardsController.slotsOnField[i].bitCardOnSlot.equals(""))	{
				gameStage.getRoot().findActor("gr_"+game.cardsController.slotsOnField[i].bitCardOnSlot).clearActions();
				gameStage.getRoot().findActor("gr_"+game.cardsController.slotsOnField[i].bitCardOnSlot).addAction(Actions.sequence(
						Actions.parallel(
								Actions.moveTo(deckX, deckY, transfer_time),
								Actions.rotateTo(deckRot, transfer_time),
								Actions.scaleTo(deckW/gameStage.getRoot().findActor(game.cardsController.slotsOnField[i].bitCardOnSlot).getWidth(), deckH/gameStage.getRoot().findActor(game.cardsController.slotsOnField[i].bitCardOnSlot).getHeight(), transfer_time)
						),
						new Action() {
							@Override
							public boolean act(float delta) {
								((Image)gameStage.getRoot().findActor(game.cardsController.slotsOnField[fi].bitCardOnSlot)).setDrawable(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());
								actor.setVisible(false);
								game.cardsController.slotsOnField[fi].bitCardOnSlot = "";
								return true;
							}
						}
						));
			}
		}
		// Zeroed at once because the loop above has already read every slot.
		game.cardsController.numSlotOnField = 0;
		
		for (int i=0;i<game.cardsController.numCardsInHand;i++) {
			final int fi = i;
			gameStage.getRoot().findActor("gr_"+game.cardsController.cardsInHand[i]).clearActions();
			gameStage.getRoot().findActor("gr_"+game.cardsController.cardsInHand[i]).addAction(Actions.sequence(
					Actions.parallel(
							Actions.moveTo(deckX, deckY, transfer_time),
							Actions.rotateTo(deckRot, transfer_time),
							Actions.scaleTo(deckW/gameStage.getRoot().findActor(game.cardsController.cardsInHand[i]).getWidth(), deckH/gameStage.getRoot().findActor(game.cardsController.cardsInHand[i]).getHeight(),transfer_time)
					),
					new Action() {
						@Override
						public boolean act(float delta) {
							((Image)gameStage.getRoot().findActor(game.cardsController.cardsInHand[fi])).setDrawable(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());
							actor.setVisible(false);
							game.cardsController.cardsInHand[fi] = "";
							return true;
						}
					}
					));
		}
		// After the same delay the hand count is zeroed and card_handing runs, so dealing starts
		// only once the old hand has flown back.
		gameStage.addAction(Actions.sequence(Actions.delay(transfer_time*1.5f+.01f),new Action() {
			@Override
			public boolean act(float delta) {
				game.cardsController.numCardsInHand = 0;
				card_handing();
				return true;
			}
		}));
		// Opponents' cards are sent back to the deck and removed from the stage
		for (int i=1;i<6;i++) {
			for(int j=0;j<game.gameController.players[i].numCardsInHand;j++) {
					gameStage.getRoot().findActor(String.valueOf(i)+String.valueOf(game.gameController.players[i].numCardsInHand-1-j)).clearActions();
					gameStage.getRoot().findActor(String.valueOf(i)+String.valueOf(game.gameController.players[i].numCardsInHand-1-j)).addAction(Actions.sequence(
							Actions.parallel(
									Actions.moveTo(deckX, deckY, transfer_time),
									Actions.rotateTo(deckRot, transfer_time),
									Actions.scaleTo(deckW/gameStage.getRoot().findActor(String.valueOf(i)+String.valueOf(game.gameController.players[i].numCardsInHand-1-j)).getWidth(), deckH/gameStage.getRoot().findActor(String.valueOf(i)+String.valueOf(game.gameController.players[i].numCardsInHand-1-j)).getHeight(),transfer_time)
							),
							new Action() {
								@Override
								public boolean act(float delta) {
									((Image)actor).setDrawable(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());
									actor.setVisible(false);
									// Opponents' card actors are removed from the stage after the
									// flight, unlike the player's cards, which are only hidden.
									actor.remove();
									return true;
								}
							}
							));
			}
			game.gameController.players[i].numCardsInHand = 0;
		}
		
		// Every card of the full set goes back to the deck
		for (int i=0;i<52;i++) {
			final Actor card = gameStage.getRoot().findActor(game.cardsController.cardsProperties[i].name);
			if(game.cardsController.cardsProperties[i].status != -1) game.cardsController.cardsProperties[i].status = 0;
			gameStage.getRoot().findActor("gr_"+game.cardsController.cardsProperties[i].name).addAction(Actions.sequence(
					Actions.parallel(
							Actions.moveTo(deckX, deckY, transfer_time),
							Actions.rotateTo(deckRot, transfer_time),
							Actions.scaleTo(deckW/card.getWidth(), deckH/card.getHeight(), transfer_time)
					),
					new Action() {
						@Override
						public boolean act(float delta) {
							((Image)card).setDrawable(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());
							actor.setVisible(false);
							return true;
						}
					}
					));
		}
		// The deck image reappears after 0.3 s and delayAnim is reset at that moment.
		gameStage.getRoot().findActor("deckImage").addAction(Actions.sequence(Actions.delay(0.3f),new Action() {
			@Override
			public boolean act(float delta) {
				actor.setVisible(true);
				delayAnim = 0;
				return true;
			}
		}));
		isSurrender = false;
		// Both message labels are hidden at once, cutting short any error shown by show_error.
		gameStage.getRoot().findActor("labelInfo").setVisible(false);
		gameStage.getRoot().findActor("labelSh").setVisible(false);
	}
	
	public int get_prev_player(int player) {
		// Seats wrap around: with playersNum 4, seat 0 gives 3 and seat 2 gives 1.
		return player==0?game.gameController.playersNum-1:player-1;
	}
	
}
