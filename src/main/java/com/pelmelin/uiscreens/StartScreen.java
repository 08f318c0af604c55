/*
 * Builds and runs the first screen, where the player types a name, can pick an avatar and then
 * continues to the menu. The constructor creates one scene2d Stage and fills it with three groups:
 * the name field, the avatar picker and the continue button. These groups talk to each other only
 * through actor names: the name field turns the actor "contButton" on or off, and the continue
 * handler reads the actor "tfName". The name and avatar state live on game.appController and
 * game.mConnector, so other screens see them. show() re-attaches the shared background actors each
 * time the screen becomes active.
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
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;

public class StartScreen implements Screen {

    /**
     * Shared application object; every layout size, texture region, font and string on this screen
     * is read through it.
     */
    DurakGame game;
    /**
     * Holds every actor of this screen; the lookups by name "tfName" and "contButton" search its
     * root.
     */
    public Stage startStage;

    /**
     * The stage has to exist before the groups are built, because the name-field listener looks up
     * the continue button through startStage.
     */
    public StartScreen(final DurakGame game) {
        this.game = game;
        // Create a stage
        startStage = new Stage() {
            // Back or Escape frees the Arial font that the name field created, then exits the app;
            // any other key goes on to normal stage handling.
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    // The size 0.06 * appHeight matches the font made in create_input_name_group,
                    // where .6F * h with h = .1 * appHeight also gives .06 * appHeight, so both
                    // calls refer to the same font.
                    game.fontGenerator.dispose_font("Arial", (int) (0.06f * game.appController.appHeight));
                    Gdx.app.exit();
                }
                return super.keyDown(keyCode);
            }
        };
        // Give the stage the handling of inputs.
        Gdx.input.setInputProcessor(startStage);
        // Without this, the Android back key would be handled by the system and keyDown would
        // never see Input.Keys.BACK.
        Gdx.input.setCatchBackKey(true);
        // Add actors to the stage
        startStage.addActor(create_input_name_group());
        // The groups are added in this order, but each one has an absolute position, so they do
        // not overlap: the name at .7 of the height, the avatar at .3 and continue at .1.
        startStage.addActor(create_load_avatar_group());
        startStage.addActor(create_continue_button());
    }

    /**
     * Clears the colour buffer, then advances the stage's actions by the frame time from
     * Gdx.graphics before drawing.
     */
    @Override
    public void render(float delta) {
        // Clear previous frame
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Ask for drawing
        startStage.act(Gdx.graphics.getDeltaTime());
        startStage.draw();
    }

    @Override
    public void resize(int width, int height) {

    }

    /**
     * Runs each time this screen becomes current; it does again what a previous screen may have
     * changed: the current-screen pointer, the background actors and the input processor.
     */
    @Override
    public void show() {
        game.currentScreen = game.startScreen;
        // Adding the shared background actors to this stage takes them out of whatever stage held
        // them before, since a scene2d actor has one parent.
        startStage.addActor(game.background);
        // Z-index 0 and 1 put the background and its shadow below the three groups added in the
        // constructor.
        game.background.setZIndex(0);
        startStage.addActor(game.backgroundShadow);
        game.backgroundShadow.setZIndex(1);
        Gdx.input.setInputProcessor(startStage);
        Gdx.input.setCatchBackKey(true);
    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {
        // Frees only this stage; the font created for the name field is freed in the continue and
        // back-key paths instead.
        startStage.dispose();
    }

    /**
     * Builds a group two rows tall (2h, with h = .1 * appHeight): the title label in the upper
     * row, and in the lower row a text field over a background made of a stretched centre piece
     * and a right end piece. With appHeight = 800, h = 80, so the group is 160 high and sits at y
     * = 560.
     */
    private Group create_input_name_group() {
        float h = .1f * game.appController.appHeight;

        Group inputNameGroup = new Group();
        inputNameGroup.setSize(game.appController.appWidth, 2 * h);
        inputNameGroup.setPosition(0, .7F * game.appController.appHeight);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);
        Label l = new Label(game.languageManager.getString("Input name"), ls);
        // The scale works out to .6 * .1 / .12 = 0.5 for any appHeight, so the title keeps the
        // same ratio to the screen.
        l.setFontScale(.6f * h / (.12f * game.appController.appHeight));
        l.setTouchable(Touchable.disabled);
        l.setSize(game.appController.appWidth, .1f * game.appController.appHeight);
        l.setAlignment(Align.center);
        // y = .1 * appHeight equals h, which puts the label in the upper row of the group.
        l.setPosition(0, .1f * game.appController.appHeight);

        inputNameGroup.addActor(l);

        Image textFieldBackgroundRight = new Image(game.appController.appTextureAtlas.findRegion("right"));
        Image textFieldBackground = new Image(game.appController.appTextureAtlas.findRegion("center"));

        // Scales the end piece to height h and keeps its aspect ratio: a 20x40 region with h = 80
        // becomes 40 wide.
        textFieldBackgroundRight.setWidth(textFieldBackgroundRight.getWidth() * h / textFieldBackgroundRight.getHeight());
        textFieldBackgroundRight.setHeight(h);
        textFieldBackground.setHeight(h);
        // The centre piece fills what is left, so the right edge of the end piece lands at .95 *
        // appWidth.
        textFieldBackground.setWidth(.95f * game.appController.appWidth - textFieldBackgroundRight.getWidth());

        inputNameGroup.addActor(textFieldBackground);

        textFieldBackgroundRight.setX(textFieldBackground.getWidth());
        inputNameGroup.addActor(textFieldBackgroundRight);

        // The font size .6F * h is the size that is later freed with dispose_font, so these two
        // sizes must change together.
        TextField.TextFieldStyle tfs = new TextField.TextFieldStyle( game.fontGenerator.create_font("Arial", (int)(.6F * h)), Color.WHITE, new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("cursor")), null, null);
        final TextField textFildToEnterName = new TextField("", tfs); //field to enter name
        textFildToEnterName.setMaxLength(64); //at most 64 characters
        // If a name was entered before, it is passed through languageManager and shown as the
        // hint; otherwise the hint asks for a name.
        if (game.appController.nameTemp.equals("")) {
            textFildToEnterName.setMessageText(game.languageManager.getString("Your name")); //request name
        } else {
            textFildToEnterName.setMessageText(game.languageManager.getString(game.appController.nameTemp)); //show old name
        }
        textFildToEnterName.setWidth(textFieldBackground.getWidth());
        textFildToEnterName.setHeight(h);
        // The field is h high and centred on a background that is also h high, so the y offset
        // comes to 0; the x offset of .02 * appWidth indents the text past the left edge.
        textFildToEnterName.setPosition(.02f * game.appController.appWidth, textFieldBackground.getHeight() / 2 - textFildToEnterName.getHeight() / 2);
        // The continue handler finds this field by this name, so renaming it breaks continue.
        textFildToEnterName.setName("tfName");

        textFildToEnterName.setTextFieldListener(new TextField.TextFieldListener() {

            // Runs after each key is typed: the text is handed to set_temp_name, and the continue
            // button can be touched only while nameTemp is non-empty afterwards. A name made only
            // of spaces still turns it on; the continue handler later trims such a name to empty
            // and does nothing.
            public void keyTyped(TextField textField, char key) {

                game.appController.set_temp_name(textFildToEnterName.getText());
                if (!game.appController.nameTemp.equals("")) {
                    ((Button)startStage.getRoot().findActor("contButton")).setTouchable(Touchable.enabled);
                } else {
                    ((Button)startStage.getRoot().findActor("contButton")).setTouchable(Touchable.disabled);
                }

            }
        });

        inputNameGroup.addActor(textFildToEnterName);

        return inputNameGroup;
    }

    /**
     * Builds the avatar area: a square picture of .24 * appHeight centred horizontally, and under
     * it a wide button made of three pieces with a label and a photo icon. The group sits at y =
     * .3 * appHeight.
     */
    private Group create_load_avatar_group() {
        Group loadAvatar = new Group();
        loadAvatar.setSize(game.appController.appWidth, game.appController.appHeight * .4F);
        final Image imageView = new Image(game.appController.appTextureAtlas.findRegion("0"));
        imageView.setName("imageView");
        Group loadAvatarButton = new Group();

        imageView.setSize(game.appController.appHeight * .24F, game.appController.appHeight  * .24F);
        imageView.setPosition(game.appController.appWidth * .5F - imageView.getWidth() * .5F, game.appController.appHeight  * .13F);

        loadAvatar.setPosition(0, game.appController.appHeight * .3F);
        loadAvatarButton.setSize(game.appController.appWidth * .9F, game.appController.appHeight  * .1F);
        loadAvatarButton.setPosition(game.appController.appWidth * .05F, 0);

        // If an avatar was already marked for sending, the saved "myavatar" image is loaded into
        // the view instead of the default region.
        if (game.appController.sendAvatar) {
            game.appController.imageLoader.reload_avatar(imageView, "myavatar");
        }

        loadAvatar.addActor(imageView);

        // An empty-style Button covers the whole button area and takes the touches; the images and
        // label under it only draw the look.
        Button loadButton = new Button(new Button.ButtonStyle(null, null, null));
        loadButton.setSize(loadAvatarButton.getWidth(), loadAvatarButton.getHeight());
        loadButton.setPosition(0, 0);
        loadAvatarButton.addActor(loadButton);

        Drawable left = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_left"));
        Drawable leftpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_left"));
        Drawable center = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_center"));
        Drawable centerpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_center"));
        Drawable right = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_right"));
        Drawable rightpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_right"));

        final Image loadAvatarButtonLeft = new Image(left);
        final Image loadAvatarButtonRight = new Image(right);
        final Image loadAvatarButtonCenter = new Image(center);

        float h = loadAvatarButton.getHeight();

        // The left and right caps are scaled to height h and keep their aspect ratio. The centre
        // width subtracts twice the left cap's width, so the right cap ends flush with the edge
        // when both caps come out the same width.
        loadAvatarButtonLeft.setWidth(loadAvatarButtonLeft.getWidth() * h / loadAvatarButtonLeft.getHeight());
        loadAvatarButtonLeft.setHeight(h);
        loadAvatarButtonLeft.setPosition(0, loadAvatarButton.getHeight() / 2 - h / 2);
        loadAvatarButtonCenter.setWidth(loadAvatarButton.getWidth() - 2 * loadAvatarButtonLeft.getWidth());
        loadAvatarButtonCenter.setHeight(h);
        loadAvatarButtonCenter.setPosition(loadAvatarButtonLeft.getWidth(), loadAvatarButton.getHeight() / 2 - h / 2);
        loadAvatarButtonRight.setWidth(loadAvatarButtonRight.getWidth() * h / loadAvatarButtonRight.getHeight());
        loadAvatarButtonRight.setHeight(h);
        loadAvatarButtonRight.setPosition(loadAvatarButtonLeft.getWidth() + loadAvatarButtonCenter.getWidth(), loadAvatarButton.getHeight() / 2 - h / 2);

        loadAvatarButton.addActor(loadAvatarButtonLeft);
        loadAvatarButton.addActor(loadAvatarButtonCenter);
        loadAvatarButton.addActor(loadAvatarButtonRight);

        final Label loadAvatarLabel = new Label(game.languageManager.getString("Load avatar"), new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE));
        // A fixed scale of one third here, unlike the title label, whose scale is worked out from
        // h.
        loadAvatarLabel.setFontScale(1f / 3);
        loadAvatarLabel.setWidth(loadAvatarButton.getWidth());
        loadAvatarLabel.setAlignment(Align.center);
        loadAvatarLabel.setPosition(loadAvatarButton.getWidth() / 2 - loadAvatarLabel.getWidth() / 2, loadAvatarButton.getHeight() / 2 - loadAvatarLabel.getHeight() / 2);

        loadAvatarButton.addActor(loadAvatarLabel);

        final Image loadAvatarIcon = new Image(game.appController.appTextureAtlas.findRegion("icon_photo"));
        // The icon is half the button height, keeps its aspect ratio, and starts at 85% of the
        // button width, which places it toward the right end.
        loadAvatarIcon.setWidth(.5F * loadAvatarButton.getHeight() * loadAvatarIcon.getWidth() / loadAvatarIcon.getHeight());
        loadAvatarIcon.setHeight(.5F * loadAvatarButton.getHeight());
        loadAvatarIcon.setPosition(.85F * loadAvatarButton.getWidth(), loadAvatarButton.getHeight() / 2 - loadAvatarIcon.getHeight() / 2);

        loadAvatarButton.addActor(loadAvatarIcon);

        // Any z-index past the child count moves the button to the end of the child list, so it is
        // drawn last and is hit-tested first, above the pieces added after it.
        loadButton.setZIndex(100);
        loadButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The avatar chooser runs on the next frame through postRunnable, not inside the
                // click handling; it gets imageView so it can replace the shown picture.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        game.appController.imageLoader.select_avatar(imageView, false);
                    }
                });
            }
        });
        loadButton.addListener(new InputListener() {
            // Returning true claims the touch, so this listener also gets touchDragged and touchUp
            // for that pointer.
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                loadAvatarButtonLeft.setDrawable(leftpress);
                loadAvatarButtonCenter.setDrawable(centerpress);
                loadAvatarButtonRight.setDrawable(rightpress);
                loadAvatarLabel.setColor(Color.GRAY);
                loadAvatarIcon.setColor(Color.GRAY);
                return true;
            }
            // isPressed reflects the button's own click tracking, so the pressed look follows
            // whether the pointer is still over the button during a drag.
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (loadButton.isPressed()) {
                    loadAvatarButtonLeft.setDrawable(leftpress);
                    loadAvatarButtonCenter.setDrawable(centerpress);
                    loadAvatarButtonRight.setDrawable(rightpress);
                    loadAvatarLabel.setColor(Color.GRAY);
                    loadAvatarIcon.setColor(Color.GRAY);
                } else {
                    loadAvatarButtonLeft.setDrawable(left);
                    loadAvatarButtonCenter.setDrawable(center);
                    loadAvatarButtonRight.setDrawable(right);
                    loadAvatarLabel.setColor(Color.WHITE);
                    loadAvatarIcon.setColor(Color.WHITE);
                }
            }
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Compares the screen pointer with the button bounds, flipping y against appHeight
                // because screen y grows downward; the normal look comes back only when the
                // pointer is outside those bounds.
                if (Gdx.input.getX() < loadButton.getX() || Gdx.input.getX() > loadButton.getRight() ||
                        game.appController.appHeight - Gdx.input.getY() < loadButton.getY() || game.appController.appHeight - Gdx.input.getY() > loadButton.getTop()) {
                    loadAvatarButtonLeft.setDrawable(left);
                    loadAvatarButtonCenter.setDrawable(center);
                    loadAvatarButtonRight.setDrawable(right);
                    loadAvatarLabel.setColor(Color.WHITE);
                    loadAvatarIcon.setColor(Color.WHITE);
                }
            }
        });

        loadAvatar.addActor(loadAvatarButton);

        return loadAvatar;
    }

    /**
     * Builds the continue button at y = .1 * appHeight from the same three-piece layout as the
     * avatar button. Its caps and centre reuse the text field's "left", "center" and "right"
     * regions, and its pressed look uses the big-button regions.
     */
    private Group create_continue_button() {
        Group continueButtonGroup = new Group();
        continueButtonGroup.setSize(game.appController.appWidth * .9F, game.appController.appHeight  * .1F);
        continueButtonGroup.setPosition(game.appController.appWidth * .05F, game.appController.appHeight  * .1F);

        Button contButton = new Button(new Button.ButtonStyle(null, null, null));
        contButton.setSize(continueButtonGroup.getWidth(), continueButtonGroup.getHeight());
        contButton.setPosition(0, 0);
        continueButtonGroup.addActor(contButton);
        // The button starts untouchable; only the name field's keyTyped listener turns it on, once
        // nameTemp is non-empty.
        contButton.setTouchable(Touchable.disabled);
        // The name field's listener looks the button up by this name.
        contButton.setName("contButton");

        Drawable left = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("left"));
        Drawable leftpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_left"));
        Drawable center = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("center"));
        Drawable centerpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_center"));
        Drawable right = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("right"));
        Drawable rightpress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_big_press_right"));

        final Image continueButtonLeft = new Image(left);
        final Image continueButtonRight = new Image(right);
        final Image continueButtonCenter = new Image(center);

        float h = continueButtonGroup.getHeight();

        continueButtonLeft.setWidth(continueButtonLeft.getWidth() * h / continueButtonLeft.getHeight());
        continueButtonLeft.setHeight(h);
        continueButtonLeft.setPosition(0, continueButtonGroup.getHeight() / 2 - h / 2);
        continueButtonCenter.setWidth(continueButtonGroup.getWidth() - 2 * continueButtonLeft.getWidth());
        continueButtonCenter.setHeight(h);
        continueButtonCenter.setPosition(continueButtonLeft.getWidth(), continueButtonGroup.getHeight() / 2 - h / 2);
        continueButtonRight.setWidth(continueButtonRight.getWidth() * h / continueButtonRight.getHeight());
        continueButtonRight.setHeight(h);
        continueButtonRight.setPosition(continueButtonLeft.getWidth() + continueButtonCenter.getWidth(), continueButtonGroup.getHeight() / 2 - h / 2);

        continueButtonGroup.addActor(continueButtonLeft);
        continueButtonGroup.addActor(continueButtonCenter);
        continueButtonGroup.addActor(continueButtonRight);

        final Label continueLabel = new Label(game.languageManager.getString("Continue"), new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE));
        continueLabel.setFontScale(1f / 3);
        continueLabel.setWidth(continueButtonGroup.getWidth());
        continueLabel.setAlignment(Align.center);
        continueLabel.setPosition(continueButtonGroup.getWidth() / 2 - continueLabel.getWidth() / 2, continueButtonGroup.getHeight() / 2 - continueLabel.getHeight() / 2);

        continueButtonGroup.addActor(continueLabel);

        contButton.setZIndex(100);
        contButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The text is trimmed of spaces at both ends and written back with the cursor at
                // its end, so the field shows what will be saved. An all-space entry trims to ""
                // and nothing else happens.
                if (!game.appController.nameTemp.equals("")) {
                    String textName = StartScreen.format_text(((TextField)startStage.getRoot().findActor("tfName")).getText());
                    ((TextField)startStage.getRoot().findActor("tfName")).setText(textName);
                    ((TextField)startStage.getRoot().findActor("tfName")).setCursorPosition(textName.length());
                    if (!textName.equals("")) {
                        // The name is stored on the connector and in settings; flush writes the
                        // settings out, so the name is still there on the next launch.
                        game.mConnector.userName = textName; //Save entered name
                        game.appController.settings.putString("name", game.mConnector.userName); //Save name in Settings
                        game.appController.settings.flush(); //Save settings to the device
                        // sendAvatar is only ever set to true here, never cleared.
                        if (game.appController.imageLoader.isAvatarChanged()) {
                            game.appController.sendAvatar = true;
                        }
                        // Registration is started before the switch to the menu screen. The
                        // name-field font is freed after setScreen, so it is not freed while this
                        // screen is still current.
                        game.mConnector.registration();
                        game.setScreen(game.menuScreen);
                        game.fontGenerator.dispose_font("Arial", (int)(.06F * game.appController.appHeight));
                    }
                }
            }
        });

        contButton.addListener(new InputListener() {
            // The same pressed and normal handling as the avatar button, without an icon; touchUp
            // here always restores the normal look, wherever the pointer is released.
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                continueButtonLeft.setDrawable(leftpress);
                continueButtonCenter.setDrawable(centerpress);
                continueButtonRight.setDrawable(rightpress);
                continueLabel.setColor(Color.GRAY);
                return true;
            }
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (contButton.isPressed()) {
                    continueButtonLeft.setDrawable(leftpress);
                    continueButtonCenter.setDrawable(centerpress);
                    continueButtonRight.setDrawable(rightpress);
                    continueLabel.setColor(Color.GRAY);
                } else {
                    continueButtonLeft.setDrawable(left);
                    continueButtonCenter.setDrawable(center);
                    continueButtonRight.setDrawable(right);
                    continueLabel.setColor(Color.WHITE);
                }
            }
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                continueButtonLeft.setDrawable(left);
                continueButtonCenter.setDrawable(center);
                continueButtonRight.setDrawable(right);
                continueLabel.setColor(Color.WHITE);
            }
        });

        return continueButtonGroup;
    }

    /**
     * Removes spaces from the start and end of the text one character at a time and leaves inner
     * spaces alone; tabs and other whitespace stay. For "  Ann Lee " the two leading spaces go
     * first, then the trailing one, giving "Ann Lee". Both "" and "   " give "", and a null
     * argument throws a NullPointerException at length().
     */
    public static String format_text(String sourceText) {
        String res = "";
        if (sourceText.length() > 0) {
            String temp = sourceText;
            if (temp.substring(0, 1).equals(" ")) {
                temp = temp.substring(1, temp.length());
                // The length check stops the loop once an all-space string has been emptied, and
                // it also covers the trailing pass below.
                while (temp.length() > 0 && temp.substring(0, 1).equals(" ")) {
                    temp = temp.substring(1, temp.length());
                }
            }
            if (temp.length() > 0 && temp.substring(temp.length() - 1, temp.length()).equals(" ")) {
                temp = temp.substring(0, temp.length() - 1);
                while (temp.length() > 0 && temp.substring(temp.length() - 1, temp.length()).equals(" ")) {
                    temp = temp.substring(0, temp.length() - 1);
                }
            }
            res = temp;
        }
        return res;
    }

}
