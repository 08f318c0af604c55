/*
 * Builds and runs the settings screen as a scene2d Stage: a vertically scrolling Table of rows for
 * renaming the user, picking an avatar, erasing the profile, five boolean option checkboxes, and
 * the user id and app version. The stage and its rows are built once on the first show() and
 * reused until the back or escape key tears them down, so the next show() rebuilds everything.
 * Several actors (background, shadow, top panel, bottom bar, net group) are shared with other
 * screens through the game object and are re-added here on each show(). Checkbox state lives only
 * in the drawables of named Image actors, and save_check_boxes() reads those actors back into the
 * settings store, so it needs the stage to still exist.
 */
package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.ConfirmInterface;
import com.pelmelin.DurakGame;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsScreen implements Screen {

    /**
     * Shared game context that supplies the controllers, fonts, texture atlas, shared actors and
     * the other screens used throughout this class.
     */
    DurakGame game;
    /**
     * Null until the first show() and set back to null by the back/escape handler; a null value is
     * what makes show() build the whole screen again.
     */
    public Stage settingsStage;
    /**
     * Content table inside the scroll pane; each create_* method appends its rows to it in call
     * order.
     */
    Table settingsTable;

    public SettingsScreen(DurakGame game) {
        this.game = game;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Advances actions and input-driven state with the frame time from Gdx.graphics rather
        // than the delta argument, then draws all actors.
        settingsStage.act(Gdx.graphics.getDeltaTime());
        settingsStage.draw();
    }

    @Override
    public void resize(int width, int height) {}

    @Override
    public void show() {
        // Building happens only when no stage exists, so returning to this screen reuses the
        // existing rows, text field contents and checkbox states.
        if(settingsStage == null) {
            settingsStage = new Stage() {
                @Override
                public boolean keyDown(int keyCode) {
                    // Back and escape both save and leave. send_update_name() and
                    // save_check_boxes() look up actors inside settingsStage, so they must run
                    // before the stage is disposed and nulled below.
                    if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                        send_update_name();
                        game.setScreen(game.menuScreen);
                        save_check_boxes();
                        // Disposing and nulling the stage discards every row built here, including
                        // the checkbox images; the next show() therefore rebuilds them from the
                        // stored settings.
                        settingsStage.dispose();
                        settingsStage = null;
                    }

                    return super.keyDown(keyCode);
                }
            };

            // currentStage is assigned only while building, so it points at the stage created
            // here.
            game.currentStage = settingsStage;
            game.currentScreen = game.settingsScreen;
            game.currentTabScreens[0] = game.settingsScreen;

            // Background and shadow get z-index 0 and 1 so they stay behind everything added
            // afterwards.
            settingsStage.addActor(game.background);
            game.background.setZIndex(0);

            settingsStage.addActor(game.backgroundShadow);
            game.backgroundShadow.setZIndex(1);

            ((Label) game.menuScreen.topPanel.findActor("titleLabel")).setText(game.languageManager.getString("Settings"));
            // The title label inside the shared top panel is rewritten to the localized settings
            // title before the panel is moved into this stage.
            settingsStage.addActor(game.menuScreen.topPanel);

            settingsStage.addActor(game.menuScreen.bottomBar);

            settingsTable = new Table();
            // Scrolling is allowed vertically only. The pane fills the space between the bars,
            // using 98/112 of the bottom bar height and 288/302 of the top panel height; for
            // example appHeight 1280, bottomBarHeight 112 and topPanelHeight 302 give a height of
            // 1280 - 98 - 288 = 894 placed at y = 98.
            ScrollPane scrollableSettings = new ScrollPane(settingsTable);
            scrollableSettings.setSmoothScrolling(true);
            scrollableSettings.setScrollingDisabled(true, false);
            scrollableSettings.setSize(game.appController.appWidth, game.appController.appHeight - game.appController.bottomBarHeight * 98.0f / 112.0f - game.appController.topPanelHeight * 288.0f / 302.0f);
            scrollableSettings.setPosition(0.0f, game.appController.bottomBarHeight * 98.0f / 112.0f);

            // The table gets the same size as the pane and top() aligns its rows to the top, so
            // short content starts under the top panel.
            settingsTable.setSize(game.appController.appWidth, game.appController.appHeight - game.appController.bottomBarHeight * 98.0f / 112.0f - game.appController.topPanelHeight * 288.0f / 302.0f);
            settingsTable.top();

            // Row order in the table follows this call order: name field, avatar button, delete
            // button, checkboxes, then id and version.
            create_input_name_group();
            create_load_avatar_group();
            create_delete_profile_group();
            create_checkboxes_group();
            create_info_group();

            settingsStage.addActor(scrollableSettings);
        }

        // These lines run on every show(), including the first, so the shared actors are re-added
        // after other screens have taken them; adding an actor to a group detaches it from its
        // previous parent.
        game.currentScreen = game.settingsScreen;
        game.currentTabScreens[0] = game.settingsScreen;

        settingsStage.addActor(game.background);
        game.background.setZIndex(0);

        settingsStage.addActor(game.backgroundShadow);
        game.backgroundShadow.setZIndex(1);

        ((Label) game.menuScreen.topPanel.findActor("titleLabel")).setText(game.languageManager.getString("Settings"));
        settingsStage.addActor(game.menuScreen.topPanel);

        // The bottom bar is marked with the profile tab as active: pressed icon, red label, and
        // the return-to-main-menu control made touchable.
        settingsStage.addActor(game.menuScreen.bottomBar);
        ((Image) game.menuScreen.bottomBar.findActor("buttonImageProfile")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_profile_press")));
        game.menuScreen.bottomBar.findActor("returnToMainMenu").setTouchable(Touchable.enabled);
        ((Label) game.menuScreen.bottomBar.findActor("buttonLabelProfile")).setColor(Color.RED);

        // Input goes to this stage so its keyDown override and the row listeners receive events.
        Gdx.input.setInputProcessor(settingsStage);
        // Catching the back key makes the Android back button arrive as Input.Keys.BACK in keyDown
        // instead of being handled by the system.
        Gdx.input.setCatchBackKey(true);

        // The net group is added last, so it is drawn above every other actor on this stage.
        settingsStage.addActor(game.netGroup);
    }

    @Override
    public void hide() {}

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void dispose() {}

    /**
     * Adds a row of height 2h (h = 10% of appHeight) holding a localized caption in the upper half
     * and an editable name field in the lower half.
     */
    public void create_input_name_group() {
//****************  Input name     ********************************************************************************************************************
        float h = 0.1f * game.appController.appHeight;

        // The group's position is set, but once it is added to the table its placement comes from
        // the table layout.
        Group inputNameGroup = new Group();//name
        inputNameGroup.setSize(game.appController.appWidth, 2.0f * h);
        inputNameGroup.setPosition(0.0f, game.appController.appHeight * 0.7f);

        // The caption uses the Lobster font scaled to one third; if its minimum height still
        // exceeds h the scale is replaced with a value computed from that height.
        LabelStyle ls = new LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);
        Label l;

        l = new Label(game.languageManager.getString("Change user name"), ls);
        l.setFontScale(1.0f / 3.0f);
        if(l.getMinHeight() > game.appController.appHeight * 0.1f) {
            l.setFontScale(game.appController.appHeight * 0.1f / l.getMinHeight());
        }
        l.setSize(game.appController.appWidth, game.appController.appHeight * 0.1f);
        l.setAlignment(Align.center);
        l.setPosition(0.0f, game.appController.appHeight * 0.1f);
        inputNameGroup.addActor(l);

        //TextField
        final Image textFieldBackgroundRight = new Image(game.appController.appTextureAtlas.findRegion("right"));
        Image textFieldBackground = new Image(game.appController.appTextureAtlas.findRegion("center"));
        // The right cap keeps its aspect ratio at height h, for example a 40x80 region at h = 128
        // becomes 64 wide; the center piece fills the rest of 95% of the screen width so the pair
        // ends at 0.95 * appWidth.
        textFieldBackgroundRight.setWidth(textFieldBackgroundRight.getWidth() * h / textFieldBackgroundRight.getHeight());
        textFieldBackgroundRight.setHeight(h);
        textFieldBackground.setHeight(h);
        textFieldBackground.setWidth(0.95f * game.appController.appWidth - textFieldBackgroundRight.getWidth());
        inputNameGroup.addActor(textFieldBackground);
        textFieldBackgroundRight.setX(textFieldBackground.getWidth());
        inputNameGroup.addActor(textFieldBackgroundRight);

        // The field font is generated at runtime as Arial at 60% of the row height in pixels; the
        // cursor is an atlas region and no selection or background drawable is set.
        TextFieldStyle tfs = new TextFieldStyle(game.fontGenerator.create_font("Arial", (int) (0.6f * h)), Color.WHITE, new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("cursor")), null, null);
        // The field starts with the current user name from the connector, accepts at most 64
        // characters, and is named tfName so send_update_name() can find it on the stage.
        final TextField textFildToEnterName = new TextField(game.mConnector.userName, tfs);
        textFildToEnterName.setMaxLength(64);
        textFildToEnterName.setWidth(textFieldBackground.getWidth());
        textFildToEnterName.setHeight(h);
        textFildToEnterName.setPosition(0.02f * game.appController.appWidth, textFieldBackground.getHeight() / 2.0f - textFildToEnterName.getHeight() / 2.0f);
        textFildToEnterName.setName("tfName");
        // On every typed key the full field text is passed to appController.set_temp_name, so the
        // temporary name follows the latest edit.
        textFildToEnterName.setTextFieldListener(new TextField.TextFieldListener() {
            public void keyTyped (TextField textField, char key) {
                game.appController.set_temp_name(textFildToEnterName.getText());
            }
        });
        inputNameGroup.addActor(textFildToEnterName);

        settingsTable.add(inputNameGroup);
        settingsTable.row();
    }

    /**
     * Adds a row holding a three-slice button that opens the avatar picker; an invisible Button on
     * top of the images handles touches while the images show the look.
     */
    public void create_load_avatar_group() {
//*****************  Upload photo   ***************************************************************************************************
        Group loadAvatar = new Group();
        loadAvatar.setSize(game.appController.appWidth, game.appController.appHeight * 0.12f);

        final Group loadAvatarButton = new Group();
        loadAvatarButton.setSize(game.appController.appWidth * 0.9f, game.appController.appHeight * 0.1f);
        loadAvatarButton.setPosition(game.appController.appWidth * 0.05f, 0.0f);

        // A ButtonStyle with no drawables makes the Button itself draw nothing; it only supplies
        // hit testing, pressed state and click events.
        Button.ButtonStyle bs = new Button.ButtonStyle(null,null, null);
        Button loadButton = new Button(bs);
        loadButton.setSize(loadAvatarButton.getWidth(), loadAvatarButton.getHeight());
        loadButton.setPosition(0.0f, 0.0f);
        loadAvatarButton.addActor(loadButton);

        // Normal and pressed pieces are paired so the listeners below can swap all three at once;
        // the pressed check compares against these exact drawable instances.
        final Drawable left = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_left"));
        final Drawable leftpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_left"));

        final Drawable center = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_center"));
        final Drawable centerpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_center"));

        final Drawable right = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_right"));
        final Drawable rightpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_right"));

        final Image loadAvatarButtonLeft = new Image(left);
        final Image loadAvatarButtonRight = new Image(right);
        final Image loadAvatarButtonCenter = new Image(center);

        // The caps scale to the button height keeping their aspect ratio, the center takes the
        // width left between them, and all three share y because their height equals the button
        // height.
        float h = loadAvatarButton.getHeight();
        loadAvatarButtonLeft.setWidth(loadAvatarButtonLeft.getWidth() * h / loadAvatarButtonLeft.getHeight());
        loadAvatarButtonLeft.setHeight(h);
        loadAvatarButtonLeft.setPosition(0.0f, loadAvatarButton.getHeight() / 2.0f - h / 2.0f);

        // The center width subtracts twice the left cap width, so the layout assumes both cap
        // regions come out with the same width.
        loadAvatarButtonCenter.setWidth(loadAvatarButton.getWidth() - 2.0f * loadAvatarButtonLeft.getWidth());
        loadAvatarButtonCenter.setHeight(h);
        loadAvatarButtonCenter.setPosition(loadAvatarButtonLeft.getWidth(), loadAvatarButton.getHeight() / 2.0f - h / 2.0f);

        loadAvatarButtonRight.setWidth(loadAvatarButtonRight.getWidth() * h / loadAvatarButtonRight.getHeight());
        loadAvatarButtonRight.setHeight(h);
        loadAvatarButtonRight.setPosition(loadAvatarButtonLeft.getWidth() + loadAvatarButtonCenter.getWidth(), loadAvatarButton.getHeight() / 2.0f - h / 2.0f);

        loadAvatarButton.addActor(loadAvatarButtonLeft);
        loadAvatarButton.addActor(loadAvatarButtonCenter);
        loadAvatarButton.addActor(loadAvatarButtonRight);

        // The label is scaled to one third and centered using its minimum width, which is measured
        // at that scale.
        Label loadAvatarLabel = new Label(game.languageManager.getString("Load avatar"), new LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE));
        loadAvatarLabel.setFontScale(1.0f / 3.0f);
        loadAvatarLabel.setHeight(game.appController.appHeight * 0.04f);
        loadAvatarLabel.setPosition(loadAvatarButton.getWidth() / 2.0f - loadAvatarLabel.getMinWidth() / 2.0f, loadAvatarButton.getHeight() / 2.0f - loadAvatarLabel.getHeight() / 2.0f);
        loadAvatarButton.addActor(loadAvatarLabel);

        final Image loadAvatarIcon = new Image(game.appController.appTextureAtlas.findRegion("icon_photo"));
        // The photo icon is half the button height with its aspect ratio kept, placed at 85% of
        // the button width and centered vertically.
        loadAvatarIcon.setWidth(0.5f * loadAvatarButton.getHeight() * loadAvatarIcon.getWidth() / loadAvatarIcon.getHeight());
        loadAvatarIcon.setHeight(0.5f * loadAvatarButton.getHeight());
        loadAvatarIcon.setPosition(0.85f * loadAvatarButton.getWidth(), loadAvatarButton.getHeight() / 2.0f - loadAvatarIcon.getHeight() / 2.0f);
        loadAvatarButton.addActor(loadAvatarIcon);

        //stub button

        loadButton.setZIndex(100);
        // A z-index of 100 is clamped to the end of the child list, so the transparent button is
        // drawn last and receives touches before the images below it.
        loadButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The picker call and the progress flag are posted to run on the render thread at
                // the start of a later frame rather than inside the click handler.
                Gdx.app.postRunnable( new Runnable(){
                    public void run() {
                        game.appController.imageLoader.select_avatar(null, true);
                        game.avatarProgress = true;
                    }
                });
            }
        });

        // Gives pressed feedback: touchDown switches to the pressed look and plays the button
        // sound only when the look is still normal, and returning true keeps drag and release
        // events coming to this listener.
        loadButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if(loadAvatarButtonLeft.getDrawable().equals(left)) {
                    loadAvatarButtonLeft.setDrawable(leftpress);
                    loadAvatarButtonCenter.setDrawable(centerpress);
                    loadAvatarButtonRight.setDrawable(rightpress);
                    loadAvatarLabel.setColor(Color.GRAY);
                    loadAvatarIcon.setColor(Color.GRAY);
                    if(game.soundsController.soundOn) {
                        game.soundsController.btnSound.play();
                    }
                }

                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // While dragging, isPressed from the Button's own click listener reflects whether
                // the pointer is still over it, so the look follows the finger in and out of the
                // button.
                if(loadButton.isPressed() == true) {
                    loadAvatarButtonLeft.setDrawable(leftpress);
                    loadAvatarButtonCenter.setDrawable(centerpress);
                    loadAvatarButtonRight.setDrawable(rightpress);
                    loadAvatarLabel.setColor(Color.GRAY);
                    loadAvatarIcon.setColor(Color.GRAY);
                }
                else {
                    loadAvatarButtonLeft.setDrawable(left);
                    loadAvatarButtonCenter.setDrawable(center);
                    loadAvatarButtonRight.setDrawable(right);
                    loadAvatarLabel.setColor(Color.WHITE);
                    loadAvatarIcon.setColor(Color.WHITE);
                }
            }

            // Restores the normal look only when the release point, read from raw screen
            // coordinates with y flipped against appHeight, falls outside the button bounds; a
            // release inside leaves the pressed look in place.
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                //up outside button
                if(Gdx.input.getX() < loadButton.getX() || Gdx.input.getX() > loadButton.getRight() || game.appController.appHeight - Gdx.input.getY() < loadButton.getY() || game.appController.appHeight - Gdx.input.getY() > loadButton.getTop()) {
                    if(loadAvatarButtonLeft.getDrawable().equals(leftpress)) {
                        loadAvatarButtonLeft.setDrawable(left);
                        loadAvatarButtonCenter.setDrawable(center);
                        loadAvatarButtonRight.setDrawable(right);
                        loadAvatarLabel.setColor(Color.WHITE);
                        loadAvatarIcon.setColor(Color.WHITE);
                    }
                }
            }
        });

        loadAvatar.addActor(loadAvatarButton);

        settingsTable.add(loadAvatar);
        settingsTable.row();
    }

    /**
     * Adds a row with the same three-slice button construction as the avatar row, but it asks for
     * confirmation before erasing the profile and has no icon.
     */
    public void create_delete_profile_group() {
//****************** Erase profile data  *******************************************************************************
        Group deleteProfile = new Group();
        deleteProfile.setSize(game.appController.appWidth, game.appController.appHeight * 0.12f);

        final Group deleteProfileButton = new Group();
        deleteProfileButton.setSize(game.appController.appWidth * 0.9f, game.appController.appHeight * 0.1f);
        deleteProfileButton.setPosition(game.appController.appWidth * 0.05f, 0.0f);

        Button.ButtonStyle bs = new Button.ButtonStyle(null,null, null);
        Button loadButton = new Button(bs);
        loadButton.setSize(deleteProfileButton.getWidth(), deleteProfileButton.getHeight());
        loadButton.setPosition(0.0f, 0.0f);
        deleteProfileButton.addActor(loadButton);

        // The normal look reuses the plain left, center and right regions used behind the name
        // field, while the pressed look uses the big button press regions.
        final Drawable left = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("left"));
        final Drawable leftpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_left"));

        final Drawable center = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("center"));
        final Drawable centerpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_center"));

        final Drawable right = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("right"));
        final Drawable rightpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_right"));

        final Image loadAvatarButtonLeft = new Image(left);
        final Image loadAvatarButtonRight = new Image(right);
        final Image loadAvatarButtonCenter = new Image(center);

        float h = deleteProfileButton.getHeight();
        loadAvatarButtonLeft.setWidth(loadAvatarButtonLeft.getWidth() * h / loadAvatarButtonLeft.getHeight());
        loadAvatarButtonLeft.setHeight(h);
        loadAvatarButtonLeft.setPosition(0.0f, deleteProfileButton.getHeight() / 2.0f - h / 2.0f);

        loadAvatarButtonCenter.setWidth(deleteProfileButton.getWidth() - 2.0f * loadAvatarButtonLeft.getWidth());
        loadAvatarButtonCenter.setHeight(h);
        loadAvatarButtonCenter.setPosition(loadAvatarButtonLeft.getWidth(), deleteProfileButton.getHeight() / 2.0f - h / 2.0f);

        loadAvatarButtonRight.setWidth(loadAvatarButtonRight.getWidth() * h / loadAvatarButtonRight.getHeight());
        loadAvatarButtonRight.setHeight(h);
        loadAvatarButtonRight.setPosition(loadAvatarButtonLeft.getWidth() + loadAvatarButtonCenter.getWidth(), deleteProfileButton.getHeight() / 2.0f - h / 2.0f);

        deleteProfileButton.addActor(loadAvatarButtonLeft);
        deleteProfileButton.addActor(loadAvatarButtonCenter);
        deleteProfileButton.addActor(loadAvatarButtonRight);

        final Label loadAvatarLabel = new Label(game.languageManager.getString("Delete profile data"), new LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE));
        loadAvatarLabel.setFontScale(1.0f / 3.0f);
        loadAvatarLabel.setHeight(game.appController.appHeight * 0.04f);
        loadAvatarLabel.setPosition(deleteProfileButton.getWidth() / 2.0f - loadAvatarLabel.getMinWidth() / 2.0f, deleteProfileButton.getHeight() / 2.0f - loadAvatarLabel.getHeight() / 2.0f);
        deleteProfileButton.addActor(loadAvatarLabel);

        //stub button
        loadButton.setZIndex(100);
        // The confirm dialog is opened from a runnable posted to the render thread; the dialog
        // text and both button captions are localized strings.
        loadButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.app.postRunnable( new Runnable(){
                    public void run() {
                        game.appController.nativeUIelems.show_confirm_dialog(new ConfirmInterface() {
                            @Override
                            public void yes() {
                                // Only the yes branch acts: it sends the profile_erase command and
                                // drops the reference to the friends controller; no closes without
                                // any change.
                                game.mConnector.sendCommand("profile_erase");
                                game.appController.friendsController = null;
                            }

                            @Override
                            public void no() {}
                        }, game.languageManager.getString("This action is irreversible"), game.languageManager.getString("Yes"), game.languageManager.getString("No"));
                    }
                });

            }
        });

        // Same press-feedback handling as the avatar button, minus the icon tint.
        loadButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if(loadAvatarButtonLeft.getDrawable().equals(left)) {
                    loadAvatarButtonLeft.setDrawable(leftpress);
                    loadAvatarButtonCenter.setDrawable(centerpress);
                    loadAvatarButtonRight.setDrawable(rightpress);
                    loadAvatarLabel.setColor(Color.GRAY);
                    if(game.soundsController.soundOn) {
                        game.soundsController.btnSound.play();
                    }
                }
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if(loadButton.isPressed() == true) {
                    loadAvatarButtonLeft.setDrawable(leftpress);
                    loadAvatarButtonCenter.setDrawable(centerpress);
                    loadAvatarButtonRight.setDrawable(rightpress);
                    loadAvatarLabel.setColor(Color.GRAY);
                }
                else {
                    loadAvatarButtonLeft.setDrawable(left);
                    loadAvatarButtonCenter.setDrawable(center);
                    loadAvatarButtonRight.setDrawable(right);
                    loadAvatarLabel.setColor(Color.WHITE);
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                //up outside button
                if(Gdx.input.getX() < loadButton.getX() || Gdx.input.getX() > loadButton.getRight() || game.appController.appHeight - Gdx.input.getY() < loadButton.getY() || game.appController.appHeight - Gdx.input.getY() > loadButton.getTop()) {
                    if(loadAvatarButtonLeft.getDrawable().equals(leftpress)) {
                        loadAvatarButtonLeft.setDrawable(left);
                        loadAvatarButtonCenter.setDrawable(center);
                        loadAvatarButtonRight.setDrawable(right);
                        loadAvatarLabel.setColor(Color.WHITE);
                    }
                }
            }
        });

        deleteProfile.addActor(deleteProfileButton);

        settingsTable.add(deleteProfile);
        settingsTable.row();
    }

    /**
     * Adds one group holding five checkbox rows stacked from the top at y = 0.32, 0.24, 0.16, 0.08
     * and 0 times appHeight, each row 0.08 * appHeight tall inside a 0.42 * appHeight group.
     */
    public void create_checkboxes_group() {
        // check boxes******************************************************************************************************
        Group checkboxesGroup = new Group();
        checkboxesGroup.setSize(game.appController.appWidth, 0.42f *  game.appController.appHeight);

        // Each initial state comes from the stored settings; sound defaults to on and every other
        // option to off.
        boolean isSoundOn = game.appController.settings.getBoolean("soundOn", true);
        Group soundOnOff = create_checkbox(game.languageManager.getString("Sounds on"), isSoundOn, "soundOn");
        soundOnOff.setPosition(0.0f, 0.32f * game.appController.appHeight);
        checkboxesGroup.addActor(soundOnOff);

        boolean isActionButtonRight = game.appController.settings.getBoolean("actionButton", false);
        Group actionButtonGroup = create_checkbox(game.languageManager.getString("Right action button"), isActionButtonRight, "actionButton");
        actionButtonGroup.setPosition(0.0f, 0.24f * game.appController.appHeight);
        checkboxesGroup.addActor(actionButtonGroup);

        boolean isSortByValue = game.appController.settings.getBoolean("valueSort", false);
        Group sortByValueGroup = create_checkbox(game.languageManager.getString("Sort by value"), isSortByValue, "valueSort");
        sortByValueGroup.setPosition(0.0f, 0.16f * game.appController.appHeight);
        checkboxesGroup.addActor(sortByValueGroup);

        boolean isTurnSort = game.appController.settings.getBoolean("turnSort", false);
        Group turnSortingGroup = create_checkbox(game.languageManager.getString("Turn sorting"), isTurnSort, "turnSort");
        turnSortingGroup.setPosition(0.0f, 0.08f * game.appController.appHeight);
        checkboxesGroup.addActor(turnSortingGroup);

        // The double tap option is stored under the key "Double tap action" but its image is named
        // "doubleTap"; save_check_boxes() maps that actor name back to this storage key.
        boolean isDoubleTap = game.appController.settings.getBoolean("Double tap action", false);
        Group doubleTapGroup = create_checkbox(game.languageManager.getString("Double tap action"), isDoubleTap, "doubleTap");
        doubleTapGroup.setPosition(0.0f, 0.0f * game.appController.appHeight);
        checkboxesGroup.addActor(doubleTapGroup);

        settingsTable.add(checkboxesGroup);
        settingsTable.row();
    }

    /**
     * The checked and unchecked drawables are created once and shared by every checkbox, so
     * comparing an image's drawable with check tells which state it shows.
     */
    Drawable check;
    Drawable uncheck;
    /**
     * Scratch flag shared by all checkbox handlers; each handler sets it from the drawable before
     * using it, so no state carries over between handlers.
     */
    boolean isCheckBox = false;

    /**
     * Builds one checkbox row: a square image named with the given key, followed by a clickable
     * label. Both toggle the same image and then save all options at once.
     */
    public Group create_checkbox(final String text, boolean isCheck, String name) {
        final Group checkbox = new Group();
        checkbox.setSize(game.appController.appWidth, 0.08f * game.appController.appHeight);

        // check and uncheck are lazily loaded together on the first call and reused for every
        // later checkbox.
        if(check == null) {
            check = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_check"));
            uncheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_checkbox"));
        }
        final Image image;

        if(isCheck) {
            image = new Image(check);
        }
        else {
            image = new Image(uncheck);
        }
        // The box is 6% of appHeight square and raised by 1%, which centers it in the 8% row.
        image.setSize(game.appController.appHeight * 0.06f, game.appController.appHeight * 0.06f);
        image.setPosition(game.appController.appWidth * 0.05f, game.appController.appHeight * 0.01f);
        image.setName(name);
        checkbox.addActor(image);

        LabelStyle ls = new LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        Label l;

        l = new Label(text, ls);
        l.setFontScale(1.0f / 5.0f);
        l.setSize(0.99f * game.appController.appWidth - image.getWidth(), image.getHeight());
        l.setPosition(image.getRight() + game.appController.appWidth * 0.01f, game.appController.appHeight * 0.01f);
        // Alignment 8 is left: text is left-aligned and vertically centered next to the box, with
        // wrapped lines centered.
        l.setAlignment(8, Align.center);
        checkbox.addActor(l);

        // The image toggles on touchDown, immediately on press, and returns true to claim the
        // touch.
        image.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The current state is read from the drawable, then flipped by swapping to the
                // other shared drawable.
                isCheckBox = image.getDrawable().equals(check);

                if(isCheckBox) {
                    image.setDrawable(uncheck);
                    isCheckBox = false;
                }
                else {
                    image.setDrawable(check);
                    isCheckBox = true;
                }
                if(game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                // Saving after each toggle persists all five options right away, not just this
                // one.
                save_check_boxes();
                return true;
            }
        });

        // The label uses a full click, so it toggles on release over the label instead of on press
        // like the image.
        l.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                isCheckBox = image.getDrawable().equals(check);
                if(isCheckBox) {
                    image.setDrawable(uncheck);
                    isCheckBox = false;
                }
                else {
                    image.setDrawable(check);
                    isCheckBox = true;
                }
                if(game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                save_check_boxes();
            }
        });

        return checkbox;
    }

    /**
     * Adds two rows: the user id with a copy-to-clipboard button, and the localized app version.
     */
    public void create_info_group() {
//****************************************************************************************************************************
        Group ridgroup = new Group();//your id
        ridgroup.setSize(game.appController.appWidth, 0.06f * game.appController.appHeight);

        LabelStyle ls = new LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        Label yourIdLabel;
        // The id label joins the localized prefix, the connector's id and two trailing spaces,
        // drawn at one sixth scale and centered (alignment 1) in 55% of the width.
        yourIdLabel = new Label(game.languageManager.getString("Your id") + game.mConnector.userrId + "  ", ls);
        yourIdLabel.setFontScale(1.0f / 6.0f);
        yourIdLabel.setHeight(ridgroup.getHeight());
        yourIdLabel.setWidth(0.55f * game.appController.appWidth);
        // The id label and the copy label ignore touches, so only the copy button reacts in this
        // row.
        yourIdLabel.setAlignment(1);
        yourIdLabel.setX(game.appController.appWidth * 0.05f);
        yourIdLabel.setTouchable(Touchable.disabled);
        ridgroup.addActor(yourIdLabel);

        // The copy button uses normal and pressed atlas images and is a square with the row
        // height, placed at 60% of the width.
        Button.ButtonStyle bs = new Button.ButtonStyle(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_copy")), new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_copy_press")), null);
        Button copyButton = new Button(bs);
        copyButton.setSize(ridgroup.getHeight(), ridgroup.getHeight());
        copyButton.setX(0.6f * game.appController.appWidth);
        // A click copies the connector's user id through the device parameters service.
        copyButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.appController.deviceParams.copy_to_clipboard(game.mConnector.userrId);
            }
        });
        ridgroup.addActor(copyButton);

        Label copyLabel;
        copyLabel = new Label("  " + game.languageManager.getString("Copy"), ls);
        copyLabel.setFontScale(1.0f / 6.0f);
        copyLabel.setHeight(ridgroup.getHeight());
        copyLabel.setWidth(0.4f * game.appController.appWidth - copyButton.getWidth());
        // The copy caption is left-aligned (alignment 8) directly right of the button and fills
        // the remaining width up to the screen edge.
        copyLabel.setAlignment(8);
        copyLabel.setX(copyButton.getRight());
        copyLabel.setTouchable(Touchable.disabled);
        ridgroup.addActor(copyLabel);

        settingsTable.add(ridgroup);
        settingsTable.row();

//version******************************************************************
        Group versionGroup = new Group();
        versionGroup.setSize(game.appController.appWidth, 0.04f * game.appController.appHeight);

        Label versionLabel;
        // The version label spans the full row and uses alignment 4, so its text sits at the
        // bottom center of the row.
        versionLabel = new Label(game.languageManager.getString("App version") + " " + game.appController.deviceParams.get_app_version(), ls);
        versionLabel.setFontScale(1.0f / 6.0f);
        versionLabel.setWidth(versionGroup.getWidth());
        versionLabel.setAlignment(4);
        versionLabel.setTouchable(Touchable.disabled);
        versionGroup.addActor(versionLabel);
        settingsTable.add(versionGroup);

        settingsTable.row();
    }


    /**
     * Sends a new user name to the server when the back key leaves the screen. It does nothing
     * unless appController.nameTemp is non-empty, and the name sent is then read from the tfName
     * field rather than from nameTemp.
     */
    public void send_update_name() {
        //name
        if (!game.appController.nameTemp.equals("")) {
            // The field text is passed through StartScreen.format_text, written back into the
            // field, and the cursor is moved to its end, so the field shows the value that is
            // stored and sent.
            String textName = StartScreen.format_text(((TextField) settingsStage.getRoot().findActor("tfName")).getText());
            ((TextField) settingsStage.getRoot().findActor("tfName")).setText(textName);
            ((TextField) settingsStage.getRoot().findActor("tfName")).setCursorPosition(textName.length());
            // Nothing is stored or sent when there is no connector, when the formatted name is
            // empty, or when it equals the current user name.
            if (game.mConnector != null) {
                if (!textName.equals("")) {
                    if (!textName.equals(game.mConnector.userName)) {
                        game.mConnector.userName = textName;

                        // The new name is set on the connector and written to settings under
                        // "name" with a flush before the server command goes out, so the local
                        // copy is kept even if sending fails.
                        game.appController.settings.putString("name", game.mConnector.userName);
                        game.appController.settings.flush();

                        // The command carries a JSON object of the form {"value": name}; a
                        // JSONException is only printed and the command is still sent.
                        JSONObject params = new JSONObject();

                        try {
                            params.put("value", game.mConnector.userName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        game.mConnector.sendCommand("update_name", params);
                    }
                }
            }
        }
    }

    /**
     * Copies the state of all five checkbox images into the settings store and flushes once at the
     * end. It finds each image by name on settingsStage, so it works only while that stage exists
     * and after create_checkboxes_group() has run.
     */
    public void save_check_boxes() {
        // Sound is the only option applied live here, by also setting soundsController.soundOn;
        // the other options are only written to settings.
        if(((Image) settingsStage.getRoot().findActor("soundOn")).getDrawable().equals(check)) {
            game.soundsController.soundOn = true;
            game.appController.settings.putBoolean("soundOn", true);
        }
        else {
            game.soundsController.soundOn = false;
            game.appController.settings.putBoolean("soundOn", false);
        }

        if(((Image) settingsStage.getRoot().findActor("actionButton")).getDrawable().equals(check)) {
            game.appController.settings.putBoolean("actionButton", true);
        }
        else {
            game.appController.settings.putBoolean("actionButton", false);
        }

        if(((Image) settingsStage.getRoot().findActor("valueSort")).getDrawable().equals(check)) {
            game.appController.settings.putBoolean("valueSort", true);
        }
        else {
            game.appController.settings.putBoolean("valueSort", false);
        }

        if(((Image) settingsStage.getRoot().findActor("turnSort")).getDrawable().equals(check)) {
            game.appController.settings.putBoolean("turnSort", true);
        }
        else {
            game.appController.settings.putBoolean("turnSort", false);
        }

        // The image named "doubleTap" is stored under the key "Double tap action", the same key
        // create_checkboxes_group() reads on build.
        if(((Image) settingsStage.getRoot().findActor("doubleTap")).getDrawable().equals(check)) {
            game.appController.settings.putBoolean("Double tap action", true);
        }
        else {
            game.appController.settings.putBoolean("Double tap action", false);
        }

        // One flush after all five puts writes the whole batch to storage together.
        game.appController.settings.flush();
    }
}
