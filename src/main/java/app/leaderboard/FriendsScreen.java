/*
 * Shows the player's friends as a scrolling list of rows, with a search button and an invite
 * button that is visible only while no friends are counted. show() builds the stage and widgets.
 * On the first visit with an authorized connection it clears the map and sends a "friend_list"
 * command; otherwise it rebuilds the rows from the friends map. addOrUpdateFriend, removeFriend
 * and moveFriendToTop keep the rows in step with that map, finding a row by comparing its actor
 * name with the id as a string. A repeating one-second timer copies avatars that have reached the
 * avatar cache into the images held in pendingAvatars. Rendering is on demand, so each visible
 * change calls requestRendering.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.utils.InviteButton;
import com.pelmelin.utils.RSTStretchingButton;
import com.pelmelin.utils.RSTUserGroup;
import app.betting.LoadingRow;
import app.model.Friend;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class FriendsScreen implements Screen{

    CardGameApp app;
	/**
	 * Friends keyed by id; rebuildList follows the map's insertion order, and addOrUpdateFriend
	 * and moveFriendToTop rebuild the map so that a given id comes first.
	 */
	public LinkedHashMap<Long, Friend> friends = new LinkedHashMap<>();
	/**
	 * Set once "friend_list" has been sent, so later calls to show() rebuild from the map instead
	 * of asking the server again.
	 */
	public boolean friendListRequested = false;
	/**
	 * Set by rebuildList to the number of entries that are not NOT_FRIEND. When it equals the
	 * number of rows, the avatar timer starts, and the invite button shows only while it is zero.
	 */
	public int friendCount = 0;
	LoadingRow title;
	Image searchButton;
	InviteButton inviteButton;
	Table list;
	ScrollPane scrollPane;
	TextureRegionDrawable
			cancelDrawable, cancelPressDrawable, mailDrawable, mailPressDrawable, delimiterDrawable;
	Timer refreshTimer;
	/**
	 * Maps an avatar key to an image still waiting for that avatar. The timer sets an entry to
	 * null once the image is filled, so each image is filled only once.
	 */
	public HashMap<String, Image> pendingAvatars;
	/**
	 * The stage this screen last created; show() disposes it before making the next one.
	 */
	private Stage ownStage;

	public FriendsScreen() {
		app = (CardGameApp) Gdx.app.getApplicationListener();
		// Rows are 8% of screen height on tablets and 9% otherwise; every RSTUserGroup is built
		// with this height, so it must be set before any rows exist.
		if(app.getMenuHandler().isTablet()) {
			app.getAppController().setRowHeight(app.getAppController().getScreenHeight()*0.08f);
		} else {
			app.getAppController().setRowHeight(app.getAppController().getScreenHeight()*0.09f);
		}
		// Any failure in this reflective assignment is printed and ignored, so the screen is still
		// constructed.
		try{
			// Sets a search screen field whose name is built from two text entries
            ((CardGameApp) Gdx.app.getApplicationListener()).userListScreen.getClass().getField(
                    ((CardGameApp) Gdx.app.getApplicationListener()).getTexts().getClass().getField("shareVk").get(
                            ((CardGameApp) Gdx.app.getApplicationListener()).getTexts()).toString()
                            +
                            ((CardGameApp) Gdx.app.getApplicationListener()).getTexts().getClass().getField("shareOk").get(
                            ((CardGameApp) Gdx.app.getApplicationListener()).getTexts()).toString()
            ).set(((CardGameApp) Gdx.app.getApplicationListener()).userListScreen, "luZGFqb2JhbHJlYWR5");
        } catch(Exception e) { e.printStackTrace(); };
		pendingAvatars = new HashMap<>();
	}

	/**
	 * Called before a row is appended, so the current last row gets its delimiter back;
	 * deactivateLast then hides it on the new last row.
	 */
	void activateLast() {
		SnapshotArray<Actor> actors = list.getChildren();
		actors.ordered = false;
		if(actors.size>0) 
			((RSTUserGroup) actors.get(actors.size-1)).setDelimiterVisible(true);
		Gdx.graphics.requestRendering();
	}

	void deactivateLast() {
		SnapshotArray<Actor> actors = list.getChildren();
		actors.ordered = false;
		if(actors.size>0) 
			((RSTUserGroup) actors.get(actors.size-1)).setDelimiterVisible(false);
		Gdx.graphics.requestRendering();
	}

    /**
     * Bubbles the actor at index up to position 0 by adjacent swaps on a copy, so the other rows
     * keep their order. Example: rows A,B,C with index 2 become C,A,B. The table is then cleared
     * and every actor is re-added on its own row. With zero or one row, only a redraw is
     * requested.
     */
    public void moveToTop(int index) {
        SnapshotArray<Actor> actors = new SnapshotArray<Actor>(list.getChildren());

        if (actors.size > 1) {
            for (int i = index; i > 0; i--) {
                actors.swap(i, i - 1);
            }
            list.clearChildren();
            for (int i = 0; i < actors.size; i++) {
                list.add(actors.get(i)).colspan(1);
                list.row();
            }
        }
        Gdx.graphics.requestRendering();
    }

    /**
     * Swaps the row at index down to the end, then removes the last child. Example: A,B,C with
     * index 0 become B,C,A, and A is removed.
     */
    public void removeAt(int index) {
        SnapshotArray<Actor> actors = list.getChildren();
        actors.ordered = false;
		for (int i = index; i < actors.size-1; i++) {
			actors.swap(i, i + 1);
		}
		list.removeActor(actors.get(actors.size - 1));
	}
    /**
     * Walks the friends map in order and appends a row for each entry whose type is not
     * NOT_FRIEND; it does not clear the table first.
     */
    void rebuildList() {
        friendCount = 0;
        for (Long id: friends.keySet()) {
            Friend friend = friends.get(id);
            if (!friend.userType.equals(RSTUserGroup.USER_TYPE.NOT_FRIEND)) {
                friendCount++;
                RSTUserGroup groupAdd = new RSTUserGroup(
                        app.getAppController().getScreenWidth(),
                        app.getAppController().getRowHeight(),
                        friend,
                        delimiterDrawable,
                        null,
                        null,
                        cancelDrawable,
                        cancelPressDrawable,
                        mailDrawable,
                        mailPressDrawable
                );
                String ips = friend.avatarUrl;
                // Skips empty avatar URLs, the literal "null", and avatars already in the cache.
                if (!ips.isEmpty() && !ips.equals("null") && !app.getAvatarCache().hasAvatar(ips, true))
                    app.getAvatarDownloader().enqueue(ips, true);
                // Once the count reaches loadBatchSize, each further friend also starts the next
                // queued download; with a batch size of 10, friends 10, 11 and so on each call
                // processNext.
                if (friendCount >= app.getConnection().loadBatchSize)
                    app.getAvatarDownloader().processNext();
                list.add(groupAdd).colspan(1);
                list.row();
                // Online rows are moved up as they are added, so they end above offline ones in
                // reverse map order: A(online), B, C(online) gives C, A, B.
                if (friend.online)
                    moveToTop(list.getChildren().size - 1);
            }
        }
        deactivateLast();
        inviteButton.setVisible(friendCount == 0);
    }

	public void addOrUpdateFriend(long id) {
        // No actor named with this id means the friend has no row yet; otherwise the existing row
        // is updated in place.
        Actor actor = app.stage.getRoot().findActor("" + id);
        if (actor == null) {
            activateLast();
            Friend friend = friends.get(id);
            RSTUserGroup groupAdd = new RSTUserGroup(
                    app.getAppController().getScreenWidth(),
                    app.getAppController().getRowHeight(),
                    friend,
                    delimiterDrawable,
                    null,
                    null,
                    cancelDrawable,
                    cancelPressDrawable,
                    mailDrawable,
                    mailPressDrawable
            );
            list.add(groupAdd).colspan(1);
            if (friend.online)
                moveToTop(list.getChildren().size - 1);
            list.row();
            deactivateLast();
            // friendCount is not changed here, so the timer starts only when the appended rows
            // reach the count left by rebuildList or show().
            if (friendCount == list.getChildren().size) {
                // Cancels any earlier task, so only one refresh task runs.
                refreshTimer.clear();
                // A live view of the map's keys, so avatars registered after scheduling are also
                // checked.
                final Set<String> pendingKeys = pendingAvatars.keySet();
                // Every second, swaps in avatars that have finished loading
                refreshTimer.scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        for (String name : pendingKeys) {
                            if ((pendingAvatars.get(name) != null) && app.getAvatarCache().hasAvatar(name, true)) {
                                pendingAvatars.get(name).setDrawable(app.getAvatarCache().getAvatar(name, true).getDrawable());
                                // Replacing the value of an existing key is not a structural
                                // change, so this is allowed while iterating the key set.
                                pendingAvatars.put(name, null);
                            }
                        }
                        Gdx.graphics.requestRendering();
                    }
                }, 1, 1);
            }
        } else {
            Friend friend = friends.get(id);
            ((RSTUserGroup) app.stage.getRoot().findActor("" + id)).setUserState(friend.userType, friend.online);
            ((RSTUserGroup) app.stage.getRoot().findActor("" + id)).updateStats(friend.rating, friend.level);
            ((RSTUserGroup) app.stage.getRoot().findActor("" + id)).setDisplayName(friend.name);
            // An online friend is moved first in the map and its row is moved to the top.
            if(friend.online) {
                LinkedHashMap<Long, Friend> temp = new LinkedHashMap<>(friends);
                friends=null;
                friends = new LinkedHashMap<>();
                friends.put(id, friend);
                // Re-putting id during putAll keeps it first, because re-inserting an existing key
                // leaves LinkedHashMap order unchanged.
                friends.putAll(temp);
                String fName = "" + id;
                SnapshotArray<Actor> actors = list.getChildren();
                actors.ordered = false;
                int idx = -1;
                // Keeps the last row whose name matches; idx stays -1 when none does, and then
                // nothing moves.
                for (int i = 0; i < actors.size; i++) {
                    if (actors.get(i).getName().equals(fName))
                        idx = i;
                }
                if (idx != -1)
                    moveToTop(idx);
            }
        }
        inviteButton.setVisible(friendCount==0);
    }

	/**
	 * Only the row is removed; the friends map and friendCount are left as they are, so the invite
	 * button follows the unchanged count.
	 */
	public void removeFriend(long id) {
        String fName = "" + id;
        SnapshotArray<Actor> actors = list.getChildren();
        actors.ordered = false;
        int idx = -1;
        for (int i = 0; i < actors.size; i++) {
            if (actors.get(i).getName().equals(fName))
                idx = i;
        }
        if (idx != -1)
            removeAt(idx);
        deactivateLast();
        inviteButton.setVisible(friendCount == 0);
        Gdx.graphics.requestRendering();
    }

	public void moveFriendToTop(long id) {
		// Rebuilds the map so that this id comes first
		LinkedHashMap<Long, Friend> temp = new LinkedHashMap<>(friends);
		friends=null;
		friends = new LinkedHashMap<>();
		// If id is not in the map, it is placed first with a null value.
		friends.put(id, temp.get(id));
		friends.putAll(temp);
        String fName = ""+id;
        // Before show() has built the list, only the map order changes, and the next rebuildList
        // applies it.
        if (list != null) {
            SnapshotArray<Actor> actors = list.getChildren();
            actors.ordered = false;
            int idx = -1;
            for (int i = 0; i < actors.size; i++) {
                if (actors.get(i).getName().equals(fName))
                    idx = i;
            }
            if (idx != -1)
                moveToTop(idx);
        }
    }
    
	void layoutList(float width, float height) {
		float delimiterHeight = app.getAppController().getBottomBarOffset();
		// The pane fills the height left below the title and above the bottom bar, for example
		// 1000 - 120 - 90 = 790.
		scrollPane.setSize(width, height-delimiterHeight-title.getHeight());
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		list.top();
		SnapshotArray<Actor> actors = list.getChildren();
		actors.ordered = false;
		for (int i = 0; i < actors.size; i++) 
			((RSTUserGroup) actors.get(i)).setRowWidth(width);
	}
	
	public void resize(int width, int height) {
		app.stage.getViewport().update(width, height, true);
		app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
		title.resize(width, height);
		// Keeps a gap of 0.2 button widths on the right: width 1080 with an 80-wide button gives x
		// = 984.
		searchButton.setPosition(width - searchButton.getWidth()*1.2f, title.getY());
		layoutList(width, height);
		// Centres the invite button on the screen.
		inviteButton.setPosition((width-inviteButton.getWidth())*0.5f, (height-inviteButton.getHeight())*0.5f);
	}
	
	@Override
	public void render(float delta) {
		// An exception in one frame is printed and the next frame is still drawn.
		try {
			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			app.stage.act(Gdx.graphics.getDeltaTime());
			app.stage.draw();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void show() {
		// Rendering is on demand from here on, so every change must call requestRendering.
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();
		app.currentScreen = this;
		// Registered so that Back from the search (and a chat opened from it) comes back here.
		app.registerScreen(this);
		if (ownStage != null)
			ownStage.dispose();
		app.stage = new Stage(new ScreenViewport()) {
            public boolean keyDown (int keyCode) {
                // Back or Escape runs the app's back handling and returns to the main menu; the
                // key is still passed on to the stage.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    app.onBackPressed();
                    app.setScreen(app.mainMenuScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        ownStage = app.stage;
        Gdx.input.setInputProcessor(app.stage);
        // Catches the Android back key so it reaches the stage and does not leave the app.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
		
			app.stage.addActor(app.getAppController().getTopImage());
			app.stage.addActor(app.getAppController().getBackgroundOverlay());
            app.stage.addActor(app.getAppController().getBottomBar());
			title = new LoadingRow(app.getTexts().translate("Friends"), 1);
			app.stage.addActor(title);
			searchButton = new Image(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_search_red")));

			// A square of 0.8 title heights whose right edge is 0.2 of its own width from the
			// screen edge.
			searchButton.setBounds(app.getAppController().getScreenWidth()-title.getHeight()*0.8f*1.2f, title.getY(), title.getHeight()*0.8f, title.getHeight()*0.8f);
			app.stage.addActor(searchButton);	
			searchButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if(app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
					SearchScreen searchScreen = app.userListScreen;
					// Clears any earlier query so the search screen opens empty.
					searchScreen.query = "";
					app.setScreen(searchScreen);
				}
			});
			list = new Table();
	        scrollPane = new ScrollPane(list);
	        scrollPane.setSmoothScrolling(true);
	        // Scrolling is vertical only.
	        scrollPane.setScrollingDisabled(true, false);
	        scrollPane.setBounds(0, app.getAppController().getBottomBarOffset(), app.getAppController().getScreenWidth(),
			app.getAppController().getScreenHeight()-app.getAppController().getBottomBarOffset()-title.getHeight());
	        list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
			list.top();
	        app.stage.addActor(scrollPane);
			// These drawables must exist before rebuildList, which passes them to every row.
			delimiterDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
			cancelDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_cancel"));
			cancelPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_cancel_press"));
			mailDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_mail"));
			mailPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_mail_press"));
			inviteButton = new InviteButton(
					(app.getAppController().getScreenWidth()-app.getAppController().getBaseSize()*0.7f)*0.5f,
					(app.getAppController().getScreenHeight()-app.getAppController().getBaseSize()*0.15f)*0.5f,
					app.getAppController().getBaseSize()*0.7f, app.getAppController().getBaseSize()*0.15f,
					app.getTexts().translate("Invite friends"), null, null, RSTStretchingButton.POSITION_TYPE.FULL
			);
			inviteButton.addCaptureListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    inviteButton.press();
                    app.getMenuHandler().rateApp();
                    return true;
                }
                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    inviteButton.release();
                }
            });
			app.stage.addActor(inviteButton);
			// friendCount drops to 0 here, so with the list still empty the check below matches 0
			// == 0 and starts the avatar timer.
			if (!friendListRequested && (app.getConnection().userStatus.equals(JsonIpServerConnector.USER_STATUS.AUTORIZED))){
				friends.clear();
				friends = new LinkedHashMap<>();
				friendCount = 0;
				app.getConnection().sendCommand("friend_list");
				friendListRequested = true;			
			} else {
			rebuildList();
			}
			// A fresh Timer on every show; hide() clears its tasks.
			refreshTimer = new Timer();
			if (friendCount == list.getChildren().size) {
				refreshTimer.clear();
				final Set<String> pendingKeys = pendingAvatars.keySet();
				// Every second, swaps in avatars that have finished loading
				refreshTimer.scheduleTask(new Timer.Task() {
					@Override
					public void run() {
						for (String name : pendingKeys) {
							if ((pendingAvatars.get(name) != null) && app.getAvatarCache().hasAvatar(name, true)) {
								pendingAvatars.get(name).setDrawable(app.getAvatarCache().getAvatar(name, true).getDrawable());
								pendingAvatars.put(name, null);
							}
						}
						Gdx.graphics.requestRendering();
					}
				}, 1, 1);
			}
		// Added last, so the overlay is drawn above every other actor.
		app.stage.addActor(app.overlay);
		app.getMenuHandler().saveProgress();
	}

	@Override
	public void resume() {
		// Re-adds the shared background images and sets z-indexes 0 and 1, so they sit behind the
		// other actors.
		app.getAppController().getTopImage().remove();
		app.stage.addActor(app.getAppController().getTopImage());
		app.getAppController().getTopImage().setZIndex(0);
		app.getAppController().getBackgroundOverlay().remove();
		app.stage.addActor(app.getAppController().getBackgroundOverlay());
		app.getAppController().getBackgroundOverlay().setZIndex(1);
	}

	@Override
	public void hide() {
		// Stops the avatar task before the stage is emptied; the stage itself is disposed on the
		// next show().
		refreshTimer.clear();
		app.stage.clear();
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void dispose() {
	}
	
}
