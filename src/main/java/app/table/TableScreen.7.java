package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;

import app.betting.ScaledLabel;
import app.game.model.BottomBar;
import app.game.model.CardsOverlay;
import app.game.model.SeatSlot;
import app.net.JsonCallback;
import app.settings.CardHand;
import java.util.Random;
import org.json.JSONObject;

/**
 * This screen plays the table side of card moves: other seats' attacks and defences land in table
 * slots, and cards taken back return to the seat that played them.
 */
public class TableScreen implements Screen {

    float baseDelay = 0.5f, moveDelay = 0.3f, fadeDuration = 0.3f;
    public float cardMoveDuration = 0.3f;
    Group overlayGroup, overlayGroup2;
    public Card[] cards;
    public Image deckImage;
    Image deckImage2;
    public Group overlay;
    public CardsOverlay discardPile;
    public BottomBar actionPanel;
    public ScaledLabel avatar;
    ScaledLabel bannerLabel, bonusLabel, rightSeat;
    /**
     * The application listener is read when the screen is constructed, so Gdx.app must already be
     * set at that point.
     */
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    public GameController controller;
    CardHand gameState;
    boolean hasDiscardPile;
    boolean busy;
    /**
     * clearTask runs on actionTimer and resetTask on actionTimer2. Keeping them on separate timers
     * lets either be cleared without cancelling the other.
     */
    Timer.Task resetTask, clearTask;
    Timer timer, pauseTimer;
    Timer actionTimer = new Timer();
    Timer actionTimer2 = new Timer();

    public Random random;

    RSTGamePlace[] places;
    Group playerGroup, attackGroup, discardGroup, handGroup;
    Image avatarImage;
    ScaledLabel[] players;
    InfoPanel chatBox;

    JsonCallback onAttackCard = new JsonCallback(){
        @Override
        public void onResponse(String type, JSONObject jsonObject){
            // busy is set at the start of each event. The early exit below clears it straight
            // away.
            busy = true;
            controller.table.lastIndex++;
            int id = jsonObject.optInt("id");
            int index = indexOfPlace(id);
            String card = jsonObject.optString("c");

            // Seat cards are named seat id plus hand position, so "count-1" finds the topmost card
            // of that seat's hand.
            final Card lastCard = (Card) places[index].findActor(""+id+(gameState.counts[id]-1));
            int myIndex = indexOfCard(card);
            if (myIndex==-1 || lastCard==null){
                updateZOrder();
                busy=false;
                return;
            }
            //заменяем открытую карту на присланную
            if (!lastCard.code.equals(card)){
                if (!lastCard.code.isEmpty()){
                    myIndex = indexOfCard(lastCard.code);
                    int i = indexOfCard(card);
                    cards[i].setCode(lastCard.code, controller);
                }else {
                    cards[myIndex].setCode("", controller);
                }
                lastCard.setCode(card, controller);
                cards[myIndex] = null;
                cards[myIndex] = lastCard;
            }
            cards[myIndex].clearActions();
            cards[myIndex].clearListeners();
            cards[myIndex].setName("");
            cards[myIndex].addListener(cardClickListener(card, 1));
            cards[myIndex].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
            cards[myIndex].state = 2;
            cards[myIndex].setOrigin(0,0);

            // The decrement comes after the lookup above, so the second lookup below finds the
            // next card down, which becomes the new top.
            gameState.counts[id]--;

            SeatSlot sl = controller.table.addCard(card, "", false);
            sl.setZIndex(1000);

            // Offsets are random per card. nextInt(51)/10f gives 0.0 to 5.0 in steps of 0.1,
            // scaled by width/480. On a 960-wide screen, marginLeft falls between -4 and -14.
            sl.marginLeft = (-2.0f-random.nextInt(51)/10f)*(app.getAppController().getScreenWidth()/480f);
            sl.marginRight = (2.0f+random.nextInt(51)/10f)*(app.getAppController().getScreenWidth()/480f);
            // marginTop is not width-scaled because it is used as the rotation angle, 2 to 7
            // degrees.
            sl.marginTop = (2.0f+random.nextInt(51)/10f);

            // This converts the card's position from seat coordinates to slot coordinates, so
            // re-parenting it into the slot starts the move from where it already was on screen.
            float nx = -sl.getX() + places[index].getX() + cards[myIndex].getX()- controller.table.getX(),
                    ny = -sl.getY() + places[index].getY() + cards[myIndex].getY()- controller.table.getY();
            cards[myIndex].setPosition(nx+cards[myIndex].getWidth()*0.5f, ny+cards[myIndex].getHeight()*0.5f);
            sl.addActor(cards[myIndex]);

            // Timer.clear cancels every task on this timer, so only one clearTask is ever pending.
            // Each new event restarts its 2.5 s countdown.
            actionTimer.clear();
            actionTimer.scheduleTask(clearTask, 2.5f);
            final int myndx = myIndex;
            Actor a = cards[myIndex];
            a.addAction(Actions.sequence(Actions.parallel(
                    Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, cardMoveDuration),
                    Actions.moveTo((sl.getWidth()-cards[myIndex].getWidth()* controller.overlapRatio)*0.5f+sl.marginLeft,
                            (sl.slotY-cards[myIndex].getHeight()* controller.overlapRatio)*0.5f+sl.marginRight,
                            cardMoveDuration),
                    Actions.rotateTo(sl.marginTop, cardMoveDuration)),
                    Actions.run(new Runnable() {
                        public void run() {
                            cards[myndx].setPosition((sl.slotX-cards[myndx].getWidth()* controller.overlapRatio)*0.5f+sl.marginLeft,
                                    (sl.slotY-cards[myndx].getHeight()*controller.overlapRatio)*0.5f+sl.marginRight);
                            cards[myndx].setRotation(sl.marginTop);
                            if (app.getSocialController().soundEnabled)
                                app.getSocialController().sounds.get(random.nextInt(3)+1).play();
                            cards[myndx].setScale(controller.overlapRatio);
                            // The attack card drops to the bottom of its slot so that a later
                            // beating card is drawn over it.
                            cards[myndx].setZIndex(0);
                        }
                    })
                    ));

            final int myid = id;
            Card ch = (Card) places[index].findActor(""+id+(gameState.counts[id]-1));
            if (ch!=null){
                actionTimer.clear();
                actionTimer.scheduleTask(clearTask, 2.5f);
                float nnx = places[index].getWidth()*0.5f-ch.getWidth()*0.5f;
                final Card ch2 = ch;
                ch.addAction(Actions.parallel(Actions.moveTo(nnx, computeCardY(id, gameState.counts[id], gameState.counts[id]) -ch.getHeight(),
                        cardMoveDuration), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        animateHandFan(ch2, myid, gameState.counts[myid], 0, cardMoveDuration);
                    }
                })));
            }

            // resetTask fires just after the move ends. With cardMoveDuration 0.3 it runs at 0.35
            // s.
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, cardMoveDuration+0.05f);
        }
    };

    JsonCallback onAttackCardAlt = new CardPlayListener(this);

    JsonCallback onDefendCard = new JsonCallback(){
        @Override
        public void onResponse(String type, JSONObject jsonObject){
            busy = true;
            controller.table.lastIndex++;
            int id = jsonObject.optInt("id");
            int index = indexOfPlace(id);
            String card = jsonObject.optString("c");
            String beat = jsonObject.optString("b");

            final Card fakeCard = (Card) places[index].findActor(""+id+(gameState.counts[id]-1));
            int myIndex = indexOfCard(beat);
            if (myIndex==-1 || fakeCard==null){
                updateZOrder();
                busy=false;
                return;
            }
            //заменяем открытую карту на присланную
            if (!fakeCard.code.equals(beat)){
                if (!fakeCard.code.isEmpty()){
                    myIndex = indexOfCard(fakeCard.code);
                    int i = indexOfCard(beat);
                    cards[i].setCode(fakeCard.code, controller);
                }else {
                    cards[myIndex].setCode("", controller);
                }
                fakeCard.setCode(beat, controller);;
                cards[myIndex] = null;
                cards[myIndex] = fakeCard;
            }
            cards[myIndex].clearActions();
            cards[myIndex].clearListeners();
            cards[myIndex].setName("");
            cards[myIndex].addListener(cardClickListener(card, 1));
            cards[myIndex].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
            cards[myIndex].state = 2;
            cards[myIndex].setOrigin(0,0);

            // For a defence, addCard may return null. In that case the card is not moved and the
            // seat count is left unchanged.
            SeatSlot sl = controller.table.addCard(card, beat, true);
            if (sl!=null){
                sl.setZIndex(1000);
                gameState.counts[id]--;

                // nextInt(41)/10f gives 0.0 to 4.0. At width 480, overlapX is 3 to 7 and overlapY
                // is -3 to -7. marginBottom is the rotation, -5 to -9 degrees.
                sl.overlapX = (3.0f+random.nextInt(41)/10f)*(app.getAppController().getScreenWidth()/480f);
                sl.overlapY = (-3.0f-random.nextInt(41)/10f)*(app.getAppController().getScreenWidth()/480f);
                sl.marginBottom = -5.0f-random.nextInt(41)/10f;

                float nx = -sl.getX() + places[index].getX() + cards[myIndex].getX()- controller.table.getX(),
                        ny = -sl.getY() + places[index].getY() + cards[myIndex].getY()- controller.table.getY();
                cards[myIndex].setPosition(nx+cards[myIndex].getWidth()*0.5f, ny+cards[myIndex].getHeight()*0.5f);
                sl.addActor(cards[myIndex]);

                actionTimer.clear();
                actionTimer.scheduleTask(clearTask, 2.5f);
                final int myndx = myIndex;
                Actor a = cards[myIndex];
                a.addAction(Actions.sequence(Actions.parallel(
                        Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, cardMoveDuration),
                        Actions.moveTo((sl.slotX-cards[myIndex].getWidth()* controller.overlapRatio)*0.5f+sl.overlapX,
                                (sl.slotY-cards[myIndex].getHeight()* controller.overlapRatio)*0.5f+sl.overlapY,
                                cardMoveDuration),
                        Actions.rotateTo(sl.marginBottom, cardMoveDuration)),
                        Actions.run(new Runnable() {
                            public void run() {
                                cards[myndx].setPosition((sl.slotX-cards[myndx].getWidth()* controller.overlapRatio)*0.5f+sl.overlapX,
                                        (sl.slotY-cards[myndx].getHeight()* controller.overlapRatio)*0.5f+sl.overlapY);
                                cards[myndx].setRotation(sl.marginBottom);
                                if (app.getSocialController().soundEnabled)
                                    app.getSocialController().sounds.get(random.nextInt(3)+1).play();
                                cards[myndx].setScale(controller.overlapRatio);
                                // z-index 1 keeps the beating card above the attack card, which
                                // sits at 0.
                                cards[myndx].setZIndex(1);
                                // addActor on the same parent moves the card to the end of the
                                // slot's children. The beating card therefore draws above the
                                // attack card, which was given z-index 0.
                                sl.addActor(cards[myndx]);
                            }
                        })
                ));

                final int myid = id;
                Card ch = (Card) places[index].findActor(""+id+(gameState.counts[id]-1));
                if (ch!=null){
                    actionTimer.clear();
                    actionTimer.scheduleTask(clearTask, 2.5f);
                    float nnx = places[index].getWidth()*0.5f-ch.getWidth()*0.5f;
                    final Card ch2 = ch;
                    ch.addAction(Actions.parallel(Actions.moveTo(nnx, computeCardY(id, gameState.counts[id], gameState.counts[id]) -ch.getHeight(),
                            cardMoveDuration), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            animateHandFan(ch2, myid, gameState.counts[myid], 0, cardMoveDuration);
                        }
                    })));
                }

                actionTimer2.clear();
                actionTimer2.scheduleTask(resetTask, cardMoveDuration+0.05f);
            }
        }
    };

    JsonCallback onDefendCardAlt = new CardEventHandler(this);

    public JsonCallback onOpponentAttack = new JsonCallback(){
        @Override
        public void onResponse(String type, JSONObject jsonObject){
            busy = true;
            // Cards only move back in the START or MY_WIN state. In any other state only the reset
            // is rescheduled.
            if (controller.state== GameController.GAME_STATE.START || controller.state== GameController.GAME_STATE.MY_WIN){
                int id = jsonObject.optInt("p");

                // Events for the player matching selectedCount go to the alternate handler, which
                // receives the type "rt" or "rb".
                if (id == controller.selectedCount){
                    onAttackCardAlt.onResponse("rt", jsonObject);
                }else {
                    // This reverses the lastIndex increment made when a card is played, because
                    // the card is leaving the table.
                    controller.table.lastIndex--;
                    String card = jsonObject.optString("c");
                    int index = indexOfPlace(id);
                    SeatSlot sl = controller.table.cards.get(controller.table.indexOfName(card));
                    // title holds the attack card's code. The defend handler reads subtitle, which
                    // holds the beating card's code.
                    int myIndex = indexOfCard(sl.title);
                    if (myIndex!=-1){
                        Card ch = cards[myIndex];
                        // The card is named with the count before the increment, so it becomes the
                        // new top of the hand. This matches the "id + (count-1)" lookup the play
                        // handlers use.
                        ch.setName(""+id + gameState.counts[id]);
                        gameState.counts[id]++;
                        final Card fakeCard = ch;
                        // With the origin at the top-centre, the shrink to minOverlap keeps the
                        // card's top edge in place.
                        ch.setOrigin(ch.getWidth()*0.5f, ch.getHeight());
                        // This is the reverse of the play handlers' conversion. It places the card
                        // at its slot spot, expressed in seat coordinates, before it is moved into
                        // the seat.
                        float nx = -(places[index].getX() - (controller.table.getX() + sl.getX() + (sl.getWidth()-controller.baseWidth* controller.overlapRatio)*0.5f+sl.marginLeft)),
                                ny = -(places[index].getY() - (controller.table.getY() + sl.getY() + (sl.getHeight()-controller.baseHeight* controller.overlapRatio)*0.5f+sl.marginRight));
                        ch.setPosition(nx, ny);
                        places[index].addActor(ch);
                        ch.state = id+40;
                        controller.table.removeCard(card, false);
                        playSpecialCard();
                        // The seat is raised so the card travelling back stays above the other
                        // seats during the animation.
                        places[index].setZIndex(1000);

                        ch.clearActions();
                        ch.clearListeners();

                        //выравниваем карты
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        final int myid = id;
                        // First half-step: move under the seat and shrink. Then set the z-index
                        // and turn the card face down. Second half-step: fan the hand. The total
                        // is baseDelay, 0.5 s by default.
                        ch.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(0, -ch.getHeight(), baseDelay *0.5f),
                                Actions.scaleTo(controller.minOverlap, controller.minOverlap, baseDelay *0.5f)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The name is the seat id followed by the hand position,
                                        // and substring(1) drops exactly one character, so this
                                        // parse holds only while the seat id is a single digit.
                                        // For example, "37" gives z-index 7.
                                        fakeCard.setZIndex(Integer.parseInt(fakeCard.getName().substring(1, fakeCard.getName().length())));
                                        fakeCard.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                    }
                                }),
                                Actions.parallel(Actions.moveTo(places[index].getWidth()*0.5f-fakeCard.getWidth()*0.5f,
                                        computeCardY(id, gameState.counts[id], gameState.counts[id])-fakeCard.getHeight(), baseDelay *0.5f),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                animateHandFan(fakeCard, myid, gameState.counts[myid], baseDelay *0.5f, baseDelay *0.5f);
                                            }
                                        })
                                )));
                    }
                }
                // setZIndex(1000) moves an actor to the end of its parent's children. Each call
                // here lands on top of the seat raised above, so the discard pile and then the
                // overlay stay drawn over the returning card.
                if (hasDiscardPile){
                    discardPile.setZIndex(1000);
                }
                if (overlay.isVisible()){
                    overlay.setZIndex(1000);
                }
            }

            // This runs even when the state check fails. resetTask fires at moveDelay*2, which is
            // 0.6 s with the defaults.
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, moveDelay *2);
        }
    };

    public JsonCallback onOpponentDefend = new JsonCallback(){
        @Override
        public void onResponse(String type, JSONObject jsonObject){
            busy = true;
            if (controller.state== GameController.GAME_STATE.START || controller.state== GameController.GAME_STATE.MY_WIN){
                int id = jsonObject.optInt("p");
                if (id == controller.selectedCount){
                    onDefendCardAlt.onResponse("rb", jsonObject);
                }else{
                    controller.table.lastIndex--;
                    String card = jsonObject.optString("b");
                    int index = indexOfPlace(id);
                    SeatSlot sl = controller.table.cards.get(controller.table.indexOfName(card));
                    int myIndex = indexOfCard(sl.subtitle);
                    if (myIndex!=-1){
                        Card ch = cards[myIndex];
                        ch.setName(""+id + gameState.counts[id]);
                        gameState.counts[id]++;
                        final Card fakeCard = ch;
                        ch.setOrigin(ch.getWidth()*0.5f, ch.getHeight());
                        float nx = -(places[index].getX() - (controller.table.getX() + sl.getX() + (sl.getWidth()-controller.baseWidth* controller.overlapRatio)*0.5f+sl.overlapX)),
                                ny = -(places[index].getY() - (controller.table.getY() + sl.getY() + (sl.getHeight()-controller.baseHeight* controller.overlapRatio)*0.5f+sl.overlapY));
                        ch.setPosition(nx, ny);
                        places[index].addActor(ch);
                        ch.state = id+40;
                        controller.table.removeCard(card, true);
                        playSpecialCard();
                        places[index].setZIndex(1000);

                        ch.clearActions();
                        ch.clearListeners();

                        //выравниваем карты
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        final int myid = id;
                        ch.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(0, -ch.getHeight(), baseDelay *0.5f),
                                Actions.scaleTo(controller.minOverlap, controller.minOverlap, baseDelay *0.5f)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        fakeCard.setZIndex(Integer.parseInt(fakeCard.getName().substring(1, fakeCard.getName().length())));
                                        fakeCard.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                    }
                                }),
                                Actions.parallel(Actions.moveTo(places[index].getWidth()*0.5f-fakeCard.getWidth()*0.5f,
                                        computeCardY(id, gameState.counts[id], gameState.counts[id])-fakeCard.getHeight(), baseDelay *0.5f),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                animateHandFan(fakeCard, myid, gameState.counts[myid], baseDelay *0.5f, baseDelay *0.5f);
                                            }
                                        })
                                )));

                    }
                }
                if (hasDiscardPile){
                    discardPile.setZIndex(1000);
                }
                if (overlay.isVisible()){
                    overlay.setZIndex(1000);
                }
            }
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, moveDelay *2);
        }
    };
}
