/*
 * Builds and runs the main menu as a libGDX screen: a two-column scene2d table of icon buttons
 * that switch to other screens held by the app, plus badges for news, mail and new games, asset
 * and achievement counts, and a tournament icon with a countdown. The constructor derives shared
 * layout sizes (bar offsets, padding, font scale) on the app controller from the screen size.
 * show() then creates a fresh Stage and loads the delimiter drawables before calling buildMenu,
 * which needs both the drawables and the font scale. updateChampionBadge parses the tournament
 * dates into fields that updateCountdown reads, so the badge must be updated before the countdown.
 * Rendering is on demand, so code that changes what is shown requests a frame; resize rebuilds the
 * table and hide disposes the stage.
 */
package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;

import app.table.TableScreen;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.betting.ScaledLabel;
import app.betting.BottomPanel;

import org.json.JSONObject;

/**
 * Keeps the badge, label and icon actors that buildMenu creates so the toggle and update methods
 * can change them later; each rebuild replaces them with new actors.
 */
public class MainMenuScreen implements Screen {

    CardGameApp game;
    /**
     * Root table of the menu; rebuildMenu removes it from the stage before buildMenu makes a new
     * one, and hide clears it.
     */
    Table menuTable;
    /**
     * Loaded in show before buildMenu; the horizontal one serves both for the divider rows and for
     * the row line drawn by createMenuButton, the vertical one for the column separator.
     */
    TextureRegionDrawable horizontalDelimiter;
    TextureRegionDrawable verticalDelimiter;
    TextureRegionDrawable nextButtonDrawable, nextButtonPressDrawable;
    Image newsBadge;
    Image mailBadge;
    Image moreGamesBadge;
    Image championIcon;
    public ScaledLabel achievementsLabel;
    public ScaledLabel assetsLabel;
    ScaledLabel countdownLabel;

    /**
     * Tournament dates set by updateChampionBadge; updateCountdown compares against start, middle
     * and end, so it may only run after they have been parsed. currentTime is the moment of that
     * parse.
     */
    Date currentTime;
    Date startDate;
    Date middleDate;
    Date endDate;

    public MainMenuScreen() {
        // The running application listener must be a CardGameApp, or this cast throws.
        game = (CardGameApp) Gdx.app.getApplicationListener();

        // With a 1814-pixel-high screen this gives 200; in online mode the screen width is scaled
        // by 120/907 instead.
        float ratio = game.getAppController().getScreenHeight() * 100 / 907f;
        if (game.getMenuHandler().isOnline()) ratio = game.getAppController().getScreenWidth() * 120 / 907f;

        // The bottom bar takes the ratio as its height input and the panel twice that; both must
        // exist before the offsets below read their heights.
        game.getAppController().setBottomBar(new DurakBottomBar(game.getAppController().getScreenWidth(), ratio));
        game.getAppController().setGameState(new BottomPanel(game.getAppController().getScreenWidth(), ratio * 2));

        // config fields are looked up by name
        try {
            Field gf = game.privateGamesScreen.getClass().getField("scrollPercent");
            gf.set(game.privateGamesScreen, "vib");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bar offset is 98/112 of the bar height, e.g. 98 for a 112-pixel bar, and the panel
        // offset adds 288/302 of the panel height to it; buildMenu places the table above the
        // panel offset.
        game.getAppController().setBottomBarOffset(game.getAppController().getBottomBar().getHeight() * 98f / (float) 112);
        game.getAppController().setBottomPanelOffset(game.getAppController().getBottomBar().getHeight() * 98f / (float) 112 +
                game.getAppController().getGameState().getHeight() * 288f / (float) 302);

        // Padding is 6/115 of the height left above the panel, e.g. (1000 - 300) * 6 / 115 ≈ 36.5.
        game.getAppController().setPadding((game.getAppController().getScreenHeight() - game.getAppController().getBottomPanelOffset()) * 6f / (float) (97 + 18));

        try {
            Field gf = game.privateGamesScreen.getClass().getField("password");
            gf.set(game.privateGamesScreen, "PASSWORD_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One seventh of the free height, times 0.35, divided by 12% of the screen height: for
        // height 1000 and offset 300 that is 100 * 0.35 / 120 ≈ 0.29. createMenuButton reads this
        // for every caption, so it must be set before buildMenu.
        game.getAppController().setFontScale(((game.getAppController().getScreenHeight() - game.getAppController().getBottomPanelOffset()) / (float) 7)
                * 0.35f / (game.getAppController().getScreenHeight() * 0.12f));
    }

    /**
     * Creates the menu table with all button actors and adds it to the current stage; it reads the
     * delimiter drawables set in show and the offsets set in the constructor, and calls
     * updateChampionBadge last because that uses championIcon and countdownLabel made here.
     */
    public void buildMenu(float width, float height) {
        menuTable = new Table();
        // The table starts 2 pixels below the panel offset and is 2 pixels taller to match, so it
        // meets the panel without a gap; top() packs the rows from the top edge.
        menuTable.setBounds(0, game.getAppController().getBottomPanelOffset() - 2, width, height - game.getAppController().getBottomPanelOffset() + 2);
        menuTable.top();

        // Six button rows share the free height, e.g. (1000 - 300) / 6 ≈ 116.7 each; the divider
        // rows take space on top of that.
        float buttonLabelHeight = (height - game.getAppController().getBottomPanelOffset()) / 6f;
        // Quick game is the only full-width button and spans both columns; every other button is
        // half the width, two per row.
        Group quickGameGroup = createMenuButton(width, buttonLabelHeight, game.getTexts().translate("Quick game"),
                "icon_quick_game", verticalDelimiter, horizontalDelimiter, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // A fresh TableScreen is made for each quick game, and the screen is
                        // switched before the quick_game command is sent.
                        game.tableScreen = null;
                        game.tableScreen = new TableScreen();
                        game.setScreen(game.tableScreen);
                        game.getConnection().sendCommand("quick_game");
                    }
                });
        menuTable.add(quickGameGroup).top().colspan(2);
        menuTable.row();

        Group tourGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("Tour"), "icon_tour",
                verticalDelimiter, horizontalDelimiter, true, new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(game.tourScreen);
            }
        });
        menuTable.add(tourGroup).top();

        // Hidden until updateChampionBadge picks an image; 40% of the button height, and on phones
        // inset from the right edge by 1.3 times its own width.
        championIcon = new Image(game.getAppController().getUiAtlas().findRegion("champ_running"));
        championIcon.setSize(tourGroup.getHeight() * 0.40f, tourGroup.getHeight() * 0.40f);
        championIcon.setPosition(game.getMenuHandler().isTablet() ? tourGroup.getWidth() * 0.6f : tourGroup.getWidth() - championIcon.getWidth() * 1.3f,
                tourGroup.getHeight() * 0.45f);

        championIcon.setVisible(false);
        tourGroup.addActor(championIcon);

        // Runs across the whole tour button at 80% of its height, above the icon; it starts empty
        // and updateCountdown fills it.
        countdownLabel = new ScaledLabel("", game.getAppController().getWhiteStyle(),
                game.getMenuHandler().isTablet() ? 0.09f : 0.13f, Touchable.disabled, tourGroup.getWidth(),
                tourGroup.getHeight() * 0.175f, Align.center, 0, tourGroup.getHeight() * 0.80f);
        tourGroup.addActor(countdownLabel);

        Group newsGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("News"), "icon_news",
                verticalDelimiter, horizontalDelimiter, false, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.newsAndRulesScreen.setType(NewsAndRulesScreen.TYPE.NEWS);
                        game.setScreen(game.newsAndRulesScreen);
                    }
                });
        menuTable.add(newsGroup).top();
        menuTable.row();

        // Height is 40% of the button height and width is scaled by the same factor to keep the
        // region's aspect ratio, e.g. a 60x40 region on a 150-high button becomes 90x60; on phones
        // it sits flush with the right edge, on tablets 52% across.
        newsBadge = new Image(game.getAppController().getUiAtlas().findRegion("main_new"));
        newsBadge.setSize(newsBadge.getWidth() * 0.4f * newsGroup.getHeight() / newsBadge.getHeight(),
                newsGroup.getHeight() * 0.4f);
        newsBadge.setPosition(game.getMenuHandler().isTablet() ? newsGroup.getWidth() * 0.52f : newsGroup.getWidth() - newsBadge.getWidth(),
                newsGroup.getHeight() * 0.55f);
        // Starts from the connection's flag; setNewsVisible changes it later.
        newsBadge.setVisible(game.getConnection().hasNews);
        newsGroup.addActor(newsBadge);
        newsGroup.setName("newsButton");

        // Divider rows span both columns at full width, between pairs of button rows.
        Image statDivider = new Image(horizontalDelimiter);
        menuTable.add(statDivider).width(width).colspan(2);
        menuTable.row();

        Group friendsGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("Friends"), "icon_friends",
                verticalDelimiter, horizontalDelimiter, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.friendsScreen);
                    }
                });
        menuTable.add(friendsGroup).top();

        // Same aspect-keeping size as the news badge, but always flush with the right edge, with
        // no tablet position.
        mailBadge = new Image(game.getAppController().getUiAtlas().findRegion("main_mail"));
        mailBadge.setSize(mailBadge.getWidth() * 0.4f * friendsGroup.getHeight() / mailBadge.getHeight(),
                friendsGroup.getHeight() * 0.4f);
        mailBadge.setPosition(friendsGroup.getWidth() - mailBadge.getWidth(), friendsGroup.getHeight() * 0.55f);
        mailBadge.setVisible(game.getConnection().hasNewMail);
        friendsGroup.addActor(mailBadge);
        friendsGroup.setName("friendsButton");

        Group assetsGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("Assets"), "icon_assets",
                verticalDelimiter, horizontalDelimiter, false, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.wardrobeScreen);
                    }
                });
        menuTable.add(assetsGroup).top();
        menuTable.row();

        // The x of half the width plus 0.18 of the height lands just past the right edge of the
        // centred icon (0.35 of the height wide), and the label shares the icon's bottom and
        // height, so the number reads beside the icon.
        assetsLabel = new ScaledLabel(game.getConnection().assets + " ", game.getAppController().getWhiteStyle(),
                game.getMenuHandler().isTablet() ? 0.12f : 0.2f, Touchable.disabled, assetsGroup.getWidth() * 0.5f,
                assetsGroup.getHeight() * 0.35f, Align.left,
                assetsGroup.getWidth() * 0.5f + assetsGroup.getHeight() * 0.18f, assetsGroup.getHeight() * 0.475f);
        // A count of zero or less shows no number.
        if (game.getConnection().assets <= 0) assetsLabel.setVisible(false);
        assetsGroup.addActor(assetsLabel);

        Image statDivider2 = new Image(horizontalDelimiter);
        menuTable.add(statDivider2).width(width).top().colspan(2);
        menuTable.row();

        Group leaderboardGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("Leaderboard"), "icon_leaderboards",
                verticalDelimiter, horizontalDelimiter, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.leadersScreen);
                    }
                });
        menuTable.add(leaderboardGroup).top();

        Group achievementsGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("Achievements"), "icon_achivments",
                verticalDelimiter, horizontalDelimiter, false, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.ratingScreen);
                    }
                });
        menuTable.add(achievementsGroup).top();
        menuTable.row();

        // Shows earned over total achievements, e.g. 12/40, placed like the assets label.
        achievementsLabel = new ScaledLabel(game.getConnection().userAchievementCount + "/" + game.getConnection().totalAchievements, game.getAppController().getWhiteStyle(),
                game.getMenuHandler().isTablet() ? 0.12f : 0.2f, Touchable.disabled, achievementsGroup.getWidth() * 0.5f,
                achievementsGroup.getHeight() * 0.35f, Align.left,
                achievementsGroup.getWidth() * 0.5f + achievementsGroup.getHeight() * 0.18f, achievementsGroup.getHeight() * 0.475f);
        achievementsGroup.addActor(achievementsLabel);

        Image statDivider3 = new Image(horizontalDelimiter);
        menuTable.add(statDivider3).width(width).top().colspan(2);
        menuTable.row();

        Group settingsGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("Settings"), "icon_settings",
                verticalDelimiter, horizontalDelimiter, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.settingsScreen);
                    }
                });
        menuTable.add(settingsGroup).top();

        Group shareGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("Share"), "icon_sharing",
                verticalDelimiter, horizontalDelimiter, false, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // This button calls rateApp on the menu handler instead of opening a
                        // screen.
                        game.getMenuHandler().rateApp();
                    }
                });
        menuTable.add(shareGroup).top();
        menuTable.row();

        Image statDivider4 = new Image(horizontalDelimiter);
        menuTable.add(statDivider4).width(width).top().colspan(2);
        menuTable.row();

        Group rulesGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("Rules"), "icon_rules",
                verticalDelimiter, horizontalDelimiter, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.newsAndRulesScreen.setType(NewsAndRulesScreen.TYPE.RULES);
                        game.setScreen(game.newsAndRulesScreen);
                    }
                });
        menuTable.add(rulesGroup).top();

        Group moreGamesGroup = createMenuButton(width * 0.5f, buttonLabelHeight, game.getTexts().translate("More games"), "icon_games",
                verticalDelimiter, horizontalDelimiter, false, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.tableSelectScreen);
                        // Storing the current shuffle value marks this games list as seen; the
                        // badge's visibility is only recomputed when buildMenu runs again, as in
                        // show on return to this screen.
                        game.getAppController().getPreferences().putLong("shuffle_android_games", game.getServerList().getGamesShuffle()).flush();
                    }
                });
        menuTable.add(moreGamesGroup).top();
        menuTable.row();

        moreGamesBadge = new Image(game.getAppController().getUiAtlas().findRegion("main_new"));
        moreGamesBadge.setSize(moreGamesBadge.getWidth() * 0.4f * moreGamesGroup.getHeight() / moreGamesBadge.getHeight(),
                moreGamesGroup.getHeight() * 0.4f);
        moreGamesBadge.setPosition(game.getMenuHandler().isTablet() ? moreGamesGroup.getWidth() * 0.52f : moreGamesGroup.getWidth() - moreGamesBadge.getWidth(),
                moreGamesGroup.getHeight() * 0.55f);
        // badge shows until the current games list version has been seen
        moreGamesBadge.setVisible(game.getServerList().getGamesShuffle() != game.getAppController().getPreferences().getLong("shuffle_android_games", -1L));
        moreGamesGroup.addActor(moreGamesBadge);

        // Needs championIcon and countdownLabel from above and the tour info on the connection.
        updateChampionBadge();

        game.stage.addActor(menuTable);
    }

    /**
     * Replaces the menu at a new size; buildMenu must have run once so menuTable exists. The badge
     * and label fields then point at the new actors.
     */
    public void rebuildMenu(float width, float height) {
        menuTable.remove();
        buildMenu(width, height);
    }

    /**
     * Re-adds the top image and background overlay to the current stage, then moves them to
     * z-indices 0 and 1 so every other actor draws over them.
     */
    public void resume() {
        game.getAppController().getTopImage().remove();
        game.stage.addActor(game.getAppController().getTopImage());
        game.getAppController().getBackgroundOverlay().remove();
        game.stage.addActor(game.getAppController().getBackgroundOverlay());

        game.getAppController().getTopImage().setZIndex(0);
        game.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    /**
     * Builds one menu cell: a group of the given size holding a column separator and row line, a
     * caption low down and an icon above it, with the listener on the whole group. firstInRow
     * decides whether the separator and line are visible, so each pair of cells draws them only
     * once.
     */
    public Group createMenuButton(float width, float height, String groupName, String iconName, TextureRegionDrawable tdVert,
                                  final TextureRegionDrawable tdGrad , boolean firstInRow, ClickListener listener) {
        Group group = new Group();
        group.setSize(width, height);

        Image vertical = new Image(tdVert);
        vertical.setHeight(height);
        // Centred on the group's right edge, so half of it overlaps the next cell and marks the
        // column boundary.
        vertical.setX(width - vertical.getWidth() * 0.5f);
        group.addActor(vertical);
        if (!firstInRow) vertical.setVisible(false);

        Image gradient = new Image(tdGrad);
        // Twice the cell width, so the line drawn by the left cell covers both cells of the row.
        gradient.setWidth(width * 2);
        group.addActor(gradient);
        if (!firstInRow) gradient.setVisible(false);

        // 30% of the height tall at 17.5% from the bottom, full width and centred; tablets use 70%
        // of the shared font scale.
        ScaledLabel groupLabel = new ScaledLabel(groupName, game.getAppController().getWhiteAltStyle(),
                game.getMenuHandler().isTablet() ? 0.7f * game.getAppController().getFontScale() : game.getAppController().getFontScale(),
                Touchable.disabled, width, height * 0.3f, Align.center, 0,
                height * 0.175f);
        group.addActor(groupLabel);

        Image icon = new Image(game.getAppController().getUiAtlas().findRegion(iconName));
        icon.setSize(height * 0.35f, height * 0.35f);
        // A square of 35% of the height, centred horizontally from 47.5% up, so it sits between
        // the caption and the top.
        icon.setPosition((group.getWidth() - icon.getWidth()) * 0.5f, height * 0.475f);
        group.addActor(icon);

        // With the listener on the group, a click on any of its touchable images bubbles up to it,
        // and the disabled caption takes no part in hit testing.
        group.addListener(listener);
        return group;
    }

    /**
     * Counts down to the middle date before it and to the end date after it, using server time
     * when the connection has it, else the device clock; outside the start–end window it hides the
     * label and the icon.
     */
    public void updateCountdown() {
        Date now = game.getConnection().serverTime != null ? game.getConnection().serverTime : new Date();
        if (now.after(startDate) && now.before(endDate)) {
            long diff;
            if (now.before(middleDate)) {
                diff = middleDate.getTime() - now.getTime();

            } else {
                diff = endDate.getTime() - now.getTime();
                try {
                    // In the second phase status 2 shows the running icon and status 1 hides it;
                    // any other status leaves the icon as updateChampionBadge set it. Exceptions
                    // here are ignored.
                    if (game.getConnection().tourPlayerStatus == 2) {
                        championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas()
                                .findRegion("champ_running")));
                        championIcon.setVisible(true);
                    } else if (game.getConnection().tourPlayerStatus == 1) {
                        championIcon.setVisible(false);
                    }
                } catch (Exception e) {
                }
            }

            // When diff is zero or less the previous text is kept.
            if (diff > 0) {
                // Splits the milliseconds into days, hours, minutes and leftover seconds, e.g.
                // 93,784,000 ms gives 1 day, 2 hours, 3 minutes and 4 seconds.
                long seconds = diff / 1000;
                long days = seconds / (60 * 60 * 24);
                seconds -= days * (60 * 60 * 24);
                long hours = seconds / (60 * 60);
                seconds -= hours * (60 * 60);
                long minutes = seconds / 60;
                seconds -= minutes * 60;
                String timeString = "";
                // Leading zero units are dropped, and once a larger unit is shown the smaller ones
                // are padded to two digits: the example above gives 1 d. 02 h. 03 m., 2 hours 3
                // minutes gives 2 h. 03 m., and 1 day 5 minutes gives 1 d. 00 h. 05 m.; seconds
                // are never shown.
                timeString += (days > 0) ? days + " " + game.getTexts().translate("d.") + " " : "";
                String temp = (hours > 0) ? (hours > 9 || days <= 0) ? hours + "" : "0" + hours :
                        (days > 0) ? "00" : "";
                timeString += temp + ((temp.isEmpty()) ? "" : " " + game.getTexts().translate("h.") + " ");
                temp = (minutes > 0) ? (minutes > 9 || hours <= 0 && days <= 0) ? minutes + "" : "0" + minutes :
                        (days > 0 || hours > 0) ? "00" : "";
                timeString += temp + ((temp.isEmpty()) ? "" : " " + game.getTexts().translate("m.") + " ");
                // Between 1 and 59 seconds the whole text becomes the translated
                // less-than-a-minute message; under one second all parts are zero and the text is
                // empty.
                if (days == 0 && hours == 0 && minutes == 0 && seconds > 0) timeString = "<" + game.getTexts().translate("Less min");
                countdownLabel.setText(timeString);
            }
            // Rendering is on demand, so a frame is requested for the new text to appear.
            Gdx.graphics.requestRendering();
        } else {
            countdownLabel.setVisible(false);
            championIcon.setVisible(false);
        }
    }

    /**
     * Parses start, middle and end dates from the data object of the connection's tour info, then
     * shows the announce image before the middle date, an image chosen by tourPlayerStatus after
     * it, and hides icon and countdown outside the window or when there is no data.
     */
    public void updateChampionBadge() {
        if (game.getConnection().tourInfo != null) {
            JSONObject dataObj = game.getConnection().tourInfo.optJSONObject("data");
            if (dataObj.length() > 0) {
                try {
                    // Parsed in this pattern in the default time zone; a parse failure skips the
                    // rest and is printed below.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    if (game.getConnection().serverTime != null) {
                        currentTime = game.getConnection().serverTime;
                    } else {
                        currentTime = new java.util.Date();
                    }
                    startDate = df.parse(dataObj.optString("dta"));
                    middleDate = df.parse(dataObj.optString("dts"));
                    endDate = df.parse(dataObj.optString("dtf"));
                    // Both bounds are strict, so a time exactly at the start or end counts as
                    // outside.
                    if (currentTime.after(startDate) && currentTime.before(endDate)) {
                        if (currentTime.before(middleDate)) {
                            championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas()
                                    .findRegion("champ_announce")));
                            championIcon.setVisible(true);
                            updateCountdown();
                            countdownLabel.setVisible(true);
                        } else {
                            championIcon.setVisible(true);
                            // Statuses 3, 5, 6, 7 and 8 pick running, finish, bronze, silver and
                            // gold; any other hides the icon here, though for status 2 the
                            // updateCountdown call below finds the time past the middle date and
                            // shows the running icon again.
                            switch (game.getConnection().tourPlayerStatus) {
                                case 3:
                                    championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_running")));
                                    break;
                                case 5:
                                    championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_finish")));
                                    break;
                                case 6:
                                    championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_bronze")));
                                    break;
                                case 7:
                                    championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_silver")));
                                    break;
                                case 8:
                                    championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_gold")));
                                    break;
                                default:
                                    championIcon.setVisible(false);
                            }
                            updateCountdown();
                            countdownLabel.setVisible(true);
                        }
                    } else {
                        championIcon.setVisible(false);
                        countdownLabel.setVisible(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                championIcon.setVisible(false);
                countdownLabel.setVisible(false);
            }
        } else {
            championIcon.setVisible(false);
            countdownLabel.setVisible(false);
        }
    }

    /**
     * Toggles the badge made by buildMenu, which must have run first.
     */
    public void setNewsVisible(boolean visibility) {
        newsBadge.setVisible(visibility);
    }

    public void setMailVisible(boolean visibility) {
        mailBadge.setVisible(visibility);
    }

    /**
     * Runs on each switch to this screen: makes a new Stage with a back/escape handler, sends
     * input to it, stacks the shared background, bottom bar and panel, loads the drawables, builds
     * the menu, then adds the app overlay last so it draws above the menu.
     */
    @Override
    public void show() {
        game.currentScreen = this;

        game.registerScreen(this);
        // With continuous rendering off, frames come only from input events and requestRendering
        // calls.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        game.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                // Back and Escape call goBack for this screen, and the key is still passed on to
                // the stage.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE ) {
                    game.goBack(MainMenuScreen.this);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.stage);
        // Catching BACK keeps the system from handling that key, so the handler above receives it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        game.stage.addActor(game.getAppController().getTopImage());
        game.stage.addActor(game.getAppController().getBackgroundOverlay());

        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        game.stage.addActor(game.getAppController().getBottomBar());

        // The panel refreshes its contents before it is added to the new stage.
        game.getAppController().getGameState().refresh();
        game.stage.addActor(game.getAppController().getGameState());

        // These must be loaded before buildMenu, which passes them to every createMenuButton call.
        horizontalDelimiter = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        verticalDelimiter = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists_v"));
        nextButtonDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next"));
        nextButtonPressDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next_press"));

        buildMenu(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());
        game.stage.addActor(game.overlay);
        Gdx.graphics.requestRendering();
    }

    @Override
    public void render(float delta) {
        // Clears to transparent black and advances the stage with the frame time from Gdx.graphics
        // instead of the delta argument.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.stage.act(Gdx.graphics.getDeltaTime());
        game.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The viewport re-centres its camera; the bar keeps its height, the panel is laid out at
        // twice the bar height, and the menu is rebuilt at the new size.
        game.stage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        game.getAppController().getGameState().layout(width, game.getAppController().getBottomBar().getHeight() * 2, height);

        rebuildMenu(width, height);
    }

    @Override
    public void pause() {

    }

    @Override
    public void hide() {
        // The stage is disposed here and show builds a new one, so a show must follow before the
        // stage is used again.
        menuTable.clear();
        game.stage.clear();
        game.stage.dispose();
    }

    @Override
    public void dispose() {
    }
}
