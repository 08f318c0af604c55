/*
 * Shows a full-screen overlay with a picture panel that displays a set of cards laid out by suit
 * and rank. The constructor sizes the picture from the base size, places it and wires closing. A
 * tap outside the panel or on the cancel image removes the overlay and clears the betting panel's
 * discardPending flag. A progress icon spins on the panel during a long rotation, after which it
 * is hidden. showHand places one image per card named in the given array and slides each in from
 * the panel's right edge to its row and column. resize re-centres the panel for a new screen size.
 */
package app.game.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class CardsOverlay extends Group {

    CardGameApp game;
    Image smilie;
    Group content;
    /**
     * Public so that other code can reach the spinner on the panel.
     */
    public Image progressIcon;

    public CardsOverlay() {
        game = (CardGameApp) Gdx.app.getApplicationListener();
        setBounds(0, 0, game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());

        smilie = new Image(game.getAppController().getUiAtlas().findRegion("overlay_smilie"));
        // Width 0.8 of the base size, with the height kept in proportion, then capped at the base
        // size. E.g. a 100x150 region with base 400 gives 320x480, which is too tall, so it
        // becomes about 266.7x400.
        smilie.setSize(game.getAppController().getBaseSize() * 0.8f,
                (smilie.getHeight() * 0.8f * game.getAppController().getBaseSize()) / smilie.getWidth());
        if (smilie.getHeight() > game.getAppController().getBaseSize()) {
            smilie.setSize(smilie.getWidth() * game.getAppController().getBaseSize() / smilie.getHeight(),
                    game.getAppController().getBaseSize());
        }

        content = new Group();
        // Centred horizontally. In portrait it rests at half the table's action bar height, where
        // the smiley panel on the same picture sits; in landscape it is centred.
        content.setBounds((getWidth() - smilie.getWidth()) * 0.5f, game.tableScreen.actionPanel.getHeight() * 0.5f, smilie.getWidth(), smilie.getHeight());
        // A square screen takes the landscape branch here.
        if (getHeight() <= getWidth()) {
            content.setY((game.getAppController().getScreenHeight() - content.getHeight()) * 0.5f);
        }

        content.addActor(smilie);
        addActor(content);
        // A click outside the content closes the overlay.
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Gdx.input gives screen pixels with y from the top, so y is flipped with the
                // screen height before it is compared with the content's edges. The overlay itself
                // starts at 0,0.
                if (Gdx.input.getX() < content.getX() || Gdx.input.getX() > content.getRight() ||
                        game.getAppController().getScreenHeight() - Gdx.input.getY() < content.getY()
                        || game.getAppController().getScreenHeight() - Gdx.input.getY() > content.getTop()) {
                    remove();
                    game.tableScreen.actionPanel.bettingPanel.discardPending = false;
                }
            }
        });

        Drawable cancel = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("round_button_cancel"));
        Drawable cancelPress = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("red circle"));

        Image cancelImage = new Image(cancel);
        // The cancel image's size and offsets are fixed fractions of the content, measured from
        // its top-left corner.
        cancelImage.setSize(content.getWidth() * 0.08169935f, content.getWidth() * 0.08196721f);
        cancelImage.setPosition(content.getWidth() * 0.07540984f,
                content.getHeight() - content.getHeight() * 0.042075735f - cancelImage.getHeight());
        // Shows the pressed drawable while the pointer is down; returning true is needed to
        // receive touchUp.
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
        // Closes the overlay the same way as a tap outside the content.
        cancelImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundBank().sfxEnabled) {
                    game.getSoundBank().button.play();
                }
                remove();
                game.tableScreen.actionPanel.bettingPanel.discardPending = false;
            }
        });
        content.addActor(cancelImage);

        progressIcon = new Image(game.getAppController().getUiAtlas().findRegion("progress"));
        progressIcon.setSize(cancelImage.getWidth(), cancelImage.getWidth());
        progressIcon.setOrigin(Align.center);
        progressIcon.setPosition(content.getWidth() * 0.36659878f, cancelImage.getY());
        content.addActor(progressIcon);
        // Spin the progress icon, then hide it once the rotation finishes.
        progressIcon.addAction(Actions.sequence(Actions.rotateTo(600 * 360, 600), new Action() {
            @Override
            public boolean act(float delta) {
                if (progressIcon.isVisible()) {
                    progressIcon.setVisible(false);
                }
                progressIcon.clearActions();
                return true;
            }
        }));
    }

    public void showHand(JSONArray cards, int len) {
        // Card keys are a suit symbol plus a rank (2 to 10, J, Q, K or A); entries that cannot be
        // read as strings are printed and skipped, and duplicates collapse in the set.
        Set<String> hand = new HashSet<>();
        for (int i = 0; i < cards.length(); i++) {
            try {
                hand.add(cards.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Lowest numeric rank in the deck
        int min = 2;
        // 24 cards start at 9, 36 at 6, and any other size at 2.
        if (len == 24) {
            min = 9;
        } else if (len == 36) {
            min = 6;
        }
        // step is the number of ranks per suit and so the number of column slots. For 36 cards it
        // is 9, with the 6 in column 0 and the ace in column 14 - 6 = 8.
        int step = len / 4;
        String[] suits = {"\u2666", "\u2665", "\u2660", "\u2663"};
        // Card height is a fixed fraction of the content height; width follows the table
        // controller's base card aspect.
        float cardHeight = content.getHeight() * 440.80002f / 2584f;
        float cardWidth = cardHeight * game.tableScreen.controller.baseWidth / game.tableScreen.controller.baseHeight;
        // One row per suit, one column per rank; cards slide in from the right edge.
        for (int suitIndex = 0; suitIndex < suits.length; suitIndex++) {
            String suit = suits[suitIndex];
            // Numeric ranks run from min to 10, and the face cards below use 11 to 14, so every
            // card sits in column rank - min.
            for (int i = min; i < 11; i++) {
                if (hand.contains(suit + String.valueOf(i))) {
                    Image card = new Image(game.tableScreen.controller.frontDrawables.get(suit + String.valueOf(i)));
                    card.setSize(cardWidth, cardHeight);
                    // Column x is a left margin plus the column index times (usable width minus
                    // one card) / step. With 9 slots the ace at column 8 ends before the usable
                    // width does.
                    float x = content.getWidth() * 0.01f + content.getWidth() * 47f / 548f
                            + (i - min) * ((content.getWidth() - content.getWidth() * 94f / 548f)
                            * 0.98f - cardWidth) / step;
                    // Row y is a bottom margin plus one row height per suit; (3 - suitIndex) puts
                    // the first suit on the top row.
                    float y = content.getHeight() * 0.01f + content.getHeight() * 47f / 646f
                            + content.getHeight() * 500f / 2584f * (3 - suitIndex);
                    // The card starts at the content's right edge and moves to its slot in 0.05
                    // seconds.
                    card.setPosition(content.getRight() - card.getWidth(), y);
                    content.addActor(card);
                    card.addAction(Actions.moveTo(x, y, 0.05f));
                }
            }
            if (hand.contains(suit + "J")) {
                Image card = new Image(game.tableScreen.controller.frontDrawables.get(suit + "J"));
                // Face cards get a name made of "d", the suit and the rank; numeric cards are left
                // unnamed.
                card.setName("d" + suit + "J");
                card.setSize(cardWidth, cardHeight);
                float x = content.getWidth() * 0.01f + content.getWidth() * 47f / 548f
                        + (11 - min) * ((content.getWidth() - content.getWidth() * 94f / 548f)
                        * 0.98f - cardWidth) / step;
                float y = content.getHeight() * 0.01f + content.getHeight() * 47f / 646f
                        + content.getHeight() * 500f / 2584f * (3 - suitIndex);
                card.setPosition(content.getRight() - card.getWidth(), y);
                content.addActor(card);
                card.addAction(Actions.moveTo(x, y, 0.05f));
            }
            if (hand.contains(suit + "Q")) {
                Image card = new Image(game.tableScreen.controller.frontDrawables.get(suit + "Q"));
                card.setName("d" + suit + "Q");
                card.setSize(cardWidth, cardHeight);
                float x = content.getWidth() * 0.01f + content.getWidth() * 47f / 548f
                        + (12 - min) * ((content.getWidth() - content.getWidth() * 94f / 548f)
                        * 0.98f - cardWidth) / step;
                float y = content.getHeight() * 0.01f + content.getHeight() * 47f / 646f
                        + content.getHeight() * 500f / 2584f * (3 - suitIndex);
                card.setPosition(content.getRight() - card.getWidth(), y);
                content.addActor(card);
                card.addAction(Actions.moveTo(x, y, 0.05f));
            }
            if (hand.contains(suit + "K")) {
                Image card = new Image(game.tableScreen.controller.frontDrawables.get(suit + "K"));
                card.setName("d" + suit + "K");
                card.setSize(cardWidth, cardHeight);
                float x = content.getWidth() * 0.01f + content.getWidth() * 47f / 548f
                        + (13 - min) * ((content.getWidth() - content.getWidth() * 94f / 548f)
                        * 0.98f - cardWidth) / step;
                float y = content.getHeight() * 0.01f + content.getHeight() * 47f / 646f
                        + content.getHeight() * 500f / 2584f * (3 - suitIndex);
                card.setPosition(content.getRight() - card.getWidth(), y);
                content.addActor(card);
                card.addAction(Actions.moveTo(x, y, 0.05f));
            }
            if (hand.contains(suit + "A")) {
                Image card = new Image(game.tableScreen.controller.frontDrawables.get(suit + "A"));
                card.setName("d" + suit + "A");
                card.setSize(cardWidth, cardHeight);
                float x = content.getWidth() * 0.01f + content.getWidth() * 47f / 548f
                        + (14 - min) * ((content.getWidth() - content.getWidth() * 94f / 548f)
                        * 0.98f - cardWidth) / step;
                float y = content.getHeight() * 0.01f + content.getHeight() * 47f / 646f
                        + content.getHeight() * 500f / 2584f * (3 - suitIndex);
                card.setPosition(content.getRight() - card.getWidth(), y);
                content.addActor(card);
                card.addAction(Actions.moveTo(x, y, 0.05f));
            }
        }
    }

    /**
     * Keeps the content size. Portrait, judged here by h > w, uses the y of the constructor;
     * otherwise the content is centred vertically.
     */
    public void resize(float w, float h) {
        setSize(w, h);
        // A square screen counts as landscape here, as in the constructor's check.
        if (h > w) {
            content.setPosition((w - content.getWidth()) * 0.5f, game.tableScreen.actionPanel.getHeight() * 0.5f);
        } else {
            content.setPosition((w - content.getWidth()) * 0.5f, (h - content.getHeight()) * 0.5f);
        }
    }
}
