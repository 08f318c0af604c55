/*
 * Builds and drives the player seats of the game table on a libGDX Stage. create_player_slot makes
 * a hidden Group for each seat from layered images, labels and bubbles, and gives every actor a
 * name with the seat number (its place) added to the end. The other methods find those actors by
 * name on gameStage and show, hide or refill them from game.gameController, which maps each player
 * index to a place. Most lookups are cast and used without a null check, so the seats must be
 * built before the show, reset, move and destroy methods run. on_game_create, on_wait_players and
 * on_game_destroy follow a table from creation, through waiting for players, to teardown.
 */
package com.pelmelin.durak.screens;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameScreen implements Screen {
    DurakGame game;
    public Stage gameStage;

    public ProgressBar pb; // this stage's progress bar
    /**
     * One load indicator per seat, indexed by place; it must be allocated longer than the largest
     * place before create_player_slot runs.
     */
    ProgressBar[] pbLoadAvatar;
    /**
     * on_game_destroy hides smilesGroup only while this flag is true, and then clears the flag.
     */
    boolean isSmilesShow = false;

    int winnersNum = 0; // счетчик количества победивших игроков



    /**
     * Seat frames are squares of side w set flush with the top of the slot (y = h - w, since y
     * grows upward), which leaves a strip of h - w below for the number label. For example, with w
     * = 100 and h = 140 the frames sit at y = 40, and the avatar is 80x80 at (10, 50). Each name
     * ends in plPos so later lookups such as "greenTimer" + place find this seat's actors.
     */
    private void create_player_slot(float x, float y, float w, float h, int plPos) {
        final int fplPos = plPos; // анонимный обработчик событий может обращаться только к final переменной

        Group playerSlotGroup = new Group();
        playerSlotGroup.setBounds(x, y, w, h);

        // The green and red timer frames start hidden and are shown only while a turn timer is
        // shown for this seat.
        Image greenTimerImage = new Image(game.appController.appTextureAtlas.findRegion("ava_green_frame"));
        greenTimerImage.setSize(w,w);
        greenTimerImage.setPosition(0, h - w);
        greenTimerImage.setVisible(false);
        greenTimerImage.setName("greenTimer" + plPos);
        playerSlotGroup.addActor(greenTimerImage);

        Image redTimerImage = new Image(game.appController.appTextureAtlas.findRegion("ava_red_frame"));
        redTimerImage.setSize(w,w);
        redTimerImage.setPosition(0, h - w);
        redTimerImage.setVisible(false);
        redTimerImage.setName("redTimer" + plPos);
        playerSlotGroup.addActor(redTimerImage);

        Image avaWithShadow = new Image(game.appController.appTextureAtlas.findRegion("ava_88x88_with_shadow")); // shadow for avatar
        // At 0.98w with a 0.01w offset, the shadow is centred inside the frame: its top edge lands
        // at h - 0.01w.
        avaWithShadow.setSize(0.98f * w,0.98f * w);
        avaWithShadow.setPosition(0.01f * w, h - 0.99f * w);
        avaWithShadow.setName("avaWithShadow" + plPos);
        avaWithShadow.setVisible(false);
        playerSlotGroup.addActor(avaWithShadow);

        pbLoadAvatar[plPos] = new ProgressBar(game, game.appController.appTextureAtlas.findRegion("progress"));
        // The indicator is 0.3w wide at x = 0.35w, so it is centred across the seat (0.35 + 0.15 =
        // 0.5).
        pbLoadAvatar[plPos].progressBarImage.setSize(0.3f * w,0.3f * w);
        pbLoadAvatar[plPos].progressBarImage.setPosition(0.35f * w, h - 0.35f * w);
        pbLoadAvatar[plPos].progressBarImage.setName("pbLoadAvatar" + plPos);
        playerSlotGroup.addActor(pbLoadAvatar[plPos].progressBarImage);

        Image playerAvatar = new Image(game.appController.appTextureAtlas.findRegion("expected_player"));
        // The avatar is inset 0.1w from every edge of the frame square.
        playerAvatar.setSize(0.8f * w,0.8f * w);
        playerAvatar.setPosition(0.1f * w, h - 0.9f * w);
        playerAvatar.setName("playerAvatar" + plPos);
        playerAvatar.setVisible(false);
        playerSlotGroup.addActor(playerAvatar);

        Image readyOn = new Image(game.appController.appTextureAtlas.findRegion("game_check"));
        readyOn.setSize(playerAvatar.getWidth(), playerAvatar.getHeight());
        // The check mark is the same size as the avatar and is raised by a quarter of its height.
        readyOn.setPosition(playerAvatar.getX(), playerAvatar.getY() + 0.25f * playerAvatar.getHeight());
        readyOn.setName("readyOn" + plPos);
        readyOn.setVisible(false);
        playerSlotGroup.addActor(readyOn);

        // Unlike the seat's other images, this placeholder starts visible, together with
        // waitClock. It marks an empty seat until move_players hides both for an occupied place.
        Image expectedPlayer = new Image(game.appController.appTextureAtlas.findRegion("expected_player"));
        expectedPlayer.setSize(w,w);
        expectedPlayer.setPosition(0, h - w);
        expectedPlayer.setName("expectedPlayer" + plPos);
        playerSlotGroup.addActor(expectedPlayer);

        Image waitClockImage = new Image(game.appController.appTextureAtlas.findRegion("button_clock"));
        waitClockImage.setSize(0.3f * playerAvatar.getWidth(), 0.3f * playerAvatar.getHeight());
        // 0.35 + half of 0.3 puts the clock's centre on the avatar's centre on both axes.
        waitClockImage.setPosition(playerAvatar.getX() + 0.35f * playerAvatar.getWidth(), playerAvatar.getY() + 0.35f * playerAvatar.getHeight());
        waitClockImage.setName("waitClock" + plPos);
        playerSlotGroup.addActor(waitClockImage);

        Image placeForName = new Image(game.appController.appTextureAtlas.findRegion("ava_place_for_name"));
        // The name plate covers exactly the avatar's rectangle; nameLabel is laid over its bottom
        // edge.
        placeForName.setSize(0.8f * w,0.8f * w);
        placeForName.setPosition(0.1f * w, h - 0.9f * w);
        placeForName.setName("placeForName" + plPos);
        placeForName.setVisible(false);
        playerSlotGroup.addActor(placeForName);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        Label nameLabel = new Label("name", ls);
        nameLabel.setFontScale(0.4f / 3);
        nameLabel.setAlignment(Align.center);
        nameLabel.setWidth(placeForName.getWidth());
        nameLabel.setHeight(0.02f * game.appController.appHeight);
        // The two widths are equal, so the centring term is zero and the label's x is simply the
        // plate's x.
        nameLabel.setPosition(placeForName.getX() + 0.5f * (placeForName.getWidth() - nameLabel.getWidth()), placeForName.getY());
        // Long names are cut to the plate width with an ellipsis, so they do not spill past the
        // plate.
        nameLabel.setEllipse(true);
        nameLabel.setName("nameLabel" + plPos);
        nameLabel.setVisible(false);
        // A disabled label gives no hit, so touches on the text pass to the actors beneath it and
        // then up to the group's click listener.
        nameLabel.setTouchable(Touchable.disabled);
        playerSlotGroup.addActor(nameLabel);

        Label.LabelStyle lsn = new Label.LabelStyle(game.fontGenerator.LobsterFont, Color.WHITE);
        // This starts as the raw place number; update_labels_positions later replaces it with the
        // player's playerPosition + 1.
        Label numPl = new Label(String.valueOf(plPos), lsn);
        numPl.setFontScale(1f / 3);
        numPl.setAlignment(Align.center);
        numPl.setHeight(0.04f * game.appController.appHeight);
        // The width here is the label's width for its first text, and this x centres it along the
        // bottom of the slot at y = 0.
        numPl.setPosition(0.5f * (playerSlotGroup.getWidth() - numPl.getWidth()), 0);
        numPl.setName("numPl" + plPos);
        numPl.setVisible(false);
        numPl.setTouchable(Touchable.disabled);
        playerSlotGroup.addActor(numPl);

        Group passBubble = create_bubble(game.languageManager.getString("Pass"), 0, 0.93f * w);
        passBubble.setName("passBubble" + plPos);
        // The bubble is centred over the avatar, and its vertical midpoint sits on the avatar's
        // top edge, so half of it sticks out above.
        passBubble.setPosition(playerAvatar.getX() + 0.5f * (playerAvatar.getWidth() - passBubble.getWidth()), playerAvatar.getY() + (playerAvatar.getHeight() - 0.5f * passBubble.getHeight()));
        passBubble.setVisible(false);
        playerSlotGroup.addActor(passBubble);

        Group doneBubble = create_bubble(game.languageManager.getString("Done"), 0, 0.93f * w);
        doneBubble.setName("doneBubble" + plPos);
        doneBubble.setPosition(playerAvatar.getX() + 0.5f * (playerAvatar.getWidth() - doneBubble.getWidth()), playerAvatar.getY() + (playerAvatar.getHeight() - 0.5f * doneBubble.getHeight()));
        doneBubble.setVisible(false);
        playerSlotGroup.addActor(doneBubble);

        Group takeBubble = create_bubble(game.languageManager.getString("Take"), 1, 1.02f * w);
        takeBubble.setName("takeBubble" + plPos);
        takeBubble.setPosition(playerAvatar.getX() + 0.5f * (playerAvatar.getWidth() - takeBubble.getWidth()), playerAvatar.getY() + (playerAvatar.getHeight() - 0.5f * takeBubble.getHeight()));
        takeBubble.setVisible(false);
        playerSlotGroup.addActor(takeBubble);

        playerSlotGroup.setName("playerSlotGroup" + plPos);
        // The whole seat stays hidden until show_players_panel reveals the seats that the player
        // count needs.
        playerSlotGroup.setVisible(false);

        // A click maps the seat's place to a player index. It returns on -1 (no player at that
        // place), sends get_user_info with the player's id, and opens the profile overlay with
        // that player's avatar and id.
        playerSlotGroup.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                if (game.gameController.return_index_by_place(fplPos) == -1) return;
                int id = game.gameController.players[game.gameController.return_index_by_place(fplPos)].id;
                // An id of -1 is treated as no player, so nothing is sent and no overlay opens.
                if (id != -1) {
                    JSONObject params1 = new JSONObject();
                    try {
                        params1.put("id", id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    game.mConnector.sendCommand("get_user_info", params1);
                    game.menuScreen.show_overlay(gameStage, game.gameController.players[game.gameController.return_index_by_place(fplPos)].avatar, true, game.gameController.players[game.gameController.return_index_by_place(fplPos)].id);
                }
            }
        });

        gameStage.addActor(playerSlotGroup);
    }

    /**
     * Compares card with each element of the array by string equality and keeps scanning after a
     * match. An empty array, or a null card, gives false.
     */
    public boolean isInclude(String card, JSONArray cards) {
        boolean res = false;
        for (int i = 0; i < cards.length(); i++) {
            if (cards.optString(i).equals(card)) {
                res = true;
            }
        }
        return res;
    }

    /**
     * place picks which seat's actors to reset; index picks which player's data to clear, and -1
     * keeps the data. The seat goes back to its empty look: placeholder and clock shown, and
     * avatar, name, green timer and check mark hidden.
     */
    private void reset_player(int place, int index) {
        if (gameStage.getRoot().findActor("expectedPlayer" + place) != null) {
            gameStage.getRoot().findActor("expectedPlayer" + place).setVisible(true);
            gameStage.getRoot().findActor("waitClock" + place).setVisible(true);
        }
        gameStage.getRoot().findActor("avaWithShadow" + place).setVisible(false);
        ((Image) gameStage.getRoot().findActor("playerAvatar" + place)).setVisible(false);
        gameStage.getRoot().findActor("placeForName" + place).setVisible(false);
        ((Label) gameStage.getRoot().findActor("nameLabel" + place)).setText("");
        gameStage.getRoot().findActor("nameLabel" + place).setVisible(false);
        gameStage.getRoot().findActor("greenTimer" + place).setVisible(false);
        gameStage.getRoot().findActor("readyOn" + place).setVisible(false);
        // The epaulet is removed from the stage rather than hidden, so it must be built again to
        // reappear.
        if (gameStage.getRoot().findActor("epaulet" + place) != null) {
            gameStage.getRoot().findActor("epaulet" + place).remove();
        }
        if (index != -1) { // -1 means the player's data is left as it is
            game.gameController.players[index].reset_players_data();
        }
    }

    /**
     * Goes through each player's place and index in the game controller. Place 0 is skipped, so
     * only seats 1 to 5 get a number. A player with playerPosition 0 shows "1".
     */
    private void update_labels_positions() {
        Label label;
        for (int i = 0; i < game.gameController.playersNum; i++) {
            int ii = game.gameController.return_player_place(i);
            int index = game.gameController.return_player_index(i);
            if (ii > 0) {
                label = ((Label) gameStage.getRoot().findActor("numPl" + ii));
                label.setText(String.valueOf(game.gameController.players[index].playerPosition + 1));
                gameStage.getRoot().findActor("numPl" + ii).setVisible(true);
            }
        }
    }

    public void on_game_create() {
        // Shows the stage's progress bar while the table is being created; on_wait_players hides
        // it again.
        pb.show_progress_bar(600f, false);
    }

    /**
     * Runs after the table exists: it hides the progress bar, shows the panel background and the
     * seats needed for the player count, and fills the deck label with the current deck size.
     */
    void on_wait_players() {
        pb.hide_progress_bar();
        gameStage.getRoot().findActor("panelBackground").setVisible(true);
        show_players_panel();
        ((Label) gameStage.getRoot().findActor("deckSizeLabel")).setText(String.valueOf(game.gameController.deckSize));
        gameStage.getRoot().findActor("deckGroup").setVisible(true);
    }

    /**
     * Shows playersNum - 1 of seats 1 to 5, chosen so that they stay symmetric around seat 3. For
     * example, 2 players open only seat 3, and 4 players open seats 1, 3 and 5. A count outside 2
     * to 6 shows no seat, and seat 0 is never touched here.
     */
    void show_players_panel() {
        switch (game.gameController.playersNum) {
            case 2:
                gameStage.getRoot().findActor("playerSlotGroup3").setVisible(true);
                break;
            case 3:
                gameStage.getRoot().findActor("playerSlotGroup2").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup4").setVisible(true);
                break;
            case 4:
                gameStage.getRoot().findActor("playerSlotGroup1").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup3").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup5").setVisible(true);
                break;
            case 5:
                gameStage.getRoot().findActor("playerSlotGroup1").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup2").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup4").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup5").setVisible(true);
                break;
            case 6:
                gameStage.getRoot().findActor("playerSlotGroup1").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup2").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup3").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup4").setVisible(true);
                gameStage.getRoot().findActor("playerSlotGroup5").setVisible(true);
                break;
        }
    }

    /**
     * Puts the table back to its first state: it removes game-specific actors when they exist,
     * stops running timers, clears prices and the deck, hides the controls, removes winner marks
     * and resets the winner count.
     */
    public void on_game_destroy() {
        if (isSmilesShow) {
            gameStage.getRoot().findActor("smilesGroup").setVisible(false);
            isSmilesShow = false;
        }
        if (gameStage.getRoot().findActor("nbImage") != null)  gameStage.getRoot().findActor("nbImage").remove();
        if (gameStage.getRoot().findActor("swImage") != null)  gameStage.getRoot().findActor("swImage").remove();
        if (gameStage.getRoot().findActor("chImage") != null)  gameStage.getRoot().findActor("chImage").remove();
        // Removing the password actor also clears the controller's stored password.
        if (gameStage.getRoot().findActor("password") != null) {
            gameStage.getRoot().findActor("password").remove();
            game.gameController.password = "";
        }
        if (gameStage.getRoot().findActor("gameCh") != null)   gameStage.getRoot().findActor("gameCh").remove();
        if (gameStage.getRoot().findActor("invite") != null)   gameStage.getRoot().findActor("invite").remove();
        if (gameStage.getRoot().findActor("inviteGroup") != null)   gameStage.getRoot().findActor("inviteGroup").remove();
        if (gameStage.getRoot().findActor("overlayGroup") != null) gameStage.getRoot().findActor("overlayGroup").remove();

        // Here the timer frame is found by player index, while stop_timers finds it by place.
        for (int i = 0; i < game.gameController.playersNum; i++) {
            int ii = game.gameController.return_player_index(i);
            if (game.gameController.players[ii].greenTimer != null && game.gameController.players[ii].greenTimer.isInProgress())
                game.gameController.players[ii].greenTimer.stop_animation((Image) gameStage.getRoot().findActor("greenTimer" + ii));
            if (game.gameController.players[ii].redTimer != null && game.gameController.players[ii].redTimer.isInProgress())
                game.gameController.players[ii].redTimer.stop_animation((Image) gameStage.getRoot().findActor("redTimer" + ii));
        }

        ((Label) gameStage.getRoot().findActor("crPrice")).setText("");
        ((Label) gameStage.getRoot().findActor("hPrice")).setText("");
        ((Label) gameStage.getRoot().findActor("sdPrice")).setText("");
        gameStage.getRoot().findActor("featuresGroup").setVisible(false);

        gameStage.getRoot().findActor("playerAvatar0").setVisible(false);
        gameStage.getRoot().findActor("avaWithShadow0").setVisible(false);
        gameStage.getRoot().findActor("placeForName0").setVisible(false);
        ((Label) gameStage.getRoot().findActor("nameLabel0")).setText("");
        gameStage.getRoot().findActor("nameLabel0").setVisible(false);
        if (gameStage.getRoot().findActor("epaulet0") != null) gameStage.getRoot().findActor("epaulet0").remove();

        gameStage.getRoot().findActor("panelBackground").setVisible(false);
        ((Label) gameStage.getRoot().findActor("deckSizeLabel")).setText("");
        gameStage.getRoot().findActor("deckGroup").setVisible(false);

        // Passing i as both place and index hides seats 1 to 5 and clears players[1] to players[5]
        // as well; players[0] is not cleared by this loop.
        for (int i = 1; i < 6; i++) {
            gameStage.getRoot().findActor("playerSlotGroup" + i).setVisible(false);
            reset_player(i, i);
        }

        stop_timers();

        gameStage.getRoot().findActor("actionButton").setVisible(false);
        gameStage.getRoot().findActor("readyOn0").setVisible(false);
        gameStage.getRoot().findActor("arrow").setVisible(false);
        // Winner marks may exist for indices 0 to 5, and each one is removed only if it is
        // present.
        for (int i = 0; i < 6; i++) {
            if (gameStage.getRoot().findActor("winner" + i) != null) gameStage.getRoot().findActor("winner" + i).remove();
        }
        winnersNum = 0;
    }

    /**
     * Stops only green timers that are still running, and hides their frame, which is found by the
     * player's place. Red timers are left alone.
     */
    public void stop_timers(){
        for (int j = 0; j < game.gameController.playersNum; j++) {
            int ii = game.gameController.return_player_index(j);
            int place = game.gameController.return_player_place(j);
            if (game.gameController.players[ii].greenTimer != null && game.gameController.players[ii].greenTimer.isInProgress()) {
                game.gameController.players[ii].greenTimer.stop_animation((Image) gameStage.getRoot().findActor("greenTimer" + place));
                gameStage.getRoot().findActor("greenTimer" + place).setVisible(false);
            }
        }
    }

    /**
     * Each of seats 1 to 5 is first reset to the empty look with its player data kept. Then every
     * place that holds a player with a real id gets that player's name and avatar. The avatar
     * comes from the avatars map keyed by player index.
     */
    public void move_players(){
        int index;
        for (int i = 1; i < 6; i++) {
            reset_player(i, -1);
            index = game.gameController.return_index_by_place(i);
            if (index != -1 && game.gameController.players[index].id != -1) {

                gameStage.getRoot().findActor("expectedPlayer" + i).setVisible(false);
                gameStage.getRoot().findActor("waitClock" + i).setVisible(false);
                gameStage.getRoot().findActor("placeForName" + i).setVisible(true);
                ((Label) gameStage.getRoot().findActor("nameLabel" + i)).setText(game.gameController.players[index].name);
                gameStage.getRoot().findActor("nameLabel" + i).setVisible(true);

                gameStage.getRoot().findActor("avaWithShadow" + i).setVisible(true);
                ((Image) gameStage.getRoot().findActor("playerAvatar" + i)).setDrawable(game.gameController.avatars.get(Integer.valueOf(index)));
                gameStage.getRoot().findActor("playerAvatar" + i).setVisible(true);

                // A ready player shows the check mark. Otherwise the green timer frame is shown
                // only when gameState is 2.
                if (game.gameController.players[index].readyOn) {
                    gameStage.getRoot().findActor("readyOn" + i).setVisible(true);
                } else if (game.gameController.gameState == 2) {
                    gameStage.getRoot().findActor("greenTimer" + i).setVisible(true);
                }
            }
        }
    }

    /**
     * Hides the seat numbers that update_labels_positions showed on seats 1 to 5.
     */
    public void hide_labels() {
        for (int i = 1; i < 6; i++) {
            gameStage.getRoot().findActor("numPl" + i).setVisible(false);
        }
    }
}
