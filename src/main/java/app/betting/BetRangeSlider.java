/*
 * Draws a two-handle slider that picks a lower and an upper bet on a logarithmic track, with one
 * scale label per power of ten from the stats minimum bet up to the maximum. Each handle's x comes
 * from its bet as minX + (maxX-minX)*(log10(bet)-log10(betMin))/(labelCount-1). Dragging maps back
 * through valueAt, which snaps to an entry of the connection's betValues using the matching
 * scaleValues positions. Both handles share leftBet and rightBet and keep the upper bet at least
 * ten times the lower one, and releasing a handle writes its bet to stats and preferences. resize
 * and rebuildScale recompute minX, maxX, the labels and scaleValues after the layout or the bet
 * limits change.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.json.JSONArray;
import org.json.JSONException;

import com.pelmelin.CardGameApp;

public class BetRangeSlider extends Group {
    CardGameApp app;
    Image leftHandle, rightHandle, bubble;
    Image track, trackFill;
    Label[] scaleLabels;
    /**
     * Number of scale labels, one per power of ten from betMin; it is never below 2, so the
     * (labelCount-1) divisor in the position formula stays non-zero.
     */
    int labelCount = 2;
    /**
     * Lowest and highest x a handle's left edge may take; both subtract half a handle width so the
     * handle's centre, not its edge, lands on the track ends.
     */
    int minX, maxX;
    /**
     * X position of each betValues entry, matched by index; valueAt reads it to turn a drag
     * position back into a bet.
     */
    JSONArray scaleValues;
    ScaledLabel valueLabel;
    /**
     * Current bets of the two handles; dragging changes them, and they are saved only on touchUp.
     */
    long leftBet, rightBet;

    public BetRangeSlider(float x, float y, float w, float h){
        app = (CardGameApp) Gdx.app.getApplicationListener();
        setBounds(x,y,w,h);
        leftBet = app.getAppController().getStats().getBetLeft();
        rightBet = app.getAppController().getStats().getBetRight();

        // Example: betMin 100 and betMax 100000 give log10(1000)+1 = 4 labels, for 100, 1K, 10K
        // and 100K.
        labelCount = (int)(Math.log10(app.getAppController().getStats().getBetMax()/app.getAppController().getStats().getBetMin()))+1;
        if (labelCount < 2) labelCount = 2;

        track = new Image(app.getAppController().getUiAtlas().findRegion("bet_line"));
        track.setBounds(0.05f*getWidth(),0.2f*getHeight(),0.9f*getWidth(),0.3f*h);
        addActor(track);
        trackFill = new Image(app.getAppController().getUiAtlas().findRegion("bet_line_sel"));
        trackFill.setSize(track.getWidth()*0.5f,track.getHeight()*0.4f);
        trackFill.setPosition(track.getWidth()*0.25f,track.getY()+(track.getHeight()-trackFill.getHeight())*0.5f);
        addActor(trackFill);

        scaleLabels = new Label[labelCount];
        for (int i = 0; i < labelCount; i++) {
            // Label i shows 10^(i+log10(betMin)), which is betMin*10^i, so with betMin 100 the
            // labels read 100, 1000, 10000 and so on before formatting.
            scaleLabels[i] = new Label(app.formatCompactNumber((long)Math.pow(10,i+Math.log10(app.getAppController().getStats().getBetMin()))),app.getAppController().getWhiteStyle());
            scaleLabels[i].setTouchable(Touchable.disabled);
            scaleLabels[i].setFontScale(app.getTextStyles().fontScale*0.12f);
            scaleLabels[i].setHeight(h*0.25f);
            scaleLabels[i].setPosition(track.getX()+i*(maxX-minX)/(labelCount-1),track.getY()-scaleLabels[i].getHeight());
            addActor(scaleLabels[i]);
        }
        // JSONArray of X values for scale positions
        scaleValues = new JSONArray();
        // When no bet list is held yet, sends "gb" to the connection and seeds betValues with four
        // values, so the later loops and valueAt have entries to read.
        if (app.getConnection().betValues == null) {
            app.getConnection().sendCommand("gb");

            scaleValues = new JSONArray();
            app.getConnection().betValues = new JSONArray();
            app.getConnection().betValues.put(100);
            app.getConnection().betValues.put(250);
            app.getConnection().betValues.put(500);
            app.getConnection().betValues.put(1000);
            for (int i = 0; i < 4; i++) {
                try {
                    scaleValues.put((maxX - minX) * ((Math.log10(app.getConnection().betValues.optDouble(i)) - 2)) / 4 + minX);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        leftHandle = new Image(app.getAppController().getUiAtlas().findRegion("roller_in_square"));
        leftHandle.setSize(3*track.getHeight(),3*track.getHeight());
        // 0.02310231 of the track width is the inset at each end; subtracting half the handle
        // width puts the handle's centre on the inset point.
        minX = (int) (track.getX() + track.getWidth()*0.02310231f-leftHandle.getWidth()/2);
        maxX = (int) (track.getX()+track.getWidth()-track.getWidth()*0.02310231f-leftHandle.getWidth()/2);
        // Places the handle by the log formula; e.g. minX 0, maxX 300, labelCount 4, betMin 100
        // and leftBet 1000 give 300*(3-2)/3 = 100.
        leftHandle.setPosition((float)((maxX-minX)*(Math.log10(leftBet) - Math.log10(app.getAppController().getStats().getBetMin()))/(labelCount-1) + minX),track.getY()+track.getHeight()/2-leftHandle.getWidth()/2);
        addActor(leftHandle);
        rightHandle = new Image(app.getAppController().getUiAtlas().findRegion("roller_in_square"));
        rightHandle.setSize(3*track.getHeight(),3*track.getHeight());
        maxX = (int) (track.getX()+track.getWidth()-track.getWidth()*0.02310231f-rightHandle.getWidth()/2);
        rightHandle.setPosition((float)((maxX-minX)*(Math.log10(rightBet) - Math.log10(app.getAppController().getStats().getBetMin()))/(labelCount-1) + minX),track.getY()+track.getHeight()/2-rightHandle.getWidth()/2);
        addActor(rightHandle);

        // Built here because minX and maxX are now set; entry i is the x where betValues[i] sits,
        // by the same log formula as the handles.
        scaleValues = new JSONArray();
        for (int i = 0; i < app.getConnection().betValues.length(); i++) {
            try {
                scaleValues.put((maxX - minX) * ((Math.log10(app.getConnection().betValues.optDouble(i)) - Math.log10(app.getAppController().getStats().getBetMin()))) / (labelCount-1) + minX);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        bubble = new Image(app.getAppController().getUiAtlas().findRegion("slider_bubble"));
        // Bubble size is a fixed fraction of the handle, so it scales with the track.
        bubble.setSize(0.85087717f*leftHandle.getWidth(),0.48245615f*leftHandle.getHeight());
        bubble.setVisible(false);
        // Only y is fixed here; x is set on each drag to centre the bubble over the moving handle.
        bubble.setY(leftHandle.getY()+0.71929824f*leftHandle.getHeight());
        addActor(bubble);

        // The text is replaced with the dragged bet before the label is first made visible.
        valueLabel = new ScaledLabel("5.55K",app.getAppController().getWhiteStyle(), 1f,Touchable.disabled,bubble.getWidth()*0.98f,h*0.2f,1,bubble.getWidth()*0.01f, bubble.getY()+bubble.getHeight()*0.3f);

        if (app.getMenuHandler().isTablet()) {
            valueLabel.setFontScale(app.getTextStyles().fontScale * 0.15f);
        }
        else{
            valueLabel.setFontScale(app.getTextStyles().fontScale * 0.2f);
        }
        valueLabel.setVisible(false);
        addActor(valueLabel);

        // The fill starts at the left handle's centre; both handles share a width, so the x gap
        // between them also makes it end at the right handle's centre.
        trackFill.setWidth(rightHandle.getX()-leftHandle.getX());
        trackFill.setX(leftHandle.getX() + leftHandle.getWidth()/2);

        leftHandle.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning true claims the touch, so this handle receives touchDragged and
                // touchUp.
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Only the release commits the bet: stats are updated and the value is flushed to
                // preferences under "betLeft".
                app.getAppController().getStats().setBetLeft(leftBet);
                app.getAppController().getPreferences().putLong("betLeft", leftBet);
                app.getAppController().getPreferences().flush();
                bubble.setVisible(false);
                valueLabel.setVisible(false);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {


                // Pointer x, in this group's coordinates, is offset by half a handle so that the centre follows the finger,
                // then clamped to the track limits.
                float absX = leftHandle.getX()+x-leftHandle.getWidth()/2;
                if (absX < minX){
                    absX = minX;
                }
                else if (absX > maxX){
                    absX = maxX;
                }
                // Passing true makes valueAt return the upper value of the interval this x falls
                // in.
                long valueAt = valueAt(absX, true);
                // The left bet may move only while the right bet stays at least ten times it; e.g.
                // with rightBet 1000 a value of 100 is accepted but 250 is refused, since 2500 >
                // 1000.
                if (valueAt*10 <= rightBet) {
                    leftHandle.setX(absX);

                    trackFill.setWidth(rightHandle.getX()-leftHandle.getX());
                    trackFill.setX(leftHandle.getX() + leftHandle.getWidth()/2);
                    bubble.setX(absX+leftHandle.getWidth()/2- bubble.getWidth()/2);
                    valueLabel.setText(""+app.formatCompactNumber(valueAt));
                    valueLabel.setPosition(bubble.getX() + bubble.getWidth() / 2 - valueLabel.getWidth() / 2, bubble.getY() + 0.6f * bubble.getHeight() - valueLabel.getHeight() / 2);
                    bubble.setVisible(true);
                    valueLabel.setVisible(true);

                    leftBet = valueAt;
                }
                // Ведем leftHandle пока не упремся в rightHandle и не будем пытаться сдвинуть правый
                else{
                    // Snaps to the x of rightBet/10 (integer division), the highest left bet the
                    // ten-times rule allows.
                    absX = (float) ((maxX - minX) * (Math.log10(rightBet / 10) - Math.log10(app.getAppController().getStats().getBetMin())) / (labelCount - 1) + minX);
                    leftHandle.setX(absX);

                    trackFill.setWidth(rightHandle.getX()-leftHandle.getX());
                    trackFill.setX(leftHandle.getX() + leftHandle.getWidth()/2);
                    bubble.setX(absX+leftHandle.getWidth()/2- bubble.getWidth()/2);
                    valueLabel.setText(""+app.formatCompactNumber(rightBet/10));
                    valueLabel.setPosition(bubble.getX() + bubble.getWidth() / 2 - valueLabel.getWidth() / 2, bubble.getY() + 0.6f * bubble.getHeight() - valueLabel.getHeight() / 2);
                    bubble.setVisible(true);
                    valueLabel.setVisible(true);

                    leftBet = rightBet/10;
                }
            }
        });

        rightHandle.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Commits the right bet the same way, under "betRight".
                app.getAppController().getStats().setBetRight(rightBet);
                app.getAppController().getPreferences().putLong("betRight", rightBet);
                app.getAppController().getPreferences().flush();
                bubble.setVisible(false);
                valueLabel.setVisible(false);
            }


            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {

                float absX = rightHandle.getX()+x-rightHandle.getWidth()/2;
                if (absX < minX){
                    absX = minX;
                }
                else if (absX > maxX){
                    absX = maxX;
                }
                // Passing false makes valueAt return the lower value of its interval, so the right
                // handle rounds down while the left rounds up.
                long valueAt = valueAt(absX, false);
                // Integer division: with leftBet 100, a value of 1000 passes (100 >= 100) while
                // 500 fails (50 < 100).
                if (valueAt/10 >= leftBet) {
                    rightHandle.setX(absX);

                    trackFill.setWidth(rightHandle.getX()-leftHandle.getX());
                    trackFill.setX(leftHandle.getX() + leftHandle.getWidth()/2);
                    bubble.setX(absX+rightHandle.getWidth()/2- bubble.getWidth()/2);
                    valueLabel.setText(""+app.formatCompactNumber(valueAt));
                    valueLabel.setPosition(bubble.getX() + bubble.getWidth() / 2 - valueLabel.getWidth() / 2, bubble.getY() + 0.6f * bubble.getHeight() - valueLabel.getHeight() / 2);

                    bubble.setVisible(true);
                    valueLabel.setVisible(true);

                    rightBet = valueAt;
                }
                // Ведем rightHandle пока не упремся в leftHandle и не будем пытаться сдвинуть его
                else{
                    // Snaps to the x of leftBet*10, the lowest right bet the rule allows.
                    absX = (float) ((maxX - minX) * (Math.log10(leftBet * 10) - Math.log10(app.getAppController().getStats().getBetMin())) / (labelCount - 1) + minX);
                    rightHandle.setX(absX);

                    trackFill.setWidth(rightHandle.getX()-leftHandle.getX());
                    trackFill.setX(leftHandle.getX() + leftHandle.getWidth()/2);
                    bubble.setX(absX+rightHandle.getWidth()/2- bubble.getWidth()/2);
                    valueLabel.setText(""+app.formatCompactNumber(leftBet*10));
                    valueLabel.setPosition(bubble.getX() + bubble.getWidth() / 2 - valueLabel.getWidth() / 2, bubble.getY() + 0.6f * bubble.getHeight() - valueLabel.getHeight() / 2);
                    bubble.setVisible(true);
                    valueLabel.setVisible(true);

                    rightBet = leftBet*10;
                }

            }
        });
    }

    // Возвращает ставку для позиции x на шкале
    private long valueAt(float x, boolean left) {
        // Positions at or left of the first mark, and any x outside every interval, fall back to
        // the first bet value.
        long result = app.getConnection().betValues.optLong(0);
        for (int i = 0; i < scaleValues.length()-1; i++) {
            // Intervals are open on the left and closed on the right; e.g. with marks at 0, 40, 70
            // and 100, x 50 lies in (40, 70] and gives betValues[2] for the left handle and
            // betValues[1] for the right.
            if (x > scaleValues.optDouble(i) && x <= scaleValues.optDouble(i + 1)) {
                if (left) {
                    result = app.getConnection().betValues.optLong(i + 1);
                }
                else {
                    result = app.getConnection().betValues.optLong(i);
                }
            }
        }
        // The drag clamp sets x to exactly maxX, which picks the last bet whatever the intervals
        // gave.
        if (x == maxX){
            result = app.getConnection().betValues.optLong(app.getConnection().betValues.length()-1);
        }
        return result;
    }

    /**
     * Only width and y change; the track keeps its height and y, so the handles' y positions stay
     * valid.
     */
    public void resize(float width, float y){
        setWidth(width);
        setY(y);

        track.setWidth(0.9f*width);
        track.setX(0.05f*width);

        // These bounds depend on the new track width, so they are recomputed before the handles
        // are placed and before rebuildScale reads them.
        minX = (int) (track.getX() + track.getWidth()*0.02310231f-leftHandle.getWidth()/2);
        maxX = (int) (track.getX()+track.getWidth()-track.getWidth()*0.02310231f-rightHandle.getWidth()/2);
        leftHandle.setPosition((float)((maxX-minX)*(Math.log10(leftBet) - Math.log10(app.getAppController().getStats().getBetMin()))/(labelCount-1) + minX),track.getY()+track.getHeight()/2-leftHandle.getWidth()/2);
        rightHandle.setPosition((float)((maxX-minX)*(Math.log10(rightBet) - Math.log10(app.getAppController().getStats().getBetMin()))/(labelCount-1) + minX),track.getY()+track.getHeight()/2-rightHandle.getWidth()/2);
        trackFill.setWidth(rightHandle.getX()-leftHandle.getX());
        trackFill.setX(leftHandle.getX() + leftHandle.getWidth()*0.5f);

        // Rebuilds the labels and scaleValues from the new minX and maxX; without it valueAt would
        // map drags with the old positions.
        rebuildScale();
    }

    /**
     * Recomputes labelCount from the current stats, so new bet limits change how many powers of
     * ten the track shows.
     */
    public void rebuildScale(){
        if(scaleLabels != null) for (int i = 0; i < scaleLabels.length; i++) {
            // Old labels are detached first because labelCount may no longer match the array
            // length.
            scaleLabels[i].remove();
        }
        labelCount = (int)(Math.log10(app.getAppController().getStats().getBetMax()/app.getAppController().getStats().getBetMin()))+1;
        if (labelCount < 2) labelCount = 2;
        scaleLabels = new Label[labelCount];
        for (int i = 0; i < labelCount; i++) {
            scaleLabels[i] = new Label(app.formatCompactNumber((long)Math.pow(10,i+Math.log10(app.getAppController().getStats().getBetMin()))),app.getAppController().getWhiteStyle());
            scaleLabels[i].setTouchable(Touchable.disabled);
            scaleLabels[i].setFontScale(app.getTextStyles().fontScale*0.12f);
            scaleLabels[i].setHeight(getHeight()*0.25f);
            // Labels are spaced evenly from the track's left edge; i*(maxX-minX)/(labelCount-1) is
            // integer arithmetic, so the offsets are whole units.
            scaleLabels[i].setPosition(track.getX()+i*(maxX-minX)/(labelCount-1),track.getY()-scaleLabels[i].getHeight());
            addActor(scaleLabels[i]);
        }

        leftHandle.setPosition((float)((maxX-minX)*(Math.log10(leftBet) - Math.log10(app.getAppController().getStats().getBetMin()))/(labelCount-1) + minX),track.getY()+track.getHeight()/2-leftHandle.getWidth()/2);
        // The labels were just added after the handles, so raising the handles' z-index keeps them
        // drawn above the labels.
        leftHandle.setZIndex(100);
        rightHandle.setPosition((float)((maxX-minX)*(Math.log10(rightBet) - Math.log10(app.getAppController().getStats().getBetMin()))/(labelCount-1) + minX),track.getY()+track.getHeight()/2-rightHandle.getWidth()/2);
        rightHandle.setZIndex(100);
        trackFill.setWidth(rightHandle.getX()-leftHandle.getX());
        trackFill.setX(leftHandle.getX() + leftHandle.getWidth()/2);


        // This must follow any change to minX, maxX or labelCount, because valueAt compares drag
        // positions with these x values.
        scaleValues = new JSONArray();
        for (int i = 0; i < app.getConnection().betValues.length(); i++) {
            try {
                scaleValues.put((maxX - minX) * ((Math.log10(app.getConnection().betValues.optDouble(i)) - Math.log10(app.getAppController().getStats().getBetMin()))) / (labelCount - 1) + minX);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
