/*
 * Builds the strip above a leaderboard list. It has a background bar, a delimiter along its top
 * edge, three tabs centred in a group 80% of the screen width, and a season checkbox at the far
 * left. Every click handler reads and writes shared state on app.leadersScreen: rankType,
 * seasonal, byUserMode, the cached row lists and the place bounds. The handlers send leaderboard
 * requests through app.getConnection(). The constructor already reads rankType and seasonal, so
 * leadersScreen must be set before the panel is built. resize adapts the layout to a new width and
 * y.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.CardGameApp;

public class LeaderboardPanel extends Group {
    /**
     * Fetched from the running application when the panel is constructed; every asset, text,
     * style, sound and the shared leaderboard state is reached through it.
     */
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    /**
     * Kept as fields because resize stretches topBar and delimiter to the new width and recentres
     * tabGroup; seasonGroup is kept too, but resize does not move it.
     */
    Image topBar;
    Image delimiter;
    Group tabGroup;
    Group seasonGroup;

    public LeaderboardPanel(float width, float height, float y) {
        // The panel spans x from 0 to width at the given y, and topBar fills it, so the passed
        // height is the bar's height.
        setBounds(0, y, width, height);

        topBar = new Image(app.getAppController().getUiAtlas().findRegion("leaderboard_top_bar"));
        topBar.setSize(width, height);
        addActor(topBar);

        delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        // At y = height the delimiter sits on the panel's top edge, just outside its bounds, drawn
        // at half its atlas region's height and tinted grey.
        delimiter.setBounds(0, height, width, delimiter.getHeight() * 0.5f);
        delimiter.setColor(Color.GRAY);
        addActor(delimiter);

        tabGroup = new Group();
        // The tab area is 80% of the screen width and is centred within the panel width. For
        // example, a 1000-wide screen and panel give an 800-wide group at x = 100. Each tab below
        // takes a third of it.
        tabGroup.setBounds((width - app.getAppController().getScreenWidth() * 0.8f ) * 0.5f, 0, app.getAppController().getScreenWidth() * 0.8f, height);

        addActor(tabGroup);

        Group firstGroup = new Group();
        firstGroup.setSize(tabGroup.getWidth() / 3, tabGroup.getHeight() * 0.8f);
        // This points_win tab takes the middle third, while the rating tab below takes the left
        // third and the hall tab the right third. Each tab is 80% of the bar height, with a 10%
        // margin below.
        firstGroup.setPosition(tabGroup.getWidth() / 3, tabGroup.getHeight() * 0.1f);

        // Starts in the selected look (red label, pressed icon); the check after both tabs are
        // built switches to the rating look unless rankType is points_win.
        ScaledLabel winLabel = new ScaledLabel(app.getTexts().translate("Wons"), app.getAppController().getRedStyle(),
                0.13f, Touchable.disabled,
                firstGroup.getWidth(), firstGroup.getHeight() * 0.2f, Align.center,
                0, 0);
        firstGroup.addActor(winLabel);

        // Both drawables are captured by the click handlers, which swap them to show which of the
        // two ranking tabs is selected.
        Drawable winPress = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_leaderboard_win_press"));
        Drawable winNormal = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_leaderboard_win"));

        Image winIcon = new Image(winPress);
        // Scales the icon to the tab's height while keeping the atlas region's aspect ratio, then
        // centres it horizontally; for example, a 120×60 region in a 40-high tab becomes 80×40.
        winIcon.setSize(winIcon.getWidth() * firstGroup.getHeight() / winIcon.getHeight(),
                firstGroup.getHeight());
        winIcon.setPosition((firstGroup.getWidth() - winIcon.getWidth()) * 0.5f, 0);
        firstGroup.addActor(winIcon);

        tabGroup.addActor(firstGroup);

        Group secondGroup = new Group();
        secondGroup.setSize(tabGroup.getWidth() / 3, tabGroup.getHeight() * 0.8f);
        secondGroup.setPosition(0, tabGroup.getHeight() * 0.1f);

        ScaledLabel ratingLabel = new ScaledLabel(app.getTexts().translate("Rating"), app.getAppController().getWhiteStyle(),
                0.13f, Touchable.disabled,
                secondGroup.getWidth(), secondGroup.getHeight() * 0.2f, Align.center,
                0, 0);
        secondGroup.addActor(ratingLabel);

        Drawable ratingPress = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_leaderboard_rating_press"));
        Drawable ratingNormal = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_leaderboard_rating"));

        Image ratingIcon = new Image(ratingNormal);
        ratingIcon.setSize(ratingIcon.getWidth() * secondGroup.getHeight() / ratingIcon.getHeight(),
                secondGroup.getHeight());
        ratingIcon.setPosition((secondGroup.getWidth() - ratingIcon.getWidth()) * 0.5f, 0);
        secondGroup.addActor(ratingIcon);

        // Brings the initial look in line with the stored rankType: any value other than
        // points_win shows the rating tab as selected.
        if (!app.leadersScreen.rankType.equals("points_win")) {
            winIcon.setDrawable(winNormal);
            ratingIcon.setDrawable(ratingPress);
            winLabel.setStyle(app.getAppController().getWhiteStyle());
            ratingLabel.setStyle(app.getAppController().getRedStyle());
        }

        tabGroup.addActor(secondGroup);

        // Selecting the points_win tab: the visuals switch at once, then the request sent depends
        // on whether this tab was already selected and on byUserMode.
        firstGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().button.play();

                winIcon.setDrawable(winPress);
                winLabel.setStyle(app.getAppController().getRedStyle());

                ratingIcon.setDrawable(ratingNormal);
                ratingLabel.setStyle(app.getAppController().getWhiteStyle());

                // Both place bounds are reset to -1 before any new list is requested or refilled;
                // the other tab handler and the season handler do the same.
                app.leadersScreen.topPlace = -1L;
                app.leadersScreen.bottomPlace = -1L;

                // Clicking the tab that is already selected always requests the list around the
                // current user, leaves by-user mode and resets the top and sort buttons to the
                // white style.
                if (app.leadersScreen.rankType.equals("points_win")) {
                    try {
                        JSONObject request = new JSONObject();
                        request.put("type", "points_win");
                        request.put("user_id", app.getConnection().userId);
                        if (app.leadersScreen.seasonal)
                            app.getConnection().sendMessage("s_lb_get_by_user", request);
                        else
                            app.getConnection().sendMessage("lb_get_by_user", request);
                        app.leadersScreen.pointsWinByUser = false;
                        app.leadersScreen.byUserMode = false;
                        app.leadersScreen.topButton.setStyle(app.getAppController().getWhiteStyle());
                        app.leadersScreen.sortArrowButton.setStyle(app.getAppController().getWhiteStyle());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Coming from the other tab, sortedAscending is set equal to seasonal before
                    // the cache check below.
                    if (app.leadersScreen.seasonal)
                        app.leadersScreen.sortedAscending = true;
                    else
                        app.leadersScreen.sortedAscending = false;
                    // The cached pointsRows are refilled without a request only when they exist,
                    // seasonal equals loaded, and byUserMode matches pointsWinByUser; otherwise a
                    // fresh request is built.
                    if (app.leadersScreen.pointsRows != null && app.leadersScreen.seasonal == app.leadersScreen.loaded && app.leadersScreen.byUserMode == app.leadersScreen.pointsWinByUser)
                        app.leadersScreen.fillRows(app.leadersScreen.pointsRows, "points_win", "", true);
                    else {
                        try {
                            JSONObject request = new JSONObject();
                            request.put("type", "points_win");
                            // In byUserMode the top of the list is requested instead. The visible
                            // rows are emptied, pending avatar downloads are cancelled, scrolling
                            // is reset to the top and the loading label is shown.
                            if (app.leadersScreen.byUserMode) {
                                app.leadersScreen.topPlace = -1L;
                                app.leadersScreen.bottomPlace = -1L;
                                if (app.leadersScreen.seasonal)
                                    app.getConnection().sendMessage("s_lb_get_top", request);
                                else
                                    app.getConnection().sendMessage("lb_get_top", request);
                                app.leadersScreen.rowTable.clear();
                                app.getAvatarDownloader().cancel();
                                app.leadersScreen.scrollPane.setScrollY(0);
                                app.leadersScreen.loadingLabel.setVisible(true);
                                app.leadersScreen.pointsWinByUser = true;
                            } else {
                                request.put("user_id", app.getConnection().userId);
                                if (app.leadersScreen.seasonal)
                                    app.getConnection().sendMessage("s_lb_get_by_user", request);
                                else
                                    app.getConnection().sendMessage("lb_get_by_user", request);
                                app.leadersScreen.pointsWinByUser = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // rankType is updated last, so every branch above compares against the value from
                // before this click.
                app.leadersScreen.rankType = "points_win";
            }
        });

        // The rating tab mirrors the points_win handler with rankType score, scoreRows and
        // scoreByUser; here loaded is set from seasonal and the cache check compares seasonal with
        // sortedAscending.
        secondGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().button.play();

                winIcon.setDrawable(winNormal);
                winLabel.setStyle(app.getAppController().getWhiteStyle());

                ratingIcon.setDrawable(ratingPress);
                ratingLabel.setStyle(app.getAppController().getRedStyle());

                app.leadersScreen.topPlace = -1L;
                app.leadersScreen.bottomPlace = -1L;

                if (app.leadersScreen.rankType.equals("score")) {
                    try {
                        JSONObject request = new JSONObject();
                        request.put("type", "score");
                        request.put("user_id", app.getConnection().userId);
                        if (app.leadersScreen.seasonal)
                            app.getConnection().sendMessage("s_lb_get_by_user", request);
                        else
                            app.getConnection().sendMessage("lb_get_by_user", request);
                        app.leadersScreen.scoreByUser = false;
                        app.leadersScreen.byUserMode = false;
                        app.leadersScreen.topButton.setStyle(app.getAppController().getWhiteStyle());
                        app.leadersScreen.sortArrowButton.setStyle(app.getAppController().getWhiteStyle());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (app.leadersScreen.seasonal)
                        app.leadersScreen.loaded = true;
                    else
                        app.leadersScreen.loaded = false;
                    if (app.leadersScreen.scoreRows != null && app.leadersScreen.seasonal == app.leadersScreen.sortedAscending && app.leadersScreen.byUserMode == app.leadersScreen.scoreByUser) {
                        app.leadersScreen.fillRows(app.leadersScreen.scoreRows, "score", "", true);
                    } else {
                        try {
                            JSONObject request = new JSONObject();
                            request.put("type", "score");
                            if (app.leadersScreen.byUserMode) {
                                app.leadersScreen.topPlace = -1L;
                                app.leadersScreen.bottomPlace = -1L;
                                if (app.leadersScreen.seasonal)
                                    app.getConnection().sendMessage("s_lb_get_top", request);
                                else
                                    app.getConnection().sendMessage("lb_get_top", request);
                                app.leadersScreen.rowTable.clear();
                                app.getAvatarDownloader().cancel();
                                app.leadersScreen.scrollPane.setScrollY(0);
                                app.leadersScreen.loadingLabel.setVisible(true);
                                app.leadersScreen.scoreByUser = true;
                            } else {
                                request.put("user_id", app.getConnection().userId);
                                if (app.leadersScreen.seasonal)
                                    app.getConnection().sendMessage("s_lb_get_by_user", request);
                                else
                                    app.getConnection().sendMessage("lb_get_by_user", request);
                                app.leadersScreen.scoreByUser = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Set after the branches so the check at the top of the next click sees score as
                // the selected tab.
                app.leadersScreen.rankType = "score";
            }
        });

        Group hallGroup = new Group();
        hallGroup.setSize(tabGroup.getWidth() / 3, tabGroup.getHeight() * 0.8f);
        // The hall tab has no selected state: its icon keeps one drawable and its label stays
        // white.
        hallGroup.setPosition(2 * tabGroup.getWidth() / 3, tabGroup.getHeight() * 0.1f);

        ScaledLabel hallLabel = new ScaledLabel(app.getTexts().translate("Hall"), app.getAppController().getWhiteStyle(),
                0.13f, Touchable.disabled,
                hallGroup.getWidth(), hallGroup.getHeight() * 0.2f, Align.center,
                0, 0);
        hallGroup.addActor(hallLabel);

        Image hallIcon = new Image(app.getAppController().getUiAtlas().findRegion("btn_hall"));
        hallIcon.setSize(hallIcon.getWidth() * hallGroup.getHeight() / hallIcon.getHeight(),
                hallGroup.getHeight());
        hallIcon.setPosition((hallGroup.getWidth() - hallIcon.getWidth()) * 0.5f, 0);
        hallGroup.addActor(hallIcon);

        hallGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().button.play();

                // Switches to leaderboardScreen, a different field from the leadersScreen whose
                // state the two ranking tabs change.
                app.setScreen(app.leaderboardScreen);
            }
        });

        tabGroup.addActor(hallGroup);

        seasonGroup = new Group();
        // The season box is placed from the screen width, 1% in and 9% wide, not from the panel;
        // it shares the tabs' 10% bottom margin and 80% height.
        seasonGroup.setBounds(app.getAppController().getScreenWidth() * 0.01f, tabGroup.getHeight() * 0.1f,
                app.getAppController().getScreenWidth() * 0.09f, tabGroup.getHeight() * 0.8f);

        ScaledLabel seasonLabel = new ScaledLabel(app.getTexts().translate("Season"), app.getAppController().getWhiteStyle(),
                0.13f, Touchable.disabled,
                seasonGroup.getWidth(), seasonGroup.getHeight() * 0.2f, Align.center,
                0, 0);
        // If the translated word is wider than the box, the font scale is set directly to 0.08
        // times the base text scale, instead of the 0.13 the label was built with.
        if (seasonLabel.getMinWidth() > seasonLabel.getWidth())
            seasonLabel.setFontScale(app.getTextStyles().fontScale * 0.08f);

        // A red label with a red tick is the seasonal look; the check below swaps to a grey empty
        // box when seasonal is off.
        seasonLabel.setStyle(app.getAppController().getRedStyle());
        seasonGroup.addActor(seasonLabel);

        TextureRegionDrawable check = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_check"));
        TextureRegionDrawable checkbox = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_checkbox"));
        Image checkIcon = new Image(check);
        checkIcon.setColor(Color.RED);
        checkIcon.setSize(seasonGroup.getHeight() * 0.55f, seasonGroup.getHeight() * 0.55f);
        // The box is a square 55% of the group height, centred horizontally and raised above the
        // label strip at the bottom.
        checkIcon.setPosition((seasonGroup.getWidth() - checkIcon.getWidth()) * 0.5f, seasonGroup.getHeight() * 0.32407406f);
        seasonGroup.addActor(checkIcon);

        if (!app.leadersScreen.seasonal) {
            seasonLabel.setStyle(app.getAppController().getWhiteStyle());
            checkIcon.setDrawable(checkbox);
            checkIcon.setColor(Color.GRAY);
        }

        // Each click flips seasonal, restyles the box and stores the new value under the season
        // preference; flush writes it out so it persists across restarts.
        seasonGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().button.play();

                app.leadersScreen.topPlace = -1L;
                app.leadersScreen.bottomPlace = -1L;
                if (app.leadersScreen.seasonal) {
                    seasonLabel.setStyle(app.getAppController().getWhiteStyle());
                    checkIcon.setDrawable(checkbox);
                    checkIcon.setColor(Color.GRAY);

                    app.leadersScreen.seasonal = false;
                    app.getAppController().getPreferences().putBoolean("season", false);
                    app.getAppController().getPreferences().flush();
                } else {
                    seasonLabel.setStyle(app.getAppController().getRedStyle());
                    checkIcon.setDrawable(check);
                    checkIcon.setColor(Color.RED);

                    app.leadersScreen.seasonal = true;
                    app.getAppController().getPreferences().putBoolean("season", true);
                    app.getAppController().getPreferences().flush();
                }

                // The list for the current rankType is then requested again under the new season
                // setting: the top of the list in byUserMode, otherwise the part around the
                // current user. Unlike the tab handlers, this path does not clear the row table.
                try {
                    JSONObject request = new JSONObject();
                    request.put("type", app.leadersScreen.rankType);
                    if (app.leadersScreen.byUserMode) {
                        if (app.leadersScreen.seasonal)
                            app.getConnection().sendMessage("s_lb_get_top", request);
                        else
                            app.getConnection().sendMessage("lb_get_top", request);

                    } else {
                        request.put("user_id", app.getConnection().userId);
                        if (app.leadersScreen.seasonal)
                            app.getConnection().sendMessage("s_lb_get_by_user", request);
                        else
                            app.getConnection().sendMessage("lb_get_by_user", request);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        addActor(seasonGroup);
    }

    /**
     * Only width and y change on resize. The height, the tab group's width and the season box keep
     * their values from construction, and the tabs are recentred in the new width.
     */
    public void resize(float width, float height, float y) {
        setWidth(width);
        setPosition(0, y);
        topBar.setWidth(width);
        delimiter.setWidth(width);
        tabGroup.setX((width - tabGroup.getWidth()) * 0.5f);
    }
}
