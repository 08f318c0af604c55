/*
 * Builds and runs the main menu screen: a scrolling list of five menu items, a top panel with the
 * player's avatar, name, coins and points, and a bottom bar. It also builds a profile overlay and
 * fills it in when the server answers. The constructor creates the stage and its widgets once.
 * show() re-attaches the shared background, panels and network group and registers the user_info
 * handler each time the screen becomes current. Tapping the avatar sends get_user_info and opens
 * the overlay through show_overlay, which creates the progress bar in pb and the named labels.
 * onUserInfoListener later hides that bar and fills those labels by name from the current stage.
 * Widgets are found by name with findActor, so those names are the contract between the methods.
 */
package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.ConfirmInterface;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;
import com.pelmelin.net.AsynchronousLoadingAndCache;
import com.pelmelin.net.JsonCommandListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuScreen implements Screen{

	/**
	 * Created anew by every show_overlay call and hidden by onUserInfoListener when the user_info
	 * reply arrives, so the overlay must have been opened before that reply is handled.
	 */
	ProgressBar pb;
	
	@Override
	public void dispose() {

	}

	/**
	 * Only the actor named reconnectGroup is removed when leaving; everything else stays on
	 * menuStage for the next show().
	 */
	@Override
	public void hide() {
			if (menuStage.getRoot().findActor("reconnectGroup") != null) menuStage.getRoot().findActor("reconnectGroup").remove();
	}

	@Override
	public void pause() {

	}

	@Override
	public void render(float delta) {
		// The colour buffer is cleared every frame before the stage draws, because the stage
		// paints over whatever is left.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// The frame time comes from Gdx.graphics rather than the delta argument; both report the
		// time of the last frame.
		menuStage.act(Gdx.graphics.getDeltaTime());
		menuStage.draw();
	}

	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void resume() {

	}

	/**
	 * Runs every time the game switches to this screen. It records this screen and its stage as
	 * current so shared code such as onUserInfoListener looks up actors on menuStage, and it makes
	 * menuStage the first tab screen.
	 */
	@Override
	public void show() { 		
		game.currentScreen = game.menuScreen;
		game.currentStage = menuStage;	
		game.currentTabScreens[0] = game.menuScreen;
			
		// The background and its shadow are shared game actors, so they are added here on each
		// show. Z-indexes 0 and 1 push them under the menu list and panels already on the stage.
		menuStage.addActor(game.background);
		game.background.setZIndex(0);
		menuStage.addActor(game.backgroundShadow);
		game.backgroundShadow.setZIndex(1);
		
		//------------------
		topPanel.findActor("addPointButton").setVisible(true);
		// Both add buttons are forced visible in case another screen that shares the top panel hid
		// them. The title label is refreshed because the user name may have changed since the
		// panel was built.
		topPanel.findActor("addCoinsButton").setVisible(true);
		((Label)topPanel.findActor("titleLabel")).setText(game.mConnector.userName);
		// The top panel and bottom bar are added after the backgrounds so they draw above them and
		// above the scroll menu.
		menuStage.addActor(topPanel);
		menuStage.addActor(bottomBar);
		
		// Input must go to menuStage, and the back key must be caught so it reaches the stage's
		// keyDown override instead of closing the activity directly.
		Gdx.input.setInputProcessor(menuStage);
		Gdx.input.setCatchBackKey(true);
		
		// From now on user_info replies from the server are routed to onUserInfoListener, which
		// fills the profile overlay.
		game.mConnector.setGUICommandListener("user_info", onUserInfoListener);
		

		// The badge is always removed first, so repeated shows never stack two badges on the news
		// item. It is only rebuilt while isNewNews is set and the news item exists.
		if (game.appController.isNewNews){
			if (menuStage.getRoot().findActor("newNews") != null) menuStage.getRoot().findActor("newNews").remove();
			if (menuStage.getRoot().findActor("newsButton") != null){
				Image newNews = new Image(game.appController.appTextureAtlas.findRegion("main_new"));
				newNews.setName("newNews");
				// The badge keeps the atlas region's aspect ratio at 90% of the item height. With
				// a 100 px item and a 60x40 region it becomes 135x90.
				newNews.setSize(menuStage.getRoot().findActor("newsButton").getHeight() * 0.9f * newNews.getWidth()/newNews.getHeight(), menuStage.getRoot().findActor("newsButton").getHeight() * 0.9f);
				// sizeOfNext equals the width of the item's next arrow, which sits at appWidth -
				// 1.5*sizeOfNext. So the badge's right edge lines up with the arrow's left edge,
				// and it is lifted 5% of the item height.
				newNews.setPosition(game.appController.appWidth - 1.5f*game.sizeOfNext - newNews.getWidth(), 0.05f * menuStage.getRoot().findActor("newsButton").getHeight());				
				((Group)menuStage.getRoot().findActor("newsButton")).addActor(newNews);
			}
		} else {
			if (menuStage.getRoot().findActor("newNews") != null) menuStage.getRoot().findActor("newNews").remove();
		}
		
		((Image)menuStage.getRoot().findActor("buttonImageProfile")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_profile_press")));
		// While the menu is showing, the return-to-menu button ignores touches, and the profile
		// button is drawn pressed with a red label. These three actors live in the bottom bar, so
		// findActor must find them or the chained calls throw.
		menuStage.getRoot().findActor("returnToMainMenu").setTouchable(Touchable.disabled);
		((Label)menuStage.getRoot().findActor("buttonLabelProfile")).setColor(Color.RED);
		
		//------------------
		menuStage.addActor(game.netGroup);
			
		}
	
	//=====================================================================================
	public MenuScreen(final DurakGame durakGame)
	{
		this.game = durakGame;	
		// The Stage subclass exits the app on the back key or key code 131. It still passes the
		// key to the normal stage handling afterwards.
		menuStage= new Stage(){
    		
    		@Override
    		public boolean keyDown(int keyCode) {

    			if((keyCode == Keys.BACK)||(keyCode == 131)) {
    				Gdx.app.exit();
    			}
    			return super.keyDown(keyCode);
    		}
    	};
    	
    	// Input and back-key capture are set here as well as in show(), so the stage receives keys
    	// even before show() runs.
    	Gdx.input.setInputProcessor(menuStage);
    	Gdx.input.setCatchBackKey(true);
    		
    	
    	menuStage.addActor(create_scrollable_menu());
    	
    	topPanel = create_top_panel();
    	menuStage.addActor(topPanel);
    	
    	
		// The bottom bar is built by the game with the connector's unread-message flag and the
		// stage it lives on. It is then named and stretched across the bottom of the screen.
		bottomBar = game.create_bottom_bar(game.mConnector.isNewMsg, menuStage);
		bottomBar.setName("bottomBarMenu");
		bottomBar.setBounds (0, 0, game.appController.appWidth, game.appController.bottomBarHeight);
    	menuStage.addActor(bottomBar);
    	
    	((Image)menuStage.getRoot().findActor("buttonImageProfile")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_profile_press")));
    	menuStage.getRoot().findActor("returnToMainMenu").setTouchable(Touchable.disabled);
    	((Label)menuStage.getRoot().findActor("buttonLabelProfile")).setColor(Color.RED);
    	
	}
	/**
	 * Shared game object: the source of layout sizes, texture atlas, fonts, the network connector
	 * and the other screens this one switches to.
	 */
	DurakGame game;
	
	/**
	 * The stage that holds every widget of this screen; show() also stores it as
	 * game.currentStage.
	 */
	public Stage menuStage;
	/**
	 * Built by create_top_panel. show() looks up its add buttons and title label by name.
	 */
	public Group topPanel;
	public Table bottomBar;
	
	//=====================================================================================
	// Panel for choosing the server: host (or config name) and port
	void t_create_chooseServerGroup(){
		game.t_chooseServerGroup = new Group();
		game.t_chooseServerGroup.setSize(0.7f*game.appController.appWidth, 0.12f*game.appController.appHeight);
		game.t_chooseServerGroup.setPosition(0.12f*game.appController.appWidth, 0.8f*game.appController.appHeight);
		Image backgr = new Image(new Texture("data/background_reconnect_layer.png"));
		backgr.setSize(game.t_chooseServerGroup.getWidth(), game.t_chooseServerGroup.getHeight());
		game.t_chooseServerGroup.addActor(backgr);
		game.t_chooseServerGroup.setName("t_chooseServerGroup");
		
		Image textFieldBackground = new Image(game.appController.appTextureAtlas.createPatch("message bar"));
		textFieldBackground.setSize(0.6f*game.t_chooseServerGroup.getWidth(), 0.4f*game.t_chooseServerGroup.getHeight());
		textFieldBackground.setPosition(0, 0.1f*game.t_chooseServerGroup.getHeight());
		game.t_chooseServerGroup.addActor(textFieldBackground);
		TextField.TextFieldStyle tfs = new TextField.TextFieldStyle(game.fontGenerator.create_font("Arial", (int)(0.65f*textFieldBackground.getHeight())), Color.GRAY, new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("cursor")), null, null);
		
		final Preferences sers = Gdx.app.getPreferences("SERVERS");
		String h;
		String p;
		// conf defaults to true, so on first run the host field shows the stored last value
		// (default "servers") and the port field is empty. Once a direct host has been used, the
		// saved lastHost and lastPort are shown instead.
		if (sers.getBoolean("conf", true)){
			h = sers.getString("last", "servers");
			p = "";
		} else {
			h = sers.getString("lastHost");
			p = "" + sers.getInteger("lastPort");
		}
		
		// The no-op listeners mean typing only edits the text. Nothing is read until Reconnect is
		// clicked.
		final TextField textFieldForMsg = new TextField(h, tfs);
		textFieldForMsg.setMaxLength(255);
		textFieldForMsg.setWidth(0.96f*textFieldBackground.getWidth());
		textFieldForMsg.setHeight(textFieldBackground.getHeight()*0.8f);
		textFieldForMsg.setPosition(0.02f*textFieldForMsg.getWidth(), 0.12f*game.t_chooseServerGroup.getHeight());
		textFieldForMsg.setName("tfServer");
		textFieldForMsg.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char c) {}
		});
		game.t_chooseServerGroup.addActor(textFieldForMsg);
		
		Image textFieldBackground2 = new Image(game.appController.appTextureAtlas.createPatch("message bar"));
		textFieldBackground2.setSize(0.4f*game.t_chooseServerGroup.getWidth(), 0.4f*game.t_chooseServerGroup.getHeight());
		textFieldBackground2.setPosition(0.6f*game.t_chooseServerGroup.getWidth(), 0.1f*game.t_chooseServerGroup.getHeight());
		game.t_chooseServerGroup.addActor(textFieldBackground2);
		// The port field's font is sized from the first field's background height, so both fields
		// use the same text size.
		TextField.TextFieldStyle tfs2 = new TextField.TextFieldStyle(game.fontGenerator.create_font("Arial", (int)(0.65f*textFieldBackground.getHeight())), Color.GRAY, new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("cursor")), null, null);
		final TextField textFieldForMsg2 = new TextField(p, tfs2);
		textFieldForMsg2.setMaxLength(255);
		textFieldForMsg2.setWidth(0.96f*textFieldBackground2.getWidth());
		textFieldForMsg2.setHeight(textFieldBackground.getHeight()*0.8f);
		textFieldForMsg2.setPosition(textFieldBackground2.getX() + 0.02f*textFieldForMsg2.getWidth(), 0.12f*game.t_chooseServerGroup.getHeight());
		textFieldForMsg2.setName("tfServer");
		textFieldForMsg2.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char c) {}
		});
		game.t_chooseServerGroup.addActor(textFieldForMsg2);
		
		TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_create")), new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_create_press")), null, game.fontGenerator.create_font("Lobster", (int)(0.03f*game.appController.appHeight)));
		TextButton reconnect = new TextButton(game.languageManager.getString("Reconnect"), tbs);
		reconnect.setSize(0.45f*game.t_chooseServerGroup.getWidth(), 0.4f*game.t_chooseServerGroup.getHeight());
		reconnect.setPosition(0.25f*game.t_chooseServerGroup.getWidth(), 0.55f*game.t_chooseServerGroup.getHeight());
		reconnect.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Any open connection is closed before the new target is applied.
				if (game.mConnector != null) game.mConnector.close();
				String host = textFieldForMsg.getText();
				// a dotted value is a host address, anything else is a config name
				if (host.contains(".")){
					game.mConnector.mHOST = host;
					// The port text is trimmed and written back before parsing. An empty or
					// non-numeric port becomes 0, for example "80a" parses as 0 and " 8080 " as
					// 8080.
					textFieldForMsg2.setText(textFieldForMsg2.getText().trim());
					try {
						if (!textFieldForMsg2.getText().equals("")) game.mConnector.mPORT = Integer.parseInt(textFieldForMsg2.getText());
						else game.mConnector.mPORT = 0;
					} catch (NumberFormatException e) { game.mConnector.mPORT = 0; }
					game.mConnector.connect();
					// After a direct connect, the host, port and conf=false are saved and flushed,
					// so the next time the panel opens it shows this host and port.
					game.serverSelector = false;
					sers.putString("lastHost", game.mConnector.mHOST);
					sers.putInteger("lastPort", game.mConnector.mPORT);
					sers.putBoolean("conf", false);
					sers.flush();
				} else {
					// A value without a dot is passed as a config name to the download, and
					// conf=true makes the panel show the config name again next time.
					game.mConnector.tdc.download_config(host);
					sers.putBoolean("conf", true);
					sers.flush();
				}
			}
		});
		reconnect.setColor(Color.BLACK);
		game.t_chooseServerGroup.addActor(reconnect);
		menuStage.addActor(game.t_chooseServerGroup);
	}
	
	//=====================================================================================
	private ScrollPane create_scrollable_menu(){
		//------------
		Table scrollMenu = new Table();
		ScrollPane scrollableMenu = new ScrollPane(scrollMenu);
		scrollableMenu.setSmoothScrolling(true);
		scrollableMenu.setScrollingDisabled(true, false);
		// Example: appHeight 1280, bottomBarHeight 112 and topPanelHeight 302 give 1280 - 98 - 288
		// = 894 px of list. Each of the five items is then 894/5 = 178.8 px, so all five fit
		// without scrolling.
		scrollableMenu.setSize(game.appController.appWidth, game.appController.appHeight - 98f*game.appController.bottomBarHeight/112f - 288f*game.appController.topPanelHeight/302f);
		scrollableMenu.setPosition(0, 98f*game.appController.bottomBarHeight/112f);
		scrollMenu.setSize(game.appController.appWidth, game.appController.appHeight - 98f*game.appController.bottomBarHeight/112f - 288f*game.appController.topPanelHeight/302f);
		scrollMenu.top();
		//-------------
		float menuItemHeight = (scrollableMenu.getHeight())/5f;
		
		// Each item only switches to its screen. The news item is named so show() can attach the
		// new-news badge to it.
		Group newsButton = create_menu_item_button(menuItemHeight, game.languageManager.getString("News"), "icon_news", true, 1, new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.setScreen(game.newsScreen);
			}
		});
		newsButton.setName("newsButton");
		scrollMenu.add(newsButton).top();
		scrollMenu.row();
		Group friendButton = create_menu_item_button(menuItemHeight, game.languageManager.getString("Friends"), "icon_friends", true, 2, new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.setScreen(game.friendsScreen);
			}
		});
		friendButton.setName("friendsButton");
		scrollMenu.add(friendButton).top();
		scrollMenu.row();
		Group settingsButton = create_menu_item_button(menuItemHeight, game.languageManager.getString("Settings"), "icon_settings", true, 3, new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.setScreen(game.settingsScreen);
				}
		});
		scrollMenu.add(settingsButton).top();
		scrollMenu.row();
		Group sharingButton = create_menu_item_button(menuItemHeight, game.languageManager.getString("Share"), "icon_sharing", true, 6, new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.setScreen(game.shareScreen);
				}
		});
		scrollMenu.add(sharingButton).top();
		scrollMenu.row();
		// The last item passes false so its bottom delimiter is hidden.
		Group rulesButton = create_menu_item_button(menuItemHeight, game.languageManager.getString("Rules"), "icon_rules", false, 7, new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.setScreen(game.rulesScreen);
			}
		});
		scrollMenu.add(rulesButton).top();
		
		//----------
		return scrollableMenu;
	}
	//=====================================================================================
	private Group create_menu_item_button(float height, String title, String iconName, boolean delimeter, final int position, ClickListener clickListener){
		Group menuItemButton = new Group();
		menuItemButton.setSize(game.appController.appWidth, height);
		
		// Written to the shared game field on every call, so it ends up as the arrow size of the
		// last item built. All items share one height, so the value is the same. show() uses it to
		// place the news badge.
		game.sizeOfNext = 44f*height/115f;
		
		Image delimeterImage = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
		float delimeterHeight = delimeterImage.getHeight();
		
		
		Image iconImage = new Image (game.appController.appTextureAtlas.findRegion(iconName));
		// Icon and arrow are square with side 44/115 of the row height. For a 115 px row that is
		// 44 px, with the icon inset by half its width.
		iconImage.setSize(44f*height/115f, 44f*height/115f);
		// The icon is centred vertically and then raised by the delimiter's height, so it sits
		// centred above the line drawn at y=0.
		iconImage.setPosition(0.5f * iconImage.getWidth(), 0.5f * (menuItemButton.getHeight() - iconImage.getHeight()) + delimeterHeight);
		
		menuItemButton.addActor(iconImage);
		
		Label titleLabel = new Label(title, new LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE));
		// Font scale grows with the row height. A row 12% of the screen tall gets scale 0.35, and
		// a row half that height gets 0.175.
		titleLabel.setFontScale(0.35f*height/(0.12f*game.appController.appHeight));
		titleLabel.setAlignment(Align.left);
		titleLabel.setX(iconImage.getRight() + 0.5f * iconImage.getWidth());
		titleLabel.setY(iconImage.getY() - 0.85f * height * titleLabel.getFontScaleY());
		menuItemButton.addActor(titleLabel);
		
		final Drawable next = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_next"));
		final Drawable nextpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_next_press"));
		final Image nextImage = new Image(next);
		nextImage.setSize(iconImage.getWidth(), iconImage.getHeight());
		nextImage.setPosition(game.appController.appWidth - 1.5f*nextImage.getWidth(), iconImage.getY());
		
		menuItemButton.addActor(nextImage);
		
		// The delimiter is added in both cases, only hidden when not wanted, so every row has the
		// same children and layout.
		if (delimeter)
		{
			delimeterImage.setWidth(game.appController.appWidth);
			menuItemButton.addActor(delimeterImage);
		} else
		{
			delimeterImage.setWidth(game.appController.appWidth);
			delimeterImage.setVisible(false);
			menuItemButton.addActor(delimeterImage);
		}
		menuItemButton.addListener(clickListener);
		menuItemButton.addListener(new InputListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				nextImage.setDrawable (nextpress);
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

				nextImage.setDrawable (next);

				
				}
		});
		return menuItemButton;
	}
	
	//=====================================================================================
	public JsonCommandListener onUserInfoListener = new JsonCommandListener() {
		
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			pb.hide_progress_bar();
			Label w = (Label)game.currentStage.getRoot().findActor("winsLabel");
			// If the wins label is missing, for example because the overlay was closed before the
			// reply came, nothing else is updated.
			if (w == null) return;
			Label wt = new Label(game.format_number(""+obj.optLong("wins")), w.getStyle());
			wt.setFontScale(0.19999999f);
			
			// The number is measured at the default 0.2 scale. If it is wider than 17% of the
			// screen, the scale shrinks in proportion. Example: appWidth 720 gives a 122.4 px
			// limit, so a 150 px number gets scale 0.2*122.4/150 ≈ 0.163.
			if (wt.getMinWidth() > 0.17f*game.appController.appWidth){
				w.setText(wt.getText());
				w.setFontScale(0.19999999f*0.17f*game.appController.appWidth/wt.getMinWidth());
			} else {
				w.setText(wt.getText());
			}
			w.setVisible(true);
			
			Label sc = (Label)game.currentStage.getRoot().findActor("scoreLabelOverlay");
			// The score label already holds its translated prefix, so the formatted points are
			// appended to it. The combined text is then fitted to 60% of the screen width the same
			// way as the wins.
			Label sct = new Label(sc.getText()+game.format_number(""+obj.optLong("points_win")), sc.getStyle());
			sct.setFontScale(0.19999999f);
			
			if (sct.getMinWidth() > 0.6f*game.appController.appWidth){
				sc.setText(sct.getText());
				sc.setFontScale(0.19999999f*0.6f*game.appController.appWidth/sct.getMinWidth());
			} else {
				sc.setText(sct.getText());
			}
			sc.setVisible(true);
			
			((Label)game.currentStage.getRoot().findActor("nameLabelOverlay")).setText(obj.optString("name"));
			((Group)game.currentStage.getRoot().findActor("overlayGroup")).addActor(create_epaulet_group(obj.optLong("score"), ((Image)game.currentStage.getRoot().findActor("avatarImageOverlay"))));
			
			// The avatar is only loaded when the profile is not the local user's, since the
			// overlay already copies the local avatar from the top panel.
			if (obj.optLong("id") != game.mConnector.userID){
				if(!obj.isNull("avatar") ) {
					final String avatar = obj.optString("avatar");
					// Texture creation needs the GL thread, so loading is posted to the render
					// loop. The target is the avatarImageOverlay on the game screen's stage.
					Gdx.app.postRunnable(new Runnable() {		
						@Override
						public void run() {
							if (game.appController.imageLoader.is_exist(avatar, false)){
				    			File root = new File(game.appController.imageLoader.get_path(avatar));

				    			// Cached avatars are read from a file named after the avatar
				    			// string's hashCode with a .cim extension, inside the loader's
				    			// directory for that avatar.
				    			File sdImageMainDirectory = new File(root, String.valueOf(avatar.hashCode()) + ".cim");

				    			Pixmap pi = PixmapIO.readCIM(new FileHandle(sdImageMainDirectory));

				    			((Image)game.gameScreen.gameStage.getRoot().findActor("avatarImageOverlay")).setDrawable (new TextureRegionDrawable(new TextureRegion(new Texture(pi))));
				    			// The Texture keeps its own copy of the pixels on the GPU, so the
				    			// Pixmap can be freed right away.
				    			pi.dispose();
					    	} else {
					    		// Without a cached file, the asynchronous loader fetches the image
					    		// and sets it on the same overlay image.
					    		AsynchronousLoadingAndCache ap = new AsynchronousLoadingAndCache();
								ap.loading_image(avatar, game, true, -1, ((Image)game.gameScreen.gameStage.getRoot().findActor("avatarImageOverlay")), null, false);
					    	} 
						}
					});
				}
			}
		}

	};
	
	//=====================================================================================
	public Group create_top_panel() {
		Group topPanel = new Group();
		topPanel.setSize(game.appController.appWidth, game.appController.topPanelHeight);
		topPanel.setPosition(0, game.appController.appHeight - game.appController.topPanelHeight);
		Image topBackground = new Image(game.appController.appTextureAtlas.findRegion("top_panel"));
		topBackground.setSize(game.appController.appWidth, game.appController.topPanelHeight);
		topBackground.setPosition(0,0);
		topPanel.addActor(topBackground);

		//------------
		Image avatarImage;
		// The game's avatar image is used when it is set, otherwise the atlas default. Either way
		// it is renamed avatarImage so show_overlay can copy its drawable.
		if (game.avatarImage == null){
			avatarImage = new Image(game.appController.appTextureAtlas.findRegion("ava_default"));
		} else {
			avatarImage = game.avatarImage;
		}
		
		avatarImage.setPosition(0, game.appController.topPanelHeight*14f/302f);
		avatarImage.setSize(game.appController.topPanelHeight*179f/250f, game.appController.topPanelHeight*179f/250f);
		avatarImage.setName("avatarImage");
		// Touching the avatar asks the server for the local user's info, then opens an empty
		// overlay for the reply to fill. The empty avatar string makes the overlay reuse this
		// image, and notMe=false hides the complain and friend actions.
		avatarImage.addListener(new InputListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
				
				JSONObject params = new JSONObject();
				try {params.put("id", game.mConnector.userID);
				} catch (JSONException e) {e.printStackTrace();}
				
				game.mConnector.sendCommand("get_user_info", params);
				
				if (game.soundsController.soundOn) game.soundsController.btnSound.play();
				
				show_overlay(game.currentStage, "", false, -1);
				return true;
			}
		});
 		topPanel.addActor(avatarImage);	
 		//====================================================================================
		float h = topPanel.getHeight() - avatarImage.getHeight();
		Label.LabelStyle labelStyle = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);
		Label nameLabel = new Label(game.mConnector.userName, labelStyle);
		nameLabel.setAlignment(Align.center);
		nameLabel.setFontScale(0.2f);
		nameLabel.setPosition(0, avatarImage.getY() + avatarImage.getHeight());
		nameLabel.setSize(game.appController.appWidth, h);
		nameLabel.setName("titleLabel");
		topPanel.addActor(nameLabel);
		//------------
		Image delimeterImage = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));

		delimeterImage.setWidth(game.appController.appWidth);
		delimeterImage.setPosition(0, avatarImage.getY() + avatarImage.getHeight());
		delimeterImage.setHeight(0.5f*delimeterImage.getHeight());
		delimeterImage.setColor(Color.GRAY);
		topPanel.addActor(delimeterImage);
		//====================================================================================
		Button coinsButton = new Button(new ButtonStyle());
		// The coins row covers the upper half of the avatar's height, right of the avatar. The
		// whole row is the click target, not just the add icon.
		coinsButton.setSize(game.appController.appWidth - avatarImage.getWidth(), avatarImage.getHeight()/2f);
		coinsButton.setPosition(avatarImage.getWidth(), avatarImage.getY() + avatarImage.getHeight()/2f);
		Button addCoinButton = new Button(new ButtonStyle(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_add")), new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_add_press")), null));
		addCoinButton.setSize(coinsButton.getHeight()*0.8f, coinsButton.getHeight()*0.8f);
		// The add icon sits 0.9 row heights from the right edge, and the coin icon 1.9 row heights
		// from it. The right-aligned count ends at width - 2*row height, so the number never runs
		// under the icons.
		addCoinButton.setPosition(coinsButton.getWidth() - coinsButton.getHeight()*0.9f, 0.1f*coinsButton.getHeight());
		coinsButton.addActor(addCoinButton);
		coinsButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				if (game.soundsController.soundOn) game.soundsController.btnSound.play();
				game.setScreen(game.buyCoinsScreen);
			}
		});
		addCoinButton.setName("addCoinsButton");
		Image coins = new Image(game.appController.appTextureAtlas.findRegion("coin"));
		coins.setSize(addCoinButton.getWidth() * 1.25f, addCoinButton.getHeight() * 1.25f);
		coins.setPosition(coinsButton.getWidth() - coinsButton.getHeight()*1.9f, 0f*coinsButton.getHeight());
		coinsButton.addActor(coins);
		LabelStyle coinsPointsLabelStyle = new LabelStyle(game.fontGenerator.ArialFont, new Color(1f, 0f, 0f, 1f));
		Label coinsLabel = new Label(game.format_number(String.valueOf(game.mConnector.userCoins)), coinsPointsLabelStyle);
		coinsLabel.setSize(coinsButton.getWidth() - 2*coinsButton.getHeight(), coinsButton.getHeight()*0.8f);
		coinsLabel.setPosition(0, 0.1f*coinsButton.getHeight());
		coinsLabel.setFontScale(0.26666665f);
		coinsLabel.setAlignment(Align.right);
		coinsLabel.setName("coins");
		coinsButton.addActor(coinsLabel);
		topPanel.addActor(coinsButton);
		//------------
		Button pointsButton = new Button(new ButtonStyle());
		// The points row mirrors the coins row in the lower half of the avatar's height and opens
		// the credits purchase screen.
		pointsButton.setSize(game.appController.appWidth - avatarImage.getWidth(), avatarImage.getHeight()/2f);
		pointsButton.setPosition(avatarImage.getWidth(), avatarImage.getY());
		Button addPointButton = new Button(new ButtonStyle(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_add")), new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_add_press")), null));
		addPointButton.setSize(pointsButton.getHeight()*0.8f, pointsButton.getHeight()*0.8f);
		addPointButton.setPosition(pointsButton.getWidth() - pointsButton.getHeight()*0.9f, 0.1f*pointsButton.getHeight());
		pointsButton.addActor(addPointButton);
		pointsButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				if (game.soundsController.soundOn) game.soundsController.btnSound.play();
				game.setScreen(game.buyCreditsScreen);
			}
		});
		addPointButton.setName("addPointButton");	
		Image points = new Image(game.appController.appTextureAtlas.findRegion("dollar"));
		points.setSize(addPointButton.getWidth() * 1.25f, addPointButton.getHeight() * 1.25f);
		points.setPosition(pointsButton.getWidth() - pointsButton.getHeight()*1.9f, 0f*pointsButton.getHeight());
		pointsButton.addActor(points);
		
		Label pointsLabel = new Label(game.format_number(String.valueOf(game.mConnector.userPoints)), coinsPointsLabelStyle);
		pointsLabel.setSize(pointsButton.getWidth() - 2*pointsButton.getHeight(), pointsButton.getHeight()*0.8f);
		pointsLabel.setPosition(0, 0.1f*pointsButton.getHeight());
		pointsLabel.setAlignment(Align.right);
		pointsLabel.setFontScale(0.26666665f);
		pointsLabel.setName("points");
		pointsButton.addActor(pointsLabel);
		topPanel.addActor(pointsButton);
		
		return topPanel;
	}

	//============================================================================
	public void show_overlay(Stage stage, String avatar, boolean notMe, final int id){
		
		if (stage.getRoot().findActor("overlayGroup") != null) stage.getRoot().findActor("overlayGroup").remove();
		final Group overlayGroup = new Group();
		final Image overlay = new Image(game.appController.appTextureAtlas.findRegion("overlay_profile"));
		overlay.setSize(0.7f*game.appController.appWidth, 0.7f*game.appController.appWidth*overlay.getHeight()/overlay.getWidth());
		overlayGroup.setSize(overlay.getWidth(), overlay.getHeight());
		overlayGroup.setPosition(0.5f*(game.appController.appWidth - overlayGroup.getWidth()), 0.5f*(game.appController.appHeight - overlayGroup.getHeight()));
		stage.addActor(overlayGroup);
		overlayGroup.setName("overlayGroup");
		overlayGroup.addActor(overlay);
		final Drawable cancel = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("game_button_cancel"));
		final Drawable cancelPress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("game_button_cancel_press"));
		final Image cancelImage = new Image(cancel);
		// The cancel button's size and position are fixed fractions of the overlay artwork, so it
		// scales with the overlay. Clicking it removes the whole group.
		cancelImage.setSize(58*overlay.getWidth()/491, 58*overlay.getHeight()/551);
		cancelImage.setPosition(0.11201629327902241f*overlay.getWidth()-0.5f*cancelImage.getWidth(), 0.9165154264972777f*overlay.getHeight()-0.5f*cancelImage.getHeight());
		cancelImage.addListener(new InputListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				cancelImage.setDrawable (cancelPress);
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

				cancelImage.setDrawable (cancel);

				
				}
		});
		cancelImage.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (game.soundsController.soundOn) game.soundsController.btnSound.play();
				overlayGroup.remove();
				}
		});
		overlayGroup.addActor(cancelImage);
		// A new progress bar replaces pb each time and is placed on the same row as the cancel
		// button.
		pb = new ProgressBar(game, game.appController.appTextureAtlas.findRegion("progress"));
		pb.progressBarImage.setSize(cancelImage.getWidth(), cancelImage.getWidth());
		pb.progressBarImage.setPosition(0.34623217922606925f*overlay.getWidth(), cancelImage.getY());
		overlayGroup.addActor(pb.progressBarImage);
		pb.show_progress_bar(600f, false);
		
		LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);
		
		Image avImageOverlay;
		if (avatar.equals("")) avImageOverlay = new Image(((Image)topPanel.findActor("avatarImage")).getDrawable());
		else avImageOverlay = new Image(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("ava_default")));
		
		// The avatar's size and height come from fixed fractions of the overlay. Its name
		// avatarImageOverlay is what onUserInfoListener and create_epaulet_group look up.
		avImageOverlay.setSize(0.41547861507128305f*overlayGroup.getWidth(), 0.37023591107077424f*overlayGroup.getHeight());
		avImageOverlay.setPosition(0.5f*(overlayGroup.getWidth() - avImageOverlay.getWidth()), 0.37205081669691473f*overlayGroup.getHeight());
		avImageOverlay.setName("avatarImageOverlay");
		overlayGroup.addActor(avImageOverlay);
		
		Label nameLabelOverlay = new Label("", ls);
		nameLabelOverlay.setName("nameLabelOverlay");
		nameLabelOverlay.setBounds(0, avImageOverlay.getTop(),overlay.getWidth(), 0.112522686025408f*overlay.getHeight());
		nameLabelOverlay.setAlignment(Align.center);
		nameLabelOverlay.setFontScale(0.26666665f);
		overlayGroup.addActor(nameLabelOverlay);
		
		Image goblet = new Image(game.appController.appTextureAtlas.findRegion("icon_goblet"));
		goblet.setSize(0.16f*overlay.getWidth(), 0.16f*overlay.getWidth());
		goblet.setPosition(0.83f*overlay.getWidth() - 0.5f * goblet.getWidth(), 0.36297640653357534f*overlay.getHeight() + 0.05f*overlay.getWidth());
		overlayGroup.addActor(goblet);
		
		Label winsLabel = new Label("", ls);
		winsLabel.setName("winsLabel");
		winsLabel.setAlignment(Align.center);
		winsLabel.setFontScale(0.19999999f);
		winsLabel.setWidth(0.2545825038359615f*overlay.getWidth());
		// The wins label sits to the right under the goblet icon. Its vertical position uses the
		// label's own height and minimum height, so the text lines up with the goblet's top.
		winsLabel.setPosition(overlay.getWidth() - 0.299389002036659878f*overlay.getWidth(), goblet.getTop() - winsLabel.getHeight() + 0.5f*winsLabel.getMinHeight());
		winsLabel.setVisible(false);
		overlayGroup.addActor(winsLabel);
		
		Label scoreLabelOverlay = new Label(game.languageManager.getString("Won credits") + ": ", ls);
		// Starts with only the translated prefix and a colon. onUserInfoListener appends the
		// number to this text.
		scoreLabelOverlay.setBounds(0.05f*game.appController.appWidth, avImageOverlay.getY()-0.1306715063520872f*overlay.getHeight(), 0.9f*overlay.getWidth(), 0.108892921960072f*overlay.getHeight());
		scoreLabelOverlay.setName("scoreLabelOverlay");
		scoreLabelOverlay.setAlignment(Align.center);
		scoreLabelOverlay.setFontScale(0.19999999f);
		scoreLabelOverlay.setVisible(false);
		overlayGroup.addActor(scoreLabelOverlay);
		
		if (notMe){
			Label complain = new Label(game.languageManager.getString("Complain"), ls);
			// The scale is chosen so the complain text spans 40% of the overlay width. Example: a
			// 400 px overlay and 320 px of text at scale 1 give 0.5. The add-friend label reuses
			// the same scale so both read at one size.
			float fs = 0.4f*overlayGroup.getWidth()/complain.getMinWidth();
			complain.setFontScale(fs);
			complain.setWidth(0.5f*overlayGroup.getWidth());
			complain.setPosition(0.47f*overlayGroup.getWidth(), 0.1f*overlayGroup.getHeight()-0.5f*complain.getHeight()+0.2f*complain.getMinHeight());
			complain.setAlignment(Align.center);
			complain.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// The complaint is only sent after the native confirm dialog returns yes. It
					// carries the profile id, and the overlay is then closed.
					game.appController.nativeUIelems.show_confirm_dialog(new ConfirmInterface() {
						@Override
						public void yes() {
							//------
							JSONObject params = new JSONObject();
							try {params.put("id", id);
							} catch (JSONException e) {e.printStackTrace();}
							
							game.mConnector.sendCommand("complain", params);
							overlayGroup.remove();
						}
						@Override
						public void no() {}
					}, game.languageManager.getString("Confirm complain"), game.languageManager.getString("Yes"), game.languageManager.getString("No"));
					
				}
			});
			overlayGroup.addActor(complain);
			Label toFriends = new Label(game.languageManager.getString("toFriends"), ls);
			toFriends.setFontScale(fs);
			toFriends.setWidth(0.5f*overlayGroup.getWidth());
			toFriends.setPosition(0.03f*overlayGroup.getWidth(), 0.1f*overlayGroup.getHeight()-0.5f*toFriends.getHeight()+0.2f*toFriends.getMinHeight());
			toFriends.setAlignment(Align.center);
			toFriends.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y) {
					JSONObject params = new JSONObject();
					try {params.put("id", id);
					} catch (JSONException e) {e.printStackTrace();}
					
					// The friend request is sent at once with the profile id, without
					// confirmation, and the overlay is then closed.
					game.mConnector.sendCommand("friend_request", params);
					overlayGroup.remove();
				}
			});
			overlayGroup.addActor(toFriends);
		}
		
    	overlay.setVisible(true);
	}
	//-------------
	public Group create_epaulet_group(long score, Image avatar){
		float width = 0.21f*avatar.getWidth();
		float height = 0.54f*avatar.getHeight();
		Group epauletGroup = new Group();
		epauletGroup.setSize(width, height);
		epauletGroup.setPosition(avatar.getX() + avatar.getWidth() - width, avatar.getY() + avatar.getHeight() - height);
		
		// The score is counted in units of 10000. Each 16 units move to the next colour tier, and
		// tiers 4 and above share the last colour. Example: score 250000 gives 25 units, so colN =
		// 1.
		int colN = (int) (score/10000/16);
		Color c;
		if (colN == 0) c = new Color(0.7529411764705882f, 0.7529411764705882f, 0.7529411764705882f, 1);
		else if (colN == 1) c = new Color(0.9333333333333333f, 0.9098039215686274f, 0.6666666666666666f, 1);
		else if (colN == 2) c = new Color(0.6078431372549019f, 0.06666666666666667f, 0.11764705882352941f, 1);
		else if (colN == 3) c = new Color(0.3137254901960784f, 0.7843137254901961f, 0.47058823529411764f, 1);
		else c = new Color(0.058823529411764705f, 0.3215686274509804f, 0.7294117647058823f, 1);
		
		// The position inside the tier picks the image, zero-padded to two digits. Continuing the
		// example, 25 % 16 = 9 gives the region p1_09_.
		int epN = (int) ((score/10000)%16);
		String ep = "p" + colN + "_";
		if (epN < 10) ep = ep + "0" + epN + "_";
		else ep = ep + epN + "_";
		
		// The label shows the hundreds part of the score within its hundred-hundreds block. For
		// 250000, 2500 % 100 gives "0"; for 1234567, 12345 % 100 gives "45".
		String proc = "" + (score/100)%100;
		
		final LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, c);
		Label procLabel = new Label(proc, ls);
		procLabel.setAlignment(Align.center);
		// The font scale follows the badge height, so the number grows and shrinks with the avatar
		// it is attached to.
		procLabel.setFontScale(0.2777777777777778f*height/(0.15f*game.appController.appHeight));
		procLabel.setBounds(0 ,0.7222222222222222f*height, width, 0.2777777777777778f*height);
		epauletGroup.addActor(procLabel);
		
		Image epImage = new Image(game.appController.appTextureAtlas.findRegion(ep));
		epImage.setSize(width, 0.7222222222222222f*height);
		epauletGroup.addActor(epImage);
		
		return epauletGroup;
	}
	
}
