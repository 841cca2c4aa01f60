/*
 * Builds four sample RCScaffold screens: fixed or scrollable content, each with or without a
 * search bar in the top bar. Each Surface block at the top of a chain reads a scaffold block held
 * in another field. That scaffold block reads a content block and, in the search variants, a
 * top-bar row that wraps a SearchBar. Every field is a val on an object, so each block is created
 * once and the same instance is handed out on every read. All callbacks are empty, so back
 * navigation and search input have no effect.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSearchBarState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign

import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueMain
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite

/**
 * Object vals are initialized in declaration order, and each referenced block is declared above
 * the block that reads it; moving a reader above its referent would make it read a
 * not-yet-initialized field during object initialization.
 */
object `ComposableSingletons$RCScaffoldKt` {
  /**
   * An empty RowScope block; invoking it emits nothing.
   */
  internal val `lambda$1155297138`: @Composable RowScope.() -> Unit = {}

  /**
   * The card for the fixed layout. clip comes before background so the blue fill is cut to the
   * rounded corners, and padding comes last so the inset sits inside the colored area. fillMaxSize
   * stretches the card over whatever space the scaffold's content area allows.
   */
  internal val `lambda$1834797894`: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.clip(RoundedCornerShape(Spacing.medium)).background(color =
          RemoteClockingBlueMain).fillMaxSize().padding(all = Spacing.medium),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = "FixedColumn",
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.displayLarge,
      )
      Text(
        text =
            "You have complete control over the way the content inside the scaffold is laid out.",
        color = RemoteClockingWhite,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
      )
    }
  }

  /**
   * Passes the card block above as content with the FixedColumn style; the title string is the
   * only thing that tells this screen apart from the fixed search variant.
   */
  internal val `lambda$-360215216`: @Composable () -> Unit = {
    RCScaffold(
      onNavigateBack = {  },
      title = "Scaffold (Fixed)",
      contentContainerStyle = ContentContainerStyle.FixedColumn,
      content = `lambda$1834797894`,
    )
  }

  /**
   * Surface supplies the theme's surface color and matching content color behind the whole
   * scaffold.
   */
  internal val `lambda$770028149`: @Composable () -> Unit = {
    Surface(
      content = `lambda$-360215216`,
    )
  }

  /**
   * Emits two identical cards without fillMaxSize, so each card is only as tall as its two Text
   * children plus padding.
   */
  internal val `lambda$214176495`: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.clip(RoundedCornerShape(Spacing.medium)).background(color =
          RemoteClockingBlueMain).padding(all = Spacing.medium),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = "ScrollableColumn",
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.displayLarge,
      )
      Text(
        text = "Content is wrapped in a vertically scrollable column.",
        color = RemoteClockingWhite,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
      )
    }
    Column(
      modifier = Modifier.clip(RoundedCornerShape(Spacing.medium)).background(color =
          RemoteClockingBlueMain).padding(all = Spacing.medium),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = "ScrollableColumn",
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.displayLarge,
      )
      Text(
        text = "Content is wrapped in a vertically scrollable column.",
        color = RemoteClockingWhite,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
      )
    }
  }

  /**
   * spacedBy(Spacing.medium) puts one medium gap between the two cards; with two children that is
   * a single gap.
   */
  internal val `lambda$1460864805`: @Composable () -> Unit = {
    RCScaffold(
      onNavigateBack = {  },
      title = "Scaffold (Scrollable)",
      contentContainerStyle = ContentContainerStyle.ScrollableColumn,
      contentArrangement = Arrangement.spacedBy(Spacing.medium),
      content = `lambda$214176495`,
    )
  }

  /**
   * Wraps the scrollable scaffold in a Surface, the same way as the fixed variant.
   */
  internal val `lambda$-521711328`: @Composable () -> Unit = {
    Surface(
      content = `lambda$1460864805`,
    )
  }

  /**
   * The query is the constant empty string and onQueryChange discards its input, so the field
   * always shows an empty query and never expands.
   */
  internal val `lambda$-1056523928`: @Composable () -> Unit = {
    SearchBarDefaults.InputField(
      query = "",
      onQueryChange = {  },
      onSearch = {  },
      expanded = false,
      onExpandedChange = {  },
    )
  }

  /**
   * weight(1f) works only because the receiver is RowScope. It makes this row take the leftover
   * width of the row that the scaffold supplies for additionalTopBarContent, while the bottom
   * padding keeps the bar off the content below.
   */
  internal val `lambda$-1291220821`: @Composable RowScope.() -> Unit = {
    Row(
      modifier = Modifier.weight(1.0f).padding(bottom = Spacing.medium),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.Top,
    ) {
      // rememberSearchBarState keeps its state tied to this call site, so this bar and the one in
      // the other search variant each hold separate state.
      SearchBar(
        inputField = `lambda$-1056523928`,
        state = rememberSearchBarState(),
      )
    }
  }

  /**
   * Same card as the fixed layout, held separately for the fixed-with-search screen.
   */
  internal val `lambda$-1183742572`: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.clip(RoundedCornerShape(Spacing.medium)).background(color =
          RemoteClockingBlueMain).fillMaxSize().padding(all = Spacing.medium),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = "FixedColumn",
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.displayLarge,
      )
      Text(
        text =
            "You have complete control over the way the content inside the scaffold is laid out.",
        color = RemoteClockingWhite,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
      )
    }
  }

  /**
   * Combines the FixedColumn style with the search row passed as additionalTopBarContent.
   */
  internal val `lambda$1557999178`: @Composable () -> Unit = {
    RCScaffold(
      onNavigateBack = {  },
      title = "Scaffold (Fixed + Content)",
      contentContainerStyle = ContentContainerStyle.FixedColumn,
      additionalTopBarContent = `lambda$-1291220821`,
      content = `lambda$-1183742572`,
    )
  }

  internal val `lambda$-521831803`: @Composable () -> Unit = {
    Surface(
      content = `lambda$1557999178`,
    )
  }

  /**
   * A second input field, identical to the first and likewise pinned to an empty query, used by
   * the scrollable search variant.
   */
  internal val `lambda$-1149966473`: @Composable () -> Unit = {
    SearchBarDefaults.InputField(
      query = "",
      onQueryChange = {  },
      onSearch = {  },
      expanded = false,
      onExpandedChange = {  },
    )
  }

  /**
   * Same weighted top-bar row as before, wrapping the second input field.
   */
  internal val `lambda$1747986964`: @Composable RowScope.() -> Unit = {
    Row(
      modifier = Modifier.weight(1.0f).padding(bottom = Spacing.medium),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.Top,
    ) {
      SearchBar(
        inputField = `lambda$-1149966473`,
        state = rememberSearchBarState(),
      )
    }
  }

  /**
   * The same two-card content as the plain scrollable variant.
   */
  internal val `lambda$-587278645`: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.clip(RoundedCornerShape(Spacing.medium)).background(color =
          RemoteClockingBlueMain).padding(all = Spacing.medium),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = "ScrollableColumn",
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.displayLarge,
      )
      Text(
        text = "Content is wrapped in a vertically scrollable column.",
        color = RemoteClockingWhite,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
      )
    }
    Column(
      modifier = Modifier.clip(RoundedCornerShape(Spacing.medium)).background(color =
          RemoteClockingBlueMain).padding(all = Spacing.medium),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = "ScrollableColumn",
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.displayLarge,
      )
      Text(
        text = "Content is wrapped in a vertically scrollable column.",
        color = RemoteClockingWhite,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
      )
    }
  }

  /**
   * No contentArrangement is passed here, so the two cards are placed with whatever default
   * RCScaffold declares for that parameter rather than the medium gap used in the plain scrollable
   * screen.
   */
  internal val `lambda$-1993461803`: @Composable () -> Unit = {
    RCScaffold(
      onNavigateBack = {  },
      title = "Scaffold (Scrollable + Content)",
      contentContainerStyle = ContentContainerStyle.ScrollableColumn,
      additionalTopBarContent = `lambda$1747986964`,
      content = `lambda$-587278645`,
    )
  }

  /**
   * Wraps the scrollable search scaffold in a Surface, completing the fourth chain.
   */
  internal val `lambda$1596149882`: @Composable () -> Unit = {
    Surface(
      content = `lambda$-1993461803`,
    )
  }
}
