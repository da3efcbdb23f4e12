/*
 * Hosts the Capacitor bridge with no behaviour beyond what BridgeActivity supplies.
 */
package com.priratec.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
