/*
 * Draws a four-tab navigation bar along the bottom of the screen. Each tab is a group holding an
 * icon image at child index 0 and a label at child index 1, and the profile tab also holds an
 * alert badge. The constructor builds the tabs from UI atlas regions, then attaches click
 * listeners that switch the application's screen and call selectTab. selectTab resets every tab to
 * its normal look, highlights one, and records it in the four selected flags. The listeners read
 * those flags first, so tapping a tab that is already selected can take a different path. resize
 * and updateLabels work on the children the constructor created.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.betting.ScaledLabel;
import com.pelmelin.CardGameApp;

public class DurakBottomBar extends Group {

    /**
     * Tab names as used by selectTab: MENU highlights the profile tab and SEARCH_PRIVATE the
     * private tab.
     */
    public enum Tab {MENU, SEARCH, SEARCH_PRIVATE, CREATE}

    boolean initialized = false;

    /**
     * Initialised before the constructor body runs, so the application listener must already be a
     * CardGameApp when the bar is created, or the cast fails.
     */
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    Image background;
    /**
     * Each tab takes a quarter of the bar's width and 88% of its height, so the top strip of the
     * bar shows only the background.
     */
    Group profileTab, searchTab, privateTab, createTab;

    /**
     * Normal and pressed pairs, filled by loadDrawables, which must run before addTabButton passes
     * them to the icons.
     */
    TextureRegionDrawable profileButton;
    TextureRegionDrawable profileButtonPressed;
    TextureRegionDrawable searchButton;
    TextureRegionDrawable searchButtonPressed;
    TextureRegionDrawable privateButton;
    TextureRegionDrawable privateButtonPressed;
    TextureRegionDrawable createButton;
    TextureRegionDrawable createButtonPressed;

    Image alertIcon;

    public DurakBottomBar(float width, float height) {
        super();
        this.setBounds(0, 0, width, height);
        background = new Image(app.getAppController().getUiAtlas().findRegion("bottom_bar"));
        background.setBounds(0, 0, width, height);
        addActor(background);

        profileTab = new Group();
        searchTab = new Group();
        privateTab = new Group();
        createTab = new Group();

        // Example: with width 800 and height 100, each tab is 200 by 88 and starts at x 0, 200,
        // 400 and 600.
        profileTab.setBounds(0, 0, width * 0.25f, height * 0.88f);
        searchTab.setBounds(width * 0.25f, 0, width * 0.25f, height * 0.88f);
        privateTab.setBounds(width * 0.5f, 0, width * 0.25f, height * 0.88f);
        createTab.setBounds(width * 0.75f, 0, width * 0.25f, height * 0.88f);

        loadDrawables();

        // Created before the tab buttons because addTabButton positions it when it builds the
        // profile tab.
        alertIcon = new Image(app.getAppController().getUiAtlas().findRegion("icon_alerd"));
        alertIcon.setName("alertImage");
        alertIcon.setSize(profileTab.getHeight() * 0.25f, profileTab.getHeight() * 0.25f);

        // Adds the icon and then the label, so they are children 0 and 1; selectTab and resetTabs
        // cast and recolour children by these indices.
        addTabButton(profileTab, "Profile", profileButton, profileButtonPressed);
        addTabButton(searchTab, "Opened", searchButton, searchButtonPressed);
        addTabButton(privateTab, "Private", privateButton, privateButtonPressed);
        addTabButton(createTab, "Create game", createButton, createButtonPressed);

        // The starting visibility copies the connection's pending flag; later changes come only
        // through setAlertVisible.
        alertIcon.setVisible(app.getConnection().alertPending);
        // Added after the icon and label, so it becomes child 2 and draws above the icon.
        profileTab.addActor(alertIcon);

        // Sets menuSelected before any listener can run, so the first tap already sees a
        // consistent selection.
        selectTab(Tab.MENU);

        profileTab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Every branch ends on the main menu; when the profile tab is already selected and
                // the leaders screen is showing, that screen is disposed first.
                if (!menuSelected) {
                    app.setScreen(app.mainMenuScreen);
                } else {
                    if(app.getScreen().equals(app.leadersScreen)){
                        app.leadersScreen.dispose();
                    }
                    app.setScreen(app.mainMenuScreen);
                }
                selectTab(Tab.MENU);
            }
        });

        searchTab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A second tap on the selected Opened tab goes to the game table screen instead of
                // the list.
                if (!searchSelected) {
                    app.setScreen(app.openGamesScreen);
                } else {
                    app.setScreen(app.gameTableScreen);
                }
                selectTab(Tab.SEARCH);
            }
        });

        privateTab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // When the private tab is already selected, the tap only reapplies its highlight;
                // the create tab below behaves the same way.
                if (!privateSelected) {
                    app.setScreen(app.privateGamesScreen);
                }
                selectTab(Tab.SEARCH_PRIVATE);
            }
        });

        createTab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!createSelected) {
                    app.setScreen(app.createGameScreen);
                }
                selectTab(Tab.CREATE);
            }
        });

        // Added after the background, so the tabs draw over it.
        addActor(profileTab);
        addActor(searchTab);
        addActor(privateTab);
        addActor(createTab);
    }

    /**
     * Builds a square icon 0.7 of the tab's height, centred horizontally with its bottom at 0.25
     * of the height. For a 200 by 88 tab, that gives a 61.6 square at x 69.2, y 22.
     */
    void addTabButton(final Group group, String gameType, final TextureRegionDrawable normalDrawable, final TextureRegionDrawable pressedDrawable) {
        final Image icon = new Image(normalDrawable);
        icon.setBounds(group.getWidth() * 0.5f - group.getHeight() * 0.35f, group.getHeight() * 0.25f, group.getHeight() * 0.7f, group.getHeight() * 0.7f);
        // The gameType suffix, including the space in "Create game", is the name that updateLabels
        // later looks up.
        icon.setName("bottomButtonImage" + gameType);

        group.addActor(icon);

        if (group.equals(profileTab)) {
            // The badge is 0.25 of the height, so this lines its right edge up with the icon's.
            // For the 88-high tab, x is 130.8 − 22 = 108.8 and y is 57.2.
            alertIcon.setPosition(icon.getRight() - group.getHeight() * 0.25f, group.getHeight() * 0.65f);
        }

        final ScaledLabel text = new ScaledLabel(app.getTexts().translate(gameType), app.getAppController().getWhiteStyle(), 0.13f, Touchable.disabled, group.getWidth(), group.getHeight() * 0.15f, Align.center, 0, group.getHeight() * 0.05f);
        text.setColor(Color.GRAY);
        text.setName("bottomButtonLabel" + gameType);

        // shrink the label text if it does not fit into the tab
        if(text.getMinWidth()>text.getWidth()){
            text.setFontScale(app.getTextStyles().fontScale * 0.08f);
        }

        group.addActor(text);

        // Capture listeners run before the group's ClickListener. touchUp restores the normal look
        // first, and clicked then reapplies the highlight through selectTab. Returning true from
        // touchDown keeps touchUp coming to this listener.
        group.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                icon.setDrawable(pressedDrawable);
                text.setColor(Color.WHITE);
                text.setColor(Color.RED);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                icon.setDrawable(normalDrawable);
                text.setColor(Color.WHITE);
                text.setColor(Color.GRAY);
            }
        });
    }

    /**
     * Repeats the constructor's proportions, then only recentres children horizontally; the
     * children's sizes and vertical positions stay as built.
     */
    public void resize(float width, float height) {
        setBounds(0, 0, width, height);
        background.setBounds(0, 0, width, height);

        profileTab.setBounds(0, 0, width * 0.25f, height * 0.88f);
        searchTab.setBounds(width * 0.25f, 0, width * 0.25f, height * 0.88f);
        privateTab.setBounds(width * 0.5f, 0, width * 0.25f, height * 0.88f);
        createTab.setBounds(width * 0.75f, 0, width * 0.25f, height * 0.88f);

        alignChildren(profileTab);
        alignChildren(searchTab);
        alignChildren(privateTab);
        alignChildren(createTab);
    }

    /**
     * After selectTab, exactly one of these is true; the click listeners read them to choose the
     * target screen.
     */
    boolean menuSelected, searchSelected, privateSelected, createSelected;

    /**
     * Changes only the highlight and flags, not the screen, so outside code can keep the bar in
     * step with the screen shown.
     */
    public void selectTab(Tab selectedTab) {
        resetTabs();
        switch (selectedTab) {
            // The cast relies on child 0 being the icon Image from addTabButton.
            case MENU:
                ((Image) profileTab.getChildren().get(0)).setDrawable(profileButtonPressed);
                profileTab.getChildren().get(1).setColor(Color.WHITE);
                profileTab.getChildren().get(1).setColor(Color.RED);
                menuSelected = true;
                searchSelected = false;
                privateSelected = false;
                createSelected = false;
                break;
            case SEARCH:
                ((Image) searchTab.getChildren().get(0)).setDrawable(searchButtonPressed);
                searchTab.getChildren().get(1).setColor(Color.WHITE);
                searchTab.getChildren().get(1).setColor(Color.RED);
                menuSelected = false;
                searchSelected = true;
                privateSelected = false;
                createSelected = false;
                break;
            case SEARCH_PRIVATE:
                ((Image) privateTab.getChildren().get(0)).setDrawable(privateButtonPressed);
                privateTab.getChildren().get(1).setColor(Color.WHITE);
                privateTab.getChildren().get(1).setColor(Color.RED);
                menuSelected = false;
                searchSelected = false;
                privateSelected = true;
                createSelected = false;
                break;
            case CREATE:
                ((Image) createTab.getChildren().get(0)).setDrawable(createButtonPressed);
                createTab.getChildren().get(1).setColor(Color.WHITE);
                createTab.getChildren().get(1).setColor(Color.RED);
                menuSelected = false;
                searchSelected = false;
                privateSelected = false;
                createSelected = true;
                break;
        }
    }

    /**
     * Returns all four icons and labels to their normal look, so that selectTab leaves exactly one
     * tab highlighted.
     */
    void resetTabs() {
        ((Image) profileTab.getChildren().get(0)).setDrawable(profileButton);
        ((Image) searchTab.getChildren().get(0)).setDrawable(searchButton);
        ((Image) privateTab.getChildren().get(0)).setDrawable(privateButton);
        ((Image) createTab.getChildren().get(0)).setDrawable(createButton);

        profileTab.getChildren().get(1).setColor(Color.WHITE);
        profileTab.getChildren().get(1).setColor(Color.GRAY);
        searchTab.getChildren().get(1).setColor(Color.WHITE);
        searchTab.getChildren().get(1).setColor(Color.GRAY);
        privateTab.getChildren().get(1).setColor(Color.WHITE);
        privateTab.getChildren().get(1).setColor(Color.GRAY);
        createTab.getChildren().get(1).setColor(Color.WHITE);
        createTab.getChildren().get(1).setColor(Color.GRAY);
    }

    /**
     * Each pressed region uses the normal region's name with a "_press" suffix.
     */
    void loadDrawables() {
        profileButton = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_profile"));
        profileButtonPressed = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_profile_press"));
        searchButton = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_search_games"));
        searchButtonPressed = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_search_games_press"));
        privateButton = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_private_games"));
        privateButtonPressed = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_private_games_press"));
        createButton = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_create_game"));
        createButtonPressed = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_create_game_press"));
    }

    /**
     * Every child here is named by addTabButton or the constructor, which this loop needs because
     * it calls equals on each name. The icon, child 0, is recentred before the badge is reached,
     * so the badge follows the icon's new right edge. For a 200-wide tab, the icon moves to x
     * 69.2.
     */
    void alignChildren(Group group) {
        for (int i = 0; i < group.getChildren().size; i++) {
            final Actor actor = group.getChildren().get(i);
            if (actor.getName().equals("alertImage")) {
                actor.setX(group.getChildren().get(0).getRight() - group.getHeight() * 0.25f);
            } else {
                actor.setX((group.getWidth() - actor.getWidth()) * 0.5f);
            }
        }
    }

    /**
     * Looks labels up by the names given in addTabButton and retranslates them. Only the "Create
     * game" label gets its scale reset to 0.13 of fontScale and rechecked; the other labels keep
     * their current scale.
     */
    public void updateLabels() {
        ((Label) findActor("bottomButtonLabelProfile")).setText(app.getTexts().translate("Profile"));
        ((Label) findActor("bottomButtonLabelOpened")).setText(app.getTexts().translate("Opened"));
        ((Label) findActor("bottomButtonLabelPrivate")).setText(app.getTexts().translate("Private"));
        ((Label) findActor("bottomButtonLabelCreate game")).setText(app.getTexts().translate("Create game"));
        ((Label) findActor("bottomButtonLabelCreate game")).setFontScale(app.getTextStyles().fontScale * 0.13f);
        // Uses the same fallback as addTabButton: if the translated text is wider than the label,
        // it drops to 0.08 of fontScale.
        if(((Label) findActor("bottomButtonLabelCreate game")).getMinWidth() > ((Label) findActor("bottomButtonLabelCreate game")).getWidth()){
            ((Label) findActor("bottomButtonLabelCreate game")).setFontScale(app.getTextStyles().fontScale * 0.08f);
        }
    }

    /**
     * Changes only the profile tab's badge; it does not read or change the connection's pending
     * flag.
     */
    public void setAlertVisible(boolean visible){
        alertIcon.setVisible(visible);
    }
}
