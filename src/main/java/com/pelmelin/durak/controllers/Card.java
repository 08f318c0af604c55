/*
 * Mutable drawing state of one named card: position, size, value r, a status code, and grey and
 * back-face flags.
 */
package com.pelmelin.durak.controllers;

public class Card {
    public float x;
    public float y;
    public float h;
    public float w;
    public float r;
    public String name;
    public int status;
    public boolean isGrey;
    public boolean isBackShow;

    public Card(String name) {
        this.name = name;
        this.status = 0;
        this.isGrey = false;
        this.isBackShow = true;
    }

    public void set_default(float x, float y, float w, float h, float r) {
        this.x = x;
        this.y = y;
        this.h = h;
        this.w = w;
        this.r = r;
        this.isGrey = false;
        this.isBackShow = true;
        // A status of -1 survives the reset; any other status goes back to 0.
        if(status!=-1) this.status = 0;
    }

    public void set_status(int status) {
        this.status = status;
    }
}
