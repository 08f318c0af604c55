/*
 * Builds a captcha input row as a scene2d group: a prompt label fills the top half, and the bottom
 * half holds an edge-capped text field, the captcha image and a reload button. On every key the
 * typed text is copied into the app controller, and the constructor restores it from there, so
 * input survives rebuilding the group. The reload button asks the connection for a new captcha,
 * clears both copies of the text and puts focus and the onscreen keyboard back on the field.
 * layoutCaptcha only positions the finished group, because the constructor fixes every child size
 * from the given width and height.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;

public class CaptchaField extends Group {

    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    public TextField captchaField;
    public Image captchaImage;
    Image rightPart;
    Image centerPart;
    Image leftPart;
    ScaledLabel label;
    boolean hasLeftPart;
    Button reloadButton;

    public CaptchaField(boolean hasLeftPart, float width, float height, float x, float y, TextField.TextFieldStyle textFieldStyle) {
        this.hasLeftPart = hasLeftPart;
        setBounds(x, y, width, height);
        label = new ScaledLabel(app.getTexts().translate("Input code"), app.getAppController().getWhiteStyle()
                , 0.4f, Touchable.disabled, width, 0.5f*height, Align.center, 0, 0.5f*height);
        addActor(label);
        reloadButton = new Button(
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_reload"))
                ,new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_reload_press")));
        // The reload button is a square half the group's height, pinned to the right edge, and the
        // other bottom-row sizes derive from it; for example, width 400 and height 100 give a
        // 50×50 button at x 350.
        reloadButton.setBounds(width-0.5f*height, 0, 0.5f*height, 0.5f*height);
        reloadButton.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                app.getConnection().sendCommand("get_captcha");
                captchaField.setText("");
                app.getAppController().setCaptchaText("");
                app.stage.setKeyboardFocus(captchaField);
                captchaField.getOnscreenKeyboard().show(true);
            }
        });
        addActor(reloadButton);
        captchaImage = new Image(app.getAppController().getCaptchaDrawable());
        // The captcha image is two buttons wide and starts 3.1 button widths from the right, which
        // leaves a 0.1-width gap before the button; with the numbers above it spans x 245 to 345.
        captchaImage.setBounds(width-reloadButton.getWidth()*3.1f, 0, reloadButton.getWidth()*2f, reloadButton.getHeight());
        addActor(captchaImage);
        float rightSize;
        rightSize = reloadButton.getHeight();
        rightPart = new Image(app.getAppController().getUiAtlas().findRegion("right"));
        centerPart = new Image(app.getAppController().getUiAtlas().findRegion("center"));
        leftPart = new Image(app.getAppController().getUiAtlas().findRegion("left"));
        // The edge caps keep their aspect ratio at the row height, so a 20×40 region scaled to
        // height 50 becomes 25 wide.
        rightPart.setSize(rightPart.getWidth()*rightSize/rightPart.getHeight(), rightSize);
        leftPart.setSize(leftPart.getWidth()*rightSize/leftPart.getHeight(), rightSize);
        leftPart.setHeight(rightSize);
        centerPart.setHeight(rightSize);
        if (hasLeftPart) {
            // The centre piece takes what is left of 95% of the width after three row heights
            // (captcha image plus button) and the caps. Width 400, row height 50, a 25-wide right
            // cap and no left cap give 380 − 150 − 25 = 205.
            centerPart.setWidth(getWidth() * 0.95f - 3f * rightSize - rightPart.getWidth() - leftPart.getWidth());
        }
        else centerPart.setWidth(getWidth() * 0.95f - 3f * rightSize - rightPart.getWidth());
        if (hasLeftPart) {
            addActor(leftPart);
            centerPart.setX(leftPart.getWidth());
        }
        addActor(centerPart);
        // The right cap is placed after the centre has its x, so it butts against the centre's
        // right edge whether or not a left cap shifted it.
        rightPart.setX(centerPart.getRight());
        addActor(rightPart);
        captchaField = new TextField("", textFieldStyle);
        captchaField.setMaxLength(10);
        // Brings back text typed before this group was rebuilt.
        if (!app.getAppController().getCaptchaText().equals("")) {
            captchaField.setText(app.getAppController().getCaptchaText());
        }
        // The text field exactly overlays the centre piece, so the caps frame the typed text.
        captchaField.setWidth(centerPart.getWidth());
        captchaField.setHeight(rightSize);
        captchaField.setPosition(centerPart.getX(), 0);
        captchaField.setName("tfCaptcha");
        captchaField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField textField, char c) {
                // Copies the whole field text on each key, which keeps the controller copy current
                // for rebuilds.
                app.getAppController().setCaptchaText(captchaField.getText());
            }
        });
        captchaField.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // This runs in the capture phase, before the field's own handling. It turns on
                // continuous rendering, clears the name-touched flag and records whether the name
                // field, found on the stage by its name, is empty (status 0) or filled (status 1).
                Gdx.graphics.setContinuousRendering(true);
                app.startScreen.nameFieldTouched = false;
                if (((TextField) app.stage.getRoot().findActor("textFieldToEnterName")).getText().equals("")) {
                    app.startScreen.nameStatus = 0;
                }
                else app.startScreen.nameStatus = 1;
                return true;
            }
        });
        addActor(captchaField);
    }

    public void layoutCaptcha(float screenWidth, float screenHeight) {
        float y;
        if (app.getMenuHandler().isTablet()) {
            // On tablets the height is derived from the bottom bar offset: screen height 1000,
            // offset 100 and group height 100 give y = (1000 + 95) × 0.5 − 100 = 447.5. On phones
            // the group's bottom sits at 80% of the screen height.
            y = (screenHeight+0.95f* app.getAppController().getBottomBarOffset())*0.5f-getHeight();
        }
        else y = screenHeight*0.80f;
        // Centres the group horizontally.
        setPosition((screenWidth-getWidth())*0.5f, y);
    }
}
