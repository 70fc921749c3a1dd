/*
 * Two static fields with no locking, updated by every card's tap handler before the click listener
 * runs.
 */
package com.dralavex;

/**
 * Shared by the dashboard's cards: whether a tap is being handled, and how many taps came.
 */
public final class ClickState {
    public static boolean clickInProgress;
    public static int clickCount;

    private ClickState() {
    }
}
