package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;

import app.game.model.BottomBar;
import app.game.model.CardsOverlay;
import app.game.model.SeatSlot;
import app.settings.CardHand;
import java.util.Random;

import app.betting.RemoteImageLoader;
import app.betting.ScaledLabel;
import org.json.JSONException;
import org.json.JSONObject;

public class TableScreen implements Screen {
    int selectedPlayerId;
    float baseDelay = 0.5f, longDelay = 1.2f, fadeDuration = 0.3f;
    public float showDuration = 0.3f;
    float dealDuration = 0.3f, animDuration = 0.6f, flipDuration = 1.5f,
            dealDelay = 3f;
    public Image tableImage;
    Image deckImage, bgImage, discardImage, handOverlayImage;
    ScaledLabel bottomLabel, scoreLabel, infoButton, statusLabel, topLabel;
    RSTGamePlace[] places;
    InfoPanel chatBox, infoPanel;
    public BottomBar actionPanel;
    public CardsOverlay discardPile;
    ScaledLabel[] players;
    Group deckGroup, discardGroup, discardGroup2, handGroup, handGroup2, playerGroup;
    Group overlayGroup, overlayGroup2, sideGroup, attackGroup;
    public ScaledLabel bannerLabel, scoreLabel2, confirmButton;
    public Random random;
    public Card[] cards;
    Card selectedCard = null;
    boolean isAnimating = false, shirtSelected = false;
    Image highlightImage;
    String cardBackStyle = "shirt_classic";
    ScaledLabel exitButton, firstPlayerLabel, rightSeat;
    Image[] playerShirts;
    public Group overlay;
    Table friendsTable;
    CardHand gameState;
    Timer timer;
    Timer.Task clearTask;
    /**
     * This reads Gdx.app when the object is built, so the application must already be running.
     */
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    /**
     * This is a separate Timer, so clearing it in collectCards cancels only the tasks placed on
     * it.
     */
    Timer actionTimer = new Timer();

    public GameController controller;

    boolean busy;
    float cardStagger = 0.1f;

    void hideMenu() {
        if (!this.app.getConnection().menuDisabled) {
            this.app.fadeBalanceButton(false, true);
        }

    }

    void setSeatsVisible(boolean visible) {
        // Seats 1 to 5 are shown first, then hidden according to the player count. Index 0 is
        // never changed. Counts not listed here leave all five visible.
        for(int idx = 1; idx < 6; ++idx) {
            this.players[idx].setVisible(visible);
        }

        switch(this.controller.playerCount) {
            case 2:
                this.players[1].setVisible(false);
                this.players[2].setVisible(false);
                this.players[4].setVisible(false);
                this.players[5].setVisible(false);
                break;
            case 3:
                this.players[1].setVisible(false);
                this.players[3].setVisible(false);
                this.players[5].setVisible(false);
                break;
            case 4:
                this.players[2].setVisible(false);
                this.players[4].setVisible(false);
                break;
            // Five players hide only seat 3; this case falls through into the empty default.
            case 5:
                this.players[3].setVisible(false);
            default:
        }

    }

    void showMenu() {
        if (!this.app.getConnection().menuDisabled) {
            this.app.fadeBalanceButton(true, true);
        }

    }

    /**
     * Each actor present gets the next z-index in turn, so later lines draw above earlier ones; a
     * null optional actor is skipped without leaving a gap. Moving a line changes what covers
     * what.
     */
    public void updateZOrder() {
        int zIdx = 0;
        this.app.getAppController().getBackground().setZIndex(zIdx++);
        this.app.getAppController().getTopBar().setZIndex(zIdx++);
        if (this.bgImage != null) {
            this.bgImage.setZIndex(zIdx++);
        }

        this.tableImage.setZIndex(zIdx++);
        this.bannerLabel.setZIndex(zIdx++);
        this.bottomLabel.setZIndex(zIdx++);
        if (this.statusLabel != null) {
            this.statusLabel.setZIndex(zIdx++);
        }

        if (this.attackGroup != null) {
            this.attackGroup.setZIndex(zIdx++);
        }

        if (this.discardGroup != null) {
            this.discardGroup.setZIndex(zIdx++);
        }

        if (this.deckGroup != null) {
            this.deckGroup.setZIndex(zIdx++);
        }

        if (this.discardImage != null) {
            this.discardImage.setZIndex(zIdx++);
        }

        if (this.sideGroup != null) {
            this.sideGroup.setZIndex(zIdx++);
        }

        if (this.handGroup2 != null) {
            this.handGroup2.setZIndex(zIdx++);
            if (this.controller != null && this.controller.hasHandOverlay) {
                this.handOverlayImage.setZIndex(zIdx++);
            }
        }

        if (this.handGroup != null) {
            this.handGroup.setZIndex(zIdx++);
        }

        if (this.discardGroup2 != null) {
            this.discardGroup2.setZIndex(zIdx++);
        }

        if (this.infoButton != null) {
            this.infoButton.setZIndex(zIdx++);
        }

        if (this.scoreLabel != null) {
            this.scoreLabel.setZIndex(zIdx++);
        }

        if (this.firstPlayerLabel != null) {
            this.firstPlayerLabel.setZIndex(zIdx++);
        }

        if (this.exitButton != null) {
            this.exitButton.setZIndex(zIdx++);
        }

        int idx;
        if (this.places != null) {
            for(idx = 1; idx < 6; ++idx) {
                this.places[idx].setZIndex(zIdx++);
            }
        }

        if (this.players != null) {
            for(idx = 1; idx < 6; ++idx) {
                this.players[idx].setZIndex(zIdx++);
            }
        }

        if (this.controller != null && this.controller.table != null) {
            this.controller.table.setZIndex(zIdx++);
            // While busy the table's cards keep their current order. Otherwise each card is sent
            // to index 0 of its own parent in turn, so among siblings the last card ends lowest
            // and the first ends on top.
            if (!this.busy) {
                for(idx = 0; idx < this.controller.table.cardCount; ++idx) {
                    this.controller.table.cards.get(idx).setZIndex(0);
                }
            }
        }

        if (this.chatBox != null) {
            this.chatBox.setZIndex(zIdx++);
        }

        if (this.overlayGroup != null) {
            this.overlayGroup.setZIndex(zIdx++);
        }

        if (this.controller != null && this.gameState != null) {
            for(idx = 0; idx < this.gameState.counts[this.controller.selectedCount]; ++idx) {
                String shownCard = this.gameState.shownCards[idx];
                // Empty entries in shownCards are skipped. The loop runs up to the count stored
                // for the selected player.
                if (shownCard != null) {
                    this.cards[this.indexOfCard(shownCard)].setZIndex(zIdx++);
                }
            }
        }

        if (this.actionPanel != null) {
            this.actionPanel.setZIndex(zIdx++);
        }

        this.scoreLabel2.setZIndex(zIdx++);
        this.confirmButton.setZIndex(zIdx++);
        if (this.overlay != null) {
            this.overlay.setZIndex(zIdx++);
        }

        if (this.discardPile != null) {
            this.discardPile.setZIndex(zIdx++);
        }

        if (this.highlightImage != null) {
            this.highlightImage.setZIndex(zIdx++);
        }

        if (this.playerShirts != null) {
            for(idx = 0; idx < 6; ++idx) {
                this.playerShirts[idx].setZIndex(zIdx++);
            }
        }

        if (this.overlayGroup2 != null) {
            this.overlayGroup2.setZIndex(zIdx++);
        }

        if (this.overlay != null) {
            this.overlay.setZIndex(zIdx++);
        }

        if (this.app.getAppController().getPopup() != null) {
            this.app.getAppController().getPopup().setZIndex(zIdx++);
        }

        if (this.app.stage.getRoot().findActor("achievements") != null) {
            this.app.stage.getRoot().findActor("achievements").setZIndex(zIdx++);
        }

        if (this.app.topmostActor != null) {
            // 1000 is larger than any plausible child count, and libGDX then moves the actor to
            // the end of its parent's children, so it draws in front whatever the counter has
            // reached.
            this.app.topmostActor.setZIndex(1000);
        }

        if (this.app.popupLayer != null) {
            this.app.popupLayer.setZIndex(zIdx++);
        }

        Gdx.graphics.requestRendering();
    }

    void showBanner(boolean showGlow) {
        this.bannerLabel.clearActions();
        this.bannerLabel.setVisible(true);
        // Clearing the actions first stops an earlier banner animation. BannerTask runs after
        // flipDuration, 1.5 s by default.
        Timer.schedule(new BannerTask(this, showGlow), this.flipDuration);
    }

    public void showError(int errorCode) {
        String errorText = this.app.getTexts().translate("You can`t do in that way");
        // Only codes 1 to 11 have their own text. Zero, negative values and 12 or more get the
        // generic message.
        if (errorCode > 0 && errorCode < 12) {
            errorText = this.app.getTexts().translate("game error " + errorCode);
        }

        this.scoreLabel2.setText(errorText);
        this.scoreLabel2.setZIndex(1000);
        this.scoreLabel2.setVisible(true);
        // Both labels show the same text and each hides itself after 1 second.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                TableScreen.this.scoreLabel2.setVisible(false);
            }
        }, 1.0F);
        this.confirmButton.setText(errorText);
        this.confirmButton.setZIndex(1000);
        this.confirmButton.setVisible(true);
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                TableScreen.this.confirmButton.setVisible(false);
            }
        }, 1.0F);
    }

    public void updatePlaces() {
        if (this.places != null) {
            // This loop covers every place from index 0. refreshPlaces and updateZOrder only touch
            // indices 1 to 5.
            for(int idx = 0; idx < this.places.length; ++idx) {
                this.places[idx].reset();
            }

        }
    }

    public void updateShirt(boolean simple) {
        if (!this.shirtSelected) {
            if (!this.app.getAppController().getPreferences().getBoolean("Always my shirt", false)) {
                int idx = this.controller.selectedCount;
                String bestStyle = "shirt_classic";
                int bestLevel = 0;

                // The card back of the highest-level player wins; equal levels go to the higher score
                for(int idx2 = 0; idx2 < this.controller.playerCount; ++idx2) {
                    JSONObject lvl = this.controller.cardInfoByOther.get(idx2);
                    if (lvl != null) {
                        if (lvl.optInt("lvl") > bestLevel) {
                            bestLevel = lvl.optInt("lvl");
                            bestStyle = lvl.optString("id");
                            idx = idx2;
                        } else if (lvl.optInt("lvl") == bestLevel && this.controller.cardInfoByIndex.get(idx2) != null && this.controller.cardInfoByIndex.get(idx) != null && this.controller.cardInfoByIndex.get(idx2).optLong("score") > this.controller.cardInfoByIndex.get(idx).optLong("score")) {
                            bestLevel = lvl.optInt("lvl");
                            bestStyle = lvl.optString("id");
                            idx = idx2;
                        }
                    }
                }

                // If nobody has a positive level, the atlas card_bg is used. When simple is true,
                // only the highlight is moved and the deck texture is left unchanged.
                if (bestLevel > 0) {
                    if (!simple) {
                        this.cardBackStyle = bestStyle;
                        this.selectedPlayerId = idx;
                        String fileName = this.app.getAppController().isLowResolution() ? "shirt@0_5x" : "shirt";

                        // If the texture fails to load, the atlas card_bg is used instead, so
                        // cardBackDrawable is always set.
                        try {
                            Texture tx = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + bestStyle + "/" + fileName + ".png"), true);
                            tx.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            this.deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(tx)));
                            this.controller.cardBackDrawable = this.deckImage.getDrawable();
                        } catch (Exception ex) {
                            this.controller.cardBackDrawable = new TextureRegionDrawable(this.controller.frontAtlas.findRegion("card_bg"));
                            this.deckImage.setDrawable(this.controller.cardBackDrawable);
                        }
                    }

                    // toLayoutIndex returns -1 for a player with no layout slot, and then no
                    // highlight is drawn.
                    idx = this.toLayoutIndex(idx);
                    if (idx != -1) {
                        this.playerShirts[idx].setScale(1.1F);
                        // The highlight is placed half a shirt width to the left and half a shirt
                        // height below the shirt. It takes the shirt's z-index, and the shirt
                        // moves one step above it.
                        this.highlightImage.setPosition(this.playerShirts[idx].getX() - this.playerShirts[idx].getWidth() * 0.5F, this.playerShirts[idx].getY() - this.playerShirts[idx].getHeight() * 0.5F);
                        this.highlightImage.setName("" + idx);
                        this.highlightImage.setZIndex(this.playerShirts[idx].getZIndex());
                        this.playerShirts[idx].setZIndex(this.playerShirts[idx].getZIndex() + 1);
                        if (this.playerShirts[idx].isVisible()) {
                            this.highlightImage.setVisible(true);
                        }
                    }
                } else if (!simple) {
                    this.controller.cardBackDrawable = new TextureRegionDrawable(this.controller.frontAtlas.findRegion("card_bg"));
                    this.deckImage.setDrawable(this.controller.cardBackDrawable);
                }

            }
        }
    }

    public void loadSmilies() {
        try {
            String folderName = this.app.getConnection().smileSet;

            // The 5×5 grid holds 25 smilies, and smileIdAt maps each grid position to an id. Ids
            // below 10 get a leading zero, so 7 loads smile_07 and 12 loads smile_12.
            for(int sy = 0; sy < 5; ++sy) {
                for(int sx = 0; sx < 5; ++sx) {
                    int smileIdx = this.smileIdAt(sy * 5 + sx);
                    Image smileImage = (Image)this.overlay.findActor("smilie_" + smileIdx + "_");
                    String fileName = "smile_" + smileIdx;
                    if (smileIdx < 10) {
                        fileName = "smile_0" + smileIdx;
                    }

                    // The smile_classic set keeps the drawables the images already have.
                    if (!folderName.equals("smile_classic")) {
                        try {
                            Texture tx = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + folderName + "/" + fileName + ".png"), true);
                            tx.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            smileImage.setDrawable(new TextureRegionDrawable(new TextureRegion(tx)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void refreshPlaces() {
        if (this.places != null) {
            int idx = 1;

            for(int max = 6; idx < max; ++idx) {
                this.places[idx].updateStatus();
            }

        }
    }

    public void addFriendRow(JSONObject data) {
        // Only FRIEND entries are added, and only once both the table and playerGroup exist.
        if (data != null && this.friendsTable != null && this.playerGroup != null && data.optString("kind").equals("FRIEND")) {
            JSONObject friend = data.optJSONObject("user");
            int friendId = friend.optInt("id");
            Array<Actor> children = this.friendsTable.getChildren();
            boolean alreadyAdded = false;

            // Rows are named with the friend id, so adding the same friend again does nothing.
            for(int i = 0; i < children.size; ++i) {
                if (children.get(i).getName().equals("" + friendId)) {
                    alreadyAdded = true;
                }
            }

            if (!alreadyAdded) {
                Group rowGroup = new Group();
                rowGroup.setSize(this.playerGroup.getWidth() * 0.86F, this.playerGroup.getHeight() * 0.15F);
                Image av = new Image(this.app.getAppController().getUiAtlas().findRegion("ava_88x88_with_shadow"));
                av.setSize(rowGroup.getHeight() * 0.85F, rowGroup.getHeight() * 0.85F);
                av.setPosition(rowGroup.getHeight() * 0.07F, rowGroup.getHeight() * 0.08F);
                rowGroup.addActor(av);
                Image avImg = new Image(this.app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
                avImg.setSize(rowGroup.getHeight() * 0.7F, rowGroup.getHeight() * 0.7F);
                avImg.setPosition(rowGroup.getHeight() * 0.07F + rowGroup.getHeight() * 0.075F, rowGroup.getHeight() * 0.08F + rowGroup.getHeight() * 0.075F);
                rowGroup.addActor(avImg);
                String avatarUrl = friend.optString("avatar");
                avImg.setName(avatarUrl);
                // A cached avatar is used at once. Otherwise, for a non-empty URL, it is loaded
                // remotely into avImg.
                if (this.app.getAvatarCache().has(avatarUrl, true)) {
                    avImg.setDrawable(this.app.getAvatarCache().get(avatarUrl, true).getDrawable());
                }

                if (!avatarUrl.isEmpty() && !this.app.getAvatarCache().has(avatarUrl, true)) {
                    (new RemoteImageLoader(avImg, true, false)).loadImage(avatarUrl);
                }

                Label nameLabel = new Label(data.optJSONObject("user").optString("name"), this.app.getAppController().getLabelStyle());
                nameLabel.setFontScale(this.app.getTextStyles().baseFontScale * 0.2F);
                nameLabel.setHeight(rowGroup.getHeight() * 0.65F);
                nameLabel.setPosition(avImg.getRight() + rowGroup.getHeight() * 0.07F, rowGroup.getHeight() * 0.05F);
                rowGroup.addActor(nameLabel);
                TextureRegionDrawable addDrawable2 = new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("game_button_add_red"));
                TextureRegionDrawable addDrawable = new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("game_button_add_red_press"));
                final Image addImg = new Image(addDrawable2);
                addImg.setSize(rowGroup.getHeight() * 0.8F, rowGroup.getHeight() * 0.8F);
                addImg.setPosition(rowGroup.getWidth() - addImg.getWidth() * 1.1F, rowGroup.getHeight() * 0.1F);
                rowGroup.addActor(addImg);
                // This capture listener only swaps between the pressed and normal button images.
                rowGroup.addCaptureListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        addImg.setDrawable(addDrawable);
                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        addImg.setDrawable(addDrawable2);
                    }
                });
                rowGroup.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        addImg.setDrawable(new TextureRegionDrawable(TableScreen.this.app.getAppController().getUiAtlas().findRegion("game_button_red_check")));
                        // Disabling touch after the first click means each row sends at most one
                        // invite.
                        rowGroup.setTouchable(Touchable.disabled);

                        try {
                            JSONObject invc = new JSONObject();
                            invc.put("user_id", friendId);
                            TableScreen.this.app.getConnection().send("invite_to_game", invc);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                    }
                });
                rowGroup.setName("" + friendId);
                this.friendsTable.add(rowGroup);
                this.friendsTable.row();
            }
        }
    }

    void playSpecialCard() {
        if (this.controller.isDefending && this.controller.table.cardCount > 0) {
            // Any earlier "sw" card is removed first, so at most one is ever on the table.
            this.controller.table.removeCard("sw", false);
            if (this.controller.allStacksEmpty() && this.controller.table.cardCount < 4) {
                boolean handled = false;
                // This compares everything after the first character of the trump code and of the
                // first table card's code.
                if (this.controller.table.cardCount == 3 && this.gameState.attackIndex > 0 && this.gameState.trumpSuit.substring(1).equals(this.controller.table.cards.get(0).cardCode.substring(1))) {
                    handled = true;
                }

                if (!handled && this.controller.playerStatus[this.controller.selectedCount] == 9) {
                    // Lay the card into a new slot with a small random offset and tilt
                    SeatSlot cardSlot = this.controller.table.addCard("sw", "", false);
                    // nextInt(51) / 10 gives 0.0 to 5.0. marginLeft therefore spans -2 to -7, and
                    // marginRight and marginTop span 2 to 7; the horizontal ones are scaled by
                    // screen width / 480. At a width of 960 and a draw of 30, marginLeft = (-2 -
                    // 3) * 2 = -10.
                    cardSlot.marginLeft = (-2.0F - (float)this.random.nextInt(51) / 10.0F) * (this.app.getAppController().getScreenWidth() / 480.0F);
                    cardSlot.marginRight = ((float)this.random.nextInt(51) / 10.0F + 2.0F) * (this.app.getAppController().getScreenWidth() / 480.0F);
                    cardSlot.marginTop = (float)this.random.nextInt(51) / 10.0F + 2.0F;
                    this.cards[this.controller.deckSize].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    this.cards[this.controller.deckSize].highlight.setVisible(false);
                    this.cards[this.controller.deckSize].setScale(this.controller.overlapRatio);
                    // The card is centred in the slot at overlapRatio scale. marginLeft shifts x,
                    // marginRight is the y shift, and marginTop is then used as the rotation in
                    // degrees.
                    this.cards[this.controller.deckSize].setPosition((cardSlot.cardWidth - this.cards[this.controller.deckSize].getWidth() * this.controller.overlapRatio) * 0.5F + cardSlot.marginLeft, (cardSlot.cardHeight - this.cards[this.controller.deckSize].getHeight() * this.controller.overlapRatio) * 0.5F + cardSlot.marginRight);
                    this.cards[this.controller.deckSize].setRotation(cardSlot.marginTop);
                    cardSlot.addActor(this.cards[this.controller.deckSize]);
                }
            }
        }

    }

    void collectCards() {
        this.isAnimating = true;
        // Every wait is the last card's stagger plus two base delays. With selectedIndex 6,
        // stagger 0.1 and baseDelay 0.5 this is 0.5 + 1.0 = 1.5 s for isAnimating, and 1.5 + 2.5 =
        // 4.0 s for clearTask.
        this.app.stage.addAction(Actions.sequence(Actions.delay(this.cardStagger * (float)(this.gameState.selectedIndex - 1) + this.baseDelay * 2.0F), Actions.run(new Runnable() {
            @Override
            public void run() {
                TableScreen.this.isAnimating = false;
            }
        })));
        // Clearing drops any clearTask still pending from an earlier call, so only the latest one
        // fires. Tasks started with Timer.schedule run on libGDX's shared timer and are not
        // affected.
        this.actionTimer.clear();
        this.actionTimer.scheduleTask(this.clearTask, this.cardStagger * (float)(this.gameState.selectedIndex - 1) + this.baseDelay * 2.0F + 2.5F);
        float deckX = this.deckGroup.getX() + this.deckImage.getX();
        float deckY = this.deckGroup.getY() + this.deckImage.getY();
        int cardIdx = 0;

        // Cards are walked from last dealt to first. Each card's delay depends on idx, not on this
        // order, so idx 0 still starts first. The player's own cards use savedCards in the order
        // they come up in this walk.
        for(int idx = this.gameState.selectedIndex - 1; idx > -1; --idx) {
            int pid = this.gameState.json.optInt(idx);
            int pi = this.toLayoutIndex(pid);
            String cardString;
            if (pid == this.controller.selectedCount) {
                int nextCardIdx = cardIdx + 1;
                cardString = this.gameState.savedCards[cardIdx];
                int index = this.indexOfCard(cardString);
                if (index != -1) {
                    this.cards[index].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                    this.cards[index].setScale(this.controller.smallScale);
                    this.cards[index].setOrigin(0.0F, 0.0F);
                    this.cards[index].setRotation(this.deckImage.getRotation());
                    this.cards[index].setPosition(this.cards[index].cardImage.getX() + deckX, this.cards[index].cardImage.getY() + deckY);
                    // The card is added last on the stage and would draw above everything. The
                    // panels below are then raised so the flying card passes beneath them.
                    this.app.stage.addActor(this.cards[index]);
                    this.actionPanel.setZIndex(1000);
                    if (this.app.getAppController().getPopup().isVisible()) {
                        this.app.getAppController().getPopup().setZIndex(1000);
                    }

                    if (this.overlay.isVisible()) {
                        this.overlay.setZIndex(1000);
                    }

                    if (this.app.stage.getRoot().findActor("achievements") != null) {
                        this.app.stage.getRoot().findActor("achievements").setZIndex(1000);
                    }

                    this.cards[index].addAction(Actions.sequence(Actions.delay(this.cardStagger * (float)idx, new DealCardAction(this, index, deckX, deckY, cardString, cardIdx))));
                }
                cardIdx = nextCardIdx;
            } else {
                Card card;
                // When attackIndex is 0, the last dealt card reuses the card found under
                // trumpSuit, if that card exists. Every other card dealt to another player is a
                // new blank Card.
                if (this.gameState.attackIndex == 0 && idx == this.gameState.selectedIndex - 1 && this.indexOfCard(this.gameState.trumpSuit) != -1) {
                    card = this.cards[this.indexOfCard(this.gameState.trumpSuit)];
                    card.setOrigin(0.0F, 0.0F);
                } else {
                    card = new Card("", this.controller);
                }

                card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                card.setScale(this.controller.smallScale * card.getWidth() / this.deckImage.getWidth());
                card.setRotation(this.deckImage.getRotation());
                // Deck coordinates minus the place's position give the start point in the place's
                // local space.
                card.setPosition(deckX - this.places[pi].getX(), deckY - this.places[pi].getY());
                this.places[pi].addActor(card);
                card.addAction(Actions.delay(this.cardStagger * (float)idx, Actions.run(new CardDrawAnimation(this, card, pid, pi))));
            }
        }

        // This reset runs after all actions have been created, so the delays above still use the
        // old selectedIndex. A later call then has nothing to deal.
        this.gameState.json = null;
        this.gameState.selectedIndex = 0;
        this.gameState.cardCount = 0;
    }
}
