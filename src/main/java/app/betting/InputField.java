package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.CardGameApp;

/**
 * A one-line text field on the "center"/"right" field background, optionally with the "Input name"
 * title above it. The width follows the screen; the height is 7% of the screen height per line.
 */
public class InputField extends Group {

    CardGameApp app;
    Stage stage;
    boolean withTitle;
    boolean closeOnEnter;
    ScaledLabel title;
    Image centerBackground, rightBackground;
    public TextField textField;

    /**
     * @param text         initial text
     * @param x            left edge
     * @param topY         top edge of the area the field is placed in
     * @param stage        the stage whose keyboard focus the field takes and gives back
     * @param withTitle    show the "Input name" title above the field
     * @param closeOnEnter Enter or return hides the keyboard and drops the focus
     */
    public InputField(String text, float x, float topY, Stage stage, boolean withTitle, boolean closeOnEnter) {
        app = (CardGameApp) Gdx.app.getApplicationListener();
        this.stage = stage;
        this.withTitle = withTitle;
        this.closeOnEnter = closeOnEnter;

        if (withTitle) {
            title = new ScaledLabel(app.getTexts().translate("Input name"), app.getAppController().getWhiteStyle(), 0.4f,
                    Touchable.disabled, 0, 0, 1, 0, 0);
            addActor(title);
        }

        centerBackground = new Image(app.getAppController().getUiAtlas().findRegion("center"));
        rightBackground = new Image(app.getAppController().getUiAtlas().findRegion("right"));
        addActor(centerBackground);
        addActor(rightBackground);

        TextField.TextFieldStyle style = new TextField.TextFieldStyle(app.getTextStyles().arialFont, Color.WHITE,
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("cursor")), null, null);
        textField = new TextField(text, style);
        textField.setOnlyFontChars(false);
        textField.setMaxLength(64);
        textField.setMessageText(app.getTexts().translate("Your name"));
        textField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField field, char c) {
                // Enter or return ends input the same way as hiding the keyboard.
                if (InputField.this.closeOnEnter && (c == '\n' || c == '\r')) {
                    field.getOnscreenKeyboard().show(false);
                    InputField.this.stage.setKeyboardFocus(null);
                    Gdx.graphics.requestRendering();
                }
            }
        });
        addActor(textField);

        setX(x);
        layout(topY, app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    /**
     * Puts the cursor after the text and asks for a frame, so a text set from outside shows at once.
     */
    public void refresh() {
        textField.setCursorPosition(textField.getText().length());
        Gdx.graphics.requestRendering();
    }

    /**
     * Lays the field out for a screen of w by h. The field is 90% of the width; the right cap keeps
     * its aspect ratio and the centre piece fills the rest. Without a container (a Table sets the
     * position itself) the field hangs below topY.
     */
    public void layout(float topY, float w, float h) {
        float lineHeight = h * 0.07f;
        float width = w * 0.9f;
        float height = withTitle ? lineHeight * 2 : lineHeight;
        setSize(width, height);
        if (getParent() == null) setY(topY - height);

        if (withTitle) {
            title.setBounds(0, lineHeight, width, lineHeight);
        }
        rightBackground.setSize(rightBackground.getPrefWidth() * lineHeight / rightBackground.getPrefHeight(), lineHeight);
        centerBackground.setBounds(0, 0, width - rightBackground.getWidth(), lineHeight);
        rightBackground.setPosition(centerBackground.getRight(), 0);
        textField.setSize(centerBackground.getWidth(), lineHeight * 0.9f);
        textField.setPosition(width * 0.02f, lineHeight * 0.05f);
    }

}
