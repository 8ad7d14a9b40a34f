package dev.tc4.updater;

/** How an update is applied: NO never, ASK after the player approves it in the review, YES at once. */
public enum UpdateMode { NO, ASK, YES }
