/*
 * Launches the app once, prints its screen texts and saves a screenshot, as a manual check of
 * startup.
 */
package com.valrilin.munkoyo_mus

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Démarre l'app (README : `mvn -B -q test -Dtest=LancerApp`), affiche ses textes et écrit target/ecran.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LancerApp {
    @get:Rule val regle = createEmptyComposeRule()

    @Test fun lancer() {
        val scenario = Lancement.lancer(regle)
        println("Écran : " + Lancement.textes(regle).joinToString(" | "))
        // NATIVE graphics mode makes the view draw real pixels into the PNG.
        Lancement.capture(scenario, File("target/ecran.png"))
        println("Image : target/ecran.png")
    }
}
