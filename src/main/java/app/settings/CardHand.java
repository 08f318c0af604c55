/*
 * Keeps one hand of cards as strings made of a suit symbol followed by a rank. In cards, the hand
 * is grouped into suit blocks with the trump block last and ranks ascending within each block.
 * shownCards is a display copy that can be sorted by rank or reversed. addCard and removeCard keep
 * both arrays, the per-suit block offsets and the hand size in step. The size is always read from
 * counts at the controller's selectedCount, so that index must name the same hand across calls.
 */
package app.settings;

import com.pelmelin.durak.controllers.GameController;

import java.util.Arrays;

import org.json.JSONArray;

public class CardHand {
    GameController controller;
    public String[] cards;
    public String[] shownCards;
    /**
     * Read when initSuits first runs, so it must hold a suit symbol before the first card is
     * added; later changes have no effect while suitsReady stays true.
     */
    public String trumpSuit = "";
    public int cardCount;
    public String[] savedCards;
    /**
     * Hand sizes, one slot per player; every method reads and writes the slot at
     * controller.selectedCount.
     */
    public int[] counts;
    public int selectedIndex;
    public int attackIndex;
    public int defenderIndex;
    public int turnIndex;
    public JSONArray json;
    /**
     * Together with sorted, selects how shownCards is rebuilt after each add or remove; with both
     * set it is sorted first, then reversed.
     */
    public boolean reversed = false;
    public boolean sorted = false;
    /**
     * Four entries in block order with trump last; offset is where a suit's block starts in cards
     * and count is its size.
     */
    public SuitInfo[] suits;
    /**
     * Set by initSuits so the suit order is built only once.
     */
    public boolean suitsReady = false;
    public String[] discardCards;

    public CardHand(GameController controller) {
        this.controller = controller;
        this.shownCards = new String[52];
        this.cards = new String[52];
        this.savedCards = new String[52];
        this.discardCards = new String[52];
        this.cardCount = 0;
        this.counts = new int[controller.playerCount];
        for (int i = 0; i < controller.playerCount; i++)
            counts[i] = 0;
    }

    public void syncShownCards() {
        for (int i = 0; i < counts[controller.selectedCount]; i++)
            shownCards[i] = cards[i];
    }

    public void removeCard(String card) {
        int index = 0;
        // Keeps the last position whose card equals the argument.
        for (int i = 0; i < counts[controller.selectedCount]; i++)
            if (cards[i].equals(card))
                index = i;

        // Shifting left by one drops the card at index and keeps the suit blocks contiguous.
        for (int i = index; i < counts[controller.selectedCount] - 1; i++)
            cards[i] = cards[i + 1];

        counts[controller.selectedCount]--;
        for (int i = 0; i < counts[controller.selectedCount]; i++)
            shownCards[i] = cards[i];

        // shownCards was just refilled from cards, so the current display mode is applied again.
        if (reversed && !sorted)
            reverseShown();
        else if (sorted && !reversed)
            sortShown();
        else if (sorted && reversed) {
            sortShown();
            reverseShown();
        }

        // Every later suit block now starts one position earlier.
        updateSuitCounts(card.substring(0, 1), false);

        // Clears the slot the shrunken hand no longer uses so no old card stays visible.
        for (int i = counts[controller.selectedCount]; i < 52; i++)
            shownCards[i] = null;
    }

    // Returns the position at which the card belongs within its suit's block of the hand.
    public int findBeatingCard(String targetCard) {
        if (!suitsReady)
            initSuits(trumpSuit);

        int result = -1;
        int targetRank;
        int currentRank;
        String suit;

        // The rank is everything after the first character, so "10" parses to 10 and J, Q, K and A
        // map to 11 to 14.
        String targetRankStr = targetCard.substring(1, targetCard.length());
        if (targetRankStr.equals("J")) targetRank = 11;
        else if (targetRankStr.equals("Q")) targetRank = 12;
        else if (targetRankStr.equals("K")) targetRank = 13;
        else if (targetRankStr.equals("A")) targetRank = 14;
        else targetRank = Integer.parseInt(targetRankStr);

        suit = targetCard.substring(0, 1);
        // Starts the search at the target suit's block offset.
        for (int i = 0; i < 4; i++)
            if (suits[i].suit.equals(suit))
                result = suits[i].offset;

        // An offset equal to the hand size means this block and all later ones are empty, so the
        // card goes at the end.
        if (result == counts[controller.selectedCount])
            return result;

        String currentRankStr = cards[result].substring(1, cards[result].length());
        if (currentRankStr.equals("J")) currentRank = 11;
        else if (currentRankStr.equals("Q")) currentRank = 12;
        else if (currentRankStr.equals("K")) currentRank = 13;
        else if (currentRankStr.equals("A")) currentRank = 14;
        else currentRank = Integer.parseInt(currentRankStr);

        boolean sameSuit = cards[result].substring(0, 1).equals(suit);
        // Walks forward while the target outranks the card there and that card is still in the
        // target suit. Example: ♥6 and ♥9 at positions 3 and 4 of a 6-card hand with target ♥8: 8
        // > 6 moves to 4, then 8 < 9 stops and 4 is returned.
        while (targetRank > currentRank && sameSuit) {
            // Once result reaches the hand size, the loop condition is left unchanged, so the next
            // pass returns here.
            if (result >= counts[controller.selectedCount])
                return result;
            else {
                result++;
                if (result != counts[controller.selectedCount]) {
                    currentRankStr = cards[result].substring(1, cards[result].length());
                    if (currentRankStr.equals("J")) currentRank = 11;
                    else if (currentRankStr.equals("Q")) currentRank = 12;
                    else if (currentRankStr.equals("K")) currentRank = 13;
                    else if (currentRankStr.equals("A")) currentRank = 14;
                    else currentRank = Integer.parseInt(currentRankStr);

                    sameSuit = cards[result].substring(0, 1).equals(suit);
                }
            }
        }

        return result;
    }

    public String decodeCard(long encoded) {
        String result;
        // Undoes encodeCard: the last two digits pick the suit position, with any value other than
        // 1 to 3 falling to the trump slot, and the rest is the rank. Example: 1203 gives the
        // third suit followed by "Q".
        long suitVal = encoded % 100;
        if      (suitVal == 1) result = "" + suits[0].suit;
        else if (suitVal == 2) result = "" + suits[1].suit;
        else if (suitVal == 3) result = "" + suits[2].suit;
        else                   result = "" + suits[3].suit;

        long rankVal = encoded / 100;
        if      (rankVal == 11) result += "J";
        else if (rankVal == 12) result += "Q";
        else if (rankVal == 13) result += "K";
        else if (rankVal == 14) result += "A";
        else                    result += rankVal;

        return result;
    }

    // Encodes a card as rank * 100 plus the suit's position (1-4).
    public int encodeCard(String cardName) {
        int result;
        String rankStr = cardName.substring(1, cardName.length());
        if      (rankStr.equals("J")) result = 1100;
        else if (rankStr.equals("Q")) result = 1200;
        else if (rankStr.equals("K")) result = 1300;
        else if (rankStr.equals("A")) result = 1400;
        else                          result = Integer.parseInt(rankStr) * 100;

        // Suit positions follow suits, so trump gets 4 and sorted codes order by rank first, with
        // trump last among equal ranks.
        String suit = cardName.substring(0, 1);
        if      (suit.equals(suits[0].suit)) result++;
        else if (suit.equals(suits[1].suit)) result += 2;
        else if (suit.equals(suits[2].suit)) result += 3;
        else if (suit.equals(suits[3].suit)) result += 4;

        return result;
    }

    /**
     * Returns the index in cards where the new card was placed, which is 0 for an empty hand.
     */
    public int addCard(String newCard) {
        int cardIndex = 0;

        if (counts[controller.selectedCount] == 0) {
            shownCards[0] = newCard;
            cards[0] = newCard;
            counts[controller.selectedCount]++;
            // The first card triggers building the suit order.
            if (!suitsReady)
                initSuits(trumpSuit);
            updateSuitCounts(newCard.substring(0, 1), true);
        } else {
            cardIndex = findBeatingCard(newCard);
            // A negative index is moved to the front of the hand.
            if (cardIndex < 0) cardIndex = 0;

            // Shifts from the end to open a gap at cardIndex; the count grows only after, so the
            // loop bound is the old size.
            for (int i = counts[controller.selectedCount]; i > cardIndex; i--)
                cards[i] = cards[i - 1];
            cards[cardIndex] = newCard;
            counts[controller.selectedCount]++;
            // Offsets change only after findBeatingCard has used the old ones to find the slot.
            updateSuitCounts(newCard.substring(0, 1), true);

            for (int i = 0; i < counts[controller.selectedCount]; i++)
                shownCards[i] = cards[i];

            if (reversed && !sorted)
                reverseShown();
            else if (sorted && !reversed)
                sortShown();
            else if (sorted && reversed) {
                sortShown();
                reverseShown();
            }
        }

        return cardIndex;
    }

    /**
     * Searches shownCards, so the index is in display order, not in cards; returns the last match
     * or -1.
     */
    public int indexOfCard(String targetCard) {
        int index = -1;
        for (int i = 0; i < counts[controller.selectedCount]; i++)
            if (shownCards[i].equals(targetCard))
                index = i;

        return index;
    }

    public void reverseShown() {
        String tempCard;
        // Swaps mirrored pairs over the hand's size; for an odd size the middle card stays put.
        for (int i = 0; i < counts[controller.selectedCount] / 2; i++) {
            tempCard = shownCards[i];
            shownCards[i] = shownCards[counts[controller.selectedCount] - i - 1];
            shownCards[counts[controller.selectedCount] - i - 1] = tempCard;
        }
    }

    public class SuitInfo {
        public String suit;
        public int offset;
        public int count;
    }

    public void initSuits(String trumpSuit) {
        // A fresh array resets every offset and count, so cards already in the hand are no longer
        // counted.
        suits = new SuitInfo[4];
        for (int i = 0; i < 4; i++) {
            suits[i] = new SuitInfo();
            suits[i].offset = 0;
            suits[i].count = 0;
        }

        // Each branch puts the trump suit last and the other three in the order ♠, ♣, ♥, ♦ with
        // trump left out.
        if (trumpSuit.equals("♦")) {
            suits[0].suit = "♠";
            suits[1].suit = "♣";
            suits[2].suit = "♥";
            suits[3].suit = "♦";
        } else if (trumpSuit.equals("♥")) {
            suits[0].suit = "♠";
            suits[1].suit = "♣";
            suits[2].suit = "♦";
            suits[3].suit = "♥";
        } else if (trumpSuit.equals("♣")) {
            suits[0].suit = "♠";
            suits[1].suit = "♥";
            suits[2].suit = "♦";
            suits[3].suit = "♣";
        } else if (trumpSuit.equals("♠")) {
            suits[0].suit = "♣";
            suits[1].suit = "♥";
            suits[2].suit = "♦";
            suits[3].suit = "♠";
        }

        suitsReady = true;
    }

    public void sortShown() {
        // Reads from cards, not shownCards, so any earlier reversal is lost; that is why callers
        // reverse after sorting. Example with ♦ trump: ♣7, ♠6, ♦6 encode to 702, 601, 604 and come
        // out as ♠6, ♦6, ♣7.
        long[] cardVals = new long[counts[controller.selectedCount]];
        for (int i = 0; i < counts[controller.selectedCount]; i++)
            cardVals[i] = encodeCard(cards[i]);

        Arrays.sort(cardVals);

        for (int i = 0; i < counts[controller.selectedCount]; i++)
            shownCards[i] = decodeCard(cardVals[i]);
    }

    public void updateSuitCounts(String cardSuit, boolean isAdding) {
        int suitIndex = -1;
        int changeQty = 1;
        if (!isAdding)
            changeQty = -1;

        for (int i = 0; i < 4; i++)
            if (suits[i].suit.equals(cardSuit))
                suitIndex = i;

        // Changes the suit's size by one and moves each later block's offset by the same amount.
        // Example: adding a card in the second suit shifts the third and fourth offsets up by one.
        suits[suitIndex].count += changeQty;
        for (int i = suitIndex + 1; i < 4; i++)
            suits[i].offset += changeQty;
    }
}
