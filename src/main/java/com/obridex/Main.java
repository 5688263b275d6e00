package com.obridex;

import javafx.application.Application;

/**
 * Starts the program: JavaFX needs a launcher class that is not the Application subclass when it
 * runs from the class path. The splash (MyPreloader) shows while Spring starts.
 */
public class Main {

    public static void main(String[] args) {
        // Must be set before launch: JavaFX reads this property at start to pick the preloader it
        // shows first.
        System.setProperty("javafx.preloader", MyPreloader.class.getName());
        Application.launch(PuruPacsAceApplication.class, args);
    }
}
