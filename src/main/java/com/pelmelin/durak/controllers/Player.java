/*
 * Holds one seat's player data: position, place, identity, stats, ready flag, card count and two
 * timers. reset_players_data clears identity, stats and the ready flag, but keeps playerPosition,
 * place, numCardsInHand and the timers.
 */
package com.pelmelin.durak.controllers;

import com.pelmelin.Timer;

public class Player {
    public int playerPosition, place;
    public int id;
    public Timer greenTimer, redTimer;
    public String name, avatar;
    public long wins, points_win, score;
    public boolean readyOn;
    public int numCardsInHand;

    public Player(){
        this.playerPosition = -1;
        this.place = -1;
        this.id = -1;
        this.name = "";
        this.avatar = "";
        this.wins = 0;
        this.points_win = 0;
        this.score = 0;
        this.readyOn = false;
        this.numCardsInHand = 0;
    }

    public void reset_players_data(){
        this.id = -1;
        this.name = "";
        this.avatar = "";
        this.wins = 0;
        this.points_win = 0;
        this.score = 0;
        this.readyOn = false;
    }
}
