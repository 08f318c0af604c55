/*
 * Builds and runs a filter screen on its own scene2d Stage, where each lobby search option is an
 * image (and usually a label) whose pressed or normal look mirrors a boolean read from and written
 * to game.getAppController().getStats(). show() creates the stage and fixed chrome, then
 * layoutPanel/populatePanels assemble one panel group from three bands: four two-image game-mode
 * columns at the bottom, a deck-and-speed row above them and a player-count row on top. The upper
 * rows place their icons by looking up actors named "passing", "drawGroup" and "drawOff" on the
 * stage and by reading playersHeader, so the game-mode band must be on the stage and the players
 * row built before the cards row. Touch listeners enforce selection rules by refusing a toggle and
 * shaking the icons involved. resize throws the whole panel away and rebuilds it.
 */
package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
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
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;

import app.betting.BetRangeSlider;
import app.betting.LoadingRow;
import app.betting.ScaledLabel;

/**
 * All icons, headers and sizes are kept in fields rather than locals so that a listener in one row
 * can shake or reposition icons that belong to another row or column.
 */
public class FilterScreen implements Screen {
    /**
     * Created in show(); its height and y feed the panel height and the bet slider position, so it
     * must exist before layoutPanel or resize run.
     */
    LoadingRow titleBar;
    BetRangeSlider bottomPanel;
    /**
     * Root of the three option bands; layoutPanel replaces it with a new Group, so after a resize
     * every icon field points at the newly built actors and the old ones are off the stage.
     */
    Group panelGroup;

    CardGameApp game;
    /**
     * Usable height between title bar and bottom bar times 0.9; the option panel gets 0.8 of it
     * (contentHeight) and the bet slider strip 0.2, e.g. 774 splits into 619.2 and 154.8.
     */
    float panelHeight;
    float contentHeight;
    float panelWidth;
    /**
     * Its y is the top line for every icon in both the players and the cards rows, at layout time
     * and in the snap-back actions that end each shake, so buildPlayersGroup must run before
     * buildCardsGroup.
     */
    ScaledLabel playersHeader;
    /**
     * Field because the All icon's snap-back after a shake copies this image's x.
     */
    Image neighborsIcon;
    /**
     * Shaken from the 2, 3, 5 and 6 player listeners as well as from its own, so the reference has
     * to outlive buildNeighborsGroup; allLabel moves along with it.
     */
    Image allIcon;
    Label allLabel;
    /**
     * Player-count images 2 to 6. The layout of 3 and 5 depends on the x of their neighbours, and
     * each count's listener may shake other counts, which is why all five are fields.
     */
    Image twoPlayersIcon;
    Image threePlayersIcon;
    Image fourPlayersIcon;
    Image fivePlayersIcon;
    Image sixPlayersIcon;
    ScaledLabel dealModeHeader;
    ScaledLabel speedHeader;

    /**
     * Holds the 24-card deck image of the cards row; the 2 and 3 player listeners shake it when
     * the rule about a lone 24-card deck refuses a change.
     */
    Image passingIcon;

    /**
     * Share of a row's height given to its header; the icons get the remaining 0.75, e.g. a
     * 200-high row leaves 150 for icon height.
     */
    float headerRatio = 0.25f;
    public String betMin = "100", betMax = "1000";

    /**
     * Takes the running application listener as the game; it must be a CardGameApp or the cast
     * throws ClassCastException. No actors are built here; that waits for show().
     */
    public FilterScreen() {
        game = (CardGameApp) Gdx.app.getApplicationListener();
    }

    /**
     * Builds the deck-size and speed row. Its icon x positions follow the players row column by
     * column: 24 at the "passing" x like 2, 36 midway like 3, 52 centred like 4, normal speed
     * midway like 5 and fast speed right-aligned like 6, so the two rows line up.
     */
    private Group buildCardsGroup() {
        Group cardsGroup = new Group();

        // A quarter of the panel height; with y at two slices this row covers 0.5 to 0.75 of the
        // panel, e.g. 400 to 600 for an 800-high panel.
        float verticalSliceSize = panelGroup.getHeight() * 0.25f;

        cardsGroup.setSize(panelGroup.getWidth(), verticalSliceSize);

        cardsGroup.setPosition(0, verticalSliceSize * 2);

        // The Deck and Speed headers get 0.6 and 0.4 of the panel width, together the whole row,
        // and both are 0.3 of the row high rather than headerRatio of it.
        dealModeHeader = new ScaledLabel(game.getTexts().translate("Deck"),
                game.getAppController().getWhiteStyle(),
                headerRatio,
                Touchable.disabled,
                panelGroup.getWidth() * 0.6f,
                cardsGroup.getHeight() * 0.3f,
                Align.center,
                0,
                cardsGroup.getHeight() * 0.7f);
        cardsGroup.addActor(dealModeHeader);
        // Every option has a normal and a pressed region; the pressed one marks a selected option
        // and is swapped in by the listeners.
        TextureRegionDrawable passingIcon24Selected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_cards_24_press"));
        TextureRegionDrawable passingIcon24 = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_cards_24_"));

        TextureRegionDrawable passingIcon36Selected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_cards_36_press"));
        TextureRegionDrawable passingIcon36 = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_cards_36_"));

        TextureRegionDrawable passingIcon52Selected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_cards_52_press"));
        TextureRegionDrawable passingIcon52 = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_cards_52_"));

        // The starting drawable mirrors the saved deck flag, so the screen opens showing the
        // current selection.
        if (game.getAppController().getStats().getDeck24()) {
            passingIcon = new Image(passingIcon24Selected);
        } else {
            passingIcon = new Image(passingIcon24);
        }

        Image passingIconT36 = null;
        if (game.getAppController().getStats().getDeck36()) {
            passingIconT36 = new Image(passingIcon36Selected);
        } else {
            passingIconT36 = new Image(passingIcon36);
        }

        Image passingIconT52 = null;
        if (game.getAppController().getStats().getDeck52()) {
            passingIconT52 = new Image(passingIcon52Selected);
        } else {
            passingIconT52 = new Image(passingIcon52);
        }

        Touchable disabled = Touchable.disabled;
        // Only a second name for passingIconT52: both refer to the same 52-card image, and the
        // code below uses either.
        Image finalPassingIconT = passingIconT52;
        // 24-card toggle: when on, it turns off only if the 36 or the 52 deck is also on, so at
        // least one deck stays selected; otherwise the icon shakes and the flag is untouched. When
        // off, it always turns on.
        passingIcon.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The click plays before any rule check, so refused taps click as well.
                if (game.getSoundBank().sfxEnabled)
                    game.getSoundBank().button.play();
                if (game.getAppController().getStats().getDeck24()) {
                    // only turn off 24 if any other card decks are selected
                    if (game.getAppController().getStats().getDeck36()
                            || game.getAppController().getStats().getDeck52()) {
                        game.getAppController().getStats().setDeck24(false);
                        passingIcon.setDrawable(passingIcon24);
                    }
                    else{
                            Actor actor = passingIcon;
                            // Shake: four 0.02 s moves to x minus 10%, plus 10%, minus 5% and plus
                            // 5% of the icon width, then back to x, 0.1 s in all. Every moveTo
                            // target is computed now from the current x, so a tap during a running
                            // shake would measure from an already displaced x.
                            actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - passingIcon.getWidth() * 0.1f, passingIcon.getY(), 0.02f),
                                    Actions.moveTo(passingIcon.getX() + passingIcon.getWidth() * 0.1f, passingIcon.getY(), 0.02f),
                                    Actions.moveTo(passingIcon.getX() - passingIcon.getWidth() * 0.05f, passingIcon.getY(), 0.02f),
                                    Actions.moveTo(passingIcon.getX() + passingIcon.getWidth() * 0.05f, passingIcon.getY(), 0.02f),
                                    Actions.moveTo(passingIcon.getX(), passingIcon.getY(), 0.02f),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {

                                            // This last action re-applies the layout position from
                                            // the "passing" actor and playersHeader instead of a
                                            // stored x, so the icon comes to rest at its proper
                                            // spot even after overlapping shakes; returning true
                                            // ends the action on its first act.
                                            passingIcon.setPosition(game.stage.getRoot().findActor("passing").getX(), playersHeader.getY() - passingIcon.getHeight());
                                            return true;
                                        }
                                    }
                            ));

                        }

                } else {

                    game.getAppController().getStats().setDeck24(true);
                    passingIcon.setDrawable(passingIcon24Selected);
                }

                return true;
            }
        });
        // The 36 and 52 images use separate listener classes; besides its own normal and pressed
        // drawables, the 36 listener also receives the 52 image and the 52 listener receives the
        // cards group.
        passingIconT36.addListener(new FilterScreen$ToggleImageListener(this, passingIconT36, passingIcon36, finalPassingIconT, passingIcon36Selected));
        finalPassingIconT.addListener(new FilterScreen$ToggleShakeListener(this, finalPassingIconT, passingIcon52, cardsGroup, passingIcon52Selected));

        speedHeader = new ScaledLabel(game.getTexts().translate("Speed"),
                game.getAppController().getWhiteStyle(),
                headerRatio,
                disabled,
                panelGroup.getWidth() * 0.4f,
                cardsGroup.getHeight() * 0.3f,
                Align.center,
                panelGroup.getWidth() * 0.6f,
                cardsGroup.getHeight() * 0.7f);
        cardsGroup.addActor(speedHeader);


        // Fast and normal speed images; fast starts pressed when getSmartFlip is set and normal
        // when getSkipNoFlip is set.
        TextureRegionDrawable speedIconSelected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_speed_fast_press"));
        TextureRegionDrawable speedIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_speed_fast"));
        TextureRegionDrawable speedIcon2Selected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_speed_normal_press"));
        TextureRegionDrawable speedIcon2 = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_speed_normal"));

        Image speedFastIcon = null;
        if (game.getAppController().getStats().getSmartFlip()) {
            speedFastIcon = new Image(speedIconSelected);
        } else {
            speedFastIcon = new Image(speedIcon);
        }

        Image speedNormalIcon = null;
        if (game.getAppController().getStats().getSkipNoFlip()) {
            speedNormalIcon = new Image(speedIcon2Selected);
        } else {
            speedNormalIcon = new Image(speedIcon2);
        }

        ToggleImageListener2 speedNormalIconListener;
        // The normal-speed listener is also handed the fast-speed image and the 52-card image,
        // while the fast one gets only its own image and drawables.
        speedNormalIcon.addListener(speedNormalIconListener = new ToggleImageListener2(this, speedNormalIcon, speedIcon2, speedFastIcon, passingIconT52, speedIcon2Selected));
        speedFastIcon.addListener(new ToggleDrawableListener(this, speedFastIcon, speedIcon, speedIconSelected));

        float downScale4;
        // Common icon height for the row: 0.75 of the row height, lowered when the 36-card image
        // at that height would be wider than a fifth of the row. Example: a 1000x200 row gives
        // 150; a 160x100 image would be 240 wide, over 200, so the height becomes 200*100/160 =
        // 125.
        downScale4 = (1f - headerRatio) * cardsGroup.getHeight();

        if (passingIconT36.getWidth() * downScale4 / passingIconT36.getHeight() > cardsGroup.getWidth() * 0.2f) {
            downScale4 = cardsGroup.getWidth() * 0.2f * passingIconT36.getHeight() / passingIconT36.getWidth();
        }
        Actor actor2 = passingIcon;
        // Width is scaled by the same factor as height, which keeps the native aspect because a
        // new Image starts at its drawable's size.
        actor2.setSize(actor2.getWidth() * downScale4 / passingIcon.getHeight(), downScale4);
        // Left-aligned with the "passing" image. That x is local to the Passing column, and it
        // serves as a panel x only because the column and the game-mode band both sit at x 0.
        passingIcon.setPosition(
                game.stage.getRoot().findActor("passing").getX(),
                playersHeader.getY() - passingIcon.getHeight()
        );
        // The 52 image is centred in the row and must be placed before the 36 image, whose x is
        // derived from it.
        finalPassingIconT.setSize(finalPassingIconT.getWidth() * downScale4 / finalPassingIconT.getHeight(), downScale4);
        finalPassingIconT.setPosition(cardsGroup.getWidth() / 2 - finalPassingIconT.getWidth() / 2, playersHeader.getY() - finalPassingIconT.getHeight());

        passingIconT36.setSize(passingIconT36.getWidth() * downScale4 / passingIconT36.getHeight(), downScale4);
        // The 36 image is centred in the gap between the right edge of the 24 image and the left
        // edge of the 52 image. Example: 24 spans 50 to 175 and 52 starts at 437.5, the gap centre
        // is 306.25, so a 125-wide image starts at 243.75.
        passingIconT36.setPosition((finalPassingIconT.getX()
                + passingIcon.getX()+passingIcon.getWidth())/2-passingIconT36.getWidth()/2, playersHeader.getY() - passingIconT36.getHeight());

        speedFastIcon.setSize(speedFastIcon.getWidth() * downScale4 / speedFastIcon.getHeight(), downScale4);
        // Right edge aligned with the "Draw off" image: drawGroup's x in the game-mode band plus
        // that image's x and width inside drawGroup give the edge in panel coordinates.
        speedFastIcon.setPosition(
                game.stage.getRoot().findActor("drawGroup").getX()+
                game.stage.getRoot().findActor("drawOff").getX() +
                game.stage.getRoot().findActor("drawOff").getWidth() -
                speedFastIcon.getWidth(),
                playersHeader.getY() - speedFastIcon.getHeight());
        speedNormalIcon.setSize(speedNormalIcon.getWidth() * downScale4 / speedNormalIcon.getHeight(), downScale4);
        // Normal speed is centred between the 52 image's right edge and the fast image's left
        // edge, so both must already be placed.
        speedNormalIcon.setPosition(
                (speedFastIcon.getX()+ finalPassingIconT.getX()+finalPassingIconT.getWidth())/2-speedNormalIcon.getWidth()/2,
                playersHeader.getY() - speedNormalIcon.getHeight());

        // Icons are added after every position is known; the headers went in first, so the icons
        // draw above them.
        cardsGroup.addActor(passingIcon);
        cardsGroup.addActor(passingIconT36);
        cardsGroup.addActor(finalPassingIconT);
        cardsGroup.addActor(speedFastIcon);
        cardsGroup.addActor(speedNormalIcon);

        return cardsGroup;
    }

    /**
     * Builds the rightmost game-mode column: a Draw off image stacked over a Draw on image, each
     * with a label. The group is named "drawGroup" and the upper image "drawOff" because the
     * players and cards rows look both up on the stage to right-align their last icon; renaming
     * either breaks those lookups.
     */
    private Group buildDrawOptions(float width, float height) {
        Group draw = new Group();
        draw.setSize(width, height);
        draw.setName("drawGroup");
        TextureRegionDrawable drawOffIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_nichya_off"));
        TextureRegionDrawable drawOffIconSelected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_nichya_off_press"));

        TextureRegionDrawable drawOnIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_nichya_on"));
        TextureRegionDrawable drawOnIconSelected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_nichya_on_press"));

        // Label scale starts at 0.08 on tablets, else 0.1, and label height at 1.5% of the screen
        // height. Below a 500 px screen height (0.02 of it truncates under 10) the height is fixed
        // at 10 and the scale becomes 10 over 15% of the screen height, e.g. 400 px gives 10/60,
        // about 0.167. The global font scale is applied further down.
        float _fontScaleY = game.getMenuHandler().isTablet() ? 0.08f : 0.1f;
        float _fontHeight = game.getAppController().getScreenHeight() * 0.015f;

        if ((int) (game.getAppController().getScreenHeight() * 0.02f) < 10) {
            float screenHeight = game.getAppController().getScreenHeight() * 0.15f;
            _fontHeight = 10;
            _fontScaleY = 10 / screenHeight;
        }

        Image drawOffIconActual;
        Label.LabelStyle drawOffIconLS;
        // Each label style is a fresh copy of the red or white style, picked by the saved flag, so
        // a later change to this style's fontColor affects only its own label and not the shared
        // style.
        if (game.getAppController().getStats().getDealOff()) {
            drawOffIconActual = new Image(drawOffIconSelected);
            drawOffIconLS = new Label.LabelStyle(game.getAppController().getRedStyle());
        } else {
            drawOffIconActual = new Image(drawOffIcon);
            drawOffIconLS = new Label.LabelStyle(game.getAppController().getWhiteStyle());
        }

        Image drawOnIconActual;
        Label.LabelStyle drawOnIconLS;
        if (game.getAppController().getStats().getDealOn()) {
            drawOnIconActual = new Image(drawOnIconSelected);
            drawOnIconLS = new Label.LabelStyle(game.getAppController().getRedStyle());
        } else {
            drawOnIconActual = new Image(drawOnIcon);
            drawOnIconLS = new Label.LabelStyle(game.getAppController().getWhiteStyle());
        }

        float downScale3;
        float downScale4;

        // Each image gets half the column height; if that makes it wider than the column, it is
        // fitted to the width instead. Example: a 262.5x320 column gives 160 high; a 200x100 image
        // would then be 320 wide, so it becomes 262.5 wide and 100*262.5/200 = 131.25 high.
        downScale3 = height * 0.5f;
        downScale4 = (drawOffIconActual.getWidth() * downScale3) / drawOffIconActual.getHeight();
        if (downScale4 > width) {
            downScale3 = (drawOffIconActual.getHeight() * width) / drawOffIconActual.getWidth();
            downScale4 = width;
        }

        // The upper image fixes the size; the lower one takes the same width and a height reduced
        // by a fixed factor.
        drawOffIconActual.setSize(downScale4, downScale3);
        drawOnIconActual.setSize(downScale4, downScale3 * 0.9726027f);

        // The lower image is placed so the stacked pair is centred vertically, and the upper one
        // starts at its top. Example: column 320 high, images 131.25 and about 127.65 high, lower
        // y about 30.55 and upper y about 158.2.
        drawOnIconActual.setPosition(
                (draw.getWidth() - drawOnIconActual.getWidth()) * 0.5f,
                (height - drawOnIconActual.getHeight() - drawOffIconActual.getHeight()) * 0.5f
        );
        drawOffIconActual.setPosition(
                (draw.getWidth() - drawOffIconActual.getWidth()) * 0.5f,
                drawOnIconActual.getTop()
        );
        drawOffIconActual.setName("drawOff");
        _fontScaleY *= game.getTextStyles().fontScale;

        Label dice_drawOff = new Label(game.getTexts().translate("Draw off"), drawOffIconLS);
        Label dice_drawOn = new Label(game.getTexts().translate("Draw on"), drawOnIconLS);
        dice_drawOff.setFontScale(_fontScaleY);
        dice_drawOn.setFontScale(_fontScaleY);
        Touchable disabled = Touchable.disabled;
        // Labels are not touchable, so a touch on the text passes through to the image beneath it.
        dice_drawOff.setTouchable(disabled);
        dice_drawOn.setTouchable(disabled);
        dice_drawOff.setHeight(_fontHeight);
        dice_drawOn.setHeight(_fontHeight);
        // Label width and y offsets are fractions of the image size, so the text keeps its place
        // on the artwork at any scale.
        dice_drawOff.setWidth(drawOffIconActual.getWidth() * 0.9047619f);
        dice_drawOff.setAlignment(Align.center);
        dice_drawOn.setWidth(drawOnIconActual.getWidth() * 0.9047619f);
        dice_drawOn.setAlignment(Align.center);
        dice_drawOff.setPosition(
                drawOffIconActual.getX(),
                drawOffIconActual.getY() + ((18f * downScale3) / 146f)
        );
        // The Draw on label takes the Draw off image's x, which equals its own image's x since
        // both images have the same width and are centred in the column.
        dice_drawOn.setPosition(
                drawOffIconActual.getX(),
                drawOnIconActual.getY() + ((28f * drawOnIconActual.getHeight()) / 142f)
        );
        // Each listener of the pair gets its own image, pressed and normal drawables, label style
        // and label, plus the other image of the pair; the same instance is added to both the
        // image and its label.
        ShakeToggleListenerPairTwoFirst drawOffListener;
        drawOffListener = new ShakeToggleListenerPairTwoFirst(this, drawOffIconActual, drawOffIconSelected, drawOffIconLS, drawOffIcon, drawOnIconActual, dice_drawOff);
        ShakeToggleListenerPairTwoSecond drawOnListener;
        drawOnListener = new ShakeToggleListenerPairTwoSecond(this, drawOnIconActual, drawOnIconSelected, drawOnIconLS, drawOnIcon, drawOffIconActual, dice_drawOn);
        dice_drawOff.addListener(drawOffListener);
        drawOffIconActual.addListener(drawOffListener);
        dice_drawOn.addListener(drawOnListener);
        drawOnIconActual.addListener(drawOnListener);

        draw.addActor(drawOffIconActual);
        draw.addActor(drawOnIconActual);
        draw.addActor(dice_drawOff);
        draw.addActor(dice_drawOn);

        return draw;
    }

    /**
     * Builds the third game-mode column with the same stacked-pair layout as the Draw column: the
     * image chosen by getSuitHighlight on top, labelled with the "WithSharpers" text, and the one
     * chosen by getMoveHelp below, labelled "Honest".
     */
    private Group buildHonestModeGroup(float width, float height) {
        Group honestModeGroup = new Group();
        honestModeGroup.setSize(width, height);
        TextureRegionDrawable honestIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_regim_chestnaia_igra"));
        TextureRegionDrawable honestIconSelected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_regim_chestnaia_igra_press"));

        TextureRegionDrawable shulerIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_regim_s_shulerami"));
        TextureRegionDrawable shulerIconSelected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_regim_s_shulerami_press"));

        // Same small-screen rule as the other columns: a screen under 500 px high gets a fixed
        // label height of 10.
        float _fontScaleY = game.getMenuHandler().isTablet() ? 0.08f : 0.1f;
        float _fontHeight = game.getAppController().getScreenHeight() * 0.015f;

        if ((int) (game.getAppController().getScreenHeight() * 0.02f) < 10) {
            float screenHeight = game.getAppController().getScreenHeight() * 0.15f;
            _fontHeight = 10;
            _fontScaleY = 10 / screenHeight;
        }

        Image honestIconActual;
        Label.LabelStyle honestIconLS;
        if (game.getAppController().getStats().getMoveHelp()) {
            honestIconActual = new Image(honestIconSelected);
            honestIconLS = new Label.LabelStyle(game.getAppController().getRedStyle());
        } else {
            honestIconActual = new Image(honestIcon);
            honestIconLS = new Label.LabelStyle(game.getAppController().getWhiteStyle());
        }

        Image shulerIconActual;
        Label.LabelStyle shulerIconLS;
        if (game.getAppController().getStats().getSuitHighlight()) {
            shulerIconActual = new Image(shulerIconSelected);
            shulerIconLS = new Label.LabelStyle(game.getAppController().getRedStyle());
        } else {
            shulerIconActual = new Image(shulerIcon);
            shulerIconLS = new Label.LabelStyle(game.getAppController().getWhiteStyle());
        }

        float downScale3;
        float downScale4;

        downScale3 = height * 0.5f;
        // As in the other columns, the upper image sets the size and the lower one takes the same
        // width at a fixed fraction of the height.
        downScale4 = (shulerIconActual.getWidth() * downScale3 / shulerIconActual.getHeight());
        if (downScale4 > width) {
            downScale3 = (shulerIconActual.getHeight() * width / shulerIconActual.getWidth());
            downScale4 = width;
        }
        shulerIconActual.setSize(downScale4, downScale3);
        honestIconActual.setSize(downScale4, downScale3 * 0.9726027f);
        honestIconActual.setPosition(
                honestModeGroup.getWidth() / 2 - honestIconActual.getWidth() / 2,
                (height - honestIconActual.getHeight() - shulerIconActual.getHeight()) * 0.5f
        );
        shulerIconActual.setPosition(
                honestModeGroup.getWidth() / 2 - shulerIconActual.getWidth() / 2,
                honestIconActual.getTop()
        );

        _fontScaleY *= game.getTextStyles().fontScale;

        Label honestLabel = null;
        Label shulerModeLabel;
        honestLabel = new Label(game.getTexts().translate("Honest"), honestIconLS);
        shulerModeLabel = new Label(game.getTexts().translate("WithSharpers"), shulerIconLS);
        shulerModeLabel.setFontScale(_fontScaleY);
        honestLabel.setFontScale(_fontScaleY);
        Touchable disabled = Touchable.disabled;
        shulerModeLabel.setTouchable(disabled);
        honestLabel.setTouchable(disabled);
        shulerModeLabel.setHeight(_fontHeight);
        honestLabel.setHeight(_fontHeight);
        // Both labels are as wide as the Honest image and centred on it; for the upper label this
        // matches its own image too, because both images are centred in the column with equal
        // width.
        honestLabel.setWidth(honestIconActual.getWidth());
        honestLabel.setAlignment(Align.center);
        shulerModeLabel.setWidth(honestIconActual.getWidth());
        shulerModeLabel.setAlignment(Align.center);
        honestLabel.setPosition(
                honestIconActual.getX() + honestIconActual.getWidth() / 2 - honestLabel.getWidth() / 2,
                honestIconActual.getY() + ((28f * honestIconActual.getHeight()) / 142f)
        );
        shulerModeLabel.setPosition(
                honestIconActual.getX() + honestIconActual.getWidth() / 2 - shulerModeLabel.getWidth() / 2,
                shulerIconActual.getY() + ((18f * downScale3) / 146f)
        );
        // The two listeners get their own image, drawables, label style and label plus the
        // opposite image, and each is attached to both image and label.
        ShakeToggleListenerPairOneFirst honestListener;
        honestListener = new ShakeToggleListenerPairOneFirst(this, honestIconActual, honestIconSelected, honestIconLS, honestIcon, shulerIconActual, honestLabel);
        ShakeToggleListenerPairOneSecond shulerListener;
        shulerListener = new ShakeToggleListenerPairOneSecond(this, shulerIconActual, shulerIconSelected, shulerIconLS, shulerIcon, honestIconActual, shulerModeLabel);
        honestLabel.addListener(honestListener);
        honestIconActual.addListener(honestListener);
        shulerModeLabel.addListener(shulerListener);
        shulerIconActual.addListener(shulerListener);

        honestModeGroup.addActor(honestIconActual);
        honestModeGroup.addActor(shulerIconActual);
        honestModeGroup.addActor(honestLabel);
        honestModeGroup.addActor(shulerModeLabel);


        return honestModeGroup;
    }

    /**
     * Lays the four option columns side by side in the bottom half of the panel, each 0.8 of the
     * band high under a header in the top 0.2. Widths 0.2625, 0.2375, 0.2375 and 0.2625 add up to
     * 1 and each x is the sum of the widths before it, so in a 1000-wide band the columns start at
     * 0, 262.5, 500 and 737.5.
     */
    private Group buildGameModesGroup(float width, float height) {
        Group gameModesGroup = new Group();

        // Kept at (0, 0) in the panel: the other rows read the "passing" and drawGroup x values as
        // panel coordinates, which holds only while this band and the Passing column stay at x 0.
        gameModesGroup.setBounds(0, 0, width, height);

        ScaledLabel headerLabel = new ScaledLabel(game.getTexts().translate("Game modes"),
                game.getAppController().getWhiteStyle(),
                headerRatio,
                Touchable.disabled,
                width,
                height * 0.2f,
                Align.center,
                0,
                height * 0.8f);
        gameModesGroup.addActor(headerLabel);

        // Passing is built first so its upper image, named "passing", exists before any row needs
        // it.
        Group passingGroup = buildPassingGroup(gameModesGroup.getWidth() * 0.2625f, gameModesGroup.getHeight() * 0.8f);
        passingGroup.setPosition(0, 0);
        gameModesGroup.addActor(passingGroup);

        Group neighborsGroup = buildNeighborsGroup(gameModesGroup.getWidth() * 0.2375f, gameModesGroup.getHeight() * 0.8f);
        neighborsGroup.setPosition(gameModesGroup.getWidth() * 0.2625f, 0);
        gameModesGroup.addActor(neighborsGroup);

        Group honestModeGroup = buildHonestModeGroup(gameModesGroup.getWidth() * 0.2375f, gameModesGroup.getHeight() * 0.8f);
        honestModeGroup.setPosition(gameModesGroup.getWidth() * 0.5f, 0);
        gameModesGroup.addActor(honestModeGroup);

        Group drawGroup = buildDrawOptions(gameModesGroup.getWidth() * 0.2625f, gameModesGroup.getHeight() * 0.8f);
        drawGroup.setPosition(gameModesGroup.getWidth() * 0.7375f, 0);
        gameModesGroup.addActor(drawGroup);

        return gameModesGroup;
    }

    /**
     * Builds the top row of the panel: a Players header over five count images, 2 to 6, each
     * starting pressed or normal from its saved flag. The listeners for 2, 3, 5 and 6 keep three
     * rules by refusing a tap and shaking: at least one count stays on, a lone 24-card deck is not
     * left with only 5 or 6 players, and with All on and Neighbors off the counts are not left at
     * only 2 or 3.
     */
    private Group buildPlayersGroup() {
        Group playersGroup = new Group();

        // Same slice height as the cards row, so the cards row can reuse playersHeader's local y;
        // at three slices up this row covers the top quarter of the panel.
        float verticalSliceSize = panelGroup.getHeight() * 0.25f;

        playersGroup.setSize(panelGroup.getWidth(), verticalSliceSize);

        playersGroup.setPosition(0, verticalSliceSize * 3);

        // The header takes the top headerRatio of the row; its y is read back below as the top
        // line for the icons.
        playersHeader = new ScaledLabel(game.getTexts().translate("Players"),
                game.getAppController().getWhiteStyle(),
                headerRatio,
                Touchable.disabled,
                playersGroup.getWidth(),
                headerRatio * playersGroup.getHeight(),
                Align.center,
                0,
                (1 - headerRatio) * playersGroup.getHeight());
        playersGroup.addActor(playersHeader);
        TextureRegionDrawable playersIcon2Selected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_2_press"));
        TextureRegionDrawable playersIcon2 = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_2_"));

        TextureRegionDrawable playersIcon3Selected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_3_press"));
        TextureRegionDrawable playersIcon3 = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_3_"));

        TextureRegionDrawable playersIcon4Selected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_4_press"));
        TextureRegionDrawable playersIcon4 = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_4_"));

        TextureRegionDrawable playersIcon5Selected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_5_press"));
        TextureRegionDrawable playersIcon5 = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_5_"));

        TextureRegionDrawable playersIcon6Selected = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_6_press"));
        TextureRegionDrawable playersIcon6 = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_players_6_"));

        if (game.getAppController().getStats().getTwoPlayers()) {
            twoPlayersIcon = new Image(playersIcon2Selected);
        } else {
            twoPlayersIcon = new Image(playersIcon2);
        }

        if (game.getAppController().getStats().getThreePlayers()) {
            threePlayersIcon = new Image(playersIcon3Selected);
        } else {
            threePlayersIcon = new Image(playersIcon3);
        }

        if (game.getAppController().getStats().getFourPlayers()) {
            fourPlayersIcon = new Image(playersIcon4Selected);
        } else {
            fourPlayersIcon = new Image(playersIcon4);
        }

        if (game.getAppController().getStats().getFivePlayers()) {
            fivePlayersIcon = new Image(playersIcon5Selected);
        } else {
            fivePlayersIcon = new Image(playersIcon5);
        }

        if (game.getAppController().getStats().getSixPlayers()) {
            sixPlayersIcon = new Image(playersIcon6Selected);
        } else {
            sixPlayersIcon = new Image(playersIcon6);
        }

        // Tap on 2 while selected: refused if turning it off would leave the 24-card deck alone
        // with only 5 or 6, or if 2 is the last count on; otherwise it turns off. While not
        // selected: refused if All is on, Neighbors off and none of 4, 5 or 6 is on; otherwise it
        // turns on.
        twoPlayersIcon.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundBank().sfxEnabled)
                    game.getSoundBank().button.play();

                // Example: decks {24} and players {2, 5}: this test passes, so 5 and the 24-card
                // image shake and 2 stays on. With players {2, 4, 5} the test fails on 4 and 2
                // turns off.
                if (game.getAppController().getStats().getTwoPlayers()) {
                    // 24-card deck alone with 5 or 6 players: shake the conflicting options
                    if (game.getAppController().getStats().getDeck24() &&
                            !game.getAppController().getStats().getDeck36() &&
                            !game.getAppController().getStats().getDeck52() &&
                            (game.getAppController().getStats().getFivePlayers()
                                    || game.getAppController().getStats().getSixPlayers())
                            && !game.getAppController().getStats().getThreePlayers()
                            && !game.getAppController().getStats().getFourPlayers()
                    ) {
                        // Only the conflicting counts that are on get shaken; the 5 image's
                        // snap-back re-centres it between 4 and 6.
                        if (game.getAppController().getStats().getFivePlayers()) {
                            Actor actor = fivePlayersIcon;
                            actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - fivePlayersIcon.getWidth() * 0.1f, fivePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(fivePlayersIcon.getX() + fivePlayersIcon.getWidth() * 0.1f, fivePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(fivePlayersIcon.getX() - fivePlayersIcon.getWidth() * 0.05f, fivePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(fivePlayersIcon.getX() + fivePlayersIcon.getWidth() * 0.05f, fivePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(fivePlayersIcon.getX(), fivePlayersIcon.getY(), 0.02f),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            fivePlayersIcon.setPosition(
                                                    (sixPlayersIcon.getX() + fourPlayersIcon.getX() + fourPlayersIcon.getWidth()) / 2 - fivePlayersIcon.getWidth() / 2,
                                                    playersHeader.getY() - fivePlayersIcon.getHeight()
                                            );
                                            return true;
                                        }
                                    }
                            ));
                        }
                        // The 6 image's snap-back re-applies its right alignment with the Draw off
                        // image.
                        if (game.getAppController().getStats().getSixPlayers()) {
                            Actor actor = sixPlayersIcon;
                            actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - sixPlayersIcon.getWidth() * 0.1f, sixPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(sixPlayersIcon.getX() + sixPlayersIcon.getWidth() * 0.1f, sixPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(sixPlayersIcon.getX() - sixPlayersIcon.getWidth() * 0.05f, sixPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(sixPlayersIcon.getX() + sixPlayersIcon.getWidth() * 0.05f, sixPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(sixPlayersIcon.getX(), sixPlayersIcon.getY(), 0.02f),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {

                                            sixPlayersIcon.setPosition(
                                                    game.stage.getRoot().findActor("drawGroup").getX()+
                                                    game.stage.getRoot().findActor("drawOff").getX() +
                                                    game.stage.getRoot().findActor("drawOff").getWidth() -
                                                    sixPlayersIcon.getWidth(),
                                                    playersHeader.getY() - sixPlayersIcon.getHeight()
                                            );
                                            return true;
                                        }
                                    }
                            ));
                        }
                        // passingIcon holds the 24-card deck image from the cards group. This snap
                        // uses playersHeader.getY() for its y, as the cards group's layout and own
                        // listener do.
                        Actor actor = passingIcon;
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - passingIcon.getWidth() * 0.1f, passingIcon.getY(), 0.02f),
                                Actions.moveTo(passingIcon.getX() + passingIcon.getWidth() * 0.1f, passingIcon.getY(), 0.02f),
                                Actions.moveTo(passingIcon.getX() - passingIcon.getWidth() * 0.05f, passingIcon.getY(), 0.02f),
                                Actions.moveTo(passingIcon.getX() + passingIcon.getWidth() * 0.05f, passingIcon.getY(), 0.02f),
                                Actions.moveTo(passingIcon.getX(), passingIcon.getY(), 0.02f),
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {

                                        passingIcon.setPosition(game.stage.getRoot().findActor("passing").getX(), playersHeader.getY() - passingIcon.getHeight());
                                        return true;
                                    }
                                }
                        ));

                    }
                    // the last selected player count can't be turned off
                    else if (!game.getAppController().getStats().getThreePlayers() &&
                            !game.getAppController().getStats().getFourPlayers() &&
                            !game.getAppController().getStats().getFivePlayers() &&
                            !game.getAppController().getStats().getSixPlayers()
                    ) {
                        Actor actor = twoPlayersIcon;
                        // 2 is the last count on: only 2 shakes, and its snap-back returns it to
                        // the "passing" x.
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - twoPlayersIcon.getWidth() * 0.1f, twoPlayersIcon.getY(), 0.02f),
                                Actions.moveTo(twoPlayersIcon.getX() + twoPlayersIcon.getWidth() * 0.1f, twoPlayersIcon.getY(), 0.02f),
                                Actions.moveTo(twoPlayersIcon.getX() - twoPlayersIcon.getWidth() * 0.05f, twoPlayersIcon.getY(), 0.02f),
                                Actions.moveTo(twoPlayersIcon.getX() + twoPlayersIcon.getWidth() * 0.05f, twoPlayersIcon.getY(), 0.02f),
                                Actions.moveTo(twoPlayersIcon.getX(), twoPlayersIcon.getY(), 0.02f),
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {
                                        twoPlayersIcon.setPosition(
                                                game.stage.getRoot().findActor("passing").getX(),
                                                playersHeader.getY() - twoPlayersIcon.getHeight()
                                        );
                                        return true;
                                    }
                                }));
                    } else {

                        // Flag and drawable change only in this branch, so a refused tap leaves
                        // the saved state untouched.
                        game.getAppController().getStats().setTwoPlayers(false);
                        twoPlayersIcon.setDrawable(playersIcon2);
                    }

                } else if (game.getAppController().getStats().getShowAnimations() &&
                        !game.getAppController().getStats().getShowTips() &&
                        !game.getAppController().getStats().getFourPlayers() &&
                        !game.getAppController().getStats().getFivePlayers() &&
                        !game.getAppController().getStats().getSixPlayers()
                ) {
                    // conflicts with the "All" option: shake the involved options
                    Actor actor = twoPlayersIcon;
                    // 2 and All shake together; All's shake starts to the right, mirroring the
                    // count image.
                    actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - twoPlayersIcon.getWidth() * 0.1f, twoPlayersIcon.getY(), 0.02f),
                            Actions.moveTo(twoPlayersIcon.getX() + twoPlayersIcon.getWidth() * 0.1f, twoPlayersIcon.getY(), 0.02f),
                            Actions.moveTo(twoPlayersIcon.getX() - twoPlayersIcon.getWidth() * 0.05f, twoPlayersIcon.getY(), 0.02f),
                            Actions.moveTo(twoPlayersIcon.getX() + twoPlayersIcon.getWidth() * 0.05f, twoPlayersIcon.getY(), 0.02f),
                            Actions.moveTo(twoPlayersIcon.getX(), twoPlayersIcon.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    twoPlayersIcon.setPosition(
                                            game.stage.getRoot().findActor("passing").getX(),
                                            playersHeader.getY() - twoPlayersIcon.getHeight()
                                    );
                                    return true;
                                }
                            }));
                    // All's snap-back takes neighborsIcon's x, which equals All's resting x
                    // because both images share a width and are centred in the Neighbors column,
                    // and carries allLabel along.
                    actor = allIcon;
                    actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX() + allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX(), allIcon.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    allIcon.setX(neighborsIcon.getX());
                                    allLabel.setX(allIcon.getX());
                                    return true;
                                }
                            }));
                    // allLabel is moved by allIcon's width so the text stays in step with the
                    // image; it needs no snap-back of its own, since allIcon's sets its x.
                    actor = allLabel;
                    actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX() + allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX(), allLabel.getY(), 0.02f)
                    ));
                } else {
                    game.getAppController().getStats().setTwoPlayers(true);
                    twoPlayersIcon.setDrawable(playersIcon2Selected);
                }

                return true;
            }
        });

        // Same rules as for 2 with the roles of 2 and 3 swapped in every condition; when 3 itself
        // shakes, its snap-back re-centres it between the right edge of 2 and the left edge of 4.
        threePlayersIcon.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundBank().sfxEnabled)
                    game.getSoundBank().button.play();

                // Example: decks {24} and players {3, 6}: 6 and the 24-card image shake and 3
                // stays on.
                if (game.getAppController().getStats().getThreePlayers()) {
                    // 24-card deck alone with 5 or 6 players: shake the conflicting options
                    if (game.getAppController().getStats().getDeck24() &&
                            !game.getAppController().getStats().getDeck36() &&
                            !game.getAppController().getStats().getDeck52() &&
                            (game.getAppController().getStats().getFivePlayers()
                                    || game.getAppController().getStats().getSixPlayers())
                            && !game.getAppController().getStats().getTwoPlayers()
                            && !game.getAppController().getStats().getFourPlayers()
                    ) {
                        if (game.getAppController().getStats().getFivePlayers()) {
                            Actor actor = fivePlayersIcon;
                            actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - fivePlayersIcon.getWidth() * 0.1f, fivePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(fivePlayersIcon.getX() + fivePlayersIcon.getWidth() * 0.1f, fivePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(fivePlayersIcon.getX() - fivePlayersIcon.getWidth() * 0.05f, fivePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(fivePlayersIcon.getX() + fivePlayersIcon.getWidth() * 0.05f, fivePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(fivePlayersIcon.getX(), fivePlayersIcon.getY(), 0.02f),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            fivePlayersIcon.setPosition(
                                                    (sixPlayersIcon.getX() + fourPlayersIcon.getX() + fourPlayersIcon.getWidth()) / 2 - fivePlayersIcon.getWidth() / 2,
                                                    playersHeader.getY() - fivePlayersIcon.getHeight()
                                            );
                                            return true;
                                        }
                                    }
                            ));
                        }
                        if (game.getAppController().getStats().getSixPlayers()) {
                            Actor actor = sixPlayersIcon;
                            actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - sixPlayersIcon.getWidth() * 0.1f, sixPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(sixPlayersIcon.getX() + sixPlayersIcon.getWidth() * 0.1f, sixPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(sixPlayersIcon.getX() - sixPlayersIcon.getWidth() * 0.05f, sixPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(sixPlayersIcon.getX() + sixPlayersIcon.getWidth() * 0.05f, sixPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(sixPlayersIcon.getX(), sixPlayersIcon.getY(), 0.02f),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {

                                            sixPlayersIcon.setPosition(
                                                    game.stage.getRoot().findActor("drawGroup").getX()+
                                                    game.stage.getRoot().findActor("drawOff").getX() +
                                                    game.stage.getRoot().findActor("drawOff").getWidth() -
                                                    sixPlayersIcon.getWidth(),
                                                    playersHeader.getY() - sixPlayersIcon.getHeight()
                                            );
                                            return true;
                                        }
                                    }
                            ));
                        }
                        Actor actor = passingIcon;
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - passingIcon.getWidth() * 0.1f, passingIcon.getY(), 0.02f),
                                Actions.moveTo(passingIcon.getX() + passingIcon.getWidth() * 0.1f, passingIcon.getY(), 0.02f),
                                Actions.moveTo(passingIcon.getX() - passingIcon.getWidth() * 0.05f, passingIcon.getY(), 0.02f),
                                Actions.moveTo(passingIcon.getX() + passingIcon.getWidth() * 0.05f, passingIcon.getY(), 0.02f),
                                Actions.moveTo(passingIcon.getX(), passingIcon.getY(), 0.02f),
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {

                                        passingIcon.setPosition(game.stage.getRoot().findActor("passing").getX(), playersHeader.getY() - passingIcon.getHeight());
                                        return true;
                                    }
                                }
                        ));

                    }
                    // the last selected player count can't be turned off
                    else if (!game.getAppController().getStats().getTwoPlayers() &&
                            !game.getAppController().getStats().getFourPlayers() &&
                            !game.getAppController().getStats().getFivePlayers() &&
                            !game.getAppController().getStats().getSixPlayers()
                    ) {
                        Actor actor = threePlayersIcon;
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - threePlayersIcon.getWidth() * 0.1f, threePlayersIcon.getY(), 0.02f),
                                Actions.moveTo(threePlayersIcon.getX() + threePlayersIcon.getWidth() * 0.1f, threePlayersIcon.getY(), 0.02f),
                                Actions.moveTo(threePlayersIcon.getX() - threePlayersIcon.getWidth() * 0.05f, threePlayersIcon.getY(), 0.02f),
                                Actions.moveTo(threePlayersIcon.getX() + threePlayersIcon.getWidth() * 0.05f, threePlayersIcon.getY(), 0.02f),
                                Actions.moveTo(threePlayersIcon.getX(), threePlayersIcon.getY(), 0.02f),
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {
                                        threePlayersIcon.setPosition(
                                                (fourPlayersIcon.getX() + twoPlayersIcon.getX() + twoPlayersIcon.getWidth()) / 2 - threePlayersIcon.getWidth() / 2,
                                                playersHeader.getY() - threePlayersIcon.getHeight()
                                        );
                                        return true;
                                    }
                                }));
                    } else {

                        // Reached only while another count is still on, so at least one count
                        // stays selected.
                        game.getAppController().getStats().setThreePlayers(false);
                        threePlayersIcon.setDrawable(playersIcon3);
                    }

                } else if (game.getAppController().getStats().getShowAnimations() &&
                        !game.getAppController().getStats().getShowTips() &&
                        !game.getAppController().getStats().getFourPlayers() &&
                        !game.getAppController().getStats().getFivePlayers() &&
                        !game.getAppController().getStats().getSixPlayers()
                ) {
                    // conflicts with the "All" option: shake the involved options
                    Actor actor = threePlayersIcon;
                    actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - threePlayersIcon.getWidth() * 0.1f, threePlayersIcon.getY(), 0.02f),
                            Actions.moveTo(threePlayersIcon.getX() + threePlayersIcon.getWidth() * 0.1f, threePlayersIcon.getY(), 0.02f),
                            Actions.moveTo(threePlayersIcon.getX() - threePlayersIcon.getWidth() * 0.05f, threePlayersIcon.getY(), 0.02f),
                            Actions.moveTo(threePlayersIcon.getX() + threePlayersIcon.getWidth() * 0.05f, threePlayersIcon.getY(), 0.02f),
                            Actions.moveTo(threePlayersIcon.getX(), threePlayersIcon.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    threePlayersIcon.setPosition(
                                            (fourPlayersIcon.getX() + twoPlayersIcon.getX() + twoPlayersIcon.getWidth()) / 2 - threePlayersIcon.getWidth() / 2,
                                            playersHeader.getY() - threePlayersIcon.getHeight()
                                    );
                                    return true;
                                }
                            }));
                    actor = allIcon;
                    actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX() + allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX(), allIcon.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    allIcon.setX(neighborsIcon.getX());
                                    allLabel.setX(allIcon.getX());
                                    return true;
                                }
                            }));
                    actor = allLabel;
                    actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX() + allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX(), allLabel.getY(), 0.02f)
                    ));
                } else {
                    game.getAppController().getStats().setThreePlayers(true);
                    threePlayersIcon.setDrawable(playersIcon3Selected);
                }

                return true;
            }
        });
        // The 4 image uses a separate listener class, given the normal and pressed 4 drawables and
        // the players row.
        fourPlayersIcon.addListener(new FilterScreen$ShakeTouchListener(this, playersIcon4, playersGroup, playersIcon4Selected));
        // Tap on 5 while selected: refused, shaking 2 and/or 3 and All, if All is on, Neighbors
        // off and 4 and 6 are off with 2 or 3 on, since turning 5 off would leave only 2 or 3;
        // refused with its own shake if 5 is the last count; otherwise it turns off.
        fivePlayersIcon.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundBank().sfxEnabled)
                    game.getSoundBank().button.play();

                // Example: All on, Neighbors off, players {2, 3, 5}: 2, 3 and All shake and 5
                // stays on. With Neighbors also on this test fails and 5 turns off.
                if (game.getAppController().getStats().getFivePlayers()) {
                    // "All" without "Neighbors" and only 2-3 players besides: shake the conflicting options
                    if (game.getAppController().getStats().getShowAnimations()
                            && !game.getAppController().getStats().getShowTips()
                            && (game.getAppController().getStats().getTwoPlayers()
                            || game.getAppController().getStats().getThreePlayers())
                            && !game.getAppController().getStats().getFourPlayers() &&
                            !game.getAppController().getStats().getSixPlayers()
                    ) {
                        // Each of 2 and 3 shakes only if it is currently on.
                        if (game.getAppController().getStats().getTwoPlayers()) {
                            Actor actor = twoPlayersIcon;
                            actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - twoPlayersIcon.getWidth() * 0.1f, twoPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(twoPlayersIcon.getX() + twoPlayersIcon.getWidth() * 0.1f, twoPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(twoPlayersIcon.getX() - twoPlayersIcon.getWidth() * 0.05f, twoPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(twoPlayersIcon.getX() + twoPlayersIcon.getWidth() * 0.05f, twoPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(twoPlayersIcon.getX(), twoPlayersIcon.getY(), 0.02f),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {

                                            twoPlayersIcon.setPosition(game.stage.getRoot().findActor("passing").getX(), playersHeader.getY() - twoPlayersIcon.getHeight());
                                            return true;
                                        }
                                    }
                            ));
                        }

                        if (game.getAppController().getStats().getThreePlayers()) {
                            Actor actor = threePlayersIcon;
                            actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - threePlayersIcon.getWidth() * 0.1f, threePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(threePlayersIcon.getX() + threePlayersIcon.getWidth() * 0.1f, threePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(threePlayersIcon.getX() - threePlayersIcon.getWidth() * 0.05f, threePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(threePlayersIcon.getX() + threePlayersIcon.getWidth() * 0.05f, threePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(threePlayersIcon.getX(), threePlayersIcon.getY(), 0.02f),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            threePlayersIcon.setPosition(
                                                    (fourPlayersIcon.getX() + twoPlayersIcon.getX() + twoPlayersIcon.getWidth()) / 2 - threePlayersIcon.getWidth() / 2,
                                                    playersHeader.getY() - threePlayersIcon.getHeight()
                                            );
                                            return true;
                                        }
                                    }
                            ));
                        }
                        Actor actor = allIcon;
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                                Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                                Actions.moveTo(allIcon.getX() + allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                                Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                                Actions.moveTo(allIcon.getX(), allIcon.getY(), 0.02f),
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {
                                        allIcon.setX(neighborsIcon.getX());
                                        allLabel.setX(allIcon.getX());
                                        return true;
                                    }
                                }));
                        actor = allLabel;
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX() + allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX(), allLabel.getY(), 0.02f)
                        ));

                    }
                    // the last selected player count can't be turned off
                    else if (!game.getAppController().getStats().getThreePlayers() &&
                            !game.getAppController().getStats().getFourPlayers() &&
                            !game.getAppController().getStats().getTwoPlayers() &&
                            !game.getAppController().getStats().getSixPlayers()
                    ) {
                        Actor actor = fivePlayersIcon;
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - fivePlayersIcon.getWidth() * 0.1f, fivePlayersIcon.getY(), 0.02f),
                                Actions.moveTo(fivePlayersIcon.getX() + fivePlayersIcon.getWidth() * 0.1f, fivePlayersIcon.getY(), 0.02f),
                                Actions.moveTo(fivePlayersIcon.getX() - fivePlayersIcon.getWidth() * 0.05f, fivePlayersIcon.getY(), 0.02f),
                                Actions.moveTo(fivePlayersIcon.getX() + fivePlayersIcon.getWidth() * 0.05f, fivePlayersIcon.getY(), 0.02f),
                                Actions.moveTo(fivePlayersIcon.getX(), fivePlayersIcon.getY(), 0.02f),
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {
                                        fivePlayersIcon.setPosition(
                                                (sixPlayersIcon.getX() + fourPlayersIcon.getX() + fourPlayersIcon.getWidth()) / 2 - fivePlayersIcon.getWidth() / 2,
                                                playersHeader.getY() - fivePlayersIcon.getHeight()
                                        );
                                        return true;
                                    }
                                }
                        ));
                    } else {

                        // Reached only with another count still on, so clearing 5 keeps at least
                        // one count selected.
                        game.getAppController().getStats().setFivePlayers(false);
                        fivePlayersIcon.setDrawable(playersIcon5);
                    }

                } else {
                    // Turning 5 on is not checked against any rule.
                    game.getAppController().getStats().setFivePlayers(true);
                    fivePlayersIcon.setDrawable(playersIcon5Selected);
                }

                return true;
            }
        });
        // Mirrors the 5 listener with 5 and 6 swapped; when 6 is the last count, its shake ends by
        // re-aligning it with the Draw off edge.
        sixPlayersIcon.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundBank().sfxEnabled)
                    game.getSoundBank().button.play();

                // Example: All on, Neighbors off, players {3, 6}: 3 and All shake and 6 stays on;
                // with players {3, 4, 6} the test fails on 4 and 6 turns off.
                if (game.getAppController().getStats().getSixPlayers()) {
                    // "All" without "Neighbors" and only 2-3 players besides: shake the conflicting options
                    if (game.getAppController().getStats().getShowAnimations()
                            && !game.getAppController().getStats().getShowTips()
                            && (game.getAppController().getStats().getTwoPlayers()
                            || game.getAppController().getStats().getThreePlayers())
                            && !game.getAppController().getStats().getFivePlayers() &&
                            !game.getAppController().getStats().getFourPlayers()
                    ) {
                        if (game.getAppController().getStats().getTwoPlayers()) {
                            Actor actor = twoPlayersIcon;
                            actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - twoPlayersIcon.getWidth() * 0.1f, twoPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(twoPlayersIcon.getX() + twoPlayersIcon.getWidth() * 0.1f, twoPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(twoPlayersIcon.getX() - twoPlayersIcon.getWidth() * 0.05f, twoPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(twoPlayersIcon.getX() + twoPlayersIcon.getWidth() * 0.05f, twoPlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(twoPlayersIcon.getX(), twoPlayersIcon.getY(), 0.02f),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {

                                            twoPlayersIcon.setPosition(game.stage.getRoot().findActor("passing").getX(), playersHeader.getY() - twoPlayersIcon.getHeight());
                                            return true;
                                        }
                                    }
                            ));
                        }

                        if (game.getAppController().getStats().getThreePlayers()) {
                            Actor actor = threePlayersIcon;
                            actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - threePlayersIcon.getWidth() * 0.1f, threePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(threePlayersIcon.getX() + threePlayersIcon.getWidth() * 0.1f, threePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(threePlayersIcon.getX() - threePlayersIcon.getWidth() * 0.05f, threePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(threePlayersIcon.getX() + threePlayersIcon.getWidth() * 0.05f, threePlayersIcon.getY(), 0.02f),
                                    Actions.moveTo(threePlayersIcon.getX(), threePlayersIcon.getY(), 0.02f),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            threePlayersIcon.setPosition(
                                                    (fourPlayersIcon.getX() + twoPlayersIcon.getX() + twoPlayersIcon.getWidth()) / 2 - threePlayersIcon.getWidth() / 2,
                                                    playersHeader.getY() - threePlayersIcon.getHeight()
                                            );
                                            return true;
                                        }
                                    }
                            ));
                        }
                        Actor actor = allIcon;
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                                Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                                Actions.moveTo(allIcon.getX() + allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                                Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                                Actions.moveTo(allIcon.getX(), allIcon.getY(), 0.02f),
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {
                                        allIcon.setX(neighborsIcon.getX());
                                        allLabel.setX(allIcon.getX());
                                        return true;
                                    }
                                }));
                        actor = allLabel;
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX() + allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                                Actions.moveTo(allLabel.getX(), allLabel.getY(), 0.02f)
                        ));

                    }
                    // the last selected player count can't be turned off
                    else if (!game.getAppController().getStats().getThreePlayers() &&
                            !game.getAppController().getStats().getFourPlayers() &&
                            !game.getAppController().getStats().getFivePlayers() &&
                            !game.getAppController().getStats().getTwoPlayers()
                    ) {
                        Actor actor = sixPlayersIcon;
                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() - sixPlayersIcon.getWidth() * 0.1f, sixPlayersIcon.getY(), 0.02f),
                                Actions.moveTo(sixPlayersIcon.getX() + sixPlayersIcon.getWidth() * 0.1f, sixPlayersIcon.getY(), 0.02f),
                                Actions.moveTo(sixPlayersIcon.getX() - sixPlayersIcon.getWidth() * 0.05f, sixPlayersIcon.getY(), 0.02f),
                                Actions.moveTo(sixPlayersIcon.getX() + sixPlayersIcon.getWidth() * 0.05f, sixPlayersIcon.getY(), 0.02f),
                                Actions.moveTo(sixPlayersIcon.getX(), sixPlayersIcon.getY(), 0.02f),
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {

                                        sixPlayersIcon.setPosition(
                                                game.stage.getRoot().findActor("drawGroup").getX()+
                                                game.stage.getRoot().findActor("drawOff").getX() +
                                                game.stage.getRoot().findActor("drawOff").getWidth() -
                                                sixPlayersIcon.getWidth(),
                                                playersHeader.getY() - sixPlayersIcon.getHeight()
                                        );
                                        return true;
                                    }
                                }
                        ));
                    } else {

                        game.getAppController().getStats().setSixPlayers(false);
                        sixPlayersIcon.setDrawable(playersIcon6);
                    }

                } else {
                    game.getAppController().getStats().setSixPlayers(true);
                    sixPlayersIcon.setDrawable(playersIcon6Selected);
                }

                return true;
            }
        });
        // Common height for the count images: 0.75 of the row, reduced when the 4 image at that
        // height would be wider than a fifth of the row.
        float downScale4 = (1f - headerRatio) * playersGroup.getHeight();
        if (fourPlayersIcon.getWidth() * downScale4 / fourPlayersIcon.getHeight() > playersGroup.getWidth() * 0.2f) {
            downScale4 = playersGroup.getWidth() * 0.2f * fourPlayersIcon.getHeight() / fourPlayersIcon.getWidth();
        }
        Actor actor4 = twoPlayersIcon;
        // Aspect-keeping width; 2 takes the "passing" x so it lines up with the Passing column
        // below.
        actor4.setSize(actor4.getWidth() * downScale4 / twoPlayersIcon.getHeight(), downScale4);
        twoPlayersIcon.setPosition(
                game.stage.getRoot().findActor("passing").getX(),
                playersHeader.getY() - twoPlayersIcon.getHeight()
        );
        // 4 is centred in the row and must be placed before 3 and 5, whose x values derive from
        // it.
        actor4 = fourPlayersIcon;
        actor4.setSize(actor4.getWidth() * downScale4 / fourPlayersIcon.getHeight(), downScale4);
        fourPlayersIcon.setPosition(playersGroup.getWidth() / 2 - fourPlayersIcon.getWidth() / 2, playersHeader.getY() - fourPlayersIcon.getHeight());
        actor4 = threePlayersIcon;
        actor4.setSize(actor4.getWidth() * downScale4 / threePlayersIcon.getHeight(), downScale4);
        // 3 is centred in the gap between 2's right edge and 4's left edge.
        threePlayersIcon.setPosition(
                (fourPlayersIcon.getX() + twoPlayersIcon.getX() + twoPlayersIcon.getWidth()) / 2 - threePlayersIcon.getWidth() / 2,
                playersHeader.getY() - threePlayersIcon.getHeight()
        );
        actor4 = sixPlayersIcon;
        actor4.setSize(actor4.getWidth() * downScale4 / sixPlayersIcon.getHeight(), downScale4);
        // 6 is right-aligned with the Draw off image by the same sum the snap-back actions use.
        sixPlayersIcon.setPosition(
                game.stage.getRoot().findActor("drawGroup").getX()+
                game.stage.getRoot().findActor("drawOff").getX() +
                game.stage.getRoot().findActor("drawOff").getWidth() -
                sixPlayersIcon.getWidth(),
                playersHeader.getY() - sixPlayersIcon.getHeight()
        );
        actor4 = fivePlayersIcon;
        actor4.setSize(actor4.getWidth() * downScale4 / fivePlayersIcon.getHeight(), downScale4);
        // 5 is centred between 4's right edge and 6's left edge, so 6 must already be placed.
        fivePlayersIcon.setPosition(
                (sixPlayersIcon.getX() + fourPlayersIcon.getX() + fourPlayersIcon.getWidth()) / 2 - fivePlayersIcon.getWidth() / 2,
                playersHeader.getY() - fivePlayersIcon.getHeight()
        );
        playersGroup.addActor(twoPlayersIcon);
        playersGroup.addActor(threePlayersIcon);
        playersGroup.addActor(fourPlayersIcon);
        playersGroup.addActor(fivePlayersIcon);
        playersGroup.addActor(sixPlayersIcon);

        return playersGroup;
    }

    /**
     * Builds the second game-mode column: a Neighbors image above an All image, each labelled.
     * neighborsIcon, allIcon and allLabel go into fields because the player-count listeners shake
     * All and snap it back to neighborsIcon's x.
     */
    private Group buildNeighborsGroup(float width, float height) {
        Group neighborsGroup = new Group();
        neighborsGroup.setSize(width, height);
        TextureRegionDrawable neighborsDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_podkidivaiyt_krainie"));
        TextureRegionDrawable neighborsDrawablePress = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_podkidivaiyt_krainie_press"));
        Drawable allDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_podkidivaiyt_vse"));
        Drawable allDrawablePress = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_podkidivaiyt_vse_press"));

        float _fontScaleY = game.getMenuHandler().isTablet() ? 0.08f : 0.1f;
        float _fontHeight = game.getAppController().getScreenHeight() * 0.015f;

        if ((int) (game.getAppController().getScreenHeight() * 0.02f) < 10) {
            float screenHeight = game.getAppController().getScreenHeight() * 0.15f;
            _fontHeight = 10;
            _fontScaleY = 10 / screenHeight;
        }

        Label.LabelStyle neighborsIconLS;
        // Neighbors starts pressed and red when getShowTips is set and All when getShowAnimations
        // is set; these two flags are the ones the player-count rules test.
        if (game.getAppController().getStats().getShowTips()) {
            neighborsIcon = new Image(neighborsDrawablePress);
            neighborsIconLS = new Label.LabelStyle(game.getAppController().getRedStyle());
        } else {
            neighborsIcon = new Image(neighborsDrawable);
            neighborsIconLS = new Label.LabelStyle(game.getAppController().getWhiteStyle());
        }

        Label.LabelStyle allLabelLS;
        if (game.getAppController().getStats().getShowAnimations()) {
            allIcon = new Image(allDrawablePress);
            allLabelLS = new Label.LabelStyle(game.getAppController().getRedStyle());
        } else {
            allIcon = new Image(allDrawable);
            allLabelLS = new Label.LabelStyle(game.getAppController().getWhiteStyle());
        }

        float downScale3;
        float downScale4;

        downScale3 = height * 0.5f;
        downScale4 = (neighborsIcon.getWidth() * downScale3) / neighborsIcon.getHeight();
        if (downScale4 > width) {
            downScale3 = (neighborsIcon.getHeight() * width) / neighborsIcon.getWidth();
            downScale4 = width;
        }
        neighborsIcon.setSize(downScale4, downScale3);
        allIcon.setSize(downScale4, downScale3 * 0.9726027f);
        allIcon.setPosition(
                (neighborsGroup.getWidth() - allIcon.getWidth()) * 0.5f,
                (height - allIcon.getHeight() - neighborsIcon.getHeight()) * 0.5f
        );
        neighborsIcon.setPosition(
                (neighborsGroup.getWidth() - neighborsIcon.getWidth()) * 0.5f,
                allIcon.getTop()
        );

        _fontScaleY *= game.getTextStyles().fontScale;

        Label nLabel = null;
        nLabel = new Label(game.getTexts().translate("Neighbors"), neighborsIconLS);
        allLabel = new Label(game.getTexts().translate("All"), allLabelLS);
        nLabel.setFontScale(_fontScaleY);
        allLabel.setFontScale(_fontScaleY);
        Touchable disabled = Touchable.disabled;
        nLabel.setTouchable(disabled);
        allLabel.setTouchable(disabled);
        nLabel.setHeight(_fontHeight);
        allLabel.setHeight(_fontHeight);
        allLabel.setWidth(allIcon.getWidth());
        allLabel.setAlignment(Align.center);
        nLabel.setWidth(neighborsIcon.getWidth());
        nLabel.setAlignment(Align.center);
        // Both labels are centred on the Neighbors image, so allLabel's x equals allIcon's x,
        // which All's snap-back keeps true.
        nLabel.setPosition(
                neighborsIcon.getX() + neighborsIcon.getWidth() / 2 - nLabel.getWidth() / 2,
                neighborsIcon.getY() + ((18f * downScale3) / 146f)
        );
        allLabel.setPosition(
                neighborsIcon.getX() + neighborsIcon.getWidth() / 2 - allLabel.getWidth() / 2,
                allIcon.getY() + ((28f * allIcon.getHeight()) / 142f)
        );
        ShakeToggleListener nListener;
        // Neighbors uses a separate listener class, given its pressed and normal drawables, label
        // style and label.
        nListener = new ShakeToggleListener(this, neighborsDrawablePress, neighborsIconLS, neighborsDrawable, nLabel);
        InputListener allListener;
        // All turns on freely; it turns off only while Neighbors is on, otherwise it shakes.
        // Example: All on with Neighbors off gives a shake and no change; All on with Neighbors on
        // turns All off.
        allListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundBank().sfxEnabled)
                    game.getSoundBank().button.play();

                if (!game.getAppController().getStats().getShowAnimations()) {
                    game.getAppController().getStats().setShowAnimations(true);
                    allIcon.setDrawable(allDrawablePress);
                    // Setting fontColor recolours allLabel because the label draws with this style
                    // object, its own copy made above.
                    allLabelLS.fontColor = Color.RED;

                } else if (game.getAppController().getStats().getShowTips()) {
                    // "All" can only be turned off while "Neighbors" is selected
                    game.getAppController().getStats().setShowAnimations(false);
                    allIcon.setDrawable(allDrawable);
                    allLabelLS.fontColor = Color.WHITE;


                } else {
                    Actor actor = allIcon;
                    // With Neighbors off, All can't be turned off, so only the shake runs and the
                    // flag stays set.
                    actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.1f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX() + allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX() - allIcon.getWidth() * 0.05f, allIcon.getY(), 0.02f),
                            Actions.moveTo(allIcon.getX(), allIcon.getY(), 0.02f),
                            new Action() {
                                @Override
                                public boolean act(float delta) {
                                    allIcon.setX(neighborsIcon.getX());
                                    allLabel.setX(allIcon.getX());
                                    return true;
                                }
                            }));
                    actor = allLabel;
                    actor.addAction(Actions.sequence(Actions.moveTo(actor.getX() + allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.1f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX() + allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX() - allIcon.getWidth() * 0.05f, allLabel.getY(), 0.02f),
                            Actions.moveTo(allLabel.getX(), allLabel.getY(), 0.02f)
                    ));

                }
                return true;
            }
        };
        nLabel.addListener(nListener);
        neighborsIcon.addListener(nListener);
        allLabel.addListener(allListener);
        allIcon.addListener(allListener);

        neighborsGroup.addActor(neighborsIcon);
        neighborsGroup.addActor(allIcon);
        neighborsGroup.addActor(nLabel);
        neighborsGroup.addActor(allLabel);


        return neighborsGroup;
    }

    /**
     * Builds the leftmost game-mode column: a Passing image above a Transfer image, picked pressed
     * or normal by getShowPot and getShowTimer. The Passing image is named "passing"; the players
     * and cards rows read its x to left-align their first icon, so both name and the zero x of its
     * parent groups must stay.
     */
    private Group buildPassingGroup(float width, float height) {
        Group passingGroup = new Group();
        passingGroup.setSize(width, height);
        TextureRegionDrawable throwInIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_variant_podkidnoi"));
        TextureRegionDrawable throwInIconPress = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_variant_podkidnoi_press"));

        TextureRegionDrawable transferIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_variant_perevodnoi"));
        TextureRegionDrawable transferIconPress = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("find_game_variant_perevodnoi_press"));

        float _fontScaleY = game.getMenuHandler().isTablet() ? 0.08f : 0.1f;
        float _fontHeight = game.getAppController().getScreenHeight() * 0.015f;

        if ((int) (game.getAppController().getScreenHeight() * 0.02f) < 10) {
            float screenHeight = game.getAppController().getScreenHeight() * 0.15f;
            _fontHeight = 10;
            _fontScaleY = 10 / screenHeight;
        }

        Image throwInIconActual;
        Label.LabelStyle throwInIconLS;
        if (game.getAppController().getStats().getShowPot()) {
            throwInIconActual = new Image(throwInIconPress);
            throwInIconLS = new Label.LabelStyle(game.getAppController().getRedStyle());
        } else {
            throwInIconActual = new Image(throwInIcon);
            throwInIconLS = new Label.LabelStyle(game.getAppController().getWhiteStyle());
        }

        Image transferIconActual;
        Label.LabelStyle transferIconLS;
        if (game.getAppController().getStats().getShowTimer()) {
            transferIconActual = new Image(transferIconPress);
            transferIconLS = new Label.LabelStyle(game.getAppController().getRedStyle());
        } else {
            transferIconActual = new Image(transferIcon);
            transferIconLS = new Label.LabelStyle(game.getAppController().getWhiteStyle());
        }

        float downScale3;
        float downScale4;

        downScale3 = height * 0.5f;
        downScale4 = (throwInIconActual.getWidth() * downScale3) / throwInIconActual.getHeight();
        if (downScale4 > width) {
            downScale3 = (throwInIconActual.getHeight() * width) / throwInIconActual.getWidth();
            downScale4 = width;
        }

        // Transfer takes the Passing image's width and a slightly reduced height, and sits below
        // it so the pair is centred vertically.
        transferIconActual.setSize(downScale4, downScale3 * 0.9726027f);
        throwInIconActual.setSize(downScale4, downScale3);

        transferIconActual.setPosition(
                (passingGroup.getWidth() - transferIconActual.getWidth()) * 0.5f,
                (height - transferIconActual.getHeight() - throwInIconActual.getHeight()) * 0.5f
        );
        throwInIconActual.setPosition(
                (passingGroup.getWidth() - throwInIconActual.getWidth()) * 0.5f,
                transferIconActual.getTop()
        );
        throwInIconActual.setName("passing");
        _fontScaleY *= game.getTextStyles().fontScale;

        Label throwInLabel = new Label(game.getTexts().translate("Passing"), throwInIconLS);
        Label transferLabel = new Label(game.getTexts().translate("Transfer"), transferIconLS);
        throwInLabel.setFontScale(_fontScaleY);
        transferLabel.setFontScale(_fontScaleY);
        Touchable disabled = Touchable.disabled;
        throwInLabel.setTouchable(disabled);
        transferLabel.setTouchable(disabled);
        throwInLabel.setHeight(_fontHeight);
        transferLabel.setHeight(_fontHeight);
        // Each label starts 0.0952381 of the image width in from its left edge and is 0.9047619 of
        // it wide; the fractions add to 1, so the text ends at the image's right edge.
        throwInLabel.setWidth(throwInIconActual.getWidth() * 0.9047619f);
        throwInLabel.setAlignment(Align.center);
        transferLabel.setWidth(transferIconActual.getWidth() * 0.9047619f);
        transferLabel.setAlignment(Align.center);
        throwInLabel.setPosition(
                throwInIconActual.getX() + throwInIconActual.getWidth() * 0.0952381f,
                throwInIconActual.getY() + ((18f * downScale3) / 146f)
        );
        transferLabel.setPosition(
                throwInIconActual.getX() + throwInIconActual.getWidth() * 0.0952381f,
                transferIconActual.getY() + ((28f * transferIconActual.getHeight()) / 142f)
        );
        // Each listener gets its own image, drawables, label style and label plus the other image
        // of the pair, and each is attached to both image and label.
        ToggleLabelListener throwInLabelListener;
        throwInLabelListener = new ToggleLabelListener(this, throwInIconActual, throwInIconPress, throwInIconLS, throwInIcon, transferIconActual, throwInLabel);
        ToggleLabelColorListener transferLabelListener;
        transferLabelListener = new ToggleLabelColorListener(this, transferIconActual, transferIconPress, transferIconLS, transferIcon, throwInIconActual, transferLabel);
        throwInLabel.addListener(throwInLabelListener);
        throwInIconActual.addListener(throwInLabelListener);
        transferLabel.addListener(transferLabelListener);
        transferIconActual.addListener(transferLabelListener);

        passingGroup.addActor(throwInIconActual);
        passingGroup.addActor(transferIconActual);
        passingGroup.addActor(throwInLabel);
        passingGroup.addActor(transferLabel);


        return passingGroup;
    }

    /**
     * Builds the three bands into panelGroup: game modes, then players, then cards. panelGroup
     * must already be on the stage, because the later bands find "passing", "drawGroup" and
     * "drawOff" through game.stage's root; otherwise findActor returns null and the getX call
     * throws. Cards must follow players because they read playersHeader.
     */
    void populatePanels() {
        Group panel = panelGroup;
        // Game modes fill the lower half of the panel height.
        Group gameModesGroup = buildGameModesGroup(panel.getWidth(), panelGroup.getHeight() * 0.5f);
        panel.addActor(gameModesGroup);
        Group playersGroup = buildPlayersGroup();
        panelGroup.addActor(playersGroup);
        Group cardsGroup = buildCardsGroup();
        panelGroup.addActor(cardsGroup);
    }

    /**
     * Discards the current panel and builds a fresh one for the given size. Landscape (width >
     * height) bases panelHeight on getBaseSize and portrait on getLongSide; in both, the title and
     * bottom bar heights are subtracted and 90% kept. Example: 1080 minus 120 minus 100 is 860,
     * times 0.9 is 774, and the content is 619.2 high.
     */
    void layoutPanel(float width, float height) {
        panelGroup.remove();

        if (width > height) {
            panelHeight = (game.getAppController().getBaseSize() - titleBar.getHeight() - game.getAppController().getBottomBar().getHeight()) * 0.9f;
        } else {
            panelHeight = (game.getAppController().getLongSide() - titleBar.getHeight() - game.getAppController().getBottomBar().getHeight()) * 0.9f;
        }

        // Height between the title bar and the bottom bar offset; the panel's y centres a
        // panelHeight-tall box in it above the bottom bar, while the group itself is only
        // contentHeight tall.
        float verticalSpace = height - titleBar.getHeight() - game.getAppController().getBottomBarOffset();

        panelGroup = new Group();
        contentHeight = panelHeight * 0.8f;

        // 90% of getBaseSize, centred horizontally: with a 1920 width and base 1080, panelWidth is
        // 972 and x is 474.
        panelWidth = game.getAppController().getBaseSize() * 0.9f;

        panelGroup.setBounds(
                (width - panelWidth) * 0.5f,
                game.getAppController().getBottomBar().getHeight() + (verticalSpace - panelHeight) * .5f,
                panelWidth,
                contentHeight
        );
        // Attached before populatePanels so the name lookups in the later bands can reach the
        // game-mode actors.
        game.stage.addActor(panelGroup);
        populatePanels();
    }


    /**
     * Clears to transparent black, advances all actions such as the shakes by the frame delta,
     * then draws. Rendering is on request only (see show), but a scene2d Stage by default requests
     * further frames while actors have actions, so the shakes still animate.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.stage.act(Gdx.graphics.getDeltaTime());
        game.stage.draw();
    }

    /**
     * Updates the viewport with the camera centred, resizes the bottom bar and the title bar, then
     * rebuilds the panel. The bet slider is resized after layoutPanel because its y uses the new
     * panelHeight, and is then refreshed.
     */
    @Override
    public void resize(int width, int height) {
        game.stage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        titleBar.resize(width, height);
        layoutPanel(width, height);
        bottomPanel.resize(width, titleBar.getY() - panelHeight * 0.2f);
        refreshBottomPanel();
    }

    @Override
    public void pause() {

    }

    /**
     * Re-attaches the top image and background overlay to this stage and forces them to z-index 0
     * and 1, so they draw behind everything else.
     */
    @Override
    public void resume() {

        game.getAppController().getTopImage().remove();
        game.stage.addActor(game.getAppController().getTopImage());
        game.getAppController().getTopImage().setZIndex(0);
        game.getAppController().getBackgroundOverlay().remove();
        game.stage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    /**
     * Creates a new Stage for this screen on every show and makes it the input processor, then
     * adds actors in draw order: top image, background overlay, bottom bar, title bar, option
     * panel, bet slider and finally game.overlay. Panel sizing repeats layoutPanel's arithmetic,
     * but chooses getBaseSize or getLongSide by isTablet instead of orientation and uses the
     * screen size from the app controller.
     */
    @Override
    public void show() {
        // From here on frames are drawn only on request or after input.
        Gdx.graphics.setContinuousRendering(false);

        game.currentScreen = this;
        // Back and Escape call game.onBackPressed and switch to game.previousScreen; the key is
        // still handed to super.keyDown afterwards.
        game.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.onBackPressed();
                    game.setScreen(game.previousScreen);
                }
                return super.keyDown(keyCode);
            }
        };

        Gdx.input.setInputProcessor(game.stage);
        // Catching BACK delivers the Android back key to the stage instead of letting the system
        // handle it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // Added first so they draw beneath the title bar and the panel.
        game.stage.addActor(game.getAppController().getTopImage());
        game.stage.addActor(game.getAppController().getBackgroundOverlay());
        game.stage.addActor(game.getAppController().getBottomBar());

        titleBar = new LoadingRow(game.getTexts().translate("Filters"), Align.center);
        game.stage.addActor(titleBar);

        if (game.getMenuHandler().isTablet())
            panelHeight = (game.getAppController().getBaseSize() - titleBar.getHeight() - game.getAppController().getBottomBar().getHeight()) * 0.9f;
        else
            panelHeight = (game.getAppController().getLongSide() - titleBar.getHeight() - game.getAppController().getBottomBar().getHeight()) * 0.9f;

        float verticalSpace = game.getAppController().getScreenHeight() - titleBar.getHeight() - game.getAppController().getBottomBarOffset();

        panelGroup = new Group();
        contentHeight = panelHeight * 0.8f;

        panelWidth = game.getAppController().getBaseSize() * 0.9f;

        panelGroup.setBounds(
                (game.getAppController().getScreenWidth() - panelWidth) * 0.5f,
                game.getAppController().getBottomBar().getHeight() + (verticalSpace - panelHeight) * .5f,
                panelWidth,
                contentHeight
        );
        game.stage.addActor(panelGroup);
        populatePanels();

        // Full screen width, with its top at the title bar's bottom: y is titleBar.getY() minus
        // 0.2 of panelHeight and the height is that same 0.2, e.g. 154.8 for a 774 panel.
        bottomPanel = new BetRangeSlider(0, titleBar.getY() - panelHeight * 0.2f, game.getAppController().getScreenWidth(), panelHeight * 0.2f);
        game.stage.addActor(bottomPanel);
        // Added last so it draws above everything else.
        game.stage.addActor(game.overlay);
    }

    /**
     * Clears and disposes this screen's stage; show builds a new one next time, so no actor made
     * on this stage should be used after hide.
     */
    @Override
    public void hide() {
        game.stage.clear();
        game.stage.dispose();
    }

    @Override
    public void dispose() {

    }

    /**
     * Asks the BetRangeSlider to rebuild its scale; resize calls this after resizing the slider.
     */
    public void refreshBottomPanel() {
        bottomPanel.rebuildScale();
    }
}
