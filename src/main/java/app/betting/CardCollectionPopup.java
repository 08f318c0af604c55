/*
 * Shows one player's card collection as a popup: a screen-sized transparent layer holding a
 * centered panel with a vertically scrolling grid of 52 cards read from a per-collection atlas.
 * The constructor builds the panel, close button and scroll hints, and calls buildCards to fill
 * the grid. The `cards` JSON maps card index strings to owned counts; owned cards appear at full
 * opacity with a count, and missing ones are faded. When the collection belongs to someone other
 * than the logged-in user, tapping a card sends a gift request. Removing the popup disposes the
 * collection atlas.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import org.json.JSONObject;

import com.pelmelin.CardGameApp;

public class CardCollectionPopup extends Group {
    CardGameApp app;
    Group panel;
    Image background, scrollUpIcon, scrollDownIcon;
    Table cardTable;
    ScrollPane scrollPane;
    /**
     * Atlas loaded by buildCards for the shown collection; remove() disposes it and sets it to
     * null.
     */
    TextureAtlas cardsAtlas;

    public CardCollectionPopup(float x, float y, float panelWidth, float panelHeight, String collId, JSONObject cards, long playerId) {
        app = (CardGameApp) Gdx.app.getApplicationListener();
        // The outer group covers the whole screen so that taps outside the panel still reach this
        // group's click listener and can close the popup.
        setBounds(0, 0, app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        panel = new Group();
        panel.setBounds(x, y, panelWidth, panelHeight);
        background = new Image(app.getAppController().getUiAtlas().createPatch("overlay_9slice"));
        background.setSize(panelWidth, panelHeight);
        cardTable = new Table();
        scrollPane = new ScrollPane(cardTable);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        // Leaves a 65-unit margin on each side of the background: 130 in total per axis, matching
        // the position set on the next line.
        scrollPane.setSize(background.getWidth()-130, background.getHeight()-130);
        scrollPane.setPosition(65, 65);
        // The table starts at the viewport size; its rows add height beyond this, which is what
        // the pane scrolls through.
        cardTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());

        panel.addActor(background);
        panel.addActor(scrollPane);

        addActor(panel);

        // Close when touched outside the panel
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Gdx.input reports y from the top of the screen, so screen height minus that y
                // gives the stage's bottom-up y before comparing with the panel's bottom and top;
                // any tap outside the panel rectangle closes the popup.
                if (Gdx.input.getX() < panel.getX() || Gdx.input.getX() > panel.getRight() || app.getAppController().getScreenHeight() - Gdx.input.getY() < panel.getY() || app.getAppController().getScreenHeight() - Gdx.input.getY() > panel.getTop())
                    remove();
            }
        });

        final Drawable cancelDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
        final Drawable redCircleDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));
        final Image cancelIcon = new Image(cancelDrawable);
        // The button is a square 7% of the panel width, placed 40 units in from the panel's
        // top-left corner.
        cancelIcon.setSize(background.getWidth() * 0.07f, background.getWidth() * 0.07f);
        cancelIcon.setPosition(40, panel.getHeight() - background.getWidth() * 0.07f - 40);
        cancelIcon.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Swaps in the pressed look while touched; returning true makes this listener
                // receive the matching touchUp, which restores the normal drawable.
                cancelIcon.setDrawable(redCircleDrawable);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                cancelIcon.setDrawable(cancelDrawable);
            }
        });
        cancelIcon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().button.play();
                // Closes through the overridden remove(), so the collection atlas is disposed here
                // too.
                remove();
            }
        });
        panel.addActor(cancelIcon);

        buildCards(collId, cards, playerId);

        scrollDownIcon = new Image(app.getAppController().getUiAtlas().findRegion("scroll_down"));
        // Scales the hint to a height of 30 and keeps its aspect ratio; a 60x20 region becomes
        // 90x30.
        scrollDownIcon.setSize(scrollDownIcon.getWidth() * 30.0f / scrollDownIcon.getHeight(), 30);
        // Centered under the scroll pane, in the bottom margin below the pane's y of 65.
        scrollDownIcon.setPosition(scrollPane.getX()+(scrollPane.getWidth()-scrollDownIcon.getWidth())*0.5f, 35);
        panel.addActor(scrollDownIcon);
        scrollUpIcon = new Image(app.getAppController().getUiAtlas().findRegion("scroll_up"));
        // The up hint uses the down hint's x and size and sits at the top edge of the scroll area,
        // inside the upper margin.
        scrollUpIcon.setBounds(scrollDownIcon.getX(), background.getHeight() - 65, scrollDownIcon.getWidth(), scrollDownIcon.getHeight());
        panel.addActor(scrollUpIcon);
    }
    public void buildCards(final String collId, final JSONObject cards, final long playerId) {
        // The collection id selects the atlas file; each call creates a new atlas, and only the
        // latest one is kept in cardsAtlas for disposal.
        TextureAtlas collAtlas = new TextureAtlas("packs/small_textures/cards_"+collId+".pack");
        cardsAtlas = collAtlas;
        Image tempImage = new Image(collAtlas.findRegion("card_bg"));
        // Four columns share 80% of the panel width; for a 1000-wide panel each card is 200 wide.
        float cardWidth = panel.getWidth()*0.8f/4.0f;
        // The card height keeps the aspect ratio of the "card_bg" region at that width.
        final float cardHeight = tempImage.getHeight()*cardWidth/tempImage.getWidth();
        //row
        for (int i = 12; i > -1; i--) {
            //column
            for (int j = 0; j < 4; j++) {
                Group cardGroup = new Group();
                cardGroup.setSize(cardWidth, cardHeight);
                // Rows run from 12 down to 0, so the top row holds indices 48–51 and the bottom
                // row holds 0–3; with i=12 and j=0 the index is 48.
                final int cardIndex = j+i*4;
                String cardName = app.cardName(cardIndex);
                final Image cardImage = new Image(collAtlas.findRegion(cardName));
                cardImage.setName(cardName);
                cardImage.setBounds(0, 0, cardWidth, cardHeight);
                ScaledLabel labelBg, labelNumber;
                // The collection JSON is keyed by the index as a string; a present key counts as
                // owned.
                if (cards.has(cardIndex+"")) {
                    cardImage.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                    // A black copy of the count, drawn first and offset 3 units right and down,
                    // sits under the white copy added after it and gives the number a shadow.
                    labelNumber = new ScaledLabel(cards.optInt(cardIndex+"")+"", app.getAppController().getBlackStyle(), 0.2f, Touchable.disabled, cardImage.getWidth(), cardImage.getHeight(), Align.bottom, cardImage.getX()+3, cardImage.getY()-cardImage.getHeight()*0.05f-3);
                    labelBg = new ScaledLabel(cards.optInt(cardIndex+"")+"", app.getAppController().getWhiteStyle(), 0.2f, Touchable.disabled, cardImage.getWidth(), cardImage.getHeight(), Align.bottom, cardImage.getX(), cardImage.getY()-cardImage.getHeight()*0.05f);
                } else {
                    // Missing card: faded image, hidden counters
                    cardImage.setColor(1.0f, 1.0f, 1.0f, 0.1f);
                    // The labels are still created so every cell has the same three children; they
                    // stay hidden.
                    labelNumber = new ScaledLabel(cards.optInt("0")+"", app.getAppController().getBlackStyle(), 0.2f, Touchable.disabled, cardImage.getWidth(), cardImage.getHeight(), Align.bottom, cardImage.getX()+3, cardImage.getY()-cardImage.getHeight()*0.05f-3);
                    labelBg = new ScaledLabel(cards.optInt("0")+"", app.getAppController().getWhiteStyle(), 0.2f, Touchable.disabled, cardImage.getWidth(), cardImage.getHeight(), Align.bottom, cardImage.getX(), cardImage.getY()-cardImage.getHeight()*0.05f);
                    labelNumber.setVisible(false);
                    labelBg.setVisible(false);
                }

                // Cards of another player can be gifted
                if (playerId != app.getConnection().userId) {
                    // A count above 1 sends a gift request naming the collection, card index and
                    // recipient; a count of exactly 1 shows the "Last element" message instead; 0
                    // or a missing card does nothing.
                    cardGroup.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            try {
                                if (cards.optInt(cardIndex + "") > 1) {
                                    JSONObject jsonData = new JSONObject();
                                    jsonData.put("coll_id", collId);
                                    jsonData.put("item_id", cardIndex);
                                    jsonData.put("to_id", playerId);
                                    app.getConnection().sendMessage("gift_coll_item", jsonData);
                                } else if (cards.optInt(cardIndex + "") == 1) {
                                    app.getMenuHandler().requestAvatar(app.getTexts().translate("Last element"), false);
                                }
                            } catch (Throwable t) {
                                // Passes any exception raised while building or sending the
                                // message out of clicked() unchanged, including checked ones,
                                // through the generic cast below.
                                throw sneakyRethrow(t);
                            }
                        }

                        @SuppressWarnings("unchecked")
                        private <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
                            throw (T) thrown;
                        }
                    });
                }

                cardGroup.addActor(cardImage);
                cardGroup.addActor(labelNumber);
                cardGroup.addActor(labelBg);

                cardTable.add(cardGroup);
            }
            // Ends the four-cell row so the next index block starts on a new line.
            cardTable.row();
        }
    }
    @Override
    public boolean remove() {
        // Detaches first, then disposes the atlas; setting it to null means a second call does not
        // dispose it again.
        boolean removed = super.remove();
        if (cardsAtlas != null) {
            cardsAtlas.dispose();
            cardsAtlas = null;
        }
        return removed;
    }

    public void layoutPanel(float width, float height) {
        this.setSize(width, height);
        // Re-centers the panel inside the new screen-sized bounds, keeping the panel's size.
        panel.setPosition((width-panel.getWidth())*0.5f, (height-panel.getHeight())*0.5f);
    }
}
