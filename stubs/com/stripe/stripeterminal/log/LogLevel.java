// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.log;

/**
 * Only NONE here; the SDK also has VERBOSE.
 */
public enum LogLevel {
    NONE
}
