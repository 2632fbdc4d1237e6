/*
 * Registers the app's Capacitor plugins, including the Tap to Pay bridge, when the activity is
 * created.
 */
package com.fentavo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(FentavoPlugin.class);

        // Puente al cobro con Tap to Pay.
        registerPlugin(FentavoTapPlugin.class);

        // Registration has to come before super.onCreate, which builds the bridge from the
        // registered plugins.
        super.onCreate(savedInstanceState);
    }
}
