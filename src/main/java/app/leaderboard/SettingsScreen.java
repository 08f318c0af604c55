/*
 * Builds and runs a libGDX settings screen. show() makes a new Stage in app.stage and a vertical
 * ScrollPane over one Table. In order, the table holds a name field, an avatar button, nine
 * checkbox rows, an id row with a copy button and a version row; reloadPlayerList appends profile
 * cards after them. A row's on/off state exists only as which of two shared drawables its named
 * Image holds. Each toggle swaps that drawable, then saveToggles finds every named Image on the
 * stage and writes all nine preferences. show() must run before any other method here, because it
 * creates table, scrollPane, nameField and the stage they all use.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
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
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;
import com.pelmelin.utils.PhotoButton;

import java.util.Iterator;

import app.betting.InputField;
import app.betting.PlayerProfileCard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements libGDX Screen; apart from the constructor, every member here relies on state that
 * show() creates.
 */
public class SettingsScreen implements Screen {
    /**
     * Read from Gdx.app in the constructor, so an instance can only be built once the application
     * listener is running.
     */
    CardGameApp app;

    ScrollPane scrollPane;
    public InputField nameField;
    PhotoButton avatarButton;
    /**
     * Created once, on the first createToggleRow call, and shared by every row; toggle state is
     * read by comparing an Image's drawable with this one instance, so the rows must not get
     * drawables of their own.
     */
    Drawable checkedDrawable;
    Drawable uncheckedDrawable;
    Image infoIcon;

    /**
     * Scratch value shared by every row's listeners; after a tap it holds only the new state of
     * the row last tapped.
     */
    boolean checked = false;

    public String vibration = "xklcv";
    public String sign = "uhe3bm eq";

    /**
     * Replaced by a new Table on each show(); methods that add rows or cards need it to exist.
     */
    public Table table;


    public SettingsScreen() {
        app = (CardGameApp) Gdx.app.getApplicationListener();
    }


    /**
     * Lays out one row: its height is 4% of the screen, the checkbox is 90% of that, and the label
     * fills the rest up to 99% of the width. For a 1000x2000 screen the row is 80 high, the
     * checkbox is 72x72 at x=50, y=8, and the label starts at 122+10=132 with width 990-122=868.
     */
    public Group createToggleRow(String text, boolean isChecked, String name) {
        Group group = new Group();
        group.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()* 0.04f);

        // Both drawables are built together, so one null check covers the pair, and later rows and
        // later show() calls reuse them.
        if (checkedDrawable == null) {
            checkedDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_check"));
            uncheckedDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_checkbox"));
        }

        Image checkbox = isChecked ?
                new Image(checkedDrawable) : new Image(uncheckedDrawable);
        checkbox.setSize(group.getHeight()*0.9f, group.getHeight()*0.9f);
        checkbox.setPosition(app.getAppController().getScreenWidth()*0.05f, group.getHeight()*0.1f);

        // saveToggles finds the checkbox by this name on the stage root, so every name must be
        // unique while the screen is shown.
        checkbox.setName(name);

        group.addActor(checkbox);

        Label label = new Label(text, app.getAppController().getWhiteStyle());
        label.setFontScale(app.getTextStyles().fontScale*0.15f);
        label.setSize(app.getAppController().getScreenWidth()*0.99f-checkbox.getRight(), checkbox.getHeight());
        label.setWrap(true);
        label.setPosition(checkbox.getRight()+app.getAppController().getScreenWidth()*0.01f, checkbox.getY());
        label.setAlignment(Align.left);

        group.addActor(label);


        // touchDown returns true, so the checkbox toggles on press and claims the touch; the
        // label's ClickListener below toggles only on release.
        checkbox.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The current state comes from the drawable, not from the shared field, because
                // the field may hold another row's state.
                checked = checkbox.getDrawable().equals(checkedDrawable);
                if (checked) {
                    checkbox.setDrawable(uncheckedDrawable); // unchecked
                    checked = false;
                } else {
                    checkbox.setDrawable(checkedDrawable); // checked
                    checked = true;
                }

                // sfxEnabled still holds its value from before saveToggles runs, so the sound row
                // never plays the click here and the other rows play it only while sound is on.
                if (!name.equals("soundOn") && app.getSoundBank().sfxEnabled) {
                    app.getSoundBank().button.play();
                }

                // Rewrites all nine preferences, not just this row's, so every named checkbox must
                // already be on the stage when any one of them is tapped.
                saveToggles();

                return true;
            }
        });

        // Tapping the text has the same effect as tapping the box: it flips the same Image, plays
        // the same click sound under the same rule and saves.
        label.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                checked = checkbox.getDrawable().equals(checkedDrawable);
                if (checked) {
                    checkbox.setDrawable(uncheckedDrawable);
                    checked = false;
                } else {
                    checkbox.setDrawable(checkedDrawable);
                    checked = true;
                }

                if (!name.equals("soundOn") && app.getSoundBank().sfxEnabled) {
                    app.getSoundBank().button.play();
                }

                saveToggles();
            }
        });

        return group;
    }

    /**
     * Stacks nine rows in a group that is 36% of the screen high, which is nine rows at 4% each.
     * Row k from the top sits at y = rowHeight*(8-k), so with 80-pixel rows the sound row is at
     * y=640 and the last row at y=0.
     */
    public void addToggles () {
        Group group = new Group();
        group.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()* 0.36f);

        // Each preference key and default read here must match the key that saveToggles writes.
        // Some keys differ from the actor name, for example the "doubleTap" row is stored under
        // "Double tap action".
        boolean isSelected = app.getAppController().getPreferences().getBoolean("soundOn", true);
        Group g = createToggleRow(app.getTexts().translate("Sounds on"), isSelected, "soundOn");
        g.setPosition(0,g.getHeight()*8);
        group.addActor(g);

        isSelected = app.getAppController().getPreferences().getBoolean("vibrationOn", true);
        g = createToggleRow(app.getTexts().translate("Vibration on"), isSelected, "vibrationOn");
        g.setPosition(0,g.getHeight()*7);
        group.addActor(g);

        isSelected = app.getAppController().getPreferences().getBoolean("actionButton", false);
        g = createToggleRow(app.getTexts().translate("Right action button"), isSelected, "actionButton");
        g.setPosition(0,g.getHeight()*6);
        group.addActor(g);

        isSelected = app.getAppController().getPreferences().getBoolean("Double tap action", false);
        g = createToggleRow(app.getTexts().translate("Double tap action"), isSelected, "doubleTap");
        g.setPosition(0,g.getHeight()*5);
        group.addActor(g);

        isSelected = app.getAppController().getPreferences().getBoolean("valueSort", false);
        g = createToggleRow(app.getTexts().translate("Sort by value"), isSelected, "valueSort");
        g.setPosition(0,g.getHeight()*4);
        group.addActor(g);

        isSelected = app.getAppController().getPreferences().getBoolean("turnSort", false);
        g = createToggleRow(app.getTexts().translate("Turn sorting"), isSelected, "turnSort");
        g.setPosition(0,g.getHeight()*3);
        group.addActor(g);

        isSelected = app.getAppController().getPreferences().getBoolean("Always my shirt", false);
        g = createToggleRow(app.getTexts().translate("Always my shirt"), isSelected, "alwaysMyShirt");
        g.setPosition(0,g.getHeight()*2);
        group.addActor(g);

        isSelected = app.getAppController().getPreferences().getBoolean("Show smiles", true);
        g = createToggleRow(app.getTexts().translate("Show smiles"), isSelected, "showSmiles");
        g.setPosition(0,g.getHeight());
        group.addActor(g);

        isSelected = app.getAppController().getPreferences().getBoolean("Animate rewards", true);
        g = createToggleRow(app.getTexts().translate("Animate rewards"), isSelected, "animateRewards");
        g.setPosition(0,0);
        group.addActor(g);

        table.add(group);
        table.row();

    }

    /**
     * Appends two rows, each 4% of the screen high: the user id with a copy button, then the
     * version text.
     */
    public void addInfoRows () {
        Group group = new Group();
        group.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()* 0.04f);

        // Dereferences getConnection(), so a connection must exist when show() reaches this point.
        Label label =new Label(app.getTexts().translate("Your id")+app.getConnection().userId+"  ", app.getAppController().getWhiteStyle());
        label.setFontScale(app.getTextStyles().fontScale*0.15f);
        label.setHeight(group.getHeight());
        label.setWidth(app.getAppController().getScreenWidth()*0.55f);
        label.setAlignment(Align.center);
        label.setX(app.getAppController().getScreenWidth()*0.05f);
        // Both labels ignore touches, so in this row only the copy button reacts to input.
        label.setTouchable(Touchable.disabled);
        group.addActor(label);

        Button.ButtonStyle copyButtonStyle = new Button.ButtonStyle(
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_copy")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_copy_press")), null
        );
        Button copyButton = new Button(copyButtonStyle);
        // The button is a square whose side equals the row height, placed at 60% of the width. The
        // label after it is 40% of the width minus that side, so it ends at the screen edge: at
        // width 1000 and row height 80, the button spans 600-680 and the label 680-1000.
        copyButton.setSize(group.getHeight(), group.getHeight());
        copyButton.setX(app.getAppController().getScreenWidth()*0.6f);

        copyButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled) {
                    app.getSoundBank().button.play();
                }

                app.getMenuHandler().deleteSave(String.valueOf(app.getConnection().userId));

                app.getMenuHandler().requestAvatar(app.getTexts().translate("Your id copied"), false);
            }
        });
        group.addActor(copyButton);

        label =new Label("  "+app.getTexts().translate("Copy"), app.getAppController().getWhiteStyle());
        label.setFontScale(app.getTextStyles().fontScale*0.15f);
        label.setHeight(group.getHeight());
        label.setWidth(app.getAppController().getScreenWidth()*0.4f - copyButton.getWidth());
        label.setAlignment(Align.left);
        label.setX(copyButton.getRight());
        label.setTouchable(Touchable.disabled);
        group.addActor(label);


        table.add(group);
        table.row();

        // App version
        group = new Group();
        group.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()* 0.04f);

        label =new Label(app.getTexts().translate("App version")+" "+app.getMenuHandler().getAvatarUrl(), app.getAppController().getWhiteStyle());
        label.setFontScale(app.getTextStyles().fontScale*0.15f);
        label.setWidth(group.getWidth());
        label.setAlignment(Align.bottom);
        label.setTouchable(Touchable.disabled);
        group.addActor(label);

        table.add(group);
        table.row();
    }
    /**
     * Resizes the pane to w by h minus the bottom panel offset and the table to the pane, keeps
     * content at the top, and lays out the name field again. The pane's y stays as show() set it.
     */
    void layoutContent(float w, float h){
        scrollPane.setSize(w, h-app.getAppController().getBottomPanelOffset());
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        table.top();
        nameField.layout(app.getAppController().getGameState().getY(),w,h);
        Array<Actor> cont = table.getChildren();
        //layout for users panels
        for (int i = 0; i < cont.size; i++){
            // Exact class match: only PlayerProfileCard children are resized, not subclasses, and
            // the same test is used in reloadPlayerList and hide.
            if (cont.get(i).getClass().equals(PlayerProfileCard.class)){
                ((PlayerProfileCard) cont.get(i)).setPanelWidth(w);
            }
        }
    }

    /**
     * Needs all nine rows on app.stage. findActor returns null for a missing name, so this must
     * not run after hide() has cleared the stage or before addToggles.
     */
    public void saveToggles() {
        // Besides the preference, the sound row updates sfxEnabled at once, so the next click
        // sound follows the new choice.
        if (((Image)app.stage.getRoot().findActor("soundOn")).getDrawable().equals(checkedDrawable)) {
            app.getSoundBank().sfxEnabled = true;
            app.getAppController().getPreferences().putBoolean("soundOn", true);
        } else {
            app.getSoundBank().sfxEnabled = false;
            app.getAppController().getPreferences().putBoolean("soundOn", false);
        }

        if (((Image)app.stage.getRoot().findActor("vibrationOn")).getDrawable().equals(checkedDrawable)) {
            app.getSoundBank().musicEnabled = true;
            app.getAppController().getPreferences().putBoolean("vibrationOn", true);
        } else {
            app.getSoundBank().musicEnabled = false;
            app.getAppController().getPreferences().putBoolean("vibrationOn", false);
        }

        // The remaining rows only store a preference; the code that reads these keys is elsewhere.
        if (((Image)app.stage.getRoot().findActor("actionButton")).getDrawable().equals(checkedDrawable)) {
            app.getAppController().getPreferences().putBoolean("actionButton", true);
        } else {
            app.getAppController().getPreferences().putBoolean("actionButton", false);
        }

        if (((Image)app.stage.getRoot().findActor("valueSort")).getDrawable().equals(checkedDrawable)) {
            app.getAppController().getPreferences().putBoolean("valueSort", true);
        } else {
            app.getAppController().getPreferences().putBoolean("valueSort", false);
        }

        if (((Image)app.stage.getRoot().findActor("turnSort")).getDrawable().equals(checkedDrawable)) {
            app.getAppController().getPreferences().putBoolean("turnSort", true);
        } else {
            app.getAppController().getPreferences().putBoolean("turnSort", false);
        }

        if (((Image)app.stage.getRoot().findActor("doubleTap")).getDrawable().equals(checkedDrawable)) {
            app.getAppController().getPreferences().putBoolean("Double tap action", true);
        } else {
            app.getAppController().getPreferences().putBoolean("Double tap action", false);
        }

        if (((Image)app.stage.getRoot().findActor("alwaysMyShirt")).getDrawable().equals(checkedDrawable)) {
            app.getAppController().getPreferences().putBoolean("Always my shirt", true);
        } else {
            app.getAppController().getPreferences().putBoolean("Always my shirt", false);
        }

        if (((Image)app.stage.getRoot().findActor("showSmiles")).getDrawable().equals(checkedDrawable)) {
            app.getAppController().getPreferences().putBoolean("Show smiles", true);
        } else {
            app.getAppController().getPreferences().putBoolean("Show smiles", false);
        }

        if (((Image)app.stage.getRoot().findActor("animateRewards")).getDrawable().equals(checkedDrawable)) {
            app.getAppController().getPreferences().putBoolean("Animate rewards", true);
        } else {
            app.getAppController().getPreferences().putBoolean("Animate rewards", false);
        }

        // One flush after all the puts writes the nine values together.
        app.getAppController().getPreferences().flush();
    }

    /**
     * Text that is empty from the start is ignored. Otherwise the spaces are trimmed, the field
     * shows the result with the cursor at its end, and update_name is sent only if a connection
     * exists, the trimmed text is not empty and it differs from the current userName. Submitting
     * the unchanged name therefore sends nothing.
     */
    public void submitName() {
        if (!nameField.getText().equals("")) {
            String text = StartScreen.trimSpaces(nameField.getText());

            nameField.setText(text);
            nameField.textField.setCursorPosition(text.length());


            if (app.getConnection() != null && !text.equals("") && !text.equals(app.getConnection().userName)) {
                JSONObject json = new JSONObject();

                // If put throws, the trace is printed and the message is still sent with an empty
                // object.
                try {
                    json.put("value", text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                app.getConnection().sendMessage("update_name", json);
            }
        }
    }

    /**
     * Clears the usersChanged flag and rebuilds the profile cards. Removal runs backwards because
     * remove() shrinks the children array in place, and walking forwards would skip the child
     * after each one removed.
     */
    public void reloadPlayerList(){
        app.usersChanged =false;
        Array<Actor> usersGroupContent = table.getChildren();
        for (int i =usersGroupContent.size-1; i >=0; i--){
            if (usersGroupContent.get(i).getClass().equals(PlayerProfileCard.class)) {
                usersGroupContent.get(i).remove();
            }
        }
        if (app.usersJson!=null) {
            // Cards are appended after the info rows in the order keys() yields. Each card is
            // named from its entry's "rid" field.
            Iterator<String> keys = app.usersJson.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                PlayerProfileCard user = new PlayerProfileCard(k, app.usersJson.optJSONObject(k), table.getWidth(), app.getAppController().getRowHeight()*0.9f);
                user.setName((app.usersJson.optJSONObject(k).optString("rid")));
                // Only the last card hides its delimiter, so no line shows below the list.
                if (!keys.hasNext()) user.delimiter.setVisible(false);
                // The card whose key equals the connection's authToken starts out selected; a null
                // connection would throw here.
                if (k.equals(app.getConnection().authToken)) {
                    user.setChoiceSelected(true);
                }
                table.add(user);
                table.row();
            }
        }
    }


    @Override
    public void show() {
        // Rendering stops being continuous, so frames are drawn only on events or requests; the
        // avatar button turns it back on.
        app.currentScreen = this;
        app.registerScreen(this);

        Gdx.graphics.setContinuousRendering(false);

        // Back or Escape runs onBackPressed and then goBack for this screen, and Enter submits the
        // name. super.keyDown still runs in every case, so the focused actor, such as the text
        // field, also gets the key.
        app.stage = new Stage(new ScreenViewport()){
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    app.onBackPressed();
                    app.goBack(SettingsScreen.this);
                }
                else if (keyCode == Input.Keys.ENTER) {
                    submitName();
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(app.stage);
        // Catching the back key keeps the platform from acting on it, so only the handler above
        // responds.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // These shared actors are added first so they draw behind everything else; resume() puts
        // them back at z 0 and 1.
        app.stage.addActor(app.getAppController().getTopImage());
        app.stage.addActor(app.getAppController().getBackgroundOverlay());

        app.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        app.stage.addActor(app.getAppController().getBottomBar());
        // The game state is reset, added, and then refreshed once it is on the stage.
        app.getAppController().getGameState().reset();
        app.stage.addActor(app.getAppController().getGameState());
        app.getAppController().getGameState().refresh();

        table = new Table();

        scrollPane = new ScrollPane(table);
        scrollPane.setSmoothScrolling(true);
        // Scrolling is vertical only. The pane starts above the bottom panel offset and fills the
        // rest of the screen height.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0,app.getAppController().getBottomPanelOffset(),app.getAppController().getScreenWidth(),app.getAppController().getScreenHeight()-app.getAppController().getBottomPanelOffset());
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        table.top();
        app.stage.addActor(scrollPane);

        // Needs a connection, since its userName fills the field.
        nameField = new InputField(app.getConnection().userName, 0, app.getAppController().getGameState().getY(), app.stage, false, true);
        nameField.setText(app.getConnection().userName);
        nameField.refresh();
        table.add(nameField).padBottom(app.getAppController().getScreenHeight()*0.01f).padTop(app.getAppController().getScreenHeight()*0.01f);
        table.row();

        avatarButton = new PhotoButton(app.getAppController().getScreenWidth()*0.8f, app.getAppController().getScreenHeight()*0.07f,
                app.getAppController().getUiAtlas().findRegion("icon_photo"), app.getTexts().translate("Load avatar"));
        avatarButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Rendering stays continuous while the avatar flow runs. avatarBusy is set and the
                // cache config is checked before its page size is read for placeAvatar.
                Gdx.graphics.setContinuousRendering(true);
                app.avatarBusy =true;
                app.getServerList().checkCacheConfig();
                app.getMenuHandler().placeAvatar(null,
                        true, app.getServerList().config.getPageSize());
            }
        });
        table.add(avatarButton).padBottom(app.getAppController().getScreenHeight()*0.01f);
        table.row();

        // Rows are appended in order, so toggles come before the id and version rows, and any
        // profile cards added later land after all of them.
        addToggles();
        addInfoRows();

        app.checkUsersSync();

        infoIcon = new Image(app.getAppController().getUiAtlas().findRegion(app.getTexts().getIconName()));
        // The icon is scaled to the name field's height; the field must be built before this line.
        float maxHeight = nameField.getHeight();


        // Scales the icon to the name field's height, keeping its aspect ratio, and pins it to the
        // top-right corner. Example: a 64x32 region with a field 48 high gives 96x48 at x = stageWidth -
        // 96.
        infoIcon.setBounds(app.getAppController().getScreenWidth()-infoIcon.getWidth() * maxHeight / infoIcon.getHeight(),
                app.getAppController().getScreenHeight()- maxHeight, infoIcon.getWidth() * maxHeight / infoIcon.getHeight(), maxHeight);
        infoIcon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                app.getMenuHandler().refreshAds();
            }
        });
        app.stage.addActor(infoIcon);

        // Added last, so the overlay draws above every other actor on this stage.
        app.stage.addActor(app.overlay);
    }

    @Override
    public void render(float delta) {
        // Each frame clears to transparent black, then advances and draws the stage.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        app.stage.act(Gdx.graphics.getDeltaTime());
        app.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // With a ScreenViewport and camera centring, stage units match pixels. The game state is
        // laid out with twice the bar's height as its offset.
        app.stage.getViewport().update(width, height, true);
        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        app.getAppController().getGameState().layout(width, app.getAppController().getBottomBar().getHeight()*2,height);

        layoutContent(width,height);

        // Pins the icon to the top-right corner at its current size; at 1080x1920 a 96x48 icon
        // goes to (984, 1872).
        infoIcon.setPosition(width-infoIcon.getWidth(),height-infoIcon.getHeight());

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Removing and re-adding the shared top image and background overlay, then fixing z-index
        // 0 and 1, keeps them behind this screen's content after a resume.
        app.getAppController().getTopImage().remove();
        app.stage.addActor(app.getAppController().getTopImage());
        app.getAppController().getTopImage().setZIndex(0);

        app.getAppController().getBackgroundOverlay().remove();
        app.stage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackgroundOverlay().setZIndex(1);
    }
    @Override
    public void hide() {
        // Timers are cancelled while the cards can still be reached through the table;
        // stage.clear() then removes every actor, the shared ones included.
        Array<Actor> usersGroupContent = table.getChildren();
        for (int i =0; i < usersGroupContent.size; i++){
            if (usersGroupContent.get(i).getClass().equals(PlayerProfileCard.class)) {
                ((PlayerProfileCard)usersGroupContent.get(i)).cancelTimer();
            }
        }
        app.stage.clear();
    }

    @Override
    public void dispose() {

    }
}
