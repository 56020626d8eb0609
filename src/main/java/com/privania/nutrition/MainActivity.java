/*
 * Hosts the app's Capacitor web bridge through the inherited BridgeActivity behaviour.
 */
package com.privania.nutrition;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
