/*
 * Builds and runs a libGDX screen where the player picks a coin amount for the chat partner set
 * through set_parameters, then sends it to the server as a "present" command. The amount lives in
 * giftAmount, and two inputs keep it in step. One is a digits-only text field clamped to 1..10000;
 * the other is a roller whose position maps to the amount on a base-10 log scale spanning four
 * decades. show rebuilds the stage on every visit, adds the shared app actors, then calls the
 * create_ methods in an order that the layout and the listeners rely on. Pressing send disables
 * the button, stores a fresh 16-character verify code and sends the id, amount and code; the
 * present_confirm handler turns the button back on.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.Constants;
import com.pelmelin.utils.DurakBottomBar;

import java.util.Random;

import app.betting.LoadingRow;
import app.betting.RemoteImageLoader;
import app.net.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the chat partner a gift of coins: the amount is typed or set on a logarithmic roller
 * from 1 to 10000, and "present" goes out with a fresh verify code.
 */
public class GiftScreen implements Screen {
    /**
     * Application instance shared with the other screens; its connection, texts, atlas and sound
     * bank are used throughout.
     */
    CardGameApp game;
    /**
     * Stage rebuilt by every show call; the reply handler, the send button and updateCoins find
     * actors in it by name.
     */
    Stage presentsStage;
    /**
     * Header row built in show; create_top_panel hangs the info panel from its bottom edge.
     */
    LoadingRow title;
    /**
     * Amount to send, shared by the text field, the roller and the send button. It starts at 20
     * and is set back to 20 when Back or Escape leaves the screen, so the next visit starts there
     * too.
     */
    int giftAmount = 20;
    /**
     * Bottom edge of the info panel, set by create_top_panel. The balance, roller and amount
     * sections are placed at screen-height fractions below it, so create_top_panel must run before
     * them.
     */
    float yTop;
    /**
     * Recipient data from set_parameters, read when show builds the screen; id is sent with the
     * gift.
     */
    String name;
    long id;
    String avatar;
    /**
     * Roller knob, created in create_gift_roller; the text field listener moves it, so the roller
     * must be built before anyone can type.
     */
    private Image betRoller = null;
    /**
     * Smallest and largest x for the knob's left edge, in the roller group's coordinates; the
     * amount scale maps leftborder to 1 and rightborder to 10000.
     */
    private float leftborder,rightborder;

    /**
     * Handles the server reply to the gift command. An empty reply object makes a translated
     * confirmation go to playSound, and any reply turns the send button back on, which the click
     * handler turned off, if the button is still on the stage.
     */
    JsonCallback onPresentConfirmListener = new JsonCallback() {
        @Override
        public void onResponse(String cmd, JSONObject obj) {
            if(obj.length()==0) {
                game.getMenuHandler().playSound(game.getTexts().translate("Gift was sended"));
            }
            if(presentsStage.getRoot().findActor("giftSendButton") != null) presentsStage.getRoot().findActor("giftSendButton").setTouchable(Touchable.enabled);
        }
    };

    /**
     * Takes the running application from the Gdx listener; set_parameters must be called before
     * show so that name, id and avatar are filled in.
     */
    public GiftScreen() {
        this.game = (CardGameApp) Gdx.app.getApplicationListener();
    }

    public void set_parameters(String name,long id,String avatar) {
        this.name = name;
        this.id = id;
        this.avatar = avatar;
    }

    @Override
    public void render(float delta) {
        // Clears the colour buffer so the last frame does not show through; the stage is advanced
        // by Gdx.graphics' own frame time.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        presentsStage.act(Gdx.graphics.getDeltaTime());
        presentsStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true re-centres the camera, so stage coordinates keep their origin at the
        // bottom-left corner after a resize.
        presentsStage.getViewport().update(width, height, true);
    }

    @Override
    public void show() {
        // A new stage is made on each visit, and the old one is disposed first so its resources
        // are released.
        if (presentsStage != null) presentsStage.dispose();
        presentsStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                // Back or Escape returns to the chat with the same partner and then resets
                // giftAmount; the key is still passed on to the stage.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.chatScreen.set_name_and_id(name,id);
                    game.setScreen(game.chatScreen);
                    giftAmount = 20;
                }
                return super.keyDown(keyCode);
            }
        };
        // Published as the app's current stage so shared code can reach this one.
        game.stage = presentsStage;

        Gdx.input.setInputProcessor(presentsStage);
        // Lets the Android back key reach keyDown instead of leaving the app.
        Gdx.input.setCatchBackKey(true);

        game.currentScreen = this;
        // The shared top image and background overlay move onto this stage at the bottom of the
        // draw order, behind the screen's own actors added next.
        presentsStage.addActor(game.getAppController().getTopImage());
        game.getAppController().getTopImage().setZIndex(0);
        presentsStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);

        // Marks the menu tab on the shared bottom bar before adding it here.
        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        presentsStage.addActor(game.getAppController().getBottomBar());

        title = new LoadingRow(game.getTexts().translate("Send a gift"), 1);
        presentsStage.addActor(title);

        // Order matters: create_top_panel sets yTop for the later sections, and create_gift_roller
        // makes betRoller and the borders before the text field can move the knob.
        create_top_panel();
        create_balance_field();
        create_gift_roller();
        create_textField_for_gift();
        create_send_gift_group();

        // Gift replies go to onPresentConfirmListener while the screen is shown; hide removes the
        // handler.
        game.getConnection().setHandler("present_confirm", onPresentConfirmListener);
        // Added last so the shared overlay draws over everything on this screen.
        presentsStage.addActor(game.overlay);
    }

    @Override
    public void hide() {
        // Drops the handler so a late reply does not reach this screen; clear also takes the
        // shared actors off this stage.
        game.getConnection().setHandler("present_confirm", null);
        presentsStage.clear();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {
        if (presentsStage != null) presentsStage.dispose();
    }

    /**
     * Builds the recipient panel: full width and just below the title, with a square avatar at the
     * left and the name in the upper half.
     */
    void create_top_panel() {
        final Group infoGroup = new Group();
        // The panel is one and a half title heights tall and hangs right below the title.
        infoGroup.setSize(game.getAppController().getScreenWidth(), 1.5f * title.getHeight());
        infoGroup.setPosition(0, title.getY() - infoGroup.getHeight());
        // Saved so the sections built after this one can be placed below the panel.
        yTop = infoGroup.getY();

        Image background = new Image(game.getAppController().getUiAtlas().findRegion("top_panel"));
        background.setSize(infoGroup.getWidth(), infoGroup.getHeight());
        infoGroup.addActor(background);

        final Image avatarImage = new Image(game.getAppController().getUiAtlas().findRegion("ava_default"));
        // Square, as tall as the panel, at its left edge.
        avatarImage.setSize(infoGroup.getHeight(),infoGroup.getHeight());
        avatarImage.setPosition(0, 0);


        // null, "" and the literal string "null" all mean no avatar, so the default image stays.
        // The loader reads a cached copy or downloads it, and puts it in the image.
        if(avatar != null && !avatar.equals("") && !avatar.equals("null")) {
            new RemoteImageLoader(avatarImage, false, true).loadImage(avatar);
        }
        infoGroup.addActor(avatarImage);

        LabelStyle ls = game.getAppController().getGrayStyle();
        final Label nameLabel = new Label(name,ls);
        nameLabel.setFontScale(1f * 0.2f);
        nameLabel.setHeight(infoGroup.getHeight() * 0.5f);
        nameLabel.setAlignment(Align.left);
        // The name starts one hundredth of the screen width right of the avatar, and its bottom
        // sits at the panel's middle.
        nameLabel.setPosition(avatarImage.getRight() + 0.01f * game.getAppController().getScreenWidth(), 0.5f * infoGroup.getHeight());
        infoGroup.addActor(nameLabel);

        presentsStage.addActor(infoGroup);
        // Lifts the title above the info panel so the panel's background does not cover it.
        title.setZIndex(infoGroup.getZIndex()+1);
    }

    /**
     * Builds the balance row: a caption just under the info panel, and below it a container button
     * holding the add-coins button, a coin icon and the coin count.
     */
    private void create_balance_field(){
        LabelStyle ls = game.getAppController().getWhiteStyle();
        Label yourBalance = new Label(game.getTexts().translate("Your balance"), ls);
        yourBalance.setSize(0.6f * game.getAppController().getScreenWidth(),0.10f * game.getAppController().getScreenHeight());
        yourBalance.setPosition(0.2f * game.getAppController().getScreenWidth(), yTop - 0.05f * game.getAppController().getScreenHeight());
        yourBalance.setFontScale(1f / 3f);
        yourBalance.setAlignment(Align.bottom);
        yourBalance.setTouchable(Touchable.disabled);
        presentsStage.addActor(yourBalance);

        Button.ButtonStyle bs = new Button.ButtonStyle();
        // Empty style: the button only groups and places its children.
        Button coinsButton = new Button(bs);
        coinsButton.setSize(0.6f * game.getAppController().getScreenWidth(), 0.10f * game.getAppController().getScreenHeight());
        coinsButton.setPosition(0.2f * game.getAppController().getScreenWidth(), yTop - 0.15f * game.getAppController().getScreenHeight());

        Drawable imAddCoin = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_add"));
        Drawable imAddCoinP = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_add_press"));
        Button.ButtonStyle bsAdd = new Button.ButtonStyle(imAddCoin,imAddCoinP,null);
        final Button addCoinButton = new Button(bsAdd);
        addCoinButton.setSize(coinsButton.getHeight() * 0.8f,coinsButton.getHeight() * 0.8f);
        // The add button is 80% of the row height, inset a tenth of the height from the bottom and
        // from the right edge. Example: a row 600 wide and 100 high gives an 80 by 80 button at x
        // 510, y 10.
        addCoinButton.setPosition(coinsButton.getWidth() - coinsButton.getHeight() * 0.9f, coinsButton.getHeight() * 0.1f);
        addCoinButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The click sound plays only when effects are on; the coin shop opens either way.
                if(game.getSoundBank().sfxEnabled) {
                    game.getSoundBank().button.play();
                }
                game.setScreen(game.coinsShopScreen);
            }
        });
        addCoinButton.setName("addCoinsButton");
        coinsButton.addActor(addCoinButton);

        Image coins = new Image(game.getAppController().getUiAtlas().findRegion("coin"));
        coins.setSize(addCoinButton.getWidth() * 1.25f, addCoinButton.getHeight() * 1.25f);
        // The coin icon is 1.25 times the add button's size and starts 1.9 row heights before the
        // right edge, just left of the button.
        coins.setPosition(coinsButton.getWidth() - coinsButton.getHeight() * 1.9f, coinsButton.getHeight() * 0.0f);
        coinsButton.addActor(coins);

        LabelStyle coinsPointsLabelStyle = game.getAppController().getWhiteStyle();

        // Shows the connection's balance at build time; updateCoins changes it later through the
        // name "coins".
        Label coinsLabel = new Label(game.formatThousands(String.valueOf(game.getConnection().coins)),coinsPointsLabelStyle);
        // Right-aligned in the width left after two row heights are kept for the icon and the add
        // button, so the number ends just before the coin.
        coinsLabel.setSize(coinsButton.getWidth() - 2 * coinsButton.getHeight(), coinsButton.getHeight() * 0.8f);
        coinsLabel.setPosition(0, coinsButton.getHeight() * 0.1f);
        coinsLabel.setFontScale(0.26666665f);
        coinsLabel.setAlignment(Align.right);
        coinsLabel.setName("coins");
        coinsLabel.setTouchable(Touchable.disabled);
        coinsButton.addActor(coinsLabel);

        presentsStage.addActor(coinsButton);
    }

    /**
     * Builds the caption and the amount field below the balance row; as the user types, the field
     * drives giftAmount and the roller.
     */
    private void create_textField_for_gift() {
        LabelStyle ls = game.getAppController().getWhiteStyle();
        Label yourGift = new Label(game.getTexts().translate("Choose a gift"), ls);
        yourGift.setSize(0.6f * game.getAppController().getScreenWidth(),0.10f * game.getAppController().getScreenHeight());
        yourGift.setPosition(0.2f * game.getAppController().getScreenWidth(), yTop - 0.20f * game.getAppController().getScreenHeight());
        yourGift.setFontScale(0.25f);
        yourGift.setAlignment(Align.bottom);
        yourGift.setTouchable(Touchable.disabled);
        presentsStage.addActor(yourGift);

        // gift amount text field
        final Group giftSize = new Group();
        giftSize.setSize(0.6f * game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() * 0.08f);
        giftSize.setPosition(0.2f * game.getAppController().getScreenWidth(), yTop - 0.3f * game.getAppController().getScreenHeight());

        final Group giftSizeBackground = new Group();
        giftSizeBackground.setSize(game.getAppController().getScreenWidth() * 0.6f, game.getAppController().getScreenHeight() * 0.08f);
        giftSizeBackground.setPosition(0f,0f);
        Drawable left = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("left"));
        Drawable center = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("center"));
        Drawable right = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("right"));
        Image sendGiftButtonLeft = new Image(left);
        Image sendGiftButtonRight = new Image(right);
        Image sendGiftButtonCenter = new Image(center);
        float h = giftSizeBackground.getHeight();
        // The end caps keep their atlas aspect ratio at height h. The centre takes the width left
        // after two left-cap widths, and the right cap follows it. Example: a 20 by 40 region at h
        // 80 becomes 40 wide, so on a 600-wide background the centre gets 520.
        sendGiftButtonLeft.setWidth(sendGiftButtonLeft.getWidth() * h / sendGiftButtonLeft.getHeight());
        sendGiftButtonLeft.setHeight(h);
        sendGiftButtonLeft.setPosition(0, giftSizeBackground.getHeight() / 2 - h / 2);
        sendGiftButtonCenter.setWidth(giftSizeBackground.getWidth() - 2 * sendGiftButtonLeft.getWidth());
        sendGiftButtonCenter.setHeight(h);
        sendGiftButtonCenter.setPosition(sendGiftButtonLeft.getWidth(), giftSizeBackground.getHeight() / 2 - h / 2);

        sendGiftButtonRight.setWidth(sendGiftButtonRight.getWidth() * h / sendGiftButtonRight.getHeight());
        sendGiftButtonRight.setHeight(h);
        sendGiftButtonRight.setPosition(sendGiftButtonLeft.getWidth() + sendGiftButtonCenter.getWidth(), giftSizeBackground.getHeight() / 2 - h / 2);

        giftSizeBackground.addActor(sendGiftButtonLeft);
        giftSizeBackground.addActor(sendGiftButtonCenter);
        giftSizeBackground.addActor(sendGiftButtonRight);

        Image coins = new Image(game.getAppController().getUiAtlas().findRegion("coin"));
        coins.setSize(giftSizeBackground.getHeight() * 0.6f, giftSizeBackground.getHeight() * 0.6f);
        // The coin icon is 60% of the field height, and its left edge sits one and a half icon
        // widths before the background's right edge.
        coins.setPosition(giftSizeBackground.getRight() - 1.5f * coins.getWidth() , 0.2f * giftSizeBackground.getHeight());
        giftSize.addActor(coins);

        TextFieldStyle tfs = new TextFieldStyle(game.getTextStyles().arialFont, Color.WHITE, new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cursor")), null, null);
        // Starts at the current giftAmount, which also sets where the roller starts.
        final TextField textFildToEnterGift = new TextField(String.valueOf(giftAmount), tfs);
        // At most five digits and digits only, so the parsed text stays below 100000 and fits an
        // int before the clamp below.
        textFildToEnterGift.setMaxLength(5);
        textFildToEnterGift.setWidth(0.5f * giftSizeBackground.getWidth());
        textFildToEnterGift.setHeight(h);
        textFildToEnterGift.setPosition(0.35f * giftSize.getWidth(), giftSizeBackground.getHeight() / 2 - textFildToEnterGift.getHeight() / 2);
        textFildToEnterGift.setName("tfName");
        textFildToEnterGift.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        textFildToEnterGift.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField textField, char key) {
                // Empty text, such as after every digit is deleted, leaves giftAmount at its last
                // value and the knob where it is.
                if (!textFildToEnterGift.getText().equals("")) {
                    giftAmount = Integer.parseInt(textFildToEnterGift.getText());
                    // Values outside 1..10000 are clamped and written back, with the cursor moved
                    // to the end. Example: 0 becomes 1, and 50000 becomes 10000.
                    if (giftAmount < 1) {
                        giftAmount = 1;
                        textFildToEnterGift.setText(giftAmount + "");
                        textFildToEnterGift.setCursorPosition(textFildToEnterGift.getText().length());
                    } else if (giftAmount > 10000) {
                        giftAmount = 10000;
                        textFildToEnterGift.setText(giftAmount + "");
                        textFildToEnterGift.setCursorPosition(textFildToEnterGift.getText().length());
                    }
                    // Each power of ten takes a quarter of the track. Example: with left 0 and
                    // right 400, amount 20 gives log10(20) of about 1.301 and x about 130.1;
                    // amount 1 gives 0 and 10000 gives 400.
                    float xpos = (float) (Math.log10(giftAmount) * (rightborder - leftborder) * 0.25 + leftborder);
                    if (xpos < leftborder) {
                        xpos = leftborder;
                    } else if (xpos > rightborder) {
                        xpos = rightborder;
                    }
                    betRoller.setX(xpos);
                }
            }
        });

        giftSize.addActor(giftSizeBackground);
        giftSize.addActor(textFildToEnterGift);
        presentsStage.addActor(giftSize);

    }

    /**
     * Builds the roller group: a line, a draggable knob and five scale labels for 1, 10, 100, 1000
     * and 10000.
     */
    private void create_gift_roller() {
        Group betGroup = new Group();
        betGroup.setSize(game.getAppController().getScreenWidth(),game.getAppController().getScreenHeight() - 0.40f * game.getAppController().getScreenHeight() - 1.875f * game.getAppController().getBottomBarOffset());
        betGroup.setPosition(0, yTop - 0.50f * game.getAppController().getScreenHeight());

        float blh;
        Image betLine = new Image(game.getAppController().getUiAtlas().findRegion("bet_line"));
        // The line height comes from the atlas aspect ratio at 90% of the group width, capped at a
        // fifth of the group height. Example: a group 1000 by 200 and a 600 by 30 region give
        // 900*30/600 = 45, capped to 40.
        blh = 0.9f * betGroup.getWidth() * betLine.getHeight() / betLine.getWidth();
        if(blh > betGroup.getHeight() / 5) blh = betGroup.getHeight() / 5;
        betLine.setSize(0.9f * betGroup.getWidth(), blh);
        betLine.setPosition(0.05f * betGroup.getWidth(), 0.25f * betGroup.getHeight());
        betGroup.addActor(betLine);

        betRoller = new Image(game.getAppController().getUiAtlas().findRegion("roller_in_square"));
        // The knob is a square three line heights across.
        betRoller.setSize(3 * betLine.getHeight(), 3 * betLine.getHeight());
        // The borders bound the knob's left edge. Each end of the line is inset by the same small
        // fraction of its width, then half the knob width is taken off so the knob's centre sits
        // on the inset points.
        leftborder = betLine.getX() + 0.02310231f * betLine.getWidth() - betRoller.getWidth() / 2;
        rightborder = betLine.getX() + betLine.getWidth() - 0.02310231f * betLine.getWidth() - betRoller.getWidth() / 2;
        // Centres the knob vertically on the line; the x given here is replaced below by the value
        // from giftAmount.
        betRoller.setPosition(1, betLine.getY() + betLine.getHeight() / 2 - betRoller.getWidth() / 2);
        // Same mapping as in the text field listener, so the knob starts at the amount the field
        // shows.
        float xpos = (float) (Math.log10(giftAmount) * (rightborder - leftborder) * 0.25 + leftborder);
        if (xpos < leftborder) {
            xpos = leftborder;
        } else if (xpos > rightborder) {
            xpos = rightborder;
        }
        betRoller.setX(xpos);
        betGroup.addActor(betRoller);

        betRoller.addListener(new InputListener() {
            // Returning true claims the touch so that the drag events that follow come to this
            // listener.
            public boolean touchDown(InputEvent event, float x, float y, int pointer,
                                     int button) {
                return true;
            }

            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // Takes the raw pointer x from Gdx.input minus half the knob width, clamps it to
                // the borders, turns the position back into an amount and writes it to the field
                // named "tfName".
                float xpos = Gdx.input.getX() - betRoller.getWidth() / 2;
                if (xpos < leftborder) {
                    xpos = leftborder;
                } else if (xpos > rightborder) {
                    xpos = rightborder;
                }
                betRoller.setX(xpos);
                giftAmount = (int) find_bet(xpos);
                ((TextField) presentsStage.getRoot().findActor("tfName")).setText(String.valueOf(giftAmount));
            }

            public void touchUp(InputEvent event, float x, float y, int pointer,
                                int button) {

            }
        });
        betRoller.setName("betRoller");
        betLine.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer,
                                     int button) {
                // A touch on the line moves the knob to the touch x, as a drag does, and updates
                // the amount and the field.
                float xpos = Gdx.input.getX() - betRoller.getWidth() / 2;
                if (xpos < leftborder) {
                    xpos = leftborder;
                } else if (xpos > rightborder) {
                    xpos = rightborder;
                }
                betRoller.setX(xpos);
                giftAmount = (int) find_bet(xpos);
                ((TextField) presentsStage.getRoot().findActor("tfName")).setText(String.valueOf(giftAmount));
                return true;
            }

            public void touchDragged(InputEvent event, float x, float y, int pointer) {

            }

            public void touchUp(InputEvent event, float x, float y, int pointer,
                                int button) {

            }
        });

        LabelStyle lsb = game.getAppController().getWhiteStyle();

        Label l[] = new Label[5];
        for (int i = 0; i < 5; i++) {
            l[i] = new Label(game.formatCompactNumber((long) Math.pow(10, i)), lsb);
            l[i].setTouchable(Touchable.disabled);
            l[i].setFontScale(0.13333333f);
            l[i].setHeight(0.02f * game.getAppController().getScreenHeight());
            // Label i is placed i quarters of the track along, matching the log mapping, since
            // 10^i sits at log10(10^i)/4 of the track.
            l[i].setPosition(betLine.getX() + (rightborder - leftborder) * i / 4, betLine.getY() - l[i].getHeight());
            betGroup.addActor(l[i]);
        }
        // The end labels are placed again from the borders: the first shifted left and the last
        // shifted right by half its text width.
        l[0].setX(betLine.getX() + leftborder - l[0].getMinWidth() * 0.5f);
        l[4].setX(betLine.getX() + rightborder + l[4].getMinWidth() * 0.5f);
        presentsStage.addActor(betGroup);

    }

    /**
     * Inverse of the roller mapping: the fraction of the track times 4 is the base-10 exponent.
     * Example: with left 0 and right 400, x 130 gives 10^1.3, about 19.95, and the cast to long
     * truncates it to 19; x 0 gives 1 and x 400 gives 10000.
     */
    private long find_bet(float xpos) {
        long res = (long)Math.pow(10,4*(xpos - leftborder)/(rightborder - leftborder));
        return res;
    }

    /**
     * Builds the send button from the same three-piece background with a centred caption, plus a
     * red wrapped warning beneath it.
     */
    private void create_send_gift_group(){
        final Group giftSend = new Group();
        giftSend.setSize(0.6f * game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() * 0.1f);
        // The button and the warning under it rest on the bottom bar.
        giftSend.setPosition(0.2f * game.getAppController().getScreenWidth(), game.getAppController().getBottomBarOffset() + game.getAppController().getScreenHeight() * 0.05f);

        Group giftSendBackground = new Group();
        giftSendBackground.setSize(game.getAppController().getScreenWidth() * 0.6f, game.getAppController().getScreenHeight() * 0.1f);
        giftSendBackground.setPosition(0f,0f);
        Drawable left = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("left"));
        Drawable center = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("center"));
        Drawable right = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("right"));
        Image sendGiftButtonLeft = new Image(left);
        Image sendGiftButtonRight = new Image(right);
        Image sendGiftButtonCenter = new Image(center);
        float h = giftSendBackground.getHeight();
        sendGiftButtonLeft.setWidth(sendGiftButtonLeft.getWidth() * h / sendGiftButtonLeft.getHeight());
        sendGiftButtonLeft.setHeight(h);
        sendGiftButtonLeft.setPosition(0, giftSendBackground.getHeight() / 2 - h / 2);
        sendGiftButtonCenter.setWidth(giftSendBackground.getWidth() - 2 * sendGiftButtonLeft.getWidth());
        sendGiftButtonCenter.setHeight(h);
        sendGiftButtonCenter.setPosition(sendGiftButtonLeft.getWidth(), giftSendBackground.getHeight() / 2 - h / 2);

        sendGiftButtonRight.setWidth(sendGiftButtonRight.getWidth() * h / sendGiftButtonRight.getHeight());
        sendGiftButtonRight.setHeight(h);
        sendGiftButtonRight.setPosition(sendGiftButtonLeft.getWidth() + sendGiftButtonCenter.getWidth(), giftSendBackground.getHeight() / 2 - h / 2);

        giftSendBackground.addActor(sendGiftButtonLeft);
        giftSendBackground.addActor(sendGiftButtonCenter);
        giftSendBackground.addActor(sendGiftButtonRight);

        LabelStyle ls = game.getAppController().getWhiteStyle();
        Label yourBalance = new Label(game.getTexts().translate("Send a gift"), ls);
        yourBalance.setSize(0.6f * game.getAppController().getScreenWidth(),0.10f * game.getAppController().getScreenHeight());
        yourBalance.setPosition(0f,0f);
        yourBalance.setFontScale(0.4f);
        yourBalance.setAlignment(Align.center);
        yourBalance.setTouchable(Touchable.disabled);

        giftSend.addActor(giftSendBackground);
        giftSend.addActor(yourBalance);

        giftSend.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Nothing is sent while the field is empty. Otherwise the button is turned off
                // until the present_confirm reply arrives, so repeated taps cannot send again.
                if(!((TextField)presentsStage.getRoot().findActor("tfName")).getText().equals("")) {
                    giftSend.setTouchable(Touchable.disabled);
                    if(game.getSoundBank().sfxEnabled) {
                        game.getSoundBank().button.play();
                    }
                    // A new 16-character code is stored before the command goes out. The same
                    // value is sent as "verify_code", and the push service confirms with it.
                    Constants.setVerifyCode(randomString());

                    try {
                        // The payload is the recipient id, giftAmount and the stored code; if
                        // building it throws, the error is printed and nothing is sent.
                        JSONObject params = new JSONObject();
                        params.put("id", id);
                        params.put("amount", giftAmount);
                        params.put("verify_code", Constants.getVerifyCode());
                        game.getConnection().sendMessage("present", params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Name that onPresentConfirmListener uses to find this group and turn it back on.
        giftSend.setName("giftSendButton");
        presentsStage.addActor(giftSend);

        LabelStyle lsr = game.getAppController().getRedStyle();
        Label warning = new Label(game.getTexts().translate("Present warning"), lsr);
        warning.setSize(0.6f * game.getAppController().getScreenWidth(),0.05f * game.getAppController().getScreenHeight());
        // Fills the band, 5% of screen height, between the bottom bar and the send button.
        warning.setPosition(0.2f * game.getAppController().getScreenWidth(), game.getAppController().getBottomBarOffset());
        warning.setWrap(true);
        warning.setFontScale(0.15f);
        warning.setAlignment(Align.center);
        warning.setTouchable(Touchable.disabled);
        presentsStage.addActor(warning);

    }

    /**
     * Builds a 16-character string, each character picked by Random.nextInt from the 62 letters
     * and digits.
     */
    private String randomString() {
        final String charsString = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        final char[] rString = new char[16];
        final Random random = new Random();
        for (int i= 0;i<rString.length;i++) {
            rString[i] = charsString.charAt(random.nextInt(charsString.length()));
        }
        return new String(rString);
    }

    /**
     * Sets the coin count label found by name; it depends on show having built the stage, as
     * presentsStage is null before the first show.
     */
    public void updateCoins(long userCoins) {
        ((Label)presentsStage.getRoot().findActor("coins")).setText(game.formatThousands(String.valueOf(userCoins)));
    }
}
