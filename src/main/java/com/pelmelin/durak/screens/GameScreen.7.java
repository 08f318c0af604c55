/*
 * Reacts to server commands delivered as JSON through JsonCommandListener callbacks. Each callback
 * updates card and player state in the game's controllers and animates scene2d actors on
 * gameStage, which it finds by name (card strings, "gr_"+card, "d"+card, "playerSlotGroup"+n,
 * "playerAvatar"+n, "Discard", "helpButton"). The listeners share the screen's fields: animTime
 * sets their durations, the show flags keep panels on top, isSurrender picks the loser picture,
 * and timeOfEnd with winnersNum queues win popups one after another. A surrender command only
 * affects a win popup built after it.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.TimeUtils;
import com.pelmelin.DurakGame;
import com.pelmelin.net.JsonCommandListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameScreen implements Screen {

    /**
     * Shows currentPoints through format_bet; the win listener refreshes it when the result
     * belongs to players[0].
     */
    Label pointsLabel;
    /**
     * Base animation length in seconds; for example, the win popup queue spaces popups by
     * 8*animTime = 2.4 s.
     */
    float animTime = 0.3f;
    /**
     * Read by the rcb listener to lift the "Discard" actor to z-index 1000 after its card
     * animation.
     */
    boolean isDiscardShow = false;
    /**
     * Read by the rcb listener to lift "smilesGroup" to z-index 1000 after its card animation.
     */
    boolean isSmilesShow = false;
    /**
     * Set to true when a highlight command arrives.
     */
    boolean isHighlight = false;
    /**
     * Millisecond timestamp when the queued win popups finish; a new popup waits until then.
     */
    long timeOfEnd = 0L;
    /**
     * Counts win popups; the first one anchors timeOfEnd to the current time instead of extending
     * it.
     */
    int winnersNum = 0;
    /**
     * Set by the surrender command; the win listener reads it to choose the "hat_fool_surrender"
     * picture.
     */
    boolean isSurrender = false;
    /**
     * Running total of "value" from win results for players[0].
     */
    long currentPoints = 0L;
    DurakGame game;
    public Stage gameStage;
    /**
     * Handles a command with player position "p" and card "b". For another player, it moves the
     * card from the field to that player's slot, face down. For players[0]'s position it passes
     * the same object to onRBListener.
     */
    public JsonCommandListener onRcbListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // Move the beaten card from the field into another player's hand
            int playerPos = obj.optInt("p");
            if (playerPos != game.gameController.players[0].playerPosition){
                String card = obj.optString("b");
                int playerInd = game.gameController.return_player_index(playerPos);
                // The status is built by concatenating "4" with the player index, so index 2 gives
                // 42.
                game.cardsController.cardsProperties[game.cardsController.find_card_index(card)].status = Integer.parseInt("4"+playerInd);
                int playerPlace = game.gameController.players[playerInd].place;
                int index = game.cardsController.find_card_index(card);
                game.cardsController.cardsProperties[index].status = Integer.parseInt("4"+playerInd);
                // The flying image copies the deck image's drawable, so the card lands showing its
                // back; it stays hidden until its move ends.
                final Image flyingCard = new Image(gameStage.getRoot().<Image>findActor("deckImage").getDrawable());
                final Image cardImage = gameStage.getRoot().<Image>findActor(card);
                final Group cardGroup = gameStage.getRoot().<Group>findActor("gr_" + card);
                flyingCard.setBounds(cardImage.getX(),cardImage.getY(),cardImage.getWidth(), cardImage.getHeight());
                flyingCard.setRotation(cardImage.getRotation());
                flyingCard.setVisible(false);
                Group slotGroup = gameStage.getRoot().<Group>findActor("playerSlotGroup" + playerPlace);
                // The card shrinks to 60% of the slot width; with a slot 200 wide and a card 100
                // wide the scale is 1.2.
                float scale = 0.6f*slotGroup.getWidth()/cardImage.getWidth();
                float x = cardImage.getWidth();
                float y = cardImage.getHeight();
                // The name is the player index followed by the current hand count, e.g. "13" for
                // player 1 holding 3 cards; the fan loop below finds cards by these names, so they
                // must run from 0 to numCardsInHand-1.
                flyingCard.setName(String.valueOf(playerInd) + game.gameController.players[playerInd].numCardsInHand);
                // Incremented after naming, so the new card takes the old count as its index.
                game.gameController.players[playerInd].numCardsInHand++;
                // Pivot at top centre, so scaling and rotation happen around the card's upper
                // edge.
                cardGroup.setOrigin(cardImage.getWidth()/2, cardImage.getHeight());
                flyingCard.setOrigin(flyingCard.getWidth()/2, flyingCard.getHeight());
                gameStage.addActor(flyingCard);
                // The real card group and the back image get the same scale, rotation and move; at
                // the end the group is hidden and its origin reset, while the back image becomes
                // visible in its place.
                cardGroup.addAction(Actions.sequence(
                        Actions.parallel(
                                Actions.scaleTo(scale, scale, animTime),
                                Actions.rotateTo(0, animTime),
                                Actions.moveTo(slotGroup.getX() + slotGroup.getWidth()/2 - x/2, slotGroup.getY() - 0.4f*y, animTime, Interpolation.circle)),
                        new Action() {
                            @Override
                            public boolean act(float delta) {
                                cardGroup.setVisible(false);
                                cardGroup.setOrigin(0,0);
                                return true;
                            }
                        }));
                flyingCard.addAction(Actions.sequence( Actions.parallel(
                        Actions.scaleTo(scale, scale, animTime),
                        Actions.rotateTo(0, animTime),
                                Actions.moveTo(slotGroup.getX() + slotGroup.getWidth()/2 - x/2, slotGroup.getY() - 0.4f*y, animTime, Interpolation.circle)),
                        new Action() {
                            @Override
                            public boolean act(float delta) {
                                flyingCard.setVisible(true);
                                return true;
                            }
                        }));
                cardGroup.setZIndex(1);
                flyingCard.setZIndex(1);
                // Fan spacing is 10 degrees per card, with the total spread capped at 80; with 10
                // cards 100 > 80, so the angle becomes 8.
                float angle = 10;
                if (angle*game.gameController.players[playerInd].numCardsInHand > 80){
                    angle = 80f/game.gameController.players[playerInd].numCardsInHand;
                }
                // The first card's angle is -5*(n-1), floored at -40; with 3 cards the angles are
                // -10, 0, 10, and with 10 cards the start is -45 and becomes -40, giving -40 to
                // 32.
                int start = -5*(game.gameController.players[playerInd].numCardsInHand - 1);
                if (start < -40){
                    start = -40;
                }
                for (int j = 0; j < game.gameController.players[playerInd].numCardsInHand; j++){
                    // Each re-fan waits animTime, so the hand spreads out only after the new card
                    // has landed.
                    gameStage.getRoot().findActor(String.valueOf(playerInd) + String.valueOf(j)).addAction(Actions.sequence(
                           Actions.delay(animTime),
                            Actions.rotateTo(start + j*angle, 0.5f*animTime)
                    ));
                }
                // Delete bit card from slot
                game.cardsController.slotsOnField[game.cardsController.find_slot(card)].bitCardOnSlot = "";
            } else {
                onRBListener.onCommand("rb", obj);
            }
            // Keep the discard and smiles panels in front if shown
            if (isDiscardShow){
                gameStage.getRoot().findActor("Discard").setZIndex(1000);
            }
            if (isSmilesShow){
                gameStage.getRoot().findActor("smilesGroup").setZIndex(1000);
            }
        }
    };
    /**
     * Marks the help button checked, then shows the local hand with only the cards listed in "c"
     * in normal colour.
     */
    public JsonCommandListener onHlListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // Highlight cards
            isHighlight = true;
            ((Button)gameStage.getRoot().findActor("helpButton")).setChecked(true);
            // Guarantees highlightCards is non-null after this command, even when "c" is absent.
            if (game.cardsController.highlightCards == null){
                game.cardsController.highlightCards = new JSONArray();
            }
            // Every hand card is reset to its normal drawable first, so greys from an earlier
            // highlight do not linger; without "c" the hand stays fully normal.
            for (int i = 0; i < game.cardsController.numCardsInHand; i++){
                ((Image)gameStage.getRoot().findActor(game.cardsController.cardsInHand[i])).setDrawable(game.cardsController.cards.get(game.cardsController.cardsInHand[i]));
            }
            if (obj.has("c")){
                JSONArray cards = obj.optJSONArray("c");
                // Stores the server's list, replacing any earlier one.
                game.cardsController.highlightCards = cards;
                if (cards.length() != 0){
                    for (int i = 0; i < game.cardsController.numCardsInHand; i++) {
                        // Cards that isInclude does not find in the list get the grey drawable;
                        // listed ones keep the normal one.
                        if (!isInclude(game.cardsController.cardsInHand[i], cards)) {
                            ((Image) gameStage.getRoot().findActor(game.cardsController.cardsInHand[i])).setDrawable(game.cardsController.cardsGrey.get(game.cardsController.cardsInHand[i]));
                        } else {
                            ((Image) gameStage.getRoot().findActor(game.cardsController.cardsInHand[i])).setDrawable(game.cardsController.cards.get(game.cardsController.cardsInHand[i]));
                        }
                    }
                } else {
                    // An empty list greys out the whole hand.
                    for (int i = 0; i < game.cardsController.numCardsInHand; i++) {
                        ((Image) gameStage.getRoot().findActor(game.cardsController.cardsInHand[i])).setDrawable(game.cardsController.cardsGrey.get(game.cardsController.cardsInHand[i]));
                    }
                }
            }
        }
    };
    /**
     * For each card code in "c", the actor "d"+code jumps to near the right edge of the Discard
     * panel, becomes visible and slides back to its own x in 0.05 s.
     */
    public JsonCommandListener onDiscardListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // Set discard
            JSONArray cards = obj.optJSONArray("c");
            for (int i = 0; i < cards.length(); i++){
                // Copied into a final local so the inner Action can read it.
                final int finalI = i;
                // The original x is saved before the jump so the slide can return to it.
                float startX = gameStage.getRoot().findActor("d" + cards.optString(i)).getX();
                // Places the card 1.2 widths left of the panel's right edge; with right edge 500
                // and width 50 that is x = 440.
                gameStage.getRoot().findActor("d" + cards.optString(i)).setX(gameStage.getRoot().findActor("Discard").getRight() - (0.2f+1)*gameStage.getRoot().findActor("d" + cards.optString(i)).getWidth());
                gameStage.getRoot().findActor("d" + cards.optString(i)).addAction(Actions.sequence(
                        new Action() {
                            @Override
                            public boolean act(float delta) {
                                gameStage.getRoot().findActor("d" + cards.optString(finalI)).setVisible(true);
                                return true;
                            }
                        },
                        Actions.moveTo(startX, gameStage.getRoot().findActor("d" + cards.optString(finalI)).getY(),0.05f)));
            }
        }
    };
    JsonCommandListener onSmileListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // Shows smile "id" over the avatar of the player at position "p", growing it for 3 s.
            int playerPos = obj.optInt("p");
            int smileNum = obj.optInt("id");
            int playerIndex = game.gameController.return_player_index(playerPos);
            // Any smile still shown for this position is removed first, so each position shows at
            // most one.
            if (gameStage.getRoot().findActor("smile" + playerPos) != null){
                gameStage.getRoot().findActor("smile" + playerPos).remove();
            }
            Image smile = new Image(game.appController.appTextureAtlas.findRegion("smilie_" + smileNum + "_"));
            // The size follows the avatar width: 75% wide and about 83.7% of it tall.
            smile.setSize(0.75f*gameStage.getRoot().findActor("playerAvatar"+playerIndex).getWidth(),0.83653843f*gameStage.getRoot().findActor("playerAvatar"+playerIndex).getWidth());
            // Centres the smile on the avatar in stage coordinates by adding the slot group's
            // position to the avatar's local position; with avatar width 100 and smile width 75
            // the offset is 12.5.
            smile.setPosition(gameStage.getRoot().findActor("playerSlotGroup" + playerIndex).getX() + gameStage.getRoot().findActor("playerAvatar" + playerIndex).getX() + 0.5f*(gameStage.getRoot().findActor("playerAvatar" + playerIndex).getWidth() - smile.getWidth()),gameStage.getRoot().findActor("playerSlotGroup" + playerIndex).getY() + gameStage.getRoot().findActor("playerAvatar" + playerIndex).getY() + 0.5f*(gameStage.getRoot().findActor("playerAvatar" + playerIndex).getHeight() - smile.getHeight()));
            smile.setName("smile" + playerPos);
            smile.setZIndex(3000);
            // scaleTo grows from the unchanged origin, so the parallel moveTo shifts by the 1.6x
            // size to stay centred; with the same numbers the offset becomes 0.5*(100-120) = -10.
            smile.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.scaleTo(1.6f,1.6f, 3.0f),
                            Actions.moveTo(gameStage.getRoot().findActor("playerSlotGroup" + playerIndex).getX() + gameStage.getRoot().findActor("playerAvatar" + playerIndex).getX() + 0.5f*(gameStage.getRoot().findActor("playerAvatar" + playerIndex).getWidth() - 1.6f* smile.getWidth()),gameStage.getRoot().findActor("playerSlotGroup" + playerIndex).getY() + gameStage.getRoot().findActor("playerAvatar" + playerIndex).getY() + 0.5f*(gameStage.getRoot().findActor("playerAvatar" + playerIndex).getHeight() - 1.6f*smile.getHeight()), 3.0f)
                    ),
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            actor.remove();
                            actor = null;
                            return true;
                        }
                    }));
            // Disabled so the smile does not catch taps meant for the avatar beneath it.
            smile.setTouchable(Touchable.disabled);
            gameStage.addActor(smile);
        }
    };

    // Surrender
    JsonCommandListener onSurrenderListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // Stays true for later win popups on this screen.
            isSurrender = true;
        }
    };

    // Event of win
    JsonCommandListener onWinListener = new JsonCommandListener() {
        // Builds a popup for player "id" with points "value", queues it after earlier popups,
        // shrinks it onto the player's slot and plays a sound.
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // If the previous popup is still running, this one waits the remaining time; otherwise
            // timeOfEnd is moved up to now.
            float delay = 0;
            if (TimeUtils.millis() < timeOfEnd){
                delay = (timeOfEnd - TimeUtils.millis())/1000f;
            } else {
                timeOfEnd = TimeUtils.millis();
            }
            Group win = new Group();
            // The popup is 80% of the app width, with a height/width ratio of about 0.967.
            win.setSize(0.8f*game.appController.appWidth, 0.8f*game.appController.appWidth*0.9669811f);
            win.setPosition(0.5f*game.appController.appWidth-0.5f*win.getWidth(), 0.5f*game.appController.appHeight-0.5f*win.getHeight());
            Label.LabelStyle labelStyle = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.BLACK);
            Label valueLabel = new Label(game.appController.propertyController.format_bet(obj.optInt("value")), labelStyle);
            valueLabel.setTouchable(Touchable.disabled);
            valueLabel.setFontScale(0.4f);
            valueLabel.setHeight(0.06f*game.appController.appHeight);
            final Group vlGroup = new Group();
            // The group is sized to the text's minimum width, so the placement and 15 degree tilt
            // below use the text's real extent.
            vlGroup.setSize(valueLabel.getMinWidth(), valueLabel.getHeight());
            vlGroup.addActor(valueLabel);
            // Place avatar and position text
            int playerIndex = game.gameController.return_player_index(obj.optInt("id"));
            // The final scale makes the popup twice the avatar size; with an avatar 100 wide and a
            // popup 400 wide, scx is 0.5.
            float scx = 2*gameStage.getRoot().findActor("playerAvatar"+playerIndex).getWidth()/win.getWidth();
            float scy = 2*gameStage.getRoot().findActor("playerAvatar"+playerIndex).getHeight()/win.getHeight();
            // The destination is the top centre of the player's slot group.
            float x = gameStage.getRoot().findActor("playerSlotGroup"+String.valueOf(playerIndex)).getX() + gameStage.getRoot().findActor("playerSlotGroup"+String.valueOf(playerIndex)).getWidth()/2;
            float y = gameStage.getRoot().findActor("playerSlotGroup"+String.valueOf(playerIndex)).getY() + gameStage.getRoot().findActor("playerSlotGroup"+String.valueOf(playerIndex)).getHeight();
            Image dollar;
            Image hat;
            // A negative value gets a fool's hat with tilted points; zero or more gets the dollar
            // picture with a "+" prefix.
            if (obj.optInt("value") < 0){
                if(isSurrender){
                    hat = new Image(game.appController.appTextureAtlas.findRegion("hat_fool_surrender"));
                } else {
                    hat = new Image(game.appController.appTextureAtlas.findRegion("hat_fool"));
                }
                // The hat keeps the artwork's proportions relative to a width of 636.
                hat.setSize(win.getWidth()*574f/636, win.getWidth() * 358f/636);
                hat.setPosition(win.getWidth() / 2 - hat.getWidth() / 2,
                        win.getHeight() / 2 - hat.getHeight() / 2);
                win.addActor(hat);
                float dx = hat.getWidth();
                float dy = hat.getHeight();
                // Put the points on the hat, tilted
                vlGroup.setPosition(hat.getX()+hat.getWidth()/2- valueLabel.getMinWidth()/2,hat.getY()+hat.getHeight()/2-valueLabel.getHeight());
                vlGroup.setRotation(15f);
                win.addActor(vlGroup);
            } else {
                dollar = new Image(game.appController.appTextureAtlas.findRegion("dollar_above_the_avatar"));
                // Same 636-based proportions for the dollar picture.
                dollar.setSize(win.getWidth()*378f/636, win.getWidth() * 252f/636);
                dollar.setPosition(win.getWidth() / 2 - dollar.getWidth() / 2,
                        win.getHeight() / 2 - dollar.getHeight() / 2);
                dollar.setName("winIm");
                win.addActor(dollar);
                float dx = dollar.getWidth();
                float dy = dollar.getHeight();
                // Put the points on the dollar
                vlGroup.setPosition(dollar.getX()+dollar.getWidth()/2-0.7f*valueLabel.getMinWidth(),dollar.getY()+dollar.getHeight()/2-0.4f*valueLabel.getHeight());
                valueLabel.setText("+" + valueLabel.getText());
                win.addActor(vlGroup);
            }
            JSONObject objCopy = obj;
            // After the queue delay the popup appears, sets a centre pivot, shrinks to avatar size
            // and plays a sound. It holds for 5*animTime, then moves over the slot, taking 2.1 s
            // in total after the delay, which fits inside the 2.4 s spacing.
            win.addAction(Actions.sequence(
                    Actions.delay(delay),
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            win.setVisible(true);
                            return true;
                        }
                    },
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            win.setOrigin(win.getWidth()*0.5f,win.getHeight()*0.5f);
                            return true;
                        }
                    },
                    Actions.scaleTo(scx, scy, animTime),
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            // The lose sound plays for any negative result; the win sound only for
                            // players[0]'s position.
                            if (objCopy.optInt("value") < 0){
                                if(game.soundsController.soundOn) {
                                    game.soundsController.loseSound.play(0.3f);
                                }
                            } else {
                                if (objCopy.optInt("id") == game.gameController.players[0].playerPosition){
                                    if(game.soundsController.soundOn) {
                                        game.soundsController.winSound.play(0.3f);
                                    }
                                }
                            }
                            return true;
                        }
                    },
                    Actions.delay(5.0f*animTime),
                    Actions.moveTo(x-0.5f*win.getWidth(), y-0.54f*win.getHeight(), animTime)
            ));
            win.setName("winner" + String.valueOf(obj.optInt("id")));
            winnersNum++;
            win.setVisible(false);
            win.setTouchable(Touchable.disabled);
            // postRunnable defers adding the popup to the rendering thread.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    gameStage.addActor(win);
                }
            });
            // Example: the first winner sets timeOfEnd to now+2400 ms; a second arriving 1000 ms
            // later waits 1.4 s, and timeOfEnd becomes now+4800.
            if (winnersNum == 1){
                timeOfEnd = TimeUtils.millis() + (long)(1000f*(8.0f*animTime));
            } else {
                timeOfEnd = timeOfEnd + (long)(1000f*(8.0f*animTime));
            }
            // For players[0], gameState becomes 4 and the points are added to the total and label.
            if (obj.optInt("id") == game.gameController.players[0].playerPosition){
                game.gameController.gameState = 4;
                currentPoints = currentPoints + obj.optInt("value");
                pointsLabel.setText(game.appController.propertyController.format_bet(currentPoints));
            }
        }
    };
}
