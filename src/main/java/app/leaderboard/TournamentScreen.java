/*
 * Shows the tournament tab as a libGDX Screen. show() builds a fresh stage holding the shared top
 * image, game-state bar and bottom bar, a header row and a content group. updateState() then reads
 * the connection's tourInfo "data" object and fills content. The dta, dtf and dts dates, compared
 * against server time when it is known, pick one of three layouts: a no-tournament message; a
 * running view with the info panel, a countdown and a registration, stage-ladder or result block
 * chosen by tourPlayerStatus; or a finished view whose button opens the hall-of-fame screen. Every
 * widget is sized from content's current dimensions, so resize() rebuilds the whole stage, and
 * reload() and updateTimer() rebuild content in place; all three need show() to have run first.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;
import com.pelmelin.utils.InfoPanel;
import com.pelmelin.utils.RSTCompositeButton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.betting.ConfirmCallback;
import app.betting.LoadingRow;
import app.betting.ScaledLabel;
import app.betting.TourStage;
import app.table.TableScreen;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields point at widgets of the most recent build. Each show() replaces game.stage and content,
 * and reload() replaces content's children, so stored references go stale after either call.
 */
public class TournamentScreen implements Screen {
    /**
     * Title row added to the stage above content; its height is subtracted when content's bounds
     * are set in show().
     */
    LoadingRow header;
    /**
     * Parent of every tournament widget; reload() empties it, and all positions below are
     * fractions of its width and height.
     */
    Group content;
    /**
     * Cast from the running application listener when the screen is constructed, so it only works
     * once the app's listener is a CardGameApp.
     */
    CardGameApp game = (CardGameApp) Gdx.app.getApplicationListener();
    /**
     * Time used for the latest build: server time when the connection has one, else the device
     * clock.
     */
    Date currentTime;
    /**
     * Start and finish are kept so updateTimer() can recount without reparsing; both stay null
     * until updateState() has parsed them.
     */
    Date startTime;
    Date finishTime;

    /**
     * Created only on the running-tournament path; updateTimer() uses a null timerValue to detect
     * that no countdown exists.
     */
    ScaledLabel timerTitle;
    ScaledLabel timerValue;
    /**
     * Holds the registration button; shown only for status 1 before the start time.
     */
    Group registrationGroup;
    /**
     * Holds the play button and the stage ladder; shown for status 3, and for status 2 after the
     * start time.
     */
    Group stageGroup;
    /**
     * Text is set only for tourPlayerStatus 5 to 8; for other statuses it stays empty and hidden.
     */
    ScaledLabel resultLabel;
    /**
     * This label and registeredLabel share the same bounds; at most one is made visible by the
     * status switch.
     */
    ScaledLabel notRegisteredLabel;
    ScaledLabel registeredLabel;
    /**
     * Added to content only for statuses 6, 7 and 8, each with its own atlas region.
     */
    Image championIcon;

    /**
     * The label is 0.9 of the width by half the height, placed at 0.4 of the height and aligned to
     * the top, so the wrapped text begins near the top of content.
     */
    private void showNoTournament(){
        Label notFound = new ScaledLabel(game.getTexts().translate("No active tournaments"), game.getAppController().getWhiteStyle(), 0.2f, Touchable.disabled, content.getWidth() * 0.9f, content.getHeight() * 0.5f, Align.top, content.getWidth() * 0.05f, content.getHeight() * 0.4f);
        notFound.setWrap(true);
        content.addActor(notFound);
    }

    /**
     * Decides which layout to build and records the times that updateTimer() reuses. It must run
     * on an empty content group, because the show methods only add actors.
     */
    private void updateState(){
        JSONObject tourData = game.getConnection().tourInfo.optJSONObject("data");
        // An empty data object means no tournament and leads straight to the no-tournament
        // message.
        if (tourData.length() > 0){
            try {
                // parse() reads from the start of the string and may leave trailing text unused,
                // so any suffix after the seconds field is ignored here.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Server time is preferred so the choice of layout does not depend on the device
                // clock.
                if (game.getConnection().serverTime != null) {
                    currentTime = game.getConnection().serverTime;
                } else {
                    currentTime = new Date();
                }
                // The entry date is kept only locally; it is the lower bound for showing the
                // running view.
                String entryDateStr = tourData.optString("dta");
                Date entryDate = df.parse(entryDateStr);
                String startDateStr = tourData.optString("dts");
                startTime = df.parse(startDateStr);
                String finishDateStr = tourData.optString("dtf");
                finishTime = df.parse(finishDateStr);
                // At or after the finish time the finished view wins; this check comes first, so a
                // tournament whose finish is already past never shows as running.
                if (currentTime.compareTo(finishTime) >= 0){
                    showFinishedTournament(entryDateStr, startDateStr, finishDateStr);
                } else {
                    // Strictly after entry and strictly before finish. For example, with entry
                    // 10:00, finish 18:00 and now 10:00, after() is false and the no-tournament
                    // message is shown.
                    if (currentTime.after(entryDate)
                            && (currentTime.before(finishTime))) {
                        showRunningTournament(entryDateStr, startDateStr, finishDateStr);
                    } else {
                        showNoTournament();
                    }
                }
            } catch (Exception e) {

            }
        } else {
            showNoTournament();
        }
    }

    /**
     * Builds the running view. buildInfoPanel fills the upper part, then the countdown,
     * registration block, result block and stage ladder are all added, and the switch at the end
     * makes visible only the parts that match tourPlayerStatus and whether the start time has
     * passed.
     */
    private void showRunningTournament(String entryDate, String startDate, String finishDate) throws JSONException{
        // These stay at the current device time if parsing fails, so the status switch still has a
        // date to compare against.
        Date startDateTime = new Date();
        Date finishDateTime = new Date();

        buildInfoPanel(entryDate, startDate, finishDate);

        // On tablets every font scale below is multiplied by 0.7.
        float compactMod = 1.0f;
        if (game.getMenuHandler().isTablet()){
            compactMod = 0.7f;
        }

        try {
            // Same parse as in updateState; currentTime is read again here, so this view can be
            // built even when called on its own.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            if (game.getConnection().serverTime != null) {
                currentTime = game.getConnection().serverTime;
            } else {
                currentTime = new Date();
            }
            startDateTime = df.parse(startDate);
            finishDateTime = df.parse(finishDate);

            // Title sits at 0.2 and the value at 0.145 of the height, both centered in 0.9 of the
            // width, just below the info panel's reward rows.
            timerTitle = new ScaledLabel("", game.getAppController().getWhiteStyle(), 0.2f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.03f * content.getHeight(), Align.center, content.getWidth() * 0.05f, 0.2f * content.getHeight());
            timerValue = new ScaledLabel("00:00:00", game.getAppController().getWhiteStyle(), 0.2f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.05f * content.getHeight(), Align.top, content.getWidth() * 0.05f, 0.145f * content.getHeight());

            // Before the start the countdown runs to the start time; from the start on it runs to
            // the finish. updateTimer() repeats the same choice.
            if (currentTime.before(startDateTime)){
                timerTitle.setText(game.getTexts().translate("Timer before start"));
                timerValue.setText(formatCountdown(startDateTime.getTime() - currentTime.getTime()));
            } else {
                timerTitle.setText(game.getTexts().translate("Timer before finish"));
                timerValue.setText(formatCountdown(finishDateTime.getTime() - currentTime.getTime()));
            }

            content.addActor(timerTitle);
            content.addActor(timerValue);
        } catch (ParseException pex){
            pex.printStackTrace();
        }

        // Starts hidden; the status switch shows it for statuses 1 and 2 only while the start time
        // is still ahead.
        ScaledLabel registrationLabel = new ScaledLabel(game.getTexts().translate("Registration in progress"), game.getAppController().getWhiteStyle(), 0.2f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.05f * content.getHeight(), Align.center, content.getWidth() * 0.05f, 0.3f * content.getHeight());
        content.addActor(registrationLabel);
        registrationLabel.setVisible(false);

        registrationGroup = new Group();
        registrationGroup.setBounds(content.getWidth() * 0.05f, content.getHeight() * 0.03f, content.getWidth() * 0.9f, content.getHeight() * 0.1f);
        // childrenOnly lets touches reach the button while the group's empty area passes them
        // through.
        registrationGroup.setTouchable(Touchable.childrenOnly);
        content.addActor(registrationGroup);
        RSTCompositeButton btnReg = new RSTCompositeButton(content.getWidth() * 0.8f, content.getHeight() * 0.1f, content.getWidth() * 0.05f, 0f, RSTCompositeButton.BUTTON_TYPE.WITHOUT_OUTLINE, game.getAppController().getUiAtlas());
        registrationGroup.addActor(btnReg);
        // Text is the translated word followed by the tour's price, which optInt reads as 0 when
        // missing.
        final ScaledLabel btnRegLabel = new ScaledLabel(game.getTexts().translate("Registration") + "  " + game.getConnection().tourInfo.optJSONObject("data").optInt("price"), game.getAppController().getWhiteStyle(), 0.35f * compactMod, Touchable.disabled, btnReg.getWidth(), btnReg.getHeight(), Align.center, 0f, 0f);
        float undefWidth = btnRegLabel.getPrefWidth();
        btnRegLabel.setWidth(undefWidth);
        // Shifting the label left by a quarter of the button height centers label plus coin as one
        // unit. For a label of width w on a button of width W and height H, the label starts at
        // (W-w)/2 - H/4 and the coin, H/2 wide, ends at (W+w)/2 + H/4, which is symmetric about
        // W/2.
        btnRegLabel.setX((btnReg.getWidth() - btnRegLabel.getWidth()) * 0.5f - btnReg.getHeight() * 0.25f);
        btnReg.addActor(btnRegLabel);
        Image coinImage = new Image(game.getAppController().getUiAtlas().findRegion("coin"));
        // The coin starts at the label's right edge and is a square half the button height,
        // vertically centered with a quarter-height margin.
        coinImage.setBounds(btnRegLabel.getRight(), btnReg.getHeight() * 0.25f, btnReg.getHeight() * 0.5f, btnReg.getHeight() * 0.5f);
        btnReg.addActor(coinImage);
        registrationGroup.setVisible(false);
        // A click asks for confirmation first; only onConfirm sends the tour_register command, and
        // cancelling does nothing.
        btnReg.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundBank().sfxEnabled) { game.getSoundBank().button.play(); }
                game.getMenuHandler().openDialog(new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        game.getConnection().sendCommand("tour_register");
                    }

                    @Override
                    public void onCancel() {

                    }
                }, game.getTexts().translate("Registration text"), game.getTexts().translate("Yes"), game.getTexts().translate("No"), true);
            }
        });
        // The capture phase handles press feedback. Returning true from touchDown makes the stage
        // deliver the matching touchUp, which restores the button and the white label style.
        btnReg.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                btnReg.press();
                btnRegLabel.setStyle(game.getAppController().getRedStyle());
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                btnReg.release();
                btnRegLabel.setStyle(game.getAppController().getWhiteStyle());
            }
        });
        // Both labels share the same wrapped, centered bounds at 0.05 of the height, below the
        // registration row.
        registeredLabel = new ScaledLabel(game.getTexts().translate("Registered"), game.getAppController().getWhiteStyle(), 0.2f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.1f * content.getHeight(), Align.center, content.getWidth() * 0.05f, 0.05f * content.getHeight());
        registeredLabel.setWrap(true);
        content.addActor(registeredLabel);
        registeredLabel.setVisible(false);

        notRegisteredLabel = new ScaledLabel(game.getTexts().translate("Not registered"), game.getAppController().getWhiteStyle(), 0.2f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.1f * content.getHeight(), Align.center, content.getWidth() * 0.05f, 0.05f * content.getHeight());
        notRegisteredLabel.setWrap(true);
        content.addActor(notRegisteredLabel);
        notRegisteredLabel.setVisible(false);

        // Bottom-aligned at 0.1 of the height so the text sits just above the champion icon.
        resultLabel = new ScaledLabel("", game.getAppController().getWhiteStyle(), 0.2f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.1f * content.getHeight(), Align.bottom, content.getWidth() * 0.05f, 0.1f * content.getHeight());
        resultLabel.setWrap(true);
        content.addActor(resultLabel);

        championIcon = new Image();
        // A square of 0.1 of the height, centered horizontally and placed near the bottom of
        // content.
        championIcon.setBounds((content.getWidth() - content.getHeight() * 0.1f) * 0.5f, content.getHeight() * 0.01f, content.getHeight() * 0.1f,content.getHeight() * 0.1f);
        // Only statuses 5 to 8 produce result text; 6, 7 and 8 also add the bronze, silver or gold
        // icon.
        if (game.getConnection().tourPlayerStatus == 5){
            resultLabel.setText(game.getTexts().translate("Lose"));
        } else if (game.getConnection().tourPlayerStatus == 6){
            resultLabel.setText(game.getTexts().translate("Bronze winner"));
            championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_bronze")));
            content.addActor(championIcon);
        } else if (game.getConnection().tourPlayerStatus == 7){
            resultLabel.setText(game.getTexts().translate("Silver winner"));
            championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_silver")));
            content.addActor(championIcon);
        } else if (game.getConnection().tourPlayerStatus == 8){
            resultLabel.setText(game.getTexts().translate("Gold winner"));
            championIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("champ_gold")));
            content.addActor(championIcon);
        }

        // The result label starts hidden even when filled in; the status switch shows it.
        resultLabel.setVisible(false);

        stageGroup = new Group();
        // The stage group starts at the same origin as the registration group but is 0.37 of the
        // height tall, to fit the play button and the ladder above it.
        stageGroup.setBounds(content.getWidth() * 0.05f, content.getHeight() * 0.03f, content.getWidth() * 0.9f, content.getHeight() * 0.37f);
        stageGroup.setTouchable(Touchable.childrenOnly);
        content.addActor(stageGroup);
        final RSTCompositeButton btnPlay = new RSTCompositeButton(content.getWidth() * 0.8f, content.getHeight() * 0.1f, content.getWidth() * 0.05f, 0f, RSTCompositeButton.BUTTON_TYPE.WITHOUT_OUTLINE, game.getAppController().getUiAtlas());
        stageGroup.addActor(btnPlay);
        // Sized from btnReg, which has the same 0.8 by 0.1 bounds as btnPlay.
        final ScaledLabel btnPlayLabel = new ScaledLabel(game.getTexts().translate("Play"), game.getAppController().getWhiteStyle(), 0.35f * compactMod, Touchable.disabled, btnReg.getWidth(), btnReg.getHeight(), Align.center, 0f, 0f);
        btnPlay.addActor(btnPlayLabel);
        // Play either opens a table on the current server or switches servers. A missing server_id
        // defaults to the current server name, so it counts as a match.
        btnPlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                try {
                    if (game.getSoundBank().sfxEnabled) { game.getSoundBank().button.play(); }
                    game.getServerList().clearServers();
                    if (game.getConnection().serverName.equals(game.getConnection().tourInfo.getJSONObject("data").optString("server_id", game.getConnection().serverName))) {
                        // A new TableScreen is created for each tournament game, with bonus
                        // display turned off, before the tour_create command is sent.
                        game.tableScreen = null;
                        game.tableScreen = new TableScreen();
                        game.tableScreen.hideBonus = true;
                        game.setScreen(game.tableScreen);
                        game.getConnection().sendCommand("tour_create");
                    } else {
                        // Different server: pendingAction and startupParams are set, the tour's
                        // server is selected (or a random one if selection fails), and the
                        // connection is then closed.
                        game.pendingAction = 5;
                        game.startupParams = new JSONObject();
                        if (game.getConnection() != null) {
                            game.getConnection().closeSelector();
                        }
                        game.serverName = game.getConnection().tourInfo.getJSONObject("data").optString("server_id");
                        if (!game.getServerList().selectServer(game.serverName)) {
                            game.log.info("Tour data failed. SetRandomServer");
                            game.getServerList().chooseRandomServer();
                        }
                        game.getConnection().disconnect();
                    }
                } catch (JSONException e) {
                    // getJSONObject throws a checked JSONException when "data" is missing; it is
                    // passed on unchanged through the helper below.
                    throw rethrow(e);
                }
            }

            // Rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // The cast to T is unchecked, so the original exception object is thrown as it is;
                // at the call site T is inferred as an unchecked type, so clicked() needs no
                // throws clause.
                throw (T) thrown;
            }
        });
        // Same press and release feedback as the registration button.
        btnPlay.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                btnPlay.press();
                btnPlayLabel.setStyle(game.getAppController().getRedStyle());
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                btnPlay.release();
                btnPlayLabel.setStyle(game.getAppController().getWhiteStyle());
            }
        });

        Image stagePath = new Image(game.getAppController().getUiAtlas().findRegion("icon_tour_stage_path"));
        // The horizontal path starts half a stage height from the group's left edge and spans the
        // group width minus one stage height, at 0.28 of content's height.
        stagePath.setBounds(content.getHeight() * 0.05f, content.getHeight() * 0.28f, stageGroup.getWidth() - content.getHeight() * 0.1f, content.getHeight() * 0.05f);
        stageGroup.addActor(stagePath);
        // The ladder has start_stage + 1 nodes, with a default of 2. For example, start_stage 3
        // gives 4 nodes, whose names the loop below sets to 1/8, 1/4, 1/2 and Final.
        int stagesCount = game.getConnection().tourInfo.getJSONObject("data").optInt("start_stage", 1) + 1;
        TourStage[] stages = new TourStage[stagesCount];
        for (int i = 0; i < stagesCount; ++i){
            String stageName;
            if (i == stagesCount - 1){
                stageName = game.getTexts().translate("Final");
            } else {
                // The exponent counts down from the left. With 4 nodes, i = 0 gives 2^3 = 8, so
                // "1/8".
                stageName = "1/" + (int)Math.pow(2, (stagesCount - i - 1));
            }

            // Each node's distance from the final, stagesCount - i - 1, is compared with
            // tourStage: equal gives state 0, larger gives 1 and smaller gives 2. With 4 nodes and
            // tourStage 1, the states from left to right are 1, 1, 0 and 2.
            int stageState = 2;
            if (stagesCount - i - 1 == game.getConnection().tourStage) {
                stageState = 0;
            }
            if (stagesCount - i - 1 > game.getConnection().tourStage){
                stageState = 1;
            }
            stages[i] = new TourStage(content.getHeight() * 0.05f, stageName, stageState, 4, false);
            // Nodes are spaced evenly so the first is centered on the path's start and the last on
            // its end; this divides by stagesCount - 1, so the layout needs at least two nodes.
            stages[i].setPosition(stagePath.getX() - stages[i].getWidth() * 0.5f + i * (stagePath.getWidth() / (stagesCount - 1)), stagePath.getY());
            stageGroup.addActor(stages[i]);
        }

        // A vertical segment drops from the second-to-last node to a corner and a second
        // horizontal path; this reads stages[stagesCount - 2], which again needs at least two
        // nodes.
        Image stagePathV = new Image(game.getAppController().getUiAtlas().findRegion("icon_tour_stage_path_v"));
        stagePathV.setBounds(stages[stagesCount - 2].getX(), stagePath.getY() - content.getHeight() * 0.04f, stages[stagesCount - 2].getWidth(), content.getHeight() * 0.05f);
        stageGroup.addActor(stagePathV);
        // Placed one z-step below the main path so the horizontal line is drawn over the joint.
        stagePathV.setZIndex(stagePath.getZIndex() - 1);
        Image stagePathCorner = new Image(game.getAppController().getUiAtlas().findRegion("icon_tour_stage_path_corner"));
        stagePathCorner.setBounds(stagePathV.getX(), stagePathV.getY() - stagePathV.getWidth(), stagePathV.getWidth(), stagePathV.getWidth());
        stageGroup.addActor(stagePathCorner);
        Image stagePath2 = new Image(game.getAppController().getUiAtlas().findRegion("icon_tour_stage_path"));
        // The lower path runs from the corner's right edge to the same right end as the main path.
        stagePath2.setBounds(stagePathCorner.getRight(), stagePathCorner.getY(), stagePath.getRight() - stagePathV.getRight(), stagePathCorner.getHeight());
        stageGroup.addActor(stagePath2);
        // The third-place node sits under the final, on the lower path; its last two arguments
        // differ between tablet and phone layouts.
        TourStage rateStage = new TourStage( content.getHeight() * 0.05f, game.getTexts().translate("3d place game"), 2, game.getMenuHandler().isTablet() ? 20 : 4, !game.getMenuHandler().isTablet());
        rateStage.setPosition(stages[stagesCount - 1].getX(), stagePath2.getY());
        stageGroup.addActor(rateStage);

        // For tourStage -2 the final is shown in state 2 and the third-place node in state 0.
        if (game.getConnection().tourStage == -2){
            stages[stagesCount - 1].setStageState(2);
            rateStage.setStageState(0);
        }
        stageGroup.setVisible(false);

        // Only this switch decides what is visible. Status 1 shows registration before the start
        // and the not-registered text after it. Status 2 shows the registered text before the
        // start and the ladder, with only the first node active, after it. Status 3 shows the
        // ladder as computed, 4 shows the not-registered text, and 5 to 8 show the result.
        switch (game.getConnection().tourPlayerStatus){
            case 1: {
                if (currentTime.after(startDateTime)) {
                    notRegisteredLabel.setVisible(true);
                } else {
                    registrationLabel.setVisible(true);
                    registrationGroup.setVisible(true);
                }
                break;
            }
            case 2: {
                if (currentTime.after(startDateTime)) {
                    // This overrides the tourStage-based states so that only the leftmost node is
                    // in state 0.
                    for (int i = 0; i < stagesCount; ++i){
                        stages[i].setStageState(2);
                    }
                    stages[0].setStageState(0);
                    stageGroup.setVisible(true);
                } else {
                    registrationLabel.setVisible(true);
                    registeredLabel.setVisible(true);
                }
                break;
            }
            case 3: stageGroup.setVisible(true); break;
            case 4: notRegisteredLabel.setVisible(true); break;
            case 5: {
                resultLabel.setVisible(true);
                break;
            }
            case 6: {
                resultLabel.setVisible(true);
                break;
            }
            case 7: {
                resultLabel.setVisible(true);
                break;
            }
            case 8: {
                resultLabel.setVisible(true);
                break;
            }
        }
    }

    /**
     * Builds the finished view: the info panel, a large Finished caption, and a results button.
     */
    void showFinishedTournament(String entryDate, String startDate, String finishDate) throws JSONException{

        buildInfoPanel(entryDate, startDate, finishDate);

        // The caption fills the band between 0.13 and 0.4 of the height, above the results button.
        Label finishLabel = new ScaledLabel(game.getTexts().translate("Finished"), game.getAppController().getWhiteStyle(), 0.3f, Touchable.disabled, content.getWidth() * 0.9f, 0.27f * content.getHeight(), Align.center, content.getWidth() * 0.05f, 0.13f * content.getHeight());
        content.addActor(finishLabel);

        final Label titleLabel = new Label(game.getTexts().translate("Results"), game.getAppController().getWhiteStyle());
        // The scale comes from the shared text styles rather than a ScaledLabel, because InfoPanel
        // takes a plain Label as its title.
        titleLabel.setFontScale(game.getTextStyles().fontScale * 0.3f);
        titleLabel.setTouchable(Touchable.disabled);

        // The results button is 0.8 of the width, at 0.1 of the width from the left and 0.03 of
        // the height from the bottom.
        final InfoPanel infoPanel = new InfoPanel(content.getWidth() * 0.8f, content.getHeight() * 0.1f, content.getWidth() * 0.1f, content.getHeight() * 0.03f, RSTCompositeButton.BUTTON_TYPE.WITHOUT_OUTLINE, game.getAppController().getUiAtlas(), titleLabel);
        content.addActor(infoPanel);

        infoPanel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundBank().sfxEnabled) { game.getSoundBank().button.play(); }
                // The results are the tournament's hall of fame.
                game.setScreen(game.tourHallScreen);
            }
        });
        // Colours the title red while pressed and restores white on release, as with the other
        // buttons.
        infoPanel.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                infoPanel.press();
                titleLabel.setStyle(game.getAppController().getRedStyle());
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                infoPanel.release();
                titleLabel.setStyle(game.getAppController().getWhiteStyle());
            }
        });
    }

    /**
     * Fills the upper part of content for both the running and finished views. From the top down
     * it adds the localized name and description, four columns of mode icons, a stage and wins
     * summary, a Rules link, start and finish dates, and three reward rows. Each row's position is
     * taken from the widget above it, so moving one row shifts the rows that depend on it.
     */
    void buildInfoPanel(String entryDate, String startDate, String finishDate) throws JSONException {
        // Same tablet font reduction as in showRunningTournament.
        float compactMod = 1.0f;
        if (game.getMenuHandler().isTablet()){
            compactMod = 0.7f;
        }

        String tourLabel;
        // The name is looked up by the current language code and falls back to the "en" entry when
        // that code is absent.
        if (game.getConnection().tourInfo.optJSONObject("data").optJSONObject("name").has(game.getTexts().getLanguageCode())){
            tourLabel = game.getConnection().tourInfo.optJSONObject("data").optJSONObject("name").optString(game.getTexts().getLanguageCode());
        } else {
            tourLabel = game.getConnection().tourInfo.optJSONObject("data").optJSONObject("name").optString("en");
        }

        // The header occupies the top 7% of content, aligned to the bottom of that band.
        ScaledLabel headerLabel = new ScaledLabel(tourLabel, game.getAppController().getWhiteStyle(), 0.3f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.07f * content.getHeight(), Align.bottom, content.getWidth() * 0.05f, 0.93f * content.getHeight());
        content.addActor(headerLabel);

        String tourDescription;
        if (game.getConnection().tourInfo.optJSONObject("data").optJSONObject("description").has(game.getTexts().getLanguageCode())){
            tourDescription = game.getConnection().tourInfo.optJSONObject("data").optJSONObject("description").optString(game.getTexts().getLanguageCode());
        } else {
            tourDescription = game.getConnection().tourInfo.optJSONObject("data").optJSONObject("description").optString("en");
        }
        ScaledLabel descriptionLabel = new ScaledLabel(tourDescription, game.getAppController().getWhiteStyle(), 0.3f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.07f * content.getHeight(), Align.bottom, content.getWidth() * 0.05f, 0.86f * content.getHeight());
        descriptionLabel.setWrap(true);
        // If the wrapped text needs more height than its band, the font scale is set to band
        // height over preferred height; for example, text needing twice the room gets scale 0.5.
        if (descriptionLabel.getPrefHeight() > descriptionLabel.getHeight()){
            descriptionLabel.setFontScale(descriptionLabel.getHeight() / descriptionLabel.getPrefHeight());
        }
        content.addActor(descriptionLabel);

        // Four equal columns spread across 0.8 of the width, starting at 0.1 of the width; each
        // icon and its caption are centered in one column.
        float colWidth = (content.getWidth() * 0.8f / 4f);
        float startX = content.getWidth() * 0.1f;

        // The sw flag picks both the icon and the caption of the first column.
        String iconSuffix = game.getConnection().tourInfo.optJSONObject("data").optJSONObject("params").optBoolean("sw") ? "game_icon_perevodnoi_durak" : "game_icon_podkidnoi_durak";
        TextureAtlas.AtlasRegion region = game.getAppController().getUiAtlas().findRegion(iconSuffix);
        Image modeIcon = new Image(region);
        // The height is fixed at 6% of content and the width keeps the region's aspect ratio; the
        // other icons copy this height.
        modeIcon.setSize(content.getHeight() * 0.06f * modeIcon.getWidth() / modeIcon.getHeight(), content.getHeight() * 0.06f);
        modeIcon.setPosition((colWidth - modeIcon.getWidth()) * 0.5f + startX, content.getHeight() * 0.78f);
        content.addActor(modeIcon);

        String modeLabelText = game.getTexts().translate(game.getConnection().tourInfo.optJSONObject("data").optJSONObject("params").optBoolean("sw") ? "Transfer" : "Passing");
        // The caption is half an icon tall and sits directly under the icon; the later captions
        // reuse its height and y.
        Label modeLabel = new ScaledLabel(modeLabelText, game.getAppController().getWhiteStyle(), compactMod * 0.12f, Touchable.disabled, colWidth, modeIcon.getHeight() * 0.5f, Align.center, startX, modeIcon.getY() - modeIcon.getHeight() * 0.5f);
        content.addActor(modeLabel);

        // The ch flag picks the second column's icon and caption.
        iconSuffix = game.getConnection().tourInfo.optJSONObject("data").optJSONObject("params").optBoolean("ch") ? "game_icon_bandit" : "game_icon_chestnaia_igra";
        region = game.getAppController().getUiAtlas().findRegion(iconSuffix);
        Image honestIcon = new Image(region);
        honestIcon.setSize(modeIcon.getHeight() * honestIcon.getWidth() / honestIcon.getHeight(), modeIcon.getHeight());
        honestIcon.setPosition(startX + colWidth + (colWidth - honestIcon.getWidth()) * 0.5f, modeIcon.getY());
        content.addActor(honestIcon);

        String honestLabelText = game.getTexts().translate(game.getConnection().tourInfo.optJSONObject("data").optJSONObject("params").optBoolean("ch") ? "WithSharpers" : "Honest");
        Label honestLabel = new ScaledLabel(honestLabelText, game.getAppController().getWhiteStyle(), compactMod * 0.12f, Touchable.disabled, colWidth, modeLabel.getHeight(), Align.center, startX + colWidth, modeLabel.getY());
        content.addActor(honestLabel);

        // The region name carries the deck size from params, defaulting to 36, so it becomes
        // "game_icon_36_".
        iconSuffix = "game_icon_" + game.getConnection().tourInfo.optJSONObject("data").optJSONObject("params").optInt("deck", 36) + "_";
        region = game.getAppController().getUiAtlas().findRegion(iconSuffix);
        Image deckIcon = new Image(region);
        deckIcon.setSize(modeIcon.getHeight() * deckIcon.getWidth() / deckIcon.getHeight(), modeIcon.getHeight());
        deckIcon.setPosition(startX + 2.0f * colWidth + (colWidth - deckIcon.getWidth()) * 0.5f, modeIcon.getY());
        content.addActor(deckIcon);

        String deckLabelText = game.getTexts().translate("t_deck");
        Label deckLabel = new ScaledLabel(deckLabelText, game.getAppController().getWhiteStyle(), compactMod * 0.12f, Touchable.disabled, colWidth, modeLabel.getHeight(), Align.center, startX + 2.0f * colWidth, modeLabel.getY());
        content.addActor(deckLabel);

        // The fast flag picks the speed icon; the caption is the same in both cases.
        iconSuffix = game.getConnection().tourInfo.optJSONObject("data").optJSONObject("params").optBoolean("fast") ? "game_icon_speed_fast" : "game_icon_speed_normal";
        region = game.getAppController().getUiAtlas().findRegion(iconSuffix);
        Image speedIcon = new Image(region);
        speedIcon.setSize(modeIcon.getHeight() * speedIcon.getWidth() / speedIcon.getHeight(), modeIcon.getHeight());
        speedIcon.setPosition(startX + colWidth * 3.0f + (colWidth - speedIcon.getWidth()) * 0.5f, modeIcon.getY());
        content.addActor(speedIcon);

        String speedLabelText = game.getTexts().translate("t_speed");
        Label speedLabel = new ScaledLabel(speedLabelText, game.getAppController().getWhiteStyle(), compactMod * 0.12f, Touchable.disabled, colWidth, modeLabel.getHeight(), Align.center, startX + colWidth * 3.0f, modeLabel.getY());
        content.addActor(speedLabel);

        // 2^start_stage matches the name of the first ladder node: start_stage 3 gives "1/8". The
        // wins count defaults to 1.
        String description = game.getTexts().translate("Starting with") + " 1/" + (int)Math.pow(2, game.getConnection().tourInfo.getJSONObject("data").optInt("start_stage", 1)) + ", " +
                game.getTexts().translate("Wins count text") + " " + game.getConnection().tourInfo.getJSONObject("data").optInt("wins_count", 1) + " ";
        // Exactly one win takes the singular key; any other count, including 0, takes the plural.
        if (game.getConnection().tourInfo.getJSONObject("data").optInt("wins_count", 1) == 1){
            description += game.getTexts().translate("t_win");
        } else {
            description += game.getTexts().translate("t_wins");
        }
        Label bodyText = new ScaledLabel(description, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.035f * content.getHeight(), Align.left, content.getWidth() * 0.1f, speedLabel.getY() - content.getHeight() * 0.05f);
        content.addActor(bodyText);

        // This label alone is touchable, so that the listener below receives touches.
        ScaledLabel rulesLabel = new ScaledLabel(game.getTexts().translate("Rules"), game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.enabled, content.getWidth() * 0.9f, 0.035f * content.getHeight(), Align.left, content.getWidth() * 0.1f, bodyText.getY() - content.getHeight() * 0.04f);
        content.addActor(rulesLabel);

        // Opens the rules text in the current language, falling back to "en", only when data has a
        // rules object; the touch is consumed either way.
        rulesLabel.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.getConnection().tourInfo.optJSONObject("data").has("rules")) {
                    String message;
                    if (game.getConnection().tourInfo.optJSONObject("data").optJSONObject("rules").has(game.getTexts().getLanguageCode())) {
                        message = game.getConnection().tourInfo.optJSONObject("data").optJSONObject("rules").optString(game.getTexts().getLanguageCode());
                    } else {
                        message = game.getConnection().tourInfo.optJSONObject("data").optJSONObject("rules").optString("en");
                    }
                    game.getMenuHandler().changeScreen(message, null, false, false, "");
                }
                return true;
            }
        });

        // The underline is 3 units high and as wide as the text. Its y is the label's y plus half
        // the gap between label height and text height, which is the bottom of the vertically
        // centered text.
        region = game.getAppController().getUiAtlas().findRegion("white");
        Image line = new Image(region);
        line.setBounds(rulesLabel.getX(), rulesLabel.getY() + (rulesLabel.getHeight() - rulesLabel.getPrefHeight()) * 0.5f, rulesLabel.getPrefWidth(), 3.0f);
        content.addActor(line);

        try{
            // These dates are read as GMT with milliseconds and a literal Z, then printed by df2
            // in the device's default time zone.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            DateFormat df2 = new SimpleDateFormat("dd.MM.yyyy' 'HH:mm");
            df2.format(df.parse(entryDate));
            // Any parse failure jumps to the catch, so neither date row is added, while the awards
            // rows below are still built.
            String startDateText = df2.format(df.parse(startDate));
            String finishDateText = df2.format(df.parse(finishDate));

            String startTourStr = startDateText + " " + game.getTexts().translate("Start tour");
            // The date rows are stacked below the Rules underline at steps of 4.5% and then 3.5%
            // of the height.
            Label startTourLabel = new ScaledLabel(startTourStr, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.035f * content.getHeight(), Align.left, content.getWidth() * 0.1f, line.getY() - content.getHeight() * 0.045f);
            content.addActor(startTourLabel);

            String finishTourStr = finishDateText + " " + game.getTexts().translate("Finish tour");
            Label finishTourLabel = new ScaledLabel(finishTourStr, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.035f * content.getHeight(), Align.left, content.getWidth() * 0.1f, startTourLabel.getY() - content.getHeight() * 0.035f);
            content.addActor(finishTourLabel);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        String awardsText = game.getTexts().translate("Awards") + ":";
        // The awards block has a fixed position at 0.52 of the height and does not depend on the
        // rows above it.
        ScaledLabel awardsLabel = new ScaledLabel(awardsText, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, 0.04f * content.getHeight(), Align.left, content.getWidth() * 0.1f, content.getHeight() * 0.52f);
        content.addActor(awardsLabel);

        region = game.getAppController().getUiAtlas().findRegion("champ_gold");
        Image championGoldIcon = new Image(region);
        // Each trophy is 4% of the height tall with its width set by aspect ratio; later rows step
        // down by the same height.
        championGoldIcon.setBounds(content.getWidth() * 0.1f, content.getHeight() * 0.48f,content.getHeight() * 0.04f * championGoldIcon.getWidth() / championGoldIcon.getHeight(), content.getHeight() * 0.04f);
        content.addActor(championGoldIcon);

        String firstText = game.getTexts().translate("First place");
        Label championFirstText = new ScaledLabel(firstText, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, championGoldIcon.getHeight(), Align.left, championGoldIcon.getRight(), championGoldIcon.getY());
        // The first-place text is widened by 30%, which places the coin column after it; the
        // silver and bronze coins reuse this coin's x.
        championFirstText.setWidth(championFirstText.getPrefWidth() * 1.3f);
        content.addActor(championFirstText);
        region = game.getAppController().getUiAtlas().findRegion("coin");
        Image gCoinIcon = new Image(region);
        gCoinIcon.setBounds(championFirstText.getRight(), championGoldIcon.getY(), championGoldIcon.getHeight(), championGoldIcon.getHeight());
        content.addActor(gCoinIcon);
        // optLong gives 0 when reward has no gold entry, and the string concatenation turns the
        // number into text.
        String goldCoinsRewardText = "" + game.getConnection().tourInfo.optJSONObject("data").optJSONObject("reward").optLong("gold");
        Label goldCoinsReward = new ScaledLabel(goldCoinsRewardText, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, championGoldIcon.getHeight(), Align.left, gCoinIcon.getRight(), championGoldIcon.getY());
        content.addActor(goldCoinsReward);

        region = game.getAppController().getUiAtlas().findRegion("champ_silver");
        Image championSilverIcon = new Image(region);
        // The silver row sits exactly one trophy height below gold and uses the gold icon's height
        // for its size.
        championSilverIcon.setBounds(championGoldIcon.getX(), championGoldIcon.getY() - championGoldIcon.getHeight() ,championGoldIcon.getHeight() * championSilverIcon.getWidth() / championSilverIcon.getHeight(), championGoldIcon.getHeight());
        content.addActor(championSilverIcon);

        String secondText = game.getTexts().translate("Second place");
        Label championSecondText = new ScaledLabel(secondText, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, championSilverIcon.getHeight(), Align.left, championSilverIcon.getRight(), championSilverIcon.getY());
        championSecondText.setWidth(championSecondText.getPrefWidth());
        content.addActor(championSecondText);
        region = game.getAppController().getUiAtlas().findRegion("coin");
        Image sCoinIcon = new Image(region);
        // The x is aligned to the gold coin rather than to this row's text, so all three amounts
        // line up in one column.
        sCoinIcon.setBounds(gCoinIcon.getX(), championSilverIcon.getY(), championSilverIcon.getHeight(), championSilverIcon.getHeight());
        content.addActor(sCoinIcon);
        String silverCoinsRewardText = "" + game.getConnection().tourInfo.optJSONObject("data").optJSONObject("reward").optLong("silver");
        Label silverCoinsReward = new ScaledLabel(silverCoinsRewardText, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, championSilverIcon.getHeight(), Align.left, sCoinIcon.getRight(), championSilverIcon.getY());
        content.addActor(silverCoinsReward);

        region = game.getAppController().getUiAtlas().findRegion("champ_bronze");
        Image championBronzeIcon = new Image(region);
        // The bronze row steps down one more gold-icon height from silver.
        championBronzeIcon.setBounds(championGoldIcon.getX(), championSilverIcon.getY() - championGoldIcon.getHeight(), championGoldIcon.getHeight() * championBronzeIcon.getWidth() / championBronzeIcon.getHeight(), championGoldIcon.getHeight());
        content.addActor(championBronzeIcon);

        String thirdText = game.getTexts().translate("Third place");
        Label championThirdText = new ScaledLabel(thirdText, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, championBronzeIcon.getHeight(), Align.left, championBronzeIcon.getRight(), championBronzeIcon.getY());
        championThirdText.setWidth(championThirdText.getPrefWidth());
        content.addActor(championThirdText);
        region = game.getAppController().getUiAtlas().findRegion("coin");
        Image bCoinIcon = new Image(region);
        bCoinIcon.setBounds(gCoinIcon.getX(), championBronzeIcon.getY(), championBronzeIcon.getHeight(), championBronzeIcon.getHeight());
        content.addActor(bCoinIcon);
        String bronzeCoinsRewardText = "" + game.getConnection().tourInfo.optJSONObject("data").optJSONObject("reward").optLong("bronze");
        Label bronzeCoinsReward = new ScaledLabel(bronzeCoinsRewardText, game.getAppController().getWhiteStyle(), 0.15f * compactMod, Touchable.disabled, content.getWidth() * 0.9f, championBronzeIcon.getHeight(), Align.left, bCoinIcon.getRight(), championBronzeIcon.getY());
        content.addActor(bronzeCoinsReward);
    }

    /**
     * Turns a millisecond difference into a readable countdown; zero or negative input gives an
     * empty string. Days are written unpadded, and each smaller unit is padded to two digits once
     * a larger unit is present. Once any unit appears, all smaller units appear too, even when
     * zero. Milliseconds below one second are dropped.
     */
    String formatCountdown(long diff){
        String result = "";
        if (diff > 0){
            // Whole seconds are split into days, hours, minutes and seconds by repeated division
            // and subtraction. For example, 90061000 ms gives 90061 s, which is 1 day, 3661 s,
            // then 1 hour, 61 s, then 1 minute and 1 second.
            long secondsDiff = diff / 1000;
            long days = secondsDiff / (60 * 60 * 24);
            secondsDiff -= days * 60 * 60 * 24;
            long hours = secondsDiff / (60 * 60);
            secondsDiff -= hours * 60 * 60;
            long minutes = secondsDiff / 60;
            secondsDiff -= minutes * 60;
            long seconds = secondsDiff;
            result += days > 0 ? days + " " + game.getTexts().translate("d.") + " " : "";
            // For 90061000 ms the output is "1 d. 01 h. 01 m. 01 s. ". For 65000 ms the hour part
            // is empty, minutes print unpadded as "1 m. " and seconds as "05 s. ". For 3600000 ms
            // the output is "1 h. 00 m. 00 s. ".
            result += (hours > 0 ? (hours > 9 || days <= 0 ? hours : "0" + hours) : (days > 0 ? "00" : "")) + (hours > 0 || days > 0 ? " " + game.getTexts().translate("h.") + " " : "");
            result += (minutes > 0 ? (minutes > 9 || hours <= 0 && days <= 0 ? minutes : "0" + minutes) : (hours > 0 || days > 0 ? "00" : "")) + (minutes > 0 || hours > 0 || days > 0 ? " " + game.getTexts().translate("m.") + " " : "");
            result += (seconds > 0 ? (seconds > 9 || minutes <= 0 && hours <= 0 && days <= 0 ?  seconds : "0" + seconds) : (minutes > 0 || hours > 0 || days > 0  ? "00" : "")) + (seconds > 0 || minutes > 0 || hours > 0 || days > 0 ? " " + game.getTexts().translate("s.") + " " : "");
        }

        return result;
    }

    /**
     * Clearing first is required because the show methods only add actors; without it each reload
     * would stack a new layout on top of the old one.
     */
    public void reload(){
        content.clear();
        updateState();
    }

    /**
     * Recomputes the countdown from server time using the stored start and finish, hides the timer
     * once the finish time is reached, then rebuilds content through reload().
     */
    public void updateTimer() {
        if ((timerValue != null) && (finishTime != null) && (startTime != null)) {
            if (game.getConnection().serverTime.compareTo(finishTime) >= 0){
                timerTitle.setVisible(false);
                timerValue.setVisible(false);
            } else {
                if (game.getConnection().serverTime.before(startTime)) {
                    timerTitle.setText(game.getTexts().translate("Timer before start"));
                    timerValue.setText(formatCountdown(startTime.getTime() - game.getConnection().serverTime.getTime()));
                } else {
                    timerTitle.setText(game.getTexts().translate("Timer before finish"));
                    timerValue.setText(formatCountdown(finishTime.getTime() - game.getConnection().serverTime.getTime()));
                }
                timerTitle.setVisible(true);
                timerValue.setVisible(true);
            }
            // updateState() runs again here, so crossing the finish time switches the screen to
            // the finished view on this call.
            reload();
            // Continuous rendering is off while this screen is shown, so without this request the
            // change would not be drawn.
            Gdx.graphics.requestRendering();
        }
    }

    /**
     * Draws only the shared stage; because show() turned off continuous rendering, this runs only
     * when a frame has been requested.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        game.stage.act(Gdx.graphics.getDeltaTime());
        game.stage.draw();
    }

    /**
     * The viewport is updated with the camera centered, then the whole stage is rebuilt, because
     * widget sizes are computed from screen and content size only at build time.
     */
    @Override
    public void resize(int width, int height) {
        game.stage.getViewport().update(width, height, true);
        // hide() disposes the current stage and show() creates a new one sized for the new
        // dimensions.
        this.hide();
        this.show();
        // The bottom bar takes the new width and keeps its own height.
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
    }

    /**
     * Builds the stage from scratch on every call. Actors are added in drawing order: top image,
     * game-state bar, bottom bar, header, content, and the shared overlay last so it is drawn
     * above everything else.
     */
    @Override
    public void show() {
        // Registers this instance on the app so other code can reach the active tournament screen.
        game.tournamentScreen = this;
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        // The anonymous stage returns to the open-games screen on Back or Escape after saving
        // state, and still passes the key on to the normal stage handling.
        game.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.persistState();
                    game.setScreen(game.openGamesScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.stage);
        // Catching Back keeps Android's Back key from leaving the app, so the keyDown handler
        // above can handle it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        game.stage.addActor(game.getAppController().getTopImage());
        // Shown whole also when a tournament game's table (which fades it out) returns here.
        game.getAppController().getGameState().refresh();
        game.stage.addActor(game.getAppController().getGameState());
        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        game.stage.addActor(game.getAppController().getBottomBar());
        header = new LoadingRow(game.getTexts().translate("Tour"), 1);
        game.stage.addActor(header);
        content = new Group();
        // content starts above the bottom panel and ends below the header. Its height is the
        // screen height minus the header height and the bottom offset.
        content.setBounds(0, game.getAppController().getBottomPanelOffset(), game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() - header.getHeight() - game.getAppController().getBottomPanelOffset());
        game.stage.addActor(content);
        // Without tour data content stays empty until reload() is called.
        if (game.getConnection().tourInfo != null) {
            updateState();
        }
        game.stage.addActor(game.overlay);
    }

    @Override
    public void hide() {
        // show() builds a new stage each time, so the one built last is released here.
        game.stage.dispose();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    /**
     * Nothing is freed here; the stage built by show() is released in hide().
     */
    @Override
    public void dispose() {

    }
}
