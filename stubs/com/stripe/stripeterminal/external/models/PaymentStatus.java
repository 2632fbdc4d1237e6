// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

// The stand-in reports no payment status changes.
public enum PaymentStatus {}
