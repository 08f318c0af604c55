package com.pelmelin.durak.controllers;

/**
 * Geometry of one table slot and its card, plus the names of the cards placed on it.
 */
public class Slot {
    public float xSlot;
    public float ySlot;
    public float areaX;
    public float areaY;
    public float widthSlot;
    public float heightSlot;
    public float dx,dy,dxb,dyb;
    public float xCard;
    public float yCard;
    public float widthCard;
    public float heightCard;
    public String cardOnSlot;
    public String bitCardOnSlot;//предыдущая карта на слоте из которой была бита карта или без "_"
    public boolean switchCard;//говорит о том как покажется бита((((
}
