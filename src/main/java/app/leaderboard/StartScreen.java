/*
 * Builds and runs the first-launch screen where a player types a name, loads an avatar, can open
 * the license screen and taps Continue to register and go to the main menu. show() builds a fresh
 * Stage in a fixed order: top image, captcha field, then the content group (name input, avatar,
 * agreement), then the overlay. The content group's layout reads the captcha field's height, so
 * the captcha field must exist first. Nearly every touch, key and lifecycle call appends a string
 * to actionLog. When Back or Escape exits the app, that log is sent as a tracked event. A
 * repeating timer and finishNameInput() share nameFieldTouched and keyboardShown to decide when
 * the name field loses focus.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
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
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.InfoPanel;
import com.pelmelin.utils.RSTCompositeButton;
import app.betting.CaptchaField;
import app.betting.ScaledLabel;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class StartScreen implements Screen {

    CardGameApp app;
    public CaptchaField captchaGroup;
    Group contentGroup, nameInputGroup;
    public Image avatarImage;
    public TextField nameField;
    TextField.TextFieldStyle nameFieldStyle;
    /**
     * Set only by a timer 0.5 s after a touch on the name field, and cleared by finishNameInput();
     * the focus check in show() acts only while it is true.
     */
    public boolean nameFieldTouched = false;
    /** The on-screen keyboard was seen since the name field was touched. */
    boolean keyboardShown = false;
    /**
     * 0 when finishNameInput() last saw an empty field, 1 otherwise; the raw text is checked, so a
     * name of only spaces gives 1.
     */
    public int nameStatus = 0;

    /**
     * Kept so hide() can cancel the repeating focus check; otherwise it would keep running after
     * the stage is cleared.
     */
    Timer.Task focusCheckTask;

    // Log of user actions, reported when the app is closed from this screen
    HashMap<String,String> exitParams = new HashMap<>();
    /**
     * Index of the next actionLog entry. Every put uses actionCounter++, so entries fill 0, 1, 2,
     * … with no gaps.
     */
    public int actionCounter = 0;
    public ActionLog actionLog = new ActionLog();

    public StartScreen()
    {
        this.app = (CardGameApp) Gdx.app.getApplicationListener();
    }

    /**
     * The log actionLog is. Its put(int, Object) declares no checked exception: JSONArray's throws
     * JSONException only for a negative index or a non-finite number, and the log writes strings at
     * actionCounter, which only counts up from 0.
     */
    public static class ActionLog extends JSONArray {
        /**
         * Wraps the library's JSONException in an unchecked IllegalArgumentException, so the many
         * listener callbacks can log without try/catch blocks.
         */
        @Override
        public ActionLog put(int index, Object value) {
            try {
                super.put(index, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    /**
     * Strips ASCII spaces from both ends one character at a time; tabs and other whitespace stay.
     * For example, "  Bob " loses two leading spaces, then one trailing, and returns "Bob". "   "
     * and "" both return "". A null argument fails on length().
     */
    public static String trimSpaces(String text) {
        if (text.length()>0){
            if (text.substring(0,1).equals(" ")){
                text = text.substring(1,text.length());
                while (text.length()>0 && text.substring(0,1).equals(" ")){
                    text = text.substring(1,text.length());
                }
            }
            if (text.length()> 0 && text.substring(text.length()-1,text.length()).equals(" ")) {
                text = text.substring(0,text.length()-1);
                while (text.length()>0 && text.substring(text.length()-1,text.length()).equals(" ")){
                    text = text.substring(0,text.length()-1);
                }
            }
        }
        else {
            text = ("");
        }
        return text;
    }

    /**
     * Lays out the bottom band of the content: the band starts at 5% of height and is 24% of
     * height tall. The two license labels sit at 75% and 50% of the band, and the Continue panel
     * fills its lower half.
     */
    public Group createAgreementGroup(float width, float height) {
        Group group = new Group();
        group.setBounds(0,height*0.05f,width, 0.24f*height);

        // The font scale follows the group height relative to the screen height, so the text
        // shrinks with the tablet layout's smaller group size. Both labels open the license screen
        // when tapped.
        ScaledLabel agreeLinkLabel1 = new ScaledLabel(app.getTexts().translate("license agreement1"),app.getAppController().getWhiteStyle(),
            0.18f* height/ app.getAppController().getScreenHeight(), Touchable.enabled,
                0.9f * group.getWidth(), group.getHeight() * 0.25f, 1,group.getWidth() * 0.05f, group.getHeight()*0.75f);
        agreeLinkLabel1.setWrap(true);
        agreeLinkLabel1.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                actionLog.put(actionCounter++, "click on license");
                app.setScreen(app.licenseScreen);
            }
        });
        group.addActor(agreeLinkLabel1);

        ScaledLabel agreeLinkLabel2 = new ScaledLabel(app.getTexts().translate("license agreement2"),app.getAppController().getCyanStyle(),
                0.18f* height/ app.getAppController().getScreenHeight(), Touchable.enabled,
                0.9f * group.getWidth(), group.getHeight() * 0.25f, 2,group.getWidth() * 0.05f, group.getHeight()*0.5f);
        agreeLinkLabel2.setWrap(true);
        agreeLinkLabel2.addListener(new ClickListener(){

            @Override
            public void clicked(InputEvent event, float x, float y) {
                actionLog.put(actionCounter++, "click on license");
                app.setScreen(app.licenseScreen);
            }
        });
        group.addActor(agreeLinkLabel2);

        Label continueLabel = new Label(
                app.getTexts().translate("Continue"), app.getAppController().getWhiteStyle()
        );
        InfoPanel continuePanel = new InfoPanel(group.getWidth() * 0.9f,
                group.getHeight() * 0.5f,
                width*0.05f,0, RSTCompositeButton.BUTTON_TYPE.WITHOUT_OUTLINE,
                app.getAppController().getUiAtlas(), continueLabel);
        group.addActor(continuePanel);
        // An invisible button with a style of all nulls is laid exactly over the panel, so it
        // takes the taps while the InfoPanel only draws.
        Button continueButton = new Button(new Button.ButtonStyle(null,null,null));
        continueButton.setBounds(continuePanel.getX(),continuePanel.getY(),
                continuePanel.getWidth(),continuePanel.getHeight());
        // A capture listener runs before the ClickListener and only drives the pressed look.
        // Returning true claims the touch, so touchUp arrives and restores the panel and label
        // colours.
        continueButton.addCaptureListener((new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                actionLog.put(actionCounter++, "touchDown continueButton");
                continuePanel.press();
                continueLabel.setColor(Color.GRAY);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                actionLog.put(actionCounter++, "touchUp continueButton");
                continuePanel.release();
                continueLabel.setColor(Color.WHITE);
            }
        }));

        // The name is read from the app controller, which keyTyped keeps in step with the field on
        // every key. The trimmed text is written back into the field but is not stored in the
        // controller.
        continueButton.addListener(
        new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                actionLog.put(actionCounter++, "click on continueButton");
                // The empty-name branch and the spaces-only branch below take the same recovery:
                // show the "Input name" prompt, focus the field and open the on-screen keyboard.
                if (! (app.getAppController().getName().isEmpty())) {
                    String text = trimSpaces(app.getAppController().getName());
                    nameField.setText(text);
                    nameField.setCursorPosition(text.length());
                    if (! text.isEmpty() ) {
                        actionLog.put(actionCounter++, "name ok: " + text);
                        app.getConnection().userName = text;
                        // Only the trimmed name is saved to preferences. flush() writes it out
                        // before registration and the screen change.
                        app.getAppController().getPreferences().putString("name", app.getConnection().userName);
                        app.getAppController().getPreferences().flush();
                        if (captchaGroup!=null) {
                            actionLog.put(actionCounter++, "inputCaptchaGroup not null");
                            // connection.captcha is overwritten only when it is already non-null,
                            // the same case in which show() leaves the captcha field visible. The
                            // controller's captcha text is then cleared.
                            if (app.getConnection().captcha != null) {
                                actionLog.put(actionCounter++, "write captcha to parameter");
                                app.getConnection().captcha = captchaGroup.captchaField.getText();
                                app.getAppController().setCaptchaText("");
                            }
                        }
                        // The registration request is sent before switching screens; it is not
                        // awaited here.
                        actionLog.put(actionCounter++, "start registration");
                        app.getConnection().sendGoogleRegister();
                        actionLog.put(actionCounter++, "go to menuScreen");
                        app.setScreen(app.mainMenuScreen);
                    }
                    else {
                        actionLog.put(actionCounter++, "textField empty after format text");
                        app.getMenuHandler().requestAvatar(app.getTexts().translate("Input name"), false);
                        app.stage.setKeyboardFocus(nameField);
                        nameField.getOnscreenKeyboard().show(true);
                    }
                }
                else {
                    actionLog.put(actionCounter++, "textField for input name is empty");
                    app.getMenuHandler().requestAvatar(app.getTexts().translate("Input name"), false);
                    app.stage.setKeyboardFocus(nameField);
                    nameField.getOnscreenKeyboard().show(true);
                }
            }
        }
        );
        group.addActor(continueButton);

        return group;
    }

    /**
     * Lays out the top band: horizontally centred, starting at 75% of height and 25% of height
     * tall. The actor names set here are how resizeNameInputGroup() finds these pieces again after
     * a resize.
     */
    public Group createNameInputGroup(String title, float width, float height) {
        Group group = new Group();
        group.setBounds((app.getAppController().getScreenWidth()-width)*0.5f, height*0.75f, width, height*0.25f);
        group.setName("inputNameGroup");

        Actor actor = new ScaledLabel(title, app.getAppController().getWhiteStyle(), 0.4f, Touchable.disabled,
        width, group.getHeight()*0.5f, 1, 0, group.getHeight()*0.5f);
        actor.setName("inputNameTitle");
        group.addActor(actor);

        Actor centerBackground = new Image(app.getAppController().getUiAtlas().findRegion("center"));
        Actor rightBackground = new Image(app.getAppController().getUiAtlas().findRegion("right"));

        // The right end cap is scaled to 40% of the group height, keeping its aspect ratio. The
        // centre strip takes what is left of 95% of the width. For example, a group 100 high, a
        // 20×40 region and width 400 give a 20×40 cap and a 360-wide strip.
        rightBackground.setSize(rightBackground.getWidth()*0.4f*group.getHeight()/rightBackground.getHeight(),group.getHeight()*0.4f);
        centerBackground.setBounds(0,group.getHeight()*0.1f, width*0.95f-rightBackground.getWidth(), group.getHeight()*0.4f);
        centerBackground.setName("textFieldBackground");
        rightBackground.setName("textFieldBackgroundRight");

        group.addActor(centerBackground);
        rightBackground.setPosition(centerBackground.getWidth(),centerBackground.getY());
        group.addActor(rightBackground);

        TextField.TextFieldStyle style = new TextField.TextFieldStyle(app.getTextStyles().arialFont, Color.WHITE, null, null, null);
        nameField = new TextField("",style);
        // Allows characters the font cannot draw, and caps names at 64 characters.
        nameField.setOnlyFontChars(false);
        nameField.setMaxLength(64);
        if (app.getAppController().getName().equals("")){
            nameField.setMessageText(app.getTexts().translate("Your name"));
        }
        else {
            // A stored name is shown through translate(), so the field can differ from the
            // controller's raw name until the next key is typed.
            nameField.setText(app.getTexts().translate(app.getAppController().getName()));
        }
        nameField.setWidth(centerBackground.getWidth());
        nameField.setHeight(centerBackground.getHeight()*0.9f);
        nameField.setPosition(width*0.02f,centerBackground.getHeight()*0.15f);
        // The cursor drawable is added to the style after the field was built with it.
        style.cursor = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("cursor"));
        nameField.setName("textFieldToEnterName");
        nameField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField textField, char c) {
                actionLog.put(actionCounter++, "type key " + c);
                app.getAppController().setName(nameField.getText());
                // Either newline character ends input the same way, so Enter works on keyboards
                // that send either one.
                if (c=='\n' || c=='\r') {
                    finishNameInput();
                }
            }
        });
        nameField.addCaptureListener(
            new InputListener(){
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    actionLog.put(actionCounter++, "touchDown textField for input name");
                    // The flag and continuous rendering turn on only after a 0.5 s delay, so the
                    // next focus-check tick sees nameFieldTouched.
                    Timer.schedule(new Timer.Task(){
                        @Override
                        public void run() {
                            nameFieldTouched = true;
                            Gdx.graphics.setContinuousRendering(true);
                        }
                    },0.5f);
                    // The base InputListener.touchDown returns false, so this capture listener
                    // does not claim the touch; the field still gets it and takes focus and places
                    // the cursor.
                    return super.touchDown(event, x, y, pointer, button);
                }
            }
        );
        group.addActor(nameField);
        return group;
    }

    /**
     * Lays out the middle band from 31% to 75% of height: a square avatar with sides 30% of
     * height, centred horizontally, and a "Load avatar" panel with a photo icon along the band's
     * bottom.
     */
    public Group createAvatarGroup(float width, float height) {
        Group group = new Group();
        group.setBounds(0, height * 0.31f, width, height * 0.44f);

        if (app.getAppController().isLoaded()) {
            avatarImage = new Image(app.getAppController().getTexture());
        }
        else {
            avatarImage = new Image(app.getAppController().getUiAtlas().findRegion("load_ava_place"));
        }
        avatarImage.setName("imageView");
        // x = width/2 − 0.15·height centres the square, because its side is 0.3·height.
        avatarImage.setBounds(width*0.5f-height*0.15f, group.getHeight()*0.3f,
                height*0.3f, height*0.3f);
        group.addActor(avatarImage);

        Label loadAvaLabel = new Label(
                app.getTexts().translate("Load avatar"), app.getAppController().getWhiteStyle()
        );

        InfoPanel panel = new InfoPanel(
                group.getWidth() * 0.9f, group.getHeight() * 0.25f,
                width*0.05f,0, RSTCompositeButton.BUTTON_TYPE.WITH_OUTLINE, app.getAppController().getUiAtlas(), loadAvaLabel);
        group.addActor(panel);
        Image photo = new Image(app.getAppController().getUiAtlas().findRegion("icon_photo"));
        // The icon is placed at 85% of the panel width and sized to half the panel height with its
        // aspect ratio kept. y at 25% centres it vertically.
        photo.setBounds(panel.getWidth()*0.85f,panel.getHeight()*0.25f,
                panel.getHeight() * 0.5f* photo.getWidth()/photo.getHeight(),panel.getHeight()*0.5f);
        panel.addActor(photo);

        Button loadAvatarButton = new Button(new Button.ButtonStyle(null,null,null));
        loadAvatarButton.setBounds(width*0.05f,0,panel.getWidth(),panel.getHeight());
        loadAvatarButton.addCaptureListener((new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                actionLog.put(actionCounter++, "touchDown loadAvatarButton");
                panel.press();
                panel.label.setColor(Color.GRAY);
                photo.setColor(Color.GRAY);
                return true;
            }
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                actionLog.put(actionCounter++, "touchUp loadAvatarButton");
                panel.release();
                panel.label.setColor(Color.WHITE);
                photo.setColor(Color.WHITE);
            }
        }));
        // Continuous rendering is switched on and avatarBusy is set before placeAvatar() is asked
        // to fill avatarImage.
        loadAvatarButton.addListener(
            new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    actionLog.put(actionCounter++, "click on loadAvatarButton");
                    Gdx.graphics.setContinuousRendering(true);
                    app.avatarBusy = true;
                    app.getMenuHandler().placeAvatar(avatarImage,false,150);
                }
            }
        );

        group.addActor(loadAvatarButton);
        return group;
    }

    /**
     * Group height gs is 80% of screen height, or 75% of screen width on tablets. The x expression
     * always evaluates to 0. y centres gs plus the captcha height on screen; with a screen 1000
     * high, gs 800 and captcha 200, y = 0. The captcha field must already exist.
     */
    Group createContentGroup() {
        Group content = new Group();
        float gs = app.getAppController().getScreenHeight()*0.8f;
        if (app.getMenuHandler().isTablet()) gs = app.getAppController().getScreenWidth()*0.75f;
        content.setBounds((app.getAppController().getScreenWidth() - app.getAppController().getScreenWidth())*0.5f,
            (app.getAppController().getScreenHeight() - captchaGroup.getHeight() - gs)*0.5f,
                app.getAppController().getScreenWidth(),gs);
        nameInputGroup = createNameInputGroup(app.getTexts().translate("Input name"), app.getAppController().getScreenWidth(),gs);
        content.addActor(nameInputGroup);
        content.addActor(createAvatarGroup(content.getWidth(),gs));
        content.addActor(createAgreementGroup(content.getWidth(),gs));
        return content;
    }

    /**
     * Repeats the width math from createNameInputGroup() on actors found by name from the stage
     * root. Only widths and x positions change; heights keep their values from show().
     */
    public void resizeNameInputGroup(float width) {
        app.stage.getRoot().findActor("inputNameGroup").setWidth(width);
        app.stage.getRoot().findActor("inputNameGroup").setX((app.getAppController().getScreenWidth()-width)*0.5f);
        app.stage.getRoot().findActor("inputNameTitle").setWidth(width);
        app.stage.getRoot().findActor("textFieldBackground").setWidth(width*0.95f-
            app.stage.getRoot().findActor("textFieldBackgroundRight").getWidth());
        app.stage.getRoot().findActor("textFieldBackground").setX(0);
        app.stage.getRoot().findActor("textFieldBackgroundRight").setX(
            app.stage.getRoot().findActor("textFieldBackground").getRight());
        app.stage.getRoot().findActor("textFieldToEnterName").setWidth(
            app.stage.getRoot().findActor("textFieldBackground").getWidth());
        app.stage.getRoot().findActor("textFieldToEnterName").setX(width*0.02f);
    }

    void layoutContentGroup(float width, float height) {
        // Recentres the content group with the same vertical formula used at creation, but keeps
        // its original size. Only the name input band is resized, to the new full width.
        contentGroup.setPosition((width -contentGroup.getWidth())*0.5f,
                (height -captchaGroup.getHeight()-contentGroup.getHeight())*0.5f);
        resizeNameInputGroup(width);
    }

    /**
     * Ends name entry whether it came from Enter or the focus check. It hides the keyboard, drops
     * focus and resets both flags, so the timer stops acting until the next touch.
     */
    public void finishNameInput() {
        nameField.getOnscreenKeyboard().show(false);
        app.stage.setKeyboardFocus(null);
        nameFieldTouched = false;
        keyboardShown = false;
        // Continuous rendering stops, and one frame is requested so the unfocused field is still
        // drawn.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        if (nameField.getText().equals("")) {
            nameStatus = 0;
        }
        else {
            nameStatus = 1;
        }
    }

    @Override
    public void show() {
        app.log.info(this + " show");
        // A new Stage is built on every show(). Its keyDown override handles Back and Escape
        // before normal key dispatch.
        app.stage = new Stage(new ScreenViewport()){
            @Override
            public boolean keyDown(int keyCode) {
                app.log.info(keyCode +" ");
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    app.onBackPressed();
                    // "last action" is read before the exit entry is appended, so it names the
                    // action before exit. opt().toString() relies on every entry being a string.
                    if (actionCounter>0) exitParams.put("last action",
                            actionLog.opt(actionCounter-1).toString());
                    else exitParams.put("last action","0 actions");
                    actionLog.put(actionCounter++,"exit from startScreen");
                    exitParams.put("actions",
                            actionLog.toString());
                    // The whole action log goes into the tracked event as one JSON string, and
                    // then the app exits.
                    app.getMenuHandler().trackEvent("EXIT_ON_START_SCREEN", exitParams);
                    Gdx.app.exit();
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(app.stage);
        // Catching BACK stops the platform from handling it, so keyDown above receives it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        app.stage.addActor(app.getAppController().getTopImage());
        nameFieldStyle = new TextField.TextFieldStyle(app.getTextStyles().arialFont,Color.WHITE, new TextureRegionDrawable(
                app.getAppController().getUiAtlas().findRegion("cursor")),null, null);
        // The captcha field is 20% of screen height tall at 80% of height. On tablets it is 18% of
        // screen width tall, 90% of the width, and placed relative to both screen sizes.
        float cfH = app.getAppController().getScreenHeight()*0.2f;
        if (app.getMenuHandler().isTablet()) cfH = app.getAppController().getScreenWidth()*0.18f;
        float cfGW = app.getAppController().getScreenWidth();
        float cfGY = app.getAppController().getScreenHeight()*0.8f;
        if (app.getMenuHandler().isTablet()) {
            cfGW = app.getAppController().getScreenWidth()*0.9f;
            cfGY = (app.getAppController().getScreenHeight()+app.getAppController().getScreenWidth()*0.95f)*0.5f-cfH;
        }
        captchaGroup =
        new CaptchaField(app.getMenuHandler().isTablet(),cfGW,
        cfH,(app.getAppController().getScreenWidth()-cfGW)*0.5f,
        cfGY , nameFieldStyle);
        app.stage.addActor(captchaGroup);
        // Has to follow the captcha field's creation, because createContentGroup() reads
        // captchaGroup.getHeight().
        contentGroup = createContentGroup();
        app.stage.addActor(contentGroup);
        // The captcha field stays on the stage even when hidden, so resize() and the Continue
        // handler can still use it.
        if (app.getConnection().captcha == null ){
            captchaGroup.setVisible(false);
        }
        // Drop the name field focus once the on-screen keyboard has been hidden. A keyboard never
        // seen (a hardware keyboard types instead) leaves the focus until Enter or Continue.
        focusCheckTask = Timer.schedule(new Timer.Task() {
                                            @Override
                                            public void run() {
                                                // Runs every second after a one-second delay. With
                                                // nameFieldTouched set, a tick where hasPurchases()
                                                // is true sets keyboardShown. A later tick where it
                                                // is false and keyboardShown is set calls
                                                // finishNameInput().
                                                if (!app.getMenuHandler().hasPurchases() && nameFieldTouched) {
                                                    if (keyboardShown) {
                                                        app.log.info("unfocus");
                                                        finishNameInput();
                                                    }
                                                } else if (nameFieldTouched) {
                                                    keyboardShown = true;
                                                }
                                            }
                                        },
                1,1);
        // The overlay is added last so it draws above all other actors.
        app.stage.addActor(app.overlay);
        actionLog.put(actionCounter++, "show startScreen");

    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Steps the stage by the frame time from Gdx.graphics rather than the delta argument.
        app.stage.act(Gdx.graphics.getDeltaTime());
        app.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Recentres the camera, then lays out the captcha field before the content group. The
        // content's y depends on the captcha height.
        app.stage.getViewport().update(width, height, true);
        captchaGroup.layoutCaptcha(width, height);
        layoutContentGroup(width, height);
        actionLog.put(actionCounter++, "resize startScreen");
    }

    @Override
    public void pause() {
        app.log.info(this + " pause");
        actionLog.put(actionCounter++, "pause startScreen");
    }

    @Override
    public void resume() {
        app.log.info(this + " resume");
        // Removing and re-adding the top image, then setting z-index 0, puts it at the bottom of
        // the stage's draw order.
        app.getAppController().getTopImage().remove();
        app.stage.addActor(app.getAppController().getTopImage());
        app.getAppController().getTopImage().setZIndex(0);
        actionLog.put(actionCounter++, "resume startScreen");
    }

    @Override
    public void hide() {
        app.log.info(this + " hide");
        // Stops the repeating focus check before the stage is cleared. Without this, it would keep
        // calling finishNameInput() on a field that is no longer shown.
        if (focusCheckTask!=null)
            focusCheckTask.cancel();
        app.stage.clear();
    }

    @Override
    public void dispose() {

    }
}
