/*
 * One-shot action that puts a dealt card back at its z-index in the fan, read from its name.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.pelmelin.durak.utils.Card;

class RestoreZIndexAction extends Action {
    final RoundStartListener listener;
    final Card card;

    RestoreZIndexAction(RoundStartListener aListener, Card aCard) {
        listener = aListener;
        card = aCard;
    }

    @Override
    public boolean act(float delta) {
        //set z-index to restore the order in the fan
        card.setZIndex(Integer.parseInt(
                card.getName().substring(1, card.getName().length())));
        return true;
    }
}
