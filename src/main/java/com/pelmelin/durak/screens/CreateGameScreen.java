/*
 * Lets the player choose table settings and a bet, then asks the server to create a table. show
 * builds a fresh stage holding the shared app chrome, a header, a content group with four panels
 * (game-mode options, player count, deck and speed, private/create row) and a bet slider row above
 * them; resize rebuilds the panels and re-lays the slider. Every tap writes straight into the
 * shared stats object, and cross-rules tie choices together: 5 or 6 players need a deck above 24,
 * and 2 or 3 players force the Neighbors type. Refused taps shake the conflicting images instead.
 * The slider maps the roller x on a decimal-log scale to the bet values held by the connection.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;
import com.pelmelin.utils.InfoPanel;
import com.pelmelin.utils.RSTCompositeButton;

import app.table.TableScreen;

import app.game.model.ServerListDialog;

import app.betting.BackgroundPanel;
import app.betting.ConfirmCallback;
import app.betting.LoadingRow;
import app.betting.RemoteImageLoader;
import app.betting.ScaledLabel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGameScreen implements Screen {

    /**
     * Tells the listeners built in buildOptionButton and OptionClickListener which stats flag a
     * tap writes: TYPE_OPTION goes to gameType, VARIANT_OPTION to alternateVariant, MODE_OPTION to
     * playMode and DRAW_OPTION to drawGame.
     */
    public enum GAME_OPTION {
        TYPE_OPTION, VARIANT_OPTION, MODE_OPTION, DRAW_OPTION
    }
    /**
     * Serves both as the font scale of panel captions and as the share of a panel's height the
     * caption takes; for a panel 100 units tall the caption uses the top 25 and the rows get the
     * lower 75.
     */
    float labelScale = 0.25f;

    String password;

    /**
     * The running application listener; stats, connection, texts, sounds and the current stage are
     * all reached through it.
     */
    CardGameApp app;

    /**
     * Number of scale labels under the bet line, one per decade from the minimum bet: the whole
     * number of decades between minimum and maximum plus one, never below 2. So 100..1000 gives 2
     * and 100..10000 gives 3. It also divides the slider range when placing the roller and the
     * stops.
     */
    int labelCount;
    /**
     * Kept as a field so updateSlider can remove the old labels before making new ones.
     */
    Label[] scaleLabels;

    /**
     * Shared with OptionClickListener and the bounce actions; they also serve as layout references
     * for the deck row x, the speed row's right edge and the y that ends every shake.
     */
    Image player2Image, player3Image, player4Image, player5Image, player6Image;

    /**
     * deck24Image is the one shaken when a player count and deck size clash; deck36Image supplies
     * the y the shake settles on.
     */
    Image deck24Image, deck36Image;

    Image fastSpeedImage, normalSpeedImage;

    /**
     * Copies of the type option's pressed-Neighbors and unpressed-All looks, its images and its
     * labels, stored by buildOptionButton so the 2- and 3-player listeners can force Neighbors
     * from outside that column.
     */
    Drawable typeNeighborsDrawable, typeAllDrawable;
    Image typeImage;
    Image typeBackgroundImage;
    ScaledLabel typeLabel;
    ScaledLabel typeSecondLabel;

    /**
     * Built anew on each tap of the header image while no connection is in progress.
     */
    ServerListDialog infoDialog;

    /**
     * Its height feeds panelHeight, and the bet row is placed right below its y.
     */
    public LoadingRow header;

    /**
     * Made once per show but only put on the stage when the private box is switched on.
     */
    BackgroundPanel lobbyBackground;

    /**
     * Space between header and bottom bar times 0.9; the content group takes 0.8 of it and the bet
     * row 0.2.
     */
    float panelHeight;
    Group contentGroup;
    float contentHeight;
    float contentWidth;

    /**
     * Computed by buildPlayersPanel and reused by buildDeckPanel, so the deck and speed images
     * share the player row's scale.
     */
    float rowHeight, rowWidth;

    /**
     * resetPrivate compares the checkbox's current drawable with checkedDrawable to learn whether
     * the box is ticked.
     */
    Drawable checkedDrawable, checkboxDrawable;

    /**
     * Shows either the "Private game" caption or the password; touching it toggles the private
     * flag just like the box.
     */
    ScaledLabel privateLabel;

    /**
     * Smallest main-image x and largest main-image right edge over the four option buttons, each
     * measured inside its own button group; buildCreateRow places the checkbox and the create
     * button from them.
     */
    float minOptionX, maxOptionRight;

    /**
     * One x per entry of the connection's bet values, on the same log scale as the roller;
     * sliderToBet reads a bet from the interval the roller falls into.
     */
    JSONArray sliderStops;
    /**
     * Leftmost and rightmost roller x; touch handlers clamp to this range, and sliderToBet treats
     * the exact ends specially.
     */
    int sliderMinX, sliderMaxX;

    /**
     * Kept as fields so resizeLayout can move each part when the width changes.
     */
    Group betGroup;
    ScaledLabel betCaptionLabel, betValueLabel;
    Image dollarImage, betLineImage, rollerImage;
    // The stage the last show built; the next show disposes it (other screens' stages are theirs).
    private Stage ownStage;

    /**
     * Only picks up the application and defaults; every actor is built later in show.
     */
    public CreateGameScreen() {
        app = (CardGameApp)Gdx.app.getApplicationListener();
        password = "";
        labelCount = 2; //default value
    }

    /**
     * Marks the table private, stores and shows the password and saves settings; privateLabel must
     * already exist, so this may only run after buildCreateRow.
     */
    public void setPassword(String password) {
        app.getAppController().getStats().setPrivateTable(true);
        app.getAppController().getStats().setPassword(password);
        privateLabel.setText(app.getTexts().translate("Password") + ": " + password);
        app.getAppController().getStats().saveSettings();
    }

    /**
     * Builds the row above the content: caption, bet value with dollar icon, the line, the roller
     * and the decade labels. It reads bet min, max and current from the stats and needs header and
     * panelHeight set, so show calls it after the panels are built.
     */
    private void buildBetSlider() {
        betGroup = new Group();
        // Full screen width, 0.2 of panelHeight tall, with its top edge meeting the header's
        // bottom.
        betGroup.setBounds(0, header.getY() - panelHeight*0.2f, app.getAppController().getScreenWidth(), panelHeight*0.2f);

        dollarImage = new Image(app.getAppController().getUiAtlas().findRegion("dollar"));
        dollarImage.setBounds(betGroup.getWidth()*0.95f - panelHeight * 0.09f, panelHeight * 0.11f, panelHeight * 0.09f, panelHeight * 0.09f);
        betGroup.addActor(dollarImage);

        // Right-aligned so the number ends just left of the dollar icon; formatThousands groups
        // the digits.
        betValueLabel = new ScaledLabel(app.formatThousands(String.valueOf(app.getAppController().getStats().getCurrentBet())), app.getAppController().getWhiteStyle(), 0.25f,
                Touchable.disabled, betGroup.getWidth()*0.75f - dollarImage.getWidth(), panelHeight * 0.09f, Align.right, betGroup.getWidth()*0.2f, panelHeight * 0.11f);
        betGroup.addActor(betValueLabel);

        betCaptionLabel = new ScaledLabel(app.getTexts().translate("Your bet"), app.getAppController().getWhiteAltStyle(), 0.25f,
                Touchable.disabled, betGroup.getWidth()*0.15f, panelHeight * 0.09f, Align.left, betGroup.getWidth()*0.05f, panelHeight * 0.11f);
        betGroup.addActor(betCaptionLabel);

        betLineImage = new Image(app.getAppController().getUiAtlas().findRegion("bet_line"));
        betLineImage.setBounds(betGroup.getWidth() * 0.05f, panelHeight * 0.05f, betGroup.getWidth() * 0.9f, panelHeight * 0.06f);
        // Tapping anywhere on the line jumps the roller there and picks the matching bet at once.
        betLineImage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float xx, float yy, int pointer, int button) {
                // Gdx.input.getX() is a pixel column from the screen's left; it serves as group x
                // here because betGroup sits at x 0 and the ScreenViewport maps one stage unit to
                // one pixel.
                float x = Gdx.input.getX();
                // Subtracting half the roller width centres the roller on the finger, and the
                // clamp keeps it within the slider range.
                x = x - rollerImage.getWidth()/2;
                if (x < sliderMinX) {x = sliderMinX;}
                else if (x > sliderMaxX) {x = sliderMaxX;}
                rollerImage.setX(x);
                // The bet is read from the clamped roller x, so the label always shows one of the
                // allowed values or the kept current bet.
                app.getAppController().getStats().setCurrentBet(sliderToBet(x));
                betValueLabel.setText(app.formatThousands(String.valueOf(app.getAppController().getStats().getCurrentBet())));
                app.getAppController().getStats().setCurrentBet(app.getAppController().getStats().getCurrentBet());
                return true;
            }
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) { }
            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) { }
        });
        betGroup.addActor(betLineImage);

        // Whole decades between minimum and maximum bet plus one, with 2 as the floor so the
        // divisions by labelCount - 1 below never divide by zero.
        labelCount = (int)Math.log10(app.getAppController().getStats().getBetMax() / app.getAppController().getStats().getBetMin()) + 1;
        if (labelCount < 2) {
            labelCount = 2;
        }
        rollerImage = new Image(app.getAppController().getUiAtlas().findRegion("roller_in_square"));
        // The roller is a square three times the line's height.
        rollerImage.setSize(betLineImage.getHeight() * 3f, betLineImage.getHeight() * 3f);
        // The range is inset by 0.0231023102 of the line width at each end and shifted left by
        // half the roller, so the roller's centre sits on the inset points.
        sliderMinX = (int)(betLineImage.getX() + betLineImage.getWidth()*0.0231023102f - rollerImage.getWidth()/2);
        sliderMaxX = (int)(betLineImage.getX() + betLineImage.getWidth() - betLineImage.getWidth()*0.0231023102f - rollerImage.getWidth()/2);
        // Places the roller by the current bet's decimal log above the minimum; with sliderMinX
        // 43, sliderMaxX 996, minimum 100, current 250 and two labels, 953 × (2.398 − 2) / 1 + 43
        // ≈ 422.
        rollerImage.setPosition((float) ((double)(sliderMaxX - sliderMinX)*
                (Math.log10(app.getAppController().getStats().getCurrentBet()) - Math.log10(app.getAppController().getStats().getBetMin()))/(labelCount - 1) + sliderMinX), betLineImage.getY()+betLineImage.getHeight()/2-rollerImage.getWidth()/2);
        // touchDown returns true so scene2d sends the following drag events to this listener.
        rollerImage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

            }

            @Override
            public void touchDragged(InputEvent event, float rollerMoveX, float rollerMoveY, int pointer) {
                // Uses the absolute pointer x rather than the drag delta, so the roller follows
                // the finger exactly and shares the line's clamp and mapping.
                float x = Gdx.input.getX();
                x = x - rollerImage.getWidth()/2;
                if (x < sliderMinX) {x = sliderMinX;}
                else if (x > sliderMaxX) {x = sliderMaxX;}
                rollerImage.setX(x);
                app.getAppController().getStats().setCurrentBet(sliderToBet(x));
                betValueLabel.setText(app.formatThousands(String.valueOf(app.getAppController().getStats().getCurrentBet())));
                app.getAppController().getStats().setCurrentBet(app.getAppController().getStats().getCurrentBet());
            }
        });

        // Label i shows the minimum bet times 10^i, so with minimum 100 the texts are 100, 1000,
        // 10000; they are spread evenly over the slider range, just under the line.
        scaleLabels = new Label[labelCount];
        for (int i = 0; i < labelCount; i++) {
            scaleLabels[i] = new Label(app.formatCompactNumber((long)(Math.pow(10, (i + Math.log10(app.getAppController().getStats().getBetMin()))))), app.getAppController().getWhiteStyle());
            scaleLabels[i].setTouchable(Touchable.disabled);
            scaleLabels[i].setFontScale(app.getTextStyles().fontScale * 0.12f);
            scaleLabels[i].setHeight(panelHeight * 0.05f);
            scaleLabels[i].setPosition(betLineImage.getX() + (sliderMaxX - sliderMinX) * i / (labelCount - 1), betLineImage.getY() - scaleLabels[i].getHeight());
            betGroup.addActor(scaleLabels[i]);
        }
        scaleLabels[labelCount - 1].setX(betLineImage.getX() + sliderMaxX + scaleLabels[labelCount - 1].getMinWidth()*0.5f);
        // Added after the labels so the roller is drawn over them.
        betGroup.addActor(rollerImage);

        // Goes straight on the stage, not into contentGroup, so rebuildLayout's removal of the
        // content leaves the bet row in place.
        app.stage.addActor(betGroup);
    }

    @Override
    public void render(float delta) {
        // Clears to transparent black before the stage draws.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Advances actions by the graphics delta and draws; with continuous rendering off this
        // runs only on input or when rendering is requested.
        app.stage.act(Gdx.graphics.getDeltaTime());
        app.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The true argument centres the camera, so stage coordinates stay equal to pixels with the
        // origin at bottom-left.
        app.stage.getViewport().update(width, height, true);
        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        // The header is resized first because rebuildLayout reads its height into panelHeight, and
        // resizeLayout needs the panelHeight that rebuildLayout sets.
        header.resize(width, height);

        rebuildLayout(width, height);
        resizeLayout(width);
    }

    /**
     * Throws away the whole content group and builds the panels again from the stats, so every
     * selection survives a resize; the listeners on the old images leave with the removed group.
     */
    void rebuildLayout(float width, float height) {
        contentGroup.remove();

        // Landscape sizes the panel from the base size, portrait from the long side.
        if (width > height) {
            panelHeight = (app.getAppController().getBaseSize() - header.getHeight() - app.getAppController().getBottomBar().getHeight()) * 0.9f; //leave space for header and bottom button bar
        } else {
            panelHeight = (app.getAppController().getLongSide() - header.getHeight() - app.getAppController().getBottomBar().getHeight()) * 0.9f; //leave space for header and bottom button bar
        }
        // Height left between the header and the bottom bar offset; the content is centred in it,
        // so with extraSpace 800 and panelHeight 700 the group sits 50 above the bottom bar.
        float extraSpace = height - header.getHeight() - app.getAppController().getBottomBarOffset();
        contentGroup = new Group();
        contentHeight = panelHeight * 0.8f;
        contentWidth = app.getAppController().getBaseSize() * 0.9f;
        contentGroup.setBounds((width - contentWidth)*0.5f, app.getAppController().getBottomBar().getHeight() + (extraSpace - panelHeight) * 0.5f, contentWidth, contentHeight);
        app.stage.addActor(contentGroup);

        buildPanels();
    }

    /**
     * Only the bet row follows the new width here; updateSlider then recomputes the range, labels,
     * roller and stops for the new line.
     */
    void resizeLayout(float width) {
        betGroup.setWidth(width);
        betGroup.setY(header.getY() - panelHeight*0.2f);
        dollarImage.setX(width*0.95f - dollarImage.getWidth());
        betCaptionLabel.setX(width*0.05f);
        betValueLabel.setWidth(width*0.75f - dollarImage.getWidth());
        betValueLabel.setX(width*0.2f);
        betLineImage.setWidth(width * 0.9f);
        betLineImage.setX(width * 0.05f);
        updateSlider();
    }

    @Override
    public void show() {
        // Frames are drawn only on events or requests from here on, which is why updateSlider asks
        // for a render after moving things.
        Gdx.graphics.setContinuousRendering(false);
        app.currentScreen = this;
        if (ownStage != null) {
            ownStage.dispose();
        }
        // A new stage per show, whose key handler turns Back or Escape into leaving for the
        // previous screen.
        app.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode)
            {
                // Runs the app's back handling, switches screens, and still passes the key to the
                // stage so its listeners see it.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE)
                {
                    app.onBackPressed();
                    app.setScreen(app.previousScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        ownStage = app.stage;
        Gdx.input.setInputProcessor(app.stage);
        // Catches the Android Back key so it reaches the stage instead of closing the app.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Actors are drawn in the order added: shared top image and background first, then bottom
        // bar, header, content, bet row and finally the overlay.
        app.stage.addActor(app.getAppController().getTopImage());
        app.stage.addActor(app.getAppController().getBackgroundOverlay());
        app.stage.addActor(app.getAppController().getBottomBar());
        // The tab is marked on every show, also when Back returns here from another screen.
        app.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.CREATE);
        header = new LoadingRow(app.getTexts().translate("Create game"), Align.center);
        // While a connection is running the header shows its progress instead of the server
        // picker; setupTopBar can be called later to install it.
        if (!app.connectionInProgress) {
            setupTopBar();
        } else {
            header.startProgress();
        }

        app.stage.addActor(header);

        lobbyBackground = new BackgroundPanel();


        // Same sizing as rebuildLayout, but from the app's stored screen size rather than resize
        // arguments.
        if (app.getAppController().getScreenWidth() > app.getAppController().getScreenHeight()) {
            panelHeight = (app.getAppController().getBaseSize() - header.getHeight() - app.getAppController().getBottomBar().getHeight()) * 0.9f; //leave space for header and bottom button bar
        } else {
            panelHeight = (app.getAppController().getLongSide() - header.getHeight() - app.getAppController().getBottomBar().getHeight()) * 0.9f; //leave space for header and bottom button bar
        }
        float extraSpace = app.getAppController().getScreenHeight() - header.getHeight() - app.getAppController().getBottomBarOffset();
        contentGroup = new Group();
        contentHeight = panelHeight * 0.8f;
        contentWidth = app.getAppController().getBaseSize() * 0.9f;
        contentGroup.setBounds((app.getAppController().getScreenWidth() - contentWidth)*0.5f, app.getAppController().getBottomBar().getHeight() + (extraSpace - panelHeight) * 0.5f, contentWidth, contentHeight);
        app.stage.addActor(contentGroup);

        // Must run before buildBetSlider, which uses the header position and panelHeight.
        buildPanels();

        // Without bet values from the connection, the screen asks with "gb" and fills a four-value
        // default list so the slider has stops at once; each resize recomputes them in
        // updateSlider.
        if (app.getConnection().betValues == null) {
            app.getConnection().sendCommand("gb");
            sliderStops = new JSONArray();
            app.getConnection().betValues = new JSONArray();
            app.getConnection().betValues.put(100);
            app.getConnection().betValues.put(250);
            app.getConnection().betValues.put(500);
            app.getConnection().betValues.put(1000);
            for (int i = 0; i < 4; i++) {
                try {
                    // Places the default values with this fixed formula: 100 lands on sliderMinX
                    // and 1000 a quarter of the way along the range.
                    sliderStops.put((double) (sliderMaxX - sliderMinX) * (Math.log10(app.getConnection().betValues.optDouble(i)) - 2d) / 4d + sliderMinX);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With known bet values, the first and last entries become the stats' minimum and
            // maximum bet.
            app.getAppController().getStats().setBetMin(app.getConnection().betValues.optLong(0));
            app.getAppController().getStats().setBetMax(app.getConnection().betValues.optLong(app.getConnection().betValues.length() - 1));
        }
        buildBetSlider();
        // Added last so the overlay is drawn above everything on this screen.
        app.stage.addActor(app.overlay);
    }

    /**
     * Stacks the panels in contentGroup from the bottom: create row 0–0.12, game modes 0.12–0.6,
     * deck and speed 0.6–0.8, players 0.8–1.0 of its height. The order matters: the deck panel's
     * width and rowWidth come from the player images, and the create row reads minOptionX and
     * maxOptionRight set while the mode buttons are built.
     */
    void buildPanels() {
        contentGroup.addActor(buildGameModesPanel(contentGroup.getWidth(), contentGroup.getHeight() * 0.48f,
                0, contentGroup.getHeight() * 0.12f));
        contentGroup.addActor(buildPlayersPanel(contentGroup.getWidth(), contentGroup.getHeight() * 0.2f,
                0, contentGroup.getHeight() * 0.8f));
        contentGroup.addActor(buildDeckPanel(player2Image.getWidth()+player3Image.getWidth()+player4Image.getWidth()+player5Image.getWidth()+player6Image.getWidth(), contentGroup.getHeight() * 0.2f,
                0, contentGroup.getHeight() * 0.6f));
        contentGroup.addActor(buildCreateRow(contentGroup.getWidth()*0.925f, contentGroup.getHeight() * 0.12f,
                contentGroup.getWidth()*0.0375f, 0));
    }

    /**
     * Lays out four option columns of widths 0.2625, 0.2375, 0.2375 and 0.2625 of the panel, which
     * add up to the full width, with a caption across the top fifth.
     */
    private Group buildGameModesPanel(float width, float height, float x, float y) {
        Group modesPanel = new Group();
        modesPanel.setBounds(x, y, width, height);

        modesPanel.addActor(new ScaledLabel(app.getTexts().translate("Game modes"), app.getAppController().getWhiteAltStyle(), labelScale,
                Touchable.disabled, width, height*0.2f, Align.center, 0, height*(1-0.2f)));

        // Reset before the four buttons are built so buildOptionButton can track the extremes
        // afresh on every rebuild.
        minOptionX = width;
        maxOptionRight = 0;

        //VARIANT OPTION
        Drawable variantPodkidnoiNoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_variant_podkidnoi"));
        Drawable variantPodkidnoiPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_variant_podkidnoi_press"));
        Drawable variantPerevodnoiNoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_variant_perevodnoi"));
        Drawable variantPerevodnoiPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_variant_perevodnoi_press"));

        //TYPE OPTION
        Drawable typeNeighborsNoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_podkidivaiyt_krainie"));
        typeNeighborsDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_podkidivaiyt_krainie_press"));
        typeAllDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_podkidivaiyt_vse"));
        Drawable typeAllPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_podkidivaiyt_vse_press"));

        //MODE OPTION
        Drawable modeSharpersNoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_regim_s_shulerami"));
        Drawable modeSharpersPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_regim_s_shulerami_press"));
        Drawable modeHonestNoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_regim_chestnaia_igra"));
        Drawable modeHonestPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_regim_chestnaia_igra_press"));

        //DRAW OPTION
        Drawable drawOnPressDrawable, drawOnNoPressDrawable, drawOffPressDrawable, drawOffNoPressDrawable;
        drawOnPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_nichya_on_press"));
        drawOnNoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_nichya_on"));
        drawOffPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_nichya_off_press"));
        drawOffNoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_nichya_off"));

        // The first choice is selected when alternateVariant is false, matching what the listeners
        // write for each choice.
        Group variantGroup = buildOptionButton(width*0.2625f, height*0.8f,
                variantPodkidnoiNoPressDrawable, variantPodkidnoiPressDrawable, variantPerevodnoiNoPressDrawable, variantPerevodnoiPressDrawable,
                GAME_OPTION.VARIANT_OPTION, !app.getAppController().getStats().getAlternateVariant(), app.getTexts().translate("Variant"), app.getTexts().translate("Passing"), app.getTexts().translate("Transfer"), width*0.025f, width*0.025f);
        variantGroup.setPosition(0, 0);
        modesPanel.addActor(variantGroup);

        // gameType true shows Neighbors selected; false shows All.
        Group typeGroup = buildOptionButton(width*0.2375f, height*0.8f,
                typeNeighborsNoPressDrawable, typeNeighborsDrawable, typeAllDrawable, typeAllPressDrawable,
                GAME_OPTION.TYPE_OPTION, app.getAppController().getStats().getGameType(), app.getTexts().translate("Type"), app.getTexts().translate("Neighbors"), app.getTexts().translate("All"), 0, 0);
        typeGroup.setPosition(width*0.2625f, 0);
        modesPanel.addActor(typeGroup);

        // The first choice is selected when playMode is false, and tapping it sets playMode false.
        Group modeGroup = buildOptionButton(width*0.2375f, height*0.8f,
                modeSharpersNoPressDrawable, modeSharpersPressDrawable, modeHonestNoPressDrawable, modeHonestPressDrawable,
                GAME_OPTION.MODE_OPTION, !app.getAppController().getStats().getPlayMode(), app.getTexts().translate("Mode"), app.getTexts().translate("WithSharpers"), app.getTexts().translate("Honest"), 0, 0);
        modeGroup.setPosition(width*0.5f, 0);
        modesPanel.addActor(modeGroup);

        // Off is the first choice here, so it is selected when drawGame is false.
        Group drawGroup = buildOptionButton(width*0.2625f, height*0.8f,
                drawOffNoPressDrawable, drawOffPressDrawable, drawOnNoPressDrawable, drawOnPressDrawable,
                GAME_OPTION.DRAW_OPTION, !app.getAppController().getStats().getDrawGame(), app.getTexts().translate("Draw"), app.getTexts().translate("Draw off"), app.getTexts().translate("Draw on"),
                        0, width*0.025f);
        drawGroup.setPosition(width*0.7375f, 0);
        modesPanel.addActor(drawGroup);

        return modesPanel;
    }

    /**
     * Builds the row of five player-count images, highlights the stored count and sets rowWidth
     * and rowHeight, which buildDeckPanel and the speed row reuse.
     */
    private Group buildPlayersPanel(float width, float height, float x, float y) {
        Group playersPanel = new Group();
        playersPanel.setBounds(x, y, width, height);

        playersPanel.addActor(new ScaledLabel(app.getTexts().translate("Players"), app.getAppController().getWhiteAltStyle(), labelScale,
                Touchable.disabled, playersPanel.getWidth(), labelScale*playersPanel.getHeight(), Align.center, 0, (1 - labelScale)*playersPanel.getHeight()));

        Drawable players2PressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_2_press"));
        Drawable players2NoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_2_"));
        Drawable players3PressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_3_press"));
        Drawable players3NoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_3_"));
        Drawable players4PressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_4_press"));
        Drawable players4NoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_4_"));
        Drawable players5PressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_5_press"));
        Drawable players5NoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_5_"));
        Drawable players6PressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_6_press"));
        Drawable players6NoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_players_6_"));

        player2Image = new Image(players2NoPressDrawable);
        player3Image = new Image(players3NoPressDrawable);
        player4Image = new Image(players4NoPressDrawable);
        player5Image = new Image(players5NoPressDrawable);
        player6Image = new Image(players6NoPressDrawable);

        // Any stored count other than 3 to 6 highlights the 2-player image.
        switch (app.getAppController().getStats().getPlayerCount()) {
            case 5:
                player5Image.setDrawable(players5PressDrawable);
                break;
            case 6:
                player6Image.setDrawable(players6PressDrawable);
                break;
            case 3:
                player3Image.setDrawable(players3PressDrawable);
                break;
            case 4:
                player4Image.setDrawable(players4PressDrawable);
                break;
            default:
                player2Image.setDrawable(players2PressDrawable);
                break;
        }

        // The row takes the panel height below the caption, and the width follows at 5.614035
        // times that.
        rowHeight = (1 - labelScale)*playersPanel.getHeight();
        rowWidth = rowHeight*5.614035f;

        // When that is wider than the content, the width becomes 1.075 times the content width and
        // the height is derived back; 5.614035 × 0.178125 ≈ 1, so both branches keep the same
        // ratio.
        if (rowWidth > contentGroup.getWidth()) {
            rowWidth = contentGroup.getWidth() + contentGroup.getWidth() * 0.075f;
            rowHeight = rowWidth * 0.178125f;
        }

        // Both sides grow by a tenth; for a panel 100 tall in a 400-wide content this gives 430 ×
        // 1.1 = 473 by 76.6 × 1.1 ≈ 84.3.
        rowWidth = rowWidth*1.1f;
        rowHeight = rowHeight*1.1f;

        // The five fractions add up to 1, so the images together span exactly rowWidth.
        player2Image.setSize(rowWidth*0.225f, rowHeight);
        player3Image.setSize(rowWidth*0.184375f, rowHeight);
        player4Image.setSize(rowWidth*0.181250f, rowHeight);
        player5Image.setSize(rowWidth*0.184375f, rowHeight);
        player6Image.setSize(rowWidth*0.225f, rowHeight);

        // Centred in the panel and set slightly below its bottom edge; each image starts where the
        // previous one ends.
        player2Image.setPosition(playersPanel.getWidth()/2 - rowWidth/2, rowHeight*-0.149122807f);
        player3Image.setPosition(player2Image.getX() + player2Image.getWidth(), rowHeight*-0.149122807f);
        player4Image.setPosition(player3Image.getX() + player3Image.getWidth(), rowHeight*-0.149122807f);
        player5Image.setPosition(player4Image.getX() + player4Image.getWidth(), rowHeight*-0.149122807f);
        player6Image.setPosition(player5Image.getX() + player5Image.getWidth(), rowHeight*-0.149122807f);

        playersPanel.addActor(player2Image);
        playersPanel.addActor(player3Image);
        playersPanel.addActor(player4Image);
        playersPanel.addActor(player5Image);
        playersPanel.addActor(player6Image);

        // Picks 2 players and, if All is the stored type, switches the type column to Neighbors
        // both on screen and in the stats, since All is refused with fewer than 4 players.
        player2Image.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                player2Image.setDrawable(players2PressDrawable);
                player3Image.setDrawable(players3NoPressDrawable);
                player4Image.setDrawable(players4NoPressDrawable);
                player5Image.setDrawable(players5NoPressDrawable);
                player6Image.setDrawable(players6NoPressDrawable);
                app.getAppController().getStats().setPlayerCount(2);
                if (!app.getAppController().getStats().getGameType()) {
                    typeImage.setDrawable(typeNeighborsDrawable);
                    typeBackgroundImage.setDrawable(typeAllDrawable);
                    typeLabel.getStyle().fontColor = Color.RED;
                    typeSecondLabel.getStyle().fontColor = Color.WHITE;
                    app.getAppController().getStats().setGameType(true);
                }
                return true;
            }
        });
        // Same as the 2-player listener, with 3 players.
        player3Image.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                player2Image.setDrawable(players2NoPressDrawable);
                player3Image.setDrawable(players3PressDrawable);
                player4Image.setDrawable(players4NoPressDrawable);
                player5Image.setDrawable(players5NoPressDrawable);
                player6Image.setDrawable(players6NoPressDrawable);
                app.getAppController().getStats().setPlayerCount(3);
                if (!app.getAppController().getStats().getGameType()) {
                    typeImage.setDrawable(typeNeighborsDrawable);
                    typeBackgroundImage.setDrawable(typeAllDrawable);
                    typeLabel.getStyle().fontColor = Color.RED;
                    typeSecondLabel.getStyle().fontColor = Color.WHITE;
                    app.getAppController().getStats().setGameType(true);
                }
                return true;
            }
        });
        // Four players never clash with type or deck, so only the highlight and count change.
        player4Image.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                player2Image.setDrawable(players2NoPressDrawable);
                player3Image.setDrawable(players3NoPressDrawable);
                player4Image.setDrawable(players4PressDrawable);
                player5Image.setDrawable(players5NoPressDrawable);
                player6Image.setDrawable(players6NoPressDrawable);
                app.getAppController().getStats().setPlayerCount(4);
                return true;
            }
        });
        // Five players need a deck above 24; otherwise the tap is refused and both the 24-card
        // image and the 5-player image shake.
        player5Image.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                if (app.getAppController().getStats().getDeckSize() > 24) {
                    player2Image.setDrawable(players2NoPressDrawable);
                    player3Image.setDrawable(players3NoPressDrawable);
                    player4Image.setDrawable(players4NoPressDrawable);
                    player5Image.setDrawable(players5PressDrawable);
                    player6Image.setDrawable(players6NoPressDrawable);
                    app.getAppController().getStats().setPlayerCount(5);
                } else {
                    // The shake moves up 10%, down 10%, up 5%, down 5% of the height and back,
                    // each step taking 0.02 s; the targets use the position at tap time, and
                    // clearActions stops a shake still running.
                    deck24Image.clearActions();
                    deck24Image.addAction(Actions.sequence(
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() + deck24Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() - deck24Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() + deck24Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() - deck24Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY(), 0.02f),
                            new Action() {
                                // Snapping to the 36-card image's y makes the shake settle on the
                                // row's line even if it started mid-shake from an offset position.
                                @Override
                                public boolean act(float delta) {
                                    deck24Image.setY(deck36Image.getY());
                                    return true;
                                }
                            }));
                    player5Image.clearActions();
                    player5Image.addAction(Actions.sequence(
                            Actions.moveTo(player5Image.getX(), player5Image.getY() + player5Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(player5Image.getX(), player5Image.getY() - player5Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(player5Image.getX(), player5Image.getY() + player5Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(player5Image.getX(), player5Image.getY() - player5Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(player5Image.getX(), player5Image.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    // player4Image is the reference y because it is never shaken.
                                    player5Image.setY(player4Image.getY());
                                    return true;
                                }
                            }));
                }
                return true;
            }
        });
        // Same rule as five players: six are accepted only with a deck above 24, else the 24-card
        // and 6-player images shake.
        player6Image.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                if (app.getAppController().getStats().getDeckSize() > 24) {
                    player2Image.setDrawable(players2NoPressDrawable);
                    player3Image.setDrawable(players3NoPressDrawable);
                    player4Image.setDrawable(players4NoPressDrawable);
                    player5Image.setDrawable(players5NoPressDrawable);
                    player6Image.setDrawable(players6PressDrawable);
                    app.getAppController().getStats().setPlayerCount(6);
                } else {
                    deck24Image.clearActions();
                    deck24Image.addAction(Actions.sequence(
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() + deck24Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() - deck24Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() + deck24Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() - deck24Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    deck24Image.setY(deck36Image.getY());
                                    return true;
                                }
                            }));
                    player6Image.clearActions();
                    player6Image.addAction(Actions.sequence(
                            Actions.moveTo(player6Image.getX(), player6Image.getY() + player6Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(player6Image.getX(), player6Image.getY() - player6Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(player6Image.getX(), player6Image.getY() + player6Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(player6Image.getX(), player6Image.getY() - player6Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(player6Image.getX(), player6Image.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    player6Image.setY(player4Image.getY());
                                    return true;
                                }
                            }));
                }
                return true;
            }
        });

        return playersPanel;
    }

    /**
     * Builds the deck choices on the left 0.6 and the speed choices on the right 0.4 of a panel as
     * wide as the player row.
     */
    private Group buildDeckPanel(float width, float height, float x, float y) {
        Group deckPanel = new Group();
        deckPanel.setBounds(x, y, width, height);
        Group deckSubGroup = new Group();
        deckSubGroup.setBounds(0, 0, width * 0.6f, height);
        Group speedSubGroup = new Group();
        speedSubGroup.setBounds(width * 0.6f, 0, width * 0.4f, height);

        ScaledLabel deckLabel = new ScaledLabel(app.getTexts().translate("Deck"), app.getAppController().getWhiteAltStyle(), labelScale,
                Touchable.disabled, deckSubGroup.getWidth(), labelScale*deckSubGroup.getHeight(), Align.center, 0, (1 - labelScale)*deckSubGroup.getHeight());
        deckSubGroup.addActor(deckLabel);

        Drawable deck24PressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_cards_24_press"));
        Drawable deck36PressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_cards_36_press"));
        Drawable deck52PressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_cards_52_press"));

        Drawable deck24NoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_cards_24_"));
        Drawable deck36NoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_cards_36_"));
        Drawable deck52NoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_cards_52_"));

        deck24Image = new Image(deck24NoPressDrawable);
        deck36Image = new Image(deck36NoPressDrawable);
        Image deck52Image = new Image(deck52NoPressDrawable);

        // Any stored size other than 36 or 52 highlights the 24-card image.
        switch (app.getAppController().getStats().getDeckSize()) {
            case 52:
                deck52Image.setDrawable(deck52PressDrawable);
                break;
            case 36:
                deck36Image.setDrawable(deck36PressDrawable);
                break;
            default:
                deck24Image.setDrawable(deck24PressDrawable);
                break;
        }

        // The three fractions add up to 0.6, filling the deck sub-group when the panel is exactly
        // rowWidth wide.
        deck24Image.setSize(rowWidth*0.220408163f, rowHeight*0.98f);
        deck36Image.setSize(rowWidth*0.180612245f, rowHeight*0.98f);
        deck52Image.setSize(rowWidth*0.198979592f, rowHeight*0.98f);

        // Starts at the 2-player image's x; both panels sit at x 0 in contentGroup, so the deck
        // row lines up under the player row.
        deck24Image.setPosition(player2Image.getX(), rowHeight*-0.116071425f);
        deck36Image.setPosition(deck24Image.getX() + deck24Image.getWidth(), rowHeight*-0.116071425f);
        deck52Image.setPosition(deck36Image.getX() + deck36Image.getWidth(), rowHeight*-0.116071425f);

        // The 24-card deck is accepted only with fewer than 5 players; otherwise this image and
        // the 5- or 6-player image shake.
        deck24Image.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                if (app.getAppController().getStats().getPlayerCount() < 5) {
                    deck24Image.setDrawable(deck24PressDrawable);
                    deck36Image.setDrawable(deck36NoPressDrawable);
                    deck52Image.setDrawable(deck52NoPressDrawable);
                    app.getAppController().getStats().setDeckSize(24);
                } else {
                    deck24Image.clearActions();
                    deck24Image.addAction(Actions.sequence(
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() + deck24Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() - deck24Image.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() + deck24Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY() - deck24Image.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(deck24Image.getX(), deck24Image.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    deck24Image.setY(deck36Image.getY());
                                    return true;
                                }
                            }));
                    // A stored count of 5 shakes the 5-player image; anything else reaching here
                    // shakes the 6-player image.
                    Image playerImage = app.getAppController().getStats().getPlayerCount() == 5 ? player5Image : player6Image;
                    playerImage.clearActions();
                    playerImage.addAction(Actions.sequence(
                            Actions.moveTo(playerImage.getX(), playerImage.getY() + playerImage.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(playerImage.getX(), playerImage.getY() - playerImage.getHeight()*0.1f, 0.02f),
                            Actions.moveTo(playerImage.getX(), playerImage.getY() + playerImage.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(playerImage.getX(), playerImage.getY() - playerImage.getHeight()*0.05f, 0.02f),
                            Actions.moveTo(playerImage.getX(), playerImage.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    playerImage.setY(player4Image.getY());
                                    return true;
                                }
                            }));
                }
                return true;
            }
        });
        // 36 and 52 cards fit every player count, so these taps are always accepted.
        deck36Image.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                deck24Image.setDrawable(deck24NoPressDrawable);
                deck36Image.setDrawable(deck36PressDrawable);
                deck52Image.setDrawable(deck52NoPressDrawable);
                app.getAppController().getStats().setDeckSize(36);
                return true;
            }
        });
        deck52Image.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                deck24Image.setDrawable(deck24NoPressDrawable);
                deck36Image.setDrawable(deck36NoPressDrawable);
                deck52Image.setDrawable(deck52PressDrawable);
                app.getAppController().getStats().setDeckSize(52);
                return true;
            }
        });
        deckSubGroup.addActor(deck24Image);
        deckSubGroup.addActor(deck36Image);
        deckSubGroup.addActor(deck52Image);
        // The caption is stretched to span the three deck images and starts at the first.
        deckLabel.setWidth(deck24Image.getWidth() + deck36Image.getWidth() + deck52Image.getWidth());
        deckLabel.setX(deck24Image.getX());

        ScaledLabel speedLabel = new ScaledLabel(app.getTexts().translate("Speed"), app.getAppController().getWhiteAltStyle(), labelScale,
                Touchable.disabled, speedSubGroup.getWidth(), labelScale*speedSubGroup.getHeight(), Align.center, 0, (1 - labelScale)*speedSubGroup.getHeight());
        speedSubGroup.addActor(speedLabel);

        //SPEED OPTION
        Drawable speedFastPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_speed_fast_press"));
        Drawable speedNormalPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_speed_normal_press"));
        Drawable speedFastNoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_speed_fast"));
        Drawable speedNormalNoPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("create_game_speed_normal"));

        fastSpeedImage = new Image(speedFastNoPressDrawable);
        normalSpeedImage = new Image(speedNormalNoPressDrawable);

        if (app.getAppController().getStats().getFastMode()) {
            fastSpeedImage.setDrawable(speedFastPressDrawable);
        } else {
            normalSpeedImage.setDrawable(speedNormalPressDrawable);
        }

        // The two speed fractions add up to 0.4 of rowWidth.
        normalSpeedImage.setSize(rowWidth*0.174193548f, rowHeight*0.98f);
        fastSpeedImage.setSize(rowWidth*0.225806460f, rowHeight*0.98f);
        // player6Image's right edge is in content coordinates; subtracting the sub-group's x
        // converts it, so the fast image ends flush with the player row and the normal image sits
        // just left of it.
        fastSpeedImage.setPosition(player6Image.getRight() - speedSubGroup.getX() - fastSpeedImage.getWidth(), rowHeight*-0.116071425f);
        normalSpeedImage.setPosition(fastSpeedImage.getX() - normalSpeedImage.getWidth(), rowHeight*-0.116071425f);

        normalSpeedImage.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                fastSpeedImage.setDrawable(speedFastNoPressDrawable);
                normalSpeedImage.setDrawable(speedNormalPressDrawable);
                app.getAppController().getStats().setFastMode(false);
                return true;
            }
        });
        fastSpeedImage.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                normalSpeedImage.setDrawable(speedNormalNoPressDrawable);
                fastSpeedImage.setDrawable(speedFastPressDrawable);
                app.getAppController().getStats().setFastMode(true);
                return true;
            }
        });
        speedSubGroup.addActor(normalSpeedImage);
        speedSubGroup.addActor(fastSpeedImage);
        speedLabel.setWidth(normalSpeedImage.getWidth() + fastSpeedImage.getWidth());
        speedLabel.setX(normalSpeedImage.getX());


        // The speed group is added first, so the deck group is drawn over it where they overlap.
        deckPanel.addActor(speedSubGroup);
        deckPanel.addActor(deckSubGroup);

        return deckPanel;
    }

    /**
     * Builds the private-game checkbox with its label and the Create button, which either opens a
     * credits dialog or starts the table.
     */
    private Group buildCreateRow(float width, float height, float x, float y) {
        Group createRow = new Group();
        createRow.setBounds(x, y, width, height);

        TextureAtlas.AtlasRegion button_check = app.getAppController().getUiAtlas().findRegion("button_check");
        checkedDrawable = new TextureRegionDrawable(button_check);
        TextureAtlas.AtlasRegion button_checkbox = app.getAppController().getUiAtlas().findRegion("button_checkbox");
        checkboxDrawable = new TextureRegionDrawable(button_checkbox);

        Image checkImage;

        // The box starts ticked or empty from the stored private flag.
        if (app.getAppController().getStats().getPrivateTable()) {
            checkImage = new Image(checkedDrawable);
        } else {
            checkImage = new Image(checkboxDrawable);
        }
        // resetPrivate finds the box by this name on the stage.
        checkImage.setName("isPrivateCheckBox");
        checkImage.setSize(createRow.getHeight() * 0.8f, createRow.getHeight() * 0.8f);
        checkImage.setPosition(minOptionX, createRow.getHeight() * 0.1f);
        createRow.addActor(checkImage);
        // The label takes 45% of the row minus the box and a gap of 0.2 box widths, starting right
        // after that gap.
        privateLabel = new ScaledLabel(app.getTexts().translate("Private game"), app.getAppController().getWhiteAltStyle(), labelScale,
                Touchable.enabled, createRow.getWidth() * 0.45f - (checkImage.getWidth() * 1.2f), height , Align.left, checkImage.getX()+(checkImage.getWidth()*1.2f), 0);
        // A caption too wide for its box shrinks by the ratio of widths; with width 200 and
        // minimum width 250 the scale drops by 0.8.
        if (privateLabel.getMinWidth() > privateLabel.getWidth()) {
            privateLabel.setFontScale(privateLabel.getFontScaleX() * (privateLabel.getWidth() / privateLabel.getMinWidth()));
            // If shrinking left the text under 14 units tall, it is scaled back up to 14 and
            // truncated with an ellipsis instead.
            if (privateLabel.getMinHeight() < 14) {
                privateLabel.setFontScale(privateLabel.getFontScaleX() * (14/privateLabel.getMinHeight()));
                privateLabel.setEllipsis(true);
            }
        }
        privateLabel.setWrap(true);
        // A private table shows the stored password in the label and copies it into the password
        // field.
        if (app.getAppController().getStats().getPrivateTable()) {
            privateLabel.setText(app.getTexts().translate("Password") + ": " + app.getAppController().getStats().getPassword());
            password = app.getAppController().getStats().getPassword();
        }
        createRow.addActor(privateLabel);
        // One listener serves the box and the label, so either toggles the private flag.
        InputListener inputListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                // Turning private on ticks the box and shows lobbyBackground; turning it off goes
                // through resetPrivate, which also clears and saves the password.
                app.getAppController().getStats().setPrivateTable(!app.getAppController().getStats().getPrivateTable());
                if (app.getAppController().getStats().getPrivateTable()) {
                    checkImage.setDrawable(checkedDrawable);
                    app.stage.addActor(lobbyBackground);
                } else {
                    resetPrivate();
                }
                return true;
            }
        };
        checkImage.addListener(inputListener);
        privateLabel.addListener(inputListener);

        Label.LabelStyle optionButtonLabelStyle = new Label.LabelStyle(app.getTextStyles().arialFont, Color.WHITE);
        Label createLabel = new Label(app.getTexts().translate("Create"), optionButtonLabelStyle);
        createLabel.setFontScale(labelScale * app.getTextStyles().fontScale);
        // The button is 3.019607843 row heights wide; its right edge sits at two-thirds of the
        // content width plus maxOptionRight, and it drops slightly below the row.
        InfoPanel createButton = new InfoPanel(createRow.getHeight()*3.019607843f, createRow.getHeight(), contentGroup.getWidth()*2/3 + maxOptionRight - createRow.getHeight()*3.019607843f, createRow.getHeight()*-0.0882353f,
                RSTCompositeButton.BUTTON_TYPE.CREATE, app.getAppController().getUiAtlas(), createLabel);
        // Capture listener only for the pressed look: red text while held, white again on release.
        createButton.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchDown(event, x, y, pointer, button);
                    createLabel.getStyle().fontColor = Color.RED;
                    createButton.press();
                return true;
            }
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                createLabel.getStyle().fontColor = Color.WHITE;
                createButton.release();
            }
        });
        createButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // A bet above the player's points never creates a table; one of two dialogs opens
                // instead.
                if (app.getAppController().getStats().getCurrentBet() > app.getConnection().points) {
                  // When both bet and points are under the free-credit amount, the dialog offers
                  // free credits, built from four translated pieces around the amount and the
                  // interval.
                  if (app.getAppController().getStats().getCurrentBet() < app.getConnection().freeCredits && app.getConnection().points < app.getConnection().freeCredits) {
                      // The interval is in seconds, so 86400 gives 24 hours.
                      int hours = (int) (app.getConnection().freeCreditsInterval / 60 / 60);
                      String string = "";
                      string += app.getTexts().translate("Not enough credits. You can take1") +
                              app.getConnection().freeCredits +
                              app.getTexts().translate("Not enough credits. You can take2") +
                              hours +
                              app.getTexts().translate("Not enough credits. You can take3") +
                              app.getConnection().freeCredits +
                              app.getTexts().translate("Not enough credits. You can take4");
                      app.getMenuHandler().openDialog(new ConfirmCallback() {
                          @Override
                          public void onConfirm() {
                              // The screen change is posted to the render thread instead of
                              // running inside the dialog callback.
                              Gdx.app.postRunnable(new Runnable() {
                                  @Override
                                  public void run() {
                                      app.setScreen(app.pointsShopScreen);
                                  }
                              });
                          }

                          @Override
                          public void onCancel() {

                          }
                      }, string, app.getTexts().translate("Yes"), app.getTexts().translate("No"), true);
                  } else {
                      app.getMenuHandler().openDialog(new ConfirmCallback() {
                          @Override
                          public void onConfirm() {
                              Gdx.app.postRunnable(new Runnable() {
                                  @Override
                                  public void run() {
                                      // Only this branch calls prepare on the shop screen before
                                      // showing it.
                                      app.pointsShopScreen.prepare();
                                      app.setScreen(app.pointsShopScreen);
                                  }
                              });
                          }

                          @Override
                          public void onCancel() {

                          }
                      }, app.getTexts().translate("Not enough credits. Go to shop?"), app.getTexts().translate("Yes"), app.getTexts().translate("No"), true);
                  }
                } else {
                    // The table screen is created fresh and shown before the create request goes
                    // out.
                    try {
                            app.tableScreen = null;
                            app.tableScreen = new TableScreen();
                            app.setScreen(app.tableScreen);
                            if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                            // Settings go under the keys the server reads; "ch" carries the
                            // inverse of playMode.
                            JSONObject j = new JSONObject();
                            j.put("bet", app.getAppController().getStats().getCurrentBet());
                            j.put("players", app.getAppController().getStats().getPlayerCount());
                            j.put("deck", app.getAppController().getStats().getDeckSize());
                            j.put("sw", app.getAppController().getStats().getAlternateVariant());
                            j.put("nb", app.getAppController().getStats().getGameType());
                            j.put("ch", !app.getAppController().getStats().getPlayMode());
                            j.put("fast", app.getAppController().getStats().getFastMode());
                            // A password is sent only for a private table, and "dr" only when
                            // drawGame is on.
                            if (app.getAppController().getStats().getPrivateTable()) {
                                j.put("password", app.getAppController().getStats().getPassword());
                            }
                            if (app.getAppController().getStats().getDrawGame()) {
                                j.put("dr", app.getAppController().getStats().getDrawGame());
                            }

                        app.getConnection().sendMessage("create", j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        createRow.addActor(createButton);

        return createRow;
    }

    /**
     * Maps a roller x to an allowed bet. An x in (stops[i], stops[i+1]] gives betValues[i], and
     * exactly sliderMaxX gives the last value. With stops 0, 100, 200, 300 for 100, 250, 500, 1000
     * and sliderMaxX 300, x = 150 gives 250 and x = 300 gives 1000. Exactly sliderMinX (the first
     * stop) gives the first value. With fewer than two stops, the current bet is kept.
     */
    private long sliderToBet(float sliderXPos) {
        // Starting from the stored bet means a position that matches no rule keeps the bet
        // unchanged.
        long bet = app.getAppController().getStats().getCurrentBet();
        // The clamp assigns sliderMinX itself, where the roller shows the first value.
        if (sliderXPos == sliderMinX && sliderStops.length() > 1) bet = app.getConnection().betValues.optLong(0);
        // The intervals are half-open and follow each other, so at most one matches; an x left of
        // the first stop that is not sliderMinX matches none.
        for (int i = 0; i < sliderStops.length() - 1; i++) {
            if (sliderXPos > sliderStops.optDouble(i) && sliderXPos <= sliderStops.optDouble(i + 1)) {
                bet = app.getConnection().betValues.optLong(i);
            }
        }
        // Checked last so the exact right end always gives the largest value, whatever the loop
        // chose.
        if (sliderXPos == sliderMaxX) bet = app.getConnection().betValues.optLong(app.getConnection().betValues.length() - 1);
        return bet;
    }

    /**
     * Builds one option column: the first choice's image on top, the second below, each with a
     * centred label; the pressed drawable marks the selected one. Tapping the top image selects
     * the first choice here; tapping the bottom one is handled by OptionClickListener. Type-column
     * parts are stored for the player listeners.
     */
    private Group buildOptionButton(float width, float height, Drawable type1NoPressDrawable, Drawable type1PressDrawable, Drawable type2NoPressDrawable, Drawable type2PressDrawable, final GAME_OPTION option, boolean type1Selected,
            String caption, String type1Label, String type2Label, float leftLabelPadding, float rightLabelPadding) {

        Group button = new Group();
        button.setSize(width, height);

        // Tablets get a smaller text scale than phones.
        float textScale = 0;
        if (app.getMenuHandler().isTablet()) {
            textScale = 0.08f;
        } else {
            textScale = 0.1f;
        }

        float textHeight = app.getAppController().getLongSide() * 0.015f;
        // Text under 10 units is raised to 10; with a long side of 600, 9 becomes 10 and the scale
        // becomes 10 / 90 ≈ 0.111.
        if ((int)(app.getAppController().getLongSide() * 0.015f) < 10) {
            textHeight = 10f;
            textScale = textHeight / (app.getAppController().getLongSide() * 0.15f);
        }


        final Image mainImage, backgroundImage;
        final ScaledLabel mainLabel, secondLabel;
        Label.LabelStyle mainStyle, secondStyle;
        // Each choice gets its own copy of a style, so recolouring one label on selection leaves
        // the shared styles alone.
        if (type1Selected) {
            mainImage = new Image(type1PressDrawable);
            backgroundImage = new Image(type2NoPressDrawable);
            mainStyle = new Label.LabelStyle(app.getAppController().getRedStyle());
            secondStyle = new Label.LabelStyle(app.getAppController().getWhiteStyle());
        } else {
            mainImage = new Image(type1NoPressDrawable);
            backgroundImage = new Image(type2PressDrawable);
            mainStyle = new Label.LabelStyle(app.getAppController().getWhiteStyle());
            secondStyle = new Label.LabelStyle(app.getAppController().getRedStyle());
        }

        // fit the main image into half of the height, or into the full width if it is too wide
        float mainImageHeight = height * 0.5f;
        float mainImageWidth = mainImage.getWidth() * mainImageHeight / mainImage.getHeight();
        if (mainImageWidth > width) {
            mainImageHeight = mainImage.getHeight() * width / mainImage.getWidth();
            mainImageWidth = width;
        }

        mainImage.setSize(mainImageWidth, mainImageHeight);
        // The bottom image is 0.9726027397 of the top one's height; the pair is centred vertically
        // with the top image resting on the bottom one.
        backgroundImage.setSize(mainImageWidth, mainImageHeight * 0.9726027397f);
        backgroundImage.setPosition(button.getWidth()/2 - backgroundImage.getWidth()/2, (height - (backgroundImage.getHeight() + mainImage.getHeight())) * 0.5f);
        mainImage.setPosition(button.getWidth()/2 - mainImage.getWidth()/2, backgroundImage.getTop());
        button.addActor(mainImage);
        button.addActor(backgroundImage);

        // Both labels start at the top image's x plus the left padding, and the right padding
        // narrows their width.
        mainLabel = new ScaledLabel(type1Label, mainStyle, textScale, Touchable.disabled, mainImage.getWidth() - rightLabelPadding, textHeight, Align.center, 0, mainImage.getY() + mainImage.getHeight()* 10/146);
        secondLabel = new ScaledLabel(type2Label, secondStyle, textScale, Touchable.disabled, backgroundImage.getWidth() - rightLabelPadding, textHeight, Align.center, 0, backgroundImage.getY() + backgroundImage.getHeight()*28/142);
        mainLabel.setX(mainImage.getX() + leftLabelPadding);
        secondLabel.setX(mainImage.getX() + leftLabelPadding);
        button.addActor(mainLabel);
        button.addActor(secondLabel);

        mainImage.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                // Acts only when the first choice is not yet selected, so repeated taps change
                // nothing.
                if (mainImage.getDrawable().equals(type1NoPressDrawable)) {
                    mainImage.setDrawable(type1PressDrawable);
                    backgroundImage.setDrawable(type2NoPressDrawable);
                    mainStyle.fontColor = Color.RED;
                    secondStyle.fontColor = Color.WHITE;
                    switch (option) {
                        case TYPE_OPTION:
                            app.getAppController().getStats().setGameType(true);
                            break;
                        case VARIANT_OPTION:
                            app.getAppController().getStats().setAlternateVariant(false);
                            break;
                        case MODE_OPTION:
                            app.getAppController().getStats().setPlayMode(false);
                            break;
                        case DRAW_OPTION:
                            app.getAppController().getStats().setDrawGame(false);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        });
        // OptionClickListener gets the bottom image as the clicked one, with the second choice's
        // unpressed look as clickedOn and its pressed look as clickedOff, plus the top image's
        // unpressed look and both label styles.
        backgroundImage.addCaptureListener(new OptionClickListener(this, backgroundImage, type2NoPressDrawable, option, mainImage,
                secondLabel, mainLabel, type2PressDrawable, type1NoPressDrawable, secondStyle, mainStyle));
        // Coordinates here are local to this button, so every column contributes the same kind of
        // offset.
        if (mainImage.getX() < minOptionX) minOptionX = mainImage.getX();
        if (mainImage.getRight() > maxOptionRight) maxOptionRight = mainImage.getRight();
        if (option.equals(GAME_OPTION.TYPE_OPTION)) {
            typeImage = mainImage;
            typeBackgroundImage = backgroundImage;
            typeLabel = mainLabel;
            typeSecondLabel = secondLabel;
        }
        return button;
    }

    /**
     * Recomputes the slider for the current line: range ends, decade labels, roller position and
     * stops, then asks for a frame. It needs the connection's bet values and the stats' min, max
     * and current bet.
     */
    public void updateSlider() {
        // With line x 50, width 1000 and roller 60, this gives sliderMinX 43 and sliderMaxX 996.
        sliderMinX = (int)(betLineImage.getX() + betLineImage.getWidth()*0.0231023102f - rollerImage.getWidth()/2);
        sliderMaxX = (int)(betLineImage.getX() + betLineImage.getWidth() - betLineImage.getWidth()*0.0231023102f - rollerImage.getWidth()/2);

        // Old labels are removed first so repeated resizes do not stack them.
        if (scaleLabels != null) {
            for (int i = 0; i < scaleLabels.length; i++) {
                scaleLabels[i].remove();
            }
        }
        labelCount = (int) Math.log10(app.getAppController().getStats().getBetMax() / app.getAppController().getStats().getBetMin()) + 1;
        if (labelCount < 2) {
            labelCount = 2;
        }
        scaleLabels = new Label[labelCount];
        for (int i = 0; i < labelCount; i++) {
            scaleLabels[i] = new Label(app.formatCompactNumber((long)(Math.pow(10, (i + Math.log10(app.getAppController().getStats().getBetMin()))))), app.getAppController().getWhiteStyle());
            scaleLabels[i].setTouchable(Touchable.disabled);
            scaleLabels[i].setFontScale(app.getTextStyles().fontScale * 0.12f);
            scaleLabels[i].setHeight(panelHeight * 0.05f);
            scaleLabels[i].setPosition(betLineImage.getX() + (sliderMaxX - sliderMinX) * i / (labelCount - 1), betLineImage.getY() - scaleLabels[i].getHeight());
            betGroup.addActor(scaleLabels[i]);
        }

        // Same log placement as in buildBetSlider, now with the new range.
        rollerImage.setPosition((float) ((double)(sliderMaxX - sliderMinX) *
                (Math.log10(app.getAppController().getStats().getCurrentBet()) - Math.log10(app.getAppController().getStats().getBetMin())) / (labelCount - 1) + sliderMinX), betLineImage.getY() + betLineImage.getHeight() / 2 - rollerImage.getWidth() / 2);
        // The labels were just added after the roller, so raising its z-index keeps it drawn above
        // them.
        rollerImage.setZIndex(100);

        // Each bet value gets the same log position as the roller would for it; with minimum 100,
        // two labels and range 953 from 43, the value 250 lands near 422.
        sliderStops = new JSONArray();
        for (int i = 0; i < app.getConnection().betValues.length(); i++) {
            try {
                sliderStops.put((double) (sliderMaxX - sliderMinX) * (Math.log10(app.getConnection().betValues.optDouble(i)) - Math.log10(app.getAppController().getStats().getBetMin())) / (labelCount - 1) + sliderMinX);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Needed because continuous rendering is off, so the moved actors would otherwise wait for
        // the next input to show.
        Gdx.graphics.requestRendering();
    }

    /**
     * Shows the header's progress state; setupTopBar stops it again.
     */
    public void animateHeader() {
        header.startProgress();
    }

    /**
     * Refreshes the cached server config and ends the header's progress; with more than one entry,
     * the header image loads the server's picture and opens the server list on tap.
     */
    public void setupTopBar() {
        app.getServerList().checkCacheConfig();
        header.stopProgress();
        if (app.getServerList().getAppCount() > 1) {
            String imagePath = app.getServerList().getServerName();
            // An empty name skips the image load but still installs the click handler.
            if (!imagePath.isEmpty()) {
                RemoteImageLoader loader = new RemoteImageLoader(header.tempImage, false, false);
                header.tempImage.setName(imagePath);
                loader.loadImage(imagePath);
            }
            // Listeners are cleared first so repeated calls leave exactly one click handler.
            header.tempImage.clearListeners();
            header.tempImage.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // Taps during a connection attempt are ignored.
                    if (!app.connectionInProgress) {
                        infoDialog = new ServerListDialog(app.getAppController().getBaseSize() * 0.75f, app.getAppController().getBaseSize() * 0.9f);
                        app.stage.addActor(infoDialog);
                        infoDialog.populateServers(app.getServerList().config.getServers());
                    }
                }
            });
        } else {
            // With one entry or none, the header image loses its picture and any handler.
            header.tempImage.clearListeners();
            header.tempImage.setDrawable(null);
        }
    }

    /**
     * Unticks the private box and clears the stored password, then saves; it does nothing when the
     * box is not ticked, so it is safe to call after the flag was already switched off.
     */
    public void resetPrivate() {
        if (((Image)app.stage.getRoot().findActor("isPrivateCheckBox")).getDrawable().equals(checkedDrawable)) {
            ((Image)app.stage.getRoot().findActor("isPrivateCheckBox")).setDrawable(checkboxDrawable);
            app.getAppController().getStats().setPrivateTable(false);
            app.getAppController().getStats().setPassword("");
            privateLabel.setText(app.getTexts().translate("Private game"));
            app.getAppController().getStats().saveSettings();
        }
    }

    /**
     * Puts the shared top image and background overlay back on this stage at z-index 0 and 1, so
     * they draw behind everything else.
     */
    @Override
    public void resume() {
        app.getAppController().getTopImage().remove();
        app.stage.addActor(app.getAppController().getTopImage());
        app.getAppController().getTopImage().setZIndex(0);
        app.getAppController().getBackgroundOverlay().remove();
        app.stage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void pause() {

    }

    /**
     * Removes every actor; the stage itself is disposed on the next show.
     */
    @Override
    public void hide() {
        app.stage.clear();
    }

    @Override
    public void dispose() {
    }
}
