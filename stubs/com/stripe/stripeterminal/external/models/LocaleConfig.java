// Stand-in for the Stripe Terminal SDK, which cannot run here (see README).
package com.stripe.stripeterminal.external.models;

public abstract class LocaleConfig {
    // The stand-in shows no text, so the language is not kept.
    public static class HardcodedLocale extends LocaleConfig {
        public static class Builder {
            public Builder(String languageTag) {}

            public HardcodedLocale build() {
                return new HardcodedLocale();
            }
        }
    }
}
