package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.WindowedMean;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;

import app.betting.ScaledLabel;
import app.game.model.BottomBar;
import app.game.model.CardsOverlay;
import app.game.model.SeatSlot;
import app.settings.CardHand;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table screen of the card game: seats, hand, deck, table cards and the smiley overlay, all added
 * to the shared app stage and laid out again on every resize.
 */
public class TableScreen implements Screen {

    /**
     * Fraction of the screen's shorter side; it is subtracted when cardsOffsetY is computed in
     * resize.
     */
    float bottomMargin = 0.14f;
    Timer timer;
    Timer pauseTimer;

    float fadeDuration = 0.3f;
    Group overlayGroup, overlayGroup2, playerGroup;
    Group handGroup, discardGroup2, handGroup2;
    public ScaledLabel confirmButton, scoreLabel2, avatar;
    ScaledLabel scoreLabel, firstPlayerLabel, bonusLabel, attackLabel, bottomLabel, infoButton, exitButton, bannerLabel, statusLabel;
    ScaledLabel[] players;
    public Image deckImage2;
    Image bgImage,
            avatarImage, highlightImage, deckImage, discardImage;
    Image[] playerShirts;
    InfoPanel chatBox, atlasCache;
    float anchorX, anchorY;
    //cards and special
    public Card[] cards;
    Card selectedCard = null;
    public float cardsOffsetY;
    public Group overlay;
    Group cardGroup;
    Group sideGroup, attackGroup;
    Group deckGroup;

    //backend data and other
    CardHand gameState;
    public GameController controller;
    public Random random;
    RSTGamePlace[] places;
    public BottomBar actionPanel;
    public CardsOverlay discardPile;
    /**
     * Smooths the delta passed to stage.act over the last five frames.
     */
    protected WindowedMean frameMean = new WindowedMean(5);

    float handHeight;
    public boolean hideBonus = false;
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    Table friendsTable;
    private float cardOverlap;
    private float cardSpacing;

    // Numbers the seats relative to the local player's seat, wrapping around the player count.
    void assignSeatNumbers(int firstSeat) {
        // Seat 0 is always the local player. Which of the visual slots 1..5 get a number depends
        // on the player count: 2 uses slot 3, 3 uses 2 and 4, 4 uses 1, 3 and 5, 5 uses all but 3,
        // and 6 uses all. Counts outside 2..6 leave those slots' numbers unchanged.
        RSTGamePlace[] seats = places;
        seats[0].seatNumber = firstSeat;
        int count = controller.playerCount;
        if (count == 2) {
            if (firstSeat == 0) {
                seats[3].seatNumber = 1;
            } else {
                seats[3].seatNumber = 0;
            }
        } else if (count == 3) {
            // Wraps by subtracting count once, so firstSeat must lie in 0..count-1. For example,
            // with count 4 and firstSeat 2, slot 1 gets 3, slot 3 gets 0 and slot 5 gets 1.
            seats[2].seatNumber = firstSeat + 1 > count - 1 ? firstSeat + 1 - count : firstSeat + 1;
            seats[4].seatNumber = firstSeat + 2 > count - 1 ? firstSeat + 2 - count : firstSeat + 2;
        } else if (count == 4) {
            seats[1].seatNumber = firstSeat + 1 > count - 1 ? firstSeat + 1 - count : firstSeat + 1;
            seats[3].seatNumber = firstSeat + 2 > count - 1 ? firstSeat + 2 - count : firstSeat + 2;
            seats[5].seatNumber = firstSeat + 3 > count - 1 ? firstSeat + 3 - count : firstSeat + 3;
        } else if (count == 5) {
            seats[1].seatNumber = firstSeat + 1 > count - 1 ? firstSeat + 1 - count : firstSeat + 1;
            seats[2].seatNumber = firstSeat + 2 > count - 1 ? firstSeat + 2 - count : firstSeat + 2;
            seats[4].seatNumber = firstSeat + 3 > count - 1 ? firstSeat + 3 - count : firstSeat + 3;
            seats[5].seatNumber = firstSeat + 4 > count - 1 ? firstSeat + 4 - count : firstSeat + 4;
        } else if (count == 6) {
            seats[1].seatNumber = firstSeat + 1 > count - 1 ? firstSeat + 1 - count : firstSeat + 1;
            seats[2].seatNumber = firstSeat + 2 > count - 1 ? firstSeat + 2 - count : firstSeat + 2;
            seats[3].seatNumber = firstSeat + 3 > count - 1 ? firstSeat + 3 - count : firstSeat + 3;
            seats[4].seatNumber = firstSeat + 4 > count - 1 ? firstSeat + 4 - count : firstSeat + 4;
            seats[5].seatNumber = firstSeat + 5 > count - 1 ? firstSeat + 5 - count : firstSeat + 5;
        }
        // players[0] is never created, so code that reads this array must start at index 1. Labels
        // show seatNumber + 1, making the numbering 1-based on screen.
        players = new ScaledLabel[6];
        for (int i = 1; i < 6; i++) {
            players[i] = new ScaledLabel("" + (places[i].seatNumber + 1), app.getAppController().getFont(), 0.25f, Touchable.disabled, places[i].getWidth(),
                    places[i].getHeight() * 0.5f, Align.center, places[i].getX(), places[i].getY() - places[i].getHeight() * 0.5f);
            app.stage.addActor(players[i]);
        }
        int visibleCount = controller.playerCount;
        // Hides exactly the slots that received no seat number above for the same count.
        if (visibleCount == 2) {
            players[1].setVisible(false);
            players[2].setVisible(false);
            players[4].setVisible(false);
            players[5].setVisible(false);
        } else if (visibleCount == 3) {
            players[1].setVisible(false);
            players[3].setVisible(false);
            players[5].setVisible(false);
        } else if (visibleCount == 4) {
            players[2].setVisible(false);
            players[4].setVisible(false);
        } else if (visibleCount == 5) {
            players[3].setVisible(false);
        }
    }

    /**
     * Reads places and deckGroup, so both must be laid out before this is called. Shirts and the
     * glow are sized from 70% of seat 0's width.
     */
    public void createHighlightImages() {
        float size = places[0].getWidth() * 0.7f;
        highlightImage = new Image(app.getAppController().getGameAtlas().findRegion("glow"));
        playerShirts = new Image[6];
        // This first image only supplies the shared drawable; the loop replaces it with a fresh
        // Image.
        playerShirts[0] = new Image(app.getAppController().getGameAtlas().findRegion("quad_small"));
        highlightImage.setOrigin(highlightImage.getWidth() * 0.5f, highlightImage.getHeight() * 0.5f);
        for (int i = 0; i < 6; i++) {
            playerShirts[i] = new Image(playerShirts[0].getDrawable());
            playerShirts[i].setOrigin(playerShirts[i].getWidth() * 0.5f, playerShirts[i].getHeight() * 0.5f);
            playerShirts[i].setName("");
        }
        playerShirts[0].setBounds(deckGroup.getRight(), deckGroup.getY() + size, size, size);
        // Shirts for seats 1..5 sit two shirt heights below their place. Slots 1 and 2 are
        // right-aligned, 3 is centred and 4 and 5 are left-aligned to it.
        float offsetY = 2f * size;
        playerShirts[1].setBounds(places[1].getRight() - size, places[1].getY() - offsetY, size, size);
        playerShirts[2].setBounds(places[2].getRight() - size, places[2].getY() - offsetY, size, size);
        playerShirts[3].setBounds(places[3].getX() + places[3].getWidth() * 0.5f - 0.5f * size, places[3].getY() - offsetY, size, size);
        playerShirts[4].setBounds(places[4].getX(), places[4].getY() - offsetY, size, size);
        playerShirts[5].setBounds(places[5].getX(), places[5].getY() - offsetY, size, size);
        highlightImage.setVisible(false);
        // The glow is added before the shirts, so the shirts draw above it.
        app.stage.addActor(highlightImage);
        for (int i = 0; i < 6; i++) {
            app.stage.addActor(playerShirts[i]);
            playerShirts[i].setVisible(false);
        }
        // The glow covers twice the shirt size, which is 1.4 times seat 0's width.
        highlightImage.setSize(offsetY, offsetY);
    }

    void createSmileyPanel() {
        overlay = new Group();
        overlay.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        cardGroup = new Group();
        Image background = new Image(app.getAppController().getUiAtlas().findRegion("overlay_smilie"));
        background.setSize(app.getAppController().getMinSide() * 0.9f,
                app.getAppController().getMinSide() * 0.9f * background.getHeight() / background.getWidth());
        float scale;
        // Shrinks the panel uniformly when it would be taller than 98% of the short side minus
        // half the action bar. For example, with a short side of 1000, a bar 100 high and a
        // background 1200 high, the limit is 930 and the scale is 0.775.
        if (background.getHeight() > app.getAppController().getMinSide() * 0.98f - actionPanel.getHeight() * 0.5f) {
            scale = (app.getAppController().getMinSide() * 0.98f - actionPanel.getHeight() * 0.5f) / background.getHeight();
        } else {
            scale = 1f;
        }
        background.setSize(background.getWidth() * scale, background.getHeight() * scale);
        background.setPosition((app.getAppController().getScreenWidth() - background.getWidth()) * 0.5f, actionPanel.getHeight() * 0.5f);
        // The group takes the background's screen bounds, and the background then moves to 0,0 in
        // the group's local coordinates.
        cardGroup.setBounds(background.getX(), background.getY(), background.getWidth(), background.getHeight());
        background.setPosition(0f, 0f);
        cardGroup.addActor(background);
        Image sample = new Image(app.getAppController().getGameAtlas().findRegion("smilie_0_"));
        // Each smiley is 18% of the panel width, leaving a 5% margin on each side. With a width of
        // 900, column 4 spans 693 to 855, which is 45 short of the edge.
        float smileyWidth = background.getWidth() * 0.9f / 5f;
        float smileyHeight = sample.getHeight() * smileyWidth / sample.getWidth();
        float marginX = background.getWidth() * 0.05f;
        float marginY = background.getHeight() * 0.06f;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // Must be final so the listener can capture it.
                final int smileyId = toLayoutIndex(row * 5 + col);
                Image smiley = new Image(app.getAppController().getGameAtlas().findRegion("smilie_" + smileyId + "_"));
                smiley.setName("smilie_" + smileyId + "_");
                // (4 - row) puts grid row 0 at the top.
                smiley.setBounds(col * smileyWidth + marginX, (4 - row) * smileyHeight + marginY, smileyWidth, smileyHeight);
                cardGroup.addActor(smiley);
                // touchDown returning true does not stop the event from bubbling to the overlay's
                // ClickListener, so that listener's bounds test is what keeps this tap from being
                // treated as a click outside.
                smiley.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        if (app.getSoundManager().soundOn) {
                            app.getSoundManager().clickSound.play();
                        }
                        JSONObject object = new JSONObject();
                        try {
                            object.put("id", smileyId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        app.getConnection().send("smile", object);
                        overlay.setVisible(false);
                        return true;
                    }
                });
            }
        }
        Drawable normal = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
        Drawable pressed = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));
        Image cancelButton = new Image(normal);
        cancelButton.setSize(cardGroup.getWidth() * 0.08169935f, cardGroup.getWidth() * 0.08196721f);
        cancelButton.setPosition(cardGroup.getWidth() * 0.07540984f, cardGroup.getHeight() - cardGroup.getHeight() * 0.042075735f - cancelButton.getHeight());
        // touchDown must return true, or touchUp never arrives and the pressed image stays.
        cancelButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                cancelButton.setDrawable(pressed);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                cancelButton.setDrawable(normal);
            }
        });
        // Closing goes through a ClickListener so it fires only on release over the button.
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundManager().soundOn) {
                    app.getSoundManager().clickSound.play();
                }
                overlay.setVisible(false);
            }
        });
        cardGroup.addActor(cancelButton);
        // a click outside the panel closes it
        overlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Compares raw screen pixels, with Y flipped because input Y grows downward,
                // against stage coordinates. This only matches while stage units equal screen
                // pixels.
                if (Gdx.input.getX() < cardGroup.getX() || Gdx.input.getX() > cardGroup.getRight()
                        || app.getAppController().getScreenHeight() - Gdx.input.getY() < cardGroup.getY()
                        || app.getAppController().getScreenHeight() - Gdx.input.getY() > cardGroup.getTop()) {
                    overlay.setVisible(false);
                }
            }
        });
        // The overlay starts hidden and is added to the stage last, so it draws above the table.
        overlay.setVisible(false);
        overlay.addActor(cardGroup);
        app.stage.addActor(overlay);
    }

    /**
     * Counts only visible EMPTY places among slots 1..5. The local seat is excluded, and a null
     * array or null entries yield 0.
     */
    int countEmptyPlaces() {
        int emptyCount = 0;
        if (places != null) {
            for (int i = 1; i < 6; i++) {
                RSTGamePlace place = places[i];
                if (place != null && place.placeType.equals(RSTGamePlace.PLACE_TYPE.EMPTY) && places[i].isVisible()) {
                    emptyCount++;
                }
            }
        }
        return emptyCount;
    }

    public void refreshTable(long newVersion) {
        if (friendsTable != null)
            friendsTable.clear();
        refreshFriends();
    }

    @Override
    public void render(float delta) {
        try {
            // WindowedMean reports 0 until five deltas are collected, so the first frames use the
            // raw delta. The mean is read before the current delta is added, so it lags by one
            // frame.
            app.stage.act(frameMean.getMean() == 0 ? delta : frameMean.getMean());
            frameMean.addValue(delta);

            Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            //draw active scene
            app.stage.draw();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of steps matters: places before seat labels and shirts, handGroup before
     * discardGroup2, discardGroup2 and scoreLabel before handGroup2, and deckGroup before
     * discardImage because it sets anchorX and anchorY.
     */
    @Override
    public void resize(int width, int height) {
        app.stage.getViewport().update(width, height, true);

        if (hideBonus && bgImage != null) {
            if (width > height) {
                // With the default origin at the bottom-left, a -90° turn swings the image below y
                // = 0. Raising it by its width brings it back on screen.
                bgImage.setRotation(-90);
                bgImage.setY(bgImage.getWidth());
            } else {
                bgImage.setRotation(0);
                bgImage.setPosition(0, 0);
            }
        }

        deckImage2.setPosition((width - app.getAppController().getMinSide() * 0.1f) * 0.5f, (height - app.getAppController().getMinSide() * 0.1f) * 0.5f);

        if (actionPanel != null)
            actionPanel.resizeBar(width);

        positionPlaces(app.getMenuHandler().isMirrored(), width, height);

        if (players != null)
            updateSeatPositions(width, height);

        //label offsets
        confirmButton.setPosition((width - confirmButton.getWidth()) * 0.5f, height * 0.5f - confirmButton.getHeight());
        scoreLabel2.setPosition((width - confirmButton.getWidth()) * 0.5f + 3f, height * 0.5f - confirmButton.getHeight() - 3f);
        avatar.setPosition((width - avatar.getWidth()) * 0.5f, height * 0.5f - avatar.getHeight());
        bottomLabel.setPosition((width - bottomLabel.getWidth()) * 0.5f, height * 0.5f - bottomLabel.getHeight());
        //portraits
        if (handGroup != null)
            handGroup.setPosition(width - handGroup.getWidth(), height - handGroup.getHeight() * 1.1f);
        if (discardGroup2 != null)
            discardGroup2.setPosition(width - discardGroup2.getWidth(), handGroup.getY() - discardGroup2.getHeight() * 1.1f);
        //buttons
        if (infoButton != null) {
            infoButton.setAlignment(app.getMenuHandler().isMirrored() ? Align.right : Align.bottom);
            infoButton.setPosition(app.getMenuHandler().isMirrored() ? width - infoButton.getWidth() * 1.1f : (width - infoButton.getWidth()) * 0.5f,
                    height - app.getAppController().getMinSide() * 0.06f);
        }
        if (scoreLabel != null) {
            scoreLabel.setAlignment(app.getMenuHandler().isMirrored() ? Align.right : Align.bottom);
            if (app.getMenuHandler().isMirrored()) {
                exitButton.setPosition(infoButton.getRight() - exitButton.getWidth(),
                        app.getAppController().getScreenHeight() - app.getAppController().getMinSide() * 0.1f);
                scoreLabel.setPosition(exitButton.getX() - scoreLabel.getWidth(), exitButton.getY());
                firstPlayerLabel.setPosition(scoreLabel.getX() - firstPlayerLabel.getWidth(), exitButton.getY());
            } else {
                scoreLabel.setPosition((width - scoreLabel.getWidth()) * 0.5f,
                        app.getAppController().getScreenHeight() - app.getAppController().getMinSide() * 0.1f);
                firstPlayerLabel.setPosition(scoreLabel.getX() - firstPlayerLabel.getWidth(), scoreLabel.getY());
                exitButton.setPosition(scoreLabel.getRight(), scoreLabel.getY());
            }
        }
        if (handGroup2 != null) {
            if (controller.cornerPanel) {
                handGroup2.setPosition(0.99f * width - handGroup2.getWidth(), (scoreLabel != null && app.getMenuHandler().isMirrored() ? scoreLabel.getY() : height) - handGroup2.getHeight() * 1.1f);
            } else if (app.getMenuHandler().isMirrored()) {
                handGroup2.setPosition(0.99f * width - handGroup2.getWidth(), discardGroup2.getY() - handGroup2.getHeight());
                if (controller.showAvatar) {
                    avatarImage.setPosition(handGroup2.getRight() - avatarImage.getWidth(), handGroup2.getY() - avatarImage.getHeight());
                }
            } else {
                handGroup2.setPosition((width - handGroup2.getWidth()) * 0.5f, height - handGroup2.getHeight() * 1.3f);
                if (controller.showAvatar) {
                    handGroup2.setX((width - handGroup2.getWidth()) * 0.5f - avatarImage.getWidth() * 0.5f);
                    avatarImage.setPosition(handGroup2.getRight(), handGroup2.getY());
                }
            }
        }
        if (bannerLabel != null) {
            bannerLabel.setWidth(0.96f * width);
            bannerLabel.setX((width - bannerLabel.getWidth()) * 0.5f);
        }
        //popUp elements
        if (overlay != null && cardGroup != null) {
            layoutOverlay(width, height);
        }
        if (controller.showAttackGroup) {
            attackGroup.setX((width - attackGroup.getWidth()) * 0.5f);
        }
        if (atlasCache != null) {
            atlasCache.setX((width - atlasCache.getWidth()) * 0.5f);
        }
        if (overlayGroup2 != null) {
            overlayGroup2.setSize(width, height);
            playerGroup.setPosition((width - playerGroup.getWidth()) * 0.5f, (height - playerGroup.getHeight()) * 0.5f);
        }

        if (deckGroup != null) {
            updateDeckY(width, height);

            anchorX = deckGroup.getX() + deckImage.getX();
            anchorY = deckGroup.getY() + deckImage.getY();

            if (app.getMenuHandler().isMirrored()) {
                overlayGroup.setPosition(0, deckGroup.getY());
            } else {
                overlayGroup.setPosition(0, deckGroup.getY() - overlayGroup.getHeight() * 1.2f);
            }

        }
        // When discardImage exists, this overrides the overlayGroup position set in the deck
        // block.
        if (discardImage != null) {
            discardImage.setPosition(deckImage.getWidth() * -0.2f, anchorY);
            if (app.getMenuHandler().isMirrored()) {
                overlayGroup.setPosition(0, discardImage.getY());
            } else {
                overlayGroup.setPosition(0, discardImage.getY() - overlayGroup.getHeight() * 1.2f);
            }
        } else if (gameState != null && indexOfCard(gameState.trumpSuit) != -1 && gameState.trumpSuit.length() > 1) {//trump card vs suit
            cards[indexOfCard(gameState.trumpSuit)].setPosition(anchorX + cards[indexOfCard(gameState.trumpSuit)].getHeight() * 0.3f,
                    anchorY - cards[indexOfCard(gameState.trumpSuit)].getWidth() * 0.3f);
        }
        //all cards
        if (controller != null && gameState != null) {
            if (app.getMenuHandler().isMirrored()) {
                // bigScale must be set before the hand loop and before cardsOffsetY, which both
                // read it.
                controller.bigScale = controller.scaleLimited ? 0.95f : 1.1f;
            } else {
                controller.bigScale = 1.2f;
            }

            for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                int cardIndex = indexOfCard(gameState.shownCards[i]);
                cards[cardIndex].setScale(controller.bigScale);
                cards[cardIndex].setPosition(getCardX(i, gameState.counts[controller.selectedCount], width), getCardY(i, gameState.counts[controller.selectedCount], width, height));
            }
        }

        // For example, with height 1000, bigScale 1.2, short side 1000 and baseHeight 100, the
        // non-mirrored result is 360 - 140 + 40 = 260.
        cardsOffsetY = app.getMenuHandler().isMirrored() ?
                (0.3f * height * controller.bigScale - bottomMargin * app.getAppController().getMinSide() + controller.baseHeight * 0.8f) :
                (0.3f * height * controller.bigScale - bottomMargin * app.getAppController().getMinSide() + controller.baseHeight * 0.4f);
        if (controller != null && controller.table != null) {
            if (app.getMenuHandler().isMirrored()) {
                // Mirrored layout uses a single row of handHeight under place 3. The other layout
                // uses two rows.
                controller.table.resize(cardSpacing * 1.1f, height - places[3].getHeight() - handHeight,
                        width - cardSpacing * 0.5f - cardOverlap, handHeight);
                controller.overlapRatio = 0.5f;
            } else {
                controller.table.resize(cardSpacing * 1.1f, height - handGroup2.getHeight() -
                                places[1].getHeight() * 1.5f - 2 * handHeight,
                        width - cardSpacing * 0.5f - cardOverlap, 2 * handHeight);
                controller.overlapRatio = 0.6f;
            }
            // Near-square screens, such as 1536x2048 with a ratio of exactly 0.75, get a table 70%
            // wide, inset by 15% of the width.
            if (app.getAppController().getMinSide() / app.getAppController().getMaxSide() >= 0.75f) {
                controller.table.resize(cardSpacing * 1.1f + width * 0.15f, height - handGroup2.getHeight() -
                                places[1].getHeight() * 1.5f - 2 * handHeight,
                        width * 0.7f - cardSpacing * 0.5f - cardOverlap, 2 * handHeight);
            }
            for (int i = 0; i < controller.table.cards.size(); i++) {
                SeatSlot cardCont = controller.table.cards.get(i);
                // indexOfCard returns -1 for an empty slot half, which is skipped.
                int cardIndex = indexOfCard(cardCont.title);
                if (cardIndex != -1) {
                    cards[cardIndex].setScale(controller.overlapRatio);
                    cards[cardIndex].setPosition((cardCont.getWidth() - cards[cardIndex].getWidth() * controller.overlapRatio) * 0.5f + cardCont.marginLeft,
                            (cardCont.getHeight() - cards[cardIndex].getHeight() * controller.overlapRatio) * 0.5f + cardCont.marginRight);
                    // title gets z 0 and subtitle z 1, so the second card in a slot draws over the
                    // first.
                    cards[indexOfCard(cardCont.title)].setZIndex(0);
                }
                cardIndex = indexOfCard(cardCont.subtitle);
                if (cardIndex != -1) {
                    cards[cardIndex].setScale(controller.overlapRatio);
                    cards[cardIndex].setPosition((cardCont.getWidth() - cards[cardIndex].getWidth() * controller.overlapRatio) * 0.5f + cardCont.marginBottom, (cardCont.getHeight() - cards[cardIndex].getHeight() * controller.overlapRatio) * 0.5f + cardCont.offsetLeft);
                    cards[indexOfCard(cardCont.subtitle)].setZIndex(1);
                }
            }
        }
        if (sideGroup != null) {
            sideGroup.setPosition(width - sideGroup.getWidth(), (height - sideGroup.getHeight()) * 0.5f);
        }
        // The discard pile is relaid out only while the betting panel is active.
        if (discardPile != null && actionPanel != null && actionPanel.bettingPanel.active) {
            discardPile.resize(width, height);
        }
        if (playerShirts != null) {
            updateImagePositions();
        }

        // Runs last, after every actor above has been repositioned.
        updateZOrder();
    }

}
