/*
 * Renders one employee's details as a Compose screen with a loading view, an invalid-selection
 * view, and a tabbed details view. EmployeeDetailsScreenRoot gets a ViewModel from Koin and hands
 * its state to the stateless EmployeeDetailsScreen, which can also be driven directly, as the
 * previews do. The screen keeps only the selected tab index locally and derives everything else
 * from the state on each recomposition. EmployeeDetailsSection turns that index into either the
 * general fields or the biometrics content, and the biometrics content is drawn entirely by the
 * faceTemplateManager composable passed in from the caller.
 */
package com.quavalia.feature.employees.presentation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import com.quavalia.core.presentation.designsystem.FaceV2
import com.quavalia.core.presentation.designsystem.Warning
import org.koin.compose.viewmodel.koinViewModel

/**
 * Entry point for navigation: it passes viewModel.state straight through and holds no state of its
 * own, so the screen below stays previewable without Koin.
 */
@Composable
fun EmployeeDetailsScreenRoot(
    onNavigateBack: () -> Unit,
    faceTemplateManager: @Composable (Employee?) -> Unit,
    viewModel: EmployeeDetailsScreenViewModel = koinViewModel<EmployeeDetailsScreenViewModel>(),
) {
    EmployeeDetailsScreen(
        onNavigateBack = onNavigateBack,
        faceTemplateManager = faceTemplateManager,
        state = viewModel.state,
    )
}

@Composable
fun EmployeeDetailsScreen(
    onNavigateBack: () -> Unit,
    faceTemplateManager: @Composable (Employee?) -> Unit,
    state: EmployeeDetailsScreenState,
) {
    // The remember call has no keys, so state.initialTab is read only on first composition; a
    // later change to initialTab does not move the selection, while user clicks do.
    // mutableIntStateOf stores the index without boxing it.
    var selectedTabIndex by remember { mutableIntStateOf(state.initialTab) }

    // Tab order is fixed, so index 0 is always General and index 1 is Biometrics whenever it
    // exists.
    val tabs = buildList {
        add("General")
        if (state.biometricsEnabled) {
            add("Biometrics")
        }
    }

    // True only once loading has finished and an employee exists; it controls both the tab row and
    // the container style.
    val isLoadedAndReady = state.isLoading.not() && state.employee != null

    RCScaffold(
        title = stringResource(R.string.employees_details_screen_title),
        onNavigateBack = onNavigateBack,
        contentContainerStyle = if (isLoadedAndReady) {
            // Only the details view can grow past the screen height, so only it gets the scrolling
            // container; the loading and invalid views use the fixed style.
            ContentContainerStyle.ScrollableColumn
        } else {
            ContentContainerStyle.FixedColumn
        },
        additionalTopBarContent = {
            if (isLoadedAndReady) {
                // The index is clamped because it can point past the list. For example, with
                // initialTab 1 and biometrics disabled, tabs has lastIndex 0, so the row is given
                // 0 instead of an out-of-range 1.
                PrimaryTabRow(
                    selectedTabIndex = selectedTabIndex.coerceAtMost(tabs.lastIndex),
                    modifier = Modifier.shadow(32.dp)
                ) {
                    tabs.forEachIndexed { index, tabName ->
                        val isSelected = selectedTabIndex.coerceAtMost(tabs.lastIndex) == index
                        Tab(
                            selected = isSelected,
                            onClick = { selectedTabIndex = index },
                            text = {
                                Text(
                                    text = tabName,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.headlineSmall
                                )
                            },
                            selectedContentColor = MaterialTheme.colorScheme.primary,
                            unselectedContentColor = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        },
        content = {
            if (state.isLoading) {
                // isLoading is checked first, so a state that is still loading shows the spinner
                // even if it already holds an employee.
                LoadingState()
            } else if (state.employee == null) {
                InvalidEmployeeSelectionState()
            } else {
                // The null check in the branch above lets state.employee be passed here as a
                // non-null Employee. The unclamped selectedTabIndex is passed, and
                // EmployeeDetailsSection handles values past the last tab.
                EmployeeDetailsSection(
                    employee = state.employee,
                    faceBitmap = state.employeeFace,
                    faceTemplateManager = faceTemplateManager,
                    currentTab = selectedTabIndex,
                    biometricsEnabled = state.biometricsEnabled,
                )
            }
        }
    )
}

@Composable
private fun LoadingState() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.size(Spacing.medium))
        Text(
            text = stringResource(R.string.loading),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

@Composable
private fun InvalidEmployeeSelectionState() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Warning,
            contentDescription = "warning icon",
            modifier = Modifier.size(64.dp),
        )
        Spacer(Modifier.size(Spacing.medium))
        Text(
            text = "Invalid Employee",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Picks the tab body from the raw index. Worked case: currentTab 1 with biometricsEnabled false
 * fails the first branch and the second, then falls to else, so General is shown, matching the
 * clamped highlight in the tab row.
 */
@Composable
private fun EmployeeDetailsSection(
    employee: Employee,
    faceBitmap: Bitmap?,
    faceTemplateManager: @Composable (Employee?) -> Unit,
    currentTab: Int,
    biometricsEnabled: Boolean,
) {
    // Any tab other than the first shows biometrics, but only when biometrics are enabled
    when {
        currentTab == 0 -> GeneralTabContent(employee, faceBitmap)

        biometricsEnabled -> BiometricsTabContent(employee, faceTemplateManager)

        else -> GeneralTabContent(employee, faceBitmap)
    }
}

@Composable
private fun GeneralTabContent(employee: Employee, faceBitmap: Bitmap?) {
    // One shared label width keeps every value starting at the same horizontal position across the
    // rows below.
    val leadingWidth = 128.dp
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The image comes before the fields and is centred by the column's horizontal alignment.
        EmployeeFaceImage(faceBitmap)

        Spacer(Modifier.size(Spacing.medium))

        // The employee number is turned into text because EmployeeDetailsField takes only Strings.
        EmployeeDetailsField(
            label = "Number",
            value = employee.employeeNumber.toString(),
            leadingWidth = leadingWidth
        )

        EmployeeDetailsField(
            label = "First Name",
            value = employee.firstName,
            leadingWidth = leadingWidth
        )

        EmployeeDetailsField(
            label = "Last Name",
            value = employee.lastName,
            leadingWidth = leadingWidth
        )

        EmployeeDetailsField(
            label = "Tag Number",
            value = employee.timeId,
            leadingWidth = leadingWidth
        )

        // Boolean flags are shown as the literal words Yes or No.
        EmployeeDetailsField(
            label = "Allowed",
            value = if (employee.isAllowed) "Yes" else "No",
            leadingWidth = leadingWidth
        )

        EmployeeDetailsField(
            label = "Active",
            value = if (employee.isActive) "Yes" else "No",
            leadingWidth = leadingWidth
        )
    }
}

/**
 * This screen draws nothing of its own here; all biometric content comes from the caller's
 * composable, which gets the non-null employee even though its parameter type allows null.
 */
@Composable
private fun BiometricsTabContent(
    employee: Employee,
    faceTemplateManager: @Composable (Employee?) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        faceTemplateManager(employee)
    }
}

/**
 * Both branches produce a 192 dp box with the same rounded clip, so the layout below keeps its
 * place whether or not a face bitmap is present.
 */
@Composable
private fun EmployeeFaceImage(faceBitmap: Bitmap?) {
    // Crop scaling fills the square and trims the longer side of a non-square photo instead of
    // letterboxing it.
    faceBitmap?.let { bitmap ->
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .size(192.dp)
                .clip(RoundedCornerShape(Spacing.large)),
            contentScale = ContentScale.Crop,
        )
    } ?: run {
        // Placeholder when no bitmap is given: a tinted face icon centred on a container-coloured
        // background.
        Box(
            modifier = Modifier
                .size(192.dp)
                .clip(RoundedCornerShape(Spacing.large))
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = FaceV2,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.extraExtraLarge),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/**
 * Renders one label and value row. The label sits in a fixed-width box with its own darker
 * background, and the value follows after medium spacing.
 */
@Composable
private fun EmployeeDetailsField(
    label: String,
    value: String,
    leadingWidth: Dp,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Spacing.medium))
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Padding comes after background in the modifier chain, so the coloured area includes the
        // padding around the label.
        Box(
            modifier = Modifier
                .width(leadingWidth)
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .padding(Spacing.medium)
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge
            )
        }

        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Shows the spinner branch, because isLoading is set to true.
 */
@PreviewLightDark
@Composable
private fun EmployeeDetailsScreenLoadingPreview() {
    RemoteClockingTheme {
        EmployeeDetailsScreen(
            onNavigateBack = {},
            faceTemplateManager = {},
            state = EmployeeDetailsScreenState(
                isLoading = true,
            )
        )
    }
}

/**
 * Sets only employee to null and keeps the other state defaults, so the invalid view appears only
 * if those defaults leave isLoading false.
 */
@PreviewLightDark
@Composable
private fun EmployeeDetailsScreenInvalidEmployeePreview() {
    RemoteClockingTheme {
        EmployeeDetailsScreen(
            onNavigateBack = {},
            faceTemplateManager = {},
            state = EmployeeDetailsScreenState(
                employee = null,
            )
        )
    }
}

@PreviewLightDark
@Composable
private fun EmployeeDetailsScreenGeneralPreview() {
    // The context is read outside the theme block because it is needed to open a raw resource for
    // the sample face.
    val context = LocalContext.current

    RemoteClockingTheme {
        Surface {
            // The resource is decoded on every recomposition of this preview, and use closes the
            // stream after decoding.
            val imageBitmap = context.resources.openRawResource(R.raw.keanu).use {
                BitmapFactory.decodeStream(it).asImageBitmap()
            }

            // biometricsEnabled is false, so only the General tab exists and the face image branch
            // with a real bitmap is shown.
            EmployeeDetailsScreen(
                onNavigateBack = {},
                faceTemplateManager = {},
                state = EmployeeDetailsScreenState(
                    employee = Employee(
                        "",
                        "",
                        true,
                        true,
                        123,
                        "12736187236812",
                        "John",
                        "Doe",
                        "",
                        "",
                        "",
                    ),
                    biometricsEnabled = false,
                    employeeFace = imageBitmap.asAndroidBitmap()
                )
            )
        }
    }
}

/**
 * With biometrics enabled, two tabs appear; the empty faceTemplateManager means the Biometrics tab
 * would show an empty column if selected.
 */
@PreviewLightDark
@Composable
private fun EmployeeDetailsScreenBiometricsPreview() {
    RemoteClockingTheme {
        EmployeeDetailsScreen(
            onNavigateBack = {},
            faceTemplateManager = {},
            state = EmployeeDetailsScreenState(
                employee = Employee(
                    "",
                    "",
                    true,
                    true,
                    123,
                    "12736187236812",
                    "John",
                    "Doe",
                    "",
                    "",
                    "",
                ),
                biometricsEnabled = true,
            )
        )
    }
}
