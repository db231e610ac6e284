/*
 * Draws the current pool's dashboard in Compose from the DashboardViewModel's UI state. While the
 * state is Loading it shows a spinner. Once it is Loaded it shows a pull-to-refresh list (header
 * item, the notifications or their placeholder, the sensors section, the filter section) with the
 * notification sheet drawn over it. DashboardScreen holds the state these parts share: the
 * sections' expansion flags, the sheet's state and open flag, and the photo picker launcher. A
 * picked photo is uploaded on a worker thread, and the pool is then read again through
 * onClickRefresh. The other composables draw single pieces (sensor grid, photo and temperature
 * header, one notification card, the empty placeholder). They take all data and callbacks as
 * parameters and keep only their own menu and press state.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import android.app.Activity
import android.content.Context
import android.os.Parcelable
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.canhub.cropper.CropImageView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.data_model.models.BackwashState
import fr.welmevio.connectedpool.data_model.models.Notification
import fr.welmevio.connectedpool.data_model.models.NotificationActionType
import fr.welmevio.connectedpool.data_model.models.SensorRow
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.ExpandableSection
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.SectionData
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.backwash.BackwashSheetViewModel
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample.PagerNotificationBottomSheet
import fr.welmevio.connectedpool.fragments.indicatorsfragment.GaugeOrTextIndicator
import fr.welmevio.connectedpool.fragments.indicatorsfragment.IndicatorTitle
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme
import fr.welmevio.connectedpool.ui.theme.dashboardCardsRadius
import java.io.IOException
import java.util.Locale

/**
 * Dashboard of the current pool: header (photo, temperatures, swim status), the pool's
 * notifications, then its sections: the sensors' last values (when it has sensors) and the filter's
 * clogging. Pulling down calls onClickRefresh.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    onClickRefresh: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes this
    // function and picks the branch again.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The sections' expansion is kept here, so a refresh (Loading then Loaded) leaves it as it was;
    // ExpandableSection composes the body only while the section is expanded.
    val isSensorsSectionExpanded = remember { mutableStateOf(true) }
    val isFilterSectionExpanded = remember { mutableStateOf(true) }

    // The state is bound to a local val because a delegated property cannot be smart cast, and the
    // Loaded branch needs the smart cast to read its fields.
    when (val state = uiState) {
        is DashboardUiState.Loading -> {
            Box(modifier = Modifier.fillMaxSize()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }

        is DashboardUiState.Loaded -> {
            // The picker callback and its worker thread use this context's content resolver to
            // read the cropped image.
            val context = LocalContext.current
            val coroutineScope = rememberCoroutineScope()
            // With skipPartiallyExpanded set, the sheet moves only between hidden and fully
            // expanded, with no half-open stop.
            val backwashNotificationSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            // The spinner follows state.refreshing, so it keeps turning until the view model
            // publishes a Loaded state with refreshing false; pulling only calls onClickRefresh.
            val pullRefreshState = rememberPullRefreshState(
                refreshing = state.refreshing,
                onRefresh = onClickRefresh,
            )
            // The cropped photo the picker returns is sent, then the pool is read again.
            val photoPickerActivityLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                val cropResult = result.data?.getParcelableExtra<Parcelable>("CROP_IMAGE_EXTRA_RESULT") as? CropImageView.CropResult
                // The as? cast gives null when the extra is missing or of another type, and a
                // cancelled picker does not return RESULT_OK, so in either case nothing is decoded
                // or sent.
                if (cropResult != null && result.resultCode == Activity.RESULT_OK) {
                    // Decoding reads through the content resolver, so it runs on a worker thread.
                    Thread {
                        try {
                            // The whole image behind the cropped URI is decoded into one bitmap;
                            // an unreadable URI throws an IOException, which skips the upload.
                            val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, cropResult.uriContent)
                            // The lambda handed to sendConnectedPoolCustomPhoto calls
                            // onClickRefresh, so the pool, and with it the photo URL, is read
                            // again; the last argument is passed as null.
                            NetworkingPool.sendConnectedPoolCustomPhoto(state.pool, bitmap, { onClickRefresh() }, null)
                        } catch (e: IOException) {
                            // Only an IOException is caught here; it is printed and the pool is
                            // left as it was, with no refresh.
                            e.printStackTrace()
                        }
                    }.start()
                }
            }
            // The backwash reminder's sheet: a backwash done is added to the pool's history, or
            // the controller's backwash program is run once and then added. Its view model takes the
            // controller's next answer for the backwash's, so it is made once the sheet is open.
            val isBackwashSheetOpen = remember { mutableStateOf(false) }
            // While the sheet is closed the value is null, so the performBackwash call below is
            // skipped. viewModel() keys the instance by the pool's remoteIdentifier, and the
            // factory runs only when no instance exists yet for that key. So the controller and
            // callbacks it captures come from the state at that first creation, and another pool
            // gets its own instance.
            val backwashSheetViewModel: BackwashSheetViewModel? = if (!isBackwashSheetOpen.value) null else viewModel(
                key = state.pool.remoteIdentifier,
                factory = BackwashSheetViewModel.provideFactory(
                    state.pool.poolController,
                    state.backwashHelper.infoManagerShowBusy,
                    state.backwashHelper.showPopupCheck,
                    { state.backwashHelper.addToBackwashHistory(BackwashState.Done, {}, {}) },
                    {},
                ),
            )

            // The pullRefresh modifier on the Box receives the list's overscroll drag; the
            // indicator is drawn after the list so it sits on top of it.
            Box(modifier = Modifier.pullRefresh(pullRefreshState)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The value built by DashboardLoadedScreenItemContent is invoked with this
                    // item's LazyItemScope, so the header content is composed inside this list
                    // item.
                    item {
                        DashboardLoadedScreenItemContent(
                            uiState = state,
                            onReadTemperature = viewModel::onClickReadButton,
                            deletePhotoRunnable = {
                                NetworkingPool.deleteConnectedPoolCustomPhoto(state.pool, { onClickRefresh() }, null)
                            },
                            context = context,
                            photoPickerActivityLauncher = photoPickerActivityLauncher,
                        )(this)
                    }

                    if (state.notifications.isEmpty()) {
                        // The shared lambda captures nothing, so the same instance is passed on
                        // every composition.
                        item(content = DashboardScreenLambdas.noPoolNotificationsItem)
                    } else {
                        item {
                            AnimatedVisibility(visible = true) {
                                // PoolNotificationsContent receives the setters for the selected
                                // notification and for the sheet's open flag, along with the sheet
                                // state and scope. This is how a chosen notification reaches the
                                // sheet drawn at the end of this screen.
                                with(
                                    PoolNotificationsContent(
                                        notifications = state.notifications,
                                        context = context,
                                        onSelectNotification = viewModel::setSelectedNotification,
                                        setBackwashBottomSheetState = { isBackwashSheetOpen.value = it },
                                        coroutineScope = coroutineScope,
                                        backwashNotificationSheetState = backwashNotificationSheetState,
                                    )
                                ) { Content() }
                            }
                        }
                    }

                    // With no sensors the whole section is left out, while the filter section
                    // below is always present.
                    if (state.sensors.isNotEmpty()) {
                        item {
                            // The toggle flips the flag held in DashboardScreen, so the expansion
                            // survives a Loading then Loaded cycle.
                            ExpandableSection(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(dashboardCardsRadius))
                                    .background(ConnectedPoolTheme.colors.surface.copy(alpha = 0.8f)),
                                sectionData = SectionData(stringResource(R.string.sensors)) { if (isSensorsSectionExpanded.value) DashboardSensors(state.sensors) },
                                color = ConnectedPoolTheme.colors.onSurface,
                                isExpanded = isSensorsSectionExpanded.value,
                                triggerExpandedState = { isSensorsSectionExpanded.value = !isSensorsSectionExpanded.value },
                            )
                        }
                    }

                    item {
                        ExpandableSection(
                            modifier = Modifier
                                .clip(RoundedCornerShape(dashboardCardsRadius))
                                .background(ConnectedPoolTheme.colors.surface.copy(alpha = 0.8f)),
                            sectionData = SectionData(stringResource(R.string.filtering)) {
                                // The clogging value is put into the string through toString, so
                                // it appears as that call prints it, with no rounding or unit
                                // added here.
                                if (isFilterSectionExpanded.value) Text(
                                    text = stringResource(R.string.filterAlmostCloggedAlert, state.cloggingPercentage.toString()),
                                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = ConnectedPoolTheme.colors.onSurfaceVariant,
                                )
                            },
                            color = ConnectedPoolTheme.colors.onSurface,
                            isExpanded = isFilterSectionExpanded.value,
                            triggerExpandedState = { isFilterSectionExpanded.value = !isFilterSectionExpanded.value },
                        )
                    }
                }

                // The indicator reads the same refreshing flag and pull state as the modifier, and
                // is pinned to the top centre of the Box.
                PullRefreshIndicator(
                    state.refreshing,
                    pullRefreshState,
                    Modifier.align(Alignment.TopCenter),
                    contentColor = MaterialTheme.colorScheme.primary,
                )
            }

            // The sheet is composed outside the pull-refresh Box. It receives the MutableState
            // itself, so it can close itself by writing false, and backwashSheetViewModel turns
            // null again on the next composition.
            PagerNotificationBottomSheet(
                notification = state.selectedNotification,
                isSheetOpen = isBackwashSheetOpen,
                sheetState = backwashNotificationSheetState,
                onClickSend = {
                    if (state.backwashHelper.hasBackwashProgram) {
                        // hasBackwashProgram picks the path. With a program, the sheet's view
                        // model runs the controller's backwash; without one, a Done entry is added
                        // straight to the history. Its two trailing lambdas are empty.
                        backwashSheetViewModel?.performBackwash()
                    } else {
                        state.backwashHelper.addToBackwashHistory(BackwashState.Done, {}, {})
                    }
                },
            )
        }
    }
}

/**
 * The sensors' last values, two a line, each with the label and gauge of its type as on the
 * indicators tab. A sensor here has no tap of its own.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DashboardSensors(sensors: List<SensorRow>) {
    // With maxItemsInEachRow at 2 and each column weighted 1f, two sensors share a line in equal
    // halves; for example, three sensors give one line of two and one of one.
    FlowRow(
        modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = 2,
    ) {
        // The fixed 150 dp height keeps every cell the same size whatever its gauge or text draws.
        sensors.forEach { sensorRow ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(150.dp)
                    .padding(horizontal = 8.dp)
                    .padding(top = 8.dp, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                IndicatorTitle(
                    modifier = Modifier.fillMaxWidth(),
                    title = stringResource(id = sensorRow.sensor.type.chartLabel),
                    icon = sensorRow.sensor.type.typeDashboardPicto,
                    hasChevron = false,
                )
                GaugeOrTextIndicator(sensorRow)
            }
        }
        // An odd last sensor keeps half the line.
        if (sensors.size % 2 != 0) {
            // For example, five sensors give 5 % 2 = 1, so the spacer takes the empty half;
            // without it the lone last column's weight would stretch it over the whole line.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Header of the dashboard: the pool photo (tap to change it, long press for the photo menu), the
 * water temperature with its manual read button (enabled when the controller is read over
 * Bluetooth), the weather and the swim status. A null
 * temperature or UV index is not shown.
 */
@Composable
fun PoolHeaderInfos(
    modifier: Modifier,
    temperature: Double?,
    weatherIcon: Int,
    uvIndex: Int?,
    waterTemperature: Double?,
    photoUrl: String,
    swimStatus: String,
    manualTemperatureReadState: Boolean,
    canReadTemperatureManually: Boolean,
    onReadTemperature: () -> Unit,
    onPhotoClick: () -> Unit,
    deletePhoto: () -> Unit,
) {
    val context = LocalContext.current
    // The same source feeds the photo's indication and is passed to poolHeaderPress on each press.
    val interactionSource = remember { MutableInteractionSource() }
    // A long press sets this flag and dismissing clears it; it is also handed to
    // PoolHeaderDropdownContent, so its entries can close the menu.
    val photoSelectionContextMenuState = remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box {
            // The placeholder and error drawables are the same background, so a failed load looks
            // the same as one still in progress.
            AsyncImage(
                model = ImageRequest.Builder(context).data(photoUrl).build(),
                contentDescription = "poolPhoto",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(dashboardCardsRadius))
                    .indication(interactionSource, LocalIndication.current)
                    .pointerInput(true) {
                        // The key true never changes, so the detector is started once for this
                        // image and keeps the callbacks it captured then. onPress runs on every
                        // down. onTap runs on a short release. onLongPress runs after the
                        // long-press timeout, and in that case onTap does not follow.
                        detectTapGestures(
                            onPress = { offset -> poolHeaderPress(this, offset, interactionSource) },
                            onTap = { onPhotoClick() },
                            onLongPress = { photoSelectionContextMenuState.value = true },
                        )
                    },
                placeholder = painterResource(R.drawable.background_login),
                error = painterResource(R.drawable.background_login),
                contentScale = ContentScale.Crop,
            )
            // The menu is anchored to the Box around the photo, so it opens at the photo.
            DropdownMenu(
                expanded = photoSelectionContextMenuState.value,
                onDismissRequest = { photoSelectionContextMenuState.value = false },
            ) {
                with(PoolHeaderDropdownContent(onPhotoClick, deletePhoto, photoSelectionContextMenuState)) {
                    Content()
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(dashboardCardsRadius))
                .background(ConnectedPoolTheme.colors.surface.copy(alpha = 0.8f))
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The water temperature gets one decimal in the device locale, so 24.56 shows as
                // "24.6°" (or "24,6°" in a French locale), and null shows "--".
                Text(
                    text = waterTemperature?.let { String.format(Locale.getDefault(), "%.1f°", it) } ?: "--",
                    style = MaterialTheme.typography.headlineMedium,
                    color = ConnectedPoolTheme.colors.onSurface,
                )
                Text(
                    text = swimStatus,
                    style = MaterialTheme.typography.bodyMedium,
                    color = ConnectedPoolTheme.colors.onSurfaceVariant,
                )
            }
            // The button is left out when the controller cannot be read manually; when it is
            // shown, manualTemperatureReadState only enables or greys it.
            if (canReadTemperatureManually) {
                // The controller is read over Bluetooth only.
                IconButton(
                    onClick = onReadTemperature,
                    enabled = manualTemperatureReadState,
                    content = DashboardScreenLambdas.readTemperatureIcon,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                if (temperature != null) {
                    // Air temperature is rounded to a whole number, so 18.4 shows "18°" and 18.6
                    // shows "19°".
                    Text(
                        text = String.format(Locale.getDefault(), "%.0f°", temperature),
                        style = MaterialTheme.typography.titleMedium,
                        color = ConnectedPoolTheme.colors.onSurface,
                    )
                }
                // The UV index is shown as is, so 7 gives "UV 7".
                if (uvIndex != null) {
                    Text(
                        text = "UV $uvIndex",
                        style = MaterialTheme.typography.labelSmall,
                        color = ConnectedPoolTheme.colors.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * One notification of the pool. A tap runs onClick (tappable kinds only); a long press on a
 * dismissible one opens a menu whose entry dismisses it through its selectionHandler.
 */
@Composable
fun DashboardNotificationCard(
    context: Context,
    notification: Notification,
    onClick: () -> Unit,
    onSelectNotification: (Notification) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Opened by the tap handler on a long press and closed by a dismiss or by the delete entry.
    val notificationContextMenuState = remember { mutableStateOf(false) }
    // Handed to notificationTapGestures and read as the menu's offset, so the menu can open at the
    // spot that was pressed.
    val notificationContextMenuOffset = remember { mutableStateOf(DpOffset.Zero) }

    Box(modifier = Modifier.padding(bottom = 12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(dashboardCardsRadius))
                .background(notification.backgroundColor ?: ConnectedPoolTheme.colors.surface.copy(alpha = 0.8f))
                .indication(interactionSource, LocalIndication.current)
                .pointerInput(notification) {
                    // Keyed on the notification, so the gesture detector restarts with fresh
                    // callbacks whenever a different notification is shown in this card.
                    notificationTapGestures(
                        notification = notification,
                        notificationContextMenuState = notificationContextMenuState,
                        notificationContextMenuOffset = notificationContextMenuOffset,
                        onSelectNotification = onSelectNotification,
                        interactionSource = interactionSource,
                        onTapNotification = onClick,
                    )
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (notification.imagePainter != null) {
                Image(
                    painter = notification.imagePainter,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .size(40.dp),
                )
            }
            // A null message is passed on as an empty string.
            ActionItem(
                title = notification.title,
                date = notification.sinceWhen,
                message = notification.message ?: "",
            )
            // The action label needs both a resource id and an action type other than None; either
            // missing hides it.
            if (notification.actionTitleResId != null && notification.actionType != NotificationActionType.None) {
                Text(
                    text = stringResource(id = notification.actionTitleResId),
                    modifier = Modifier.padding(end = 16.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        DropdownMenu(
            expanded = notificationContextMenuState.value,
            onDismissRequest = { notificationContextMenuState.value = false },
            offset = notificationContextMenuOffset.value,
        ) {
            // With no selectionHandler, the entry only closes the menu.
            DropdownMenuItem(
                text = { Text(text = stringResource(R.string.delete)) },
                onClick = {
                    notificationContextMenuState.value = false
                    notification.selectionHandler?.invoke(context, notification)
                },
            )
        }
    }
}

/**
 * Shown instead of the notifications when the pool has none.
 */
@Composable
fun NoPoolNotificationsPlaceHolder(
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a height it sets (300 dp from the shared lambda)
    // applies before the width, clip and background.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(dashboardCardsRadius))
            .background(ConnectedPoolTheme.colors.surface.copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.enjoyYourPoolNoActionToTake),
            modifier = Modifier.padding(24.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            color = ConnectedPoolTheme.colors.onSurface,
        )
    }
}
