/*
 * Holds fixed composable lambdas for the clock data generation dialog: title and help texts for
 * its record count and excluded Time ID fields, plus a preview of the dialog content. Each lambda
 * is created once and can be reused across recompositions.
 */
package co.melvalor.feature.dev_menu.presentation

import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsGenerateClockDataDialog {
  val `lambda-1` : @Composable() () -> Unit = internal@ @Composable {
      		Text("Number of Records")
      		
  }


  val `lambda-2` : @Composable() () -> Unit = internal@ @Composable {
      		Text("The total number of clock records to generate")
      		
  }


  val `lambda-3` : @Composable() () -> Unit = internal@ @Composable {
      		Text("Exclude Time ID")
      		
  }


  val `lambda-4` : @Composable() () -> Unit = internal@ @Composable {
      		// Help text explaining that the excluded employee gets no generated records and stays
      		// free for manual clocking.
      		Text("The Time ID/Coin Number of the employee to exclude from clock record generation. You can use this employee to clock with.")
      		
  }


  // Preview content of the dialog with a sample in-progress state
  val `lambda-5` : @Composable() () -> Unit = internal@ @Composable {
      		// The empty lambda ignores every action, so the preview shows a fixed snapshot that
      		// never changes state.
      		GenerateClockDataDialogContent(
      		    GenerateClockDataState(0.512342f, true),
      		    {}
      		)
      		
  }


  val `lambda-6` : @Composable() () -> Unit = internal@ @Composable {
      		// Wraps the preview in a Material3 Surface so it gets the theme's background and
      		// content colors.
      		Surface(content = `lambda-5`)
      		
  }

}
