/*
 * Builds and runs the game-search filter screen as a libGDX Screen. Its stage is laid out in six
 * rows: three two-option toggle columns, a five-button player-count row, a three-button deck-size
 * row and a two-roller logarithmic bet range slider. Each toggle tap writes its boolean into
 * game.appController.settings, flushes it and mirrors it into the matching propertyController
 * field. The listeners refuse to clear the last selected option of a set and shake the button
 * instead. The constructor builds everything once, and its order matters: the toggle columns must
 * be on the stage before the player and deck rows look up the actors named passing, modeGroup and
 * honest, and betLeft/betRight must be copied before the slider is placed from them. show()
 * re-attaches the shared background and network actors, marks this screen current and rebuilds the
 * bet scale; Back or Escape saves defaults and returns to searchGameScreen.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;

/**
 * The stage and all its actors are built once in the constructor and reused on every show. Sizes
 * come from appController.appWidth, appHeight and bottomBarHeight as they stand at construction,
 * and resize() does nothing, so the layout is not recomputed afterwards.
 */
public class FiltersScreen implements Screen {

    /**
     * Shared game object; it supplies the controllers, fonts, texture atlas, language strings and
     * the shared actors that show() attaches.
     */
    DurakGame game;
    public Stage filtersStage;
    /**
     * Height of one layout row: the space between the bottom bar and an equal band at the top,
     * divided by six. It is set in the constructor before any create_ method runs, because every
     * row position and several sizes are multiples of it.
     */
    float h = 0;
    /**
     * Number of labelled decades on the bet scale, which runs from 10^2 at leftborder to 10^(n+1)
     * at rightborder. It starts at 2, which gives a 100..1000 scale, and is reassigned from
     * propertyController.betMax. Every position formula divides by n - 1, so only values of 2 and
     * up are assigned.
     */
    int n = 2;
    /**
     * Working copies of the two ends of the bet range. They change while a roller is dragged and
     * are copied back to propertyController and settings only on touchUp. The drag handlers keep
     * betRight at least ten times betLeft.
     */
    long betLeft, betRight;
    /**
     * Left roller, kept as a field because it is renamed to betRoller after setup and can no
     * longer be found by its first name; update_bets_titles moves it through this reference.
     */
    Image betRollerLeft;
    /**
     * Container for the slider line, red range segment, rollers, value bubble and scale labels;
     * update_bets_titles adds its rebuilt labels here.
     */
    Group betGroup;
    /**
     * Limits for a roller's x (its left edge), both truncated to int. leftborder maps to a bet of
     * 100 and rightborder to 10^(n+1). Both rollers have the same size, so recomputing rightborder
     * for the right roller gives the same value.
     */
    int leftborder, rightborder;

    /**
     * Builds the whole screen once. The parameters container holds, from bottom to top, the toggle
     * columns in rows 1-2, deck sizes in row 3, player counts in row 4 and the bet slider from row
     * 5. The bottom bar is created last, and its opened button is then recoloured.
     */
    public FiltersScreen(final DurakGame durakGame) {
        game = durakGame;

        filtersStage = new Stage() {

            @Override
            public boolean keyDown(int keycode) {
                // Back or Escape saves defaults through save_defaults and switches to
                // searchGameScreen. The key is still passed to super.keyDown, so the stage's
                // normal key dispatch runs as well and its result is returned.
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE)
                {
                    game.appController.propertyController.save_defaults();
                    game.setScreen(game.searchGameScreen);
                }
                return super.keyDown(keycode);
            }

        };

        // Routes input to this stage right away; show() does the same each time the screen is
        // displayed. setCatchBackKey makes the Android Back key reach keyDown instead of being
        // handled by the system.
        Gdx.input.setInputProcessor(filtersStage);
        Gdx.input.setCatchBackKey(true);

        // set_title puts the localized title on this stage; the actor named titleBackground is
        // then found through the root and made visible.
        game.set_title(filtersStage, game.languageManager.getString("Filters"));
        filtersStage.getRoot().findActor("titleBackground").setVisible(true);

        // The usable height leaves out one bottomBarHeight below and one above. Example: appHeight
        // 1280 and bottomBarHeight 100 give hg 1080 and h 180. The toggle columns then cover y
        // 180..540 inside parameters, deck sizes start at 540, players at 720 and the bet slider
        // at 900.
        float hg = game.appController.appHeight - (float) 2 * game.appController.bottomBarHeight;
        h = hg / (float) 6;
        Group parameters = new Group();
        parameters.setSize(game.appController.appWidth, hg);
        parameters.setPosition(0, game.appController.bottomBarHeight);
        filtersStage.addActor(parameters);

        // This must be attached, through parameters which is already on the stage, before the
        // player and deck rows are built. Those rows use findActor on the stage root for passing,
        // modeGroup and honest, and findActor returns null for actors that are not yet in the
        // tree.
        Group parametersGroup = this.create_parameters_group();
        parameters.addActor(parametersGroup);

        // Copied before create_bet_group, which places the rollers with log10 of these values. A
        // bet of 0 would give log10 of minus infinity and so a non-finite roller position.
        betLeft = game.appController.propertyController.betLeft;
        betRight = game.appController.propertyController.betRight;

        Group betsGroup = create_bet_group();
        parameters.addActor(betsGroup);

        Group playersNumGroup = this.create_players_num_group();
        parameters.addActor(playersNumGroup);

        Group deckSizeGroup = this.create_deck_size_group();
        parameters.addActor(deckSizeGroup);

        // нижний бар
        Group bottomBar = game.create_bottom_bar(game.mConnector.isNewMsg, filtersStage);
        // The bottom bar fills the full width of the lowest band, bottomBarHeight high, directly
        // under the parameters container.
        bottomBar.setBounds(0, 0, game.appController.appWidth, game.appController.bottomBarHeight);
        filtersStage.addActor(bottomBar);

        // Marks the bottom-bar button named buttonImageOpened as pressed: it gets the pressed
        // search-games region and its label turns red. show() repeats this on every display.
        Image buttonImageOpened = (Image) filtersStage.getRoot().findActor("buttonImageOpened");
        buttonImageOpened.setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_search_games_press")));
        Label buttonLabelOpened = (Label) filtersStage.getRoot().findActor("buttonLabelOpened");
        buttonLabelOpened.setColor(Color.RED);

    }

    @Override
    public void render(float delta) {


        // Only the colour buffer is cleared before the stage acts and draws. All actions,
        // including the shake sequences and their end-of-shake snaps, advance inside act, so they
        // progress only while this screen is rendering.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        filtersStage.act(Gdx.graphics.getDeltaTime());

        filtersStage.draw();

    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        // Registers this screen as the current one and stores it at index 1 of currentTabScreens.
        game.currentScreen = game.filtersScreen;
        game.currentTabScreens[1] = game.filtersScreen;

        // background and backgroundShadow are shared actors. Adding them to this stage takes them
        // out of any group that held them. Z-indices 0 and 1 then place them under every actor the
        // constructor added, with the shadow above the background.
        filtersStage.addActor(game.background);
        game.background.setZIndex(0);
        filtersStage.addActor(game.backgroundShadow);
        game.backgroundShadow.setZIndex(1);

        Image buttonImageOpened = (Image) filtersStage.getRoot().findActor("buttonImageOpened");
        buttonImageOpened.setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_search_games_press")));
        Label buttonLabelOpened = (Label) filtersStage.getRoot().findActor("buttonLabelOpened");
        buttonLabelOpened.setColor(Color.RED);

        // Recomputes n from betMax as it is now, then rebuilds the scale labels and repositions
        // both rollers. This replaces the coarser n chosen in create_bet_group, so the slider
        // shown to the user uses the finer scale.
        update_bets_titles();

        Gdx.input.setInputProcessor(filtersStage);
        Gdx.input.setCatchBackKey(true);
        // netGroup is added last, so it draws above everything else on this stage.
        filtersStage.addActor(game.netGroup);
    }

    /**
     * Leaves the stage and its actors as they are; the next show() re-adds the shared actors.
     */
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
    }


    /**
     * Builds rows 1 and 2 (height 2h, at y = h) as three equal columns from left to right:
     * variant, type and mode. The group is as wide as the app, so its x works out to 0. The player
     * and deck rows can therefore use the column-local x of passing, and modeGroup.x plus honest's
     * x, directly as row x values. Example: appWidth 720 gives 240-wide columns at x 0, 240 and
     * 480.
     */
    private Group create_parameters_group() {
        Group parameters_group = new Group();
        parameters_group.setSize(game.appController.appWidth, h * 2);
        parameters_group.setPosition(game.appController.appWidth / (float) 2 - parameters_group.getWidth() / (float) 2, h);

        Group variantGroup = create_variat_group(parameters_group.getWidth() / (float) 3, parameters_group.getHeight());
        variantGroup.setPosition(0, 0);
        parameters_group.addActor(variantGroup);
        Group typeGroup = create_type_group(parameters_group.getWidth() / (float) 3, parameters_group.getHeight());
        typeGroup.setPosition(parameters_group.getWidth() / (float) 3, 0);
        parameters_group.addActor(typeGroup);
        Group modeGroup = create_mode_group(parameters_group.getWidth() / (float) 3, parameters_group.getHeight());
        modeGroup.setPosition((float) 2 * parameters_group.getWidth() / (float) 3, 0);
        parameters_group.addActor(modeGroup);

        return parameters_group;

    }

    /**
     * Builds the variant column: a title at the top, then two stacked toggles, passing above
     * transfer. Their initial state comes from propertyController.vP and vT. A selected option
     * shows its pressed region with a red label; an unselected one shows its plain region with a
     * white label. The passing image is named so that the player and deck rows can align their
     * leftmost buttons with its x.
     */
    private Group create_variat_group(float width, float height) {

        Group variantGroup = new Group();
        variantGroup.setSize(width, height);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);
        Label titleVariant = new Label(game.languageManager.getString("Variant"), ls);
        titleVariant.setTouchable(Touchable.disabled);
        titleVariant.setFontScale(0.3f);
        // The title takes 3% of appHeight at the top of the column; the two toggles share the
        // space below it.
        titleVariant.setHeight((float) 0.03 * game.appController.appHeight);
        titleVariant.setWidth(width);
        titleVariant.setAlignment(Align.center);
        titleVariant.setPosition(0, height - titleVariant.getHeight());
        titleVariant.setName("titleVariant");
        variantGroup.addActor(titleVariant);

        final Drawable passingUncheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_variant_podkidnoi"));
        final Drawable passingCheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_variant_podkidnoi_press"));

        final Drawable transferUncheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_variant_perevodnoi"));
        final Drawable transferCheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_variant_perevodnoi_press"));

        Label.LabelStyle lst, lsp;
        Image passingImage, transferImage;
        // Label scale and height switch to a fallback on short screens. The check truncates 0.02 *
        // appHeight to int, so the fallback applies when appHeight is below 500. Example:
        // appHeight 400 gives 8 < 10, so lh becomes 10 and scalF 10 / 60 ≈ 0.167. appHeight 1280
        // keeps scalF 4/30 ≈ 0.133 and lh 25.6.
        float scalF = 4 / (float) 30;
        float lh = (float) 0.02 * game.appController.appHeight;
        if ((int) ((float) 0.02 * game.appController.appHeight) < 10) {
            scalF = 10 / ((float) 0.15 * game.appController.appHeight);
            lh = 10;
        }
        // The image and label colour start from the stored state, so the screen shows the choice
        // saved by earlier taps.
        if (game.appController.propertyController.vP) {
            passingImage = new Image(passingCheck);
            lsp = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);

        } else {
            passingImage = new Image(passingUncheck);
            lsp = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        }
        if (game.appController.propertyController.vT) {
            transferImage = new Image(transferCheck);
            lst = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);
        } else {
            transferImage = new Image(transferUncheck);
            lst = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        }
        // Each image is scaled to half the height left under the title, keeping its aspect ratio.
        // The top one, passing, is further enlarged by 1.1076923. Example: column height 360 and
        // title 38.4 leave 321.6. A 200×100 region then becomes 321.6×160.8 for transfer and about
        // 356.2×178.1 for passing.
        transferImage.setSize((transferImage.getWidth() * ((height - titleVariant.getHeight()) / ((float) 2 * transferImage.getHeight()))), (height - titleVariant.getHeight()) / (float) 2);
        passingImage.setSize((passingImage.getWidth() * ((height - titleVariant.getHeight()) / ((float) 2 * passingImage.getHeight()))) * (float) 1.1076923, (height - titleVariant.getHeight()) / (float) 2 * (float) 1.1076923);
        // Transfer sits at the bottom of the column and passing starts at transfer's height, so
        // they stack without a gap. Both are centred horizontally, so the wider passing image
        // overhangs transfer equally on each side.
        transferImage.setPosition(variantGroup.getWidth() / (float) 2 - transferImage.getWidth() / (float) 2, 0);
        passingImage.setPosition(variantGroup.getWidth() / (float) 2 - passingImage.getWidth() / (float) 2, transferImage.getHeight());
        passingImage.setName("passing");

        // The labels are touch-disabled, so the group's hit test skips them and taps land on the
        // image underneath, whose listener does the toggling.
        final Label passingLabel = new Label(game.languageManager.getString("Passing"), lsp);
        final Label transferLabel = new Label(game.languageManager.getString("Transfer"), lst);
        passingLabel.setFontScale(scalF);
        transferLabel.setFontScale(scalF);
        passingLabel.setTouchable(Touchable.disabled);
        transferLabel.setTouchable(Touchable.disabled);
        passingLabel.setHeight(lh);
        transferLabel.setHeight(lh);
        // Each label is as wide as its image and centre-aligned, so the text sits centred over the
        // image. Its y is a fixed fraction of that image's height above the image's bottom.
        passingLabel.setWidth(passingImage.getWidth());
        passingLabel.setAlignment(Align.center);
        transferLabel.setWidth(transferImage.getWidth());
        transferLabel.setAlignment(Align.center);
        passingLabel.setPosition(passingImage.getX() + passingImage.getWidth() / (float) 2 - passingLabel.getWidth() / (float) 2,
                passingImage.getY() + passingImage.getHeight() * (float) (8 / (float) 144));
        // transferLabel is centred using passingImage's x and width. Both images are centred in
        // the same column, so that centre is also transferImage's centre.
        transferLabel.setPosition(passingImage.getX() + passingImage.getWidth() / (float) 2 - transferLabel.getWidth() / (float) 2,
                transferImage.getY() + transferImage.getHeight() * (float) (18 / (float) 130));

        // Final aliases captured by the anonymous listeners. The listeners change these same Image
        // and LabelStyle objects in place rather than replacing them.
        final Image image = passingImage;
        final Image image1 = transferImage;
        final Label.LabelStyle style = lsp;
        final Label.LabelStyle style1 = lst;
        // Tap handler shared by the passing image and its label. It plays the button sound when
        // sound is on, then toggles vP under the rule that a tap never clears both vP and vT.
        final InputListener passingListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                // Selecting is unconditional: the key is written and flushed to settings, then the
                // in-memory field, image and colour follow.
                if (!game.appController.propertyController.vP) {
                    game.appController.settings.putBoolean("vP", true); // сохраняем варьирование параметров игры
                    game.appController.settings.flush();
                    game.appController.propertyController.vP = true;
                    image.setDrawable(passingCheck);
                    // The label was built with this style object, so changing fontColor here
                    // recolours its text on the next draw without calling setStyle.
                    style.fontColor = Color.RED;
                } else {
                    // Deselecting is allowed only while vT is true; with vT false, passing is the
                    // only variant selected, and the tap shakes the image instead.
                    if (game.appController.propertyController.vT) {
                        game.appController.settings.putBoolean("vP", false); // сохраняем варьирование параметров игры
                        game.appController.settings.flush();
                        game.appController.propertyController.vP = false;
                        image.setDrawable(passingUncheck);
                        style.fontColor = Color.WHITE;
                    } else {

                        // Shake instead of a toggle. Five 0.02 s moves go to +10%, -10%, +5% and
                        // -5% of the width from the x at tap time, then back to it, about 0.1 s in
                        // total. Example: width 300 at x 100 visits 130, 70, 115, 85 and 100.
                        image.addAction(Actions.sequence(Actions.moveTo(image.getX() + 0.10f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX() - 0.10f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX() + 0.05f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX() - 0.05f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX(), image.getY(), 0.02f), new Action() {

                                    // Runs once after the moves, since returning true ends it. It
                                    // resets x to the column-centred layout position and moves the
                                    // label with it. A tap during a running shake starts from an
                                    // already shifted x, and this snap keeps that from leaving the
                                    // image displaced.
                                    public boolean act(float delta) {

                                        image.setX(variantGroup.getWidth() / (float) 2 - image.getWidth() / (float) 2);
                                        // The label has the image's width, so giving it the
                                        // image's x keeps the text centred over the image.
                                        passingLabel.setX(image.getX());


                                        return true;
                                    }
                                }));
                        // The label shakes in step with its image, using the image's width for the
                        // offsets so both move by the same amounts.
                        passingLabel.addAction(Actions.sequence(Actions.moveTo(passingLabel.getX() + 0.10f * image.getWidth(), passingLabel.getY(), 0.02f),
                                Actions.moveTo(passingLabel.getX() - 0.10f * image.getWidth(), passingLabel.getY(), 0.02f),
                                Actions.moveTo(passingLabel.getX() + 0.05f * image.getWidth(), passingLabel.getY(), 0.02f),
                                Actions.moveTo(passingLabel.getX() - 0.05f * image.getWidth(), passingLabel.getY(), 0.02f),
                                Actions.moveTo(passingLabel.getX(), passingLabel.getY(), 0.02f)));
                    }
                }
                // Returning true marks the touch as handled, so it does not go on to other
                // listeners.
                return true;
            }
        };
        // Mirror of the passing handler for vT: it selects unconditionally and deselects only
        // while vP is true, otherwise it shakes transfer and its label.
        final InputListener transferListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                if (!game.appController.propertyController.vT) {
                    game.appController.settings.putBoolean("vT", true); // сохраняем варьирование параметров игры
                    game.appController.settings.flush();
                    game.appController.propertyController.vT = true;
                    image1.setDrawable(transferCheck);
                    style1.fontColor = Color.RED;
                } else {
                    if (game.appController.propertyController.vP) {
                        game.appController.settings.putBoolean("vT", false); // сохраняем варьирование параметров игры
                        game.appController.settings.flush();
                        game.appController.propertyController.vT = false;
                        image1.setDrawable(transferUncheck);
                        style1.fontColor = Color.WHITE;
                    } else {
                        image1.addAction(Actions.sequence(Actions.moveTo(image1.getX() + 0.10f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() - 0.10f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() + 0.05f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() - 0.05f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX(), image1.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // After the shake, the transfer image takes passing's
                                        // current x, and its label follows.
                                        image1.setX(image.getX());
                                        transferLabel.setX(image1.getX());

                                        return true;
                                    }
                                }));
                        transferLabel.addAction(Actions.sequence(Actions.moveTo(transferLabel.getX() + 0.10f * image1.getWidth(), transferLabel.getY(), 0.02f),
                                Actions.moveTo(transferLabel.getX() - 0.10f * image1.getWidth(), transferLabel.getY(), 0.02f),
                                Actions.moveTo(transferLabel.getX() + 0.05f * image1.getWidth(), transferLabel.getY(), 0.02f),
                                Actions.moveTo(transferLabel.getX() - 0.05f * image1.getWidth(), transferLabel.getY(), 0.02f),
                                Actions.moveTo(transferLabel.getX(), transferLabel.getY(), 0.02f)));
                    }
                }
                return true;
            }
        };
        // The image and its label share one listener object; the label is touch-disabled, so in
        // practice taps arrive through the image.
        passingLabel.addListener(passingListener);
        passingImage.addListener(passingListener);

        transferLabel.addListener(transferListener);
        transferImage.addListener(transferListener);

        // Images are added before labels, so each label draws on top of its image.
        variantGroup.addActor(passingImage);
        variantGroup.addActor(transferImage);
        variantGroup.addActor(passingLabel);
        variantGroup.addActor(transferLabel);

        return variantGroup;
    }

    /**
     * Builds the type column the same way as the variant column, using tN for the top toggle
     * (neighbors) and tA for the bottom one (all). A tap never clears both flags: tapping the only
     * selected option shakes it.
     */
    private Group create_type_group(float width, float height) {
        Group typeGroup = new Group();
        typeGroup.setSize(width, height);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);
        Label titleType = new Label(game.languageManager.getString("Type"), ls);
        titleType.setTouchable(Touchable.disabled);
        titleType.setFontScale(0.3f);
        titleType.setHeight((float) 0.03 * game.appController.appHeight);
        titleType.setWidth(width);
        titleType.setAlignment(Align.center);
        titleType.setPosition(0, height - titleType.getHeight());
        titleType.setName("titleType");
        typeGroup.addActor(titleType);

        final Drawable neighborsUncheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_podkidivaiyt_krainie"));
        final Drawable neighborsCheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_podkidivaiyt_krainie_press"));

        final Drawable allUncheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_podkidivaiyt_vse"));
        final Drawable allCheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_podkidivaiyt_vse_press"));

        Label.LabelStyle lsa, lsn;
        Image neighborsImage, allImage;
        float scalF = 4 / (float) 30;
        float lh = (float) 0.02 * game.appController.appHeight;
        // Same short-screen fallback as the variant column: below appHeight 500, labels get height
        // 10 and scale 10 / (0.15 · appHeight).
        if ((int) ((float) 0.02 * game.appController.appHeight) < 10) {
            scalF = 10 / ((float) 0.15 * game.appController.appHeight);
            lh = 10;
        }
        if (game.appController.propertyController.tN) {
            neighborsImage = new Image(neighborsCheck);
            lsn = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);

        } else {
            neighborsImage = new Image(neighborsUncheck);
            lsn = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        }
        if (game.appController.propertyController.tA) {
            allImage = new Image(allCheck);
            lsa = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);
        } else {
            allImage = new Image(allUncheck);
            lsa = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        }
        // Here the bottom image, all, gets the plain half-height size, and neighbors on top gets
        // the 1.1076923 enlargement.
        allImage.setSize((allImage.getWidth() * ((height - titleType.getHeight()) / ((float) 2 * allImage.getHeight()))), (height - titleType.getHeight()) / (float) 2);
        neighborsImage.setSize((neighborsImage.getWidth() * ((height - titleType.getHeight()) / ((float) 2 * neighborsImage.getHeight()))) * (float) 1.1076923, (height - titleType.getHeight()) / (float) 2 * (float) 1.1076923);
        allImage.setPosition(typeGroup.getWidth() / (float) 2 - allImage.getWidth() / (float) 2, 0);
        neighborsImage.setPosition(typeGroup.getWidth() / (float) 2 - neighborsImage.getWidth() / (float) 2, allImage.getHeight());

        final Label neighborsLabel = new Label(game.languageManager.getString("Neighbors"), lsn);
        final Label allLabel = new Label(game.languageManager.getString("All"), lsa);
        neighborsLabel.setFontScale(scalF);
        allLabel.setFontScale(scalF);
        neighborsLabel.setTouchable(Touchable.disabled);
        allLabel.setTouchable(Touchable.disabled);
        neighborsLabel.setHeight(lh);
        allLabel.setHeight(lh);
        allLabel.setWidth(allImage.getWidth());
        allLabel.setAlignment(Align.center);
        neighborsLabel.setWidth(neighborsImage.getWidth());
        neighborsLabel.setAlignment(Align.center);
        neighborsLabel.setPosition(neighborsImage.getX() + neighborsImage.getWidth() / (float) 2 - neighborsLabel.getWidth() / (float) 2,
                neighborsImage.getY() + neighborsImage.getHeight() * (float) (8 / (float) 144));
        // allLabel is centred on the neighbors image's centre, which is the same as all's centre
        // because both images are centred in the column.
        allLabel.setPosition(neighborsImage.getX() + neighborsImage.getWidth() / (float) 2 - allLabel.getWidth() / (float) 2,
                allImage.getY() + allImage.getHeight() * (float) (18 / (float) 130));

        final Image image = neighborsImage;
        final Image image1 = allImage;
        final Label.LabelStyle style = lsn;
        final Label.LabelStyle style1 = lsa;
        // Toggles tN. Selecting always succeeds; deselecting needs tA to be true; otherwise
        // neighbors and its label shake.
        final InputListener neighborsListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                if (!game.appController.propertyController.tN) {
                    game.appController.settings.putBoolean("tN", true); // сохраняем варьирование параметров игры
                    game.appController.settings.flush();
                    game.appController.propertyController.tN = true;
                    image.setDrawable(neighborsCheck);
                    style.fontColor = Color.RED;
                } else {
                    if (game.appController.propertyController.tA) {
                        game.appController.settings.putBoolean("tN", false); // сохраняем варьирование параметров игры
                        game.appController.settings.flush();
                        game.appController.propertyController.tN = false;
                        image.setDrawable(neighborsUncheck);
                        style.fontColor = Color.WHITE;
                    } else {

                        image.addAction(Actions.sequence(Actions.moveTo(image.getX() + 0.10f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX() - 0.10f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX() + 0.05f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX() - 0.05f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX(), image.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // After the shake, the neighbors image takes the all
                                        // image's x, and its label follows.
                                        image.setX(image1.getX());
                                        neighborsLabel.setX(image.getX());

                                        return true;
                                    }
                                }));
                        neighborsLabel.addAction(Actions.sequence(Actions.moveTo(neighborsLabel.getX() + 0.10f * image.getWidth(), neighborsLabel.getY(), 0.02f),
                                Actions.moveTo(neighborsLabel.getX() - 0.10f * image.getWidth(), neighborsLabel.getY(), 0.02f),
                                Actions.moveTo(neighborsLabel.getX() + 0.05f * image.getWidth(), neighborsLabel.getY(), 0.02f),
                                Actions.moveTo(neighborsLabel.getX() - 0.05f * image.getWidth(), neighborsLabel.getY(), 0.02f),
                                Actions.moveTo(neighborsLabel.getX(), neighborsLabel.getY(), 0.02f)));
                    }
                }
                return true;
            }
        };
        // Toggles tA under the mirrored rule: deselecting needs tN to be true; otherwise all and
        // its label shake.
        final InputListener allListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                if (!game.appController.propertyController.tA) {
                    game.appController.settings.putBoolean("tA", true); // сохраняем варьирование параметров игры
                    game.appController.settings.flush();
                    game.appController.propertyController.tA = true;
                    image1.setDrawable(allCheck);
                    style1.fontColor = Color.RED;
                } else {
                    if (game.appController.propertyController.tN) {
                        game.appController.settings.putBoolean("tA", false); // сохраняем варьирование параметров игры
                        game.appController.settings.flush();
                        game.appController.propertyController.tA = false;
                        image1.setDrawable(allUncheck);
                        style1.fontColor = Color.WHITE;
                    } else {
                        image1.addAction(Actions.sequence(Actions.moveTo(image1.getX() + 0.10f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() - 0.10f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() + 0.05f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() - 0.05f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX(), image1.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // After the shake, the all image takes the neighbors
                                        // image's x, and its label follows.
                                        image1.setX(image.getX());
                                        allLabel.setX(image1.getX());

                                        return true;
                                    }
                                }));
                        allLabel.addAction(Actions.sequence(Actions.moveTo(allLabel.getX() + 0.10f * image1.getWidth(), allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX() - 0.10f * image1.getWidth(), allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX() + 0.05f * image1.getWidth(), allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX() - 0.05f * image1.getWidth(), allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX(), allLabel.getY(), 0.02f)));
                    }
                }
                return true;
            }
        };
        neighborsLabel.addListener(neighborsListener);
        neighborsImage.addListener(neighborsListener);

        allLabel.addListener(allListener);
        allImage.addListener(allListener);

        typeGroup.addActor(neighborsImage);
        typeGroup.addActor(allImage);
        typeGroup.addActor(neighborsLabel);
        typeGroup.addActor(allLabel);

        return typeGroup;
    }

    /**
     * Builds the mode column from mH (honest, bottom, plain size) and mSh (with sharpers, top,
     * enlarged). The group is named modeGroup and the honest image honest, because the player and
     * deck rows use modeGroup.x + honest.x + honest.width as their right edge.
     */
    private Group create_mode_group(float width, float height) {
        Group modeGroup = new Group();
        modeGroup.setSize(width, height);
        modeGroup.setName("modeGroup");

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);
        Label titleMode = new Label(game.languageManager.getString("Mode"), ls);
        titleMode.setTouchable(Touchable.disabled);
        titleMode.setFontScale(0.3f);
        titleMode.setHeight((float) 0.03 * game.appController.appHeight);
        titleMode.setWidth(width);
        titleMode.setAlignment(Align.center);
        titleMode.setPosition(0, height - titleMode.getHeight());
        titleMode.setName("titleMode");
        modeGroup.addActor(titleMode);

        final Drawable honestUncheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_regim_chestnaia_igra"));
        final Drawable honestCheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_regim_chestnaia_igra_press"));

        final Drawable withSharpersUncheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_regim_s_shulerami"));
        final Drawable withSharpersCheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_regim_s_shulerami_press"));

        Label.LabelStyle lsh, lsw;
        Image honestImage, withSharpersImage;
        float scalF = 4 / (float) 30;
        float lh = (float) 0.02 * game.appController.appHeight;
        // Same short-screen fallback: below appHeight 500, label height 10 and scale 10 / (0.15 ·
        // appHeight).
        if ((int) ((float) 0.02 * game.appController.appHeight) < 10) {
            scalF = 10 / ((float) 0.15 * game.appController.appHeight);
            lh = 10;
        }
        if (game.appController.propertyController.mH) {
            honestImage = new Image(honestCheck);
            lsh = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);

        } else {
            honestImage = new Image(honestUncheck);
            lsh = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        }
        if (game.appController.propertyController.mSh) {
            withSharpersImage = new Image(withSharpersCheck);
            lsw = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);

        } else {
            withSharpersImage = new Image(withSharpersUncheck);
            lsw = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        }
        // Unlike the other two columns, the plain-size image here is at the bottom (honest) and
        // the enlarged one on top (with sharpers), stacked at honest's height.
        honestImage.setSize((honestImage.getWidth() * ((height - titleMode.getHeight()) / ((float) 2 * honestImage.getHeight()))), (height - titleMode.getHeight()) / (float) 2);
        withSharpersImage.setSize((withSharpersImage.getWidth() * ((height - titleMode.getHeight()) / ((float) 2 * withSharpersImage.getHeight()))) * (float) 1.1076923, (height - titleMode.getHeight()) / (float) 2 * (float) 1.1076923);
        honestImage.setPosition(modeGroup.getWidth() / (float) 2 - honestImage.getWidth() / (float) 2, 0);
        withSharpersImage.setPosition(modeGroup.getWidth() / (float) 2 - withSharpersImage.getWidth() / (float) 2, honestImage.getHeight());
        honestImage.setName("honest");

        final Label honestLabel = new Label(game.languageManager.getString("Honest"), lsh);
        final Label withSharpersLabel = new Label(game.languageManager.getString("WithSharpers"), lsw);
        withSharpersLabel.setFontScale(scalF);
        honestLabel.setFontScale(scalF);
        withSharpersLabel.setTouchable(Touchable.disabled);
        honestLabel.setTouchable(Touchable.disabled);
        withSharpersLabel.setHeight(lh);
        honestLabel.setHeight(lh);
        honestLabel.setWidth(honestImage.getWidth());
        honestLabel.setAlignment(Align.center);
        // withSharpersLabel takes honest's width and is centred on honest's centre, which matches
        // the with-sharpers image's centre because both are centred in the column.
        withSharpersLabel.setWidth(honestImage.getWidth());
        withSharpersLabel.setAlignment(Align.center);
        honestLabel.setPosition(honestImage.getX() + honestImage.getWidth() / (float) 2 - honestLabel.getWidth() / (float) 2,
                honestImage.getY() + honestImage.getHeight() * (float) (18 / (float) 144));
        withSharpersLabel.setPosition(honestImage.getX() + honestImage.getWidth() / (float) 2 - withSharpersLabel.getWidth() / (float) 2,
                withSharpersImage.getY() + withSharpersImage.getHeight() * (float) (8 / (float) 130));

        final Image image = honestImage;
        final Image image1 = withSharpersImage;
        final Label.LabelStyle style = lsh;
        final Label.LabelStyle style1 = lsw;
        // Toggles mH. Selecting is unconditional; deselecting needs mSh to be true; otherwise
        // honest and its label shake.
        final InputListener honestListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                if (!game.appController.propertyController.mH) {
                    game.appController.settings.putBoolean("mH", true); // сохраняем варьирование параметров игры
                    game.appController.settings.flush();
                    game.appController.propertyController.mH = true;
                    image.setDrawable(honestCheck);
                    style.fontColor = Color.RED;
                } else {
                    if (game.appController.propertyController.mSh) {
                        game.appController.settings.putBoolean("mH", false); // сохраняем варьирование параметров игры
                        game.appController.settings.flush();
                        game.appController.propertyController.mH = false;
                        image.setDrawable(honestUncheck);
                        style.fontColor = Color.WHITE;
                    } else {
                        image.addAction(Actions.sequence(Actions.moveTo(image.getX() + 0.10f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX() - 0.10f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX() + 0.05f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX() - 0.05f * image.getWidth(), image.getY(), 0.02f),
                                Actions.moveTo(image.getX(), image.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // After the shake, honest takes the with-sharpers image's
                                        // x, and its label follows.
                                        image.setX(image1.getX());
                                        honestLabel.setX(image.getX());

                                        return true;
                                    }
                                }));
                        honestLabel.addAction(Actions.sequence(Actions.moveTo(honestLabel.getX() + 0.10f * image.getWidth(), honestLabel.getY(), 0.02f),
                                Actions.moveTo(honestLabel.getX() - 0.10f * image.getWidth(), honestLabel.getY(), 0.02f),
                                Actions.moveTo(honestLabel.getX() + 0.05f * image.getWidth(), honestLabel.getY(), 0.02f),
                                Actions.moveTo(honestLabel.getX() - 0.05f * image.getWidth(), honestLabel.getY(), 0.02f),
                                Actions.moveTo(honestLabel.getX(), honestLabel.getY(), 0.02f)));
                    }
                }
                return true;
            }
        };
        // Toggles mSh under the mirrored rule: deselecting needs mH to be true; otherwise
        // with-sharpers and its label shake.
        final InputListener withSharpersListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                if (!game.appController.propertyController.mSh) {
                    game.appController.settings.putBoolean("mSh", true); // сохраняем варьирование параметров игры
                    game.appController.settings.flush();
                    game.appController.propertyController.mSh = true;
                    image1.setDrawable(withSharpersCheck);
                    style1.fontColor = Color.RED;
                } else {
                    if (game.appController.propertyController.mH) {
                        game.appController.settings.putBoolean("mSh", false); // сохраняем варьирование параметров игры
                        game.appController.settings.flush();
                        game.appController.propertyController.mSh = false;
                        image1.setDrawable(withSharpersUncheck);
                        style1.fontColor = Color.WHITE;
                    } else {
                        image1.addAction(Actions.sequence(Actions.moveTo(image1.getX() + 0.10f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() - 0.10f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() + 0.05f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() - 0.05f * image1.getWidth(), image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX(), image1.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // After the shake, the with-sharpers image takes honest's
                                        // x, and its label follows.
                                        image1.setX(image.getX());
                                        withSharpersLabel.setX(image1.getX());

                                        return true;
                                    }
                                }));
                        withSharpersLabel.addAction(Actions.sequence(Actions.moveTo(withSharpersLabel.getX() + 0.10f * image1.getWidth(), withSharpersLabel.getY(), 0.02f),
                                Actions.moveTo(withSharpersLabel.getX() - 0.10f * image1.getWidth(), withSharpersLabel.getY(), 0.02f),
                                Actions.moveTo(withSharpersLabel.getX() + 0.05f * image1.getWidth(), withSharpersLabel.getY(), 0.02f),
                                Actions.moveTo(withSharpersLabel.getX() - 0.05f * image1.getWidth(), withSharpersLabel.getY(), 0.02f),
                                Actions.moveTo(withSharpersLabel.getX(), withSharpersLabel.getY(), 0.02f)));
                    }
                }
                return true;
            }
        };
        honestLabel.addListener(honestListener);
        honestImage.addListener(honestListener);

        withSharpersLabel.addListener(withSharpersListener);
        withSharpersImage.addListener(withSharpersListener);

        modeGroup.addActor(honestImage);
        modeGroup.addActor(withSharpersImage);
        modeGroup.addActor(honestLabel);
        modeGroup.addActor(withSharpersLabel);

        return modeGroup;
    }

    /**
     * Builds row 4 (y = 4h, full width): a centred title and five toggles for pl2 to pl6. Any
     * combination may be chosen, but a tap on the only selected button shakes it instead of
     * clearing it. Listeners are attached first; sizing and positions are set afterwards from the
     * title's y.
     */
    private Group create_players_num_group() {
        Group playersNumGroup = new Group();
        playersNumGroup.setSize(game.appController.appWidth, h);
        playersNumGroup.setPosition(game.appController.appWidth / (float) 2 - playersNumGroup.getWidth() / (float) 2, 4 * h);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);
        final Label titlePlayersNum = new Label(game.languageManager.getString("Players"), ls);
        titlePlayersNum.setTouchable(Touchable.disabled);
        titlePlayersNum.setFontScale(0.3f);
        titlePlayersNum.setHeight((float) 0.03 * game.appController.appHeight);
        // The title has no set width, so it is centred using its text width from getMinWidth, and
        // sits at the top of the row.
        titlePlayersNum.setPosition(playersNumGroup.getWidth() / (float) 2 - titlePlayersNum.getMinWidth() / (float) 2, playersNumGroup.getHeight() - titlePlayersNum.getHeight());
        playersNumGroup.addActor(titlePlayersNum);

        final Drawable check2 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_2_press"));
        final Drawable uncheck2 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_2_"));

        final Drawable check3 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_3_press"));
        final Drawable uncheck3 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_3_"));

        final Drawable check4 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_4_press"));
        final Drawable uncheck4 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_4_"));

        final Drawable check5 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_5_press"));
        final Drawable uncheck5 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_5_"));

        final Drawable check6 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_6_press"));
        final Drawable uncheck6 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_players_6_"));

        Image playersNum2, playersNum3, playersNum4, playersNum5, playersNum6;
        // Each button starts in the pressed or plain state stored in propertyController, so
        // earlier choices show up when the screen is opened.
        if (game.appController.propertyController.pl2) {
            playersNum2 = new Image(check2);
        } else {
            playersNum2 = new Image(uncheck2);
        }
        if (game.appController.propertyController.pl3) {
            playersNum3 = new Image(check3);
        } else {
            playersNum3 = new Image(uncheck3);
        }
        if (game.appController.propertyController.pl4) {
            playersNum4 = new Image(check4);
        } else {
            playersNum4 = new Image(uncheck4);
        }
        if (game.appController.propertyController.pl5) {
            playersNum5 = new Image(check5);
        } else {
            playersNum5 = new Image(uncheck5);
        }
        if (game.appController.propertyController.pl6) {
            playersNum6 = new Image(check6);
        } else {
            playersNum6 = new Image(uncheck6);
        }

        final Image image = playersNum2;
        final Image image1 = playersNum3;
        final Image image2 = playersNum4;
        final Image image3 = playersNum5;
        final Image image4 = playersNum6;
        image.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }

                // A selected pl2 is cleared only if at least one of pl3..pl6 is still true;
                // otherwise the button shakes. An unselected pl2 is always selected and saved.
                if (game.appController.propertyController.pl2) {
                    if ((!game.appController.propertyController.pl3) && (!game.appController.propertyController.pl4) && (!game.appController.propertyController.pl5) && (!game.appController.propertyController.pl6)) {
                        image.addAction(Actions.sequence(Actions.moveTo(image.getX() - image.getWidth() * 0.10f, image.getY(), 0.02f),
                                Actions.moveTo(image.getX() + image.getWidth() * 0.10f, image.getY(), 0.02f),
                                Actions.moveTo(image.getX() - image.getWidth() * 0.05f, image.getY(), 0.02f),
                                Actions.moveTo(image.getX() + image.getWidth() * 0.05f, image.getY(), 0.02f),
                                Actions.moveTo(image.getX(), image.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // After the shake, the button goes back to its layout
                                        // spot: left edge at the passing image's x, top edge under
                                        // the title.
                                        image.setPosition(filtersStage.getRoot().findActor("passing").getX(), titlePlayersNum.getY() - image.getHeight());

                                        return true;
                                    }
                                }));
                    } else {
                        game.appController.propertyController.pl2 = false;
                        game.appController.settings.putBoolean("pl2", false);
                        game.appController.settings.flush();
                        image.setDrawable(uncheck2);
                    }
                } else {
                    game.appController.settings.putBoolean("pl2", true);
                    game.appController.settings.flush();
                    game.appController.propertyController.pl2 = true;
                    image.setDrawable(check2);
                }
                return true;
            }
        });
        image1.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                // Same rule for pl3: it is cleared only while another player count stays selected.
                if (game.appController.propertyController.pl3) {
                    if ((!game.appController.propertyController.pl2) && (!game.appController.propertyController.pl4) && (!game.appController.propertyController.pl5) && (!game.appController.propertyController.pl6)) {
                        image1.addAction(Actions.sequence(Actions.moveTo(image1.getX() - image1.getWidth() * 0.10f, image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() + image1.getWidth() * 0.10f, image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() - image1.getWidth() * 0.05f, image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() + image1.getWidth() * 0.05f, image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX(), image1.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // Re-centres button 3 halfway between button 2's right
                                        // edge and button 4's left edge, the same formula used in
                                        // the initial layout.
                                        image1.setPosition((image2.getX() + image.getX() + image.getWidth()) / (float) 2 - image1.getWidth() / (float) 2,
                                                titlePlayersNum.getY() - image1.getHeight());

                                        return true;
                                    }
                                }));
                    } else {
                        game.appController.settings.putBoolean("pl3", false);
                        game.appController.settings.flush();
                        game.appController.propertyController.pl3 = false;
                        image1.setDrawable(uncheck3);
                    }
                } else {
                    game.appController.settings.putBoolean("pl3", true);
                    game.appController.settings.flush();
                    game.appController.propertyController.pl3 = true;
                    image1.setDrawable(check3);
                }
                return true;
            }
        });
        image2.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                // Same rule for pl4, checked against pl2, pl3, pl5 and pl6.
                if (game.appController.propertyController.pl4) {
                    if ((!game.appController.propertyController.pl3) && (!game.appController.propertyController.pl2) && (!game.appController.propertyController.pl5) && (!game.appController.propertyController.pl6)) {
                        image2.addAction(Actions.sequence(Actions.moveTo(image2.getX() - image2.getWidth() * 0.10f, image2.getY(), 0.02f),
                                Actions.moveTo(image2.getX() + image2.getWidth() * 0.10f, image2.getY(), 0.02f),
                                Actions.moveTo(image2.getX() - image2.getWidth() * 0.05f, image2.getY(), 0.02f),
                                Actions.moveTo(image2.getX() + image2.getWidth() * 0.05f, image2.getY(), 0.02f),
                                Actions.moveTo(image2.getX(), image2.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // Button 4 goes back to the horizontal centre of the row.
                                        image2.setPosition(playersNumGroup.getWidth() / (float) 2 - image2.getWidth() / (float) 2,
                                                titlePlayersNum.getY() - image2.getHeight());

                                        return true;
                                    }
                                }));
                    } else {
                        game.appController.settings.putBoolean("pl4", false);
                        game.appController.settings.flush();
                        game.appController.propertyController.pl4 = false;
                        image2.setDrawable(uncheck4);
                    }
                } else {
                    game.appController.settings.putBoolean("pl4", true);
                    game.appController.settings.flush();
                    game.appController.propertyController.pl4 = true;
                    image2.setDrawable(check4);
                }
                return true;
            }
        });
        image3.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                // Same rule for pl5.
                if (game.appController.propertyController.pl5) {
                    if ((!game.appController.propertyController.pl3) && (!game.appController.propertyController.pl4) && (!game.appController.propertyController.pl2) && (!game.appController.propertyController.pl6)) {
                        image3.addAction(Actions.sequence(Actions.moveTo(image3.getX() - image3.getWidth() * 0.10f, image3.getY(), 0.02f),
                                Actions.moveTo(image3.getX() + image3.getWidth() * 0.10f, image3.getY(), 0.02f),
                                Actions.moveTo(image3.getX() - image3.getWidth() * 0.05f, image3.getY(), 0.02f),
                                Actions.moveTo(image3.getX() + image3.getWidth() * 0.05f, image3.getY(), 0.02f),
                                Actions.moveTo(image3.getX(), image3.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // Re-centres button 5 between button 4's right edge and
                                        // button 6's left edge.
                                        image3.setPosition((image4.getX() + image2.getX() + image2.getWidth()) / (float) 2 - image3.getWidth() / (float) 2,
                                                titlePlayersNum.getY() - image3.getHeight());

                                        return true;
                                    }
                                }));
                    } else {
                        game.appController.settings.putBoolean("pl5", false);
                        game.appController.settings.flush();
                        game.appController.propertyController.pl5 = false;
                        image3.setDrawable(uncheck5);
                    }
                } else {
                    game.appController.settings.putBoolean("pl5", true);
                    game.appController.settings.flush();
                    game.appController.propertyController.pl5 = true;
                    image3.setDrawable(check5);
                }
                return true;
            }
        });
        image4.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                // Same rule for pl6.
                if (game.appController.propertyController.pl6) {
                    if ((!game.appController.propertyController.pl3) && (!game.appController.propertyController.pl4) && (!game.appController.propertyController.pl5) && (!game.appController.propertyController.pl2)) {
                        image4.addAction(Actions.sequence(Actions.moveTo(image4.getX() - image4.getWidth() * 0.10f, image4.getY(), 0.02f),
                                Actions.moveTo(image4.getX() + image4.getWidth() * 0.10f, image4.getY(), 0.02f),
                                Actions.moveTo(image4.getX() - image4.getWidth() * 0.05f, image4.getY(), 0.02f),
                                Actions.moveTo(image4.getX() + image4.getWidth() * 0.05f, image4.getY(), 0.02f),
                                Actions.moveTo(image4.getX(), image4.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // Puts button 6's right edge back on honest's right edge,
                                        // measured as modeGroup.x + honest.x + honest.width, both
                                        // found through the stage root.
                                        image4.setPosition(filtersStage.getRoot().findActor("modeGroup").getX() + filtersStage.getRoot().findActor("honest").getX() + filtersStage.getRoot().findActor("honest").getWidth() - image4.getWidth(),
                                                titlePlayersNum.getY() - image4.getHeight());

                                        return true;
                                    }
                                }));
                    } else {
                        game.appController.settings.putBoolean("pl6", false);
                        game.appController.settings.flush();
                        game.appController.propertyController.pl6 = false;
                        image4.setDrawable(uncheck6);
                    }
                } else {
                    game.appController.settings.putBoolean("pl6", true);
                    game.appController.settings.flush();
                    game.appController.propertyController.pl6 = true;
                    image4.setDrawable(check6);
                }
                return true;
            }
        });
        // Each button is scaled to 0.9 times the title's y, keeping its aspect ratio, with its top
        // touching the title's bottom. Example: h 180 and appHeight 1280 give title y 180 − 38.4 =
        // 141.6, button height 127.44 and button y 14.16.
        image.setSize((image.getWidth() * ((0.9f * titlePlayersNum.getY()) / (float) image.getHeight())), (0.9f * titlePlayersNum.getY()));
        image.setPosition(filtersStage.getRoot().findActor("passing").getX(), titlePlayersNum.getY() - image.getHeight());
        image2.setSize((image2.getWidth() * ((0.9f * titlePlayersNum.getY()) / (float) image2.getHeight())), (0.9f * titlePlayersNum.getY()));
        // The order of these calls matters: button 4 (image2) is placed before button 3 (image1),
        // and button 6 (image4) before button 5 (image3), because the in-between buttons are
        // centred from their neighbours' final x values.
        image2.setPosition(playersNumGroup.getWidth() / (float) 2 - image2.getWidth() / (float) 2, titlePlayersNum.getY() - image2.getHeight());
        image1.setSize((image1.getWidth() * ((0.9f * titlePlayersNum.getY()) / (float) image1.getHeight())), (0.9f * titlePlayersNum.getY()));
        // Example: button 2 ending at x 200, button 4 starting at x 300 and a width of 80 put
        // button 3 at (300 + 200) / 2 − 40 = 210.
        image1.setPosition((image2.getX() + image.getX() + image.getWidth()) / (float) 2 - image1.getWidth() / (float) 2, titlePlayersNum.getY() - image1.getHeight());
        image4.setSize((image4.getWidth() * ((0.9f * titlePlayersNum.getY()) / (float) image4.getHeight())), (0.9f * titlePlayersNum.getY()));
        image4.setPosition(filtersStage.getRoot().findActor("modeGroup").getX() + filtersStage.getRoot().findActor("honest").getX() + filtersStage.getRoot().findActor("honest").getWidth() - image4.getWidth(), titlePlayersNum.getY() - image4.getHeight());
        image3.setSize((image3.getWidth() * ((0.9f * titlePlayersNum.getY()) / (float) image3.getHeight())), (0.9f * titlePlayersNum.getY()));
        image3.setPosition((image4.getX() + image2.getX() + image2.getWidth()) / (float) 2 - image3.getWidth() / (float) 2, titlePlayersNum.getY() - image3.getHeight());

        playersNumGroup.addActor(image);
        playersNumGroup.addActor(image1);
        playersNumGroup.addActor(image2);
        playersNumGroup.addActor(image3);
        playersNumGroup.addActor(image4);
        return playersNumGroup;
    }

    /**
     * Builds row 3 (y = 3h): a centred title and three toggles for dS24, dS36 and dS52. They are
     * laid out like the player row: left aligned with passing, middle centred, right aligned with
     * honest's right edge. A tap never clears the last selected size.
     */
    private Group create_deck_size_group() {
        Group deckSizeGroup = new Group();
        deckSizeGroup.setSize(game.appController.appWidth, h);
        deckSizeGroup.setPosition(game.appController.appWidth / (float) 2 - deckSizeGroup.getWidth() / (float) 2, 3 * h);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);
        final Label titleDeckSize = new Label(game.languageManager.getString("Deck"), ls);
        titleDeckSize.setTouchable(Touchable.disabled);
        titleDeckSize.setFontScale(0.3f);
        titleDeckSize.setHeight((float) 0.03 * game.appController.appHeight);
        titleDeckSize.setPosition(deckSizeGroup.getWidth() / (float) 2 - titleDeckSize.getMinWidth() / (float) 2, deckSizeGroup.getHeight() - titleDeckSize.getHeight());
        deckSizeGroup.addActor(titleDeckSize);

        final Drawable check24 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_cards_24_press"));
        final Drawable uncheck24 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_cards_24_"));

        final Drawable check36 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_cards_36_press"));
        final Drawable uncheck36 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_cards_36_"));

        final Drawable check52 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_cards_52_press"));
        final Drawable uncheck52 = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("find_game_cards_52_"));

        Image deckSize24, deckSize36, deckSize52;
        if (game.appController.propertyController.dS24) {
            deckSize24 = new Image(check24);
        } else {
            deckSize24 = new Image(uncheck24);
        }
        if (game.appController.propertyController.dS36) {
            deckSize36 = new Image(check36);
        } else {
            deckSize36 = new Image(uncheck36);
        }
        if (game.appController.propertyController.dS52) {
            deckSize52 = new Image(check52);
        } else {
            deckSize52 = new Image(uncheck52);
        }

        final Image image = deckSize24;
        final Image image1 = deckSize36;
        final Image image2 = deckSize52;
        image.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                // A selected dS24 is cleared only while dS36 or dS52 is true; otherwise it shakes
                // and snaps back.
                if (game.appController.propertyController.dS24) {
                    if ((!game.appController.propertyController.dS36) && (!game.appController.propertyController.dS52)) {
                        image.addAction(Actions.sequence(Actions.moveTo(image.getX() - image.getWidth() * 0.10f, image.getY(), 0.02f),
                                Actions.moveTo(image.getX() + image.getWidth() * 0.10f, image.getY(), 0.02f),
                                Actions.moveTo(image.getX() - image.getWidth() * 0.05f, image.getY(), 0.02f),
                                Actions.moveTo(image.getX() + image.getWidth() * 0.05f, image.getY(), 0.02f),
                                Actions.moveTo(image.getX(), image.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        image.setPosition(filtersStage.getRoot().findActor("passing").getX(),
                                                titleDeckSize.getY() - image.getHeight());

                                        return true;
                                    }
                                }));
                    } else {
                        game.appController.settings.putBoolean("dS24", false);
                        game.appController.settings.flush();
                        game.appController.propertyController.dS24 = false;
                        image.setDrawable(uncheck24);
                    }
                } else {
                    game.appController.settings.putBoolean("dS24", true);
                    game.appController.settings.flush();
                    game.appController.propertyController.dS24 = true;
                    image.setDrawable(check24);
                }
                return true;
            }
        });
        image1.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                // Same rule for dS36, checked against dS24 and dS52.
                if (game.appController.propertyController.dS36) {
                    if ((!game.appController.propertyController.dS24) && (!game.appController.propertyController.dS52)) {
                        image1.addAction(Actions.sequence(Actions.moveTo(image1.getX() - image1.getWidth() * 0.10f, image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() + image1.getWidth() * 0.10f, image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() - image1.getWidth() * 0.05f, image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX() + image1.getWidth() * 0.05f, image1.getY(), 0.02f),
                                Actions.moveTo(image1.getX(), image1.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // All three deck buttons have the same height, 0.9 times
                                        // the title's y, so using image's height gives the correct
                                        // y for this button too.
                                        image1.setPosition(deckSizeGroup.getWidth() / (float) 2 - image1.getWidth() / (float) 2,
                                                titleDeckSize.getY() - image.getHeight());

                                        return true;
                                    }
                                }));
                    } else {
                        game.appController.settings.putBoolean("dS36", false);
                        game.appController.settings.flush();
                        game.appController.propertyController.dS36 = false;
                        image1.setDrawable(uncheck36);
                    }
                } else {
                    game.appController.settings.putBoolean("dS36", true);
                    game.appController.settings.flush();
                    game.appController.propertyController.dS36 = true;
                    image1.setDrawable(check36);
                }
                return true;
            }
        });
        image2.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                // Same rule for dS52, checked against dS36 and dS24.
                if (game.appController.propertyController.dS52) {
                    if ((!game.appController.propertyController.dS36) && (!game.appController.propertyController.dS24)) {
                        image2.addAction(Actions.sequence(Actions.moveTo(image2.getX() - image2.getWidth() * 0.10f, image2.getY(), 0.02f),
                                Actions.moveTo(image2.getX() + image2.getWidth() * 0.10f, image2.getY(), 0.02f),
                                Actions.moveTo(image2.getX() - image2.getWidth() * 0.05f, image2.getY(), 0.02f),
                                Actions.moveTo(image2.getX() + image2.getWidth() * 0.05f, image2.getY(), 0.02f),
                                Actions.moveTo(image2.getX(), image2.getY(), 0.02f), new Action() {

                                    public boolean act(float delta) {

                                        // After the shake, the 52 button's right edge goes back to
                                        // honest's right edge, matching the initial layout below.
                                        image2.setPosition(filtersStage.getRoot().findActor("modeGroup").getX() + filtersStage.getRoot().findActor("honest").getX() + filtersStage.getRoot().findActor("honest").getWidth() - image2.getWidth(),
                                                titleDeckSize.getY() - image.getHeight());

                                        return true;
                                    }
                                }));
                    } else {
                        game.appController.settings.putBoolean("dS52", false);
                        game.appController.settings.flush();
                        game.appController.propertyController.dS52 = false;
                        image2.setDrawable(uncheck52);
                    }
                } else {
                    game.appController.settings.putBoolean("dS52", true);
                    game.appController.settings.flush();
                    game.appController.propertyController.dS52 = true;
                    image2.setDrawable(check52);
                }
                return true;
            }
        });
        // Same sizing as the player row: height 0.9 times the title's y, aspect ratio kept, top
        // edge under the title. All three y values are taken from deckSize24's height, which
        // equals the others'.
        deckSize24.setSize((deckSize24.getWidth() * ((0.9f * titleDeckSize.getY()) / (float) deckSize24.getHeight())), (0.9f * titleDeckSize.getY()));
        deckSize24.setPosition(filtersStage.getRoot().findActor("passing").getX(), titleDeckSize.getY() - deckSize24.getHeight());
        deckSize36.setSize((deckSize36.getWidth() * ((0.9f * titleDeckSize.getY()) / (float) deckSize36.getHeight())), (0.9f * titleDeckSize.getY()));
        deckSize36.setPosition(deckSizeGroup.getWidth() / (float) 2 - deckSize36.getWidth() / (float) 2, titleDeckSize.getY() - deckSize24.getHeight());
        deckSize52.setSize((deckSize52.getWidth() * ((0.9f * titleDeckSize.getY()) / (float) deckSize52.getHeight())), (0.9f * titleDeckSize.getY()));
        deckSize52.setPosition(filtersStage.getRoot().findActor("modeGroup").getX() + filtersStage.getRoot().findActor("honest").getX() + filtersStage.getRoot().findActor("honest").getWidth() - deckSize52.getWidth(),
                titleDeckSize.getY() - deckSize24.getHeight());
        deckSizeGroup.addActor(deckSize24);
        deckSizeGroup.addActor(deckSize36);
        deckSizeGroup.addActor(deckSize52);

        return deckSizeGroup;
    }

    /**
     * Builds the bet range slider: a grey line, a red segment between two square rollers, a value
     * bubble shown while dragging, and scale labels. Roller x and bet are linked by x = leftborder
     * + (rightborder − leftborder) · (log10(bet) − 2) / (n − 1). It returns the group and also
     * keeps it in betGroup for update_bets_titles.
     */
    private Group create_bet_group() {
        // n is changed only when cacheBetMax is not -1, and then only in steps of three decades of
        // betMax: at least 10^3 gives 2, 10^6 gives 5, 10^9 gives 8 and 10^12 gives 11. Otherwise
        // n keeps its starting value 2. Example: betMax 250000 gives dv 250 and n 2; show() later
        // refines this to 4.
        if (game.mConnector.cacheBetMax != -1) {
            double dv = game.appController.propertyController.betMax;
            if (dv >= 1000) {
                dv = dv / 1000;
                n = 2;
                if (dv >= 1000) {
                    dv = dv / 1000;
                    n = 5;
                    if (dv >= 1000) {
                        dv = dv / 1000;
                        n = 8;
                        if (dv >= 1000) {
                            dv = dv / 1000;
                            n = 11;
                        }
                    }
                }
            }
        }
        betGroup = new Group();
        // The group starts at row 5 (y = 5h) and its height is what remains below the top band.
        // Example: appHeight 1280, h 180 and bottomBarHeight 100 give 1280 − 720 − 187.5 = 372.5.
        betGroup.setSize(game.appController.appWidth, game.appController.appHeight - 4 * h - (float) 1.875 * game.appController.bottomBarHeight);
        betGroup.setPosition(0, 5 * h);
        Image betLine = new Image(game.appController.appTextureAtlas.findRegion("bet_line"));
        float f = 0.9f * betGroup.getWidth() * betLine.getHeight() / (float) betLine.getWidth();
        float blh = h / (float) 3;
        // The line covers the middle 90% of the width, is h/3 tall and sits 0.25h above the
        // group's bottom. Example: appWidth 720 and h 180 give a 648×60 line at (36, 45).
        betLine.setSize(0.9f * betGroup.getWidth(), blh);
        betLine.setPosition(0.05f * betGroup.getWidth(), 0.25f * h);
        betLine.setName("betLine");
        betGroup.addActor(betLine);

        Image betLineRed = new Image(game.appController.appTextureAtlas.findRegion("bet_line_sel"));
        // The red segment is 40% as tall as the line and centred on it vertically. Its x and width
        // set here are replaced once both rollers are placed.
        betLineRed.setSize(betLine.getWidth() * (float) 0.5, betLine.getHeight() * (float) 0.4);
        betLineRed.setPosition(betLine.getWidth() * (float) 0.25, betLine.getY() + betLine.getHeight() / (float) 2 - betLineRed.getHeight() / (float) 2);
        betLineRed.setName("betLineRed");
        betGroup.addActor(betLineRed);

        betRollerLeft = new Image(game.appController.appTextureAtlas.findRegion("roller_in_square"));
        // Rollers are squares three line-heights tall, which equals h.
        float bh = (float) 3 * betLine.getHeight();
        betRollerLeft.setSize(bh, bh);
        // The limits keep a roller's centre 0.0231 of the line width inside each end. Example:
        // line x 36, width 648 and roller 180 give (int)(36 + 14.97 − 90) = −39 (the cast
        // truncates toward zero) and (int)(36 + 648 − 14.97 − 90) = 579. Roller centres then
        // travel from about 51 to 669.
        leftborder = (int) (betLine.getX() + (float) 0.0231023100 * betLine.getWidth() - betRollerLeft.getWidth() / (float) 2);
        rightborder = (int) (betLine.getX() + betLine.getWidth() - (float) 0.0231023100 * betLine.getWidth() - betRollerLeft.getWidth() / (float) 2);
        // Places the left roller from betLeft on the log scale. Example with n 2 and the limits
        // above: bet 100 gives −39, 1000 gives 579, and 316 gives about −39 + 0.4997 · 618 ≈ 270.
        betRollerLeft.setPosition((float) ((rightborder - leftborder) * (Math.log10((double) betLeft) - 2) / (double) (n - 1)) + leftborder,
                (betLine.getY() + betLine.getHeight() / (float) 2 - betRollerLeft.getWidth() / (float) 2));
        betRollerLeft.setName("betRollerLeft");
        betGroup.addActor(betRollerLeft);

        Image betRollerRight = new Image(game.appController.appTextureAtlas.findRegion("roller_in_square"));
        betRollerRight.setSize(bh, bh);
        // Recomputed with the right roller's width, which equals the left's, so the value does not
        // change.
        rightborder = (int) (betLine.getX() + betLine.getWidth() - (float) 0.0231023100 * betLine.getWidth() - betRollerRight.getWidth() / (float) 2);
        betRollerRight.setPosition((float) ((rightborder - leftborder) * (Math.log10((double) betRight) - 2) / (double) (n - 1)) + leftborder,
                (betLine.getY() + betLine.getHeight() / (float) 2 - betRollerRight.getWidth() / (float) 2));
        betRollerRight.setName("betRollerRight");
        betGroup.addActor(betRollerRight);

        final Image bubbleBetImage = new Image(game.appController.appTextureAtlas.findRegion("slider_bubble"));
        // The bubble's size and height are fixed fractions of the roller, and it sits above the
        // roller. Only its x changes during a drag, and it stays hidden until a roller is dragged.
        bubbleBetImage.setSize(0.85087719f * betRollerLeft.getWidth(), 0.48245614f * betRollerLeft.getHeight());
        bubbleBetImage.setVisible(false);
        bubbleBetImage.setY(betRollerLeft.getY() + (float) 0.71929824561403508772 * betRollerLeft.getHeight());
        betGroup.addActor(bubbleBetImage);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);

        // This text is overwritten by format_bet on every drag step before the label is made
        // visible.
        final Label bubbleBetLabel = new Label("5.55K", ls);
        bubbleBetLabel.setTouchable(Touchable.disabled);
        bubbleBetLabel.setFontScale(0.2f);
        bubbleBetLabel.setHeight(0.03f * game.appController.appHeight);
        bubbleBetLabel.setWidth((float) 0.98 * bubbleBetImage.getWidth());
        // The label is centred on the bubble horizontally and placed at 60% of the bubble's
        // height.
        bubbleBetLabel.setPosition(bubbleBetImage.getX() + bubbleBetImage.getWidth() / (float) 2 - bubbleBetLabel.getWidth() / (float) 2, (float) .6 * bubbleBetImage.getHeight() - bubbleBetLabel.getHeight() / (float) 2 + bubbleBetImage.getY());
        bubbleBetLabel.setVisible(false);
        bubbleBetLabel.setAlignment(Align.center);
        betGroup.addActor(bubbleBetLabel);

        // The red segment runs from the left roller's centre to the right roller's centre. The
        // rollers are equally wide, so the distance between their x values equals the distance
        // between their centres.
        betLineRed.setWidth(betRollerRight.getX() - betRollerLeft.getX());
        betLineRed.setX(betRollerLeft.getX() + betRollerLeft.getWidth() / (float) 2);

        // Drag handling for the left roller. During a drag it moves the roller, segment and bubble
        // and updates betLeft; on release it saves betLeft.
        betRollerLeft.addListener(new InputListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning true claims the touch, so this listener also receives the following
                // touchDragged and touchUp events.
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {

                // Uses the pointer's x from Gdx.input rather than the event's local x, minus half
                // the roller width so the roller's centre follows the finger. It is then clamped
                // to the roller limits.
                float xpos = Gdx.input.getX() - betRollerLeft.getWidth() / (float) (2);
                if (xpos < leftborder) {
                    xpos = leftborder;
                } else if (xpos > rightborder) {
                    xpos = rightborder;
                }
                long bltemp = get_bet(xpos);

                // The move is accepted only while the range still spans at least one decade, that
                // is 10 × left ≤ right. Example: with betRight 5000, a drag giving 400 is accepted
                // (4000 ≤ 5000) and one giving 600 is not (6000 > 5000).
                if (10 * bltemp <= betRight) {
                    betRollerLeft.setX(xpos);
                    betLineRed.setWidth(betRollerRight.getX() - betRollerLeft.getX());
                    betLineRed.setX(betRollerLeft.getX() + betRollerLeft.getWidth() / (float) 2);
                    // The bubble is centred over the roller's centre, then its label text and
                    // position are refreshed before both are shown.
                    bubbleBetImage.setX(betRollerLeft.getWidth() / (float) 2 + xpos - bubbleBetImage.getWidth() / (float) 2);
                    bubbleBetLabel.setText("" + game.appController.propertyController.format_bet(bltemp));
                    bubbleBetLabel.setPosition(bubbleBetImage.getX() + bubbleBetImage.getWidth() / (float) 2 - bubbleBetLabel.getWidth() / (float) 2, bubbleBetImage.getY() + (float) .6 * bubbleBetImage.getHeight() - bubbleBetLabel.getHeight() / (float) 2);
                    bubbleBetImage.setVisible(true);
                    bubbleBetLabel.setVisible(true);
                    betLeft = bltemp;
                } else {
                    // When the move is refused, the left roller is pinned at betRight / 10 using
                    // long division. Example: betRight 5000 pins it at 500, drawn at log10(500) on
                    // the scale, and the bubble shows that value.
                    float xx = (float) ((rightborder - leftborder) * (Math.log10(betRight / (long) 10) - 2) / (double) (n - 1)) + leftborder;
                    betRollerLeft.setX(xx);
                    betLineRed.setWidth(betRollerRight.getX() - betRollerLeft.getX());
                    betLineRed.setX(betRollerLeft.getX() + betRollerLeft.getWidth() / (float) 2);
                    bubbleBetImage.setX(betRollerLeft.getWidth() / (float) 2 + xx - bubbleBetImage.getWidth() / (float) 2);
                    bubbleBetLabel.setText("" + game.appController.propertyController.format_bet(betRight / (long) 10));
                    bubbleBetLabel.setPosition(bubbleBetImage.getX() + bubbleBetImage.getWidth() / (float) 2 - bubbleBetLabel.getWidth() / (float) 2, (float) .6 * bubbleBetImage.getHeight() - bubbleBetLabel.getHeight() / (float) 2 + bubbleBetImage.getY());
                    bubbleBetImage.setVisible(true);
                    bubbleBetLabel.setVisible(true);
                    betLeft = betRight / (long) 10;
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // On release the working betLeft is copied into propertyController and written and
                // flushed to settings; then the bubble is hidden.
                game.appController.propertyController.betLeft = betLeft;
                game.appController.settings.putLong("betLeft", betLeft);
                game.appController.settings.flush();
                bubbleBetImage.setVisible(false);
                bubbleBetLabel.setVisible(false);

            }
        });

        // Drag handling for the right roller, mirroring the left one: the move is accepted only
        // while the range keeps at least one decade, otherwise it is pinned.
        betRollerRight.addListener(new InputListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {

                // Same screen-x mapping and clamping as for the left roller.
                float xpos = Gdx.input.getX() - betRollerRight.getWidth() / (float) (2);
                if (xpos < leftborder) {
                    xpos = leftborder;
                } else if (xpos > rightborder) {
                    xpos = rightborder;
                }

                long brtemp = get_bet(xpos);

                // Uses long division, so brtemp / 10 ≥ betLeft. Example: betLeft 300 accepts 3000
                // and 3009 (both give 300) but refuses 2999 (299 < 300).
                if (brtemp / 10 >= betLeft) {
                    betRollerRight.setX(xpos);
                    betLineRed.setWidth(betRollerRight.getX() - betRollerLeft.getX());
                    betLineRed.setX(betRollerLeft.getX() + betRollerLeft.getWidth() / (float) 2);
                    bubbleBetImage.setX(betRollerRight.getWidth() / (float) 2 + xpos - bubbleBetImage.getWidth() / (float) 2);
                    bubbleBetLabel.setText("" + game.appController.propertyController.format_bet(brtemp));
                    bubbleBetLabel.setPosition(bubbleBetImage.getX() + bubbleBetImage.getWidth() / (float) 2 - bubbleBetLabel.getWidth() / (float) 2, bubbleBetImage.getY() + (float) .6 * bubbleBetImage.getHeight() - bubbleBetLabel.getHeight() / (float) 2);
                    bubbleBetImage.setVisible(true);
                    bubbleBetLabel.setVisible(true);
                    betRight = brtemp;
                } else {
                    // When the move is refused, the right roller is pinned at 10 × betLeft and the
                    // bubble shows that value.
                    float xx = (float) ((rightborder - leftborder) * (Math.log10(10 * betLeft) - 2) / (double) (n - 1)) + leftborder;
                    betRollerRight.setX(xx);
                    betLineRed.setWidth(betRollerRight.getX() - betRollerLeft.getX());
                    betLineRed.setX(betRollerLeft.getX() + betRollerLeft.getWidth() / (float) 2);
                    bubbleBetImage.setX(betRollerRight.getWidth() / (float) 2 + xx - bubbleBetImage.getWidth() / (float) 2);
                    bubbleBetLabel.setText("" + game.appController.propertyController.format_bet(10 * betLeft));
                    bubbleBetLabel.setPosition(bubbleBetImage.getX() + bubbleBetImage.getWidth() / (float) 2 - bubbleBetLabel.getWidth() / (float) 2, (float) .6 * bubbleBetImage.getHeight() - bubbleBetLabel.getHeight() / (float) 2 + bubbleBetImage.getY());
                    bubbleBetImage.setVisible(true);
                    bubbleBetLabel.setVisible(true);
                    betRight = 10 * betLeft;
                }

            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // On release the working betRight is copied into propertyController, written and
                // flushed to settings, and the bubble is hidden.
                game.appController.propertyController.betRight = betRight;
                game.appController.settings.putLong("betRight", betRight);
                game.appController.settings.flush();
                bubbleBetImage.setVisible(false);
                bubbleBetLabel.setVisible(false);
            }
        });

        // Renamed after setup; from here on the left roller is reached through the betRollerLeft
        // field, which is how update_bets_titles moves it.
        betRollerLeft.setName("betRoller");
        Label.LabelStyle lsb = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        // With a cacheBetMax other than -1, n labels mark the decades 10^2 to 10^(n+1) and are
        // named bL0, bL1 and so on, so update_bets_titles can find and remove them. Otherwise n is
        // still 2 at this point, and two labels named l1 and l2 mark the two ends of the 100..1000
        // scale.
        if (game.mConnector.cacheBetMax != -1) {
            Label[] l = new Label[n];
            for (int i = 0; i < n; i++) {
                l[i] = new Label(game.appController.propertyController.format_bet((long) Math.pow(10, i + 2)), lsb);
                l[i].setName("bL" + i);
                l[i].setTouchable(Touchable.disabled);
                l[i].setFontScale(4 / (float) 30);
                l[i].setHeight((float) 0.02 * game.appController.appHeight);
                // The tick offset (rightborder − leftborder) · i / (n − 1) is computed in int
                // arithmetic, so it truncates. Example: span 618 and n 4 give 0, 206, 412 and 618.
                l[i].setPosition(betLine.getX() + (rightborder - leftborder) * i / (n - 1), betLine.getY() - l[i].getHeight());
                betGroup.addActor(l[i]);
            }
            // The first and last labels are moved off their tick positions by the border value
            // plus half their own text width.
            l[0].setX(betLine.getX() + leftborder + l[0].getMinWidth() * (float) 0.50);
            l[n - 1].setX(betLine.getX() + rightborder + l[n - 1].getMinWidth() * (float) 0.50);
        } else {
            Label l1 = new Label("100", lsb);
            Label l2 = new Label("1K", lsb);
            l1.setName("l1");
            l2.setName("l2");
            l1.setTouchable(Touchable.disabled);
            l1.setFontScale(4 / (float) 30);
            l1.setHeight((float) 0.02 * game.appController.appHeight);
            l2.setTouchable(Touchable.disabled);
            l2.setFontScale(4 / (float) 30);
            l2.setHeight((float) 0.02 * game.appController.appHeight);
            l1.setPosition(betLine.getX() + leftborder, betLine.getY() - l1.getHeight());
            l2.setPosition(betLine.getX() + rightborder, betLine.getY() - l1.getHeight());
            betGroup.addActor(l1);
            betGroup.addActor(l2);
        }

        betGroup.setName("betgroup");
        return betGroup;
    }

    /**
     * Recomputes n from propertyController.betMax at one-decade steps, replaces every scale label,
     * and moves both rollers and the red segment onto the new scale. It relies on create_bet_group
     * having run, because it reads the betLine and betRollerRight actors by name and uses
     * betGroup, betRollerLeft and the border fields.
     */
    public void update_bets_titles() {
        double dv = game.appController.propertyController.betMax;
        // n becomes the number of decades from 100 up to the largest power of ten not above
        // betMax. Example: 50000 gives dv 50 and n 3 (100, 1K, 10K labels); 250000 gives 4;
        // anything from 10^12 up gives 11. If betMax is below 1000, n keeps its previous value.
        if (dv >= 1000) {
            dv = dv / 1000;
            n = 2;
            if (dv >= 10) {
                n = 3;
                if (dv >= 100) {
                    n = 4;
                }
            }
            if (dv >= 1000) {
                dv = dv / 1000;
                n = 5;
                if (dv >= 10) {
                    n = 6;
                    if (dv >= 100) {
                        n = 7;
                    }
                }
                if (dv >= 1000) {
                    dv = dv / 1000;
                    n = 8;
                    if (dv >= 10) {
                        n = 9;
                        if (dv >= 100) {
                            n = 10;
                        }
                    }
                    if (dv >= 1000) {
                        dv = dv / 1000;
                        n = 11;
                    }
                }
            }
        }
        // Both label sets are removed whichever branch created them. The loop stops at 11 because
        // n never goes above 11, so bL0 to bL10 covers every possible label.
        if (filtersStage.getRoot().findActor("l1") != null) {
            filtersStage.getRoot().findActor("l1").remove();
        }
        if (filtersStage.getRoot().findActor("l2") != null) {
            filtersStage.getRoot().findActor("l2").remove();
        }
        for (int i = 0; i < 11; i++) {
            if (filtersStage.getRoot().findActor("bL" + i) != null) {
                filtersStage.getRoot().findActor("bL" + i).remove();
            }
        }
        Image betLine = (Image) filtersStage.getRoot().findActor("betLine");

        Label.LabelStyle lsb = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);

        // Labels are rebuilt exactly as in create_bet_group, including the int-truncated tick
        // offsets and the shifted first and last labels.
        Label[] l = new Label[n];
        for (int i = 0; i < n; i++) {
            l[i] = new Label("" + game.appController.propertyController.format_bet((long) Math.pow(10, i + 2)), lsb);
            l[i].setName("bL" + i);
            l[i].setTouchable(Touchable.disabled);
            l[i].setFontScale(4 / (float) 30);
            l[i].setHeight((float) 0.02 * game.appController.appHeight);
            l[i].setPosition(betLine.getX() + (rightborder - leftborder) * i / (n - 1), betLine.getY() - l[i].getHeight());
            betGroup.addActor(l[i]);
        }
        l[0].setX(betLine.getX() + leftborder + l[0].getMinWidth() * (float) 0.50);
        l[n - 1].setX(betLine.getX() + rightborder + l[n - 1].getMinWidth() * (float) 0.50);

        // The rollers are moved to match the new n. The right roller is found by name, while the
        // left is reached through its field because it was renamed. The red segment is then
        // stretched between the roller centres.
        betRollerLeft.setPosition((float) ((rightborder - leftborder) * (Math.log10(betLeft) - 2) / (double) (n - 1)) + leftborder,
                (betLine.getY() + betLine.getHeight() / (float) 2 - betRollerLeft.getWidth() / (float) 2));

        ((Image) filtersStage.getRoot().findActor("betRollerRight")).setPosition((float) ((rightborder - leftborder) * (Math.log10(betRight) - 2) / (double) (n - 1)) + leftborder,
                (betLine.getY() + betLine.getHeight() / (float) 2 - ((Image) filtersStage.getRoot().findActor("betRollerRight")).getWidth() / (float) 2));

        ((Image) filtersStage.getRoot().findActor("betLineRed")).setWidth(((Image) filtersStage.getRoot().findActor("betRollerRight")).getX() - betRollerLeft.getX());
        ((Image) filtersStage.getRoot().findActor("betLineRed")).setX(betRollerLeft.getX() + betRollerLeft.getWidth() / (float) 2);
    }

    // maps a roller x-position to a bet on a log10 scale starting at 100
    private long get_bet(float pos) {
        long bet;
        bet = (long) (betLeft);
        // Inverts the roller-position formula: bet = 10^(2 + (n − 1)(pos −
        // leftborder)/(rightborder − leftborder)), truncated to long. Example with n 2: pos at
        // leftborder gives 100, at rightborder 1000, and halfway 10^2.5 ≈ 316.2, which truncates
        // to 316.
        bet = (long) Math.pow(10, 2 + (float) (n - 1) * (pos - leftborder) / (float) (rightborder - leftborder));
        return bet;
    }
}
