package com.fentavo.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// El plugin propio de la app; la página aún no le pide nada.
@CapacitorPlugin(name = "Fentavo")
public class FentavoPlugin extends Plugin {}
