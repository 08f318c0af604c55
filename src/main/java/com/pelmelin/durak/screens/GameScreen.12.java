/*
 * Builds scene2d actors for the game screen from the shared DurakGame's atlases, fonts and
 * controllers, and wires their input to sounds, server commands and the hand-sorting logic. Actors
 * are named so that listeners and other code can find them later on gameStage by name. create_deck
 * must run before create_cards_images, which reads the "deckGroup" and "deckImage" actors to stack
 * every card on the deck. handHeight and playersSlotsHeight must be set before create_deck runs.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;
import java.util.Random;

// Builds the on-screen controls: the mode button, the feature group with
// points and coins, the deck with its swipe area, and the card images.
public class GameScreen implements Screen {
    /**
     * Assigned by create_features_group from the connector's userPoints and userCoins, formatted
     * with format_bet; null until that method runs.
     */
    Label pointsLabel;
    Label coinsLabel;

    /**
     * Root for the deck, swipe strip and card groups; the listeners look actors up here by name,
     * so names double as the link between builders and handlers.
     */
    public Stage gameStage;
    public Random r;
    /**
     * Duration in seconds of the scale, rotate and move actions that re-lay the hand after a sort
     * change.
     */
    float animTime = 0.3f;

    /**
     * Set true by the discard button after it brings the "Discard" actor to the front and shows
     * it.
     */
    boolean isDiscardShow = false;

    DurakGame game;

    /**
     * Bottom of the swipe strip built in create_deck.
     */
    float handHeight;
    /**
     * Height of the band at the top reserved for player slots; the deck is centred in the space
     * below it and kept out of it.
     */
    float playersSlotsHeight;

    /**
     * The label starts empty and is named "actionButtonLabel" so its text can be set later by
     * lookup; its colour tracks the press, red at rest and white while held.
     */
    Button create_mode_button(float h, float w) {
        Button.ButtonStyle bs = new Button.ButtonStyle(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("title_button@2x")),
                new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("title_button_press@2x")), null);

        final Button button_mode = new Button(bs);
        button_mode.setSize(w, h);

        final Label.LabelStyle ls = new Label.LabelStyle();
        ls.font = game.fontGenerator.ArialFont;
        ls.fontColor = Color.RED;
        final Label title = new Label("", ls);
        title.setFontScale(0.39999998f);
        title.setAlignment(Align.center);
        title.setName("actionButtonLabel");
        // A non-touchable child is skipped by hit detection, so touches on the text reach the
        // button itself.
        title.setTouchable(Touchable.disabled);

        button_mode.add(title);

        button_mode.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y,
                                     int pointer, int button) {
                if (game.soundsController.soundOn) game.soundsController.btnSound.play();
                // Label draws with its style's fontColor each frame, so swapping the shared
                // style's colour recolours the label without a rebuild.
                ls.fontColor = Color.WHITE;

                // Returning true claims the touch, which is what makes scene2d deliver the later
                // touchDragged and touchUp calls to this listener.
                return true;
            }

            @Override public void touchDragged (InputEvent event, float x, float y, int pointer) {
                // Button.isPressed goes false once the pointer drags off the button, so the text
                // turns red again to show that releasing there won't click.
                if (button_mode.isPressed()) ls.fontColor = Color.WHITE;
                else ls.fontColor = Color.RED;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y,
                                int pointer, int button) {
                // Reset on every release, whether or not the release counted as a click.
                ls.fontColor = Color.RED;
            }
        });

        return button_mode;
    }

    /**
     * Lays out a w by h strip: coins on the left half, points on the right, and three equal
     * buttons (return card, show discard, help) at 0.22h, each with a coin icon and a price label
     * named crPrice, sdPrice or hPrice that starts at "0".
     */
    Group create_features_group(float h, float w) {
        Group fG = new Group();
        fG.setSize(w, h);

        Image pointsImage = new Image(game.appController.appTextureAtlas.findRegion("dollar"));
        pointsImage.setSize(0.2f * h, 0.2f * h);
        // The icon's right edge meets the group's right edge; for w 400 and h 100 it is 20 by 20
        // at x 380.
        pointsImage.setPosition(fG.getWidth() - pointsImage.getWidth(), 0.01f * fG.getHeight());
        fG.addActor(pointsImage);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);
        pointsLabel = new Label(game.appController.propertyController.format_bet(game.mConnector.userPoints), ls);
        pointsLabel.setFontScale(0.13333333f);
        pointsLabel.setAlignment(Align.right);
        pointsLabel.setWidth(0.5f * w - pointsImage.getWidth());
        pointsLabel.setHeight(0.02f * game.appController.appHeight);
        // The label fills the rest of the right half and ends at the icon's left edge: in the same
        // example it is 180 wide at x 200.
        pointsLabel.setPosition(pointsImage.getX() - pointsLabel.getWidth(), pointsImage.getY() + 0.05f * pointsLabel.getMinHeight());
        pointsLabel.setName("pointsGameScreen");
        pointsLabel.setTouchable(Touchable.disabled);
        fG.addActor(pointsLabel);

        Image coinsImage = new Image(game.appController.appTextureAtlas.findRegion("coin"));
        coinsImage.setSize(0.2f * h, 0.2f * h);
        // The coins icon ends at the middle, so its label (x 0, width 180 in the example) fills
        // the left half.
        coinsImage.setPosition(0.5f * w - coinsImage.getWidth(), 0.01f * fG.getHeight());
        fG.addActor(coinsImage);
        coinsLabel = new Label(game.appController.propertyController.format_bet(game.mConnector.userCoins), ls);
        coinsLabel.setFontScale(0.13333333f);
        coinsLabel.setAlignment(Align.right);
        coinsLabel.setWidth(0.5f * w - coinsImage.getWidth());
        coinsLabel.setHeight(0.02f * game.appController.appHeight);
        coinsLabel.setPosition(coinsImage.getX() - coinsLabel.getWidth(), coinsImage.getY() + 0.05f * coinsLabel.getMinHeight());
        coinsLabel.setName("coinsGameScreen");
        coinsLabel.setTouchable(Touchable.disabled);
        fG.addActor(coinsLabel);

        Button.ButtonStyle returnCardButtonStyle = new Button.ButtonStyle(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("cancel_enable")),
                new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("cancel_press")), null);
        Button returnCardButton = new Button(returnCardButtonStyle);
        float rcw = 0.6f * h;
        float rch = rcw;
        // Caps the button side at a third of the width so the left, centre and right buttons can't
        // overlap; for h 100 and w 150 the side drops from 60 to 49.5.
        if (rcw > 0.33f * w) {
            rcw = 0.33f * w;
            rch = rcw;
        }
        returnCardButton.setSize(rcw, rch);
        returnCardButton.setPosition(0.0f, 0.22f * h);
        returnCardButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.soundsController.soundOn) game.soundsController.btnSound.play();

                // Only the command goes out; nothing on screen changes here.
                game.mConnector.sendCommand("card_return");
            }
        });
        returnCardButton.setName("cancelButton");
        fG.addActor(returnCardButton);

        Image coinCR = new Image(coinsImage.getDrawable());
        // Height is whatever is left of 0.78h after the button, always at least 0.18h since the
        // side is at most 0.6h; the width keeps the region's aspect ratio, read from the Image's
        // initial size, which comes from the drawable before setSize applies.
        coinCR.setSize((0.78f * h - rch) * coinCR.getWidth() / coinCR.getHeight(), 0.78f * h - rch);
        // The coin starts at the button's horizontal middle and overlaps its top edge slightly.
        coinCR.setPosition(0.5f * rcw, returnCardButton.getY() + 0.94f * returnCardButton.getHeight());
        fG.addActor(coinCR);

        // Coin height serves as both sides of each price label, so a right-aligned label placed fs
        // to the left of the coin ends exactly where the coin begins.
        float fs = coinCR.getHeight();
        // One style shared by all three price labels, so changing its colour affects all of them.
        Label.LabelStyle lsc = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);
        Label crPrice = new Label("0", lsc);
        crPrice.setName("crPrice");
        crPrice.setFontScale(0.3f * 0.5f);
        crPrice.setAlignment(Align.right);
        crPrice.setHeight(fs);
        crPrice.setWidth(fs);
        crPrice.setPosition(0.5f * rcw - crPrice.getWidth(), coinCR.getY());
        crPrice.setTouchable(Touchable.disabled);
        fG.addActor(crPrice);


        // Only this style sets a checked image; a scene2d Button flips its checked state on each
        // click, so this button shows pressed after every other click.
        Button.ButtonStyle highlightButtonStyle = new Button.ButtonStyle(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("help_enable")),
                new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("help_press")),
                new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("help_press")));
        Button highlightButton = new Button(highlightButtonStyle);
        highlightButton.setSize(rcw, rch);
        highlightButton.setPosition(fG.getWidth() - rcw, 0.22f * h);
        highlightButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.soundsController.soundOn) game.soundsController.btnSound.play();

                game.mConnector.sendCommand("highlight");
            }
        });
        highlightButton.setName("helpButton");
        fG.addActor(highlightButton);

        Image coinH = new Image(coinsImage.getDrawable());
        coinH.setSize(coinCR.getWidth(), coinCR.getHeight());
        coinH.setPosition(highlightButton.getX() + 0.5f * rcw, highlightButton.getY() + 0.94f * highlightButton.getHeight());
        fG.addActor(coinH);

        Label hPrice = new Label("0", lsc);
        hPrice.setName("hPrice");
        hPrice.setFontScale(0.3f * 0.5f);
        hPrice.setAlignment(Align.right);
        hPrice.setHeight(fs);
        hPrice.setWidth(fs);
        hPrice.setPosition(highlightButton.getX() + 0.5f * rcw - hPrice.getWidth(), coinH.getY());
        hPrice.setTouchable(Touchable.disabled);
        fG.addActor(hPrice);


        Button.ButtonStyle showDiscardButtonStyle = new Button.ButtonStyle(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("trash_enable")),
                new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("trash_press")), null);
        Button showDiscardButton = new Button(showDiscardButtonStyle);
        showDiscardButton.setSize(rcw, rch);
        showDiscardButton.setPosition(0.5f * w - 0.5f * rcw, 0.22f * h);
        showDiscardButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.soundsController.soundOn) game.soundsController.btnSound.play();

                game.mConnector.sendCommand("show_discard");
                // Needs an actor named "Discard" on the stage; setZIndex clamps to the last slot,
                // so 1000 just moves it to the top of the root's children.
                gameStage.getRoot().findActor("Discard").setZIndex(1000);
                gameStage.getRoot().findActor("Discard").setVisible(true);
                isDiscardShow = true;
            }
        });
        showDiscardButton.setName("discardButton");
        fG.addActor(showDiscardButton);

        Image coinSD = new Image(coinsImage.getDrawable());
        coinSD.setSize(coinCR.getWidth(), coinCR.getHeight());
        coinSD.setPosition(showDiscardButton.getX() + 0.5f * rcw, showDiscardButton.getY() + 0.94f * showDiscardButton.getHeight());
        fG.addActor(coinSD);

        Label sdPrice = new Label("0", lsc);
        sdPrice.setName("sdPrice");
        sdPrice.setFontScale(0.3f * 0.5f);
        sdPrice.setAlignment(Align.right);
        sdPrice.setHeight(fs);
        sdPrice.setWidth(fs);
        sdPrice.setPosition(showDiscardButton.getX() + 0.5f * rcw - sdPrice.getWidth(), coinSD.getY());
        sdPrice.setTouchable(Touchable.disabled);
        fG.addActor(sdPrice);

        return fG;
    }

    /**
     * The group starts hidden and the label reads "24" until updated by name.
     */
    void create_deck() {
        Group deckGroup = new Group();

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        final Label deckSizeLabel = new Label("24", ls);
        deckSizeLabel.setTouchable(Touchable.disabled);
        deckSizeLabel.setFontScale(0.26666665f);
        deckSizeLabel.setHeight(0.04f * game.appController.appHeight);
        deckSizeLabel.setName("deckSizeLabel");
        deckSizeLabel.setAlignment(Align.left);

        Image deckImage = new Image(game.cardsController.cardAtlas.findRegion("card_bg"));
        deckImage.setName("deckImage");
        deckImage.setSize(game.cardsController.cardWidth * game.cardsController.cardDeckScale, game.cardsController.cardHeight * game.cardsController.cardDeckScale);
        deckImage.setRotation(-game.cardsController.cardAngleDeck);

        // Height covers the label stacked with the deck image; the width is twice a card's width.
        deckGroup.setHeight(deckSizeLabel.getHeight() + deckImage.getHeight());
        deckGroup.setWidth(2 * game.cardsController.cardWidth);
        // Centres in the area below the player band, then pulls down if the top would enter it;
        // for appHeight 1000, band 200 and group height 500, y goes from 400 to 300.
        float y = 0.5f * (game.appController.appHeight - playersSlotsHeight);
        if (deckGroup.getHeight() + y > game.appController.appHeight - playersSlotsHeight) {
            y = game.appController.appHeight - playersSlotsHeight - deckGroup.getHeight();
        }
        deckGroup.setPosition(0, y);
        // The image sits wholly left of the group's origin, and the group is at x 0.
        deckImage.setPosition(-deckImage.getWidth(), 0.0f);
        deckSizeLabel.setPosition(10, 0.9f * deckImage.getHeight());

        deckGroup.addActor(deckSizeLabel);
        deckGroup.addActor(deckImage);
        deckGroup.setName("deckGroup");
        deckGroup.setVisible(false);
        gameStage.addActor(deckGroup);

        // Releasing a touch near the right edge cycles the hand sort order
        final Group swipe = new Group();
        // The strip is 50 wide at the left edge, while the release test reads raw screen x against
        // the rightmost 100 of appWidth, so it only fires on a drag that starts on the strip and
        // ends at the right side.
        swipe.setSize(50, deckGroup.getY() - handHeight);
        swipe.setPosition(0, handHeight);
        swipe.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y,
                                     int pointer, int button) {
                // Claiming the touch is what delivers touchUp even when the finger is released far
                // outside the strip.
                return true;
            }

            @Override public void touchDragged (InputEvent event, float x, float y, int pointer) {
            }

            @Override
            public void touchUp(InputEvent event, float x, float y,
                                int pointer, int button) {

                if (Gdx.input.getX() > game.appController.appWidth - 100) {

                    // Cycles four states held in (byValueOrder, isInverseOrder): default (F,F) to
                    // reversed (F,T), to by value (T,F), to by value reversed (T,T), and back to
                    // default.
                    if (!game.cardsController.byValueOrder && !game.cardsController.isInverseOrder) {
                        game.cardsController.reverse_order();
                        game.cardsController.isInverseOrder = true;
                    } else if (!game.cardsController.byValueOrder && game.cardsController.isInverseOrder) {
                        game.cardsController.sort_by_value();
                        game.cardsController.isInverseOrder = false;
                        game.cardsController.byValueOrder = true;
                    } else if (game.cardsController.byValueOrder && !game.cardsController.isInverseOrder) {
                        game.cardsController.reverse_order();
                        game.cardsController.isInverseOrder = true;
                        game.cardsController.byValueOrder = true;
                    } else {
                        game.cardsController.default_order();
                        game.cardsController.isInverseOrder = false;
                        game.cardsController.byValueOrder = false;
                    }

                    // Restacks the card groups from 10 up in hand order, so each card draws over
                    // the one before it.
                    int zInd = 10;
                    for (int j = 0; j < game.cardsController.numCardsInHand; j++) {
                        Actor actor = gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]);
                        actor.setZIndex(zInd);
                        zInd++;
                    }

                    for (int j = 0; j < game.cardsController.numCardsInHand; j++) {
                        int ind = game.cardsController.find_card_index(game.cardsController.cardsInHand[j]);
                        // Scale grows linearly from minHandScale at the first card and never
                        // reaches maxHandScale; with min 0.8, max 1.2 and four cards it gives 0.8,
                        // 0.9, 1.0, 1.1. The loop does not run for an empty hand, so the division
                        // is never by zero.
                        float sc = (game.cardsController.maxHandScale - game.cardsController.minHandScale) / game.cardsController.numCardsInHand * j + game.cardsController.minHandScale;
                        // Scaling by target size over the inner image's width makes the card
                        // render at cardWidth times sc; rotation and position come from the card's
                        // cardsProperties entry found by find_card_index.
                        gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]).addAction(Actions.parallel(Actions.scaleTo(game.cardsController.cardWidth * sc / gameStage.getRoot().findActor(game.cardsController.cardsInHand[j]).getWidth(),
                                game.cardsController.cardHeight * sc / gameStage.getRoot().findActor(game.cardsController.cardsInHand[j]).getHeight(), animTime),
                                Actions.rotateTo(game.cardsController.cardsProperties[ind].r, animTime),
                                Actions.moveTo(game.cardsController.cardsProperties[ind].x, game.cardsController.cardsProperties[ind].y, animTime)));

                    }

                    // Puts the "myPanel" actor just above the topmost card.
                    gameStage.getRoot().findActor("myPanel").setZIndex(zInd);

                    // Both flags are saved so the chosen order is kept; flush is needed to write
                    // them out.
                    game.appController.settings.putBoolean("turnSort", game.cardsController.isInverseOrder);
                    game.appController.settings.putBoolean("valueSort", game.cardsController.byValueOrder);
                    game.appController.settings.flush();
                }
            }
        });
        gameStage.addActor(swipe);
    }

    /**
     * Makes 52 hidden groups, one per cardsProperties entry, all showing the deck's back image at
     * the deck's position and rotation; each group is named "gr_" plus the card name and holds an
     * image named with the card name, which the swipe handler relies on.
     */
    void create_cards_images() {
        float x = gameStage.getRoot().findActor("deckGroup").getX() + gameStage.getRoot().findActor("deckImage").getX();
        float y = gameStage.getRoot().findActor("deckGroup").getY() + gameStage.getRoot().findActor("deckImage").getY();
        float w = gameStage.getRoot().findActor("deckImage").getWidth();
        float h = gameStage.getRoot().findActor("deckImage").getHeight();
        float r = gameStage.getRoot().findActor("deckImage").getRotation();
        Drawable d = ((Image) gameStage.getRoot().findActor("deckImage")).getDrawable();

        for (int i = 0; i < 52; i++) {
            Group cardGroup = new Group();
            Image card = new Image(d);

            card.setSize(w, h);
            // The group is an inset rectangle of the image, 200/256 of its width and 284/336 of
            // its height; since the image isn't touchable, that inset is the card's touch area.
            cardGroup.setSize(200.0f * w / 256, 284.0f * h / 336);

            // The image is shifted back by the inset and the group forward by the same amount, so
            // the image lands on the deck; for w 256 and h 336 the group is 200 by 284 at (x+28,
            // y+26) and the image sits at (-28, -26) inside it.
            card.setPosition(-28.0f * w / 256, -26.0f * h / 336);
            cardGroup.setPosition(28.0f * w / 256 + x, 26.0f * h / 336 + y);
            cardGroup.setRotation(r);
            card.setTouchable(Touchable.disabled);
            cardGroup.addActor(card);
            cardGroup.setName("gr_" + game.cardsController.cardsProperties[i].name);
            card.setName(game.cardsController.cardsProperties[i].name);
            cardGroup.setVisible(false);
            gameStage.addActor(cardGroup);
        }
    }

}
