/*
 * Builds the pre-game overlay on gameStage and the friend-invite popup that opens from it.
 * create_game_parameters places a bet icon with its amount, three rule icons, an optional password
 * label, an optional GameCh notice and an "Invite friends" button. Actors are looked up again by
 * name on the stage, so the bet pieces are reused rather than rebuilt. Clicking the button shows
 * the popup if it already exists. Otherwise it builds the popup, which needs an actor named
 * "myPanel" on the stage, then either requests "friend_list" from the server or calls
 * fillfriendList at once. fillfriendList adds one row per FRIEND entry to the popup's
 * "friendsTable", and tapping a row sends "invite_to_game" for that user.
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
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;
import com.pelmelin.controllers.FriendsController;
import com.pelmelin.net.AsynchronousLoadingAndCache;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameScreen implements Screen{
	
	DurakGame game;

	public Stage gameStage;

	public void create_game_parameters(){
		
		// The bet icon is created only on the first call; later calls just make the existing one
		// visible again. With appWidth 1000 it is 70 by about 59.7 and sits 7 units in from the
		// top-right corner (x = 1000 - 77 = 923).
		if(gameStage.getRoot().findActor("betImage") == null){
			Image betImage = new Image(game.appController.appTextureAtlas.findRegion("dollar"));
			betImage.setSize(0.07f*game.appController.appWidth, 0.05965517f*game.appController.appWidth);
			betImage.setPosition(game.appController.appWidth - 1.1f*betImage.getWidth(), 
					game.appController.appHeight - betImage.getHeight() - 0.1f*betImage.getWidth());
			betImage.setName("betImage");
			gameStage.addActor(betImage);
		}else{
			gameStage.getRoot().findActor("betImage").setVisible(true);
		}

		if(gameStage.getRoot().findActor("betLabel") == null){
			LabelStyle ls = new LabelStyle(game.fontGenerator.create_font("Arial", 
					(int)(0.03f*game.appController.appHeight)), Color.WHITE);
			// The label is placed so that its right edge touches the bet icon's left edge, and it
			// takes the icon's height. This is why the icon must be added first:
			// findActor("betImage") is read three times here.
			final Label betLabel = new Label(game.appController.propertyController.format_bet(game.gameController.bet), ls);
			betLabel.setHeight(gameStage.getRoot().findActor("betImage").getHeight()); //дболжен ограничиваться
			betLabel.setAlignment(Align.center);
			betLabel.setName("betLabel");
			betLabel.setPosition(
					gameStage.getRoot().findActor("betImage").getX()-betLabel.getWidth(), 
					gameStage.getRoot().findActor("betImage").getY());
			gameStage.addActor(betLabel);
		}else{
			((Label)gameStage.getRoot().findActor("betLabel")).setText(game.appController.propertyController.format_bet(game.gameController.bet));
			gameStage.getRoot().findActor("betLabel").setVisible(true);
		}
	
		
		final Group typeImages = new Group();
		// The group spans 40% of the screen width, starting at 30% from the left, near the top.
		// Each icon below is 20% of the group's width, with its height scaled to keep the region's
		// aspect ratio. With appWidth 1000 the group is 400 wide and each icon is 80 wide. From
		// left to right they sit at x 40 (swImage), 160 (nbImage) and 280 (chImage), with 40-unit
		// gaps between them.
		typeImages.setSize(0.4f*game.appController.appWidth, 0.08f*game.appController.appHeight);
		typeImages.setPosition(0.3f*game.appController.appWidth, 0.94f*game.appController.appHeight);
		Image nbImage;
		// Each of the three flags picks one of two icons from the property atlas, so the row
		// always holds exactly three images.
		if (game.gameController.gameNb){
			nbImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidivanie_po_sosednim"));
		}else{
			nbImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidivanie_ot_vseh"));
		}
		nbImage.setSize(0.2f*typeImages.getWidth(), 
				nbImage.getHeight()*0.2f*typeImages.getWidth()/nbImage.getWidth());
		nbImage.setX(0.4f*typeImages.getWidth());
		typeImages.addActor(nbImage);
		nbImage.setName("nbImage");
		Image swImage;
		if (game.gameController.gameSw){
			swImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_perevodnoi_durak"));
		}else{
			swImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidnoi_durak"));
		}
		swImage.setSize(0.2f*typeImages.getWidth(), 
				swImage.getHeight()*0.2f*typeImages.getWidth()/swImage.getWidth());
		swImage.setX(0.1f*typeImages.getWidth());
		typeImages.addActor(swImage);
		swImage.setName("swImage");
		Image chImage;
		if (game.gameController.gameCh){
			chImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_bandit"));
		}else{
			chImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_chestnaia_igra"));
		}
		chImage.setSize(0.2f*typeImages.getWidth(), 
				chImage.getHeight()*0.2f*typeImages.getWidth()/chImage.getWidth());
		chImage.setX(0.7f*typeImages.getWidth());
		typeImages.addActor(chImage);
		chImage.setName("chImage");
		// Turning off touch keeps the icon row from taking touches meant for actors underneath it.
		typeImages.setTouchable(Touchable.disabled);
		typeImages.setName("typeImages");
		gameStage.addActor(typeImages);
		
		
		// The password label is added only for a non-empty password, and its text is the localized
		// "Password" followed by the value.
		if (!game.gameController.password.equals("")){
			Label password = new Label(game.languageManager.getString("Password")+
					": "+game.gameController.password, new LabelStyle(game.fontGenerator.
							create_font("Arial", (int)(0.03f*game.appController.appHeight)),
							Color.WHITE));
			password.setWidth(typeImages.getWidth());
			password.setAlignment(Align.center);
			password.setPosition(typeImages.getX(), 0.22f*game.appController.appHeight);
			gameStage.addActor(password);
			password.setName("password");
		}
		// The GameCh notice wraps inside 80% of the screen width, centred horizontally at 15% of
		// the height.
		if (game.gameController.gameCh){
			Label gameCh = new Label(game.languageManager.getString("GameCh"), 
					new LabelStyle(game.fontGenerator.create_font("Arial", 
							(int)(0.03f*game.appController.appHeight)), Color.WHITE));
			gameCh.setWidth(0.8f*game.appController.appWidth); //должен ограничиваться
			gameCh.setAlignment(Align.center);
			gameCh.setWrap(true);
			gameCh.setPosition(0.1f*game.appController.appWidth, 0.15f*game.appController.appHeight);
			gameStage.addActor(gameCh);
			gameCh.setName("gameCh");
		}
		

		final TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle(
				new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("game_button_invite")),
				new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("game_button_invite_press")),
				null, game.fontGenerator.LobsterFont);
		final TextButton invite = new TextButton(game.languageManager.getString("Invite friends"), tbs);
		// The button height is fixed at 8% of appHeight, and its width is scaled from the button's
		// preferred aspect ratio. For example, with appHeight 800 and a preferred size of 200 by
		// 50, the button ends up 256 by 64 and is then centred horizontally.
		invite.setSize(0.08f*game.appController.appHeight*invite.getWidth()/invite.getHeight(), 0.08f*game.appController.appHeight);
		invite.setPosition(0.5f*game.appController.appWidth-0.5f*invite.getWidth(), 0.28f*game.appController.appHeight);
		invite.getLabel().setFontScale(0.35f);
		invite.getLabel().setSize(invite.getLabel().getMinWidth(), invite.getLabel().getMinHeight());
		invite.getLabel().setAlignment(Align.center);
		// touchDown returns true so that this listener also receives the touchUp and touchDragged
		// events for the same touch. The label turns black while pressed and white on release.
		// While dragging, isPressed makes the label go white when the finger leaves the button and
		// black again when it comes back.
		invite.addListener(new InputListener(){
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
				invite.getLabel().setColor(Color.BLACK);
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				invite.getLabel().setColor(Color.WHITE);
			}
			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
				if (!invite.isPressed()) invite.getLabel().setColor(Color.WHITE);
				else invite.getLabel().setColor(Color.BLACK);
			}
		});
		invite.addListener(new ClickListener(){
			public void clicked(InputEvent event, float x, float y){
				// The popup is built once and afterwards only hidden and shown, so its friend rows
				// and registered listeners persist between opens.
				if (gameStage.getRoot().findActor("inviteGroup") != null){
					gameStage.getRoot().findActor("inviteGroup").setVisible(true);
				}else{
					// Server "fl_update" and "fl_delete" commands are routed to friendsScreen's
					// handlers while this popup is in use.
					game.mConnector.setGUICommandListener("fl_update", game.friendsScreen.onFlUpdateListener);
					game.mConnector.setGUICommandListener("fl_delete", game.friendsScreen.onFlDeleteListener);
					
					// inviteBack is a full-screen group that catches taps outside the panel.
					// Inside this block the name "invite" refers to the popup panel Group, not to
					// the button.
					final Group inviteBack = new Group();
					inviteBack.setSize(game.appController.appWidth, game.appController.appHeight);
					final Group invite = new Group();
					inviteBack.setName("inviteGroup");
					
					Image inviteOverlay = new Image(game.appController.appTextureAtlas.findRegion("overlay_smilie"));
					float sc = 1;
					inviteOverlay.setSize(0.7f*game.appController.appWidth, 
							0.7f*game.appController.appWidth*inviteOverlay.getHeight()/inviteOverlay.getWidth()); //предварительно
					// The overlay starts at 70% of the screen width. It is scaled down if its
					// height would exceed 60% of the space above myPanel. For example, with
					// appWidth 1000, appHeight 800 and a myPanel height of 200: a 700 by 600
					// overlay is over the 360 limit, so sc = 0.6 and the overlay becomes 420 by
					// 360.
					if (inviteOverlay.getHeight() > 0.6f*(game.appController.appHeight - gameStage.getRoot().findActor("myPanel").getHeight())){
						sc = 0.6f*(game.appController.appHeight - gameStage.getRoot().findActor("myPanel").getHeight())/inviteOverlay.getHeight();
					}
					inviteOverlay.setSize(inviteOverlay.getWidth()*sc, inviteOverlay.getHeight()*sc);
					inviteOverlay.setPosition(0.5f*(game.appController.appWidth - inviteOverlay.getWidth()),
							0.5f*(game.appController.appHeight - inviteOverlay.getHeight()));
					// The panel takes over the overlay's centred bounds, and the overlay is reset
					// to (0, 0) in the panel's own coordinates. Everything added afterwards is
					// therefore positioned relative to the panel.
					invite.setBounds(inviteOverlay.getX(), inviteOverlay.getY(), inviteOverlay.getWidth(), inviteOverlay.getHeight());
					inviteOverlay.setPosition(0, 0);
					invite.addActor(inviteOverlay);
					
					final TextureRegionDrawable cancel = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("round_button_cancel"));
					final TextureRegionDrawable cancelPress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("red circle"));
					final Image cancelImage = new Image(cancel);
					cancelImage.setSize(0.06535948f*invite.getWidth(), 0.06557377f*invite.getWidth());
					// The close button is sized and placed as fractions of the panel, near its
					// top-left corner.
					cancelImage.setPosition(0.07540984f*invite.getWidth(), invite.getHeight()-0.042075735f*invite.getHeight()-cancelImage.getHeight());
					cancelImage.addListener(new InputListener(){
						public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
							cancelImage.setDrawable(cancelPress);
							return true;
						}
						public void touchUp(InputEvent event, float x, float y, int pointer, int button){
							cancelImage.setDrawable(cancel);
						}
					});
					cancelImage.addListener(new ClickListener(){
						// Closing only hides inviteBack. The popup stays on the stage for the
						// reuse branch above.
						public void clicked(InputEvent event, float x, float y){
							if (game.soundsController.soundOn) game.soundsController.btnSound.play();
							inviteBack.setVisible(false);
						}
					});
					invite.addActor(cancelImage);
										
					Table scrollTable = new Table(); 
					ScrollPane scrollableTable = new ScrollPane(scrollTable);
					scrollableTable.setSmoothScrolling(true);
					// Horizontal scrolling is disabled and vertical scrolling is enabled. The
					// overlay's X and Y are 0 here, so the pane is inset 7% from the sides and 10%
					// from the bottom of the panel.
					scrollableTable.setScrollingDisabled(true, false);
					scrollableTable.setName("friendsPane");
					scrollTable.setName("friendsTable");
					
					scrollableTable.setSize(0.86f*inviteOverlay.getWidth(), 0.75f*inviteOverlay.getHeight());
					scrollableTable.setPosition(inviteOverlay.getX() + 0.07f*inviteOverlay.getWidth(), inviteOverlay.getY() + 0.1f*inviteOverlay.getHeight());
					
					scrollTable.setSize(0.86f*inviteOverlay.getWidth(), 0.75f*inviteOverlay.getHeight());
					// top() keeps the rows packed against the top of the table when there are
					// fewer rows than the pane can hold.
					scrollTable.top();
					
					invite.addActor(scrollableTable);
					
					inviteBack.addListener(new ClickListener(){
						public void clicked(InputEvent event, float x, float y){
							// Gdx.input reports Y from the top of the screen, so it is flipped
							// with appHeight before it is compared with the panel's bounds. The
							// test treats screen pixels as stage units, and any click outside the
							// panel hides the popup.
							if ((Gdx.input.getX() < invite.getX())||(Gdx.input.getX() > invite.getRight()) ||
									(game.appController.appHeight - Gdx.input.getY() < invite.getY()) ||
									(game.appController.appHeight - Gdx.input.getY() > invite.getTop())){
								inviteBack.setVisible(false);
							}
						}
					});
					inviteBack.addActor(invite);
					gameStage.addActor(inviteBack);
					
					// A null friendsController means the friend list has not been loaded yet. The
					// controller is created and the full list is requested from the server;
					// otherwise the cached list is shown right away.
					if (game.appController.friendsController == null){
						game.appController.friendsController = new FriendsController();
						game.mConnector.sendCommand("friend_list"); //получаем полный список друзей
					}else{ //все уже загружено, просто заполняем friendsPane
						fillfriendList();
					}
				}
			}
		});
		invite.setName("invite");
		gameStage.addActor(invite);
	}
	
	
	//СПИСКИ
	public void fillfriendList(){
		// The table exists only after the popup has been built. Before that this method does
		// nothing.
		final Table scrTable = (Table)gameStage.getRoot().findActor("friendsTable");
		
		if (scrTable != null){
			JSONArray users = game.appController.friendsController.friendsList;
			
			for (int i=0; i<users.length(); i++){
				// Entries that are not objects, or whose kind is not "FRIEND", are skipped. optInt
				// yields 0 if the nested user has no id.
				if ((users.optJSONObject(i) != null) &&
						(users.optJSONObject(i).optString("kind").equals("FRIEND"))){
					final int idInt = users.optJSONObject(i).optJSONObject("user").optInt("id");
					
					final Group user = new Group();
					// Each row is 20% of the table height, so five rows fill the visible pane. The
					// avatar is 70% of the row height and offset by 0.075 inside the 85% frame,
					// which centres it: (0.85 - 0.7) / 2 = 0.075.
					user.setSize(scrTable.getWidth(), 0.2f*scrTable.getHeight());
					Image frame = new Image(game.appController.appTextureAtlas.findRegion("ava_88x88_with_shadow"));
					frame.setSize(0.85f*user.getHeight(), 0.85f*user.getHeight());
					frame.setPosition(0.07f*user.getHeight(), 0.08f*user.getHeight());
					user.addActor(frame);
					
					final Image avatar = new Image(game.appController.appTextureAtlas.findRegion("ava_default"));
					avatar.setSize(0.7f*user.getHeight(), 0.7f*user.getHeight());
					avatar.setPosition(0.07f*user.getHeight() + 0.075f*user.getHeight(), 0.08f*user.getHeight() + 0.075f*user.getHeight());
					user.addActor(avatar);
					
					final String v = users.optJSONObject(i).optJSONObject("user").optString("avatar");
					if ((v.equals("")) || (v == null) || (v.equals("null"))){
						// TextureData must be prepared before consumePixmap. The pixmap goes
						// through round_image and the source texture is disposed, so only the
						// texture built from the rounded pixmap stays in use.
						Texture texture = new Texture(Gdx.files.internal("data/ava_default.png"));
						TextureData td = texture.getTextureData();
						td.prepare();
						Pixmap pi = game.round_image(td.consumePixmap());
						texture.dispose();
						
						Drawable t = new TextureRegionDrawable(new TextureRegion(new Texture(pi)));
						avatar.setDrawable(t);
					}else{
						if (game.appController.imageLoader.is_exist(v, false)){
							// The texture is created inside postRunnable so that it is built on
							// the rendering thread.
							Gdx.app.postRunnable(new Runnable() {
								public void run() {
									File root = new File(game.appController.imageLoader.get_path(v));
									// The cached file is named by the URL's hashCode plus ".cim",
									// inside the directory given by get_path, and is read with
									// PixmapIO.readCIM.
									File sdImageMainDirectory = new File(root, v.hashCode()+".cim");
		
									Pixmap pixmap = PixmapIO.readCIM(new FileHandle(sdImageMainDirectory));
									
									Pixmap pi = game.round_image(pixmap);
																	
									Drawable t = new TextureRegionDrawable(new TextureRegion(new Texture(pi)));
									avatar.setDrawable(t);
								}});
						}else{
							// When the image is not cached, the avatar is hidden and a spinner is
							// shown in its centre: an offset of 0.35 plus a size of 0.3 leaves
							// 0.35 on each side. The URL, the hidden avatar and the spinner image
							// are then passed to loading_image.
							avatar.setVisible(false);
							
							ProgressBar prb = new ProgressBar(game, 
									game.appController.appTextureAtlas.findRegion("progress"));
							prb.progressBarImage.setSize(0.3f*avatar.getWidth(), 0.3f*avatar.getHeight());
							prb.progressBarImage.setPosition(avatar.getX()+0.35f*avatar.getWidth(), avatar.getY()+0.35f*avatar.getHeight());
							prb.progressBarImage.setZIndex(1000);
							prb.progressBarImage.setName("prbAvatarMenu");
							user.addActor(prb.progressBarImage);
							
							prb.show_progress_bar(10f, true); 
							
							AsynchronousLoadingAndCache ap = new AsynchronousLoadingAndCache(); 
							ap.loading_image(v, game, true, -1, avatar, prb.progressBarImage, true);
						}
					}
					
					Label name = new Label(users.optJSONObject(i).optJSONObject("user").optString("name"), 
							new LabelStyle(game.fontGenerator.ArialFont, Color.GRAY));
					name.setFontScale(0.2f);
					name.setHeight(0.65f*user.getHeight());
					// The name sits just to the right of the avatar, using the same fractions of
					// the row height.
					name.setPosition(avatar.getRight() + 0.07f*user.getHeight(), 0.05f*user.getHeight()); //0.07 зависит от размера шрифта!
					user.addActor(name);
					
					final TextureRegionDrawable buttonUnpress = new TextureRegionDrawable(
							game.appController.appTextureAtlas.findRegion("game_button_add_red"));
					final TextureRegionDrawable buttonPress = new TextureRegionDrawable(
							game.appController.appTextureAtlas.findRegion("game_button_add_red_press"));
					final Image inviteButton = new Image(buttonUnpress);
					inviteButton.setSize(0.8f*user.getHeight(), 0.8f*user.getHeight());
					// The add button keeps a 10% margin from the row's right edge and takes 80% of
					// the row height.
					inviteButton.setPosition(user.getWidth()-1.1f*inviteButton.getWidth(), 0.1f*user.getHeight());
					user.addActor(inviteButton);
					
					// A capture listener sees every touch on the row before its children do, so
					// pressing anywhere in the row shows the button's pressed image.
					user.addCaptureListener(new InputListener(){
						public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
							inviteButton.setDrawable(buttonPress);
							return true;
						}
						public void touchUp(InputEvent event, float x, float y, int pointer, int button){
							inviteButton.setDrawable(buttonUnpress);
						}
					});
					
					user.addListener(new ClickListener(){
						public void clicked(InputEvent event, float x, float y){
							// After one click the button shows a check mark and the row stops
							// accepting touches, so each friend is invited at most once per row.
							// The server receives "invite_to_game" with that friend's user_id, and
							// a JSONException from put is only printed.
							inviteButton.setDrawable(new TextureRegionDrawable(
									game.appController.appTextureAtlas.findRegion("game_button_red_check")));
							user.setTouchable(Touchable.disabled);
							
							JSONObject params;
							try {
								params = new JSONObject();
								params.put("user_id", idInt);
								game.mConnector.sendCommand("invite_to_game", params); 
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					
					// row() after each add puts every friend on its own line.
					scrTable.add(user); 
					scrTable.row(); 
				}
			}								
		}
	}
}
