package com.garlaro.android.ease.data.fabric.action;

/**
 * Closes the current screen.
 */
public class ExitAction extends Action {
}
