/*
 * Keeps one player's cards for a Durak table. set_cards builds normal and grey drawable maps,
 * keyed by suit symbol plus rank, and the 52 Card entries in cardsProperties. The hand lives in
 * normalOrder, grouped by suitOrder with the trump block last, and is copied into cardsInHand;
 * reverse_order and sort_by_value may reorder cardsInHand, and they and updateCardsParameters
 * write each card's x, y and r. Table cards sit in slotsOnField, placed from tables built by
 * set_slots_positions, and change_slots_areas_sizes recomputes their drop rectangles after each
 * change. set_game must precede set_cards, set_cards any use of cardsProperties, set_suit_order
 * hand insertions, and set_slots_positions table moves.
 */
package com.pelmelin.durak.controllers;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.DurakGame;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;

public class CardsController {
    /**
     * Maps each card key to its drawable. A key is the suit symbol followed by the rank text ("2"
     * to "10", "J", "Q", "K", "A"), and set_cards fills all 52 keys.
     */
    public HashMap<String, Drawable> cards;
    /**
     * Holds the same 52 keys as cards, drawn from the grey atlas; set_cards loads both maps from
     * the same region names.
     */
    public HashMap<String, Drawable> cardsGrey;
    public TextureAtlas cardAtlas;
    public TextureAtlas cardsGreyAtlas;
    
    public JSONArray highlightCards;
    /**
     * Together with byValueOrder this picks the display order applied after every insert and
     * delete: neither flag keeps normalOrder, this one alone reverses it, byValueOrder alone sorts
     * by rank, and both sort then reverse.
     */
    public boolean isInverseOrder = false;
    public boolean byValueOrder = false;
    public JSONArray orderArray;
    
    /**
     * Base size in pixels. set_game multiplies both values in place, so the 123:165 ratio is kept
     * but the values are screen-scaled only after that call.
     */
    public float cardWidth = 123.0f;
    public float cardHeight = 165.0f;
    public float minHandScale = 1.2f;
    public float maxHandScale = 1.4f;
    public float cardDeckScale = 0.7f;
    /**
     * set_slots_positions overwrites this with the capped table scale it computes.
     */
    public float cardTableScale = 0.8f;
    public float cardUserScale = 0.4f;
    public float cardAngleDeck = 15.0f;
    /**
     * Computed once at construction from the unscaled width 123, so it is 12.3 and does not follow
     * the scaling set_game applies later.
     */
    public float cardPadding = cardWidth * 0.1f;
    // Indexed by rank * 4 + suit (diamonds, hearts, spades, clubs), ranks from 2 to ace
	public Card[] cardsProperties = new Card[52];

    /**
     * Hand in display order; entries at numCardsInHand and beyond are stale. It is rebuilt from
     * normalOrder after each insert or delete and then only permuted, so it holds exactly the
     * cards normalOrder holds.
     */
    public String[] cardsInHand = new String[52];
    /**
     * Hand grouped by suit in suitOrder order, with ranks rising inside each block.
     * find_card_position relies on this grouping to find an insertion point, and
     * updateCardsParameters lays cards out by their index here.
     */
    String[] normalOrder = new String[52];
    public int numCardsInHand = 0;
    
    public String[] cardsToHanding = new String[52];
    public int numCardsToHanding = 0;
    public int numCardToOrder = 0;
    
    public String trumpCard = "";
    /**
     * Count of slots holding a card in cardOnSlot. A card placed with printedSide false goes into
     * bitCardOnSlot of an existing slot and leaves this count unchanged.
     */
    public int  numSlotOnField;
    /**
     * Read by find_empty_slot, which switches to a cyclic slot index when this is non-zero.
     */
    public int numOverSlots;
    public String[] discard;
    public int discardSize;
    /**
     * Holds (x, y) pairs of slot corners for every layout size. The layout for n slots starts at
     * return_slot_pos_index(n) and has n pairs, so 1+2+3+4+5+6 = 21 pairs fill the 42 floats.
     */
    public float[] slotsPositions;
    /**
     * Card origins inside the slots, indexed exactly like slotsPositions, so the same offset and
     * pair index read both tables.
     */
    public float[] cardsPositionsInSlots;
    /**
     * Up to 12 slots. The constructor creates the first six, and update_slots_positions reads
     * entries past six when more than six slots are counted.
     */
    public Slot[] slotsOnField = new Slot[12];
    
    public int numCardInDeck;
    
    /**
     * Holds one entry per suit, with the trump at index 3 after set_suit_order. pos is where that
     * suit's block starts in normalOrder and num is how many cards of that suit are in hand;
     * update_indexes keeps both in step.
     */
    SuitPos[] suitOrder;
    
    /**
     * Table area read by change_slots_areas_sizes and slots_for_three_cards when they split it
     * into drop rectangles.
     */
    float slArH, slArW, slArX, slArY;
    
    DurakGame game;

    /**
     * Creates only slots 0 to 5, each with empty strings. Every check in this class reads an empty
     * string (equals("")) as no card, so the table and the discard start empty.
     */
    public CardsController(){
        for(int i = 0; i < 6; i++){
            slotsOnField[i] = new Slot();
            slotsOnField[i].cardOnSlot = "";
            slotsOnField[i].bitCardOnSlot = "";
            slotsOnField[i].switchCard = false;
        }
        numSlotOnField = 0;
        numOverSlots = 0;
        discard = new String[52];
        discardSize = 0;
    }

    /**
     * Must run before set_cards and before any layout call, since those read game and the scaled
     * card size.
     */
    public void set_game(DurakGame newGame)
    {
        game = newGame;
        // Scales both sizes by appHeight / 240; for example, appHeight 720 gives a factor of 3,
        // height 495 and width 369.
        cardHeight *= (game.appController.appHeight/240.0f);
        cardWidth *= (game.appController.appHeight/240.0f);
        // Since 165 / 240 is above 0.27, this cap is always taken on a first call. The result is
        // height 0.27 * appHeight with the width scaled by the same factor, e.g. 194.4 by about
        // 144.9 for appHeight 720.
        if(cardHeight > (game.appController.appHeight * 0.27f)){
            float scale = (game.appController.appHeight * 0.27f) / cardHeight;
            cardHeight *= scale;
            cardWidth *= scale;
        }
    }

    /**
     * Loads both atlases, small or full size depending on appController.small. It then registers
     * each card's drawable and creates its Card entry at index rank * 4 + suit. It reads game, so
     * set_game must have run.
     */
    public void set_cards(){
        if(game.appController.small){
            cardAtlas = new TextureAtlas("packs/cards_small.pack");
            cardsGreyAtlas = new TextureAtlas("packs/cards_small_grey.pack");
        } else {
            cardAtlas = new TextureAtlas("packs/cards.pack");
            cardsGreyAtlas = new TextureAtlas("packs/cards_grey.pack");
        }

        Pixmap.setFilter(Pixmap.Filter.BiLinear);
        cards = new HashMap<>(52);
        cardsGrey = new HashMap<>(52);
        
        // Diamonds take offset 0 in each group of four: 2 at 0, 3 at 4, and so on up to 10 at (10
        // - 2) * 4 = 32.
        cards.put("\u26662", new TextureRegionDrawable(cardAtlas.findRegion("bubni2")));
        cardsProperties[0] = new Card("\u26662");
        cards.put("\u26663", new TextureRegionDrawable(cardAtlas.findRegion("bubni3")));
        cardsProperties[4] = new Card("\u26663");
        cards.put("\u26664", new TextureRegionDrawable(cardAtlas.findRegion("bubni4")));
        cardsProperties[8] = new Card("\u26664");
        cards.put("\u26665", new TextureRegionDrawable(cardAtlas.findRegion("bubni5")));
        cardsProperties[12] = new Card("\u26665");
        cards.put("\u26666", new TextureRegionDrawable(cardAtlas.findRegion("bubni6")));
        cardsProperties[16] = new Card("\u26666");
        cards.put("\u26667", new TextureRegionDrawable(cardAtlas.findRegion("bubni7")));
        cardsProperties[20] = new Card("\u26667");
        cards.put("\u26668", new TextureRegionDrawable(cardAtlas.findRegion("bubni8")));
        cardsProperties[24] = new Card("\u26668");
        cards.put("\u26669", new TextureRegionDrawable(cardAtlas.findRegion("bubni9")));
        cardsProperties[28] = new Card("\u26669");
        cards.put("\u266610", new TextureRegionDrawable(cardAtlas.findRegion("bubni10")));
        cardsProperties[32] = new Card("\u266610");
        // The language only changes which atlas regions are used for J, Q and A, and the K region
        // is the same in both branches. Map keys and array indices are identical either way.
        if(game.languageManager.getLanguage().equals("ru")){
            cards.put("\u2666J", new TextureRegionDrawable(cardAtlas.findRegion("bubni_J")));
            cardsProperties[36] = new Card("\u2666J");
            cards.put("\u2666Q", new TextureRegionDrawable(cardAtlas.findRegion("bubni_Q")));
            cardsProperties[40] = new Card("\u2666Q");
            cards.put("\u2666K", new TextureRegionDrawable(cardAtlas.findRegion("bubni_K")));
            cardsProperties[44] = new Card("\u2666K");
            cards.put("\u2666A", new TextureRegionDrawable(cardAtlas.findRegion("bubni_A")));
            cardsProperties[48] = new Card("\u2666A");
        } else {
            cards.put("\u2666J", new TextureRegionDrawable(cardAtlas.findRegion("bubni_Jen")));
            cardsProperties[36] = new Card("\u2666J");
            cards.put("\u2666Q", new TextureRegionDrawable(cardAtlas.findRegion("bubni_Qen")));
            cardsProperties[40] = new Card("\u2666Q");
            cards.put("\u2666K", new TextureRegionDrawable(cardAtlas.findRegion("bubni_K")));
            cardsProperties[44] = new Card("\u2666K");
            cards.put("\u2666A", new TextureRegionDrawable(cardAtlas.findRegion("bubni_Aen")));
            cardsProperties[48] = new Card("\u2666A");
        }
        
        // Hearts take offset 1, so hearts 2 is at 1 and the hearts ace at 12 * 4 + 1 = 49.
        cards.put("\u26652", new TextureRegionDrawable(cardAtlas.findRegion("chervi2")));
        cardsProperties[1] = new Card("\u26652");
        cards.put("\u26653", new TextureRegionDrawable(cardAtlas.findRegion("chervi3")));
        cardsProperties[5] = new Card("\u26653");
        cards.put("\u26654", new TextureRegionDrawable(cardAtlas.findRegion("chervi4")));
        cardsProperties[9] = new Card("\u26654");
        cards.put("\u26655", new TextureRegionDrawable(cardAtlas.findRegion("chervi5")));
        cardsProperties[13] = new Card("\u26655");
        cards.put("\u26656", new TextureRegionDrawable(cardAtlas.findRegion("chervi6")));
        cardsProperties[17] = new Card("\u26656");
        cards.put("\u26657", new TextureRegionDrawable(cardAtlas.findRegion("chervi7")));
        cardsProperties[21] = new Card("\u26657");
        cards.put("\u26658", new TextureRegionDrawable(cardAtlas.findRegion("chervi8")));
        cardsProperties[25] = new Card("\u26658");
        cards.put("\u26659", new TextureRegionDrawable(cardAtlas.findRegion("chervi9")));
        cardsProperties[29] = new Card("\u26659");
        cards.put("\u266510", new TextureRegionDrawable(cardAtlas.findRegion("chervi10")));
        cardsProperties[33] = new Card("\u266510");
        if(game.languageManager.getLanguage().equals("ru")){
            cards.put("\u2665J", new TextureRegionDrawable(cardAtlas.findRegion("chervi_J")));
            cardsProperties[37] = new Card("\u2665J");
            cards.put("\u2665Q", new TextureRegionDrawable(cardAtlas.findRegion("chervi_Q")));
            cardsProperties[41] = new Card("\u2665Q");
            cards.put("\u2665K", new TextureRegionDrawable(cardAtlas.findRegion("chervi_K")));
            cardsProperties[45] = new Card("\u2665K");
            cards.put("\u2665A", new TextureRegionDrawable(cardAtlas.findRegion("chervi_A")));
            cardsProperties[49] = new Card("\u2665A");
        } else {
            cards.put("\u2665J", new TextureRegionDrawable(cardAtlas.findRegion("chervi_Jen")));
            cardsProperties[37] = new Card("\u2665J");
            cards.put("\u2665Q", new TextureRegionDrawable(cardAtlas.findRegion("chervi_Qen")));
            cardsProperties[41] = new Card("\u2665Q");
            cards.put("\u2665K", new TextureRegionDrawable(cardAtlas.findRegion("chervi_K")));
            cardsProperties[45] = new Card("\u2665K");
            cards.put("\u2665A", new TextureRegionDrawable(cardAtlas.findRegion("chervi_Aen")));
            cardsProperties[49] = new Card("\u2665A");
        }
        
        // Spades take offset 2, so spades 2 is at 2 and the spades ace at 50.
        cards.put("\u26602", new TextureRegionDrawable(cardAtlas.findRegion("piki2")));
        cardsProperties[2] = new Card("\u26602");
        cards.put("\u26603", new TextureRegionDrawable(cardAtlas.findRegion("piki3")));
        cardsProperties[6] = new Card("\u26603");
        cards.put("\u26604", new TextureRegionDrawable(cardAtlas.findRegion("piki4")));
        cardsProperties[10] = new Card("\u26604");
        cards.put("\u26605", new TextureRegionDrawable(cardAtlas.findRegion("piki5")));
        cardsProperties[14] = new Card("\u26605");
        cards.put("\u26606", new TextureRegionDrawable(cardAtlas.findRegion("piki6")));
        cardsProperties[18] = new Card("\u26606");
        cards.put("\u26607", new TextureRegionDrawable(cardAtlas.findRegion("piki7")));
        cardsProperties[22] = new Card("\u26607");
        cards.put("\u26608", new TextureRegionDrawable(cardAtlas.findRegion("piki8")));
        cardsProperties[26] = new Card("\u26608");
        cards.put("\u26609", new TextureRegionDrawable(cardAtlas.findRegion("piki9")));
        cardsProperties[30] = new Card("\u26609");
        cards.put("\u266010", new TextureRegionDrawable(cardAtlas.findRegion("piki10")));
        cardsProperties[34] = new Card("\u266010");
        if(game.languageManager.getLanguage().equals("ru")){
            cards.put("\u2660J", new TextureRegionDrawable(cardAtlas.findRegion("piki_J")));
            cardsProperties[38] = new Card("\u2660J");
            cards.put("\u2660Q", new TextureRegionDrawable(cardAtlas.findRegion("piki_Q")));
            cardsProperties[42] = new Card("\u2660Q");
            cards.put("\u2660K", new TextureRegionDrawable(cardAtlas.findRegion("piki_K")));
            cardsProperties[46] = new Card("\u2660K");
            cards.put("\u2660A", new TextureRegionDrawable(cardAtlas.findRegion("piki_A")));
            cardsProperties[50] = new Card("\u2660A");
        } else {
            cards.put("\u2660J", new TextureRegionDrawable(cardAtlas.findRegion("piki_Jen")));
            cardsProperties[38] = new Card("\u2660J");
            cards.put("\u2660Q", new TextureRegionDrawable(cardAtlas.findRegion("piki_Qen")));
            cardsProperties[42] = new Card("\u2660Q");
            cards.put("\u2660K", new TextureRegionDrawable(cardAtlas.findRegion("piki_K")));
            cardsProperties[46] = new Card("\u2660K");
            cards.put("\u2660A", new TextureRegionDrawable(cardAtlas.findRegion("piki_Aen")));
            cardsProperties[50] = new Card("\u2660A");
        }
        
        // Clubs take offset 3, closing each group of four: clubs 2 at 3, clubs ace at 51.
        cards.put("\u26632", new TextureRegionDrawable(cardAtlas.findRegion("kresti2")));
        cardsProperties[3] = new Card("\u26632");
        cards.put("\u26633", new TextureRegionDrawable(cardAtlas.findRegion("kresti3")));
        cardsProperties[7] = new Card("\u26633");
        cards.put("\u26634", new TextureRegionDrawable(cardAtlas.findRegion("kresti4")));
        cardsProperties[11] = new Card("\u26634");
        cards.put("\u26635", new TextureRegionDrawable(cardAtlas.findRegion("kresti5")));
        cardsProperties[15] = new Card("\u26635");
        cards.put("\u26636", new TextureRegionDrawable(cardAtlas.findRegion("kresti6")));
        cardsProperties[19] = new Card("\u26636");
        cards.put("\u26637", new TextureRegionDrawable(cardAtlas.findRegion("kresti7")));
        cardsProperties[23] = new Card("\u26637");
        cards.put("\u26638", new TextureRegionDrawable(cardAtlas.findRegion("kresti8")));
        cardsProperties[27] = new Card("\u26638");
        cards.put("\u26639", new TextureRegionDrawable(cardAtlas.findRegion("kresti9")));
        cardsProperties[31] = new Card("\u26639");
        cards.put("\u266310", new TextureRegionDrawable(cardAtlas.findRegion("kresti10")));
        cardsProperties[35] = new Card("\u266310");
        if(game.languageManager.getLanguage().equals("ru")){
            cards.put("\u2663J", new TextureRegionDrawable(cardAtlas.findRegion("kresti_J")));
            cardsProperties[39] = new Card("\u2663J");
            cards.put("\u2663Q", new TextureRegionDrawable(cardAtlas.findRegion("kresti_Q")));
            cardsProperties[43] = new Card("\u2663Q");
            cards.put("\u2663K", new TextureRegionDrawable(cardAtlas.findRegion("kresti_K")));
            cardsProperties[47] = new Card("\u2663K");
            cards.put("\u2663A", new TextureRegionDrawable(cardAtlas.findRegion("kresti_A")));
            cardsProperties[51] = new Card("\u2663A");
        } else {
            cards.put("\u2663J", new TextureRegionDrawable(cardAtlas.findRegion("kresti_Jen")));
            cardsProperties[39] = new Card("\u2663J");
            cards.put("\u2663Q", new TextureRegionDrawable(cardAtlas.findRegion("kresti_Qen")));
            cardsProperties[43] = new Card("\u2663Q");
            cards.put("\u2663K", new TextureRegionDrawable(cardAtlas.findRegion("kresti_K")));
            cardsProperties[47] = new Card("\u2663K");
            cards.put("\u2663A", new TextureRegionDrawable(cardAtlas.findRegion("kresti_Aen")));
            cardsProperties[51] = new Card("\u2663A");
        }
        
        
        // The grey map gets the same keys and the same language choice as cards but creates no
        // Card entries, since cardsProperties was filled above.
        cardsGrey.put("\u26662", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni2")));
        cardsGrey.put("\u26663", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni3")));
        cardsGrey.put("\u26664", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni4")));
        cardsGrey.put("\u26665", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni5")));
        cardsGrey.put("\u26666", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni6")));
        cardsGrey.put("\u26667", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni7")));
        cardsGrey.put("\u26668", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni8")));
        cardsGrey.put("\u26669", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni9")));
        cardsGrey.put("\u266610", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni10")));
        if(game.languageManager.getLanguage().equals("ru")){
            cardsGrey.put("\u2666J", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni_J")));
            cardsGrey.put("\u2666Q", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni_Q")));
            cardsGrey.put("\u2666K", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni_K")));
            cardsGrey.put("\u2666A", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni_A")));
        } else {
            cardsGrey.put("\u2666J", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni_Jen")));
            cardsGrey.put("\u2666Q", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni_Qen")));
            cardsGrey.put("\u2666K", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni_K")));
            cardsGrey.put("\u2666A", new TextureRegionDrawable(cardsGreyAtlas.findRegion("bubni_Aen")));
        }

        cardsGrey.put("\u26652", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi2")));
        cardsGrey.put("\u26653", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi3")));
        cardsGrey.put("\u26654", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi4")));
        cardsGrey.put("\u26655", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi5")));
        cardsGrey.put("\u26656", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi6")));
        cardsGrey.put("\u26657", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi7")));
        cardsGrey.put("\u26658", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi8")));
        cardsGrey.put("\u26659", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi9")));
        cardsGrey.put("\u266510", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi10")));
        if(game.languageManager.getLanguage().equals("ru")){
            cardsGrey.put("\u2665J", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi_J")));
            cardsGrey.put("\u2665Q", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi_Q")));
            cardsGrey.put("\u2665K", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi_K")));
            cardsGrey.put("\u2665A", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi_A")));
        } else {
            cardsGrey.put("\u2665J", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi_Jen")));
            cardsGrey.put("\u2665Q", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi_Qen")));
            cardsGrey.put("\u2665K", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi_K")));
            cardsGrey.put("\u2665A", new TextureRegionDrawable(cardsGreyAtlas.findRegion("chervi_Aen")));
        }

        cardsGrey.put("\u26602", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki2")));
        cardsGrey.put("\u26603", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki3")));
        cardsGrey.put("\u26604", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki4")));
        cardsGrey.put("\u26605", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki5")));
        cardsGrey.put("\u26606", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki6")));
        cardsGrey.put("\u26607", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki7")));
        cardsGrey.put("\u26608", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki8")));
        cardsGrey.put("\u26609", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki9")));
        cardsGrey.put("\u266010", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki10")));
        if(game.languageManager.getLanguage().equals("ru")){
            cardsGrey.put("\u2660J", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki_J")));
            cardsGrey.put("\u2660Q", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki_Q")));
            cardsGrey.put("\u2660K", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki_K")));
            cardsGrey.put("\u2660A", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki_A")));
        } else {
            cardsGrey.put("\u2660J", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki_Jen")));
            cardsGrey.put("\u2660Q", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki_Qen")));
            cardsGrey.put("\u2660K", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki_K")));
            cardsGrey.put("\u2660A", new TextureRegionDrawable(cardsGreyAtlas.findRegion("piki_Aen")));
        }

        cardsGrey.put("\u26632", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti2")));
        cardsGrey.put("\u26633", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti3")));
        cardsGrey.put("\u26634", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti4")));
        cardsGrey.put("\u26635", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti5")));
        cardsGrey.put("\u26636", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti6")));
        cardsGrey.put("\u26637", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti7")));
        cardsGrey.put("\u26638", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti8")));
        cardsGrey.put("\u26639", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti9")));
        cardsGrey.put("\u266310", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti10")));
        if(game.languageManager.getLanguage().equals("ru")){
            cardsGrey.put("\u2663J", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti_J")));
            cardsGrey.put("\u2663Q", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti_Q")));
            cardsGrey.put("\u2663K", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti_K")));
            cardsGrey.put("\u2663A", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti_A")));
        } else {
            cardsGrey.put("\u2663J", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti_Jen")));
            cardsGrey.put("\u2663Q", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti_Qen")));
            cardsGrey.put("\u2663K", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti_K")));
            cardsGrey.put("\u2663A", new TextureRegionDrawable(cardsGreyAtlas.findRegion("kresti_Aen")));
        }
    }

    /**
     * Sets each Card's status by deck size and then its default geometry; deck sizes other than
     * 24, 36 and 52 leave statuses as they were. Needs set_cards first, because every
     * cardsProperties entry is dereferenced.
     */
    public void set_defaults_for_cards(int deckSize, float x, float y, float width, float height, float r){
        int  i;
        
        // A 24-card deck gives status -1 to indices 0 to 27, which are ranks 2 to 8 (7 ranks times
        // 4 suits), and status 0 to ranks 9 to ace.
        if(deckSize == 24){
            for(i = 0; i < 28; i++){
                cardsProperties[i].set_status(-1);
            }
            for(i = 28; i < 52; i++){
                cardsProperties[i].set_status(0);
            }
        } else if(deckSize == 36){
            // A 36-card deck gives status -1 to ranks 2 to 5, which are indices 0 to 15, and
            // status 0 to ranks 6 to ace.
            for(i = 0; i < 16; i++){
                cardsProperties[i].set_status(-1);
            }
            for(i = 16; i < 52; i++){
                cardsProperties[i].set_status(0);
            }
        }
        // Geometry is reset for all 52 cards, including those given status -1.
        for(i = 0; i < 52; i++){
            cardsProperties[i].set_default(x, y, width, height, r);
        }

        if(deckSize == 52){
            for(i = 0; i < 52; i++){
                cardsProperties[i].set_status(0);
            }
        }
    }
    
    /**
     * Scans only the first numCardsInHand entries of the display array; their order does not
     * affect membership.
     */
    public boolean contain_card_in_hand(String name){
        int i;
        
        for(i = 0; i < numCardsInHand; i++){
            if(cardsInHand[i].equals(name)){
                return true;
            }
        }
        
        return false;
    }

    /**
     * Scans cardsProperties linearly, so the result is the rank * 4 + suit index, e.g. 49 for the
     * hearts ace, or -1 when the name is not a loaded card. Callers index cardsProperties with the
     * result directly, so they have to pass names that are in the map.
     */
    public int find_card_index(String name){
        int i;
        
        for(i = 0; i < 52; i++){
            if(cardsProperties[i].name.equals(name)){
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Resets every pos and num to 0, which matches an empty hand, so this belongs before the first
     * insert_card_to_hand of a deal. The trump always goes to index 3, and the other three keep
     * the order spades, clubs, hearts, diamonds with the trump removed. For example, trump hearts
     * gives spades, clubs, diamonds, hearts; a trump string not among the four leaves every suit
     * null.
     */
    public void set_suit_order(String trump){
        int i;
        
        suitOrder = new SuitPos[4];
        for(i = 0; i < 4; i++){
            suitOrder[i] = new SuitPos();
            suitOrder[i].pos = 0;
            suitOrder[i].num = 0;
        }
        
        if(trump.equals("\u2666")){
            suitOrder[0].suit = "\u2660";
            suitOrder[1].suit = "\u2663";
            suitOrder[2].suit = "\u2665";
            suitOrder[3].suit = "\u2666";
        } else if(trump.equals("\u2665")){
            suitOrder[0].suit = "\u2660";
            suitOrder[1].suit = "\u2663";
            suitOrder[2].suit = "\u2666";
            suitOrder[3].suit = "\u2665";
        } else if(trump.equals("\u2663")){
            suitOrder[0].suit = "\u2660";
            suitOrder[1].suit = "\u2665";
            suitOrder[2].suit = "\u2666";
            suitOrder[3].suit = "\u2663";
        } else if(trump.equals("\u2660")){
            suitOrder[0].suit = "\u2663";
            suitOrder[1].suit = "\u2665";
            suitOrder[2].suit = "\u2666";
            suitOrder[3].suit = "\u2660";
        }
    }
    
    /**
     * Returns an index in cardsInHand (display order), not in normalOrder, or -1 when the card is
     * absent.
     */
    public int find_pos(String str){
        int i;
        
        for(i = 0; i < numCardsInHand; i++){
            if(str.equals(cardsInHand[i])){
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Returns the index the card took in normalOrder (0 for the first card), not its display
     * index.
     */
    public int insert_card_to_hand(String card){
        int i, pos = 0;
        
        // With an empty hand the card goes straight to index 0, and a single card needs no
        // reordering.
        if(numCardsInHand == 0){
            cardsInHand[0] = card;
            normalOrder[0] = card;
            numCardsInHand++;
            
            updateCardsParameters();
            update_indexes(card.substring(0, 1), true);
        } else {
            // Called before numCardsInHand grows, because find_card_position treats numCardsInHand
            // as the end of the hand.
            pos = find_card_position(card);
            // Shifts from the end down to pos, so each entry moves right before the slot it moves
            // into is overwritten.
            for(i = numCardsInHand; i > pos; i--){
                normalOrder[i] = normalOrder[i - 1];
            }
            normalOrder[pos] = card;
            
            numCardsInHand++;
            
            // Layout is computed by normalOrder index first. The reorderings below then swap x, y
            // and r along with the names, so the on-screen spots stay left to right while the
            // cards change places.
            updateCardsParameters();
            update_indexes(card.substring(0, 1), true);
            
            // cardsInHand is rebuilt from scratch, so the previous display permutation is dropped
            // and the active one is applied afresh to normalOrder.
            for(i = 0; i < numCardsInHand; i++){
                cardsInHand[i] = normalOrder[i];
            }
            
            // With both flags the sort runs first, giving ascending rank, and the reverse then
            // turns that into descending rank.
            if(isInverseOrder && !byValueOrder){
                reverse_order();
            } else if(byValueOrder && !isInverseOrder){
                sort_by_value();
            } else if(byValueOrder && isInverseOrder){
                sort_by_value();
                reverse_order();
            }
        }

        return pos;
    }

    /**
     * Finds where card belongs in normalOrder: it starts at its suit's block via suitOrder.pos and
     * steps past same-suit cards of lower rank. Example with order spades, clubs, diamonds, hearts
     * and hand [spades 7, spades Q, diamonds 9]: spades 10 steps past the 7 and stops at the Q,
     * giving 1; clubs 5 starts at pos 2, meets a diamond and returns 2; hearts A starts at 3,
     * equal to the count, and is appended.
     */
    public int find_card_position(String card){
        int cV, ind, i, v;
        // The rank text is everything after the one-character suit, so "10" stays whole. J, Q, K
        // and A map to 11 to 14, and any other text must parse as an integer.
        String cardValue = card.substring(1, card.length());
        if(cardValue.equals("J")){
            cV = 11;
        } else if(cardValue.equals("Q")){
            cV = 12;
        } else if(cardValue.equals("K")){
            cV = 13;
        } else if(cardValue.equals("A")){
            cV = 14;
        } else {
            cV = Integer.parseInt(cardValue);
        }
        
        ind = -1;
        String suit = card.substring(0, 1);
        for(i = 0; i < 4; i++){
            if(suitOrder[i].suit.equals(suit)){
                ind = suitOrder[i].pos;
            }
        }
        // A suit block that starts at the end of the hand means the card is appended; returning
        // here also keeps normalOrder from being read past the count.
        if(ind == numCardsInHand){
            return ind;
        } else {
            String value = normalOrder[ind].substring(1, normalOrder[ind].length());
            if(value.equals("J")){
                v = 11;
            } else if(value.equals("Q")){
                v = 12;
            } else if(value.equals("K")){
                v = 13;
            } else if(value.equals("A")){
                v = 14;
            } else {
                v = Integer.parseInt(value);
            }
            boolean isSuitEqual = normalOrder[ind].substring(0, 1).equals(suit);
            // Stops at the first card of another suit, at the first card whose rank is not below
            // the new one, or at the end of the hand.
            while((cV > v) && isSuitEqual && (ind != numCardsInHand)){
                ind++;
                if(ind == numCardsInHand){
                    return ind;
                }
                
                value = normalOrder[ind].substring(1, normalOrder[ind].length());
                if(value.equals("J")){
                    v = 11;
                } else if(value.equals("Q")){
                    v = 12;
                } else if(value.equals("K")){
                    v = 13;
                } else if(value.equals("A")){
                    v = 14;
                } else {
                    v = Integer.parseInt(value);
                }
                
                isSuitEqual = normalOrder[ind].substring(0, 1).equals(suit);
            }
            
            return ind;
        }
    }
    
    /**
     * Positions every hand card by its index in normalOrder; the display reorderings run after
     * this and swap the results. It reads cardWidth, so set_game must have scaled it first.
     */
    public void updateCardsParameters(){
        int ind;
        float xxPos, x, ang = 10.0f;
        
        for(int i = 0; i < numCardsInHand; i++){
            ind = find_card_index(normalOrder[i]);
            
            // When 90% of the screen width divided among the cards exceeds 0.8 card widths, cards
            // are packed 0.7 card widths apart around the screen centre. E.g. width 1280, card
            // width 145, 6 cards: 1152 / 6 = 192 > 116, so card 0 starts at 640 - 3.25 * 101.5 =
            // 310.125 and each next card sits 101.5 further right.
            if((game.appController.appWidth * 0.9f / numCardsInHand) > (0.8 * cardWidth)){
                xxPos = (game.appController.appWidth * 0.05f + game.appController.appWidth * 0.9f / 2.0f) - (((numCardsInHand + 0.5f) * 0.5f) - i) * (cardWidth * 0.7f);
            } else {
                // Otherwise the first card's left edge sits at 5% of the width and the last card's
                // right edge at 95%, in even steps. E.g. width 800, card width 145, 10 cards:
                // steps of 575 / 9, about 63.9, from 40 to 615.
                xxPos = game.appController.appWidth * 0.05f + (i * (game.appController.appWidth * 0.9f - cardWidth) / (numCardsInHand - 1));
            }
            
            // Cards follow a sine arc across the hand width
            x = (float)(3.141592653589793 * xxPos / (game.appController.appWidth * 0.9f));
            
            cardsProperties[ind].x = xxPos;
            // The sine peaks where the card's left edge is at 45% of the width and is zero at x =
            // 0. Its height is 5 * 420 / appHeight, about 2.92 for appHeight 720.
            cardsProperties[ind].y = (float)((5.0f * (420.0f / game.appController.appHeight)) * Math.sin(x));
            
            // Rotation runs linearly from +10 at the first card to -10 at the last, e.g. 10, 5, 0,
            // -5, -10 for five cards. A lone card gets -10, and this branch avoids dividing by
            // zero.
            if(numCardsInHand > 1){
                cardsProperties[ind].r = (ang + (-20.0f / (numCardsInHand - 1)) * i);
            } else {
                cardsProperties[ind].r = -ang;
            }
        }
    }
    
    /**
     * Keeps suitOrder in step with normalOrder after one card of suit is added (positive) or
     * removed: that suit's num changes by one, and the block start of every later suit shifts by
     * one. E.g. with order spades, clubs, diamonds, hearts, adding a club raises the clubs num and
     * the pos of diamonds and hearts. The suit has to be one set by set_suit_order.
     */
    public void update_indexes(String suit, boolean positive){
        int val = 1, i, ind;
        if(!positive){
            val = -1;
        }
        
        ind = -1;
        for(i = 0; i < 4; i++){
            if(suitOrder[i].suit.equals(suit)){
                ind = i;
            }
        }
        
        suitOrder[ind].num += val;
        
        for(i = ind + 1; i < 4; i++){
            suitOrder[i].pos += val;
        }
    }
    
    /**
     * Fixes the table area and precomputes the slot layouts for one to six slots. It also clears
     * cardOnSlot and bitCardOnSlot on slots 0 to 5, so it suits a fresh table.
     */
    public void set_slots_positions(float width, float height, float x, float y){
        float ch, cw;
        slArH = height;
        slArW = width;
        slArX = x;
        slArY = y;
        
        // Card size on the table is capped so that two rows fit the height (49%) and three columns
        // fit the width (33%), and the cross-multiplication keeps the card's aspect ratio. E.g.
        // area 600 x 300, card 144.9 x 194.4, scale 0.8: the height 155.5 exceeds 147, so ch = 147
        // and cw is about 109.6, which is under 198.
        ch = cardHeight * cardTableScale;
        cw = cardWidth * cardTableScale;
        if(ch > (0.49f * height)){
            ch = 0.49f * height;
            cw = (ch * cardWidth / cardHeight);
        }
        
        if(cw > (0.33f * width)){
            cw = 0.33f * width;
            ch = (cw * cardHeight / cardWidth);
        }
        // The capped scale is written back, so later readers of cardTableScale get it. While
        // cardHeight is unchanged, a repeated call starts from it, so the scale can shrink but
        // never grow.
        cardTableScale = ch / cardHeight;
        
        // The group for one slot is the whole area, anchored at its corner.
        slotsPositions = new float[42];
        slotsPositions[0] = x;
        slotsPositions[1] = y;
        
        // The group for two slots, starting at 2, is the left and right halves at y.
        slotsPositions[2] = x;
        slotsPositions[3] = y;
        slotsPositions[4] = 0.5f * width + x;
        slotsPositions[5] = y;
        
        // The group for three slots, starting at 6, is thirds at y.
        slotsPositions[6] = x;
        slotsPositions[7] = y;
        slotsPositions[8] = width / 3.0f + x; 
        slotsPositions[9] = y;
        slotsPositions[10] = 2.0f * width / 3.0f + x;
        slotsPositions[11] = y;
        
        // The blank-line blocks here do not match the groups: four slots use entries 12 to 19,
        // five slots 20 to 29 and six slots 30 to 41. In each of these groups slots 0 to 2 take
        // thirds at y + height / 2, and the rest share the row at y: one full width for four,
        // halves for five, thirds for six.
        slotsPositions[12] = x;
        slotsPositions[13] = 0.5f * height + y;
        slotsPositions[14] = width / 3.0f + x; 
        slotsPositions[15] = 0.5f * height + y;
        slotsPositions[16] = 2.0f * width / 3.0f + x;
        slotsPositions[17] = 0.5f * height + y;
        
        slotsPositions[18] = x;
        slotsPositions[19] = y;
        slotsPositions[20] = x;
        slotsPositions[21] = 0.5f * height + y;
        slotsPositions[22] = width / 3.0f + x; 
        slotsPositions[23] = 0.5f * height + y;
        slotsPositions[24] = 2.0f * width / 3.0f + x;
        slotsPositions[25] = 0.5f * height + y;
        
        slotsPositions[26] = x;
        slotsPositions[27] = y;
        slotsPositions[28] = width / 2.0f + x;
        slotsPositions[29] = y;
        slotsPositions[30] = x;
        slotsPositions[31] = 0.5f * height + y;
        slotsPositions[32] = width / 3.0f + x; 
        slotsPositions[33] = 0.5f * height + y;
        slotsPositions[34] = 2.0f * width / 3.0f + x;
        slotsPositions[35] = 0.5f * height + y;
        
        slotsPositions[36] = x;
        slotsPositions[37] = y;
        slotsPositions[38] = width / 3.0f + x; 
        slotsPositions[39] = y;
        slotsPositions[40] = 2.0f * width / 3.0f + x;
        slotsPositions[41] = y;
        
        // Single-row layouts (entries 0 to 11) centre the card vertically in the area and lift it
        // by 0.2 * height. Two-row layouts put their rows at y + 0.2 * height and y + 0.7 *
        // height.
        cardsPositionsInSlots = new float[42];
        // The single card is centred horizontally, (width - cw) / 2 from x.
        cardsPositionsInSlots[0] = 0.5f * (width - cw) + x;
        cardsPositionsInSlots[1] = 0.2f * height + y + 0.5f * (height - ch);
        
        cardsPositionsInSlots[2] = 0.5f * width + x - 0.75f * cw;
        cardsPositionsInSlots[3] = 0.2f * height + y + 0.5f * (height - ch);
        cardsPositionsInSlots[4] = 0.5f * width + x + 0.5f * cw;
        cardsPositionsInSlots[5] = 0.2f * height + y + 0.5f * (height - ch);
        
        // In three-column layouts the left card sits 0.75 card widths left of the first third
        // line, the middle one 0.3 card widths left of the centre, and the right one 0.15 card
        // widths past the second third line.
        cardsPositionsInSlots[6] = width / 3.0f + x - 0.75f * cw;
        cardsPositionsInSlots[7] = 0.2f * height + y + 0.5f * (height - ch);
        cardsPositionsInSlots[8] = 0.5f * width + x - 0.3f * cw;
        cardsPositionsInSlots[9] = 0.2f * height + y + 0.5f * (height - ch);
        cardsPositionsInSlots[10] = 2.0f * width / 3.0f + x + 0.15f * cw;
        cardsPositionsInSlots[11] = 0.2f * height + y + 0.5f * (height - ch);
        
        cardsPositionsInSlots[12] = width / 3.0f + x - 0.75f * cw;
        cardsPositionsInSlots[13] = 0.2f * height + y + height / 2.0f;
        cardsPositionsInSlots[14] = 0.5f * width + x - 0.3f * cw;
        cardsPositionsInSlots[15] = 0.2f * height + y + height / 2.0f;
        cardsPositionsInSlots[16] = 2.0f * width / 3.0f + x + 0.15f * cw;
        cardsPositionsInSlots[17] = 0.2f * height + y + height / 2.0f;
        
        cardsPositionsInSlots[18] = 0.5f * (width - cw) + x;
        cardsPositionsInSlots[19] = 0.2f * height + y;
        
        cardsPositionsInSlots[20] = width / 3.0f + x - 0.75f * cw;
        cardsPositionsInSlots[21] = 0.2f * height + y + height / 2.0f;
        cardsPositionsInSlots[22] = 0.5f * width + x - 0.3f * cw;
        cardsPositionsInSlots[23] = 0.2f * height + y + height / 2.0f;
        cardsPositionsInSlots[24] = 2.0f * width / 3.0f + x + 0.15f * cw;
        cardsPositionsInSlots[25] = 0.2f * height + y + height / 2.0f;
        
        cardsPositionsInSlots[26] = 0.5f * width + x - 0.75f * cw;
        cardsPositionsInSlots[27] = 0.2f * height + y;
        cardsPositionsInSlots[28] = 0.5f * width + x + 0.5f * cw;
        cardsPositionsInSlots[29] = 0.2f * height + y;
        cardsPositionsInSlots[30] = width / 3.0f + x - 0.75f * cw;
        cardsPositionsInSlots[31] = 0.2f * height + y + height / 2.0f;
        cardsPositionsInSlots[32] = 0.5f * width + x - 0.3f * cw;
        cardsPositionsInSlots[33] = 0.2f * height + y + height / 2.0f;
        cardsPositionsInSlots[34] = 2.0f * width / 3.0f + x + 0.15f * cw;
        cardsPositionsInSlots[35] = 0.2f * height + y + height / 2.0f;
        
        cardsPositionsInSlots[36] = width / 3.0f + x - 0.75f * cw;
        cardsPositionsInSlots[37] = 0.2f * height + y;
        cardsPositionsInSlots[38] = 0.5f * width + x - 0.3f * cw;
        cardsPositionsInSlots[39] = 0.2f * height + y;
        cardsPositionsInSlots[40] = 2.0f * width / 3.0f + x + 0.15f * cw;
        cardsPositionsInSlots[41] = 0.2f * height + y;
        
        // Slot 0 starts with the one-slot layout and the whole given area as its drop rectangle,
        // ready for the first card placed by move_card_to_field.
        slotsOnField[0].xSlot = slotsPositions[0];
        slotsOnField[0].ySlot = slotsPositions[1];
        slotsOnField[0].widthSlot = width;
        slotsOnField[0].heightSlot = height;
        slotsOnField[0].areaX = slotsPositions[0];
        slotsOnField[0].areaY = slotsPositions[1];
        slotsOnField[0].xCard = cardsPositionsInSlots[0];
        slotsOnField[0].yCard = cardsPositionsInSlots[1];
        // Clears the card strings of slots 0 to 5 and gives each slot the capped table card size.
        for(int i = 0; i < 6; i++){
            slotsOnField[i].heightCard = ch;
            slotsOnField[i].widthCard = cw;
            
            slotsOnField[i].cardOnSlot = "";
            slotsOnField[i].bitCardOnSlot = "";
        }
    }
                    
    /**
     * Returns the start of the n-slot group in slotsPositions and cardsPositionsInSlots. It equals
     * n * (n - 1), because group k holds k pairs, i.e. 2k floats: 1 gives 0, 2 gives 2, 3 gives 6,
     * 4 gives 12, 5 gives 20, 6 gives 30. Any other n, including 0 and negatives, gives 0, the
     * one-slot group.
     */
    public int return_slot_pos_index(int num){
        int ind = 0;
        
        if(num == 1){
            ind = 0;
        } else if(num == 2){
            ind = 2;
        } else if(num == 3){
            ind = 6;
        } else if(num == 4){
            ind = 12;
        } else if(num == 5){
            ind = 20;
        } else if(num == 6){
            ind = 30;
        }
        
        return ind;
    }
    
    /**
     * With printedSide true, cardValue opens the next slot in cardOnSlot; with false, it goes into
     * bitCardOnSlot of slot pos. Layout and drop areas are then recomputed, except on the
     * empty-table path.
     */
    public void move_card_to_field(String cardValue, boolean printedSide, int pos){
        // On an empty table, slot 0 is placed from the one-slot group directly and areas are not
        // recomputed. With fewer than two slots, return_current_slot answers 0 without looking at
        // areas.
        if(numSlotOnField == 0){
            if(printedSide){
                slotsOnField[0].xSlot = slotsPositions[0];
                slotsOnField[0].ySlot = slotsPositions[1];
                slotsOnField[0].xCard = cardsPositionsInSlots[0];
                slotsOnField[0].yCard = cardsPositionsInSlots[1];
                
                slotsOnField[0].cardOnSlot = cardValue;
                numSlotOnField++;
            } else {
                // On an empty table pos is not used: the card always lands on slot 0, and
                // numSlotOnField stays 0.
                slotsOnField[0].bitCardOnSlot = cardValue;
            }
        } else {
            if(printedSide){
                // The count grows before update_slots_positions, so all slots move to the layout
                // for the new size before the card fills the new last slot.
                numSlotOnField++;
                update_slots_positions();
                
                slotsOnField[numSlotOnField - 1].cardOnSlot = cardValue;
            } else {
                slotsOnField[pos].bitCardOnSlot = cardValue;
            }
            // Runs for both sides, because a newly covered slot must lose its drop area so that
            // its neighbours can take over the space.
            change_slots_areas_sizes();
        }
    }
    
    /**
     * Removes the slot at pos (0 <= pos < numSlotOnField) together with both its cards, and closes
     * the gap by shifting the later slots' strings left. The slot objects stay in place, and their
     * positions are then reset for the smaller count.
     */
    public void remove_card_from_table(int pos){
        
        slotsOnField[pos].cardOnSlot = "";
        
        for(int i = pos; i < numSlotOnField - 1; i++){
            slotsOnField[i].cardOnSlot = slotsOnField[i + 1].cardOnSlot;
            slotsOnField[i].bitCardOnSlot = slotsOnField[i + 1].bitCardOnSlot;
        }
        slotsOnField[numSlotOnField - 1].cardOnSlot = "";
        slotsOnField[numSlotOnField - 1].bitCardOnSlot = "";
        numSlotOnField--;
        
        // Positions are recomputed for the new count before the areas, the same order
        // move_card_to_field uses.
        update_slots_positions();
        
        change_slots_areas_sizes();
    }
    
    /**
     * Gives each slot its corner and card origin from the layout group for the current count. Past
     * six slots, slots 6 and up reuse the group for count - 6 at index i % 6; e.g. with 8 slots,
     * slots 6 and 7 take the two-slot halves.
     */
    public void update_slots_positions(){
        int i, ind, ii;
        
        if(numSlotOnField < 6){
            ind = return_slot_pos_index(numSlotOnField);
        } else {
            ind = return_slot_pos_index(6);
        }
        
        // All of the first six slots are written even when fewer are in use. The unused ones read
        // the entries that follow the group, which stay within the 42 floats for any count from 0
        // to 6.
        for(i = 0; i < 6; i++){
            slotsOnField[i].xSlot = slotsPositions[i * 2 + ind];
            slotsOnField[i].ySlot = slotsPositions[ind + 1 + i * 2];
            slotsOnField[i].xCard = cardsPositionsInSlots[i * 2 + ind];
            slotsOnField[i].yCard = cardsPositionsInSlots[ind + 1 + i * 2];
        }
        
        // For six or fewer slots, count - 6 is at most 0, so the index falls back to 0 and the
        // loop below does not run.
        ind = return_slot_pos_index(numSlotOnField - 6);
        for(i = 6; i < numSlotOnField; i++){
            ii = i % 6;
            
            slotsOnField[i].xSlot = slotsPositions[ii * 2 + ind];
            slotsOnField[i].ySlot = slotsPositions[ind + 1 + ii * 2];
            slotsOnField[i].xCard = cardsPositionsInSlots[ii * 2 + ind];
            slotsOnField[i].yCard = cardsPositionsInSlots[ind + 1 + ii * 2];
        }
    }
    
    /**
     * Returns the drop-target slot for a point: 0 whenever fewer than two slots are used,
     * otherwise the last slot whose area holds the point and whose bitCardOnSlot is empty, or -1.
     * A width or height of -1 makes the interval empty, which is how change_slots_areas_sizes
     * switches a slot off.
     */
    public int return_current_slot(float x, float y){
        int i, res = -1;
        
        if(numSlotOnField < 2){
            return 0;
        } else {
            for(i = 0; i < numSlotOnField; i++){
                // The bounds are half-open, so a point on a shared edge belongs only to the slot
                // that starts there; a later matching slot overrides an earlier one.
                if((x >= slotsOnField[i].areaX) && (x < slotsOnField[i].areaX + slotsOnField[i].widthSlot)){
                    if((y >= slotsOnField[i].areaY) && (y < slotsOnField[i].areaY + slotsOnField[i].heightSlot)){
                        if(slotsOnField[i].bitCardOnSlot.equals("")){
                            res = i;
                        }
                    }
                }
            }

            return res;
        }
    }
    
    /**
     * True for an empty table, or when every used slot has bitCardOnSlot set.
     */
    public boolean all_cards_beaten(){
        boolean res;
        int i;
        
        if(numSlotOnField == 0){
            return true;
        } else {
            res = true;
            for(i = 0; i < numSlotOnField; i++){
                if(slotsOnField[i].bitCardOnSlot.equals("")){
                    res = false;
                }
            }
            
            return res;
        }
    }
    
    /**
     * True only when at least one slot is used and none has bitCardOnSlot set. It is not the
     * negation of all_cards_beaten: with two slots, one of them covered, both return false.
     */
    public boolean cards_not_beaten(){
        boolean res = true;
        
        for(int i = 0; i < numSlotOnField; i++){
            if(!slotsOnField[i].bitCardOnSlot.equals("")){
                res = false;
            }
        }
        
        if(numSlotOnField == 0){
            res = false;
        }
        
        return res;
    }
    
    /**
     * Matches either card of a slot; the last matching slot wins, and the result is -1 when none
     * matches.
     */
    public int find_slot(String cardValue){
        int i, pos = -1;
        
        for(i = 0; i < numSlotOnField; i++){
            if(slotsOnField[i].cardOnSlot.equals(cardValue) || slotsOnField[i].bitCardOnSlot.equals(cardValue)){
                pos = i;
            }
        }
        
        return pos;
    }
    
    /**
     * Recomputes each used slot's drop rectangle inside the widened area. Covered slots get width
     * and height -1, so return_current_slot skips them, and the open slots in the same row take
     * over their width. A count of one matches none of the branches below unless its slot is
     * covered, which does no harm because return_current_slot answers 0 for one slot.
     */
    public void change_slots_areas_sizes(){
        int i;
        boolean isAllCardsBiten = true;
        
        // The area is widened to the full screen width, moved down by half a card height and
        // grown by a whole card height for this call. slArY and slArH are put back at the end;
        // only set_slots_positions sets slArX and slArW back to the given area.
        float areaYBefore = slArY, areaHBefore = slArH;
        slArX = 0.0f;
        slArY -= cardHeight/2.0f;
        slArW = game.appController.appWidth;
        slArH += cardHeight;
        
        // An empty table counts as all covered here, but the loop below then has nothing to switch
        // off.
        for(i = 0; i < numSlotOnField; i++){
            if(slotsOnField[i].bitCardOnSlot.equals("")){
                isAllCardsBiten = false;
            }
        }
        
        // No slot is open, so every used slot is switched off.
        if(isAllCardsBiten){
            for(i = 0; i < numSlotOnField; i++){
                slotsOnField[i].areaX = 0.0f;
                slotsOnField[i].areaY = 0.0f;
                slotsOnField[i].widthSlot = -1.0f;
                slotsOnField[i].heightSlot = -1.0f;
            }
        } else {
            // Two slots split the width in half, and a covered slot 0 hands the full width to slot
            // 1. E.g. width 1280: [0, 640) and [640, 1280), then [0, 1280) for slot 1 once slot 0
            // is covered.
            if(numSlotOnField == 2){
                slotsOnField[0].areaX = slArX;
                slotsOnField[0].areaY = slArY;
                slotsOnField[0].widthSlot = 0.5f * slArW;
                slotsOnField[0].heightSlot = slArH;
                slotsOnField[1].areaX = slArX + 0.5f * slArW;
                slotsOnField[1].areaY = slArY;
                slotsOnField[1].widthSlot = 0.5f * slArW;
                slotsOnField[1].heightSlot = slArH;

                if(!slotsOnField[0].bitCardOnSlot.equals("")){
                    slotsOnField[0].widthSlot = -1.0f;
                    slotsOnField[1].widthSlot = slArW;
                    slotsOnField[0].heightSlot = -1.0f;
                    slotsOnField[1].areaX = slArX;
                    
                    if(!slotsOnField[1].bitCardOnSlot.equals("")){
                        slotsOnField[1].widthSlot = -1.0f;
                        slotsOnField[1].heightSlot = -1.0f;
                    }
                } else {
                    // Slot 0 spans the full width here and overlaps slot 1 on the right half.
                    // return_current_slot takes the later match, though, so slot 1 still wins its
                    // half while it is open; once slot 1 is covered, slot 0 gets the whole row.
                    slotsOnField[0].widthSlot = slArW;

                    if(!slotsOnField[1].bitCardOnSlot.equals("")){
                        slotsOnField[1].widthSlot = -1.0f;
                        slotsOnField[1].heightSlot = -1.0f;
                    }
                }
            } else if((numSlotOnField == 3) 
                    || ((numSlotOnField == 4) && (!slotsOnField[3].bitCardOnSlot.equals("")))
                    || ((numSlotOnField == 5) && (!slotsOnField[3].bitCardOnSlot.equals("") && !slotsOnField[4].bitCardOnSlot.equals("")))
                    || ((numSlotOnField == 6) && (!slotsOnField[3].bitCardOnSlot.equals("") && !slotsOnField[4].bitCardOnSlot.equals("") && !slotsOnField[5].bitCardOnSlot.equals("")))){
                // Covers three slots, or four to six slots whose slots 3 and up are all covered.
                // Slots 0 to 2 get the full height, slots 3 to 5 are switched off by height -1,
                // and slots_for_three_cards then splits the width.
                slotsOnField[0].areaY = slArY;
                slotsOnField[0].heightSlot = slArH;
                slotsOnField[1].areaY = slArY;
                slotsOnField[1].heightSlot = slArH;
                slotsOnField[2].areaY = slArY;
                slotsOnField[2].heightSlot = slArH;
                slotsOnField[3].heightSlot = -1.0f;
                slotsOnField[4].heightSlot = -1.0f;
                slotsOnField[5].heightSlot = -1.0f;
                
                slots_for_three_cards();
            } else if(numSlotOnField == 4){
                slotsOnField[3].areaX = slArX;
                slotsOnField[3].widthSlot = slArW;
                slotsOnField[3].areaY = slArY;
                
                // If slots 0 to 2 are all covered, slot 3 gets the whole height. Otherwise the
                // height is halved, with slot 3 in the lower band and slots 0 to 2 sharing the
                // width above it.
                if(!slotsOnField[0].bitCardOnSlot.equals("") && !slotsOnField[1].bitCardOnSlot.equals("") && !slotsOnField[2].bitCardOnSlot.equals("")){
                    slotsOnField[0].heightSlot = -1.0f;
                    slotsOnField[1].heightSlot = -1.0f;
                    slotsOnField[2].heightSlot = -1.0f;
                    slotsOnField[3].heightSlot = slArH;
                } else {
                    slotsOnField[3].heightSlot = slArH / 2.0f;
                    slotsOnField[0].heightSlot = slotsOnField[3].heightSlot;
                    slotsOnField[1].heightSlot = slotsOnField[3].heightSlot;
                    slotsOnField[2].heightSlot = slotsOnField[3].heightSlot;
                    
                    slots_for_three_cards();
                }
                
                // Slots 0 to 2 start where slot 3's band ends; when they are switched off, this
                // offset does not matter.
                slotsOnField[0].areaY = slArY + slotsOnField[3].heightSlot;
                slotsOnField[1].areaY = slArY + slotsOnField[3].heightSlot;
                slotsOnField[2].areaY = slArY + slotsOnField[3].heightSlot;
            } else if(numSlotOnField == 5){
                slotsOnField[3].areaX = slArX;
                slotsOnField[3].areaY = slArY;
                slotsOnField[4].areaY = slArY;
                
                if(slotsOnField[4].bitCardOnSlot.equals("")){
                    slotsOnField[3].widthSlot = 0.5f * slArW;
                } else {
                    slotsOnField[3].widthSlot = slArW;
                    slotsOnField[4].widthSlot = -1.0f;
                }
                // This check runs after the one for slot 4, so when slot 3 is covered it sets slot
                // 3's width back to -1 and moves slot 4 to the left edge.
                if(slotsOnField[3].bitCardOnSlot.equals("")){
                    slotsOnField[4].areaX = slArX + 0.5f * slArW;
                    slotsOnField[4].widthSlot = 0.5f * slArW;
                } else {
                    slotsOnField[4].areaX = slArX;
                    slotsOnField[4].widthSlot = slArW;
                    slotsOnField[3].widthSlot = -1.0f;
                }
                
                if(!slotsOnField[0].bitCardOnSlot.equals("") && !slotsOnField[1].bitCardOnSlot.equals("") && !slotsOnField[2].bitCardOnSlot.equals("")){
                    slotsOnField[0].heightSlot = -1.0f;
                    slotsOnField[1].heightSlot = -1.0f;
                    slotsOnField[2].heightSlot = -1.0f;
                    slotsOnField[3].heightSlot = slArH;
                    slotsOnField[4].heightSlot = slArH;
                } else {
                    slotsOnField[3].heightSlot = slArH / 2.0f;
                    slotsOnField[4].heightSlot = slArH / 2.0f;
                    slotsOnField[0].heightSlot = slotsOnField[3].heightSlot;
                    slotsOnField[1].heightSlot = slotsOnField[3].heightSlot;
                    slotsOnField[2].heightSlot = slotsOnField[3].heightSlot;

                    slots_for_three_cards();
                }
                
                slotsOnField[0].areaY = slArY + slotsOnField[3].heightSlot;
                slotsOnField[1].areaY = slArY + slotsOnField[3].heightSlot;
                slotsOnField[2].areaY = slArY + slotsOnField[3].heightSlot;
            } else if(numSlotOnField == 6){
                if(!slotsOnField[0].bitCardOnSlot.equals("") && !slotsOnField[1].bitCardOnSlot.equals("") && !slotsOnField[2].bitCardOnSlot.equals("")){
                    slotsOnField[0].areaX = slArX;
                    slotsOnField[1].areaX = slArX + slArW / 3.0f;
                    slotsOnField[2].areaX = slArX + 2.0f * slArW / 3.0f;
                    
                    slotsOnField[0].widthSlot = -1.0f;
                    slotsOnField[1].widthSlot = -1.0f;
                    slotsOnField[2].widthSlot = -1.0f;
                    
                    slotsOnField[0].heightSlot = -1.0f;
                    slotsOnField[1].heightSlot = -1.0f;
                    slotsOnField[2].heightSlot = -1.0f;
                    
                    slotsOnField[3].areaY = slArY;
                    slotsOnField[3].heightSlot = slArH;
                    slotsOnField[4].areaY = slArY;
                    slotsOnField[4].heightSlot = slArH;
                    slotsOnField[5].areaY = slArY;
                    slotsOnField[5].heightSlot = slArH;
                    
                    slotsOnField[3].areaX = slArX;
                    slotsOnField[4].areaX = slArX + slArW / 3.0f;
                    slotsOnField[5].areaX = slArX + 2.0f * slArW / 3.0f;
                    
                    slotsOnField[3].widthSlot = slArW / 3.0f;
                    slotsOnField[4].widthSlot = slArW / 3.0f;
                    slotsOnField[5].widthSlot = slArW / 3.0f;
                    
                    if(!slotsOnField[3].bitCardOnSlot.equals("")){
                        slotsOnField[3].widthSlot = -1.0f;
                        slotsOnField[3].heightSlot = -1.0f;
                        
                        slotsOnField[4].areaX = slArX;
                        slotsOnField[4].widthSlot = 2.0f * slArW / 3.0f;
                        
                        slotsOnField[5].areaX = slArX + 2.0f * slArW / 3.0f;
                        slotsOnField[5].widthSlot = slArW / 3.0f;
                        
                        if(!slotsOnField[4].bitCardOnSlot.equals("")){
                            slotsOnField[4].widthSlot = -1.0f;
                            slotsOnField[4].heightSlot = -1.0f;
                            
                            slotsOnField[5].areaX = slArX;
                            slotsOnField[5].widthSlot = slArW;
                        } else if(!slotsOnField[5].bitCardOnSlot.equals("")){
                            slotsOnField[5].widthSlot = -1.0f;
                            slotsOnField[5].heightSlot = -1.0f;
                            
                            slotsOnField[4].areaX = slArX;
                            slotsOnField[4].widthSlot = slArW;
                        }
                    } else if(!slotsOnField[4].bitCardOnSlot.equals("")){
                        slotsOnField[4].widthSlot = -1.0f;
                        slotsOnField[4].heightSlot = -1.0f;
                        
                        slotsOnField[3].areaX = slArX;
                        slotsOnField[3].widthSlot = slArW / 2.0f;
                        
                        slotsOnField[5].widthSlot = slArW / 2.0f;
                        slotsOnField[5].areaX = slArX + slArW / 2.0f;
                        
                        if(!slotsOnField[5].bitCardOnSlot.equals("")){
                            slotsOnField[5].widthSlot = -1.0f;
                            slotsOnField[5].heightSlot = -1.0f;
                            
                            slotsOnField[3].areaX = slArX;
                            slotsOnField[3].widthSlot = slArW;
                        }
                    } else if(!slotsOnField[5].bitCardOnSlot.equals("")){
                        slotsOnField[3].areaX = slArX;
                        slotsOnField[3].widthSlot = slArW / 3.0f;
                        
                        slotsOnField[4].areaX = slArX + slArW / 3.0f;
                        slotsOnField[4].widthSlot = 2.0f * slArW / 3.0f;
                        
                        slotsOnField[5].widthSlot = -1.0f;
                        slotsOnField[5].heightSlot = -1.0f;
                    }
                } else {
                    // Otherwise both rows are live and each gets half the height. The row of slots
                    // 0 to 2 is split by slots_for_three_cards and the other row by the same rule
                    // inline, where a covered slot is switched off by its width alone.
                    slotsOnField[0].areaY = slArY + slArH / 2.0f;
                    slotsOnField[0].heightSlot = slArH / 2.0f;
                    slotsOnField[3].heightSlot = slArH / 2.0f;
                    
                    slotsOnField[1].areaY = slArY + slArH / 2.0f;
                    slotsOnField[1].heightSlot = slArH / 2.0f;
                    slotsOnField[4].heightSlot = slArH / 2.0f;
                    
                    slotsOnField[2].areaY = slArY + slArH / 2.0f;
                    slotsOnField[2].heightSlot = slArH / 2.0f;
                    slotsOnField[5].heightSlot = slArH / 2.0f;
                    
                    slotsOnField[3].areaY = slArY;
                    slotsOnField[4].areaY = slArY;
                    slotsOnField[5].areaY = slArY;
                    
                    slotsOnField[0].areaX = slArX;
                    slotsOnField[1].areaX = slArX + slArW / 3.0f;
                    slotsOnField[2].areaX = slArX + 2.0f * slArW / 3.0f;
                    
                    slotsOnField[0].widthSlot = slArW / 3.0f;
                    slotsOnField[1].widthSlot = slArW / 3.0f;
                    slotsOnField[2].widthSlot = slArW / 3.0f;
                    
                    slots_for_three_cards();
                    
                    slotsOnField[3].areaX = slArX;
                    slotsOnField[4].areaX = slArX + slArW / 3.0f;
                    slotsOnField[5].areaX = slArX + 2.0f * slArW / 3.0f;
                    
                    slotsOnField[3].widthSlot = slArW / 3.0f;
                    slotsOnField[4].widthSlot = slArW / 3.0f;
                    slotsOnField[5].widthSlot = slArW / 3.0f;
                    
                    if(!slotsOnField[3].bitCardOnSlot.equals("")){
                        slotsOnField[3].widthSlot = -1.0f;
                        
                        slotsOnField[4].areaX = slArX;
                        slotsOnField[4].widthSlot = 2.0f * slArW / 3.0f;
                        
                        slotsOnField[5].areaX = slArX + 2.0f * slArW / 3.0f;
                        slotsOnField[5].widthSlot = slArW / 3.0f;
                        
                        if(!slotsOnField[4].bitCardOnSlot.equals("")){
                            slotsOnField[4].widthSlot = -1.0f;
                            
                            slotsOnField[5].areaX = slArX;
                            slotsOnField[5].widthSlot = slArW;
                        } else if(!slotsOnField[5].bitCardOnSlot.equals("")){
                            slotsOnField[5].widthSlot = -1.0f;
                            
                            slotsOnField[4].areaX = slArX;
                            slotsOnField[4].widthSlot = slArW;
                        }
                    } else if(!slotsOnField[4].bitCardOnSlot.equals("")){
                        slotsOnField[4].widthSlot = -1.0f;
                        
                        slotsOnField[3].areaX = slArX;
                        slotsOnField[3].widthSlot = slArW / 2.0f;
                        
                        slotsOnField[5].widthSlot = slArW / 2.0f;
                        slotsOnField[5].areaX = slArX + slArW / 2.0f;
                        
                        if(!slotsOnField[5].bitCardOnSlot.equals("")){
                            slotsOnField[5].widthSlot = -1.0f;
                            
                            slotsOnField[3].areaX = slArX;
                            slotsOnField[3].widthSlot = slArW;
                        }
                    } else if(!slotsOnField[5].bitCardOnSlot.equals("")){
                        slotsOnField[3].areaX = slArX;
                        slotsOnField[3].widthSlot = slArW / 3.0f;
                        
                        slotsOnField[4].areaX = slArX + slArW / 3.0f;
                        slotsOnField[4].widthSlot = 2.0f * slArW / 3.0f;
                    }
                }
            }
        }
        slArY = areaYBefore;
        slArH = areaHBefore;
        
        
    }
    
    /**
     * Splits the area width among slots 0 to 2 in thirds and passes each covered slot's share to a
     * neighbour. If 0 is covered, 1 gets the first two thirds; if 0 and 1 are, 2 gets everything;
     * if 0 and 2, 1 gets everything; if 1, 0 and 2 get halves; if 1 and 2, 0 gets everything; if
     * only 2, 1 gets the last two thirds. It sets heights only to -1, so callers set the others
     * first.
     */
    void slots_for_three_cards(){
        slotsOnField[0].areaX = slArX;
        slotsOnField[1].areaX = slArX + slArW / 3.0f;
        slotsOnField[2].areaX = slArX + 2.0f * slArW / 3.0f;
        
        slotsOnField[0].widthSlot = slArW / 3.0f;
        slotsOnField[1].widthSlot = slArW / 3.0f;
        slotsOnField[2].widthSlot = slArW / 3.0f;
        
        if(!slotsOnField[0].bitCardOnSlot.equals("")){
            slotsOnField[0].widthSlot = -1.0f;
            slotsOnField[0].heightSlot = -1.0f;

            slotsOnField[1].areaX = slArX;
            slotsOnField[1].widthSlot = 2.0f * slArW / 3.0f;
            
            slotsOnField[2].areaX = slArX + 2.0f * slArW / 3.0f;
            slotsOnField[2].widthSlot = slArW / 3.0f;

            if(!slotsOnField[1].bitCardOnSlot.equals("")){
                slotsOnField[1].widthSlot = -1.0f;
                slotsOnField[1].heightSlot = -1.0f;

                slotsOnField[2].areaX = slArX;
                slotsOnField[2].widthSlot = slArW;
            } else if(!slotsOnField[2].bitCardOnSlot.equals("")){
                slotsOnField[2].widthSlot = -1.0f;
                slotsOnField[2].heightSlot = -1.0f;

                slotsOnField[1].areaX = slArX;
                slotsOnField[1].widthSlot = slArW;
            }
        } else if(!slotsOnField[1].bitCardOnSlot.equals("")){
            slotsOnField[1].widthSlot = -1.0f;
            slotsOnField[1].heightSlot = -1.0f;

            slotsOnField[0].areaX = slArX;
            slotsOnField[0].widthSlot = slArW / 2.0f;
            
            slotsOnField[2].widthSlot = slArW / 2.0f;
            slotsOnField[2].areaX = slArX + slArW / 2.0f;
            
            if(!slotsOnField[2].bitCardOnSlot.equals("")){
                slotsOnField[2].widthSlot = -1.0f;
                slotsOnField[2].heightSlot = -1.0f;

                slotsOnField[0].areaX = slArX;
                slotsOnField[0].widthSlot = slArW;
            }
        } else if(!slotsOnField[2].bitCardOnSlot.equals("")){
            slotsOnField[0].areaX = slArX;
            slotsOnField[0].widthSlot = slArW / 3.0f;
            slotsOnField[1].areaX = slArX + slArW / 3.0f;
            slotsOnField[1].widthSlot = 2.0f * slArW / 3.0f;

            slotsOnField[2].widthSlot = -1.0f;
            slotsOnField[2].heightSlot = -1.0f;
        }
    }
    
    /**
     * Removes card from normalOrder, lays out the hand again, re-applies the display order and
     * then updates the suit counters. The card has to be in the hand.
     */
    public void delete_card_from_hand(String card){
        int i, ind = 0;
        for(i = 0; i < numCardsInHand; i++){
            if(normalOrder[i].equals(card)){
                ind = i;
            }
        }
        
        for(i = ind; i < numCardsInHand - 1; i++){
            normalOrder[i] = normalOrder[i + 1];
        }
        
        // The entry past the new count is left in place and ignored.
        numCardsInHand--;
        
        updateCardsParameters();
        
        for(i = 0; i < numCardsInHand; i++){
            cardsInHand[i] = normalOrder[i];
        }
        
        if(isInverseOrder && !byValueOrder){
            reverse_order();
        } else if(byValueOrder && !isInverseOrder){
            sort_by_value();
        } else if(byValueOrder && isInverseOrder){
            sort_by_value();
            reverse_order();
        }
        
        String suit = card.substring(0, 1);
        
        // Suit counters are updated last. None of the steps above reads suitOrder's pos or num, so
        // this order is not needed for correctness.
        update_indexes(suit, false);
    }
    
    /**
     * Returns numSlotOnField, the next free index, when numOverSlots is 0. Otherwise it cycles
     * through 0 to 5; e.g. numOverSlots 7 gives 0 and 12 gives 5.
     */
    public int find_empty_slot(){
        int pos = numOverSlots;
        
        if(numOverSlots == 0){
            pos = numSlotOnField;
        } else {
            pos = (numOverSlots - 1) % 6;
        }
        
        return pos;
    }
    
    /**
     * Shows the hand in normalOrder again without moving any on-screen spot. x, y and r are read
     * per display index first, and each index's values are then given to the card now shown there.
     */
    public void default_order(){
        int i;
        
        float[] x = new float[numCardsInHand];
        float[] y = new float[numCardsInHand];
        float[] r = new float[numCardsInHand];
        
        // Positions must be captured before cardsInHand is overwritten, since find_card_index
        // looks them up through the card at each index.
        for(i = 0; i < numCardsInHand; i++){
            x[i] = cardsProperties[find_card_index(cardsInHand[i])].x;
            y[i] = cardsProperties[find_card_index(cardsInHand[i])].y;
            r[i] = cardsProperties[find_card_index(cardsInHand[i])].r;
        }
        
        for(i = 0; i < numCardsInHand; i++){
            cardsInHand[i] = normalOrder[i];
            cardsProperties[find_card_index(cardsInHand[i])].x = x[i];
            cardsProperties[find_card_index(cardsInHand[i])].y = y[i];
            cardsProperties[find_card_index(cardsInHand[i])].r = r[i];
        }
    }
    
    /**
     * Reverses cardsInHand by swapping outer pairs, moving x, y and r with each swap so the spots
     * stay put. With an odd count the middle card does not move.
     */
    public void reverse_order(){
        int i;
        
        for(i = 0; i < numCardsInHand/ 2; i++){
            float x = cardsProperties[find_card_index(cardsInHand[i])].x;
            float y = cardsProperties[find_card_index(cardsInHand[i])].y;
            float r = cardsProperties[find_card_index(cardsInHand[i])].r;
            
            cardsProperties[find_card_index(cardsInHand[i])].x = cardsProperties[find_card_index(cardsInHand[numCardsInHand-i-1])].x;
            cardsProperties[find_card_index(cardsInHand[i])].y = cardsProperties[find_card_index(cardsInHand[numCardsInHand-i-1])].y;
            cardsProperties[find_card_index(cardsInHand[i])].r = cardsProperties[find_card_index(cardsInHand[numCardsInHand-i-1])].r;
            
            cardsProperties[find_card_index(cardsInHand[numCardsInHand - i - 1])].x = x;
            cardsProperties[find_card_index(cardsInHand[numCardsInHand - i - 1])].y = y;
            cardsProperties[find_card_index(cardsInHand[numCardsInHand - i - 1])].r = r;
            
            String cardValue = cardsInHand[i];
            cardsInHand[i] = cardsInHand[numCardsInHand - i - 1];
            cardsInHand[numCardsInHand - i - 1] = cardValue;
        }
    }
    
    /**
     * Orders the display by rank and then by suit position, with the trump last, while each
     * display spot keeps its x, y and r. E.g. with order spades, clubs, diamonds, hearts: hearts 6
     * encodes as 604, spades 6 as 601 and clubs Q as 1202, which sort into spades 6, hearts 6,
     * clubs Q.
     */
    public void sort_by_value(){
        int i;
        
        long[] cv = new long[numCardsInHand];
        
        float[] x = new float[numCardsInHand];
        float[] y = new float[numCardsInHand];
        float[] r = new float[numCardsInHand];
        
        for(i = 0; i < numCardsInHand; i++){
            // Values come from normalOrder while positions come from cardsInHand. Both arrays hold
            // the same cards, so only the set of values matters.
            cv[i] = get_value_by_card(normalOrder[i]);
            x[i] = cardsProperties[find_card_index(cardsInHand[i])].x;
            y[i] = cardsProperties[find_card_index(cardsInHand[i])].y;
            r[i] = cardsProperties[find_card_index(cardsInHand[i])].r;
        }
        
        // Each card of a suit in suitOrder gets a distinct code (rank * 100 plus a suit position
        // from 1 to 4), so decoding after the sort yields every card once.
        Arrays.sort(cv);
        
        for(i = 0; i < numCardsInHand; i++){
            cardsInHand[i] = get_card_by_value(cv[i]);
            cardsProperties[find_card_index(cardsInHand[i])].x = x[i];
            cardsProperties[find_card_index(cardsInHand[i])].y = y[i];
            cardsProperties[find_card_index(cardsInHand[i])].r = r[i];
        }
    }
    
    // Encodes a card as rank * 100 + suit position in the current suit order
    public int get_value_by_card(String card){
        int cV;
        String cardValue = card.substring(1, card.length());
        
        if(cardValue.equals("J")){
            cV = 1100;
        } else if(cardValue.equals("Q")){
            cV = 1200;
        } else if(cardValue.equals("K")){
            cV = 1300;
        } else if(cardValue.equals("A")){
            cV = 1400;
        } else {
            cV = Integer.parseInt(cardValue) * 100;
        }
        
        String suit = card.substring(0, 1);
        
        // Suit positions follow suitOrder, so the trump at index 3 always adds 4, e.g. 1004 for a
        // trump 10. A suit not in suitOrder adds nothing.
        if(suit.equals(suitOrder[0].suit)){
            cV += 1;
        } else if(suit.equals(suitOrder[1].suit)){
            cV += 2;
        } else if(suit.equals(suitOrder[2].suit)){
            cV += 3;
        } else if(suit.equals(suitOrder[3].suit)){
            cV += 4;
        }
        
        return cV;
    }
    
    /**
     * Inverse of get_value_by_card: value % 100 picks the suit and value / 100 the rank. E.g. 1203
     * gives suitOrder[2] followed by "Q", and any remainder other than 1, 2 or 3 maps to
     * suitOrder[3].
     */
    public String get_card_by_value(long value){
        String card = "";
        
        long s, v;
        
        s = value % 100;
        if(s == 1){
            card += suitOrder[0].suit;
        } else if(s == 2){
            card += suitOrder[1].suit;
        } else if(s == 3){
            card += suitOrder[2].suit;
        } else {
            card += suitOrder[3].suit;
        }
        
        v = value / 100;
        if(v == 11){
            card += "J";
        } else if(v == 12){
            card += "Q";
        } else if(v == 13){
            card += "K";
        } else if(v == 14){
            card += "A";
        } else {
            // Ranks 2 to 10 are appended as decimal text, which matches the map keys.
            card += v;
        }
        
        return card;
    }
    
    /**
     * Per-suit bookkeeping filled by set_suit_order and changed by update_indexes. As a non-static
     * inner class, each instance is tied to the controller that created it.
     */
    class SuitPos{
        public String suit;
        public int pos;
        public int num;
    }
}
