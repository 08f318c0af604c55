/*
 * Shows a scrollable list of open games that the server reports for the user's current filters,
 * below a tappable filter summary panel and above a bottom tab bar. show() sends a lookup_start
 * request built from the property controller's filter flags and attaches handlers for the "g",
 * "gl" and "gd" commands; those handlers add, update or flag entries in the gList JSON array, and
 * most changes rebuild every row through create_game_list and create_join_game_button. Removed
 * games stay in gList with a "remove" flag, so indices found by find_ind keep pointing at the same
 * entries. stop_lookup runs from hide(), a row tap and the filter panel tap; it tells the server
 * to stop and nulls gList and the scroll objects, so later messages add no rows until show()
 * creates them again. Bet limits are requested once, then cached on the connector and in settings.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;
import com.pelmelin.net.JsonCommandListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose single stage holds the filter panel, the scroll pane of game rows, the bottom bar
 * and actors shared from DurakGame; the constructor builds the lasting parts once and show()
 * rebuilds the list state on each visit.
 */
public class SearchGameScreen implements Screen {
	/**
	 * Every actor lookup by name in this class goes through this stage's root, so names such as
	 * "vPImage", "betDiapason" and "gameName"+id must be unique on it.
	 */
	public Stage searchGameStage;
	DurakGame game;
	/**
	 * Normal and pressed arrow drawables, created in show_filters and shared by the panel's arrow
	 * and every row's arrow.
	 */
	Drawable next, nextpress;
	/**
	 * Icon size written by show_filters for the panel and overwritten by each
	 * create_join_game_button call with 1.2 times the row unit; only the row builder reads it
	 * afterwards.
	 */
	float iconw, iconh;
	ScrollPane scrollPaneGames;
	Table scrollTable;
	/**
	 * Ids of games that have had a row built; onGListener uses it to choose between adding a new
	 * entry and updating an existing one. Cleared only by stop_lookup.
	 */
	ArrayList<Long> gameList;
	/**
	 * Game entries received since show(), in arrival order, each carrying a "remove" flag; removed
	 * entries are kept, not deleted. Null between stop_lookup and the next show().
	 */
	JSONArray gList;
	/**
	 * Entries added minus entries flagged removed; create_join_game_button compares the row number
	 * with it to decide whether a row gets a divider.
	 */
	int numGames = 0;
	public Group bottomBar;
	/**
	 * Panel background texture loaded by show_filters; owned here and released in dispose().
	 */
	private Texture backgroundFiltersTexture;
	
	/**
	 * Restores filter defaults first, so the panel drawn by show_filters reflects those flags,
	 * then builds the title, filter panel and bottom bar, which persist across show() and hide().
	 */
	public SearchGameScreen(final DurakGame durakGame) {
		game = durakGame;
		game.appController.propertyController.restore_defaults_parameters();
		gameList = new ArrayList<Long>();
		searchGameStage = new Stage() {
			@Override
			public boolean keyDown(int keyCode) {
				// Back on Android and Escape on desktop both return to the menu screen; the key
				// still reaches the stage's normal handling afterwards.
				if (keyCode == Keys.BACK || keyCode == Keys.ESCAPE) {
					game.setScreen(game.menuScreen);
				}
				return super.keyDown(keyCode);
			}
		};
		game.set_title(searchGameStage, game.languageManager.getString("Opened games"));
		searchGameStage.getRoot().findActor("titleBackground").setVisible(true);
		// show_filters also adds the shutter image straight to the stage before returning, so the
		// shutter comes before the panel in drawing order.
		searchGameStage.addActor(show_filters());
		
		// Z-index 100 moves the title group after the filter panel and shutter in the root's child
		// order, so it draws on top of them.
		searchGameStage.getRoot().findActor("titleGroup").setZIndex(100);
		
		// After the bar is added, this screen's tab is marked with the pressed icon and a red
		// label, and the actor named "findGame" stops receiving touches.
		bottomBar = game.create_bottom_bar(game.mConnector.isNewMsg, searchGameStage);
		bottomBar.setBounds(0, 0, game.appController.appWidth, game.appController.bottomBarHeight);
		searchGameStage.addActor(bottomBar);
		((Image)searchGameStage.getRoot().findActor("buttonImageOpened")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_search_games_press")));
		searchGameStage.getRoot().findActor("findGame").setTouchable(Touchable.disabled);		
		((Label)searchGameStage.getRoot().findActor("buttonLabelOpened")).setColor(Color.RED);
	}
	
	@Override
	public void render(float delta) {	
		// Only the color buffer is cleared; the stage then advances its actions by the frame time
		// from Gdx.graphics and draws.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);				
		searchGameStage.act(Gdx.graphics.getDeltaTime());
		searchGameStage.draw();
	}
	@Override
	public void resize(int width, int height) {}
	/**
	 * Bet limits are requested with "gb" only while the connector has no cached list; the "bets"
	 * reply fills that cache, so later visits skip the request.
	 */
	@Override
	public void show() {
		if (game.mConnector.cacheBets == null) {
			game.mConnector.sendCommand("gb");			
			game.mConnector.setGUICommandListener("bets", onBetsListener);
		}
		// Starts the server-side lookup with the current filter flags; the matching lookup_stop is
		// sent by stop_lookup.
		send_filters();
		// With serverSelector on, the switch icon gets exactly one fresh click listener on each
		// visit, because clearListeners drops the one added last time.
		if (game.serverSelector) {
			((Image)searchGameStage.getRoot().findActor("switchServer")).setDrawable(game.server);
			searchGameStage.getRoot().findActor("switchServer").setVisible(true);
			searchGameStage.getRoot().findActor("switchServer").clearListeners();			
			searchGameStage.getRoot().findActor("switchServer").addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent e, float x, float y) {
					game.appController.nativeUIelems.show_list_view(game.mConnector.tdc.s);
				}
			});			
		} else {
			searchGameStage.getRoot().findActor("switchServer").setVisible(false);
		}
    	// Registers this screen as the current one and as the screen for tab index 1.
    	game.currentScreen = game.searchGameScreen;
    	game.currentTabScreens[1] = game.searchGameScreen;
		// Background and shadow are shared actors; adding them here moves them onto this stage,
		// and z-indexes 0 and 1 keep them behind everything else.
		searchGameStage.addActor(game.background);
		game.background.setZIndex(0);		
		searchGameStage.addActor(game.backgroundShadow);
		game.backgroundShadow.setZIndex(1);
		// Re-applies the filter flags to the panel, since they may have been changed on the
		// filters screen after the constructor ran.
		update_filters();
		// Fresh list state for this visit; it must exist before the g/gl/gd handlers are attached
		// below, because they append to gList and rebuild into scrollTable.
		gList = new JSONArray();
		scrollTable = new Table();
		scrollPaneGames = new ScrollPane(scrollTable);
		game.mConnector.setGUICommandListener("g",  onGListener);
    	game.mConnector.setGUICommandListener("gl", onGLListener);
    	game.mConnector.setGUICommandListener("gd", onGDListener);
		// With the back key caught, Android does not act on it itself, so the stage's keyDown can
		// route it to the menu.
		Gdx.input.setInputProcessor(searchGameStage);
		Gdx.input.setCatchBackKey(true);	
		// netGroup is added last, so it draws above the list and the panel.
		searchGameStage.addActor(game.netGroup);
	}	
	
	/**
	 * Stops the lookup and detaches all four handlers, so connector messages that arrive while
	 * another screen is shown no longer reach this screen's state.
	 */
	@Override
	public void hide() {
		stop_lookup();
		game.mConnector.setGUICommandListener("g", null);
    	game.mConnector.setGUICommandListener("gl", null);
    	game.mConnector.setGUICommandListener("gd", null);
    	game.mConnector.setGUICommandListener("bets", null);
	}
	
	/**
	 * Handles one game message. An id without a row is appended with "remove" false and triggers a
	 * full rebuild. A known id that is still active only gets its stored "name" and "cp" replaced
	 * plus an in-place label change, with no rebuild. A known id whose entry was flagged removed
	 * is appended again as a new entry; the old flagged copy stays and create_game_list skips it.
	 */
	JsonCommandListener onGListener = new JsonCommandListener() {
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			if (!gameList.contains(obj.optLong("id"))) {
				numGames++;
				if (gList != null) {
					gList.put(obj);
					try {
						gList.optJSONObject(gList.length() - 1).put("remove", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					create_game_list();
				}
			} else {				
				// find_ind returns the last matching index, so after a game is re-added it finds
				// the newest copy; e.g. id 7 flagged at index 2 and appended again at index 5
				// resolves to 5.
				int ind = find_ind(obj.optLong("id"));				
				if (!gList.optJSONObject(ind).optBoolean("remove")) {					
					try {
						gList.optJSONObject(ind).put("name", obj.optString("name"));
						gList.optJSONObject(ind).put("cp", obj.optString("cp"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A zero cp makes update_game_in_list leave the slash label alone.
					int cp = obj.optInt("cp");
					update_game_in_list(obj.optLong("id"), obj.optString("name"), cp);
				} else {
					numGames++;
					if (gList != null) {
						gList.put(obj);
						try {
							gList.optJSONObject(gList.length() - 1).put("remove", false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						create_game_list();
					}
				}
			}
		}
	};
	
	/**
	 * Handles a batch: each element of the "g" array is appended with "remove" false, and the list
	 * is rebuilt once after the loop rather than once per game. No gameList check happens here;
	 * every element is appended.
	 */
	JsonCommandListener onGLListener = new JsonCommandListener() {
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			JSONArray faobj = obj.optJSONArray("g");
			for (int i = 0; i < faobj.length(); i++) {
				JSONObject fobj = faobj.optJSONObject(i);								
				numGames++;
				if (gList != null) {
					gList.put(fobj);
					try {
						gList.optJSONObject(gList.length() - 1).put("remove", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			create_game_list();
		}
	};
	
	/**
	 * Handles a removal by flagging the entry "remove" true instead of deleting it, which keeps
	 * the other entries' indices unchanged. Unknown ids (index -1) and already-flagged entries are
	 * ignored, so a repeated message does not decrement numGames twice.
	 */
	JsonCommandListener onGDListener = new JsonCommandListener() {
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			Long gameID = obj.optLong("id");
 			if (gList != null) {
				int ind = find_ind(gameID);
				if (ind != -1 && !gList.optJSONObject(ind).optBoolean("remove")) {
					try {
						gList.optJSONObject(ind).put("remove", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					numGames--;
					create_game_list();	
				}
			}
		}
	};
	
	/**
	 * Caches the "v" array on the connector, takes its first and last elements as betMin and
	 * betMax, and saves both to settings; e.g. [10, 50, 100] gives 10 and 100. Then refreshes the
	 * panel's range label and, when it exists, the filters screen.
	 */
	JsonCommandListener onBetsListener = new JsonCommandListener() {
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			game.mConnector.cacheBets = new JSONArray();
			game.mConnector.cacheBets = obj.optJSONArray("v");
			game.appController.propertyController.betMin = game.mConnector.cacheBets.optLong(0);
			game.appController.propertyController.betMax = game.mConnector.cacheBets.optLong(game.mConnector.cacheBets.length()-1);
			game.appController.settings.putLong("betMin", game.appController.propertyController.betMin);
			game.appController.settings.putLong("betMax", game.appController.propertyController.betMax);
			game.appController.settings.flush();
			update_bets_values();
			// Both this call and update_bets_values use game.filtersScreen only once it exists.
			if (game.filtersScreen != null)
				game.filtersScreen.update_bets_titles();
		}
	};
	
	@Override
	public void pause() {}
	@Override
	public void resume() {}
	/**
	 * Releases the panel texture; nulling the field makes a second dispose() do nothing.
	 */
	@Override
	public void dispose() {
		if (backgroundFiltersTexture != null) {
			backgroundFiltersTexture.dispose();
			backgroundFiltersTexture = null;
		}
	}	
	
	/**
	 * Builds one row for a game entry; i is the 1-based number of the shown row. Sizes derive from
	 * h = 0.065 * appWidth: the row is 3h tall and icons are 1.2 * 1.2h, so appWidth 480 gives h
	 * 31.2, row height 93.6 and icons about 44.9. The arrow copies the size and x of the panel's
	 * "next" image so rows line up with the panel. Also records the id in gameList and attaches
	 * press-highlight and join handlers.
	 */
	Group create_join_game_button(JSONObject obj, int i) {
		final long gameID = obj.optLong("id");
		Group joingame = new Group();
		final Image n = (Image) searchGameStage.getRoot().findActor("next");
		float h = 0.065f*game.appController.appWidth;
		iconh = 1.2f*h;
		iconw = 1.2f*h;
		joingame.setSize(searchGameStage.getWidth(), 3*h);		
		// A divider is drawn on every row whose number is below numGames; when numGames equals the
		// shown count, e.g. 3, rows 1 and 2 get one and row 3 does not.
		if (i < numGames) {
			Image delimeterImage = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
			delimeterImage.setWidth(joingame.getWidth());
			joingame.addActor(delimeterImage);
		}
				
		final Image nextImage = new Image(next);
		nextImage.setSize(n.getWidth(), n.getHeight());
		// Vertically centered in the row, at the same x as the panel's arrow.
		nextImage.setPosition(n.getX(), joingame.getHeight()/2 - nextImage.getHeight()/2);
		joingame.addActor(nextImage);

		Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);		
		Label l = new Label(obj.optString("name"), ls);
		l.setTouchable(Touchable.disabled);
		l.setFontScale(0.2f);			
		l.setHeight(0.03f*game.appController.appHeight);	
		// The name sits at the top of the row: its y is row height minus label height, and the
		// icons below hang from that y.
		float lh = joingame.getHeight() - l.getHeight();
		// Shrinks the name to fit 90% of the screen width; with appWidth 480 the limit is 432, so
		// a name measuring 540 at scale 0.2 gets scale 0.2 * 432 / 540 = 0.16.
		if (l.getMinWidth() > 0.9f*game.appController.appWidth)
			l.setFontScale(0.2f*(0.9f*game.appController.appWidth)/l.getMinWidth());
		l.setWidth(game.appController.appWidth);
		// Alignment 1 is center; with the label spanning the full width, the name is centered
		// across the row.
		l.setAlignment(1);
		l.setPosition(joingame.getWidth()/2 - l.getWidth()/2, lh);
		l.setName("gameName"+gameID);
		joingame.addActor(l);
		
		// w is half the width left of the arrow, so 2*w is the arrow's left edge when the row is
		// as wide as the panel. The deck, sw, nb and ch icons take four slots from 2w - 4iw up to
		// 2w, just below the name.
		float w = (joingame.getWidth() - 1.5f*nextImage.getWidth())/2;
		float iw = 1.2f*iconw;
		float ih = 1.2f*iconh;
		// Deck icon only for 24, 36 or 52; any other value leaves its slot empty.
		if (obj.optInt("deck") == 24) {
			Image dsImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_24_"));
			dsImage.setSize(iw, ih);
			dsImage.setPosition(2*w - 4*iw, l.getY() - ih);
			joingame.addActor(dsImage);
		} else if (obj.optInt("deck") == 36) {
			Image dsImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_36_"));
			dsImage.setSize(iw, ih);
			dsImage.setPosition(2*w - 4*iw, l.getY() - ih);
			joingame.addActor(dsImage);
		} else if (obj.optInt("deck") == 52) {
			Image dsImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_52_"));
			dsImage.setSize(iw, ih);
			dsImage.setPosition(2*w - 4*iw, l.getY() - ih);
			joingame.addActor(dsImage);
		}
		
		// sw, nb and ch each choose between two icons, so these three slots are always filled.
		if (obj.optBoolean("sw")) {
			Image vImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_perevodnoi_durak"));
			vImage.setSize(iw, ih);
			vImage.setPosition(2*w - 3*iw, l.getY() - ih);
			joingame.addActor(vImage);
		} else {
			Image vImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidnoi_durak"));
			vImage.setSize(iw, ih);
			vImage.setPosition(2*w - 3*iw, l.getY() - ih);
			joingame.addActor(vImage);
		}

		if (obj.optBoolean("nb")) {
			Image tImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidivanie_po_sosednim"));
			tImage.setSize(iw, ih);
			tImage.setPosition(2*w - 2*iw, l.getY() - ih);
			joingame.addActor(tImage);
		} else {
			Image tImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidivanie_ot_vseh"));
			tImage.setSize(iw, ih);
			tImage.setPosition(2*w - 2*iw, l.getY() - ih);
			joingame.addActor(tImage);
		}

		if (obj.optBoolean("ch")) {
			Image mImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_bandit"));
			mImage.setSize(iw, ih);
			mImage.setPosition(2*w - iw, l.getY() - ih);
			joingame.addActor(mImage);
		} else {
			Image mImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_chestnaia_igra"));
			mImage.setSize(iw, ih);
			mImage.setPosition(2*w - iw, l.getY() - ih);
			joingame.addActor(mImage);
		}
				
		Label.LabelStyle lsb = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);			
		// Bet text is right-aligned in a box 14% of the row wide starting at 4%, so it ends at
		// 18%, just before the dollar icon at 19%.
		Label betVal = new Label(game.appController.propertyController.format_bet(obj.optLong("bet")), lsb);
		betVal.setTouchable(Touchable.disabled);
		// The same scale formula is used for both player count labels below, so all three texts
		// render at one size.
		betVal.setFontScale(ih*0.7f/(0.15f*game.appController.appHeight));			
		betVal.setHeight(ih*0.7f);
		betVal.setWidth(0.14f*joingame.getWidth());
		betVal.setAlignment(Align.right);
		betVal.setPosition(0.04f*joingame.getWidth(), l.getY() - ih);		
		joingame.addActor(betVal);	
		
		Image dollarImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_dollar"));
		dollarImage.setSize(iw, ih);
		dollarImage.setPosition(0.19f*joingame.getWidth(), l.getY() - dollarImage.getHeight());
		joingame.addActor(dollarImage);
		
		// xpos starts 0.4 icon widths right of the dollar icon. When "cp" is positive a "cp/"
		// label goes there and xpos moves to its right end, so the "p" text follows it; otherwise
		// "p" alone takes that spot. The man icon is then placed right after the "p" text.
		float xpos = dollarImage.getX() + 1.4f*dollarImage.getWidth();
		if (obj.optInt("cp") > 0) {
			Label playersNumLabel1 = new Label(String.valueOf(obj.optInt("cp"))+"/", lsb);
			playersNumLabel1.setTouchable(Touchable.disabled);
			playersNumLabel1.setFontScale(ih*0.7f/(0.15f*game.appController.appHeight));			
			playersNumLabel1.setHeight(ih*0.7f);
			playersNumLabel1.setPosition(dollarImage.getX() + 1.4f*dollarImage.getWidth(), betVal.getY());
			joingame.addActor(playersNumLabel1);
			// The name "plcp"+id lets update_game_in_list find and change this label later; rows
			// built with cp 0 have none.
			playersNumLabel1.setName("plcp"+gameID);
			xpos = playersNumLabel1.getX() + playersNumLabel1.getMinWidth();
		}
		
		Label playersNumLabel = new Label(String.valueOf(obj.optInt("p")), lsb);
		playersNumLabel.setTouchable(Touchable.disabled);
		playersNumLabel.setFontScale(ih*0.7f/(0.15f*game.appController.appHeight));			
		playersNumLabel.setHeight(ih*0.7f);
		playersNumLabel.setPosition(xpos, betVal.getY());
		joingame.addActor(playersNumLabel);					
				
		Image playerImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_man"));
		playerImage.setSize(0.7f*iw, 0.7f*ih);
		playerImage.setPosition(playersNumLabel.getX() + playersNumLabel.getMinWidth(), l.getY() - 0.65f*ih);
		joingame.addActor(playerImage);
		
		// Added on every build, so gameList also keeps ids from earlier rebuilds; onGListener only
		// checks presence.
		gameList.add(gameID);
		joingame.setName("game"+String.valueOf(numGames));
		
		// Shows the row's arrow pressed while a touch is down; returning true from touchDown makes
		// the stage deliver the matching touchUp to this listener.
		joingame.addListener(new InputListener() {
			public boolean touchDown(InputEvent e, float x, float y, int dummy2, int dummy3) {
				nextImage.setDrawable(nextpress);
				return true;
		    }
		 
		    public void touchUp(InputEvent e, float x, float y, int dummy3, int dummy4) {
		    	nextImage.setDrawable(next);
		    }
		});
		
		// Tapping a row stops the lookup, stores the id as the current game in gameController and
		// in persisted settings, switches to the game screen and then sends "join" with the id.
		joingame.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent e, float x, float y) {
				stop_lookup();
				JSONObject params = new JSONObject();
				try {
					params.put("id", gameID);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				game.gameController.gameId = gameID;
				game.appController.settings.putLong("currentGame", gameID);
				game.appController.settings.flush();
				game.setScreen(game.gameScreen);
				game.mConnector.sendCommand("join", params);
			}
		});
		
		return joingame;
	}	
	
	/**
	 * Linear scan over gList that keeps the last index whose "id" matches, or -1 if none; scanning
	 * to the end is what makes a re-added game resolve to its newest copy. It reads gList
	 * directly, so gList must be non-null.
	 */
	int find_ind(long id) {
		int ind = -1;
		for (int i = 0; i < gList.length(); i++) {
			if (((JSONObject)gList.opt(i)).optLong("id") == id)
				ind = i;
		}
		return ind;
	}	
		
	/**
	 * Sends lookup_start with status "open", a "pr" array holding only false, the enabled player
	 * counts 2 to 6, the enabled deck sizes and the range from betLeft and betRight. Each two-way
	 * option becomes an array of allowed booleans: vP adds false and vT adds true to "sw", and
	 * tA/tN and mH/mSh do the same for "nb" and "ch". E.g. only vT on gives sw [true]; both give
	 * [false, true]; neither gives [].
	 */
	public void send_filters() {
		JSONObject params = new JSONObject();
		try {	
			params.put("status", "open");
			JSONArray pr = new JSONArray();
			pr.put(false);
			params.put("pr", pr);
			JSONArray pl = new JSONArray();
			if (game.appController.propertyController.pl2) pl.put(2);
			if (game.appController.propertyController.pl3) pl.put(3);			
			if (game.appController.propertyController.pl4) pl.put(4);			
			if (game.appController.propertyController.pl5) pl.put(5);			
			if (game.appController.propertyController.pl6) pl.put(6);	
			params.put("players", pl);
			JSONArray ds = new JSONArray();
			if (game.appController.propertyController.dS24) ds.put(24);
			if (game.appController.propertyController.dS36) ds.put(36);
			if (game.appController.propertyController.dS52) ds.put(52);
			params.put("deck", ds);
			params.put("betMin", game.appController.propertyController.betLeft);
			params.put("betMax", game.appController.propertyController.betRight);
			JSONArray sw = new JSONArray();
			if (game.appController.propertyController.vP) sw.put(false);
			if (game.appController.propertyController.vT) sw.put(true);
			params.put("sw", sw);
			JSONArray nb = new JSONArray();
			if (game.appController.propertyController.tA) nb.put(false);
			if (game.appController.propertyController.tN) nb.put(true);
			params.put("nb", nb);
			JSONArray ch = new JSONArray();
			if (game.appController.propertyController.mH) ch.put(false);
			if (game.appController.propertyController.mSh) ch.put(true);
			params.put("ch", ch);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		game.mConnector.sendCommand("lookup_start", params);
	}
	
	/**
	 * Builds the top panel, 20% of the screen tall, that sums up the filter flags and opens the
	 * filters screen on tap. Icon size is half the title label's y, capped at 0.09375 * appWidth
	 * (45 on a 480-wide screen). The three two-way options form three columns of stacked pairs at
	 * y h/2 and 0, and the three deck icons share one row in columns 3 to 5. Also creates
	 * next/nextpress and the shutter, and sets iconw/iconh.
	 */
	private Group show_filters() {
		final Group filtersGroup = new Group();		
		filtersGroup.setSize(game.appController.appWidth, 0.2f*game.appController.appHeight);		
		filtersGroup.setPosition(0, game.appController.appHeight - filtersGroup.getHeight());		
		backgroundFiltersTexture = new Texture("data/1.png");
		Image backgroundFilters = new Image(backgroundFiltersTexture);
		backgroundFilters.setColor(Color.BLACK);
		backgroundFilters.setSize(filtersGroup.getWidth(), filtersGroup.getHeight());		
		filtersGroup.addActor(backgroundFilters);		
		// top is the panel height less 0.284 of the top panel height; the title label hangs just
		// below that line.
		float top = filtersGroup.getHeight() - 0.284f*game.appController.topPanelHeight;		
		Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);		
		Label filterslabel = new Label(game.languageManager.getString("Filters settings"), ls);		
		filterslabel.setTouchable(Touchable.disabled);
		filterslabel.setFontScale(0.2f);			
		filterslabel.setHeight(0.03f*game.appController.appHeight);			
		filterslabel.setPosition(filtersGroup.getWidth()/2 - filterslabel.getMinWidth()/2, top - filterslabel.getHeight());
		filtersGroup.addActor(filterslabel);		
		float h = filterslabel.getY();		
		float height = h/2;	
		float width = height;
		if (width > 0.09375f*game.appController.appWidth) {
			height = 0.09375f*game.appController.appWidth;
			width = height;
		}
		iconh = height;
		iconw = width;
		Image vPImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidnoi_durak"));
		vPImage.setSize(width, height);
		vPImage.setPosition(0, h/2);
		filtersGroup.addActor(vPImage);
		// Disabled options start nearly invisible at alpha 0.01; show() then calls update_filters,
		// which sets 0.2 or 1.
		if (!game.appController.propertyController.vP) vPImage.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.01f);		
		Image vTImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_perevodnoi_durak"));
		vTImage.setSize(width, height);
		vTImage.setPosition(0, 0);
		filtersGroup.addActor(vTImage);
		if (!game.appController.propertyController.vT) vTImage.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.01f);	
		Image tNImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidivanie_po_sosednim"));
		tNImage.setSize(width, height);
		tNImage.setPosition(width, h/2);
		filtersGroup.addActor(tNImage);
		if (!game.appController.propertyController.tN) tNImage.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.01f);	
		Image tAImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidivanie_ot_vseh"));
		tAImage.setSize(width, height);
		tAImage.setPosition(width, 0);
		filtersGroup.addActor(tAImage);
		if (!game.appController.propertyController.tA) tAImage.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.01f);		
		Image mShImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_bandit"));
		mShImage.setSize(width, height);
		mShImage.setPosition(2*width, h/2);
		filtersGroup.addActor(mShImage);
		if (!game.appController.propertyController.mSh) mShImage.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.01f);	
		Image mHImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_chestnaia_igra"));
		mHImage.setSize(width, height);
		mHImage.setPosition(2*width, 0);
		filtersGroup.addActor(mHImage);
		if (!game.appController.propertyController.mH) mHImage.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.01f);	
		Image dS24Image = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_24_"));
		dS24Image.setSize(width, height);
		dS24Image.setPosition(3*width, height/2);
		filtersGroup.addActor(dS24Image);
		if (!game.appController.propertyController.dS24) dS24Image.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.01f);	
		Image dS36Image = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_36_"));
		dS36Image.setSize(width, height);
		dS36Image.setPosition(4*width, height/2);
		filtersGroup.addActor(dS36Image);
		if (!game.appController.propertyController.dS36) dS36Image.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.01f);	
		Image dS52Image = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_52_"));
		dS52Image.setSize(width, height);
		dS52Image.setPosition(5*width, height/2);
		filtersGroup.addActor(dS52Image);
		if (!game.appController.propertyController.dS52) dS52Image.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.01f);	
		// update_filters finds the icons by these names, so a rename here needs the same change
		// there.
		vPImage.setName("vPImage");
		vTImage.setName("vTImage");
		tAImage.setName("tAImage");
		tNImage.setName("tNImage");
		mHImage.setName("mHImage");
		mShImage.setName("mShImage");
		dS24Image.setName("dS24Image");
		dS36Image.setName("dS36Image");
		dS52Image.setName("dS52Image");
		
		Image dollarImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_dollar"));
		dollarImage.setSize(width, height);
		// Bet range on the upper line and player counts on the lower line, each right-aligned so
		// the text ends at its icon, 2.5 icon widths from the right edge.
		dollarImage.setPosition(filtersGroup.getWidth() - 2.5f*width, height);
		filtersGroup.addActor(dollarImage);
		
		Label.LabelStyle lsb = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);			
		Label betDiapason = new Label(game.appController.propertyController.format_bet(game.appController.propertyController.betLeft) + " - " + game.appController.propertyController.format_bet(game.appController.propertyController.betRight), lsb);
		betDiapason.setTouchable(Touchable.disabled);
		betDiapason.setAlignment(Align.right);
		betDiapason.setFontScale(height*0.6f/(0.15f*game.appController.appHeight));			
		betDiapason.setHeight(height*0.6f);
		betDiapason.setPosition(filtersGroup.getWidth() - 2.5f*width - betDiapason.getWidth(), dollarImage.getY() + 0.3f*betDiapason.getHeight());		
		betDiapason.setName("betDiapason");
		filtersGroup.addActor(betDiapason);	
		
		Image playerImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_man"));
		playerImage.setSize(width, height);
		playerImage.setPosition(filtersGroup.getWidth() - 2.5f*width, 0);
		filtersGroup.addActor(playerImage);
		
		// Comma-joined list of enabled player counts; p counts entries so only non-first ones get
		// a comma. E.g. pl2, pl4 and pl5 on give "2,4,5"; none on gives an empty label.
		int p = 0;
		String plNum = "";
		if (game.appController.propertyController.pl2) {
			plNum += "2";
			p++;
		}
		if (game.appController.propertyController.pl3) {
			if (p > 0) plNum += ",";
			plNum += "3";
			p++;
		}
		if (game.appController.propertyController.pl4) {
			if (p > 0) plNum += ",";
			plNum += "4";
			p++;
		}
		if (game.appController.propertyController.pl5) {
			if (p > 0) plNum += ",";
			plNum += "5";
			p++;
		}
		if (game.appController.propertyController.pl6) {
			if (p > 0) plNum += ",";
			plNum += "6";
			p++;
		}
		
		Label playersNumLabel = new Label(plNum, lsb);
		playersNumLabel.setTouchable(Touchable.disabled);
		playersNumLabel.setFontScale(height*0.6f/(0.15f*game.appController.appHeight));			
		playersNumLabel.setHeight(height*0.6f);
		playersNumLabel.setPosition(filtersGroup.getWidth() - 2.5f*width - playersNumLabel.getWidth(), playerImage.getY() + 0.3f*playersNumLabel.getHeight());			
		playersNumLabel.setAlignment(Align.right);
		filtersGroup.addActor(playersNumLabel);
		playersNumLabel.setName("playersNumLabel");
		
		// Every row's arrow uses these drawables, so they must exist before
		// create_join_game_button runs.
		next = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_next"));
		nextpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_next_press"));
	
		final Image nextImage = new Image(next);
		nextImage.setSize(game.sizeOfNext, game.sizeOfNext);
		// The arrow sits 1.5 of its widths from the right edge; rows copy this x.
		nextImage.setPosition(filtersGroup.getWidth() - 1.5f*nextImage.getWidth(), height/2);
		nextImage.setName("next");		
		filtersGroup.addActor(nextImage);		
		
		filtersGroup.addListener(new InputListener() {
			public boolean touchDown(InputEvent e, float x, float y, int dummy2, int dummy3) {
				nextImage.setDrawable(nextpress);
				return true;
		    }
			
			 // Gdx.input.getY counts from the top, so appHeight minus it gives a bottom-up y
			 // comparable with the panel's y; the arrow shows pressed while the drag stays at or
			 // above the panel's bottom edge.
			 public void touchDragged(InputEvent event, float x, float y, int pointer) {
				 if (game.appController.appHeight - Gdx.input.getY() >= filtersGroup.getY())
					 nextImage.setDrawable(nextpress);
				 else
					 nextImage.setDrawable(next);
		    }		 
		    
		    public void touchUp(InputEvent e, float x, float y, int dummy3, int dummy4) {
		    	nextImage.setDrawable(next);
		    }
		});
		
		// Plays the button sound when enabled, creates the filters screen on first use, switches
		// to it and stops the lookup.
		filtersGroup.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent e, float x, float y) {	
				if (game.soundsController.soundOn) {
					game.soundsController.btnSound.play();
				}				
				if (game.filtersScreen == null)
					game.filtersScreen = new FiltersScreen(game);
				 game.setScreen(game.filtersScreen);	
				 stop_lookup();
			}
		});
		
		// Added to the stage, not the panel, and placed directly below the panel's bottom edge.
		Image shutter = new Image(game.appController.appTextureAtlas.findRegion("shutter"));
		shutter.setWidth(game.appController.appWidth);
		shutter.setY(filtersGroup.getY() - shutter.getHeight());
		searchGameStage.addActor(shutter);
		
		return filtersGroup;
	}
	
	/**
	 * Syncs the panel with the current flags: each option icon gets alpha 1 when on and 0.2 when
	 * off, and the player list and bet range labels are rebuilt with the same rules as in
	 * show_filters. Depends on the actor names set there.
	 */
	public void update_filters() {
		if (!game.appController.propertyController.vP) {
			searchGameStage.getRoot().findActor("vPImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.2f);
		} else { 
			searchGameStage.getRoot().findActor("vPImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 1f);
		}
		if (!game.appController.propertyController.vT) {
			searchGameStage.getRoot().findActor("vTImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.2f);
		} else { 
			searchGameStage.getRoot().findActor("vTImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 1f);
		}
		if (!game.appController.propertyController.tA) { 
			searchGameStage.getRoot().findActor("tAImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.2f);
		} else { 
			searchGameStage.getRoot().findActor("tAImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 1f);
		}
		if (!game.appController.propertyController.tN) {
			searchGameStage.getRoot().findActor("tNImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.2f);
		} else { 
			searchGameStage.getRoot().findActor("tNImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 1f);
		}
		if (!game.appController.propertyController.mH) { 
			searchGameStage.getRoot().findActor("mHImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.2f);			
		} else { 
			searchGameStage.getRoot().findActor("mHImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 1f);
		}
		if (!game.appController.propertyController.mSh) { 
			searchGameStage.getRoot().findActor("mShImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.2f);
		} else { 
			searchGameStage.getRoot().findActor("mShImage").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 1f);
		}
		if (!game.appController.propertyController.dS24) { 
			searchGameStage.getRoot().findActor("dS24Image").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.2f);
		} else { 
			searchGameStage.getRoot().findActor("dS24Image").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 1f);
		}
		if (!game.appController.propertyController.dS36) { 
			searchGameStage.getRoot().findActor("dS36Image").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.2f);
		} else { 
			searchGameStage.getRoot().findActor("dS36Image").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 1f);
		}
		if (!game.appController.propertyController.dS52) {
			searchGameStage.getRoot().findActor("dS52Image").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.2f);
		} else { 
			searchGameStage.getRoot().findActor("dS52Image").setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 1f);
		}
		
		int p = 0;
		String plNum = "";
		if (game.appController.propertyController.pl2) {
			plNum += "2";
			p++;
		}
		if (game.appController.propertyController.pl3) {
			if (p > 0) plNum += ",";
			plNum += "3";
			p++;
		}
		if (game.appController.propertyController.pl4) {
			if (p > 0) plNum += ",";
			plNum += "4";
			p++;
		}
		if (game.appController.propertyController.pl5) {
			if (p > 0) plNum += ",";
			plNum += "5";
			p++;
		}
		if (game.appController.propertyController.pl6) {
			if (p > 0) plNum += ",";
			plNum += "6";
			p++;
		}
				
		((Label) searchGameStage.getRoot().findActor("playersNumLabel")).setText(plNum);		
		((Label) searchGameStage.getRoot().findActor("betDiapason")).setText(
				game.appController.propertyController.format_bet(game.appController.propertyController.betLeft) + " - " + game.appController.propertyController.format_bet(game.appController.propertyController.betRight));
	}	
	
	/**
	 * When the filters screen exists, raises its betLeft to at least betMin and lowers its
	 * betRight to at most betMax, e.g. limits 10 and 100 turn 5..500 into 10..100. The panel label
	 * is then rewritten from the property controller's betLeft and betRight.
	 */
	private void update_bets_values() {
		if (game.filtersScreen != null) {
			if (game.filtersScreen.betLeft < game.appController.propertyController.betMin) {
				game.filtersScreen.betLeft = game.appController.propertyController.betMin;
			}
			if (game.filtersScreen.betRight > game.appController.propertyController.betMax) {
				game.filtersScreen.betRight = game.appController.propertyController.betMax;
			}
		}
		((Label) searchGameStage.getRoot().findActor("betDiapason")).setText(
				game.appController.propertyController.format_bet(game.appController.propertyController.betLeft) + " - " + game.appController.propertyController.format_bet(game.appController.propertyController.betRight));		
	}
	
	/**
	 * Changes a built row in place, found by its "gameName"+id label, and does nothing when no
	 * such row is on the stage. The "cp/" label changes only for a nonzero cp and only if the row
	 * was built with one. An overflowing new name shrinks the current scale by 90% of screen width
	 * over the new width; a shorter name never raises it again.
	 */
	private void update_game_in_list(long gameId, String newName, int cp) {
		if (searchGameStage.getRoot().findActor("gameName"+gameId) != null) {			
			if (cp != 0 && searchGameStage.getRoot().findActor("plcp"+gameId) != null) {
				((Label) searchGameStage.getRoot().findActor("plcp"+gameId)).setText(String.valueOf(cp)+"/");
			}
			((Label) searchGameStage.getRoot().findActor("gameName"+gameId)).setText(newName);
			if (((Label) searchGameStage.getRoot().findActor("gameName"+gameId)).getMinWidth() > game.appController.appWidth*0.9f) {
				((Label) searchGameStage.getRoot().findActor("gameName"+gameId)).setFontScale(((Label) searchGameStage.getRoot().findActor("gameName"+gameId)).getFontScaleX()*(game.appController.appWidth*0.9f)/((Label) searchGameStage.getRoot().findActor("gameName"+gameId)).getMinWidth());			
			}
		}
	}	
	
	/**
	 * Sends lookup_stop and drops all list state: the pane's children are cleared, table, pane and
	 * gList are nulled, gameList is emptied and numGames reset. Afterwards create_game_list does
	 * nothing and incoming games add no rows until show() builds new objects.
	 */
	public void stop_lookup() {
		game.mConnector.sendCommand("lookup_stop");
		if (scrollPaneGames != null) {
			scrollPaneGames.clear();
		}
		scrollTable = null;
		scrollPaneGames = null;
		gList = null;
		gameList.clear();
		numGames = 0;
	}	
	
	/**
	 * Rebuilds every row from gList whenever a game is added or removed, and does nothing when
	 * scrollTable is null. Entries with "pr" or "remove" true are skipped, and numG numbers the
	 * shown rows from 1.
	 */
	public void create_game_list () {
		if (scrollTable != null) {
			scrollTable.clear();
			scrollPaneGames.setSmoothScrolling(true);
			scrollPaneGames.setScrollingDisabled(true, false);			
			// The pane fills from 0.875 of the bottom bar height (98/112) up to 20 units below the
			// filter panel; e.g. appHeight 800 and bottomBarHeight 112 give y 98 and height 800 -
			// 98 - 160 - 20 = 522.
			scrollPaneGames.setSize(game.appController.appWidth, game.appController.appHeight - 0.875f*game.appController.bottomBarHeight - 0.2f*game.appController.appHeight - 20);			
			scrollPaneGames.setPosition(0, 0 + 98.f*game.appController.bottomBarHeight/112.f);
			scrollTable.setSize(game.appController.appWidth, scrollPaneGames.getHeight());
			scrollTable.top();			
			int numG = 0;
			for (int i = 0; i < gList.length(); i++) {
				if (gList.opt(i) != null && !((JSONObject)gList.opt(i)).optBoolean("pr") && !((JSONObject)gList.opt(i)).optBoolean("remove")) {
					numG++;
					scrollTable.add(create_join_game_button((JSONObject)gList.opt(i), numG));
					scrollTable.row();
				}
			}
			// Adding the pane again on each rebuild moves it to the end of the stage's children,
			// so it draws above actors added earlier.
			searchGameStage.addActor(scrollPaneGames);
		}
	}
}
