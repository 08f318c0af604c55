/*
 * Builds the scene2d actors of the card game screen on one shared Stage: a discard overlay that
 * shows the cards of the deck in a grid with one row per suit and one column per rank, a 5x5
 * smiles picker, and a row of five player slots along the top. Each builder sizes and places its
 * actors as fractions of the app width and height held by game.appController. The overlays are
 * added hidden. Actors get names so that later lookups through gameStage.getRoot().findActor can
 * reach them, and the isDiscardShow and isSmilesShow flags are cleared whenever the matching
 * overlay is hidden here.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.DurakGame;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen whose stage holds the discard overlay, the smiles picker and the player slots built by
 * the methods below.
 */
public class GameScreen implements Screen {

    /**
     * Stage that every builder adds to and searches by actor name.
     */
    public Stage gameStage;

    DurakGame game;

    /**
     * Set by create_players_panel: the full app width, and the distance from the bottom of player
     * slot 1 up to the top of the screen.
     */
    float playersSlotsHeight, playersSlotsWidth;

    /**
     * The discard overlay group is placed this far above the bottom of the stage.
     */
    float handHeight;

    /**
     * Cleared when the discard cancel button is clicked.
     */
    boolean isDiscardShow = false;

    /**
     * Cleared whenever the smiles layout is hidden, whether by picking a smile, by its cancel
     * image or by a click outside it.
     */
    boolean isSmilesShow = false;

    // Texture behind the current discard overlay image
    private Texture discardOverlayTexture;

    // Creates discard
    private void create_discard() {

        // Cards per suit, so 24 gives 6, 36 gives 9 and 52 gives 13; it is also the divisor of the
        // column step below.
        int num = game.gameController.deckSize / 4;

        // Removing the old group first keeps repeated calls from stacking several groups named
        // "Discard" on the stage.
        if (gameStage.getRoot().findActor("Discard") != null) {
            gameStage.getRoot().findActor("Discard").remove(); // removes a previously created discard
        }
        // Each call loads a new Texture, so the one behind the group just removed is disposed here
        // to free its memory.
        if (discardOverlayTexture != null) {
            discardOverlayTexture.dispose();
        }
        final int rankFrom;
        final Group discardOverlayGroup = new Group();
        final Image discardOverlay = new Image(new Texture("data/overlay.png"));
        // Kept so that the next call can dispose this texture.
        discardOverlayTexture = ((TextureRegionDrawable) discardOverlay.getDrawable()).getRegion().getTexture();
        // 80% of the app width wide, with the height keeping the image's aspect ratio, so the 10%
        // x offset below centres it.
        discardOverlay.setSize(0.8f * game.appController.appWidth,
                0.8f * game.appController.appWidth * discardOverlay.getHeight() / discardOverlay.getWidth());
        discardOverlay.setPosition(0, 0);
        discardOverlayGroup.setSize(discardOverlay.getWidth(), discardOverlay.getHeight());
        discardOverlayGroup.setPosition(0.1f * game.appController.appWidth, 1f * handHeight);
        discardOverlayGroup.addActor(discardOverlay);
        // Lowest numeric rank per deck size: 24 cards gives 9 and 10, 36 gives 6 to 10, and any
        // other size gives 2 to 10, each followed by J, Q, K and A.
        if (game.gameController.deckSize == 24) { // check the minimal card to apply to the discard group
            rankFrom = 9;
        } else if (game.gameController.deckSize == 36) {
            rankFrom = 6;
        } else {
            rankFrom = 2;
        }
        // Creates cancel button
        Button.ButtonStyle cancelStyle = new Button.ButtonStyle(
                new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("game_button_cancel")),
                new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("game_button_cancel_press")), null);
        Button cancelButton = new Button(cancelStyle);
        // The size and offsets are fractions of the overlay group, so the button scales with it;
        // its inset is the same 47/548 of the width and 47/646 of the height used for the cards.
        float size = 51f * discardOverlayGroup.getHeight() / 551f;
        cancelButton.setSize(size, size);
        cancelButton.setPosition(
                0.01f * discardOverlayGroup.getWidth() + 47f * discardOverlayGroup.getWidth() / 548f,
                discardOverlayGroup.getHeight() - 0.99f * size - 47f * discardOverlayGroup.getHeight() / 646f);

        final int finalRankFrom = rankFrom;
        // Index order sets the rows, because row y uses 3 - i: diamonds are drawn on the top row
        // and clubs on the bottom; the symbols also form the card keys and actor names.
        final String[] suit = new String[] {"\u2666", "\u2665", "\u2660", "\u2663"}; // consecutive suits names
        cancelButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Hides by name the same images built below, the numeric ranks from rankFrom to 10
                // plus J, Q, K and A for each suit, then hides the whole group.
                for (int i = 0; i < 4; i++) { // deactivate cards
                    for (int j = finalRankFrom; j < 11; j++) {
                        gameStage.getRoot().findActor("d" + suit[i] + String.valueOf(j)).setVisible(false);
                    }
                    gameStage.getRoot().findActor("d" + suit[i] + "J").setVisible(false);
                    gameStage.getRoot().findActor("d" + suit[i] + "Q").setVisible(false);
                    gameStage.getRoot().findActor("d" + suit[i] + "K").setVisible(false);
                    gameStage.getRoot().findActor("d" + suit[i] + "A").setVisible(false);
                }
                discardOverlayGroup.setVisible(false);
                isDiscardShow = false;
            }
        });
        discardOverlayGroup.addActor(cancelButton);
        // Lays out the discard cards: one row per suit, one column per rank
        float dh = 440.80002f * discardOverlayGroup.getHeight() / 2584f;
        Image refImage = new Image(game.cardsController.cards.get("\u26662"));
        float dw = refImage.getWidth() * dh / refImage.getHeight();

        // Column index is rank minus rankFrom for the numbers, then 11 to 14 minus rankFrom for J
        // to A, with a step of (0.98 × (W − 2 × inset) − dw) / num. For 36 cards, rankFrom is 6
        // and num is 9, so 6 is column 0, 10 is column 4, J is 5 and A is 8.
        for (int i = 0; i < 4; i++) {
            for (int j = rankFrom; j < 11; j++) { // consider some part of the deck is missing
                Image cardImage = new Image(game.cardsController.cards.get(suit[i] + String.valueOf(j)));
                cardImage.setName("d" + suit[i] + String.valueOf(j));
                cardImage.setSize(dw, dh);
                final float initialOffset = 47f * discardOverlayGroup.getWidth() / 548f;
                final float initialYOffset = 47f * discardOverlayGroup.getHeight() / 646f;

                cardImage.setPosition(
                        0.01f * discardOverlayGroup.getWidth() + initialOffset + (j - rankFrom) *
                                (0.98f * (discardOverlayGroup.getWidth() - 2f * initialOffset) - dw) / num ,
                        0.01f * discardOverlayGroup.getHeight() + initialYOffset + (3 - i) * (500f * discardOverlayGroup.getHeight() / 2584f));
                // Each card starts hidden on its own, so showing the group alone shows only the
                // overlay and the cancel button; a card appears only after its own
                // setVisible(true).
                cardImage.setVisible(false);
                discardOverlayGroup.addActor(cardImage);
            }
            // Face cards have no numeric rank, so they are placed separately in the columns that
            // follow 10, with the same row formula.
            Image jackImage = new Image(game.cardsController.cards.get(suit[i] + "J"));
            jackImage.setName("d" + suit[i] + "J");
            jackImage.setSize(dw, dh);
            
            final float initialOffset = 47f * discardOverlayGroup.getWidth() / 548f;
            final float initialYOffset = 47f * discardOverlayGroup.getHeight() / 646f;            	
	    jackImage.setPosition(
	    		0.01f * discardOverlayGroup.getWidth() + initialOffset + (11 - rankFrom) *
		    (0.98f * (discardOverlayGroup.getWidth() - 2f * initialOffset) - dw) / num ,
		    0.01f * discardOverlayGroup.getHeight() + initialYOffset + (3 - i) * (500f * discardOverlayGroup.getHeight() / 2584f));

            jackImage.setVisible(false);
            discardOverlayGroup.addActor(jackImage);
            Image queenImage = new Image(game.cardsController.cards.get(suit[i] + "Q"));
            queenImage.setName("d" + suit[i] + "Q");
            queenImage.setSize(dw, dh);
            
            final float initialOffset2 = 47f * discardOverlayGroup.getWidth() / 548f;
            final float initialYOffset2 = 47f * discardOverlayGroup.getHeight() / 646f;
			queenImage.setPosition(
					0.01f * discardOverlayGroup.getWidth() + initialOffset2 + (12 - rankFrom) *
							(0.98f * (discardOverlayGroup.getWidth() - 2f * initialOffset2) - dw) / num ,
			            	0.01f * discardOverlayGroup.getHeight() + initialYOffset2 + (3 - i) * (500f * discardOverlayGroup.getHeight() / 2584f));
			           
            queenImage.setVisible(false);
            discardOverlayGroup.addActor(queenImage);
            Image kingImage = new Image(game.cardsController.cards.get(suit[i] + "K"));
            kingImage.setName("d" + suit[i] + "K");
            kingImage.setSize(dw, dh);
            
            final float initialOffset3 = 47f * discardOverlayGroup.getWidth() / 548f;
            final float initialYOffset3 = 47f * discardOverlayGroup.getHeight() / 646f;	
    	    kingImage.setPosition(
    		    0.01f * discardOverlayGroup.getWidth() + initialOffset3 + (13 - rankFrom) *
    		    (0.98f * (discardOverlayGroup.getWidth() - 2f * initialOffset3) - dw) / num ,
    		    0.01f * discardOverlayGroup.getHeight() + initialYOffset3 + (3 - i) * (500f * discardOverlayGroup.getHeight() / 2584f));
    	        
            kingImage.setVisible(false);
            discardOverlayGroup.addActor(kingImage);
            Image aceImage = new Image(game.cardsController.cards.get(suit[i] + "A"));
            aceImage.setName("d" + suit[i] + "A");
            aceImage.setSize(dw, dh);
            final float initialOffset4 = 47f * discardOverlayGroup.getWidth() / 548f;
            final float initialYOffset4 = 47f * discardOverlayGroup.getHeight() / 646f;
    	    aceImage.setPosition(
    		    0.01f * discardOverlayGroup.getWidth() + initialOffset4 + (14 - rankFrom) *
    		    (0.98f * (discardOverlayGroup.getWidth() - 2f * initialOffset4) - dw) / num ,
    		    0.01f * discardOverlayGroup.getHeight() + initialYOffset4 + (3 - i) * (500f * discardOverlayGroup.getHeight() / 2584f));
            aceImage.setVisible(false);
            discardOverlayGroup.addActor(aceImage);
        }
        // This name is what the next call finds and removes.
        discardOverlayGroup.setName("Discard");
        discardOverlayGroup.setVisible(false);
        gameStage.addActor(discardOverlayGroup);
    }

    // Creates smiles layout
    void create_smiles_layout() {
        // Full-screen group that receives clicks outside the picker so they can close it.
        final Group smBack = new Group(); // smiles background for input catching
        smBack.setSize(game.appController.appWidth, game.appController.appHeight);
        // creates smiles group
        final Group smiles = new Group();

        // The name goes on the outer catcher, not on the inner picker, so hiding "smilesGroup"
        // hides both.
        smBack.setName("smilesGroup");
        Image smilesOverlay = new Image(game.appController.appTextureAtlas.findRegion("overlay_smilie"));
        float sc = 1f;
        smilesOverlay.setSize(0.98f * game.appController.appWidth,
                0.98f * game.appController.appWidth * smilesOverlay.getHeight() / smilesOverlay.getWidth());
        // Caps the height at 70% of the space above myPanel. For example, with appHeight 800 and a
        // panel height of 200 the cap is 420, so a height of 500 gives sc = 0.84; the width
        // shrinks by the same factor.
        if (smilesOverlay.getHeight() > 0.7f * (game.appController.appHeight -
                gameStage.getRoot().findActor("myPanel").getHeight())) {
            sc = 0.7f * (game.appController.appHeight - gameStage.getRoot().findActor("myPanel").getHeight()) /
                    smilesOverlay.getHeight();
        }
        smilesOverlay.setSize(smilesOverlay.getWidth() * sc, smilesOverlay.getHeight() * sc);
        // Centred horizontally, with its bottom 5% of its own height below the top of myPanel, so
        // it overlaps the panel slightly; the actor named myPanel must already be on the stage.
        smilesOverlay.setPosition(0.5f * (game.appController.appWidth - smilesOverlay.getWidth()),
                gameStage.getRoot().findActor("myPanel").getHeight() - 0.05f * smilesOverlay.getHeight());
        // The group takes the overlay's bounds and the overlay moves to the group's origin, so the
        // smiles and the cancel image below are placed in the group's local coordinates.
        smiles.setBounds(smilesOverlay.getX(), smilesOverlay.getY(), smilesOverlay.getWidth(), smilesOverlay.getHeight());
        smilesOverlay.setPosition(0, 0);
        smiles.addActor(smilesOverlay);
        // Creates set of smiles
        Image sampleSmile = new Image(game.appController.appTextureAtlas.findRegion("smilie_0_"));
        int smileNumber;
        // Five columns fill 90% of the width after a 5% left margin; the row height follows the
        // aspect ratio of smilie_0_.
        float w = 0.9f * smilesOverlay.getWidth() / 5f;
        float h = sampleSmile.getHeight() * w / sampleSmile.getWidth(); // keeps format
        float xPos = 0.05f * smilesOverlay.getWidth()  ;
        float yPos = 0.06f * smilesOverlay.getHeight();
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                // Row i is drawn at height (4 - i) × h, so grid positions 0 to 4 form the top row.
                smileNumber = find_smile_number(i * 5 + j);
                final Image smileImage = new Image(game.appController.appTextureAtlas.findRegion("smilie_" + smileNumber + "_"));
                smileImage.setName("smilie_" + smileNumber + "_");

                smileImage.setBounds(j * w + xPos, (4 - i) * h +  yPos, w, h);

                smiles.addActor(smileImage);
                final int smileId = smileNumber;

                smileImage.addListener(new InputListener() {

                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        if (game.soundsController.soundOn) {
                            game.soundsController.btnSound.play();
                        }
                        JSONObject params = new JSONObject();
                        try {
                            // If put throws, the trace is printed and the command is still sent,
                            // without an id.
                            params.put("id", smileId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        game.mConnector.sendCommand("smile", params);
                        // Hides the outer catcher by name, and with it the whole picker.
                        gameStage.getRoot().findActor("smilesGroup").setVisible(false);
                        isSmilesShow = false;
                        return true;
                    }
                });
            }
        }
        // creates cancelImage
        Drawable cancel = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("round_button_cancel"));
        final Drawable cancelPress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("red circle"));
        final Image cancelImage = new Image(cancel);

        cancelImage.setSize(0.06535948f * smiles.getWidth(), 0.06557377f * smiles.getWidth());
        cancelImage.setPosition(0.07540984f * smiles.getWidth(),
                smiles.getHeight() - 0.042075735f * smiles.getHeight() - cancelImage.getHeight());

        // Shows the pressed drawable while the touch is held; returning true is what makes this
        // listener receive touchUp to restore it.
        cancelImage.addListener(new InputListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                cancelImage.setDrawable(cancelPress);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                cancelImage.setDrawable(cancel);
            }
        });

        // The click action sits in its own listener, apart from the press visuals above.
        cancelImage.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }
                smBack.setVisible(false);
                isSmilesShow = false;
            }
        });

        smiles.addActor(cancelImage);
        // 	Listens outside smiles for hiding
        smBack.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Gdx.input reports screen pixels with y pointing down, so y is flipped with
                // appHeight before it is compared with the picker bounds, which treats stage units
                // as screen pixels; clicks inside the picker also reach this listener, and this
                // test keeps them from closing it.
                if ((Gdx.input.getX() < smiles.getX() || Gdx.input.getX() > smiles.getRight()) ||
                        (game.appController.appHeight - Gdx.input.getY() < smiles.getY() || game.appController.appHeight - Gdx.input.getY() >
                                smiles.getTop())) {
                    smBack.setVisible(false);
                    isSmilesShow = false;
                }
            }

        });
        // Starts hidden; since the picker is a child of smBack, hiding smBack hides both.
        smBack.setVisible(false);
        smBack.addActor(smiles);
        gameStage.addActor(smBack);
    }

    // Maps a position in the smiles grid to a smile number
    int find_smile_number(int position) {
        // Positions 0 to 4 of the top row map to 16 to 20, the last column (9, 14, 19, 24) maps to
        // 21 to 24, and the other cells of rows 1 to 4 are numbered 0 to 15 left to right. So 5
        // gives 0, 13 gives 7 and 23 gives 15, while a position outside 0 to 24 gives 0.
        int res = 0;
        if (position > -1 && position < 5) {
            res = position + 16;
        }
        else if (position == 9) res = 21;
        else if (position == 14) res = 22;
        else if (position == 19) res = 23;
        else if (position == 24) res = 24;
        else if (position > 4 && position < 9) res = position - 5;
        else if (position > 9 && position < 14) res = position - 6;
        else if (position > 14 && position < 19) res = position - 7;
        else if (position > 19 && position < 24) res = position - 8;

        return res;
    }

    // Creates players panel
    void create_players_panel() {
        // Slot width is a quarter of the app height, capped so that five slots fit in 90% of the
        // app width.
        float width = 60f * (game.appController.appHeight / 240f);
        if (5f * width > 0.9f * game.appController.appWidth) {
            width = 0.9f * game.appController.appWidth / 5f;
        }

        float height = 1.5f * width;
        float dx = game.appController.appWidth / 5f;
        float x, y;
        // Slots are centred in fifths of the width, and the middle one, i = 3, sits highest. For a
        // 800x480 app, width is 120, height is 180 and dx is 160, so slot 1 is at x = 20 and y =
        // 480 − 180 − (30 + 45) = 225, while slot 3 is at y = 270.
        for (int i = 1; i < 6; i++) {
            x = (i - 1) * dx + dx / 2f - width / 2f;
            y = game.appController.appHeight - height - (float) (30f * (game.appController.appHeight /
                    480f) + 0.5 * Math.abs(3.0 - i) * height / 4.0);
            create_player_slot(x, y, width, height, i);
        }
        // Slot 1, lowered the most along with slot 5, sets the panel height, so the actor named
        // playerSlotGroup1 must be on the stage once the loop ends.
        playersSlotsWidth = game.appController.appWidth;
        playersSlotsHeight = game.appController.appHeight -
                gameStage.getRoot().findActor("playerSlotGroup1").getY();
    }

}
