package app.table;

import app.betting.ScaledLabel;
import app.settings.CardHand;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;
import java.util.HashMap;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lays out the player's hand and table cards; all position math reads card size and scale from
 * controller and returns 0 rather than NaN.
 */
public class TableScreen implements Screen {

    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    public Group overlayGroup2;
    public Random random;
    public GameController controller;
    Group overlay;
    ScaledLabel[] players;
    RSTGamePlace[] places;
    public Card[] cards;
    Group discardGroup;
    Image deckImage;
    InfoPanel atlasCache;
    boolean busy;
    Group handGroup2;
    Image avatarImage;
    InfoPanel chatBox;
    Timer pauseTimer;

    CardHand gameState;


    /**
     * Fraction of the absolute screen width; getCardY scales it by a negative factor, which pulls
     * the hand down toward the bottom edge.
     */
    float bottomMargin = 0.14f;


    /**
     * Returns the x of card pos out of currentCardNum. When 90% of width gives each card more than
     * 0.8 card widths, or there is only one card, cards are spaced 0.8 card widths apart and
     * centred. Otherwise they are squeezed to fit the width.
     */
    float getCardX(int pos, int currentCardNum, float width) {

        if (((0.9f * width / currentCardNum) > 0.8 * controller.cardWidth) || (currentCardNum == 1)) {
            // Example: width 1000, cardWidth 100, 5 cards gives 180 > 80, so spread: pos 0 -> 500
            // - 2.5*80 = 300, pos 4 -> 620.
            float xpos = 0.5f * width - (0.5f * currentCardNum - pos) * (controller.cardWidth * 0.8f);
            // A NaN reading is logged with every intermediate term and replaced by 0. Logging
            // failures are swallowed so layout never throws from here.
            if (Float.isNaN(xpos)) {
                try {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("type", "getCardx if = true");
                    data.put("width", "" + width);
                    data.put("gameController.cardWidth", "" + controller.cardWidth);
                    data.put("currentCardNum", "" + currentCardNum);
                    data.put("position", "" + pos);
                    data.put("(0.5f * width)", "" + (0.5f * width));
                    data.put("(0.5f * currentCardNum)", "" + (0.5f * currentCardNum));
                    data.put("(0.5f * currentCardNum - position)", "" + (0.5f * currentCardNum - pos));
                    data.put("(gameController.cardWidth * 0.8f)", "" + (controller.cardWidth * 0.8f));
                    data.put("((0.5f * currentCardNum - position) * (gameController.cardWidth * 0.8f))", "" + ((0.5f * currentCardNum - pos) * (controller.cardWidth * 0.8f)));
                    data.put("res", "" + xpos);
                    app.getMenuHandler().logEvent("NAN", data);
                } catch (Exception e) {
                }
                return 0;
            }
            return xpos;
        } else {
            // The squeezed step is (width - 10% of screen width - 0.3 scaled card widths) /
            // currentCardNum, and the last card ends 0.4 scaled card widths from the right edge.
            float xpos = width - (controller.cardWidth * 0.4f) * controller.cardHandScale - (currentCardNum - pos) * ((width - app.getAppController().getAbsoluteWidth() * 0.1f - (controller.cardWidth * 0.3f) * controller.cardHandScale) / currentCardNum);
            if (Float.isNaN(xpos)) {
                try {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("type", "getCardX if = false");
                    data.put("width", "" + width);
                    data.put("gameController.cardWidth", "" + controller.cardWidth);
                    data.put("gameController.cardHandScale", "" + controller.cardHandScale);
                    data.put("currentCardNum", "" + currentCardNum);
                    data.put("position", "" + pos);
                    data.put("(0.1f * game.getAppController().getAbsoluteWidth())", "" + (0.1f * app.getAppController().getAbsoluteWidth()));
                    data.put("0.3f* gameController.cardWidth* gameController.cardHandScale", "" + (0.3f * controller.cardWidth * controller.cardHandScale));
                    data.put("(width- 0.1f* game.getAppController().getAbsoluteWidth() - 0.3f* gameController.cardWidth* gameController.cardHandScale)", "" + (width - (0.1f * app.getAppController().getAbsoluteWidth()) - (0.3f * controller.cardWidth * controller.cardHandScale)));
                    data.put("((width- 0.1f* game.getAppController().getAbsoluteWidth() - 0.3f* gameController.cardWidth* gameController.cardHandScale)/currentCardNum)", "" + ((width - (0.1f * app.getAppController().getAbsoluteWidth()) - (0.3f * controller.cardWidth * controller.cardHandScale)) / currentCardNum));
                    data.put("((currentCardNum - position) * ((width- 0.1f* game.getAppController().getAbsoluteWidth() - 0.3f* gameController.cardWidth* gameController.cardHandScale)/currentCardNum))", "" + ((currentCardNum - pos) * ((width - (0.1f * app.getAppController().getAbsoluteWidth()) - (0.3f * controller.cardWidth * controller.cardHandScale)) / currentCardNum)));
                    data.put("res", "" + xpos);
                    app.getMenuHandler().logEvent("NAN", data);
                } catch (Exception e) {
                }
                return 0;

            }
            return xpos;
        }
    }

    /**
     * Unlike getCardX, the spread centring uses currentCardNum - 1, so the middle index sits at
     * 0.5 * width. That value only drives the height curve below.
     */
    float getCardY(int pos, int currentCardNum, float width, float height) {


        float xpos;
        if (((0.9f * width / currentCardNum) > 0.8 * controller.cardWidth) || (currentCardNum == 1)) {
            xpos = 0.5f * width - (0.5f * (currentCardNum - 1) - pos) * (controller.cardWidth * 0.8f);
        } else {
            xpos = width - (controller.cardWidth * 0.4f) - (currentCardNum - pos) * ((width * 0.9f - controller.cardWidth * 0.5f) / currentCardNum);
        }

        if (Float.isNaN(xpos)) {
            try {
                HashMap<String, String> data = new HashMap<>();
                data.put("type", "getCardY xpos Nan");
                data.put("((0.9f * width / currentCardNum > 0.8 * gameController.cardWidth) || (currentCardNum == 1))", "" + (((0.9f * width / currentCardNum > 0.8 * controller.cardWidth) || (currentCardNum == 1)) + ""));
                data.put("width", "" + width);
                data.put("gameController.cardWidth", "" + controller.cardWidth);
                data.put("gameController.cardHandScale", "" + controller.cardHandScale);
                data.put("currentCardNum", "" + currentCardNum);
                data.put("position", "" + pos);
                app.getMenuHandler().logEvent("NAN", data);
            } catch (Exception e) {
            }
            return 0;
        } else {

            float cardY;
            try {
                // is landscape
                if (app.getMenuHandler().isLandscape()) {
                    // Height grows with the square root of the horizontal position. Math.abs keeps
                    // a negative x from making sqrt return NaN. Example: screen and width 1000,
                    // xpos 500: -105 + sqrt(250) * 250 / sqrt(1000) ≈ -105 + 125 = 20.
                    cardY = (float) (bottomMargin * -0.75f * app.getAppController().getAbsoluteWidth() + Math.sqrt(Math.abs(0.5f * xpos)) * (0.25f * app.getAppController().getAbsoluteWidth() / Math.sqrt(width)));
                    if (Float.isNaN(cardY)) {
                        try {
                            HashMap<String, String> data = new HashMap<>();
                            data.put("type", "getCardY  landscape true");
                            data.put("width", "" + width);
                            data.put("Math.sqrt(width)", "" + Math.sqrt(width));
                            data.put("(0.5f * xpos)", "" + (0.5f * xpos));
                            data.put("Math.abs(0.5f * xpos)", "" + (Math.abs(0.5f * xpos)));
                            data.put("Math.sqrt(Math.abs(0.5f * xpos))", "" + Math.sqrt(Math.abs(0.5f * xpos)));
                            data.put("res", "" + cardY);
                            app.getMenuHandler().logEvent("NAN", data);
                        } catch (Exception e) {
                        }
                        return 0;
                    }

                } else {
                    cardY = (float) (bottomMargin * -0.85f * app.getAppController().getAbsoluteWidth() + Math.sqrt(Math.abs(0.5f * xpos)) * (0.25f * app.getAppController().getAbsoluteWidth() / Math.sqrt(width)));
                    // screens close to square use a smaller offset
                    if (app.getAppController().getAbsoluteWidth() / app.getAppController().getAbsoluteHeight() >= 0.75f) {
                        // This replaces the -0.85 result computed just above, so the order of
                        // these two assignments matters.
                        cardY = (float) (bottomMargin * -0.7f * app.getAppController().getAbsoluteWidth() + Math.sqrt(Math.abs(0.5f * xpos)) * (0.25f * app.getAppController().getAbsoluteWidth() / Math.sqrt(width)));

                    }
                    if (Float.isNaN(cardY)) {
                        try {
                            HashMap<String, String> data = new HashMap<>();
                            data.put("type", "getCardY  landscape false");
                            data.put("width", "" + width);
                            data.put("Math.sqrt(width)", "" + Math.sqrt(width));
                            data.put("(0.5f * xpos)", "" + (0.5f * xpos));
                            data.put("Math.abs(0.5f * xpos)", "" + (Math.abs(0.5f * xpos)));
                            data.put("Math.sqrt(Math.abs(0.5f * xpos))", "" + Math.sqrt(Math.abs(0.5f * xpos)));
                            data.put("res", "" + cardY);
                            app.getMenuHandler().logEvent("NAN", data);
                        } catch (Exception e) {
                        }
                        return 0;

                    }
                }
            } catch (Exception e) {
                // Any exception from the menu handler or app controller gives 0 instead of
                // breaking the render.
                return 0;
            }
            return cardY;
        }

    }

    /**
     * Assumes places holds at least 6 entries. A missing seat or null places returns 0, which
     * looks the same as the first place.
     */
    int indexOfPlace(int seatId) {
        if (places != null) {
            for (int i = 0; i < 6; i++) {
                if (places[i].seatIndex == seatId) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The listener keeps its own clickCount, so each card needs its own listener instance.
     */
    public ClickListener cardClickListener(final String cardCode, final int clickMode) {
        return new ClickListener() {
            int clickCount = 0;

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // only listeners made with clickMode 1 ever send anything
                if (clickMode == 1) {
                    clickCount += 1;
                }


                // Sends only for cards in state 2, while controller allows card actions, after at
                // least one counted click.
                if (
                        cards[indexOfCard(cardCode)].state == 2 &&
                                controller.cardActionsEnabled && clickCount != 0){
                    // Reset before sending, so each counted click sends at most one message.
                    clickCount = 0;
                    int cardInd = controller.tableCards.indexOf(cardCode);
                    // The pair has no beating card yet: "cht" carries only the clicked card.
                    if(controller.tableCards.pairs.get(cardInd).beatCard.isEmpty()){
                        JSONObject data = new JSONObject();
                        try {
                            data.put("c", cardCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        app.getConnection().send("cht", data);
                    } else {
                        JSONObject data = new JSONObject();
                        try {
                            // cardCode may be either card of the pair. "chb" always sends the
                            // pair's own card and its beating card, not cardCode.
                            data.put("c", controller.tableCards.pairs.get(cardInd).card);
                            data.put("b", controller.tableCards.pairs.get(cardInd).beatCard);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        app.getConnection().send("chb", data);
                    }


                }
            }
        };
    }
}
