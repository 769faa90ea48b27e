/*
 * Mirrors Android's SupplicantState in an app-owned enum so Wi-Fi connection state can be kept
 * without the platform type. fromSupplicantState maps each listed platform constant to the value
 * of the same name, and Unknown catches the rest.
 */
package com.alvonia.insight.enums.wifi;

import android.net.wifi.SupplicantState;

public enum WifiSupplicantStates {

    Unknown,
    DISCONNECTED,
    INTERFACE_DISABLED,
    INACTIVE,
    SCANNING,
    AUTHENTICATING,
    ASSOCIATING,
    ASSOCIATED,
    FOUR_WAY_HANDSHAKE,
    GROUP_HANDSHAKE,
    COMPLETED,
    DORMANT,
    UNINITIALIZED,
    INVALID;

    /**
     * A null state throws NullPointerException from the switch. Any platform constant without a
     * case here, including any the platform adds later, becomes Unknown rather than failing.
     */
    public static WifiSupplicantStates fromSupplicantState(SupplicantState state) {
        switch (state) {

            case ASSOCIATED:
                return ASSOCIATED;
            case ASSOCIATING:
                return ASSOCIATING;
            case AUTHENTICATING:
                return AUTHENTICATING;
            case COMPLETED:
                return COMPLETED;
            case DISCONNECTED:
                return DISCONNECTED;
            case DORMANT:
                return DORMANT;
            case FOUR_WAY_HANDSHAKE:
                return FOUR_WAY_HANDSHAKE;
            case GROUP_HANDSHAKE:
                return GROUP_HANDSHAKE;
            case INACTIVE:
                return INACTIVE;
            case INTERFACE_DISABLED:
                return INTERFACE_DISABLED;
            case INVALID:
                return INVALID;
            case SCANNING:
                return SCANNING;
            case UNINITIALIZED:
                return UNINITIALIZED;
            default:
                return Unknown;
        }
    }
}
