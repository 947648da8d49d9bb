/*
 * Three kinds of system signal: app, card and profile.
 */
package com.peldaro.android.social.fenvato.model.signal.system;

public enum BBSystemSignalType {
    BBAppSignal, BBCardSignal, BBProfileSignal
}
