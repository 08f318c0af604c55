/*
 * Runs the in-game screen of a card game on one libGDX Stage, where actors are created, found and
 * removed by name strings such as "playerSlotGroup" plus a player index or "gr_" plus a card key.
 * The constructor builds the layout, and key and tap handling, before any server command arrives.
 * The JSON command listeners then turn server messages into actors and timed actions, mapping
 * server ids or positions to local player indexes through gameController.return_player_index.
 * on_back chooses between leaving outright, asking to surrender, or clearing lobby overlays, and
 * render advances and draws the stage each frame so that queued actions run.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.ConfirmInterface;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;
import com.pelmelin.net.JsonCommandListener;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lookup below goes through gameStage.getRoot().findActor, so an actor's name must match the
 * string built at the lookup or the call returns null.
 */
public class GameScreen implements Screen {

    /**
     * The only stage of this screen; it receives input in keyDown and the double-tap listener, and
     * render acts and draws it.
     */
    public Stage gameStage;

    int gameId;

    /**
     * Read by the constructor's set_slots_positions call, which runs after the create_ calls, so
     * any value it needs must be set by then.
     */
    float handHeight;
    float playersSlotsHeight;

    DurakGame game;
    public Random r;
    public ProgressBar pb;

    /**
     * A red highlight frame the size of a field card, added hidden to the stage by the
     * constructor.
     */
    public Group cardRedLightGroup;
    public Image cardRedLight;
    /**
     * Called by the stage's double-tap listener, so it must be assigned before a double tap can
     * happen while "actionButton" is visible.
     */
    ClickListener actionClickListener;

    /**
     * Duration in seconds of the sheriff and bandit move-and-shrink in onChsListener.
     */
    float animTime = 0.3f;
    /**
     * Stagger between dealt cards: card i is handled 1.1 + 0.15 * i seconds after the message, so
     * the third card (i = 2) goes at 1.4 s.
     */
    float animTimeCardHanding = 0.15f;
    /**
     * on_back hides "smilesGroup" only while this is true, then clears it.
     */
    boolean isSmilesShow = false;

    /**
     * Shows a disconnect icon over a player's avatar, creating it once per player id and reusing
     * it on later messages.
     */
    JsonCommandListener onPOffListener = new JsonCommandListener() {

        @Override
        public void onCommand(String command, JSONObject json) {
            Image disconnect;
            float w;
            float x;
            float y;

            int id;
            int playerIndex;

            // The icon is named "disconnect" plus the server id, so a second message for the same
            // player takes the else branch instead of adding a duplicate.
            if (gameStage.getRoot().findActor("disconnect" + json.optInt("id")) == null) {

                disconnect = new Image(game.appController.appTextureAtlas.findRegion("disconnect"));
                id = json.optInt("id");

                // Slot groups and avatars are named by local index, not by server id, so the id
                // has to be mapped first.
                playerIndex = game.gameController.return_player_index(id);

                // The icon is as wide as the avatar and shifted right by about 3% of that width
                // from the avatar's left edge in stage coordinates.
                w = gameStage.getRoot().findActor("playerAvatar" + playerIndex).getWidth();
                x = gameStage.getRoot().findActor("playerSlotGroup" + String.valueOf(playerIndex)).getX() +
                        gameStage.getRoot().findActor("playerAvatar" + playerIndex).getX() + 0.030303031f * w;
                y = gameStage.getRoot().findActor("playerSlotGroup" + String.valueOf(playerIndex)).getY();

                // Keeps the texture's aspect ratio: a 66x40 region with w = 132 gets height 40 *
                // 132 / 66 = 80.
                disconnect.setSize(w, disconnect.getHeight() * w / disconnect.getWidth());
                disconnect.setPosition(x, y);
                disconnect.setName("disconnect" + id);
                gameStage.addActor(disconnect);
                // The icon starts hidden and is shown only if there is no "winner" actor for this
                // id, so a player who has already won is not marked offline.
                disconnect.setVisible(false);

                if (gameStage.getRoot().findActor("winner" + String.valueOf(json.optInt("id"))) == null) {
                    gameStage.getRoot().findActor("disconnect" + json.optInt("id")).setVisible(true);
                }

            } else {
                if (gameStage.getRoot().findActor("winner" + String.valueOf(json.optInt("id"))) == null) {
                    gameStage.getRoot().findActor("disconnect" + json.optInt("id")).setVisible(true);
                }
            }

        }

    };

    /**
     * Hides the disconnect icon when the player comes back; the actor stays on the stage so
     * onPOffListener can show it again.
     */
    JsonCommandListener onPOnListener = new JsonCommandListener() {

        @Override
        public void onCommand(String command, JSONObject json) {

            if (gameStage.getRoot().findActor("disconnect" + json.optInt("id")) != null) {
                gameStage.getRoot().findActor("disconnect" + json.optInt("id")).setVisible(false);
            }

        }

    };

    /**
     * Places a sheriff and a bandit icon over the last card in "c", flies each to its player's
     * avatar, then hands each card in "c" to its player one after another.
     */
    JsonCommandListener onChsListener = new JsonCommandListener() {

        @Override
        public void onCommand(String command, JSONObject json) {

            // "c" maps card keys to server player ids; "ch" and "sh" are the bandit's and
            // sheriff's player positions.
            JSONObject cards = json.optJSONObject("c");
            final int chPos = json.optInt("ch");
            final int shPos = json.optInt("sh");
            final Image sheriff = new Image(game.appController.appTextureAtlas.findRegion("icon_sheriff_star"));
            final Image bandit = new Image(game.appController.appTextureAtlas.findRegion("bandit"));

            // Icon size is 80% of the width of the card group on field slot 0, so that slot must
            // hold a card whose "gr_" group exists.
            float w = 0.8f * gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[0].cardOnSlot).getWidth();
            float x;
            float ySh;
            float yCh;

            int shInd;
            int chInd;

            sheriff.setSize(w, w);
            bandit.setSize(w, w);
            // Icons are centred horizontally on the group of the last key of "c", offset 0.6 * w
            // to the left of its middle.
            x = gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getX() +
                    0.5f * gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getWidth() - 0.6f * w;
            // Both icons start at the same spot, 0.75 of the group's height minus 0.5 * w; with
            // group y = 100, height = 200 and w = 40 that is 230.
            ySh = gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getY() +
                    0.75f * gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getHeight() - 0.5f * w;
            yCh = gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getY() +
                    0.75f * gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getHeight() - 0.5f * w;
            // When the local player is the sheriff, the sheriff drops one icon width below the
            // bandit (190 against 230 in the example above).
            if (shPos == game.gameController.players[0].playerPosition) {
                yCh = gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getY() +
                        0.75f * gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getHeight() - 0.5f * w;
                ySh = gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getY() +
                        0.75f * gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getHeight() - 1.5f * w;
            }
            // When the local player is the bandit, the order flips: the bandit goes one width
            // below the sheriff.
            if (chPos == game.gameController.players[0].playerPosition) {
                ySh = gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getY() +
                        0.75f * gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getHeight() - 0.5f * w;
                yCh = gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getY() +
                        0.75f * gameStage.getRoot().findActor("gr_" + cards.names().optString(cards.length() - 1)).getHeight() - 1.5f * w;
            }
            sheriff.setPosition(x, ySh);
            bandit.setPosition(x, yCh);

            gameStage.addActor(sheriff);
            gameStage.addActor(bandit);

            chInd = game.gameController.return_player_index(chPos);
            shInd = game.gameController.return_player_index(shPos);

            // After 1.11 s the sheriff moves to the top-left of its player's avatar, lowered by
            // 0.4 * w, while shrinking to 40%, and is then removed.
            sheriff.addAction(Actions.sequence(
                    Actions.delay(1.11f),
                    Actions.parallel(
                            Actions.moveTo((gameStage.getRoot().findActor("playerSlotGroup" + shInd).getX() +
                                            gameStage.getRoot().findActor("playerAvatar" + shInd).getX()),
                                    gameStage.getRoot().findActor("playerSlotGroup" + shInd).getY() +
                                            gameStage.getRoot().findActor("playerAvatar" + shInd).getY() +
                                            gameStage.getRoot().findActor("playerAvatar" + shInd).getHeight() - 0.4f * w, animTime),
                            Actions.scaleTo(0.4f, 0.4f, animTime)
                    ),
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            sheriff.remove();

                            return true;
                        }
                    }
            ));

            // The bandit follows the same path 0.11 s earlier but stays on the stage as that
            // player's marker.
            bandit.addAction(Actions.sequence(
                    Actions.delay(1.0f),
                    Actions.parallel(
                            Actions.moveTo((gameStage.getRoot().findActor("playerSlotGroup" + chInd).getX() +
                                            gameStage.getRoot().findActor("playerAvatar" + chInd).getX()),
                                    gameStage.getRoot().findActor("playerSlotGroup" + chInd).getY() +
                                            gameStage.getRoot().findActor("playerAvatar" + chInd).getY() +
                                            gameStage.getRoot().findActor("playerAvatar" + chInd).getHeight() - 0.4f * w, animTime),
                            Actions.scaleTo(0.4f, 0.4f, animTime)
                    ),
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            // Only one bandit marker per position is kept: an older one with the
                            // same name is removed before this one takes the name.
                            if (gameStage.getRoot().findActor("bandit" + chPos) != null) {
                                gameStage.getRoot().findActor("bandit" + chPos).remove();
                            }

                            bandit.setName("bandit" + chPos);

                            // For the local player the marker is moved into "myPanel";
                            // Group.addActor takes it out of the stage root first.
                            if (chPos == game.gameController.players[0].playerPosition) {
                                ((Group)gameStage.getRoot().findActor("myPanel")).addActor(bandit);
                            }

                            return true;
                        }
                    }
            ));

            // Each card is queued as a delayed stage action, so handing happens only while this
            // stage is being acted on in render.
            for (int i = 0; i < cards.length(); i++) {
                final int cardIndex = i;
                gameStage.addAction(Actions.sequence(
                                Actions.delay(1.1f + animTimeCardHanding * i),
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {

                                        String cardKey = cards.names().optString(cardIndex);
                                        int id = cards.optInt(cardKey);
                                        boolean isC = false;
                                        JSONObject params;

                                        // A card found on any field slot is passed on as "rct"
                                        // with key "c", any other as "rcb" with key "b"; both
                                        // carry the receiving player id as "p".
                                        for (int j = 0; j < game.cardsController.numSlotOnField; j++) {
                                            if (game.cardsController.slotsOnField[j].cardOnSlot.equals(cardKey)) {
                                                isC = true;
                                            }
                                        }

                                        params = new JSONObject();

                                        if (isC) {
                                            // A failed put is only logged and the command is still
                                            // dispatched with whatever params holds.
                                            try {
                                                params.put("p", id);
                                                params.put("c", cardKey);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            onRctListener.onCommand("rct", params);
                                        } else {
                                            try {
                                                params.put("p", id);
                                                params.put("b", cardKey);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            onRcbListener.onCommand("rcb", params);
                                        }

                                        return true;
                                    }
                                }
                        )
                );
            }

        }

    };

    /**
     * Builds the whole layout in order: stage and input, spinner, panels, deck, card images,
     * smiles and players, then field slots, highlight and swap placeholder, because the last three
     * are sized from field slot 0.
     */
    public GameScreen(DurakGame durakGame) {

        game = durakGame;

        r = new Random();

        // Back and Escape both call on_back(false), so the player is not treated as timed out; the
        // key is still passed to super so actor listeners also receive it.
        gameStage = new Stage() {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    on_back(false);
                }

                return super.keyDown(keyCode);
            }
        };

        gameStage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A double tap anywhere on the stage acts like pressing the action button, but
                // only while "actionButton" is visible and the "Double tap action" setting is on
                // (it defaults to off).
                if (getTapCount() == 2 && gameStage.getRoot().findActor("actionButton").isVisible() &&
                        game.appController.settings.getBoolean("Double tap action", false)) {
                    actionClickListener.clicked(event, x, y);
                }

                super.clicked(event, x, y);
            }
        });

        pb = new ProgressBar(game, game.appController.appTextureAtlas.findRegion("progress"));
        // The spinner is a square 10% of the app width, centred: with a 1000x600 app it is 100x100
        // at (450, 250).
        pb.progressBarImage.setSize(game.appController.appWidth * 0.1f, game.appController.appWidth * 0.1f);
        pb.progressBarImage.setPosition(game.appController.appWidth / 2.f -
                        pb.progressBarImage.getWidth() / 2.f,
                game.appController.appHeight / 2.f -
                        pb.progressBarImage.getHeight() / 2.f);
        gameStage.addActor(pb.progressBarImage);

        create_my_player_panel();
        create_deck();
        create_cards_images();
        create_smiles_layout();
        create_players_panel();

        // The second argument is the app height minus 83% of handHeight and all of
        // playersSlotsHeight, so both heights feed into where the field slots go.
        game.cardsController.set_slots_positions(
                0.95f * game.appController.appWidth,
                game.appController.appHeight - 0.83f * handHeight - playersSlotsHeight,
                0.05f * game.appController.appWidth,
                0.83f * handHeight
        );

        cardRedLightGroup = new Group();
        cardRedLight = new Image(game.cardsController.cardAtlas.findRegion("card_red_light"));
        cardRedLight.setSize(game.cardsController.slotsOnField[0].widthCard,
                game.cardsController.slotsOnField[0].heightCard);
        // The group is smaller than the image and the image is offset inward, so the glow spills
        // evenly past the group: for a 128x168 card the group is 100x142 and the image sits at
        // (-14, -13).
        cardRedLightGroup.setSize(0.78125f * cardRedLight.getWidth(), 0.8452381f * cardRedLight.getHeight());
        cardRedLight.setPosition(cardRedLight.getWidth() * -0.109375f, cardRedLight.getHeight() * -0.077380955f);
        cardRedLightGroup.addActor(cardRedLight);
        cardRedLightGroup.setVisible(false);
        gameStage.addActor(cardRedLightGroup);

        // Uses the same geometry as the red highlight; its group is named "gr_sw", so the "gr_"
        // plus key lookup finds it under the key "sw".
        switchImageDrawable = new TextureRegionDrawable(game.cardsController.cardAtlas.findRegion("card_empty_place_with_swap"));
        switchImage = new Image(switchImageDrawable);
        switchImageGroup = new Group();
        switchImage.setSize(game.cardsController.slotsOnField[0].widthCard,
                game.cardsController.slotsOnField[0].heightCard);
        switchImageGroup.setSize(0.78125f * switchImage.getWidth(), 0.8452381f * switchImage.getHeight());
        switchImage.setPosition(switchImage.getWidth() * -0.109375f, switchImage.getHeight() * -0.077380955f);
        switchImageGroup.addActor(switchImage);
        switchImageGroup.setVisible(false);
        switchImage.setName("sw");
        switchImageGroup.setName("gr_sw");
        gameStage.addActor(switchImageGroup);

    }

    /**
     * Declared after the constructor but assigned only inside it.
     */
    Drawable switchImageDrawable;
    Image switchImage;
    Group switchImageGroup;

    /**
     * timeOut is true when the exit was not requested by the player; then no "leave" is sent but
     * the rest of the exit still runs.
     */
    public void on_back(boolean timeOut) {

        JSONObject params;

        if (pb.progressBarImage != null) {
            pb.progressBarImage.setVisible(false);
        }

        // A gameId of -1 means no game is joined; then only lobby overlays are cleared.
        if (game.gameController.gameId != -1) {
            if (game.gameController.gameState != 3) {
                params = new JSONObject();

                try {
                    params.put("id", game.gameController.gameId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!timeOut) {
                    game.mConnector.sendCommand("leave", params);
                }
                // The game-over listener receives a null JSON object and runs while gameId still
                // holds the old id, before it is reset and on_game_destroy runs.
                onGameOverListener.onCommand("game_over", null);
                // Writing -1 to "currentGame" and "currentPosition", each followed by a flush,
                // leaves no saved game to resume.
                game.appController.settings.putLong("currentGame", -1);
                game.appController.settings.flush();
                game.appController.settings.putInteger("currentPosition", -1);
                game.appController.settings.flush();
                // Search and filter screens are created lazily, so a null field only means the
                // screen has not been opened yet.
                if (game.searchGameScreen == null) {
                    game.searchGameScreen = new SearchGameScreen(game);
                }
                if (game.filtersScreen == null) {
                    game.filtersScreen = new FiltersScreen(game);
                }
                game.setScreen(game.searchGameScreen);
                game.gameController.gameId = -1;
                on_game_destroy();
                game.gameController.gameState = 0;
                reset_game_stage(0);
            } else {
                // A running game is left only after the player confirms surrendering
                game.appController.nativeUIelems.show_confirm_dialog(
                    new ConfirmInterface() {
                        @Override
                        public void yes() {
                            // A confirmed surrender sends the command, clears the saved game and
                            // sets state 5, but stays on this screen; no() leaves everything
                            // unchanged.
                            game.mConnector.sendCommand("surrender");
                            game.appController.settings.putLong("currentGame", -1);
                            game.appController.settings.flush();
                            game.appController.settings.putInteger("currentPosition", -1);
                            game.appController.settings.flush();
                            game.gameController.gameState = 5;
                        }

                        @Override
                        public void no() {
                        }
                    },
                    game.languageManager.getString("Confirm text surrender"),
                    game.languageManager.getString("Yes"),
                    game.languageManager.getString("No")
                );
            }
        } else {
            // Only this branch also registers a newly created search screen in
            // currentTabScreens[1].
            if (game.searchGameScreen == null) {
                game.searchGameScreen = new SearchGameScreen(game);
                game.currentTabScreens[1] = game.searchGameScreen;
            }
            if (game.filtersScreen == null) {
                game.filtersScreen = new FiltersScreen(game);
            }
            // Each overlay is looked up by name and removed or hidden only when present, so it
            // does not matter which of them the lobby created.
            if (gameStage.getRoot().findActor("betLabel") != null) {
                gameStage.getRoot().findActor("betLabel").setVisible(false);
            }
            if (isSmilesShow) {
                gameStage.getRoot().findActor("smilesGroup").setVisible(false);
                isSmilesShow = false;
            }
            if (gameStage.getRoot().findActor("nbImage") != null) {
                gameStage.getRoot().findActor("nbImage").remove();
            }
            if (gameStage.getRoot().findActor("swImage") != null) {
                gameStage.getRoot().findActor("swImage").remove();
            }
            if (gameStage.getRoot().findActor("chImage") != null) {
                gameStage.getRoot().findActor("chImage").remove();
            }
            // Removing the "password" actor also clears the stored password so it is not reused
            // for the next game.
            if (gameStage.getRoot().findActor("password") != null) {
                gameStage.getRoot().findActor("password").remove();
                game.gameController.password = "";
            }
            if (gameStage.getRoot().findActor("gameCh") != null) {
                gameStage.getRoot().findActor("gameCh").remove();
            }
            if (gameStage.getRoot().findActor("invite") != null) {
                gameStage.getRoot().findActor("invite").remove();
            }
            if (gameStage.getRoot().findActor("inviteGroup") != null) {
                gameStage.getRoot().findActor("inviteGroup").remove();
            }
            if (gameStage.getRoot().findActor("epaulet0") != null) {
                gameStage.getRoot().findActor("epaulet0").remove();
            }
            if (gameStage.getRoot().findActor("overlayGroup") != null) {
                gameStage.getRoot().findActor("overlayGroup").remove();
            }
            game.setScreen(game.searchGameScreen);
            reset_game_stage(0);
        }
    }

    /**
     * Acts before drawing so actions queued by the listeners advance each frame; it uses
     * Gdx.graphics.getDeltaTime rather than the delta parameter.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        gameStage.act(Gdx.graphics.getDeltaTime());
        gameStage.draw();

    }

    /**
     * Layout is computed once from appWidth and appHeight in the constructor; nothing is
     * recomputed here.
     */
    @Override
    public void resize(int width, int height) {

    }


}
