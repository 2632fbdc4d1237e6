// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

// The stand-in reader never disconnects by itself, so no reason is ever given.
public enum DisconnectReason {}
